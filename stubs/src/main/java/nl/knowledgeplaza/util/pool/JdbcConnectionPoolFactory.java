// Stand-in for the maker's util library (not on any registry): only the members this project calls.
package nl.knowledgeplaza.util.pool;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import nl.knowledgeplaza.util.ConfigurationProperties;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * One connection pool per name, from the settings "name.url", "name.user" and "name.password". Its
 * connections have autocommit off; what is not committed is rolled back when a connection returns.
 */
public class JdbcConnectionPoolFactory {
	private static final Map<String, BasicDataSource> iPools = new HashMap<>();

	public static synchronized DataSource getConnectionPool(String pName) {
		return iPools.computeIfAbsent(pName, lName -> {
			ConfigurationProperties lConfig = ConfigurationProperties.get();
			BasicDataSource lPool = new BasicDataSource();
			lPool.setUrl(lConfig.get(lName + ".url"));
			lPool.setUsername(lConfig.get(lName + ".user"));
			lPool.setPassword(lConfig.get(lName + ".password"));
			lPool.setDefaultAutoCommit(false);
			return lPool;
		});
	}
}
