/*
 * JPA entity for the xam_form table that holds one form row as plain fields, each with a getter
 * and setter. Unlike XamContext and XamSubject, it declares no named query, and all of its numeric
 * columns are carried as BigDecimal rather than as int.
 */
package nl.veltetra.ventureplan.VpXamEngineRest.base.model;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The persistent class for the xam_form database table.
 * 
 */
@Entity
@Table(name="xam_form")
public class XamForm {
	private static final long serialVersionUID = 1L;

	/**
	 * The context id is kept as a BigDecimal here, while XamContext stores its own key as an int.
	 * Matching a form to its context therefore needs a conversion, such as intValue() on this
	 * value or BigDecimal.valueOf on the context id.
	 */
	@Column(name="context_id")
	private BigDecimal contextId;

	@Column(name="form_description")
	private String formDescription;

	@Id
	@Column(name="form_id")
	private BigDecimal formId;

	@Column(name="form_ismultiple")
	private BigDecimal formIsmultiple;

	@Column(name="form_name")
	private String formName;

	@Column(name="lib_domain_id")
	private BigDecimal libDomainId;

	@Column(name="lib_guid")
	private BigDecimal libGuid;

	@Column(name="lib_organisation")
	private String libOrganisation;

	public XamForm() {
	}

	public BigDecimal getContextId() {
		return this.contextId;
	}

	public void setContextId(BigDecimal contextId) {
		this.contextId = contextId;
	}

	public String getFormDescription() {
		return this.formDescription;
	}

	public void setFormDescription(String formDescription) {
		this.formDescription = formDescription;
	}

	public BigDecimal getFormId() {
		return this.formId;
	}

	public void setFormId(BigDecimal formId) {
		this.formId = formId;
	}

	public BigDecimal getFormIsmultiple() {
		return this.formIsmultiple;
	}

	public void setFormIsmultiple(BigDecimal formIsmultiple) {
		this.formIsmultiple = formIsmultiple;
	}

	public String getFormName() {
		return this.formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public BigDecimal getLibDomainId() {
		return this.libDomainId;
	}

	public void setLibDomainId(BigDecimal libDomainId) {
		this.libDomainId = libDomainId;
	}

	public BigDecimal getLibGuid() {
		return this.libGuid;
	}

	public void setLibGuid(BigDecimal libGuid) {
		this.libGuid = libGuid;
	}

	public String getLibOrganisation() {
		return this.libOrganisation;
	}

	public void setLibOrganisation(String libOrganisation) {
		this.libOrganisation = libOrganisation;
	}

	
}
