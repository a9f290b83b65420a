// Stand-in for the maker's XAM engine REST library (not on any registry): only the members this project calls.
package nl.veltetra.XAMEngineRest;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.veltetra.xam.base.model.ModelException;
import nl.veltetra.xam.engine.XamEngine;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Base of the REST servlets: holds the engine and writes answers and errors as JSON.
 */
public abstract class xamApiServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected XamEngine iXE = null;

	@Override
	public void init(ServletConfig pConfig) throws ServletException {
		super.init(pConfig);
		iXE = new XamEngine();
	}

	/**
	 * Answers the status with a small JSON body: the message and, when given, the exception's.
	 */
	protected void setError(HttpServletRequest pReq, HttpServletResponse pResp, int pStatus, Throwable pException,
			String pMessage) {
		Map<String, Object> lError = new LinkedHashMap<>();
		lError.put("status", pStatus);
		lError.put("message", pMessage);
		if (pException != null) {
			lError.put("exception", pException.getMessage());
		}
		pResp.setStatus(pStatus);
		try {
			buildOutput(pReq, pResp, lError);
		} catch (IOException | ModelException e) {
			log("Could not write error " + pStatus + ": " + pMessage, e);
		}
	}

	/**
	 * Writes the object as JSON, dates as yyyy-MM-dd.
	 */
	protected void buildOutput(HttpServletRequest pReq, HttpServletResponse pResp, Object pObject)
			throws IOException, ModelException {
		ObjectMapper lMapper = new ObjectMapper();
		lMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd"));
		pResp.setContentType("application/json");
		pResp.setCharacterEncoding("UTF-8");
		lMapper.writeValue(pResp.getOutputStream(), pObject);
	}
}
