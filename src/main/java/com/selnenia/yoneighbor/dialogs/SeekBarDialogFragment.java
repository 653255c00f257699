/*
 * Shows a dialog with a two-thumb range seekbar and two labels that echo its current minimum and
 * maximum as the thumbs move. Tapping Done passes both values as strings to the OnButtonClicked
 * listener and then dismisses the dialog. If no listener has been set, Done does nothing and the
 * dialog stays open. Each onCreateDialog call inflates and wires the views again.
 */
package com.selnenia.yoneighbor.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.selnenia.yoneighbor.R;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

public class SeekBarDialogFragment extends DialogFragment {
    private CrystalRangeSeekbar seekbar;
    private TextView tvMin, tvMax;
    private Button btnDone;

    /**
     * Set through setClickListener; it must be in place before Done is tapped for the values to be
     * delivered.
     */
    private OnButtonClicked listener;

    public void setClickListener(OnButtonClicked listener) {
        this.listener = listener;
    }

    public interface OnButtonClicked {
        void onButtonClicked(String minValue,String maxValue);
    }

    public SeekBarDialogFragment() {
    }

    public static SeekBarDialogFragment newInstance() {
        SeekBarDialogFragment fragment = new SeekBarDialogFragment();
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_seek_bar, null);

        seekbar = (CrystalRangeSeekbar) v.findViewById(R.id.rangeSeekbar);
        tvMin = (TextView) v.findViewById(R.id.tvMin);
        tvMax = (TextView) v.findViewById(R.id.tvMax);
        btnDone = (Button) v.findViewById(R.id.btnDone);

        // Each change rewrites both labels with the string form of the Number values.
        seekbar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                tvMin.setText(String.valueOf(minValue));
                tvMax.setText(String.valueOf(maxValue));
            }

        });

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Both values are read from the seekbar at tap time, so they match what the
                    // labels last showed.
                    listener.onButtonClicked(String.valueOf(seekbar.getSelectedMinValue()), String.valueOf(seekbar.getSelectedMaxValue()));
                    dismiss();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        AlertDialog dialog = builder.create();
        // Window features must be requested before the dialog is shown, so this is done here,
        // leaving the custom layout without a title bar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
