// Stand-in for Google Maps (not served): a fragment whose view holds a GoogleMap. No renderer:
// the view shows nothing, the map keeps its state and answers from it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(getActivity());
		mMap = new GoogleMap(view);
		return view;
	}

	/** The map, once the fragment's view exists; null before. */
	public final GoogleMap getMap() {
		return mMap;
	}
}
