// Stand-in for Google Maps (not served): only the members this app calls.
package com.google.android.gms.maps;

public final class UiSettings {
	boolean myLocationButtonEnabled;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
