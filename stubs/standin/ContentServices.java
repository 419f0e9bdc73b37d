// Part of the stand-in server (see StandInServer): the services of the content area: the news-feed
// catalogue and subscriptions, the feeds' RSS, the university calendars (a timetable repeats weekly
// over its term), the people directory and the attendance add-on's check-ins.
package standin;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class ContentServices {
	private static final DateTimeFormatter CAL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	private static final DateTimeFormatter RSS_TIME = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

	ContentServices(Services s) {
		// The catalogue of feeds that the user's profile may subscribe to, section by section; each
		// says whether the user subscribes to it (until updateFeeds, the start-up's feeds).
		s.on("availableFeeds", (req, auth) -> {
			Map<String,Object> u = s.user(req);
			if (u == null) {
				return Services.status("E", "Not authorised");
			}
			String profileId = Services.str(req.get("profileId"));
			List<Object> subscribed = new ArrayList<>();
			for (Object f : s.table("startup.feeds.feed.content")) {
				if (forProfile(Services.obj(f).get("forProfiles"), profileId)) {
					subscribed.add(Services.obj(f).get("code"));
				}
			}
			subscribed = u.containsKey("feeds") ? Services.list(u.get("feeds")) : subscribed;
			List<Object> sections = new ArrayList<>();
			for (Object o : s.table("contentFeedSections")) {
				Map<String,Object> sec = Services.obj(o);
				List<Object> feeds = new ArrayList<>();
				for (Object f : Services.list(sec.get("feeds"))) {
					Map<String,Object> feed = new java.util.LinkedHashMap<>(Services.obj(f));
					if (forProfile(feed.remove("forProfiles"), profileId)) {
						feed.put("subscribed", subscribed.contains(feed.get("code")) ? "Y" : "N");
						feeds.add(feed);
					}
				}
				if (!feeds.isEmpty()) {
					sections.add(Services.map("desc", sec.get("desc"), "feeds", Services.map("feed", feeds)));
				}
			}
			return Services.map("sections", Services.map("section", sections));
		});
		// The user's subscriptions, in order; every code must be in the catalogue.
		s.on("updateFeeds", (req, auth) -> {
			Map<String,Object> u = s.user(req);
			if (u == null) {
				return Services.status("E", "Not authorised");
			}
			List<Object> codes = new ArrayList<>();
			for (Object f : Services.list(Services.obj(req.get("feeds")).get("feed"))) {
				String code = Services.str(Services.obj(f).get("code"));
				if (feed(s, code) == null) {
					return Services.status("E", "Unknown feed " + code);
				}
				codes.add(code);
			}
			u.put("feeds", codes);
			return Services.status("S", "Updated");
		});
		// Each catalogue feed's RSS at {base}/rss/<code>: its articles, newest first.
		for (Object sec : s.table("contentFeedSections")) {
			for (Object f : Services.list(Services.obj(sec).get("feeds"))) {
				String code = Services.str(Services.obj(f).get("code"));
				s.on(code, (req, auth) -> rss(s, code));
			}
		}
		s.on("calendarViews", (req, auth) -> {
			Map<String,Object> acc = account(s, "CAL", req);
			if (acc.containsKey("returnStatus")) {
				return acc.get("returnStatus");
			}
			List<Object> views = new ArrayList<>();
			for (Object c : s.table("contentCalendars")) {
				if (Services.list(acc.get("calendars")).contains(Services.obj(c).get("calType"))) {
					views.add(c);
				}
			}
			return Services.map("calViews", Services.map("vitem", views));
		});
		// A person's calendar (calType) or, with a locationRef, a room's (the beacons' form, for the
		// same calendar account): the events that start in [start, end).
		s.on("retrieveCalendar", (req, auth) -> {
			boolean room = req.containsKey("locationRef");
			Map<String,Object> acc = account(s, "CAL", req);
			if (acc.containsKey("returnStatus")) {
				return acc.get("returnStatus");
			}
			String calType = Services.str(req.get("calType"));
			if (!room && !Services.list(acc.get("calendars")).contains(calType)) {
				return Services.status("E", "No such calendar: " + calType);
			}
			ZonedDateTime from = OffsetDateTime.parse(Services.str(req.get("start"))).atZoneSameInstant(ZoneId.systemDefault());
			ZonedDateTime to = OffsetDateTime.parse(Services.str(req.get("end"))).atZoneSameInstant(ZoneId.systemDefault());
			List<Object> items = new ArrayList<>();
			for (Object o : s.table("contentEvents")) {
				Map<String,Object> ev = Services.obj(o);
				if (room ? Services.str(ev.get("locRef")).equals(Services.str(req.get("locationRef"))) : calType.equals(ev.get("calType"))) {
					items.addAll(occurrences(ev, from, to));
				}
			}
			Map<String,Object> calendar = Services.map("calendar", Services.map("calitem", items));
			if (room) {
				return new Services.Reply(StandInServer.envelope("roomCalendarResponse", calendar).replace("{base}", s.server.getBaseURL()));
			}
			return calendar;
		});
		// People whose name, job title or department holds the term (case-insensitive), up to maxList.
		s.on("directorySearch", (req, auth) -> {
			Map<String,Object> acc = account(s, "DIRSEARCH", req);
			if (acc.containsKey("returnStatus")) {
				return acc.get("returnStatus");
			}
			String term = Services.str(req.get("searchPerson")).toLowerCase(Locale.ROOT).trim();
			int max = req.get("maxList") == null ? 50 : Integer.parseInt(Services.str(req.get("maxList")));
			List<Object> people = new ArrayList<>();
			for (Object o : s.table("contentPeople")) {
				Map<String,Object> p = Services.obj(o);
				String text = (Services.str(p.get("firstName")) + " " + Services.str(p.get("lastName")) + " "
						+ Services.str(p.get("jobTitle")) + " " + Services.str(p.get("dept"))).toLowerCase(Locale.ROOT);
				if (!term.isEmpty() && text.contains(term) && people.size() < max) {
					people.add(p);
				}
			}
			return Services.map("people", Services.map("person", people));
		});
		// The attendance add-on ({addonURL}/checkInOut): a signed-in person's check-in or out,
		// kept with the time it was recorded.
		s.on("checkInOut", (req, auth) -> {
			if (s.user(req) == null) {
				return Services.status("E", "Not authorised");
			}
			if (Services.str(req.get("locationReference")).isEmpty() || Services.str(req.get("eventReference")).isEmpty()) {
				return Services.status("E", "No location or event");
			}
			s.table("contentCheckIns").add(Services.map("personId", req.get("personId"), "checkOut", req.get("isCheckOut"),
					"location", req.get("locationReference"), "event", req.get("eventReference"),
					"recorded", req.get("dateRecorded"), "wasQueued", req.get("wasQueued")));
			return Services.status("S", "Success");
		});
	}

	private static boolean forProfile(Object only, String profileId) {
		return only == null || ("," + Services.str(only).replace(" ", "") + ",").contains("," + profileId + ",");
	}

	private static Map<String,Object> feed(Services s, String code) {
		for (Object sec : s.table("contentFeedSections")) {
			for (Object f : Services.list(Services.obj(sec).get("feeds"))) {
				if (code.equals(Services.obj(f).get("code"))) {
					return Services.obj(f);
				}
			}
		}
		return null;
	}

	private static Services.Reply rss(Services s, String code) {
		Map<String,Object> feed = feed(s, code);
		List<Map<String,Object>> articles = new ArrayList<>();
		for (Object o : s.table("contentArticles")) {
			if (code.equals(Services.obj(o).get("feed"))) {
				articles.add(Services.obj(o));
			}
		}
		articles.sort((a, b) -> Services.str(b.get("date")).compareTo(Services.str(a.get("date"))));
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>")
				.append(esc(Services.str(feed.get("desc")))).append("</title>");
		for (Map<String,Object> a : articles) {
			x.append("<item><title>").append(esc(Services.str(a.get("title")))).append("</title><link>")
					.append(esc(Services.str(a.get("link")))).append("</link><category>").append(esc(Services.str(a.get("category"))))
					.append("</category><pubDate>").append(OffsetDateTime.parse(Services.str(a.get("date"))).format(RSS_TIME))
					.append("</pubDate></item>");
		}
		return new Services.Reply("application/rss+xml; charset=utf-8", x.append("</channel></rss>").toString().replace("{base}", s.server.getBaseURL()));
	}

	private static String esc(String t) {
		return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * The service's account that the request's username and password name, or a map holding the
	 * returnStatus the callers check: "password is empty" or "Not authorised".
	 */
	private static Map<String,Object> account(Services s, String service, Map<String,Object> req) {
		if (Services.str(req.get("password")).isEmpty()) {
			return Services.map("returnStatus", Services.status("E", "password is empty"));
		}
		for (Object o : s.table("contentAccounts")) {
			Map<String,Object> a = Services.obj(o);
			if (service.equals(a.get("service")) && Services.str(a.get("username")).equals(Services.str(req.get("username")))
					&& Services.str(a.get("password")).equals(Services.str(req.get("password")))) {
				return a;
			}
		}
		return Services.map("returnStatus", Services.status("E", "Not authorised"));
	}

	/** A weekly event's occurrences (day 1 = Monday, times hh:mm, within its term if it has one) that start in [from, to). */
	private static List<Object> occurrences(Map<String,Object> ev, ZonedDateTime from, ZonedDateTime to) {
		List<Object> out = new ArrayList<>();
		LocalDate first = ev.containsKey("termStart") ? LocalDate.parse(Services.str(ev.get("termStart"))) : LocalDate.MIN;
		LocalDate last = ev.containsKey("termEnd") ? LocalDate.parse(Services.str(ev.get("termEnd"))) : LocalDate.MAX;
		DayOfWeek dow = DayOfWeek.of(Integer.parseInt(Services.str(ev.get("day"))));
		for (LocalDate d = from.toLocalDate(); !d.isAfter(to.toLocalDate()); d = d.plusDays(1)) {
			ZonedDateTime start = d.atTime(LocalTime.parse(Services.str(ev.get("start")))).atZone(from.getZone());
			ZonedDateTime end = d.atTime(LocalTime.parse(Services.str(ev.get("end")))).atZone(from.getZone());
			if (d.getDayOfWeek() != dow || d.isBefore(first) || d.isAfter(last) || start.isBefore(from) || !start.isBefore(to)) {
				continue;
			}
			Map<String,Object> item = new java.util.LinkedHashMap<>(ev);
			for (String k : new String[] {"calType", "day", "termStart", "termEnd", "locRef"}) {
				item.remove(k);
			}
			item.put("eventRef", ev.get("eventRef") + "-" + d);
			item.put("calDate", d.atStartOfDay(from.getZone()).format(CAL_TIME));
			item.put("start", start.format(CAL_TIME));
			item.put("end", end.format(CAL_TIME));
			item.put("duration", String.valueOf(java.time.Duration.between(start, end).toMinutes()));
			item.put("durationUnit", "minutes");
			item.put("refDate", d.toString());
			out.add(item);
		}
		return out;
	}
}
