package com.velvovex.alfa.titoyo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class TiToYoMapActivityV2 extends SherlockFragmentActivity
       implements TiToYoMapFragmentV2.Callbacks
{
    ImageButton mZoomToFit;
    
    /**
     * The same key is used for the intent extra and for the fragment arguments.
     */
    static final String EX_IDTM_FULLMAP="EX_IDTM_FULLMAP";
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_v2);
		
		ActionBar actionBar=getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		mZoomToFit=(ImageButton)findViewById(R.id.zoom_fit_page);
		if(mZoomToFit!=null){
    		mZoomToFit.setOnClickListener(new View.OnClickListener(){
    		    public void onClick(View v){
    		        TiToYoMapFragmentV2 mf=(TiToYoMapFragmentV2)getSupportFragmentManager().
    		                findFragmentById(R.id.map_fragment);
    		    
    		        if(mf!=null){
    		            mf.zoomToPageOverview();
    		        }
    		    }
    		});
    	}
    	
    	// Only on first creation; on recreation the fragment manager restores the existing map
    	// fragment, and adding another would put a second one in the container.
    	if(savedInstanceState==null){
    	    //check if we have a TM in the intent
    	    final long idTM=getIntent().getLongExtra(EX_IDTM_FULLMAP,0);
			
    	    TiToYoMapFragmentV2 fragment=new TiToYoMapFragmentV2();
    	    
    	    // getLongExtra returns 0 when the extra is absent, so an id of 0 means no TM and the
    	    // fragment gets no arguments.
    	    if(idTM!=0){
    	        //there is a TM in the intent, pass it to the fragment
    	        Bundle arguments=new Bundle();
            	arguments.putLong(EX_IDTM_FULLMAP,idTM);
            	fragment.setArguments(arguments);
    	    }
    	    
    	    getSupportFragmentManager()
            	.beginTransaction()
            	.add(R.id.map_fragment, fragment)
            	.commit();
    	}
		
		// Registers this activity with the application; onDestroy clears it again so the
		// application does not hold it after destruction.
		TiToYoApplication app=(TiToYoApplication)getApplication();
		app.setTiToYoMapActivityV2(this);
		
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    
	    TiToYoApplication app=(TiToYoApplication)getApplication();
	    app.setTiToYoMapActivityV2(null);
	}
	
	/**
	 * This runs on every resume, not only the first, so the TM from the intent is shown again each
	 * time; without one the marker selection is reread from preferences.
	 */
	@Override
    protected void onPostResume() {
    	super.onPostResume();
		
	    //check if we have a TM in the intent
	    final long idTM=getIntent().getLongExtra(EX_IDTM_FULLMAP,0);
		
	    if(idTM!=0){
	        TiToYoMapFragmentV2 f =
	                (TiToYoMapFragmentV2)getSupportFragmentManager().findFragmentById(R.id.map_fragment);
	        if(f!=null){
	            f.showTMOnMap(idTM);
	        }
	    }
	    else{
	        SharedPreferences prefs=
	                PreferenceManager.getDefaultSharedPreferences(this);
            //if the preferences changed, the mapfragment doesn't know this now
            //the activity is reloaded, so read here the prefs and reselect the right markers
            readTMSettingsAndSelectOnMap(prefs);
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled=false;
		
		if (item.getItemId() == android.R.id.home) {
			Intent intent=new Intent(this, TiToYo.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			NavUtils.navigateUpTo(this, intent);
			handled=true;
		}
		else if (item.getItemId() == R.id.menu_map_tm_type) {
			showTMSelectDialog();
		}
		else if (item.getItemId() == R.id.menu_map_type) {
			showMapTypeSelectDialog();
		}
		
		// Only Up counts as handled here; the map-type and TM-type items also fall through to the
		// superclass.
		if(!handled){
		    handled=super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	void showTMSelectDialog(){
		DialogFragment tmSelectFragment=SelectTMTypeFragment.newInstance(this);
		tmSelectFragment.show(getSupportFragmentManager(), "TMTYPE");
	}
	
	void showMapTypeSelectDialog(){
		DialogFragment mapTypeSelectFragment=SelectMapTypeFragment.newInstance(this);
		mapTypeSelectFragment.show(getSupportFragmentManager(), "MAPTYPE");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_titoyo_map_v2, menu);
		return true;
	}
	
	//SelectTMTypeFragment (dialog fragment)
	//called from menu "select TM Type" in activity_titoyo_map_v2
	public static class SelectTMTypeFragment extends DialogFragment
	{
		/**
		 * The OK listener reads the checkboxes of its own dialog; it calls isChecked without
		 * null checks, so all five must exist in the layout.
		 */
		CheckBox cbRadars, cbAccidents, cbConstraints, cbPatrols, cbWeather;
		static Context mContext;
		
		/**
		 * The context is static: each dialog sets it to the activity it is created in, as a
		 * recreated one is not made here, and clears it when it leaves that activity.
		 */
		static SelectTMTypeFragment newInstance(Context c){
			mContext=c;
			return new SelectTMTypeFragment();
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Context c=mContext=getActivity();
			LayoutInflater inflater=(LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			View v=inflater.inflate(R.layout.fragment_select_tm_type, null);
			
			SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(c);
			cbRadars=(CheckBox)v.findViewById(R.id.checkbox_radars);
			if(cbRadars!=null){
				// A missing key defaults to true, so every TM type is shown until the user saves a
				// choice.
				cbRadars.setChecked(prefs.getBoolean(c.getString(R.string.pr_maptypekey1), true));
			}
			
			cbAccidents=(CheckBox)v.findViewById(R.id.checkbox_accidents);
			if(cbAccidents!=null){
				cbAccidents.setChecked(prefs.getBoolean(c.getString(R.string.pr_maptypekey2), true));
			} 
				
			cbConstraints=(CheckBox)v.findViewById(R.id.checkbox_constraints);
			if(cbConstraints!=null){
				cbConstraints.setChecked(prefs.getBoolean(c.getString(R.string.pr_maptypekey3), true));
			}
			
			cbPatrols=(CheckBox)v.findViewById(R.id.checkbox_patrols);
			if(cbPatrols!=null){
				cbPatrols.setChecked(prefs.getBoolean(c.getString(R.string.pr_maptypekey4), true));
			}
			
			cbWeather=(CheckBox)v.findViewById(R.id.checkbox_weather);
			if(cbWeather!=null){
				cbWeather.setChecked(prefs.getBoolean(c.getString(R.string.pr_maptypekey5), true));
			}
			
			return new AlertDialog.Builder(c)
			.setTitle("Select TM Type")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//save the values from checkboxes and redraw the map
					Context c=mContext;
					SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(c);
					// These five keys must match the ones read when the dialog is built; commit
					// writes synchronously, so the map reads the saved values in the next step.
					prefs.edit().putBoolean(c.getString(R.string.pr_maptypekey1), cbRadars.isChecked()).
					putBoolean(c.getString(R.string.pr_maptypekey2), cbAccidents.isChecked()).
					putBoolean(c.getString(R.string.pr_maptypekey3), cbConstraints.isChecked()).
					putBoolean(c.getString(R.string.pr_maptypekey4), cbPatrols.isChecked()).
					putBoolean(c.getString(R.string.pr_maptypekey5), cbWeather.isChecked()).
					commit();
					
					//now call the map activity to show something on the map...
					TiToYoMapActivityV2 a=(TiToYoMapActivityV2)mContext;
					// mContext must be a TiToYoMapActivityV2 or this cast throws.
					a.readTMSettingsAndSelectOnMap(prefs);
				}
			})
			.setNegativeButton("Cancel", null)
			.setView(v).create();
		} //end onCreateDialog
		
		@Override
		public void onDetach() {
			super.onDetach();
			mContext=null;
		}
	} //end SelectTMTypeFragment
	
	//helper read TM settings from preferences element pr_maptypekeyX
	public void readTMSettingsAndSelectOnMap(SharedPreferences prefs){
    	// Does nothing when no map fragment is attached.
    	TiToYoMapFragmentV2 f =
    	        (TiToYoMapFragmentV2)getSupportFragmentManager().findFragmentById(R.id.map_fragment);
    	if(f!=null){
    	    f.readTMSettingsAndSelectOnMap(prefs);
    	}
	}
	
	//callbacks implementation
	@Override
	public void onMarkerInfoWindowClicked(long idTM, boolean propagateSelectionToDetail){
	    //marker title or description selected, switch to detail view
	    if(propagateSelectionToDetail){
    	    Intent detailIntent=new Intent(this, TMDetailActivity.class);
    		detailIntent.putExtra(TMDetailFragment.ARG_ITEM_IDTM, idTM);
    		startActivity(detailIntent);
	    }
	}
	
	public void reselectMapType(String mapTypeString){
	    //forward the selected map type to the map fragment
	    TiToYoMapFragmentV2 f =
	            (TiToYoMapFragmentV2)getSupportFragmentManager().findFragmentById(R.id.map_fragment);
	    if(f!=null){
	        f.reselectMapType(mapTypeString);
	    }
	}
}
