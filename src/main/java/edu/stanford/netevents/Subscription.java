package edu.stanford.netevents;

import java.util.Properties;

/**
 *
 * Representation of a Subscription to an EventService.
 *
 */

public interface Subscription {
    /**
     *
     * Retrieve the ID of the Subscription.
     *
     * @return the ID of the Subscription
     *
     */

    public String getId();

    /**
     *
     * Retrieve the subscriberId of the Subscription.
     *
     * @return the subscriberId of the Subscription
     *
     */

    public String getSubscriberId();

    /**
     *
     * Retrieve the domain of the Subscription.
     *
     * @return the domain of the Subscription
     *
     */

    public String getDomain();

    /**
     *
     * Return the next set of Events waiting to be processed.
     *
     * @param count the maximum number of elements to return in the array
     * @return up to the requested limit of Events currently awaiting processing
     *
     */

    public Event[] peek(final int count);

    /**
     *
     * Retrieve a SubscriptionQueue that will allow access to unprocessed Events for
     * the Subscription.
     *
     * @return a SubscriptionQueue connected to this Subscription
     *
     */

    public SubscriptionQueue getEvents();

    /**
     *
     * Retrieve a SubscriptionQueue that will allow access to unprocessed Events for
     * the Subscription.
     *
     * @param exceptionLimits the set of exception conditions to filter results with
     * @return a SubscriptionQueue connected to this Subscription
     *
     */

    public SubscriptionQueue getEvents(final Properties exceptionLimits);

    /**
     *
     * Retrieve a SubscriptionQueue that will allow access to unprocessed Exceptions for
     * the Subscription.
     *
     * @return a SubscriptionQueue connected to this Subscription
     *
     */

    public SubscriptionQueue getExceptions();

    /**
     *
     * Retrieve a SubscriptionQueue that will allow access to unprocessed Exceptions for
     * the Subscription.
     *
     * @param exceptionLimits the set of exception conditions to filter results with
     * @return a SubscriptionQueue connected to this Subscription
     *
     */

    public SubscriptionQueue getExceptions(final Properties exceptionLimits);
}
