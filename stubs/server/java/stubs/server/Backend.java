/*
 * Serves each action name passed to call from in-memory maps, replying with a map whose
 * actionResult is 0 on success or a refusal code, and null for an unknown name. Sync methods use
 * delta to send only rows whose stamp, or the device's channel status, passed the caller's synch
 * value, then return the current counter as the new synch point. Admin put and delete restamp rows
 * so the next sync carries them. Per-device state such as votes, nicknames, profile values, card
 * balances and presences is keyed by idDevice, joined to an id by a bar.
 */
package stubs.server;

import static stubs.server.Json.list;
import static stubs.server.Json.map;
import static stubs.server.Json.num;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's backend services (/action) over the state loaded from the data file. Rows of the
 * synced tables carry _c (counter when created) and _v (counter when last changed); a private
 * channel request shows statusAuth 1 at the device's next channel sync and 3 (granted) at the one
 * after; an account becomes active (3) when the app first asks for its status.
 */
final class Backend {

	private final Map<String, Object> data;
	private final Map<String, List<Map<String, Object>>> rows = new HashMap<String, List<Map<String, Object>>>();
	private final Map<String, List<Map<String, Object>>> gone = new HashMap<String, List<Map<String, Object>>>();
	private int counter;
	private final Map<String, Map<String, Object>> accounts = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, long[]> channelStatus = new HashMap<String, long[]>();
	private final List<long[]> ballots = new ArrayList<long[]>();
	private final List<String> ballotDevices = new ArrayList<String>();
	private final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
	private final Map<String, String> nicknames = new HashMap<String, String>();
	private final Map<String, Object> profileValues = new HashMap<String, Object>();
	private final Map<String, long[]> evalForms = new HashMap<String, long[]>();
	private final Map<String, long[]> cards = new HashMap<String, long[]>();
	private final Set<String> presences = new HashSet<String>();
	private final Map<String, Object> kept = new LinkedHashMap<String, Object>();

	Backend(Map<String, Object> data, int lastCounter) {
		this.data = data;
		counter = Math.max((int) (new Date().getTime() / 1000 - 1700000000L), lastCounter + 1);
		for (String t : new String[] { "channel", "survey", "question", "answer" }) {
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			for (Object r : list(data.get(t))) {
				map(r).put("_c", counter);
				map(r).put("_v", counter);
				l.add(map(r));
			}
			rows.put(t, l);
			gone.put(t, new ArrayList<Map<String, Object>>());
		}
		for (Object m : list(data.get("message"))) messages.add(map(m));
		for (String k : new String[] { "pushTokens", "analytics", "giftRequests", "questionMessages" })
			kept.put(k, k.equals("pushTokens") ? new LinkedHashMap<String, Object>() : new ArrayList<Object>());
		kept.put("accounts", accounts);
	}

