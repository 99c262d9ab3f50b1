/*
 * Base for tests that run against the web app's own contexts: a root context and a servlet context
 * as its child, with target/webroot as the resource base. Before each test it builds MockMvc over
 * the servlet context and rewrites root.prefs with defaults, so a setting one test changes is
 * reset before the next. body() performs a request, requires status 200 and returns the reply as
 * text.
 */
package org.lorvalix.framework;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Runs with the web app's own root and servlet contexts and writes root.prefs at the class path
 * root, which the framework reads again on each call.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("target/webroot")
@ContextHierarchy({
		@ContextConfiguration("file:../webapp/src/main/webapp/WEB-INF/applicationContext.xml"),
		@ContextConfiguration("file:../webapp/src/main/webapp/WEB-INF/service-servlet.xml") })
public abstract class WebAppTestBase {

	@Autowired
	protected WebApplicationContext wac;

	protected MockMvc mvc;

	@Before
	public void setUp() throws Exception {
		mvc = MockMvcBuilders.webAppContextSetup(wac).build();
		prefs();
	}

	/** The web app's settings, with the given key/value pairs changed (a null value drops the key). */
	protected static void prefs(String... keyValues) throws IOException {
		Properties props = new Properties();
		props.setProperty("serverLocale", "zh_CN");
		props.setProperty("assetDeploy", "appserver");
		props.setProperty("theme", "");
		props.setProperty("skinType", "default");
		props.setProperty("useRelativePath", "true");
		for (int i = 0; i < keyValues.length; i += 2) {
			if (keyValues[i + 1] == null) {
				props.remove(keyValues[i]);
			} else {
				props.setProperty(keyValues[i], keyValues[i + 1]);
			}
		}
		// The whole file is replaced each time, so keys set by an earlier call do not survive.
		OutputStream out = new FileOutputStream(new File("target/test-classes/root.prefs"));
		try {
			props.store(out, null);
		} finally {
			out.close();
		}
	}

	protected String body(RequestBuilder request) throws Exception {
		MvcResult result = mvc.perform(request).andReturn();
		assertEquals(200, result.getResponse().getStatus());
		// Decoding as UTF-8 whatever charset the response declares keeps non-ASCII text intact for
		// comparison.
		return result.getResponse().getContentAsString(StandardCharsets.UTF_8);
	}
}
