/*
 * Persists channels and their events in one SQLite table, where a top-level channel has idParent 0
 * and an event row's idParent holds its channel's id. Reads map each cursor row into a Channel by
 * column position, and booleans are stored as the text of Boolean.toString and read back with new
 * Boolean. getChannels lists top-level channels by category, fills each one's open-event counts
 * through getEventsLive, and deletes the ones already ended. deleteNoLive purges every ended row
 * together with its cached logo and stored alert entries. Raw statements go through execSQL, which
 * waits while isDeleteNoLive is set, and any schema version change drops and recreates the table.
 */
package com.talbevan.android.db.store;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talbevan.android.R;
import com.talbevan.android.db.pojo.Channel;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.imageloader.FileCache;

import java.util.ArrayList;
import java.util.Date;

/**
 * ChannelStore (Gestisce la persistenza dei canali)
 */ 
@SuppressLint("UseValueOf")
public class ChannelStore extends SQLiteOpenHelper {

	/**
	 * Nome del database
	 */
	private static final String DATABASE_NAME = "channels.db";

	/**
	 * Versione del database
	 */
	private static final int DATABASE_VERSION = 65;

	/**
	 * Nome della tabella channel
	 */
	private static final String TABLE_CHANNEL = "channel";

	/**
	 * Chiave identificativa del canale (Primary Key)
	 */
	private static final String KEY_ID_CHANNEL = "idChannel";

	/**
	 * Nome del canale
	 */
	private static final String KEY_NAME = "name";

	/**
	 * Url del logo del canale
	 */
	private static final String KEY_URL = "logoURL";

	/**
	 * Id del profilo per la profilizzazione
	 */
	private static final String KEY_ID_PROFILE = "idProfile";
	
	/**
	 * Identificativo del parent al canale
	 */
	private static final String KEY_PARENT = "idParent";

	/**
	 * identificativo del gruppo ad un canale privato
	 */
	private static final String KEY_GROUP = "idPrivateGroup";

	/**
	 * Totale degli eventi aperti dell'utente loggato per quel canale
	 */
	private static final String KEY_OPEN_EVENTS = "countOpenEvents";

	/**
	 * Precedente Totale degli eventi aperti dell'utente loggato per quel canale
	 */
	private static final String KEY_OPEN_EVENTS_LAST_ACCESS = "countOpenEventsLastAccess";

	/**
	 * Flag per i canali preferiti
	 */
	private static final String KEY_FAVORITE = "isFavorite";

	/**
	 * Data d'inizio dell'applicazione
	 */
	private static final String KEY_START_TIME = "startTime";

	/**
	 * Data del termine dell'applicazione
	 */
	private static final String KEY_END_TIME = "endTime";

	/**
	 * Descrizione del canale
	 */
	private static final String KEY_DESCRIPTION = "description";

	/**
	 * Genere
	 */
	private static final String KEY_GENRE = "genre";

	/**
	 * Twitter
	 */
	private static final String KEY_TWITTER = "twitterUserHashtag";

	/**
	 * Categoria del canale
	 */
	private static final String KEY_CATEGORY = "category";

	/**
	 * identificativo dell'sms
	 */
	private static final String KEY_SMS = "smsNum";

	/**
	 * Flag per l'advertising
	 */
	private static final String KEY_ADVERTISING = "advertising";

	/**
	 * Flag per i messaggi consentiti
	 */
	private static final String KEY_ALLOWED_MSG = "allowedMessage";

	/**
	 * Stato dell'autenticazione
	 */
	private static final String KEY_STATUS_AUTH = "statusAuth";

	/**
	 * Flag per gli eventi a pagamento
	 */
	private static final String KEY_EVENT_PREMIUM = "eventPremium";

	/**
	 * Flag per gli eventi a non pagamento
	 */
	private static final String KEY_EVENT_PUBLIC = "eventPublic";

	/**
	 * Flag per indicare che gli eventi del canale sono pronti ad essere mostrati
	 */
	private static final String KEY_EVENT_SHOWED = "eventShowed";

	/**
	 * accessCode
	 */
	private static final String KEY_ACCESS_CODE = "accessCode";

	/**
	 * checkAccessCode
	 */
	private static final String KEY_CHECK_ACCESS_CODE = "checkAccessCode";

	/**
	 * legalEntityInfo
	 */
	private static final String KEY_LEGAL_ENTITY_INFO = "legalEntityInfo";

