// Stand-in for Amazon Maps' LatLng (Amazon Maps API v2): a point on the map.
package com.amazon.geo.mapsv2.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
