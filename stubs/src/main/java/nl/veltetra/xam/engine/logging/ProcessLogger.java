// Stand-in for the maker's XAM engine (not on any registry): only the members this project calls.
package nl.veltetra.xam.engine.logging;

/**
 * The process log of an engine class; this project only keeps a reference to it.
 */
public class ProcessLogger {
}
