/*
 * Holds app-wide feature flags, menu and editor action ids, a dim overlay color and time units in
 * seconds.
 */
package ru.prinoto.stickman.utils;

import android.graphics.Color;

/**
 * Common constants for the app
 */
public interface Constants {
    public static final boolean USE_CLOSE_BTNS_FRAGS = true;

    public static final boolean DEBUG = false;

    public enum MenuType {
        EDIT
    }

    boolean USE_CAMERA = true;

    boolean USE_FEATURE_RECORD_VOICE = true;

    boolean USE_VOICE_REC = true;

    boolean FREE = false;

    /**
     * The CTX_ and EDITOR_ ids together cover 0 to 18 with no value used twice, so one switch can
     * tell any of them apart.
     */
    int CTX_EDIT_TEXTURE = 18;

    int CTX_PROPERTIES = 12;

    int CTX_REARRANGE = 11;

    int CTX_REARRANGE_DOWN = 10;

    int CTX_REARRANGE_UP = 9;

    int CTX_MENU_FACE = 8;

    int CTX_MENU_SAY = 7;

    int CTX_MENU_DETACH_SLAVE = 5;

    int CTX_MENU_DETACH_FROM_MASTER = 4;

    int CTX_MENU_FLIP = 3;

    int CTX_MENU_EDIT_NODES = 0;

    int CTX_MENU_TRANSFORM = 1;

    int CTX_MENU_EDIT = 2;

    int CTX_MENU_DELETE = 6;

    int EDITOR_RESET_EDGE = 16;

    int EDITOR_DEL_EDGE = 17;

    int EDITOR_EDIT_POINT = 15;

    int EDITOR_DEL_POINT = 13;

    int EDITOR_ADD_POINT = 14;

    /**
     * Alpha comes first in this form, so the dark grey is about half transparent.
     */
    int DIM_COLOR = Color.parseColor("#88111111");

    int MAX_ITEMS_UNLOCKED_PER_DAY = 5;

    long MIN_IN_SEC = 60;

    long HOUR_IN_SEC = 60 * MIN_IN_SEC;

    /**
     * 24 * 60 * 60 = 86400 seconds.
     */
    long DAY_IN_SEC = 24 * HOUR_IN_SEC;
}
