/*
 * Adds to a REST operation the mapper results and mode string it needs before execution.
 */
package nl.veltetra.ventureplan.dataset;

import java.util.LinkedList;

import nl.veltetra.ventureplan.VpXamEngineRest.MapperResult;
import nl.veltetra.xam.engine.dataset.xam.RestOperation;

public interface VPOperation extends RestOperation
{
	public void setMapperResults( LinkedList<MapperResult> pResults );

	public void setMode( String pMode );
}
