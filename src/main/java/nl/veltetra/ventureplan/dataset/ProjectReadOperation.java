package nl.veltetra.ventureplan.dataset;

/**
 * Reuses the project list query and marks the result as a single row.
 */
public class ProjectReadOperation extends ProjectListOperation {

	/**
	 * Returns whether or not this operation returns a set (more than 1 row)
	 * This is false for the read operation
	 */
	@Override
	public boolean isReturnsSet() {
		return false;
	}

}
