// Stand-in for the maker's XAM engine (not on any registry): only the members this project calls.
package nl.veltetra.xam.engine;

import nl.knowledgeplaza.util.Properties;

/**
 * A named source of operations, configured by the engine.
 */
public interface Dataset {
	Operation getOperation(String pOperation) throws OperationException;

	void setProperties(Properties pProperties);
}
