// Stand-in for the maker's XAM engine (not on any registry): only the members this project calls.
package nl.veltetra.xam.engine.sql;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Base of the classes that work on the database through a named connection pool.
 */
public class JdbcBase {
	protected String iJdbcPool;
	protected DataSource iJdbcConnectionPool;

	protected Connection getConnection() {
		try {
			return iJdbcConnectionPool.getConnection();
		} catch (SQLException e) {
			throw new IllegalStateException("No connection from pool " + iJdbcPool, e);
		}
	}

	/**
	 * Hands the connection back to the pool, which rolls back what was not committed.
	 */
	protected void returnConnection(Connection pConnection) {
		try {
			pConnection.close();
		} catch (SQLException e) {
			throw new IllegalStateException("Could not return a connection to pool " + iJdbcPool, e);
		}
	}
}
