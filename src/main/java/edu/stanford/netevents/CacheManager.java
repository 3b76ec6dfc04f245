/*
 * Stores debug and trace flags, which stay false because the constructor ignores its properties,
 * and offers a debug-gated trace.
 */
package edu.stanford.netevents;

import edu.stanford.sunet.utils.SUUtils;

import java.util.Properties;

class CacheManager implements Config {

	private   boolean  _debug = false,
			_trace = false;

	public CacheManager(Properties someProps) {

	} //constructor

	protected void trace(String traceMsg) {
		if (_debug)
			SUUtils.trace(traceMsg);
	} //trace

}
