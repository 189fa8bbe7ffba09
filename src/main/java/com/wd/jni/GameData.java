/*
 * Declares an empty public class with no fields or methods.
 */
package com.wd.jni;

public class GameData {}
