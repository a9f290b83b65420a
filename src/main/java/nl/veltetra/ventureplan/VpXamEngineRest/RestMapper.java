/*
 * Turns a REST path and HTTP method into an operation name, a XAM context and a chain of
 * MapperResult entries. Both constructors call init and then map, so the whole mapping runs once
 * during construction and the getters only read its outcome. map looks up each path segment in
 * xam_api_def as a child of the previous segment's definition, with digit-only segments matching
 * the "{id}" row. The method and the last definition then choose the operation and context, and a
 * second pass folds the definitions into MapperResult entries, turning id segments into "id ="
 * filters on the entry before them.
 */
package nl.veltetra.ventureplan.VpXamEngineRest;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import nl.veltetra.XAMEngineRest.ApiException;
import nl.veltetra.XAMEngineRest.model.ApiDefinition;
import nl.veltetra.ventureplan.VpXamEngineRest.base.VentureplanModelFactory;
import nl.veltetra.ventureplan.VpXamEngineRest.base.model.XamContext;
import nl.veltetra.ventureplan.VpXamEngineRest.base.model.XamSubject;
import nl.veltetra.xam.base.ModelFactory;
import nl.veltetra.xam.base.model.ModelException;
import nl.veltetra.xam.base.util.ResultSetMapper;
import nl.veltetra.xam.engine.sql.JdbcBase;
import nl.veltetra.xam.engine.sql.NamedParameterStatement;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;

public class RestMapper extends JdbcBase {
	private static final long serialVersionUID = 1L;

	public static final String SOURCECODE_VERSION = "$Revision: 1.4 $";

	private static Logger log4j = Log4jUtil.createLogger();


	private String iPath;
	private String iMethod;
	private HttpServletRequest iReq;

	private Map<String, String[]> iParams;
	private ModelFactory iMF;
	private VentureplanModelFactory iVMF;
	private LinkedList<XamSubject> iSubjects = null;
	private XamContext iTargetContext = null;

	private String iOperation = null;
	private boolean iStandardOperation = false;
	private Integer iId = null;

	private XamContext iContext;

	private LinkedList<MapperResult> iResult;

	/**
	 * The request is kept so map can read the JSON body for POST and PUT; the other constructor
	 * leaves it null, so no body is attached there.
	 */
	public RestMapper(String path, HttpServletRequest pReq, Map<String, String[]> pParams) throws ApiException {
		iPath = path;
		iMethod = pReq.getMethod();
		iReq = pReq;
		iParams = pParams;
		init();
		map();
	}

	public RestMapper(String path, String method) throws ApiException {
		iPath = path;
		iMethod = method;
		init();
		map();
	}

