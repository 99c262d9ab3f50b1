/*
 * Exposes a Spring controller whose static handlers run SQL text or read JDBC metadata over a
 * connection that DataSourceUtil.getConnection builds from the request parameters left after the
 * handler removes its own keys. execute trims the statement, picks query, update or executeDDL by
 * its leading keyword, times the call and packs records, column labels, elapsed milliseconds and a
 * count into one map. The metadata handlers list tables, test for one table, describe columns, or
 * just open and close a connection. Each handler opens its own connection and closes it before
 * returning, and most failures reach the client as BusinessException carrying a localized message.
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
import org.lorvalix.framework.i18n.MessageSourceExt;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * sql解析实现
 *
 */
@Controller
@RequestMapping("/framework/sqlparser")
public class DataCRUDUtil {
	/**
	 * Shared by every static method; all log text goes through MessageSourceExt so it follows the
	 * locale.
	 */
	private static Log logger = LogFactory.getLog(DataCRUDUtil.class);

	/**
	 * 执行标准SQL
	 * 
	 * @param param
	 *            请求参数，sql 为SQL语句，其余用于获取数据库连接
	 */
	@RequestMapping
	@ResponseBody
	public static Map<String, Object> execute(@RequestParam Map<String,String> param) throws RuntimeException {
		// remove rather than get, so only the connection parameters are left in the map passed to
		// getConnection.
		String sql = param.remove("sql");
		if(sql == null){
			throw new BusinessException(MessageSourceExt.getLocaleMessage("framework.util.001","sql不能为空"));
		}
		Connection con=DataSourceUtil.getConnection(param);
		
		if (con == null) {
			throw new BusinessException(MessageSourceExt.getLocaleMessage("framework.util.002","获取连接失败"));
		}
		Map<String,Object> retMap = new HashMap<String,Object>();
		// Stays empty for non-SELECT statements, so data and fields in the response are null for
		// them.
		Map<String,Object> result= new HashMap<String,Object>();
		int recordNum = 0;
		Date startTime = new Date();
		long spendTime = 0;
		try {
			sql=sql.trim();
			// The upper-case copy is only for keyword matching; the original text is what runs, so
			// the case of string literals is kept. Trimming first lets "  select ..." match
			// SELECT.
			String SQL=sql.toUpperCase();
			if (SQL.startsWith("SELECT")) {
				result=query(con, sql);
				// The count is the number of rows collected, e.g. 3 for a query returning three
				// rows.
				recordNum = ((List<?>) result.get("records")).size();	//查询返回的记录数
			} else if (SQL.startsWith("INSERT")
					|| SQL.startsWith("DELETE")
					|| SQL.startsWith("UPDATE")) {
				// For DML the count is the affected-row total returned by executeUpdate.
				recordNum = update(con, sql);
			} else {
				boolean isSuccess = executeDDL(con, sql);	//isSuccess：语句未返回结果集时为 true；返回结果集时为 false，此时 recordNum=-1 并报错
				if (!isSuccess) {
					recordNum = -1;
					throw new BusinessException(MessageSourceExt.getLocaleMessage("framework.util.003","执行", new Object[] { " " }) + sql
							+ MessageSourceExt.getLocaleMessage("framework.util.004","出错!", new Object[] { " " }));
				}
			}
			Date endTime = new Date();
			// Timing starts after the connection is obtained, so it covers execution and result
			// building only, and is set only on success.
			spendTime = endTime.getTime() - startTime.getTime();
		} catch (Exception e) {
			// Also catches the BusinessExceptions thrown by the helpers, logs them and rethrows
			// one message built from the SQL text.
			logger.error(MessageSourceExt.getLocaleMessage("framework.util.005","执行静态SQL出错:", new Object[] { " " }) + sql);
			logger.error(MessageSourceExt.getLocaleMessage("framework.util.006","错误信息：", new Object[] { " " }) + e);
			throw new BusinessException(MessageSourceExt.getLocaleMessage("framework.util.003","执行",new Object[] { " " }) + sql + MessageSourceExt.getLocaleMessage("framework.util.004","出错!"));
		} finally{
			// The helpers close their own statements and result sets; the connection is released
			// only here, after all of them.
			close(con);
		}
		// For a SELECT of columns ID and NAME returning 2 rows: data is a list of 2 maps, fields
		// is [ID, NAME], recordNum is 2.
		retMap.put("data", result.get("records"));
		retMap.put("fields", result.get("fields"));
		retMap.put("time", spendTime);
		retMap.put("recordNum", recordNum);
		return retMap;
	}

