package com.oblelia.app.jokesphone.huawei.other;

/**
 * Writes each entry to Logcat, with the stack trace appended when present, then passes it down the
 * chain.
 */
public class LogCatWrapper implements Log.LogNode {

    private Log.LogNode mNext;

    /**
     * {@inheritDoc}
     *
     * <p>When this method is called, the log information is sent to the android.util.Log(Logcat).</p>
     */
    @Override
    public void println(int priority, String tag, String msg, Throwable tr) {
        String logMsg = (msg == null) ? "" : msg;
        // Appends an exception to log information and sends it to Logcat if the exception is not null.
        String useMsg = (tr != null) ? logMsg + '\n' + android.util.Log.getStackTraceString(tr) : logMsg;
        android.util.Log.println(priority, tag, useMsg);
        // If the next log node is not empty, sends log information to the next node.
        if (mNext != null) {
            // Forwards the original msg and tr rather than useMsg, so later nodes do their own
            // formatting.
            mNext.println(priority, tag, msg, tr);
        }
    }

    public Log.LogNode getNext() {
        return mNext;
    }

    public void setNext(Log.LogNode node) {
        mNext = node;
    }

}