	/**
	 * showStartTime
	 */
	private static final String KEY_SHOW_START_TIME = "showStartTime";

	/**
	 * n
	 */
	private static final String KEY_ORDER_BY = "n";

	/**
	 * eventEvalForm
	 */
	private static final String KEY_EVENT_EVAL_FORM = "eventEvalForm";

	/**
	 * facebookURL
	 */
	private static final String KEY_FACEBOOK_URL = "facebookURL";

	/**
	 * showName
	 */
	private static final String KEY_SHOW_NAME = "showName";

	/**
	 * hasHome
	 */
	private static final String KEY_HAS_HOME = "hasHome";

	/**
	 * smsUrlSmartphone
	 */
	private static final String KEY_SMS_URL_S = "smsUrlSmartphone";

	/**
	 * smsUrlTablet
	 */
	private static final String KEY_SMS_URL_T = "smsUrlTablet";

	/**
	 * smsTemplate
	 */
	private static final String KEY_SMS_TEMPLATE = "smsTemplate";

	/**
	 * galleryUrl
	 */
	private static final String KEY_GALLERY_URL = "galleryUrl";

	/**
	 * Statement SQL di creazione della tabella Channel
	 */
	private static String CREATE_CHANNEL_TABLE = "CREATE TABLE " + TABLE_CHANNEL + "(" + KEY_ID_CHANNEL+ " LONG PRIMARY KEY," + KEY_NAME+ " TEXT," + KEY_URL + " TEXT," + KEY_PARENT + " LONG," 
            + KEY_GROUP + " LONG," + KEY_OPEN_EVENTS + " INTEGER," + KEY_FAVORITE + " TEXT," + KEY_START_TIME + " LONG," + KEY_END_TIME + " LONG," + KEY_DESCRIPTION + " TEXT," + KEY_GENRE + " INT," + KEY_TWITTER + " TEXT," 
            + KEY_CATEGORY + " INT," + KEY_SMS + " TEXT," + KEY_ADVERTISING + " TEXT," + KEY_ALLOWED_MSG + " TEXT," + KEY_STATUS_AUTH + " INT," + KEY_EVENT_PREMIUM + " TEXT," 
            + KEY_EVENT_PUBLIC + " TEXT," + KEY_OPEN_EVENTS_LAST_ACCESS + " INTEGER," + KEY_EVENT_SHOWED + " TEXT," + KEY_LEGAL_ENTITY_INFO + " TEXT," + KEY_ACCESS_CODE + " TEXT," 
            + KEY_CHECK_ACCESS_CODE + " TEXT," + KEY_SHOW_START_TIME + " TEXT," + KEY_ORDER_BY + " INT," + KEY_EVENT_EVAL_FORM + " TEXT,"
			+ KEY_FACEBOOK_URL + " TEXT," + KEY_SHOW_NAME + " TEXT," + KEY_ID_PROFILE + " LONG," + KEY_HAS_HOME + " TEXT,"
			+ KEY_SMS_URL_S + " TEXT," + KEY_SMS_URL_T + " TEXT," + KEY_SMS_TEMPLATE + " TEXT," + KEY_GALLERY_URL + " TEXT"
            + ")";
	
	
    /**
     * Set by deleteNoLive for the length of its purge loop; execSQL keeps polling until it is
     * false again.
     */
    private boolean isDeleteNoLive = false;

