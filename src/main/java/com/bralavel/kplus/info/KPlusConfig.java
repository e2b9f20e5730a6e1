/*
 * Holds process-wide static SDK settings and state: environment flags that pick the server base
 * URL, the login and tips paths appended to it, the cookies kept from the login request and the
 * map filled from the login reply. getKPLUSServerUrl reads the flags on each call, so they must be
 * set before any request builds its URL.
 */
package com.bralavel.kplus.info;

import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;

public class KPlusConfig {
	public static boolean IsHZ = false;
	public static boolean IsTest = false; // true:测试,false:正式
	public static boolean IsDebugMode = false; // true:使用/test路径
	public static boolean IsHK = false; // true:香港
	public static String version ="18.10.2301";
	
	public static List<Cookie> listCookie = null;

	private static String KPLUSLOGINURL = "/front/full/login"; // 登录http接口
	private static String KPLUSTIPSURL = "/front/full/tips"; // 获取提示http接口
	
	public static String KPLUSSERVERURL = null; 
	public static String KPLUSNOTICE = null; 
	
	public static Map<String, String> kpIconMap = null;
	
	public static String getKPLUSLOGINURL() {
		return KPLUSLOGINURL;
	}

	public static String getKPLUSTIPSURL() {
		return KPLUSTIPSURL;
	}

	/**
	 * With IsTest the dev host is returned, with /test appended under IsDebugMode, and
	 * KPLUSSERVERURL is left as it was; otherwise IsHK picks the hk or hz host, IsDebugMode adds
	 * /test, and the result is stored.
	 */
	public static String getKPLUSServerUrl() {
		// 测试服，不写入KPLUSSERVERURL
		if(IsTest){
			if(IsDebugMode){
				return "http://dev.sdk-api.example/test";
			}else{
				return "http://dev.sdk-api.example";
			}
		}
		if(IsDebugMode){
			if(IsHK){
				KPLUSSERVERURL = "https://hk.sdk-api.example/test";
			}else{
				KPLUSSERVERURL = "https://hz.sdk-api.example/test";
			}
			
		}else{
			if(IsHK){
				KPLUSSERVERURL = "https://hk.sdk-api.example";
			}else{
				KPLUSSERVERURL = "https://hz.sdk-api.example";
			}
		}
		return KPLUSSERVERURL;
	}
}
