// Stand-in for Google Maps (not served): the visible region worked out from the camera and the
// map view's size, in the Web Mercator projection (256 px tiles, the world 256 * 2^zoom px wide).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final VisibleRegion mRegion;

	Projection(LatLng target, float zoom, int width, int height) {
		double world = 256 * Math.pow(2, zoom);
		double x = (target.longitude + 180) / 360 * world;
		double sin = Math.sin(Math.toRadians(target.latitude));
		double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
		mRegion = new VisibleRegion(new LatLngBounds(point(x - width / 2.0, y + height / 2.0, world),
				point(x + width / 2.0, y - height / 2.0, world)));
	}

	private static LatLng point(double x, double y, double world) {
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
		return new LatLng(lat, x / world * 360 - 180);
	}

	public VisibleRegion getVisibleRegion() {
		return mRegion;
	}
}
