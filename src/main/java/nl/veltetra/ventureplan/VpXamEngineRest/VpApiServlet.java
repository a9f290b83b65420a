package nl.veltetra.ventureplan.VpXamEngineRest;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.veltetra.XAMEngineRest.ApiException;
import nl.veltetra.XAMEngineRest.xamApiServlet;
import nl.veltetra.ventureplan.VpXamEngineRest.base.VentureplanModelFactory;
import nl.veltetra.ventureplan.dataset.VPOperation;
import nl.veltetra.xam.base.model.ModelException;
import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.DatasetException;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.XamEngine;
import nl.veltetra.xam.engine.dataset.jdbc.ListOperation;
import nl.veltetra.xam.engine.dataset.xam.RestOperation;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Servlet for the Ventureplan REST API. GET serves either a standard operation named
 * "<dataset>.<operation>" or a business operation of dataset VP_BASE. POST and PUT run a VP_BASE
 * update and return the stored object.
 */
public class VpApiServlet extends xamApiServlet {


	// Global serialization id
	private static final long serialVersionUID = 1L;

	private static Logger log4j = Log4jUtil.createLogger();
	// Default session timeout.
	private int iSessionTimeout = 600;
	/**
	 * The constructor reads the session timeout from the configuration file.
	 */
	public VpApiServlet() {
		// Initialize session timeout
		String lSessionTimeout = ConfigurationProperties.get().get("xam.apiTimeout");
		// A missing or empty value keeps the 600 second default. A non-numeric value makes the
		// constructor throw NumberFormatException.
		if (lSessionTimeout != null && !lSessionTimeout.isEmpty()) {
			log4j.info("API Session timeout=" + lSessionTimeout + "sec");
			iSessionTimeout = Integer.parseInt(lSessionTimeout);
		} else {
			log4j.info("API Session timeout is default=" + iSessionTimeout + "sec");
		}
	}

	/**
	 * Initialize the servlet. Calls the base class init method.
	 * 
	 * @throws ServletException
	 *             May throw generic servlet exceptions.
	 * 
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	@Override
	public void init(ServletConfig pConfig) throws ServletException {
		// Call base method first.
		super.init(pConfig);
		// Load the configured access log parameters once.
		AccessLogger.init();
	}

	/**
	 * Handle GET requests by first using the {@link RestMapper} to retrieve information from the REST path. If anything is found, the Mapper can map the parameters
	 * to the URI to a data base table. This result is then further processed to set this data as parameters on a data set.
	 * 
	 * When the dataset had been executed, the result is serialized to JSON and returned to the client.
	 * 
	 * @param pReq
	 *            Request.
	 * @param pResp
	 *            Response.
	 * @throws ServletException
	 *             May throw generic servlet exceptions.
	 * @throws IOException
	 *             May throw IO exceptions (when writing the reply to the client).
	 */
	protected void doGet(HttpServletRequest pReq, HttpServletResponse pResp) throws ServletException, IOException {
		// The returned id ties this start entry to the matching logEnd or logError entry.
		String lRequestID = AccessLogger.logStart(pReq, "-");

		String path = pReq.getPathInfo();
		String xampath = null;

		// Set session timeout.
		pReq.getSession().setMaxInactiveInterval(this.iSessionTimeout);

		RestMapper mapper = null;

		try {
			mapper = new RestMapper(path, pReq, null);
		} catch (ApiException e) {
			log4j.error("Could not parse path", e);
			setError(pReq, pResp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, "Could not parse path");
			AccessLogger.logError(pReq, "Could not parse path", lRequestID);
			return;
		}
		// A standard operation may map with an empty result list, so GET rejects the path only
		// when there is neither a result nor an operation.
		if (mapper.getResult().isEmpty() && (mapper.getOperation() == null || mapper.getOperation().isEmpty())) {
			setError(pReq, pResp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null, "Path " + path + " not found");
			return;
		}

		log4j.info("mapper result: " + xampath);
		log4j.info("mapper operation:" + mapper.getOperation());

		// check if this path was mapped to a standard operation
		if (mapper.isStandardOperation()) {
			try {
				doStandardVPOperation(pReq, pResp, mapper);
				AccessLogger.logEnd(pReq, "-", lRequestID);
			} catch (ApiException e) {
				log4j.error("Error executing dataset", e);
				setError(pReq, pResp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, "Error executing dataset");
				AccessLogger.logError(pReq, "Error executing dataset", lRequestID);
				return;
			}
			// or was a 'business' API call
		} else {
			try {
				doVPRestGet(pReq, pResp, xampath, mapper);
				AccessLogger.logEnd(pReq, "-", lRequestID);
			} catch (ApiException e) {
				log4j.error("Error executing REST operation", e);
				setError(pReq, pResp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, "Error executing REST operation");
				AccessLogger.logError(pReq, "Error executing REST operation", lRequestID);
				return;
			}
		}
	}


