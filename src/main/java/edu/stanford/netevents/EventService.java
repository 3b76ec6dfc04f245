package edu.stanford.netevents;

/**
 *
 * A service that can be invoked to retrieve Queue instances.
 *
 */

public interface EventService {
    /**
     *
     * Retrieve a Queue for posting Events.
     *
     * @return the requested Queue instance
     *
     */

    public Queue getQueue();

    /**
     *
     * Retrieve a Queue for posting Events.
     *
     * @param eventType the event type for which a Queue is to be retrieved
     * @return the requested Queue instance
     *
     */

    public Queue getQueue(final String eventType);

    /**
     *
     * Retrieve a CachedQueue for posting Events.
     *
     * @return the requested Queue instance
     *
     */

    public CachedQueue getCachedQueue();

    /**
     *
     * Retrieve a CachedQueue for posting Events.
     *
     * @param eventType the event type for which a Queue is to be retrieved
     * @return the requested Queue instance
     *
     */

    public CachedQueue getCachedQueue(final String eventType);

    /**
     *
     * Retrieve a TransactionalQueue for posting Events.
     *
     * @return the requested Queue instance
     *
     */

    public TransactionalQueue getTransactionalQueue();

    /**
     *
     * Retrieve a TransactionalQueue for posting Events.
     *
     * @param eventType the event type for which a Queue is to be retrieved
     * @return the requested Queue instance or null
     *
     */

    public TransactionalQueue getTransactionalQueue(final String eventType);

    /**
     *
     * Retrieve a new Subscription to the EventService.
     *
     * @return the requested Subscription instance or null
     *
     */

    public Subscription getSubscription();

    /**
     *
     * Retrieve a new Subscription to the EventService.
     *
     * @param subscriptionId the ID of the Subscription to be retrieved
     * @return the requested Subscription instance or null
     *
     */

    public Subscription getSubscription(final String subscriptionId);

    /**
     *
     * Retrieve a new Subscription to the EventService.
     *
     * @param subscriptionId the ID of the Subscription to be retrieved
     * @param domain the domain of the Subscription to be retrieved
     * @return the requested Subscription instance or null
     *
     */

    public Subscription getSubscription(final String subscriptionId, final String domain);

    /**
     *
     * Return all Events associated with the specified reference.
     *
     * @param referenceId the ID of the Reference for which Events are to be retrieved
     * @param processedOnly return only Events that were processed
     * @return an array of Events associated with the Reference or null
     *
     */

    public Event[] getEvents(final String referenceId, final boolean processedOnly);

    /**
     *
     * Return all Events associated with the specified reference.
     *
     * @param reference the Reference for which Events are to be retrieved
     * @param processedOnly return only Events that were processed
     * @return an array of Events associated with the Reference or null
     *
     */

    public Event[] getEvents(final Referenceable reference, final boolean processedOnly);

    /**
     *
     * Determine if any exceptions exist in relation to the specified Reference.
     *
     * @param referenceId the Reference for which any exceptions are to be retrieved
     * @return true if any exceptions exist for the Reference; false if not
     *
     */

    public boolean hasExceptions(final String referenceId);

    /**
     *
     * Determine if any exceptions exist in relation to the specified Reference.
     *
     * @param reference the Reference for which any exceptions are to be retrieved
     * @return true if any exceptions exist for the Reference; false if not
     *
     */

    public boolean hasExceptions(final Referenceable reference);

    /**
     *
     * Return all exceptions associated with the specified reference.
     *
     * @param referenceId the ID of the Reference for which exceptions are to be retrieved
     * @return an array of exceptions associated with the Reference or null
     *
     */

    public ExceptedEvent[] getExceptions(final String referenceId);

    /**
     *
     * Return all exceptions associated with the specified reference.
     *
     * @param reference the Reference for which exceptions are to be retrieved
     * @return an array of exceptions associated with the Reference or null
     *
     */

    public ExceptedEvent[] getExceptions(final Referenceable reference);
}
