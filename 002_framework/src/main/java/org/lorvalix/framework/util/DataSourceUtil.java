/*
 * Opens JDBC connections from a parameter map, caching the data sources behind them in a static
 * map. getConnection builds a driver class and URL from dbType, dbIp, dbPort and dbName;
 * getDbConnection takes a ready url and infers the driver from it. Both write url and
 * driverClassName back into the map, look up the cache by jndiName, url, username and password,
 * and build a missing entry with createDataSource, which gives a JNDI data source when jndiName is
 * set and a DBCP pool otherwise.
 */
package org.lorvalix.framework.util;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jndi.JndiTemplate;

/**
 * 数据源工具类：根据连接信息创建数据库连接
 */
public class DataSourceUtil {
	private static Log logger = LogFactory.getLog(DataSourceUtil.class);

	// 按jndiName、url、用户名及密码缓存的数据源
	private static final Map<String, DataSource> DB_CONNECTION = new ConcurrentHashMap<String, DataSource>();

	// 用于标示是否为在容器中,如Jboss,Tomat中
	public static final String CONTAINER_PREFIX = "java:comp/env/";

	/**
	 * 获取连接 <br/>
	 * 
	 * @param datasourceInfo
	 * @return
	 * @throws RuntimeException
	 */
	public static Connection getConnection(Map datasourceInfo)
			throws RuntimeException {
		// 数据库类型
		String dbType = (String) datasourceInfo.remove("dbType");
		// 数据库地址
		String dbIp = (String) datasourceInfo.remove("dbIp");
		// 数据库端口号
		String dbPort = (String) datasourceInfo.remove("dbPort");
		// 数据库名称
		String dbName = (String) datasourceInfo.remove("dbName");
		String driverClassName = "";
		String url = "";

		// The first matching substring wins, tested in this order; an unknown dbType leaves driver
		// and URL empty. dbType must be present, since a null fails here before the try block and
		// is not wrapped.
		if (dbType.contains("db2")) {
			driverClassName = "com.ibm.db2.jcc.DB2Driver";
			url = "jdbc:db2://" + dbIp + ":" + dbPort + "/" + dbName;
		} else if (dbType.contains("mysql")) {
			driverClassName = "org.gjt.mm.mysql.Driver";
			url = "jdbc:mysql://" + dbIp + ":" + dbPort + "/" + dbName
					+ "?useUnicode=true&characterEncoding=utf-8&useOldAliasMetadataBehavior=true";
		} else if (dbType.contains("oracle")) {
			// 使用serviceName连接
			driverClassName = "oracle.jdbc.driver.OracleDriver";
			url = "jdbc:oracle:thin:@//" + dbIp + ":" + dbPort + "/" + dbName;
		}  else if (dbType.contains("server")) {
			driverClassName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
			url = "jdbc:sqlserver://" + dbIp + ":" + dbPort + ";DatabaseName=" + dbName;
		}  else if (dbType.contains("kdb")) {
			driverClassName = "com.inspur.jdbc.KdDriver";
			url = "jdbc:inspur:thin:@" + dbIp + ":" + dbPort + ":" + dbName;
		}

		// Absent values appear as the text null, e.g. no jndiName gives null|jdbc:...|user|pass.
		// Settings not in the key, such as maxActive, cannot change a data source once it is
		// cached.
		String key = datasourceInfo.get("jndiName") + "|" + url + "|" + datasourceInfo.get("username") + "|" + datasourceInfo.get("password");

		datasourceInfo.put("url", url);
		datasourceInfo.put("driverClassName", driverClassName);
		try {
			if (!DB_CONNECTION.containsKey(key)) {
				// Concurrent first calls may each build a data source; putIfAbsent keeps the first
				// stored, and get returns that one to all callers.
				DB_CONNECTION.putIfAbsent(key, createDataSource(datasourceInfo));
			}
			return DB_CONNECTION.get(key).getConnection();
		} catch (Exception ex) {
			logger.error("创建连接失败：" + ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 
	 * @Description: 根据url获取连接
	 * @param datasourceInfo
	 * @return Connection
	 * @throws RuntimeException
	 */
	public static Connection getDbConnection(Map datasourceInfo)
			throws RuntimeException {
		// url is removed and put back unchanged; it must be present, and a substring of it picks
		// the driver as in getConnection, with "server" matching sqlserver URLs.
		String url = (String) datasourceInfo.remove("url");

		String driverClassName = "";

		if (url.contains("db2")) {
			driverClassName = "com.ibm.db2.jcc.DB2Driver";
		} else if (url.contains("mysql")) {
			driverClassName = "org.gjt.mm.mysql.Driver";
		} else if (url.contains("oracle")) {
			driverClassName = "oracle.jdbc.driver.OracleDriver";
		}  else if (url.contains("server")) {
			driverClassName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
		}  else if (url.contains("kdb")) {
			driverClassName = "com.inspur.jdbc.KdDriver";
		}

		String key = datasourceInfo.get("jndiName") + "|" + url + "|" + datasourceInfo.get("username") + "|" + datasourceInfo.get("password");

		datasourceInfo.put("url", url);
		datasourceInfo.put("driverClassName", driverClassName);
		try {
			if (!DB_CONNECTION.containsKey(key)) {
				DB_CONNECTION.putIfAbsent(key, createDataSource(datasourceInfo));
			}
			return DB_CONNECTION.get(key).getConnection();
		} catch (Exception ex) {
			logger.error("创建连接失败：" + ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 创建数据源 <br/>
	 * 
	 * @param map
	 *            Map
	 * @return DataSource
	 */
	protected static DataSource createDataSource(Map map) {
		if (map.get("jndiName") != null) {
			String jndiName = (String) map.get("jndiName");
			String inContainer = (String) map.get("inContainer");
			if ("true".equals(inContainer)
					&& !jndiName.startsWith(CONTAINER_PREFIX)
					&& jndiName.indexOf(':') == -1) {
				// In a container a bare name is prefixed, e.g. jdbc/app becomes
				// java:comp/env/jdbc/app; names containing a colon are left as they are.
				jndiName = CONTAINER_PREFIX + jndiName;
			}
			try {
				// 只查找本地java:命名空间
				if (jndiName.indexOf(':') != -1 && !jndiName.startsWith("java:")) {
					// Only names in the java: namespace are looked up; any other prefixed name is
					// rejected as a NamingException.
					throw new NamingException(jndiName);
				}
				return (DataSource) new JndiTemplate().lookup(jndiName);
			} catch (NamingException e) {
				logger.error("使用jndi获取数据源失败：" + e);
				throw new RuntimeException(e);
			}
		}

		BasicDataSource bds = new BasicDataSource();
		String driverClassName = (String) map.get("driverClassName");
		bds.setDriverClassName(driverClassName);
		bds.setUrl((String) map.get("url"));
		bds.setUsername((String) map.get("username"));
		bds.setPassword((String) map.get("password"));
		String maxActive = (String) map.get("maxActive");
		int max = 0;
		// 设置连接池最大数量
		if (maxActive != null && !maxActive.trim().equals("")) {
			max = Integer.parseInt(maxActive.trim());
			bds.setMaxActive(max);
		} else {
			// Default pool size when maxActive is absent or blank; a non-numeric value throws
			// NumberFormatException, which the callers wrap.
			max = 5;
			bds.setMaxActive(max);
		}
		String maxIdle = (String) map.get("maxIdle");
		// 设置表示在连接池中最多有多少空闲的连接
		if (maxIdle != null && !maxIdle.trim().equals("")) {
			int idle = Integer.parseInt(maxIdle.trim());
			bds.setMaxIdle(idle);
		} else {
			// Half of maxActive by integer division: 5 gives 2, 9 gives 4.
			bds.setMaxIdle(max / 2);
		}
		// 设置在抛出异常之前连接池等待连接返回的最大毫秒数
		bds.setMaxWait(-1L);

		String sql = (String) map.get("sql");
		// (不同数据库的写法)
		if (sql == null) {
			// A caller-given sql becomes the validation query; otherwise one is chosen by driver
			// name, and mysql or unknown drivers get none.
			if (driverClassName.indexOf("db2") >= 0) {
				sql = " SELECT COUNT(*) FROM SYSIBM.SYSTABLES";
			} else if (driverClassName.indexOf("oracle") >= 0) {
				sql = "select 1 from dual";
			} else if (driverClassName.indexOf("sqlserver") >= 0
					|| driverClassName.indexOf("sybase") >= 0) {
				sql = "SELECT 1";

			}
		}
		if (sql != null) {
			bds.setValidationQuery(sql);
		}

		return bds;
	}
}
