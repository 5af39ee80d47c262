package com.velvovex.alfa.titoyo;

import android.content.Context;

public class TiToYoHelper {
	
	/** default distance of a TM to set if unknown (distance value = 100.000km) */
	public static final double DEFAULT_DISTANCE_KM = 100000.0;

	/**
	 * Get a distance in km relative to the current position, formatted in
	 * international format (with a dot)
	 * 
	 * @param distanceInM
	 *            Distance in meters
	 * @return Distance as string in km format
	 */
	public static String distanceString(Context c, double distanceInM) {
		// Distances outside (0, 1E08) m return the default text, so zero and negative values show
		// it.
		String distance = c.getString(R.string.defaultDistance); // Default
																	// value
		if (distanceInM > 0  && distanceInM < 1E08) {
			// We do not want to show e.g. 11.1499999 but 11.1
			double nKm10m = Math.round(distanceInM / 100);
			// Example: 11149.9 m gives round(111.499) = 111, shown as "11.1" km.
			distance = String.valueOf(nKm10m / 10);
		}
		return distance;
	}

}
