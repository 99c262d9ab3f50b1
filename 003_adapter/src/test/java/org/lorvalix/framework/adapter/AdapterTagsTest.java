/*
 * Drives the dataset tags by hand in container order and checks the script written to a mock
 * response. Each tag gets the page context and its parent, then doStartTag, with doEndTag called
 * innermost first. Goods supplies a bean to derive fields from. GoodsCommand supplies rows that
 * echo the owner parameter, or a method that fails.
 */
package org.lorvalix.framework.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.jsp.tagext.Tag;

import org.junit.Test;
import org.lorvalix.next.data.ParameterSet;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

/**
 * The adapter tags nested and run as the JSP container runs them.
 */
public class AdapterTagsTest {

	/**
	 * Only the getters matter. They give the properties name (string), price (float, from double),
	 * born (date) and active (boolean, from the is-getter).
	 */
	public static class Goods {
		public String getName() {
			return null;
		}

		public double getPrice() {
			return 0;
		}

		public Date getBorn() {
			return null;
		}

		public boolean isActive() {
			return false;
		}
	}

	public static class GoodsCommand {
		public List<?> execute(ParameterSet params) {
			// Echoes the owner parameter so the test can check that base parameters reach the
			// command.
			return Collections.singletonList(Collections.singletonMap("owner", params.get("owner")));
		}

		public List<?> broken(ParameterSet params) {
			throw new IllegalStateException("no goods");
		}
	}

	private final MockHttpServletResponse response = new MockHttpServletResponse();
	/**
	 * Every tag shares this page context, and the script it writes is read back from response.
	 */
	private final MockPageContext pageContext = new MockPageContext(null, null, response);

	{
		// UTF-8 keeps the Chinese alert text intact when the content is read back.
		response.setCharacterEncoding("UTF-8");
	}

	/**
	 * Leaves doEndTag to the caller, so children can be ended before their parents, as a container
	 * does.
	 */
	private <T extends Tag> T tag(T tag, Tag parent) throws Exception {
		tag.setPageContext(pageContext);
		tag.setParent(parent);
		tag.doStartTag();
		return tag;
	}

	private DataSetTag dataset(DataSetsTag datasets, String id, String method, boolean autoLoad) throws Exception {
		DataSetTag dataset = new DataSetTag();
		dataset.setId(id);
		// pageSize is set only for auto-loaded datasets, matching the pageSize:20 assertion on
		// goods.
		if (autoLoad) {
			dataset.setPageSize(20);
		}
		dataset.setCmd(GoodsCommand.class.getName());
		dataset.setMethod(method);
		dataset.setAutoLoad(autoLoad);
		return tag(dataset, datasets);
	}

	@Test
	public void datasetsScriptDefinesFieldsParametersAndRows() throws Exception {
		DataSetsTag datasets = tag(new DataSetsTag(), null);
		DataSetTag goods = dataset(datasets, "goods", null, true);
		RecordTag record = new RecordTag();
		record.setFromBean(Goods.class.getName());
		// born is included but then excluded, so the goods record must lack the born field. The
		// FieldTag below then sets price to int in place of the derived float.
		record.setIncluding("name,price,born");
		record.setExcluding("born");
		tag(record, goods);
		FieldTag price = new FieldTag();
		price.setName("price");
		price.setType("int");
		tag(price, record).doEndTag();
		record.doEndTag();
		ParametersTag parameters = tag(new ParametersTag(), goods);
		ParameterTag owner = new ParameterTag();
		owner.setKey("owner");
		// A quote, a backslash and a newline test the escaping both in the baseParams line and in
		// the JSON rows.
		owner.setValue("O'Brien \\ co\nltd");
		tag(owner, parameters).doEndTag();
		parameters.doEndTag();
		goods.doEndTag();

		// This dataset is not auto-loaded, so no lazy.readData call is expected. Its record uses
		// mapping, so every bean field, born included, carries a mapping equal to its name.
		DataSetTag lazy = dataset(datasets, "lazy", null, false);
		record = new RecordTag();
		record.setFromBean(Goods.class.getName());
		record.setMapping(true);
		tag(record, lazy).doEndTag();
		lazy.doEndTag();
		datasets.doEndTag();

		String script = response.getContentAsString();
		assertTrue(script.startsWith("<script>\n$(document).ready(function() {\nwindow['goods']= new L5.Dataset({"));
		assertTrue(script.contains("pageSize:20,id:'goods',cmd:'" + GoodsCommand.class.getName() + "',recordType:L5.Record.create(["));
		assertTrue(script.contains("{name:'price',type:'int'}"));
		assertTrue(script.contains("{name:'name',type:'string'}"));
		assertFalse(script.contains("{name:'born',type:'date'}"));
		assertTrue(script.contains("goods.baseParams['owner']='O\\'Brien \\\\ co\\nltd';"));
		assertTrue(script.contains("{name:'active',type:'boolean',mapping:'active'}"));
		assertTrue(script.contains("{name:'born',type:'date',mapping:'born'}"));
		// The rows come from GoodsCommand through JSON, so the owner value appears with JSON
		// escaping rather than single-quote escaping.
		assertTrue(script.contains("goods.readData(eval({\"rows\":[{\"owner\":\"O'Brien \\\\ co\\nltd\"}],\"total\":1}).rows);"));
		assertFalse(script.contains("lazy.readData"));
	}

	@Test
	public void failingCommandGivesAlert() throws Exception {
		DataSetsTag datasets = tag(new DataSetsTag(), null);
		// The broken method throws, so the page should get an alert naming the dataset and no
		// readData call.
		dataset(datasets, "bad", "broken", true).doEndTag();
		datasets.doEndTag();
		assertTrue(response.getContentAsString().contains("alert('bad 查询出错！');"));
		assertFalse(response.getContentAsString().contains("readData"));
	}
}