	int counter() {
		return counter;
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> call(String method, String json) {
		Map<String, Object> q = map(Json.parse(json));
		String dev = q.get("idDevice") == null ? "" : q.get("idDevice").toString();
		long now = new Date().getTime();
		Map<String, Object> r = reply(0);
		if ("getChannels".equals(method)) {
			List<long[]> seen = new ArrayList<long[]>();
			delta("channel", num(q.get("channelSynch")), r, dev, seen);
			r.put("channelSynch", counter);
			for (long[] s : seen) { s[0] = 3; s[1] = ++counter; }
		} else if ("getSurveys".equals(method)) {
			for (String t : new String[] { "survey", "question", "answer" }) delta(t, num(q.get("surveySynch")), r, null, null);
			r.put("surveySynch", counter);
		} else if ("getProfiles".equals(method)) {
			r.put("completeProfiles", complete(dev));
		} else if ("getAppConfig".equals(method)) {
			r.putAll(map(data.get("appConfig")));
		} else if ("channelPremiumReq".equals(method) || "unsubscribeChannel".equals(method)) {
			long id = num(q.get("idChannel"));
			long[] s = channelStatus.get(dev + "|" + id);
			if (find("channel", id) == null) return reply(2);
			if (method.equals("channelPremiumReq") && s != null && s[0] != 0) return reply(1);
			channelStatus.put(dev + "|" + id, new long[] { method.equals("channelPremiumReq") ? 1 : 0, ++counter });
		} else if ("letVote".equals(method)) {
			return vote(dev, q, now);
		} else if ("getResult".equals(method)) {
			Map<String, Object> qu = find("question", num(q.get("idQuestion")));
			Map<String, Object> su = qu == null ? null : find("survey", num(qu.get("idSurvey")));
			// 3: results not public; 4: shown only once the survey has closed
			if (su != null && !Boolean.TRUE.equals(su.get("showAudienceResult"))) return reply(3);
			if (su != null && !Boolean.TRUE.equals(su.get("showPartialResult")) && num(su.get("endTime")) > now) return reply(4);
			List<Object> res = new ArrayList<Object>();
			for (Map<String, Object> a : rows.get("answer")) {
				if (num(a.get("idQuestion")) != num(q.get("idQuestion"))) continue;
				long n = 0, valued = 0, sum = 0;
				for (long[] b : ballots) {
					if (b[1] != num(a.get("idAnswer"))) continue;
					n++;
					if (b[2] != -9999 && b[3] == 1) { valued++; sum += b[2]; }
				}
				Map<String, Object> o = new LinkedHashMap<String, Object>();
				o.put("idAnswer", a.get("idAnswer"));
				o.put("cntVote", n);
				if (valued > 0) o.put("avgValue", Math.round((double) sum / valued));
				res.add(o);
			}
			r.put("questionResult", res);
		} else if ("setEvalFormInfo".equals(method)) {
			String k = dev + "|" + num(q.get("idSurvey"));
			long[] f = evalForms.containsKey(k) ? evalForms.get(k) : new long[2];
			long at = q.get("eventTime") == null ? now : num(q.get("eventTime"));
			Map<String, Object> s = find("survey", num(q.get("idSurvey")));
			if ("start".equals(q.get("type"))) {
				if (f[1] != 0) return reply(8);
				if (s == null || num(s.get("endTime")) < now) return reply(1);
				if (f[0] == 0) f[0] = at;
			} else f[1] = at;
			evalForms.put(k, f);
		} else if ("sendAnalytics".equals(method)) {
			((List<Object>) kept.get("analytics")).add(q.isEmpty() ? json : q);
		} else if ("secondScreenDataService".equals(method)) {
			r.putAll(map(data.get("secondScreen")));
		} else if ("getFidelityCards".equals(method)) {
			List<Object> l = new ArrayList<Object>();
			for (Object c : list(data.get("card"))) {
				Map<String, Object> o = new LinkedHashMap<String, Object>(map(c));
				long[] st = card(dev, num(o.get("idCard")));
				o.put("status", st[0]);
				o.put("score", st[1]);
				o.remove("regText");
				l.add(o);
			}
			r.put("cards", l);
		} else if ("getGiftList".equals(method)) {
			List<Object> l = new ArrayList<Object>();
			for (Object g : list(data.get("gift"))) if (num(map(g).get("idCard")) == num(q.get("idCard"))) l.add(g);
			r.put("gifts", l);
		} else if ("getCoupons".equals(method)) {
			r.put("coupons", list(data.get("coupon")));
		} else if ("getProfileDef".equals(method)) {
			Map<String, Object> p = findIn("profile", "idProfile", num(q.get("idProfile")));
			if (p != null) r.put("enterMessage", p.get("enterMessage"));
			if (p != null && !complete(dev).contains(num(q.get("idProfile")))) r.put("profile", p.get("profile"));
		} else if ("setProfileValue".equals(method)) {
			if (!accounts.containsKey(dev)) return reply(6);
			for (Object a : list(q.get("profile"))) profileValues.put(dev + "|" + num(map(a).get("idAttribute")), list(map(a).get("values")));
		} else if ("letMessage".equals(method)) {
			if (q.get("idChannel") == null) {
				((List<Object>) kept.get("questionMessages")).add(q);
				return r;
			}
			if (!nicknames.containsKey(dev)) return reply(2);
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			long id = 1;
			for (Map<String, Object> o : messages) id = Math.max(id, num(o.get("idMessage")) + 1);
			m.put("idMessage", id);
			m.put("idChannel", num(q.get("idChannel")));
			m.put("idParent", num(q.get("idParent")));
			m.put("time", now);
			m.put("text", q.get("text"));
			m.put("nickname", nicknames.get(dev));
			m.put("imageProfile", nicknames.get(dev + "|image"));
			m.put("_device", dev);
			messages.add(m);
		} else if ("chatInfo".equals(method)) {
			String nick = (String) q.get("nickname");
			if (nick == null || nick.trim().isEmpty()) return reply(2);
			for (Map.Entry<String, String> e : nicknames.entrySet())
				if (!e.getKey().contains("|") && !e.getKey().equals(dev) && e.getValue().equalsIgnoreCase(nick.trim())) return reply(4);
			for (Map<String, Object> m : messages)
				if (m.get("_device") == null && nick.trim().equalsIgnoreCase((String) m.get("nickname"))) return reply(4);
			nicknames.put(dev, nick.trim());
			nicknames.put(dev + "|image", (String) q.get("imageProfile"));
		} else if ("getMessage".equals(method)) {
			chat(dev, q, r);
		} else if ("getVoteMessage".equals(method)) {
			Map<String, Object> m = findIn(messages, "idMessage", num(q.get("idMessage")));
			if (m == null) return reply(2);
			if (!(m.get("_votes") instanceof Map)) m.put("_votes", new HashMap<String, Long>());
			((Map<String, Long>) m.get("_votes")).put(dev, num(q.get("value")));
		} else if ("getNotice".equals(method)) {
			List<Object> l = new ArrayList<Object>();
			for (Object n : list(data.get("notice")))
				if (num(map(n).get("idChannel")) == num(q.get("idChannel")) && num(map(n).get("releaseTime")) <= now) l.add(n);
			r.put("notice", l);
		} else if ("setAccount".equals(method)) {
			Map<String, Object> a = accounts.get(dev);
			if (a != null) r = reply(1);
			else accounts.put(dev, a = new LinkedHashMap<String, Object>());
			for (String k : new String[] { "name", "surname", "mailAddress", "mobileNum", "registrationType" }) a.put(k, q.get(k));
			a.put("accountStatus", 1L);
		} else if ("getAccountStat".equals(method)) {
			Map<String, Object> a = accounts.get(dev);
			if (a == null) r.put("accountStatus", 0);
			else {
				a.put("accountStatus", 3L);
				r.putAll(a);
			}
		} else if ("setPushToken".equals(method)) {
			((Map<String, Object>) kept.get("pushTokens")).put(dev, q.get("pushToken"));
		} else if ("expiredPushToken".equals(method)) {
			Matcher m = Pattern.compile("\\[\\{(.*)\\}\\]").matcher(json);
			if (m.find()) ((Map<String, Object>) kept.get("pushTokens")).values().remove(m.group(1).trim());
		} else if ("acceptFidelityRegulation".equals(method)) {
			if (findIn("card", "idCard", num(q.get("idCard"))) == null) return reply(1);
			card(dev, num(q.get("idCard")))[0] = 1;
		} else if ("getFidelityRegulation".equals(method)) {
			Map<String, Object> c = findIn("card", "idCard", num(q.get("idCard")));
			if (c == null || c.get("regText") == null) return reply(1);
			r.put("regText", c.get("regText"));
		} else if ("requestGift".equals(method)) {
			Map<String, Object> g = findIn("gift", "idGift", num(q.get("idGift")));
			if (g == null) return reply(1);
			long[] st = card(dev, num(g.get("idCard")));
			if (st[0] != 1) return reply(7);
			if (st[1] < num(g.get("points"))) return reply(3);
			st[1] -= num(g.get("points"));
			((List<Object>) kept.get("giftRequests")).add(q);
		} else if ("getPresence".equals(method)) {
			Map<String, Object> p = null;
			for (Object o : list(data.get("qrCode"))) if (String.valueOf(map(o).get("idQRCode")).equals(q.get("idQRCode"))) p = map(o);
			if (p == null) return reply(1);
			long[] st = card(dev, num(p.get("idCard")));
			if (!presences.add(dev + "|" + p.get("idQRCode"))) return reply(3);
			if (st[0] != 1) {
				presences.remove(dev + "|" + p.get("idQRCode"));
				return reply(5);
			}
			st[1] += num(p.get("points"));
			r.put("pointLoaded", p.get("points"));
			r.put("responseText", p.get("responseText"));
		} else return null;
		return r;
	}

	// Rows created or changed after counter c go out as new or modified; the device's own
	// private-channel status counts as a change of the row.
	private void delta(String t, long c, Map<String, Object> r, String dev, List<long[]> seen) {
		String name = Character.toUpperCase(t.charAt(0)) + t.substring(1), key = key(t);
		List<Object> del = new ArrayList<Object>(), nu = new ArrayList<Object>(), mod = new ArrayList<Object>();
		for (Map<String, Object> o : gone.get(t)) {
			if (num(o.get("_v")) <= c) continue;
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put(key, o.get(key));
			del.add(d);
		}
		for (Map<String, Object> o : rows.get(t)) {
			long[] s = dev == null ? null : channelStatus.get(dev + "|" + num(o.get(key)));
			if (Math.max(num(o.get("_v")), s == null ? 0 : s[1]) <= c) continue;
			Map<String, Object> out = new LinkedHashMap<String, Object>(o);
			if (s != null) out.put("statusAuth", s[0]);
			if (s != null && s[0] == 1) seen.add(s);
			(num(o.get("_c")) > c ? nu : mod).add(out);
		}
		r.put("deleted" + name, del);
		r.put("new" + name, nu);
		r.put("modified" + name, mod);
	}

	private Map<String, Object> vote(String dev, Map<String, Object> q, long now) {
		List<long[]> add = new ArrayList<long[]>();
		Map<String, Object> question = null;
		for (Object b : list(q.get("ballot"))) {
			Long value = map(b).containsKey("value") ? num(map(b).get("value")) : null;
			for (Object id : new HashSet<Object>(list(map(b).get("idAnswer")))) {
				Map<String, Object> a = find("answer", num(id));
				if (a == null) return reply(3);
				question = find("question", num(a.get("idQuestion")));
				add.add(new long[] { num(a.get("idQuestion")), num(id), value == null ? 0 : value, value == null ? 0 : 1 });
			}
		}
		if (question == null) return reply(3);
		Map<String, Object> s = find("survey", num(question.get("idSurvey")));
		if (s != null && num(s.get("startTime")) > now) return reply(3);
		if (s != null && num(s.get("endTime")) < now) return reply(1);
		if (!"liking".equals(question.get("answerType")))
			for (int k = 0; k < ballots.size(); k++)
				if (ballots.get(k)[0] == add.get(0)[0] && ballotDevices.get(k).equals(dev)) return reply(8);
		for (long[] b : add) {
			ballots.add(b);
			ballotDevices.add(dev);
		}
		return reply(0);
	}

	// Top-level messages of the event in the filter's order (0 newest, 1 most voted, 2 best rated,
	// 3 the device's own, 4 with replies); positions are message ids, pages of 10.
	@SuppressWarnings("unchecked")
	private void chat(String dev, Map<String, Object> q, Map<String, Object> r) {
		final int f = (int) num(q.get("filter"));
		boolean replies = q.get("idParent") != null;
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : messages) {
			if (num(m.get("idChannel")) != num(q.get("idChannel")) || num(m.get("idParent")) != num(q.get("idParent"))) continue;
			Map<String, Object> o = new LinkedHashMap<String, Object>(m);
			Map<String, Long> votes = m.get("_votes") instanceof Map ? (Map<String, Long>) m.get("_votes") : new HashMap<String, Long>();
			long sum = 0;
			for (Long v : votes.values()) sum += v;
			o.put("cntVote", votes.size());
			o.put("avgVote", votes.isEmpty() ? 0.0 : Math.round(sum * 10.0 / votes.size()) / 10.0);
			o.put("hasAnswers", findIn(messages, "idParent", num(m.get("idMessage"))) != null);
			if ((f == 3 && !dev.equals(m.get("_device"))) || (f == 4 && !(Boolean) o.get("hasAnswers"))) continue;
			l.add(o);
		}
		if (replies) {
			r.put("chat", l);
			return;
		}
		Collections.sort(l, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				int c = f == 1 ? Long.compare(num(b.get("cntVote")), num(a.get("cntVote")))
						: f == 2 ? Double.compare((Double) b.get("avgVote"), (Double) a.get("avgVote")) : 0;
				return c != 0 ? c : Long.compare(num(b.get("idMessage")), num(a.get("idMessage")));
			}
		});
		int from = 0, to = Math.min(10, l.size());
		if (q.get("beforePos") != null) {
			to = Math.max(0, indexOf(l, num(q.get("beforePos"))));
			from = Math.max(0, to - 10);
		} else if (q.get("afterPos") != null) {
			from = indexOf(l, num(q.get("afterPos"))) + 1;
			from = from == 0 ? l.size() : from;
			to = Math.min(l.size(), from + 10);
		}
		List<Map<String, Object>> page = l.subList(from, to);
		r.put("chat", page);
		if (!page.isEmpty() && q.get("afterPos") == null) r.put("firstPos", page.get(0).get("idMessage"));
		if (!page.isEmpty() && q.get("beforePos") == null) r.put("lastPos", page.get(page.size() - 1).get("idMessage"));
	}

	private int indexOf(List<Map<String, Object>> l, long id) {
		for (int k = 0; k < l.size(); k++) if (num(l.get(k).get("idMessage")) == id) return k;
		return -1;
	}

	// Profiles whose required attributes all hold a value of the device, once it has sent any.
	private List<Object> complete(String dev) {
		List<Object> ids = new ArrayList<Object>();
		for (Object p : list(data.get("profile"))) {
			boolean any = false, all = true;
			for (Object a : list(map(p).get("profile"))) {
				boolean has = profileValues.containsKey(dev + "|" + num(map(a).get("idAttribute")));
				any |= has;
				all &= has || !Boolean.TRUE.equals(map(a).get("required"));
			}
			if (any && all) ids.add(num(map(p).get("idProfile")));
		}
		return ids;
	}

	private long[] card(String dev, long id) {
		long[] st = cards.get(dev + "|" + id);
		Map<String, Object> c = findIn("card", "idCard", id);
		if (st == null) cards.put(dev + "|" + id, st = new long[] { c == null ? 0 : num(c.get("status")), c == null ? 0 : num(c.get("score")) });
		return st;
	}

	Map<String, Object> gallery(String id) {
		List<Object> l = new ArrayList<Object>();
		for (Object o : list(map(data.get("gallery")).get(id))) {
			Map<String, Object> g = new LinkedHashMap<String, Object>(map(o));
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("link_video_android", g.remove("link_video_android"));
			g.put("dettaglio", Json.write(d));
			l.add(g);
		}
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("list", l);
		return r;
	}

	// Test hooks: op=put (table, json: a whole row, new or changed), op=delete (table, id),
	// op=dump (what the app sent: push tokens, analytics, gift requests, question messages, accounts).
	Map<String, Object> admin(Map<String, String> form) {
		String op = form.get("op"), t = form.get("table");
		if ("dump".equals(op)) return kept;
		if (!rows.containsKey(t)) return reply(2);
		Map<String, Object> old = find(t, num("put".equals(op) ? map(Json.parse(form.get("json"))).get(key(t)) : form.get("id")));
		if (old != null) rows.get(t).remove(old);
		if ("put".equals(op)) {
			Map<String, Object> row = map(Json.times(Json.parse(form.get("json")), new Date().getTime()));
			row.put("_v", ++counter);
			row.put("_c", old == null ? counter : old.get("_c"));
			rows.get(t).add(row);
		} else if (old != null) {
			old.put("_v", ++counter);
			gone.get(t).add(old);
		}
		return reply(0);
	}

	private static String key(String t) {
		return "id" + Character.toUpperCase(t.charAt(0)) + t.substring(1);
	}

	private Map<String, Object> find(String t, long id) {
		return findIn(rows.get(t), key(t), id);
	}

	private Map<String, Object> findIn(String t, String key, long id) {
		return findIn(list(data.get(t)), key, id);
	}

	private static Map<String, Object> findIn(List<?> l, String key, long id) {
		for (Object o : l) if (num(map(o).get(key)) == id) return map(o);
		return null;
	}

	private static Map<String, Object> reply(int code) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("actionResult", code);
		return r;
	}
}
