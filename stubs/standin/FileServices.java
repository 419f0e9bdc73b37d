// Part of the stand-in server (see StandInServer): the services of the file area.
package standin;

import java.util.List;
import java.util.Map;

class FileServices {
	FileServices(Services s) {
		// The file store: {base}/files/<name> answers the file's content.
		for (Object f : s.table("files.store")) {
			final Map<String,Object> file = Services.obj(f);
			s.on(Services.str(file.get("name")), (req, auth) -> new Services.Reply(type(Services.str(file.get("name"))), Services.str(file.get("content"))));
		}
		// The file manager's token service (FileViewer.requestToken): a form posted with username, password and service.
		s.on("token.php", (req, auth) -> {
			Map<String,String> form = StandInServer.parseQuery(Services.str(req.get("body")));
			Map<String,Object> u = s.find("files.moodleUsers", "username", Services.str(form.get("username")));
			// Only moodle_mobile_app is accepted as the service here, whereas Moodle's token.php
			// accepts the short name of any web service that is enabled on the site.
			if (!"moodle_mobile_app".equals(form.get("service"))) {
				return json("{\"error\":\"Web service is not available\"}");
			}
			if (u == null || !Services.str(u.get("password")).equals(Services.str(form.get("password")))) {
				return json("{\"error\":\"Invalid login, please try again\"}");
			}
			return json("{\"token\":\"" + u.get("token") + "\"}");
		});
		// The upload service (FileViewer.HttpMultipartPost): the file's bytes posted with ?token=&filepath=&filename=.
		s.on("upload.php", (req, auth) -> {
			Map<String,Object> u = s.find("files.moodleUsers", "token", Services.str(req.get("token")));
			if (u == null) {
				return json("[{\"error\":\"Invalid token - token not found\"}]");
			}
			String name = Services.str(req.get("filename"));
			if (name.isEmpty() || Services.str(req.get("body")).isEmpty()) {
				return json("[{\"error\":\"No file uploaded\"}]");
			}
			List<Object> uploads = s.table("files.uploads");
			uploads.add(Services.map("username", u.get("username"), "filepath", Services.str(req.get("filepath")), "filename", name,
					"content", req.get("body")));
			// The itemid is the number of uploads kept so far, whereas Moodle answers with the id
			// of the draft area that the file was saved in.
			return json("[{\"component\":\"user\",\"filearea\":\"draft\",\"itemid\":" + uploads.size() + ",\"filepath\":\""
					+ Services.str(req.get("filepath")) + "\",\"filename\":\"" + name + "\"}]");
		});
	}

	private static Services.Reply json(String body) {
		return new Services.Reply("application/json; charset=utf-8", body);
	}

	private static String type(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		return ext.equals("pdf") ? "application/pdf" : ext.equals("txt") ? "text/plain" : "application/octet-stream";
	}
}
