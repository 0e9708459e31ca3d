/*
 * Holds the app's custom C2D message permission name as a constant.
 */
package com.lorvilio.dguard_android;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "br.com.seventh.alltech.permission.C2D_MESSAGE";
  }
}
