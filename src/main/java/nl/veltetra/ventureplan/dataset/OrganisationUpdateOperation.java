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
 * Creates or updates one organisation from the body of the last mapper result. Call setMode and
 * setMapperResults before executing, since iMode and iMap are dereferenced without null checks.
 */
public class OrganisationUpdateOperation implements VPOperation
{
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
    public OrganisationUpdateOperation()
    {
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
    	VentureplanModelFactory lVMF = new VentureplanModelFactory();
    	VpOrganisation lOrg = null;
    	List<Map<String,Object>> lRet = new ArrayList<Map<String,Object>>();
    	// The single result row is added up front, so it is returned even when it stays empty, as
    	// it does on update.
    	Map<String,Object> lRetRow = new HashMap<String,Object>();
    	lRet.add(lRetRow);

    	// if mode=create, we have to start with an empty organsation
    	if (iMode.equals("create"))
    	{
			// Create an empty organisation
			log4j.info("CREATING Organisation");
    		lOrg = new VpOrganisation();
    		// A new organisation takes its context from the last mapper result, so getContext()
    		// must not be null.
    		lOrg.setContextId(iMap.getLast().getContext().getContextId());   
    	}
    	else
    	{
    		log4j.info("UPDATING Organisation");
    		// we have to load the existing org

        	List<VpOrganisation> lOrgs;
			try 
			{
				lOrgs = lVMF.listOrganisation(this.iMap);
				// Exactly one match is required; zero, several or null all fail, so an update
				// never guesses between organisations.
				if ((lOrgs != null) && (lOrgs.size()==1))
	    		{
	    			lOrg = lOrgs.get(0);
	    		}
	    		else
	    		{
	    			throw new OperationException("No valid organisation found");
	    		}
				
			}
			catch (ModelException e) 
			{
				throw new OperationException(e);
			}
    		
    	}
    	
    	try
    	{
	    	// There must be a Body
	    	lOrg.save(iMap.getLast().getBody(), (Integer)iParams.get("user_id"));
	    	
    	}
    	catch (ModelException e)
    	{
    		// The organisation's toString goes into both the log entry and the exception message.
    		log4j.error("Error saving org: " + lOrg, e);
    		throw new OperationException("Error saving org: " + lOrg, e);
    	}
    	
    	// return the created org_id (on a create action)
    	if (iMode.equals("create"))
    	{
    		// Read after save, so the id is the one assigned during saving.
    		lRetRow.put("new_id", lOrg.getOrgId());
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
        return "AddEditOrganisation";
    }

    /**
     * Indicates whether this operation returns (more than 1) rows
     */
	@Override
	public boolean isReturnsSet() {
		return false;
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
