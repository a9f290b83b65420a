package nl.veltetra.ventureplan.dataset;

/**
 * The same as the OrganisationListOperation
 *
 */
public class OrganisationReadOperation extends OrganisationListOperation {

	/**
	 * This one returns NO set
	 */
	@Override
	public boolean isReturnsSet() {
		// Same query as the list operation; only the single-row flag differs.
		return false;
	}

}
