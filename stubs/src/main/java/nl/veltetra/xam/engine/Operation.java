// Stand-in for the maker's XAM engine (not on any registry): only the members this project calls.
package nl.veltetra.xam.engine;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import nl.knowledgeplaza.util.Properties;

/**
 * One operation of a dataset: parameters are set on it, then it is executed.
 */
public interface Operation {
	void setParameter(String pName, Object pValue) throws OperationException;

	boolean supportsResultset();

	ResultSet executeAsResultset() throws OperationException;

	List<Map<String, Object>> executeAsValueList() throws OperationException;

	void setProperties(Properties pProperties);
}
