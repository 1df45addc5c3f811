package kr.co.ralnodor.devil.core.javascript;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;

import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.json.JsonParser;

/**
 * One persistent Rhino scope: functions and variables declared by one run are there for the next
 * run on the same context. Before each run the given data is copied into the scope as "data";
 * afterwards the script's changes are merged back into that same JSONObject.
 */
public class JevilCtx {

    /**
     * Called on the main thread, once for every run that is not dropped.
     */
    public interface CodeComplete {
        void complete(boolean success, String message);
    }

    /**
     * Null after release.
     */
    ScriptableObject scope;
    boolean released = false;

    public JevilCtx(Activity activity) {
        // Entered only while the scope is built. The scope outlives this Context, and each run
        // enters a new one.
        Context cx = enter();
        try {
            // The safe set leaves out Rhino's direct Java access (Packages, java), so scripts
            // reach Java only through the classes put below.
            scope = cx.initSafeStandardObjects();
            // Scripts reach the Java statics of Jevil (alert, get, go, finish, update) under the
            // name Jevil.
            ScriptableObject.putProperty(scope, "Jevil", new NativeJavaClass(scope, Jevil.class));
            // Classes the app added with DevilSdk.addCustomJevil, each under its simple name.
            for (Class custom : DevilSdk.getCustomJevil()) {
                ScriptableObject.putProperty(scope, custom.getSimpleName(), new NativeJavaClass(scope, custom));
            }
        } finally {
            Context.exit();
        }
    }

    /**
     * Runs the code at once when called on the main thread, otherwise posts it there. complete is
     * called once after the run, with false and the error text when the script threw. Calls on a
     * released context are dropped without calling complete. activity and meta are not used: no
     * script-visible function needs a UI host or the acting meta.
     */
    public void code(Activity activity, final String code, final JSONObject data, WildCardMeta meta, final CodeComplete complete) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run(code, data, complete);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    JevilCtx.this.run(code, data, complete);
                }
            });
        }
    }

    /**
     * Must run on the main thread. Runs happen one after another, so each one sees the scope the
     * one before it left.
     */
    void run(String code, JSONObject data, CodeComplete complete) {
        if (released) {
            return;
        }
        // Stays null when the script ends in null or undefined; complete then gets success with a
        // null message.
        String result = null;
        Exception error = null;
        Context cx = enter();
        try {
            // before is a separate parse of the same text and serves as the baseline that after is
            // compared to.
            JSONObject before = bindData(cx, data);
            try {
                // Errors name the source "jevil", with lines counted from 1.
                Object value = cx.evaluateString(scope, code, "jevil", 1, null);
                // Converted while the context is entered, since an object result needs it.
                if (value != null && !(value instanceof Undefined)) {
                    result = Context.toString(value);
                }
            } finally {
                // Changes made before a throw are kept too.
                if (data != null) {
                    // Reads the script's current data, which may be a new object. Deleted or
                    // undefined data stringifies to undefined, not a String, and then nothing is
                    // merged.
                    Object after = NativeJSON.stringify(cx, scope, ScriptableObject.getProperty(scope, "data"), null, null);
                    if (after instanceof String) {
                        mergeObject(data, before, new JSONObject((String) after));
                    }
                }
            }
        } catch (Exception e) {
            error = e;
        } finally {
            Context.exit();
        }

        // complete runs after Context.exit, so a callback may start another run at once.
        if (error != null) {
            DevilExceptionHandler.handle(error);
            complete.complete(false, error.getMessage());
        } else {
            complete.complete(true, result);
        }
    }

    /**
     * Copies data into the scope now, for JevilInstance.pushData().
     */
    void pushData(JSONObject data) {
        // A released context ignores pushes, as run does.
        if (released) {
            return;
        }
        Context cx = enter();
        try {
            bindData(cx, data);
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        } finally {
            Context.exit();
        }
    }

    public void release() {
        // Set first: run and pushData check this flag before they touch scope.
        released = true;
        scope = null;
    }

    /**
     * Binds a copy of data to "data" in the scope, parsed from its JSON text, and returns a second
     * copy parsed the same way as the baseline for the merge.
     */
    JSONObject bindData(Context cx, JSONObject data) throws Exception {
        // Null data makes the script's data null; run then skips the merge.
        if (data == null) {
            ScriptableObject.putProperty(scope, "data", null);
            return null;
        }
        String text = data.toString();
        // The script gets native objects parsed from the text, not wrappers of the JSONObject. Its
        // changes reach Java only through the merge.
        ScriptableObject.putProperty(scope, "data", new JsonParser(cx, scope).parseValue(text));
        return new JSONObject(text);
    }

    /**
     * Writes into target only what differs between before and after, going into nested objects
     * and arrays so the JSONObjects already held elsewhere (list cells) are changed in place.
     * Values come from parsed JSON text, so numbers have the types org.json gives them, and values
     * the script did not touch keep their Java form.
     */
    static void mergeObject(JSONObject target, JSONObject before, JSONObject after) throws JSONException {
        // Only keys in before can be removed, so a key the script deleted goes from target. Keys
        // added to target from elsewhere are kept.
        Iterator<String> keys = before.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!after.has(key)) {
                target.remove(key);
            }
        }
        keys = after.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // For before {a:1,b:{c:2}} and after {a:1,b:{c:3}}, a is not touched, and target's b
            // keeps its identity with only c put.
            Object value = merge(target.opt(key), before.opt(key), after.opt(key));
            if (value != null) {
                target.put(key, value);
            }
        }
    }

    static void mergeArray(JSONArray target, JSONArray before, JSONArray after) throws JSONException {
        // An after that is longer is appended, since put at an index of length() or more extends
        // the array.
        for (int i = 0; i < after.length(); i++) {
            Object value = merge(target.opt(i), before.opt(i), after.opt(i));
            if (value != null) {
                target.put(i, value);
            }
        }
        // Trimmed from the end: going from 5 to 3 elements removes indices 4 and then 3.
        while (target.length() > after.length()) {
            target.remove(target.length() - 1);
        }
    }

    /**
     * Returns the value to store, or null when target was merged in place or is unchanged.
     */
    static Object merge(Object target, Object before, Object after) throws JSONException {
        // All three must be objects. A change of type replaces the value whole.
        if (target instanceof JSONObject && before instanceof JSONObject && after instanceof JSONObject) {
            mergeObject((JSONObject) target, (JSONObject) before, (JSONObject) after);
            return null;
        }
        if (target instanceof JSONArray && before instanceof JSONArray && after instanceof JSONArray) {
            mergeArray((JSONArray) target, (JSONArray) before, (JSONArray) after);
            return null;
        }
        // JSONObject.NULL equals null, so a new null value needs before to be present.
        if (before != null && after.equals(before)) {
            return null;
        }
        return after;
    }

    /**
     * Every enter must be matched by Context.exit on the same thread; callers do this in finally.
     */
    static Context enter() {
        Context cx = Context.enter();
        // Interpreted mode: on Android, ART cannot load the class files Rhino would generate.
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        // Strings returned by Java methods such as Jevil.get become plain script strings.
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        return cx;
    }
}