	private void map() throws ApiException {
		log4j.info("map path: " + iPath);
		// Drops the leading character before splitting, e.g. "/a/7" gives ["a", "7"]; the path is
		// expected to start with a slash.
		String[] lPath = iPath.substring(1).split("/");

		LinkedList<ApiDefinition> lXamPath = new LinkedList<ApiDefinition>();

		for (String item : lPath) {
			Integer parent = null;
			// The first segment has no parent, so null is passed and getDefinition matches rows
			// whose parent_id is null.
			if (!lXamPath.isEmpty() && lXamPath.getLast() != null) {
				parent = lXamPath.getLast().getId();
			}
			log4j.info("item " + lXamPath.size() + ":" + item + ", parent: " + parent);
			// A digits-only segment is an id: it resolves to the "{id}" definition under the
			// current parent, and the digits are stored as that definition's address id for the
			// second pass.
			if (item.matches("[0-9]+")) {
				try {
					ApiDefinition def = getDefinition("{id}", parent);
					def.setXamAddressId(item);
					lXamPath.add(def);
				} catch (SQLException | NullPointerException e) {
					throw new ApiException(e);
				}
			} else {
				try {
					ApiDefinition def = getDefinition(item, parent);
					lXamPath.add(def);
				} catch (SQLException | NullPointerException e) {
					throw new ApiException("Not found", e);
					// TODO iets met delete als path niet gevonden is?? is dat een hele UC?
				}
			}

		}

		// Only the last segment's definition decides which operation and context apply to the
		// request.
		ApiDefinition lDef = lXamPath.getLast();
		log4j.info("Last item: " + lDef);
		try {
			// default behaviour
			// GET context van object en mogelijke ID
			// POST/PUT context van object
			// DELETE context van ID of object + ID

			switch (this.getMethod()) {
			// An override operation on the last definition wins; otherwise a trailing id means
			// "read" with the read context, and no id means "list" with the list context. A
			// context id of 0 on the definition means the operation is not configured and is
			// refused.
			case "GET":

				// This branch sets no context, so iContext stays null and that null is what the
				// last entry receives below.
				if (lDef.getOverrideOperation() != null) {
					iOperation = lDef.getOverrideOperation();
					iStandardOperation = true;
					// TODO end exec
				} else if (lDef.getXamAddressId() != null) {
					if (lDef.getReadContextId() == 0) {
						throw new ApiException("Not allowed");
					}
					iContext = iVMF.getContext(lDef.getReadContextId());
					iOperation = "read";
				} else {
					if (lDef.getListContextId() == 0) {
						throw new ApiException("Not allowed");
					}
					iContext = iVMF.getContext(lDef.getListContextId());
					iOperation = "list";
				}

				break;
			case "POST":
				if (lDef.getAddContextId() == 0) {
					throw new ApiException("Not allowed");
				}
				iContext = iVMF.getContext(lDef.getAddContextId());
				iOperation = "create";

				break;
			// A method other than these four matches no case, leaving operation and context null,
			// and the second pass still runs.
			case "PUT":
				if (lDef.getEditContextId() == 0) {
					throw new ApiException("Not allowed");
				}
				iContext = iVMF.getContext(lDef.getEditContextId());
				iOperation = "update";

				break;
			// Delete reuses the edit context id; there is no separate delete context on the
			// definition.
			case "DELETE":
				if (lDef.getEditContextId() == 0) {
					throw new ApiException("Not allowed");
				}
				iContext = iVMF.getContext(lDef.getEditContextId());
				iOperation = "delete";
				break;

			}

		} catch (ModelException e) {
			throw new ApiException(e);
		}

		// Second pass: folds the resolved definitions into MapperResult entries in path order.
		iResult = new LinkedList<>();
		for (ApiDefinition def : lXamPath) {
			// Segments carrying an override operation add no entry; one with an id sets iId, so
			// with several such segments the last one wins.
			if (def.getOverrideOperation() != null && def.getXamAddressId() != null) {
				iId = Integer.valueOf(def.getXamAddressId());

			} else
				if (def.getOverrideOperation() != null && def.getXamAddressId() == null) {

				} else {

					// A segment without an id starts a new entry of its address type. An id
					// segment instead adds "id = digits" to the previous entry and replaces its
					// definition, so an id segment needs a non-id segment before it or getLast
					// throws NoSuchElementException.
					if (def.getXamAddressId() == null) {
						// create new result

						MapperResult res = new MapperResult(def.getXamAddressType(), null, null);
						res.setDefinition(def);
						iResult.add(res);
					} else {

						// add filter
						MapperResult res = iResult.getLast();
						res.setDefinition(def);
						res.addFilter("id", "=", def.getXamAddressId());
					}
					MapperResult res = iResult.getLast();

					// Compared by identity with the last definition: only the final entry gets the
					// method's context and, for POST and PUT, the request body; earlier entries
					// get their base context when it is non-zero.
					if (def == lXamPath.getLast()) {
						res.setDefinition(def);
						res.setContext(iContext);
						if (this.getMethod().equals("POST") || this.getMethod().equals("PUT")) {
							// add body
							res.setBody(getBody(iReq));
						}
					} else {
						if (def.getBaseContextId() != 0) {
							try {
								res.setContext(iVMF.getContext(def.getBaseContextId()));
							} catch (ModelException e) {
								throw new ApiException(e);
							}
						}
					}

				}

		}

		// A leading "vp" entry is removed, so callers only see the entries after it.
		if (!iResult.isEmpty() && iResult.getFirst().getSubjectType().equals("vp")) {
			iResult.removeFirst();
		}

	}

