package edu.stanford.netevents;

/**
 *
 * Persist an Event by posting it to a locally cached Queue with or without the
 * ability to buffer the Events for performance.
 *
 */

public interface CachedQueue extends Queue {
    /**
     *
     * Schedule the Queue for flushing to diminish the possibility of the cache being lost
     * in fault scenarios such as server restarts.
     *
     */

    public void flush();

    /**
     *
     * Determine if all Events upto the specified EventID have been posted.
     *
     * @param eventID the event ID to check, or unique ID used as the Event ID
     * @return true if the event has been posted; false if not
     *
     */

    public boolean isPosted(final String eventID);

    /**
     *
     * Determine if all Events upto the specified EventID have been posted.
     *
     * @return true if the event has been posted; false if not
     *
     */

    public boolean isPosted(final String[] eventIDs);

    /**
     *
     * Close the CachedQueue
     *
     * @param flushData true to flush cached Events; false to drop cached Events
     *
     */

    public void close(final boolean flushData);
}
