/*
 * Background thread that passes each batch file in the cache directory to QueueManager.post and
 * then deletes it, skipping journaled files that are still being written. It waits 5 seconds, then
 * makes a pass every 30 seconds. Counters record posts, errors and sleep cycles. status()
 * snapshots them so that isActive, isIdle and isStuck judge progress since that snapshot. After
 * quitWhenIdle, run returns at the end of its next pass instead of sleeping.
 */
package edu.stanford.netevents;

import edu.stanford.sunet.utils.SUUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class EventPoster extends Thread implements Config {

    protected Log logger = LogFactory.getLog(this.getClass());
    
    private File workingDirectory;

    private QueueManager manager = null;

    /**
     * Hides files that still carry the journal suffix, so only batches that have been fully
     * renamed are posted.
     */
    static class ExcludeJournaledFilter implements FilenameFilter {
        @Override
        public boolean accept(File aDirectory, String aFileName) {
            return !aFileName.endsWith(TransactionalQueueImpl.FILE_SUFFIX);
        }
    }

    /**
     * asleep is true only during the 30-second pause; doSleep is cleared by quitWhenIdle.
     */
    private boolean debug = false,
            			trace = false,
						doSleep = true,
                        asleep = false;
    private int			postedCount = 0,
                        errorCount  = 0,
                        sleepCycleCount = 0;

    private long   		startTime   = 0;

    //status tracking
    private long
            _statusTime       	 	= 0;
    private int
            statusPostedCount	 	= 0,
            _statusErrorCount 	    = 0,
            statusSleepCycleCount   = 0;

    /**
     * mkdir creates only the last directory level. The thread is a daemon, which does not keep the
     * JVM alive, unless stopPosterOnShutdown is set to something other than "true".
     */
    EventPoster( QueueManager qManager, Properties someProps ) {
        super();
        this.manager = qManager;

        workingDirectory = new File(manager.getCachePath());
        if (!workingDirectory.exists()) {
            workingDirectory.mkdir();
        }

        debug = new Boolean(
        		someProps.getProperty( "debug" ) ).booleanValue();

        setName( "EventPoster" );
        setPriority( Thread.MAX_PRIORITY );

        String stopPosterFlag = 
        	someProps.getProperty("stopPosterOnShutdown", "true");
        
        if (new Boolean(stopPosterFlag).booleanValue())
        	setDaemon(true);

        logger.trace("Constructed this -- "+this);

    } //constructor

    public void run() {

        startTime = System.currentTimeMillis();

        logger.trace( "EventPoster starting in 5 seconds..." );
        
        try {
        	Thread.sleep (5000);
        } catch ( InterruptedException e ) {
            logger.trace("Interrupted!!");
        }

        while ( true ) { //for ever

            // File.list returns null if the directory is missing or unreadable. batchNames.length
            // then throws, and the outer catch counts it as one error for the pass.
            String[] batchNames = workingDirectory.list( new ExcludeJournaledFilter() );

            File batchFile = null;
            try {
                for ( int i = 0; i < batchNames.length; i ++ ) {

                    //a batch that fails is left for the next cycle, after the batches listed behind it
                    try {
                        batchFile = new File( workingDirectory, batchNames[i] );

                        manager.post( batchFile );

                        if (!batchFile.delete()) {
                            logger.trace( "Unable to delete batch " + batchFile);
                        }

                        // Counted as posted even when the delete fails.
                        ++postedCount;
                    } catch (Exception e) {
                        errorCount++;
                        e.printStackTrace();
                        logger.trace("Error processing batch: " + batchFile + " -- " + e);
                    }

                    yield();

                } //for (processing batch file)
            } catch (Exception e) {
                errorCount++;
                e.printStackTrace();
                logger.trace("Error processing batch: " + batchFile + " -- " + e);
            }

            // Only checked between passes, so quitWhenIdle takes effect once the current pass
            // finishes.
            if (!doSleep)
                return;

            logger.trace( "EventPoster sleeping..." );
            logger.trace("JVM Free Memory: " + Runtime.getRuntime().freeMemory());
            ++sleepCycleCount;

            asleep = true;
            try {
            	Thread.sleep( 30000L );
            } catch ( InterruptedException e ) {
                logger.trace( "Interupted!!" );
            } //catch InterructedException
            asleep = false;

        } //while forever

    } //run

    int getPostedCount() {
        return postedCount;
    }

    int getErrorCount() {
        return this.errorCount;
    }

    /**
     * Before run starts, startTime is 0, so this returns milliseconds since the epoch.
     */
    long getUptimeMillis() {
        return System.currentTimeMillis() - startTime;
    }

    int getSleepCycleCount() {
        return sleepCycleCount;
    }

    /**
     * Snapshot that isActive, isIdle and isStuck compare against; the time and error count are
     * recorded alongside.
     */
    synchronized void status() {

        _statusTime = System.currentTimeMillis();

        statusPostedCount = postedCount;
        _statusErrorCount = errorCount;

        statusSleepCycleCount = sleepCycleCount;

    } //status

    /**
     * True once any batch has been posted since the last status().
     */
    boolean isActive() {

        return postedCount > statusPostedCount;

    } //isActive()


    /**
     * Example: the snapshot has sleepCycleCount 4 and the poster has slept once since, so 5 > 4
     * makes it idle even while it is awake.
     */
    boolean isIdle() {

        return(
                !isActive()
                        && (asleep || sleepCycleCount > statusSleepCycleCount)
                );

    } //isIdle


    /**
     * True when there have been no posts and no completed or current sleep since the snapshot, for
     * example during a long pass or the initial 5-second wait.
     */
    boolean isStuck() {

        return (! isActive() && ! isIdle());

    } //isStuck

    void quitWhenIdle() {
        doSleep = false;
    }

    /**
     * Prints through SUUtils when either the trace or the debug flag is set.
     */
    protected void trace(String traceMsg) {
        if (
                trace || debug
                )
            SUUtils.trace(traceMsg);
    }
    
} //EventPoster
