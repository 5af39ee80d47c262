package com.velvovex.alfa.titoyo;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Single-pane detail screen: hosts a TMDetailFragment for the TM given by the "item_idTM" extra.
 */
public class TMDetailActivity extends SherlockFragmentActivity implements TMDetailFragment.Callbacks {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			arguments.putLong(TMDetailFragment.ARG_ITEM_IDTM,
					getIntent().getLongExtra(TMDetailFragment.ARG_ITEM_IDTM, TMListFragment.INVALID_ID_TM));
			TMDetailFragment fragment = new TMDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	// the OK button of a TM that is no longer active ends the screen
	@Override
	public void acceptNotActiveTM() {
		finish();
	}
}