	/**
	 * Costruttore pubblico
	 * 
	 * @param context
	 */
	public ChannelStore(Context context) {
		// The version passed here is compared with the one stored on the device; a different value
		// makes the helper call onUpgrade.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Getter DatabaseVersion
	 */
	public static int getDatabaseVersion() {
		// Exposes the same constant the helper was opened with, so callers can compare it with a
		// version they stored earlier.
		return DATABASE_VERSION;
	}

	/**
	 * Resetta i canali nel database
	 */
	public synchronized void onResetChannel() {
		// Drop older table if existed
		execSQL("DROP TABLE IF EXISTS "+TABLE_CHANNEL);

		// Create tables again
		execSQL(CREATE_CHANNEL_TABLE);
	}

	/**
	 * Creo il database ed esegue un'istruzione SQL di creazione
	 */
	@Override
	public synchronized void onCreate(SQLiteDatabase db) {
		// Runs only when the database file has no schema yet, on the first getReadableDatabase or
		// getWritableDatabase call.
		db.execSQL(CREATE_CHANNEL_TABLE);
	}
	
	/**
	 * getAvailableColumns
	 * 
	 * @return ArrayList<String>
	 */
	public static ArrayList<String> getAvailableColumns() {
		// Lists every column of the CREATE statement in the same order, 35 names in all; a column
		// added to the table belongs here too to keep the two in step.
		ArrayList<String> availableColumns = new ArrayList<String>();
		availableColumns.add(KEY_ID_CHANNEL);
		availableColumns.add(KEY_NAME);
		availableColumns.add(KEY_URL);
		availableColumns.add(KEY_PARENT);
		availableColumns.add(KEY_GROUP);
		availableColumns.add(KEY_OPEN_EVENTS);
		availableColumns.add(KEY_FAVORITE);
		availableColumns.add(KEY_START_TIME);
		availableColumns.add(KEY_END_TIME);
		availableColumns.add(KEY_DESCRIPTION);
		availableColumns.add(KEY_GENRE);
		availableColumns.add(KEY_TWITTER);
		availableColumns.add(KEY_CATEGORY);
		availableColumns.add(KEY_SMS);
		availableColumns.add(KEY_ADVERTISING);
		availableColumns.add(KEY_ALLOWED_MSG);
		availableColumns.add(KEY_STATUS_AUTH);
		availableColumns.add(KEY_EVENT_PREMIUM);
		availableColumns.add(KEY_EVENT_PUBLIC);
		availableColumns.add(KEY_OPEN_EVENTS_LAST_ACCESS);
		availableColumns.add(KEY_EVENT_SHOWED);
		availableColumns.add(KEY_LEGAL_ENTITY_INFO);
		availableColumns.add(KEY_ACCESS_CODE);
		availableColumns.add(KEY_CHECK_ACCESS_CODE);
		availableColumns.add(KEY_SHOW_START_TIME);
		availableColumns.add(KEY_ORDER_BY);
		availableColumns.add(KEY_EVENT_EVAL_FORM);
		availableColumns.add(KEY_FACEBOOK_URL);
		availableColumns.add(KEY_SHOW_NAME);
		availableColumns.add(KEY_ID_PROFILE);
		availableColumns.add(KEY_HAS_HOME);
		availableColumns.add(KEY_SMS_URL_S);
		availableColumns.add(KEY_SMS_URL_T);
		availableColumns.add(KEY_SMS_TEMPLATE);
        availableColumns.add(KEY_GALLERY_URL);
	
		return availableColumns;
	}

	/**
	 * Aggiorna il database se cambiano le variabili statiche (la tabella utile al database)
	 */
	@Override
	public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNEL);
		
