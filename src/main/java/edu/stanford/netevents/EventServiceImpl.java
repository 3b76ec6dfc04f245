/*
 * Serves as the entry point to the event system. The properties constructor filters and checks the
 * settings, then hands out posting queues that all share one lazily built QueueManager, plus
 * subscriptions cached per domain. Read-side queries over events, archived events, exceptions and
 * harvest checkpoints go through doQuery. doQuery runs SQL on a single JDBC connection that is
 * opened on first use from the datastore properties and kept for the life of the object. Each
 * query method inlines reference ids through escapeSql, maps rows into event objects and rethrows
 * SQLException as RuntimeException.
 */
package edu.stanford.netevents;

import edu.stanford.registry3.dbpool.DBUtils;
import edu.stanford.sunet.utils.SUUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of EventService.
 * 
 */
public class EventServiceImpl implements EventService, Config {

    private static final Log LOG = LogFactory.getLog(EventServiceImpl.class);

    protected static final String PKGNAME = "edu.stanford.netevents";
    /**
     * SQLSTATE that doQuery retries; any other SQL state ends the query with an exception.
     */
    public static final String SQLSTATE_DEADLOCK = "40001";

    /**
     * Connection properties built once, on the first getConnection call, from _props, and then
     * kept.
     */
    private Properties databaseProps;
    /**
     * One connection shared by every query of this instance; doQuery locks on it so statements
     * never run through it at the same time.
     */
    private Connection connection = null;

    private boolean debug = false;
    private boolean trace = false;

    /**
     * Effective settings: the package-prefixed properties with the prefix stripped, or else a copy
     * of all supplied properties. Stays null with the application-name constructor.
     */
    protected Properties _props;
    /**
     * Keyed by domain only, so the actor and properties first used for a domain stay in effect for
     * later calls with that domain.
     */
    protected Map<String, Subscription> _subscriptions = new HashMap<String, Subscription>(5);
    /**
     * Built on demand by createQueueManager, then shared by every queue this instance hands out.
     */
    protected QueueManager _qManager = null;

    /**
     * Constructs EventService implementation from an application name; the
     * name is currently ignored.
     */
    EventServiceImpl(String anAppName) {

    }

    /**
     * Constructs EventService implementation that uses the supplied
     * properties. Properties prefixed with the package name are used with the
     * prefix stripped; if there are none, a copy of all properties is used.
     */
    EventServiceImpl(Properties someProps) {

        String pName = null;
        // Skips the prefix and the dot after it, so with the 22-character prefix
        // 'edu.stanford.netevents.actorId' becomes 'actorId'.
        int index = PKGNAME.length() + 1;
        Properties pkgProps = new Properties();
        for (Iterator i = someProps.keySet().iterator(); i.hasNext();) {
            if ((pName = (String)i.next()).startsWith(PKGNAME))
                pkgProps.put(pName.substring(index), someProps.get(pName));
        }
        // Once any prefixed key exists, the prefixed keys take over entirely and unprefixed keys
        // are ignored.
        if (!pkgProps.isEmpty()) {
            _props = pkgProps;
        } else {
            _props = (Properties)someProps.clone();
        }
        // A missing value, or any value other than 'true' in any letter case, gives false.
        debug = Boolean.valueOf(_props.getProperty("debug")).booleanValue();

        // runBackgroundPoster defaults to true and startPosterOnStartup to false, so with neither
        // set no manager is built here.
        boolean runBackgroundPoster = Boolean.valueOf(_props.getProperty("runBackgroundPoster", "true"))
                .booleanValue();
        boolean startPosterOnStartup = Boolean.valueOf(_props.getProperty("startPosterOnStartup", "false"))
                .booleanValue();
        if (!runBackgroundPoster) {
            if (startPosterOnStartup)
                throw new IllegalArgumentException(
                        "Conflicting property settings -- "
                        + "startPosterOnStartup cannot be 'true' if runBackgroundPoster is 'false'");
            else if (_props.containsKey("stopPosterOnShutdown")) {
                // Checked only when the key is present; a present value of 'true' conflicts with a
                // disabled background poster and is rejected.
                boolean stopPosterOnShutdown = new Boolean(_props.getProperty("stopPosterOnShutdown", "true"))
                        .booleanValue();
                if (stopPosterOnShutdown)
                    throw new IllegalArgumentException(
                            "Conflicting property settings -- "
                                    + "stopPosterOnShutdown cannot be 'true' if runBackgroundPoster is 'false'");
            }
        } else if (startPosterOnStartup) {
            // Starting the poster at startup means building the QueueManager now, not on the first
            // queue request.
            _qManager = this.createQueueManager();
        }

        LOG.trace("Constructed this -- " + this);

    }

