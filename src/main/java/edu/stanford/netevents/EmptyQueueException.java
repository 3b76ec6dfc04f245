package edu.stanford.netevents;

/**
 *
 * Exception indicating that a Queue is empty instead of holding a set of Events.
 *
 */

public class EmptyQueueException extends EventException {
    /**
     *
     * Create a default instance.
     *
     */

    EmptyQueueException() {
        // Package-private constructors mean only classes in this package can create this
        // exception.
        super();
    }

    /**
     *
     * Create an instance with the specified message.
     *
     * @param aMessage the detail message
     *
     */

    EmptyQueueException(String aMessage) {
        super(aMessage);
    }
}
