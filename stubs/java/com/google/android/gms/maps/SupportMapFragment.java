// Stand-in for Google Maps' SupportMapFragment (play-services-maps), which can't be had here: a
// plain drawn "map" (a grid around the camera centre, with its coordinates and the markers as red
// dots). A tap moves the draggable marker to the tapped position (see GoogleMap).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapView view = new MapView(inflater.getContext());
        map = new GoogleMap(view);
        view.map = map;
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
        return view;
    }

    /** Calls back on the main thread once the map exists, as the real one does. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            waiting.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /** The drawn map: the visible span is 360 / 2^zoom degrees of longitude across the view. */
    private static class MapView extends View {
        GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;

        MapView(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            setBackgroundColor(Color.rgb(0xE4, 0xEE, 0xDC));
            setContentDescription("Map");
        }

        /**
         * The span here depends only on the zoom, so a wider view shows the same degrees at a
         * larger scale; on Google Maps the world is 256 dp wide at zoom 0, so a wider view shows
         * more of it.
         */
        private double lngSpan() {
            return 360 / Math.pow(2, map.cameraZoom());
        }

        private double latSpan() {
            return getWidth() == 0 ? lngSpan() : lngSpan() * getHeight() / getWidth();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (map == null) {
                return;
            }
            int w = getWidth();
            int h = getHeight();
            paint.setColor(Color.rgb(0xB8, 0xC8, 0xB0));
            paint.setStrokeWidth(density);
            for (int i = 1; i < 4; i++) {
                canvas.drawLine(w * i / 4f, 0, w * i / 4f, h, paint);
                canvas.drawLine(0, h * i / 4f, w, h * i / 4f, paint);
            }
            LatLng target = map.cameraTarget();
            boolean draggable = false;
            paint.setColor(Color.rgb(0xD0, 0x20, 0x20));
            for (Marker marker : map.markers()) {
                draggable |= marker.isDraggable();
                LatLng p = marker.getPosition();
                if (p == null) {
                    continue;
                }
                float x = (float) ((p.longitude - target.longitude) / lngSpan() + 0.5) * w;
                float y = (float) (0.5 - (p.latitude - target.latitude) / latSpan()) * h;
                canvas.drawCircle(x, y, 10 * density, paint);
            }
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(14 * density);
            canvas.drawText(String.format(Locale.US, "Map centre %.5f, %.5f", target.latitude, target.longitude),
                    8 * density, 20 * density, paint);
            canvas.drawText(draggable ? "Tap the map to move the pin" : "Search an address to place a pin",
                    8 * density, 40 * density, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (map == null) {
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0 && getHeight() > 0) {
                LatLng target = map.cameraTarget();
                // Latitude is mapped linearly across the view, unlike Google Maps, which uses the
                // Mercator projection, so taps away from the centre land at other latitudes than
                // on a real map.
                double lat = target.latitude + (0.5 - event.getY() / getHeight()) * latSpan();
                double lng = target.longitude + (event.getX() / getWidth() - 0.5) * lngSpan();
                lat = Math.max(-85, Math.min(85, lat));
                lng = ((lng + 540) % 360) - 180;
                map.tapAt(new LatLng(lat, lng));
                performClick();
            }
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
