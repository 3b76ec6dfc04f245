package edu.stanford.netevents;

/**
 *
 * Representation of a queue used to access the pending Events for a Subscription.  These methods
 * access the pending Events in two ways.  One uses a live pointer to the pending list which may
 * expire and throw an EndOfQueueException.  The second uses an optional previously cached result
 * set stored via checkpoint.  The fence post represents the Event ID of the previous Event that
 * was processed.  Events will be retrieved, translated from binary data to a JavaBean and returned
 * via these calls.  If unable to coerce the Event data to an appropriate type an EventException
 * will be thrown.
 *
 */

public interface SubscriptionQueue {
    /**
     *
     * Harvest the next Event waiting to be processed for the Subscription away and allow it to 
     * be used by the invoker.
     *
     * @return the next Event waiting to be processed or null if no more Events exist
     *
     */

    public Event harvestNext() throws EndOfQueueException;

    /**
     *
     * Harvest all Events waiting to be processed for the Subscription away.  This operation will
     * harvest all posted Events that are waiting to be processed.  The subQueue can then be used
     * later to access the Events.
     *
     * @return all Events waiting to be processed for the Subscription, or null if no Events exist
     *
     */

    public Event[] harvest() throws EndOfQueueException;

    /**
     *
     * Harvest Events waiting to be processed for the Subscription away, limiting to the specified
     * number of Events.  This operation will harvest posted Events that are waiting to be
     * processed.  The subQueue can then be used later to access the Events.
     *
     * @param maxEvents the maximum number of Events to harvest
     * @return an array of Events waiting to be processed for the Subscription, or null if no
     *  Events exist
     *
     */

    public Event[] harvest(final int maxEvents) throws EndOfQueueException;

    /**
     *
     * Checkpoint the current set of posted Events for the Subscription.  This operation will calculate
     * the list of posted Events that are waiting to be processed and cache them locally to avoid
     * concurrent modification errors during processing.  It will also adjust the fence post to the
     * latest Event in the list.
     *
     * @throws EmptyQueueException if the queue is exhausted
     *
     */

    public void checkpoint() throws EmptyQueueException;

    /**
     *
     * Checkpoint the current set of posted Events for the Subscription thru the specified Event.
     * This operation will calculate
     * the list of posted Events that are waiting to be processed and cache them locally to avoid
     * concurrent modification errors during processing.  It will also adjust the fence post to the
     * latest Event in the list.
     *
     * @param lastEvent the last Event to be checkpointed
     *
     */

    public void checkpoint(final Event lastEvent);

    /**
     *
     * Post an exception to all subscriptions associated with this Queue.  This operation results in the
     * creation and posting of an Exception linked to the same Reference ID by using all current subscriptions.
     * The exception to be posted is specified by both the code value and the provided message.  The
     * message string can support parameterized messages which take input parameters by looking at
     * parent Exceptions as they are posted.
     *
     * @param referenceId the Reference ID the Exception is linked to
     * @param code the numeric code for the Exception being posted 500-599=fatal, 400-499=warning, 300-399=info
     * @param message the message text for the exception that is associated with the Reference Id
     *
     */

    public void except(final String referenceId, final int code, final String message);

    /**
     *
     * Post an exception to all subscriptions associated with this Queue.  This operation results in the
     * creation and posting of an Exception linked to the same Reference ID by using all current subscriptions.
     * The exception to be posted is specified by both the code value and the provided message.  The
     * message string can support parameterized messages which take input parameters by looking at
     * parent Exceptions as they are posted.
     *
     * @param event the Event that created the matching Exception
     * @param referenceId the Reference ID the Exception is linked to
     * @param code the numeric code for the Exception being posted 500-599=fatal, 400-499=warning, 300-399=info
     * @param message the message text for the exception that is associated with the Reference Id
     *
     */

    public void except(final Event event, final String referenceId, final int code, final String message);

    /**
     *
     * Retrieve the next SubQueue that mirrors the operations of the current SubQueue for the rest of the Events
     * in the Queue.
     *
     * @return the next SubQueue that mirrors the operations of the current SubQueue for the rest of the Events
     *  in the Queue.
     *
     */

    public SubscriptionQueue getNextSubQueue() throws EndOfQueueException;

    /**
     *
     * Determine if the current batch of Events is still being processed.  A batch is considered processed
     * if all Events in the batch have been posted for processing, not when all Events have been processed.
     * Only Exceptions will cause an Event to not be completed after notification.  SubQueues can also be
     * determined to be in the process of completing as well as suggested by this method.
     *
     * @return true if the current Event batch has been completed, at least physically, false if not
     *
     */

    public boolean isProcessingBatch();
}
