/*
 * Holds a single shared file-extension constant for use across the app.
 */
package com.lansatro.commons.utils;

public class Formats {

    public static final String EXT_ITEM = ".ati";
}
