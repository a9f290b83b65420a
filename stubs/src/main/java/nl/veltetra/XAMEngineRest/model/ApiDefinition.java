// Stand-in for the maker's XAM engine REST library (not on any registry): only the members this project calls.
package nl.veltetra.XAMEngineRest.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One step of a REST path (a row of xam_api_def). A context id of 0 means that the operation is not
 * offered. The address id is the id taken from the path, not a column.
 */
@Entity
@Table(name = "xam_api_def")
public class ApiDefinition {
	@Id
	@Column(name = "api_def_id")
	private Integer id;

	@Column(name = "xam_address_type")
	private String xamAddressType;

	@Column(name = "override_operation")
	private String overrideOperation;

	@Column(name = "read_context_id")
	private int readContextId;

	@Column(name = "list_context_id")
	private int listContextId;

	@Column(name = "add_context_id")
	private int addContextId;

	@Column(name = "edit_context_id")
	private int editContextId;

	@Column(name = "base_context_id")
	private int baseContextId;

	private String xamAddressId;

	public Integer getId() {
		return id;
	}

	public String getXamAddressId() {
		return xamAddressId;
	}

	public void setXamAddressId(String pXamAddressId) {
		xamAddressId = pXamAddressId;
	}

	public String getXamAddressType() {
		return xamAddressType;
	}

	public String getOverrideOperation() {
		return overrideOperation;
	}

	public int getReadContextId() {
		return readContextId;
	}

	public int getListContextId() {
		return listContextId;
	}

	public int getAddContextId() {
		return addContextId;
	}

	public int getEditContextId() {
		return editContextId;
	}

	public int getBaseContextId() {
		return baseContextId;
	}
}
