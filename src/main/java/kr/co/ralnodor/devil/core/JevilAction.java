package kr.co.ralnodor.devil.core;

import android.text.TextUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;

/**
 * Runs a "Jevil.<name>" custom action as the script call of the same name, e.g. Jevil.alert with
 * the parameter 'hi' runs Jevil.alert('hi') in the screen's context. The parameters are joined as
 * source text, quotes included.
 */
public class JevilAction {

    /**
     * Throws before anything runs when the name is not a public static of Jevil. Errors thrown by
     * the script itself are reported by JevilCtx and do not reach the caller.
     */
    public static void act(String action, List<String> params, DevilActivity activity, WildCardMeta meta) throws Exception {
        // Only the public statics of Jevil exist under that name in scripts.
        String name = action.substring("Jevil.".length());
        // Overloads pass as one name. Instance methods do not count, since scripts reach Jevil
        // only as a class.
        boolean known = false;
        for (Method method : Jevil.class.getMethods()) {
            if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers())) {
                known = true;
            }
        }
        if (!known) {
            throw new Exception("Unknown action: " + action);
        }

        // Each param is pasted in as written, so a string must bring its own quotes. The params
        // 'hi' and 2 give Jevil.alert('hi',2), and no params give Jevil.alert().
        String code = action + "(" + TextUtils.join(",", params) + ")";
        // The outcome is ignored here; a failed run has already been logged by JevilCtx through
        // DevilExceptionHandler.
        meta.jevil.code(activity, code, activity.data, meta, new JevilCtx.CodeComplete() {
            @Override
            public void complete(boolean success, String message) {
            }
        });
    }
}
