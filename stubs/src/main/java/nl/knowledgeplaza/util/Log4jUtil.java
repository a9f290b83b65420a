// Stand-in for the maker's util library (not on any registry): only the members this project calls.
package nl.knowledgeplaza.util;

import org.apache.log4j.Logger;

public class Log4jUtil {
	/**
	 * Gives the logger of the class that calls this method.
	 */
	public static Logger createLogger() {
		return Logger.getLogger(new Throwable().getStackTrace()[1].getClassName());
	}
}
