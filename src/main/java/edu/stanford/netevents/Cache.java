/*
 * Holds one batch of events harvested from an RPCHandler and reports progress on it back to that
 * handler. getEvents loads a batch on demand. Callers then mark events checkpointed or excepted,
 * and checkpoint reports the last event of the unbroken run of finished events, keeping a
 * high-water mark so none is reported twice. checkpoint(true) and fill both end the batch through
 * flush: when few enough events are still unfinished, flush excepts those past the mark, then it
 * drops the batch so the next getEvents harvests a new one.
 */
package edu.stanford.netevents;

import edu.stanford.sunet.utils.SUUtils;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class Cache implements Config {

    protected static Log logger = LogFactory.getLog(Cache.class);

    //configuration parameters
    protected String 	   _domain,
                           _actor;
    protected String	   _path;

    /**
     * These defaults apply when the property is absent. Given values are parsed and made positive,
     * so "-5" becomes 5, and a non-numeric value throws NumberFormatException from the
     * constructor.
     */
    private   int		   _maxSize = 100,
                           _maxAutoExceptPct = 10;

    private   RPCHandler   _rpcHandler = null;

    /**
     * The current batch, or null when none is loaded; getEvents treats null as a signal to
     * harvest.
     */
    private   CachedEvent  _events[];

    /**
     * Index of the last event reported to the handler's checkpoint in this batch, or -1 when none
     * has been; empty resets it.
     */
    private   int		   _highWaterCP = -1;

    private boolean 	   _debug = false,
                           _trace = false;

    /**
     * Set by fill when the harvest is non-empty, and cleared by checkpoint(true).
     */
    private boolean		   _processingBatch = false;



    private Cache(String aDomain, String anActorId, String aCachePath,
                  String aCacheSize, String aLossPct, RPCHandler aHandler,
                  boolean aDebugFlag, boolean aTraceFlag) {

        _domain = aDomain;
        _actor = anActorId;
        _path = aCachePath;

        if (_path != null)
            _path = _path.trim();

        if (aCacheSize != null)
            _maxSize = Math.abs (Integer.parseInt (aCacheSize));
        if (aLossPct != null)
            _maxAutoExceptPct = Math.abs (Integer.parseInt (aLossPct));

        _rpcHandler = aHandler;

        _debug = aDebugFlag;
        _trace = aTraceFlag;
        
        logger.trace("Constructed this -- "+this);

    } //constructor


    /**
     * Returns 0 when no batch is loaded, instead of failing on the null array.
     */
    int eventCacheLength() {
    	
    	if (_events==null)
    		return 0;
    	
    	return _events.length;
    	
    }
    
    /**
     * new Boolean(String) is true only for "true" in any case, so a missing debug or trace
     * property leaves that flag false.
     */
    public Cache(String aDomain, RPCHandler aHandler, Properties someProps) {

        this(aDomain,
                someProps.getProperty("actorId"),
                someProps.getProperty("cachePath"),
                someProps.getProperty("cacheSize"),
                someProps.getProperty("lossPct"),
                aHandler,
                new Boolean(
                        someProps.getProperty("debug")).booleanValue(),
                new Boolean(
                        someProps.getProperty("trace")).booleanValue());

    } //Cache ( 3 args)


    /**
     * Returns the same array on every call until a flush empties it; the EndOfQueueException
     * declared by fill passes through here.
     */
    CachedEvent[] getEvents () throws EndOfQueueException {

        if (_events == null)
            fill();

        return _events;

    } //getEvents


    /**
     * Needs a loaded batch, since it reads _events.length directly.
     */
    int getLossPCT () {
        return getLossPCT (0, _events.length-1);
    }

    /**
     * Counts INITIAL events only inside lowSub..highSub but divides by the whole batch length,
     * with integer truncation: 3 INITIAL in a 20-event batch gives 15, and 1 of 3 gives 33.
     */
    synchronized int getLossPCT (int lowSub, int highSub) {

        int lost =0;

        for (int i = lowSub; i <= highSub; i++)
        {
            if (_events[i].getStatus().equals (CachedItemStatus.INITIAL) )
                ++lost;
        }

        return lost * 100 / _events.length;

    } //getLossPCT


    boolean isProcessingBatch() {
    	logger.trace("++++value of processingBatch: "+_processingBatch);
    	return _processingBatch;
    }
    
    /**
     * Needs a loaded batch. The scan starts at the current mark, not one past it, and stops at the
     * first INITIAL event. With statuses [done, done, INITIAL, done] and mark -1, highestOcc ends
     * at 1, so event 1 is reported and the mark becomes 1. If event 0 is INITIAL, highestOcc stays
     * -1 and nothing is reported.
     */
    synchronized void checkpoint (boolean doFlush) {
        logger.trace("Cache.checkpoint(" +doFlush+ ")");
        int highestOcc = -1;

        int i = ( _highWaterCP == -1 ? 0 : _highWaterCP );

        while (i < _events.length
                && ! _events[i].getStatus().equals (CachedItemStatus.INITIAL)
                ) { //while
            highestOcc = i ++;
        } //while

        if (highestOcc > _highWaterCP) {

        	//a bridged event is checkpointed through its wrapped event,
        	// and only when the batch is being flushed
        	
        	if (_events[highestOcc] instanceof CachedEventBridge) {
        		
        		if (doFlush) {
        			
        			_rpcHandler.checkpoint (((CachedEventBridge)_events[highestOcc]).getWrappedEvent());
        			// Without doFlush the mark stays where it was, so each later call scans again
        			// from the old mark.
        			_highWaterCP = highestOcc;
        			_processingBatch = false;
        			logger.trace("++++No longer processing batch");
        		}
        		
        	} else {
        		
        		// A non-bridged event is reported on every call that extends the run, whether or
        		// not the batch is flushed.
        		_rpcHandler.checkpoint (_events[highestOcc]);
        		_highWaterCP = highestOcc;
        		
        	} //if (instanceof)

        } //if

        // Flushing happens even when nothing new was checkpointed, and flush empties the batch, so
        // the next getEvents harvests again.
        if (doFlush) {
            
            flush();
            _processingBatch = false;
        	logger.trace("++++No longer processing batch");

        } //if (doFlush)

    } //checkpoint

    /**
     * Resets the mark together with the array, because the mark indexes into that array.
     */
    private void empty () {

    	logger.trace("Cache.empty()");

    	_events = null;

    	_highWaterCP = -1;

    } //empty ()

    private synchronized void fill () throws EndOfQueueException {

        logger.trace("Cache.fill(), max. " +_maxSize+ " events");

        // An unfinished batch is flushed first, so its leftover events are settled before the
        // array is replaced.
        if (_events != null)
            flush();

        Event[] rawEvents = _rpcHandler.harvestEvents (_maxSize);
        
        _processingBatch = rawEvents.length > 0;
    	logger.trace("++++Setting processingBatch to true");

        // This tests the array's runtime type, not its elements. Any other array has each element
        // wrapped in a bridge.
        if (rawEvents instanceof CachedEventImpl[])
        	_events = (CachedEventImpl[]) rawEvents;
        else
        	_events = convertToCachedEventType(rawEvents);
        
        logger.trace("cache has "+_events.length+" events");

    } //fill
    

    /**
     * Every raw event must be a PostedEvent or the cast throws ClassCastException. Each bridge
     * starts as INITIAL.
     */
    static CachedEvent[] convertToCachedEventType (Event[] rawEvents) {
    	
    	CachedEvent[] replacementEvents = new CachedEvent[rawEvents.length];

    	for (int i = 0; i < rawEvents.length; i++) {
    		
    		//instantiate CachedEventBridge
    		
    		replacementEvents[i] = new CachedEventBridge((PostedEvent)rawEvents[i]);
    		
    	} //for
    	
    	return replacementEvents;
    	
    }
    
    protected void finalize() {

        logger.trace("Cache.finalize()");
        if (_events != null)
            flush();

    } //finalize

    private void flush () {

        logger.trace("Cache.flush()");
        // Only events past the mark are candidates for auto-except. hiSub defaults to the last
        // index when the downward search finds no INITIAL event.
        int loSub = _highWaterCP + 1;
        int hiSub = _events.length - 1;

        //find the highest event still in its initial state
        for (int i = hiSub; i >= loSub; i --)
            if (_events[i].getStatus().equals (CachedItemStatus.INITIAL) ) {
                hiSub = i;
                break;
            }

        // Example: 10 events, mark 3, only event 7 INITIAL. loSub is 4, hiSub is 7, and the loss
        // is 1*100/10 = 10, which is within the default 10, so event 7 is excepted. With a higher
        // loss, or hiSub not above loSub, nothing is excepted and the batch is simply dropped.
        if (hiSub > loSub && getLossPCT (0, hiSub) <= _maxAutoExceptPct) {

            for (int i = loSub; i <= hiSub; i++) {

                if (_events[i].getStatus().equals (CachedItemStatus.INITIAL) ) {
                    _events[i].except();
                    _rpcHandler.except (_events[i], "BatchException", 101, null);
                } //if

            } //for

            // Called once after all the excepts in this pass, with null rather than a specific
            // event.
            _rpcHandler.checkpoint (null);

        } //if

        empty();

    } //flush

    /**
     * Prints through SUUtils only when the debug flag is set.
     */
    protected void trace(String traceMsg) {
        if (_debug)
            SUUtils.trace(traceMsg);
    }
    
} //Cache
