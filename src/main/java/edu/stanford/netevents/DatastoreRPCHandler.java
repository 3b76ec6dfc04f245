/*
 * Keeps Events, per-harvester fence posts and exceptions in database tables through JDBC, with
 * every query scoped to one domain and one harvesting actor. Posting inserts rows into event;
 * harvestEvents reads the rows after this harvester's fence post in harvest_checkpoint; checkpoint
 * moves that fence post or deletes a resolved exception; except adds or updates an exception row;
 * harvestException hands those rows out one at a time, least recently harvested first. All public
 * methods are synchronized because they share one lazily opened connection and the id of the last
 * harvested Event.
 */
package edu.stanford.netevents;

import edu.stanford.registry3.dbpool.DBUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RPCHandler that keeps the Events, the fence posts and the exceptions in the
 * tables of schema.sql, through JDBC at the datastoreURL setting, with
 * datastoreUserid and datastorePassword where set.
 */
class DatastoreRPCHandler implements RPCHandler, ClosableExceptionConnection, Config {

    /**
     * Shared by every instance; each public method traces its call and arguments here.
     */
    protected static Log logger = LogFactory.getLog(DatastoreRPCHandler.class);

    /**
     * Every harvest, checkpoint and exception query filters on this pair, so two handlers with
     * different actors in the same domain keep separate fence posts and exceptions.
     */
    private String     _domain,
                       _actor;
    private String     _url,
                       _userid,
                       _password;

    /**
     * One connection serves every method, not only the exception ones; it is opened on first use
     * and dropped by closeExceptionConnection.
     */
    private Connection _connection = null;

    //id of the last event harvested, where checkpoint(null) moves the fence post
    private String     _lastHarvestedId = null;

    /**
     * Only reads settings; nothing is connected until the first query, so a bad datastoreURL fails
     * on first use, not here.
     */
    DatastoreRPCHandler(String aDomain, String anActorId, Properties someProps) {

        _domain = aDomain;
        _actor = anActorId;
        _url = someProps.getProperty("datastoreURL");
        _userid = someProps.getProperty("datastoreUserid");
        _password = someProps.getProperty("datastorePassword");

        logger.trace("Constructed this -- " + this);

    } //constructor

    /**
     * The Event must be a PostedEvent, since it is cast to read who posted it; getParm gives null
     * past the end of the values, so fewer than seven values become null columns.
     */
    public synchronized void post(Event anEvent) {

        logger.trace("post(" + anEvent + ")");
        update("insert into event (posted_by, posted_datetime, event_domain, event_name, event_reference_id, "
                + "event_value_1, event_value_2, event_value_3, event_value_4, event_value_5, event_value_6, "
                + "event_value_7) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                ((PostedEvent) anEvent).getPostedBy(), now(), anEvent.getDomain(), anEvent.getTopic(), anEvent.getReferenceId(),
                anEvent.getParm(0), anEvent.getParm(1), anEvent.getParm(2), anEvent.getParm(3),
                anEvent.getParm(4), anEvent.getParm(5), anEvent.getParm(6));

    } //post(Event)

