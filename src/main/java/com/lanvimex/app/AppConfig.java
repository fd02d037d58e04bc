/*
 * Keeps app settings as key/value pairs in one Java properties file under the app's private
 * storage. Nothing is cached in memory. Every get re-reads the file. Every set, remove or
 * setAccessInfo loads it, changes the loaded copy and writes the whole file back. AppContext keeps
 * the login uid and session cookie here, and getAccessInfo/setAccessInfo pack three keys into an
 * AccessInfo.
 */
package com.lanvimex.app;

import android.content.Context;

import com.lanvimex.app.bean.AccessInfo;
import com.lanvimex.app.common.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 应用程序配置：保存在应用私有目录下的 config 属性文件中
 */
public class AppConfig {

	private final static String APP_CONFIG = "config";

	public final static String CONF_ACCESS_TOKEN = "access.token";
	public final static String CONF_ACCESS_EXPIRES = "access.expires";
	public final static String CONF_LOGIN_TYPE = "access.logintype";

	private Context mContext;

	private AppConfig(Context context) {
		// Only the application context is kept, so the config does not hold on to the activity or
		// service that created it.
		mContext = context.getApplicationContext();
	}

	public static AppConfig getAppConfig(Context context) {
		return new AppConfig(context);
	}

	/**
	 * 已保存的第三方授权信息，未保存时为 null
	 */
	public AccessInfo getAccessInfo() {
		Properties props = get();
		String token = props.getProperty(CONF_ACCESS_TOKEN);
		// An empty or missing token means nothing was saved, so the expiry and login type are not
		// read at all.
		if (StringUtils.isEmpty(token))
			return null;
		AccessInfo access = new AccessInfo();
		access.setAccessToken(token);
		// A missing expiry reads as the string 0, so expiresIn comes out as 0.
		access.setExpiresIn(Long.parseLong(props.getProperty(CONF_ACCESS_EXPIRES, "0")));
		access.setLoginType(props.getProperty(CONF_LOGIN_TYPE));
		return access;
	}

	public void setAccessInfo(String accessToken, long expiresIn, String loginType) {
		Properties props = get();
		// Properties rejects null values, so all three arguments must be non-null.
		props.setProperty(CONF_ACCESS_TOKEN, accessToken);
		props.setProperty(CONF_ACCESS_EXPIRES, String.valueOf(expiresIn));
		props.setProperty(CONF_LOGIN_TYPE, loginType);
		save(props);
	}

	public String get(String key) {
		return get().getProperty(key);
	}

	public void set(String key, String value) {
		Properties props = get();
		props.setProperty(key, value);
		save(props);
	}

	public void remove(String... key) {
		Properties props = get();
		for (String k : key)
			props.remove(k);
		save(props);
	}

	private File file() {
		// getDir creates the private directory if needed, and the file inside it has the same
		// name.
		return new File(mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE), APP_CONFIG);
	}

	private Properties get() {
		Properties props = new Properties();
		File file = file();
		// A missing file or a failed load returns whatever was read, often an empty set, so
		// callers never see an exception.
		if (file.exists()) {
			try (FileInputStream fis = new FileInputStream(file)) {
				props.load(fis);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return props;
	}

	private void save(Properties props) {
		try (FileOutputStream fos = new FileOutputStream(file())) {
			props.store(fos, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
