/*
 * Holds two permission name strings, each prefixed with the app's package name, for use wherever a
 * permission string is needed.
 */
package com.lorsavia.android.ScienceMagazine;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.lorsavia.android.ScienceMagazine.permission.C2D_MESSAGE";
    public static final String RECEIVE_ADM_MESSAGE="com.lorsavia.android.ScienceMagazine.permission.RECEIVE_ADM_MESSAGE";
  }
}
