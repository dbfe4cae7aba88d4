package com.js.uremote.logging;

import org.slf4j.Logger;

/** Logs a failure thrown by a caller's callback, so one bad listener does not stop the others. */
public final class CallbackFailureLogger {
    private CallbackFailureLogger() { }

    public static void log(Logger logger, String message, Exception failure) {
        logger.warn(message, failure);
    }
}
