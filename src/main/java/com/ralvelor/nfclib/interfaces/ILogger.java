/*
 * Levelled logging in which each LogLevel is switched on or off on its own. The log methods take a
 * level and a tag, then either text or bytes rendered as binary, hex or ASCII.
 */
package com.ralvelor.nfclib.interfaces;

/**
 * Logging used by the library, with levels that can be switched on and off.
 */
public interface ILogger {

    enum LogLevel {
        INFO, DEBUG, WARNING, ERROR
    }

    void disableLogging(LogLevel level);

    void enableLogging(LogLevel level);

    boolean isLoggingEnabled(LogLevel level);

    void logBinaryValue(LogLevel level, String tag, byte[] data);

    void logHexValue(LogLevel level, String tag, byte[] data);

    void logAsciiValue(LogLevel level, String tag, byte[] data);

    void log(LogLevel level, String tag, String msg);

    void log(LogLevel level, String tag, String msg, Throwable t);
}
