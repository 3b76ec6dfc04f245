package edu.stanford.netevents;

import edu.stanford.sunet.utils.SUUtils;

import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** This is the base of the harvester with the event queue capability.  
  This implements the harvester event queue.
 */
 
class QueueImpl implements Queue, Config
{
	protected final static Log logger=LogFactory.getLog(QueueImpl.class);

	private QueueManager _manager = null;
	private String _domain = null;
	private String _actor = null;
	private boolean _debug = false;

	QueueImpl(QueueManager aQManager, Properties someProps)
	{
		_manager = aQManager;
		_domain = someProps.getProperty("domain");
		_actor = someProps.getProperty("actorId");
		// True only when "debug" is "true" in any letter case. A missing value gives false.
		_debug = new Boolean(someProps.getProperty("debug"));
		logger.trace("Constructed this -- "+this);
	}

	/** Get the queue manager associated with this event queue
	 */
	public QueueManager getQueueManager()
	{
		return _manager;
	}

	/** Get the event domain passed in when the harvester was constructed
	 */
	public String getDomain() { return _domain; }

	/** Get the software actor specified when the harvester was constructed
	 */
	public String getActor() { return _actor; }

	/** Set the current domain to the specified domain
	 */
	public void setDomain(String domain) { _domain = domain; }

	/** Post the specified event to the harvester event queue
	 */
	public void post(Event anEvent)
	{
		logger.trace("Posting Event - "+anEvent);
		getQueueManager().post(anEvent);
	}

	/** Post a general purpose event to the harvester event queue
	 */
	public void post(String aTopic, String aRefId, String [] someParms)
	{
		// General-purpose posts require a domain. Without one, nothing is built or posted.
		if(getDomain() == null)
			throw new RuntimeException("missing domain");
		logger.trace("Posting Event - topic = "+aTopic+", refId = "+aRefId+", params = "+Arrays.toString(someParms));
		// The event is built from this queue and sent through post(Event), so both kinds of post
		// reach the manager the same way.
		post(EventFactory.createEvent(this).setTopic(aTopic).setReferenceId(aRefId).setParms(someParms));
	}

	/** Nothing to clean up for this event queue
	 */
	public void close() {}

	/** Send trace message, if debugging is on.
	 * @param traceMsg String containing your message.
	 */
	protected void trace(String traceMsg)
	{
		if(_debug)
			SUUtils.trace(traceMsg);
	}

}
