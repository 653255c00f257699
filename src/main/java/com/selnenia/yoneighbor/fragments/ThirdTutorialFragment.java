/*
 * Shows the last tutorial page, with a done button whose action depends on where the tutorial was
 * opened from. newInstance stores that origin under "ORIGIN", onCreateView reads it back, and done
 * either starts RegisterActivity as a fresh task when the origin is "SIGN_IN" or goes back
 * otherwise.
 */
package com.selnenia.yoneighbor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.ui.RegisterActivity;

public class ThirdTutorialFragment extends Fragment implements View.OnClickListener {

    private ImageView done;
    private String origin;

    /**
     * Build through this factory, since onCreateView reads the ORIGIN argument from the arguments
     * Bundle.
     */
    public static ThirdTutorialFragment newInstance(String _origin) {
        ThirdTutorialFragment thirdTutorialFragment = new ThirdTutorialFragment();
        Bundle args = new Bundle();
        args.putString("ORIGIN",_origin);
        thirdTutorialFragment.setArguments(args);
        return  thirdTutorialFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_third_tutorial, container, false);
        getFragmentArguments();
        done = (ImageView) view.findViewById(R.id.done);
        done.setOnClickListener(this);
        return view;
    }

    private void getFragmentArguments() {
        origin = getArguments().getString("ORIGIN");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done:
                // Any origin other than "SIGN_IN" goes back to the previous screen.
                if (origin.equals("SIGN_IN")) startRegisterActivity();
                else getActivity().onBackPressed();
                break;
        }
    }

    private void startRegisterActivity() {
        Intent signInIntent = new Intent(getActivity(), RegisterActivity.class);
        // CLEAR_TASK together with NEW_TASK clears the current task, so back from RegisterActivity
        // does not return to the tutorial.
        signInIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        signInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(signInIntent);
    }

}
