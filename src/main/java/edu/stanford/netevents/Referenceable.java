package edu.stanford.netevents;

/**
 *
 * An interface representing the ability to be referenced by a unique locator.
 *
 */

public interface Referenceable {
    /**
     *
     * Get the reference ID of this Referenceable.
     *
     * @return the approriately formatted reference id
     *
     */

    public abstract String getReferenceId();
}
