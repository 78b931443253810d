package com.lansatro.commons.utils;

import android.content.Context;

/**
 * Holds the application context for helpers that have no context of their own. The application
 * sets mCtx first thing in onCreate.
 */
public class StaticContextHolder {

	public static Context mCtx;
}
