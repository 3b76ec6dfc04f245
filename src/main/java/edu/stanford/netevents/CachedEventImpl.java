package edu.stanford.netevents;

/**
 * Implementation of CachedEvent: an EventImpl that tracks its state in a cache.
 */
public class CachedEventImpl extends EventImpl implements CachedEvent {

    /**
     * Every event starts INITIAL. checkpoint and except overwrite the status unconditionally, so
     * the last call wins.
     */
    private CachedItemStatus _status = CachedItemStatus.INITIAL;

    CachedEventImpl() {
        super();
    } //constructor

    public void checkpoint () {
        _status = CachedItemStatus.CHECKPOINTED;
    }

    public void except () {
        _status = CachedItemStatus.EXCEPTED;
    }

    public CachedItemStatus getStatus () {
        return _status;
    }

} //CachedEventImpl
