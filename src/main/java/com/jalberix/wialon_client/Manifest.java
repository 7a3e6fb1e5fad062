/*
 * Exposes one permission name constant, scoped to the application id string.
 */
package com.jalberix.wialon_client;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.example.trackerapp.permission.C2D_MESSAGE";
  }
}
