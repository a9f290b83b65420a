package nl.veltetra.ventureplan.dataset;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nl.veltetra.ventureplan.VpXamEngineRest.MapperResult;
import nl.veltetra.ventureplan.VpXamEngineRest.base.VentureplanModelFactory;
import nl.veltetra.ventureplan.VpXamEngineRest.base.model.VpProject;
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
 * Return the list of projects with their answers.
 */
public class ProjectListOperation implements VPOperation
{
    private Properties iProperties;
    private Map<String,Object> iParams;
    private Dataset iDataset;
    private LinkedList<MapperResult> iMap = null;
    
    /**
     * The process logger
     */
    private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(XamEngine.class);

    
    /**
     * The Log4j reference to use for logging
     */
    private static Logger log4j = Log4jUtil.createLogger();
    /**
     * Stored through setMode but never read by this operation.
     */
    private String iMode=null;
    
    /**
     * Initialize the new ProjectOperation
     */
    public ProjectListOperation()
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
     * This implementation depends on the model, since it formats a "real" object
     * @return the object for further execution
     * @throws OperationException 
     */
    public List<Map<String,Object>> executeAsValueList() throws OperationException
    {
    	// Executes the list the same way as the organisation list: one answer map per project, for
    	// the user in "user_id".
    	VentureplanModelFactory lVMF = new VentureplanModelFactory();
    	
    	//Create the return structure: a list with a map of values per project. 
    	List<Map<String,Object>> lRet = new ArrayList<Map<String,Object>>();
    	
    	try
    	{
			// iMap must be set through setMapperResults before this runs; a null result becomes an
			// empty list.
			List<VpProject> lProjs = lVMF.listProject(this.iMap);
			if (lProjs == null)
			{
				return lRet;
			}
			
			for (VpProject lProj:lProjs)
			{
				// get the Xamanswers based on the user_id parameter...
				Map<String,Object> lMap = lProj.getAnswerMap((Integer)this.iParams.get("user_id"));
				
				// ...many rows of maps
				lRet.add(lMap);
			}
		}
    	catch (ModelException e)
    	{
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
        return "ListProject";
    }

    /**
     * Returns whether or not this operation returns a set (more than 1 row)
     */
	@Override
	public boolean isReturnsSet() {
		// true returns all rows; ProjectReadOperation overrides this to return one.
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
