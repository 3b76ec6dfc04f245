/*
 * An EventException subtype with an optional message and package-private constructors.
 */
package edu.stanford.netevents;

public class ScatteredQueueException extends EventException
{
	ScatteredQueueException()
	{
		super();
	}
	ScatteredQueueException(String aMessage)
	{
		super(aMessage);
	}
}
