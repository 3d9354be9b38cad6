/*
 * Holds the permission name string used for cloud-messaging delivery.
 */
package eu.calroren.dianaphoto;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "eu.calroren.dianaphoto.gcm.permission.C2D_MESSAGE";
	}
}
