/*
 * Wraps every failure from AppContext's requests in one checked exception tagged with one of four
 * types. It is built only through the static factories. Screens catch it and call makeToast, which
 * picks a message string by type. Only the HTTP type carries a nonzero code: the status that was
 * not 200.
 */
package com.lanvimex.app;

import android.content.Context;
import android.widget.Toast;

/**
 * 访问服务端时的异常：网络不可用、HTTP 状态码错误、读写错误、数据解析错误
 */
public class AppException extends Exception {

	public final static byte TYPE_NETWORK = 0x01;
	public final static byte TYPE_HTTP_CODE = 0x02;
	public final static byte TYPE_IO = 0x03;
	public final static byte TYPE_JSON = 0x04;

	private byte type;
	private int code;

	private AppException(byte type, int code, Exception excp) {
		super(excp);
		this.type = type;
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}

	public int getType() {
		return this.type;
	}

	/**
	 * 提示友好的错误信息
	 */
	public void makeToast(Context ctx) {
		switch (this.getType()) {
		case TYPE_HTTP_CODE:
			// The status code fills the message's format argument, e.g. 404.
			Toast.makeText(ctx, ctx.getString(R.string.http_status_code_error, this.getCode()), Toast.LENGTH_SHORT).show();
			break;
		case TYPE_NETWORK:
			Toast.makeText(ctx, R.string.network_not_connected, Toast.LENGTH_SHORT).show();
			break;
		case TYPE_JSON:
			Toast.makeText(ctx, R.string.xml_parser_failed, Toast.LENGTH_SHORT).show();
			break;
		case TYPE_IO:
			Toast.makeText(ctx, R.string.io_exception_error, Toast.LENGTH_SHORT).show();
			break;
		}
	}

	public static AppException http(int code) {
		return new AppException(TYPE_HTTP_CODE, code, null);
	}

	public static AppException network(Exception e) {
		// The cause may be null when no network was found before any request was made.
		return new AppException(TYPE_NETWORK, 0, e);
	}

	public static AppException io(Exception e) {
		return new AppException(TYPE_IO, 0, e);
	}

	public static AppException json(Exception e) {
		return new AppException(TYPE_JSON, 0, e);
	}
}
