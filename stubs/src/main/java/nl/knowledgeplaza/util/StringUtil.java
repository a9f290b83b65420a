// Stand-in for the maker's util library (not on any registry): only the members this project calls.
package nl.knowledgeplaza.util;

public class StringUtil {
	/**
	 * Joins the values with the separator; a null value is written as empty.
	 */
	public static String makeCSV(String pSeparator, String[] pValues) {
		StringBuilder lText = new StringBuilder();
		for (int i = 0; i < pValues.length; i++) {
			if (i > 0) {
				lText.append(pSeparator);
			}
			if (pValues[i] != null) {
				lText.append(pValues[i]);
			}
		}
		return lText.toString();
	}

	/**
	 * Keeps only the characters of the text that occur in the allowed characters.
	 */
	public static String filter(String pText, String pAllowedChars) {
		StringBuilder lText = new StringBuilder();
		for (char lChar : pText.toCharArray()) {
			if (pAllowedChars.indexOf(lChar) >= 0) {
				lText.append(lChar);
			}
		}
		return lText.toString();
	}
}
