/*
 * Drives the preference screens through their headers from the main menu, checking summaries,
 * which preferences a checkbox enables, and the input checks that refuse bad values with a toast.
 * open starts the main screen and settings once per test and keeps the activity in a field, so
 * later calls pick another header after onBackPressed. click passes the preference's row to the
 * screen's item-click handler, and change calls the preference's change listener directly, so both
 * run what the real list and dialogs would without showing them.
 */
package com.velvovex.alfa.titoyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends TiToYoTestBase {
	/**
	 * Null until the first open call of a test; kept so later headers open on the same settings
	 * activity.
	 */
	private TiToYoPrefsActivity settings;

	/** Opens settings from the main menu, then the header at the given position. */
	private PreferenceFragment open(int header) {
		if (settings == null) {
			TiToYo a = startMain();
			shadowOf(a).clickMenuItem(R.id.menu_settings);
			settings = (TiToYoPrefsActivity) startNext(a);
		}
		ListView headers = settings.getListView();
		// Four headers: general, notifications, map and about, reached at positions 0 to 3.
		assertEquals(4, headers.getAdapter().getCount());
		headers.performItemClick(null, header, 0);
		idle();
		// The header's screen is read as the first fragment in the settings activity's fragment
		// manager.
		return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
	}

	private static Preference pref(PreferenceFragment f, int key) {
		return f.findPreference(f.getString(key));
	}

	/** A tap on a preference's row. */
	private static void click(PreferenceFragment f, Preference p) {
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Preferences are matched by identity with the adapter's items, and the click goes to
			// the row index where the match was found.
			if (list.getAdapter().getItem(i) == p) {
				f.getPreferenceScreen().onItemClick(list, null, i, 0);
			}
		}
	}

	/** What the edit dialog or list does with a new value. */
	private static boolean change(Preference p, String value) {
		// Returns the listener's verdict, false when it refuses the value.
		return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	private static String summary(PreferenceFragment f, int key) {
		return pref(f, key).getSummary().toString();
	}

	@Test
	public void generalScreenShowsSummariesAndEnablingRules() {
		prefs().edit().putString(app.getString(R.string.pr_countrykey), "230").commit();
		PreferenceFragment f = open(0);
		// Country "230" shows as Czech Republic; the other summaries come from the default values.
		assertEquals("Czech Republic", summary(f, R.string.pr_countrykey));
		assertEquals("Whole country", summary(f, R.string.pr_coveragekey));
		assertEquals("Download every 10 min.", summary(f, R.string.pr_downintervalkey));
		assertEquals("100 messages.", summary(f, R.string.pr_countlimitkey));
		assertEquals("Maximum age: 0 h 15 min", summary(f, R.string.pr_maxtmagekey));
		// The count limit stays disabled until the count checkbox is ticked, and the download
		// interval until automatic download is.
		assertFalse(pref(f, R.string.pr_countlimitkey).isEnabled());
		click(f, pref(f, R.string.pr_countkey));
		assertTrue(pref(f, R.string.pr_countlimitkey).isEnabled());
		assertFalse(pref(f, R.string.pr_downintervalkey).isEnabled());
		click(f, pref(f, R.string.pr_autodownloadkey));
		assertTrue(pref(f, R.string.pr_downintervalkey).isEnabled());
		change(pref(f, R.string.pr_coveragekey), "2");
		// Coverage "2" reads as 50 km.
		assertEquals("50 km", summary(f, R.string.pr_coveragekey));
		change(pref(f, R.string.pr_countlimitkey), "3");
		assertEquals("3 messages", summary(f, R.string.pr_countlimitkey));
		change(pref(f, R.string.pr_countlimitkey), "1");
		// The count summary uses the singular for 1 and the plural otherwise.
		assertEquals("1 message", summary(f, R.string.pr_countlimitkey));
	}

	@Test
	public void notificationMapAndAboutScreens() {
		PreferenceFragment f = open(1);
		// Notification type and sound preferences stay disabled until the enable checkbox is
		// ticked.
		assertFalse(pref(f, R.string.pr_notifkey1).isEnabled());
		assertFalse(pref(f, R.string.pr_notifsoundkey).isEnabled());
		click(f, pref(f, R.string.pr_notifenablekey));
		assertTrue(pref(f, R.string.pr_notifkey5).isEnabled());
		assertTrue(pref(f, R.string.pr_notifsoundkey).isEnabled());

		// Back returns from a header's screen to the header list so the next open can pick
		// another.
		settings.onBackPressed();
		f = open(2);
		assertEquals("Normal", summary(f, R.string.pr_mapkey));
		change(pref(f, R.string.pr_mapkey), "3");
		assertEquals("Hybrid", summary(f, R.string.pr_mapkey));

		settings.onBackPressed();
		f = open(3);
		String about = "Version 1.0. Coverage: Slovakia ,Czech Republic ,Hungary ";
		assertEquals(about, summary(f, R.string.pr_aboutkey));
		// Running initiateListeners again must leave the About summary as it was.
		settings.initiateListeners();
		assertEquals(about, summary(f, R.string.pr_aboutkey));
	}

	private void setMaxAge(PreferenceFragment f, int hour, int minute) {
		// The toast record is cleared so a missing warning cannot be matched by an earlier toast.
		ShadowToast.reset();
		click(f, pref(f, R.string.pr_maxtmagekey));
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// updateTime sets the picker as a user would before the positive button confirms it.
		d.updateTime(hour, minute);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void inputChecksRefuseWrongValues() {
		PreferenceFragment f = open(0);
		Preference interval = pref(f, R.string.pr_downintervalkey);
		// A non-number and a number above 30 are refused with two different warnings; 30 itself is
		// accepted.
		assertFalse(change(interval, "ten"));
		assertEquals(app.getString(R.string.pr_downintervalwarning), ShadowToast.getTextOfLatestToast());
		assertFalse(change(interval, "31"));
		assertEquals(app.getString(R.string.pr_downintervalwarning1), ShadowToast.getTextOfLatestToast());
		assertTrue(change(interval, "30"));
		assertEquals("Download every 30 min.", interval.getSummary().toString());

		// A count limit of 0 is refused.
		assertFalse(change(pref(f, R.string.pr_countlimitkey), "0"));
		assertEquals(app.getString(R.string.pr_countlimitwarning1), ShadowToast.getTextOfLatestToast());

		String key = app.getString(R.string.pr_maxtmagekey);
		// 13 h and 4 min both fall outside the allowed age and are refused with the same warning,
		// so the key stays unset.
		setMaxAge(f, 13, 0);
		assertEquals(app.getString(R.string.pr_maxtmagewarning), ShadowToast.getTextOfLatestToast());
		setMaxAge(f, 0, 4);
		assertEquals(app.getString(R.string.pr_maxtmagewarning), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().contains(key));
		setMaxAge(f, 2, 5);
		// The age is saved as hours times 100 plus minutes: 2 h 5 min gives 2 * 100 + 5 = 205.
		assertEquals(205, prefs().getInt(key, 0));
		assertEquals("Maximum age: 2 h 5 min", summary(f, R.string.pr_maxtmagekey));
	}
}
