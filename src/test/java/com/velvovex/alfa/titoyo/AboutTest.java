/*
 * Checks the About dialog from the main menu: its text joins the version with the stored
 * last-update string, its feedback button starts a chooser around a message/rfc822 mail intent,
 * and after a rotation the dialog tagged ABOUT belongs to the new activity.
 */
package com.velvovex.alfa.titoyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

public class AboutTest extends TiToYoTestBase {

	@Test
	public void aboutShowsVersionAndLastUpdateAndSendsFeedback() {
		// The stored last-update value is shown verbatim after the "Last update: " label, so the
		// expected text can be built from it.
		prefs().edit().putString(app.getString(R.string.pr_lastupdatekey), "2026/12/16 9:30:00 (success)").commit();
		TiToYo a = startMain();
		shadowOf(a).clickMenuItem(R.id.menu_about);
		idle();
		Dialog d = dialog(a, "ABOUT");
		assertEquals("Version 1.0\nLast update: 2026/12/16 9:30:00 (success)\n",
				((TextView) d.findViewById(R.id.AboutTextView)).getText().toString());
		d.findViewById(R.id.FeedbackButton).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());

		// A dialog still owned by the destroyed activity would fail assertSame against the rebuilt
		// one.
		TiToYo r = rotate(a);
		assertSame(r, owner(dialog(r, "ABOUT")));
	}
}
