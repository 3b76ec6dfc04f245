/*
 * Hands out cached events to a subscriber one at a time, in batches, or in sub-queues
 * ("queuelets") that hold a run of events sharing a reference id, and records checkpoints and
 * exceptions on them. A top-level instance reads its event array lazily from the Cache; a queuelet
 * is built over a fixed array with no cache. A cursor marks the last event handed out, and peek,
 * next and harvest all move through it. checkpoint() on the top level passes the call to the
 * queuelet made by the last harvest, then prunes and reloads the cache once the whole array has
 * been consumed.
 */
package edu.stanford.netevents;

import edu.stanford.sunet.utils.SUUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 *
 * Subscription queue implementation.
 *
 */

class SubscriptionQueueImpl implements SubscriptionQueue, Config {
    
    private static final Log logger = LogFactory.getLog(SubscriptionQueueImpl.class);

    private Cache cache;
    private RPCHandler rpcHandler = null;
    private boolean groupByRefId = false;
    private Event[] events;
    /**
     * Index of the last event handed out; -1 means none yet. It is reset whenever the array is
     * reloaded.
     */
    private int cursor = -1;
    /**
     * The sub-queue created by the last harvest call, so that checkpoint() can pass the call to
     * it.
     */
    private SubscriptionQueue queuelet;
    private boolean debug = false;
    private boolean trace = false;

    SubscriptionQueueImpl(Cache aCache, RPCHandler aHandler, Properties someProps) {
      cache = aCache;
      rpcHandler = aHandler;
      events = null;
      // Boolean.valueOf yields false for a missing property, so every flag defaults to off.
      groupByRefId = Boolean.valueOf(someProps.getProperty("groupByReferenceId")).booleanValue();
      debug = Boolean.valueOf(someProps.getProperty("debug")).booleanValue();
      trace = Boolean.valueOf(someProps.getProperty("trace")).booleanValue();
    }

  // Queuelet constructor: works on a fixed set of events without a cache
  private SubscriptionQueueImpl(Event[] someEvents, RPCHandler aHandler, boolean aDebugFlag, boolean aTraceFlag) {
      cache = null;
      rpcHandler = aHandler;
      events = someEvents;
      debug = aDebugFlag;
      trace = aTraceFlag;
  }
  /*
   *
   * Public methods
   *
   */
    
  public SubscriptionQueue getNextSubQueue() throws EndOfQueueException {
    logger.trace("getNextSubQueue()");
    // If in queuelet mode, throw exception on end of Queue
    if (cache == null && events != null && cursor >= events.length)
      throw new EndOfQueueException();
    List<CachedEvent> list = new ArrayList<CachedEvent>(5);
    Event theEvent =  null;
      try {
        theEvent = peekNextEvent();
      } catch (EndOfQueueException e) {
        if (cache == null) 
          throw e;
        // The batch is exhausted: prune the cache, reload, and peek again from the start of the
        // fresh array.
        cache.checkpoint(true);
        getEventsFromCache();
        theEvent = peekNextEvent();
      }
      String svRefId = theEvent.getReferenceId();
      // Collects the run of consecutive events with the same reference id. With groupByRefId, each
      // reference id forms one run, so the queuelet gets the whole group.
      while (cursor < events.length && svRefId.equals(theEvent.getReferenceId())) {
          list.add(getNextEvent());
          try {
              theEvent = peekNextEvent();
          } catch (EndOfQueueException e) {
              break;
          }
      }
      logger.trace("Creating new queuelet with " + list.size() + " events -- " + list);
      return new SubscriptionQueueImpl(list.toArray(new CachedEvent[0]), rpcHandler, debug, trace);
  }

  public boolean isProcessingBatch() {
    if (cache != null)
      return cache.isProcessingBatch();
    return false;
  }

  protected CachedEvent[] getEvents() throws EndOfQueueException {
    logger.trace("getEvents()");
    if (cache != null && events == null)
       getEventsFromCache();
    if (events == null || events.length == 0) 
       throw new EndOfQueueException("getEvents() called on empty cache");
    return (CachedEvent[])events;
   }

