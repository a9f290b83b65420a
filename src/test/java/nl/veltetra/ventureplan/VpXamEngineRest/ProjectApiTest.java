/*
 * Drives the project endpoints under an organisation, plus the standard "dynamicsdata" operation,
 * over HTTP. Before each test a new owner organisation is created. That makes a test's project
 * list hold exactly its own projects, and leaves every fonds unused. Some checks read the database
 * directly, such as the stored fonds and the history date. One test replaces a data operation's
 * query through a JVM system property and removes it afterwards.
 */
package nl.veltetra.ventureplan.VpXamEngineRest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import nl.veltetra.ventureplan.VpXamEngineRest.ApiTestServer.Answer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The project jobs and the standard operation over HTTP, with the fonds checks of a new project.
 */
public class ProjectApiTest {
	private static ApiTestServer iServer;

	/**
	 * Id of the organisation created for the current test; reset before each test.
	 */
	private int iOrgId;

	/**
	 * Base path of that organisation's projects, e.g. "/vp/vp_organisation/42/vp_project" for id
	 * 42.
	 */
	private String iProjects;

	@BeforeClass
	public static void start() throws Exception {
		iServer = ApiTestServer.get();
	}

	@Before
	public void createOrganisation() throws Exception {
		iOrgId = iServer.createOrganisation("{\"org_name\": \"Owner\"}");
		iProjects = "/vp/vp_organisation/" + iOrgId + "/vp_project";
	}

	/**
	 * Asserts 201 so that a refused fonds fails the test at this step instead of at a later
	 * lookup.
	 */
	private int createProject(int pFonds, String pTitle) throws Exception {
		Answer lAnswer = iServer.call("POST", iProjects,
				"{\"p_fonds\": {\"id\": " + pFonds + "}, \"p_title\": \"" + pTitle + "\"}");
		assertEquals(201, lAnswer.iStatus);
		return lAnswer.iBody.get("_id").asInt();
	}

	@Test
	public void createStartsInFase1000WithItsFondsAndApplicationDate() throws Exception {
		Answer lAnswer = iServer.call("POST", iProjects, "{\"p_fonds\": {\"id\": 2}, \"p_title\": \"New\","
				+ " \"p_kind\": {\"id\": 1}, \"p_aanvraagdatum\": \"2020-01-31T10:00:00\"}");

		assertEquals(201, lAnswer.iStatus);
		JsonNode lProject = lAnswer.iBody;
		int lId = lProject.get("_id").asInt();
		assertEquals("New", lProject.get("p_title").asText());
		assertEquals("Innovatie", lProject.get("p_kind").get("text").asText());
		assertEquals(1000, lProject.get("_project_status").get("id").asInt());
		assertEquals("Aanvraag ontvangen", lProject.get("_project_status").get("text").asText());
		// the meta of fonds 2 leaves out the budget question
		assertFalse(lProject.has("p_budget"));
		assertEquals("2", iServer.queryValue("select fonds_id from vp_project where proj_id = ?", lId));
		assertEquals("2020-01-31",
				iServer.queryValue("select true_date from vp_project_history where proj_id = ? and proj_status = 1000", lId));
	}

	@Test
	public void listHoldsTheProjectsOfTheOrganisation() throws Exception {
		int lFirst = createProject(1, "One");
		int lSecond = createProject(2, "Two");

		Answer lAnswer = iServer.call("GET", iProjects, null);

		assertEquals(200, lAnswer.iStatus);
		Set<Integer> lIds = new HashSet<>();
		lAnswer.iBody.forEach(lProject -> lIds.add(lProject.get("_id").asInt()));
		// Exact set equality holds only because the organisation is new for this test.
		assertEquals(new HashSet<>(Arrays.asList(lFirst, lSecond)), lIds);
	}

