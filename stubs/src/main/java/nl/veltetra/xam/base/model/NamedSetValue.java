// Stand-in for the maker's XAM engine (not on any registry): only the members this project calls.
package nl.veltetra.xam.base.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * One value of a named set: its id and its text.
 */
@Entity
public class NamedSetValue {
	@Id
	@Column(name = "res_id")
	private Integer id;

	@Column(name = "res_value")
	private String value;

	public Integer getId() {
		return id;
	}

	public String getValue() {
		return value;
	}
}