	/**
	 * Runs a SELECT on the caller's connection and returns records (one ordered map per row) and
	 * fields (column labels in result order); it closes its statement and result set but leaves
	 * the connection open.
	 */
	public static Map<String,Object> query(Connection con,String sql) throws RuntimeException {
		Statement stmt = null;
		ResultSet rs = null;
		List<Object> records = new ArrayList<Object>();
		// LinkedHashSet keeps column order and drops repeated labels, so two columns both labeled
		// ID yield one field, read back by label.
		Set<String> fields = new LinkedHashSet<String>();
		try {
			stmt = con.createStatement();
			if (logger.isDebugEnabled()) {
				logger.debug(MessageSourceExt.getLocaleMessage("framework.util.007","开始执行静态sql:", new Object[] { " " })+ sql);
			}
			try {
				// Removes a final semicolon and trailing whitespace, replacing them with one
				// space: "SELECT 1 ;\n" becomes "SELECT 1  ". Only the last semicolon is affected.
				sql = sql.replaceAll(";\\s*$", " ");
				rs = stmt.executeQuery(sql);			
			} catch (SQLException e) {
				// BusinessException is not an SQLException, so the outer catch does not wrap it a
				// second time.
				logger.error(MessageSourceExt.getLocaleMessage("framework.util.008","查询出错:"), e);
				throw new BusinessException(MessageSourceExt.getLocaleMessage("framework.util.003","执行",new Object[] { " " }) + sql
						+ MessageSourceExt.getLocaleMessage("framework.util.004","出错!", new Object[] { " " }));
			}
            ResultSetMetaData meta = rs.getMetaData();
			for(int i = 1; i <= meta.getColumnCount(); i++){
				fields.add(meta.getColumnLabel(i));
			}
			while (rs.next()) {
				Map<String,Object> record = new LinkedHashMap<String,Object>();
				Iterator<String> it = fields.iterator();
				while(it.hasNext()){
					String field = it.next();
					// Values are read as strings by label, so numbers and dates reach the response
					// as text and SQL NULL as null.
					record.put(field, rs.getString(field));
				}
				records.add(record);
			}
			
		} catch (SQLException e) {
			logger.error(MessageSourceExt.getLocaleMessage("framework.util.008","执行静态SQL查询出错:", new Object[] { " " }) + sql);
			logger.error(MessageSourceExt.getLocaleMessage("framework.util.006","错误信息：", new Object[] { " " }) + e);
			throw new BusinessException(MessageSourceExt.getLocaleMessage("framework.util.003","执行",new Object[] { " " }) + sql + MessageSourceExt.getLocaleMessage("framework.util.004","出错!", new Object[] { " " }));
		} finally {
			close(rs);
			close(stmt);
		}
		Map<String,Object> result=new HashMap<String, Object>();
		result.put("records", records);
		result.put("fields", fields);
		return result;
	}

