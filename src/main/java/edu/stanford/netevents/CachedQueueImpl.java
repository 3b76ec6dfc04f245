/*
 * Buffers posted events in memory and writes them as batch files into the queue manager's cache
 * path, for EventPoster to post. A batch file holds one toString line per event. It is written
 * under a journal name ending in TransactionalQueueImpl.FILE_SUFFIX and renamed only when
 * complete, and EventPoster's filter skips that suffix. flush writes the buffer and forgets the
 * file name so the next batch gets a fresh random name. close flushes, waits on the poster through
 * the queue manager, and then closes the base queue.
 */
package edu.stanford.netevents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang.RandomStringUtils;

class CachedQueueImpl extends QueueImpl
        implements CachedQueue {

    /**
     * Pending events, cleared only after a batch has been written and renamed.
     */
    private Collection<Event> cache = new ArrayList<Event>();
    /**
     * Null until getFile first picks a name; flush resets it.
     */
    protected File _batchFile = null;
    
    private boolean doCompress = true; 
    
    private final int maxCacheSize = 100;

    CachedQueueImpl(QueueManager aQManager, Properties someProps) {
        super(aQManager, someProps);
    }  //CachedQueueImpl

    protected Collection<Event> getCache() {
        return cache;
    } //getCache()

    protected File getFile() {
        if (_batchFile == null)
            _batchFile = new File(getQueueManager().getCachePath(),  batchId() );
        return _batchFile;
    }
    
    
    @Override
    public void post(Event anEvent) {

    	// Duplicates are found with Collection.contains, meaning equals, in a linear scan for each
    	// post.
    	if (doCompress)
	    	if (cache.contains(anEvent))
	    		return;

        // Example: the 100th distinct pending event reaches maxCacheSize, so it is written out at
        // once.
        cache.add(anEvent);
        
        //flush any time the cache gets too big
        if (cache.size() >= maxCacheSize)
        	flush();

    } //post(Event)

    /**
     * Matches topics ignoring case against pending events only; events already flushed to disk are
     * not seen.
     */
    public boolean isPosted(String aTopic) {

        if (cache == null)
            return false;

        for (Event evt: cache)
            if (evt.getTopic().equalsIgnoreCase(aTopic))
                return true;

        return false;
    } //isPosted

    /**
     * True only if every topic is pending; an empty array gives true.
     */
    public boolean isPosted(String[] someTopics) {

        for (int i = 0; i < someTopics.length; i ++)
            if (!isPosted(someTopics[i]))
                return false;

        return true;

    } //isPosted (SomeTopics)


    /**
     * With nothing pending, persist writes no file, but the name is still reset.
     */
    public void flush() {
        persist();
        _batchFile = null;
    }

    @Override
    public void close() {
    	close(false);
    }
    
    /**
     * Flushing first means pending events are on disk before waiting on the poster.
     */
    public void close(boolean waitFlag) {
        flush();
        getQueueManager().waitForPoster(waitFlag);
        super.close();
    } //close

    protected void persist() {

        FileOutputStream outFile = null;
        if (cache.size() == 0)
            return;

        //written under a journal name, which the poster passes by, until the batch is whole
        File journalFile = new File(getFile().getPath() + TransactionalQueueImpl.FILE_SUFFIX);
        try {
            outFile = new FileOutputStream(journalFile);
            for (Event evt: cache) {
                // Bytes use the platform default charset, followed by byte 10, a line feed.
                outFile.write(evt.toString().getBytes());
                outFile.write(10);
            }

            outFile.flush();
            outFile.close();
            // If the write or rename fails, the cache is not cleared, so those events are written
            // again on the next persist.
            if (!journalFile.renameTo(getFile()))
                throw new IOException("Unable to rename " + journalFile + " to " + getFile());
            cache.clear();
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new EventServiceException("IOException: " + e);
        }
        finally {
        	// Closing a stream that is already closed is a no-op for FileOutputStream, so this
        	// only matters when an exception skipped the first close.
        	try {
        		if (outFile != null)
        			outFile.close();
        	} catch (IOException e) {
                logger.error(e.getMessage(), e);
        	}
        }
    } //persist

    /**
     * The name is 5 random letters followed by the 32 hex digits of a UUID without dashes, 37
     * characters in all.
     */
    protected String batchId() {

        String uuid = UUID.randomUUID().toString().replaceAll("-", "");

        String fileName = RandomStringUtils.randomAlphabetic(5) + uuid;
        logger.info("Event will be saved to file: " + fileName );

        return fileName;
    }
    
} //CachedQueueImpl
