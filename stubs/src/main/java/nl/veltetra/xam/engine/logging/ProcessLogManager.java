// Stand-in for the maker's XAM engine (not on any registry): only the members this project calls.
package nl.veltetra.xam.engine.logging;

public class ProcessLogManager {
	public static ProcessLogger getLogger(Class<?> pClass) {
		return new ProcessLogger();
	}
}
