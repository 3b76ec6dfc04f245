package edu.stanford.netevents;

/**
 *
 * Exception indicating that an Event could not be handled.
 *
 */

public class EventException extends RuntimeException {
    /**
     *
     * Create a default instance.
     *
     */

    public EventException() {
        // Extends RuntimeException, so callers need not declare or catch it.
        super();
    }

    /**
     *
     * Create an instance with the specified message.
     *
     * @param aMessage the detail message
     *
     */

    public EventException(String aMessage) {
        super(aMessage);
    }
}
