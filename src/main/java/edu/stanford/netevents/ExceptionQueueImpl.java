/*
 * Hands out a subscription's excepted events one at a time for reprocessing. harvestNext fetches
 * the next one from the RPC handler and holds it as the current exception until checkpoint() or
 * except() settles it. The queue ends when the handler has nothing left, or when it returns an
 * exception already harvested again since this queue was created. Batch harvesting, sub-queues and
 * the variants that take an event argument all throw.
 */
package edu.stanford.netevents;

import edu.stanford.sunet.utils.SUUtils;

import java.util.Date;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of ExceptionQueue returned by a Subscription.
 * 
 * @see Event
 */
public class ExceptionQueueImpl implements SubscriptionQueue, Config {

    private static final Log logger = LogFactory.getLog(ExceptionQueueImpl.class);

    private RPCHandler _rpcHandler = null;

    /**
     * Set by harvestNext and cleared by checkpoint() or except(); both of those throw while it is
     * null, so each must follow a harvestNext.
     */
    private ExceptedEvent _currException;

    private boolean _debug = false;
    private boolean _trace = false;

    /**
     * Start of this pass: an exception last harvested after this moment counts as already seen.
     */
    private Date queueCreateDate = new Date();

    ExceptionQueueImpl(RPCHandler aHandler, Properties someProps) {

        _rpcHandler = aHandler;
        _currException = null;
        _debug = Boolean.valueOf(someProps.getProperty("debug"));
        _trace = Boolean.valueOf(someProps.getProperty("trace"));

        logger.trace("Constructed this -- " + this);
        logger.trace("queue create date " + queueCreateDate);

    }

    /**
     * Synchronized with checkpoint() and except(), so the current exception is not replaced
     * between one thread's harvest and its settlement.
     */
    public synchronized Event harvestNext() throws EndOfQueueException {

        logger.trace("harvestNext()");

        _currException = _rpcHandler.harvestException();
        if (_currException == null) {
            throw new EndOfQueueException();
        }

        // exceptions harvested after this queue was created were already seen in this pass
        if (_currException.getLastHarvestedAt().after(queueCreateDate)) {

            // When the pass ends this way, a handler that keeps a separate exception connection
            // has that connection closed.
            if (_rpcHandler instanceof ClosableExceptionConnection) {
                ((ClosableExceptionConnection)_rpcHandler).closeExceptionConnection();
            }

            throw new EndOfQueueException();

        }

        return _currException;

    }

    @Override
    public Event[] harvest() throws EndOfQueueException {

        throw new RuntimeException("harvest() not currently supported, use harvestNext()");

    }

    @Override
    public Event[] harvest(int max) throws EndOfQueueException {

        throw new RuntimeException("harvest(max) not currently supported, use harvestNext()");

    }

    @Override
    public synchronized void checkpoint() throws EmptyQueueException {

        if (_currException == null) {
            throw new RuntimeException("checkpoint() called before harvestNext()");
        }

        logger.trace("checkpoint(exception of " + _currException.getId() + ")");

        _rpcHandler.checkpoint(_currException);
        _currException = null;

    }

    public void checkpoint(Event anEvent) {
        throw new RuntimeException("this variant of checkpoint() not currently supported, use checkpoint()");
    }

    public synchronized void except(String aStatus, int errId, String errMsg) {

        if (_currException == null) {
            throw new RuntimeException("except() called before harvestNext()");
        }

        logger.trace("except(exception of " + _currException.getId() + ", " + aStatus + ", " + errId + ", "
                + errMsg + ")");

        // Before the handler gets errMsg, it goes through StringTools.replaceAll with the tab,
        // newline, carriage-return and form-feed characters and a space.
        _rpcHandler.except(_currException, aStatus, errId, StringTools.replaceAll(errMsg, "\t\n\r\f", " "));
        _currException = null;

    }

    public void except(Event anEvent, String aStatus, int errId, String errMsg) {

        throw new RuntimeException("this variant of except() not currently supported");

    }

    public SubscriptionQueue getNextSubQueue() throws EndOfQueueException {

        throw new RuntimeException("getNextSubQueue() not currently supported");

    }

    protected void trace(String traceMsg) {
        if (_debug)
            SUUtils.trace(traceMsg);
    }

    /**
     * This queue yields single exceptions, never batches.
     */
    public boolean isProcessingBatch() {
        return false;
    }

}
