// Stand-in for the maker's util library (not on any registry): only the members this project calls.
package nl.knowledgeplaza.util;

/**
 * The settings handed to a dataset and its operations.
 */
public class Properties extends java.util.Properties {
	private static final long serialVersionUID = 1L;
}
