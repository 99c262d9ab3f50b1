/*
 * Gathers the field definitions of one record for the enclosing DataSetTag. doStartTag clears
 * earlier state, and when fromBean names a class it loads that class's fields from FieldCache,
 * filtered by including and excluding. Nested FieldTags add or merge fields through addField.
 * doEndTag combines both sources and passes them to the parent.
 */
package org.lorvalix.framework.adapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.lorvalix.next.model.Field;
import org.lorvalix.next.model.FieldCache;

public class RecordTag extends BodyTagSupport {
	private static final long serialVersionUID = -7939924604770022677L;
	public static final String separator = ",";
	private String including = "";
	private String excluding = "";
	private String fromBean = "";
	private boolean mapping = false;
	protected transient Map<String, Field> fields = null;

	protected transient Map<String, Field> beanFields = null;

	public String getFromeBean() {
		return fromBean;
	}

	public void setFromBean(String fromBean) {
		this.fromBean = fromBean;
	}

	public String getIncluding() {
		return including.trim();
	}

	public void setIncluding(String including) {
		this.including = including;
	}

	public String getExcluding() {
		return excluding.trim();
	}

	public void setExcluding(String excluding) {
		this.excluding = excluding;
	}

	/**
	 * Fields are keyed by name. A second tag with a known name copies only its non-null attributes
	 * onto the first, so a repeated name age that sets only a type changes just the type.
	 */
	public void addField(Field field) {
		if (fields == null) {
			fields = new HashMap<String, Field>();
		}
		if (fields.containsKey(field.getName())) {
			Field existing = fields.get(field.getName());
			if (field.getType() != null) {
				existing.setType(field.getType());
			}
			if (field.getDateFormat() != null) {
				existing.setDateFormat(field.getDateFormat());
			}
			if (field.getDefaultValue() != null) {
				existing.setDefaultValue(field.getDefaultValue());
			}
			if (field.getRule() != null) {
				existing.setRule(field.getRule());
			}
			if (field.getMapping() != null) {
				existing.setMapping(field.getMapping());
			}
			if (field.getSortDir() != null) {
				existing.setSortDir(field.getSortDir());
			}
		} else {
			fields.put(field.getName(), field);
		}
	}

	/**
	 * Class.forName takes fromBean as a class name. The include list picks names from the bean
	 * map, and the exclude list then removes names, so including a,b with excluding b leaves a.
	 * Both lists are split on commas without trimming each part.
	 */
	public Map<String, Field> getFieldsByBean() throws ClassNotFoundException {
		Map<String, Field> fieldMap = FieldCache.getFieldMap(Class
				.forName(getFromeBean()), isMapping());
		if (getExcluding().equals("") && getIncluding().equals("")) {
			return fieldMap;
		}
		String[] include = null;
		String[] exclude = null;
		if (getExcluding() != null && !getExcluding().equals("")) {
			exclude = getExcluding().split(separator);
		}
		if (getIncluding() != null && !getIncluding().equals("")) {
			include = getIncluding().split(separator);
		}
		Map<String, Field> retmap = new HashMap<String, Field>();
		if (include != null) {
			for (int i = 0; i < include.length; i++) {

				retmap.put(include[i], fieldMap.get(include[i]));
			}
		} else {
			retmap.putAll(fieldMap);
		}
		if (exclude != null) {
			for (int i = 0; i < exclude.length; i++) {

				retmap.remove(exclude[i]);
			}
		}
		return retmap;
	}

	@Override
	public int doStartTag() throws JspException {
		// Clearing first keeps fields from an earlier use of a reused handler out of this one; a
		// class that cannot be loaded surfaces as a JspException.
		clear();
		try {
			if (fromBean != null && !"".equals(fromBean)) {
				beanFields = getFieldsByBean();
			}
			return EVAL_BODY_BUFFERED;
		} catch (Exception e) {

			throw new JspException(e);
		}

	}

	@Override
	public int doEndTag() throws JspException {
		((DataSetTag) getParent()).addAllFields(getAllFields());
		return EVAL_PAGE;
	}

	public void clear() {
		fields = null;
		beanFields = null;
	}

	public HashSet<Field> getAllFields() {
		// Bean fields go in first and nested fields replace them by name, so an explicit field tag
		// fully overrides the bean field of the same name rather than merging with it.
		HashMap<String, Field> allFields = new HashMap<String, Field>();
		if (beanFields != null) {
			allFields.putAll(beanFields);
		}
		if (fields != null) {
			allFields.putAll(fields);
		}
		HashSet<Field> set = new HashSet<Field>();
		set.addAll(allFields.values());
		return set;
	}

	public boolean isMapping() {
		return mapping;
	}

	public void setMapping(boolean mapping) {
		this.mapping = mapping;
	}
}
