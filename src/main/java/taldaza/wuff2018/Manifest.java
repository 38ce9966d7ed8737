/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package taldaza.wuff2018;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "taldaza.wuff2018.permission.C2D_MESSAGE";
  }
}
