// Stand-in for the maker's XAM engine (not on any registry): only the members this project calls.
package nl.veltetra.xam.base;

/**
 * The engine's model factory; this project only constructs it.
 */
public class ModelFactory {
}
