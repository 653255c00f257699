// Stand-in for Google Maps' GoogleMap (play-services-maps), which can't be had here: keeps the
// markers and the camera of the stand-in map drawn by SupportMapFragment. Tapping the map moves
// the draggable marker there and tells the drag listener, as dragging it on a real map would.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private OnMarkerDragListener markerDragListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
        view.invalidate();
    }

    /** No animation on the stand-in: the camera moves at once; the app passes no callback. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
    }

    LatLng cameraTarget() {
        return target;
    }

    float cameraZoom() {
        return zoom;
    }

    List<Marker> markers() {
        return markers;
    }

    /** A tap on the stand-in map at the given position: the first draggable marker goes there. */
    void tapAt(LatLng position) {
        for (Marker marker : new ArrayList<>(markers)) {
            if (marker.isDraggable()) {
                if (markerDragListener != null) {
                    markerDragListener.onMarkerDragStart(marker);
                }
                marker.setPosition(position);
                view.invalidate();
                if (markerDragListener != null) {
                    markerDragListener.onMarkerDrag(marker);
                    markerDragListener.onMarkerDragEnd(marker);
                }
                return;
            }
        }
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
