package com.velvovex.alfa.titoyo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class TiToYoMapFragmentV2 extends SupportMapFragment implements LocationSource, LocationListener
{
    
    private GoogleMap mGoogleMap=null;
    MapItemsLoaderTask mMapItemsLoaderTask; //Task qui permet l'affichage des items sur la carte
    private double maxLat,maxLon,minLat,minLon;
    private LocationManager mLocationManager;
    private String[] mTMTypes;
    private OnLocationChangedListener mListener;
    private boolean followMyPosition; //Si doit aller ou non au centre de la carte au signal GPS
    
    public void onResume()
    {   
        super.onResume();
    
        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        followMyPosition= sharedPref.getBoolean(getString(R.string.pr_mapmyposfollowkey), false);
        
        //Connexion au GPS, on prend le GPS si dispo et l'option activée dans les options, sinon on prend le reseau
        mLocationManager=(LocationManager) this.getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager != null)
        {
            boolean GPSDispo=mLocationManager.getProviders(true).contains(LocationManager.GPS_PROVIDER);
            boolean networkDispo=mLocationManager.getProviders(true).contains(LocationManager.NETWORK_PROVIDER);
            boolean isGPSRequested=sharedPref.getBoolean(getString(R.string.pr_GPSkey), false);
            
            //Si le gps est dispo on regarde si l'option est activée pour le prendre, sinon soit le réseau ou rien
            if (GPSDispo)
            {
                // GPS is used only when it is available and the preference asks for it; otherwise
                // the network provider is used if available. GPS updates come every 15 s, network
                // updates every 5 s, both after a 100 m move.
                if (isGPSRequested)
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15*1000, 100, this);
                else if (networkDispo)
                        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5*1000, 100, this);
            }
            else if (networkDispo)
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5*1000, 100, this);
        }
        if (mGoogleMap == null) 
        {
            //On check que GoogleMap soit installé sur le téléphone
            if (!isGoogleMapsInstalled())
            {
                // Without the Maps app the host activity is closed when the dialog is dismissed.
                final TiToYoInfoDialogFragment dialog=TiToYoInfoDialogFragment.newInstance(getActivity(), android.R.string.dialog_alert_title, R.string.text_gm_not_installed, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        getActivity().finish();  
                    }
                });
                dialog.show(getFragmentManager(),"GMNI"); 
            }
            else
            {
                mGoogleMap = getMap();
                // On check si la map est instancié
                if(mGoogleMap != null)
                {
                    setUpMap();
                }
            }
        }
        else 
        {
            setUpMap();
        }
        // The my-location layer needs the map; its dot is fed by this fragment through
        // setLocationSource.
        if ((mLocationManager != null)&&(mGoogleMap != null))
        {
            mGoogleMap.setMyLocationEnabled(true);
        }
        
    }
    
    public void onPause()
    {
        // Pairs with the registration in onResume, so no updates arrive while the fragment is
        // paused. A marker load stops too: the map is reloaded on resume.
        if (mLocationManager != null)
            mLocationManager.removeUpdates(this);
        if (mMapItemsLoaderTask != null)
            mMapItemsLoaderTask.cancel(true);
        super.onPause();
    }
    
    //Permet de savoir si Google Maps est disponible par le package manager
    public boolean isGoogleMapsInstalled()
    {
        boolean appstatus=false;
        try {
            getActivity().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
            appstatus=true;
        }
        catch( PackageManager.NameNotFoundException e)
        {
            appstatus=false;
        }
        return appstatus;
    }
    
    private Marker currentMarker=null;
    @SuppressWarnings("deprecation")
    public void setUpMap()
    {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getActivity().getBaseContext());

        mGoogleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
        {
            public View getInfoWindow(Marker marker) {
                // Null keeps the default window frame and fills it with getInfoContents.
                return null;
            }
            public View getInfoContents(Marker marker) 
            {
                final TextView tv=new TextView(getActivity());
                tv.setText(marker.getTitle());
                tv.setTextColor(Color.BLACK);
                return tv;
            }
        });
        // Pour gérer le clic sur les marqueurs (affiche le titre sur la carte)
        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
        {
            public boolean onMarkerClick(final Marker marker) 
            {
                // Kept so hideMarkerInfoWindow can close this window later.
                currentMarker=marker;
                // The snippet holds the idtm as text; it is set that way wherever markers are
                // added.
                long idTM=Long.valueOf(marker.getSnippet());
               //Si nous sommes sur un mode mobile (téléphone/tablette en portrait) alors on affiche la page, sinon on reste sur la carte
               if (!(getActivity() instanceof TiToYo))
               {
                   centerMapOnTM(idTM);
               }
               else   //Sinon on affiche le détail
               {
                   try
                   {
                       mCallbacks.onMarkerInfoWindowClicked(idTM, false);
                   }
                   catch (NumberFormatException e)
                   {
                       
                   }
               }
               marker.showInfoWindow();
               // Returning true consumes the click, so the map's default camera move and info
               // window do not happen. That is why showInfoWindow is called explicitly above.
               return true;
            }   
        });
        //Gestion du clic sur la fenêtre d'information du marqueur
        mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
        {
            public void onInfoWindowClick(Marker marker)
            {
                 try
                 {
                     long idTM=Long.valueOf(marker.getSnippet());
                     if ((getActivity() instanceof TiToYoMapActivityV2))
                     {
                         mCallbacks.onMarkerInfoWindowClicked(idTM, true);
                     }
                 }
                 catch (NumberFormatException e)
                 {
                     
                 }
            }

 
        });
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
        //Gestion du bundle ici, pour l'instant seule l'id du marqueur survolé y est sauvé
        if (getArguments() != null)
        {
            long idTM=getArguments().getLong(TiToYoMapActivityV2.EX_IDTM_FULLMAP,0);
            //On n'affiche que les marqueurs en fonction de la préférence (si on clique sur une URL, ce qui nous amène sur la map, un url=id de marqueur
            //on ne veut pas que les autres marqueurs soient affichés.
            if (idTM==0)
            {
                readTMSettingsAndSelectOnMap(sharedPref);
            }
        }
        //Un clic sur la carte stoppe le suivi de la position
        mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener()
        {
            public void onMapClick(LatLng point)
            {
                // Any tap on the map stops the camera from following the position until it is
                // re-enabled.
                followMyPosition=false;
            }
        });
        reselectMapType(sharedPref.getString(getString(R.string.pr_mapkey),"0"));
        
        //Si on est sur un téléphone on initialise le adapter (show page nb)
        if (getActivity() instanceof TiToYo)
        {
           final TiToYo act= (TiToYo) getActivity();
           // Re-runs the page selection handler for the page currently shown.
           act.mSectionPagerAdapter.onPageSelected(act.mSectionPagerAdapter.getViewPager().getCurrentItem());
        }
        //redéfinition de la source de location pour notre mon propre gestionnaire(implémentation de LocationSource)
        mGoogleMap.setLocationSource(this);
        
    }
    
    //Sélectionne les marqueurs à afficher en fonction des préférences utilisateurs
    public void readTMSettingsAndSelectOnMap(SharedPreferences sharedPref)
    {
        // Only the map activity loads markers from the preferences; other hosts leave the map as
        // it is.
        if (getActivity() instanceof TiToYoMapActivityV2)
        {
            final ArrayList<Integer> listTMTypes=new ArrayList<Integer>();
            // Every type defaults to shown. The order of the added values must match mTMTypes and
            // mMapTypeDrawableId.
            if (sharedPref.getBoolean(getString(R.string.pr_maptypekey1), true)) listTMTypes.add(0); //Radar
            if (sharedPref.getBoolean(getString(R.string.pr_maptypekey2), true)) listTMTypes.add(1); //Accident
            if (sharedPref.getBoolean(getString(R.string.pr_maptypekey3), true)) listTMTypes.add(2); //Contrainte
            if (sharedPref.getBoolean(getString(R.string.pr_maptypekey4), true)) listTMTypes.add(3); //Patrol
            if (sharedPref.getBoolean(getString(R.string.pr_maptypekey5), true)) listTMTypes.add(4); //Météo
            final Integer[] selTMTypes=listTMTypes.toArray(new Integer[0]);
           
            setMapTMType(selTMTypes);
        }
    }
    
    //Sélection les items marqueurs à afficher sur la carte, passer la liste des items que l'on veut afficher en paramètre
    public void setMapTMType(final Integer... types)
    {
            // Only a running or finished loader is cancelled; a pending one is left as it is.
            if (mMapItemsLoaderTask!=null)
                if ((mMapItemsLoaderTask.getStatus()==AsyncTask.Status.FINISHED)||(mMapItemsLoaderTask.getStatus()==AsyncTask.Status.RUNNING))
                    mMapItemsLoaderTask.cancel(true);
            if (mGoogleMap!= null)
            {
                // An AsyncTask can be executed only once, so each selection needs a new instance.
                this.mMapItemsLoaderTask=new MapItemsLoaderTask();
                mMapItemsLoaderTask.execute(types);
            }
    }
    
    //Icônes des types de TM sur la carte
    Integer[] mMapTypeDrawableId={R.drawable.radar_map,R.drawable.accident_map,R.drawable.constraint_map,R.drawable.patrol_map,R.drawable.weather_map};
    
    /**
     * Affiche sur la carte l'items passé en paramètre
     */
    public void showTMOnMap(long idTM)
    {
        final String[] projection = {"_id", "location", "type", "distance", "distancestring", "iconid", "idtm", "latitude", "longitude"};
        String selection="idtm".concat("=").concat("'").concat(Long.toString(idTM)).concat("'");
        Cursor c=getActivity().getContentResolver().query(TiToYoContentProvider.CONTENT_URI, projection, selection, null, null);
        if ((c != null)&&(c.moveToFirst()))
        { 
           double lat=0, lon = 0;
           String loc="";
           lat=c.getDouble(c.getColumnIndex("latitude"));
           lon=c.getDouble(c.getColumnIndex("longitude"));
           loc=c.getString(c.getColumnIndex("location"));
           String type=c.getString(c.getColumnIndex("type"));
           int tmType=0;
           if (type.equals(getString(R.string.radar)))
               tmType=0;
           else if (type.equals(getString(R.string.accident)))
                tmType=1;
            else if (type.equals(getString(R.string.constraint)))
                    tmType=2;
               else if (type.equals(getString(R.string.patrol)))
                         tmType=3;
                    else if (type.equals(getString(R.string.weather)))
                            tmType=4;
           mGoogleMap.addMarker(new MarkerOptions().position(new LatLng(lat,lon)).title(loc).snippet(Long.toString(idTM)).icon(BitmapDescriptorFactory.fromResource(mMapTypeDrawableId[tmType])));
           // Adds one marker without clearing the map, then pans and zooms to it.
           centerMapOnTM(idTM, true);
        }
        if (c != null)
            c.close();
    }
    
    //Task qui s'occupe de placer les items marqueurs sur la carte selon les préférences, utilisation purement pour le multithreading
    private class MapItemsLoaderTask extends AsyncTask<Integer, Void, Void> {
        private String[] projection = {"_id", "location", "type", "distance", "distancestring", "iconid", "idtm", "latitude", "longitude"};

        protected void onPreExecute() 
        {
            // Runs on the main thread before loading, so every new load starts from an empty map.
            // Markers placed by showTMOnMap are cleared too.
            mGoogleMap.clear();
        }
        
        protected Void doInBackground(Integer... params) 
        {
            minLat=0;
            minLon=0;
            maxLat=0;
            maxLon=0;
            
           for (int i=0;i<params.length;i++)
           {
               // Each param is an index into mTMTypes, and the same index picks the icon in
               // mMapTypeDrawableId. Both arrays and the 0..4 values in
               // readTMSettingsAndSelectOnMap must stay in the same order.
               final String selection="type".concat("=").concat("'").concat(mTMTypes[(params[i])]).concat("'");
               final Cursor c=getActivity().getContentResolver().query(TiToYoContentProvider.CONTENT_URI, projection, selection, null, null);
               // Cancellation is checked after each query, for each row and after each cursor, so
               // a replaced task stops posting markers soon; a marker it has already posted is
               // dropped on the UI thread once it is cancelled. Each cursor is closed on the way out.
               if (this.isCancelled()) 
               {
                   if (c != null)
                       c.close();
                   break;
               }
               if ((c != null )&&(c.moveToFirst()))         
               {
                   do
                   {
                       if (this.isCancelled()) 
                           break;
                       double lat=0, lon = 0;
                       String loc="";
                       long idTM=0;
                       lat=c.getDouble(c.getColumnIndex("latitude"));
                       lon=c.getDouble(c.getColumnIndex("longitude"));
                       loc=c.getString(c.getColumnIndex("location"));
                       idTM=c.getLong(c.getColumnIndex("idtm"));
                       final double finLat=lat;
                       final double finLon=lon;
                       final long finidTM=idTM;
                       final String finloc=loc;
                       int tmtype=0;
                
                       String type=c.getString(c.getColumnIndex("type"));
                       // A type string that matches none of the five names keeps 0 and gets the
                       // radar icon.
                       if (type.equals(getString(R.string.radar)))
                           tmtype=0;
                       else if (type.equals(getString(R.string.accident)))
                            tmtype=1;
                        else if (type.equals(getString(R.string.constraint)))
                                tmtype=2;
                            else if (type.equals(getString(R.string.patrol)))
                                    tmtype=3;
                                else if (type.equals(getString(R.string.weather)))
                                        tmtype=4;
                       final int tmTypeUsed=tmtype;
                       //On définit l'étendu de la carte
                       if (((minLat > lat)||(minLat==0)))
                           minLat=lat;
                       if (((maxLat < lat)||(maxLat==0)))
                           maxLat=lat;
                       if (((minLon > lon)||(minLon==0)))
                           minLon=lon;
                       if (((maxLon < lon)||(maxLon==0)))
                           maxLon=lon;
                       
                      //On sort dans le main thread car on veut faire de l'UI (ajout marqueurs), pas le choix
                      getActivity().runOnUiThread(new Runnable() 
                      {
                          public void run() 
                          {
                              if (!isCancelled())
                                  mGoogleMap.addMarker(new MarkerOptions().position(new LatLng(finLat,finLon)).title(finloc).snippet(Long.toString(finidTM)).icon(BitmapDescriptorFactory.fromResource(mMapTypeDrawableId[tmTypeUsed])));
                          }
                      });
                   }while(c.moveToNext());
               }
               if (c != null)
                   c.close();
               if (this.isCancelled()) 
                   return null;
           }
           return null;
        }
        
        protected void onPostExecute(Void v) 
        {

        }
    }
    //interface implémenté qui peut être appelé pour activer la fenêtre info marqueur dans l'acivité
    public static interface Callbacks 
    {
        public void onMarkerInfoWindowClicked(long idTM, boolean isFromInfoWindow);
    }
   
    private Callbacks mCallbacks = dummyCallbacks;
    
    //On prend les types de TM (noms, pour référence)
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Loaded here so the type names are ready before any loader task runs.
        mTMTypes=this.getResources().getStringArray(R.array.tm_types);
    }
    
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);

        // The host must implement Callbacks; attaching to any other activity fails at once.
        if (!(activity instanceof Callbacks))
            throw new IllegalStateException("Activity must implement fragment's callbacks.");

        mCallbacks = (Callbacks) activity;
    }
    public void onDetach()
    {
        super.onDetach();
        // Resets to the no-op callbacks so late marker clicks never reach a detached activity.
        mCallbacks = dummyCallbacks;
    }
    
    private static Callbacks dummyCallbacks = new Callbacks()
    {
        public void onMarkerInfoWindowClicked(long id, boolean isFromInfoWindow) 
        {
        }
    };
    
    //On cache la fenêtre d'info du dernier marqueur ouvert
    public void hideMarkerInfoWindow()
    {
        if (currentMarker!=null)
            currentMarker.hideInfoWindow();
    }
    
    public void centerMapOnTM(long idTM)
    {
        centerMapOnTM(idTM, false);
    }
    
    //Centre le TM passé en paramètre sur la carte
    public void centerMapOnTM(long idTM, boolean zoom)
    {
        double lat,lon;
        final String[] projection = {"_id", "idtm", "latitude", "longitude"};
        Cursor c=getActivity().getContentResolver().query(TiToYoContentProvider.CONTENT_URI, projection, "idtm" + "='" + idTM + "'" , null, null);
        if ((c != null) && (c.moveToFirst()))
        {
            GoogleMap.CancelableCallback cb=null;
            lat = c.getDouble(c.getColumnIndex("latitude"));
            lon = c.getDouble(c.getColumnIndex("longitude"));
            
            if (zoom)
            {
                // Zooms to the maximum only after the pan completes. An interrupted pan leaves the
                // zoom unchanged.
                cb=new GoogleMap.CancelableCallback()
                {
                    public void onFinish()
                    {
                        mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(mGoogleMap.getMaxZoomLevel()));
                    }
                    public void onCancel()
                    {
                        
                    }
                };
             }
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(lat,lon)),cb);
        }
        if (c != null)
            c.close();
    }
    
    //Zoom et centre la carte de façon à ce que tous les marqueurs soient affichés
    public void zoomToPageOverview()
    {
        // Zero in all four bounds means no marker has been loaded yet, so there is no area to fit
        // and the camera is left where it is.
        if (((maxLat != 0)||(maxLon!=0))&&((minLat!= 0)||(minLon!= 0)))
        {
            float zoom=mGoogleMap.getMinZoomLevel();
            mGoogleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng((maxLat+minLat)/2,(maxLon+minLon)/2)));
                
            boolean intoMap;
            // Starts fully zoomed out and centred on the middle of the bounds, then zooms in one
            // step at a time while both corners stay visible. The first step that loses a corner
            // is undone and the loop stops. Example: if both corners fit at zoom 11 but not at 12,
            // the camera ends at 11. The loop also ends once zoom passes the map's maximum.
            do
            {
                final LatLngBounds bounds = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
                final LatLng maxPoint=new LatLng(maxLat,maxLon);
                final LatLng minPoint=new LatLng(minLat,minLon);
                if (bounds.contains(maxPoint) && bounds.contains(minPoint))
                    intoMap=true;
                else
                    intoMap=false;
                if (intoMap)
                {
                    zoom++;
                    mGoogleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
                }
                else
                {
                    zoom--;
                    mGoogleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
                }
            }while (intoMap && (zoom<=mGoogleMap.getMaxZoomLevel()));
        }//Sinon le user devra bouger !
    }
    
    //Change le type de la carte
    public void reselectMapType(String type)
    {
        int mapType=0;
        try
        {
            mapType=Integer.valueOf(type);
        }
        catch (NumberFormatException e)
        {
            
        }
     
        if (mGoogleMap!=null)
                mGoogleMap.setMapType(mapType+1);
    }

    //Interface LocationSource
    public void activate(OnLocationChangedListener listener) 
    {
        mListener = listener;
    }


    public void deactivate() 
    {
        mListener = null;
    }

    //Interface LocationListener
    public void onLocationChanged(Location location)
    {
     // Nothing is forwarded, and the camera does not follow, until the map has activated this
     // source.
     if (mListener != null) 
     {
         mListener.onLocationChanged(location);
         if (followMyPosition)
         {
           mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
         }
     }
    }
    
    public void onProviderDisabled(String provider) 
    {

    }
    
    public void onProviderEnabled(String provider)
    {
        
    }
 
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        
    }
    //Active ou désactive le suivi de la position
    public void setEnableFollowMyPosition(boolean enable)
    {
        this.followMyPosition=enable;
    }
}
