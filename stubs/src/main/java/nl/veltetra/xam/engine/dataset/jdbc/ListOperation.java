// Stand-in for the maker's XAM engine (not on any registry): only the members this project calls.
package nl.veltetra.xam.engine.dataset.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.sql.JdbcBase;
import nl.veltetra.xam.engine.sql.NamedParameterStatement;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Properties;
import nl.knowledgeplaza.util.pool.JdbcConnectionPoolFactory;

/**
 * Runs one SQL query with the parameters set on it (unset ones are null) on the pool of setting
 * "xam.jdbcPoolName". The rows come back detached from the connection.
 */
public class ListOperation extends JdbcBase implements Operation {
	private final String iSql;
	private final Map<String, Object> iParams = new HashMap<>();

	public ListOperation(String pSql) {
		iSql = pSql;
		iJdbcPool = ConfigurationProperties.get().get("xam.jdbcPoolName");
		iJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(iJdbcPool);
	}

	@Override
	public void setParameter(String pName, Object pValue) {
		iParams.put(pName, pValue);
	}

	@Override
	public boolean supportsResultset() {
		return true;
	}

	@Override
	public ResultSet executeAsResultset() throws OperationException {
		Connection lConnection = getConnection();
		try {
			NamedParameterStatement lStmt = new NamedParameterStatement(lConnection, iSql);
			for (Map.Entry<String, Object> lParam : iParams.entrySet()) {
				lStmt.setObject(lParam.getKey(), lParam.getValue());
			}
			CachedRowSet lRows = RowSetProvider.newFactory().createCachedRowSet();
			lRows.populate(lStmt.executeQuery());
			return lRows;
		} catch (SQLException e) {
			throw new OperationException("Could not run " + iSql, e);
		} finally {
			returnConnection(lConnection);
		}
	}

	@Override
	public List<Map<String, Object>> executeAsValueList() throws OperationException {
		List<Map<String, Object>> lList = new ArrayList<>();
		try (ResultSet lRows = executeAsResultset()) {
			ResultSetMetaData lMeta = lRows.getMetaData();
			while (lRows.next()) {
				Map<String, Object> lRow = new LinkedHashMap<>();
				for (int i = 1; i <= lMeta.getColumnCount(); i++) {
					lRow.put(lMeta.getColumnLabel(i), lRows.getObject(i));
				}
				lList.add(lRow);
			}
		} catch (SQLException e) {
			throw new OperationException("Could not read the rows of " + iSql, e);
		}
		return lList;
	}

	@Override
	public void setProperties(Properties pProperties) {
	}
}
