/*
 * Creates or updates one project from the last mapper result of a REST request, choosing the path
 * by its mode string. Before executeAsValueList runs, the caller must supply the mapper results,
 * the mode and the "user_id" parameter. The method resolves exactly one organisation and then
 * builds or looks up the project. It saves the request body onto that project and returns a
 * one-row list that carries "new_id" only on create. Model failures surface as OperationException.
 */
package nl.veltetra.ventureplan.dataset;

import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nl.veltetra.ventureplan.VpXamEngineRest.MapperResult;
import nl.veltetra.ventureplan.VpXamEngineRest.base.VentureplanModelFactory;
import nl.veltetra.ventureplan.VpXamEngineRest.base.model.VpOrganisation;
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

public class ProjectUpdateOperation implements VPOperation
{
	private Properties iProperties;
	private Map<String, Object> iParams;
	private Dataset iDataset;

	/**
	 * Only the last element is read, for its body, context and definition, so the list must be set
	 * and non-empty before execution.
	 */
	private LinkedList<MapperResult> iMap = null;

	/**
	 * Any value other than "create" takes the update path; it must be non-null before execution
	 * because it is compared with equals.
	 */
	private String iMode;

	// For logging the PROCESS
	private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(XamEngine.class);
	private static Logger log4j = Log4jUtil.createLogger();

	public ProjectUpdateOperation()
	{
		this.iParams = new HashMap<String, Object>();
	}

	public Operator getOperator(String pName)
	{
		return null;
	}

	@Override
	public void setParameter(String pName, Object pValue) throws OperationException
	{
		// Parameters are stored without checks; executeAsValueList reads only "user_id", cast to
		// Integer and passed to save.
		this.iParams.put(pName, pValue);
	}

	public void setParameter(String pName, List<Object> pValue)
	{

	}

	public boolean canExecute()
	{
		return false;
	}

	@Override
	public boolean supportsResultset()
	{
		return false;
	}

	@Override
	public ResultSet executeAsResultset() throws OperationException
	{
		return null;
	}

	public Map<String, List<Object>> executeAsValueMap() throws OperationException
	{
		return null;
	}

	@Override
	public List<Map<String, Object>> executeAsValueList() throws OperationException
	{
		VentureplanModelFactory lVMF = new VentureplanModelFactory();
		VpProject lProj = null;

		List<Map<String, Object>> lRet = new ArrayList<Map<String, Object>>();

		// The single result row is added up front, so an update returns one empty row.
		Map<String, Object> lRetRow = new HashMap<String, Object>();
		lRet.add(lRetRow);
		Map<String,Object> lBody = this.iMap.getLast().getBody();

		List<VpOrganisation> lOrgs;
		try {
			lOrgs = lVMF.listOrganisation(iMap);
			// Zero matches and several matches both fail, since the organisation must be
			// unambiguous.
			if (lOrgs == null || lOrgs.size()!=1)
			{
				throw new OperationException("No valid organisation found");
			}
		} catch (ModelException e) {
			throw new OperationException(e);
		}
		VpOrganisation lOrg = lOrgs.get(0);

		if (iMode.equals("create") )
		{
			// Pass on that we're creating something
			log4j.info("CREATING Project");

			lProj = new VpProject();
			lProj.setContextId(this.iMap.getLast().getContext().getContextId());

			// Link the project to the chosen fund
			Map<String,Object> lFonds = (Map<String,Object>)lBody.get("p_fonds");
			lProj.setFondsId( (Integer)lFonds.get("id") );
			lProj.setOrgId(lOrg.getOrgId());
			try {
				// Check if it's allowed
				lProj.canCreateProject();
			} catch (ModelException e) {
				throw new OperationException("Can not create project",e);
			}
			lProj.setMetaIdByApiDef(this.iMap.getLast().getDefinition().getId(),(Integer)lFonds.get("id"));

		}
		else {
			// Pass on that we're UPDATING something
			log4j.info("UPDATING Project");

			try
			{
				// The fund entry is removed from the shared body in place, so neither the project
				// lookup nor the later save receives it.
				if (this.iMap.getLast().getBody().containsKey("p_fonds"))
				{
					Map<String,Object> body = this.iMap.getLast().getBody();
					body.remove("p_fonds");
				}
				List<VpProject> lProjs = lVMF.listProject(this.iMap);

				if (lProjs == null || lProjs.isEmpty())
				{
					throw new OperationException("No valid organisation found");
				}

				// When several projects match, only the first is used.
				lProj = lProjs.get(0);

			} catch (ModelException e) {
				throw new OperationException(e);
			}
		}
		try {
			// On update this body is the one without "p_fonds".
			lProj.save(this.iMap.getLast().getBody(), (Integer)this.iParams.get("user_id"));

			if (iMode.equals("create") )
			{
				if(iMap.getLast().getBody().containsKey("p_aanvraagdatum"))
				{
					// The value must be an ISO date-time string with a time part; only its date is
					// kept. A parse failure throws DateTimeParseException, which the
					// ModelException handler below does not catch.
					String dateStr = (String)iMap.getLast().getBody().get("p_aanvraagdatum");
					DateTimeFormatter timeFormatter = DateTimeFormatter.ISO_DATE_TIME;
					timeFormatter.parse(dateStr);
					LocalDate ld = LocalDate.parse(dateStr,timeFormatter);
					lProj.setAanvraagDatum(ld);
				}
			}
		} catch (ModelException e) {
			log4j.error( "Error saving project: "+lProj,e);
			throw new OperationException( "Error saving project: "+lProj,e);
		}

		if (iMode.equals("create"))
		{
			// The id is read after save has run on the new project.
			lRetRow.put("new_id",lProj.getProjId());
		}

		return lRet;
	}

	public void close()
	{

	}

	@Override
	public void setProperties(Properties pProperties)
	{
		this.iProperties = pProperties;
	}

	public void setDataset(Dataset pDataset)
	{
		iDataset = pDataset;
	}

	public String getDescription()
	{
		return "AddEditProject";
	}

	/**
	 * Indicates whether this operation returns (more than 1) rows
	 */
	@Override
	public boolean isReturnsSet()
	{
		// Callers can expect the single row built by executeAsValueList rather than a set.
		return false;
	}

	@Override
	public void setMapperResults(LinkedList<MapperResult> pResults)
	{
		this.iMap = pResults;
	}

	@Override
	public void setMode(String pMode)
	{
		this.iMode = pMode;
	}


}
