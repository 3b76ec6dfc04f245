package edu.stanford.netevents;

/**
 *
 * A posted Event held in a Subscription's cache, which tracks whether it has been
 * checkpointed or excepted.
 *
 */

public interface CachedEvent extends PostedEvent {
    /**
     *
     * Mark the Event as checkpointed.
     *
     */

    public void checkpoint();

    /**
     *
     * Mark the Event as excepted.
     *
     */

    public void except();

    /**
     *
     * Retrieve the state of the Event in the cache.
     *
     * @return the state of the Event
     *
     */

    public CachedItemStatus getStatus();
}
