// Stand-in for the maker's XAM engine (not on any registry): only the members this project calls.
package nl.veltetra.xam.engine;

/**
 * A named operator of an operation in transactional mode.
 */
public interface Operator {
}
