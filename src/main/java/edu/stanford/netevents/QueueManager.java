/*
 * Forwards events to an RPCHandler and, unless runBackgroundPoster is turned off, attaches the
 * instance to one EventPoster thread per cache path, held in a static map shared by all instances.
 * The first manager for a path creates and starts the thread; later ones reuse it. Static
 * waitForPoster and getPosterThread look threads up by that same path string, which is how Poster
 * finds the thread started for each actor directory. The instance waitForPoster stops the thread
 * this manager uses.
 */
package edu.stanford.netevents;

import edu.stanford.sunet.utils.SUUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueueManager implements Config 
{

	protected final static Log logger = LogFactory.getLog(QueueManager.class);

	/**
	 * Keyed by trimmed cachePath; no shown code removes entries.
	 */
	private static Map<String,EventPoster> PosterThreads = new HashMap<String,EventPoster>();

	private RPCHandler handler;
	private String cachePath = null;
	private EventPoster poster = null;

	private boolean debug = false;
	private boolean trace = false;

	QueueManager(RPCHandler rpcHandler, Properties someProps) 
	{
		this(someProps.getProperty("actorId"),rpcHandler,someProps);
	}

	QueueManager(String actorID, RPCHandler rpcHandler, Properties someProps) 
	{
		handler = rpcHandler;

		// Set debug here on construction
		debug = new Boolean(someProps.getProperty("debug"));

		cachePath = someProps.getProperty("cachePath");
		if (cachePath != null)
			cachePath = cachePath.trim();
	        // Defaults to true; only a value equal to true ignoring case enables it, so any other
	        // text turns it off.
	        boolean runBackgroundPoster = new Boolean(someProps.getProperty("runBackgroundPoster","true"));

		if(runBackgroundPoster)
		{
			// Default path is the working directory plus the file separator plus eventCache.
			if (cachePath == null)
				cachePath = System.getProperty("user.dir") + System.getProperty("file.separator") + "eventCache";

			// See if a poster exists for this cache path yet
			if(PosterThreads.containsKey(cachePath))
			{
				// Use the existing poster thread
				logger.info("map of posters contains me -- '"+cachePath+"' use existing thread");
				poster = PosterThreads.get(cachePath);
			}
			else
			{
				// Create a poster thread for this cache path
				synchronized(PosterThreads)
				{
					PosterThreads.put(cachePath, poster = new EventPoster(this, someProps));
					poster.start();
				}
			}
		}
		else
		{
			logger.info("QueueManager not starting a background poster thread per "+
					"runBackgroundPoster setting");
			if(cachePath == null)
			{
				throw new IllegalArgumentException(
						"Missing property setting for 'cachePath' expected if runBackgroundPoster=false");
			}
			if(actorID == null)
			{
				throw new IllegalArgumentException(
						"Missing property setting for 'actorId' expected if runBackgroundPoster=false");
			}
			// Without a background poster the path is made actor-specific, e.g. cachePath
			// /var/cache with actorId a1 becomes /var/cache/a1; a path already ending in /a1 is
			// kept.
			if(!cachePath.endsWith("/"+actorID))
				cachePath = cachePath+"/"+actorID;
		}
	}

	void post(Event anEvent)
	{
		handler.post(anEvent);
	}

	void post(File someEvents)
	{
		handler.post(someEvents);
	}

	String getCachePath()
	{
		return cachePath;
	}

	void waitForPoster(boolean waitFlag)
	{
		// Interrupts the poster, gives it 2500 ms, asks it under its monitor to quit once idle,
		// then waits for it to finish. An interrupt of the calling thread ends the wait early.
		if(poster != null && waitFlag)
		{
			logger.trace("QueueManager waiting for poster...");
			poster.interrupt();
			try {
				System.err.println("sleeping 2500ms");
				Thread.sleep(2500);
				synchronized(poster) {
					poster.quitWhenIdle();
				}
				poster.join();
			} catch(InterruptedException e) {
				logger.trace("Interupted!!");
			}
		}
	}

	public static void waitForPoster(String aPosterPath, boolean waitFlag)
	{
		logger.trace("QueueManager.waitForPoster(path='"+aPosterPath+"',wait="+waitFlag+")");
		// Same shutdown sequence as the instance method but with a 1000 ms grace period; an
		// unknown path only logs a trace.
		if(PosterThreads.containsKey(aPosterPath))
		{
			if(waitFlag)
			{
				EventPoster thePoster = PosterThreads.get(aPosterPath);
				thePoster.interrupt();
				try {
					Thread.sleep(1000);
					synchronized(thePoster) {
						thePoster.quitWhenIdle();
					}
					thePoster.join();
				} catch(InterruptedException ign) {}
			}
		}
		else logger.trace("No poster thread found for path "+aPosterPath);
	}

	static EventPoster getPosterThread(String aPosterPath)
	{
		logger.trace("In getPosterThread("+aPosterPath+")");
		// Returns null for a path with no registered poster.
		if(PosterThreads.containsKey(aPosterPath))
			return PosterThreads.get(aPosterPath);
		else return null;
	}

	/** Send trace message, if debugging is on.
	 * @param traceMsg String containing your message.
	*/
	protected void trace(String traceMsg)
	{
		if(trace || debug)
			SUUtils.trace(traceMsg);
	}

}
