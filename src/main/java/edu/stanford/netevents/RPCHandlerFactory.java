package edu.stanford.netevents;

import java.util.Properties;

public class RPCHandlerFactory {

    private static RPCHandlerFactory Factory = new RPCHandlerFactory();

    public static RPCHandlerFactory getRpcHandlerFactory() {
        return Factory;
    }

    /** Create a handler to the datastore for the specified subscription; a null
     * domain gives a handler that only posts.
     */
    public RPCHandler getRPCHandler(String aDomain, String anActorId, Properties someProps) {
        // Each call creates a new handler; none are cached or shared between callers.
        return new DatastoreRPCHandler(aDomain, anActorId, someProps);
    }

} //RPCHandlerFactory
