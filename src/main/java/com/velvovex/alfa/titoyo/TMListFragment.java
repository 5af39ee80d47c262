package com.velvovex.alfa.titoyo;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

/**
 * A list fragment representing a list of TMs. This fragment also supports tablet
 * devices by allowing list items to be given an 'activated' state upon
 * selection. This helps indicate which item is currently being viewed in a
 * {@link TMDetailFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class TMListFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * The fragment argument keys for the TM type filter and the fragment
	 * number.
	 */
	public static final String ARG_ITEM_TYPE = "item_type";
	/**
	 * This list's index within its host, passed back with every selection callback.
	 */
	public static final String ARG_FRAG_NO = "fragment_no";
	/** Marks that no TM is selected */
	public static final long INVALID_ID_TM = -1;

	/** Callback interface for list item selection */
	public interface Callbacks {

		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(long idTM, int fragNo);

		/**
		 * Callback for when an item has been selected (propagate this info to
		 * detail fragment as well)
		 */
		public void onItemSelected(long idTM, int fragNo,
				boolean propagateSelectionToDetail);
		/**
		 * Call back for a long press on an item
		 */
		public void onItemLongPress(long idTM);

	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {

		@Override
		public void onItemSelected(long dummyIdTM, int fragNo) {
		}

		@Override
		public void onItemSelected(long dummyIdTM, int fragNo,
				boolean propagateSelectionToDetail) {
		}
		
		@Override
		public void onItemLongPress(long dummyIdTM) {
		}
	};

	/**
	 * Asynchronous task to find the item which has to be selected after DB
	 * reorder Async task as it can be time intensive
	 */
	private class FindItemAfterReorder extends AsyncTask<Long, Void, Integer> {

		/**
		 * The rows' TM IDs, read on the UI thread when the task is made, so the search in the
		 * background never moves or reads the adapter's cursor.
		 */
		private final long[] idTMs = new long[getListView().getCount()];

		FindItemAfterReorder() {
			for (int i = 0; i < idTMs.length; i++) {
				Cursor item = (Cursor) getListView().getItemAtPosition(i);
				idTMs[i] = item.getLong(item.getColumnIndex("idtm"));
			}
		}

		/**
		 * Check, if the current item exists in the DB and returns the position of the
		 * item in the list view (-1 if not found)
		 */
		@Override
		protected Integer doInBackground(Long... params) {
			// The result stays -1 (ListView.INVALID_POSITION) when the ID is -1, the list is
			// empty, the task is cancelled or the ID is absent.
			int value = ListView.INVALID_POSITION; // Initialize result, which is also returned at the end
			long idTMSearched = INVALID_ID_TM;
			boolean found = false;

			if (params.length > 0)
				idTMSearched = params[0]; // For now we only search one

			if (idTMSearched != INVALID_ID_TM) {
				int i = 0;
				// Linear scan over the rows' IDs that stops at the first match or on cancel.
				if (idTMs.length > 0) {
					do {
						if (idTMs[i] == idTMSearched) {
							found = true;
							value = i;
						}
						i++;
					} while (!isCancelled()
							&& i < idTMs.length
							&& !found); // Loop until task demands stopping or the list is
									// processed completely or an item is found
				}
			}
			// Only a found ID replaces the selection, so an ID that is missing keeps the old
			// selection.
			if (found)
				selectionIdTM = idTMSearched;
			return value; // position of the found item or -1
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread. A result of -1 clears the check on the previous position.
			setActivatedPosition(result);
		}
	}

	/**
	 * Custom Cursor Adapter to display messages (customized to presentation)
	 */
	private class TiToYoCursorAdapter extends ResourceCursorAdapter {

		public TiToYoCursorAdapter() {
			// Starts with no cursor, and onLoadFinished swaps one in.
			super(getActivity(), R.layout.message_row, null, 0);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.support.v4.widget.CursorAdapter#bindView(android.view.View,
		 * android.content.Context, android.database.Cursor)
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView aTextView = (TextView) view.findViewById(R.id.Location);
			if (aTextView != null) {
				aTextView.setText(cursor.getString(cursor
						.getColumnIndex("location")));
			}

			aTextView = (TextView) view.findViewById(R.id.Distance);
			if (aTextView != null) {
				aTextView
						.setText(cursor.getString(cursor
								.getColumnIndex("distancestring")));
			}

			ImageView iv = (ImageView) view.findViewById(R.id.TMIcon);
			if (iv != null) {
				iv.setImageResource(cursor.getInt(cursor.getColumnIndex("iconid")));
			}
            // The idtm is kept as the row view's tag. The click and context menu handlers read it
            // back as a Long.
            view.setTag(cursor.getLong(cursor
                    .getColumnIndex("idtm")));
		}
	}

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * selected item.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	private static final String STATE_SELECTION_IDTM = "selection_idtm";

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * Link to asynchronous task to look for selected item After the content
	 * could be refilled (reordered)
	 */
	private FindItemAfterReorder task;

	/**
	 * The adapter showing the TMs of this list.
	 */
	private TiToYoCursorAdapter adapter;
	/**
	 * Filter used when no ARG_ITEM_TYPE argument is given.
	 */
	private String mTMTypeFilter = "Radar";
	/**
	 * INVALID_ID_TM (-1) means nothing is selected.
	 */
	private long selectionIdTM = INVALID_ID_TM;
	private int selectionId = ListView.INVALID_POSITION;
	private int mFragmentNo;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.ListFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new TiToYoCursorAdapter();
		setListAdapter(adapter);

		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey(ARG_ITEM_TYPE))
				mTMTypeFilter = args.getString(ARG_ITEM_TYPE);
			if (args.containsKey(ARG_FRAG_NO))
				mFragmentNo = args.getInt(ARG_FRAG_NO);

		}

	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListFragment#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		this.getActivity().getMenuInflater()
				.inflate(R.menu.list_item_context, menu);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		boolean actionProcessed = false;
		switch (item.getItemId()) {
		case R.id.menu_map_context:
			// Tag set in bindView.
			long idTM = (Long) info.targetView.getTag();
			mCallbacks.onItemLongPress(idTM);
			actionProcessed = true;
			break;
		}
		// Items not handled here fall through to the superclass.
		return actionProcessed ? true : super.onContextItemSelected(item);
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
	public void onResume() {
		// Reselects the saved TM. Without a detail container the selection is reported with
		// propagation to a detail view turned off.
		super.onResume();
		// Lets query the item list view, if the element of interest is still
		// present...
		reselectItemInListView(this.selectionIdTM);

		// Propagate the selection to the detail view only if a detail container exists
		if (getActivity().findViewById(R.id.tm_detail_container) != null)
			mCallbacks.onItemSelected(selectionIdTM, mFragmentNo);
		else
			mCallbacks.onItemSelected(selectionIdTM, mFragmentNo, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);
        // Selection is kept by TM ID rather than by position, because each load reorders the rows
        // by distance.
        selectionIdTM = (Long) view.getTag();
		selectionId = position;
		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		mCallbacks.onItemSelected(selectionIdTM, mFragmentNo);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Values of -1 are not saved, so a missing key means no selection.
		if (selectionId != ListView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, selectionId);
		}
		if (selectionIdTM != INVALID_ID_TM)
			outState.putLong(STATE_SELECTION_IDTM, selectionIdTM);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getListView().setChoiceMode(
				ListView.CHOICE_MODE_SINGLE);

		setEmptyText(getString(R.string.text_no_messages));
		// Restore the previously serialized selected TM.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_SELECTION_IDTM)) {
			// Restores only the TM ID. Its row position is searched again once the loader delivers
			// data.
			selectionIdTM = savedInstanceState.getLong(STATE_SELECTION_IDTM);
		}
		LoaderManager loader = getLoaderManager();
		// Loader ID 0. onCreateLoader ignores both the ID and the bundle.
		loader.initLoader(0, null, this);
		registerForContextMenu(getListView());
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	public void setActivatedPosition(int position) {
		// INVALID_POSITION clears the old check. The IllegalStateException that getListView throws
		// before the content view exists is printed and ignored.
		if (position == ListView.INVALID_POSITION) {
			try {
				getListView().setItemChecked(selectionId, false);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		} else {
			try {
				getListView().setItemChecked(position, true);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		// Stored even when -1, so the next clear unchecks nothing specific.
		selectionId = position;
	}

	/**
	 * Create a loader
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		String select = null;

		String[] projection = { "_id",
				"location",
				"type",
				"distance",
				"distancestring",
				"iconid",
                "idtm"};

		// Rows are sorted ascending by the numeric distance column, nearest first, while the list
		// shows distancestring.
		CursorLoader loader = new CursorLoader(getActivity().getBaseContext(),
				TiToYoContentProvider.CONTENT_URI, projection, null, null,
				"distance");

		// The filter value, from ARG_ITEM_TYPE or the default, is placed in quotes inside the
		// selection text.
		select = "type" + "='" + mTMTypeFilter + "'"; // Only TMs of this fragment's type

		loader.setSelection(select);

		return loader;
	}

	/**
	 * Update the view after the loader has finished
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Swap the new cursor in. (The framework will take care of closing the old
        // cursor once we return.)
		adapter.swapCursor(cursor);
		// Update the preselected item, its position may have changed
		reselectItemInListView(selectionIdTM);
	}

	/**
	 * Check, whether the task needs to be executed, If yes, start the task and
	 * Check The result of the task ...
	 */
	public int reselectItemInListView(long idTM) {
		// A finished or running search is cancelled before a new one starts.
		if (task != null
				&& (task.getStatus() == AsyncTask.Status.FINISHED || task
						.getStatus() == AsyncTask.Status.RUNNING))
			task.cancel(true);
		task = new FindItemAfterReorder();
		task.execute(idTM);
		// Returns the position known before the new search completes, not that search's result.
		return selectionId;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.
		adapter.swapCursor(null);
	}

	/**
	 * @return the current selection
	 */
	public long getSelectionIdTM() {
		return selectionIdTM;
	}

	/**
	 * Does not reselect the row. That happens on the next onResume or load.
	 */
	public void setSelectionIdTM(Long selection) {
		this.selectionIdTM = selection;
	}

}
