package edu.stanford.netevents;

/**
 *
 * Exception indicating that the EventService failed to reach or use its datastore or cache.
 *
 */

public class EventServiceException extends RuntimeException {
    /**
     *
     * Create an instance with the specified message.
     *
     * @param aMessage the detail message
     *
     */

    public EventServiceException(String aMessage) {
        // Unchecked, so callers of EventService methods need not declare it.
        super(aMessage);
    }
}