  protected CachedEvent getCurrentEvent() throws EndOfQueueException {
      // With nothing handed out yet this returns null without touching the cache.
      return cursor == -1 ? null : getEvents()[cursor];
  }

  protected synchronized CachedEvent getNextEvent() throws EndOfQueueException {
    logger.trace("getNextEvent(), cursor=" + cursor);
    try {
      // Pre-increment hands out the next event. If that runs past the end, the increment is
      // undone, so the cursor stays on the last valid index, e.g. length 3: cursor 2 becomes 3,
      // fails, and goes back to 2.
      return getEvents()[++cursor];
    } catch (ArrayIndexOutOfBoundsException e) {
      --cursor;
      throw new EndOfQueueException();
    }
  }

  protected synchronized CachedEvent peekNextEvent() throws EndOfQueueException {
    logger.trace("peekNextEvent(), cursor="+cursor);
    try {
        // Reads the event after the cursor without moving it.
        return getEvents()[cursor+1];
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new EndOfQueueException();
    }
  }

  public int getQueueSize() {
      try {
          // In cache mode this is the cache's full count, not the number still unread. An empty
          // queue reports 0.
          return cache == null ? getEvents().length : cache.getEvents().length;
      } catch (EndOfQueueException e) {
          return 0;
      }
  }

  @Override
  public void checkpoint() throws EmptyQueueException {
      logger.trace("checkpoint() called; current value of _cursor is " + cursor);
      if (events == null || events.length == 0)
          throw new EmptyQueueException("checkpoint() called on empty cache");
      if (cache == null) {
          logger.trace("queuelet checkpoint()");
          // A queuelet checkpoints every event up to the cursor, then drops its array, so a second
          // call throws EmptyQueueException.
          for (int i = 0; i <= cursor; i++) {
              logger.trace("checkpointing " + (i+1) + " of " + events.length);
              checkpoint(events[i]);
          }
          events = null;
          return;
      }
      if (queuelet != null) {
          logger.trace("delegating checkpoint()");
          queuelet.checkpoint();
          logger.trace("SubscriptionQueue.checkpoint()");
      } else {
        logger.trace("SubscriptionQueue.checkpoint()");
        logger.trace("checkpointing " + (cursor+1) + " of " + events.length);
        checkpoint(events[cursor]);
      }
      // if all events are checkpointed, then prune the cache
      if ((cursor + 1) == events.length) {
          cache.checkpoint(true);
          events = null;
          cursor = -1;
      }
      else {
          cache.checkpoint(false);
      }
  }

  public void checkpoint(Event anEvent) {
    String eventId = ((PostedEvent)anEvent).getId();
    logger.trace("checkpoint(" + eventId + ")");
    // Locks on the event itself, so a checkpoint and an except() on the same event never overlap.
    synchronized (anEvent) {
      ((CachedEvent)anEvent).checkpoint();
    }
  }

  public void except(String aStatus, int anErrNum, String anErrMessage) throws EventServiceException {
      try {
          except(getCurrentEvent(), aStatus, anErrNum, anErrMessage);
      } catch (EndOfQueueException e) {
          // Reached when getEvents() finds no events at all. The call is ignored rather than
          // propagated.
          System.err.println("No current event, except() ignored!");
      }
  }

  public void except(Event anEvent, String aStatus, int anErrNum, String anErrMessage) throws EventServiceException {
    String eventId = ((PostedEvent)anEvent).getId();
    logger.trace("except(" + eventId + ", " + aStatus + ", " + anErrNum + ", " + anErrMessage + ")");
    synchronized (anEvent) {
      // Before the RPC handler sees the message, it goes through StringTools.replaceAll with the
      // tab, newline, return and form-feed characters and a single space. The event is then marked
      // excepted locally.
      rpcHandler.except(anEvent, aStatus, anErrNum, StringTools.replaceAll(anErrMessage, "\t\n\r\f", " "));
      ((CachedEvent)anEvent).except();
    }
  }