    /**
     * Builds the QueueManager once and returns that same instance afterwards. postEventsActorId
     * overrides actorId, and one of them must be set, because split on null throws
     * NullPointerException. For 'a, b' only 'a' is used, after trimming.
     */
    private QueueManager createQueueManager() {

        if (_qManager == null) {

            LOG.debug("creating Q Manager");

            String actorId = _props.getProperty("actorId");
            String postingActorId = _props.getProperty("postEventsActorId");
            actorId = postingActorId == null ? actorId : postingActorId;

            String[] actors = actorId.split(",");
            if (actors.length > 1) {
                LOG
                        .debug("Multiple actor ids ("
                                + Arrays.toString(actors)
                                + ") detected. "
                                + "EventService cannot disambiguate which to use for posting events; will "
                                + "use the first");
            }
            actorId = actors[0].trim();

            RPCHandler theHandler = RPCHandlerFactory.getRpcHandlerFactory().getRPCHandler(null, actorId, _props);
            _qManager = new QueueManager(actorId, theHandler, _props);

        }

        return _qManager;

    }

    /**
     * Picks the posting domain the way createQueueManager picks the actor: postEventsDomain
     * overrides domain, one of them must be set, and from 'x , y' only 'x' is kept after trimming.
     */
    public Queue getQueue() {

        String domain = _props.getProperty("domain");
        String postingDomain = _props.getProperty("postEventsDomain");
        domain = postingDomain == null ? domain : postingDomain;

        String[] domains = domain.split(",");
        if (domains.length > 1) {
            LOG
                    .debug("Multiple posting domains ("
                            + Arrays.toString(domains)
                            + ") detected. "
                            + "EventService cannot disambiguate which to use for posting events; will "
                            + "use the first");
        }
        domain = domains[0].trim();

        return getQueue(domain);

    }

    public Queue getQueue(String anEventDomain) {

        // Each call gets a new queue object, but all of them post through the shared QueueManager.
        QueueImpl queue = new QueueImpl(createQueueManager(), _props);
        queue.setDomain(anEventDomain);
        return queue;

    }

    public CachedQueue getCachedQueue() {

        // Unlike getQueue(), uses the domain property as it stands, with no postEventsDomain
        // override and no comma splitting; getTransactionalQueue() does the same.
        return getCachedQueue(_props.getProperty("domain"));

    }

    public CachedQueue getCachedQueue(String anEventDomain) {

        CachedQueueImpl queue = new CachedQueueImpl(createQueueManager(), _props);
        queue.setDomain(anEventDomain);
        return queue;

    }

    public TransactionalQueue getTransactionalQueue() {

        return getTransactionalQueue(_props.getProperty("domain"));

    }

    public TransactionalQueue getTransactionalQueue(String anEventDomain) {
        TransactionalQueueImpl queue = new TransactionalQueueImpl(createQueueManager(), _props);
        queue.setDomain(anEventDomain);
        return queue;
    }

