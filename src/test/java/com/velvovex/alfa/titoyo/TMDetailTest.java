/*
 * Opens a TM's detail from the accident list on a default-size screen and checks its fields; after
 * the row is deleted, the detail reports the TM as not active, closes its cursor and shows an OK
 * button that finishes the screen.
 */
package com.velvovex.alfa.titoyo;

import static com.velvovex.alfa.titoyo.TMListTest.icon;
import static com.velvovex.alfa.titoyo.TMListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;

public class TMDetailTest extends TiToYoTestBase {

	@Test
	public void aTappedRowOpensItsDetailUntilItGoesAway() throws Exception {
		insertTM("Radar", "Bridge", 48.20, 17.10, 1);
		insertTM("Accident", "Crash", 48.15, 17.10, 7);
		TiToYo a = startMain();
		final TMListFragment accidents = list(a, 1);
		waitUntil("row", () -> rowCount(accidents) == 1);
		View row = row(accidents, 0);
		accidents.getListView().performItemClick(row, 0, 0);

		Activity detail = startNext(a);
		assertTrue(detail instanceof TMDetailActivity);
		final View v = detail.findViewById(R.id.DescriptionDetail).getRootView();
		assertEquals("description of Crash", text(v, R.id.DescriptionDetail));
		assertEquals("Crash", text(v, R.id.LocationDetail));
		// No location has been sent, so the distance shows "--".
		assertEquals("--", text(v, R.id.DistanceDetail));
		assertEquals("2026-12-16 08:00", text(v, R.id.RecordTimeDetail));
		assertEquals("2026-12-16 09:00", text(v, R.id.ConfirmTimeDetail));
		assertEquals("2026-12-16 08:05", text(v, R.id.ValidFromTimeDetail));
		assertEquals("police", text(v, R.id.SourceDetail));
		assertEquals(R.drawable.accident_small, icon(v, R.id.TypeDetail));
		// The OK button stays hidden while the TM is still in the table.
		assertEquals(View.INVISIBLE, v.findViewById(R.id.OkDetailButton).getVisibility());
		TMDetailFragment f = (TMDetailFragment) ((FragmentActivity) detail).getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		// Kept to show that the cursor the fragment held before the delete gets closed, not just
		// replaced.
		Cursor shown = f.c;

		// Deleting idtm 7 through the provider notifies CONTENT_URI, which the detail's cursor
		// watches.
		app.getContentResolver().delete(TiToYoContentProvider.CONTENT_URI, "idtm=?", new String[] { "7" });
		waitUntil("not active", () -> text(v, R.id.DescriptionDetail).equals(app.getString(R.string.tmNotActive)));
		assertEquals(View.VISIBLE, v.findViewById(R.id.OkDetailButton).getVisibility());
		assertTrue(shown.isClosed());
		v.findViewById(R.id.OkDetailButton).performClick();
		idle();
		// The OK click calls acceptNotActiveTM, which finishes TMDetailActivity.
		assertTrue(detail.isFinishing());
		// After the screen finishes, the fragment's current cursor is closed as well.
		assertTrue(f.c.isClosed());
	}
}
