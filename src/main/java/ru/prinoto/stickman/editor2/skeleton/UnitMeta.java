/*
 * Holds a unit's scale and name and converts them to and from JSON through the shared Gson
 * instance; fromJson falls back to defaults, scale 1 and empty name, when parsing throws.
 */
package ru.prinoto.stickman.editor2.skeleton;

import com.lansatro.commons.utils.Stuff;

public class UnitMeta {
    public float scale = 1;
    public String name = "";

    public UnitMeta() {

    }

    public String toJson() {
        return Stuff.sGson.toJson(this);
    }

    public static UnitMeta fromJson(String src) {
        UnitMeta meta = null;
        try {
            meta = Stuff.sGson.fromJson(src, UnitMeta.class);
        } catch (Exception ex) {
            ex.printStackTrace();
            meta = new UnitMeta();
        }
        return meta;
    }

    public void set(UnitMeta src) {
        this.scale = src.scale;
        this.name = src.name;
    }
}
