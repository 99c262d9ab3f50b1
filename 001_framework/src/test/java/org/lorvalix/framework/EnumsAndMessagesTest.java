/*
 * Checks the enum and message endpoints through MockMvc: enum texts follow serverLocale in
 * root.prefs, and message lookups follow the request's locale parameter or, without one, the
 * server locale.
 */
package org.lorvalix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.File;

import org.junit.Test;
import org.lorvalix.framework.i18n.MessageSourceExt;

public class EnumsAndMessagesTest extends WebAppTestBase {

	private static final String ENUMS = "/enums/DefaultEnumImpl";

	@Test
	public void enumsFollowTheServerLocale() throws Exception {
		String all = body(get(ENUMS + "/getEnumItems"));
		assertTrue(all.contains("\"sex\":{\"1\":\"男\",\"2\":\"女\"}"));
		assertTrue(all.contains("\"color\":{\"r\":\"红\",\"g\":\"绿\"}"));
		// An unknown enum name still answers 200 with an empty body.
		assertEquals("", body(get(ENUMS + "/getEnumItem").param("enumName", "nosuch")));

		prefs("serverLocale", "en_US");
		assertEquals("{\"1\":\"Male\",\"2\":\"Female\"}", body(get(ENUMS + "/getEnumItem").param("enumName", "sex")));
	}

	@Test
	public void noEnumsFolderGivesNoEnums() throws Exception {
		File enums = new File("target/test-classes/enums");
		File moved = new File("target/test-classes/enums.moved");
		// Renaming the enums folder leaves nothing to load; the assertion fails the test if the
		// rename does not happen, and finally puts the folder back for later tests.
		assertTrue(enums.renameTo(moved));
		try {
			prefs("serverLocale", "fr_FR");
			assertEquals("", body(get(ENUMS + "/getEnumItems")));
			assertEquals("", body(get(ENUMS + "/getEnumItem").param("enumName", "sex")));
		} finally {
			moved.renameTo(enums);
		}
	}

	@Test
	public void allMessagesOfClientOrServerLocale() throws Exception {
		assertTrue(body(get("/i18n/resources").param("locale", "en_US"))
				.contains("\"downloadexcel\":\"Download Excel\""));
		// No locale parameter, so the zh_CN server locale written in setUp decides.
		assertTrue(body(get("/i18n/resources")).contains("\"framework.util.001\":\"sql不能为空\""));
		assertTrue(body(get("/i18n/resources").param("locale", "en_CN")).contains("\"framework.util.001\":\"sql is empty (en_CN)\""));
	}

	@Test
	public void oneMessage() throws Exception {
		assertEquals("没有获取到数据库类型！", body(get("/i18n/resources/framework.util.021")));
		assertEquals("处理ExcelTag时出错", MessageSourceExt.getLocaleMessage("framework.tag.003", "?", new Object[] { "ExcelTag" }));
		// With no such code the default text is formatted with the argument, and the result shows
		// its apostrophe as &rsquo;.
		assertEquals("it&rsquo;s here", MessageSourceExt.getLocaleMessage("no.such.code", "it's {0}", new Object[] { "here" }));
	}
}