  @Override
  public synchronized Event[] harvest(int max) throws EndOfQueueException {
      if (cache != null) {
          logger.trace("delegating harvest(" + max + ")");
          List<CachedEvent> list = new ArrayList<CachedEvent>(max);
          for (int i = 0; i < max; i++) {
              try {
                  list.add(getNextEvent());
              } catch (EndOfQueueException e) {
                  // Fails only if not a single event was available; a partial batch is returned.
                  if (i == 0) throw e;
                  else break;
              }
          }
          logger.trace("Creating new queuelet with " + list.size() + " events -- " + list);
          queuelet = new SubscriptionQueueImpl(list.toArray(new CachedEvent[0]), rpcHandler, debug, trace);
          // The events are wrapped in a queuelet and read back through it, which moves its cursor,
          // so a later checkpoint() covers exactly this batch.
          return queuelet.harvest(max);
      }
      logger.trace("harvest(" + max + ")");
      List<CachedEvent> list = new ArrayList<CachedEvent>(max);
      // Returns at most max of the remaining events, e.g. length 5, cursor 1, max 10 gives indices
      // 2, 3 and 4.
      for (int i = 0; i <  max && cursor < (events.length - 1); i++) {
          list.add(getNextEvent());
      }
      return list.toArray(new CachedEvent[0]);
  }

  @Override
  public synchronized Event[] harvest() throws EndOfQueueException {
    logger.trace("harvest()");
    if (cache != null) {
      logger.trace("delegating harvest()");
      // In cache mode, a harvest with no limit returns the next group with the same reference id
      // as a queuelet.
      queuelet = getNextSubQueue();
      return queuelet.harvest();
    }
    Event[] someEvents = getEvents();
    // Marks the whole array as handed out, so a later checkpoint() covers every event.
    cursor = someEvents.length-1;
    return someEvents;
  }

  public Event harvestNext() throws EndOfQueueException {
      logger.trace("harvestNext()");
      CachedEvent currEvent = getCurrentEvent();
      CachedEvent theEvent = currEvent;
      // An event still in INITIAL status has been neither checkpointed nor excepted, so it is
      // returned again instead of advancing.
      if (theEvent != null && theEvent.getStatus().equals(CachedItemStatus.INITIAL))
        logger.trace("current event not acknowledged/excepted, cursor not advanced");
      else 
          try {
              theEvent = getNextEvent();
          } catch (EndOfQueueException e) {
              if (cache == null) throw e;
              // If nothing was handed out before the end was reached, the queue really is empty
              // and no reload is tried.
              if (currEvent == null) throw e;
              cache.checkpoint(true);
              getEventsFromCache();
              return harvestNext();
          }
      return theEvent;
  }

  protected void getEventsFromCache() throws EndOfQueueException {
      logger.trace("getEventsFromCache()");
      // A reloaded array is always read from its start.
      cursor = -1;
      CachedEvent[] cachedEvents = cache.getEvents();
      if (!groupByRefId) {
          events = cachedEvents;
      }
      else {
          // Step 1. Sort events into groups by reference id
          Map<String,List<CachedEvent>> eventMap =
            new HashMap<String,List<CachedEvent>>(Math.max(cachedEvents.length/4, 1));
          // populate Map with keys: reference Id, values collection of CachedEvents
          for (int i = 0; i < cachedEvents.length; i++) {
              String mapKey = cachedEvents[i].getReferenceId();
              List<CachedEvent> tmpList = null;
              if (eventMap.containsKey(mapKey)) {
                  tmpList = eventMap.get(mapKey);
              }
              else {
                  tmpList = new ArrayList<CachedEvent>(5);
                  eventMap.put(mapKey, tmpList);
              }
              tmpList.add(cachedEvents[i]);
          }
          // Step 2. Create new events array in proper order.
          List<CachedEvent> eventList = new ArrayList<CachedEvent>();
          // Groups are joined in HashMap iteration order, so groups may not keep arrival order,
          // but events inside a group do.
          for (List<CachedEvent> valueList : eventMap.values()) {
              eventList.addAll(valueList);
          }
          events = eventList.toArray(new CachedEvent[0]);
      }
      if (debug) {
          for (int i = 0; i < events.length; i++) {
              logger.trace("_events[" + i +"] " + events[i]);
          }
      }
  }

  /************************************************************
   *
   * Trace methods
   */
  protected void trace(String tmsg) {
      if (debug) SUUtils.trace(tmsg);
  }
} // end class SubscriptionQueueImpl
