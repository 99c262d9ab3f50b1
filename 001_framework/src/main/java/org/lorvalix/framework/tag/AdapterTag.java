/*
 * Writes script elements that load the adapter JavaScript into a JSP page, then a script that sets
 * L5.webPath. In debug mode doStartTag scans the adapter source folder under the web root and
 * writes one element per .js file, with five core files first. Otherwise it writes a single
 * element for the bundled l5-adapter.js, and only if that file exists on disk. In both modes
 * getWebPath builds the value given to L5.webPath from the request and the useRelativePath
 * preference. Write errors are logged and the page goes on rendering.
 */
package org.lorvalix.framework.tag;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorvalix.framework.i18n.MessageSourceExt;
import org.lorvalix.framework.util.PreferencesLoadUtil;

public class AdapterTag extends BodyTagSupport {
	
	private static final long serialVersionUID = 1L;

	private Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Both paths are relative to the web root: doStartTag puts the real path in front of them to
	 * check the disk, and the context path in front of them to build browser URLs.
	 */
	private String location = "/skins/js/adapter"; // l5-adapter.js源文件文件夹位置
	
	private String adapterJs = "/skins/js/l5-adapter.js"; // l5-adapter.js位置
	
	private String realPath;

	/**
	 * Set from the tag attribute; chooses between the separate source scripts and the single
	 * bundled file.
	 */
	private boolean debug = false;
	
	public void setDebug(boolean debug){
		this.debug=debug;
	}

	public static boolean DEBUG_MODE = false;

	/**
	 * EVAL_PAGE lets the rest of the JSP render after the tag.
	 */
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	public int doStartTag() throws JspException {
		String contexPath = ((HttpServletRequest) pageContext.getRequest()).getContextPath();

		// Filesystem directory of the web root, used only to test whether files exist; the src
		// values use the context path instead.
		realPath = pageContext.getRequest().getRealPath("/");
		
		if (debug) {// 开发过程中使用，加载源码文件，方便调试

			File sourceJs = new File(realPath + location);

			if (sourceJs.exists()) {
				// 查出所有源文件
				File[] sub = sourceJs.listFiles();
				// Maps each file name to its URL, e.g. Field.js under context /app becomes
				// /app/skins/js/adapter/Field.js; keying by name lets the core files be taken out
				// by name below.
				Map<String, String> srFile = new HashMap<String, String>();
				for (int i = 0; i < sub.length; i++) {
					if (sub[i].isFile() && sub[i].getName().endsWith(".js")) {

						String filePath = contexPath + location + "/" + sub[i].getName();

						srFile.put(sub[i].getName(), filePath);
					}
				}
				// Each core file is removed from the map as it is written, so the loop after them
				// writes only the other files and none of them twice.
				try {
					// 先按依赖顺序输出核心文件，再输出其余文件
					pageContext.getOut().println("<script type=\"text/javascript\" src=\"" + srFile.remove("L5.js") + "\"></script>");
					pageContext.getOut().println("<script type=\"text/javascript\" src=\"" + srFile.remove("Class.js") + "\"></script>");
					pageContext.getOut().println("<script type=\"text/javascript\" src=\"" + srFile.remove("Dataset.js") + "\"></script>");
					pageContext.getOut().println("<script type=\"text/javascript\" src=\"" + srFile.remove("Record.js") + "\"></script>");
					pageContext.getOut().println("<script type=\"text/javascript\" src=\"" + srFile.remove("Field.js") + "\"></script>");
					// The remaining files come out in HashMap iteration order, which is not
					// sorted, so their order relative to each other is not fixed.
					for (Iterator<String> it = srFile.keySet().iterator(); it.hasNext();) {
						String key = it.next();
						String file = srFile.get(key);
						pageContext.getOut().println("<script type=\"text/javascript\" src=\"" + file + "\"></script>");
					}

				} catch (IOException e) {
					logger.error(MessageSourceExt.getLocaleMessage("framework.tag.001", "加载适配js源文件出错！"));
					e.printStackTrace();
				}
			}
		} else { // 加载l5-adapter.js类库文件,默认模式
			// Default mode: if the bundled file is missing, no script element is written, but
			// L5.webPath is still set below.
			File adapterFile = new File(realPath + adapterJs);
			if (adapterFile.exists()) {

				String filePath = contexPath + adapterJs;
				try {
					pageContext.getOut().println("<script type=\"text/javascript\" src=\"" + filePath + "\"></script>");
				} catch (IOException e) {
					logger.error(MessageSourceExt.getLocaleMessage("framework.tag.014", "加载l5-adapter.js文件出错！"));
					e.printStackTrace();
				}
			}
		}
		
		try {
 
			// Written after the adapter scripts, which in debug mode start with L5.js, so the
			// assignment comes after L5 is loaded.
			pageContext.getOut().println("<script type=\"text/javascript\" > L5.webPath='" + this.getWebPath() + "';</script>");

		} catch (IOException e) {
			logger.error(MessageSourceExt.getLocaleMessage("framework.tag.002", "修改L5.webPath出错！"));
			e.printStackTrace();
		}
		return SKIP_BODY;
	}
	
	
	/**
	 * 获取客户端的webPath
	 */
	private String getWebPath(){
		HttpServletRequest request = (HttpServletRequest)this.pageContext.getRequest(); 
		StringBuffer sb = new StringBuffer();
		
		// Only the exact value "false" gives an absolute URL: scheme, "://", server name, ":" and
		// port, then the context path. The port is added even when it is the default one. A
		// missing value or any other value leaves only the context path, e.g. /app.
		PreferencesLoadUtil pfUtil=new PreferencesLoadUtil();
		String useRelativePath = pfUtil.getPreferences().get("useRelativePath");
		
		if("false".equals(useRelativePath)){
			sb.append(request.getScheme());
			sb.append("://");
			sb.append(request.getServerName());  
			sb.append(":");
			sb.append(request.getServerPort());
		}
		sb.append(request.getContextPath());
		return sb.toString();
	}

}