	/**
	 * Parses the whole request body as JSON into a map with Jackson; a malformed body becomes an
	 * ApiException, and a null request gives null.
	 */
	private Map<String, Object> getBody(HttpServletRequest pReq) throws ApiException {
		ObjectMapper mapper = new ObjectMapper();
		if (pReq == null) {
			return null;
		}

		try {
			ServletInputStream inputStream = pReq.getInputStream();
			if (inputStream == null) {
				log4j.info("request has null body, inputstream is null");
				return null;
			}
			return mapper.readValue(inputStream, Map.class);
		} catch (IOException e) {
			log4j.error("Error parsing body", e);
			throw new ApiException("Error parsing body", e);
		}
	}

	/**
	 * Sets the pool name and pool inherited from JdbcBase, which getConnection and
	 * returnConnection use; it must run before map because map queries the database.
	 */
	private void init() {
		iJdbcPool = ConfigurationProperties.get().get("xam.jdbcPoolName");
		iJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(iJdbcPool);
		iMF = new ModelFactory();
		iVMF = new VentureplanModelFactory();

	}

	/**
	 * Returns the first row of xam_api_def with this name under this parent. "is not distinct
	 * from" lets a null parent match rows whose parent_id is null, which a plain "=" would not.
	 * With no matching row get(0) throws IndexOutOfBoundsException; the connection is returned in
	 * the finally block either way.
	 */
	public ApiDefinition getDefinition(String pName, Integer pParent) throws SQLException {
		ResultSetMapper<ApiDefinition> lMapper = new ResultSetMapper<ApiDefinition>();
		ResultSet resultSet = null;
		Connection connection = getConnection();
		String lSql = "select * from xam_api_def where name=:name and parent_id is not distinct from :parent";

		try (NamedParameterStatement lStmt = new NamedParameterStatement(connection, lSql)) {
			lStmt.setString("name", pName);
			lStmt.setObject("parent", pParent);

			resultSet = lStmt.executeQuery();
			List<ApiDefinition> pojoList = lMapper.mapRersultSetToObject(resultSet, ApiDefinition.class);
			return pojoList.get(0);
		} finally {
			returnConnection(connection);
		}
	}

	public String getPath() {
		return iPath;
	}

	public void setPath(String pPath) {
		iPath = pPath;
	}

	public String getMethod() {
		return iMethod;
	}

	public void setMethod(String pMethod) {
		iMethod = pMethod;
	}

	public Map<String, String[]> getParams() {
		return iParams;
	}

	public void setParams(Map<String, String[]> pParams) {
		iParams = pParams;
	}

	public LinkedList<XamSubject> getSubjects() {
		return iSubjects;
	}

	public void setSubjects(LinkedList<XamSubject> pSubjects) {
		iSubjects = pSubjects;
	}

	public XamContext getTargetContext() {
		return iTargetContext;
	}

	public void setTargetContext(XamContext pTargetContext) {
		iTargetContext = pTargetContext;
	}

	public String getOperation() {
		return iOperation;
	}

	public void setOperation(String pOperation) {
		iOperation = pOperation;
	}

	/**
	 * Set only by map from a segment that has both an override operation and an id; null
	 * otherwise.
	 */
	public Integer getId() {
		return iId;
	}

	public void setId(Integer pId) {
		iId = pId;
	}

	public boolean isStandardOperation() {
		return iStandardOperation;
	}

	public void setStandardOperation(boolean pStandardOperation) {
		iStandardOperation = pStandardOperation;
	}

	public LinkedList<MapperResult> getResult() {
		return iResult;
	}

}
