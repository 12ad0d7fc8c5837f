/*
 * Holds the permission name string for cloud-to-device messages in this package.
 */
package com.seldetix;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE= "com.seldetix.permission.C2D_MESSAGE";
  }
}
