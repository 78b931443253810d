package ru.prinoto.stickman.units;

import android.text.TextUtils;
import android.util.Xml;

import com.lansatro.commons.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;

/**
 * Human names of a pack's items, sets and of the pack itself, in the device language. They are read
 * from translate_<lang>.xml, in the assets folder scenes/<pack>/ for a built-in pack and in the pack
 * directory for an external one; translate_en.xml is used when the language has no file. Each entry
 * is an element with a name attribute and the translation as text:
 * <pre>
 * &lt;resources&gt;
 *     &lt;string name="pack_name"&gt;Jungle&lt;/string&gt;
 *     &lt;string name="monkey"&gt;Monkey&lt;/string&gt;
 * &lt;/resources&gt;
 * </pre>
 */
public class SuperManifestTranslator {

	private static final String DEFAULT_LANG = "en";

	private final Map<String, String> mTranslations = new HashMap<String, String>();

	public SuperManifestTranslator(String packName, boolean external) {
		String lang = Locale.getDefault().getLanguage();
		if (!load(packName, external, lang) && !DEFAULT_LANG.equals(lang)) {
			load(packName, external, DEFAULT_LANG);
		}
	}

	/**
	 * @return the translation, or null when the pack has none for this name
	 */
	public String translate(String name) {
		return mTranslations.get(name);
	}

	private boolean load(String packName, boolean external, String lang) {
		InputStream is = null;
		try {
			if (external) {
				File f = new File(ExternalPack.getTranslationPath(packName, lang));
				if (!f.exists()) {
					return false;
				}
				is = new FileInputStream(f);
			} else {
				is = StickmanApp.sInstance.getAssets().open("scenes/" + packName + "/translate_" + lang + ".xml");
			}
			parse(is);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	private void parse(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, null);
		int eventType = parser.getEventType();
		String key = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				key = parser.getAttributeValue("", "name");
			} else if (eventType == XmlPullParser.TEXT && !TextUtils.isEmpty(key)) {
				mTranslations.put(key, parser.getText().trim());
				key = null;
			} else if (eventType == XmlPullParser.END_TAG) {
				key = null;
			}
			eventType = parser.next();
		}
	}
}
