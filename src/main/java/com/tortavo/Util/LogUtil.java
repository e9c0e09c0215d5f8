package com.tortavo.Util;

import android.util.Log;

/**
 * Logging wrapper that derives the tag from a stack frame instead of taking it as an argument.
 */
public class LogUtil {

    // Frame 0 is getTag and frame 1 the logging method, so frame 2 is the caller.
    private static final int CALL_STACK_INDEX = 2;

    private static final String UNKNOWN_CLASS = "UnknownClass";

    /**
     * Prefers the file name without its extension, so "MainActivity.java" gives "MainActivity".
     * Otherwise it takes the text after the last dot of the class name, so "com.a.Foo$Bar" gives
     * "Foo$Bar". Any missing piece yields "UnknownClass".
     */
    private static String getCallerClassName(StackTraceElement[] stackTrace) {
        if (stackTrace == null || stackTrace.length <= CALL_STACK_INDEX) {
            return UNKNOWN_CLASS;
        }

        StackTraceElement caller = stackTrace[CALL_STACK_INDEX];
        if (caller == null) {
            return UNKNOWN_CLASS;
        }
        // 优先使用文件名（去掉扩展名），否则使用类的简单名
        String fileName = caller.getFileName();
        if (fileName == null || fileName.isEmpty()) {
            String className = caller.getClassName();
            if (className == null || className.isEmpty()) {
                return UNKNOWN_CLASS;
            }
            int lastDotIndex = className.lastIndexOf('.');
            // When there is no dot, or the only dot is at index 0, the whole name is kept.
            return lastDotIndex > 0 ? className.substring(lastDotIndex + 1) : className;
        }
        int lastDotIndex = fileName.lastIndexOf('.');
        return lastDotIndex > 0 ? fileName.substring(0, lastDotIndex) : fileName;
    }

    private static String getTag() {
        // Every log call builds a new Throwable to capture the full stack, so each message costs a
        // stack walk.
        return getCallerClassName(new Throwable().getStackTrace());
    }

    /**
     * @param message 日志消息
     * @return 日志系统写入的字节数
     * @apiNote DEBUG调试信息
     */
    public static int d(String message) {
        return Log.d(getTag(), message);
    }

    /**
     * @param format 格式，如 User: %s, ID: %d
     * @param args   参数，与 format 对应
     * @return 日志系统写入的字节数
     * @apiNote DEBUG 级别日志的格式化版本，使用 String.format 进行格式化
     */
    public static int df(String format, Object... args) {
        try {
            // A format that does not match its arguments is logged at ERROR level, with the raw
            // format and the exception, whatever level was requested.
            String message = String.format(format, args);
            return Log.d(getTag(), message);
        } catch (Exception e) {
            return Log.e(getTag(), "日志格式化错误: " + format, e);
        }
    }

    /**
     * ERROR 级别日志
     *
     * @param message 日志消息
     * @return 日志系统写入的字节数
     */
    public static int e(String message) {
        return Log.e(getTag(), message);
    }

    /**
     * ERROR 级别日志的格式化版本
     *
     * @param format 格式字符串，如 "User: %s, ID: %d"
     * @param args   参数，与 format 对应
     * @return 日志系统写入的字节数
     */
    public static int ef(String format, Object... args) {
        try {
            String message = String.format(format, args);
            return Log.e(getTag(), message);
        } catch (Exception e) {
            return Log.e(getTag(), "日志格式化错误: " + format, e);
        }
    }

    /**
     * @return 日志系统写入的字节数
     * @apiNote INFO 级别日志
     */
    public static int i(String message) {
        return Log.i(getTag(), message);
    }

    /**
     * @param message   日志消息
     * @param throwable 异常对象
     * @return 日志系统写入的字节数
     * @apiNote INFO级别日志
     */
    public static int i(String message, Throwable throwable) {
        return Log.i(getTag(), message, throwable);
    }

    /**
     * @param format 格式，如 User: %s, ID: %d
     * @param args   参数，与 format 对应
     * @return 日志系统写入的字节数
     * @apiNote INFO 级别日志的格式化版本，使用 String.format 进行格式化
     */
    public static int if_(String format, Object... args) {
        try {
            String message = String.format(format, args);
            return Log.i(getTag(), message);
        } catch (Exception e) {
            return Log.e(getTag(), "日志格式化错误: " + format, e);
        }
    }

    /**
     * @param message 日志消息
     * @return 日志系统写入的字节数
     * @apiNote VERBOSE 级别日志
     */
    public static int v(String message) {
        return Log.v(getTag(), message);
    }

    /**
     * @param message   日志消息
     * @param throwable 异常对象
     * @return 日志系统写入的字节数
     */
    public static int v(String message, Throwable throwable) {
        return Log.v(getTag(), message, throwable);
    }

    /**
     * WARNING级别日志
     *
     * @param message 日志消息
     * @return 日志系统写入的字节数
     */
    public static int w(String message) {
        return Log.w(getTag(), message);
    }

    /**
     * WARNING级别日志（带异常堆栈跟踪）
     *
     * @param throwable 异常对象
     * @return 日志系统写入的字节数
     */
    public static int w(Throwable throwable) {
        return Log.w(getTag(), throwable);
    }

    public static int w(String message, Throwable throwable) {
        return Log.w(getTag(), message, throwable);
    }

    /**
     * @return 日志系统写入的字节数
     * @apiNote Wtf级别日志
     */
    public static int wtf(String message) {
        return Log.wtf(getTag(), message);
    }

    /**
     * @param message   日志消息
     * @param throwable 异常对象
     * @return 日志系统写入的字节数
     */
    public static int wtf(String message, Throwable throwable) {
        return Log.wtf(getTag(), message, throwable);
    }

    /**
     * @param message   日志消息
     * @param throwable 异常对象
     * @return 日志系统写入的字节数
     * @apiNote DEBUG调试信息
     */
    public static int d(String message, Throwable throwable) {
        return Log.d(getTag(), message, throwable);
    }

    /**
     * @param message   日志消息
     * @param throwable 异常对象
     * @return 日志系统写入的字节数
     * @apiNote ERROR级别日志
     */
    public static int e(String message, Throwable throwable) {
        return Log.e(getTag(), message, throwable);
    }
}
