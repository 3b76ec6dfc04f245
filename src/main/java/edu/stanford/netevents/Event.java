package edu.stanford.netevents;

/**
 *
 * An Event of a domain, named by its topic, linked to a reference and carrying up to
 * seven values.
 *
 */

public interface Event {
    /**
     *
     * Retrieve the domain the Event belongs to.
     *
     * @return the domain of the Event
     *
     */

    public String getDomain();

    /**
     *
     * Retrieve the name of the Event, which is its topic.
     *
     * @return the name of the Event
     *
     */

    public String getName();

    /**
     *
     * Retrieve the topic of the Event.
     *
     * @return the topic of the Event
     *
     */

    public String getTopic();

    /**
     *
     * Retrieve the reference ID the Event is linked to.
     *
     * @return the reference ID of the Event
     *
     */

    public String getReferenceId();

    /**
     *
     * Retrieve one value of the Event.
     *
     * @param anInstance the index of the value, from 0
     * @return the value, or null if the Event has no such value
     *
     */

    public String getParm(final int anInstance);

    /**
     *
     * Retrieve the values of the Event.
     *
     * @return the values of the Event
     *
     */

    public String[] getParms();

    /**
     *
     * Set the topic of the Event.
     *
     * @param aTopic the topic of the Event
     * @return this Event
     *
     */

    public Event setTopic(final String aTopic);

    /**
     *
     * Set the reference ID the Event is linked to.
     *
     * @param refId the reference ID of the Event
     * @return this Event
     *
     */

    public Event setReferenceId(final String refId);

    /**
     *
     * Set the values of the Event.
     *
     * @param someParms up to seven values
     * @return this Event
     *
     */

    public Event setParms(final String[] someParms);
}
