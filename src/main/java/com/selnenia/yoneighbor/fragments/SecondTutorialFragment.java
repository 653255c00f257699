/*
 * Shows one tutorial page with a skip button whose action depends on the origin string passed to
 * newInstance. "SIGN_IN" opens registration as a fresh task, and any other value simply goes back.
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

public class SecondTutorialFragment extends Fragment implements View.OnClickListener {

    private ImageView skip;
    private String origin;

    /**
     * Stores the origin in the arguments bundle under ORIGIN, which Android keeps across fragment
     * re-creation. Create the fragment through this method, since onCreateView reads that bundle.
     */
    public static SecondTutorialFragment newInstance(String key) {
        SecondTutorialFragment secondTutorialFragment = new SecondTutorialFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ORIGIN", key);
        secondTutorialFragment.setArguments(bundle);
        return secondTutorialFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_second_tutorial, container, false);
        getFragmentArguments();
        skip = view.findViewById(R.id.skip);
        skip.setOnClickListener(this);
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.skip:
                if(origin.equals("SIGN_IN")) {
                    startRegisterActivity();
                } else
                    getActivity().onBackPressed();
                break;
        }
    }

    private void startRegisterActivity() {
        Intent signInIntent = new Intent(getActivity(), RegisterActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the current task, so registration becomes the
        // only activity and back does not return to the tutorial.
        signInIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        signInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(signInIntent);
    }
}
