/*
 * Provides static start, stop and mark hooks keyed by event name and tag; every body is empty, so
 * calls have no effect.
 */
package app.device;

public abstract class EventLog {

    public static void recordStart(String eventName, String tag) {
    }

    public static void recordStop(String eventName, String tag) {
    }

    public static void recordMark(String eventName, String tag) {
    }
}
