package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CallLog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Stand-in for the phone's own content providers the app reads: the calendar (CalendarContract
 * calendars, events, and their instances in a time window), the SMS inbox (content://sms), the
 * call log (CallLog.Calls) and Gmail's labels (content://com.google.android.gm/ACCOUNT/labels,
 * one label at .../ACCOUNT/label/ID with the columns canonicalName, name, numUnreadConversations,
 * labelUri). One provider keeps the rows in an SQLite database in memory and answers under all
 * four authorities. Rows are put in through the ContentResolver with the contracts' URIs and
 * columns; each change is notified as those providers do. An instance is an event that is not
 * repeated: its begin and end are the event's dtstart and dtend.
 */
public class PhoneData extends ContentProvider {
	public static final String GMAIL = "com.google.android.gm";

	private static final int CALENDARS = 1, EVENTS = 2, INSTANCES = 3, SMS = 4, SMS_INBOX = 5, SMS_ID = 6,
			CALLS = 7, CALL = 8, LABELS = 9, LABEL = 10;
	private static final UriMatcher uris = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uris.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
		uris.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
		uris.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
		uris.addURI("sms", null, SMS);
		uris.addURI("sms", "inbox", SMS_INBOX);
		uris.addURI("sms", "#", SMS_ID);
		uris.addURI(CallLog.AUTHORITY, "calls", CALLS);
		uris.addURI(CallLog.AUTHORITY, "calls/#", CALL);
		uris.addURI(GMAIL, "*/labels", LABELS);
		uris.addURI(GMAIL, "*/label/#", LABEL);
	}

	private SQLiteDatabase db;

	/** Builds the provider and registers it under the calendar, SMS, call log and Gmail authorities. */
	public static PhoneData register() {
		PhoneData data = Robolectric.setupContentProvider(PhoneData.class, CalendarContract.AUTHORITY);
		for (String authority : new String[] { "sms", CallLog.AUTHORITY, GMAIL })
			ShadowContentResolver.registerProviderInternal(authority, data);
		return data;
	}

	/** The uri of a Gmail account's labels. */
	public static Uri labels(String account) {
		return Uri.parse("content://" + GMAIL + "/" + account + "/labels");
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, calendar_displayName TEXT, calendar_color INTEGER)");
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, eventLocation TEXT,"
				+ " dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0, eventStatus INTEGER DEFAULT 1)");
		db.execSQL("CREATE VIEW instances AS SELECT events._id AS _id, events._id AS event_id, calendar_id, title, eventLocation,"
				+ " dtstart AS begin, dtend AS \"end\", allDay, eventStatus, calendar_displayName"
				+ " FROM events JOIN calendars ON calendar_id = calendars._id");
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, read INTEGER DEFAULT 0, type INTEGER DEFAULT 1)");
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER DEFAULT 0, type INTEGER, new INTEGER DEFAULT 1)");
		db.execSQL("CREATE TABLE labels (_id INTEGER PRIMARY KEY, account TEXT, canonicalName TEXT, name TEXT, numUnreadConversations INTEGER DEFAULT 0)");
		db.execSQL("CREATE VIEW gmail_labels AS SELECT *, 'content://" + GMAIL + "/' || account || '/label/' || _id AS labelUri FROM labels");
		return true;
	}

	/** Table (or view), the rows a uri names, and the values of that condition. */
	private static class Target {
		String table;
		String where;
		String[] args = new String[0];

		Target(String table, String where, String... args) {
			this.table = table;
			this.where = where;
			if (args != null)
				this.args = args;
		}

		String where(String selection) {
			if (where == null)
				return selection;
			return selection == null ? where : where + " AND (" + selection + ")";
		}

		String[] args(String[] selection_args) {
			if (selection_args == null)
				return args;
			String[] all = new String[args.length + selection_args.length];
			System.arraycopy(args, 0, all, 0, args.length);
			System.arraycopy(selection_args, 0, all, args.length, selection_args.length);
			return all;
		}
	}

	private static Target target(Uri uri) {
		switch (uris.match(uri)) {
		case CALENDARS:
			return new Target("calendars", null);
		case EVENTS:
			return new Target("events", null);
		case INSTANCES:
			// the instances that overlap the window from begin to end
			return new Target("instances", "begin <= ? AND \"end\" >= ?", uri.getPathSegments().get(3), uri.getPathSegments().get(2));
		case SMS:
			return new Target("sms", null);
		case SMS_INBOX:
			return new Target("sms", "type = ?", "1");
		case SMS_ID:
			return new Target("sms", "_id = ?", uri.getLastPathSegment());
		case CALLS:
			return new Target("calls", null);
		case CALL:
			return new Target("calls", "_id = ?", uri.getLastPathSegment());
		case LABELS:
			return new Target("gmail_labels", "account = ?", uri.getPathSegments().get(0));
		case LABEL:
			return new Target("gmail_labels", "_id = ?", uri.getLastPathSegment());
		}
		throw new IllegalArgumentException("unknown uri " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selection_args, String order) {
		Target t = target(uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(t.table);
		return qb.query(db, projection, t.where(selection), t.args(selection_args), null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Target t = target(uri);
		values = new ContentValues(values);
		Uri row;
		long id;
		switch (uris.match(uri)) {
		case SMS_INBOX:
			values.put("type", 1);
		case SMS:
			id = db.insert(t.table, null, values);
			row = ContentUris.withAppendedId(Uri.parse("content://sms"), id);
			break;
		case LABELS:
			values.put("account", uri.getPathSegments().get(0));
			id = db.insert("labels", null, values);
			row = Uri.parse("content://" + GMAIL + "/" + uri.getPathSegments().get(0) + "/label/" + id);
			break;
		default:
			row = ContentUris.withAppendedId(uri, db.insert(t.table, null, values));
		}
		changed(uri, row);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selection_args) {
		Target t = target(uri);
		int n = db.update(t.table.equals("gmail_labels") ? "labels" : t.table, values, t.where(selection), t.args(selection_args));
		changed(uri, uri);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selection_args) {
		Target t = target(uri);
		int n = db.delete(t.table.equals("gmail_labels") ? "labels" : t.table, t.where(selection), t.args(selection_args));
		changed(uri, uri);
		return n;
	}

	/**
	 * The calendar tells of any change at its root uri, the others at the row or list changed. As
	 * on a phone, a change at the root also reaches the observers registered below it, which
	 * Robolectric's ContentResolver leaves out.
	 */
	private void changed(Uri uri, Uri row) {
		if (uri.getAuthority().equals(CalendarContract.AUTHORITY)) {
			row = CalendarContract.CONTENT_URI;
			for (Object entry : (List<?>) ReflectionHelpers.getStaticField(ShadowContentResolver.class, "contentObservers")) {
				Uri at = ReflectionHelpers.getField(entry, "uri");
				if (row.getAuthority().equals(at.getAuthority()) && !row.equals(at))
					((ContentObserver) ReflectionHelpers.getField(entry, "observer")).dispatchChange(false, row);
			}
		}
		getContext().getContentResolver().notifyChange(row, null);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
