package edu.stanford.netevents;

/**
 *
 * An RPCHandler whose connection for harvesting exceptions can be closed at the end of a pass.
 *
 */

public interface ClosableExceptionConnection {
    /**
     *
     * Close the connection used to harvest exceptions; the next call opens a new one.
     *
     */

    public void closeExceptionConnection();
}
