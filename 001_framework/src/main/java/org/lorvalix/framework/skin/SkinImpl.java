/*
 * Builds the URLs that pages use for skin scripts and stylesheets. init reads the request's
 * context path and two preferences to set rootUrl and themeUrl, and records the deployment
 * directory. getJS and getCSS then prefer a file under the theme folder if it exists on disk, and
 * otherwise use the default directory from SkinCfg. The instance keeps this state between calls,
 * and SkinUtils calls init again each time it reuses a cached instance.
 */
package org.lorvalix.framework.skin;

import java.io.File;
import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorvalix.framework.util.PreferencesLoadUtil;

/**
 * 皮肤接口实现。
 * 
 */
public class SkinImpl implements Skin, Serializable {

	private static final long serialVersionUID = 3820154388712355913L;

	private static final Log logger = LogFactory.getLog(SkinImpl.class);
	
	// 配置项的默认信息
	public String PATH = "/WEB-INF/settings";
	/**
	 * Preference keys looked up in the map returned by PreferencesLoadUtil.
	 */
	private String ASSET_PATH = "assetDeploy";
	private String THEME = "theme";
	private String LANGUAGE_TYPE = "serverLocale";

	private SkinCfg cfg;
	// 实际部署的根路径
	private String realPath;
	/**
	 * Context path with a leading slash, or empty; every getter appends "/" after it, so an empty
	 * value gives root-relative URLs.
	 */
	private String rootUrl;
	/**
	 * Either empty or "theme/<name>"; getJS and getCSS use its length to cut it back out.
	 */
	private String themeUrl = "";
	

	protected SkinImpl(HttpServletRequest request, SkinCfg cfg) {
		this.cfg = cfg;
		init(request);
	}
	

	/**
	 * 对皮肤中RootUrl，themeUrl等信息进行更新
	 */
	public void init(HttpServletRequest request) {
		// Filesystem base against which themed files are checked for existence.
		realPath = request.getRealPath("/");
		
		PreferencesLoadUtil pfUtil = new PreferencesLoadUtil();
		String assetpath = pfUtil.getPreferences().get(ASSET_PATH);
		// A missing, empty or "appserver" setting means assets are served from this web
		// application, so URLs are prefixed with its context path.
		if (assetpath == null || "".equals(assetpath) || "appserver".equals(assetpath)) { // assetDeploy未设置表示appserver
			rootUrl = request.getContextPath();
			if (rootUrl == null) {
				rootUrl = "";
			}
			// Makes sure a non-empty context path starts with a slash before "/" is appended to
			// it.
			if (!"".equals(rootUrl) && !rootUrl.startsWith("/")) {
				rootUrl = "/" + rootUrl;
			}
		}else{
			// Any other deployment setting serves assets from the server root, so no prefix is
			// added.
			rootUrl = "";
		}
		String theme = pfUtil.getPreferences().get(THEME);
		if (theme != null && !"".equals(theme.trim())) {
			themeUrl = "theme/" + theme;
		}
		else themeUrl = "";
	}

	/**
	 * 根据js名得到皮肤中的url。如，getJS("myui.js")=/dfs/skin/js/myui.js
	 * 
	 * @param jsName
	 *            js 的名字
	 * @return 相对路径
	 */
	public String getJS(String jsName) {
		StringBuffer sb = new StringBuffer();

		int length = themeUrl.length();
		// Example with themeUrl "theme/blue" (length 10) and a js directory "js": sb is
		// "theme/blue/js/a.js"; if that file is missing, delete(0, 11) leaves "js/a.js", and with
		// rootUrl "/app" the result is "/app/js/a.js".
		if (length != 0) {	//仅当有主题路径时
			sb.append(themeUrl);
			sb.append("/");
			sb.append(cfg.getJsDir());
			sb.append("/");
			sb.append(jsName);
			
			//去查找是否有指定文件
			File file = new File(realPath, sb.toString());
			if(!file.exists()){//不存在，则删除之前加入的主题路径，重新加入默认路径
				sb.delete(0, length+1);
			}
		}else{
			sb.append(cfg.getJsDir());
			sb.append("/");
			sb.append(jsName);
		}

		return rootUrl + "/" + sb.toString();
	}

	/**
	 * 根据css名得到皮肤中的css的url。如，getCSS("style.css")=/dfs/skin/css/style.css
	 * 
	 * @param cssName
	 *            css名
	 * @return 相对路径
	 */
	public String getCSS(String cssName) {
		StringBuffer sb = new StringBuffer();
		int length = themeUrl.length();
		// Same themed-then-default lookup as getJS, using the css directory.
		if (length != 0) {	//仅当有主题路径时
			sb.append(themeUrl);
			sb.append("/");
			sb.append(cfg.getCssDir());
			sb.append("/");
			sb.append(cssName);
			
			//去查找是否有指定文件
			File file = new File(realPath, sb.toString());
			if(!file.exists()){//不存在，则删除之前加入的主题路径，重新加入默认路径
				sb.delete(0, length+1);
			}
		}else{
			sb.append(cfg.getCssDir());
			sb.append("/");
			sb.append(cssName);
		}

		return rootUrl + "/" + sb.toString();
	}

	/**
	 * /dfs/COMMON/THEME1
	 * 
	 * @return
	 * 若rootUrl为空返回/dir
	 */
	public String getSkinPath() {
		// With an empty rootUrl this is "/" followed by the skin directory.
		return rootUrl + "/" + cfg.getDir();
	}

	/**
	 * /dfs/COMMON/THEME1/CSS
	 * 
	 * @return 返回css的路径。如，/dfs/COMMON/THEME1/CSS
	 */
	public String getCSSPath() {
		StringBuffer sb = new StringBuffer();
		sb.append(rootUrl);
		sb.append("/");
		sb.append(cfg.getCssDir());
		return sb.toString();
	}

	/**
	 * /dfs/COMMON/THEME1/JS
	 * 
	 * @return 返回js的路径。如，/dfs/COMMON/THEME1/JS
	 */
	public String getJSPath() {
		StringBuffer sb = new StringBuffer();
		sb.append(rootUrl);
		sb.append("/");
		sb.append(cfg.getJsDir());
		return sb.toString();
	}

	/**
	 * 返回根路径（上下文路径）。
	 * 
	 * @return 根路径结果以“/”结束
	 */
	public String getRootUrl() {
		// Always ends with "/", even when rootUrl is empty.
		StringBuffer sb = new StringBuffer();
		sb.append(rootUrl);
		sb.append("/");
		return sb.toString();
	}

}
