/*
 * Holds app-wide statics: one shared Gson instance and two callback slots that stay null until
 * some code assigns implementations.
 */
package com.lansatro.commons.utils;

import com.google.gson.Gson;

public class Stuff {

    public static Gson sGson = new Gson();

    public static ISceneConnection sSceneInterface;

    public interface ISceneConnection{
        public boolean isItemInUse(String item_name);
    }


    public static IPurchases sPurchasesInterface;

    public interface IPurchases{
        public boolean isUnlocked(String item_id);
    }

}
