/*
 * Writes one script element for each comma-separated name in the path attribute, each URL resolved
 * by SkinUtils.getJS from the request, then always one more for i18n.js. If path already names
 * i18n.js, it is loaded twice. A failure stops the output at that point; it is logged, and the
 * localized message is printed with the exception text.
 */
package org.lorvalix.framework.tag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorvalix.framework.i18n.MessageSourceExt;
import org.lorvalix.framework.skin.SkinUtils;

public class ScriptTag extends TagSupport {
	private static final long serialVersionUID = 1L;
	private static final Log logger = LogFactory.getLog(ScriptTag.class);

	private String path;

	private boolean compress;

	public boolean isCompress() {
		return compress;
	}

	public void setCompress(boolean compress) {
		this.compress = compress;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int doStartTag() throws JspException {
		try {
			// Names are split on commas only, so spaces around a name stay part of it; a null path
			// throws, and the catch block reports it.
			String[] files = path.split(",");
			for (int i = 0; i != files.length; i++) {
				pageContext.getOut().println(
						"<script type=\"text/javascript\" src=\""
								+ SkinUtils.getJS(
										pageContext
												.getRequest(), files[i])
								+ "\"></script>");
			}
			// 引入i18n.js
			pageContext.getOut().println(
					"<script type=\"text/javascript\" src=\""
							+ SkinUtils.getJS(
									pageContext
											.getRequest(), "i18n.js")
							+ "\"></script>");
		} catch (Exception e) {
			String message = MessageSourceExt.getLocaleMessage("framework.tag.012","使用{0}标签引入{1}文件出错！",new Object[] {"l:script","js"});
			logger.error(message, e);
			try {
				pageContext.getOut().print(message + e.getMessage());
			} catch (IOException ioe) {
				logger.error(ioe);
			}
		}
		return SKIP_BODY;
	}
}
