// Stand-in for Google Maps' UiSettings (play-services-maps is not served here): no controls are
// drawn here, so the settings are not kept.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
