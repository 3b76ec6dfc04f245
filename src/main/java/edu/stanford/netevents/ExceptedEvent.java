package edu.stanford.netevents;

import java.util.Date;

/**
 *
 * A posted Event that a Subscription excepted, with the state of the exception.
 *
 */

public interface ExceptedEvent extends PostedEvent {
    /**
     *
     * Retrieve the time the exception was last harvested.
     *
     * @return the time the exception was last harvested
     *
     */

    public Date getLastHarvestedAt();

    /**
     *
     * Retrieve the status given when the Event was excepted.
     *
     * @return the status of the exception
     *
     */

    public String getStatus();

    /**
     *
     * Retrieve the error number given when the Event was excepted.
     *
     * @return the error number of the exception
     *
     */

    public int getErrorNumber();

    /**
     *
     * Retrieve the error message given when the Event was excepted.
     *
     * @return the error message of the exception
     *
     */

    public String getErrorMessage();
}
