/*
 * Builds an .xls download from another query in the same web app. The zhName pairs give the
 * columns in order, and the query at excelUrl is run inside this request. Each record in the data
 * list of its JSON reply becomes one row under a header row of titles.
 */
package org.lorvalix.framework.util;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.util.ContentCachingResponseWrapper;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Excel导出，ExcelTag的表单提交到这里
 *
 */
@Controller
@RequestMapping("/framework/excel")
public class ExcelUtil {

	/**
	 * 下载Excel
	 * 
	 * @param param
	 *            表单字段，zhName 为列的"id":"标题"对（不带大括号），excelUrl 为应用内的查询地址，sheetName 为sheet页名称
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(value="/downloadExcel")
	public static void downloadExcel(@RequestParam Map<String,String> param, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		// Wrapping the pairs in braces makes a JSON object, and LinkedHashMap keeps their order,
		// so "name":"A","id":"B" puts name in column 0 and id in column 1.
		Map<String, String> columns = mapper.readValue("{" + param.get("zhName") + "}", LinkedHashMap.class);
		// 以同一请求调用查询地址，记录取自其返回json中的data
		ContentCachingResponseWrapper answer = new ContentCachingResponseWrapper(response);
		// The included reply stays in the wrapper's cache, since copyBodyToResponse is never
		// called, so it is read below and not sent with the file.
		request.getRequestDispatcher(param.get("excelUrl")).include(request, answer);
		List<Map<String, Object>> records = (List<Map<String, Object>>) mapper.readValue(answer.getContentAsByteArray(), Map.class).get("data");

		String sheetName = param.get("sheetName");
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet sheet = workbook.createSheet(sheetName);
		HSSFRow row = sheet.createRow(0);
		int col = 0;
		for (String title : columns.values()) {
			row.createCell(col++).setCellValue(title);
		}
		for (Map<String, Object> record : records) {
			// getLastRowNum() + 1 appends below the last row, so the first record lands in row 1
			// under the header.
			row = sheet.createRow(sheet.getLastRowNum() + 1);
			col = 0;
			for (String id : columns.keySet()) {
				Object value = record.get(id);
				// A null or absent value leaves the cell uncreated, but col still advances so
				// later values stay under their titles.
				if (value != null) {
					row.createCell(col).setCellValue(value.toString());
				}
				col++;
			}
		}
		response.setContentType("application/vnd.ms-excel");
		response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(sheetName, "UTF-8") + ".xls");
		workbook.write(response.getOutputStream());
		workbook.close();
	}
}
