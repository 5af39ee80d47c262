/*
 * Implements one preference page per header: the string argument stored under the header key
 * chooses which of four preference resources to inflate. On each resume it calls initiateListeners
 * on the hosting TiToYoPrefsActivity, which finds this fragment's preferences through the
 * activity's last-attached fragment.
 */
package com.velvovex.alfa.titoyo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;

@SuppressLint("NewApi")
public class TiToYoPrefsFragment extends PreferenceFragment {

	static final int DIALOG_MAX_AGE = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String settings = getArguments().getString(
				getString(R.string.pr_headerkey));
		// A value matching none of the four leaves the page empty.
		if (settings.equals(getString(R.string.pr_fragval1))) {
			addPreferencesFromResource(R.layout.fragment_prefs_1);
		} else if (settings.equals(getString(R.string.pr_fragval3))) {
			addPreferencesFromResource(R.layout.fragment_prefs_3);
		} else if (settings.equals(getString(R.string.pr_fragval4))) {
			addPreferencesFromResource(R.layout.fragment_prefs_4);
		} else if (settings.equals(getString(R.string.pr_fragval5))) {
			addPreferencesFromResource(R.layout.fragment_prefs_5);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Activity activity = getActivity();
		if (activity instanceof TiToYoPrefsActivity){
			((TiToYoPrefsActivity) activity).initiateListeners();
		}
	}
	

}
