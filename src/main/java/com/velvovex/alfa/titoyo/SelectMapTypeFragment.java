/*
 * Shows a dialog of four radio buttons for the map type, kept in the default shared preferences
 * under the pr_mapkey string as the codes "0" normal, "1" satellite, "2" terrain and "3" hybrid.
 * The dialog opens with the button for the stored code checked. OK writes the checked code back
 * and passes it to reselectMapType on the host, when the host is a TiToYoMapActivityV2 or a
 * TiToYo. Cancel changes nothing. The static mContext is shared by every instance.
 */
package com.velvovex.alfa.titoyo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

public class SelectMapTypeFragment extends DialogFragment {

	static Context mContext;
	/**
	 * The buttons are kept in fields so the OK listener can read their checked state after
	 * onCreateDialog returns.
	 */
	RadioButton rbNormal;
	RadioButton rbHybrid;
	RadioButton rbTerrain;
	RadioButton rbSatellite;

	/**
	 * The context goes into a static field; onCreateDialog sets it to the activity the dialog is
	 * created in, as a recreated dialog is not made here, and onDetach clears it.
	 */
	static SelectMapTypeFragment newInstance(Context c) {
		SelectMapTypeFragment f = new SelectMapTypeFragment();

		mContext = c;

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mContext = getActivity();
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater
				.inflate(R.layout.fragment_select_map_type, null);
		
		//Initialize the shared preferences
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		
		//Set up the dialog elements
		View layoutElement = v.findViewById(R.id.radiobutton_normal);
		if (layoutElement != null)
		{
			rbNormal = (RadioButton) layoutElement;
			// A missing key reads as "0", so with no saved choice the normal button starts
			// checked; a stored "3" checks only the hybrid button.
			rbNormal.setChecked(pref.getString(mContext.getString(R.string.pr_mapkey),
					"0").equals("0"));
		}
		layoutElement = v.findViewById(R.id.radiobutton_hybrid);
		if (layoutElement != null)
		{
			rbHybrid = (RadioButton) layoutElement;
			rbHybrid.setChecked(pref.getString(mContext.getString(R.string.pr_mapkey),
					"0").equals("3"));
		}
		layoutElement = v.findViewById(R.id.radiobutton_satellite);
		if (layoutElement != null)
		{
			rbSatellite = (RadioButton) layoutElement;
			rbSatellite.setChecked(pref.getString(mContext.getString(R.string.pr_mapkey),
					"0").equals("1"));
		}
		layoutElement = v.findViewById(R.id.radiobutton_terrain);
		if (layoutElement != null)
		{
			rbTerrain = (RadioButton) layoutElement;
			rbTerrain.setChecked(pref.getString(mContext.getString(R.string.pr_mapkey),
					"0").equals("2"));
		}
		
		return new AlertDialog.Builder(mContext)
				.setTitle(R.string.text_select_map_type)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences pr = PreferenceManager
										.getDefaultSharedPreferences(
												mContext);
								// The checks run in a fixed order and the first checked button
								// wins; with none checked the code stays "0". For example,
								// satellite checked gives "1".
								String selectedvalue = "0";
								if (rbNormal.isChecked())
									selectedvalue = "0";
								else if (rbHybrid.isChecked())
									selectedvalue = "3";
								else if (rbSatellite.isChecked())
									selectedvalue = "1";
								else if (rbTerrain.isChecked())
									selectedvalue = "2";
								// commit writes the value synchronously, so it is stored before
								// the host activity is told.
								pr.edit()
										.putString(
												getString(R.string.pr_mapkey),
												selectedvalue).commit();
								// Any other host gets no call and only finds the new code in the
								// preferences.
								if (getActivity() instanceof TiToYoMapActivityV2)
								{
									((TiToYoMapActivityV2) getActivity()).reselectMapType(selectedvalue);
								}
								else if (getActivity() instanceof TiToYo)
								{
									((TiToYo) getActivity()).reselectMapType(selectedvalue);
								}

							}
						}).setNegativeButton("Cancel", null).setView(v).create();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the static field on detach keeps it from pointing to a detached activity.
		mContext = null;
	}
}
