/*
 * Renders an Excel download control: a downloadEx script function, a hidden form holding the tag
 * attributes, and a button. When the button is clicked, downloadEx walks the header cells of the
 * table named by tableId. For each one it pairs the column's data key with its title, both taken
 * from the DataTables object named by gridName. It keeps every column, or only those whose index
 * is listed in selectCols. The pairs are joined into quoted key:title text in the zhName field,
 * and the form is submitted to the downloadExcel service. Errors are logged and printed into the
 * page.
 */
package org.lorvalix.framework.tag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorvalix.framework.i18n.MessageSourceExt;

public class ExcelTag extends TagSupport {

	private static final long serialVersionUID = 1L;

	private static final Log logger = LogFactory.getLog(ExcelTag.class);

	// 要下载的列
	private String selectCols="all";

	// 下载当前页或者所有数据
	private String exportAll= "";

	/**
	 * Used both in the jQuery selector "#id tr th" that finds the header cells and as a hidden
	 * form value.
	 */
	private String tableId="";

	private String sheetName="sheet";

	// grid名称
	private String gridName="grid";
	public String getGridName(){
		return gridName;
	}
	public void setGridName(String gridName){
		this.gridName=gridName;
	}

	//按钮名称
	private String downloadBtn = MessageSourceExt.getLocaleMessage("downloadexcel");
	// 查询地址
	private String excelUrl="";

	public String getSheetName() {
		return sheetName;
	}
	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getExcelUrl() {
		return excelUrl;
	}

	public void setExcelUrl(String excelUrl) {
		this.excelUrl = excelUrl;
	}

	public String getSelectCols() {
		return selectCols;
	}

	public void setSelectCols(String selectCols) {
		this.selectCols = selectCols;
	}

