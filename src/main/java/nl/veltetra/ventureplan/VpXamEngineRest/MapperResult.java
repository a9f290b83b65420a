/*
 * Holds one resolved step of a REST path: a subject type, an optional id, a list of
 * field/operator/value filters, the XAM context and API definition that apply to it, and an
 * optional parsed request body. RestMapper builds a list of these while walking the path,
 * attaching filters to the entry of the preceding segment, and StatementGenerator reads that list
 * to build SQL.
 */
package nl.veltetra.ventureplan.VpXamEngineRest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.veltetra.XAMEngineRest.model.ApiDefinition;
import nl.veltetra.ventureplan.VpXamEngineRest.base.model.XamContext;

public class MapperResult {


	private String iSubjectType = null;
	private Integer iSubjectId = null;

	private List<Filter> iFilters = null;
	private XamContext iContext = null;
	private Map<String, Object> iBody = null;

	private ApiDefinition iDefinition = null;

	/**
	 * The filter list starts empty rather than null so addFilter and the StatementGenerator loops
	 * can use it straight away; the body and definition stay null until their setters are called.
	 */
	public MapperResult(String pSubjectType, Integer pSubjectId, XamContext pContext) {
		iSubjectType = pSubjectType;
		iSubjectId = pSubjectId;
		iFilters = new ArrayList<>();
		iContext = pContext;
	}

	public String getSubjectType() {
		return iSubjectType;
	}

	public void setSubjectType(String pSubjectType) {
		iSubjectType = pSubjectType;
	}

	public Integer getSubjectId() {
		return iSubjectId;
	}

	public void setSubjectId(Integer pSubjectId) {
		iSubjectId = pSubjectId;
	}

	public XamContext getContext() {
		return iContext;
	}

	public void setContext(XamContext pContext) {
		iContext = pContext;
	}


	/**
	 * Returns the live list itself, so a caller that adds or removes items changes this result's
	 * filters.
	 */
	public List<Filter> getFilters() {
		return iFilters;
	}



	public void addFilter(String pField, String pOper, String pValue) {
		iFilters.add(new Filter(pField, pOper, pValue));
	}

	/**
	 * Leaves out the body and the definition, so two results that differ only in those print the
	 * same.
	 */
	@Override
	public String toString() {
		return "MapperResult [iSubjectType=" + iSubjectType + ", iSubjectId=" + iSubjectId + ", iFilters=" + iFilters
			+ ", iContext=" + iContext + "]";
	}

	/**
	 * Non-static inner class, so each Filter belongs to an enclosing MapperResult; addFilter is
	 * how one is created here.
	 */
	public class Filter {
		private String iField = null;
		private String iOper = null;
		private String iValue = null;
		public String getField() {
			return iField;
		}
		public void setField(String pField) {
			iField = pField;
		}
		public String getOper() {
			return iOper;
		}
		public void setOper(String pOper) {
			iOper = pOper;
		}
		public String getValue() {
			return iValue;
		}
		public void setValue(String pValue) {
			iValue = pValue;
		}
		public Filter(String pField, String pOper, String pValue) {
			super();
			iField = pField;
			iOper = pOper;
			iValue = pValue;
		}
		@Override
		public String toString() {
			return "Filter [iField=" + iField + ", iOper=" + iOper + ", iValue=" + iValue + "]";
		}

	}

	public void setBody(Map<String, Object> pBody) {
		iBody = pBody;
	}

	public Map<String, Object> getBody() {
		return iBody;
	}

	public ApiDefinition getDefinition() {
		return iDefinition;
	}

	public void setDefinition(ApiDefinition pDefinition) {
		iDefinition = pDefinition;
	}


}