	/**
	 * Runs the VP_BASE operation keyed "<last subject type>#<operation>", for example
	 * "project#list". A single-object operation with no rows answers 404.
	 */
	@SuppressWarnings("unchecked")
	private void doVPRestGet(HttpServletRequest pReq, HttpServletResponse pResp, String pXampath, RestMapper mapper) throws ApiException {

		VentureplanModelFactory lVMF = new VentureplanModelFactory();

		// get the business layer dataset and use that to execute the REST operation
		Dataset lDataSet = null;
		try {
			lDataSet = iXE.getDataset("VP_BASE");
		} catch (DatasetException e1) {
			log4j.error(e1);
			throw new ApiException("Dataset not found", e1);
		}
		// build and execute the REST api operation
		Object retObject;
		try {
			// getLast() needs a non-empty result. The caller lets an empty result through only
			// when an operation is set.
			String operation = mapper.getResult().getLast().getSubjectType() + "#" + mapper.getOperation();
			VPOperation lOp = (VPOperation) lDataSet.getOperation(operation);
			lOp.setMapperResults(mapper.getResult());
			lOp.setMode(operation);
			// Needs an authenticated request: the principal name is turned into the user id passed
			// to the operation.
			lOp.setParameter("user_id", lVMF.getUserID(pReq.getUserPrincipal().getName()));
			if (lOp.isReturnsSet()) {
				retObject = lOp.executeAsValueList();
			} else {
				List<Map<String, Object>> lRows = lOp.executeAsValueList();
				if (lRows.isEmpty()) {
					setError(pReq, pResp, HttpServletResponse.SC_NOT_FOUND, null, "Not found");
					return;
				}
				retObject = lRows.get(0);
			}
			buildOutput(pReq, pResp, retObject);
		} catch (OperationException | IOException | ModelException e) {
			throw new ApiException(e);
		}

	}

	/**
	 * The operation string is split at its first dot. "ds.op.sub" gives dataset "ds" and operation
	 * "op.sub".
	 */
	private void doStandardVPOperation(HttpServletRequest pReq, HttpServletResponse pResp, RestMapper mapper) throws ApiException {
		String regexDS = "([^\\.]*)\\.(.*)";
		Pattern pDS = Pattern.compile(regexDS);
		Matcher mDS;

		mDS = pDS.matcher(mapper.getOperation());
		if (log4j.isDebugEnabled()) {
			log4j.debug("mapper: " + mapper);
		}

		// the operation has the form "<dataset>.<operation>"
		String ds = null;
		String op = null;
		if (mDS.find()) {
			// strip dataset and operation from operation var
			ds = mDS.group(1);
			op = mDS.group(2);

			VentureplanModelFactory lVMF = new VentureplanModelFactory();

			log4j.info("Dataset: " + ds);
			log4j.info("Operation: " + op);
			// get dataset
			Dataset lDataSet;
			try {
				lDataSet = iXE.getDataset(ds);
			} catch (DatasetException e1) {
				log4j.error(e1);
				throw new ApiException("Dataset not found", e1);
			}
			// build and execute REST api operation
			Object retObject;
			try {
				Operation lOp = lDataSet.getOperation(op);
				if (mapper.getId() != null) {
					log4j.info("set id parameter: " + mapper.getId());
					// This is set before the request parameters, so a query parameter named "id"
					// is set on the operation after it.
					lOp.setParameter("id", mapper.getId());
				}
				Map<String, String[]> lParams = pReq.getParameterMap();
				for (Map.Entry<String, String[]> lParam : lParams.entrySet()) {
					// Every value of a repeated parameter is set in order under the same name.
					for (String value : lParam.getValue()) {
						lOp.setParameter(lParam.getKey(), value);
					}
				}
				// This is set after the request parameters, so it is the last value set for
				// user_id.
				lOp.setParameter("user_id", lVMF.getUserID(pReq.getUserPrincipal().getName()));
				if (lOp instanceof RestOperation) {
					RestOperation lRestop = (RestOperation) lOp;
					// get the results from the REST servers and serialize them.
					if (lRestop.isReturnsSet()) {
						retObject = lOp.executeAsValueList();
					} else {
						List<Map<String, Object>> lRows = lOp.executeAsValueList();
						if (lRows.isEmpty()) {
							setError(pReq, pResp, HttpServletResponse.SC_NOT_FOUND, null, "Not found");
							return;
						}
						retObject = lRows.get(0);
					}
				} else {
					// lOp can return a result set? if so write this directly
					if (lOp.supportsResultset()) {
						// The result set is closed once streamed. Returning here skips buildOutput
						// because the body is already written.
						try (ResultSet result = lOp.executeAsResultset()) {
							buildResultsetOutput(pReq, pResp, result);
						}
						return;
					} else {
						// execute the operation.
						retObject = lOp.executeAsValueList();
						// if we have an empty set as a result, let the client know
						if (retObject instanceof List) {
							List<Map<String, Object>> result = (List<Map<String, Object>>) retObject;
							if (result.isEmpty()) {
								setError(pReq, pResp, HttpServletResponse.SC_NOT_FOUND, null, "Not found");
								return;
							} else if (!(lOp instanceof ListOperation)) {
								retObject = result.get(0);
							}
						}
					}
				}
				buildOutput(pReq, pResp, retObject);
			} catch (OperationException | IOException | ModelException | SQLException e) {
				throw new ApiException(e);
			}

		}

	}

