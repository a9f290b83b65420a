package nl.veltetra.ventureplan.dataset;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nl.veltetra.ventureplan.VpXamEngineRest.MapperResult;
import nl.veltetra.ventureplan.VpXamEngineRest.base.VentureplanModelFactory;
import nl.veltetra.ventureplan.VpXamEngineRest.base.model.VpOrganisation;
import nl.veltetra.xam.base.model.ModelException;
import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.Operator;
import nl.veltetra.xam.engine.XamEngine;
import nl.veltetra.xam.engine.logging.ProcessLogManager;
import nl.veltetra.xam.engine.logging.ProcessLogger;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;

import org.apache.log4j.Logger;

/**
 * Return the list of organisations with their answers.
 */
public class OrganisationListOperation implements VPOperation
{
    /**
     * Operation that lists organisations, one map of answers per organisation, driven by the
     * mapper results handed in through setMapperResults.
     */
    private Properties iProperties;
    private Map<String,Object> iParams;
    private Dataset iDataset;
    private LinkedList<MapperResult> iMap = null;
    private String iMode;
    
    /**
     * The process logger
     */
    private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(XamEngine.class);

    
    /**
     * The Log4j reference to use for logging
     */
    private static Logger log4j = Log4jUtil.createLogger();
    
    
    /**
     * Initialize the new OrganisationOperation
     */
    public OrganisationListOperation()
    {
        // Holds scalar parameters; only "user_id" is read, and it must be an Integer or the cast
        // in executeAsValueList fails.
        iParams = new HashMap<>();
    }
    
    
    /**
     * Get a reference to the named operator in transactional
     * mode; not supported here.
     * @param pName              the name of the operator
     * @return                   always null
     */
    public Operator getOperator( String pName )
    {
        return null;
    }

    
    /**
     * Set a parameter on the operation
     * @param pName              the name of the parameter to set
     * @param pValue             the value to set
     */
    public void setParameter( String pName, Object pValue ) throws OperationException
    {
        // A later value for the same name replaces the earlier one.
        iParams.put( pName, pValue );
    }
 

    /**
     * List parameters are ignored by this operation
     * @param pName              the name of the parameter
     * @param pValue             the value
     */
    public void setParameter( String pName, List<Object> pValue )
    {
    }
 

    /**
     * Check if the operation is capable for execution.
     * @return                    <b>true</b>  if it can, 
     *                            <b>false</b> otherwise
     */
    public boolean canExecute()
    {
        return true;
    }
    
    
    /**
     * Returns whether this operator returns a resultset
     * instead of a value map
     * @return                    <b>true</b>  if this can
     *                            be executed as a resultset,
     *                            <b>false</b> otherwise
     */
    public boolean supportsResultset()
    {
        return false;
    }
    
    
    
    /**
     * Execute the instance as a resultset
     * @return the object for further execution
     * @throws OperationException 
     */
    public ResultSet executeAsResultset() throws OperationException
    {
        return null;
    }

    
    /**
     * Execute the instance and return as a Map of values
     * @return the object for further execution
     * @throws OperationException 
     */
    public Map<String,List<Object>> executeAsValueMap() throws OperationException
    {
        return null;
    }
    
    
    /**
     * Execute the instance and return as a List of Maps of values
     * @return the object for further execution
     * @throws OperationException 
     */
    public List<Map<String,Object>> executeAsValueList() throws OperationException
    {
    	// Executes the list by fetching organisations filtered by the mapper results, then
    	// building each one's answer map for the calling user.
    	VentureplanModelFactory lVMF = new VentureplanModelFactory();
    	
    	//Create the return structure: alist with a map of values per org. 
    	List<Map<String,Object>> lRet = new ArrayList<Map<String,Object>>();
    	
    	try
    	{
			// iMap is null unless setMapperResults was called first; the factory receives it as
			// is.
			List<VpOrganisation> lOrgs = lVMF.listOrganisation(this.iMap);
			if (lOrgs == null)
			{
				// A null list from the factory gives an empty result rather than null.
				return lRet;
			}
			
			for (VpOrganisation lOrg:lOrgs)
			{
				// get the Xamanswers based on the user_id parameter...
				Map<String,Object> lMap = lOrg.getAnswerMap((Integer)this.iParams.get("user_id"));
				
				// ...many rows of maps
				lRet.add(lMap);
			}
		}
    	catch (ModelException e)
    	{
    		// Model errors are wrapped so callers see only OperationException.
    		throw new OperationException(e);
    	}
    	
    	
    	return (lRet);
    }

    
    
    /**
     * Close the operation
     */
    public void close()
    {
    }
    
    
    
    /**
     * Sets the properties on the operation
     */
    @Override
    public void setProperties( Properties pProperties )
    {
        iProperties = pProperties;
    }

    
    
    /**
     * Set the dataset implementation that can be used in composite transactional
     * operations
     * @param pDataset            the dataset instance
     */
    public void setDataset( Dataset pDataset )
    {
        iDataset = pDataset;
    }

    
    /**
     * Return a user-readable description of this operator
     * @return the description
     */
    public String getDescription()
    {
        return "ListOrganisation";
    }

    /**
     * Indicates whether this operation returns (more than 1) rows
     */
	@Override
	public boolean isReturnsSet() {
		// true tells the engine to return every row; the read subclass overrides this.
		return true;
	}

	@Override
	public void setMapperResults(LinkedList<MapperResult> pResults) {
		this.iMap = pResults;		
	}

	@Override
	public void setMode(String pMode) {
		this.iMode = pMode;		
	}
}
