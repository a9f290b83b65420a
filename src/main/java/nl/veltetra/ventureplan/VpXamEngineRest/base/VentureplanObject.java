/*
 * Defines a form subject as SubjectProcessor uses it: answers per user and meta id, subject,
 * context and own ids, creation in the database, and where a large-text file lives under a base
 * path.
 */
package nl.veltetra.ventureplan.VpXamEngineRest.base;

import java.io.File;
import java.util.List;
import java.util.Map;

import nl.veltetra.ventureplan.VpXamEngineRest.base.model.XamAnswer;
import nl.veltetra.xam.base.model.ModelException;

public interface VentureplanObject {

	Map<String, Object> getAnswerMap(Integer pUserId) throws ModelException;

	List<XamAnswer> getAnswers(Integer pUserId, Integer pMetaId) throws ModelException;

	void addAnswer(String pTag, Object pValue);

	Integer getSubjectId();
	
	void setSubjectId(Integer pId);

	Integer getContextId();

	void setContextId(Integer pContextId);

	Integer getID();

	void create() throws ModelException;

	Integer save(Map<String, Object> pObject, Integer pUpdatedBy) throws ModelException;

	File getTextFile(String pBasePath, String pFileName);

	Integer getMeta();

}
