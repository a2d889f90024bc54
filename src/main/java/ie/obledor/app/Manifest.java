/*
 * Holds the name of the app's custom ALLOW permission as a constant.
 */
package ie.obledor.app;

public final class Manifest {
	public static final class permission {
		public static final String ALLOW = "ie.obledor.app.permission.ALLOW";
	}
}
