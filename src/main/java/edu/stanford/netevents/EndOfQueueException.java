package edu.stanford.netevents;

/**
 *
 * Exception indicating that a Queue holds no more Events.
 *
 */

public class EndOfQueueException extends EventException {
    /**
     *
     * Create a default instance.
     *
     */

    public EndOfQueueException() {
        // Unchecked, since EventException extends RuntimeException, so throws clauses are
        // optional.
        super();
    }

    /**
     *
     * Create an instance with the specified message.
     *
     * @param aMessage the detail message
     *
     */

    public EndOfQueueException(String aMessage) {
        super(aMessage);
    }
}
