/*
 * Runs a long-lived supervisor that starts one event service per actor subdirectory of a cache
 * directory and periodically logs the health of each actor's background poster thread. main reads
 * a properties file and fills the static configuration fields, then loops. In each loop,
 * posterPerActor starts services for new subdirectories and records the poster thread QueueManager
 * registered for that path, pause waits 17 seconds, and statusPosters logs one line per recorded
 * poster. main must set the shared static fields before posterPerActor runs. The loop ends after
 * runTTL seconds, or on an exception, which exits with status 3.
 */
package edu.stanford.netevents;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Poster implements Config {

	/** Amount of time to pause between poster verification attempts 
	 */
	private static final long PAUSE_AFTER_POST = 17000;

	/** This package's name
	 */
	protected final static String PKGNAME = "edu.stanford.netevents";

	protected static Log logger = LogFactory.getLog(Poster.class);

	/**
	 * Keyed by actor subdirectory; a directory already present is not started again, so each actor
	 * gets one service for the life of the process.
	 */
	private static Map<File,EventPoster> PosterMap = new HashMap<File,EventPoster>();

	private static File WorkingDirectory = null;
	/**
	 * These static settings are set only by main from the loaded file and copied verbatim into
	 * every actor's service properties.
	 */
	private static String SrvtabPath = null;

	// These parameters Needed to re/establish poster for secure broker
	private static String DatastoreURL = null;
	private static String UseSecureBroker = null;
	private static String CaCertDirectory = null;
	private static String ClientCertificate = null;
	private static String PrivateKeyPassword = null;
	private static String ClientCertificateForm = null;

	private static void posterPerActor() throws Exception
	{
		// Rescanned every cycle, so subdirectories created after startup get a poster on a later
		// pass; plain files are skipped.
		String [] fileNames = WorkingDirectory.list();
		for(int i=0; i<fileNames.length; i++)
		{
			File theFile = new File(WorkingDirectory, fileNames[i]);			
			if(theFile.isDirectory() && !PosterMap.containsKey(theFile))
			{ 
				// Each actor's service gets its directory name as actorId and its directory path
				// as cachePath, with the background poster forced on.
				Properties serviceProps = new Properties();
				serviceProps.put("actorId",theFile.getName());
				serviceProps.put("cachePath",theFile.getPath());
				serviceProps.put("srvtab",SrvtabPath);
				serviceProps.put("useJNIRPCHandler","true");
				serviceProps.put("runBackgroundPoster","true");
				serviceProps.put("startPosterOnStartup","true");
				serviceProps.put("stopPosterOnShutdown","true");

				// These property settings needed to establish poster for secure broker
				serviceProps.put("datastoreURL",DatastoreURL);
				serviceProps.put("useSecureBroker",UseSecureBroker);
				serviceProps.put("caCertDirectory",CaCertDirectory);
				serviceProps.put("clientCertificate",ClientCertificate);
				serviceProps.put("privateKeyPassword",PrivateKeyPassword);
				serviceProps.put("clientCertificateForm",ClientCertificateForm);

				logger.info("STARTING poster for "+theFile.getName());
				// The lookup below uses theFile.getPath(), the same string passed as cachePath
				// here, which is the key QueueManager's constructor uses (after trimming) for its
				// poster thread map.
				EventServiceFactory.getService(serviceProps);
				try {
					logger.debug("canonicalPath="+theFile.getCanonicalPath());
					PosterMap.put(theFile,QueueManager.getPosterThread(theFile.getPath()));
				} catch(IOException e) {
					logger.fatal("Exception establishing poster for path "+
							WorkingDirectory.getName() + System.getProperty("file.separator") +
							theFile.getName());
					throw e;
				}
			}
		}
	}

	/** Create a line of status for each poster in the map
	 */
	private static void statusPosters()
	{
		Iterator theIterator = PosterMap.entrySet().iterator();
		Map.Entry theEntry = null;
		EventPoster poster;
		File cache;
		StringBuilder msgBuf;
		while(theIterator.hasNext())
		{
			theEntry = (Map.Entry)theIterator.next();
			cache = (File)theEntry.getKey();
			poster = (EventPoster)theEntry.getValue();
			msgBuf = new StringBuilder("STATUS poster for "+cache.getName());
			// Uptime is truncated to whole seconds, e.g. 125999 ms is logged as 125; an alive
			// poster that is neither active, idle nor stuck gets no state suffix.
			msgBuf.append(" -- uptime="+poster.getUptimeMillis()/1000+" seconds");
			if(poster.isAlive())
				{
				msgBuf.append(", ALIVE"); 
				if(poster.isActive())
				{
					msgBuf.append(", ACTIVE ("+poster.getPostedCount());
					msgBuf.append(poster.getPostedCount() == 1 ? " batch)" : " batches)");
				}
				else if(poster.isIdle())
				{
					msgBuf.append(", IDLE ("+poster.getSleepCycleCount());
					msgBuf.append(poster.getSleepCycleCount() == 1 ? " sleep)" : " sleeps)");
				}
				else if(poster.isStuck())
				{
					msgBuf.append(", STUCK ("+poster.getErrorCount());
					msgBuf.append(poster.getErrorCount() == 1 ? " error)" : " errors)");
				}
				}
			else msgBuf.append(", DEAD"); 
			logger.info(msgBuf.toString());
			// After the summary line, the poster is asked to report its own status as well.
			poster.status();
		}
	}

	public static void main(String[] args) 
	{
		logger.info("Poster starting....");
		// usage() exits with status 1, so args[0] below is present whenever it is reached.
		if(args.length == 0)
			usage();

		// Pick up optional properties
		Properties loadedProps = new Properties();
		try {
			loadedProps.load(new FileInputStream(args[0]));
		} catch(IOException e) {
			logger.fatal("Exception loading application properties from file "+args[0]);
			System.exit(2);
		}
		String pName = null;
		// Keys carrying the package prefix are stripped of it plus the next character, e.g.
		// edu.stanford.netevents.cachePath becomes cachePath (prefix length 22, substring from
		// 23). If any prefixed key exists, unprefixed keys are ignored; otherwise the whole file
		// is used as is.
		int index = PKGNAME.length()+1;
		Properties pkgProps = new Properties();
		Iterator i = loadedProps.keySet().iterator();
		while(i.hasNext())
		{
			if((pName = (String)i.next()).startsWith(PKGNAME))
				pkgProps.put( pName.substring(index), loadedProps.get(pName) );
		}
		if(pkgProps.isEmpty())
			pkgProps = loadedProps;

		String workingDirectoryPath = null;
		// Without cachePath, the process's working directory holds the actor subdirectories.
		if(pkgProps.containsKey("cachePath"))
			workingDirectoryPath = pkgProps.getProperty("cachePath");
		else workingDirectoryPath = System.getProperty("user.dir");
		WorkingDirectory = new File(workingDirectoryPath);

		if(!WorkingDirectory.exists())
			{
			logger.fatal("Specified cachePath does not exist -- "+workingDirectoryPath);
			   throw new IllegalArgumentException(
					"Specified cachePath does not exist -- "+workingDirectoryPath);
			}

		if(!WorkingDirectory.isDirectory())
			{
			logger.fatal("Specified cachePath is not a directory -- "+workingDirectoryPath);
			   throw new IllegalArgumentException(
					"Specified cachePath is not a directory -- "+workingDirectoryPath);
			}

		// srvtab is the only setting whose absence stops startup; the secure broker settings below
		// are only logged when absent.
		if(pkgProps.containsKey("srvtab"))
			SrvtabPath = pkgProps.getProperty("srvtab");
		else {
			logger.fatal("Missing required property -- srvtab");
			throw new IllegalArgumentException("Missing required property -- srvtab");
		}

		if(pkgProps.containsKey("datastoreURL"))
			DatastoreURL = pkgProps.getProperty("datastoreURL");
		else {
			logger.info("JMS version of common poster will not run without a setting for "+
				"datastoreURL");
		}

		if(pkgProps.containsKey("useSecureBroker"))
			UseSecureBroker = pkgProps.getProperty("useSecureBroker");
		else {
			logger.info("JMS version of common poster will not run without a setting for "+
				"useSecureBroker");
		}

		if(pkgProps.containsKey("caCertDirectory"))
			CaCertDirectory = pkgProps.getProperty("caCertDirectory");
		else {
			logger.info("JMS version of common poster will not run without a setting for "+
				"caCertDirectory");
		}

		if(pkgProps.containsKey("clientCertificate"))
			ClientCertificate = pkgProps.getProperty("clientCertificate");
		else {
			logger.info("JMS version of common poster will not run without a setting for "+
				"clientCertificate");
		}

		if(pkgProps.containsKey("privateKeyPassword"))
			PrivateKeyPassword = pkgProps.getProperty("privateKeyPassword");
		else {
			logger.info("JMS version of common poster will not run without a setting for "+
				"privateKeyPassword");
		}

		if(pkgProps.containsKey("clientCertificateForm"))
			ClientCertificateForm = pkgProps.getProperty("clientCertificateForm");
		else {
			logger.info("JMS version of common poster will not run without a setting for "+
				"clientCertificateForm");
		}

		// runTTL is in seconds; e.g. runTTL=60 sets stopTime 60000 ms after start. Without it
		// stopTime stays 0, which the loop condition treats as run forever.
		long startTime = System.currentTimeMillis();
		long stopTime = 0;
		if(pkgProps.containsKey("runTTL"))
			stopTime = startTime + 
				Long.parseLong(pkgProps.getProperty("runTTL")) * 1000;

		try {
			// A do-while, so at least one full cycle runs even when runTTL is 0 or negative; the
			// deadline is checked only after status is logged, so the last cycle can overrun it.
			do
			{
				logger.debug("verify poster per actor");
				posterPerActor();
				logger.debug("sleep a little");
				pause(PAUSE_AFTER_POST);
				logger.debug("check status of each poster");
				statusPosters();
			} while(System.currentTimeMillis() <= stopTime || stopTime == 0);
		} catch(Exception e) {
			logger.fatal("exception in Poster.main() -- "+e.toString());
			e.printStackTrace();
			System.exit(3);
		}
	}

	private static void pause(long milliSecs)
	{
		// A negative duration returns at once. An interrupt is swallowed and the loop sleeps again
		// for the remaining time, so it does not shorten the pause; once 5 ms or less remain, the
		// loop spins without sleeping.
		if(milliSecs < 0)
			return;
		long sleepUntil = System.currentTimeMillis() + milliSecs;
		while(sleepUntil > 0 && System.currentTimeMillis() < sleepUntil)
		{
			if(sleepUntil - System.currentTimeMillis() > 5)
				try {
					Thread.sleep(sleepUntil - System.currentTimeMillis());
				} catch(InterruptedException e) {
				}
		}
	}

	static void usage()
	{
		System.err.println("usage: java edu.stanford.netevents.Poster <property-file-name>");
		System.exit(1);
	}
}
