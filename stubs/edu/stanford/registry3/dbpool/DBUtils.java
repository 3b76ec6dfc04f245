/*
 * Stand-in for Stanford's own registry3 dbpool library, which no registry serves:
 * only the member that netevents calls.
 */
package edu.stanford.registry3.dbpool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBUtils {

    /** Close each of the resources that is not null, going on past any that fails to close. */
    public static void closeDatabaseResources(ResultSet aResultSet, Statement aStatement, Connection aConnection) {
        try {
            if (aResultSet != null)
                aResultSet.close();
        } catch (SQLException e) {
            System.err.println("Unable to close result set -- " + e);
        }
        try {
            if (aStatement != null)
                aStatement.close();
        } catch (SQLException e) {
            System.err.println("Unable to close statement -- " + e);
        }
        try {
            if (aConnection != null)
                aConnection.close();
        } catch (SQLException e) {
            System.err.println("Unable to close connection -- " + e);
        }
    }
}
