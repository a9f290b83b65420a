// Stand-in for the maker's XAM engine (not on any registry): only the members this project calls.
package nl.veltetra.xam.engine.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A prepared statement whose parameters are named ":name" (outside quotes; a "::type" cast is left
 * alone). One name may stand at several places. Every parameter starts as null, and setting a name
 * that the SQL does not hold does nothing.
 */
public class NamedParameterStatement implements AutoCloseable {
	private final PreparedStatement iStatement;
	private final Map<String, List<Integer>> iIndexes = new HashMap<>();

	public NamedParameterStatement(Connection pConnection, String pSql) throws SQLException {
		StringBuilder lSql = new StringBuilder();
		boolean lInQuotes = false;
		int lIndex = 0;
		for (int i = 0; i < pSql.length(); i++) {
			char lChar = pSql.charAt(i);
			if (lChar == '\'') {
				lInQuotes = !lInQuotes;
			} else if (lChar == ':' && !lInQuotes && i + 1 < pSql.length() && pSql.charAt(i + 1) == ':') {
				lSql.append("::");
				i++;
				continue;
			} else if (lChar == ':' && !lInQuotes && i + 1 < pSql.length()
					&& Character.isJavaIdentifierStart(pSql.charAt(i + 1))) {
				int lEnd = i + 1;
				while (lEnd < pSql.length() && Character.isJavaIdentifierPart(pSql.charAt(lEnd))) {
					lEnd++;
				}
				iIndexes.computeIfAbsent(pSql.substring(i + 1, lEnd), k -> new ArrayList<>()).add(++lIndex);
				lSql.append('?');
				i = lEnd - 1;
				continue;
			}
			lSql.append(lChar);
		}
		iStatement = pConnection.prepareStatement(lSql.toString());
		for (int i = 1; i <= lIndex; i++) {
			iStatement.setNull(i, Types.OTHER);
		}
	}

	public void setObject(String pName, Object pValue) throws SQLException {
		for (int lIndex : iIndexes.getOrDefault(pName, new ArrayList<>())) {
			iStatement.setObject(lIndex, pValue);
		}
	}

	public void setString(String pName, String pValue) throws SQLException {
		for (int lIndex : iIndexes.getOrDefault(pName, new ArrayList<>())) {
			iStatement.setString(lIndex, pValue);
		}
	}

	public void setInt(String pName, int pValue) throws SQLException {
		setObject(pName, pValue);
	}

	public ResultSet executeQuery() throws SQLException {
		return iStatement.executeQuery();
	}

	public int executeUpdate() throws SQLException {
		return iStatement.executeUpdate();
	}

	public void addBatch() throws SQLException {
		iStatement.addBatch();
	}

	public int[] executeBatch() throws SQLException {
		return iStatement.executeBatch();
	}

	/**
	 * Closes the statement and its result set.
	 */
	@Override
	public void close() throws SQLException {
		iStatement.close();
	}
}
