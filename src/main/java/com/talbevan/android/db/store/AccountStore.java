/*
 * SQLite helper for a one-table database of accounts; the field-to-column mapping lives in
 * getValues and getProfile. Writes go through addProfile, which inserts or replaces by ID, or
 * updateProfile, which only changes an existing row; reads come from getProfile. The methods are
 * synchronized, so calls from different threads are serialized on this instance.
 */
package com.talbevan.android.db.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talbevan.android.db.pojo.Account;

/**
 * AccountStore (persistence of the account; the row with ID 0 is this device's user)
 */
public class AccountStore extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "account.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_ACCOUNT = "account";
	private static final String KEY_ID = "ID";
	private static final String KEY_ID_DEVICE = "idDevice";
	private static final String KEY_NAME = "name";
	private static final String KEY_SURNAME = "surname";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_PHONE = "phoneNumber";
	private static final String KEY_STATUS_AUTH = "statusAuth";
	private static final String KEY_PRIVACY = "privacyAccept";
	private static final String KEY_REGISTRATION_TYPE = "registrationType";

	private static final String CREATE_ACCOUNT_TABLE = "CREATE TABLE " + TABLE_ACCOUNT + "(" + KEY_ID + " LONG PRIMARY KEY,"
			+ KEY_ID_DEVICE + " TEXT," + KEY_NAME + " TEXT," + KEY_SURNAME + " TEXT," + KEY_EMAIL + " TEXT," + KEY_PHONE + " TEXT,"
			+ KEY_STATUS_AUTH + " INT," + KEY_PRIVACY + " TEXT," + KEY_REGISTRATION_TYPE + " INT" + ")";

	public AccountStore(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public synchronized void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_ACCOUNT_TABLE);
	}

	@Override
	public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version bump drops the table and recreates it empty, so any stored account is lost.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACCOUNT);
		onCreate(db);
	}

	/**
	 * getProfile (the account with this ID, or null when there is none)
	 */
	public synchronized Account getProfile(long id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// The projection order fixes the cursor indexes below, from 0 for ID through 8 for
		// registrationType.
		Cursor cursor = db.query(TABLE_ACCOUNT, new String[] {KEY_ID, KEY_ID_DEVICE, KEY_NAME, KEY_SURNAME, KEY_EMAIL, KEY_PHONE,
				KEY_STATUS_AUTH, KEY_PRIVACY, KEY_REGISTRATION_TYPE},
				KEY_ID + "=?", new String[] { String.valueOf(id) }, null, null, null, null);
		Account user = null;
		try {
			// Only the first row is read, which is the single row the primary key allows.
			if (cursor.moveToFirst()) {
				// registrationType goes in through the constructor because Account has no setter
				// for it.
				user = new Account(cursor.getInt(8));
				user.setID(cursor.getLong(0));
				user.setIdDevice(cursor.getString(1));
				user.setName(cursor.getString(2));
				user.setSurname(cursor.getString(3));
				user.setEmail(cursor.getString(4));
				user.setPhoneNumber(cursor.getString(5));
				user.setStatusAuth(cursor.getInt(6));
				// Any text other than "true", ignoring case, parses to false, and so does a NULL
				// column.
				user.setPrivacyAccept(Boolean.parseBoolean(cursor.getString(7)));
			}
		} finally {
			// Closed in finally, so a failing read still releases the cursor.
			cursor.close();
		}
		return user;
	}

	/**
	 * addProfile (an account already stored under the same ID is replaced)
	 */
	public synchronized long addProfile(Account user) {
		ContentValues values = getValues(user);
		// getValues leaves ID out, so it is added here. The insert returns the new row ID, or -1
		// on error.
		values.put(KEY_ID, user.getID());
		return this.getWritableDatabase().insertWithOnConflict(TABLE_ACCOUNT, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * updateProfile (returns the rows changed, 0 when the ID is not stored)
	 */
	public synchronized int updateProfile(Account user) {
		// The ID serves only as the match key. getValues does not include it, so an update can
		// never move a row to another ID.
		return this.getWritableDatabase().update(TABLE_ACCOUNT, getValues(user), KEY_ID + " = ?",
				new String[] { String.valueOf(user.getID()) });
	}

	private ContentValues getValues(Account user) {
		ContentValues values = new ContentValues();
		values.put(KEY_ID_DEVICE, user.getIdDevice());
		values.put(KEY_NAME, user.getName());
		values.put(KEY_SURNAME, user.getSurname());
		values.put(KEY_EMAIL, user.getEmail());
		values.put(KEY_PHONE, user.getPhoneNumber());
		values.put(KEY_STATUS_AUTH, user.getStatusAuth());
		// Written as "true" or "false" text to pair with Boolean.parseBoolean in getProfile.
		values.put(KEY_PRIVACY, String.valueOf(user.getPrivacyAccept()));
		values.put(KEY_REGISTRATION_TYPE, user.getRegistrationType());
		return values;
	}
}
