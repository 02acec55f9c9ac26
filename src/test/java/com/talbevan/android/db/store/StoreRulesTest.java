/*
 * Exercises AccountStore, SurveyStore and ChannelStore against a Robolectric database. The channel
 * and survey JSON is assembled by the helpers and pushed through JacksonParserChannel and
 * JacksonParserSurvey, then the stores' results are reduced to id lists for comparison. The tests
 * pin down several rules: rows are ordered by n, liveness is judged against now, and removing
 * ended channels also removes cached logo files and preference keys.
 */
package com.talbevan.android.db.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.talbevan.android.R;
import com.talbevan.android.db.json.jackson.JacksonParserChannel;
import com.talbevan.android.db.json.jackson.JacksonParserSurvey;
import com.talbevan.android.db.pojo.Account;
import com.talbevan.android.db.pojo.Answer;
import com.talbevan.android.db.pojo.Channel;
import com.talbevan.android.db.pojo.Question;
import com.talbevan.android.db.pojo.Survey;
import com.talbevan.android.utility.imageloader.FileCache;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Store rules the jobs rest on; rows come in through the sync parsers, as at start.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {

	/**
	 * A day in milliseconds; fixtures end a full DAY before or after now, so whether each one is
	 * live or ended is never borderline.
	 */
	private static final long DAY = 86400000L;
	private Context ctx;
	private SharedPreferences sp;
	private long now;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		sp = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// Read once per test so every fixture time and the now handed to getEventsLive and
		// deleteNoLive share one reference point.
		now = new Date().getTime();
	}

	/**
	 * Builds one channel object with startTime always a day back, so only end decides whether it
	 * is running; the string ends in its single closing brace, which the logo test relies on when
	 * it splices in a field.
	 */
	private String channel(long id, long parent, int category, int n, long end) {
		return "{\"idChannel\":" + id + ",\"name\":\"c" + id + "\",\"idParent\":" + parent + ",\"category\":" + category
				+ ",\"n\":" + n + ",\"startTime\":" + (now - DAY) + ",\"endTime\":" + end + "}";
	}

	private void syncChannels(String... channels) {
		// Wraps the channels as a newChannel list with channelSynch 1; the tests query straight
		// afterwards, relying on parseChannel having stored the rows by the time it returns.
		String json = "{\"newChannel\":[" + join(channels) + "],\"channelSynch\":1}";
		new JacksonParserChannel(ctx, sp).parseChannel(new ByteArrayInputStream(json.getBytes()));
	}

	private static String join(String[] parts) {
		StringBuilder sb = new StringBuilder();
		// The comma goes before a part only once the builder holds text, so there is no leading or
		// trailing separator, and no parts give an empty list body.
		for (String p : parts) sb.append(sb.length() == 0 ? "" : ",").append(p);
		return sb.toString();
	}

	/**
	 * Reduces rows of any of the four pojo types to their ids in list order, Answer through
	 * getIdAnswer; any other element falls through to the Answer cast and throws
	 * ClassCastException.
	 */
	private static ArrayList<Long> ids(ArrayList<?> list) {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (Object o : list)
			ids.add(o instanceof Channel ? ((Channel) o).getId() : o instanceof Survey ? ((Survey) o).getId()
					: o instanceof Question ? ((Question) o).getId() : ((Answer) o).getIdAnswer());
		return ids;
	}

	/**
	 * Boxes the expected ids so assertEquals compares them with ids() by List equality, element by
	 * element and in order.
	 */
	private static ArrayList<Long> list(long... values) {
		ArrayList<Long> l = new ArrayList<Long>();
		for (long v : values) l.add(v);
		return l;
	}

	@Test
	public void accountRowZeroIsThisDevicesUser() {
		AccountStore store = new AccountStore(ctx);
		// Before any addProfile there is no row zero, so the lookup gives null.
		assertNull(store.getProfile(0L));

		// The constructor argument is what getRegistrationType reports back after the round trip.
		Account user = new Account(1);
		user.setName("Ada");
		user.setEmail("ada@example.org");
		user.setStatusAuth(1);
		user.setPrivacyAccept(true);
		store.addProfile(user);
		Account read = store.getProfile(0L);
		assertEquals("Ada", read.getName());
		assertEquals(1, read.getRegistrationType());
		assertTrue(read.getPrivacyAccept());

		// Changes the copy read back and writes it through updateProfile, which must report
		// exactly one row changed.
		read.setStatusAuth(3);
		assertEquals(1, store.updateProfile(read));
		assertEquals(3, store.getProfile(0L).getStatusAuth());
		// a second add (as AccountEvleto does after setAccount stored the row) replaces it
		user.setName("Bea");
		store.addProfile(user);
		assertEquals("Bea", store.getProfile(0L).getName());
		store.close();
	}

	@Test
	public void surveysAndQuestionsComeInOrderWithoutLiking() {
		// Channel 10 is a live child of top-level channel 1; all the surveys below hang off 10.
		syncChannels(channel(1, 0, 0, 0, now + DAY), channel(10, 1, 0, 0, now + DAY));
		String json = "{\"newSurvey\":["
				+ "{\"idSurvey\":100,\"idChannel\":10,\"n\":2,\"endTime\":" + (now + DAY) + "},"
				+ "{\"idSurvey\":101,\"idChannel\":10,\"n\":1,\"endTime\":" + (now - DAY) + "},"
				+ "{\"idSurvey\":102,\"idChannel\":10,\"n\":0,\"endTime\":" + (now + DAY) + "}],"
				+ "\"newQuestion\":["
				+ "{\"idQuestion\":201,\"idSurvey\":100,\"n\":2,\"answerType\":\"singleSelect\"},"
				+ "{\"idQuestion\":200,\"idSurvey\":100,\"n\":1,\"answerType\":\"score\"},"
				+ "{\"idQuestion\":210,\"idSurvey\":102,\"n\":0,\"answerType\":\"liking\"}],"
				+ "\"newAnswer\":["
				+ "{\"idAnswer\":300,\"idQuestion\":200,\"answer\":\"b\",\"n\":1},"
				+ "{\"idAnswer\":301,\"idQuestion\":200,\"answer\":\"a\",\"n\":0}],"
				+ "\"surveySynch\":1}";
		new JacksonParserSurvey(ctx, true, sp).parseSurvey(new ByteArrayInputStream(json.getBytes()));

		SurveyStore store = new SurveyStore(ctx);
		// Survey 102, whose only question is the liking question 210, is not listed; the others
		// come by n ascending, 101 (n 1) before 100 (n 2), even though 101 has ended.
		assertEquals(list(101, 100), ids(store.getSurveys(10, false)));
		// With true, only unexpired surveys remain, so ended 101 drops out.
		assertEquals(list(100), ids(store.getSurveys(10, true)));
		// Questions follow n, not input order: 200 (n 1) comes before 201 (n 2), although 201 was
		// sent first.
		assertEquals(list(200, 201), ids(store.getQuestions(100)));
		// The liking question is kept out of getQuestions and is reached instead through
		// getLikingQuestionForEvent, keyed by the channel.
		assertTrue(store.getQuestions(102).isEmpty());
		assertEquals(210, store.getLikingQuestionForEvent(10).getId());
		// Answers also follow n: 301 (n 0) before 300 (n 1), the reverse of id order.
		assertEquals(list(301, 300), ids(store.getAnswers(200)));
		store.close();
	}

	@Test
	public void channelsGridShowsLiveTopLevelChannelsAndDropsEndedOnes() throws Exception {
		// Places an empty file where FileCache keeps the image for appURL plus /logo3.png, the
		// full address of channel 3's relative logoURL, so its disappearance shows the cached logo
		// went with the channel.
		java.io.File logo = new FileCache(ctx).getFile(ctx.getString(R.string.appURL) + "/logo3.png");
		// The non-short-circuit | runs createNewFile even when mkdirs succeeds; the assert passes
		// as long as either call made something new.
		assertTrue(logo.getParentFile().mkdirs() | logo.createNewFile());
		syncChannels(channel(1, 0, 0, 1, now + DAY), channel(2, 0, 2, 0, now + DAY),
				channel(3, 0, 0, 0, now - DAY).replace("}", ",\"logoURL\":\"logo3.png\"}"),
				channel(10, 1, 0, 2, now + DAY), channel(11, 1, 0, 1, now + DAY), channel(12, 1, 0, 0, now - DAY));
		ChannelStore store = new ChannelStore(ctx);

		ArrayList<Channel> grid = store.getChannels(ctx, 0);
		// Argument 0 yields only channel 1; channel 2, of category 2, appears under 99 instead,
		// and ended channel 3 appears under neither.
		assertEquals(list(1), ids(grid));
		// Counts channel 1's live children, 10 and 11; ended 12 is not counted.
		assertEquals(2, grid.get(0).getCountOpenEvents());
		// By this point channel 3 is gone from the store, and its cached logo file with it.
		assertNull(store.getChannel(3L));
		assertTrue(!logo.exists());
		assertEquals(list(2), ids(store.getChannels(ctx, 99)));
		// Live children of channel 1 come by n ascending: 11 (n 1) then 10 (n 2).
		assertEquals(list(11, 10), ids(store.getEventsLive(now, 1)));

		// commit writes the key before deleteNoLive reads the same preferences; the key must
		// vanish together with ended channel 12, while live channel 10 stays.
		sp.edit().putString("alert120", "a").commit();
		store.deleteNoLive(ctx, now, sp);
		assertNull(store.getChannel(12L));
		assertNotNull(store.getChannel(10L));
		assertNull(sp.getString("alert120", null));
		store.close();
	}
}
