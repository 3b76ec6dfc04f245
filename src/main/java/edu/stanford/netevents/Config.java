package edu.stanford.netevents;

/**
 *
 * Marker for the classes that are configured by the netevents property settings.
 *
 */

public interface Config {
}
