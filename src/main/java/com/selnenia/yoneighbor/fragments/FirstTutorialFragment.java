/*
 * Shows the first tutorial page, whose skip image leaves the tutorial in one of two ways chosen by
 * the "ORIGIN" argument that newInstance stores and onCreateView reads back. When that argument is
 * "SIGN_IN", skipping opens RegisterActivity in a fresh task; for any other value it goes back in
 * the host activity.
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

public class FirstTutorialFragment extends Fragment implements View.OnClickListener{
    private ImageView skip;
    private String origin;

    /**
     * Builds the fragment with the origin in its argument bundle, so the value comes back when the
     * system recreates the fragment.
     */
    public static FirstTutorialFragment newInstance(String origin) {
        FirstTutorialFragment myFragment = new FirstTutorialFragment();
        Bundle args = new Bundle();
        args.putString("ORIGIN",origin);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_first_tutorial, container, false);
        origin = getArguments().getString("ORIGIN");
        skip = (ImageView) view.findViewById(R.id.skip);
        skip.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.skip:
               startRegisterActivity();
                break;
            default:break;
        }
    }

    private void startRegisterActivity() {
        if(origin.equals("SIGN_IN")){
            Intent registerIntent = new Intent(getActivity(), RegisterActivity.class);
            // CLEAR_TASK only takes effect together with NEW_TASK, so both flags make
            // RegisterActivity the new root and remove the tutorial screens from the back stack.
            registerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            registerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(registerIntent);
        }else {
            // Any other origin returns to the previous screen through the host's normal back
            // handling.
            getActivity().onBackPressed();
        }
    }
}
