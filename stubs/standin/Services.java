// Part of the stand-in server (see StandInServer): the dispatch from a request to the service that
// answers it, and what the services share. Each area's services are in their own class.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Services {
	static class Reply {
		int status = 200;
		String contentType = "text/xml; charset=utf-8";
		String body = "";
		/** Binary content, sent in place of body when set. */
		byte[] bytes;

		Reply(String body) {
			this.body = body;
		}

		Reply(String contentType, String body) {
			this.contentType = contentType;
			this.body = body;
		}
	}

	interface Handler {
		/** A Reply, or the content of the <op>Response element. */
		Object answer(Map<String,Object> request, String auth) throws Exception;
	}

	final StandInServer server;
	final Map<String,Object> data;
	private final Map<String,Handler> ops = new HashMap<>();

	Services(StandInServer server) {
		this.server = server;
		this.data = server.data;
		new ProfileServices(this);
		new ShellServices(this);
		new ContentServices(this);
		new FileServices(this);
		new MapServices(this);
		new CouncilServices(this);
	}

	void on(String op, Handler h) {
		ops.put(op, h);
	}

	Reply answer(String path, String rootName, Map<String,Object> request, String auth) throws Exception {
		String op = path.substring(path.lastIndexOf('/') + 1);
		Handler h = ops.get(op);
		if (h == null) {
			h = ops.get(rootName);
		}
		if (h == null) {
			Reply r = new Reply(StandInServer.envelope("Fault", map("faultcode", "Client", "faultstring", "No service " + path)));
			r.status = 404;
			return r;
		}
		Object out = h.answer(request, auth);
		if (out instanceof Reply) {
			return (Reply) out;
		}
		String name = rootName.isEmpty() ? op : rootName;
		name = (name.endsWith("Request") ? name.substring(0, name.length() - 7) : name) + "Response";
		return new Reply(StandInServer.envelope(name, out).replace("{base}", server.getBaseURL()));
	}

	/** A returnStatus straight in the Body: type S, E or I with its text. */
	static Reply status(String type, String desc) {
		return new Reply(StandInServer.envelope("returnStatus", map("type", type, "desc", desc)));
	}

	static Map<String,Object> map(Object... kv) {
		Map<String,Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	/** A value as a list: one child read as a map, repeated ones as a list, absent as empty. */
	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) {
		if (o instanceof List) {
			return (List<Object>) o;
		}
		List<Object> l = new ArrayList<>();
		if (o != null && !"".equals(o)) {
			l.add(o);
		}
		return l;
	}

	@SuppressWarnings("unchecked")
	static Map<String,Object> obj(Object o) {
		return o instanceof Map ? (Map<String,Object>) o : new LinkedHashMap<String,Object>();
	}

	static String str(Object o) {
		return o == null ? "" : o instanceof Double && (Double) o == Math.rint((Double) o)
				? String.valueOf(((Double) o).longValue()) : String.valueOf(o);
	}

	/** The data's list under a key, created when absent, so that updates are kept. */
	List<Object> table(String key) {
		Object o = data.get(key);
		if (!(o instanceof List)) {
			o = new ArrayList<Object>(list(o));
			data.put(key, o);
		}
		@SuppressWarnings("unchecked")
		List<Object> l = (List<Object>) o;
		return l;
	}

	/** The first row of a table whose field equals the value, or null. */
	Map<String,Object> find(String table, String field, String value) {
		for (Object o : table(table)) {
			if (value != null && value.equalsIgnoreCase(str(obj(o).get(field)))) {
				return obj(o);
			}
		}
		return null;
	}

	/** The user that the request's personId and password name, or null. */
	Map<String,Object> user(Map<String,Object> req) {
		Map<String,Object> u = find("users", "personId", str(req.get("personId")));
		return u != null && str(u.get("password")).equals(str(req.get("password"))) ? u : null;
	}

	String orgCode() {
		return str(obj(data.get("org")).get("orgCode"));
	}
}
