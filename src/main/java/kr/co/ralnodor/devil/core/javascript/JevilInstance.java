package kr.co.ralnodor.devil.core.javascript;

import android.app.Activity;
import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.WildCardMeta;

import org.json.JSONObject;

/**
 * Shared state of the script bridge. The current instance is re-pointed at whichever screen is in
 * front; the global instance carries a result from a closed screen to the one that resumes.
 */
public class JevilInstance {
    /**
     * Both live for the whole process. Their fields keep the last value set until they are set
     * again.
     */
    private static final JevilInstance currentInstance = new JevilInstance();
    private static final JevilInstance globalInstance = new JevilInstance();

    public static JevilInstance getCurrentInstance() {
        return currentInstance;
    }

    public static JevilInstance getGlobalInstance() {
        return globalInstance;
    }

    Activity activity;
    JSONObject data;
    JevilCtx jevilCtx;
    WildCardMeta meta;
    /**
     * Shared by every screen, because the instance is shared. remove uses equals, so the same
     * Dialog object must be passed.
     */
    List<Dialog> dialogs = new ArrayList<>();
    /**
     * Set by Jevil.finish; null when the closed screen gave no result.
     */
    JSONObject callbackData;
    String callbackfunction;

    /**
     * Null until a screen sets it; Jevil.alert and Jevil.get check for that.
     */
    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * Makes the current context's script see the Java data as it is now. code() copies the data in
     * again on every run anyway; this does not re-render anything.
     */
    public void pushData() {
        // Nothing happens before a context is set or while data is null, so script data is never
        // cleared this way.
        if (jevilCtx != null && data != null) {
            jevilCtx.pushData(data);
        }
    }

    public JevilCtx getJevilCtx() {
        return jevilCtx;
    }

    public void setJevilCtx(JevilCtx jevilCtx) {
        this.jevilCtx = jevilCtx;
    }

    public void setMeta(WildCardMeta meta) {
        this.meta = meta;
    }

    /**
     * One list on the shared instance; removing a dialog that is not in it does nothing.
     */
    public void addDialog(Dialog dialog) {
        dialogs.add(dialog);
    }

    public void removeDialog(Dialog dialog) {
        dialogs.remove(dialog);
    }

    public JSONObject getCallbackData() {
        return callbackData;
    }

    public void setCallbackData(JSONObject callbackData) {
        this.callbackData = callbackData;
    }

    public String getCallbackfunction() {
        return callbackfunction;
    }

    public void setCallbackfunction(String callbackfunction) {
        this.callbackfunction = callbackfunction;
    }
}
