// Stand-in for the maker's util library (not on any registry): only the members this project calls.
package nl.knowledgeplaza.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * The settings of the application, read once from configuration.properties on the classpath. A JVM
 * system property of the same name wins over the file.
 */
public class ConfigurationProperties {
	private static ConfigurationProperties iInstance = null;

	private final Properties iProperties = new Properties();

	private ConfigurationProperties() {
		try (InputStream lStream = ConfigurationProperties.class.getResourceAsStream("/configuration.properties")) {
			if (lStream != null) {
				iProperties.load(lStream);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Could not read configuration.properties", e);
		}
	}

	public static synchronized ConfigurationProperties get() {
		if (iInstance == null) {
			iInstance = new ConfigurationProperties();
		}
		return iInstance;
	}

	public String get(String pKey) {
		return System.getProperty(pKey, iProperties.getProperty(pKey));
	}

	/**
	 * Groups the keys "prefix.group.key": a sorted map of group to a map of key to value.
	 */
	public Map<String, Map<String, String>> getGroupedCollection(String pPrefix) {
		Map<String, Map<String, String>> lGroups = new TreeMap<>();
		for (String lName : iProperties.stringPropertyNames()) {
			if (!lName.startsWith(pPrefix + ".")) {
				continue;
			}
			String[] lParts = lName.substring(pPrefix.length() + 1).split("\\.", 2);
			if (lParts.length == 2) {
				lGroups.computeIfAbsent(lParts[0], k -> new TreeMap<>()).put(lParts[1], get(lName));
			}
		}
		return lGroups;
	}
}
