/*
 * Gives each test an empty in-memory H2 database built from schema.sql, a temporary cache folder
 * and the properties that point the event service at both. Subclasses then read tables with select
 * and add Events with post.
 */
package edu.stanford.netevents;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** A fresh in-memory datastore made from schema.sql, and a fresh cache folder, for each test. */
abstract class DatastoreTestSupport {

    /**
     * Incremented for each test so every test gets a database of its own name and sees no rows
     * from an earlier one.
     */
    private static int DatastoreCount = 0;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected File cacheFolder;
    protected Properties props = new Properties();

    @Before
    public void createDatastore() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this setup connection closes,
        // so later connections still find the schema.
        String url = "jdbc:h2:mem:netevents" + (++DatastoreCount) + ";DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(url)) {
            connection.createStatement().execute("runscript from 'schema.sql'");
        }
        cacheFolder = folder.newFolder("cache");
        // Every test runs as actor circulation in domain library unless it changes these
        // properties.
        props.setProperty("domain", "library");
        props.setProperty("actorId", "circulation");
        props.setProperty("cachePath", cacheFolder.getPath());
        props.setProperty("datastoreURL", url);
        props.setProperty("datastoreUserid", "");
        props.setProperty("datastorePassword", "");
    }

    /** The rows of a query, each as its columns joined by '|'. */
    protected List<String> select(String someSQL) throws SQLException {
        List<String> rows = new ArrayList<String>();
        // Opens its own connection, apart from any the service holds.
        try (Connection connection = DriverManager.getConnection(props.getProperty("datastoreURL"));
             ResultSet rs = connection.createStatement().executeQuery(someSQL)) {
            while (rs.next()) {
                // String.valueOf and append both write a null column as "null", so rows can be
                // compared as plain text.
                StringBuilder row = new StringBuilder(String.valueOf(rs.getObject(1)));
                for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
                    row.append('|').append(rs.getObject(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Post events directly, each a topic and a reference id. */
    protected void post(String... someTopicsAndRefIds) {
        Queue queue = EventServiceFactory.getService(props).getQueue();
        // Arguments come in topic and reference id pairs, each posted with no values; an odd count
        // runs off the end of the array.
        for (int i = 0; i < someTopicsAndRefIds.length; i += 2)
            queue.post(someTopicsAndRefIds[i], someTopicsAndRefIds[i + 1], null);
    }
}
