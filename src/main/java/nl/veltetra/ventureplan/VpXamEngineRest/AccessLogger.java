package nl.veltetra.ventureplan.VpXamEngineRest;

import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import nl.knowledgeplaza.util.CollectionUtil;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * Log the incoming requests to a separate accesslog
 *
 * Does a log on START, END and ERROR
 *
 */
public class AccessLogger {
	private static Logger log4j = Log4jUtil.createLogger();

	private static Logger log4jAccess = Logger.getLogger("chyApiAccessLog");

	private static List iLogParameters = new ArrayList();

	private static boolean iInitialized = false;

	/**
	 * The first 11 slots of each log line are fixed columns; configured parameters start at this
	 * index.
	 */
	private static int iFixedParams = 11;

	private AccessLogger() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * initialisatie van de log parameters
	 */
	public static synchronized void init() {
		// Loading happens only once, so later config changes are not picked up.
		if (iInitialized == false) {
			// haal de waardes uit de config
			iInitialized = true;
			ConfigurationProperties lConfigurationProperties = ConfigurationProperties.get();
			// haal de parameters op waarmee de values van de logparameters bepaald moeten worden
			iLogParameters.addAll(lConfigurationProperties
				.getGroupedCollection("chyApiAccessLog.logParameters")
				.values());

		}
	}

	/**
	 * Generates the request ID that the caller must pass to logEnd or logError, so all lines of
	 * one request share it.
	 */
	public static String logStart(HttpServletRequest pRequest, String pResponse) {
		UID lId = new UID();
		String lRequestID = lId.toString();
		log(pRequest, pResponse, "START", lRequestID);
		return lRequestID;
	}

	public static void logEnd(HttpServletRequest pRequest, String pResponse, String pRequestID) {
		log(pRequest, pResponse, "END", pRequestID);
	}

	public static void logError(HttpServletRequest pRequest, String pResponse, String pRequestID) {
		log(pRequest, pResponse, "ERROR", pRequestID);
	}

	/**
	 * Writes one tab-separated line: 11 fixed columns, then one per configured parameter. With 2
	 * configured parameters a line has 13 fields. Index 5 is never filled.
	 */
	public static void log(HttpServletRequest pRequest, String pResponse, String pMarker, String pRequestID) {
		// haal de HttpSession op.
		HttpSession lSess = pRequest.getSession(false);
		// maak een array aan van parameterwaardes
		String lLogParameters[] = new String[iLogParameters.size() + iFixedParams];
		// de requestID
		lLogParameters[0] = pRequestID;
		// de marker: start/end/error
		lLogParameters[1] = pMarker;
		// ip address
		lLogParameters[2] = pRequest.getRemoteAddr();
		// session id
		lLogParameters[3] = pRequest.getSession().getId();
		// present user id
		lLogParameters[4] = pRequest.getUserPrincipal() != null ? pRequest.getUserPrincipal().getName() : null;
		// method
		lLogParameters[6] = pRequest.getMethod();
		// path + query string
		lLogParameters[7] = pRequest.getRequestURI()
			+ (pRequest.getQueryString() != null ? "?" + pRequest.getQueryString() : "");

		// response
		lLogParameters[8] = pResponse;
		// headers (credentials are masked)

		StringBuilder headers = new StringBuilder();
		// Authorization values are replaced with "***" so credentials never reach the access log;
		// other headers are logged as sent.
		Enumeration<String> headerNames = pRequest.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();
			String headerValue = "authorization".equalsIgnoreCase(headerName) ? "***" : pRequest.getHeader(headerName);
			headers.append(headerName).append(": ").append(headerValue).append(", ");
		}
		lLogParameters[9] = new StringBuilder("Headers: [").append(headers.toString()).append("]").toString();

		// request parameters (URL or POST data)
		lLogParameters[10] = CollectionUtil.toString(pRequest.getParameterMap());

		// haal de value op uit de sessie of uit de URL en
		// vul de array met de daarbij behorende waardes
		String lUrlParam = "";
		String lUrlParamDefault = "";
		// Each configured entry is a map with "UrlParam", a comma-separated list of names, and
		// "Default". For each name, a request parameter wins over a session attribute, and the
		// first name that yields a value ends the search.
		for (int i = 0; i < iLogParameters.size(); i++) {
			lUrlParam = (String) ((Map) iLogParameters.get(i)).get("UrlParam");
			lUrlParamDefault = (String) ((Map) iLogParameters.get(i)).get("Default");
			// The "" prefix turns a missing default into the text "null" rather than a null field.
			lLogParameters[i + iFixedParams] = "" + lUrlParamDefault;
			for (String lParam : lUrlParam.split(",")) {
				// haal de waarde op uit de URL
				if (pRequest.getParameter(lParam) != null) {
					lLogParameters[i + iFixedParams] = ""
						+ pRequest.getParameter(lParam);
					break;
				} else
					if (lSess != null && lSess.getAttribute(lParam) != null) {
						// haal de waarde op uit de sessie
						lLogParameters[i + iFixedParams] = ""
							+ lSess.getAttribute(lParam).toString();
						break;
					}
			}
			if (log4j.isDebugEnabled())
				log4j.debug("Log Parameter: " + lUrlParam + " value: "
					+ lLogParameters[i + iFixedParams]);
		}

		// maak een CSV van de parameterwaardes
		String lLogLine = StringUtil.makeCSV("\t", lLogParameters);
		// log de waardes
		log4jAccess.info(lLogLine);

	}

}
