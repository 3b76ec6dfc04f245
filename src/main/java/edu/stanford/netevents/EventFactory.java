/*
 * Creates an event of the kind a queue needs: a CachedEventImpl for a CachedQueue, otherwise an
 * EventImpl. Either way it is stamped with the queue's domain and actor as poster.
 */
package edu.stanford.netevents;

public abstract class EventFactory {

    public static Event createEvent (QueueImpl aQueue) {

        EventImpl theEvent = null;

        if (aQueue instanceof CachedQueue)
            theEvent = new CachedEventImpl();
        else
            theEvent = new EventImpl();

        theEvent.setDomain (aQueue.getDomain());
        theEvent.setPostedBy (aQueue.getActor());

        return theEvent;

    } //createEvent

} //EventFactory
