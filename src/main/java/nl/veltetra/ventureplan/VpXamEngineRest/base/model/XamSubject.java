/*
 * JPA entity that maps one row of the xam_subject table onto a serializable bean. The named query
 * XamSubject.findAll selects every subject row.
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
 * The persistent class for the xam_subject database table.
 * 
 */
@Entity
@Table(name="xam_subject")
@NamedQuery(name="XamSubject.findAll", query="SELECT x FROM XamSubject x")
public class XamSubject implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name="ext_id")
	private BigDecimal extId;

	@Column(name="subject_description")
	private String subjectDescription;

	/**
	 * Primary key, stored as a BigDecimal. XamAnswer tracks its subject as an Integer, so handing
	 * this id to it takes a conversion such as intValue().
	 */
	@Id
	@Column(name="subject_id")
	private BigDecimal subjectId;

	private String type;

	public XamSubject() {
	}

	public BigDecimal getExtId() {
		return this.extId;
	}

	public void setExtId(BigDecimal extId) {
		this.extId = extId;
	}

	public String getSubjectDescription() {
		return this.subjectDescription;
	}

	public void setSubjectDescription(String subjectDescription) {
		this.subjectDescription = subjectDescription;
	}

	public BigDecimal getSubjectId() {
		return this.subjectId;
	}

	public void setSubjectId(BigDecimal subjectId) {
		this.subjectId = subjectId;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