	/**
	 * Build the output of the API call using the result set. The rows are streamed directly as a JSON array using a JsonGenerator.
	 * 
	 * @param pReq
	 *            The servlet request.
	 * @param pResp
	 *            The servlet response.
	 * @param pResult
	 *            The ResultSet that is to be converted to JSON.
	 * @throws IOException
	 *             When writing to client fails.
	 * @throws ApiException
	 *             May throw API exceptions.
	 */
	@SuppressWarnings("resource")
	private void buildResultsetOutput(HttpServletRequest pReq, HttpServletResponse pResp, ResultSet pResult) throws ApiException, IOException {
		// configure content and generator
		pResp.setContentType("application/json");
		OutputStream os = pResp.getOutputStream();
		ObjectMapper objectMapper = new ObjectMapper();
		// Date values written through writeObjectField use this pattern, so any time of day is
		// dropped.
		objectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd"));
		// With Jackson's default settings, closing the generator also closes the servlet output
		// stream.
		try (JsonGenerator jg = objectMapper.getFactory().createGenerator(os, JsonEncoding.UTF8)) {
			ResultSetMetaData rsmd = pResult.getMetaData();
			String columnName;
			Object value;
			int columnCount = rsmd.getColumnCount();

			jg.writeStartArray();
			boolean hasRows = false;
			// Each row becomes one JSON object keyed by column name, with columns read from 1 to
			// columnCount.
			while (pResult.next()) {
				hasRows = true;
				jg.writeStartObject();
				for (int i = 1; i <= columnCount; i++) {
					columnName = rsmd.getColumnName(i);
					value = pResult.getObject(i);
					jg.writeObjectField(columnName, value);
				}
				jg.writeEndObject();
			}
			// if there is no result set, return an array of just one object.
			// this array will have all null values.
			if (!hasRows) {
				jg.writeStartObject();
				for (int i = 1; i <= columnCount; i++) {
					columnName = rsmd.getColumnName(i);
					jg.writeNullField(columnName);
				}
				jg.writeEndObject();
			}
			jg.writeEndArray();

			jg.flush();
		} catch (SQLException e) {
			throw new ApiException(e);
		}
	}

	/**
	 * Handles POST requests by executing the mapped update operation.
	 * 
	 * @param pReq
	 *            The servlet request.
	 * @param pResp
	 *            The servlet response.
	 * @throws ServletException
	 *             May throw generic servlet exceptions.
	 * @throws IOException
	 *             May throw IO exceptions (when writing the reply).
	 */
	protected void doPost(HttpServletRequest pReq, HttpServletResponse pResp) throws ServletException, IOException {
		// Set session timeout.
		pReq.getSession().setMaxInactiveInterval(this.iSessionTimeout);

		doVPRestUpdate(pReq, pResp);
	}