    public Subscription getSubscription() {

        // _props is null only with the application-name constructor, which never sets it.
        if (_props == null) {
            throw new EventServiceException("No property file found for subscription");
        }
        String domainProp = _props.getProperty("domain");
        if (domainProp == null) {
            throw new EventServiceException("Property 'domain' not found for subscription");
        }

        return getSubscription(domainProp);

    }

    public Subscription getSubscription(String aDomain) {

        // Falls back to the configured actorId and reports a missing one as EventServiceException
        // instead of passing null on.
        String actorProp = _props.getProperty("actorId");
        if (actorProp == null) {
            throw new EventServiceException("Property 'actorId' not found for subscription");
        }

        return getSubscription(aDomain, actorProp, _props);

    }

    public Subscription getSubscription(String aDomain, String anActor) {

        return getSubscription(aDomain, anActor, _props);

    }

    /**
     * Takes the actor from the supplied properties and passes those properties, not this
     * instance's own, to the subscription.
     */
    public Subscription getSubscription(String aDomain, Properties someProps) {

        String actorProp = someProps.getProperty("actorId");
        if (actorProp == null) {
            throw new EventServiceException("Property 'actorId' not found for subscription");
        }

        return getSubscription(aDomain, actorProp, someProps);

    }

    public Subscription getSubscription(String aDomain, String anActor, Properties someProps) {

        Subscription theSubscription = null;

        // The lookup ignores anActor and someProps: a second call for domain 'd' with another
        // actor returns the subscription made by the first call.
        if (_subscriptions.containsKey(aDomain))
            theSubscription = _subscriptions.get(aDomain);
        else {
            theSubscription = new SubscriptionImpl(aDomain, anActor, someProps);
            _subscriptions.put(aDomain, theSubscription);
        }
        return theSubscription;

    }

    /**
     * Lists each distinct harvester/domain pair in harvest_checkpoint as a new SubscriptionImpl
     * built with this instance's properties; these neither use nor fill the _subscriptions cache.
     */
    public Subscription[] getAllSubscriptions() {

        LOG.trace("getAllSubscriptions()");

        String sql = "select distinct harvester, event_domain "
                + "from harvest_checkpoint order by harvester, event_domain";

        try {

            // 50 is only a fetch-size hint; every row is still read.
            ResultSet rs = doQuery(sql, 50);

            List<Subscription> list = new ArrayList<Subscription>(50);
            while (rs.next()) {
                list.add(new SubscriptionImpl(rs.getString("event_domain"), rs.getString("harvester"), _props));
            }
            // Closing the result set also closes its statement, because doQuery marks each
            // statement closeOnCompletion.
            rs.close();
            return list.toArray(new Subscription[0]);

        } catch (SQLException sqe) {

            // Failures are logged, printed and rethrown unchecked, so callers never see
            // SQLException.
            LOG.error(sqe.getMessage(), sqe);
            sqe.printStackTrace();
            throw new RuntimeException("SQL Exception -- " + sqe);

        }

    }

    /**
     * Returns the events carrying the given reference id in id order, optionally adding
     * event_archive rows through a union. The id is quote-escaped before it is inlined into the
     * SQL.
     */
    public Event[] getEvents(String referenceId, boolean searchArchivedEvents) {

        LOG.trace("getEvents('" + referenceId + "', " + searchArchivedEvents + ")");

        StringBuilder sqlBuf = new StringBuilder("select * from event where event_reference_id='"
                + escapeSql(referenceId) + "'");

        if (searchArchivedEvents) {
            sqlBuf.append("union select * from event_archive where event_reference_id='" + escapeSql(referenceId)
                    + "'");
        }

        sqlBuf.append(" order by id");

        try {

            ResultSet rs = doQuery(sqlBuf.toString(), 50);

            List<Event> list = new ArrayList<Event>(50);
            while (rs.next()) {
                // The seven value columns of a row become the event's value array in column order.
                list.add(new EventImpl(rs.getString("id"), rs.getString("posted_by"), rs
                        .getTimestamp("posted_datetime"), rs.getString("event_domain"), rs.getString("event_name"),
                        rs.getString("event_reference_id"), new String[] { rs.getString("event_value_1"),
                                rs.getString("event_value_2"), rs.getString("event_value_3"),
                                rs.getString("event_value_4"), rs.getString("event_value_5"),
                                rs.getString("event_value_6"), rs.getString("event_value_7") }));
            }
            rs.close();
            return list.toArray(new Event[0]);

        } catch (SQLException sqe) {

            LOG.error(sqe.getMessage(), sqe);
            sqe.printStackTrace();
            throw new RuntimeException("SQL Exception -- " + sqe);

        }

    }

