package ru.prinoto.stickman.background;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Robolectric lists every file below an asset folder of the resource APK ("sky/bg.svg" for
 * list("bgs/common")); Android lists the folder's own entries ("sky"), as the background lists
 * expect. This shadow gives Android's answer.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowAssetFolders extends ShadowArscAssetManager14 {

	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		Set<String> names = new LinkedHashSet<>();
		for (String s : ShadowArscAssetManager14.nativeList(ptr, path)) {
			names.add(s.split("/")[0]);
		}
		return names.toArray(new String[0]);
	}
}
