package com.selnenia.yoneighbor.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.ui.MainActivity;

/**
 * The drawer's "Speak to YoNeighbor" screen: invites the user to write to the YoNeighbor team and
 * opens the mail composer at the team's address through MainActivity.sendEmail.
 */
public class SpeakToYoNeighborFragment extends Fragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_speak_to_yo_neighbor, container, false);
        TextView tvEmail = (TextView) v.findViewById(R.id.tvEmail);
        tvEmail.setText(getString(R.string.yo_neighbor_email_address));
        tvEmail.setOnClickListener(this);
        Button btnSendEmail = (Button) v.findViewById(R.id.btnSendEmail);
        btnSendEmail.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).sendEmail();
        }
    }
}
