/*
 * Web endpoints under /framework/sqlparser that run caller-supplied SQL and read schema metadata
 * over a connection built from request parameters. Endpoints other than ping use
 * DataSourceUtil.getDbConnection when a url parameter is present and getConnection otherwise, and
 * close statements, result sets and connections in finally blocks. execute classifies the
 * statement and hands it to query, update or executeDDL, which strip a trailing semicolon, run it
 * on a plain Statement and turn a SQLException into a BusinessException. isTableExist,
 * getAllTableName and getColumnDefs read DatabaseMetaData; ping only opens and closes a
 * connection.
 */
package org.lorvalix.framework.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorvalix.framework.exception.BusinessException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/framework/sqlparser")
public class DataCRUDUtil {
	private static Log logger = LogFactory.getLog(DataCRUDUtil.class);

	@RequestMapping
	@ResponseBody
	public static Map execute(@RequestParam Map param) throws RuntimeException {
		// sql is removed so the remaining map carries only connection settings for DataSourceUtil;
		// a missing sql fails before any connection is opened.
		String sql = (String) param.remove("sql");
		if (sql == null) {
			throw new BusinessException("sql不能为空");
		}
		// 获取连接
		Connection con = null;
		if (param.get("url") != null) {
			con = DataSourceUtil.getDbConnection(param);
		}
		else {
			con = DataSourceUtil.getConnection(param);
		}
		if (con == null) {
			throw new BusinessException("获取连接失败");
		}

		Map retMap = new HashMap();

		Map result = new HashMap();
		int recordNum = 0;
		Date startTime = new Date();
		long spendTime = 0;
		try {
			sql = sql.trim();
			
            // Upper-casing makes the match case-insensitive. Only SELECT is tested as a prefix;
            // INSERT, DELETE and UPDATE are matched anywhere in the text, and everything else runs
            // as DDL.
            String SQL = sql.toUpperCase();
			if (SQL.startsWith("SELECT")) {
				// 查询
				result = query(con, sql);
				recordNum = ((List) result.get("records")).size();
			}
			else if (SQL.contains("INSERT") || SQL.contains("DELETE")
					|| SQL.contains("UPDATE") ) {
				// 执行更新
				recordNum = update(con, sql);
			}
			else {
				// 执行DDL
				boolean isSuccess = executeDDL(con, sql);
				// executeDDL returns false when the statement yields a result set, which is
				// treated as an error. The outer catch also catches this BusinessException and
				// rethrows one with the same message.
				if (!isSuccess) {
					recordNum = -1;
					throw new BusinessException("执行" + sql + "出错!");
				}
			}

			Date endTime = new Date();
			spendTime = endTime.getTime() - startTime.getTime();
		} catch (Exception e) {
			logger.error("执行静态SQL出错:" + sql);
			logger.error("错误信息：" + e);
			throw new BusinessException("执行" + sql + "出错!");
		} finally {
			// The connection is closed whichever branch ran or failed.
			close(con);
		}

		// Only query fills result, so for updates and DDL data and fields are null and recordNum
		// holds the update count or 0.
		retMap.put("data", result.get("records"));
		retMap.put("fields", result.get("fields"));
		retMap.put("time", spendTime);
		retMap.put("recordNum", recordNum);

		return retMap;
	}

	/**
	 * 查询
	 * 
	 * @param con
	 * @param sql
	 * @return
	 * @throws RuntimeException
	 */
	public static Map query(Connection con, String sql) throws RuntimeException {
		
		
		Statement stmt = null;
		ResultSet rs = null;
		List records = new ArrayList();
		LinkedHashSet<String> fields = new LinkedHashSet<String>();
		try {
			stmt = con.createStatement();
			if (logger.isDebugEnabled()) {
				logger.debug("开始执行静态sql:" + sql);
			}
			try {
				// Removes one trailing semicolon and any whitespace after it, e.g. "select 1;"
				// becomes "select 1 "; semicolons inside the text stay.
				sql = sql.replaceAll(";\\s*$", " ");
				rs = stmt.executeQuery(sql);
			} catch (SQLException e) {
				logger.error("查询出错:", e);
				throw new BusinessException("执行" + sql + "出错!");
			}

			// 获取字段名
			ResultSetMetaData meta = rs.getMetaData();
			// Columns are 1-based; the LinkedHashSet keeps select-list order but drops a repeated
			// label, so two columns both labelled ID give one key, read from the first ID column.
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				fields.add(meta.getColumnLabel(i));
			}
			
			while (rs.next()) {
				Map record = new LinkedHashMap();
				for (Iterator<String> it = fields.iterator(); it.hasNext();) {
					String field = it.next();
					// Every value is read as a string, with SQL NULL giving null, keyed by column
					// label.
					record.put(field, rs.getString(field));
				}
				records.add(record);
			}
		} catch (SQLException e) {
			logger.error("执行静态SQL查询出错:" + sql);
			logger.error("错误信息：" + e);
			throw new BusinessException("执行" + sql + "出错!");
		} finally {
			close(rs);
			close(stmt);
		}