	/**
	 * Handles PUT requests by executing the mapped update operation.
	 * 
	 * @param pReq
	 *            The servlet request.
	 * @param pResp
	 *            The servlet response.
	 * @throws ServletException
	 *             May throw generic servlet exceptions.
	 * @throws IOException
	 *             May throw IO exceptions (when writing the reply).
	 */
	protected void doPut(HttpServletRequest pReq, HttpServletResponse pResp) throws ServletException, IOException {
		// Set session timeout.
		pReq.getSession().setMaxInactiveInterval(this.iSessionTimeout);

		doVPRestUpdate(pReq, pResp);
	}

	/**
	 * Shared by POST and PUT. Both answer 201 with the object re-read from the location URL.
	 * Unlike GET, a mapped result is required because getLast() is used.
	 */
	private void doVPRestUpdate(HttpServletRequest pReq, HttpServletResponse pResp) {

		String path = pReq.getPathInfo();
		String xampath = null;

		RestMapper mapper = null;

		try {
			mapper = new RestMapper(path, pReq, null);
		} catch (ApiException e) {
			log4j.error("Could not parse path", e);
			setError(pReq, pResp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, "Could not parse path");
			return;
		}
		if (mapper.getResult().isEmpty()) {
			setError(pReq, pResp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null, "Path " + path + " not found");
			return;
		}

		log4j.info("mapper result: " + mapper.getResult());
		log4j.info("mapper body: " + mapper.getResult().getLast().getBody());
		log4j.info("mapper operation:" + mapper.getOperation());

		VentureplanModelFactory lVMF = new VentureplanModelFactory();
		Dataset lDataSet;
		try {
			lDataSet = iXE.getDataset("VP_BASE");
		} catch (DatasetException e1) {
			log4j.error(e1);
			setError(pReq, pResp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e1, "Dataset not found");
			return;
		}
		try {
			// The key has the same "<subject type>#<operation>" form as for GET. setMode gets only
			// the bare operation here.
			String operation = mapper.getResult().getLast().getSubjectType() + "#" + mapper.getOperation();
			VPOperation lOp = (VPOperation) lDataSet.getOperation(operation);
			lOp.setMapperResults(mapper.getResult());
			lOp.setMode(mapper.getOperation());

			Integer user_id = lVMF.getUserID(pReq.getUserPrincipal().getName());
			lOp.setParameter("user_id", user_id);

			// Only the first row is read. If it has new_id, that id is appended to the location.
			// Path "/projects" with new_id 42 gives "/projects/42".
			Map<String, Object> retObject = lOp.executeAsValueList().get(0);
			StringBuffer locationUrl = new StringBuffer(path);
			if (retObject.containsKey("new_id")) {
				locationUrl.append("/" + retObject.get("new_id"));
			}

			// The status is set before any body is written, so it stays in place once buildOutput
			// commits the response.
			pResp.setStatus(HttpServletResponse.SC_CREATED);

			// The location is mapped again as a GET, so the reply holds the object as stored
			// rather than the update result.
			retObject = getUpdatedObject(locationUrl.toString(), user_id);
			buildOutput(pReq, pResp, retObject);
		} catch (OperationException | IOException | ModelException | ApiException e) {
			log4j.error("Error executing dataset", e);
			int statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			// A ModelException anywhere in the cause chain counts as a client error (400).
			// Everything else stays 500.
			if (ExceptionUtils.indexOfThrowable(e, ModelException.class) != -1) {
				statusCode = HttpServletResponse.SC_BAD_REQUEST;
			}
			setError(pReq, pResp, statusCode, e, "Error executing dataset");
		}
	}

	/**
	 * Maps pLocation as a GET on VP_BASE and returns the first row. An id appended to pLocation
	 * selects the new object.
	 */
	private Map<String, Object> getUpdatedObject(String pLocation, Integer pUserId) throws ApiException {
		RestMapper mapper = new RestMapper(pLocation, "GET");
		XamEngine lXE = new XamEngine();
		try {
			Dataset lDS = lXE.getDataset("VP_BASE");
			VPOperation lOP = (VPOperation) lDS.getOperation(mapper.getResult().getLast().getSubjectType() + "#" + mapper.getOperation());
			lOP.setMapperResults(mapper.getResult());
			lOP.setParameter("user_id", pUserId);
			return lOP.executeAsValueList().get(0);
		} catch (DatasetException | OperationException e) {
			throw new ApiException("Error getting updated object", e);
		}
	}
}
