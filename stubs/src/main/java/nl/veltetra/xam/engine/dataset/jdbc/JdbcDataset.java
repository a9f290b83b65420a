// Stand-in for the maker's XAM engine (not on any registry): only the members this project calls.
package nl.veltetra.xam.engine.dataset.jdbc;

import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;
import nl.knowledgeplaza.util.Properties;

/**
 * A dataset whose operations are SQL queries: the setting of an operation's name is its SQL.
 */
public class JdbcDataset implements Dataset {
	private Properties iProperties = new Properties();

	@Override
	public Operation getOperation(String pOperation) throws OperationException {
		String lSql = iProperties.getProperty(pOperation);
		if (lSql == null) {
			throw new OperationException("Operation not configured: " + pOperation);
		}
		return new ListOperation(lSql);
	}

	@Override
	public void setProperties(Properties pProperties) {
		iProperties = pProperties;
	}
}
