// Part of the stand-in server (see StandInServer): the services of the file area.
package standin;

class FileServices {
	FileServices(Services s) {
	}
}
