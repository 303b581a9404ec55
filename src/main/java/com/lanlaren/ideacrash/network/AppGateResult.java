/*
 * Carries the outcome of one API call as a status code plus either the response JSON or an error
 * message. AppGate fills it through setData, setServerException or setNetworkException, and
 * callers check isSuccess before reading getData or showing getErrorMsgToShow.
 */
package com.lanlaren.ideacrash.network;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AppGateResult {

	public final static int SUCCESS = 0;
	public final static int NETWORK_EXCEPTION = 1;
	public final static int SERVER_EXCEPTION = 2;
	public final static int NO_LOGIN = 3;
	public final static int OTHER_EXCEPTION = 4;
	
	public final static String MSG_NO_LOGIN = "登录失败。请检查您的用户名和密码，重新登录。";
	public final static String MSG_NETWORK_EXCEPTION = "网络异常，请检查网络连接。";
	public final static String MSG_SERVER_EXCEPTION = "很抱歉，服务器连接异常。请稍后尝试。";
	
	private final static String DEBUG_TAG = "AppGateResult";
	
	/**
	 * Defaults to 0, which is SUCCESS, until a setter runs.
	 */
	public int status;
	
	private String errorMsg;
	
	private JSONObject data = null;
	
	public boolean isSuccess(){
		return status==SUCCESS;
	}
	
	/**
	 * An absent "err", or one that reads as "null", counts as success and keeps the JSON.
	 * "NO_LOGIN" in any case gives NO_LOGIN. Any other err gives OTHER_EXCEPTION, with "msg" as
	 * the message when present and the err value otherwise. data stays null on failure.
	 */
	public void setData(JSONObject json){
		
		try {
			if (!json.has("err") || "null".equals(json.getString("err"))||json.getString("err")==null) {
				status = SUCCESS;
				this.data = json;
			} else {
				
				if(json.has("err") && json.getString("err").equalsIgnoreCase("NO_LOGIN")){
					status = NO_LOGIN;
				}else{
					status = OTHER_EXCEPTION;
					if(json.has("err")){
						if(json.has("msg")){
							errorMsg = json.getString("msg");
						}else{
							errorMsg = json.getString("err");
						}
					}
				}
			}
		} catch (JSONException e) {
			Log.e(DEBUG_TAG, Log.getStackTraceString(e));
		}
		
	}
	
	public JSONObject getData(){
		return data;
	}
	
	public void setServerException(int errorCode,String response){
		status = SERVER_EXCEPTION;
		errorMsg = response;
	}
	
	public void setNetworkException(String message){
		status = NETWORK_EXCEPTION;
		errorMsg = message;
	}
	
	/**
	 * Network, server and login failures map to fixed messages, and only OTHER_EXCEPTION shows the
	 * server's own text. SUCCESS or an unknown status returns the initial default string.
	 */
	public String getErrorMsgToShow(){
		
		
		String msg = "未知";
		switch (status) {
		case NETWORK_EXCEPTION:
			msg = MSG_NETWORK_EXCEPTION;
			break;
		case SERVER_EXCEPTION:
			msg = MSG_SERVER_EXCEPTION;
			break;
		case NO_LOGIN:
			msg = MSG_NO_LOGIN;
			break;
		case OTHER_EXCEPTION:
			msg = errorMsg;
			break;
			
		default:
			break;
		}
		
		
		return msg;
	}
}
