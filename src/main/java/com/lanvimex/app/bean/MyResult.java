/*
 * Reads a whole response stream as text, parses it as a JSON object and turns it into a result
 * with a status code, a message and an extra string, where errorCode 1 means success. parse also
 * attaches a new Notice whose message count comes from the extra string and whose other counts are
 * set to zero.
 */
package com.lanvimex.app.bean;

import com.lanvimex.app.AppException;
import com.lanvimex.app.common.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @描述：返回结果类
 */
public class MyResult extends Base {
	
	/**
	 * Filled from error_code by optInt, which gives 0 when the key is missing or not numeric, so a
	 * response without a code makes OK() false.
	 */
	private int errorCode;
	//errorCode : 1-成功
	private String errorMessage;
	//返回的错误信息
	private String extraCode;
	//返回的额外数据
	public boolean OK(){
		return this.errorCode==1;
	}
	
	public static MyResult parse(InputStream inputStream) throws IOException, AppException{
		MyResult res = new MyResult();
		
		BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder responseStrBuilder = new StringBuilder();
 
        // Lines are joined without their breaks, which is harmless for JSON because line breaks
        // only separate tokens.
        String inputStr;
        while ((inputStr = streamReader.readLine()) != null) responseStrBuilder.append(inputStr);
        
        JSONObject result_json_obj;
		try {
			// If the text is not a JSON object, the catch leaves res with errorCode 0, a null
			// message and extra, and no Notice, so OK() is false.
			result_json_obj = new JSONObject(responseStrBuilder.toString());
			res.errorCode = result_json_obj.optInt("error_code");
            res.errorMessage = result_json_obj.optString("error_message");
            res.extraCode = result_json_obj.optString("extra_code");
            
            // Only the message count carries response data; it is the extra string passed to
            // StringUtils.toInt with 0 as the second argument.
            res.setNotice(new Notice());
            res.getNotice().setAtmeCount(0);
            res.getNotice().setMsgCount(StringUtils.toInt(res.extraCode, 0));
            res.getNotice().setReviewCount(0);
            res.getNotice().setNewFansCount(0);
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
		}
		return res;
	}

	public int getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public String getExtraCode() {
		return extraCode;
	}
	public void setExtraCode(String extra_code) {
		this.extraCode = extra_code;
	}
	
	@Override
	public String toString() {
		return String.format("RESULT: CODE:%d,MSG:%s", errorCode,errorMessage);
	}

}
