/*
 * Opens JDBC connections from a map of settings that the caller passes in, and keeps one
 * connection pool or JNDI data source per distinct target in a static map that all threads share.
 * getConnection either takes a full url or builds one in getUrl from the type, host, port and name
 * entries. It picks a driver class with getDriverName, then either connects straight through
 * DriverManager or asks createDataSource for a DBCP pool or JNDI lookup. The caller's map is
 * changed along the way: entries are removed and others are added.
 */
package org.lorvalix.framework.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorvalix.framework.i18n.MessageSourceExt;
import org.springframework.jndi.JndiTemplate;

public class DataSourceUtil {

	private  static Log logger = LogFactory.getLog(DataSourceUtil.class);
	
	/**
	 * Pools keyed by jndiName, url, username and password joined with "|", so changing any of
	 * these gives a separate pool.
	 */
	private static final Map<String, DataSource> datasources = new ConcurrentHashMap<String, DataSource>();
	
	public static final String CONTAINER_PREFIX = "java:comp/env/";
	
	public static Connection getConnection(Map<String, String> datasourceInfo) throws RuntimeException {
		String url = datasourceInfo.remove("url");
		String dbType = url;
		if(url == null || "".equals(url)){
			dbType = datasourceInfo.get("dbType");
			url = getUrl(datasourceInfo);
		}
		if(dbType != null && !"".equals(dbType)){
			String driverClassName = getDriverName(dbType.toLowerCase());
			try {
				Connection con = null;
				// Only mpp opens a plain DriverManager connection. Every other type takes one
				// connection from the pool kept for its jndiName, url, username and password.
				if(dbType.toLowerCase().contains("mpp")){
					Class.forName(driverClassName);
					con = DriverManager.getConnection(url, datasourceInfo.get("username"), datasourceInfo.get("password"));
				} else {
					datasourceInfo.put("url", url);
					datasourceInfo.put("driverClassName", driverClassName);
					// The password is part of the key, so a changed password makes a new pool and
					// leaves the old pool in the map.
					String key = datasourceInfo.get("jndiName") + "|" + url + "|" + datasourceInfo.get("username") + "|" + datasourceInfo.get("password");
					if (!datasources.containsKey(key)) {
						// Two threads can both build a data source here; putIfAbsent keeps the
						// first, and both then read the stored one.
						datasources.putIfAbsent(key, createDataSource(datasourceInfo));
					}
					con = datasources.get(key).getConnection();
				}
				return con;
			} catch (Exception ex) {
				logger.error(MessageSourceExt.getLocaleMessage("framework.util.022","创建连接失败：",new Object[]{" "})+ex);
				throw new RuntimeException(ex);
			}
		} 
		logger.error(MessageSourceExt.getLocaleMessage("framework.util.020","创建连接失败：没有获取到数据库类型！"));
		throw new RuntimeException(MessageSourceExt.getLocaleMessage("framework.util.021","没有获取到数据库类型！"));
	}

	private static String getUrl(Map<String, String> datasourceInfo) {
		String url = "";
		// These entries are removed from the map, so they never reach createDataSource or the pool
		// key.
		String dbType = datasourceInfo.remove("dbType");
		String dbIp = datasourceInfo.remove("dbIp");
		String dbPort = datasourceInfo.remove("dbPort");
		String dbName = datasourceInfo.remove("dbName");
		if(dbType != null && !"".equals(dbType)){
			dbType = dbType.toLowerCase();
			if(dbType.contains("db2")){
				url = "jdbc:db2://" + dbIp + ":" + dbPort + "/" +dbName;
			} else if(dbType.contains("mysql")){
				url = "jdbc:mysql://" + dbIp + ":" + dbPort + "/" + dbName
						+ "?useUnicode=true&characterEncoding=utf-8&useOldAliasMetadataBehavior=true";
			} else if(dbType.contains("oracle")){
				url = "jdbc:oracle:thin:@//" + dbIp + ":" + dbPort + "/" +dbName;
			} else if(dbType.contains("server")){
				url = "jdbc:sqlserver://" + dbIp + ":" + dbPort + ";DatabaseName=" + dbName;
			} else if(dbType.contains("kdb")){
				url = "jdbc:inspur:thin:@" + dbIp + ":"+ dbPort + ":" + dbName;
			} else if(dbType.contains("mpp")){
				url = "jdbc:postgresql://" + dbIp + ":" + dbPort + "/" +dbName;
			}
		} else {
			logger.error(MessageSourceExt.getLocaleMessage("framework.util.020","创建连接失败：没有获取到数据库类型！"));
			throw new RuntimeException(MessageSourceExt.getLocaleMessage("framework.util.021","没有获取到数据库类型！"));
		}
		return url;
	}