	/**
	 * Runs INSERT, UPDATE or DELETE and returns the affected row count; only the statement is
	 * closed, the connection stays with the caller.
	 */
	public static int update(Connection con,String sql) throws RuntimeException {
		Statement stmt = null;
		int result = -1;
		try {

			stmt = con.createStatement();
			if (logger.isDebugEnabled()) {
				logger.debug(MessageSourceExt.getLocaleMessage("framework.util.010","开始执行一条静态更新 sql:", new Object[] { " " }) + sql);
			}
			try {
				sql = sql.replaceAll(";\\s*$", " ");
				result = stmt.executeUpdate(sql);
				if (logger.isDebugEnabled()) {
					logger.debug(MessageSourceExt.getLocaleMessage("framework.util.011","更新", new Object[] { " " }) + result + MessageSourceExt.getLocaleMessage("framework.util.012","条记录。", new Object[] { " " }));
				}
			} catch (SQLException e) {
				logger.error(MessageSourceExt.getLocaleMessage("framework.util.013","更新出错:", new Object[] { " " }) + e);
				throw new BusinessException(MessageSourceExt.getLocaleMessage("framework.util.003","执行",new Object[] { " " }) + sql
						+ MessageSourceExt.getLocaleMessage("framework.util.004","出错!", new Object[] { " " }));
			}
		} catch (SQLException e) {
			logger.error(MessageSourceExt.getLocaleMessage("framework.util.014","执行静态SQL更新出错:", new Object[] { " " }) + sql);
			logger.error(MessageSourceExt.getLocaleMessage("framework.util.006","错误信息：", new Object[] { " " }) + e);
			throw new BusinessException(MessageSourceExt.getLocaleMessage("framework.util.003","执行",new Object[] { " " }) + sql + MessageSourceExt.getLocaleMessage("framework.util.004","出错!", new Object[] { " " }));
		} finally {
			close(stmt);
		}
		return result;
	}

	/**
	 * Runs any other statement through Statement.execute; the boolean tells the caller whether a
	 * result set came back.
	 */
	public static boolean executeDDL(Connection con,String sql) throws RuntimeException {
		Statement stmt = null;
		boolean result = false;
		try {

			stmt = con.createStatement();
			if (logger.isDebugEnabled()) {
				logger.debug(MessageSourceExt.getLocaleMessage("framework.util.015","开始执行DDL语句:", new Object[] { " " }) + sql);
			}
			try {
				sql = sql.replaceAll(";\\s*$", " ");
				// execute returns true when the first result is a result set, so the negation
				// gives true for DDL or an update count and false for a query-like statement,
				// which execute treats as an error.
				result = !stmt.execute(sql);
				if (logger.isDebugEnabled()) {
					logger.debug(MessageSourceExt.getLocaleMessage("framework.util.016","DDL语句执行完成 ."));
				}
			} catch (SQLException e) {
				logger.error(MessageSourceExt.getLocaleMessage("framework.util.017","执行DDL语句出错:", new Object[] { " " }) + e);
				throw new BusinessException(MessageSourceExt.getLocaleMessage("framework.util.003","执行",new Object[] { " " }) + sql
						+ MessageSourceExt.getLocaleMessage("framework.util.004","出错!", new Object[] { " " }));
			}
		} catch (SQLException e) {
			logger.error(MessageSourceExt.getLocaleMessage("framework.util.018","执行静态DDL语句出错:", new Object[] { " " }) + sql);
			logger.error(MessageSourceExt.getLocaleMessage("framework.util.006","错误信息：", new Object[] { " " }) + e);
			throw new BusinessException(MessageSourceExt.getLocaleMessage("framework.util.003","执行",new Object[] { " " }) + sql + MessageSourceExt.getLocaleMessage("framework.util.004","出错!", new Object[] { " " }));
		} finally {
			close(stmt);
		}
		return result;
	}

