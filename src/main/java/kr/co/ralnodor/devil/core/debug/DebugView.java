/*
 * Keeps error lines in one static list and shows them on request as a translucent text overlay
 * along the bottom of an activity. addLog, clearLog and the copy in construct all lock on the
 * class, so lines added from other threads never change the list while it is read.
 */
package kr.co.ralnodor.devil.core.debug;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug overlay for the console's viewer app: shows the errors DevilExceptionHandler collected
 * since the last clearLog.
 */
public class DebugView {

    /**
     * Grows with each addLog until clearLog empties it.
     */
    private static final List<String> log = new ArrayList<>();

    static synchronized void addLog(String line) {
        log.add(line);
    }

    public static synchronized void clearLog() {
        log.clear();
    }

    public static void construct(Activity activity) {
        StringBuilder text = new StringBuilder();
        synchronized (DebugView.class) {
            for (String line : log) {
                text.append(line).append('\n');
            }
        }
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xAA000000);
        view.setTextSize(10);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Each call adds another overlay; earlier ones stay.
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }
}
