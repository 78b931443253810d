/*
 * Keeps a fixed, ordered registry of scene dimensions and looks entries up by id or by exact width
 * and height. The registry holds three preset sizes plus one derived from the screen. Sizes are
 * compared by dimensions only. An unknown dimension pair yields a throwaway instance that is never
 * added to the registry.
 */
package ru.prinoto.stickman.units;

import com.lansatro.commons.utils.ScrProps;

import java.util.LinkedList;
import java.util.List;

public class SceneSize {

    public static final int LARGE = 1;
    public static final int MEDIUM = 2;
    public static final int SMALL = 3;
    public static final int FULL_SCREEN = 4;

    /**
     * Filled once by the static block in Large, Medium, Small, Full screen order; findSize returns
     * the first match in this order.
     */
    private static List<SceneSize> sSizes = new LinkedList<SceneSize>();

    static {
        SceneSize large = new SceneSize(LARGE, 480, 640, "Large");
        sSizes.add(large);
        SceneSize medium = new SceneSize(MEDIUM, 320, 480, "Medium");
        sSizes.add(medium);
        SceneSize small = new SceneSize(SMALL, 240, 320, "Small");
        sSizes.add(small);
        // Computed when the class is initialised, so it reflects the ScrProps screen values and
        // multiplier at that moment, e.g. a 1080 x 1920 screen with multiplier 2 gives 540 x 960.
        SceneSize full = new SceneSize(FULL_SCREEN,
                (int) (ScrProps.screenWidth / ScrProps.getMultiplier()),
                (int) (ScrProps.screenHeight / ScrProps.getMultiplier()),
                "Full screen");
        sSizes.add(full);
    }

    public int w;
    public int h;

    public String mName;
    public int id;


    public SceneSize(int id, int w, int h, String name) {
        this.w = w;
        this.h = h;
        this.mName = name;
        this.id = id;
    }

    /**
     * Returns the live list itself, so changes made by a caller affect every later lookup.
     */
    public static List<SceneSize> getSizes() {
        return sSizes;
    }

    public static SceneSize getDefault() {
        return findById(FULL_SCREEN);
    }

    /**
     * find an SceneSize object that matches input width / height pair
     * If there is no such SceneSize in the list of sizes, it will return a new one
     */
    public static SceneSize findSize(int width, int height) {
        int ind = -1;
        for (int i = 0; i < sSizes.size(); i++) {
            if (sSizes.get(i).w == width && sSizes.get(i).h == height) {
                ind = i;
                break;
            }
        }
        // e.g. findSize(320, 480) returns the registered Medium entry, while findSize(100, 100)
        // returns a new id-0 "Another" size.
        return ind == -1 ? new SceneSize(0, width, height, "Another") : sSizes.get(ind);
    }

    @Override
    public boolean equals(Object o) {
        // Id and name are ignored, so an "Another" size of 480 x 640 equals Large.
        SceneSize another = (SceneSize) o;
        return another.h == this.h && another.w == this.w;
    }

    public static SceneSize findById(int id) {
        for (SceneSize size : sSizes) {
            if (size.id == id) {
                return size;
            }
        }
        // No registered entry has id 0, so the id of findSize's fallback also ends here.
        return null;
    }

}
