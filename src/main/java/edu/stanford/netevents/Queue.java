package edu.stanford.netevents;

/**
 *
 * Persist an Event by posting it directly to the persistent message infrastructure.
 *
 */

public interface Queue {
    /**
     *
     * Place an Event into a queue for later processing.  This method will block till processed.
     *
     * @param event the Event to be posted
     *
     */

    public void post(final Event event);

    /**
     *
     * Place an Event into a queue for later processing.  This method will block till processed.
     *
     * @param orgURI the Organization URI identifying the trigger procedure
     * @param process the Process URI identifying the trigger procedure
     * @param stateURIs the State URI identifying the trigger procedure type and qualifying state information
     *
     */

    public void post(final String orgURI, final String process, final String[] stateURIs);

    /**
     *
     * Close the Queue
     *
     */

    public void close();
}
