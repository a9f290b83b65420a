package nl.veltetra.ventureplan.VpXamEngineRest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;

import nl.knowledgeplaza.util.ConfigurationProperties;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Test helper: a fresh database from src/main/sql (named by the setting "vpxam.url", which surefire
 * hands in), and the webapp of src/main/webapp with its login service in an embedded Jetty. Started
 * once for all tests.
 */
public class ApiTestServer {
	/**
	 * BASIC credentials as "name:password", matching the user that data.sql sets up.
	 */
	public static final String USER = "vpuser:vppassword";

	private static ApiTestServer iInstance = null;

	private final HttpClient iClient = HttpClient.newHttpClient();
	private final String iUrl;
	private final String iDatabaseUrl;

	/**
	 * An answer: its status and its body as JSON.
	 */
	public static class Answer {
		public final int iStatus;
		public final JsonNode iBody;

		Answer(int pStatus, JsonNode pBody) {
			iStatus = pStatus;
			iBody = pBody;
		}
	}

	private ApiTestServer() throws Exception {
		iDatabaseUrl = ConfigurationProperties.get().get("vpxam.url");
		// The database name is whatever follows the last '/'. For example, ".../vpxam" gives
		// "vpxam". The setting must therefore end in the bare name.
		String lDatabase = iDatabaseUrl.substring(iDatabaseUrl.lastIndexOf('/') + 1);
		// The drop and create run on the "postgres" database because a database cannot be dropped
		// over a connection to itself.
		try (Connection lConnection = DriverManager.getConnection(iDatabaseUrl.replace("/" + lDatabase, "/postgres"), "postgres", "");
				Statement lStmt = lConnection.createStatement()) {
			// "with (force)" ends sessions still open on the database, so leftovers from an
			// earlier run cannot block the drop.
			lStmt.execute("drop database if exists " + lDatabase + " with (force)");
			lStmt.execute("create database " + lDatabase);
		}
		try (Connection lConnection = connect(); Statement lStmt = lConnection.createStatement()) {
			// Each file is sent as one string of several statements. The schema must come before
			// the data that fills it.
			lStmt.execute(new String(Files.readAllBytes(Paths.get("src/main/sql/schema.sql")), StandardCharsets.UTF_8));
			lStmt.execute(new String(Files.readAllBytes(Paths.get("src/main/sql/data.sql")), StandardCharsets.UTF_8));
		}

		// Port 0 lets the system pick a free port. The real port is read back only after start().
		Server lServer = new Server(0);
		WebAppContext lWebApp = new WebAppContext("src/main/webapp", "/");
		// Registered as a server bean so that the webapp's security can look up its users.
		lServer.addBean(new HashLoginService("VpXamEngineRest", "src/main/jetty/realm.properties"));
		lServer.setHandler(lWebApp);
		lServer.start();
		iUrl = "http://localhost:" + ((ServerConnector) lServer.getConnectors()[0]).getLocalPort() + "/api";
	}

	/**
	 * A single shared instance: the database is rebuilt once per JVM, not per test class. Tests
	 * must not expect empty tables.
	 */
	public static synchronized ApiTestServer get() throws Exception {
		if (iInstance == null) {
			iInstance = new ApiTestServer();
		}
		return iInstance;
	}

	/**
	 * Sends a request as the data.sql user; a null body sends none.
	 */
	public Answer call(String pMethod, String pPath, String pBody) throws Exception {
		return callAs(USER, pMethod, pPath, pBody);
	}

	/**
	 * Sends a request with BASIC credentials "name:password", or none when null.
	 */
	public Answer callAs(String pCredentials, String pMethod, String pPath, String pBody) throws Exception {
		HttpRequest.Builder lRequest = HttpRequest.newBuilder(URI.create(iUrl + pPath)).method(pMethod,
				pBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(pBody));
		if (pCredentials != null) {
			lRequest.header("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(pCredentials.getBytes(StandardCharsets.UTF_8)));
		}
		HttpResponse<String> lResponse = iClient.send(lRequest.build(), HttpResponse.BodyHandlers.ofString());
		// Only bodies that start with '{' or '[' are parsed. Any other body, such as an empty one,
		// gives a null iBody.
		JsonNode lBody = lResponse.body().startsWith("{") || lResponse.body().startsWith("[")
				? new ObjectMapper().readTree(lResponse.body()) : null;
		return new Answer(lResponse.statusCode(), lBody);
	}

	/**
	 * Creates an organisation and gives its id.
	 */
	public int createOrganisation(String pBody) throws Exception {
		Answer lAnswer = call("POST", "/vp/vp_organisation", pBody);
		// Any status other than 201 counts as a failure, so the caller never gets an id of a row
		// that was not made.
		if (lAnswer.iStatus != 201) {
			throw new IllegalStateException("Organisation not created: " + lAnswer.iBody);
		}
		return lAnswer.iBody.get("_id").asInt();
	}

	/**
	 * Each call opens its own connection in JDBC's default autocommit mode, so a change is
	 * committed before the server reads it.
	 */
	private Connection connect() throws SQLException {
		return DriverManager.getConnection(iDatabaseUrl, "postgres", "");
	}

	private PreparedStatement prepare(Connection pConnection, String pSql, Object... pValues) throws SQLException {
		PreparedStatement lStmt = pConnection.prepareStatement(pSql);
		for (int i = 0; i < pValues.length; i++) {
			// JDBC parameters count from 1.
			lStmt.setObject(i + 1, pValues[i]);
		}
		return lStmt;
	}

	/**
	 * Runs a statement on the test database with the values as parameters.
	 */
	public void execute(String pSql, Object... pValues) throws SQLException {
		try (Connection lConnection = connect(); PreparedStatement lStmt = prepare(lConnection, pSql, pValues)) {
			lStmt.execute();
		}
	}

	/**
	 * The first column of the first row of a query, with the values as parameters.
	 */
	public String queryValue(String pSql, Object... pValues) throws SQLException {
		try (Connection lConnection = connect(); PreparedStatement lStmt = prepare(lConnection, pSql, pValues);
				ResultSet lRows = lStmt.executeQuery()) {
			// Gives null both when there is no row and when the value is SQL null.
			return lRows.next() ? lRows.getString(1) : null;
		}
	}
}