	/**
	 * Close errors are ignored so cleanup in a finally block cannot replace the exception already
	 * in flight.
	 */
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
	 * Unlike the other two overloads, a failure to close a connection is rethrown as an unchecked
	 * RuntimeException.
	 */
	protected static void close(Connection con) {
		if (con != null) {
			try {
				con.close();
			} catch (SQLException ex) {
				throw new RuntimeException(ex);
			}
		}
	}
	/**
	 * 判断表是否存在
	 * 
	 * @param param
	 *            请求参数，tableName 为表名，其余用于获取数据库连接
	 * @return 1：存在，0：不存在
	 */
	@RequestMapping(value="/isTableExist")
	@ResponseBody
	public static int isTableExist(@RequestParam Map<String,String> param) throws RuntimeException {
		String tableName = param.remove("tableName");
		int num = 0;//num：判断表是否存在的标志，1：存在，0：不存在
		Connection con = null;
		ResultSet rs = null;
		try {	
		con=DataSourceUtil.getConnection(param);
		DatabaseMetaData dbmd = con.getMetaData();
		// Null catalog and schema search every schema; tableName is a JDBC name pattern, so % or _
		// in it match other names.
		rs = dbmd.getTables(null, null, tableName, null);
		// Any row with a non-empty TABLE_NAME sets the flag to 1; no matching rows leave 0.
		while (rs.next()) {
			if(!"".equals(rs.getString("TABLE_NAME"))){
				num = 1;
			}                      
		}
		// Returning inside try still runs the finally block, which closes the result set and
		// connection.
		return num;
		} catch (Exception e) {
			// Connection and metadata errors alike become the same localized message plus the
			// exception text.
			throw new BusinessException(MessageSourceExt.getLocaleMessage("framework.util.019","数据库连接失败：", new Object[] { " " }) + e);
		} finally {
			close(rs);
			close(con);
		}
	}
	
	/**
	 * 获取所有表名
	 * 
	 * @param param
	 *            请求参数，dbName 为数据库名，其余用于获取数据库连接
	 */
	@RequestMapping(value="/getAllTableName")
	@ResponseBody
	public static Map<String,Object> getAllTableName(@RequestParam Map<String,String> param) throws RuntimeException {
		
		List<Map<String, String>> tables = new ArrayList<Map<String,String>>();
		Connection con = null;
		ResultSet rs = null;
		try {
			// Read with get rather than remove, so dbName also stays in the map given to
			// getConnection; here it is only copied into each row.
			String dbName = param.get("dbName");
			con=DataSourceUtil.getConnection(param);
            DatabaseMetaData dbmd = con.getMetaData();
			// Only the TABLE type is requested, so views and system objects are left out.
			String[] types = { "TABLE" };
			rs = dbmd.getTables(null, null, null, types);// 获得此数据库指定类型的表描述

			while (rs.next()) {
				  Map<String, String> map = new HashMap<String, String>();
				  map.put("tableName", (String) rs.getObject("TABLE_NAME"));
				  // SHOW CREATE TABLE is MySQL's; other databases give the comment as REMARKS
				  map.put("tableRemarks", "MySQL".equals(dbmd.getDatabaseProductName()) ? getCommentByTableName(con,map.get("tableName")) : rs.getString("REMARKS"));
				  // Each row holds tableName, tableRemarks and the requested dbName.
				  map.put("dbName", dbName);
				  tables.add(map);
            }
		} catch (Exception e) {
			throw new BusinessException(MessageSourceExt.getLocaleMessage("framework.util.019","数据库连接失败：", new Object[] { " " }) + e);
		} finally {
			close(rs);
			close(con);
		}
		Map<String, Object> results = new HashMap<String, Object>();
        results.put("data", tables);
		return results;
	}

	 /**
	  * Runs SHOW CREATE TABLE, takes the DDL text from its second column and extracts the table
	  * comment; returns null when no row comes back. It closes its statement and result set but
	  * not the connection.
	  */
	 private static String getCommentByTableName(Connection conn, String tableName) throws Exception {
	        String comment = null;
	        Statement stmt = conn.createStatement();
	        ResultSet rs = stmt.executeQuery("SHOW CREATE TABLE " + tableName);
	        if (rs != null && rs.next()) {
	            String createDDL = rs.getString(2);
	            comment = parse(createDDL);
	        }
	        close(rs);
	        close(stmt);
	        return comment;
	    }
	 
