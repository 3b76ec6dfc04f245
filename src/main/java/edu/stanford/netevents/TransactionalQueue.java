package edu.stanford.netevents;

/**
 *
 * Persist an Event by posting it to a locally cached Queue call.  The TransactionalQueue
 * has 3 distinct phases once opened:
 *
 * 1. prepare
 * 2. commit
 * 3. rollback
 *
 * as well as its normal operations like creating an Event.  The prepare phase is what
 * is preformed when the TransactionQueue is opened or a commit was invoked.  The commit
 * phase is used to atomically persist all Events to the persistent message infrastructure.
 * The rollback phase is used to rollback all cached Events.  The implementation itself
 * will mark all cached Events as invalid. Anytime after invoking commit or roll-back the
 * TransactionQueue is closed, and not reused to prevent the possibility of multiple threads
 * being used with a single TransactionQueue.
 *
 */

public interface TransactionalQueue extends CachedQueue {
    /**
     *
     * Prepare the TransactionQueue for use.  Some implementations of the TransactionQueue
     * may choose to not build in prepare into the constructor in order to not force the
     * caller to handle or catch possible exceptions on construction.
     *
     */

    public void prepare();


    /**
     *
     * Commit the Events cached in the TransactionQueue so that they are truly persisted
     * to an external queue causing additional Events to be created.  The TransactionQueue
     * is then closed and no longer available for use.
     *
     */

    public void commit();

    /**
     *
     * Rollback the Events cached in the TransactionalQueue based on some error in order
     * to prevent state from changing.  The TransactionalQueue is then closed and no longer
     * available for use.
     *
     */

    public void rollback();
}
