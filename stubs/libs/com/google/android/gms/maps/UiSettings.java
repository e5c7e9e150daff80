// Stand-in for Google Maps' UiSettings: the map's built-in controls. Nothing is drawn, so the
// settings are only accepted.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {}

    public void setMyLocationButtonEnabled(boolean enabled) {}

    public void setCompassEnabled(boolean enabled) {}

    public void setMapToolbarEnabled(boolean enabled) {}
}
