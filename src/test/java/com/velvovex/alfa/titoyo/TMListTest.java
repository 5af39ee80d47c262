/*
 * Robolectric tests of the main activity's tabbed message lists, which use the base class to
 * insert rows through the content provider, start the activity and run the main looper until a
 * list shows the rows. One test holds back the background tasks queued while a second insert
 * reloads the list, rotates the activity, then runs those tasks to check they finish without
 * throwing. The other checks per-type tabs, nearest-first order, distance text after a fix, and
 * the empty-list message.
 */
package com.velvovex.alfa.titoyo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class TMListTest extends TiToYoTestBase {

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int icon(View row, int id) {
		// The drawable resource the row's icon was created from, read through its Robolectric
		// shadow.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theSelectionSearchOfAListThatIsGoneEndsQuietly() throws Exception {
		insertTM("Radar", "Bridge", 48.15, 17.10, 1);
		TiToYo a = startMain();
		final TMListFragment radars = list(a, 0);
		waitUntil("row", () -> rowCount(radars) == 1);
		radars.getListView().performItemClick(row(radars, 0), 0, 0);
		List<Runnable> searches = new ArrayList<Runnable>();
		// Queued tasks are collected instead of run, so they can run only after the rotation.
		ShadowPausedAsyncTask.overrideExecutor(searches::add);
		insertTM("Radar", "Tunnel", 48.16, 17.10, 2);
		waitUntil("reload", () -> rowCount(radars) == 2);
		// Restores normal execution so the rotated activity's own tasks run.
		ShadowPausedAsyncTask.overrideExecutor(null);
		rotate(a);
		for (Runnable search : searches) {
			search.run();
		}
		idle();
	}

	@Test
	public void eachTabListsItsTypeNearestFirst() throws Exception {
		insertTM("Radar", "Far radar", 48.30, 17.10, 1);
		insertTM("Radar", "Near radar", 48.15, 17.10, 2);
		insertTM("Accident", "Crash", 48.20, 17.10, 3);
		final TiToYo a = startMain();
		sendLocation(48.14, 17.10);
		final TMListFragment radars = list(a, 0);
		// Inserted rows carry "--" until a location fix recomputes their distance.
		waitUntil("radars sorted", () -> rowCount(radars) == 2
				&& text(row(radars, 0), R.id.Location).equals("Near radar")
				&& !text(row(radars, 0), R.id.Distance).equals("--"));
		// A latitude difference of 0.01° (48.14 to 48.15) is about 1.11 km, and 0.16° is about
		// 17.79 km.
		assertEquals("1.1", text(row(radars, 0), R.id.Distance));
		assertEquals("17.8", text(row(radars, 1), R.id.Distance));
		assertEquals(R.drawable.unkn_direction, icon(row(radars, 0), R.id.TMIcon));

		final TMListFragment accidents = list(a, 1);
		waitUntil("accidents", () -> rowCount(accidents) == 1);
		assertEquals("Crash", text(row(accidents, 0), R.id.Location));
		final TMListFragment patrols = list(a, 3);
		waitUntil("patrols", () -> patrols.getView() != null);
		assertEquals(0, rowCount(patrols));
		assertEquals(app.getString(R.string.text_no_messages),
				((TextView) patrols.getView().findViewById(0x00ff0001)).getText().toString());
	}
}
