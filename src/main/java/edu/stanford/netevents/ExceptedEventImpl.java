package edu.stanford.netevents;

import java.util.Date;

/**
 * Implementation of ExceptedEvent: an EventImpl with the state of its exception.
 */
public class ExceptedEventImpl extends EventImpl implements ExceptedEvent {

    /**
     * Exception state read with the event; the values, null dates included, are returned as given.
     */
    private Date   _lastHarvestedAt;
    private String _status;
    private int    _errorNumber;
    private String _errorMessage;

    //the harvest count and the time of the exception are read with the rest of
    // the exception, and not kept
    ExceptedEventImpl(String anId, String aPostedBy, Date aPostedAt, String aDomain,
                      String aName, String aReferenceId, String[] someParms,
                      int aHarvestCount, Date aLastHarvestedAt, Date anExceptedAt,
                      String aStatus, int anErrorNumber, String anErrorMessage) {

        // Posted event fields and parameters are kept by EventImpl; this class adds only the
        // exception state.
        super(anId, aPostedBy, aPostedAt, aDomain, aName, aReferenceId, someParms);
        _lastHarvestedAt = aLastHarvestedAt;
        _status = aStatus;
        _errorNumber = anErrorNumber;
        _errorMessage = anErrorMessage;

    } //constructor (13 args)

    public Date getLastHarvestedAt () {
        return _lastHarvestedAt;
    }

    public String getStatus () {
        return _status;
    }

    public int getErrorNumber () {
        return _errorNumber;
    }

    public String getErrorMessage () {
        return _errorMessage;
    }

} //ExceptedEventImpl
