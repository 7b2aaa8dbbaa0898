package com.oblelia.app.jokesphone.huawei.other;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * TextView log node that shows each entry as "HH:mm:ss message". Tag, priority and throwable are
 * not displayed.
 */
public class LogView extends TextView implements Log.LogNode {
    private Log.LogNode mNext;

    public LogView(Context context) {
        super(context);
    }

    public LogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Callable from any thread, because the append is posted with runOnUiThread. The view's
     * context must be an Activity or the cast throws. The Thread is used only as a Runnable and is
     * never started.
     */
    @Override
    public void println(int priority, String tag, String msg, Throwable tr) {
        // The stack trace is computed but not added to the output.
        if (tr != null) {
            android.util.Log.getStackTraceString(tr);
        }
        // Constructs the content to be appended.
        StringBuilder outputBuilder = new StringBuilder();
        // Gets the current time.
        String currentDateTimeString = new SimpleDateFormat("HH:mm:ss")
                .format(new Date(System.currentTimeMillis()));
        // For example, "14:05:09 " followed by the message; a null msg appears as "null".
        outputBuilder.append(currentDateTimeString).append(" ");
        // Sets the content.
        outputBuilder.append(msg).append("\r\n");
        ((Activity) this.getContext()).runOnUiThread(new Thread(new Runnable() {
            public void run() {

                appendToLog(outputBuilder.toString());
            }
        }));
        if (mNext != null) {
            mNext.println(priority, tag, msg, tr);
        }
    }

    public void appendToLog(String s) {
        // The leading newline together with the trailing "\r\n" leaves a blank line between
        // entries.
        this.append("\n" + s);
    }

    /**
     * Adds newContent at the end of StringBuilder if newContent is not null.
     *
     * @param dst        StringBuilder to be appended. (cannot be null)
     * @param newContent Content to be appended.
     * @param delimiter  Delimiter added after the content if it is not empty.
     * @return StringBuilder containing content.
     */
    private StringBuilder appendIfNotNull(StringBuilder dst, String newContent,
                                          String delimiter) {
        if (newContent != null) {
            dst.append(newContent);
            dst.append((newContent.length() == 0) ? "" : delimiter);
        }
        return dst;
    }

    public Log.LogNode getNext() {
        return mNext;
    }

    public void setNext(Log.LogNode node) {
        mNext = node;
    }
}
