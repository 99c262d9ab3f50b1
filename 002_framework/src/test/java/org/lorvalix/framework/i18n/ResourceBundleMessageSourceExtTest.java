/*
 * Checks that the message source takes its locale from langType in root.prefs instead of the
 * Locale passed in, merges app_en_US with app-more_en_US, decodes a GBK file and reloads a changed
 * file once the one-second cache runs out.
 */
package org.lorvalix.framework.i18n;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import org.junit.Test;

public class ResourceBundleMessageSourceExtTest {

	private static void write(String path, String text, String charset) throws IOException {
		File file = new File("target/test-classes", path);
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes(charset));
		} finally {
			out.close();
		}
	}

	@Test
	public void mergesFilesOfLangTypeDecodesGbkAndReloads() throws Exception {
		write("root.prefs", "langType=en_US\n", "ISO-8859-1");
		write("i18n/app_en_US.properties", "greeting=你好\nnamed=你好，{0}\n", "GBK");
		write("i18n/app-more_en_US.properties", "farewell=bye\n", "ISO-8859-1");
		// zh_CN also defines farewell; getting bye below shows that file is not used.
		write("i18n/app_zh_CN.properties", "farewell=zh\n", "ISO-8859-1");
		ResourceBundleMessageSourceExt messageSource = new ResourceBundleMessageSourceExt();
		messageSource.setBasename("classpath:i18n/app");
		messageSource.setCacheSeconds(1);

		assertEquals("你好", messageSource.getMessage("greeting", null, Locale.ROOT));
		assertEquals("你好，ann", messageSource.getMessage("named", new Object[] { "ann" }, Locale.ROOT));
		assertEquals("bye", messageSource.getMessage("farewell", null, Locale.ROOT));

		write("i18n/app-more_en_US.properties", "farewell=see you\n", "ISO-8859-1");
		// Moving the timestamp 5 seconds ahead and sleeping past the cache period makes the change
		// visible even where file times are coarse.
		new File("target/test-classes/i18n/app-more_en_US.properties").setLastModified(System.currentTimeMillis() + 5000);
		Thread.sleep(1100);
		assertEquals("see you", messageSource.getMessage("farewell", null, Locale.ROOT));
	}
}
