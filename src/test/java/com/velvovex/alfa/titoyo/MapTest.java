/*
 * Exercises the map in its two forms: its own activity, opened from the main menu or a list's
 * context menu, and the map pane a large screen shows beside the list and detail. The helpers read
 * the GoogleMap from the fragment with id map_fragment and compare sorted marker titles. The tests
 * cover which TM types get markers, fitting and centring the camera, opening a detail from an info
 * window, the map-type and TM-type dialogs with their saved preferences, dialogs and loads across
 * rotations, the missing-maps-app message and following the user's position.
 */
package com.velvovex.alfa.titoyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class MapTest extends TiToYoTestBase {

	static GoogleMap map(FragmentActivity a) {
		return ((TiToYoMapFragmentV2) a.getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getMap();
	}

	/**
	 * Sorting makes the title list independent of the order the markers were added.
	 */
	static List<String> titles(GoogleMap map) {
		List<String> t = new ArrayList<String>();
		for (Marker m : map.getMarkers()) {
			t.add(m.getTitle());
		}
		Collections.sort(t);
		return t;
	}

	static Marker marker(GoogleMap map, String title) {
		for (Marker m : map.getMarkers()) {
			if (m.getTitle().equals(title)) {
				return m;
			}
		}
		// Failing here names the missing marker instead of leading to a later
		// NullPointerException.
		throw new AssertionError("no marker " + title);
	}

	/**
	 * One TM of each of three types, with idtm 1, 2 and 3.
	 */
	private void insertThree() {
		insertTM("Radar", "Bridge", 48.15, 17.10, 1);
		insertTM("Accident", "Crash", 48.30, 17.50, 2);
		insertTM("Patrol", "Exit", 48.70, 18.20, 3);
	}

	private TiToYoMapActivityV2 openMapFromMainMenu() throws Exception {
		TiToYo a = startMain();
		shadowOf(a).clickMenuItem(R.id.menu_map);
		return (TiToYoMapActivityV2) startNext(a);
	}

	@Test
	public void mainMenuMapShowsTheChosenTypesAndFitsThem() throws Exception {
		insertThree();
		// Turning off the second map-type key hides the Accident marker, leaving Bridge and Exit.
		prefs().edit().putBoolean(app.getString(R.string.pr_maptypekey2), false).commit();
		TiToYoMapActivityV2 m = openMapFromMainMenu();
		final GoogleMap map = map(m);
		waitUntil("markers", () -> map.getMarkers().size() == 2);
		assertEquals("[Bridge, Exit]", titles(map).toString());

		m.findViewById(R.id.zoom_fit_page).performClick();
		LatLngBounds view = map.getProjection().getVisibleRegion().latLngBounds;
		for (Marker marker : map.getMarkers()) {
			assertTrue(marker.getTitle(), view.contains(marker.getPosition()));
		}
		// A zoom above the minimum shows the fit narrowed the view rather than zooming all the way
		// out.
		assertTrue(map.getCameraZoom() > map.getMinZoomLevel());

		Marker exit = marker(map, "Exit");
		map.performMarkerClick(exit);
		// Clicking a marker centres the camera on it; Exit sits at latitude 48.70.
		assertEquals(48.70, map.getCameraTarget().latitude, 1e-9);
		assertTrue(exit.isInfoWindowShown());
		map.performInfoWindowClick(exit);
		Intent detail = shadowOf(m).getNextStartedActivity();
		assertEquals(TMDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail intent carries the TM's idtm, 3 for Exit, under the extra TMDetailActivity
		// reads.
		assertEquals(3, detail.getLongExtra("item_idTM", 0));

		// The action bar's home item closes the map screen.
		shadowOf(m).clickMenuItem(android.R.id.home);
		assertTrue(m.isFinishing());
	}

	@Test
	public void contextMenuShowsTheOneTMCentredAndZoomed() throws Exception {
		insertThree();
		TiToYo a = startMain();
		final TMListFragment accidents = list(a, 1);
		waitUntil("row", () -> rowCount(accidents) == 1);
		final View row = row(accidents, 0);
		// The anonymous menu item supplies menu info naming the first row, as a long press on it
		// would.
		accidents.onContextItemSelected(new RoboMenuItem(R.id.menu_map_context) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
			}
		});
		final GoogleMap map = map((FragmentActivity) startNext(a));
		waitUntil("marker", () -> map.getMarkers().size() == 1);
		assertEquals("Crash", map.getMarkers().get(0).getTitle());
		assertEquals(48.30, map.getCameraTarget().latitude, 1e-9);
		assertEquals(17.50, map.getCameraTarget().longitude, 1e-9);
		// A single TM is shown at the map's maximum zoom, centred on its coordinates.
		assertEquals(map.getMaxZoomLevel(), map.getCameraZoom(), 0);
	}

	@Test
	public void tmTypeDialogSavesAndRedraws() throws Exception {
		insertThree();
		TiToYoMapActivityV2 m = openMapFromMainMenu();
		final GoogleMap map = map(m);
		waitUntil("markers", () -> map.getMarkers().size() == 3);
		shadowOf(m).clickMenuItem(R.id.menu_map_tm_type);
		idle();
		AlertDialog d = dialog(m, "TMTYPE");
		((CheckBox) d.findViewById(R.id.checkbox_radars)).setChecked(false);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("redrawn", () -> titles(map).toString().equals("[Crash, Exit]"));
		// The positive button stores the unchecked radar box as false under the first map-type
		// key.
		assertEquals(false, prefs().getBoolean(app.getString(R.string.pr_maptypekey1), true));
	}

	@Test
	public void aRotationStopsTheGoneScreensLoadAndKeepsItsDialogsWorking() throws Exception {
		insertThree();
		List<Runnable> loads = new ArrayList<Runnable>();
		// Queued AsyncTask runnables are held back, so the first screen's load cannot run before
		// the rotation destroys that screen.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		TiToYoMapActivityV2 m = rotate(openMapFromMainMenu());
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Running the held loads only now lets them finish after their screen is gone, which must
		// not break the dialogs and markers that follow.
		for (Runnable load : loads) {
			load.run();
		}
		shadowOf(m).clickMenuItem(R.id.menu_map_type);
		idle();
		m = rotate(m);
		// After each rotation the MAPTYPE and TMTYPE dialogs must belong to the new activity, and
		// their buttons must still act on it.
		assertSame(m, owner(dialog(m, "MAPTYPE")));
		dialog(m, "MAPTYPE").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(m).clickMenuItem(R.id.menu_map_tm_type);
		idle();
		m = rotate(m);
		final GoogleMap map = map(m);
		waitUntil("markers", () -> map.getMarkers().size() == 3);
		AlertDialog d = dialog(m, "TMTYPE");
		assertSame(m, owner(d));
		((CheckBox) d.findViewById(R.id.checkbox_radars)).setChecked(false);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("redrawn", () -> titles(map).toString().equals("[Crash, Exit]"));
	}

	@Test
	public void withoutTheMapsAppTheMapScreenSaysSoAlsoWhenRebuilt() throws Exception {
		prefs().edit().putString(app.getString(R.string.pr_countrykey), "231").commit();
		// Removing the maps app package makes the map screen show the not-installed message.
		shadowOf(app.getPackageManager()).removePackage("com.google.android.apps.maps");
		TiToYoMapActivityV2 m = openMapFromMainMenu();
		// the process ended while the screen was away: its static fields start anew
		TiToYoInfoDialogFragment.mContext = null;
		TiToYoInfoDialogFragment.mTitle = TiToYoInfoDialogFragment.mMessage = 0;
		m = rotate(m);
		int shown = 0;
		// Every dialog still showing after the rebuild must be owned by the new activity and carry
		// the not-installed text, and at least one must be showing.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				assertSame(m, owner(d));
				assertEquals(app.getString(R.string.text_gm_not_installed), shadowOf((AlertDialog) d).getMessage());
				shown++;
			}
		}
		assertTrue(shown > 0);
	}

	@Test
	public void mapTypeDialogSavesAndSetsTheType() throws Exception {
		TiToYoMapActivityV2 m = openMapFromMainMenu();
		shadowOf(m).clickMenuItem(R.id.menu_map_type);
		idle();
		AlertDialog d = dialog(m, "MAPTYPE");
		((RadioButton) d.findViewById(R.id.radiobutton_terrain)).setChecked(true);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Terrain is saved as the string "2" and applied as MAP_TYPE_TERRAIN.
		assertEquals("2", prefs().getString(app.getString(R.string.pr_mapkey), ""));
		assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map(m).getMapType());
	}

	@Test
	@Config(qualifiers = "large")
	public void followMyPositionUntilTheMapIsTapped() throws Exception {
		// The large qualifier gives the main screen its own map pane, so the follow menu item and
		// the map both sit on TiToYo.
		TiToYo a = startMain();
		GoogleMap map = map(a);
		shadowOf(a).clickMenuItem(R.id.menu_map_follow_my_pos);
		sendLocation(48.50, 17.60);
		assertEquals(48.50, map.getCameraTarget().latitude, 1e-9);
		// Tapping the map ends following, so the next fix at 48.60 leaves the camera at 48.50.
		map.performMapClick(new LatLng(0, 0));
		sendLocation(48.60, 17.70);
		assertEquals(48.50, map.getCameraTarget().latitude, 1e-9);
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenJoinsListDetailAndMap() throws Exception {
		insertThree();
		insertTM("Radar", "Tunnel", 48.40, 17.30, 4);
		TiToYo a = startMain();
		final GoogleMap map = map(a);
		final TMListFragment radars = list(a, 0);
		waitUntil("radar rows and markers", () -> rowCount(radars) == 2 && map.getMarkers().size() == 2);
		assertEquals("[Bridge, Tunnel]", titles(map).toString());

		// Tunnel's row position is looked up rather than assumed; Bridge holds the other of the
		// two radar rows.
		int tunnel = TMListTest.text(row(radars, 0), R.id.Location).equals("Tunnel") ? 0 : 1;
		radars.getListView().performItemClick(row(radars, tunnel), tunnel, 0);
		idle();
		// On a large screen a row click fills the detail container in place and centres the shared
		// map on the TM, here Tunnel at 48.40.
		assertEquals("Tunnel", TMListTest.text(a.findViewById(R.id.tm_detail_container), R.id.LocationDetail));
		assertEquals(48.40, map.getCameraTarget().latitude, 1e-9);

		map.performMarkerClick(marker(map, "Bridge"));
		// A marker click works the other way round: it checks Bridge's row in the list and shows
		// its detail.
		waitUntil("row selected", () -> radars.getListView().getCheckedItemPosition() == 1 - tunnel);
		assertEquals("Bridge", TMListTest.text(a.findViewById(R.id.tm_detail_container), R.id.LocationDetail));

		// Selecting the Accidents tab redraws the map with that tab's one marker.
		a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(1));
		waitUntil("accident markers", () -> titles(map).toString().equals("[Crash]"));
	}
}
