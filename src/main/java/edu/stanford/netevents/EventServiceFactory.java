/*
 * Keeps one replaceable, process-wide factory for EventService instances. The default factory
 * builds an EventServiceImpl through getService. setFactory installs another factory until
 * resetFactory restores the default.
 */
package edu.stanford.netevents;

import java.util.Properties;

public abstract class EventServiceFactory {

	//default factory...can be replaced
	
  public static EventService getService(Properties someProps) {
    // Builds a new EventServiceImpl on every call, whatever factory setFactory installed.
    return new EventServiceImpl(someProps);
  }
  
	/**
	 * Set when the class loads, so getFactory never returns null unless setFactory(null) is
	 * called.
	 */
	private static EventServiceFactory factory = createDefaultFactory();


	public static void resetFactory()
	{
		setFactory(createDefaultFactory());
	}

	private static EventServiceFactory createDefaultFactory()
	{
		return new EventServiceFactory()
		{
			public EventService createEventService( Properties someProps)
			{
				return getService(someProps);
			}
		};
	}

	public static void setFactory(EventServiceFactory factory)
	{
		EventServiceFactory.factory = factory;
	}

	public static EventServiceFactory getFactory()
	{
		return factory;
	}


	public abstract EventService createEventService( Properties someProps );


}