    /**
     * Uses the object's own reference id; a null object fails in getReferenceId.
     */
    public Event[] getEvents(Referenceable anObject, boolean searchArchivedEvents) {

        return getEvents(getReferenceId(anObject), searchArchivedEvents);

    }

    /**
     * Counts exception rows for the reference id through the one-row fetch of doQuery(String); a
     * count of zero gives false.
     */
    public boolean hasExceptions(String referenceId) {

        LOG.trace("hasExceptions('" + referenceId + "')");

        try {

            ResultSet rs = doQuery("select count(*) from exception where reference_id='" + escapeSql(referenceId)
                    + "'");

            // An aggregate count with no grouping yields one row, so the else branch covers an
            // unexpected result.
            if (rs.next()) {

                int count = rs.getInt(1);
                rs.close();
                return count > 0;

            } else {

                throw new EventServiceException("Error processing result in hasExceptions()");
            }

        } catch (SQLException sqe) {

            LOG.error(sqe.getMessage(), sqe);
            sqe.printStackTrace();
            throw new RuntimeException("SQL Exception -- " + sqe);

        }

    }

    public boolean hasExceptions(Referenceable anObject) {

        return hasExceptions(getReferenceId(anObject));

    }

    /**
     * Joins each exception row to its event by event id, so only exceptions whose event is in the
     * event table are returned, in event id order.
     */
    public ExceptedEvent[] getExceptions(String referenceId) {

        LOG.trace("getExceptions('" + referenceId + "')");

        String sql = "select ev.id, ev.posted_by, ev.posted_datetime, ev.event_domain, ev.event_name, "
                + "ev.event_reference_id, ev.event_value_1, ev.event_value_2, ev.event_value_3, "
                + "ev.event_value_4, ev.event_value_5, ev.event_value_6, ev.event_value_7, "
                + "ex.harvest_count, ex.last_harvested, ex.excepted_datetime, ex.status, ex.error_number, ex.error_message "
                + "from event ev, exception ex where ex.reference_id='" + escapeSql(referenceId)
                + "' and ev.id=ex.event_id" + " order by ev.id";

        try {

            ResultSet rs = doQuery(sql, 10);

            List<ExceptedEvent> list = new ArrayList<ExceptedEvent>(10);
            while (rs.next()) {
                // The event fields come first, then the exception's harvest count, last-harvested
                // and excepted times, status, error number and message.
                list.add(new ExceptedEventImpl(rs.getString("id"), rs.getString("posted_by"), rs
                        .getTimestamp("posted_datetime"), rs.getString("event_domain"), rs.getString("event_name"),
                        rs.getString("event_reference_id"), new String[] { rs.getString("event_value_1"),
                                rs.getString("event_value_2"), rs.getString("event_value_3"),
                                rs.getString("event_value_4"), rs.getString("event_value_5"),
                                rs.getString("event_value_6"), rs.getString("event_value_7") }, rs
                                .getInt("harvest_count"), rs.getTimestamp("last_harvested"), rs
                                .getTimestamp("excepted_datetime"), rs.getString("status"), rs
                                .getInt("error_number"), rs.getString("error_message")));
            }
            rs.close();
            return list.toArray(new ExceptedEvent[0]);

        } catch (SQLException sqe) {

            LOG.error(sqe.getMessage(), sqe);
            sqe.printStackTrace();
            throw new RuntimeException("SQL Exception -- " + sqe);

        }

    }

