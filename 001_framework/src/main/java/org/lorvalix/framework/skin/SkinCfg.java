/*
 * Serializable holder of three relative folder paths with defaults: the skin root, the CSS folder
 * and the script folder; only the CSS folder can be replaced.
 */
package org.lorvalix.framework.skin;

import java.io.Serializable;

/**
 * 皮肤配置：皮肤、css及js所在目录
 */
public class SkinCfg implements Serializable {

	private static final long serialVersionUID = 1L;

	private String dir = "skins";
	private String cssDir = "skins/css/default";
	private String jsDir = "skins/js";

	public String getDir() {
		return dir;
	}

	public String getCssDir() {
		return cssDir;
	}

	public void setCssDir(String cssDir) {
		this.cssDir = cssDir;
	}

	public String getJsDir() {
		return jsDir;
	}
}
