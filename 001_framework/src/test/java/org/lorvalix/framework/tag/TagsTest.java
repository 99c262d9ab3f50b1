/*
 * Runs tag handlers as a JSP container would: each gets a MockPageContext over the current
 * request, whose context path is /webapp, then doStartTag and doEndTag, and run() returns what the
 * page wrote. webFiles() creates empty files under target/webroot, the servlet context's resource
 * base, so tags that look for files there find them. Between runs, prefs() switches theme,
 * assetDeploy, useRelativePath and skinType, and the expected strings show how each changes the
 * output.
 */
package org.lorvalix.framework.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.servlet.http.Cookie;
import javax.servlet.jsp.tagext.Tag;

import org.junit.Before;
import org.junit.Test;
import org.lorvalix.framework.WebAppTestBase;
import org.lorvalix.framework.skin.SkinUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

/**
 * The tag handlers as the JSP container runs them, on files under the web root target/webroot.
 */
public class TagsTest extends WebAppTestBase {

	private MockHttpServletRequest request;

	@Before
	public void newRequest() {
		// A fresh request per test keeps cookies from carrying over.
		request = new MockHttpServletRequest(wac.getServletContext());
		request.setContextPath("/webapp");
	}

	private static void webFiles(String... paths) throws Exception {
		for (String path : paths) {
			File file = new File("target/webroot", path);
			file.getParentFile().mkdirs();
			// An existing file is left as is, and the files stay on disk after the test.
			file.createNewFile();
		}
	}

	private String run(Tag tag) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// UTF-8 so the non-ASCII button label reads back intact.
		response.setCharacterEncoding("UTF-8");
		MockPageContext pageContext = new MockPageContext(wac.getServletContext(), request, response);
		tag.setPageContext(pageContext);
		tag.doStartTag();
		tag.doEndTag();
		// Flushing moves the page's buffered output into the response before it is read.
		pageContext.getOut().flush();
		return response.getContentAsString();
	}

	private static String script(String src) {
		return "<script type=\"text/javascript\" src=\"" + src + "\"></script>\n";
	}

	@Test
	public void scriptTakesThemeFileWhereItIsThenI18n() throws Exception {
		webFiles("theme/blue/skins/js/b.js");
		prefs("theme", "blue");
		ScriptTag tag = new ScriptTag();
		tag.setPath("a.js,b.js");
		// b.js exists in the blue theme so it comes from there, a.js does not so it comes from
		// skins/js, and i18n.js is added last.
		assertEquals(script("/webapp/skins/js/a.js") + script("/webapp/theme/blue/skins/js/b.js")
				+ script("/webapp/skins/js/i18n.js"), run(tag));
	}

	@Test
	public void skinPrintsJsOrCssUrl() throws Exception {
		SkinTag tag = new SkinTag();
		tag.setPath("app.js");
		assertEquals("/webapp/skins/js/app.js", run(tag));
		tag.setPath("app.css");
		// The extension picks the folder: .js goes to the js folder, .css to the default skin's
		// css folder, and an empty path prints nothing.
		assertEquals("/webapp/skins/css/default/app.css", run(tag));
		tag.setPath("");
		assertEquals("", run(tag));
	}

	@Test
	public void contextPathOnlyForAppserver() throws Exception {
		assertEquals("/webapp", run(new ContextTag()));
		prefs("assetDeploy", "cdn");
		assertEquals("", run(new ContextTag()));
	}

	@Test
	public void adapterSourcesInOrderOrBundledFile() throws Exception {
		webFiles("skins/js/adapter/Grid.js", "skins/js/adapter/Field.js", "skins/js/adapter/Record.js",
				"skins/js/adapter/Dataset.js", "skins/js/adapter/Class.js", "skins/js/adapter/L5.js",
				"skins/js/adapter/readme.txt", "skins/js/l5-adapter.js");
		AdapterTag tag = new AdapterTag();
		tag.setDebug(true);
		String dir = "/webapp/skins/js/adapter/";
		// Only the six .js files appear, in an order unlike the creation order, and readme.txt is
		// left out.
		assertEquals(script(dir + "L5.js") + script(dir + "Class.js") + script(dir + "Dataset.js") + script(dir + "Record.js")
				+ script(dir + "Field.js") + script(dir + "Grid.js")
				+ "<script type=\"text/javascript\" > L5.webPath='/webapp';</script>\n", run(tag));

		prefs("useRelativePath", "false");
		tag.setDebug(false);
		// With debug off the single bundled file replaces the six, and useRelativePath false makes
		// webPath absolute from the mock request's default scheme, host and port.
		assertEquals(script("/webapp/skins/js/l5-adapter.js")
				+ "<script type=\"text/javascript\" > L5.webPath='http://localhost:80/webapp';</script>\n", run(tag));
		prefs("useRelativePath", null);
		// With the key removed the path is relative again, as with true.
		assertTrue(run(tag).endsWith("L5.webPath='/webapp';</script>\n"));
	}

	@Test
	public void excelFormCarriesAttributesAndButtonLabel() throws Exception {
		ExcelTag tag = new ExcelTag();
		tag.setTableId("goodsTable");
		tag.setGridName("goodsGrid");
		tag.setSheetName("goods");
		tag.setSelectCols("0,2");
		tag.setExcelUrl("/service/q");
		String page = run(tag);
		assertTrue(page.contains("$(\"#goodsTable tr th\").each(function(i,obj){"));
		assertTrue(page.contains("var bb = goodsGrid.oTable.columns().header().length"));
		assertTrue(page.contains("var url = context+\"/service/framework/excel/downloadExcel\";"));
		assertTrue(page.contains("name=\"selectCols\" value=\"0,2\""));
		assertTrue(page.contains("name=\"excelUrl\" value=\"/service/q\""));
		assertTrue(page.contains("name=\"sheetName\" value=\"goods\""));
		assertTrue(page.contains("name=\"tableId\" value=\"goodsTable\""));
		assertTrue(page.contains("name=\"gridName\" value=\"goodsGrid\""));
		assertTrue(page.contains("&nbsp;&nbsp;下载Excel模板</span>"));
	}

	@Test
	public void skinCookieOrSkinTypeChoosesCssFolder() throws Exception {
		prefs("skinType", "blue");
		// skinType alone chooses the css folder when there is no skin cookie.
		assertEquals("/webapp/skins/css/blue", SkinUtils.getCssPath(request));
		request.setCookies(new Cookie("skin", "dark"));
		// The skin cookie wins over skinType for CSS; the JS and skin paths do not change.
		assertEquals("/webapp/skins/css/dark/a.css", SkinUtils.getCSS(request, "a.css"));
		assertEquals("/webapp/skins/js/b.js", SkinUtils.getJS(request, "b.js"));
		assertEquals("/webapp/skins", SkinUtils.getSkinPath(request));
		assertEquals("/webapp/skins/js", SkinUtils.getJsPath(request));
		assertEquals("/webapp/", SkinUtils.getRootUrl(request));

		prefs("skinType", "");
		assertEquals("/webapp/skins/css/dark", SkinUtils.getCssPath(request));
		// A request with no cookie, no skinType and no context path gets the default folder from
		// the root.
		assertEquals("/skins/css/default", SkinUtils.getCssPath(new MockHttpServletRequest(wac.getServletContext())));
	}
}
