/*
 * Checks the main screen at start: five tabs from Radars to Weather, the dialog fragment tagged NO
 * COUNTRY while no country is stored, and, when the Play services package is missing, the GPSERROR
 * dialog in its place, whose button opens that package's market page.
 */
package com.velvovex.alfa.titoyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;

import org.junit.Test;

public class StartTest extends TiToYoTestBase {

	@Test
	public void startShowsFiveTabsAndAsksForACountry() {
		TiToYo a = startMain();
		assertEquals(5, a.getSupportActionBar().getTabCount());
		assertEquals("Radars", a.getSupportActionBar().getTabAt(0).getText());
		assertEquals("Weather", a.getSupportActionBar().getTabAt(4).getText());
		// Without a stored country the app asks for one, and with the services package present no
		// GPSERROR dialog is added.
		assertNotNull(a.getSupportFragmentManager().findFragmentByTag("NO COUNTRY"));
		assertNull(a.getSupportFragmentManager().findFragmentByTag("GPSERROR"));
	}

	@Test
	public void withACountryNoDialogShows() {
		prefs().edit().putString(app.getString(R.string.pr_countrykey), "231").commit();
		TiToYo a = startMain();
		assertNull(a.getSupportFragmentManager().findFragmentByTag("NO COUNTRY"));
	}

	@Test
	public void withoutPlayServicesItsErrorDialogShowsInstead() {
		// Removing the services package brings up the GPSERROR dialog and keeps the country dialog
		// away, even though no country is stored.
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
		TiToYo a = startMain();
		assertNull(a.getSupportFragmentManager().findFragmentByTag("NO COUNTRY"));
		DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("GPSERROR");
		AlertDialog d = (AlertDialog) f.getDialog();
		assertEquals(app.getString(R.string.err_gpsmissing_button),
				d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button starts a market URI for the services package.
		assertEquals("market://details?id=com.google.android.gms",
				shadowOf(app).getNextStartedActivity().getData().toString());
	}
}
