// Stand-in for Google Maps' Circle (play-services-maps): one circle on the map.
package com.google.android.gms.maps.model;

public final class Circle {

    private final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }
}
