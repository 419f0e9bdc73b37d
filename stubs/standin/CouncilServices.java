// Part of the stand-in server (see StandInServer): the services of the council area.
package standin;

class CouncilServices {
	CouncilServices(Services s) {
	}
}
