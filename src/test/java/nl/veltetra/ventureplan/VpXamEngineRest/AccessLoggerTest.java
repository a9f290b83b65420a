/*
 * Checks the lines that GET requests write on the access log. A capturing appender is added to
 * that logger, and each message is stored split on tabs. Tests then send requests and search the
 * stored lines by marker and request path. The appender runs on server threads, so the list it
 * shares with the tests is locked on itself. The search polls because a line can arrive after the
 * answer.
 */
package nl.veltetra.ventureplan.VpXamEngineRest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The lines that a GET writes on the access log: START and END, or ERROR, with the configured
 * parameter.
 */
public class AccessLoggerTest {
	private static ApiTestServer iServer;

	private static final List<String[]> iLines = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		iServer = ApiTestServer.get();
		Logger.getLogger("chyApiAccessLog").addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent pEvent) {
				synchronized (iLines) {
					// The -1 limit keeps trailing empty fields, so indexes up to 11 stay present
					// even when the last fields are empty.
					iLines.add(pEvent.getRenderedMessage().split("\t", -1));
				}
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}

			@Override
			public void close() {
			}
		});
	}

	/**
	 * The line of the marker for the request path; the END line may follow the answer shortly.
	 */
	private String[] line(String pMarker, String pPath) throws InterruptedException {
		// Polls up to 50 times at 100 ms, about five seconds, then gives null, which the callers'
		// assertNotNull turns into a failure.
		for (int lTry = 0; lTry < 50; lTry++) {
			synchronized (iLines) {
				for (String[] lLine : iLines) {
					// Field 1 holds the marker and field 7 holds the path as the server saw it,
					// with the "/api" prefix and the query string.
					if (lLine[1].equals(pMarker) && lLine[7].equals("/api" + pPath)) {
						return lLine;
					}
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void getWritesStartAndEndWithTheRequestParameterOrTheDefault() throws Exception {
		iServer.call("GET", "/vp/vp_organisation?client=mobile", null);
		iServer.call("GET", "/vp/vp_organisation?other=1", null);

		String[] lStart = line("START", "/vp/vp_organisation?client=mobile");
		String[] lEnd = line("END", "/vp/vp_organisation?client=mobile");
		assertNotNull(lStart);
		assertNotNull(lEnd);
		// Field 0 is shared by the START and END lines of one request, which is how the two are
		// paired.
		assertEquals(lStart[0], lEnd[0]);
		assertEquals("vpuser", lStart[4]);
		assertEquals("GET", lStart[6]);
		// Field 11 holds the value of the "client" request parameter, and "unknown" when the
		// request has none, as the next line checks.
		assertEquals("mobile", lEnd[11]);
		assertEquals("unknown", line("END", "/vp/vp_organisation?other=1")[11]);
	}

	@Test
	public void failingGetWritesAnError() throws Exception {
		iServer.call("GET", "/vp/vp_nothing", null);

		String[] lError = line("ERROR", "/vp/vp_nothing");
		assertNotNull(lError);
		// The ERROR line carries the same field 0 as the START line of the same request.
		assertEquals(line("START", "/vp/vp_nothing")[0], lError[0]);
	}
}
