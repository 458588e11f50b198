// Stand-in for Google Maps' BitmapDescriptor (play-services-maps is not served here): markers are
// drawn plainly here, so the icon carries nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
