package kd.bos.exception;

/** Stand-in for the platform's error codes. */
public class BosErrorCode {
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "SQL error: %s");
}
