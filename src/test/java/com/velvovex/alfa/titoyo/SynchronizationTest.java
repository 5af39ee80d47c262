/*
 * Runs downloads against a local data server started as a separate Java process and fed a
 * temporary file of TM lines. Each test stores the settings to use, starts the main screen and
 * waits for the last-update preference to end in "(success)" or "(no success)", then reads the
 * list rows or the idtm column through TiToYoContentProvider. The server is stopped after each
 * test so the port is free for the next.
 */
package com.velvovex.alfa.titoyo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

public class SynchronizationTest extends TiToYoTestBase {
	/**
	 * Null in tests that start no server, so stopServer then does nothing.
	 */
	private Process server;

	/** Starts the data server stand-in on the port the app's resources name, with TMs last
	 * confirmed the given minutes ago: country|type|location|lat|lon|minutes ago|idtm each. */
	private void startServer(String... tms) throws Exception {
		StringBuilder data = new StringBuilder();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (String tm : tms) {
			String[] t = tm.split("\\|");
			// Minutes ago become a timestamp: for "2" the time is now minus 2 * 60000 ms,
			// formatted to the second.
			String time = f.format(new Date(System.currentTimeMillis() - Long.parseLong(t[5]) * 60000));
			// Each input line expands to country, type, location, a description "about
			// <location>", latitude, longitude, the same time three times, the source "police" and
			// idtm.
			data.append(String.join("|", t[0], t[1], t[2], "about " + t[2], t[3], t[4], time, time, time, "police", t[6]))
					.append('\n');
		}
		File file = File.createTempFile("tms", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/dataserver/DataServer.java",
				"8231", file.getPath()).inheritIO().start();
		// Polls the port up to 300 times, 50 ms apart, about 15 s in all, returning on the first
		// connection that succeeds.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", 8231)) {
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(50);
			}
		}
		throw new AssertionError("data server did not start");
	}

	@After
	public void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			// Waiting for the process to exit frees the port before the next test starts its
			// server.
			server.waitFor();
		}
	}

	private String lastUpdate() {
		return prefs().getString(app.getString(R.string.pr_lastupdatekey), "");
	}

	private String storedIds() {
		// Rows are read ordered by idtm so the result string does not depend on insertion order.
		Cursor c = app.getContentResolver().query(TiToYoContentProvider.CONTENT_URI, new String[] { "idtm" }, null,
				null, "idtm");
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) {
			s.append(c.getLong(0)).append(' ');
		}
		c.close();
		return s.toString().trim();
	}

	@Test
	public void autoDownloadAtStartFillsTheListsFromTheServer() throws Exception {
		// Two radars and one accident, so the radar tab shows 2 rows and the accident tab 1;
		// "Crash & Co" checks the location text arrives unchanged.
		startServer("231|Radar|Bridge|48.15|17.10|2|11", "231|Accident|Crash & Co|48.16|17.11|3|12",
				"231|Radar|Tunnel|48.20|17.10|1|13");
		prefs().edit().putString(app.getString(R.string.pr_countrykey), "231")
				.putBoolean(app.getString(R.string.pr_autodownloadkey), true).commit();
		TiToYo a = startMain();
		waitUntil("last update", () -> lastUpdate().endsWith("(success)"));
		final TMListFragment radars = list(a, 0);
		waitUntil("radars", () -> rowCount(radars) == 2);
		final TMListFragment accidents = list(a, 1);
		waitUntil("accidents", () -> rowCount(accidents) == 1);
		assertEquals("Crash & Co", TMListTest.text(row(accidents, 0), R.id.Location));
	}

	@Test
	public void withNoServerTheUpdateFailsAndTheTableIsEmpty() throws Exception {
		insertTM("Radar", "Old", 48.15, 17.10, 1);
		// No server is started in this test, so the download for country 216 fails, and the stored
		// Old row is gone afterwards, leaving the table empty.
		prefs().edit().putString(app.getString(R.string.pr_countrykey), "216").commit();
		TiToYo a = startMain();
		shadowOf(a).clickMenuItem(R.id.menu_synchronize);
		waitUntil("last update", () -> lastUpdate().endsWith("(no success)"));
		assertEquals("", storedIds());
	}

	@Test
	public void synchronizeAsksForCountryAgeCoverageAndCount() throws Exception {
		startServer("230|Radar|Near|48.15|17.10|5|1", "230|Radar|Nearer|48.141|17.10|5|2",
				"230|Patrol|Third|48.16|17.10|5|3", "231|Radar|Other country|48.15|17.10|5|4",
				"230|Radar|Too old|48.15|17.10|45|5", "230|Radar|Too far|49.10|17.10|5|6");
		prefs().edit().putString(app.getString(R.string.pr_countrykey), "230")
				.putInt(app.getString(R.string.pr_maxtmagekey), 30)
				.putString(app.getString(R.string.pr_coveragekey), "2")
				.putBoolean(app.getString(R.string.pr_countkey), true)
				.putString(app.getString(R.string.pr_countlimitkey), "2").commit();
		TiToYo a = startMain();
		// The fix at 48.14, 17.10 is the point coverage and count are measured from.
		sendLocation(48.14, 17.10);
		shadowOf(a).clickMenuItem(R.id.menu_synchronize);
		waitUntil("last update", () -> lastUpdate().endsWith("(success)"));
		// Other country (231) is dropped by country, Too old (45 min against a 30 min limit) by
		// age, Too far (about 107 km against 50 km) by coverage; of Nearer at 0.1 km, Near at 1.1
		// km and Third at 2.2 km, the count limit of 2 keeps idtm 2 and 1, listed as "1 2".
		assertEquals("1 2", storedIds());
	}
}
