/*
 * Holds the tags that tell which KPlus operation a callback concerns, and the numeric codes and
 * messages passed with them.
 */
package com.bralavel.kplus;

public class KPlusConstant {

	/**
	 * 自定义回调接口的标识枚举
	 */
	public enum KP_CALLBACK_TYPE {

		LOGIN, BUTTONCLICK, NOTICE, TIPS
	}

	/**
	 * 返回码和返回信息
	 */

	public enum KP_COMMON_CODE_MSG {

		/**
		 * Codes count up from 100000 for success, one per failure cause; callers read them through
		 * getCode and getMessage.
		 */
		SUCCESS(100000, "successful function "),
		FAIL(100001, "failure function  "),
		FAIL_APPID_NULL(100002, " appid is null "),
		FAIL_SRV_NULL(100003, " srvis null"),
		FAIL_SRVZ_NULL(100004, " srvzis null "),
		FAIL_USERID_NULL(100005, " useridis null "),
		FAIL_SIGN_NULL(100006, " sign is null "),
		FAIL_TIME_NULL(100007, " time is null "),
		FAIL_NO_NETWORK(100008, " no network ");

		int code;
		String message;

		KP_COMMON_CODE_MSG(int code, String message) {
			this.code = code;
			this.message = message;
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}
	}

}