    /**
     * Each line becomes its own insert; an IOException stops the batch, and no rollback of lines
     * already posted is done here.
     */
    public synchronized void post(File aBatchFile) {

        logger.trace("post(" + aBatchFile + ")");
        try (BufferedReader reader = new BufferedReader(new FileReader(aBatchFile))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine())
                post(EventImpl.valueOf(line));
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new EventServiceException("IOException: " + e);
        }

    } //post(File)

    public synchronized Event[] harvestEvents(int maxEvents) {

        logger.trace("harvestEvents(" + maxEvents + ")");
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // With no fence post row for this harvester and domain, coalesce gives 0, so
            // harvesting starts from the first Event. Example: fence post at 5, rows 3, 6 and 9,
            // maxEvents 2 gives 6 and 9.
            stmt = getConnection().prepareStatement("select * from event where event_domain=? and id > "
                    + "coalesce((select event_id from harvest_checkpoint where harvester=? and event_domain=?), 0) "
                    + "order by id");
            // Under JDBC a maxEvents of 0 sets no row limit, so every Event after the fence post
            // is read.
            stmt.setMaxRows(maxEvents);
            setValues(stmt, _domain, _actor, _domain);
            rs = stmt.executeQuery();

            List<Event> list = new ArrayList<Event>(maxEvents);
            while (rs.next()) {
                list.add(new EventImpl(rs.getString("id"), rs.getString("posted_by"), rs.getTimestamp("posted_datetime"),
                        rs.getString("event_domain"), rs.getString("event_name"), rs.getString("event_reference_id"),
                        getValues(rs)));
                // Overwritten for each row, so after the loop it holds the highest id read; an
                // empty harvest leaves the value from an earlier harvest.
                _lastHarvestedId = rs.getString("id");
            }
            return list.toArray(new Event[0]);

        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new EventServiceException("SQL Exception -- " + e);
        } finally {
            // Closes the result set and statement but passes no connection, so the shared
            // connection stays open.
            DBUtils.closeDatabaseResources(rs, stmt, null);
        }

    } //harvestEvents

    public synchronized void checkpoint(Event anEvent) {

        logger.trace("checkpoint(" + anEvent + ")");
        // An ExceptedEvent is resolved by deleting its exception row; the fence post is left where
        // it is.
        if (anEvent instanceof ExceptedEvent) {
            update("delete from exception where event_id=? and harvester=? and event_domain=?",
                    ((ExceptedEvent) anEvent).getId(), _actor, _domain);
            return;
        }

        // A null Event means the last harvested one; if nothing has been harvested yet, or the
        // Event has no id, nothing changes.
        String eventId = anEvent == null ? _lastHarvestedId : ((PostedEvent) anEvent).getId();
        if (eventId == null)
            return;
        // Tries to move an existing fence post first; a count of 0 means this harvester has none
        // for the domain, so one is inserted.
        if (update("update harvest_checkpoint set event_id=? where harvester=? and event_domain=?",
                eventId, _actor, _domain) == 0)
            update("insert into harvest_checkpoint (event_id, harvester, event_domain) values (?, ?, ?)",
                    eventId, _actor, _domain);

    } //checkpoint

    public synchronized void except(Event anEvent, String aStatus, int anErrNum, String anErrMessage) {

        logger.trace("except(" + anEvent + ", " + aStatus + ", " + anErrNum + ", " + anErrMessage + ")");
        // Read before the type check because both branches key the exception row on the Event's
        // id.
        String eventId = ((PostedEvent) anEvent).getId();
        if (anEvent instanceof ExceptedEvent) {
            update("update exception set status=?, error_number=?, error_message=? "
                    + "where event_id=? and harvester=? and event_domain=?",
                    aStatus, anErrNum, anErrMessage, eventId, _actor, _domain);
        } else {
            // One timestamp fills both last_harvested and excepted_datetime, so a new exception
            // sorts by the time it was raised; its harvest_count starts at 0.
            Timestamp now = now();
            update("insert into exception (event_id, reference_id, harvester, event_domain, harvest_count, "
                    + "last_harvested, excepted_datetime, status, error_number, error_message) "
                    + "values (?, ?, ?, ?, 0, ?, ?, ?, ?, ?)",
                    eventId, anEvent.getReferenceId(), _actor, _domain, now, now, aStatus, anErrNum, anErrMessage);
        }

    } //except

    public synchronized ExceptedEvent harvestException() {

        logger.trace("harvestException()");
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement("select ev.*, ex.harvest_count, ex.last_harvested, "
                    + "ex.excepted_datetime, ex.status, ex.error_number, ex.error_message "
                    + "from exception ex join event ev on ev.id=ex.event_id "
                    + "where ex.harvester=? and ex.event_domain=? order by ex.last_harvested");
            // Together with ordering by last_harvested, this picks the exception harvested longest
            // ago.
            stmt.setMaxRows(1);
            setValues(stmt, _actor, _domain);
            rs = stmt.executeQuery();
            if (!rs.next())
                return null;

            ExceptedEvent theException = new ExceptedEventImpl(rs.getString("id"), rs.getString("posted_by"),
                    rs.getTimestamp("posted_datetime"), rs.getString("event_domain"), rs.getString("event_name"),
                    rs.getString("event_reference_id"), getValues(rs), rs.getInt("harvest_count"),
                    rs.getTimestamp("last_harvested"), rs.getTimestamp("excepted_datetime"), rs.getString("status"),
                    rs.getInt("error_number"), rs.getString("error_message"));

            // Stamping the chosen row with the current time sends it to the back of the order.
            // Example: exceptions stamped t1 < t2; the first call returns the t1 one and restamps
            // it after t2, so the next call returns the t2 one. The returned object keeps the
            // values read before this update.
            update("update exception set last_harvested=?, harvest_count=harvest_count+1 "
                    + "where event_id=? and harvester=? and event_domain=?",
                    now(), theException.getId(), _actor, _domain);
            return theException;

        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new EventServiceException("SQL Exception -- " + e);
        } finally {
            DBUtils.closeDatabaseResources(rs, stmt, null);
        }

    } //harvestException

    public synchronized void closeExceptionConnection() {

        logger.trace("closeExceptionConnection()");
        // Closes only the connection; the next query opens a new one through getConnection.
        DBUtils.closeDatabaseResources(null, null, _connection);
        _connection = null;

    } //closeExceptionConnection

    /**
     * Opens the connection only when none is held, which is also how work resumes after
     * closeExceptionConnection.
     */
    private Connection getConnection() throws SQLException {

        if (_connection == null)
            _connection = DriverManager.getConnection(_url, _userid, _password);
        return _connection;

    } //getConnection

    /** Run an insert, update or delete with the specified values, and return the count of rows it changed.
     */
    private int update(String someSQL, Object... someValues) {

        // Every insert, update and delete goes through here on the shared connection; an
        // SQLException becomes an EventServiceException.
        logger.trace("SQL ==> " + someSQL);
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(someSQL);
            setValues(stmt, someValues);
            return stmt.executeUpdate();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new EventServiceException("SQL Exception -- " + e);
        } finally {
            DBUtils.closeDatabaseResources(null, stmt, null);
        }

    } //update

    private static void setValues(PreparedStatement aStatement, Object... someValues) throws SQLException {
        // JDBC parameters count from 1, hence i + 1; values are bound in the order the
        // placeholders appear.
        for (int i = 0; i < someValues.length; i++)
            aStatement.setObject(i + 1, someValues[i]);
    }

    private static String[] getValues(ResultSet aResultSet) throws SQLException {
        // Columns event_value_1 to event_value_7 fill indexes 0 to 6, the same mapping post uses
        // with getParm.
        String[] values = new String[7];
        for (int i = 0; i < values.length; i++)
            values[i] = aResultSet.getString("event_value_" + (i + 1));
        return values;
    }

    /**
     * Wall-clock time for posted, excepted and last-harvested stamps.
     */
    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

} //DatastoreRPCHandler
