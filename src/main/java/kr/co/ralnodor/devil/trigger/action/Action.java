package kr.co.ralnodor.devil.trigger.action;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.trigger.Trigger;

/**
 * Runs action expressions of the form name(arg1, arg2) through the meta's custom action
 * callback, then through WildCardConstructor's custom action callback when that one did not
 * handle it.
 */
public class Action {

    /**
     * Arguments are passed raw, quotes included; an expression without parentheses is a name
     * with no arguments. A null or empty expression does nothing.
     */
    public static void parseAndConducts(Trigger trigger, String expression, Context context, WildCardMeta meta) {
        if (expression == null || expression.trim().isEmpty()) {
            return;
        }
        String name = expression.trim();
        List<String> args = new ArrayList<>();
        int open = name.indexOf('(');
        if (open >= 0) {
            int close = name.lastIndexOf(')');
            // With no ')' after the '(', the rest of the text is the argument list. Text after the
            // last ')' is dropped, so "go('a', f(1))" keeps "f(1)" intact.
            String inner = name.substring(open + 1, close > open ? close : name.length());
            // The name is trimmed, so "open ( 'x' )" calls "open".
            name = name.substring(0, open).trim();
            args = splitArguments(inner);
        }
        conduct(trigger, name, args, context, meta);
    }

    /**
     * Hands the script, unmodified, to the custom action "script".
     */
    public static void script(Trigger trigger, String script, Context context, WildCardMeta meta) {
        List<String> params = new ArrayList<>();
        params.add(script);
        conduct(trigger, "script", params, context, meta);
    }

    private static void conduct(Trigger trigger, String name, List<String> args, Context context, WildCardMeta meta) {
        // The instance callback has priority. The global callback runs only when there is no
        // instance callback or it returned false, and its own result is ignored.
        boolean handled = false;
        if (meta.wildCardConstructorInstanceCallback != null) {
            handled = meta.wildCardConstructorInstanceCallback.onInstanceCustomAction(context, meta, name, args, trigger.getView());
        }
        if (!handled && WildCardConstructor.customActionCallback != null) {
            WildCardConstructor.customActionCallback.onAction(context, meta, name, args, trigger.getView());
        }
    }

    /**
     * Splits on commas outside single quotes and nested parentheses, trimming each argument.
     */
    private static List<String> splitArguments(String inner) {
        // "name()" or "name(  )" gives no arguments rather than one empty argument.
        if (inner.trim().isEmpty()) {
            return new ArrayList<>();
        }
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        int depth = 0;
        for (char c : inner.toCharArray()) {
            // The quote only toggles the state and stays in the argument. There is no escape, so a
            // quote inside a quoted text ends it.
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                args.add(current.toString().trim());
                current.setLength(0);
                continue;
            }
            current.append(c);
        }
        // The last argument is always added, so "a," gives "a" and "". Example: "'x', f(1,2), y"
        // gives "'x'", "f(1,2)" and "y".
        args.add(current.toString().trim());
        return args;
    }
}