		// Create tables again
		onCreate(db);
	}

	/**
	 * Ritorna il database 
	 * 
	 * @return SQLiteDatabase
	 */
	public synchronized SQLiteDatabase getReadeableDb() {
		SQLiteDatabase smartdoxadb = null;
		try {
			// Any failure while opening is swallowed, so callers receive null instead of an
			// exception and must check for it or run inside their own try.
			smartdoxadb = this.getReadableDatabase();
		} catch (Exception e){
			// in caso di errore ritorna null
		}
		return smartdoxadb;
	}

	/**
	 * getEventsLive (Legge gli eventi live di un canale, le informazioni utili sono l'istante corrente e l'id del canale padre)
	 * 
	 * @param rightNow
	 * @param parentID
	 * @return ArrayList<Channel> 
	 */
	public synchronized ArrayList<Channel> getEventsLive(long rightNow,long parentID){
		Cursor cursor  = null;
		SQLiteDatabase db = null;
		ArrayList<Channel> channelList = new ArrayList<Channel>();
		try {
		
			db = this.getReadeableDb();
			
			// Selects the events of one channel that have not yet ended: an event with endTime
			// 1000 is still returned for rightNow 1000, ordered by the n column ascending.
			cursor = db.query(TABLE_CHANNEL,new String[] {KEY_ID_CHANNEL,KEY_NAME,KEY_URL,KEY_PARENT,KEY_GROUP,KEY_OPEN_EVENTS,
					KEY_FAVORITE,KEY_START_TIME,KEY_END_TIME,KEY_DESCRIPTION,KEY_GENRE,KEY_TWITTER,KEY_CATEGORY,KEY_SMS,
					KEY_ADVERTISING,KEY_STATUS_AUTH,KEY_EVENT_PREMIUM,KEY_EVENT_PUBLIC,KEY_EVENT_SHOWED,KEY_LEGAL_ENTITY_INFO,
					KEY_ACCESS_CODE,KEY_CHECK_ACCESS_CODE,KEY_SHOW_START_TIME,KEY_ORDER_BY,KEY_ID_PROFILE,KEY_HAS_HOME
					}, 
					KEY_PARENT + "=? and " + KEY_END_TIME + " >=? ",new String[] { String.valueOf(parentID), String.valueOf(rightNow)}, null, null, KEY_ORDER_BY + " asc", null);
	
			// moveToFirst is false on an empty result, so no matching rows give an empty list, not
			// null.
			if (cursor.moveToFirst()) {
				do {
					Channel channel = new Channel();
					channel.setId(cursor.getLong(0));
					channel.setName(cursor.getString(1));
					channel.setImgUrl(cursor.getString(2));
					channel.setIdParent(cursor.getLong(3));
					channel.setIdPrivateGroup(cursor.getLong(4));
					channel.setCountOpenEvents(cursor.getInt(5));
					// The boolean flags are stored as "true" or "false" text; new Boolean yields
					// true only for "true" in any case, and false for null or any other text.
					channel.setIsFavorite(new Boolean(cursor.getString(6)));
					channel.setStartTime(cursor.getLong(7));
					channel.setEndTime(cursor.getLong(8));
					channel.setDescription(cursor.getString(9));
					channel.setGenre(cursor.getInt(10));
					channel.setTwitter(cursor.getString(11));
					channel.setCategory(cursor.getInt(12));
					channel.setSmsNumber(cursor.getString(13));
					channel.setAdvertising(new Boolean(cursor.getString(14)));
					channel.setStatusAuth(cursor.getInt(15));
					channel.setEventPremium(new Boolean(cursor.getString(16)));
					channel.setEventPublic(new Boolean(cursor.getString(17)));
					// Indices follow this query's projection, where eventShowed sits at 18 and
					// legalEntityInfo at 19; getChannels and getChannel use other projections, so
					// the positions differ there.
					channel.setLegalEntityInfo(cursor.getString(19));
					channel.setAccessCode(cursor.getString(20));
					channel.setCheckAccessCode(cursor.getString(21));
					channel.setEventShowed(new Boolean(cursor.getString(18)));
					channel.setShowStartTime(new Boolean(cursor.getString(22)));
					channel.setOrderBy(cursor.getInt(23));
					channel.setIdProfile(cursor.getLong(24));
					channel.setHasHome(new Boolean(cursor.getString(25)));
					channelList.add(channel);
				} while (cursor.moveToNext());
			}
	        
		} catch(Exception e) {
			// Any failure while reading makes the whole call return null, so callers must tell
			// null apart from an empty list.
			return null;
		} finally {
	        if (cursor != null)
	        	cursor.close();
			db.close();
		} 

		
		return channelList;	
	}

	/**
	 * getChannels (Legge i canali di primo livello a seconda della categoria, oppure i canali preferiti)
	 * 
	 * category == 99: canali con categoria > 1
	 * category == 4: canali di ogni categoria, solo preferiti
	 * category == 5: canali di ogni categoria
	 * altrimenti: canali con la categoria indicata
	 * 
	 * @param context
	 * @param category
	 * @return ArrayList<Channel> 
	 */
	public synchronized ArrayList<Channel> getChannels(Context context, int category){
		Cursor cursor = null;
		SQLiteDatabase db = null;
		ArrayList<Channel> channelList = new  ArrayList<Channel>();
		try {
			db = this.getReadeableDb();

			// all is cleared only for category 4, which later keeps just the favourites.
			boolean all = true;
			String operator = "=";
			// Category 99 is rewritten to the condition category > 1 before the 4 and 5 checks
			// run, so it can never fall into them.
			if(category==99){
				operator = ">";
				category = 1;
			}
			// Categories 4 and 5 both become category >= 0, matching every non-negative category;
			// they differ only in the favourite filter applied after reading.
			if(category==4){// solo i preferiti
				all = false;
				operator = ">=";
				category = 0;
			}
			if(category==5){
				all = true;
				operator = ">=";
				category = 0;
			}
			
			 
			
			// The placeholder word is swapped for the operator: with category 99 the selection
			// becomes "category>?" with argument "1", otherwise "category=?" with the given value.
			cursor = db.query(TABLE_CHANNEL, 
					new String[] {KEY_ID_CHANNEL,KEY_NAME,KEY_URL,KEY_PARENT,KEY_GROUP,KEY_OPEN_EVENTS,KEY_FAVORITE,KEY_START_TIME,
					KEY_END_TIME,KEY_DESCRIPTION,KEY_GENRE,KEY_TWITTER,KEY_CATEGORY,KEY_SMS,KEY_ADVERTISING,KEY_STATUS_AUTH,KEY_EVENT_PREMIUM,
					KEY_EVENT_PUBLIC,KEY_OPEN_EVENTS_LAST_ACCESS,
					KEY_EVENT_SHOWED,KEY_LEGAL_ENTITY_INFO,KEY_ACCESS_CODE,KEY_ALLOWED_MSG,KEY_CHECK_ACCESS_CODE,KEY_ORDER_BY,
					KEY_SHOW_NAME,
					KEY_ID_PROFILE
					}, 
					
					KEY_CATEGORY + "operator?".replace("operator", operator), new String[] { String.valueOf(category)}, null, null, KEY_ORDER_BY + " asc", null);
			
			if (cursor.moveToFirst()) {
				do {
					/* Inserisco nella lista solo i canali - non gli eventi su ogni canale*/
					if(cursor.getLong(3)==0){
		
						// Only rows with idParent 0 reach this point; event rows are skipped and
						// feed only the counts computed from getEventsLive.
						Channel channel = new Channel();
						channel.setId(cursor.getLong(0));
						channel.setName(cursor.getString(1));
						channel.setImgUrl(cursor.getString(2));
						channel.setIdParent(cursor.getLong(3));
						channel.setIdPrivateGroup(cursor.getLong(4));
						// The stored countOpenEvents column is ignored here; the count is
						// recomputed from the events still live at this instant.
						ArrayList<Channel> events = this.getEventsLive(new Date().getTime(),cursor.getLong(0));
						/*recupero il numero di eventi aperti per ogni canale*/
						channel.setCountOpenEvents(events.size());
						// Indices follow this projection, where countOpenEventsLastAccess occupies
						// 18, so eventShowed is read from 19.
						channel.setIsFavorite(new Boolean(cursor.getString(6)));
						channel.setStartTime(cursor.getLong(7));
						channel.setEndTime(cursor.getLong(8));
						channel.setDescription(cursor.getString(9));
						channel.setGenre(cursor.getInt(10));
						channel.setTwitter(cursor.getString(11));
						channel.setCategory(cursor.getInt(12));
						channel.setSmsNumber(cursor.getString(13));
						channel.setAdvertising(new Boolean(cursor.getString(14)));
						channel.setStatusAuth(cursor.getInt(15));
						channel.setEventPremium(new Boolean(cursor.getString(16)));
						channel.setEventPublic(new Boolean(cursor.getString(17)));
						// Overwrites the stored value with the number of live events whose
						// eventShowed flag is true; three live events with two flagged give 2.
						channel.setCountOpenEventsLastAccess(checkShowed(events));
						channel.setEventShowed(new Boolean(cursor.getString(19)));
						channel.setLegalEntityInfo(cursor.getString(20));
						channel.setAccessCode(cursor.getString(21));
						channel.setAllowedMessage(new Boolean(cursor.getString(22)));
						channel.setCheckAccessCode(cursor.getString(23));
						channel.setOrderBy(cursor.getInt(24));
						// An empty or null showName leaves the Channel's own default untouched
						// instead of forcing false.
						if(cursor.getString(25)!=null && !cursor.getString(25).equalsIgnoreCase("")){
							channel.setShowName(new Boolean(cursor.getString(25)));
						}
						
						channel.setIdProfile(cursor.getLong(26));
						
						// With all true every top-level row passes; with all false only rows whose
						// favourite flag reads true are kept.
						if(all || (!all && channel.getIsFavorite())){
							channelList.add(channel);
							/*elimina i channel con endtime < oggi*/
							if(channel.getEndTime()<new Date().getTime()){
								// An ended channel is first added and then deleted from the
								// database and the file cache and taken out of the list again, so
								// the result holds only channels still running.
								this.deleteChannel(context, channel);
								channelList.remove(channel);
							}
							
						}
						
					}
				} while (cursor.moveToNext());
			}
		} catch(Exception e) {
			return null;
		} finally {
	        if (cursor != null)
	        	cursor.close();
			db.close();
		} 
		
		return channelList;
	}
	
	/**
	 * checkShowed (Recupero il numero di eventi aperti dal canale restituito)
	 * 
	 * @param events
	 * @return int
	 */
	private int checkShowed(ArrayList<Channel> events){
		// Counts the events whose eventShowed flag is set; an empty list gives 0.
		int counter = 0;
		for(Channel c : events){
			if(c.getEventShowed()) counter++;
		}
		return counter;
	}

	/**
	 * getChannel (recupera il canale per id)
	 * 
	 * @param id
	 * @return Channel canale
	 */
	public synchronized Channel getChannel(Long id){
		Cursor cursor = null;
		Channel channel;
		try {
			SQLiteDatabase db = this.getReadeableDb();
		
			// Reads every column of the table, so this is the only reader that fills the social,
			// SMS, gallery and evaluation fields.
			cursor = db.query(TABLE_CHANNEL, new String[] {KEY_ID_CHANNEL,KEY_NAME,KEY_URL,KEY_PARENT,KEY_GROUP,KEY_OPEN_EVENTS,
					KEY_FAVORITE,KEY_START_TIME,KEY_END_TIME,KEY_DESCRIPTION,KEY_GENRE,KEY_TWITTER,KEY_CATEGORY,KEY_SMS,
					KEY_ADVERTISING,KEY_STATUS_AUTH,KEY_EVENT_PREMIUM,KEY_EVENT_PUBLIC,KEY_OPEN_EVENTS_LAST_ACCESS,
					KEY_EVENT_SHOWED,KEY_LEGAL_ENTITY_INFO,KEY_ACCESS_CODE,KEY_ALLOWED_MSG,KEY_CHECK_ACCESS_CODE,KEY_ORDER_BY,
					KEY_EVENT_EVAL_FORM,KEY_FACEBOOK_URL,KEY_SHOW_NAME,KEY_ID_PROFILE,KEY_HAS_HOME,KEY_SMS_URL_S,KEY_SMS_URL_T,KEY_SMS_TEMPLATE,
					KEY_GALLERY_URL
					}, 
					KEY_ID_CHANNEL + "=?",new String[] { String.valueOf(id)}, null, null, null, null);
		
		    // The result of moveToFirst is ignored; when no row has this id the first getLong
		    // throws and the catch returns null.
		    if (cursor != null)
		        cursor.moveToFirst();
		
	        // A null database from getReadeableDb also fails inside this try and ends in the same
	        // null return.
	        channel = new Channel();
	        channel.setId(cursor.getLong(0));
	        channel.setName(cursor.getString(1));
	        channel.setImgUrl(cursor.getString(2));
	        channel.setIdParent(cursor.getLong(3));
	        channel.setIdPrivateGroup(cursor.getLong(4));
	        channel.setCountOpenEvents(cursor.getInt(5));
	        channel.setIsFavorite(new Boolean(cursor.getString(6)));
	        channel.setStartTime(cursor.getLong(7));
	        channel.setEndTime(cursor.getLong(8));
	        channel.setDescription(cursor.getString(9));
	        channel.setGenre(cursor.getInt(10));
	        channel.setTwitter(cursor.getString(11));
	        channel.setCategory(cursor.getInt(12));
	        channel.setSmsNumber(cursor.getString(13));
	        channel.setAdvertising(new Boolean(cursor.getString(14)));
	        channel.setStatusAuth(cursor.getInt(15));
	        channel.setEventPremium(new Boolean(cursor.getString(16)));
	        channel.setEventPublic(new Boolean(cursor.getString(17)));
	        // Unlike getChannels, the stored open-event counters are returned as saved rather than
	        // recomputed.
	        channel.setCountOpenEventsLastAccess(cursor.getInt(18));
	        channel.setEventShowed(new Boolean(cursor.getString(19)));
	        channel.setLegalEntityInfo(cursor.getString(20));
	        channel.setAccessCode(cursor.getString(21));
	        channel.setAllowedMessage(new Boolean(cursor.getString(22)));
	        channel.setCheckAccessCode(cursor.getString(23));
	        channel.setOrderBy(cursor.getInt(24));
	        channel.setEventEvalForm(new Boolean(cursor.getString(25)));
	        channel.setFacebookURL(cursor.getString(26));
	        // Same rule as in getChannels: a blank showName leaves the Channel default in place.
	        if(cursor.getString(27)!=null && !cursor.getString(27).equalsIgnoreCase("")){
	        	channel.setShowName(new Boolean(cursor.getString(27)));
	        }
	        channel.setIdProfile(cursor.getLong(28));
	        channel.setHasHome(new Boolean(cursor.getString(29)));
	        channel.setSmsUrlSmartphone(cursor.getString(30));
	        channel.setSmsUrlTablet(cursor.getString(31));
	        channel.setSmsTemplate(cursor.getString(32));
		    channel.setGalleryUrl(cursor.getString(33));
		} catch(Exception e) {
			return null;
		} finally {
	        if (cursor != null)
	        	cursor.close();
		} 
		
        
		return channel;
	}

	/**
	 * updateChannel (aggiorna i canali)
	 * 
	 * @param channel
	 * @return int
	 */
	public synchronized int updateChannel(Channel channel) {

	    // Writes only a subset of the columns; allowedMessage, eventEvalForm, facebookURL,
	    // showName, the SMS URLs, smsTemplate and galleryUrl keep whatever the row already holds.
	    SQLiteDatabase db = this.getWritableDatabase();
	 
	    ContentValues values = new ContentValues();
	    values.put(KEY_NAME, channel.getName());
	    values.put(KEY_URL, channel.getImgUrl());
	    values.put(KEY_PARENT, channel.getIdParent());
	    values.put(KEY_GROUP, channel.getIdPrivateGroup());
	    values.put(KEY_OPEN_EVENTS, channel.getCountOpenEvents());
	    // The boolean getters are turned into text with toString, so every boolean field of the
	    // Channel must be non-null before this call.
	    values.put(KEY_FAVORITE, channel.getIsFavorite().toString());
	    values.put(KEY_START_TIME, channel.getStartTime());
	    values.put(KEY_END_TIME, channel.getEndTime());
	    values.put(KEY_DESCRIPTION, channel.getDescription());
	    values.put(KEY_GENRE, channel.getGenre());
	    values.put(KEY_TWITTER, channel.getTwitter());
	    values.put(KEY_CATEGORY, channel.getCategory());
	    values.put(KEY_SMS, channel.getSmsNumber());
	    values.put(KEY_ADVERTISING, channel.getAdvertising().toString());
	    values.put(KEY_STATUS_AUTH, channel.getStatusAuth());
	    values.put(KEY_EVENT_PREMIUM, channel.getEventPremium().toString());
	    values.put(KEY_EVENT_PUBLIC, channel.getEventPublic().toString());
	    values.put(KEY_EVENT_SHOWED, channel.getEventShowed().toString());
	    values.put(KEY_OPEN_EVENTS_LAST_ACCESS, channel.getCountOpenEventsLastAccess());
	    values.put(KEY_LEGAL_ENTITY_INFO, channel.getLegalEntityInfo());
	    values.put(KEY_ACCESS_CODE, channel.getAccessCode());
	    values.put(KEY_CHECK_ACCESS_CODE, channel.getCheckAccessCode());
	    values.put(KEY_ORDER_BY, channel.getOrderBy());
	    values.put(KEY_ID_PROFILE, channel.getIdProfile());
	    values.put(KEY_HAS_HOME, channel.getHasHome().toString());
	 
	    // Returns the number of rows changed, 0 when no row has this id; no row is inserted in
	    // that case.
	    return db.update(TABLE_CHANNEL, values, KEY_ID_CHANNEL + " = ?",
	    	new String[] { String.valueOf(channel.getId()) });
	}

	/**
	 * Registra la cancellazione dei canali
	 * 
	 * @param Context context
	 * @param Channel channel
	 */
	public synchronized void deleteChannel(Context context,Channel channel){
		// The logo's cache entry is keyed by the app URL string resource followed by the image
		// name taken from the logo URL; a null or empty logo URL skips the cache step.
		FileCache fileCache = new FileCache(context);
		if(channel.getImgUrl()!=null && !channel.getImgUrl().equalsIgnoreCase("")){
			fileCache.clear(context.getString(R.string.appURL) + channel.getImgName(channel.getImgUrl()));
		}
		
    	// The row is removed by id alone, whether it is a channel or an event.
    	SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CHANNEL, KEY_ID_CHANNEL + " = ?",
                new String[] { String.valueOf(channel.getId()) });	
	}
    
    
    /**
     * deleteNoLive 
     * Elimina gli eventi vecchi dalla corrente data
     * 
     * @return ArrayList<Channel> 
     */
    public synchronized ArrayList<Channel> deleteNoLive(Context context,long rightNow,SharedPreferences settings){
    	// The flag stays set for the whole delete loop and is cleared on the way out, also when
    	// the delete throws.
    	this.isDeleteNoLive = true;
    	// The try exists only so the finally can clear isDeleteNoLive even when a query or delete
    	// throws.
    	try {
        SQLiteDatabase db = getReadeableDb();
        ArrayList<Channel> eventList = new ArrayList<Channel>();

        Channel event;
        /*Query degli eventi prima di quest'attimo*/
        Cursor cursorEvent = db.query(TABLE_CHANNEL, new String[] {KEY_ID_CHANNEL,KEY_URL}, KEY_END_TIME + " <=? ", new String[] {String.valueOf(rightNow)}, null, null, KEY_START_TIME + " asc", null);

        // Picks every row whose endTime is at or before rightNow, channels and events alike,
        // oldest start first, reading just the id and logo URL needed for cleanup.
        if (cursorEvent.moveToFirst()) {
            do{
            	event = new Channel();
            	event.setId(cursorEvent.getLong(0));
            	event.setImgUrl(cursorEvent.getString(1));
            	
            	/*elimina i channel con endtime < oggi*/
            	Log.i("DatabaseHandler", "Old Event "+cursorEvent.getLong(0)+" .I'm strarting to erase it");
            	// Removes the row and its cached logo through the same path getChannels uses for
            	// ended channels.
            	this.deleteChannel(context,event);
            	// Alert entries for this id are cleared from the preferences after the row itself
            	// is gone.
            	removeAlertsInCache(event.getId(),settings);
            	
            	eventList.add(event);
        		
            } while(cursorEvent.moveToNext());
        }
        // The returned list holds partial Channels with only id and logo URL set, one per deleted
        // row.
        if (cursorEvent != null)
        	cursorEvent.close();
        
        db.close();
        return eventList;
    	} finally {
    		// Runs on every exit, normal or exceptional, so execSQL is not left waiting on the
    		// flag.
    		this.isDeleteNoLive = false;
    	}
    }
    
     
    /**
     * removeAlertsInCache 
     * Elimina gli allarmi dalla chache dall'evento eliminato di cui si è ricevuta una notifica
     * 
     * @param eventID
     * @param settings
     */
    private void removeAlertsInCache(long eventID,SharedPreferences settings){
    	// Alerts are kept under consecutive indices starting at 0: for eventID 42 the keys read
    	// are "alert420", "alert421", and so on.
    	int i=0;
    	// Each pass writes null to the alert and alertTitle entries at index i; the loop stops at
    	// the first index whose alert entry reads as null.
    	while(EvletoMGR.getString("alert"+eventID+i, null, settings)!=null){
    		EvletoMGR.storeString("alert"+eventID+i, null, settings);
    		EvletoMGR.storeString("alertTitle"+eventID+i, null, settings);
    		i++;
    	}
    }
    
    /** 
     * Apre una nuova transazione 
     */
    public SQLiteDatabase beginTransaction() {
        // Not synchronized, and it opens through getReadeableDb, which returns null when opening
        // fails.
        SQLiteDatabase smartdoxadb = this.getReadeableDb();
        
        // The transaction stays open on the returned database; the caller has to mark it
        // successful and end it, or its changes are rolled back.
        smartdoxadb.beginTransaction();
        return smartdoxadb;
    }
    
    /**
    *
    * Esegue un istruzione SQL di Insert e/o Update
    *
    * @param String insertOrUpdate
    *
    */
    public synchronized void execSQL(String insertOrUpdate) {
    	// Polls once per second while isDeleteNoLive is set; an interrupt is only printed and the
    	// loop goes on waiting.
    	while(this.isDeleteNoLive){
    		Log.i("","I'm in waiting for isDeleteNoLive...");
			try {
				/*Attendi un altro secondo il proseguio di isDeleteNoLive*/
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
         
    	// Opens the database through getReadeableDb, as every other statement here does.
    	SQLiteDatabase smartdoxadb = this.getReadeableDb();
    	try {
    		// Any SQL error is logged and swallowed, so callers such as onResetChannel cannot tell
    		// whether the statement ran.
    		smartdoxadb.execSQL(insertOrUpdate);
    	} catch (Exception e) {
    		Log.e("execSQL", e.getMessage());
    	}

        // The database is closed after every single statement, so each call reopens it.
        smartdoxadb.close();
    }
        
}
