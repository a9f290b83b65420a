// Stand-in for the maker's XAM engine (not on any registry): only the members this project calls.
package nl.veltetra.xam.engine.dataset.xam;

import nl.veltetra.xam.engine.Operation;

/**
 * An operation whose result is served over REST as one object or as a set.
 */
public interface RestOperation extends Operation {
	boolean isReturnsSet();
}
