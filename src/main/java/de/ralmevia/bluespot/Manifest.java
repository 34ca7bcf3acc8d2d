/*
 * Exposes the app's two custom permission names as string constants.
 */
package de.ralmevia.bluespot;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest { 
  public static final class permission {
    public static final String C2D_MESSAGE="de.ralmevia.bluespot.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="de.ralmevia.bluespot.permission.MAPS_RECEIVE";
  }
}
