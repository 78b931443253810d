/*
 * Holds descriptive data about a scene and converts it to and from JSON through the app's shared
 * Gson instance. SceneHelper writes toString() into an archive's metadata.txt entry and reads it
 * back with create.
 */
package ru.prinoto.stickman.units;

import android.content.pm.PackageManager;

import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ru.prinoto.stickman.StickmanApp;

public class SceneMetadata {
    public String mAuthor;
    public String mName;
    public String mAppVersion;
    public long mCreatedAt;
    public String mAppName;
    public int mContentVersion;

    @Override
    public String toString() {
        return StickmanApp.sGson.toJson(this);
    }

    /**
     * Returns an empty instance when Gson gives null, as for empty input.
     */
    public static SceneMetadata create(String json) {
        SceneMetadata meta = new SceneMetadata();
        SceneMetadata parsed = StickmanApp.sGson.fromJson(json, SceneMetadata.class);
        return parsed != null ? parsed : meta;
    }

    /**
     * Returns null when the archive's metadata.txt is missing or empty, unlike create.
     */
    public static SceneMetadata loadFromFile(String path) throws IOException {
        ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(path, "metadata.txt");
        SceneMetadata metadata;
        if (bos == null || bos.size() == 0 ) {
            metadata = null;
        } else {
            String smeta = new String(bos.toByteArray());
            metadata = StickmanApp.sGson.fromJson(smeta, SceneMetadata.class);
        }
        return metadata;
    }

    /**
     * Sets the creation time, package name and version name on scene.mMetadata rather than on this
     * instance. If the package lookup fails, mAppVersion keeps its earlier value.
     */
    public void update(Scene scene) {
        scene.mMetadata.mCreatedAt = System.currentTimeMillis();
        scene.mMetadata.mAppName = scene.getContext().getPackageName();
        try {
            scene.mMetadata.mAppVersion = scene.getContext().getPackageManager().getPackageInfo(scene.mMetadata.mAppName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
