package com.velvovex.alfa.titoyo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The device as a phone has it after an install: permissions granted, GPS and network on, the
 * Maps and Play services packages present; and helpers that drive the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class TiToYoTestBase {
	protected Application app;
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUpDevice() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		install("com.google.android.gms");
		install("com.google.android.apps.maps");
	}

	@After
	public void tearDownActivities() {
		for (ActivityController<?> c : controllers) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished
			}
		}
	}

	protected void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.enabled = true;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(activityClass, intent).setup();
		controllers.add(c);
		idle();
		return c.get();
	}

	/** The activity that a rotation of the device makes in place of the given one. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T rotate(T a) {
		for (ActivityController<?> c : controllers) {
			if (c.get() == a) {
				c.recreate();
				idle();
				return (T) c.get();
			}
		}
		throw new AssertionError("not started here: " + a);
	}

	/** The dialog of the dialog fragment with the given tag. */
	protected static AlertDialog dialog(FragmentActivity a, String tag) {
		return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** The activity a dialog was built on. */
	protected static Context owner(Dialog d) {
		return ((ContextWrapper) d.getContext()).getBaseContext();
	}

	protected TiToYo startMain() {
		return start(TiToYo.class, null);
	}

	/** Starts the activity that the given one asked for last. */
	protected Activity startNext(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("an activity was started", next != null);
		try {
			return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected long insertTM(String type, String location, double lat, double lon, long idTM) {
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("location", location);
		cv.put("description", "description of " + location);
		cv.put("latitude", lat);
		cv.put("longitude", lon);
		cv.put("distance", TiToYoHelper.DEFAULT_DISTANCE_KM);
		cv.put("distancestring", "--");
		cv.put("firstrecordtime", "2026-12-16 08:00");
		cv.put("lastconfirmationtime", "2026-12-16 09:00");
		cv.put("validfromtime", "2026-12-16 08:05");
		cv.put("source", "police");
		cv.put("iconid", R.drawable.unkn_direction);
		cv.put("idtm", idTM);
		return Long.parseLong(app.getContentResolver().insert(TiToYoContentProvider.CONTENT_URI, cv)
				.getLastPathSegment());
	}

	private static long fixTime;

	/** A fix a minute after the last one, so that no minimum update interval drops it. */
	protected static Location location(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(fixTime += 60000000000L);
		return l;
	}

	protected void sendLocation(double lat, double lon) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(LocationManager.NETWORK_PROVIDER, location(lat, lon));
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for 15 s at most. */
	protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 750; i++) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out: " + what);
	}

	/** The list of a tab, made current. */
	protected static TMListFragment list(TiToYo activity, int tab) {
		activity.getViewPager().setCurrentItem(tab);
		idle();
		return (TMListFragment) activity.getSectionPagerAdapter().instantiateItem(activity.getViewPager(), tab);
	}

	/** A row of a list as the list shows it. */
	protected static View row(TMListFragment list, int position) {
		ListView lv = list.getListView();
		return lv.getAdapter().getView(position, null, lv);
	}

	protected static int rowCount(TMListFragment list) {
		ListAdapter a = list.getListAdapter();
		return a == null ? 0 : a.getCount();
	}
}
