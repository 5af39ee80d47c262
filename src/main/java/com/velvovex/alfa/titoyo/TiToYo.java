package com.velvovex.alfa.titoyo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TiToYo extends SherlockFragmentActivity
							implements TMListFragment.Callbacks, TMDetailFragment.Callbacks, TiToYoMapFragmentV2.Callbacks {
	
	/**
	 * This value differs from every pager position (0 and above) and from the "no page" value -1.
	 * It marks selections that come from the map.
	 */
	public static int ID_DISPATCH_MAP		= -2;
	
	String[] tmTypes;
	
	private boolean gpsDialogIsShown 		= false;
	
	boolean isGPSAvailable 					= false;
	boolean isNetworkAvailable				= false;
	
	Timer synchronizationTimer				= new Timer();
	Timer notificationTimer					= new Timer();
	
	LinearLayout notificationView;
	
	ViewPager mViewPager;
	SectionPagerAdapter mSectionPagerAdapter;
	ImageButton mZoomToFit;
	ProgressBar synchroProgressBar;		// ProgresBar for data refresh from remote data source
	
	private Location mCurrentLocation				= null;
	private Location mPreviousLocation				= null;
	private LocationManager mLocationManager;
	private LocationListener mLocationListener;
	
	/**
	 * Starting at -1 ensures that the first setPrimaryItem call always counts as a page change.
	 */
	private int currentPagerPosition			= -1;		// default no pager page
	private Object currentPagerObject;
	
	private UpdateTMDistanceTask mUpdateTMDistanceTask;
	
	SharedPreferences.OnSharedPreferenceChangeListener sharedPreferencesListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_titoyo);
		
		TiToYoApplication myApplication = (TiToYoApplication)getApplication();
		myApplication.setTiToYoActivity(this);
		
		tmTypes = getResources().getStringArray(R.array.tm_types_tab);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		mViewPager = (ViewPager) findViewById(R.id.pager);
		synchroProgressBar = (ProgressBar) findViewById(R.id.downProgressBar);
		mZoomToFit = (ImageButton) findViewById(R.id.zoom_fit_page);
		if (mZoomToFit != null) {
			mZoomToFit.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						TiToYoMapFragmentV2 mf = (TiToYoMapFragmentV2) getSupportFragmentManager().
				        					findFragmentById(R.id.map_fragment);
						if (mf != null) {
							mf.zoomToPageOverview();
						}
					}
				}
			);	            
		}
		
		mSectionPagerAdapter = new SectionPagerAdapter(this, mViewPager);
		int iconId;
	    // The icon is chosen by tab index, so the order of tm_types_tab must match these cases.
	    // Indices beyond 4 fall back to the radar icon.
	    for (int i = 0; i < tmTypes.length; i++) {		
	    	
	    	// select appropriate icon related to TM type corresponding to selected tab
	    	switch (i) {
	    		case 0: 
	    			iconId = R.drawable.radar_tab; break;
	    		case 1: 
	    			iconId = R.drawable.accident_tab; break;
	    		case 2: 
	    			iconId = R.drawable.constraint_tab; break;
	    		case 3: 
	        		iconId = R.drawable.patrol_tab; break;
	    		case 4: 
	    			iconId = R.drawable.weather_tab; break;
	    		default:
	        		iconId = R.drawable.radar_tab; break;
	        }
	    	
	    	mSectionPagerAdapter.addTab(actionBar.newTab()
	                .setText(tmTypes[i])
	                .setIcon(iconId),
	                TMListFragment.class, null);
	    }
	    
	    // debug output of the screen size in dp
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    Log.d("", " width dp="+(dm.widthPixels / dm.densityDpi)*160+" height dp="+(dm.heightPixels / dm.densityDpi)*160);
	    
	    mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// The old fix is kept so that the direction icons can compare the movement bearing
				// with the bearing to each TM.
				mPreviousLocation = mCurrentLocation;
				mCurrentLocation = location;
				// A running distance update is cancelled before a new one starts, so the newest
				// location is the one that ends up written to the table.
				if (mUpdateTMDistanceTask != null && mUpdateTMDistanceTask.getStatus() == AsyncTask.Status.RUNNING) {
					mUpdateTMDistanceTask.cancel(true);
				}
				
				mUpdateTMDistanceTask = new UpdateTMDistanceTask();
				mUpdateTMDistanceTask.execute(mCurrentLocation);
			}
			
			@Override
			public void onProviderDisabled(String provider) {
				// Without a provider, both fixes are cleared and the update writes the sentinel
				// distance and the no-GPS icon to every row.
				mCurrentLocation = null;
				mPreviousLocation = null;
				
				if (mUpdateTMDistanceTask != null && mUpdateTMDistanceTask.getStatus() == AsyncTask.Status.RUNNING) {
					mUpdateTMDistanceTask.cancel(true);
				}
				
				mUpdateTMDistanceTask = new UpdateTMDistanceTask();
				mUpdateTMDistanceTask.execute(mCurrentLocation);
			}
			
			@Override
			public void onProviderEnabled(String provider) {}
			
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				// Only OUT_OF_SERVICE clears the location. Other status changes keep the last fix.
				if (status == LocationProvider.OUT_OF_SERVICE) {
					mCurrentLocation = null;
					mPreviousLocation = null;
				
					if (mUpdateTMDistanceTask != null && mUpdateTMDistanceTask.getStatus() == AsyncTask.Status.RUNNING) {
						mUpdateTMDistanceTask.cancel(true);
					}
				
					mUpdateTMDistanceTask = new UpdateTMDistanceTask();
					mUpdateTMDistanceTask.execute(mCurrentLocation);
				}
			}
		};
		
		// start the first synchronization automatically if enabled in the preference
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    Boolean autoDownload = prefs.getBoolean(getString(R.string.pr_autodownloadkey), false);
	    if (autoDownload) {
	    	// When auto-download is enabled, the first synchronization runs at once instead of
	    	// after the interval.
	    	rescheduleSynchronizationTask(true);
	    }
	    
	    // calculate and show distance for TMs registered in the database
	    if (mUpdateTMDistanceTask != null && mUpdateTMDistanceTask.getStatus() == AsyncTask.Status.RUNNING) {
			mUpdateTMDistanceTask.cancel(true);
		}
    	// mCurrentLocation is still null here, so this first pass writes the sentinel distance and
    	// the no-GPS icon to every row already stored.
    	mUpdateTMDistanceTask = new UpdateTMDistanceTask();
    	mUpdateTMDistanceTask.execute(mCurrentLocation);
	    
	    // layout for notification:
		notificationTimer.cancel();
		// The old timer is cancelled and replaced, because a cancelled Timer cannot schedule
		// again. The task first runs immediately and then every 10 s on the timer thread, so
		// anything that touches the UI goes through runOnUiThread.
		notificationTimer = new Timer();
		// recurrent task for notification handling
		notificationTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TiToYo.this.getBaseContext());
				if (prefs.getBoolean(TiToYo.this.getString(R.string.pr_notifenablekey), false)) {
					
					String[] typeArray = getResources().getStringArray(R.array.tm_types);
					// The query below has exactly five placeholders, so this array must keep five
					// entries. A slot whose type is not selected keeps a single space and does not
					// match any selected type.
					String[] notifTypeSelection = new String[]{" "," "," "," "," "};	// instanciate 5 spaces for the array
					
					int i;
					for (i = 0; i < typeArray.length; i++) {
						if (PreferenceManager.getDefaultSharedPreferences(TiToYo.this.getBaseContext())
								.getBoolean(getString(R.string.pr_notifkey)+Integer.toString(i+1), false)) {
							notifTypeSelection[i] = typeArray[i];
						}
					}
					
					String[] projection = { 
		                    "_id", 
		                    "type",
		                    "location",
		                    "distancestring",
		                    "distance",
		                    "iconid" };
					
					// Distances are stored in metres, so only TMs within 5 km are included.
					// Sorting by type keeps the rows of each type next to each other, nearest first,
					// which the first-of-type check below depends on.
					Cursor c = getContentResolver().query(TiToYoContentProvider.CONTENT_URI, 
														  projection,
														  "(type=? or type=? or type=? or type=? or type=?) and distance<5000",
														  notifTypeSelection, 
														  "type, distance");
					
					int count;
					String notifType = "";
					String classDescription;
					
					LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					notificationView = (LinearLayout) inflater.inflate(R.layout.notification_layout, null); 
					// New rows are inserted from index 1, so the inflated notification layout must
					// already hold at least one child. Otherwise addView at index 1 fails.
					count = 1;
					if (c.moveToFirst()) {
						LinearLayout ll;
						do {
							// only the first message of each type is shown
							if (!notifType.equals(c.getString(c.getColumnIndex("type")))) {
								notifType = c.getString(c.getColumnIndex("type"));
								ll = new LinearLayout(getApplicationContext());
								ll.setLayoutParams(new LinearLayout.LayoutParams(
										  LayoutParams.MATCH_PARENT, 
										  LayoutParams.MATCH_PARENT));
								ll.setOrientation(LinearLayout.HORIZONTAL);
								ImageView iw = new ImageView(getApplicationContext());
								
								int classIconId;
								
								if (notifType.equals(getString(R.string.radar))) {
									classIconId = R.drawable.radar_small;
									classDescription = getString(R.string.radar_localized);
								} else if (notifType.equals(getString(R.string.accident))) {
									classIconId = R.drawable.accident_small;
									classDescription = getString(R.string.accident_localized);
								} else if (notifType.equals(getString(R.string.constraint))) {
									classIconId = R.drawable.constraint_small;
									classDescription = getString(R.string.constraint_localized);
								} else if (notifType.equals(getString(R.string.patrol))) {
									classIconId = R.drawable.patrol_small;
									classDescription = getString(R.string.patrol_localized);
								} else {
									classIconId = R.drawable.weather_small;
									classDescription = getString(R.string.weather_localized);
								}
								classDescription = getString(R.string.closest)+" "+classDescription.toLowerCase();
								iw.setImageResource(classIconId);
								ll.addView(iw, 0);	
								TextView tv = new TextView(getApplicationContext());
								tv.setText(classDescription);
								tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
								tv.setTextColor(Color.WHITE);
								LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
								llp.setMargins(10, 0, 0, 0);
								ll.addView(tv, 1, llp);
								ll.setGravity(Gravity.CENTER_VERTICAL);
								
								notificationView.addView(ll, count);
								count++;
								
								View notificationRow = inflater.inflate(R.layout.message_row, null);
								TextView tv1 = (TextView)notificationRow.findViewById(R.id.Location);
								tv1.setText(c.getString(c.getColumnIndex("location")));
								tv1.setTextColor(Color.WHITE);
								TextView tv2 = (TextView)notificationRow.findViewById(R.id.Distance);
								tv2.setText(c.getString(c.getColumnIndex("distancestring")));
								tv2.setTextColor(Color.WHITE);
								TextView tv3 = (TextView)notificationRow.findViewById(R.id.DistanceUnit);
								tv3.setTextColor(Color.WHITE);
								ImageView im = (ImageView)notificationRow.findViewById(R.id.TMIcon);
								im.setImageResource(c.getInt(c.getColumnIndex("iconid")));
								notificationView.addView(notificationRow, count);
								count++;
							}
						} while (c.moveToNext());
					} 
					c.close();
					// A count greater than 1 means at least one header and one message row were
					// added.
					if (count > 1) {
						// there are TMs to show
						runOnUiThread(new Runnable() {
				            public void run() {
				            	Toast notification = new Toast(getApplicationContext());
			   		        	notification.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			   		        	notification.setDuration(Toast.LENGTH_LONG);
			   		        	notification.setView(notificationView);
			   		        	notification.show();
				            }
						});
						
						String uriSound = PreferenceManager.getDefaultSharedPreferences(TiToYo.this.getBaseContext()).getString(getString(R.string.pr_notifsoundkey), "");
						// An empty sound preference means the notification stays silent.
						if (uriSound.equals("")) {
							return;
						}
						
						Ringtone r = RingtoneManager.getRingtone(TiToYo.this.getBaseContext(), Uri.parse(uriSound));
						r.play();
					}
				}
			}
		}, 0, 10*1000);
		
		// Start listening to changed preferences
		sharedPreferencesListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
					String key) {
			}
        };
        prefs.registerOnSharedPreferenceChangeListener(sharedPreferencesListener);
		
        checkGooglePlayServicesAvailability();
        // if no country is selected in the preference then the info dialog is displayed
        if (prefs.getString(getString(R.string.pr_countrykey), "0").equals("0") &&
    		!gpsDialogIsShown) {
        	TiToYoInfoDialogFragment dialog = TiToYoInfoDialogFragment.newInstance(this, R.string.text_info, 
		    		R.string.text_select_country);
			dialog.show(getSupportFragmentManager(), "NO COUNTRY"); 
        }
}
	
	/**
	 * Each run is one-shot and queues the next run itself. The chain continues only while
	 * auto-download is still enabled when a run finishes, so turning the preference off stops it
	 * after the current run.
	 */
	class SynchronizationTimerTask extends TimerTask {
		@Override
		public void run() {
				performSynchronization();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				Boolean autoDownload = prefs.getBoolean(getString(R.string.pr_autodownloadkey), false);
				if (autoDownload) {
			    	rescheduleSynchronizationTask(false);
			    }
		}
	}
	
	void rescheduleSynchronizationTask(boolean immediateExecution) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    String downIntervalText = prefs.getString(getString(R.string.pr_downintervalkey), "10");
	    // An interval text that does not parse leaves the default of 10 minutes.
	    Integer downInterval = 10;
		// if downIntervalText cannot be converted to int then set the interval to 10 minute
		try {
			downInterval = Integer.parseInt(downIntervalText);	
		}  catch  (NumberFormatException e) {
		}
		// cancel old timer instance and create a new instance
		synchronizationTimer.cancel();
		synchronizationTimer = new Timer();
		if (immediateExecution) {
			synchronizationTimer.schedule(new SynchronizationTimerTask(), 0);
		} else {
			// The interval preference is in minutes and Timer takes milliseconds. For example, 10
			// minutes gives 10*60*1000 = 600000 ms.
			synchronizationTimer.schedule(new SynchronizationTimerTask(), downInterval*60*1000);
		}
	}
		
	private void performSynchronization() {
		SAXParser parser = null;
		// show progressbar near logo
		runOnUiThread(new Runnable() {
            public void run() {
            	synchroProgressBar.setVisibility(View.VISIBLE);
            }
		});
		
		// synchronize database with remote data source (from web server)
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    
	    String[] countries = getResources().getStringArray(R.array.countryCodes);
	    String countryCode = prefs.getString(getString(R.string.pr_countrykey), "0");
	    String coverage = prefs.getString(getString(R.string.pr_coveragekey), "0");			    
	    Boolean countEnable = prefs.getBoolean(getString(R.string.pr_countkey), false);
	    String countLimit = prefs.getString(getString(R.string.pr_countlimitkey), "100");
	    
	    // build the dinamic query
	    String countQuery = "";
	    if (countEnable) {
	    	countQuery = "&Count="+countLimit;
	    }
	    String distanceQuery = "";
	    if (coverage.equals("1")) {
	    	distanceQuery = "&Distance=150";
	    }
	    else if (coverage.equals("2")) {
	    	distanceQuery = "&Distance=50";
	    }
	    
	    String currDataXMLuri;
	    if (countryCode.equals(countries[0])) {
	    	currDataXMLuri = getString(R.string.dataXMLuri231);
	    } else if (countryCode.equals(countries[1])) {
	    	currDataXMLuri = getString(R.string.dataXMLuri230);
	    } else if (countryCode.equals(countries[2])) {
	    	currDataXMLuri = getString(R.string.dataXMLuri216);
	    } else {
	    	currDataXMLuri = getString(R.string.dataXMLuri231);
	    }
	    
	    String maxAgeString = Integer.toString(prefs.getInt(getString(R.string.pr_maxtmagekey), 15));
	    // Pads the maximum age to four digits, so 15 becomes "0015" and 5 becomes "0005". Values
	    // with four or more digits are sent unchanged.
	    if (maxAgeString.length() == 1) {
	    	maxAgeString = "000"+maxAgeString;
	    } else if (maxAgeString.length() == 2) {
	    	maxAgeString = "00"+maxAgeString;
	    } else if (maxAgeString.length() == 3) {
	    	maxAgeString = "0"+maxAgeString;
	    }
	    
		// delete tmessages type to download from the db
        getContentResolver().delete(TiToYoContentProvider.CONTENT_URI, null, null);	
    	
	    TMessageHandler tmHandler = new TMessageHandler();
	    try {
	    	 SAXParserFactory factory = SAXParserFactory.newInstance();
	    	 factory.setNamespaceAware(true);	// TMessageHandler reads localName
	    	 parser = factory.newSAXParser();
		 } catch (ParserConfigurationException e) {
		 } catch (SAXException e) {
         }
		
		// parse the XML file and fill the database, execution is in attached Thread
		String outcome = getString(R.string.message_no_success);	// outcome factor for lastupdate value updating
		try {
			// Without a location fix, the request is sent with latitude and longitude 0. The
			// distance and count parameters are added only when those preferences ask for them.
			parser.parse(currDataXMLuri+"TMDBRetrieverTest.pl?"+
                          "CountryCode="+countryCode+"&Time="+maxAgeString+"&Lat="+
                          getCurrentLocationLatitude()+"&Lon="+getCurrentLocationLongitude()+
                          distanceQuery+countQuery, tmHandler);
			outcome = getString(R.string.message_success);
	    }
		catch (SAXException e) {
    	} catch (IOException e) {
    	}
		
		// update data and stop progressbar on the user interface
        runOnUiThread(new Runnable() {
            public void run() {
            	synchroProgressBar.setVisibility(View.GONE);
            	// update the full map if TiToYoMapActivityV2 is present, otherwise the map of the current Tab
            	int selTab = mViewPager.getCurrentItem();
            	TiToYoApplication myApplication = (TiToYoApplication)getApplication();
            	if (myApplication.getTiToYoMapActivityV2() != null) {
            		TiToYoMapActivityV2 mapAct = myApplication.getTiToYoMapActivityV2();
            		// The full-map activity receives 0 when it is opened without a specific TM. In
            		// that case the stored TM settings are applied instead of focusing on a single
            		// marker.
            		long idTM = mapAct.getIntent().getLongExtra(TiToYoMapActivityV2.EX_IDTM_FULLMAP, 0);
            		if (idTM == 0) {
            			mapAct.readTMSettingsAndSelectOnMap(PreferenceManager.getDefaultSharedPreferences(TiToYo.this));
            		} else {
            			TiToYoMapFragmentV2 mf = (TiToYoMapFragmentV2) mapAct.getSupportFragmentManager().
    		        					findFragmentById(R.id.map_fragment);
            			if (mf != null) {
            				mf.showTMOnMap(idTM);
            			}
            		}
            	} else {	
            		TiToYoMapFragmentV2 mf = (TiToYoMapFragmentV2) getSupportFragmentManager().
		        					findFragmentById(R.id.map_fragment);
            		if (mf != null) {
            			mf.setMapTMType(selTab);
            		}
            	}
            }
        });
        // fill proper preference setting containing the last synch
    	SharedPreferences lastUpdate = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	// The last update is stored as date and time plus the outcome in brackets. In the format,
    	// k is the hour from 1 to 24.
    	lastUpdate.edit().putString(getString(R.string.pr_lastupdatekey), DateFormat.format("yyyy/MM/dd k:mm:ss", new Date())+" ("+outcome+")").commit();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// cancel sync timer, garbage collector if not cancelled can not destroy Activity
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
		if (synchronizationTimer != null) {
			synchronizationTimer.cancel();
		}
		if (notificationTimer != null) {
			notificationTimer.cancel();
		}
		if (sharedPreferencesListener != null) {
			PreferenceManager.getDefaultSharedPreferences(getBaseContext()).
						unregisterOnSharedPreferenceChangeListener(sharedPreferencesListener);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// check the availability of LBS (Location Based Services)
		mLocationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		// When no provider is enabled, the availability flags are not updated and keep their
		// values from the previous resume.
		if (mLocationManager.getProviders(true).size() == 0) {						// check if not at least one Location Based Service is available
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).setMessage(getString(R.string.dia_noProvider))
					.setTitle(getString(R.string.dia_noProviderTit)).setPositiveButton(getString(android.R.string.ok), null)
					.create().show();
		} else {
			isGPSAvailable = mLocationManager.getProviders(true).contains(LocationManager.GPS_PROVIDER);					
			isNetworkAvailable = mLocationManager.getProviders(true).contains(LocationManager.NETWORK_PROVIDER);
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean isGPSRequested = prefs.getBoolean(getString(R.string.pr_GPSkey), false);
		
		// Existing updates are removed first, so the listener stays registered with only one
		// provider after each resume.
		mLocationManager.removeUpdates(mLocationListener);
		// GPS is used only when it is both enabled and requested (at most every 15 s and 100 m).
		// Otherwise the network provider is used if it is enabled (at most every 5 s and 100 m).
		if (isGPSAvailable) {
			if (isGPSRequested) {
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000, 100, mLocationListener);
			} else {
				if (isNetworkAvailable) {
					mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 100, mLocationListener);
				}
			}
		} else {
			if (isNetworkAvailable) {
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 100, mLocationListener);
			}
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_titoyo, menu);
        
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    String countryCode = prefs.getString(getString(R.string.pr_countrykey), "0");
	    MenuItem synchronize = menu.findItem(R.id.menu_synchronize);
	    if (synchronize != null) {
	    	// Synchronization stays disabled until a country other than "0" is selected.
	    	synchronize.setEnabled(!countryCode.equals("0"));
	    }
	
		return true;
	}
	
	public SectionPagerAdapter getSectionPagerAdapter() {
		return mSectionPagerAdapter;
	}
	
	public ViewPager getViewPager() {
		return mViewPager;
	}
	
	@Override
	public void onMarkerInfoWindowClicked(long idTM, boolean propagateSelectionToDetail) {
		onItemSelected(idTM, ID_DISPATCH_MAP, propagateSelectionToDetail);		// call Callback method with dispatch on map
	}
	
	/**
     * Callback for TMList selection
     */
	@Override
    public void onItemSelected(long idTM, int fragNo) {
		onItemSelected(idTM, fragNo, true);				// by default propagate always selection to the entire detail Activity
	}
	
	@Override
    public void onItemSelected(long idTM, int fragNo, boolean propagateSelectionToDetail) {
        Bundle arguments;
        
        if (findViewById(R.id.tm_detail_container) != null) {
        	// if Activity is in two-pane mode select IdTM and update map
        	if ((fragNo == currentPagerPosition) || (fragNo == ID_DISPATCH_MAP)) {
            	// dispatch to detail fragment or removes the detail fragment if no element is selected (tm can arrive/disappear)
            	TMDetailFragment fragment = (TMDetailFragment)getSupportFragmentManager().findFragmentById(R.id.tm_detail_container);
            	// An id of -1 means the list has nothing selected, so any existing detail fragment
            	// is removed.
            	if (idTM == TMListFragment.INVALID_ID_TM) {
            		// list empty: if a previous detail fragment is present, then it is removed
            		if (fragment != null) {
            			getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            		}
	            } else {
	            	// The first selection creates the detail fragment. Later selections reuse it
	            	// and only refill its data.
	            	if (fragment==null) {
		                arguments = new Bundle();
		                arguments.putLong(TMDetailFragment.ARG_ITEM_IDTM, idTM);
		                fragment = new TMDetailFragment();
		                fragment.setArguments(arguments);
		                getSupportFragmentManager().beginTransaction().replace(R.id.tm_detail_container, fragment).commit();
	            	} else {
	            		fragment.setItem(idTM);
	            		fragment.fillData();
	            	}
	            }
	            // center TM on map and reselect it in the list if the call comes from the map
        		TiToYoMapFragmentV2 mf = (TiToYoMapFragmentV2)getSupportFragmentManager().findFragmentById(R.id.map_fragment);
	            mf.centerMapOnTM(idTM);
	            mf.hideMarkerInfoWindow();
	            // Only a selection made on the map is pushed back into the visible list, so that
	            // the list and the map show the same TM.
	            if ((fragNo == ID_DISPATCH_MAP) && (currentPagerObject != null) && (currentPagerObject instanceof TMListFragment)) {
	            	((TMListFragment)currentPagerObject).reselectItemInListView(idTM);
	            }
        	}
        } else {	// single pane Activity
        	// In single-pane mode a selection is ignored unless it should open the detail
        	// activity.
        	if (propagateSelectionToDetail) {
	            // dispatch to detail Activity
	            Intent detailIntent = new Intent(this, TMDetailActivity.class);
	            detailIntent.putExtra(TMDetailFragment.ARG_ITEM_IDTM, idTM);
	            startActivity(detailIntent);
        	}
        }
    }
	
	@Override
	public void onItemLongPress(long idTM) {
		// jump to the full map Activity (similar map as in three pages but full screen)
		Intent intent = new Intent(this, TiToYoMapActivityV2.class);
		intent.putExtra(TiToYoMapActivityV2.EX_IDTM_FULLMAP, idTM);
		startActivity(intent);
	}
	
	// --------------------------------------------------------------------------------------------
	//	ActionBar methods
	// --------------------------------------------------------------------------------------------
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed;
		
		if (item.getItemId() == R.id.menu_map) {	// translate the client's menu selection into an intent to map activity
			Intent detailIntent = new Intent(this, TiToYoMapActivityV2.class);
			startActivity(detailIntent);
			processed = true;
		} else if (item.getItemId() == R.id.menu_settings) {	// translate the client's menu selection into an intent to setting activity
			Intent settingsIntent = new Intent(this, TiToYoPrefsActivity.class);
			startActivity(settingsIntent);	
			processed = true;
		} else if (item.getItemId() == R.id.menu_synchronize) {		// menu item for synchronization with remote datasource
			rescheduleSynchronizationTask(true);
			processed = false;
		} else if (item.getItemId() == R.id.menu_map_type) {		// menu item for map type selection
			showMapTypeSelectDialog();
			processed = false;
		} else if (item.getItemId() == R.id.menu_map_follow_my_pos) {		// menu item for enabling that the current position is tracked (in push mode)
			TiToYoMapFragmentV2 f = (TiToYoMapFragmentV2)getSupportFragmentManager().findFragmentById(R.id.map_fragment);
			if (f != null) {
				f.setEnableFollowMyPosition(true);
			}
			processed = false;
		} else if (item.getItemId() == R.id.menu_about) {	// show the about dialog
			DialogFragment aboutFragment = TiToYoAboutFragment.newInstance(this);
			aboutFragment.show(getSupportFragmentManager(), "ABOUT");
			processed = false;
		} else {
			processed = false;
		}
		
		return processed;
	}
	
	/**
	 * The Class SectionPagerAdapter is a {@link FragmentStatePagerAdapter} provides the Fragment to be
	 * displayed at each position in the same position as the corresponding TMB 
	 * ActionBar.TabListener and ViewPager.OnPageChangeListener are used to update the new ViewPager.
	 */
	public static class SectionPagerAdapter extends FragmentStatePagerAdapter
		implements ActionBar.TabListener, ViewPager.OnPageChangeListener { 
		private final Context mContext; 
		private final ActionBar mActionBar; 
		private final ViewPager mViewPager; 
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>(); 
		static final class TabInfo { 
			private final Class<?> clss; 
			private final Bundle args; 
			TabInfo(Class<?> _class, Bundle _args) { 
				clss = _class;
				args = _args; 
			} 
		} 
		public SectionPagerAdapter(SherlockFragmentActivity activity, ViewPager pager) { 
            super(activity.getSupportFragmentManager()); 
            mContext = activity; 
            mActionBar = activity.getSupportActionBar(); 
            mViewPager = pager; 
            // Creating the adapter also attaches it to the pager and installs it as the page
            // change listener.
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this); 
		} 
		public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
        	TabInfo info = new TabInfo(clss, args); 
			// The TabInfo stored as the tag is what onTabSelected compares by identity to find the
			// page index.
			tab.setTag(info); 
			tab.setTabListener(this); 
			mTabs.add(info); 
			mActionBar.addTab(tab);
			notifyDataSetChanged(); 
		}
        @Override
        public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			Fragment f = Fragment.instantiate(mContext, info.clss.getName(), info.args); 
			// get the item type (as string) from the corresponding string resource array corresponding to position
			Bundle arguments = new Bundle();
			String[] tm_types = mContext.getResources().getStringArray(R.array.tm_types);
			// fragment_no is the page position that onItemSelected compares with the current pager
			// position. Positions beyond the tm_types array get an empty argument bundle.
			if (tm_types.length > position) {
				arguments.putString(TMListFragment.ARG_ITEM_TYPE, tm_types[position]); 
				arguments.putInt(TMListFragment.ARG_FRAG_NO, position); 
				f.setArguments(arguments);
			}
			f.setArguments(arguments);
			return f;
        }

        @Override
        public int getCount() { 
            return mTabs.size(); 
        } 
		
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			Object tag = tab.getTag(); 
            for (int i = 0; i < mTabs.size(); i++) { 
            	if (mTabs.get(i) == tag) { 
            		mViewPager.setCurrentItem(i); 
            	} 
			} 
        }
        
		@Override 
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { 
		}
		
		@Override 
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { 
		} 
		@Override 
		public void onPageScrollStateChanged(int state) { 
		}
		
		@Override 
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { 
		} 
		
		@Override 
		public void onPageSelected(int position) {
			Log.d("", "PAGE SELECTED");
			// Keeps the action bar tab in step with a page changed by swiping, and switches the
			// map to that page's TM type.
			mActionBar.setSelectedNavigationItem(position);
			// show the TM type of the selected page on the map
			TiToYoMapFragmentV2 mf = (TiToYoMapFragmentV2) ((SherlockFragmentActivity)mContext).getSupportFragmentManager().findFragmentById(R.id.map_fragment);
			if (mf != null) {
				mf.setMapTMType(position);
			}
		} 
       
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) { 
            super.setPrimaryItem(container, position, object); 
            
            // if two pane view reset corresponding selection 
         	if (((Activity) mContext).findViewById(R.id.tm_detail_container) != null) {
	            // setPrimaryItem is called repeatedly for the same page, so the detail pane is
	            // updated only when the primary position actually changes.
	            if (position != ((TiToYo)mContext).getCurrentPagerPosition()) {
	            	((TiToYo)mContext).setCurrentPagerPosition(position);
	            	((TiToYo)mContext).setCurrentPagerObject(object);
	            	// reselect the object if one if selected OR put detail to empty if no element is selectable
	            	if (((TiToYo)mContext).getCurrentPagerObject() instanceof TMListFragment) {
	            		long s = ((TMListFragment)((TiToYo)mContext).getCurrentPagerObject()).getSelectionIdTM();
            			FragmentManager fm = ((FragmentActivity)mContext).getSupportFragmentManager();
            			// A selection id of -1 means the new page has nothing selected, so the
            			// detail pane is cleared.
            			if (s != TMListFragment.INVALID_ID_TM) {
		            		TMDetailFragment fragment = (TMDetailFragment)fm.findFragmentById(R.id.tm_detail_container);
		                	if (fragment==null) {
		                		Bundle arguments = new Bundle();
				                arguments.putLong(TMDetailFragment.ARG_ITEM_IDTM, s);
				                fragment = new TMDetailFragment();
				                fragment.setArguments(arguments);
				                ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction().replace(R.id.tm_detail_container, fragment).commit();
				        	} else {
				        		fragment.setItem(s);
				        		fragment.fillData();
				        	}
				 		} else {
				 			Fragment detF = fm.findFragmentById(R.id.tm_detail_container);
				 			if (detF != null) {
				 				fm.beginTransaction().remove(detF).commit();
			 	            }
			             }
	            	}
	            }
         	}
       }
       public ViewPager getViewPager() {
		   return mViewPager;
       }

		}
	
	// --------------------------------------------------------------------------------------------
	//	Map Type Menu/dialog
	// --------------------------------------------------------------------------------------------
	
	/**
	 * This method depending on the menu item selection show the corresponding map type dialog.
	 * Map type are: normal (default), satellite, hybrid, terrain
	 */
	void showMapTypeSelectDialog() {
		DialogFragment mapTypeSelectFragment = SelectMapTypeFragment.newInstance(this);
        mapTypeSelectFragment.show(getSupportFragmentManager(), "MAPTYPE");
	}
	
	private int directionImageID(Location previous, Location current, Location destination) {
		int directionId;
		// A missing current fix gives the no-GPS icon. A missing previous fix gives the
		// unknown-direction icon, because the movement bearing needs two points.
		if (current == null) {
			directionId = R.drawable.no_gps;			// direction not possible to calculate by some LBS error
		} else if (previous == null) {
			directionId = R.drawable.unkn_direction;	// direction not possible to calculate because the second point si missing
		} else {
			float movementAzim = previous.bearingTo(current);
			float locationAzim = current.bearingTo(destination);
			
			// bearingTo gives degrees in the range -180 to 180, so the difference lies between
			// -360 and 360; adding 360 to negative values maps it into 0 to 360. For example, a
			// movement bearing of 170 and a target bearing of -170 give -340, which becomes 20 and
			// falls in the north sector, meaning the TM is straight ahead.
			float dirOfLoc = locationAzim - movementAzim;
			if (dirOfLoc < 0) {
				dirOfLoc = 360 + dirOfLoc;
			}
			
			// Each direction covers a 45 degree sector centred on its heading. North is the only
			// sector that wraps around, so it is split into 337.5 to 360 and 0 to 22.5.
			if (((dirOfLoc >= 337.5) && (dirOfLoc <= 360)) || ((dirOfLoc >= 0) && (dirOfLoc < 22.5))){
				directionId = R.drawable.north;
			} else if ((dirOfLoc >= 22.5) && (dirOfLoc < 67.5)){
				directionId = R.drawable.north_east;
			} else if ((dirOfLoc >= 67.5) && (dirOfLoc < 112.5)){
				directionId = R.drawable.east;
			} else if ((dirOfLoc >= 112.5) && (dirOfLoc < 157.5)){
				directionId = R.drawable.south_east;
			} else if ((dirOfLoc >= 157.5) && (dirOfLoc < 202.5)){
				directionId = R.drawable.south;
			} else if ((dirOfLoc >= 202.5) && (dirOfLoc < 247.5)){
				directionId = R.drawable.south_west;
			} else if ((dirOfLoc >= 247.5) && (dirOfLoc < 292.5)){
				directionId = R.drawable.west;
			} else if ((dirOfLoc >= 292.5) && (dirOfLoc < 337.5)){
				directionId = R.drawable.north_west;
			} else {
				directionId = R.drawable.no_gps;			// direction not possible to calculate by some LBS error
			}
		}
		
		return directionId;
	}
	
	/**
	 * This class extends {@AsyncTask} and updates the distance, distance string and direction icon columns
	 * of the database for every registered TM
	 */
	private class UpdateTMDistanceTask extends AsyncTask<Location, Void, Void> {
		
		@Override
		protected Void doInBackground(Location... args) {
			// compare the TM location with the current location and recalculate the
			// distance between the two points
			// Do a query with just the TM location and the distance-field
			// for each item of the result calculate the distance
			// and update the corresponding item in the database
			for (int i = 0; i < args.length; i++) { 
				Cursor c = getContentResolver().query(TiToYoContentProvider.CONTENT_URI, 
						  					  		  new String[] {"_id", 
						  											"location", 
						  											"latitude",
						  											"longitude",
						  											"distance",
						  											"distancestring",
						  											"iconid"},
						  		  null,
						  		  null,
						  		  null);
				// update tm table
				if (c.moveToFirst()) {
					do {
						// calculate distance and update information
						double distance = 100000000;								// max distance
						Location tmLoc = new Location(LocationManager.PASSIVE_PROVIDER);
						tmLoc.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
						tmLoc.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
						if (args[i] != null) {
							distance = args[i].distanceTo(tmLoc);
						}
						String distanceString = TiToYoHelper.distanceString(getApplicationContext(), distance);
						ContentValues cv = new ContentValues();
						cv.put("distance", distance);
						cv.put("distancestring", distanceString);
						
						// update direction icon (NOTE: for updating the current location reference is the current (don't touch)
						cv.put("iconid", directionImageID(mPreviousLocation, args[i], tmLoc));
						
						// perform the update query
						Uri uri = Uri.withAppendedPath(TiToYoContentProvider.CONTENT_URI, "/"+c.getLong(c.getColumnIndex("_id")));
						getContentResolver().update(uri, cv, null, null);
						
					} while (!isCancelled() && c.moveToNext());
				}
				c.close();
			}
			
			return null;
		}
	}
	
	// returns the current location reference latitude. Returns a default latitude if no reference is available 
	public double getCurrentLocationLatitude() {
		// Without a fix, 0 is returned as the latitude, and the longitude getter below does the
		// same. Both values are sent in the synchronization request.
		return this.mCurrentLocation!= null? this.mCurrentLocation.getLatitude(): 0;
	}
	
	// returns the current location reference longitude. Returns a default longitude if no reference is available 
	public double getCurrentLocationLongitude() {
		return this.mCurrentLocation!= null? this.mCurrentLocation.getLongitude(): 0;
	}
	
	// select the specified element id of the corresponding list (if selection comes from map)
	public void setSelectionIdTMForCurrentList(long newSelection) {
		if (currentPagerObject instanceof TMListFragment) {
			((TMListFragment)currentPagerObject).setSelectionIdTM(newSelection);
		}
	}
	
	// this method is called when one element of the map's markerInfoWindow is tapped for canceling selection
	@Override
	public void acceptNotActiveTM() {
		// -1 is the "no selection" value for the list.
		setSelectionIdTMForCurrentList(TMListFragment.INVALID_ID_TM);
	}
	
	public int getCurrentPagerPosition() 	{ return currentPagerPosition; }
	public Object getCurrentPagerObject() 	{ return currentPagerObject; }
	public void setCurrentPagerPosition(int aCurrentPagerPosition) {
		this.currentPagerPosition = aCurrentPagerPosition;
	}
	public void setCurrentPagerObject(Object aCurrentPagerObject) {
		this.currentPagerObject = aCurrentPagerObject;
	}
	/**
	 * This method check the GooglePlayServices availability and act to support it
	 * If not available it shows a dialog explaining the problem and asking the user's reaction (usually install will be the option).
	 * On confirmation the error resolution intent is sent and the activity is finished.
	 */
	public void checkGooglePlayServicesAvailability() {
		// check if GooglePlayServices is available service for getting location
		final int resultCode =
				GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			// This flag keeps onCreate from showing the country dialog on top of this one.
			gpsDialogIsShown = true;
			
			int mTitle 		= 0;
			int mMessage	= 0;
			int mButton		= 0;
			
			if (resultCode == ConnectionResult.SERVICE_MISSING) {
				mTitle			= R.string.err_title;
				mMessage 		= R.string.err_gpsmissing_message;
				mButton			= R.string.err_gpsmissing_button;
			} else if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
				mTitle			= R.string.err_title;
				mMessage 		= R.string.err_gpsserviceversionupdaterequired_message;
				mButton			= R.string.err_gpsserviceversionupdaterequired_button;
			} else if (resultCode == ConnectionResult.SERVICE_DISABLED) {
				mTitle			= R.string.err_title;
				mMessage 		= R.string.err_gpsdisabled_message;
				mButton			= R.string.err_gpsdisabled_button;
			} else if (resultCode == ConnectionResult.SERVICE_INVALID) {	
				mTitle			= R.string.err_title;
				mMessage 		= R.string.err_gpsinvalid_message;
				mButton			= R.string.err_gpsinvalid_button;
			}
			
			TiToYoInfoDialogFragment dialog = TiToYoInfoDialogFragment.newInstance(
					this, mTitle, mMessage, mButton, 
					new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int which) {
			                try {
			                	// The resolution intent is sent and the activity is then finished,
			                	// even if sending fails.
			                	GooglePlayServicesUtil.getErrorPendingIntent(resultCode, TiToYo.this, 0).send();
		                	} catch (PendingIntent.CanceledException e) {
		                	}
			                TiToYo.this.finish();
	            		  };
			});
			dialog.show(this.getSupportFragmentManager(), "GPSERROR"); 
		}
	}
	
	// this method reselect the map type depending on input parameter 
	public void reselectMapType(String selectedMapType) {
		TiToYoMapFragmentV2 f = (TiToYoMapFragmentV2)getSupportFragmentManager().findFragmentById(R.id.map_fragment);
		if (f != null) {
			f.reselectMapType(selectedMapType);
		}
	}
	
	/**
	 * This class acts as MessageHandler taking the necessary actions depending on the content of the message, 
	 * containing the tag, all the events provided by default DefaultHandler class. 
	 * The necessary action is to fill the content values. When the tag is a tmessage all the data is ready for
	 * inserting into the database
	 * The execution is asynchronous.
	 */
	public class TMessageHandler extends DefaultHandler {
		private ContentValues currentTMContent;
		private String lastCharacters;
   
		TMessageHandler() {
			super();
		}
		
		// external entities are never resolved
		@Override
		public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
			// Every external entity resolves to empty input, so parsing never opens another
			// source.
			return new InputSource(new StringReader(""));
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (localName.equals(getString(R.string.elementTM))) {
				// TM elements must not nest. currentTMContent is null between two TM elements and
				// is set only while one is open.
				if (currentTMContent != null) {
					throw new IllegalStateException("already processing a Message");
				}
				currentTMContent = new ContentValues();
			}
			lastCharacters = "";
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// An element's text may come in several callbacks: all since the latest start tag are
			// kept, and endElement stores them as the value of the closing element.
			lastCharacters += new String(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (localName.equals(getString(R.string.elementType))) {
				currentTMContent.put("type", lastCharacters);
			} else if (localName.equals(getString(R.string.elementLocation))) {
				currentTMContent.put("location", lastCharacters);
			} else if (localName.equals(getString(R.string.elementDescription))) {
				currentTMContent.put("description", lastCharacters);
			} else if (localName.equals(getString(R.string.elementLatitude))) {
				// A latitude or longitude that is not a number throws NumberFormatException out of
				// the parse.
				currentTMContent.put("latitude", Double.valueOf(lastCharacters));
			} else if (localName.equals(getString(R.string.elementLongitude))) {
				currentTMContent.put("longitude", Double.valueOf(lastCharacters));
			} else if (localName.equals(getString(R.string.elementFirstRecordTime))) {
				currentTMContent.put("firstrecordtime", lastCharacters);
			} else if (localName.equals(getString(R.string.elementLastConfirmationTime))) {
				currentTMContent.put("lastconfirmationtime", lastCharacters);
			} else if (localName.equals(getString(R.string.elementValidFromTime))) {
				currentTMContent.put("validfromtime", lastCharacters);
			} else if (localName.equals(getString(R.string.elementSource))) {
				currentTMContent.put("source", lastCharacters);
			} else if (localName.equals(getString(R.string.elementIdTM))) {
				currentTMContent.put("idtm", lastCharacters);
			} else if (localName.equals(getString(R.string.elementTM))) {
				// the Message object is completed and will now be added to the database
				double dist = 100000000;
				Location destination = new Location(LocationManager.PASSIVE_PROVIDER);
				destination.setLatitude(currentTMContent.getAsDouble("latitude")); 
				destination.setLongitude(currentTMContent.getAsDouble("longitude"));
				if (mCurrentLocation != null) {
					dist = mCurrentLocation.distanceTo(destination);
				}
				currentTMContent.put("distance", dist);
				currentTMContent.put("distancestring", TiToYoHelper.distanceString(getBaseContext(), dist));
				currentTMContent.put("iconid", directionImageID(mPreviousLocation, mCurrentLocation, destination));
				
				getContentResolver().insert(TiToYoContentProvider.CONTENT_URI, currentTMContent);
				// The content is reset so that the next TM element can start. A nested or repeated
				// start would otherwise throw.
				currentTMContent = null;
			}
		}
	}
}
