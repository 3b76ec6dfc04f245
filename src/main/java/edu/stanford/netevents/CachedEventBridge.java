/*
 * Adapts a PostedEvent to CachedEvent. The bridge keeps its own cache status, which starts at
 * INITIAL and is changed by checkpoint and except, and passes every Event getter and setter
 * straight to the wrapped event. Cache builds these for harvested events and hands the handler the
 * wrapped event from getWrappedEvent instead of the bridge.
 */
package edu.stanford.netevents;

import java.util.Date;

public class CachedEventBridge
	implements CachedEvent {
	
	
	//wraps an Event so that it is also a CachedEvent.
    PostedEvent wrappedEvent;
    /**
     * The status lives only in the bridge, so the wrapped event never sees checkpoint or except.
     */
    private CachedItemStatus status;

    CachedEventBridge (PostedEvent wrapIt) {

        wrappedEvent = wrapIt;
        status = CachedItemStatus.INITIAL;

    } //constructor
    
    /**
     * Returns the same object given to the constructor, which is what Cache passes to the
     * handler's checkpoint.
     */
    public Event getWrappedEvent() {
    	return wrappedEvent;
    }
    
    public String toString() {
    	
    	return "CachedEventBridge wrapping: "+wrappedEvent;
    	
    } //toString
    
    //CachedEvent methods

    
    public void checkpoint() {

        status = CachedItemStatus.CHECKPOINTED;

    } //checkpoint

    
    public void except() {

        status= CachedItemStatus.EXCEPTED;

    } //except

    
    public CachedItemStatus getStatus() {

        return status;

    } //getStatus

    //Event methods

    
    public String     getId () {
    	return wrappedEvent.getId();
    }
    
    
    public Date     getPostedAt () {
    	return wrappedEvent.getPostedAt();
    }

    public String getPostedBy () {
    	return wrappedEvent.getPostedBy();
    }

    
    public String getDomain () {
    	return wrappedEvent.getDomain();
    }

    
    public String getName () {
    	return wrappedEvent.getName();
    }

    
    public String getParm (int anInstance) {
    	return wrappedEvent.getParm(anInstance);
    }

    
    public String[] getParms () {
    	return wrappedEvent.getParms();
    }

    
    public String getReferenceId () {
    	return wrappedEvent.getReferenceId();
    }

    
    public String getTopic () {
    	return wrappedEvent.getTopic();
    }

    
    /**
     * The setters return the wrapped event's own result, not this bridge, so a chained call made
     * on that result no longer goes through the bridge.
     */
    public Event setParms (String[] someParms) {	 
    	return wrappedEvent.setParms(someParms);
    }

    
    public Event setReferenceId (String refId) {
    	return wrappedEvent.setReferenceId(refId);
    }

    
    public Event setTopic (String aTopic) {
    	return wrappedEvent.setTopic(aTopic);
    }
    
    
    
} //CachedEventBridge