	private static String getDriverName(String dbType) {
		String driverClassName = "";
		if(dbType.contains("db2")){
			driverClassName = "com.ibm.db2.jcc.DB2Driver";
		} else if(dbType.contains("mysql")){
			driverClassName = "org.gjt.mm.mysql.Driver";
		} else if(dbType.contains("oracle")){
			driverClassName = "oracle.jdbc.driver.OracleDriver";
		} else if(dbType.contains("server")){
			driverClassName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
		} else if(dbType.contains("kdb")){
			driverClassName = "com.inspur.jdbc.KdDriver";
		} else if(dbType.contains("mpp") || dbType.contains("postgres")){
			driverClassName = "org.postgresql.Driver";
		}
		return driverClassName;
	}
	
	protected static DataSource createDataSource(Map<String, String> map) {

		// A jndiName makes the lookup take priority, so the url, credentials and pool settings in
		// the map are ignored.
		if (map.get("jndiName") != null) {
			String jndiName = map.get("jndiName");
			String inContainer = map.get("inContainer");
			// The prefix is added only for names without a scheme, e.g. "jdbc/app" becomes
			// "java:comp/env/jdbc/app". Only the local java: namespace is looked up.
			if("true".equals(inContainer) && !jndiName.startsWith(CONTAINER_PREFIX) && jndiName.indexOf(':') == -1)
				jndiName = CONTAINER_PREFIX + jndiName;
			try {
				// Any other scheme such as "ldap:" is turned into a NamingException, which is
				// logged and rethrown as a RuntimeException.
				if (jndiName.indexOf(':') != -1 && !jndiName.startsWith("java:"))
					throw new NamingException(jndiName);
				return (DataSource) new JndiTemplate().lookup(jndiName);
			} catch (NamingException e) {
				logger.error(MessageSourceExt.getLocaleMessage("framework.util.023","使用jndi获取数据源失败：",new Object[]{" "})+e);
				throw new RuntimeException(e);
			}
		}

		// dbcp connection pool
		BasicDataSource bds = new BasicDataSource();
		String driverClassName = map.get("driverClassName");
		bds.setDriverClassName(driverClassName);
		bds.setUrl(map.get("url"));
		bds.setUsername(map.get("username"));
		bds.setPassword(map.get("password"));

		String maxActive = map.get("maxActive");
		int max = 0;
		if (maxActive != null && !(maxActive.trim().equals(""))) {
			// A value that is not a number throws NumberFormatException; getConnection wraps it in
			// a RuntimeException.
			max = Integer.parseInt(maxActive.trim());
			bds.setMaxActive(max);
		} else {
			max = 5; // maxActive默认5
			bds.setMaxActive(max); // maxActive默认5
		}

		String maxIdle = map.get("maxIdle");
		if (maxIdle != null && !(maxIdle.trim().equals(""))) {
			int idle = Integer.parseInt(maxIdle.trim());
			bds.setMaxIdle(idle);
		} else {
			// Without maxIdle, half of maxActive is used, rounded down: the default 5 gives 2, and
			// a maxActive of 12 gives 6.
			bds.setMaxIdle(max / 2);
		}
		// -1 makes a caller block until a connection is free, with no timeout.
		bds.setMaxWait(-1);

		String sql = map.get("sql");
		// Only db2, oracle, sqlserver and sybase drivers get a default query. MySQL, postgres and
		// kdb pools get no validation query unless "sql" is given.
		if (sql == null) { // 没有指定相应的sql查询，那么按照driverClassName来判断
			if (driverClassName.indexOf("db2") >= 0) {// db2
				sql = " SELECT COUNT(*) FROM SYSIBM.SYSTABLES";
			} else if (driverClassName.indexOf("oracle") >= 0) {// oracle
				sql = "select 1 from dual";
			} else if (driverClassName.indexOf("sqlserver") >= 0
					|| driverClassName.indexOf("sybase") >= 0) {// sqlserver和sybase
				sql = "SELECT 1";
			}
		}
		if (sql != null)
			bds.setValidationQuery(sql);

		return bds;
	}

}
