// Part of the stand-in server (see StandInServer): the services of the map area (maps, positions,
// favourites, PC availability, beacon regions, student details and the map images).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class MapServices {
	MapServices(Services s) {
		// The maps, categories and positions the profile sees.
		s.on("mapPositions", (req, auth) -> {
			String profile = Services.str(req.get("profileId"));
			return Services.map("maps", Services.map("map", forProfile(s.table("maps.maps"), profile)),
					"categories", Services.map("category", forProfile(s.table("maps.categories"), profile)),
					"positions", Services.map("position", forProfile(s.table("maps.positions"), profile)));
		});
		// The user's favourite positions, and their replacement.
		s.on("favourites", (req, auth) -> {
			if (!known(s, req)) {
				return Services.status("E", "Not authorised");
			}
			List<Object> mine = new ArrayList<>();
			for (Object o : s.table("maps.favourites")) {
				if (Services.str(req.get("personId")).equals(Services.str(Services.obj(o).get("personId")))) {
					mine.add(Services.map("posCode", Services.obj(o).get("posCode"), "mapCode", Services.obj(o).get("mapCode"),
							"desc", Services.obj(o).get("desc")));
				}
			}
			return Services.map("favourites", Services.map("favourite", mine));
		});
		s.on("updateFavourites", (req, auth) -> {
			if (!known(s, req)) {
				return Services.status("E", "Not authorised");
			}
			String person = Services.str(req.get("personId"));
			s.table("maps.favourites").removeIf(o -> person.equals(Services.str(Services.obj(o).get("personId"))));
			for (Object o : Services.list(Services.obj(req.get("favourites")).get("favourite"))) {
				Map<String,Object> f = Services.obj(o);
				if (s.find("maps.positions", "posCode", Services.str(f.get("posCode"))) != null) {
					s.table("maps.favourites").add(Services.map("personId", person, "posCode", f.get("posCode"),
							"mapCode", f.get("mapCode"), "desc", f.get("desc")));
				}
			}
			return Services.status("S", "Favourites updated");
		});
		// PCAVAIL: the free PCs of each location as its note.
		s.on("pcAvailability", (req, auth) -> {
			List<Object> out = new ArrayList<>();
			for (Object o : s.table("maps.pcAvailability")) {
				Map<String,Object> pc = Services.obj(o);
				int free = Integer.parseInt(Services.str(pc.get("total"))) - Integer.parseInt(Services.str(pc.get("inUse")));
				out.add(Services.map("locRef", pc.get("locRef"), "note", free + " of " + Services.str(pc.get("total")) + " PCs free"));
			}
			return Services.map("locations", Services.map("location", out));
		});
		// A device entering a beacon's region: kept when the beacon belongs to a known position.
		s.on("enterBeaconRegion", (req, auth) -> {
			Map<String,Object> pos = s.find("maps.positions", "locRef", Services.str(req.get("locRef")));
			if (pos == null || !Services.str(pos.get("beaconMinor")).equals(Services.str(req.get("minor")))) {
				return Services.status("E", "Unknown beacon");
			}
			s.table("maps.beaconVisits").add(Services.map("locRef", req.get("locRef"), "email", req.get("email"),
					"latitude", req.get("latitude"), "longitude", req.get("longitude")));
			return Services.status("S", "Welcome to " + Services.str(pos.get("desc")));
		});
		// Details of a prospective student entered by staff.
		s.on("studentData", (req, auth) -> {
			if (!known(s, req)) {
				return Services.status("E", "Not authorised");
			}
			for (String field : new String[] {"firstName", "lastName", "emailAddress"}) {
				if (Services.str(req.get(field)).isEmpty()) {
					return Services.status("E", "Missing " + field);
				}
			}
			s.table("maps.studentRecords").add(new java.util.LinkedHashMap<String,Object>(req));
			return Services.status("S", "Saved");
		});
		// Map images: a plain picture of the size the name asks for (campus.png is 600x400).
		s.on("campus.png", (req, auth) -> {
			Services.Reply r = new Services.Reply("image/png", "");
			r.bytes = png(600, 400);
			return r;
		});
	}

	/** A user is known when a personId is given and, if the user is on file, the password matches. */
	private static boolean known(Services s, Map<String,Object> req) {
		String person = Services.str(req.get("personId"));
		return !person.isEmpty() && (s.find("users", "personId", person) == null || s.user(req) != null);
	}

	private static List<Object> forProfile(List<Object> rows, String profile) {
		List<Object> out = new ArrayList<>();
		for (Object o : rows) {
			String only = Services.str(Services.obj(o).get("forProfiles"));
			if (only.isEmpty() || (',' + only + ',').contains(',' + profile + ',')) {
				out.add(o);
			}
		}
		return out;
	}

	private static byte[] png(int w, int h) throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(new java.awt.Color(0xd8e8c8));
		g.fillRect(0, 0, w, h);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
