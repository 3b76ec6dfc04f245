/*
 * Extends the cached queue with two-phase commit over a batch file. prepare() persists the batch
 * under a name ending in ".j". commit() renames the file without the suffix into the cache path
 * and clears the cache. rollback() deletes the prepared file instead. flush() does nothing, so
 * only prepare() writes the batch.
 */
package edu.stanford.netevents;

import java.io.File;
import java.util.Properties;

/*
 *
 * Transactional queue implementation.
 *
 */

public class TransactionalQueueImpl extends CachedQueueImpl implements TransactionalQueue {

  protected static final String FILE_SUFFIX = ".j";
  private boolean prepared = false;

  TransactionalQueueImpl(QueueManager aQManager, Properties someProps) {
    super(aQManager, someProps);
  }

  protected boolean isPrepared() {
    return prepared;
  }

  @Override
  public void flush() {
    logger.trace("flush() ignored");
  }

  public void prepare() {
    logger.trace("prepare()");
    // A batch may be prepared only once before commit or rollback resets the flag.
    if (isPrepared())
      throw new RuntimeException("Prepare() called more than once");
    persist();
    prepared = true;
  }

  public void commit() {
    logger.trace("commit()");
    if (isPrepared()) {
      File theFile = getFile();
      String fileName = theFile.getName();
      int index = fileName.lastIndexOf(FILE_SUFFIX);
      // Fails when the suffix is missing or makes up the whole name. For example, "abc.j" becomes
      // "abc".
      if (index < 1)
        throw new RuntimeException("Prepared batch has malformed file-name" + fileName);
      File newFile = new File(getQueueManager().getCachePath(), fileName.substring(0, index));
      // File.renameTo reports failure through its return value, which is turned into an exception
      // here.
      if (!theFile.renameTo(newFile))
        throw new EventServiceException("Unable to commit prepared batch " + theFile + " as " + newFile);
      getCache().clear();
      prepared = false;
      _batchFile = null;
    } else
        throw new RuntimeException("Commit() called before prepare()");
  }

  public void rollback() {
    logger.trace("rollback()");
    // A rollback before prepare() does nothing.
    if (isPrepared()) {
      getCache().clear();
      getFile().delete();
      prepared = false;
    }
  }

  @Override
  protected String batchId() {
    // Every persisted batch carries the suffix until commit() strips it.
    return super.batchId() + FILE_SUFFIX;
  }
} // end class TransactionalQueueImpl
