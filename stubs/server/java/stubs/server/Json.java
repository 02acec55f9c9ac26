package stubs.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Lenient JSON reader for the app's hand-built requests (unquoted keys and values, raw quotes
 * inside strings, repeated keys kept as a Multi) and a one-line writer that leaves out keys
 * starting with "_".
 */
final class Json {

	static final class Multi extends ArrayList<Object> {
		private static final long serialVersionUID = 1L;
	}

	private static final Pattern NEXT = Pattern.compile(",\\s*\"?\\w+\"?\\s*:|[}\\]]\\s*([,}\\]]|$)");
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String s) {
		return s == null ? null : new Json(s).value(false);
	}

	private Object value(boolean inObject) {
		ws();
		if (i >= s.length()) return null;
		char c = s.charAt(i);
		if (c == '{') return object();
		if (c == '[') return array();
		if (c == '"') return string();
		return bare(inObject);
	}

	private Map<String, Object> object() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		i++;
		while (true) {
			ws();
			if (i >= s.length()) return m;
			char c = s.charAt(i);
			if (c == '}') { i++; return m; }
			if (c == ',') { i++; continue; }
			String k = c == '"' ? string() : token();
			ws();
			Object v = null;
			if (i < s.length() && s.charAt(i) == ':') { i++; v = value(true); }
			Object old = m.get(k);
			if (m.containsKey(k)) {
				Multi all = old instanceof Multi ? (Multi) old : new Multi();
				if (all.isEmpty()) all.add(old);
				all.add(v);
				v = all;
			}
			m.put(k, v);
		}
	}

	private List<Object> array() {
		List<Object> l = new ArrayList<Object>();
		i++;
		while (true) {
			ws();
			if (i >= s.length()) return l;
			char c = s.charAt(i);
			if (c == ']') { i++; return l; }
			if (c == ',') { i++; continue; }
			l.add(value(false));
		}
	}

	// A quote ends the string only when a separator follows it, so unescaped quotes survive.
	private String string() {
		StringBuilder b = new StringBuilder();
		i++;
		while (i < s.length()) {
			char c = s.charAt(i++);
			if (c == '\\' && i < s.length()) {
				char e = s.charAt(i++);
				if (e == 'n') b.append('\n');
				else if (e == 't') b.append('\t');
				else if (e == 'r') b.append('\r');
				else if (e == 'u' && i + 4 <= s.length()) { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
				else b.append(e);
			} else if (c == '"') {
				int j = i;
				while (j < s.length() && Character.isWhitespace(s.charAt(j))) j++;
				if (j >= s.length() || ",}]:".indexOf(s.charAt(j)) >= 0) return b.toString();
				b.append(c);
			} else b.append(c);
		}
		return b.toString();
	}

	private String token() {
		int start = i;
		while (i < s.length() && ":,}".indexOf(s.charAt(i)) < 0) i++;
		return s.substring(start, i).trim();
	}

	// Unquoted text; in an object it runs on past separators that do not start a next key or
	// close the object, so raw text holding "[", "," or "}" stays whole.
	private Object bare(boolean inObject) {
		int start = i, depth = 0;
		for (; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '[') depth++;
			else if (c == ']' && depth > 0) depth--;
			else if (",}]".indexOf(c) >= 0 && (!inObject || NEXT.matcher(s.substring(i)).lookingAt())) break;
		}
		String t = s.substring(start, i).trim().replace("\\\"", "\"");
		if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
		if (t.equals("null")) return null;
		try {
			return Long.valueOf(t);
		} catch (NumberFormatException e) {
			try {
				return Double.valueOf(t);
			} catch (NumberFormatException e2) {
				return t;
			}
		}
	}

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
	}

	static String write(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	private static void write(StringBuilder b, Object o) {
		if (o instanceof Map) {
			b.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (e.getKey().toString().startsWith("_")) continue;
				if (b.charAt(b.length() - 1) != '{') b.append(',');
				quote(b, e.getKey().toString());
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (o instanceof Collection) {
			b.append('[');
			for (Object v : (Collection<?>) o) {
				if (b.charAt(b.length() - 1) != '[') b.append(',');
				write(b, v);
			}
			b.append(']');
		} else if (o instanceof String) {
			quote(b, (String) o);
		} else {
			b.append(o);
		}
	}

	private static void quote(StringBuilder b, String v) {
		b.append('"');
		for (char c : v.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c == '\n') b.append("\\n");
			else if (c < ' ') b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		b.append('"');
	}

	// Strings "now", "now+N" and "now-N" (minutes) become times in ms, so the data never expires.
	@SuppressWarnings("unchecked")
	static Object times(Object o, long now) {
		if (o instanceof Map) {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) e.setValue(times(e.getValue(), now));
		} else if (o instanceof List) {
			List<Object> l = (List<Object>) o;
			for (int k = 0; k < l.size(); k++) l.set(k, times(l.get(k), now));
		} else if (o instanceof String && ((String) o).matches("now([+-]\\d+)?")) {
			String t = ((String) o).substring(3).replace("+", "");
			return now + (t.isEmpty() ? 0 : Long.parseLong(t) * 60000L);
		}
		return o;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
	}

	// A list, also when the app sent it quoted as a string; a single value gives a one-item list.
	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) {
		if (o instanceof String && ((String) o).trim().startsWith("[")) o = parse((String) o);
		if (o instanceof List) return (List<Object>) o;
		List<Object> l = new ArrayList<Object>();
		if (o != null) l.add(o);
		return l;
	}

	static long num(Object o) {
		if (o instanceof Number) return ((Number) o).longValue();
		try {
			return o == null ? 0 : Long.parseLong(o.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
