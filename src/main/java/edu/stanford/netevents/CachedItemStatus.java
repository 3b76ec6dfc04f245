package edu.stanford.netevents;

/**
 *
 * The states of a CachedEvent.
 *
 */

public enum CachedItemStatus {
    /**
     * The only state Cache treats as not yet handled.
     */
    INITIAL,
    CHECKPOINTED,
    EXCEPTED
}
