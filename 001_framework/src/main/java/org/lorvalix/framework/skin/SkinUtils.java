/*
 * Gives pages the Skin for the current request and passes the path helpers on to it. getSkin works
 * out a skin type from a "skin" cookie or the skinType preference. It builds a new SkinCfg whose
 * css directory reflects that type, and derives an attribute key from it. It then looks for a
 * cached Skin under that key, first in the request and then in an existing session. If it finds
 * none it creates and stores one; if it finds one it calls init on it again. Every static helper
 * calls getSkin anew, so each call repeats this lookup.
 */
package org.lorvalix.framework.skin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.lorvalix.framework.util.PreferencesLoadUtil;

/**
 * 皮肤工具类。
 * 
 */
public final class SkinUtils {
	private SkinUtils() {
	}

	// 皮肤配置
	public static String key = "key.framework.skin";

	/** 皮肤类型配置项 */
	private static final String SKIN_TYPE = "skinType";

	/**
	 * Shared default whose css directory is only read, as the prefix for each request's css
	 * directory.
	 */
	private static SkinCfg defCfg = new SkinCfg();

	/**
	 * 新建皮肤
	 * @param request 请求
	 * @return 返回新建的皮肤
	 */
	private static Skin createSkin(HttpServletRequest request, SkinCfg cfg, String skinKey) {
		Skin skin = new SkinImpl(request, cfg);
		request.setAttribute(skinKey, skin);
		// The skin always goes on the request, but on the session only if one already exists; no
		// session is created here.
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.setAttribute(skinKey, skin);
		}
		return skin;

	}
	
	/**
	 *  处理皮肤类型（只改本次请求的cfg及返回的key，不改共用的key及defCfg）：
	 * （1） 首先查看是否有cookie名为skin的cookie，如果有则以该值作为皮肤类型的值对key及cfg中cssDir进行处理；
	 * （2）如果没有，则以配置文件中skinType的值对key及cfg中cssDir进行处理；
	 * （3）如果（1）（2）均没有，则保持默认值。
	 * 
	 * @param request servlet请求对象
	 * @return 本次请求的皮肤key
	 */
	private static String dealWithSkinType(HttpServletRequest request, SkinCfg cfg) {
		String skinKey = key;
		boolean fromCookie = false;
		Cookie[] cookies = request.getCookies();
		if(cookies != null){
			for(int i=0; i<cookies.length; i++){
				// The first cookie named "skin" wins, and a cookie takes priority over the
				// preference.
				if(cookies[i].getName().equals("skin")){
					// The cookie value is URL-encoded before it is used as a path segment and as a
					// key suffix.
					String skinType = encodePathSegment(cookies[i].getValue());
					// Keeps the default css directory up to and including its last "/" and appends
					// the type, so a default ending in "/skin" with type "dark" becomes
					// ".../dark".
					cfg.setCssDir(defCfg.getCssDir().substring(0, defCfg.getCssDir().lastIndexOf("/")+1) + skinType);
					skinKey = key.substring(0, key.lastIndexOf(".")+1) + skinType;
					fromCookie = true;
					break;
				}
			}
		}
		
		if(!fromCookie){
			PreferencesLoadUtil pfUtil = new PreferencesLoadUtil();
			String skinType = pfUtil.getPreferences() .get(SKIN_TYPE);
			// An absent or empty preference leaves the cfg and the key at their defaults.
			if (skinType != null&&!"".equals(skinType)) {
				cfg.setCssDir(defCfg.getCssDir().substring(0, defCfg.getCssDir().lastIndexOf("/")+1) + skinType);
				skinKey = key.substring(0, key.lastIndexOf(".")+1) + skinType;
			}
		}
		return skinKey;
	}

	/**
	 * 将皮肤类型编码为URL路径中的一段
	 * 
	 * @param value 皮肤类型
	 * @return 编码后的值
	 */
	private static String encodePathSegment(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Both null input and encoding failure give an empty string.
			return "";
		}
	}
	

	/**
	 * 得到request中的皮肤类
	 * 
	 * @param request 请求对象
	 * @return 当前请求的皮肤
	 */
	public static Skin getSkin(ServletRequest request) {
		HttpServletRequest hrequest = (HttpServletRequest) request;
		// A new cfg on each call keeps dealWithSkinType's change to the css directory out of the
		// shared defCfg.
		SkinCfg cfg = new SkinCfg();
		String skinKey = dealWithSkinType(hrequest, cfg);	//处理皮肤类型
		Skin skin = (Skin) request.getAttribute(skinKey);
		if (skin == null) {
			HttpSession session = hrequest.getSession(false);
			if (session != null) {
				skin = (Skin) session.getAttribute(skinKey);
			}
		}
		if (skin == null){//新建，初始化皮肤
			// The cfg is used only when the skin is created; a cached skin keeps the cfg it was
			// built with.
			skin = createSkin(hrequest, cfg, skinKey);
		}
		else{//进一步初始化
			// Reloads rootUrl, themeUrl and realPath from this request and the current
			// preferences.
			skin.init(hrequest);
		}
		return skin;
	}

	/**
	 * 根据js名得到皮肤中的url。如，getJS("myui.js")=/dfs/skin/js/myui.js
	 * 
	 * @param request
	 *            servlet请求
	 * @param jsName
	 *            js 的名字
	 * @return 相对路径
	 */
	public static String getJS(ServletRequest request, String jsName) {
		return getSkin(request).getJS(jsName);
	}

	/**
	 * 根据css名得到皮肤中的css的url。如，getCSS("style.css")=/dfs/skin/css/style.css
	 * 
	 * @param request
	 *            servlet请求
	 * @param cssName
	 *            css名
	 * @return 相对路径
	 */
	public static String getCSS(ServletRequest request, String cssName) {
		return getSkin(request).getCSS(cssName);
	}

	/**
	 * /dfs/COMMON/THEME1
	 * 
	 * @param request
	 *            servlet请求
	 * @return 返回皮肤的路径。如，/dfs/COMMON/THEME1
	 */
	public static String getSkinPath(ServletRequest request) {
		return getSkin(request).getSkinPath();
	}
	
	/**
	 * /dfs/COMMON/THEME1/JS
	 * 
	 * @param request
	 *            servlet请求
	 * @return 返回js的路径。如，/dfs/COMMON/THEME1/JS
	 */
	public static String getJsPath(ServletRequest request) {
		return getSkin(request).getJSPath();
	}

	/**
	 * /dfs/COMMON/THEME1/CSS
	 * 
	 * @param request
	 *            servlet请求
	 * @return 返回css的路径。如，/dfs/COMMON/THEME1/CSS
	 */
	public static String getCssPath(ServletRequest request) {
		return getSkin(request).getCSSPath();
	}
	

	/**
	 * 根路径（上下文路径）。
	 * 
	 * @param request
	 *            servlet请求
	 * @return 根路径结果以“/”结束
	 */
	public static String getRootUrl(ServletRequest request) {
		return getSkin(request).getRootUrl();
	}
}
