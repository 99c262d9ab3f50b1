/*
 * Tests DataCRUDUtil as a standalone MockMvc controller, with no Spring context, against a live
 * MySQL database. Requests name the database either by dbType, host, port and name (byType) or by
 * a full JDBC url (byUrl), and each test mixes the two on the same table. body() requires status
 * 200 and decodes UTF-8.
 */
package org.lorvalix.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.lorvalix.framework.exception.BusinessException;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * 002's DataCRUDUtil as the controller it is, on the machine's MariaDB.
 */
public class DataCRUDUtilTest {

	/**
	 * standaloneSetup wraps just this controller instance, so the test class needs no XML
	 * configuration.
	 */
	private final MockMvc mvc = MockMvcBuilders.standaloneSetup(new DataCRUDUtil()).build();

	private static final String HOST = System.getProperty("mysql.host", "127.0.0.1");
	private static final String PORT = System.getProperty("mysql.port", "3306");
	private static final String DB = System.getProperty("mysql.db", "test");

	private static MockHttpServletRequestBuilder byType(String path) {
		return get("/framework/sqlparser" + path).param("dbType", "mysql").param("dbIp", HOST).param("dbPort", PORT)
				.param("dbName", DB).param("username", System.getProperty("mysql.user", "root"))
				.param("password", System.getProperty("mysql.password", ""));
	}

	private static MockHttpServletRequestBuilder byUrl(String path) {
		// Built from the same HOST, PORT and DB, so both forms reach one database.
		return get("/framework/sqlparser" + path).param("url", "jdbc:mysql://" + HOST + ":" + PORT + "/" + DB)
				.param("username", System.getProperty("mysql.user", "root"))
				.param("password", System.getProperty("mysql.password", ""));
	}

	private String body(MockHttpServletRequestBuilder request) throws Exception {
		MvcResult result = mvc.perform(request).andReturn();
		assertEquals(200, result.getResponse().getStatus());
		return result.getResponse().getContentAsString(StandardCharsets.UTF_8);
	}

	@Test
	public void executeByTypeOrUrlAndMetadata() throws Exception {
		// Dropping first lets reruns start from no table.
		body(byType("").param("sql", "DROP TABLE IF EXISTS t002_fruit"));
		body(byType("").param("sql", "CREATE TABLE t002_fruit (id INT PRIMARY KEY, name VARCHAR(20))"));
		assertTrue(body(byUrl("").param("sql", "INSERT INTO t002_fruit VALUES (1,'apple'),(2,'pear')")).contains("\"recordNum\":2"));
		// Values come back as JSON strings, ids included, in id order.
		assertTrue(body(byUrl("").param("sql", "SELECT id, name FROM t002_fruit ORDER BY id"))
				.contains("\"data\":[{\"id\":\"1\",\"name\":\"apple\"},{\"id\":\"2\",\"name\":\"pear\"}]"));
		// recordNum is the count of rows the statement changed: one deleted.
		assertTrue(body(byType("").param("sql", "DELETE FROM t002_fruit WHERE id = 2")).contains("\"recordNum\":1"));

		assertEquals("1", body(byType("/isTableExist").param("tableName", "t002_fruit")));
		assertEquals("0", body(byUrl("/isTableExist").param("tableName", "t002_none")));
		// The exact text including braces means each table entry carries only its name.
		assertTrue(body(byUrl("/getAllTableName")).contains("{\"tableName\":\"t002_fruit\"}"));
		String columns = body(byType("/getColumnDefs").param("tableName", "t002_fruit"));
		assertTrue(columns.contains("\"isKey\":\"P\""));
		assertTrue(columns.contains("\"columnName\":\"name\""));
		assertEquals("success", body(byType("/ping")));
	}

	@Test
	public void connectionsGoBackToOnePool() throws Exception {
		String connections = "SELECT COUNT(*) AS n FROM information_schema.PROCESSLIST";
		body(byType("").param("sql", "CREATE TABLE IF NOT EXISTS t002_fruit (id INT PRIMARY KEY, name VARCHAR(20))"));
		// Any "time" field of digits is cut before comparing, so only the rest of the reply,
		// including the connection count, must match.
		String before = body(byType("").param("sql", connections)).replaceAll("\"time\":\\d+", "");
		body(byType("/isTableExist").param("tableName", "t002_fruit"));
		body(byType("/getAllTableName"));
		body(byType("/getColumnDefs").param("tableName", "t002_fruit"));
		body(byType("/ping"));
		// Equal replies show the four metadata calls leave no extra connections open.
		assertEquals(before, body(byType("").param("sql", connections)).replaceAll("\"time\":\\d+", ""));
	}

	@Test
	public void noSqlIsRefused() throws Exception {
		try {
			// No sql parameter at all.
			mvc.perform(byType(""));
			// fail throws AssertionError, which the Exception catch does not take, so a missing
			// error still fails the test.
			fail("no error");
		} catch (Exception e) {
			// MockMvc wraps the handler's exception, so the check is on its cause.
			assertTrue(e.getCause() instanceof BusinessException);
			assertEquals("sql不能为空", e.getCause().getMessage());
		}
	}
}
