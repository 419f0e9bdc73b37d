// Part of the stand-in server (see StandInServer): the services of the content area.
package standin;

class ContentServices {
	ContentServices(Services s) {
	}
}
