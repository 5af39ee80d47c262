/*
 * Checks how location fixes drive the radar list: distances, direction icons and order, the "--"
 * shown when the provider goes off, and the dialog shown when no provider is enabled.
 */
package com.velvovex.alfa.titoyo;

import static com.velvovex.alfa.titoyo.TMListTest.icon;
import static com.velvovex.alfa.titoyo.TMListTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LocationTest extends TiToYoTestBase {

	@Test
	public void aMoveRewritesDistancesAndIconsAndResorts() throws Exception {
		insertTM("Radar", "North", 48.20, 17.10, 1);
		insertTM("Radar", "East", 48.14, 17.20, 2);
		TiToYo a = startMain();
		final TMListFragment radars = list(a, 0);
		sendLocation(48.14, 17.00);
		// From 48.14, 17.00, North is about 10 km away and East about 15 km, so North sorts first;
		// the wait also holds until a real distance replaces "--".
		waitUntil("first fix", () -> rowCount(radars) == 2 && text(row(radars, 0), R.id.Location).equals("North")
				&& !text(row(radars, 0), R.id.Distance).equals("--"));
		sendLocation(48.14, 17.15); // moving east
		waitUntil("resorted", () -> text(row(radars, 0), R.id.Location).equals("East"));
		// East lies 0.05 degrees of longitude away at latitude 48.14, roughly 3.7 km, now closer
		// than North at about 7.6 km.
		assertEquals("3.7", text(row(radars, 0), R.id.Distance));
		// Moving east, East lies straight ahead and shows the north icon, while North, behind and
		// to the left, shows south_west, so the icon follows the bearing relative to the heading.
		assertEquals(R.drawable.north, icon(row(radars, 0), R.id.TMIcon));
		assertEquals(R.drawable.south_west, icon(row(radars, 1), R.id.TMIcon));
	}

	@Test
	public void aDisabledProviderWritesTheUnknownDistance() throws Exception {
		insertTM("Radar", "North", 48.20, 17.10, 1);
		TiToYo a = startMain();
		final TMListFragment radars = list(a, 0);
		sendLocation(48.14, 17.10);
		// North is 0.06 degrees of latitude from the fix, about 6.7 km.
		waitUntil("fix", () -> rowCount(radars) == 1 && text(row(radars, 0), R.id.Distance).equals("6.7"));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Switching off the network provider must reset the distance to "--" and the icon to
		// no_gps.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		waitUntil("unknown", () -> text(row(radars, 0), R.id.Distance).equals("--")
				&& icon(row(radars, 0), R.id.TMIcon) == R.drawable.no_gps);
	}

	@Test
	public void noProviderShowsADialog() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Every provider is switched off before the start so the app finds none enabled.
		for (String p : lm.getAllProviders()) {
			shadowOf(lm).setProviderEnabled(p, false);
		}
		startMain();
		assertEquals(app.getString(R.string.dia_noProvider),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
