/*
 * Builds explicit intents that target the editor, crop and painting activities by class name
 * within this package, filling in their extras.
 */
package ru.prinoto.stickman.utils;

import android.content.Intent;

import com.lansatro.commons.utils.StaticContextHolder;

import ru.prinoto.stickman.StickmanApp;

public class IntentConnections {

    private static final String CROP_ACTIVITY =   "ru.prinoto.stickman.editor2.VectorCropActivity";

    private static final String EDITOR_LANDING =  "ru.prinoto.stickman.editor2.skeleton.EditorLandingActivity";

    private static final String EDITOR_MAIN =     "ru.prinoto.stickman.editor2.skeleton.SkeletonActivity";

    private static final String OLD_EDITOR =      "ru.prinoto.stickman.editor.StickmanEditor";

    private static final String PAINTER =         "ru.prinoto.stickman.editor2.fingerpaint.FingerPaint";


    /**
     * Read once when the class loads, so StaticContextHolder.mCtx must already be set before any
     * method here is first called.
     */
    private static final String THIS_PACKAGE =  StaticContextHolder.mCtx.getPackageName();

    public static Intent vectorCrop(int height, boolean useCamera, String targetDir) {
        Intent i = new Intent();

        i.setClassName(THIS_PACKAGE, CROP_ACTIVITY);
        i.putExtra("extra_height", height);

        i.putExtra("extra_target_dir", targetDir);

        // The camera extra is only put when true, so the receiver sees it as absent otherwise.
        if (useCamera) {
            i.putExtra("extra_from_camera", true);
        }

        return i;
    }

    public static Intent drawRasterBackground() {
        Intent i = new Intent();
        i.setClassName(THIS_PACKAGE, PAINTER);
        i.putExtra("draw_bg", true);
        // draw_bg marks the painter call, and temp_dir points it at the app's utility directory.
        i.putExtra("temp_dir", StickmanApp.UTIL_DIR);
        return i;
    }

    public static Intent itemsEditor() {
        Intent i = new Intent();
        i.setClassName(THIS_PACKAGE, EDITOR_LANDING);
        return i;
    }
}
