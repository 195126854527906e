/*
 * Status codes for a request's outcome.
 */
package lannotec;

public final class ResultCodes {
    public static final class Status {
        public static final int SUCCESS = 0;
        public static final int DATA_ERROR = 1;
        public static final int NETWORK_ERROR = 2;
        /** The server answered, but not with the data. */
        public static final int FAILED = DATA_ERROR;
    }
}
