// Part of the stand-in server (see StandInServer): the services of the profile area.
package standin;

import java.util.Map;

class ProfileServices {
	ProfileServices(Services s) {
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
	}
}
