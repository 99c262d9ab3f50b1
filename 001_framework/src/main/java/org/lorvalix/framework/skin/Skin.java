package org.lorvalix.framework.skin;

import javax.servlet.http.HttpServletRequest;

/**
 * 皮肤接口。
 * 
 */
public interface Skin {
	
	/**
	 * 对皮肤中RootUrl，themeUrl等信息进行更新
	 */
	public void init(HttpServletRequest request);

	/**
	 * 根据js名得到皮肤中的url。如，getJS("myui.js")=/dfs/skin/js/myui.js
	 * 
	 * @param jsName
	 *            js 的名字
	 * @return 相对路径
	 */
	public String getJS(String jsName);

	/**
	 * 根据css名得到皮肤中的css的url。如，getCSS("style.css")=/dfs/skin/css/style.css
	 * 
	 * @param cssName
	 *            css名
	 * @return 相对路径
	 */
	public String getCSS(String cssName);

	/**
	 * /dfs/COMMON/THEME1
	 * 
	 * @return 返回皮肤的路径。如，/dfs/COMMON/THEME1
	 */
	public String getSkinPath();
	
	/**
	 * /dfs/COMMON/THEME1/CSS
	 * 
	 * @return 返回css的路径。如，/dfs/COMMON/THEME1/CSS
	 */
	public String getCSSPath();
	
	/**
	 * /dfs/COMMON/THEME1/JS
	 * 
	 * @return 返回js的路径。如，/dfs/COMMON/THEME1/JS
	 */
	public String getJSPath();
	
	/**
	 * 返回根路径（上下文路径）。
	 * 
	 * @return 根路径，结果以“/”结束
	 */
	public String getRootUrl();

}
