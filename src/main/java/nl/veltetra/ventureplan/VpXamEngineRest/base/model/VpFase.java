/*
 * JPA entity for the vp_fase table, holding a phase row's columns and the inverse side of its
 * one-to-many link to VpFrStatus rows. VpFrStatus owns the link through its vpFase field
 * (mappedBy), so the fase_id foreign key is written from that side. addVpFrStatus and
 * removeVpFrStatus change the list and the child's back-reference together, keeping both sides of
 * the in-memory graph in step.
 */
package nl.veltetra.ventureplan.VpXamEngineRest.base.model;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * The persistent class for the vp_fase database table.
 * 
 */
@Entity
@Table(name = "vp_fase")
@NamedQuery(name = "VpFase.findAll",
			query = "SELECT v FROM VpFase v")
public class VpFase {
	private static final long serialVersionUID = 1L;
	/**
	 * Primary key from column fase_id; as a primitive long it reads 0, not null, on a freshly
	 * constructed entity.
	 */
	@Id
	@Column(name = "fase_id")
	private long			faseId;
	private BigDecimal acquisitie;
	private BigDecimal deleted;
	@Column(name = "fase_desc")
	private String			faseDesc;
	@Column(name = "fase_name")
	private String faseName;
	private BigDecimal	lopend;
	@Column(name = "org_status_id")
	private BigDecimal	orgStatusId;
	private BigDecimal	prio;
	private BigDecimal	sortorder;
	// bi-directional many-to-one association to VpFrStatus
	@OneToMany(mappedBy = "vpFase")
	private List<VpFrStatus>			vpFrStatuses;

	/**
	 * JPA needs a no-argument constructor to instantiate entities it loads.
	 */
	public VpFase() {
	}

	public long getFaseId() {
		return this.faseId;
	}

	public void setFaseId(long faseId) {
		this.faseId = faseId;
	}

	public BigDecimal getAcquisitie() {
		return this.acquisitie;
	}

	public void setAcquisitie(BigDecimal acquisitie) {
		this.acquisitie = acquisitie;
	}

	public BigDecimal getDeleted() {
		return this.deleted;
	}

	public void setDeleted(BigDecimal deleted) {
		this.deleted = deleted;
	}

	public String getFaseDesc() {
		return this.faseDesc;
	}

	public void setFaseDesc(String faseDesc) {
		this.faseDesc = faseDesc;
	}

	public String getFaseName() {
		return this.faseName;
	}

	public void setFaseName(String faseName) {
		this.faseName = faseName;
	}

	public BigDecimal getLopend() {
		return this.lopend;
	}

	public void setLopend(BigDecimal lopend) {
		this.lopend = lopend;
	}

	public BigDecimal getOrgStatusId() {
		return this.orgStatusId;
	}

	public void setOrgStatusId(BigDecimal orgStatusId) {
		this.orgStatusId = orgStatusId;
	}

	public BigDecimal getPrio() {
		return this.prio;
	}

	public void setPrio(BigDecimal prio) {
		this.prio = prio;
	}

	public BigDecimal getSortorder() {
		return this.sortorder;
	}

	public void setSortorder(BigDecimal sortorder) {
		this.sortorder = sortorder;
	}

	public List<VpFrStatus> getVpFrStatuses() {
		return this.vpFrStatuses;
	}

	public void setVpFrStatuses(List<VpFrStatus> vpFrStatuses) {
		this.vpFrStatuses = vpFrStatuses;
	}

	/**
	 * Precondition: the list must already be set, by JPA loading or setVpFrStatuses, because
	 * getVpFrStatuses().add throws NullPointerException on a null list; setting the child's vpFase
	 * is what actually changes fase_id in the database.
	 */
	public VpFrStatus addVpFrStatus(VpFrStatus vpFrStatus) {
		getVpFrStatuses().add(vpFrStatus);
		vpFrStatus.setVpFase(this);

		return vpFrStatus;
	}

	/**
	 * Clearing the back-reference is what makes the child's fase_id become null on flush; removing
	 * it from this inverse-side list alone does not change the database.
	 */
	public VpFrStatus removeVpFrStatus(VpFrStatus vpFrStatus) {
		getVpFrStatuses().remove(vpFrStatus);
		vpFrStatus.setVpFase(null);

		return vpFrStatus;
	}

}
