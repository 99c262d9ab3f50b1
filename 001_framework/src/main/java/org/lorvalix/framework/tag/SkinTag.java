/*
 * Prints a bare skin resource URL, with no surrounding element, for the path attribute. When the
 * path contains ".js" anywhere it asks SkinUtils.getJS, otherwise SkinUtils.getCSS; a null or
 * empty path prints nothing.
 */
package org.lorvalix.framework.tag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorvalix.framework.i18n.MessageSourceExt;
import org.lorvalix.framework.skin.SkinUtils;

public class SkinTag extends TagSupport {

	private static final long serialVersionUID = 1L;

	private static final Log logger = LogFactory.getLog(SkinTag.class);

	private String path;

	public void setPath(String path) {
		this.path = path;
	}

	public int doStartTag() throws JspException {
		try {
			if(path!=null && !"".equals(path)){
				// This is a substring test, so a name such as data.json also goes to getJS.
				if (path.indexOf(".js") != -1) {
					pageContext.getOut().print(
							SkinUtils.getJS(pageContext
									.getRequest(), path));
				} else {
					pageContext.getOut().print(
							SkinUtils.getCSS(pageContext
									.getRequest(), path));
				}
			}
		} catch (Exception e) {
			// The path is added after the localized message, so the error text shows which value
			// failed.
			String message = MessageSourceExt.getLocaleMessage("framework.tag.013","处理Skin-tag时出错, 参数: path='",new Object[] {" "})+path;
			logger.error(message, e);
			try {
				pageContext.getOut().print(message + e.getMessage());
			} catch (IOException ioe) {
				logger.error(ioe);
			}
		}
		return SKIP_BODY;
	}

	/**
	 * Clears path when the container releases the handler.
	 */
	public void release() {
		path = null;
	}
}
