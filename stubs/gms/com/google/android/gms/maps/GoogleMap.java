// Stand-in for Google Maps (not served). No renderer: it keeps the markers, the camera, the map
// type and the listeners, works out the visible region, and feeds a tap to the listeners the way
// the real map's view would (perform* methods).
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final View mView;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final UiSettings mUiSettings = new UiSettings();
	private LatLng mTarget = new LatLng(0, 0);
	private float mZoom = 2;
	private int mMapType = MAP_TYPE_NORMAL;
	private InfoWindowAdapter mInfoWindowAdapter;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private OnMapClickListener mOnMapClickListener;
	private LocationSource mLocationSource;
	private boolean mMyLocationEnabled;

	GoogleMap(View view) {
		mView = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	public void clear() {
		mMarkers.clear();
	}

	public List<Marker> getMarkers() {
		return mMarkers;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			mTarget = update.target;
		}
		if (update.zoom != null) {
			mZoom = Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), update.zoom));
		}
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, null);
	}

	/** The move is applied at once, then the callback is told it finished. */
	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public LatLng getCameraTarget() {
		return mTarget;
	}

	public float getCameraZoom() {
		return mZoom;
	}

	public float getMinZoomLevel() {
		return 2;
	}

	public float getMaxZoomLevel() {
		return 21;
	}

	/** The visible region for the camera and the map view's size (256 x 256 px before layout). */
	public Projection getProjection() {
		int width = mView.getWidth() > 0 ? mView.getWidth() : 256;
		int height = mView.getHeight() > 0 ? mView.getHeight() : 256;
		return new Projection(mTarget, mZoom, width, height);
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public int getMapType() {
		return mMapType;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public void setLocationSource(LocationSource source) {
		if (mMyLocationEnabled && mLocationSource != null) {
			mLocationSource.deactivate();
		}
		mLocationSource = source;
		if (mMyLocationEnabled) {
			activateLocationSource();
		}
	}

	public void setMyLocationEnabled(boolean enabled) {
		if (enabled && !mMyLocationEnabled) {
			mMyLocationEnabled = true;
			activateLocationSource();
		} else if (!enabled && mMyLocationEnabled) {
			mMyLocationEnabled = false;
			if (mLocationSource != null) {
				mLocationSource.deactivate();
			}
		}
	}

	private void activateLocationSource() {
		if (mLocationSource != null) {
			mLocationSource.activate(new LocationSource.OnLocationChangedListener() {
				public void onLocationChanged(Location location) {
					// the my-location dot would move here; nothing is drawn
				}
			});
		}
	}

	/** A tap on a marker: its listener, else the default (info window shown, camera centred). */
	public void performMarkerClick(Marker marker) {
		if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
			marker.showInfoWindow();
			moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		}
	}

	/** A tap on a marker's info window. */
	public void performInfoWindowClick(Marker marker) {
		if (mOnInfoWindowClickListener != null) {
			mOnInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	/** A tap on the map away from the markers. */
	public void performMapClick(LatLng point) {
		if (mOnMapClickListener != null) {
			mOnMapClickListener.onMapClick(point);
		}
	}
}
