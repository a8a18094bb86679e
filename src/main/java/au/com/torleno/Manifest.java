/*
 * Exposes the app's custom message permission name as a constant for code.
 */
package au.com.torleno;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.robina.qic.permission.C2D_MESSAGE";
  }
}
