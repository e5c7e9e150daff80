// Stand-in for Google Maps' CameraUpdateFactory: the camera moves the app asks for.
// newLatLngBounds picks the largest Web Mercator zoom (256 px tiles) at which the bounds fit in
// the given size less the padding on each side.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Each method returns a function of the current position, applied by GoogleMap.moveCamera;
 * newLatLng keeps the zoom, the zoom steps keep the target. Example: 90° of longitude in 512 px
 * unpadded gives log2(512/(256·0.25)) = 3.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(p -> CameraPosition.fromLatLngZoom(latLng, p.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(p -> CameraPosition.fromLatLngZoom(latLng, zoom));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(p -> CameraPosition.fromLatLngZoom(p.target, p.zoom + 1));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(p -> CameraPosition.fromLatLngZoom(p.target, p.zoom - 1));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        double widthFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
        double heightFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
        double zoomForWidth = log2((width - 2.0 * padding) / (256 * widthFraction));
        double zoomForHeight = log2((height - 2.0 * padding) / (256 * heightFraction));
        float zoom = (float) Math.min(zoomForWidth, zoomForHeight);
        return new CameraUpdate(p -> CameraPosition.fromLatLngZoom(bounds.getCenter(), zoom));
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
