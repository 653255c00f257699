// Stand-in for the legacy Places API's Place (play-services-places), which can't be had here: a
// place the user picked, with only the members the app reads.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    int TYPE_COUNTRY = 1005;

    String getId();

    CharSequence getName();

    LatLng getLatLng();
}
