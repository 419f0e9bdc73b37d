// Part of the stand-in server (see StandInServer): the services of the map area.
package standin;

class MapServices {
	MapServices(Services s) {
	}
}
