// Part of the stand-in server (see StandInServer): the services of the council area.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class CouncilServices {
	CouncilServices(Services s) {
		// The addresses of a postcode (spaces and case ignored); a postcode with none gets a status
		// and no propertiesResponse.
		s.on("properties", (req, auth) -> {
			String postcode = Services.str(req.get("postcode")).replace(" ", "");
			List<Object> found = new ArrayList<>();
			for (Object o : s.table("council.properties")) {
				if (Services.str(Services.obj(o).get("postcode")).replace(" ", "").equalsIgnoreCase(postcode)) {
					found.add(o);
				}
			}
			if (found.isEmpty()) {
				return Services.status("I", "No addresses for " + Services.str(req.get("postcode")));
			}
			return Services.map("locations", Services.map("location", found));
		});
		// The schools within 5 km of a point, nearest first, with their distance in metres; one
		// school is sent as the schools element itself, several as its school children.
		s.on("schoolfinder", (req, auth) -> {
			if (!s.orgCode().equals(Services.str(req.get("orgCode")))) {
				return Services.status("E", "Unknown organisation.");
			}
			double lat = Double.parseDouble(Services.str(req.get("latitude")));
			double lon = Double.parseDouble(Services.str(req.get("longitude")));
			List<Map<String,Object>> near = new ArrayList<>();
			for (Object o : s.table("council.schools")) {
				Map<String,Object> school = new java.util.LinkedHashMap<>(Services.obj(o));
				double d = metres(lat, lon, Double.parseDouble(Services.str(school.get("latitude"))), Double.parseDouble(Services.str(school.get("longitude"))));
				if (d <= 5000) {
					school.put("distance", String.valueOf(Math.round(d)));
					near.add(school);
				}
			}
			near.sort((a, b) -> Long.compare(Long.parseLong((String) a.get("distance")), Long.parseLong((String) b.get("distance"))));
			return Services.map("schools", near.size() == 1 ? near.get(0) : Services.map("school", near));
		});
		// The person's alert subscriptions: each call replaces what the person had.
		s.on("setupCouncilAlerts", (req, auth) -> {
			Map<String,Object> u = s.user(req);
			if (u == null) {
				return Services.status("E", "Not authorised.");
			}
			List<Object> flows = new ArrayList<>();
			for (Object f : Services.list(Services.obj(req.get("flowDetails")).get("flowDetail"))) {
				List<Object> data = new ArrayList<>();
				for (Object d : Services.list(Services.obj(Services.obj(f).get("capturedFlowDatasets")).get("capturedFlowDataset"))) {
					data.add(Services.str(Services.obj(d).get("key")) + "=" + Services.str(Services.obj(d).get("value")));
				}
				flows.add(Services.map("nativeComponent", Services.obj(f).get("nativeComponent"), "flowId", Services.obj(f).get("flowId"), "data", data));
			}
			List<Object> subs = s.table("council.subscriptions");
			subs.removeIf(o -> Services.str(Services.obj(o).get("personId")).equals(Services.str(u.get("personId"))));
			subs.add(Services.map("personId", u.get("personId"), "profileId", req.get("profileId"), "uprn", req.get("uprn"),
					"postcode", req.get("postcode"), "flows", flows));
			return Services.status("S", "Alerts set up");
		});
		// The report-it categories of the person's profile, with their entries and options.
		s.on("reportit", (req, auth) -> {
			if (s.user(req) == null) {
				return Services.status("E", "Not authorised.");
			}
			List<Object> cats = new ArrayList<>();
			for (Object o : s.table("council.reportIt")) {
				String only = Services.str(Services.obj(o).get("forProfiles"));
				if (only.isEmpty() || ("," + only + ",").contains("," + Services.str(req.get("profileId")) + ",")) {
					Map<String,Object> c = new java.util.LinkedHashMap<>(Services.obj(o));
					c.remove("forProfiles");
					cats.add(c);
				}
			}
			return Services.map("reportItCategories", Services.map("reportItCategory", cats));
		});
	}

	private static double metres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
