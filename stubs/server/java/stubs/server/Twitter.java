package stubs.server;

import static stubs.server.Json.list;
import static stubs.server.Json.map;
import static stubs.server.Json.num;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Twitter's REST API 1.1 and OAuth as twitter4j 3.0.6 calls them, under /twitter/. Tweets come
 * from the data file plus those posted, newest first; retweets, favourites and follows are kept
 * as "userId>id" pairs. OAuth signatures are not checked: authorize signs in the data's
 * twitterSignIn user, and access tokens are "userId-secret", so the caller is known from them.
 */
final class Twitter {

	private static final long BASE = 500000000000000000L;
	private final List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> tweets = new ArrayList<Map<String, Object>>();
	private final Set<String> follows = new HashSet<String>(), favs = new HashSet<String>(), rts = new HashSet<String>();
	private final Map<String, String> callbacks = new HashMap<String, String>();
	private final String signIn;

	Twitter(Map<String, Object> data) {
		for (Object u : list(data.get("twitterUser"))) users.add(map(u));
		for (Object t : list(data.get("tweet"))) {
			map(t).put("id", BASE + tweets.size());
			tweets.add(map(t));
		}
		for (Object f : list(data.get("follow"))) follows.add(num(find(list(f).get(0)).get("id")) + ">" + num(find(list(f).get(1)).get("id")));
		signIn = (String) data.get("twitterSignIn");
	}

