/*
 * Sets up MyBatis by hand on an unpooled MySQL data source, lets the tk.mybatis MapperHelper fill
 * in GetTotalCountMapper's SQL, and counts rows of t002_goods through a mapper for Goods. The
 * table is rebuilt with three rows each run, and each count passes a map whose entries narrow the
 * WHERE clause.
 */
package org.lorvalix.framework.mybatis;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.Test;
import org.lorvalix.framework.mybatis.mapper.api.GetTotalCountMapper;

import tk.mybatis.mapper.mapperhelper.MapperHelper;

public class GetTotalCountMapperTest {

	@Table(name = "t002_goods")
	public static class Goods {
		@Id
		private Integer id;
		private String name;
		/**
		 * Expected to match the owner_id column through camel-case to underscore naming.
		 */
		private Integer ownerId;
	}

	public interface GoodsMapper extends GetTotalCountMapper<Goods> {
	}

	@Test
	public void countsAllRowsOrThoseMatchingTheMap() throws Exception {
		UnpooledDataSource dataSource = new UnpooledDataSource("com.mysql.jdbc.Driver",
				"jdbc:mysql://" + System.getProperty("mysql.host", "127.0.0.1") + ":" + System.getProperty("mysql.port", "3306")
						+ "/" + System.getProperty("mysql.db", "test"),
				System.getProperty("mysql.user", "root"), System.getProperty("mysql.password", ""));
		Connection con = dataSource.getConnection();
		con.createStatement().execute("DROP TABLE IF EXISTS t002_goods");
		con.createStatement().execute("CREATE TABLE t002_goods (id INT PRIMARY KEY, name VARCHAR(20), owner_id INT)");
		PreparedStatement insert = con.prepareStatement("INSERT INTO t002_goods VALUES (?, ?, ?)");
		// Owner 7 has rows 1 and 2; the name pear is on rows 2 and 3.
		Object[][] rows = { { 1, "apple", 7 }, { 2, "pear", 7 }, { 3, "pear", 8 } };
		for (Object[] row : rows) {
			for (int i = 0; i < row.length; i++) {
				insert.setObject(i + 1, row[i]);
			}
			insert.executeUpdate();
		}
		// The connection is in auto-commit, so the rows are visible to the session's own
		// connection.
		con.close();

		Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(), dataSource));
		configuration.addMapper(GoodsMapper.class);
		MapperHelper mapperHelper = new MapperHelper();
		mapperHelper.registerMapper(GetTotalCountMapper.class);
		// Runs after addMapper, since it fills in the statements already in the configuration.
		mapperHelper.processConfiguration(configuration);
		SqlSession session = new SqlSessionFactoryBuilder().build(configuration).openSession();
		GoodsMapper mapper = session.getMapper(GoodsMapper.class);

		Map<String, Object> where = new HashMap<String, Object>();
		// An empty map adds no conditions, so all 3 rows count.
		assertEquals(3, mapper.getTotalCount(where));
		where.put("ownerId", 7);
		assertEquals(2, mapper.getTotalCount(where));
		where.put("name", "pear");
		// ownerId 7 and name pear together leave only row 2.
		assertEquals(1, mapper.getTotalCount(where));
		session.close();
	}
}
