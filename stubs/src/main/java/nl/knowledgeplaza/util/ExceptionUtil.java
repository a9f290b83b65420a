// Stand-in for the maker's util library (not on any registry): only the members this project calls.
package nl.knowledgeplaza.util;

import org.apache.commons.lang.exception.ExceptionUtils;

public class ExceptionUtil {
	/**
	 * The exception with its causes and stack trace, as text.
	 */
	public static String describe(Throwable pThrowable) {
		return ExceptionUtils.getFullStackTrace(pThrowable);
	}
}
