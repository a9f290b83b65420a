// Stand-in for the maker's XAM engine (not on any registry): only the members this project calls.
package nl.veltetra.xam.engine;

import java.util.Map;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Properties;

/**
 * Gives the configured datasets: setting "xam.dataset.NAME" names the class, and the settings
 * "xam.dataset.NAME.KEY" are handed to it as KEY.
 */
public class XamEngine {
	public Dataset getDataset(String pName) throws DatasetException {
		ConfigurationProperties lConfig = ConfigurationProperties.get();
		String lClassName = lConfig.get("xam.dataset." + pName);
		if (lClassName == null) {
			throw new DatasetException("Dataset not configured: " + pName);
		}
		try {
			Dataset lDataset = (Dataset) Class.forName(lClassName.trim()).getDeclaredConstructor().newInstance();
			Properties lProperties = new Properties();
			Map<String, String> lSettings = lConfig.getGroupedCollection("xam.dataset").get(pName);
			if (lSettings != null) {
				lProperties.putAll(lSettings);
			}
			lDataset.setProperties(lProperties);
			return lDataset;
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new DatasetException("Could not make dataset " + pName, e);
		}
	}
}