	// Returns {status, content type, body, location}.
	Object[] handle(String path, Map<String, String> p, String auth) {
		Map<String, String> oauth = new HashMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth == null ? "" : auth);
		while (m.find()) oauth.put(m.group(1), decode(m.group(2)));
		String token = oauth.get("oauth_token");
		Map<String, Object> me = token == null ? null : find(token.split("-")[0]);
		if (path.equals("oauth/request_token")) {
			String t = "rq" + Math.abs(new Date().getTime() ^ callbacks.size());
			callbacks.put(t, p.containsKey("oauth_callback") ? p.get("oauth_callback") : oauth.get("oauth_callback"));
			return text("oauth_token=" + t + "&oauth_token_secret=s" + t + "&oauth_callback_confirmed=true");
		}
		if (path.equals("oauth/authorize") || path.equals("oauth/authenticate")) {
			String t = p.get("oauth_token"), cb = callbacks.get(t);
			if (cb == null || cb.equals("oob")) return new Object[] { 200, "text/html", "<html><body>PIN v" + t + "</body></html>", null };
			return new Object[] { 302, "text/html", "", cb + (cb.contains("?") ? "&" : "?") + "oauth_token=" + t + "&oauth_verifier=v" + t };
		}
		if (path.equals("oauth/access_token")) {
			if (!callbacks.containsKey(token)) return error(401, 32, "Invalid request token.");
			Map<String, Object> u = find(signIn);
			return text("oauth_token=" + u.get("id") + "-" + token + "&oauth_token_secret=s" + token + "&user_id=" + u.get("id")
					+ "&screen_name=" + u.get("screen_name"));
		}
		long viewer = me == null ? 0 : num(me.get("id"));
		if (path.equals("1.1/search/tweets.json")) return search(p, viewer);
		if (path.equals("1.1/users/show.json")) {
			Map<String, Object> u = find(p.containsKey("user_id") ? p.get("user_id") : p.get("screen_name"));
			return u == null ? error(404, 50, "User not found.") : json(user(u));
		}
		if (path.equals("1.1/friendships/show.json")) {
			Map<String, Object> s = find(p.containsKey("source_id") ? p.get("source_id") : p.get("source_screen_name"));
			Map<String, Object> t = find(p.containsKey("target_id") ? p.get("target_id") : p.get("target_screen_name"));
			if (s == null || t == null) return error(404, 50, "User not found.");
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("source", side(s, t));
			r.put("target", side(t, s));
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			o.put("relationship", r);
			return json(o);
		}
		if (me == null) return error(401, 32, "Could not authenticate you.");
		if (path.equals("1.1/account/verify_credentials.json")) return json(user(me));
		if (path.equals("1.1/friendships/create.json") || path.equals("1.1/friendships/destroy.json")) {
			Map<String, Object> u = find(p.containsKey("user_id") ? p.get("user_id") : p.get("screen_name"));
			if (u == null) return error(404, 34, "Sorry, that page does not exist.");
			if (path.contains("create")) follows.add(viewer + ">" + u.get("id"));
			else follows.remove(viewer + ">" + u.get("id"));
			return json(user(u));
		}
		if (path.equals("1.1/statuses/update.json")) {
			Map<String, Object> t = post(me, p.get("status"), null);
			t.put("reply", p.get("in_reply_to_status_id"));
			return json(status(t, viewer));
		}
		m = Pattern.compile("1\\.1/(statuses/retweet/(\\d+)|favorites/create)\\.json").matcher(path);
		if (m.matches()) {
			Map<String, Object> t = tweet(num(m.group(2) != null ? m.group(2) : p.get("id")));
			if (t == null) return error(404, 144, "No status found with that ID.");
			boolean fav = m.group(2) == null;
			if (!(fav ? favs : rts).add(viewer + ">" + t.get("id")))
				return error(403, fav ? 139 : 327, "You have already " + (fav ? "favorited" : "retweeted") + " this status.");
			if (fav) return json(status(t, viewer));
			return json(status(post(me, "RT @" + find(t.get("user")).get("screen_name") + ": " + t.get("text"), t.get("id")), viewer));
		}
		return error(404, 34, "Sorry, that page does not exist.");
	}

	// Terms joined by OR: @name (from or mentioning), from:name, #tag or a word; since_id and
	// max_id (inclusive) page by id, newest first.
	private Object[] search(Map<String, String> p, long viewer) {
		String q = p.get("q") == null ? "" : p.get("q");
		List<String> terms = new ArrayList<String>();
		for (String t : q.split("\\s+"))
			if (!t.isEmpty() && !t.equals("OR")) terms.add((t.length() > 2 && t.endsWith("OR") ? t.substring(0, t.length() - 2) : t).toLowerCase(Locale.US));
		int count = p.containsKey("count") ? (int) num(p.get("count")) : 15;
		long since = num(p.get("since_id")), max = p.containsKey("max_id") ? num(p.get("max_id")) : Long.MAX_VALUE;
		List<Object> found = new ArrayList<Object>();
		for (int k = tweets.size() - 1; k >= 0 && found.size() < count; k--) {
			Map<String, Object> t = tweets.get(k);
			long id = num(t.get("id"));
			String text = t.get("text").toString().toLowerCase(Locale.US), from = t.get("user").toString().toLowerCase(Locale.US);
			boolean hit = terms.isEmpty();
			for (String term : terms) {
				String name = term.replaceFirst("^@?from:", "");
				if (!name.equals(term)) hit |= from.equals(name);
				else if (term.startsWith("@")) hit |= from.equals(term.substring(1)) || text.contains(term);
				else hit |= text.contains(term);
			}
			if (hit && id > since && id <= max) found.add(status(t, viewer));
		}
		Map<String, Object> meta = new LinkedHashMap<String, Object>();
		long top = found.isEmpty() ? since : num(map(found.get(0)).get("id"));
		meta.put("completed_in", 0.001);
		meta.put("max_id", top);
		meta.put("max_id_str", "" + top);
		meta.put("query", q);
		meta.put("refresh_url", "?since_id=" + top + "&q=" + q.replace(" ", "%20"));
		meta.put("count", count);
		meta.put("since_id", since);
		meta.put("since_id_str", "" + since);
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("statuses", found);
		o.put("search_metadata", meta);
		return json(o);
	}

	private Map<String, Object> post(Map<String, Object> me, Object text, Object retweetOf) {
		Map<String, Object> t = new LinkedHashMap<String, Object>();
		t.put("id", BASE + tweets.size());
		t.put("user", me.get("screen_name"));
		t.put("text", text == null ? "" : text);
		t.put("at", new Date().getTime());
		t.put("rt", retweetOf);
		tweets.add(t);
		return t;
	}

	private Map<String, Object> status(Map<String, Object> t, long viewer) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		long id = num(t.get("id"));
		o.put("id", id);
		o.put("id_str", "" + id);
		o.put("created_at", date(num(t.get("at"))));
		o.put("text", t.get("text"));
		o.put("source", "web");
		o.put("truncated", false);
		o.put("retweet_count", count(rts, ">" + id));
		o.put("favorite_count", count(favs, ">" + id));
		o.put("favorited", favs.contains(viewer + ">" + id));
		o.put("retweeted", rts.contains(viewer + ">" + id));
		o.put("lang", "en");
		o.put("user", user(find(t.get("user"))));
		Map<String, Object> e = new LinkedHashMap<String, Object>();
		for (String k : new String[] { "hashtags", "symbols", "urls", "user_mentions" }) e.put(k, new ArrayList<Object>());
		o.put("entities", e);
		if (t.get("rt") != null) o.put("retweeted_status", status(tweet(num(t.get("rt"))), viewer));
		if (t.get("reply") != null) o.put("in_reply_to_status_id", num(t.get("reply")));
		return o;
	}

	private Map<String, Object> user(Map<String, Object> u) {
		Map<String, Object> o = new LinkedHashMap<String, Object>(u);
		long id = num(u.get("id"));
		int n = 0;
		for (Map<String, Object> t : tweets) if (t.get("user").equals(u.get("screen_name"))) n++;
		o.put("id_str", "" + id);
		o.put("profile_image_url", "http://127.0.0.1:" + StubServer.PORT + "/img/tw_" + u.get("screen_name") + "_normal.png");
		o.put("profile_image_url_https", o.get("profile_image_url"));
		o.put("created_at", date(1262304000000L));
		o.put("followers_count", count(follows, ">" + id));
		o.put("friends_count", count(follows, id + ">"));
		o.put("statuses_count", n);
		o.put("protected", false);
		o.put("lang", "en");
		return o;
	}

	private Map<String, Object> side(Map<String, Object> a, Map<String, Object> b) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("id", a.get("id"));
		o.put("id_str", "" + a.get("id"));
		o.put("screen_name", a.get("screen_name"));
		o.put("following", follows.contains(a.get("id") + ">" + b.get("id")));
		o.put("followed_by", follows.contains(b.get("id") + ">" + a.get("id")));
		o.put("can_dm", false);
		o.put("blocking", false);
		o.put("notifications_enabled", false);
		o.put("want_retweets", true);
		return o;
	}

	// A user by id or by screen name, with or without "@".
	private Map<String, Object> find(Object key) {
		String k = key == null ? "" : key.toString().replaceFirst("^@", "");
		for (Map<String, Object> u : users)
			if (k.equalsIgnoreCase(String.valueOf(u.get("screen_name"))) || k.equals(String.valueOf(u.get("id")))) return u;
		return null;
	}

	private Map<String, Object> tweet(long id) {
		int k = (int) (id - BASE);
		return k >= 0 && k < tweets.size() ? tweets.get(k) : null;
	}

	private static int count(Set<String> s, String part) {
		int n = 0;
		for (String e : s) if (part.startsWith(">") ? e.endsWith(part) : e.startsWith(part)) n++;
		return n;
	}

	private static String date(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(ms));
	}

	private static String decode(String s) {
		try {
			return java.net.URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static Object[] text(String body) {
		return new Object[] { 200, "text/plain; charset=UTF-8", body, null };
	}

	private static Object[] json(Object o) {
		return new Object[] { 200, "application/json; charset=UTF-8", Json.write(o), null };
	}

	private static Object[] error(int code, int twitterCode, String message) {
		return new Object[] { code, "application/json; charset=UTF-8",
				"{\"errors\":[{\"message\":\"" + message + "\",\"code\":" + twitterCode + "}]}", null };
	}
}
