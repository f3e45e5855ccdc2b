package kd.bos.entity.validate;

/** Stand-in for the level of a message. */
public enum ErrorLevel {
    FatalError, Error, Warning
}
