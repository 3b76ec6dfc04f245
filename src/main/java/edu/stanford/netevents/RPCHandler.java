package edu.stanford.netevents;

import java.io.File;

/**
 *
 * The connection of a Queue, Subscription or Poster to the datastore that holds the Events,
 * the fence posts of the Subscriptions and their exceptions.
 *
 */

public interface RPCHandler {
    /**
     *
     * Post an Event to the datastore.
     *
     * @param anEvent the Event to be posted
     *
     */

    public void post(final Event anEvent);

    /**
     *
     * Post every Event of a batch file written by a CachedQueue.
     *
     * @param aBatchFile the batch file, one Event a line
     *
     */

    public void post(final File aBatchFile);

    /**
     *
     * Harvest the Events of the Subscription's domain posted after its fence post.
     *
     * @param maxEvents the maximum number of Events to harvest
     * @return the Events in the order they were posted; an empty array if there are none
     *
     */

    public Event[] harvestEvents(final int maxEvents);

    /**
     *
     * Move the Subscription's fence post to the specified Event, or resolve the exception
     * if the Event is an ExceptedEvent.
     *
     * @param anEvent the Event to checkpoint, or null for the last Event harvested
     *
     */

    public void checkpoint(final Event anEvent);

    /**
     *
     * Record an exception of the Subscription for the specified Event, or update the
     * exception if the Event is an ExceptedEvent.
     *
     * @param anEvent the Event that could not be processed
     * @param aStatus the status of the exception
     * @param anErrNum the error number of the exception
     * @param anErrMessage the error message of the exception
     *
     */

    public void except(final Event anEvent, final String aStatus, final int anErrNum, final String anErrMessage);

    /**
     *
     * Harvest the Subscription's exception that was harvested longest ago.
     *
     * @return the exception, with the time it was last harvested before this call, or null
     *  if there is none
     *
     */

    public ExceptedEvent harvestException();
}
