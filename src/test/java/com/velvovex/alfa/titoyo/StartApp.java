package com.velvovex.alfa.titoyo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.widget.CursorAdapter;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, as a phone runs it after an install; left out of the default test run:
 * mvn -q test -Dtest=StartApp [-Dcountry=231]. With a country, it is chosen as in the settings
 * and "synchronize" is tapped, against the data server of the app's resources. It prints what the
 * main screen shows: the tabs with their list rows, and any dialog.
 */
public class StartApp extends TiToYoTestBase {

	@Test
	public void start() throws Exception {
		String country = System.getProperty("country");
		final String lastUpdate = app.getString(R.string.pr_lastupdatekey);
		if (country != null) {
			prefs().edit().putString(app.getString(R.string.pr_countrykey), country).commit();
		}
		TiToYo a = startMain();
		if (country != null) {
			shadowOf(a).clickMenuItem(R.id.menu_synchronize);
			waitUntil("synchronization", () -> prefs().contains(lastUpdate));
			System.out.println("Last update: " + prefs().getString(lastUpdate, ""));
		}
		ActionBar bar = a.getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			final TMListFragment list = list(a, i);
			waitUntil("list", () -> ((CursorAdapter) list.getListAdapter()).getCursor() != null);
			System.out.println("[tab " + bar.getTabAt(i).getText() + "] " + rowCount(list) + " TM(s)");
			for (int r = 0; r < rowCount(list); r++) {
				View row = row(list, r);
				System.out.println("  " + TMListTest.text(row, R.id.Location) + "  "
						+ TMListTest.text(row, R.id.Distance) + " " + TMListTest.text(row, R.id.DistanceUnit));
			}
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog) {
				System.out.println("[dialog] " + shadowOf((AlertDialog) d).getTitle() + ": "
						+ shadowOf((AlertDialog) d).getMessage());
			}
		}
	}
}
