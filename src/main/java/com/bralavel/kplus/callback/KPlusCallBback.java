package com.bralavel.kplus.callback;

import com.bralavel.kplus.KPlusConstant;

public interface KPlusCallBback {
	/**
	 * 返回事件事件回调
	 * @param type
	 * @param code
	 * @param message
	 * @param data
	 */
	public void callBack(KPlusConstant.KP_CALLBACK_TYPE type, int code, String message, String data);
}
