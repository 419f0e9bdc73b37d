// Part of the stand-in server (see StandInServer): the services of the shell area (home page,
// position actions, alerts and their subscriptions, settings, feedback, insight, logout, the pocket
// guide, and the pages that the browser and the web apps load).
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ShellServices {
	/** Per person: the alert codes read and deleted, the subscriptions, the distance unit. */
	private final Map<String,Set<String>> read = new LinkedHashMap<>(), deleted = new LinkedHashMap<>();
	private final Map<String,List<Object>> subscriptions = new LinkedHashMap<>();
	final Map<String,String> distance = new LinkedHashMap<>();
	final List<Map<String,Object>> feedback = new ArrayList<>(), hits = new ArrayList<>();

	ShellServices(Services s) {
		// The actions that QR codes, NFC tags and beacons name by their locRef.
		s.on("positionAction", (req, auth) -> {
			if (s.user(req) == null) {
				return Services.status("E", "Not authorised");
			}
			String locRef = Services.str(req.get("locRef"));
			List<Object> out = new ArrayList<>();
			for (Object o : s.table("shell.positionActions")) {
				if (locRef.isEmpty() || locRef.equalsIgnoreCase(Services.str(Services.obj(o).get("locRef")))) {
					out.add(o);
				}
			}
			return Services.map("positionActions", Services.map("paitem", out));
		});
		// The person's alerts for the profile: not deleted, each marked read or not.
		s.on("alerts", (req, auth) -> {
			Map<String,Object> u = s.user(req);
			if (u == null) {
				return Services.status("E", "Not authorised");
			}
			String pid = Services.str(u.get("personId"));
			List<Object> out = new ArrayList<>();
			for (Object o : s.table("shell.alerts")) {
				Map<String,Object> a = new LinkedHashMap<>(Services.obj(o));
				Object only = a.remove("forProfiles");
				String code = Services.str(a.get("code"));
				if ((only == null || ("," + only + ",").contains("," + Services.str(req.get("profileId")) + ","))
						&& !set(deleted, pid).contains(code)) {
					a.put("read", set(read, pid).contains(code) ? "Y" : "N");
					out.add(a);
				}
			}
			return Services.map("alerts", Services.map("alert", out));
		});
		s.on("readAlert", (req, auth) -> mark(s, req, read, Services.list(req.get("code"))));
		s.on("deleteAlerts", (req, auth) -> mark(s, req, deleted, Services.list(Services.obj(req.get("codes")).get("code"))));
		s.on("retrieveAlertSubscriptions", (req, auth) -> {
			Map<String,Object> u = s.user(req);
			if (u == null) {
				return Services.status("E", "Not authorised");
			}
			return Services.map("alertSubscriptionGroups", Services.map("alertSubscriptionGroup", subscriptionsOf(s, u)));
		});
		// Sets "subscribed" of each subscription sent, by its id.
		s.on("updateAlertSubscriptions", (req, auth) -> {
			Map<String,Object> u = s.user(req);
			if (u == null) {
				return Services.status("E", "Not authorised");
			}
			for (Object sent : Services.list(Services.obj(req.get("alertSubscriptions")).get("alertSubscription"))) {
				for (Object g : subscriptionsOf(s, u)) {
					for (Object sub : Services.list(Services.obj(Services.obj(g).get("alertSubscriptions")).get("alertSubscription"))) {
						if (Services.str(Services.obj(sub).get("id")).equals(Services.str(Services.obj(sent).get("id")))) {
							Services.obj(sub).put("subscribed", Services.str(Services.obj(sent).get("subscribed")));
						}
					}
				}
			}
			return Services.status("S", "Updated");
		});
		s.on("updateDistanceSetting", (req, auth) -> {
			Map<String,Object> u = s.user(req);
			String unit = Services.str(req.get("setting"));
			if (u == null) {
				return Services.status("E", "Not authorised");
			}
			if (!unit.equals("Miles") && !unit.equals("Kilometers")) {
				return Services.status("E", "Unknown distance unit " + unit);
			}
			distance.put(Services.str(u.get("personId")), unit);
			return Services.status("S", "Updated");
		});
		s.on("sendFeedback", (req, auth) -> {
			if (s.user(req) == null) {
				return Services.status("E", "Not authorised");
			}
			if (Services.str(req.get("feedbackText")).trim().isEmpty()) {
				return Services.status("E", "Please enter your feedback");
			}
			feedback.add(req);
			return Services.status("S", "Sent");
		});
		s.on("insightHits", (req, auth) -> {
			if (s.user(req) == null) {
				return Services.status("E", "Not authorised");
			}
			for (Object h : Services.list(Services.obj(req.get("hits")).get("hit"))) {
				hits.add(Services.obj(h));
			}
			return Services.status("S", "Recorded");
		});
		s.on("logout", (req, auth) -> s.user(req) == null ? Services.status("E", "Not authorised") : Services.status("S", "Logged out"));
		// The pocket guide of the profile: items (with their content), style sheets, scripts, devices.
		s.on("pocketGuide", (req, auth) -> {
			if (s.user(req) == null) {
				return Services.status("E", "Not authorised");
			}
			Map<String,Object> pg = Services.obj(s.data.get("shell.pocketGuide"));
			return Services.map("items", Services.map("item", pg.get("items")),
					"stylesheets", Services.map("stylesheet", pg.get("stylesheets")),
					"scripts", Services.map("script", pg.get("scripts")),
					"devices", Services.map("device", pg.get("devices")));
		});
		// Pages of the home screen, the browser and the web apps, by their last path segment.
		for (Map.Entry<String,Object> page : Services.obj(s.data.get("shell.pages")).entrySet()) {
			s.on(page.getKey(), (req, auth) -> new Services.Reply("text/html",
					Services.str(page.getValue()).replace("{base}", s.server.getBaseURL())));
		}
		// A posted form comes back with the values it carried.
		s.on("form", (req, auth) -> new Services.Reply("text/html", "<html><body><h1>Thank you</h1><p>"
				+ Services.str(req.get("name")) + "</p></body></html>"));
		s.on("handbook.pdf", (req, auth) -> new Services.Reply("application/pdf", "%PDF-1.4\n% Student handbook\n%%EOF\n"));
	}

	private static Set<String> set(Map<String,Set<String>> m, String pid) {
		return m.computeIfAbsent(pid, k -> new HashSet<String>());
	}

	/** Marks the codes (which must be alerts) for the person in the given set. */
	private static Object mark(Services s, Map<String,Object> req, Map<String,Set<String>> m, List<Object> codes) {
		Map<String,Object> u = s.user(req);
		if (u == null) {
			return Services.status("E", "Not authorised");
		}
		for (Object c : codes) {
			if (s.find("shell.alerts", "code", Services.str(c)) == null) {
				return Services.status("E", "Unknown alert " + Services.str(c));
			}
			set(m, Services.str(u.get("personId"))).add(Services.str(c));
		}
		return Services.status("S", "Done");
	}

	/** The person's subscription groups, a copy of the data's made on first use. */
	private List<Object> subscriptionsOf(Services s, Map<String,Object> u) {
		return subscriptions.computeIfAbsent(Services.str(u.get("personId")), k -> {
			List<Object> copy = new ArrayList<>();
			for (Object g : s.table("shell.subscriptionGroups")) {
				List<Object> subs = new ArrayList<>();
				for (Object sub : Services.list(Services.obj(g).get("alertSubscriptions"))) {
					subs.add(new LinkedHashMap<>(Services.obj(sub)));
				}
				copy.add(Services.map("description", Services.obj(g).get("description"),
						"alertSubscriptions", Services.map("alertSubscription", subs)));
			}
			return copy;
		});
	}
}
