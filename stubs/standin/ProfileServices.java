// Part of the stand-in server (see StandInServer): the services of the profile area.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ProfileServices {
	private int nextPersonId = 5000;

	ProfileServices(Services s) {
		// Other areas' groups and tutorials ("profileGroups.<area>", "tutorials.<area>" lists) join these.
		for (String t : new String[] {"profileGroups", "tutorials"}) {
			List<Object> all = s.table(t);
			s.data.forEach((k, v) -> all.addAll(k.startsWith(t + ".") ? Services.list(v) : new ArrayList<Object>()));
		}
		// The organisation's profile groups, its name, icon and welcome text, and the language
		// packs and tutorials of its profiles.
		s.on("listProfiles", (req, auth) -> {
			Map<String,Object> org = Services.obj(s.data.get("org"));
			return Services.map("appIcon", org.get("appIcon"), "appName", org.get("appName"),
					"welcomeMessage", org.get("welcomeMessage"), "profilesLastUpdated", org.get("profilesLastUpdated"),
					"profileGroups", Services.map("profileGroup", s.table("profileGroups")),
					"languagePacks", Services.map("languagePack", s.table("languagePacks")),
					"tutorials", Services.map("tutorial", s.table("tutorials")));
		});
		// Registers a person for a profile: a new e-mail makes a new person; an e-mail already
		// known is refused, unless the person proves it (personId and password) or the profile's
		// group vouched for it (university sign-in, which sets a new password).
		s.on("setupUser", (req, auth) -> {
			Map<String,Object> group = groupOf(s, Services.str(req.get("profileId")));
			if (group == null) {
				return Services.status("E", "Unknown profile.");
			}
			String mail = Services.str(req.get("email"));
			Map<String,Object> u = s.user(req);
			Map<String,Object> known = s.find("users", "email", mail);
			boolean vouched = "AUTHGROUP".equals(group.get("type")) || "SSOGROUP".equals(group.get("type"));
			if (u == null && known != null && !vouched) {
				return Services.status("E", "This e-mail address is already registered.");
			}
			if (u == null) {
				u = known;
			}
			if (u == null) {
				u = Services.map("personId", String.valueOf(nextPersonId++));
				s.table("users").add(u);
			}
			u.put("password", req.get("password"));
			u.put("email", mail);
			u.put("firstname", req.get("firstName"));
			u.put("surname", req.get("surname"));
			u.put("profileId", req.get("profileId"));
			if (req.containsKey("roleNames")) {
				u.put("roles", Services.list(Services.obj(req.get("roleNames")).get("roleName")));
			}
			return Services.map("personId", u.get("personId"), "userType", mail.endsWith("@anonymous_campusm.com") ? "ANON" : "USER");
		});
		s.on("currentProfile", (req, auth) -> {
			Map<String,Object> u = s.user(req);
			return u == null ? Services.status("E", "Not authorised") : Services.map("profileId", u.get("profileId"));
		});
		s.on("userRoles", (req, auth) -> {
			Map<String,Object> u = s.user(req);
			return u == null ? Services.status("E", "Not authorised") : Services.map("roleNames", Services.map("roleName", Services.list(u.get("roles"))));
		});
		s.on("validateUser", (req, auth) -> s.user(req) == null ? Services.status("E", "Not authorised") : Services.status("S", "Valid"));
		s.on("userLogin", (req, auth) -> {
			Map<String,Object> u = s.find("users", "email", Services.str(req.get("emailAddress")));
			if (u == null || !Services.str(u.get("password")).equals(Services.str(req.get("password")))) {
				return Services.status("E", "The e-mail address or password is not correct.");
			}
			return Services.map("personId", u.get("personId"), "firstname", u.get("firstname"), "surname", u.get("surname"), "optOut", "N");
		});
		// A new password is set and "mailed" (kept in the outbox table).
		s.on("forgottenPassword", (req, auth) -> {
			Map<String,Object> u = s.find("users", "email", Services.str(req.get("emailAddress")));
			if (!s.orgCode().equals(Services.str(req.get("orgCode"))) || u == null) {
				return Services.status("E", "No account has this e-mail address.");
			}
			u.put("password", "pw" + (nextPersonId++));
			s.table("outbox").add(Services.map("to", u.get("email"), "text", "Your new password: " + u.get("password")));
			return Services.status("S", "Sent");
		});
		s.on("updatePerson", (req, auth) -> {
			Map<String,Object> u = s.find("users", "personId", Services.str(req.get("personId")));
			if (u == null || !Services.str(u.get("password")).equals(Services.str(req.get("currentPassword")))) {
				return Services.status("E", "Not authorised");
			}
			Map<String,Object> other = s.find("users", "email", Services.str(req.get("emailAddress")));
			if (other != null && other != u) {
				return Services.status("E", "This e-mail address is already registered.");
			}
			String[][] fields = {{"newPassword", "password"}, {"emailAddress", "email"}, {"firstName", "firstname"}, {"surname", "surname"}};
			for (String[] f : fields) {
				if (!Services.str(req.get(f[0])).isEmpty()) {
					u.put(f[1], req.get(f[0]));
				}
			}
			return Services.status("S", "Updated");
		});
		// A university's sign-in gateway: the group's Basic credentials, then its accounts.
		s.on("login", (req, auth) -> {
			Map<String,Object> access = null;
			for (Object g : s.table("profileGroups")) {
				Map<String,Object> a = Services.obj(Services.obj(g).get("authAccess"));
				String basic = "Basic " + Base64.getEncoder().encodeToString((Services.str(a.get("authUsername")) + ":"
						+ Services.str(a.get("authPassword"))).getBytes(StandardCharsets.UTF_8));
				// The header must equal "Basic " plus the encoded credentials exactly, so a scheme
				// written as "basic" is refused, although HTTP treats authentication scheme names
				// as case-insensitive.
				if (!a.isEmpty() && basic.equals(auth)) {
					access = a;
				}
			}
			if (access == null) {
				return Services.status("E", "Gateway refused");
			}
			if (Services.str(req.get("password")).isEmpty()) {
				return Services.status("E", "password is empty");
			}
			Map<String,Object> acc = s.find("uniAccounts", "username", Services.str(req.get("username")));
			if (acc == null || !Services.str(acc.get("password")).equals(Services.str(req.get("password")))) {
				return Services.status("E", "Not authorised");
			}
			return account(acc);
		});
		// A single sign-on gateway: with the session cookie of a signed-in account it answers the
		// SOAP loginResponse, otherwise its sign-in page, whose form (ssoGatewayLogin) opens a session
		// that the page's script stores as the cookie.
		s.on("sso", (req, auth) -> {
			String cookie = Services.str(req.get("Cookie"));
			Map<String,Object> session = s.find("ssoSessions", "token", cookie.replaceAll(".*ssosession=([^;]*).*", "$1"));
			if (session == null) {
				return new Services.Reply("text/html", "<html><body><form action=\"" + s.server.getBaseURL() + "/ssoGatewayLogin\">"
						+ "<input name=\"username\"/><input name=\"password\" type=\"password\"/></form></body></html>");
			}
			return new Services.Reply(StandInServer.envelope("loginResponse", account(s.find("uniAccounts", "username", Services.str(session.get("username"))))));
		});
		s.on("ssoGatewayLogin", (req, auth) -> {
			Map<String,Object> acc = s.find("uniAccounts", "username", Services.str(req.get("username")));
			if (acc == null || !Services.str(acc.get("password")).equals(Services.str(req.get("password")))) {
				return new Services.Reply("text/html", "<html><body>Not recognised.</body></html>");
			}
			String token = "s" + (nextPersonId++);
			s.table("ssoSessions").add(Services.map("token", token, "username", acc.get("username")));
			return new Services.Reply("text/html", "<html><script>document.cookie='ssosession=" + token + "';location.href='"
					+ s.server.getBaseURL() + "/sso';</script></html>");
		});
		s.on("terms", (req, auth) -> new Services.Reply("text/html", "<html><body><h1>Terms of use</h1><p>"
				+ Services.str(Services.obj(s.data.get("org")).get("appName")) + " (" + Services.str(req.get("orgCode")) + ")</p></body></html>"));
		s.on("startup", (req, auth) -> startup(s, req));
	}

	/** The loginResponse of a university account: its attributes and role names. */
	private static Map<String,Object> account(Map<String,Object> acc) {
		List<Object> attrs = new ArrayList<>();
		for (String k : new String[] {"mail", "first_name", "last_name"}) {
			attrs.add(Services.map("attributeDisplayName", k, "attributeValue", acc.get(k)));
		}
		return Services.map("attrs", Services.map("attributeitem", attrs), "roleNames", Services.map("roleName", Services.list(acc.get("roles"))));
	}

	private static Map<String,Object> groupOf(Services s, String profileId) {
		for (Object g : s.table("profileGroups")) {
			for (Object p : Services.list(Services.obj(Services.obj(g).get("profiles")).get("profile"))) {
				if (profileId.equals(Services.str(Services.obj(p).get("profileId")))) {
					return Services.obj(g);
				}
			}
		}
		return null;
	}

	/**
	 * The start-up of a signed-in person: every area's "startup.<element>.<item>.<area>" list gives
	 * <element> repeated <item>s (those with "forProfiles" only to the profiles listed), plain
	 * "startup.<element>" values are sent as they are.
	 */
	private static Object startup(Services s, Map<String,Object> req) {
		Map<String,Object> u = s.user(req);
		String profileId = Services.str(req.get("profileId"));
		if (u == null) {
			return Services.status("E", "Not authorised.");
		}
		if (groupOf(s, profileId) == null) {
			return Services.status("E", "Unknown profile.");
		}
		Map<String,Object> details = new LinkedHashMap<>();
		details.put("firstName", u.get("firstname"));
		details.put("surname", u.get("surname"));
		for (Map.Entry<String,Object> en : s.data.entrySet()) {
			String[] k = en.getKey().split("\\.");
			if (!"startup".equals(k[0]) || k.length < 2) {
				continue;
			}
			if (k.length == 2) {
				details.put(k[1], en.getValue());
				continue;
			}
			@SuppressWarnings("unchecked")
			Map<String,Object> element = (Map<String,Object>) details.computeIfAbsent(k[1], x -> new LinkedHashMap<String,Object>());
			@SuppressWarnings("unchecked")
			List<Object> items = (List<Object>) element.computeIfAbsent(k[2], x -> new ArrayList<Object>());
			for (Object o : Services.list(en.getValue())) {
				Map<String,Object> item = new LinkedHashMap<>(Services.obj(o));
				Object only = item.remove("forProfiles");
				if (only == null || (("," + Services.str(only).replace(" ", "") + ",").contains("," + profileId + ","))) {
					items.add(item);
				}
			}
		}
		details.values().removeIf(v -> v instanceof Map && ((Map<?,?>) v).values().stream().allMatch(l -> l instanceof List && ((List<?>) l).isEmpty()));
		return Services.map("personDetails", details);
	}
}