    public ExceptedEvent[] getExceptions(Referenceable anObject) {

        return getExceptions(getReferenceId(anObject));

    }

    /**
     * Doubles single quotes so the value can be embedded in a quoted SQL
     * string literal; null is passed through unchanged.
     */
    private static String escapeSql(String aValue) {
        return aValue == null ? null : aValue.replace("'", "''");
    }

    /**
     * Opens the connection on the first call and returns that same one after it. The datastoreURL
     * property serves as the JDBC URL and is also sent as 'server', along with user, password,
     * applicationname (from actorId) and HOSTNAME.
     */
    private Connection getConnection() throws SQLException {

        if (connection == null) {
            if (databaseProps == null) {
                databaseProps = new Properties();
                databaseProps.put("applicationname", _props.getProperty("actorId"));
                try {
                    databaseProps.put("HOSTNAME", InetAddress.getLocalHost().getHostName());
                } catch (UnknownHostException e) {
                    // An unresolvable local host name does not stop the connection; 'unknown' is
                    // sent instead.
                    databaseProps.put("HOSTNAME", "unknown");
                }
                databaseProps.put("server", _props.getProperty("datastoreURL"));
                databaseProps.put("user", _props.getProperty("datastoreUserid"));
                databaseProps.put("password", _props.getProperty("datastorePassword"));
            }
            connection = DriverManager.getConnection(databaseProps.getProperty("server"), databaseProps);
        }
        return connection;

    }

    /**
     * A fetch size of 1 suits single-row queries such as the count in hasExceptions.
     */
    private ResultSet doQuery(String someSQL) {

        return doQuery(someSQL, 1);

    }

    /**
     * Runs a read-only, forward-only query and returns the open ResultSet to the caller, who must
     * close it; that close also closes the statement.
     */
    private ResultSet doQuery(String someSQL, int aRowCount) {

        Statement stmt = null;
        Connection theConnection = null;
        ResultSet rs = null;
        try {

            theConnection = getConnection();
            // Locks the shared connection so statement creation and execution from different
            // threads do not interleave on it.
            synchronized (theConnection) {

                stmt = theConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                stmt.setFetchSize(aRowCount);
                stmt.closeOnCompletion();

                LOG.trace("SQL ==> " + someSQL);

                // retry for as long as the query fails with a deadlock
                for (;;) {
                    try {
                        rs = stmt.executeQuery(someSQL);
                        return rs;
                    } catch (SQLException e) {
                        // On a deadlock the same statement runs again at once, with no delay and
                        // no retry limit.
                        if (e.getSQLState().equals(SQLSTATE_DEADLOCK)) {
                            continue;
                        }
                        e.printStackTrace();
                        throw new EventServiceException("Error executing sql -- " + e);
                    }
                }

            }

        } catch (Exception e) {

            // Connection failures and the EventServiceException thrown above both end up here and
            // are wrapped in a new EventServiceException.
            LOG.error(e.getMessage(), e);
            throw new EventServiceException("Exception getting connection -- " + e);

        } finally {

            // On success rs is set, so the statement stays open for the caller; it is closed here
            // only when no result set was produced.
            DBUtils.closeDatabaseResources(null, rs == null ? stmt : null, null);

        }

    }

    private String getReferenceId(Referenceable anObject) {
        return anObject.getReferenceId();
    }

    /**
     * Writes through SUUtils only when the debug property is true.
     */
    protected void debug(String traceMsg) {
        if (debug)
            SUUtils.trace(traceMsg);
    }

    /**
     * Writes when either the trace or the debug flag is set.
     */
    protected void trace(String traceMsg) {
        if (trace || debug)
            SUUtils.trace(traceMsg);
    }

}
