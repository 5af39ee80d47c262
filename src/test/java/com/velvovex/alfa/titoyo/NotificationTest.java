/*
 * Checks the closest-TM toast: with two TM types chosen for notification, nothing shows until
 * notifications are enabled, then a toast lists the nearest TM of each chosen type with its
 * distance, and the chosen sound is played.
 */
package com.velvovex.alfa.titoyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class NotificationTest extends TiToYoTestBase {
	static final String SOUND = "content://settings/system/notification_sound";

	/**
	 * Collects the text of every TextView under v in depth-first order, the order in which the
	 * toast's lines are compared.
	 */
	static void texts(View v, List<String> out) {
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	@Test
	public void aToastListsTheClosestOfEachChosenTypeWhileEnabled() throws Exception {
		// From the fix at 48.14, 17.10, each 0.009 degrees of latitude is about 1 km, so the
		// radars lie about 3.0, 1.0 and 8.9 km away, Crash 2.2 km and Patrol 1.1 km.
		insertTM("Radar", "Radar 3 km", 48.167, 17.10, 1);
		insertTM("Radar", "Radar 1 km", 48.149, 17.10, 2);
		insertTM("Radar", "Radar 9 km", 48.22, 17.10, 3);
		insertTM("Accident", "Crash", 48.16, 17.10, 4);
		insertTM("Patrol", "Patrol", 48.15, 17.10, 5);
		prefs().edit().putBoolean(app.getString(R.string.pr_notifkey1), true)
				.putBoolean(app.getString(R.string.pr_notifkey2), true)
				.putString(app.getString(R.string.pr_notifsoundkey), SOUND)
				.commit();
		final List<DataSource> sounds = new ArrayList<DataSource>();
		// The media info provider records each data source handed to a MediaPlayer, which reveals
		// which sound was played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sounds.add(source);
			return new ShadowMediaPlayer.MediaInfo();
		});
		final TiToYo a = startMain();
		sendLocation(48.14, 17.10);
		final TMListFragment radars = list(a, 0);
		waitUntil("distances", () -> rowCount(radars) == 3 && TMListTest.text(row(radars, 0), R.id.Distance).equals("1.0"));
		// The ten-and-a-half-second wait gives the app time to post a toast, and none may show
		// while the enable key is unset.
		Thread.sleep(10500);
		idle();
		assertNull(ShadowToast.getLatestToast());

		prefs().edit().putBoolean(app.getString(R.string.pr_notifenablekey), true).commit();
		waitUntil("toast", () -> ShadowToast.getLatestToast() != null);
		List<String> shown = new ArrayList<String>();
		texts(ShadowToast.getLatestToast().getView(), shown);
		// Only the two chosen types appear, each with its closest TM: Crash at 2.2 km and Radar 1
		// km at 1.0 km, while Patrol is left out though it is nearer than Crash.
		assertEquals("[TiToYo, Closest accident, Crash, 2.2, km, Closest radar, Radar 1 km, 1.0, km]", shown.toString());
		waitUntil("sound", () -> !sounds.isEmpty());
		assertEquals(DataSource.toDataSource(app, Uri.parse(SOUND)), sounds.get(0));
	}
}
