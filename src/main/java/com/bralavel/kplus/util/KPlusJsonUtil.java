/*
 * Talks to the SDK server and turns JSON to and from Java values. getHttpResponse sends the login
 * GET built from KPlusUserInfo and the config URLs, keeps the cookies it receives in
 * KPlusConfig.listCookie and copies them into the WebView cookie manager; getKPTipsHttpResponse
 * later sends those stored cookies with the tips request. getLoginData parses a login reply into
 * KPlusConfig.kpIconMap, and bean2Json wraps an object's simple fields in a code/message/data
 * envelope. Caught I/O and JSON errors are printed or logged, and the method then returns null or
 * a partial result.
 */
package com.bralavel.kplus.util;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.bralavel.kplus.info.KPlusConfig;
import com.bralavel.kplus.info.KPlusUserInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class KPlusJsonUtil {

	/**
	 * 解析登录返回数据，将res、notice、eachtime及icons存入KPlusConfig.kpIconMap，返回res
	 */
	public static String getLoginData(String data) {
		// Stays null for null or empty input and when a JSONException is caught.
		String res = null;
		try {
			Map<String, String> map = new HashMap<String, String>();
			if (data == null || data.equals("")) {
				return res;
			}
			JSONObject jsonObject = new JSONObject(data);
			// getString and getInt throw when a key is missing, so a reply lacking res, notice,
			// eachtime or icons returns null; eachtime is stored as text, e.g. 30 becomes "30".
			map.put("res", jsonObject.getString("res"));
			map.put("notice", jsonObject.getString("notice"));
			map.put("eachtime", jsonObject.getInt("eachtime") + "");
			JSONObject iconsObject = new JSONObject(jsonObject.getString("icons"));
			Iterator<?> nameItr = iconsObject.keys();
			String name;
			// Icon keys share the map with res, notice and eachtime, so an icon named "res" would
			// overwrite that entry.
			while (nameItr.hasNext()) {
				name = nameItr.next().toString();
				String value = iconsObject.getString(name);
				map.put(name, value);
			}
			if (map != null && map.size() > 1) {
				// Reached only after every field parsed, so a failed parse keeps the previous
				// shared map.
				KPlusConfig.kpIconMap = map;
			}

			return jsonObject.getString("res");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * 向服务器发起Http请求
	 */
	public static String getHttpResponse(Context context, KPlusUserInfo kpUserInfo, String time, String sign) {

		/**
		 * 请求地址
		 */
		HttpGet get = new HttpGet(KPlusConfig.getKPLUSServerUrl() + KPlusConfig.getKPLUSLOGINURL() + "?appID="
				+ kpUserInfo.getKPlusAppid() + "&srv=" + kpUserInfo.getKPlusSrv() + "&srvz=" + kpUserInfo.getKPlusSrvz()
				+ "&usrID=" + kpUserInfo.getKPlusUserid() + "&time=" + time + "&sign=" + sign);

		Log.e("kplog",
				"kp-----url==" + KPlusConfig.getKPLUSServerUrl() + KPlusConfig.getKPLUSLOGINURL() + "?appID="
						+ kpUserInfo.getKPlusAppid() + "&srv=" + kpUserInfo.getKPlusSrv() + "&srvz="
						+ kpUserInfo.getKPlusSrvz() + "&usrID=" + kpUserInfo.getKPlusUserid() + "&time=" + time
						+ "&sign=" + sign);

		try {

			// A fresh client per call, so its cookie store holds only what this login response
			// sets.
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(get);
			// 取出Httpclient中的cookie
			List<Cookie> cookies = client.getCookieStore().getCookies();
			// getKPTipsHttpResponse reads this list to add the login cookies to its own fresh
			// client.
			KPlusConfig.listCookie = cookies;

			// 将cookie保存至webview
			if (!cookies.isEmpty()) {
				CookieSyncManager.createInstance(context);
				CookieManager cookiemanager = CookieManager.getInstance();
				for (int i = 0; i < cookies.size(); i++) {
					Cookie cookie = cookies.get(i);
					// Each cookie is written as name=value; domain=D and stored under D, e.g.
					// sid=42; domain=d for a cookie sid=42 from domain d.
					String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain="
							+ cookie.getDomain();
					cookiemanager.setCookie(cookie.getDomain(), cookieString);
					cookiemanager.setAcceptCookie(true);
				}
			}
			// The body is read before shutdown because closing the connection manager releases the
			// connection the entity is read from.
			String result = EntityUtils.toString(response.getEntity());
			client.getConnectionManager().shutdown();
			return result;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only when execute or reading the body throws a protocol or I/O error.
		return null;
	}

	/**
	 * Sends a tips GET carrying the cookies saved by the last login; before any login listCookie
	 * is null and the request goes out without cookies.
	 */
	public static String getKPTipsHttpResponse(Context context) {
		HttpGet get = new HttpGet(KPlusConfig.getKPLUSServerUrl() + KPlusConfig.getKPLUSTIPSURL());
		Log.e("kplog", "tips-----url==" + KPlusConfig.getKPLUSServerUrl() + KPlusConfig.getKPLUSTIPSURL());
		CookieManager cookiemanager = CookieManager.getInstance();

		try {
			DefaultHttpClient client = new DefaultHttpClient();
			// 登录前没有cookie
			if (KPlusConfig.listCookie != null) {
				for (int i = 0; i < KPlusConfig.listCookie.size(); i++) {
					Cookie c = KPlusConfig.listCookie.get(i);
					client.getCookieStore().addCookie(c);
				}
			}
			HttpResponse response = client.execute(get);
			// 先将Httpclient中的cookie取出
			List<Cookie> cookies = client.getCookieStore().getCookies();
			// 判断是否为空
			if (!cookies.isEmpty()) {
				CookieSyncManager.createInstance(context);
				// 将cookie保存至webview
				for (int i = 0; i < cookies.size(); i++) {
					Cookie cookie = cookies.get(i);
					String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain="
							+ cookie.getDomain();
					cookiemanager.setCookie(cookie.getDomain(), cookieString);
					cookiemanager.setAcceptCookie(true);
				}
			}
			// Same order as in the login request: read the body first, then shut the connection
			// manager down.
			String result = EntityUtils.toString(response.getEntity());
			client.getConnectionManager().shutdown();
			return result;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * 将实体bean转换成Json(用于方法中的调用)
	 */
	public static JSONObject bean2Json(Object object) {
		// Code 100 means fields were copied; 101 means the object was null or its class declares
		// no fields.
		JSONObject jo = new JSONObject();
		int code = 100;
		String message = "转换成功";
		JSONObject data = new JSONObject();
		String name = "";
		try {
			if (object != null) {
				// getDeclaredFields lists the class's own fields, static ones included, but no
				// inherited ones; for KPlusUserInfo the four String fields are copied and its
				// static KPlusUserInfo field is dropped by the type checks.
				Field[] field = object.getClass().getDeclaredFields();// 获取字段
				if (field != null && field.length > 0) {
					for (Field f : field) { // 遍历所有的字段
						f.setAccessible(true); // 设置成可访问的
						Class<?> fType = f.getType();
						name = f.getName();
						// Only String, int, boolean and double fields are copied, other types are
						// skipped; a null String leaves its key out, since JSONObject.put with a
						// null value removes the name.
						if (fType == String.class) {
							String value = (String) f.get(object);
							data.put(name, value);
						} else if (fType == int.class) {
							int value = f.getInt(object);
							data.put(name, value);
						} else if (fType == boolean.class) {
							boolean value = f.getBoolean(object);
							data.put(name, value);
						} else if (fType == double.class) {
							double value = f.getDouble(object);
							data.put(name, value);
						}

					}
				} else {
					code = 101;
					message = "传入Object类中未申明属性";
				}
			} else {
				code = 101;
				message = "传入Object类为空";
			}

			jo.put("code", code);
			jo.put("message", message);
			jo.put("data", data);
			Log.i("StringUtil", "code:" + code + "-------------------message:" + message + "-----------------data:" + data);
		} catch (JSONException e) {
			KPlusLogUtil.logError("StringUtil - bean2Json, e: " + e.toString());
		} catch (IllegalAccessException e) {
			KPlusLogUtil.logError("StringUtil - bean2Json, e: " + e.toString());
		}
		catch (IllegalArgumentException e) {
			KPlusLogUtil.logError("StringUtil - bean2Json, e: " + e.toString());
		}
		// code, message and data are put only after the loop, so when an exception stops it the
		// returned object lacks all three.
		return jo;
	}
}
