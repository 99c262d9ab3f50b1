/*
 * A plain holder for one field definition of a dataset record. Every property is a String that may
 * be null, and ConfigUtil writes only the non-null ones into the script.
 */
package org.lorvalix.next.model;

/**
 * dataset中记录的字段定义
 */
public class Field {
	private String name;
	/**
	 * FieldCache fills this with int, float, boolean, date or string.
	 */
	private String type;
	private String dateFormat;
	private String defaultValue;
	/**
	 * FieldCache sets this to the property name only when mapping is requested. Otherwise it stays
	 * null and is left out of the script.
	 */
	private String mapping;
	private String sortDir;
	private String rule;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getMapping() {
		return mapping;
	}

	public void setMapping(String mapping) {
		this.mapping = mapping;
	}

	public String getSortDir() {
		return sortDir;
	}

	public void setSortDir(String sortDir) {
		this.sortDir = sortDir;
	}

	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}
}
