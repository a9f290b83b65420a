// Stand-in for the maker's XAM engine (not on any registry): only the members this project calls.
package nl.veltetra.xam.base.util;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * Maps the rows of a result set to objects whose fields carry @Column.
 */
public class ResultSetMapper<T> {
	/**
	 * One object a row; each @Column field gets the column of that name, converted to the field's
	 * type. Null columns are skipped. No rows gives null.
	 */
	public List<T> mapRersultSetToObject(ResultSet pResultSet, Class<T> pClass) throws SQLException {
		List<T> lList = new ArrayList<>();
		ResultSetMetaData lMeta = pResultSet.getMetaData();
		while (pResultSet.next()) {
			try {
				T lObject = pClass.getDeclaredConstructor().newInstance();
				for (int i = 1; i <= lMeta.getColumnCount(); i++) {
					Object lValue = pResultSet.getObject(i);
					Field lField = findField(pClass, lMeta.getColumnLabel(i));
					if (lValue != null && lField != null) {
						lField.setAccessible(true);
						lField.set(lObject, ConvertUtils.convert(lValue, lField.getType()));
					}
				}
				lList.add(lObject);
			} catch (ReflectiveOperationException e) {
				throw new SQLException("Could not map a row to " + pClass.getName(), e);
			}
		}
		return lList.isEmpty() ? null : lList;
	}

	private Field findField(Class<?> pClass, String pColumn) {
		for (Field lField : pClass.getDeclaredFields()) {
			Column lColumn = lField.getAnnotation(Column.class);
			if (lColumn != null && lColumn.name().equalsIgnoreCase(pColumn)) {
				return lField;
			}
		}
		return null;
	}
}