	@Test
	public void readGivesTheProjectWithItsDeepLink() throws Exception {
		int lId = createProject(1, "Linked");
		// The deep link is written straight into the row. The read must answer it along with
		// _parentId, the owning organisation.
		iServer.execute("update vp_project set bx_deeplinkbron = ? where proj_id = ?", "https://crm.example/p/" + lId, lId);

		Answer lAnswer = iServer.call("GET", iProjects + "/" + lId, null);

		assertEquals(200, lAnswer.iStatus);
		assertEquals(lId, lAnswer.iBody.get("_id").asInt());
		assertEquals(iOrgId, lAnswer.iBody.get("_parentId").asInt());
		assertEquals("https://crm.example/p/" + lId, lAnswer.iBody.get("bx_deeplinkbron").asText());
		assertEquals("Linked", lAnswer.iBody.get("p_title").asText());
	}

	@Test
	public void readGivesNoDeepLinkWhenTheDataOperationHasNoRow() throws Exception {
		int lId = createProject(1, "Unlinked");
		// a data operation that has rows only for the projects linked outside
		String lSetting = "xam.dataset.Project.DynamicsData";
		// A system property wins over configuration.properties for the same name, so this replaces
		// the operation's query for the calls below.
		System.setProperty(lSetting, "select proj_id, bx_deeplinkbron from vp_project"
				+ " where proj_id = :proj_id::integer and bx_deeplinkbron is not null");
		try {
			Answer lAnswer = iServer.call("GET", iProjects + "/" + lId, null);

			assertEquals(200, lAnswer.iStatus);
			// When the operation gives no row, the field is still present, as a JSON null.
			assertTrue(lAnswer.iBody.get("bx_deeplinkbron").isNull());
		} finally {
			// Removing the property in finally restores the configured query for later tests, even
			// when an assertion fails.
			System.clearProperty(lSetting);
		}
	}

	@Test
	public void updateChangesAnswersAndIgnoresTheFonds() throws Exception {
		int lId = createProject(1, "Before");

		// Sends fonds 2 with a budget. The fonds stays 1, and the budget is answered because the
		// project keeps fonds 1, whose meta holds that question.
		Answer lAnswer = iServer.call("PUT", iProjects + "/" + lId,
				"{\"p_fonds\": {\"id\": 2}, \"p_title\": \"After\", \"p_budget\": 250}");

		assertEquals(201, lAnswer.iStatus);
		assertEquals("After", lAnswer.iBody.get("p_title").asText());
		assertEquals(250, lAnswer.iBody.get("p_budget").asInt());
		assertEquals("1", iServer.queryValue("select fonds_id from vp_project where proj_id = ?", lId));
	}

	@Test
	public void createRefusesAnUnknownOrUsedFonds() throws Exception {
		createProject(1, "First");

		assertEquals(400, iServer.call("POST", iProjects, "{\"p_fonds\": {\"id\": 99}}").iStatus);
		// Fonds 99 is unknown and fonds 1 is already used by this organisation. Other tests use
		// fonds 1 under their own organisations, so the used check is per organisation.
		assertEquals(400, iServer.call("POST", iProjects, "{\"p_fonds\": {\"id\": 1}}").iStatus);
	}

	@Test
	public void standardOperationAnswersTheRowsOfItsQuery() throws Exception {
		int lId = createProject(1, "Standard");
		iServer.execute("update vp_project set bx_deeplinkbron = 'https://crm.example/std' where proj_id = ?", lId);

		// The standard operation takes proj_id as a query parameter and answers an array of its
		// query's rows, one here.
		Answer lAnswer = iServer.call("GET", "/vp/dynamicsdata?proj_id=" + lId, null);

		assertEquals(200, lAnswer.iStatus);
		assertEquals(1, lAnswer.iBody.size());
		assertEquals(lId, lAnswer.iBody.get(0).get("proj_id").asInt());
		assertEquals("https://crm.example/std", lAnswer.iBody.get(0).get("bx_deeplinkbron").asText());
	}
}
