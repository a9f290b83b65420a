// Stand-in for the maker's util library (not on any registry): only the members this project calls.
package nl.knowledgeplaza.util;

import java.util.Arrays;
import java.util.Map;

public class CollectionUtil {
	/**
	 * Writes a map as "{key=value, ...}", with array values written out element by element.
	 */
	public static String toString(Map<?, ?> pMap) {
		StringBuilder lText = new StringBuilder("{");
		for (Map.Entry<?, ?> lEntry : pMap.entrySet()) {
			Object lValue = lEntry.getValue();
			if (lText.length() > 1) {
				lText.append(", ");
			}
			lText.append(lEntry.getKey()).append('=')
				.append(lValue instanceof Object[] ? Arrays.toString((Object[]) lValue) : lValue);
		}
		return lText.append('}').toString();
	}
}
