/*
 * Shows one image of a gallery, picked by a position, and opens a full display of the gallery when
 * the image is tapped. newInstance puts the position and the whole image list into the argument
 * bundle, onCreateView reads both back and loads the image at that position with Picasso, and
 * onClick passes the same list and position to MainActivity.
 */
package com.selnenia.yoneighbor.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.models.Image;
import com.selnenia.yoneighbor.ui.MainActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ImageFlipFragment extends Fragment implements View.OnClickListener {
    private ImageView imageView;
    private int position;
    private ArrayList<Image> myImages = new ArrayList<>();

    /**
     * The full list is passed to every page, not only its own image, so that a tap can open the
     * display with every image and the current position.
     */
    public static ImageFlipFragment newInstance(int pos, ArrayList<Image> images) {
        ImageFlipFragment myFragment = new ImageFlipFragment();
        Bundle args = new Bundle();
        args.putInt("POSITION", pos);
        args.putParcelableArrayList("images", images);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_flipper, container, false);
        imageView = (ImageView) view.findViewById(R.id.image);
        getFragmentArguments();
        imageView.setOnClickListener(this);
        return view;
    }

    /**
     * Loads the image at the stored position, showing the placeholder drawable while it loads and
     * if it fails. An empty URL skips loading, so the view keeps whatever the layout gives it.
     */
    private void getFragmentArguments() {
        position = getArguments().getInt("POSITION");
        myImages = getArguments().getParcelableArrayList("images");
        assert myImages != null;
        if (!TextUtils.isEmpty(myImages.get(position).getImageURL())) {
            Picasso.with(getActivity())
                    .load(myImages.get(position).getImageURL())
                    .placeholder(R.drawable.place_holder_photo)
                    .error(R.drawable.place_holder_photo)
                    .into(imageView);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * The cast means a tap only works when the fragment is hosted by MainActivity.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image:
                ((MainActivity) getActivity()).goToDisplayImage(myImages, position);
                break;
            default:
                break;
        }
    }
}
