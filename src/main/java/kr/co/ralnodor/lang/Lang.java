/*
 * Loads a translation table from the "lang.json" asset into a static map and translates sentences
 * into a current language code. Each key is a source sentence with its whitespace stripped, and
 * each value is an object of language code to translated string. init must run before the other
 * methods: it stores the Context that setCurrentLang writes through, fills the map and restores
 * the saved language. Any exception during init is swallowed, leaving the map partly or wholly
 * empty, so trans then returns its input unchanged.
 */
package kr.co.ralnodor.lang;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class Lang {

    /**
     * Preference key in the "pref" file under which setCurrentLang persists the chosen language
     * code and init reads it back.
     */
    private static final String LANG_KEY = "LANG_KEY_LANG_KEY";

    /**
     * Static and shared by every caller. Keys are sentences with spaces, tabs, CR and LF removed;
     * values map language codes to translations.
     */
    private static Map<String, JSONObject> langMap = new HashMap<>();
    private static Context context;

    private static String currentLang;

    public static void init(Context context) {
        try {
            Lang.context = context;
            // readLine drops line breaks, so the lines are joined without them; JSON allows this
            // between tokens.
            InputStream inStream = context.getAssets().open("lang.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
            StringBuilder res = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if(line == null) {
                    break;
                }
                res.append(line);
            }
            inStream.close();
            JSONObject jsonFile = new JSONObject(res.toString());
            Iterator<String> keys = jsonFile.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optJSONObject gives null for a value that is not an object, so such a key is
                // stored with a null entry, which trans treats like a missing key.
                JSONObject value = jsonFile.optJSONObject(key);
                Log.i("lang", key);
                // Same normalization as trans, so "Hello World" in the asset and "Hello\nWorld" at
                // lookup both become "HelloWorld". Keys that collide after stripping keep the one
                // iterated last.
                String removeAllSpacesKey = key.replaceAll("[ \t\n\r]", "");
                langMap.put(removeAllSpacesKey, value);
            }

            // Starts from the value saved by setCurrentLang, else the device locale's language code.
            currentLang = context.getSharedPreferences("pref", Context.MODE_PRIVATE).getString(LANG_KEY, Locale.getDefault().getLanguage());

        } catch (Exception exception) {

        }
    }

    /**
     * Updates memory and commits synchronously to preferences, so the choice survives a restart;
     * relies on the Context stored by init.
     */
    public static void setCurrentLang(String currentLang) {
        Lang.currentLang = currentLang;
        context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString(LANG_KEY, currentLang).commit();
    }

    public static String getCurrentLang() {
        return Lang.currentLang;
    }

    /**
     * Falls back to the original sentence when no entry exists or the entry lacks the current
     * language.
     */
    public static String trans(String sentence) {
        // Stripping matches init's key form, e.g. "Log in" and "Login" both look up "Login".
        String removeAllSpacesKey = sentence.replaceAll("[ \t\n\r]", "");
        JSONObject translations = langMap.get(removeAllSpacesKey);
        if(translations == null) {
            return sentence;
        }
        String value =  translations.optString(currentLang, null);
        if(value == null) {
            return sentence;
        }
        return value;
    }

}