	public int doStartTag() throws JspException {
		try {
			// The localized label is looked up once, when the field is set up; if it is missing or
			// empty, the built-in label replaces it and stays in the field.
			if (downloadBtn == null || downloadBtn.length() == 0) {
				downloadBtn = "下载Excel模板";
			}
			pageContext.getOut().println("<script type=\"text/javascript\">");
			pageContext.getOut().println("function downloadEx(){");  
			pageContext.getOut().println("var flag=0;");  
			pageContext.getOut().println("var temp=\"\";");  
			// selectCols is read back from the hidden input rather than from the Java field, and
			// all whitespace is stripped before it is compared, so "1, 3" is treated as "1,3".
			pageContext.getOut().println("var tmps1 = $(\"#selectCols\").val();");
			pageContext.getOut().println("var gridName = $(\"#gridName\").val();");
			//删除所有空格
			pageContext.getOut().println("tmps=tmps1.replace(/\\s+/g,\"\");");
			//拼接中文英文名
			pageContext.getOut().println("$(\"#"+this.tableId+" tr th\").each(function(i,obj){"); 
			// bb is the total column count; flag counts the pairs already added, and no more pairs
			// are added once it reaches bb.
			pageContext.getOut().println("var bb = "+this.gridName+".oTable.columns().header().length");
			pageContext.getOut().println("var ids = $.trim("+this.gridName+".oTable.columns().context[0].aoColumns[i].data);");
			// A header cell with child elements gets an empty name and fails the if(name) test, so
			// only cells holding plain text produce a pair.
			pageContext.getOut().println("if(obj.children.length == 0){");  
			pageContext.getOut().println("var name = $.trim("+this.gridName+".oTable.columns().context[0].aoColumns[i].sTitle);"); 
			pageContext.getOut().println("}else{");  
			pageContext.getOut().println("var name=\"\"}");  

			pageContext.getOut().println("if(name){");
			// The literal "all" keeps every named column. Any other value is a comma list of
			// zero-based cell indexes, compared as strings, so "0,2" keeps the first and third
			// header cells.
			pageContext.getOut().println("if(tmps==\"all\"){");

			pageContext.getOut().println("if(flag==0){");  
			// The first pair has no leading comma, which is why flag is checked for zero; keys
			// name and age give "name":"Name","age":"Age".
			pageContext.getOut().println("temp = '\"'+ids+'\":'+'\"'+name+'\"'");   
			pageContext.getOut().println("flag++;");  
			pageContext.getOut().println("}else if(flag<bb){");  
			pageContext.getOut().println("temp = temp+',\"'+ids+'\":'+'\"'+name+'\"';");  
			pageContext.getOut().println("flag++");
			pageContext.getOut().println("}");
			pageContext.getOut().println("}else{");
			pageContext.getOut().println("var tmps1 = tmps.split(\",\");");
			pageContext.getOut().println("var tmps2 = $.inArray(\"\"+i+\"\",tmps1);");
			pageContext.getOut().println("if(tmps2!=-1){");
			pageContext.getOut().println("if(flag==0){");  
			pageContext.getOut().println("temp = '\"'+ids+'\":'+'\"'+name+'\"';");   
			pageContext.getOut().println("flag++;");  
			pageContext.getOut().println("}else if(flag<bb){");  
			pageContext.getOut().println("temp = temp+',\"'+ids+'\":'+'\"'+name+'\"';");   
			pageContext.getOut().println("flag++;");  
			pageContext.getOut().println("}");
			pageContext.getOut().println("}");
			pageContext.getOut().println("}");  
			pageContext.getOut().println("}");  
			pageContext.getOut().println("})");  
			pageContext.getOut().println("$(\"#zhName\").val(temp);");  

			// context is read as a page-level JavaScript variable, which this tag does not write.
			pageContext.getOut().println("var url = context+\"/service/framework/excel/downloadExcel\";");
			pageContext.getOut().println("$(\"#excel\").attr(\"action\",url);");
			pageContext.getOut().println("$(\"#excel\").submit();");
			pageContext.getOut().println("}");
			pageContext.getOut().println("</script>");
			//下载列以及查询地址的隐藏表单
			pageContext.getOut().println("<div class=\"row\" style=\"display:none\">");

			// With no method attribute the form is sent as a GET, so all the fields go in the
			// query string; downloadEx replaces the blank action before it submits.
			pageContext.getOut().println("<form id=\"excel\" action=\" \" >");
			pageContext.getOut().println("<label><input id=\"selectCols\" name=\"selectCols\" value=\""+ this.selectCols +"\" />要下载的列</label>");
			pageContext.getOut().println("<label><input id=\"exportAll\" name=\"exportAll\" value=\""+ this.exportAll +"\" />下载当前页还是总数据</label>");

			pageContext.getOut().println("<label><input id=\"excelUrl\" name=\"excelUrl\" value=\""+ this.excelUrl +"\" />查询地址</label>");
			pageContext.getOut().println("<label><input id=\"sheetName\" name=\"sheetName\" value=\""+ this.sheetName +"\" />sheet页名称</label>");
			pageContext.getOut().println("<label><input id=\"tableId\" name=\"tableId\" value=\""+ this.tableId +"\" />表格ID</label>");
			pageContext.getOut().println("<label><input id=\"gridName\" name=\"gridName\" value=\""+ this.gridName +"\" />指定grid名称</label>");
			// Starts empty; downloadEx fills it just before the form is submitted.
			pageContext.getOut().println("<label><input id=\"zhName\" name=\"zhName\" value=\"\" />中英名对应</label>");
			pageContext.getOut().println("</form>");
			pageContext.getOut().println("</div>");

			pageContext.getOut().println("<button id=\"downloadExcel\" type=\"button\" class=\"btn ue-btn-primary\" onclick=\"downloadEx(this)\">");
			pageContext.getOut().println("<span class=\"fa fa-download\">&nbsp;&nbsp;" +downloadBtn+ "</span>");
			pageContext.getOut().println("</button>");

		} catch (Exception e) {
			// Any failure, including one partway through writing, adds the message after whatever
			// markup was already written.
			String message = MessageSourceExt.getLocaleMessage("framework.tag.003", "处理{0}时出错", new Object[]{"ExcelTag"}); 
			logger.error(message, e);
			try {
				pageContext.getOut().println(message + e.getMessage());
			} catch (IOException ioe) {
				logger.error(ioe);
			}
		}
		return SKIP_BODY;
	}

}
