package com.oblelia.app.jokesphone.huawei.other;

/**
 * API for sending log output.
 *
 * The d / i / w / e methods send the log information to the log node you specify, with different log levels. If there is a Throwable value, it will also be recorded in the log.
 */

public class Log {

    /**
     * Debug-level mask.
     */
    public static final int DEBUG = 3;
    /**
     * Information-level mask.
     */
    public static final int INFO = 4;
    /**
     * Warning-level mask.
     */
    public static final int WARN = 5;
    /**
     * Error-level mask.
     */
    public static final int ERROR = 6;

    /**
     * Head of the node chain, shared by all callers. It is null until setLogNode is called, and
     * while it is null every log call is silently dropped.
     */
    private static LogNode mLogNode;

    /**
     * Send the content to the log node at the DEBUG label.
     *
     * @param tag Flags the source of a log entry.
     * @param msg Content to be recorded in the log.
     * @param tr  The Throwable entity to be recorded in the log.
     */
    public static void d(String tag, String msg, Throwable tr) {
        println(DEBUG, tag, msg, tr);
    }

    /**
     * Send msg to the log node at the DEBUG label.
     *
     * @param tag Flags the source of a log entry.
     * @param msg Content to be recorded in the log.
     */
    public static void d(String tag, String msg) {
        // The short forms pass a null Throwable, so nodes must accept tr == null.
        d(tag, msg, null);
    }

    /**
     * Send the content to the log node at the INFO label.
     *
     * @param tag Flags the source of a log entry.
     * @param msg Content to be recorded in the log.
     * @param tr  The Throwable entity to be recorded in the log.
     */
    public static void i(String tag, String msg, Throwable tr) {
        println(INFO, tag, msg, tr);
    }

    /**
     * Send msg to the log node at the INFO label.
     *
     * @param tag Flags the source of a log entry.
     * @param msg Content to be recorded in the log.
     */
    public static void i(String tag, String msg) {
        i(tag, msg, null);
    }

    /**
     * Send the content to the log node at the WARN label.
     *
     * @param tag Flags the source of a log entry.
     * @param msg Content to be recorded in the log.
     * @param tr  The Throwable entity to be recorded in the log.
     */
    public static void w(String tag, String msg, Throwable tr) {
        println(WARN, tag, msg, tr);
    }

    /**
     * Send msg to the log node at the WARN label.
     *
     * @param tag Flags the source of a log entry.
     * @param msg Content to be recorded in the log.
     */
    public static void w(String tag, String msg) {
        w(tag, msg, null);
    }

    /**
     * Send msg to the log node at the WARN label.
     *
     * @param tag Flags the source of a log entry.
     * @param tr  The Throwable entity to be recorded in the log.
     */
    public static void w(String tag, Throwable tr) {
        // This passes a null msg, so every node must accept msg == null; LogCatWrapper turns it
        // into an empty string.
        w(tag, null, tr);
    }

    /**
     * Send content to the log node at the ERROR label.
     *
     * @param tag Flags the source of a log entry.
     * @param msg Content to be recorded in the log.
     * @param tr  The Throwable entity to be recorded in the log.
     */
    public static void e(String tag, String msg, Throwable tr) {
        println(ERROR, tag, msg, tr);
    }


    /**
     * Send msg to the log node at the ERROR label.
     *
     * @param tag Flags the source of a log entry.
     * @param msg Content to be recorded in the log.
     */
    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    /**
     * All level methods end here. Priorities 3 to 6 match android.util.Log levels, and no level
     * filtering happens at this point.
     */
    public static void println(int priority, String tag, String msg, Throwable tr) {
        if (mLogNode != null) {
            mLogNode.println(priority, tag, msg, tr);
        }
    }

    public static void println(int priority, String tag, String msg) {
        println(priority, tag, msg, null);
    }

    public static LogNode getLogNode() {
        return mLogNode;
    }

    /**
     * Replaces the whole chain; any further nodes must be linked through each node's own next
     * reference.
     */
    public static void setLogNode(LogNode node) {
        mLogNode = node;
    }

    /**
     * A node may forward each entry to a next node, forming a chain.
     */
    public interface LogNode {
        void println(int priority, String tag, String msg, Throwable tr);
    }

}
