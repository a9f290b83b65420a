// Stand-in for the maker's XAM engine REST library (not on any registry): only the members this project calls.
package nl.veltetra.XAMEngineRest;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class RestUtils {
	/**
	 * Turns an ISO date ("2020-01-31") into the text the intake stores ("31-01-2020").
	 */
	public static String convertFromIsoDate(String pIsoDate) {
		return LocalDate.parse(pIsoDate).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
	}
}
