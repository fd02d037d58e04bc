/*
 * Small file helpers: taking the last path segment of an address and checking whether a local path
 * exists.
 */
package com.lanvimex.app.common;

import java.io.File;

/**
 * 文件操作工具包
 */
public class FileUtils {

	/**
	 * 根据文件地址获取文件名：最后一个“/”之后的部分，如 http://a/b/c.png 得 c.png
	 */
	public static String getFileName(String filePath) {
		if (StringUtils.isEmpty(filePath))
			return "";
		// With no separator lastIndexOf gives -1, so the whole string is returned; a trailing
		// separator gives an empty name.
		return filePath.substring(filePath.lastIndexOf(File.separator) + 1);
	}

	/**
	 * 检查文件是否存在
	 */
	public static boolean checkFilePathExists(String path) {
		return new File(path).exists();
	}
}
