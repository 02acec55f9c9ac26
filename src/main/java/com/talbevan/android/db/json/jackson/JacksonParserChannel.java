/*
 * Streams a channel-sync response with Jackson and applies it to the local channel table.
 * parseChannel scans tokens for the key names deletedChannel, newChannel, modifiedChannel and
 * channelSynch. It hands the parser to deleteChannel or insertOrReplace, which consume the array
 * that follows and return with the parser just past it. The column and values fields are scratch
 * buffers that those two methods share for building SQL text. Storing channelSynch ends parsing,
 * so any data after it in the stream is ignored.
 */
package com.talbevan.android.db.json.jackson;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talbevan.android.db.pojo.Channel;
import com.talbevan.android.db.store.ChannelStore;
import com.talbevan.android.utility.EvletoMGR;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class parse channel and insert it into DB.
 * You must call parseChannel() with the stream of the channel list.
 *
 */
public class JacksonParserChannel {

	private Context context;
	private SharedPreferences settings;
	private String column;
	private String values;

	private static final JsonFactory sJsonFactory = new JsonFactory();

	public JacksonParserChannel(Context context, SharedPreferences settings) {
		this.context = context;
		this.settings = settings;
	}

	public String getName() {
		return "Jackson";
	}

	public void parseChannel(InputStream in)
	{

		try {
			JsonParser jParser = sJsonFactory.createJsonParser(in);

			// Keys are matched on token text, ignoring case; any other token is skipped.
			while (jParser.nextToken() != null) {

				// parse deleted channel array
				if (jParser.getText().equalsIgnoreCase("deletedChannel")) {

					deleteChannel(jParser);

					// parse synch value
				} else if (jParser.getText().equalsIgnoreCase("channelSynch")) {

					jParser.nextToken();
					// The token after the key must be an integer's text, e.g. 42; other text
					// throws NumberFormatException, which the IOException handler does not catch.
					int synChannel = Integer.parseInt(jParser.getText());
					Log.i("JacksonParserChannel", " synchChannel: "
							+ synChannel + " terminated");
					
					// store synChannel
					EvletoMGR.storeInt("channel", synChannel,
							settings);

					// must close parser to stop the code
					jParser.close();
					break;

					// parse new or modified channel array
				} else if (jParser.getText().equalsIgnoreCase("newChannel")
						|| jParser.getText()
								.equalsIgnoreCase("modifiedChannel")) {

					insertOrReplace(jParser, "channel");

				}
			}
			jParser.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only keys that ChannelStore lists become column names, so unknown JSON keys never reach the
	 * SQL text.
	 */
	private boolean thereIsColumnOnDb(String columnsName) {
		// check if the key is a column of channel-db
		return ChannelStore.getAvailableColumns().contains(columnsName);
	}

	// delete all channel in DB that are on the received list
	private void deleteChannel(JsonParser jParser) throws IOException,
			JsonParseException {

		// the string that contain the query
		column = "delete from channel where ";
		values = "";

		jParser.nextToken(); // [ or null
		Channel c;

		ChannelStore dbChannel = new ChannelStore(context);

		// Each element is expected as a one-field object such as {"idChannel":7}. This call reads
		// '{', the next two read the name and the value, and the last one reads '}'. An empty
		// array ends the loop at once.
		while (jParser.nextToken() != JsonToken.END_ARRAY) {

			jParser.nextToken(); // idChannel
			jParser.nextToken(); // id

			// control if channel is stored before deleting
			c = dbChannel.getChannel(Long.parseLong(jParser.getText()));
			if (c != null)
				dbChannel.deleteChannel(context, c);

			Log.i("JacksonParserChannel", column + values);

			jParser.nextToken(); // } or ,
		}

		dbChannel.close();

	}

	// Insert or replace in Channel Db, then refresh each inserted channel
	private void insertOrReplace(JsonParser jParser, String tableName)
			throws IOException, JsonParseException {

		// last channel id found in parsing
		long idLastChannel = 0;

		ChannelStore dbChannel = new ChannelStore(context);

		// All rows of one array go into a single transaction; if execSQL throws,
		// setTransactionSuccessful is skipped and endTransaction rolls every row back.
		SQLiteDatabase db = dbChannel.beginTransaction();

		ArrayList<Long> listNewChannel = new ArrayList<Long>();

		column = "";
		values = "";

		try {

			while (jParser.nextToken() != JsonToken.END_ARRAY) {

				// Only objects in the array start a row; other tokens are passed over.
				if (jParser.getText().equalsIgnoreCase("{")) {

					ArrayList<Object> bindArgs = new ArrayList<Object>();

					// for each channel
					while (jParser.nextToken() != JsonToken.END_OBJECT) {

						// key-value
						String currentName = jParser.getCurrentName();
						JsonToken jt = jParser.nextToken();
						String value = jParser.getText();
						Object arg = value;

						// numbers are bound with their numeric type
						if (jt.isNumeric()) {
							arg = jParser.getNumberValue();
							if (currentName.equalsIgnoreCase("idChannel")) // last channel id found in parsing
								idLastChannel = Long.parseLong(value);
						}

						if (thereIsColumnOnDb(currentName)) {
							// db-query
							column = column + "," + currentName;
							values = values + ",?";
							bindArgs.add(arg);

						}
					} // end for channel

					

					// Needs at least one recognised key; otherwise substring(1) on the empty
					// column string throws.
					column = "insert or replace into " + tableName + " ("
							+ column.substring(1) + ","
							+ "checkAccessCode" + ")";

					// The subquery copies checkAccessCode from the row currently stored under the
					// same idChannel, so a replaced channel keeps it and a new one gets NULL.
					// Example: {"idChannel":5,"name":"A"}, with both keys known, binds [5, "A",
					// 5]. idLastChannel is not reset between objects.
					values = " values (" + values.substring(1)
							+ ",(select checkAccessCode from channel where idChannel = ?))";
					bindArgs.add(idLastChannel);

					Log.i("JacksonParserChannel", column + values);

					db.execSQL(column + values, bindArgs.toArray());

					// initialize for the next insert query
					column = "";
					values = "";
					if (idLastChannel != 0)
						listNewChannel.add(idLastChannel);

				}

			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// activate notification for each channel inserted
		for (Long idInsertedChannel : listNewChannel) {

			Channel c = dbChannel.getChannel(idInsertedChannel);
			EvletoMGR.refreshChannels(c);
		}

		dbChannel.close();

	}

}
