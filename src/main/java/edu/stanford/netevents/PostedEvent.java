package edu.stanford.netevents;

import java.util.Date;

/**
 *
 * An Event that has been posted to the datastore.
 *
 */

public interface PostedEvent extends Event {
    /**
     *
     * Retrieve the ID the datastore gave the Event.
     *
     * @return the ID of the Event
     *
     */

    public String getId();

    /**
     *
     * Retrieve the time the Event was posted.
     *
     * @return the time the Event was posted
     *
     */

    public Date getPostedAt();

    /**
     *
     * Retrieve the actor that posted the Event.
     *
     * @return the actor ID of the poster
     *
     */

    public String getPostedBy();
}
