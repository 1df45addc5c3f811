/*
 * Turns an EditText into a bound input field. Each text change is stored in the meta's
 * correspondData under the watch key. A multiline field sets its line count from the text, up to a
 * cap. Text and focus callbacks run only after the current JevilInstance is pointed at this
 * field's meta. Touch handling stops the parent from taking gestures while the field is touched,
 * so the field can scroll inside scrolling containers.
 */
package kr.co.ralnodor.devil.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.extra.WildCardTrace;

public class WildCardEditText extends EditText {
    /**
     * Meta whose correspondData receives the text; it is made current before each callback runs.
     */
    WildCardMeta meta;
    TextChangeCallback textChangeCallback;
    TextFocusCallback textFocusCallback;
    /**
     * Last text passed to textChangeCallback; it starts empty, so an edit that leaves the field
     * empty fires nothing.
     */
    String lastText = "";
    /**
     * Key in correspondData under which this field's text is stored.
     */
    String watch;
    boolean variableHeight = false;
    boolean isMultiline = false;
    /**
     * Cap on the counted text lines of a multiline field; the shown line count can reach one more
     * than this.
     */
    int maxLine = 1;
    public WildCardEditText(Context context, WildCardMeta meta, String watch) {
        super(context);
        this.meta = meta;
        this.watch = watch;

        setFocusable(true);
        setFocusableInTouchMode(true);
        setPadding(0,0,0,0);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Parent interception is blocked from the first event of the gesture, so an
                // enclosing scroll view does not take drags meant for the field.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (motionEvent.getAction()&MotionEvent.ACTION_MASK){
                    case MotionEvent.ACTION_UP:
                        // Released on finger up so the parent can intercept later gestures again.
                        v.getParent().requestDisallowInterceptTouchEvent(false); //!! 핵심
                        break;
                }

                // Returning false leaves the event to EditText's own handling, so cursor placement
                // and selection still work.
                return false;
            }
        });
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                long time = System.currentTimeMillis();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                long time = System.currentTimeMillis();
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Every edit, typed or set in code, goes through updateText.
                updateText(s.toString());
            }
        };

        addTextChangedListener(watcher);
    }

    /**
     * Stores the text, resizes a multiline field and notifies the callback only when the text
     * differs from lastText; exceptions are logged through WildCardTrace, so a failing callback
     * cannot break typing.
     */
    public void updateText(String text){
        try {
            if(meta.correspondData != null) {
                meta.correspondData.put(watch, text);
            }

            if(isMultiline) {
                // Example: "a\nb\nc" splits into 3 parts; with maxLine 2 this is capped to 2, then
                // one is added, so setLines(3). String.split drops trailing empty parts, so "a\n"
                // counts as 1 line and gets 2.
                int lineCount = text.split("\n").length;
                if(lineCount > maxLine){
                    lineCount = maxLine;
                }
                lineCount = lineCount + 1;
                setLines(lineCount);
            }

            if(textChangeCallback != null) {
                if(!lastText.equals(text)) {
                    lastText = text;
                    // The callback's script then sees this field's meta rather than another
                    // view's.
                    JevilInstance.getCurrentInstance().setMeta(meta);
                    textChangeCallback.onChange(text);
                }
            }
        } catch (Exception e) {
            WildCardTrace.e(e);
        }
    }


    public void setTextChangeCallback(final TextChangeCallback callback){
        this.textChangeCallback = callback;
    }

    public void setTextFocusCallback(final TextFocusCallback callback){
        // The listener reads textFocusCallback when it fires, so a later call here takes effect at
        // once, and a null callback silences focus events.
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(textFocusCallback != null) {
                    JevilInstance.getCurrentInstance().setMeta(meta);
                    textFocusCallback.onFocus(hasFocus);
                }
            }
        });
        this.textFocusCallback = callback;
    }
    public void setMaxLength(int maxLength){
        // Replaces any existing input filters with this single length filter.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(maxLength);
        setFilters(filters);
    }
    /**
     * Starts at one line; updateText then sets the line count on each edit.
     */
    public void setMultiline(int maxLine){
        this.isMultiline = true;
        setLines(1);
        this.maxLine = maxLine;
    }
    public boolean isMultiline(){
        return isMultiline;
    }
    public void setVariableHeight(boolean b) {
        variableHeight = b;
    }
    public boolean isVariableHeight(){
        return variableHeight;
    }
    public interface TextChangeCallback{
        public void onChange(String text);
    }
    public interface TextFocusCallback{
        public void onFocus(boolean focus);
    }
}
