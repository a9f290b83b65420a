/*
 * JPA entity for vp_project that builds a project's answer map from fixed underscore keys, a deep
 * link read through the XamEngine "Project" dataset, the project's phase looked up from its status
 * id, and then the subject answers from VpObjectBase. create needs orgId and fondsId set
 * beforehand and registers the new project's subject under ("vp_project", projId).
 * canCreateProject checks that the fonds exists and is not yet used by the organisation, and
 * setMetaIdByApiDef picks which answers getAnswerMap returns.
 */
package nl.veltetra.ventureplan.VpXamEngineRest.base.model;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import nl.veltetra.ventureplan.VpXamEngineRest.base.VentureplanObject;
import nl.veltetra.xam.base.model.ModelException;
import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.DatasetException;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.XamEngine;

@Entity
@Table(name = "vp_project")
public class VpProject extends VpObjectBase implements VentureplanObject {
	@Id
	@Column(name = "proj_id")
	Integer				projId;
	@Column(name = "org_id")
	Integer				orgId;
	@Column(name = "subject_id")
	Integer				subjectId;
	@Column(name = "context_id")
	Integer				contextId;
	/**
	 * Column proj_status; its value is the key passed to getFase when building the map.
	 */
	@Column(name = "proj_status")
	Integer				statusId;
	@Column(name = "proj_name")
	String				projName;
	@Column(name = "proj_code")
	String				projCode;
	@Column(name = "fonds_id")
	Integer				fondsId;
	/**
	 * Stays null until setMetaId or setMetaIdByApiDef assigns it.
	 */
	@Column(name = "meta_id")
	Integer				metaId			= null;

	public VpProject() {
	}

	/**
	 * The first argument is the organisation id, not the project id; projId stays null until
	 * create or setProjId.
	 */
	public VpProject(Integer pOrgId, Integer pSubjectId) {
		orgId = pOrgId;
		subjectId = pSubjectId;
	}

	@Override
	public Map<String, Object> getAnswerMap(Integer pUserId) throws ModelException {
		Map<String, Object> lMap = new TreeMap<>();
		lMap.put("_parentId", getOrgId());
		lMap.put("_id", getProjId());
		lMap.put("_project_name", getProjName());
		lMap.put("_project_code", getProjCode());
		// Runs a dataset query on every call; a failure there throws ModelException and no map is
		// returned.
		lMap.put("bx_deeplinkbron", getDeepLink());
		// Add status 
		Map<String, Object> lFase = new TreeMap<>();
		// Precondition: getFase must return a phase for statusId, since its getters are called
		// without a null check.
		VpFase lProjFase = iVMF.getFase(getStatusId());
		// Same id/text shape as a "sel" answer, with the phase description as text.
		lFase.put("id", lProjFase.getFaseId());
		lFase.put("text", lProjFase.getFaseDesc());
		lMap.put("_project_status", lFase);
		// Answers go in after the fixed keys, so a tag that lower-cases to one of them overwrites
		// it.
		getAnswerMapBase(pUserId, lMap, getMetaId());
		return lMap;
	}

	/**
	 * Reads bx_deeplinkbron from the first row of the Project "DynamicsData" operation, null when it
	 * has no row. Any dataset, operation or SQL failure becomes a ModelException without the
	 * original cause.
	 */
	private String getDeepLink() throws ModelException {
		XamEngine lXE = new XamEngine();
		try {
			Dataset lDsProject = lXE.getDataset("Project");
			Operation lGetData = lDsProject.getOperation("DynamicsData");
			lGetData.setParameter("proj_id", getProjId());
			// try-with-resources closes the ResultSet; only the first row is read.
			try (ResultSet lResultSet = lGetData.executeAsResultset()) {
				return lResultSet.next() ? lResultSet.getString("bx_deeplinkbron") : null;
			}
		} catch (DatasetException | OperationException | SQLException e) {
			throw new ModelException("Could not get project data");
		}
	}

	@Override
	public void addAnswer(String pLabel, Object pValue) {
		// Don't. We use the Subject for this.
	}

	public Integer getOrgId() {
		return orgId;
	}

	public void setOrgId(Integer pOrgId) {
		orgId = pOrgId;
	}

	@Override
	public Integer getSubjectId() {
		return subjectId;
	}

	@Override
	public void setSubjectId(Integer pSubjectId) {
		subjectId = pSubjectId;
	}

	@Override
	public Integer getContextId() {
		return contextId;
	}

	@Override
	public void setContextId(Integer pContextId) {
		contextId = pContextId;
	}

	public Integer getProjId() {
		return projId;
	}

	public void setProjId(Integer pProjId) {
		projId = pProjId;
	}

	public Integer getStatusId() {
		return statusId;
	}

	public void setStatusId(Integer pStatusId) {
		statusId = pStatusId;
	}

	public String getProjName() {
		return projName;
	}

	public void setProjName(String pProjName) {
		projName = pProjName;
	}

	public String getProjCode() {
		return projCode;
	}

	public void setProjCode(String pProjCode) {
		projCode = pProjCode;
	}

	@Override
	public void create() throws ModelException {
		// Create new Project object and associated subject
		projId = iVMF.createProject(orgId, fondsId);
		// Register the combination
		subjectId = iVMF.getSubjectId("vp_project", projId);
	}

	@Override
	public Integer getID() {
		return projId;
	}

	public Integer getFondsId() {
		return fondsId;
	}

	public void setFondsId(Integer pFondsId) {
		fondsId = pFondsId;
	}

	public Integer getMetaId() {
		return metaId;
	}

	public void setMetaId(Integer pMetaId) {
		metaId = pMetaId;
	}

	public void setMetaIdByApiDef(Integer pApiDefId, Integer pFondsId) throws OperationException {
		// Resolves the meta id from the API definition and fonds pair.
		metaId = iVMF.getMetaId(pApiDefId, pFondsId);
	}

	@Override
	public Integer getMeta() {
		return getMetaId();
	}

	/**
	 * Returns true or throws: a missing fonds and a fonds already used by this organisation each
	 * throw ModelException, so reaching the last check means both conditions hold.
	 */
	public boolean canCreateProject() throws OperationException, ModelException {
		boolean fondsExists = iVMF.fondsExists(getFondsId());
		if (!fondsExists) {
			throw new ModelException("Fonds with id " + getFondsId() + " does not exists");
		}
		boolean fondsExistsInProject = iVMF.fondsExistsInProject(getOrgId(), getFondsId());
		if (fondsExistsInProject) {
			throw new ModelException("Organisation with id " + getOrgId() + " already has a project with fonds "
					+ getFondsId());
		}
		if (fondsExists && !fondsExistsInProject) {
			// Fonds is valid and not yet used in project, so create project
			return true;
		}
		return false;
	}

	public void setAanvraagDatum(LocalDate pCreateDate) throws OperationException {
		// Date.valueOf converts the LocalDate to a SQL date and throws NullPointerException for a
		// null pCreateDate.
		iVMF.setProjectRealCreateDate(getProjId(), Date.valueOf(pCreateDate));
	}

}
