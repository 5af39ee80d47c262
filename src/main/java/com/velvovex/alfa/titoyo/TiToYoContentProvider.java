/*
 * Serves the single TM table through a content provider backed by TiToYoSQLiteOpenHelper, which is
 * created in onCreate and shared by every call. Query, update and delete pass the caller's
 * selection through rowSelection and rowArgs, so a URI with a second path segment is narrowed to
 * that row's _id. Every write posts a change on CONTENT_URI itself, and each query cursor watches
 * that same URI, so a write to either the table URI or a row URI reaches every open cursor.
 */
package com.velvovex.alfa.titoyo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Content provider of the TM table. CONTENT_URI addresses the whole table, CONTENT_URI/_id one row.
 * Every change notifies CONTENT_URI, so loaders and observers see it.
 */
public class TiToYoContentProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.velvovex.alfa.titoyo.provider/"
			+ TiToYoSQLiteOpenHelper.TM_TABLE_NAME);

	private TiToYoSQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new TiToYoSQLiteOpenHelper(getContext());
		return true;
	}

	// a row URI narrows the selection to its _id, given as a parameter
	private String rowSelection(Uri uri, String selection) {
		// A table URI has one path segment, the table name; only a row URI has a second one, the
		// id.
		if (uri.getPathSegments().size() < 2) {
			return selection;
		}
		String row = TiToYoSQLiteOpenHelper._ID + "=?";
		// The caller's selection is parenthesised so an OR inside it cannot escape the added _id
		// test; for example "type=?" becomes "(type=?) and _id=?".
		return selection == null ? row : "(" + selection + ") and " + row;
	}

	private String[] rowArgs(Uri uri, String[] selectionArgs) {
		if (uri.getPathSegments().size() < 2) {
			return selectionArgs;
		}
		// The id is appended after the caller's args so it binds to the final placeholder, the one
		// rowSelection adds last; a null args array yields just the id.
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 0, n);
		}
		args[n] = uri.getLastPathSegment();
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = mHelper.getReadableDatabase().query(TiToYoSQLiteOpenHelper.TM_TABLE_NAME, projection,
				rowSelection(uri, selection), rowArgs(uri, selectionArgs), null, null, sortOrder);
		// Cursors watch the table URI rather than the queried one, matching the URI every write
		// notifies.
		c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert(TiToYoSQLiteOpenHelper.TM_TABLE_NAME, null, values);
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		// The returned row URI has the two-segment form that rowSelection and rowArgs read back as
		// a single-row address.
		return Uri.withAppendedPath(CONTENT_URI, Long.toString(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = mHelper.getWritableDatabase().update(TiToYoSQLiteOpenHelper.TM_TABLE_NAME, values,
				rowSelection(uri, selection), rowArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int n = db.delete(TiToYoSQLiteOpenHelper.TM_TABLE_NAME, rowSelection(uri, selection), rowArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