	 // 从建表语句中截取 COMMENT='...' 的内容，去掉末尾引号
	 private static String parse(String all) {
	        String comment = null;
	        int index = all.indexOf("COMMENT='");
	        if (index < 0) {
	            return "";
	        }
	        // 9 is the length of COMMENT=' so the text starts after the opening quote; with "...
	        // ENGINE=InnoDB COMMENT='orders'" this gives "orders'", and the next line drops the
	        // last character to leave "orders".
	        comment = all.substring(index + 9);
	        comment = comment.substring(0, comment.length() - 1);
	        return comment;
	   }
	 
	/**
	 * 获取指定表下字段定义
	 * 
	 * @param param
	 *            请求参数，tableName 为表名，其余用于获取数据库连接
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@RequestMapping(value="/getColumnDefs")
	@ResponseBody
	public static List<Map<String, String>> getColumnDefs(@RequestParam Map<String,String> param) throws RuntimeException {
		// Removed so only connection parameters are passed on.
		String tableName = param.remove("tableName");
		List<Map<String, String>> cols = new ArrayList();
		Connection con = null;
		ResultSet priKeys = null;
		ResultSet rs = null;
		try {
			con=DataSourceUtil.getConnection(param);
			DatabaseMetaData dbmd = con.getMetaData();
			String columnName = null;
			// Primary key columns are collected first so each column below can be flagged by a set
			// lookup.
			priKeys = dbmd.getPrimaryKeys(null, null, tableName);
			Set<String> keys = new HashSet<String>();
			while (priKeys.next()) {
				columnName =priKeys.getString("COLUMN_NAME");
				keys.add(columnName);
			}
			// Uses the connection's current catalog with schema pattern %, so a same-named table
			// in several schemas can report a column more than once; the columns set keeps the
			// first occurrence.
			rs = dbmd.getColumns(con.getCatalog(), "%", tableName,"%");
			Set<String> columns = new HashSet<String>();
			while (rs.next()) {
				columnName = rs.getString("COLUMN_NAME");
				if(columns.contains(columnName)){
					continue;
				}else{
					columns.add(columnName);
				}
				
				String columnType = rs.getString("TYPE_NAME");
				String columnRemarks = rs.getString("REMARKS");
				int    datasize =rs.getInt("COLUMN_SIZE");
				int    nullable =rs.getInt("NULLABLE");
				
				String isKey = "";
				Iterator<String> itor = keys.iterator();
				while (itor.hasNext()) {
					// Names are compared case-insensitively, so a key column reported as ID still
					// marks a column listed as id.
					if(columnName.toUpperCase().equals(itor.next().toString().toUpperCase()))
					isKey = "P";
                }
				
				Map<String, String> map = new HashMap<String, String>();
				map.put("columnName", columnName);
				map.put("columnRemarks", columnRemarks);
				map.put("columnType", columnType);
				// Sizes and nullability go out as strings; NULLABLE follows JDBC, where 0 means no
				// nulls, 1 allows nulls and 2 is unknown.
				map.put("datasize", datasize+"");
				map.put("isNull", nullable+"");
				map.put("isKey", isKey);
				cols.add(map);
			}
		} catch (Exception e) {
			throw new BusinessException(MessageSourceExt.getLocaleMessage("framework.util.019","数据库连接失败：")+ e);
		} finally {
			close(priKeys);
			close(rs);
			close(con);
		}
		return cols;
	}
	
	/**
	 * Opens a connection from the parameters and closes it at once, returning "success" when
	 * neither step throws.
	 */
	@RequestMapping(value="/ping")
	@ResponseBody
	public static String ping(@RequestParam Map<String,String> param) throws RuntimeException {
		try {	
			close(DataSourceUtil.getConnection(param));
		} catch (Exception e) {
			throw new BusinessException(MessageSourceExt.getLocaleMessage("framework.util.019","数据库连接失败：")+ e);
		}
		return "success";
	}
	
}
