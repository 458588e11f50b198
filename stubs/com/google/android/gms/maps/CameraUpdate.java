// Stand-in for Google Maps' CameraUpdate (play-services-maps is not served here): no camera is
// drawn here, so an update carries nothing.
package com.google.android.gms.maps;

public final class CameraUpdate {

    CameraUpdate() {
    }
}
