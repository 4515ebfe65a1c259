// Stand-in for Amazon Maps' Circle (Amazon Maps API v2): one circle on the map.
package com.amazon.geo.mapsv2.model;

public final class Circle {

    private final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }
}
