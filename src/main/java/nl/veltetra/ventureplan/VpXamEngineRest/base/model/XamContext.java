/*
 * JPA entity that maps one row of the xam_context table onto a plain serializable bean. The
 * persistence provider builds it through the no-argument constructor and fills the annotated
 * fields, and the named query XamContext.findAll selects every row of the table.
 */
package nl.veltetra.ventureplan.VpXamEngineRest.base.model;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * The persistent class for the xam_context database table.
 * 
 */
@Entity
@Table(name="xam_context")
@NamedQuery(name="XamContext.findAll", query="SELECT x FROM XamContext x")
public class XamContext implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Primary key, so the provider identifies the row by this value; two instances with the same
	 * id refer to the same row.
	 */
	@Id
	@Column(name="context_id")
	private int contextId;

	@Column(name="context_code")
	private String contextCode;

	@Column(name="contexttype_id")
	private BigDecimal contexttypeId;

	private String layout;

	public XamContext() {
	}

	public int getContextId() {
		return this.contextId;
	}

	public void setContextId(int contextId) {
		this.contextId = contextId;
	}

	public String getContextCode() {
		return this.contextCode;
	}

	public void setContextCode(String contextCode) {
		this.contextCode = contextCode;
	}

	public BigDecimal getContexttypeId() {
		return this.contexttypeId;
	}

	public void setContexttypeId(BigDecimal contexttypeId) {
		this.contexttypeId = contexttypeId;
	}

	public String getLayout() {
		return this.layout;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}

}
