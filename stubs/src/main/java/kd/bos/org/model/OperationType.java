package kd.bos.org.model;

/** Stand-in for the kind of change an org parameter asks of the org service. */
public enum OperationType {
    update, addDuty, enableDuty, disableDuty
}
