/*
 * JPA entity for vp_organisation that gives VpObjectBase's answer handling an organisation's ids.
 * getAnswerMap puts the organisation id under "_id", then adds the answers selected by metaId.
 * create first asks the factory for a new organisation id and then for the subject id registered
 * under ("vp_organisation", orgId), so the id must exist before the subject lookup.
 */
package nl.veltetra.ventureplan.VpXamEngineRest.base.model;

import java.util.Map;
import java.util.TreeMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import nl.veltetra.ventureplan.VpXamEngineRest.base.VentureplanObject;
import nl.veltetra.xam.base.model.ModelException;

@Entity
@Table(name = "vp_organisation")
public class VpOrganisation extends VpObjectBase implements VentureplanObject {
	@Id
	@Column(name = "org_id")
	Integer				orgId;
	@Column(name = "subject_id")
	Integer				subjectId;
	@Column(name = "context_id")
	Integer				contextId;
	@Column(name = "meta_id")
	Integer				metaId			= null;

	public VpOrganisation() {
	}

	/**
	 * Used for an existing organisation; contextId and metaId stay null until set.
	 */
	public VpOrganisation(Integer pOrgId, Integer pSubjectId) {
		orgId = pOrgId;
		subjectId = pSubjectId;
	}

	@Override
	public Map<String, Object> getAnswerMap(Integer pUserId) throws ModelException {
		Map<String, Object> lMap = new TreeMap<>();
		// Answers are added afterwards, so any answer whose tag lower-cases to "_id" would replace
		// this value.
		lMap.put("_id", getOrgId());
		getAnswerMapBase(pUserId, lMap, getMetaId());
		return lMap;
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

	@Override
	public void create() throws ModelException {
		// Create new Organisation object and associated subject
		orgId = iVMF.createOrganisation();
		// Register the combination
		subjectId = iVMF.getSubjectId("vp_organisation", orgId);
	}

	@Override
	public Integer getID() {
		return orgId;
	}

	public Integer getMetaId() {
		return metaId;
	}

	public void setMetaId(Integer pMetaId) {
		metaId = pMetaId;
	}

	@Override
	public Integer getMeta() {
		return getMetaId();
	}

}
