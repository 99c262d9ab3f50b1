/*
 * Drives the /framework/sqlparser endpoints through MockMvc against live databases reached with
 * system property settings and local defaults. mysql() and mpp() build the same six connection
 * parameters for the two dbType values, and each test chains requests on tables that its earlier
 * steps create. Replies are read as JSON with fields, data and recordNum, or as plain text for the
 * metadata calls, and failure() digs out the controller's own exception.
 */
package org.lorvalix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.lorvalix.framework.exception.BusinessException;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Jobs 4 to 8 on the machine's MariaDB (dbType mysql) and PostgreSQL (dbType mpp); settings from
 * system properties.
 */
public class SqlParserTest extends WebAppTestBase {

	private final ObjectMapper json = new ObjectMapper();

	/**
	 * The path is appended to the base, so "" executes the sql parameter and paths such as "/ping"
	 * reach the metadata calls.
	 */
	private MockHttpServletRequestBuilder mysql(String path) {
		return get("/framework/sqlparser" + path).param("dbType", "mysql")
				.param("dbIp", System.getProperty("mysql.host", "127.0.0.1"))
				.param("dbPort", System.getProperty("mysql.port", "3306"))
				.param("dbName", System.getProperty("mysql.db", "test"))
				.param("username", System.getProperty("mysql.user", "root"))
				.param("password", System.getProperty("mysql.password", ""));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void sqlAndMetadataOnMysql() throws Exception {
		// Dropping first lets reruns start from no table; the reply is not checked.
		body(mysql("").param("sql", "DROP TABLE IF EXISTS t001_fruit"));
		assertTrue(body(mysql("").param("sql", "CREATE TABLE t001_fruit (id INT PRIMARY KEY, name VARCHAR(20)) COMMENT='水果'"))
				.contains("\"recordNum\":0"));
		assertTrue(body(mysql("").param("sql", "INSERT INTO t001_fruit VALUES (1,'苹果'),(2,'pear')")).contains("\"recordNum\":2"));

		// The leading space and trailing semicolon must not stop the text being run as a query
		// with fields, data and recordNum.
		Map<String, Object> select = json.readValue(body(mysql("").param("sql", " select id, name from t001_fruit order by id;")), Map.class);
		assertEquals("[id, name]", select.get("fields").toString());
		assertEquals("[{id=1, name=苹果}, {id=2, name=pear}]", select.get("data").toString());
		// Jackson reads the small JSON number as an Integer, which equals the boxed 2.
		assertEquals(2, select.get("recordNum"));

		assertEquals("1", body(mysql("/isTableExist").param("tableName", "t001_fruit")));
		assertEquals("0", body(mysql("/isTableExist").param("tableName", "t001_none")));

		Map<String, String> expected = new HashMap<String, String>();
		expected.put("tableName", "t001_fruit");
		expected.put("tableRemarks", "水果");
		expected.put("dbName", "test");
		// contains uses map equality, so a table entry matches only with exactly these three keys
		// and values.
		Map<String, List<Map<String, String>>> tables = json.readValue(body(mysql("/getAllTableName")), Map.class);
		assertTrue(tables.get("data").contains(expected));

		List<Map<String, String>> columns = json.readValue(body(mysql("/getColumnDefs").param("tableName", "t001_fruit")), List.class);
		assertEquals(2, columns.size());
		for (Map<String, String> column : columns) {
			// Only the primary key column reports P; the other reports an empty string.
			assertEquals("id".equals(column.get("columnName")) ? "P" : "", column.get("isKey"));
		}
		assertEquals("success", body(mysql("/ping")));
	}

	@Test
	public void connectionsGoBackToOnePool() throws Exception {
		String connections = "SELECT COUNT(*) AS n FROM information_schema.PROCESSLIST";
		body(mysql("").param("sql", "CREATE TABLE IF NOT EXISTS t001_fruit (id INT PRIMARY KEY, name VARCHAR(20))"));
		Object before = json.readValue(body(mysql("").param("sql", connections)), Map.class).get("data");
		body(mysql("/isTableExist").param("tableName", "t001_fruit"));
		body(mysql("/getAllTableName"));
		body(mysql("/getColumnDefs").param("tableName", "t001_fruit"));
		body(mysql("/ping"));
		// Equal counts before and after the four metadata calls show those calls hold no extra
		// connections open.
		assertEquals(before, json.readValue(body(mysql("").param("sql", connections)), Map.class).get("data"));
	}

	private MockHttpServletRequestBuilder mpp(String path) {
		return get("/framework/sqlparser" + path).param("dbType", "mpp")
				.param("dbIp", System.getProperty("pg.host", "127.0.0.1"))
				.param("dbPort", System.getProperty("pg.port", "5432"))
				.param("dbName", System.getProperty("pg.db", "test"))
				.param("username", System.getProperty("pg.user", "postgres"))
				.param("password", System.getProperty("pg.password", ""));
	}

	@Test
	public void selectAndTablesOnPostgresAsMpp() throws Exception {
		String answer = body(mpp("").param("sql", "SELECT 'a' AS x UNION ALL SELECT 'b'"));
		assertTrue(answer.contains("\"data\":[{\"x\":\"a\"},{\"x\":\"b\"}]"));
		body(mpp("").param("sql", "CREATE TABLE IF NOT EXISTS t001_pear (id INT)"));
		// The contains check below depends on tableRemarks being written before tableName in the
		// JSON.
		body(mpp("").param("sql", "COMMENT ON TABLE t001_pear IS '梨'"));
		assertTrue(body(mpp("/getAllTableName")).contains("\"tableRemarks\":\"梨\",\"tableName\":\"t001_pear\""));
	}

	@Test
	public void checkedMistakes() throws Exception {
		assertEquals("sql不能为空", failure(mysql("")).getMessage());
		// A misspelt keyword reaches the database, and its error comes back as a
		// BusinessException.
		assertTrue(failure(mysql("").param("sql", "SELEC 1")) instanceof BusinessException);
		assertEquals("没有获取到数据库类型！", failure(get("/framework/sqlparser").param("sql", "SELECT 1")).getMessage());
	}

	private Throwable failure(MockHttpServletRequestBuilder request) throws Exception {
		try {
			mvc.perform(request);
		} catch (Exception e) {
			// MockMvc rethrows a handler's exception wrapped, so the cause is what the controller
			// threw; fail sits outside the try so its AssertionError is not caught.
			return e.getCause();
		}
		fail("no error");
		return null;
	}
}