		Map result = new HashMap();
		result.put("records", records);
		result.put("fields", fields);

		return result;
	}

	/**
	 * 更新(也包括插入和删除)
	 * 
	 * @param con
	 * @param sql
	 * @return 成功更新记录数
	 * @throws RuntimeException
	 */
	public static int update(Connection con, String sql)
			throws RuntimeException {
		Statement stmt = null;
		int result = -1;
		try {
			stmt = con.createStatement();
			if (logger.isDebugEnabled()) {
				logger.debug("开始执行一条静态更新 sql:" + sql);
			}
			try {
				sql = sql.replaceAll(";\\s*$", " ");
				// Returns the driver's affected-row count; the -1 start value is not returned
				// because every failure throws.
				result = stmt.executeUpdate(sql);
				if (logger.isDebugEnabled()) {
					logger.debug("更新" + result + "条记录。");
				}
			} catch (SQLException e) {
				logger.error("更新出错:" + e);
				throw new BusinessException("执行" + sql + "出错!");
			}
		} catch (SQLException e) {
			logger.error("执行静态SQL更新出错:" + sql);
			logger.error("错误信息：" + e);
			throw new BusinessException("执行" + sql + "出错!");
		} finally {
			close(stmt);
		}
		return result;
	}

	/**
	 * 执行DDL
	 * 
	 * @param con
	 * @param sql
	 * @return
	 * @throws RuntimeException
	 */
	public static boolean executeDDL(Connection con, String sql)
			throws RuntimeException {
		Statement stmt = null;
		boolean result = false;
		try {
			stmt = con.createStatement();

			if (logger.isDebugEnabled()) {
				logger.debug("开始执行DDL语句:" + sql);
			}
			try {
				sql = sql.replaceAll(";\\s*$", " ");
				// Statement.execute returns true when the first result is a result set, so result
				// is true for statements giving an update count or nothing, and false for ones
				// returning rows.
				result = !stmt.execute(sql);
				if (logger.isDebugEnabled()) {
					logger.debug("DDL语句执行完成 .");
				}
			} catch (SQLException e) {
				logger.error("执行DDL语句出错:" + e);
				throw new BusinessException("执行" + sql + "出错!");
			}
		} catch (SQLException e) {
			logger.error("执行静态DDL语句出错:" + sql);
			logger.error("错误信息：" + e);
			throw new BusinessException("执行" + sql + "出错!");
		} finally {
			close(stmt);
		}
		return result;
	}

	protected static void close(ResultSet set) {
		if (set != null) {
			try {
				set.close();
			} catch (SQLException e) {
			}
		}
	}

	protected static void close(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Unlike the ResultSet and Statement overloads, which swallow close errors, a failure closing
	 * the connection is rethrown unchecked.
	 */
	protected static void close(Connection con) {
		try {
			if (con != null) {
				con.close();
			}
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 
	 * @Description: 判断表是否存在
	 * @param param
	 * @return int
	 * @throws RuntimeException
	 */
	@RequestMapping(value = "/isTableExist")
	@ResponseBody
	public static int isTableExist(@RequestParam Map param)
			throws RuntimeException {
		// 参数判断------------------------------
		String tableName = (String) param.remove("tableName");

		int num = 0;// 初始值
		Connection con = null;
		ResultSet rs = null;
		try {
			if (param.get("url") != null) {
				con = DataSourceUtil.getDbConnection(param);
			}
			else {
				con = DataSourceUtil.getConnection(param);
			}

			DatabaseMetaData dbmd = con.getMetaData();

			// tableName is a JDBC name pattern searched across all catalogs and schemas, so any
			// matching row sets num to 1; '_' and '%' in the name act as wildcards.
			rs = dbmd.getTables(null, null, tableName, null);
			while (rs.next()) {
				if (rs.getString("TABLE_NAME") != "") {

					num = 1; // 表存在
				}
			}
		} catch (Exception e) {
			throw new BusinessException("数据库连接失败：" + e);
		} finally {
			close(rs);
			close(con);
		}
		return num;
	}
	
	/**
	 * 
	 * @Description: 获取所有表名
	 * @param param
	 * @return Map<String, Object>
	 * @throws RuntimeException
	 */
	@SuppressWarnings("rawtypes")
	@RequestMapping(value = "/getAllTableName")
	@ResponseBody
	public static Map<String, Object> getAllTableName(@RequestParam Map param)
			throws RuntimeException {
		String tableName = "";
		List<Map<String, String>> tables = new ArrayList<Map<String, String>>();
		Connection con = null;
		ResultSet rs = null;
		try {
			if (param.get("url") != null) {
				con = DataSourceUtil.getDbConnection(param);
			}
			else {
				con = DataSourceUtil.getConnection(param);
			}
			DatabaseMetaData dbmd = con.getMetaData();

			// Only the TABLE type is requested, so views and system tables are left out.
			String[] types = { "TABLE" }; 
			rs = dbmd.getTables(null, null, null, types);
			while (rs.next()) {
				
				Map<String, String> map = new HashMap<String, String>();
				tableName = (String)rs.getObject("TABLE_NAME");
				map.put("tableName", tableName);
				tables.add(map);
			}
		} catch (Exception e) {
			throw new BusinessException("数据库连接失败：" + e);
		} finally {
			close(rs);
			close(con);
		}
		Map<String, Object> results = new HashMap<String, Object>();
		// The response has the shape {data: [{tableName: ...}, ...]} in the order the driver
		// returns tables.
		results.put("data", tables);
		return results;
	}

	/**
	 * 
	 * @Description: 获取表的字段信息
	 * @param param
	 * @return List<Map<String,String>>
	 * @throws RuntimeException
	 */
	@RequestMapping(value = "/getColumnDefs")
	@ResponseBody
	public static List<Map<String, String>> getColumnDefs(@RequestParam Map param)
			throws RuntimeException {
		// 参数判断------------------------------
		String tableName = (String) param.remove("tableName");

		List cols = new ArrayList();
		// 连接
		Connection con = null;
		ResultSet priKeys = null;
		ResultSet rs = null;
		try {
			if (param.get("url") != null) {
				con = DataSourceUtil.getDbConnection(param);
			}
			else {
				con = DataSourceUtil.getConnection(param);
			}
			DatabaseMetaData dbmd = con.getMetaData();
			// 获取主键信息
			priKeys = dbmd.getPrimaryKeys(null, null, tableName);
			Set<String> keys = new HashSet<String>();
			
			while (priKeys.next()) {
				String columnName = priKeys.getString("COLUMN_NAME");
				keys.add(columnName);
			}
			
			  // 获取列信息  
            rs = dbmd.getColumns(con.getCatalog(), "%", tableName, "%");
            
        // 获取列集合  
          Set<String> columns = new HashSet<String>();
          while (rs.next()) { 
              String columnName = rs.getString("COLUMN_NAME");  
                  // 如果列集合包含同名字段，不再重复添加  
                  if (columns.contains(columnName)) {  
                      continue;  
                  }  
                  columns.add(columnName);  
                  String columnType = rs.getString("TYPE_NAME");  
                  int datasize = rs.getInt("COLUMN_SIZE");  
                  int nullable = rs.getInt("NULLABLE");  
                  
                  String isKey = "";
                  
                	  for (Iterator<String> itor=keys.iterator(); itor.hasNext();) {
                	  	if (columnName.toUpperCase().equals(itor.next().toString().toUpperCase())) {
                	  		isKey = "P";
                	  	}
                }
                
                Map<String, String> map = new HashMap<String, String>();
                map.put("columnName", columnName);
				map.put("columnType", columnType);
				map.put("datasize", String.valueOf(datasize));
				// NULLABLE is the JDBC code as text: 0 no nulls, 1 nullable, 2 unknown. isKey is P
				// for key columns and empty otherwise.
				map.put("isNull", String.valueOf(nullable));
				map.put("isKey", isKey);
				cols.add(map);
			}
		}
		catch (Exception e) {
			throw new BusinessException("数据库连接失败：" + e);
		} finally {
			close(priKeys);
			close(rs);
			close(con);
		}
		return cols;
	}

	
	/**
	 * 
	 * @Description: 连接数据源
	 * @param param
	 * @return String
	 * @throws RuntimeException
	 */
	@SuppressWarnings("rawtypes")
	@RequestMapping(value = "/ping")
	@ResponseBody
	public static String ping(@RequestParam Map param)
			throws RuntimeException {
		// 连接
		try {
			// Always goes through getConnection, so dbType, dbIp, dbPort and dbName are needed
			// even if a url is sent; the connection is closed at once.
			close(DataSourceUtil.getConnection(param));
		} catch (Exception e) {
			throw new BusinessException("数据库连接失败：" + e);
		}
		return "success";
	}
}
