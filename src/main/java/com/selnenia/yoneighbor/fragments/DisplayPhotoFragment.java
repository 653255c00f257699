/*
 * Shows one image from a URL with pinch zoom and pan. Picasso loads the image into the view, with
 * a placeholder that is also used on error, and a PhotoViewAttacher makes the view zoomable. When
 * a load finishes after the attacher exists, the attacher is refreshed so it measures the real
 * photo.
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import uk.co.senab.photoview.PhotoViewAttacher;

public class DisplayPhotoFragment extends Fragment {

    private ImageView photo;
    private String image;
    private PhotoViewAttacher mAttacher;

    /**
     * The URL is stored under "images" and read back with that same key in onCreateView.
     */
    public static DisplayPhotoFragment newInstance(String image) {
        DisplayPhotoFragment displayPhotoFragment = new DisplayPhotoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("images", image);
        displayPhotoFragment.setArguments(bundle);
        return displayPhotoFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_display_photo, container, false);
        image = getArguments().getString("images");
        photo = (ImageView) view.findViewById(R.id.image);
        // With an empty URL no load starts and the view keeps what the layout gives it, but zoom
        // is still set up.
        if (!TextUtils.isEmpty(image)) {
            Picasso.with(getActivity()).load(image).placeholder(R.drawable.place_holder_photo).error(R.drawable.place_holder_photo).into(photo, new Callback() {
                @Override
                public void onSuccess() {
                    // The zoom helper was set up for the placeholder; it is set up again for the
                    // photo. A photo already in memory comes before the helper exists.
                    if (mAttacher != null) {
                        mAttacher.update();
                    }
                }

                // Nothing more is needed here, because Picasso already shows the placeholder given
                // through error().
                @Override
                public void onError() {
                }
            });
        }

        // Enables zoom and pan on the photo
        if (photo != null) {
            mAttacher = new PhotoViewAttacher(photo);
        }

        return view;
    }

    /**
     * Adds nothing beyond the base behaviour.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
