/*
 * Builds the text of a SQL SELECT from a MapperResult chain, walking entries in order until it
 * reaches the requested target subject type. The first entry that is not "vp" becomes the FROM
 * table, with its "deleted=0" check and filters in the WHERE part; each later entry is joined with
 * its own filters added to the join. After that a join to xam_subject on the target's key and, for
 * two target types, a left join to xam_api_meta are appended. The private helpers map a fixed set
 * of table names to keys, join conditions, column names and extra fields, and return null for any
 * other name.
 */
package nl.veltetra.ventureplan.VpXamEngineRest;

import java.util.LinkedList;

import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class StatementGenerator {
	private static final long serialVersionUID = 1L;


	private static Logger log4j = Log4jUtil.createLogger();



	/**
	 * Example: entries vp_organisation (filter id = 12) and vp_project, target vp_project, give
	 * "SELECT vp_project.proj_id,<project fields>, s.subject_id,<context id>
	 * context_id,xam_api_meta.api_meta_id meta_id FROM vp_organisation JOIN vp_project ON
	 * vp_organisation.org_id=vp_project.org_id AND vp_project.deleted=0 JOIN xam_subject s ...
	 * LEFT JOIN xam_api_meta ... WHERE vp_organisation.deleted=0 AND vp_organisation.org_id=12".
	 */
	public String generate(LinkedList<MapperResult> pMap, String pTargetsubjectType) {
		StringBuilder lSQL = new StringBuilder();
		StringBuilder lSelect = new StringBuilder(); // lijst met te selecteren velden
		StringBuilder lFrom = new StringBuilder(); // tabellen en joins
		StringBuilder lWhere = new StringBuilder(); // filters

		MapperResult target = null;

		///todo filters

		///todo what to return
		for (MapperResult res : pMap) {
			// A "vp" entry adds no table but is still checked against the target below.
			if (!res.getSubjectType().equals("vp")) {
				if (lFrom.length() == 0) {
					lFrom.append(res.getSubjectType());
					lFrom.append("\n");

					lWhere.append("WHERE \n");
					lWhere.append(res.getSubjectType() + ".deleted=0\n");

					if (!res.getFilters().isEmpty()) {
						for (MapperResult.Filter flt : res.getFilters()) {
							lWhere.append("\tAND ");
							lWhere.append(res.getSubjectType() + ".");
							// Parts are joined with no spaces, so field "id", operator "=" and
							// value "12" on vp_organisation become "vp_organisation.org_id=12".
							lWhere.append(mapColumnName(res.getSubjectType(), flt.getField()));
							lWhere.append(flt.getOper());
							lWhere.append(flt.getValue());
							lWhere.append("\n");
						}
					}
				} else {
					lFrom.append("JOIN ");
					lFrom.append(res.getSubjectType());
					lFrom.append(" ON ");
					lFrom.append(getJoinOn(res.getSubjectType()));
					lFrom.append("\n");
					lFrom.append("AND " + res.getSubjectType() + ".deleted=0\n");

					if (!res.getFilters().isEmpty()) {
						for (MapperResult.Filter flt : res.getFilters()) {
							lFrom.append("\tAND ");
							lFrom.append(res.getSubjectType() + ".");
							lFrom.append(mapColumnName(res.getSubjectType(), flt.getField()));
							lFrom.append(flt.getOper());
							lFrom.append(flt.getValue());
							lFrom.append("\n");
						}

					}
				}

			}
			// Entries after the first one of the target type are ignored. If no entry matches,
			// target stays null and the lines below throw NullPointerException, so pMap must
			// contain the target type.
			if (res.getSubjectType().equals(pTargetsubjectType)) {
				log4j.debug("Target: " + pTargetsubjectType + " found.");
				target = res;
				break;
			}

		}

		// als we bij de ontbrekende table komen gaan we verplicht joinen naar xam_subject (= target table)
		lFrom.append("JOIN xam_subject s ON s.ext_id=");
		lFrom.append(getPK(target.getSubjectType()));
		lFrom.append(" AND s.type='" + target.getSubjectType() + "'");
		lFrom.append("\n");

		// Uses the target definition's id, so the target entry must have a definition set; in
		// RestMapper every entry gets one.
		String meta = getMeta(target.getSubjectType(), target.getDefinition().getId());

		if (meta != null) {
			lFrom.append(meta);
		}

		lSQL.append("SELECT ");
		lSQL.append(getPK(target.getSubjectType()));

		String lExtraFields = getExtraFields(target.getSubjectType());
		if (lExtraFields != null) {
			lSQL.append("," + lExtraFields);
		}


		lSQL.append(", s.subject_id,");

		// The context id is written in as a constant column, so the target entry must have a
		// non-null context.
		lSQL.append(target.getContext().getContextId() + " context_id");

		if (meta != null) {
			lSQL.append(",xam_api_meta.api_meta_id meta_id");
		}

		lSQL.append("\nFROM ");
		lSQL.append(lFrom);
		lSQL.append(lWhere);

		if (log4j.isDebugEnabled()) {
			log4j.debug("SQL: " + lSQL.toString());
		}

		return lSQL.toString();
	}

	private String getMeta(String pSubjectType, int pId) {
		switch (pSubjectType) {
		case "vp_project":
			return "LEFT JOIN xam_api_meta ON vp_project.fonds_id=xam_api_meta.fonds_id AND xam_api_meta.api_def_id=" + pId+"\n";
		case "vp_organisation":
			return "LEFT JOIN xam_api_meta ON xam_api_meta.fonds_id IS NULL AND xam_api_meta.api_def_id=" + pId+"\n";
		}
		return null;
	}

	private String getExtraFields(String pSubjectType) {
		switch (pSubjectType) {
		case "vp_project":
			return "vp_project.proj_name, vp_project.proj_code, vp_project.proj_status, vp_project.fonds_id, vp_project.org_id";
		case "vp_organisation":
			return null;
		}
		return null;
	}

	/**
	 * Returns a "table.column" string for four known tables and null for any other; a null is
	 * appended to the SQL as the text "null".
	 */
	private Object getPK(String pSubjectType) {
		switch (pSubjectType) {
		case "vp_organisation":
			return pSubjectType + ".org_id";
		case "vp_fin_ronde":
			return pSubjectType + ".fr_id";
		case "vp_tranche":
			return pSubjectType + ".tranche_id";
		case "vp_project":
			return pSubjectType + ".proj_id";
		}
		return null;
	}

	/**
	 * Only vp_project has a join condition, which links it to vp_organisation by org_id;
	 * vp_organisation falls through to null.
	 */
	private Object getJoinOn(String pSubjectType) {
		switch (pSubjectType) {
			case "vp_project":
				return "vp_organisation.org_id=vp_project.org_id";
			case "vp_organisation":

		}
		return null;
	}

	/**
	 * Maps the generic "id" field to the table's key column and passes every other field through
	 * unchanged; an unknown table yields null.
	 */
	private Object mapColumnName(String pSubjectType, String pField) {
		switch (pSubjectType) {
			case "vp_organisation":
				if (pField.equals("id")) return "org_id" ; else return pField;

			case "vp_project":
				if (pField.equals("id")) return "proj_id" ; else return pField;

		}
		return null;
	}


}
