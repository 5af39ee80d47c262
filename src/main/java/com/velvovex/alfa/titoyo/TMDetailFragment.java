package com.velvovex.alfa.titoyo;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A fragment representing a single TM detail screen.
 */
public class TMDetailFragment extends Fragment {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_IDTM = "item_idTM";
	/**
	 * Host activities must implement this, or onAttach throws.
	 */
	public interface Callbacks {
		/**
		 * Callback for acceptNotActiveTM() event
		 */
		public void acceptNotActiveTM();
	}
	//Empty implementation, care about null pointers
	private static Callbacks sDummyCallbacks = new Callbacks() {

		@Override
		public void acceptNotActiveTM() {

		}
	};

	/**
	 * This content observer updates the UI in case the referenced TM in the content resolver changes 
	 */
	private class TMDetailContentObserver extends ContentObserver {

		public TMDetailContentObserver() {
			// The handler of the UI thread that creates the fragment: onChange runs there, so the
			// cursor is never swapped while fillData reads it.
			super(new Handler());
		}

		/* (non-Javadoc)
		 * @see android.database.ContentObserver#deliverSelfNotifications()
		 */
		@Override
		public boolean deliverSelfNotifications() {
			return true; // Get notifications for our own changes
		}

		/**
		 * This is called whenever the "Database" changes
		 */
		@Override
		public void onChange(boolean selfChange) {
			// A change queued before onDestroy unregistered the observer finds the fragment gone.
			if (!isAdded())
				return;
			// The cursor is queried again, the old one closed, and fillData then reads it.
			if (c != null)
				c.close();
			c = getCursor();							// Refresh cursor
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					fillData();
				}
			});
		}
		
	}
	
	/** Callback for User interface events (Button click) */	
	private Callbacks mCallbacks = sDummyCallbacks;
	/** Actual TM ID to be displayed */
	long mIdTM = TMListFragment.INVALID_ID_TM;
	/** Content Observer to notify about possible TMs update */
	TMDetailContentObserver mTMDetailContentObserver;
	/** Actual cursor for the TM table */
	Cursor c;
	/** Fragment root pointer */
	View rootView;

	/** list of TM types to set an appropriate type icon */
	String[] tmTypes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Cache type names
		tmTypes = getActivity().getResources().getStringArray(R.array.tm_types);
		
		// The observer watches the whole provider URI and its descendants, so a change to any TM
		// triggers a refresh, not only a change to this ID.
		mTMDetailContentObserver = new TMDetailContentObserver();
		// Needs ARG_ITEM_IDTM in the arguments. Without it c stays null and fillData shows the
		// "not active" state.
		c = getCursor();

		//Register content observer
		getActivity().getContentResolver().registerContentObserver(
				TiToYoContentProvider.CONTENT_URI, true,
				mTMDetailContentObserver);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_tmdetail,
				container, false);
		// rootView must be set before this call, because fillData does nothing while rootView is
		// null.
		fillData();
		
		//Set up buttons and listeners
		Button aButton = (Button) rootView.findViewById(R.id.OkDetailButton);
		if (aButton != null)
		{
			aButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The callback runs before removal, while getActivity() still returns the
					// host.
					mCallbacks.acceptNotActiveTM();
					//Remove this fragment
					getActivity().getSupportFragmentManager().beginTransaction()
							.remove(TMDetailFragment.this).commit();
				}
			});
		}
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		getActivity().getContentResolver()
				.unregisterContentObserver(mTMDetailContentObserver);
		if (c != null)
			c.close();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	/**
	 * Get a cursor for the TiToYo message with the given ID
	 * 
	 * @param id
	 * @return
	 */
	private Cursor getCursor(Long id) {
		Uri table = TiToYoContentProvider.CONTENT_URI;
		String[] columns = { "_id",
				"location",
				"description",
				"distancestring",
				"firstrecordtime",
				"lastconfirmationtime",
				"validfromtime",
				"source", "iconid",
				"idtm",
				"type" };
		// The ID is placed in quotes inside the selection text rather than passed as a selection
		// argument.
		String selection = "idtm" + "='"
				+ Long.toString(id) + "'";
		return getActivity().getContentResolver().query(table, columns,
				selection, null, null);
	}

	/**
	 * Get a cursor for the current TiToYo item
	 * 
	 * @return
	 */
	private Cursor getCursor() {
		Cursor c = null;
		// Load the content, for the currently set mIdTM
		if (getArguments().containsKey(ARG_ITEM_IDTM)) {
			long id = getArguments().getLong(ARG_ITEM_IDTM);
			// Once mIdTM is set it takes precedence over the argument, so an ID chosen through
			// setItem survives the observer's queries.
			if (mIdTM == TMListFragment.INVALID_ID_TM)
				mIdTM = id; // Set to the first if not yet set
			c = getCursor(mIdTM);
		}
		return c;
	}

	/**
	 * Get the row from the cursor (DB) and fill it into the user
	 * interface (textview, imageviews)
	 */
	public void fillData() {
		//Protect against possibly deleted fragment
		try 
		{
			if (rootView != null)
			{
				// With no cursor or no row, the "not active" texts are shown and the OK button
				// stays visible so the user can dismiss the screen.
				if (c == null || !c.moveToFirst()) // Get the row to display (if it is the last available one)
				{
					// No TM available for this ID
					((TextView) rootView.findViewById(R.id.DescriptionDetail))
							.setText(getActivity().getString(R.string.tmNotActive));
					((TextView) rootView.findViewById(R.id.LocationDetail)).setText("");
					((TextView) rootView.findViewById(R.id.DistanceDetail))
							.setText(getActivity().getString(R.string.defaultDistance));
					((TextView) rootView.findViewById(R.id.RecordTimeDetail)).setText("");
					((TextView) rootView.findViewById(R.id.ConfirmTimeDetail)).setText("");
					((TextView) rootView.findViewById(R.id.ValidFromTimeDetail)).setText("");
					((TextView) rootView.findViewById(R.id.SourceDetail)).setText("");
					((ImageView) rootView.findViewById(R.id.TMIconDetail)).setImageResource(R.drawable.unkn_direction);
					rootView.findViewById(R.id.OkDetailButton).setVisibility(View.VISIBLE); //We do need the button
					((ImageView) rootView.findViewById(R.id.TypeDetail)).setImageResource(0);
				} 
				else if (c.getLong(c.getColumnIndex("idtm")) == mIdTM) // Track
																				// live
																				// changes
																				// as
																				// well
				{
					((TextView) rootView.findViewById(R.id.DescriptionDetail))
							.setText(c.getString(c
									.getColumnIndex("description")));
					
					// Show location
					((TextView) rootView.findViewById(R.id.LocationDetail))
							.setText(c.getString(c
									.getColumnIndex("location")));
					
					// Show Distance
					((TextView) rootView.findViewById(R.id.DistanceDetail))
							.setText(c.getString(c
									.getColumnIndex("distancestring")));
					
					// Show time
					TextView aTextView = (TextView) rootView
							.findViewById(R.id.RecordTimeDetail);
					aTextView
							.setText(c.getString(c
									.getColumnIndex("firstrecordtime")));
					
					aTextView = (TextView) rootView.findViewById(R.id.ConfirmTimeDetail);
					aTextView
							.setText(c.getString(c
									.getColumnIndex("lastconfirmationtime")));
					
					aTextView = (TextView) rootView.findViewById(R.id.ValidFromTimeDetail);
					aTextView
							.setText(c.getString(c
									.getColumnIndex("validfromtime")));
					
					// Show Source
					aTextView = (TextView) rootView.findViewById(R.id.SourceDetail);
					aTextView
							.setText(c.getString(c
									.getColumnIndex("source")));
					
					//Show TM Icon
					ImageView iv = (ImageView) rootView
							.findViewById(R.id.TMIconDetail);
					// iconid holds a drawable resource ID stored with the row.
					iv.setImageResource(c.getInt(c
							.getColumnIndex("iconid")));
					
					//Hide "Don't look for this TM" button
					Button aButton = (Button) rootView.findViewById(R.id.OkDetailButton);
					// The button only serves a TM that is no longer active, so it is hidden while
					// the row exists.
					aButton.setVisibility(View.INVISIBLE);
					
					//Display TM Type
					if (tmTypes != null)
					{
						iv = (ImageView) rootView
								.findViewById(R.id.TypeDetail);
						String type = c.getString(c.getColumnIndex("type"));
						// The icon depends on the type's index in R.array.tm_types: 0 radar, 1
						// accident, 2 constraint, 3 patrol, 4 weather. Other indexes and unmatched
						// types leave the image as it was.
						for (int i = 0;i < tmTypes.length; i++)
						{
							if (type.equals(tmTypes[i]))
							{
								switch (i)
								{
								case 0:
									iv.setImageResource(R.drawable.radar_small);
									break;
								case 1:
									iv.setImageResource(R.drawable.accident_small);
									break;
								case 2:
									iv.setImageResource(R.drawable.constraint_small);
									break;
								case 3:
									iv.setImageResource(R.drawable.patrol_small);
									break;
								case 4:
									iv.setImageResource(R.drawable.weather_small);
									break;
								default:
									break;
								}
							}
						}
					}
				}
			}
		} 
		catch (CursorIndexOutOfBoundsException e)
		{
			//we ignore any cursor related errors
		}
	}

	/**
	 * @param idTM to set
	 */
	public void setItem(long idTM) {
		// Switches the TM shown. The views change only when fillData runs next.
		mIdTM = idTM;
		if (c != null)
			c.close();
		c = getCursor(mIdTM);

	}
}
