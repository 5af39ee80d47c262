/*
 * Implements the app's settings screen. It builds from preference headers and fragments on
 * HONEYCOMB and later, and from one flat preference resource on older versions. Every resume, of
 * the activity or of a hosting TiToYoPrefsFragment, runs initiateListeners. That method finds each
 * preference by key, stores it in a field, fills in summaries from stored values, enables or
 * disables dependent items from their checkboxes, and attaches validators. The max-age setting is
 * stored as one int, hours*100+minutes, and is edited in a time picker dialog that runs through
 * showDialog, onCreateDialog and onPrepareDialog.
 */
package com.velvovex.alfa.titoyo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import java.util.List;

@SuppressLint("NewApi")
public class TiToYoPrefsActivity extends SherlockPreferenceActivity{

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_MAX_AGE = 0;
	/**
	 * The preference fields below are filled by initiateListeners. A field is null when its key is
	 * not in the hierarchy being searched, for example when the current fragment shows another
	 * page, so each use checks for null first.
	 */
	private CheckBoxPreference notif = null;
	private Preference notifSound = null;
	private EditTextPreference downInterval = null;
	private CheckBoxPreference count = null;
	private EditTextPreference countLimit = null;
	private CheckBoxPreference autoDown = null;
	private Preference maxAge = null;
	private ListPreference country = null;
	private Preference about = null;
	private ListPreference coverage = null;
	private CheckBoxPreference notifRadar = null;
	private CheckBoxPreference notifAccident = null;
	private CheckBoxPreference notifConstraint = null;
	private CheckBoxPreference notifPatrol = null;
	private CheckBoxPreference notifWeather = null;
	private CheckBoxPreference mapTypeRadar = null;
	private CheckBoxPreference mapTypeAccident = null;
	private CheckBoxPreference mapTypeConstraint = null;
	private CheckBoxPreference mapTypePatrol = null;
	private CheckBoxPreference mapTypeWeather = null;
	private ListPreference mapDisplayType = null;
	/**
	 * The fragment that attached last, cast to PreferenceFragment when preferences are looked up
	 * on newer versions.
	 */
	private Fragment currPrefFragment;
	
	
	@Override
	@SuppressLint("NewApi")
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		// Called by the framework only on the header/fragment path; the header list comes from
		// this layout resource.
		loadHeadersFromResource(R.layout.activity_prefs, target);
	}
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		// Keeps the last attached fragment so that initiateListeners can look up preferences
		// inside it on HONEYCOMB and later.
		currPrefFragment=fragment;
		super.onAttachFragment(fragment);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// drop a value stored under this key with the wrong type
		 try {
			 // Reading the key as a boolean throws ClassCastException if it was stored with
			 // another type; removing the key lets later boolean reads fall back to their
			 // defaults.
			 prefs.getBoolean(this.getString(R.string.pr_mapmyposfollowkey),false);
		 } catch (ClassCastException e) {
				SharedPreferences.Editor e1 = prefs.edit();
				e1.remove(getString(R.string.pr_mapmyposfollowkey));
				e1.commit();
			}

		// Before HONEYCOMB there are no headers or fragments, so the whole settings tree is added
		// straight to the activity.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			addPreferencesFromResource(R.layout.activity_prefs_before_hc);
		}
	}

	 /**
	  * Runs after every resume. It must run after the preferences are inflated, or each lookup
	  * returns null. On newer versions, a null currPrefFragment leaves each field with whatever it
	  * held before.
	  */
	 public void initiateListeners(){
		SharedPreferences myPref = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		
		// Each block below does the same lookup: from the activity on old versions, from the
		// current fragment otherwise.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			notif = (CheckBoxPreference) findPreference(getString(R.string.pr_notifenablekey));
		} else {
			if (currPrefFragment!=null) notif = (CheckBoxPreference) ((PreferenceFragment) currPrefFragment)
					.findPreference(getString(R.string.pr_notifenablekey));
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			notifRadar = (CheckBoxPreference) findPreference(getString(R.string.pr_notifkey1));
		} else {
			if (currPrefFragment!=null) notifRadar = (CheckBoxPreference) ((PreferenceFragment) currPrefFragment)
					.findPreference(getString(R.string.pr_notifkey1));
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			notifAccident = (CheckBoxPreference) findPreference(getString(R.string.pr_notifkey2));
		} else {
			if (currPrefFragment!=null) notifAccident = (CheckBoxPreference) ((PreferenceFragment) currPrefFragment)
					.findPreference(getString(R.string.pr_notifkey2));
		}
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			notifPatrol = (CheckBoxPreference) findPreference(getString(R.string.pr_notifkey4));
		} else {
			if (currPrefFragment!=null) notifPatrol = (CheckBoxPreference) ((PreferenceFragment) currPrefFragment)
					.findPreference(getString(R.string.pr_notifkey4));
		}
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			notifConstraint = (CheckBoxPreference) findPreference(getString(R.string.pr_notifkey3));
		} else {
			if (currPrefFragment!=null) notifConstraint = (CheckBoxPreference) ((PreferenceFragment) currPrefFragment)
					.findPreference(getString(R.string.pr_notifkey3));
		}

		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			notifWeather = (CheckBoxPreference) findPreference(getString(R.string.pr_notifkey5));
		} else {
			if (currPrefFragment!=null) notifWeather = (CheckBoxPreference) ((PreferenceFragment) currPrefFragment)
					.findPreference(getString(R.string.pr_notifkey5));
		}
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			notifSound = findPreference(getString(R.string.pr_notifsoundkey));
		} else {
			if (currPrefFragment!=null) notifSound = ((PreferenceFragment) currPrefFragment)
					.findPreference(getString(R.string.pr_notifsoundkey));
		}
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			downInterval = (EditTextPreference) findPreference(getString(R.string.pr_downintervalkey));
		} else {
			if (currPrefFragment!=null) downInterval = (EditTextPreference) ((PreferenceFragment) currPrefFragment)
					.findPreference(getString(R.string.pr_downintervalkey));
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			count = (CheckBoxPreference) findPreference(getString(R.string.pr_countkey));
		} else {
			if (currPrefFragment!=null) count = (CheckBoxPreference) ((PreferenceFragment) currPrefFragment)
					.findPreference(getString(R.string.pr_countkey));
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			countLimit = (EditTextPreference) findPreference(getString(R.string.pr_countlimitkey));
		} else {
			if (currPrefFragment!=null) countLimit = (EditTextPreference) ((PreferenceFragment) currPrefFragment)
					.findPreference(getString(R.string.pr_countlimitkey));
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			autoDown = (CheckBoxPreference) findPreference(getString(R.string.pr_autodownloadkey));
		} else {
			if (currPrefFragment!=null) autoDown = (CheckBoxPreference) ((PreferenceFragment) currPrefFragment)
					.findPreference(getString(R.string.pr_autodownloadkey));
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			maxAge = findPreference(getString(R.string.pr_maxtmagekey));
		} else {
			if (currPrefFragment!=null) maxAge = ((PreferenceFragment) currPrefFragment)
					.findPreference(getString(R.string.pr_maxtmagekey));
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			country = (ListPreference) findPreference(getString(R.string.pr_countrykey));
		} else {
			if (currPrefFragment!=null) country = (ListPreference) ((PreferenceFragment) currPrefFragment)
					.findPreference(getString(R.string.pr_countrykey));
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			about = findPreference(getString(R.string.pr_aboutkey));
		} else {
			if (currPrefFragment!=null) about = ((PreferenceFragment) currPrefFragment)
					.findPreference(getString(R.string.pr_aboutkey));
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			coverage = (ListPreference) findPreference(getString(R.string.pr_coveragekey));
		} else {
			if (currPrefFragment!=null) coverage = (ListPreference) ((PreferenceFragment) currPrefFragment)
					.findPreference(getString(R.string.pr_coveragekey));
		}
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mapTypeRadar = (CheckBoxPreference) findPreference(getString(R.string.pr_maptypekey1));
		} else {
			if (currPrefFragment!=null) mapTypeRadar = (CheckBoxPreference) ((PreferenceFragment) currPrefFragment)
					.findPreference(getString(R.string.pr_maptypekey1));
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mapTypeAccident = (CheckBoxPreference) findPreference(getString(R.string.pr_maptypekey2));
		} else {
			if (currPrefFragment!=null) mapTypeAccident = (CheckBoxPreference) ((PreferenceFragment) currPrefFragment)
					.findPreference(getString(R.string.pr_maptypekey2));
		}
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mapTypeConstraint = (CheckBoxPreference) findPreference(getString(R.string.pr_maptypekey3));
		} else {
			if (currPrefFragment!=null) mapTypeConstraint = (CheckBoxPreference) ((PreferenceFragment) currPrefFragment)
					.findPreference(getString(R.string.pr_maptypekey3));
		}
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mapTypePatrol = (CheckBoxPreference) findPreference(getString(R.string.pr_maptypekey4));
		} else {
			if (currPrefFragment!=null) mapTypePatrol = (CheckBoxPreference) ((PreferenceFragment) currPrefFragment)
					.findPreference(getString(R.string.pr_maptypekey4));
		}
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mapTypeWeather = (CheckBoxPreference) findPreference(getString(R.string.pr_maptypekey5));
		} else {
			if (currPrefFragment!=null) mapTypeWeather = (CheckBoxPreference) ((PreferenceFragment) currPrefFragment)
					.findPreference(getString(R.string.pr_maptypekey5));
		}
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mapDisplayType = (ListPreference) findPreference(getString(R.string.pr_mapkey));
		} else {
			if (currPrefFragment!=null) mapDisplayType = (ListPreference) ((PreferenceFragment) currPrefFragment)
					.findPreference(getString(R.string.pr_mapkey));
		}
		// At setup the five category checkboxes take the master checkbox's state; the sound item
		// is synced separately further down.
		if (notif != null) {
			if (notifRadar != null) 
				notifRadar.setEnabled(notif.isChecked());
			if (notifAccident != null) 
				notifAccident.setEnabled(notif.isChecked());			
			if (notifConstraint != null) 
				notifConstraint.setEnabled(notif.isChecked());
			if (notifPatrol != null) 
				notifPatrol.setEnabled(notif.isChecked());
			if (notifWeather != null) 
				notifWeather.setEnabled(notif.isChecked());
			// The click listener runs after the checkbox has toggled, so isChecked already reports
			// the new state.
			notif.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference pref) {
					CheckBoxPreference cbp = (CheckBoxPreference) pref;
					if (notifRadar !=null)
						notifRadar.setEnabled(cbp.isChecked());
					if (notifAccident !=null)
						notifAccident.setEnabled(cbp.isChecked());
					if (notifConstraint !=null)
						notifConstraint.setEnabled(cbp.isChecked());
					if (notifPatrol !=null)
						notifPatrol.setEnabled(cbp.isChecked());
					if (notifWeather !=null)
						notifWeather.setEnabled(cbp.isChecked());
					if (notifSound != null)
						notifSound.setEnabled(cbp.isChecked());
					// Reads the stored sound value as a string and discards it; a
					// ClassCastException from a non-string value is ignored.
					try {
						PreferenceManager
								.getDefaultSharedPreferences(getBaseContext()).getString(
										TiToYoPrefsActivity.this.getString(R.string.pr_notifsoundkey),
										"none");

					} catch (ClassCastException e) {
					}
					return true;
				}

			});
		}

		if (downInterval != null) {
			// Returning false rejects the edit, so the typed value is not saved.
			downInterval.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference pref,
								Object newVal) {
							int newDownInterval = 15;

							try {
								// Non-numeric input such as "abc" shows a warning and is rejected.
								newDownInterval = Integer.parseInt(newVal
										.toString());
							} catch (NumberFormatException e) {
								Toast.makeText(
										getBaseContext(),
										getString(R.string.pr_downintervalwarning),
										Toast.LENGTH_SHORT).show();
								return false;
							}

							// Accepts only 1 to 30 inclusive. "45" is rejected with a toast; "10"
							// is accepted and the summary becomes the label followed by "10 min.".
							if (newDownInterval < 1 || newDownInterval > 30) {
								Toast.makeText(
										getBaseContext(),
										getString(R.string.pr_downintervalwarning1),
										Toast.LENGTH_SHORT).show();
								return false;
							}
							pref.setSummary(getString(R.string.pr_downintervaltext)
									+ " " + newVal.toString() + " min.");

							return true;
						}
					});
		}

		if (count != null) {
			// Checking or unchecking this box enables or disables the count limit field.
			count.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference pref) {
					if (countLimit != null)
						countLimit.setEnabled(((CheckBoxPreference) pref)
								.isChecked());
					return true;
				}
			});
		}

		if (countLimit != null) {
			// Sets the initial enabled state, which the click listener then keeps in step.
			if (count != null)
				countLimit.setEnabled(count.isChecked());

			countLimit.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference pref,
						Object newVal) {
					int newCountLimit = 0;
					String m;

					try {
						newCountLimit = Integer.parseInt(newVal.toString());
					} catch (NumberFormatException e) {
						Toast.makeText(TiToYoPrefsActivity.this.getBaseContext(),
								getString(R.string.pr_downintervalwarning),
								Toast.LENGTH_SHORT).show();
						return false;
					}

					// There is a lower bound of 1 only, no upper bound.
					if (newCountLimit < 1) {
						Toast.makeText(
								TiToYoPrefsActivity.this.getBaseContext(),
								getString(R.string.pr_countlimitwarning1),
								Toast.LENGTH_SHORT).show();
						return false;
					}

					// Chooses the plural form of the summary text. 1 uses one form, 2 to 4 use
					// another, and 5 and up use the third.
					if (newCountLimit == 1)
						m = getString(R.string.pr_countlimitmess1);
					else if (newCountLimit > 1 && newCountLimit <= 4)
						m = getString(R.string.pr_countlimitmess2to4);
					else
						m = getString(R.string.pr_countlimitmess5);

					// For example, "3" gives "3" followed by the 2-to-4 form.
					pref.setSummary(newVal.toString() + " " + m);

					return true;
				}
			});

			// Builds the initial summary from the stored text with the same plural rule. Any value
			// that is not 1 or 2 to 4, such as 7 or 0, falls to the third form.
			int countM = Integer.parseInt(countLimit.getText());

			String me;
			if (countM == 1)
				me = getString(R.string.pr_countlimitmess1);
			else if (countM > 1 && countM <= 4)
				me = getString(R.string.pr_countlimitmess2to4);
			else
				me = getString(R.string.pr_countlimitmess5);

			countLimit.setSummary(countM + " " + me);
		}

		// "N/A" is shown in the summary when no interval has been stored yet.
		String prefDownInterval = myPref.getString(
				getString(R.string.pr_downintervalkey), "N/A");
		if (downInterval != null)
			downInterval.setSummary(getString(R.string.pr_downintervaltext)
					+ " " + prefDownInterval + " min.");

		if (autoDown != null) {
			// Auto-download gates the interval field: unchecking it disables the interval edit.
			autoDown.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference pref) {
					downInterval.setEnabled(((CheckBoxPreference) pref)
							.isChecked());
					return true;
				}
			});
		}

		if (downInterval != null && autoDown != null)
			downInterval.setEnabled(autoDown.isChecked());

		if (maxAge != null) {
			// Decodes hours*100+minutes. The default 15 reads as 0 h 15 min, and a stored 130
			// gives h=1, m=30.
			int mAge = myPref.getInt(getString(R.string.pr_maxtmagekey), 15);
			int h = mAge / 100;
			int m = mAge - h * 100;
			maxAge.setSummary(getString(R.string.pr_maxtmagesum) + " "
					+ Integer.toString(h) + " "
					+ getString(R.string.pr_maxtmagesum1) + Integer.toString(m)
					+ " " + getString(R.string.pr_maxtmagesum2));
			// The first showDialog call builds the dialog in onCreateDialog; later calls reuse it
			// after onPrepareDialog.
			maxAge.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference pref) {
					TiToYoPrefsActivity.this.showDialog(DIALOG_MAX_AGE);
					return true;
				}
			});
		}

		// getEntry is null when the stored value matches none of the list's values, in which case
		// the summary is left unchanged.
		if (country != null && country.getEntry() != null)
			country.setSummary(country.getEntry());

		if (country != null)
			country.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference pref,
						Object newVal) {
					// The new value is not saved yet when this runs, so its label is found by
					// index. Index -1 keeps the old summary, and the change is still accepted.
					int i = country.findIndexOfValue((String) newVal);
					if (i != -1)
						country.setSummary(country.getEntries()[i]);
					return true;
				}
			});

		// Stays as this fallback text if the package lookup fails.
		String appVersion = getString(R.string.pr_unknown);
		try {
			appVersion = getPackageManager().getPackageInfo(
					"com.velvovex.alfa.titoyo", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The summary is the about text, the version, the coverage title, then the country names.
		// With countries {A, B} the tail becomes "A ,B ", because a comma is added after each
		// entry's trailing space except the last.
		if (about != null) {
			about.setSummary(getString(R.string.pr_aboutsum) + " " + appVersion + ". "
					+ getString(R.string.pr_coveragetit) + ": ");
			String[] countries = getResources().getStringArray(
					R.array.countries);
			for (int i = 0; i < countries.length; i++) {
				about.setSummary(about.getSummary() + countries[i] + " ");
				if (i < countries.length - 1)
					about.setSummary(about.getSummary() + ",");
			}
		}

		if (coverage != null)
			coverage.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					// Takes the summary from R.array.coverage by the chosen value's index, so that
					// array has to follow the same order as the list's entries.
					ListPreference lp = (ListPreference)preference;
					int selInd = lp.findIndexOfValue(newValue.toString());
					if (selInd!=-1){
						String[] coverage = getResources().getStringArray(R.array.coverage);
						preference.setSummary(coverage[selInd]);
					}

					return true;
				}
			});

		// Sets the initial summary to the current choice's label, when it has one.
		if (coverage != null && coverage.getEntry()!=null) {
			coverage.setSummary(coverage.getEntry());
		}
		// At setup the sound item follows the master notification checkbox.
		if (notifSound != null) {
			notifSound.setEnabled(notif.isChecked());
		}
		
		if (mapDisplayType != null && mapDisplayType.getEntry()!=null) {
			mapDisplayType.setSummary(mapDisplayType.getEntry());
		}
		
		if (mapDisplayType != null)
			mapDisplayType.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					
					int i = mapDisplayType.findIndexOfValue((String) newValue);
					if (i != -1) 
					 mapDisplayType.setSummary(mapDisplayType.getEntries()[i]);
					 	
					return true;
				}
			});		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Re-running after every resume refreshes summaries and enabled states from stored values.
		// On old versions this is the only caller.
		this.initiateListeners();
	}
	
	

	/**
	 * Builds the max-age dialog, a 24-hour time picker set to the stored value. Any other id
	 * returns null.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_MAX_AGE) {
			SharedPreferences myPref = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			int time = myPref.getInt(getString(R.string.pr_maxtmagekey), 15);
			int h = time / 100;
			int m = time - h * 100;
			dialog = new TimePickerDialog(this,
					new TimePickerDialog.OnTimeSetListener() {

						@Override
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							
							// The stored value is read again so a rejected pick can fall back to
							// it.
							SharedPreferences myPref = PreferenceManager
									.getDefaultSharedPreferences(getBaseContext());
							int originalTime=myPref.getInt(getString(R.string.pr_maxtmagekey), 15);
							boolean changeBack = false;
							// Valid picks run from 0:05 to 12:59. For example, 13:00 and 0:04 are
							// rejected with a toast and nothing is saved.
							if (hourOfDay > 12){ 
								changeBack=true;
								hourOfDay = originalTime / 100;
								minute = originalTime - hourOfDay * 100;
							}
							if (hourOfDay == 0 && minute < 5){
								changeBack=true;
								hourOfDay = originalTime / 100;
								minute = originalTime - hourOfDay * 100;
							}
							if (changeBack) {
								Toast.makeText(
										TiToYoPrefsActivity.this.getBaseContext(),
										getString(R.string.pr_maxtmagewarning),
										Toast.LENGTH_LONG).show();
							}
							else{
							// Encodes the pick, so 2:30 is stored as 230 and 0:05 as 5.
							int time = hourOfDay * 100 + minute;
							SharedPreferences.Editor e = myPref.edit();
							e.putInt(TiToYoPrefsActivity.this
									.getString(R.string.pr_maxtmagekey), time);
							// commit writes synchronously, so the next getInt sees the new value.
							e.commit();
							// Uses the same summary format as initiateListeners.
							maxAge.setSummary(TiToYoPrefsActivity.this
									.getString(R.string.pr_maxtmagesum)
									+ " "
									+ Integer.toString(hourOfDay)
									+ " "
									+ TiToYoPrefsActivity.this
											.getString(R.string.pr_maxtmagesum1)
									+ Integer.toString(minute)
									+ " "
									+ TiToYoPrefsActivity.this
											.getString(R.string.pr_maxtmagesum2));
							}
						}
					}, h, m, true);
		}
		return dialog;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// A dialog made by onCreateDialog is reused. Resetting it here before each showing makes
		// it open on the stored value instead of the last time picked.
		if (id == DIALOG_MAX_AGE) {
			SharedPreferences myPref = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			int time = myPref.getInt(getString(R.string.pr_maxtmagekey), 15);
			int h = time / 100;
			int m = time - h * 100;
			((TimePickerDialog) dialog).updateTime(h, m);
		}
	}

}
