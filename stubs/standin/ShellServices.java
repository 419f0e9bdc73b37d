// Part of the stand-in server (see StandInServer): the services of the shell area.
package standin;

class ShellServices {
	ShellServices(Services s) {
	}
}
