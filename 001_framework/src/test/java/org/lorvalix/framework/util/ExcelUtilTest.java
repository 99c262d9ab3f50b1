/*
 * Runs the Excel download end to end: excelUrl points at a real sqlparser query on the MySQL
 * settings from system properties, and the returned bytes are read back with POI. request() gives
 * a request whose dispatcher answers include() by performing the path through MockMvc and writing
 * that reply into the response it is given, as the container would.
 */
package org.lorvalix.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;
import org.lorvalix.framework.WebAppTestBase;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockRequestDispatcher;
import org.springframework.web.util.UriUtils;

public class ExcelUtilTest extends WebAppTestBase {

	/** A request whose dispatcher includes what the web app answers for the path, as the container does. */
	private MockHttpServletRequest request() {
		return new MockHttpServletRequest(wac.getServletContext(), "GET", "/framework/excel/downloadExcel") {
			@Override
			public RequestDispatcher getRequestDispatcher(final String path) {
				return new MockRequestDispatcher(path) {
					@Override
					public void include(ServletRequest request, ServletResponse response) {
						try {
							// The include's own request is not used; a new GET of the encoded path
							// runs instead.
							response.getOutputStream().write(mvc.perform(get(URI.create(path))).andReturn().getResponse().getContentAsByteArray());
						} catch (Exception e) {
							// include here declares no checked exceptions, so failures are
							// wrapped.
							throw new IllegalStateException(e);
						}
					}
				};
			}
		};
	}

	@Test
	public void queryRowsBecomeTheSheet() throws Exception {
		String sql = "SELECT 1 AS id, '苹果' AS name UNION ALL SELECT 2, 'pear'";
		final MockHttpServletRequest request = request();
		// Encoding the SQL keeps its spaces, quotes and non-ASCII text inside the one sql
		// parameter of excelUrl.
		request.addParameter("excelUrl", "/framework/sqlparser?dbType=mysql&dbIp=" + System.getProperty("mysql.host", "127.0.0.1")
				+ "&dbPort=" + System.getProperty("mysql.port", "3306") + "&dbName=" + System.getProperty("mysql.db", "test")
				+ "&username=" + System.getProperty("mysql.user", "root") + "&password=" + System.getProperty("mysql.password", "")
				+ "&sql=" + UriUtils.encode(sql, StandardCharsets.UTF_8));
		// name comes before id, and price is not in the query, so it gets a title but no cells.
		request.addParameter("zhName", "\"name\":\"名称\",\"id\":\"编号\",\"price\":\"价格\"");
		request.addParameter("sheetName", "goods");
		// Returning this exact request lets MockMvc use its overridden dispatcher.
		MockHttpServletResponse response = mvc.perform(servletContext -> request).andReturn().getResponse();

		assertEquals("attachment;filename=goods.xls", response.getHeader("Content-Disposition"));
		HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()));
		HSSFSheet sheet = workbook.getSheet("goods");
		// Index 2 is the last row: header at 0 and two records.
		assertEquals(2, sheet.getLastRowNum());
		assertEquals("名称", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("价格", sheet.getRow(0).getCell(2).getStringCellValue());
		assertEquals("苹果", sheet.getRow(1).getCell(0).getStringCellValue());
		// Row 2, column 1 is the second record's id, written as the text 2.
		assertEquals("2", sheet.getRow(2).getCell(1).getStringCellValue());
		assertNull(sheet.getRow(1).getCell(2));
		workbook.close();
	}
}
