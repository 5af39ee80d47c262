/*
 * Builds an about dialog. Its text joins the app version, read from the package manager, with the
 * last update value stored in the default shared preferences under the pr_lastupdatekey string,
 * and turns web and email addresses in it into links. A feedback button opens a chooser for
 * sending an email, and OK closes the dialog with no further action. The static mContext is set
 * when the dialog is created and cleared on detach.
 */
package com.velvovex.alfa.titoyo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class TiToYoAboutFragment extends DialogFragment {

	static Context mContext;

	/**
	 * The context goes into a static field; onCreateDialog sets it to the activity the dialog is
	 * created in, as a recreated dialog is not made here, and onDetach clears it.
	 */
	static TiToYoAboutFragment newInstance(Context c) {
		TiToYoAboutFragment f = new TiToYoAboutFragment();

		mContext = c;

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mContext = getActivity();
		LayoutInflater inflater = (LayoutInflater) mContext
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater
				.inflate(R.layout.fragment_about, null);
		//Find the app version (from Manifest)
		String versionName = getString(R.string.pr_unknown);
		// If the package is not found, the version shown stays the pr_unknown string.
		try {
			versionName = getActivity().getPackageManager().getPackageInfo(
					"com.velvovex.alfa.titoyo", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		
		{// Associate 'about' info
			TextView aTextView = (TextView) v
					.findViewById(R.id.AboutTextView);
				// The text is aboutInfo1, a space, the version, aboutInfo2, the last update value
				// (or "NA" when the key is missing) and aboutInfo3, in that order.
				aTextView.setText(getString(R.string.aboutInfo1) + " "
						+ versionName
						+ getString(R.string.aboutInfo2)
						+ pref
								.getString(
										getString(R.string.pr_lastupdatekey),
										"NA")
						+ getString(R.string.aboutInfo3));
				Linkify.addLinks(aTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		}
		Button button = (Button) v.findViewById(R.id.FeedbackButton);
		button.setOnClickListener(new View.OnClickListener() {

			// The message/rfc822 type makes the chooser offer apps that handle email-style
			// messages, with recipient and subject filled in.
			@Override
			public void onClick(View view) {

				// Start a mailing client to send feedback
				startActivity(Intent.createChooser(
						new Intent(Intent.ACTION_SEND)
								.setType("message/rfc822")
								.putExtra(
										Intent.EXTRA_EMAIL,
										new String[] { "feedback@app.example" })
								.putExtra(Intent.EXTRA_SUBJECT,
										"User feedback"),
						getString(R.string.feedbackChooser)));

			}
		});
		
		return new AlertDialog.Builder(mContext)
		.setTitle(R.string.pr_about)
		.setPositiveButton(android.R.string.ok,null)
		.setView(v).create();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the static field on detach keeps it from pointing to a detached activity.
		mContext = null;
	}

}
