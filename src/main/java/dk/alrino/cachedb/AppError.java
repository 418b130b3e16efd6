package dk.alrino.cachedb;

import java.io.IOException;

/**
 * Errors that carry a string resource instead of a fixed text. The message is looked up only when
 * it is read (a log line, a stack trace), through the application's resources, so it follows the
 * app language; before the application has started, the resource id stands in for it.
 */
final class AppError {

    /** Bad input. Callers catch IllegalArgumentException to mark the offending field. */
    static IllegalArgumentException argument(int res) {
        return new Argument(res);
    }

    /**
     * A state the operation cannot continue from. A Throwable among the format arguments also
     * becomes the cause, so its stack trace is kept.
     */
    static IllegalStateException state(int res, Object... args) {
        State error = new State(res, args);
        for (Object arg : args) {
            if (arg instanceof Throwable cause) {
                error.initCause(cause);
                break;
            }
        }
        return error;
    }

    /** A resource that cannot be read; thrown from methods that declare IOException. */
    static IOException io(int res) {
        return new Io(res);
    }

    private static String text(int res, Object[] args) {
        try {
            return CacheDbApplication.instance().getString(res, args);
        } catch (RuntimeException unavailable) {
            // Not started yet (instance() throws an AppError itself), or the resource is missing.
            return "string resource 0x" + Integer.toHexString(res);
        }
    }

    private static final class Argument extends IllegalArgumentException {
        private final int res;

        Argument(int res) {
            this.res = res;
        }

        @Override
        public String getMessage() {
            return text(res, new Object[0]);
        }
    }

    private static final class State extends IllegalStateException {
        private final int res;
        private final Object[] args;

        State(int res, Object[] args) {
            this.res = res;
            this.args = args;
        }

        @Override
        public String getMessage() {
            return text(res, args);
        }
    }

    private static final class Io extends IOException {
        private final int res;

        Io(int res) {
            this.res = res;
        }

        @Override
        public String getMessage() {
            return text(res, new Object[0]);
        }
    }

    private AppError() {
    }
}
