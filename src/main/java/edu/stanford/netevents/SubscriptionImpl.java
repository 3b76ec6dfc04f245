package edu.stanford.netevents;

import edu.stanford.sunet.utils.SUUtils;

import java.sql.Connection;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subscription for one actor and domain. Queues are built fresh on each request.
 */
class SubscriptionImpl implements Subscription, Config
{

	private static final Log logger=LogFactory.getLog(SubscriptionImpl.class);
	protected static String _SupportingPackage = "edu.stanford.netevents";

	private Connection connection = null;

	private boolean _debug = false;
	private boolean _trace = false;
	protected String _actor;
	protected String _domain;
	protected Properties _props = null;
	private SubscriptionQueueImpl events = null;
	private SubscriptionQueueImpl exceptions = null;

	/** Private constructor called by the other constructors 
	 */
	private SubscriptionImpl(String aDomain, String anActorId, boolean aDebugFlag)
	{
		_domain = aDomain;
		_actor = anActorId;
		_debug = aDebugFlag;
	}

	/** Constructor for a SubscriptionImpl instance using an SQL connection
	 */
	SubscriptionImpl(String aDomain, String anActorId, boolean aDebugFlag, Connection aSQLConnection)
	{
		// This constructor leaves _props null, so the no-argument getEvents and getExceptions pass
		// null properties.
		this(aDomain,anActorId,aDebugFlag);
		connection = aSQLConnection;
		logger.trace("Constructed this -- "+this);
	}

	/** Constructor for a SubscriptionImpl instance
	 */
	SubscriptionImpl(String aDomain, Properties someProps)
	{
		// The actor comes from the actorId property and is null when that key is absent.
		this(aDomain, someProps.getProperty("actorId"), someProps);
	}

	/** Constructor for a SubscriptionImpl instance
	 */
	SubscriptionImpl(String aDomain, String anActor, Properties someProps)
	{
		this(aDomain, anActor, new Boolean(someProps.getProperty("debug")).booleanValue());
		// Cloned so that later changes to the caller's Properties object do not change this
		// subscription's settings.
		_props = (Properties)someProps.clone();
		logger.trace("Constructed this -- "+this);
	}

	/** Gets the event software actor this Harvester instance communicates with.
	 */
	private String getActorId()
	{
		return _actor;
	}

	public String getDomain()
	{
		return _domain;
	}

	public String getId()
	{
		// Actor and domain joined by '/', e.g. "a/b" with domain "d" gives "a/b/d".
		return _actor + "/" + _domain;
	}

	public String getSubscriberId()
	{
		// Only the first '/' is replaced, so "x/y/z" becomes "x_y/z". Requires a non-null actor.
		int index = _actor.indexOf('/');
		if(index > -1)
			return _actor.substring(0,index) + "_" + _actor.substring(index+1);
		else return _actor;
	}

	/**
	 * Always throws. Use getEvents instead.
	 */
	public Event [] peek(int max) {
		throw new UnsupportedOperationException("peek method of Subscription is not "+
				"supported in JMS version of event system");
	}

	/** Gets the queue of events filtered by and associated with this conversation,
	 * using the settings passed in on construction.
	 * @return A SubscriptionQueue object containing all filtered events, excluding exceptions.
	 */
	public SubscriptionQueue getEvents() 
	{ 
		return getEvents(_props);
	}

	/** Get the queue of events filtered by and associated with this conversation.  The
	 * events will be prepared based on the property settings passed in.
	 * @param harvestProps Settings conforming to Config keys
	 * @return A SubscriptionQueue object containing all filted events, excluding exceptions
	 */
	public SubscriptionQueue getEvents(Properties harvestProps)
	{
		// Every call creates a new handler, cache and queue. Nothing is shared between calls.
		RPCHandler theHandler =	RPCHandlerFactory.getRpcHandlerFactory().getRPCHandler(_domain,_actor,harvestProps);
		Cache theCache = new Cache(_domain,theHandler,harvestProps);
		return new SubscriptionQueueImpl(theCache,theHandler,harvestProps);
	}

	/** Gets the queue of exceptions associated with this conversation, using the
	 * settings passed in on construction.
	 * @return A SubscriptionQueue object containing filtered exceptions, excluding events.
	 */
	public SubscriptionQueue getExceptions() 
	{ 
		return getExceptions(_props);
	}

	/** Get the queue of exceptions associated with this conversation.  The exceptions
	 * will be prepared based on the property settings passed in.
	 * @param harvestProps Settings conforming to Config keys
	 * @return A SubscriptionQueue object containing filted exceptions, excluding events
	 */
	public SubscriptionQueue getExceptions(Properties harvestProps)
	{
		return new ExceptionQueueImpl(RPCHandlerFactory.getRpcHandlerFactory().getRPCHandler(_domain,_actor,harvestProps),harvestProps);
	}

	/** Standard Java method to construct a printable representation of this SubscriptionImpl instance.
	 * @return The String representation of this SubscriptionImpl instance.
	 */
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder(this.getClass().getName());
		buf.append("(harvester="+this.getActorId()+", domain="+this.getDomain()+")");
		return buf.toString();
	}

	/** Send debug message, if debugging is on.
	 * @param traceMsg String containing your message.
	 */
	protected void debug(String traceMsg)
	{
		if(_debug)
			SUUtils.trace(traceMsg);
	}

	/** Send trace message, if tracing or debugging is on.
	 * @param traceMsg String containing your message.
	 */
	protected void trace(String traceMsg)
	{
		// Fires when either flag is set.
		if(_trace || _debug)
			SUUtils.trace(traceMsg);
	}

}
