/*
 * Declares an empty public final class with no fields, methods or behavior.
 */
package app.muse.sensorbridge;

public final class BleSensorReader$1$$ExternalSyntheticBackportWithForwarding0 {}
