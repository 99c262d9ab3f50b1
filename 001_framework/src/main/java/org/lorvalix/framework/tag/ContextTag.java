/*
 * Prints the application's root URL prefix into the page. When the assetDeploy preference is
 * missing, empty or "appserver", the prefix is the request context path with a leading slash; any
 * other value prints an empty string. On error it logs and prints the localized message followed
 * by the exception text.
 */
package org.lorvalix.framework.tag;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorvalix.framework.i18n.MessageSourceExt;
import org.lorvalix.framework.util.PreferencesLoadUtil;

public class ContextTag extends TagSupport {

	private static final long serialVersionUID = 1L;

	private static final Log logger = LogFactory.getLog(ContextTag.class);

	private String ASSET_PATH = "assetDeploy";


	public int doStartTag() throws JspException {
		try {
			PreferencesLoadUtil pfUtil=new PreferencesLoadUtil();
			String assetpath = pfUtil.getPreferences().get(ASSET_PATH);

			String rootUrl = "";
			if (assetpath == null || "".equals(assetpath) || "appserver".equals(assetpath)) {
				rootUrl = ((HttpServletRequest) pageContext.getRequest()).getContextPath();
				if (rootUrl == null) {
					rootUrl = "";
				}
				// An empty context path, as in a root deployment, stays empty rather than becoming
				// "/", so a page adding "/js/a.js" after it gets no double slash.
				if (!"".equals(rootUrl)) {
					if (!rootUrl.startsWith("/")) {
						rootUrl = "/" + rootUrl;
					}
				}
			}
			pageContext.getOut().print(rootUrl);
		} catch (Exception e) {
			String message = MessageSourceExt.getLocaleMessage("framework.tag.003", "处理{0}时出错", new Object[]{"ContextTag"});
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
