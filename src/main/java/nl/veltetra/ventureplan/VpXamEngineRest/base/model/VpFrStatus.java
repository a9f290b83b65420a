/*
 * JPA entity for the vp_fr_status table; each row points to at most one VpFase through the fase_id
 * join column. This side owns the association, so whatever setVpFase holds is what gets stored in
 * fase_id. The other fields are plain columns, with BigDecimal used for numeric values and String
 * for codes and names.
 */
package nl.veltetra.ventureplan.VpXamEngineRest.base.model;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * The persistent class for the vp_fr_status database table.
 * 
 */
@Entity
@Table(name = "vp_fr_status")
@NamedQuery(name = "VpFrStatus.findAll",
			query = "SELECT v FROM VpFrStatus v")
public class VpFrStatus {
	private static final long serialVersionUID = 1L;
	/**
	 * Primary key from column fr_status_id; a primitive long, so it defaults to 0 rather than
	 * null.
	 */
	@Id
	@Column(name = "fr_status_id")
	private long frStatusId;
	private BigDecimal deleted;
	@Column(name = "fr_context_id")
	private BigDecimal frContextId;
	@Column(name = "fr_question_id")
	private BigDecimal frQuestionId;
	@Column(name = "fr_status_code")
	private String frStatusCode;
	private String name;
	@Column(name = "proj_context_id")
	private BigDecimal projContextId;
	private BigDecimal sortorder;
	@Column(name = "vrz_calc")
	private BigDecimal vrzCalc;
	// bi-directional many-to-one association to VpFase
	@ManyToOne
	@JoinColumn(name = "fase_id")
	private VpFase			vpFase;

	/**
	 * No-argument constructor required by JPA to build loaded rows.
	 */
	public VpFrStatus() {
	}

	public long getFrStatusId() {
		return this.frStatusId;
	}

	public void setFrStatusId(long frStatusId) {
		this.frStatusId = frStatusId;
	}

	public BigDecimal getDeleted() {
		return this.deleted;
	}

	public void setDeleted(BigDecimal deleted) {
		this.deleted = deleted;
	}

	public BigDecimal getFrContextId() {
		return this.frContextId;
	}

	public void setFrContextId(BigDecimal frContextId) {
		this.frContextId = frContextId;
	}

	public BigDecimal getFrQuestionId() {
		return this.frQuestionId;
	}

	public void setFrQuestionId(BigDecimal frQuestionId) {
		this.frQuestionId = frQuestionId;
	}

	public String getFrStatusCode() {
		return this.frStatusCode;
	}

	public void setFrStatusCode(String frStatusCode) {
		this.frStatusCode = frStatusCode;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public BigDecimal getProjContextId() {
		return this.projContextId;
	}

	public void setProjContextId(BigDecimal projContextId) {
		this.projContextId = projContextId;
	}

	public BigDecimal getSortorder() {
		return this.sortorder;
	}

	public void setSortorder(BigDecimal sortorder) {
		this.sortorder = sortorder;
	}

	public BigDecimal getVrzCalc() {
		return this.vrzCalc;
	}

	public void setVrzCalc(BigDecimal vrzCalc) {
		this.vrzCalc = vrzCalc;
	}

	public VpFase getVpFase() {
		return this.vpFase;
	}

	/**
	 * Sets only this owning side; the parent's vpFrStatuses list is left as it is in memory, which
	 * VpFase.addVpFrStatus and removeVpFrStatus take care of when used instead.
	 */
	public void setVpFase(VpFase vpFase) {
		this.vpFase = vpFase;
	}

}
