/*
 * Counts a value down once per second in a TextView. When it drops below zero, it runs the node's
 * nodeClicked triggers and then the action from the layer's timer settings. startTimeFrom(String)
 * reads a time from text and keeps the text around it as a format; startTimeFrom(int) starts from
 * a plain count. Both tag the frame with this timer under wcTimer. tick shows the value,
 * decrements it and reposts itself through the TextView; reset restarts from the original count.
 */
package kr.co.ralnodor.devil.view;

import android.content.Context;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.trigger.Trigger;
import kr.co.ralnodor.devil.trigger.action.Action;

import org.json.JSONObject;

public class WildCardTimer {
    Context context;
    TextView textView;
    String name;
    WildCardFrameLayout frame;
    WildCardMeta meta;
    JSONObject layer;

    public WildCardTimer(Context context, WildCardMeta meta, TextView textView, JSONObject layer, String name, WildCardFrameLayout frame) {
        this.context = context;
        this.meta = meta;
        this.textView = textView;
        this.layer = layer;
        this.name = name;
        this.frame = frame;
    }

    String format;
    boolean singleCol = false;
    /**
     * Example: "Left 01:30" matches the two-field pattern, so format becomes "Left %s" and 01:30
     * gives 90 seconds. A text matching neither pattern is parsed whole as a number, so it must be
     * digits only, or Integer.parseInt throws.
     */
    public void startTimeFrom(String timeString){
        format = null;
        // HH:MM:SS is tried before MM:SS so a three-field time is not matched as two fields.
        Pattern pattern = Pattern.compile("[0-9]{2}:[0-9]{2}:[0-9]{2}");
        Matcher matcher = pattern.matcher(timeString);
        boolean found = matcher.find();

        if(found){
            String group = matcher.group();
            // String.replace substitutes every occurrence of the matched time.
            format = timeString.replace(group, "%s");
            timeString = group;
        }

        if(format == null){
            pattern = Pattern.compile("[0-9]{2}:[0-9]{2}");
            matcher = pattern.matcher(timeString);
            found = matcher.find();
            if(found){
                String group = matcher.group();
                format = timeString.replace(group, "%s");
                timeString = group;
            }
        }

        if(format == null){
            format = "%s";
        }

        String[] split = timeString.split(":");
        int hour = 0;
        int min = 0;
        int sec = 0;

        // A bare number sets singleCol, so showTime prints raw seconds and ignores format.
        if(split.length == 1){
            sec = Integer.parseInt(split[0]);
            singleCol = true;
        } else if(split.length == 2){
            min = Integer.parseInt(split[0]);
            sec = Integer.parseInt(split[1]);
            singleCol = false;
        } else if(split.length == 3){
            hour = Integer.parseInt(split[0]);
            min = Integer.parseInt(split[1]);
            sec = Integer.parseInt(split[2]);
            singleCol = false;
        }
        sec = sec + min * 60 + hour * 60 * 60;
        this.sec = originalSec = sec;

        JSONObject timer = layer.optJSONObject("timer");
        // A start value in the layer replaces the parsed time and starts ticking at once; without
        // it the text is only parsed and nothing ticks.
        if(timer.has("start")){
            this.sec = originalSec = timer.optInt("start");
            tick();
        }

        frame.setTag(R.id.wcTimer, this);
    }

    int originalSec;
    int sec;
    public void startTimeFrom(int sec){
        originalSec = this.sec = sec;
        frame.setTag(R.id.wcTimer, this);
        tick();
    }

    public void reset() {
        sec = originalSec;
        tick();
    }
    public void showTime(){
        if(singleCol){
            textView.setText("" + sec);
        } else if(sec >= 3600){
            // Example: 3725 seconds shows "01:02:05" and 125 shows "02:05"; below one hour the
            // hour field is dropped.
            String s = String.format("%02d:%02d:%02d", sec / 3600,  sec % 3600 / 60, sec % 60);
            textView.setText(String.format(format, s));
        } else {
            String s = String.format("%02d:%02d", sec % 3600 / 60, sec % 60);
            textView.setText(String.format(format, s));
        }
    }
    Runnable tickCallback = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };
    /**
     * The value is shown before the decrement, so 0 is displayed and the action fires one second
     * later. Pending callbacks are removed first so repeated calls from reset or startTimeFrom do
     * not leave two countdowns running.
     */
    public void tick(){
        showTime();
        sec--;
        textView.removeCallbacks(tickCallback);
        if(sec < 0){
            try {
                JSONObject timer = layer.optJSONObject("timer");
                String action = timer.optString("action");
                // nodeClicked triggers for this name run first, then the timer's own action;
                // exceptions go to DevilExceptionHandler.
                meta.doAllActionOfTrigger(name, "nodeClicked");
                Action.parseAndConducts(new Trigger(context, meta, "nodeClicked", name, frame), action, context, meta);
            } catch (Exception e) {
                DevilExceptionHandler.handle(null, meta.correspondData, e);
            }
        } else {
            textView.postDelayed(tickCallback, 1000);
        }
    }
}
