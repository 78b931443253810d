package ru.prinoto.stickman.units;

import ru.prinoto.stickman.StickmanApp;

/**
 * Some metadata for units. If a field is not defined, it may present nevertheless
 * and be blank.
 * 
 */
public class UnitMeta {
    public float scale = 0f;
    public String name = "";
    public int face_len = 0;
    
    public UnitMeta() {
    }
    
    public String toJson() {
        return StickmanApp.sGson.toJson(this);
    }
    
    /**
     * Any parse failure gives a blank meta, so this never throws.
     */
    public static UnitMeta fromJson(String src) {
        UnitMeta meta;
        try {
            meta = StickmanApp.sGson.fromJson(src, UnitMeta.class);
        } catch (Exception ex) {
            ex.printStackTrace();
            meta = new UnitMeta();
        }
        return meta;
    }
    
    /**
     * Copies all three fields; src must not be null.
     */
    public void set(UnitMeta src) {
        scale = src.scale;
        name = src.name;
        face_len = src.face_len;
    }
}
