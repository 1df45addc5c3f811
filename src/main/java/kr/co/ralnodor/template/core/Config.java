package kr.co.ralnodor.template.core;

/**
 * The app's fixed settings: the devil project it loads from assets/json/&lt;PROJECT_ID&gt;.json,
 * and the API host (no trailing slash).
 */
public class Config {
    /**
     * This always equals App.DEVIL_PROJECT_ID; change it there.
     */
    public static final String PROJECT_ID = App.DEVIL_PROJECT_ID;
    public static final String HOST_API = "https://api.carelink.example";
}
