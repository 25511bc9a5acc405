/*
 * Declares one permission-name constant in a nested class.
 */
package com.priralia.lorocam_sdk22;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.priralia.lorocam_sdk22.permission.C2D_MESSAGE";
  }
}
