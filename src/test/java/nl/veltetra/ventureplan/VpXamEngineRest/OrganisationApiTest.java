/*
 * Drives the organisation endpoints over HTTP through the shared test server: create, list, read,
 * update, reading a set, and refused requests. Every test class uses the same database, so tests
 * check for their own ids rather than counting rows. Two answer shapes are checked. Successful
 * jobs answer the organisation as JSON, with chosen values as an object of id and text. Refusals
 * carry "message" and "exception" fields.
 */
package nl.veltetra.ventureplan.VpXamEngineRest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import nl.veltetra.ventureplan.VpXamEngineRest.ApiTestServer.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The organisation jobs over HTTP, and the errors the servlet answers on the way.
 */
public class OrganisationApiTest {
	private static ApiTestServer iServer;

	@BeforeClass
	public static void start() throws Exception {
		iServer = ApiTestServer.get();
	}

	@Test
	public void createStoresEveryAnswerKindAndReadsItBack() throws Exception {
		// One body that covers a text, a decimal number, an ISO date, a chosen value given as
		// {"id": n} and a long text, so each answer kind is stored and read back.
		Answer lAnswer = iServer.call("POST", "/vp/vp_organisation", "{\"org_name\": \"Acme\", \"org_employees\": 12.5,"
				+ " \"org_founded\": \"2001-02-03\", \"org_legal_form\": {\"id\": 2}, \"org_description\": \"A long text\"}");

		assertEquals(201, lAnswer.iStatus);
		JsonNode lOrg = lAnswer.iBody;
		assertTrue(lOrg.get("_id").asInt() > 0);
		assertEquals("Acme", lOrg.get("org_name").asText());
		assertEquals(12.5, lOrg.get("org_employees").asDouble(), 0);
		assertEquals("2001-02-03", lOrg.get("org_founded").asText());
		assertEquals(2, lOrg.get("org_legal_form").get("id").asInt());
		// A chosen value comes back with both its id and its text, here id 2 from the seeded data.
		assertEquals("NV", lOrg.get("org_legal_form").get("text").asText());
		assertEquals("A long text", lOrg.get("org_description").asText());
	}

	@Test
	public void listHoldsEveryOrganisation() throws Exception {
		// The list is checked by containment because other tests add organisations to the same
		// database.
		int lFirst = iServer.createOrganisation("{\"org_name\": \"First\"}");
		int lSecond = iServer.createOrganisation("{\"org_name\": \"Second\"}");

		Answer lAnswer = iServer.call("GET", "/vp/vp_organisation", null);

		assertEquals(200, lAnswer.iStatus);
		List<Integer> lIds = new ArrayList<>();
		lAnswer.iBody.forEach(lOrg -> lIds.add(lOrg.get("_id").asInt()));
		assertTrue(lIds.contains(lFirst) && lIds.contains(lSecond));
	}

	@Test
	public void readGivesOneOrganisation() throws Exception {
		int lId = iServer.createOrganisation("{\"org_name\": \"Read me\"}");

		Answer lAnswer = iServer.call("GET", "/vp/vp_organisation/" + lId, null);

		assertEquals(200, lAnswer.iStatus);
		assertEquals(lId, lAnswer.iBody.get("_id").asInt());
		assertEquals("Read me", lAnswer.iBody.get("org_name").asText());
	}

	@Test
	public void updateChangesTheGivenAnswersAndKeepsTheOthers() throws Exception {
		int lId = iServer.createOrganisation(
				"{\"org_name\": \"Old\", \"org_employees\": 3, \"org_description\": \"Old text\"}");

		// Here the legal form is sent as a bare number 3 rather than {"id": 3}. org_employees is
		// left out to show that unsent answers keep their old value.
		Answer lAnswer = iServer.call("PUT", "/vp/vp_organisation/" + lId,
				"{\"org_name\": \"New\", \"org_legal_form\": 3, \"org_description\": \"New text\"}");

		// Update answers 201, the same status as create.
		assertEquals(201, lAnswer.iStatus);
		assertEquals("New", lAnswer.iBody.get("org_name").asText());
		assertEquals("Stichting", lAnswer.iBody.get("org_legal_form").get("text").asText());
		assertEquals("New text", lAnswer.iBody.get("org_description").asText());
		assertEquals(3, lAnswer.iBody.get("org_employees").asInt());
	}

	@Test
	public void readGivesTheRowsOfASet() throws Exception {
		int lId = iServer.createOrganisation("{\"org_name\": \"With contacts\"}");
		// the API never writes sets, so the member answers go straight into a new intake
		iServer.execute("insert into xam_intake (context_id, subject_id) select 1, subject_id from xam_subject"
				+ " where type = 'vp_organisation' and ext_id = ?", lId);
		// Stores set_sequence 1 and 2 under set 106 with answer texts "Contact 1" and "Contact 2".
		// max(intake_id) picks the intake inserted just above for this organisation.
		for (int lSequence = 1; lSequence <= 2; lSequence++) {
			iServer.execute("insert into xam_intake_answer (intake_id, question_id, set_id, set_sequence, answer_text)"
					+ " select max(i.intake_id), 107, 106, ?, ? from xam_intake i join xam_subject s on s.subject_id = i.subject_id"
					+ " where s.type = 'vp_organisation' and s.ext_id = ?", lSequence, "Contact " + lSequence, lId);
		}

		JsonNode lRows = iServer.call("GET", "/vp/vp_organisation/" + lId, null).iBody.get("org_contacts");

		assertEquals(2, lRows.size());
		for (JsonNode lRow : lRows) {
			// The "row" field equals the set_sequence, so row 2 must hold "Contact 2".
			assertEquals("Contact " + lRow.get("row").asInt(), lRow.get("contact_name").asText());
		}
	}

	@Test
	public void badRequestsAreRefused() throws Exception {
		// Truncated JSON is answered 500 with the exception text "Error parsing body". A
		// well-formed body with a non-numeric chosen value is answered 400 instead.
		Answer lMalformed = iServer.call("POST", "/vp/vp_organisation", "{\"org_name\": ");
		assertEquals(500, lMalformed.iStatus);
		assertEquals("Error parsing body", lMalformed.iBody.get("exception").asText());

		Answer lNotANumber = iServer.call("POST", "/vp/vp_organisation", "{\"org_legal_form\": \"abc\"}");
		assertEquals(400, lNotANumber.iStatus);
	}

	@Test
	public void unknownOrUnofferedPathsAreRefused() throws Exception {
		Answer lUnknown = iServer.call("GET", "/vp/vp_unknown", null);
		assertEquals(500, lUnknown.iStatus);
		assertEquals("Not found", lUnknown.iBody.get("exception").asText());

		// The bare "/vp" path is refused with 500 and "Not allowed", while an unknown type name
		// gives "Not found" in the exception field.
		Answer lRoot = iServer.call("GET", "/vp", null);
		assertEquals(500, lRoot.iStatus);
		assertEquals("Not allowed", lRoot.iBody.get("exception").asText());

		// An unknown id is answered 404 with "Not found" in the message field rather than the
		// exception field.
		Answer lUnknownId = iServer.call("GET", "/vp/vp_organisation/999999", null);
		assertEquals(404, lUnknownId.iStatus);
		assertEquals("Not found", lUnknownId.iBody.get("message").asText());

		// With no Authorization header the login service answers 401 before the API is reached.
		assertEquals(401, iServer.callAs(null, "GET", "/vp/vp_organisation", null).iStatus);
	}
}
