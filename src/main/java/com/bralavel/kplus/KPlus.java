/*
 * Wraps a login request, web pages and rolling tips behind one shared instance, reporting outcomes
 * through the listener set with setKPListener. kPlusLogin checks its inputs in a fixed order, then
 * fetches a response on an AsyncTask. When the parsed result is "success", it sets the static
 * login flag that the other calls check. kPlusOpenCustom and kPlusOpenNotice look a path up in
 * KPlusConfig.kpIconMap, append it to the server URL and start KPlusWebView, passing the listener
 * through a static field. kPlusTipsRefresh drives kPlusTips from a Timer; kPlusOnResume restarts
 * it and kPlusOnDestroy cancels it.
 */
package com.bralavel.kplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bralavel.kplus.KPlusConstant.KP_CALLBACK_TYPE;
import com.bralavel.kplus.KPlusConstant.KP_COMMON_CODE_MSG;
import com.bralavel.kplus.callback.KPlusCallBback;
import com.bralavel.kplus.info.KPlusConfig;
import com.bralavel.kplus.info.KPlusUserInfo;
import com.bralavel.kplus.util.KPlusJsonUtil;
import com.bralavel.kplus.util.KPlusLogUtil;

import java.util.Timer;
import java.util.TimerTask;

public class KPlus {

	/** KPlusCallBback回调接口 */
	public KPlusCallBback kPlusCallBback = null;

	/**
	 * Created when the class loads, so getInstance never returns null and all callers share one
	 * listener and one refresh timer.
	 */
	private static KPlus kPlus = new KPlus();
 
	/**
	 * Kept so that a later kPlusTipsRefresh or kPlusOnDestroy can cancel the running timer.
	 */
	private TimerTask tipsRefreshTask;
	private Timer tipsRefreshTimer;

	private KPlus() {

	}

	public static KPlus getInstance() {
		return kPlus;
	}

	/**
	 * 设置KPlusCallBback回调
	 * 
	 * @param kPlusCallBback
	 */
	private void setkPlusCallBback(KPlusCallBback kPlusCallBback) {
		this.kPlusCallBback = kPlusCallBback;
	}

	/**
	 * Static and shared by all callers; in this class only a successful kPlusLogin sets it true,
	 * and the page and tips methods check it.
	 */
	static boolean isLogin = false; // 登录是否成功的标志

	public static void setLogin(boolean isLogin) {
		KPlus.isLogin = isLogin;
	}

	public static boolean isLogin() {
		return isLogin;
	}

	/**
	 * KPlus登录
	 * 
	 * @param context
	 *            Activity.this
	 * @return kPlusLogin false - kPlusCallBback 接口返回ojb=null,参数都是空的
	 */
	public boolean kPlusLogin(final Context context, final KPlusUserInfo kpUserInfo, final String time, final String sign) {
		// 判断参数
		if (kpUserInfo == null) {
			// The checks run in this order and stop at the first failure, so with both sign and
			// time empty only FAIL_SIGN_NULL is reported.
			kPlusCallBback.callBack(KP_CALLBACK_TYPE.LOGIN, KP_COMMON_CODE_MSG.FAIL.getCode(), KP_COMMON_CODE_MSG.FAIL.getMessage(), "kpUserInfo is null");
			return false;
		} else if (kPlusCallBback == null) {
			KPlusLogUtil.logError("kPlusCallBback is null");
			return false;
		} else if (kpUserInfo.getKPlusAppid() == null || kpUserInfo.getKPlusAppid().equals("")) {
			kPlusCallBback.callBack(KP_CALLBACK_TYPE.LOGIN, KP_COMMON_CODE_MSG.FAIL_APPID_NULL.getCode(), KP_COMMON_CODE_MSG.FAIL_APPID_NULL.getMessage(), null);
			return false;
		} else if (kpUserInfo.getKPlusSrv() == null || kpUserInfo.getKPlusSrv().equals("")) {
			kPlusCallBback.callBack(KP_CALLBACK_TYPE.LOGIN, KP_COMMON_CODE_MSG.FAIL_SRV_NULL.getCode(), KP_COMMON_CODE_MSG.FAIL_SRV_NULL.getMessage(), null);
			return false;
		} else if (kpUserInfo.getKPlusSrvz() == null || kpUserInfo.getKPlusSrvz().equals("")) {
			kPlusCallBback.callBack(KP_CALLBACK_TYPE.LOGIN, KP_COMMON_CODE_MSG.FAIL_SRVZ_NULL.getCode(), KP_COMMON_CODE_MSG.FAIL_SRVZ_NULL.getMessage(), null);
			return false;
		} else if (sign == null || sign.equals("")) {
			kPlusCallBback.callBack(KP_CALLBACK_TYPE.LOGIN, KP_COMMON_CODE_MSG.FAIL_SIGN_NULL.getCode(), KP_COMMON_CODE_MSG.FAIL_SIGN_NULL.getMessage(), null);
			return false;
		} else if (time == null || time.equals("")) {
			kPlusCallBback.callBack(KP_CALLBACK_TYPE.LOGIN, KP_COMMON_CODE_MSG.FAIL_TIME_NULL.getCode(), KP_COMMON_CODE_MSG.FAIL_TIME_NULL.getMessage(), null);
			return false;
		}
		// The user id is checked last, after the app id, server values, sign and time.
		if (kpUserInfo.getKPlusUserid() == null || kpUserInfo.getKPlusUserid().equals("")) {
			kPlusCallBback.callBack(KP_CALLBACK_TYPE.LOGIN, KP_COMMON_CODE_MSG.FAIL_USERID_NULL.getCode(), KP_COMMON_CODE_MSG.FAIL_USERID_NULL.getMessage(), null);
			return false;
		}
		// 联网登录验证
		AsyncTask<String, String, String> loginTask = new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {

				// Runs off the main thread so the request does not block the caller; the result
				// reaches onPostExecute on the main thread.
				return KPlusJsonUtil.getHttpResponse(context, kpUserInfo, time, sign);
			}

			@Override
			protected void onPostExecute(String data) {
				if (data == null || data.equals("")) {
					kPlusCallBback.callBack(KP_CALLBACK_TYPE.LOGIN, KP_COMMON_CODE_MSG.FAIL.getCode(), KP_COMMON_CODE_MSG.FAIL.getMessage(), null);
					return;
				} else {
					// The raw response is reduced by getLoginData and compared with "success"; any
					// other value, or an exception here, is reported as FAIL and leaves the login
					// flag unchanged.
					data = KPlusJsonUtil.getLoginData(data);
					try {
						if (data.equals("success")) {
							Log.e("log", data);
							KPlus.setLogin(true);
							kPlusCallBback.callBack(KP_CALLBACK_TYPE.LOGIN, KP_COMMON_CODE_MSG.SUCCESS.getCode(), KP_COMMON_CODE_MSG.SUCCESS.getMessage(), null);
						} else {
							kPlusCallBback.callBack(KP_CALLBACK_TYPE.LOGIN, KP_COMMON_CODE_MSG.FAIL.getCode(), KP_COMMON_CODE_MSG.FAIL.getMessage(), null);
						}
					} catch (Exception e) {
						kPlusCallBback.callBack(KP_CALLBACK_TYPE.LOGIN, KP_COMMON_CODE_MSG.FAIL.getCode(), KP_COMMON_CODE_MSG.FAIL.getMessage(), null);
						return;
					}
					return;
				}
			}
		};
		loginTask.execute();

		// True only means the request was started; the outcome arrives later through the listener
		// with type LOGIN.
		return true;
	}

	/**
	 * 打开自定义页面
	 * 
	 * @param context
	 *            Activity.this
	 * @return false - kPlusCallBback 接口返回ojb=null
	 */
	public boolean kPlusOpenCustom(Context context, String customID) {
		// 判断是否登录
		if (!isLogin && kPlusCallBback != null) {
			// Being logged out only reports a BUTTONCLICK failure; the method goes on and still
			// tries to open the page.
			kPlusCallBback.callBack(KP_CALLBACK_TYPE.BUTTONCLICK, KP_COMMON_CODE_MSG.FAIL.getCode(), KP_COMMON_CODE_MSG.FAIL.getMessage(), null);
		}
		if (kPlusCallBback == null || KPlusConfig.kpIconMap == null) {
			
		} else {
			try {
				// customID is the key into kpIconMap, and the value found is appended to the
				// server URL to form the page address.
				String kpIcon = KPlusConfig.kpIconMap.get(customID);
		
				if (kpIcon != null) {
					if (KPlusConfig.getKPLUSServerUrl() != null) {
						// 启动自定义WebView
						String kpUrl = KPlusConfig.getKPLUSServerUrl() + kpIcon;	
						KPlusLogUtil.logError(kpUrl);
						Intent intent;
						try {
							// KPlusWebView reads its listener from this static field, so it is
							// assigned before the activity starts.
							KPlusWebView.kPlusCallBback = kPlusCallBback;
							intent = new Intent(context, KPlusWebView.class);
							intent.putExtra("url", kpUrl);
							
							context.startActivity(intent);
						} catch (Exception e) {
							KPlusLogUtil.logError("intent is null");
							return false;
						}
					} else {
						KPlusLogUtil.logError("KPlusConfig.getKPServerUrl() is null");
						kPlusCallBback.callBack(KP_CALLBACK_TYPE.BUTTONCLICK, KP_COMMON_CODE_MSG.FAIL.getCode(), KP_COMMON_CODE_MSG.FAIL.getMessage(), null);
					}
	
				} else {
					KPlusLogUtil.logError("kpIcon is null");
					kPlusCallBback.callBack(KP_CALLBACK_TYPE.BUTTONCLICK, KP_COMMON_CODE_MSG.FAIL.getCode(), KP_COMMON_CODE_MSG.FAIL.getMessage(), null);
					
				}
			} catch (Exception e) {
				Log.e("kplog", "icon---kpIcon null");
			}
		}

		// Every path returns false, even after the page was started; outcomes are reported only
		// through the listener.
		return false;
	}

	/**
	 * KPlus滚动公告
	 * 
	 * @param context
	 *            Activity.this
	 * @return void
	 */
	public void kPlusTips(final Context context) {
		if (kPlusCallBback == null) {

		} else {
			// A failure is reported when logged out, but the request below is still made.
			if (!isLogin) {
				kPlusCallBback.callBack(KP_CALLBACK_TYPE.TIPS, KP_COMMON_CODE_MSG.FAIL.getCode(), KP_COMMON_CODE_MSG.FAIL.getMessage(), null);
			}
			AsyncTask<String, String, String> tipsTask = new AsyncTask<String, String, String>() {

				@Override
				protected String doInBackground(String... params) {

					// A null or empty result is reported as a TIPS failure; anything else is
					// passed with SUCCESS as the callback's last argument.
					return KPlusJsonUtil.getKPTipsHttpResponse(context);
				}

				@Override
				protected void onPostExecute(String noticeData) {

					if (noticeData == null || noticeData.equals("")) {
						kPlusCallBback.callBack(KP_CALLBACK_TYPE.TIPS, KP_COMMON_CODE_MSG.FAIL.getCode(), KP_COMMON_CODE_MSG.FAIL.getMessage(), null);
					} else {
						kPlusCallBback.callBack(KP_CALLBACK_TYPE.TIPS, KP_COMMON_CODE_MSG.SUCCESS.getCode(), KP_COMMON_CODE_MSG.SUCCESS.getMessage(), noticeData);
					}

				}

			};
			tipsTask.execute();
		}
	}

	/**
	 * 打开activity公告
	 * 
	 * @param context
	 *            Activity.this
	 * @return false
	 */
	public boolean kPlusOpenNotice(Context context) {
		// 首先判断是否登陆
		if (kPlusCallBback == null) {
			
		} else {
			if (!isLogin) {
				kPlusCallBback.callBack(KP_CALLBACK_TYPE.NOTICE, KP_COMMON_CODE_MSG.FAIL.getCode(), KP_COMMON_CODE_MSG.FAIL.getMessage(), null);
			}
			if (KPlusConfig.kpIconMap == null) {
				
			} else {
				try {
					// Uses the fixed key "notice"; a missing or empty entry is reported as a
					// NOTICE failure.
					String noticeUrl = KPlusConfig.kpIconMap.get("notice");
					KPlusLogUtil.logError("noticeUrl-----------" + noticeUrl);
					if (noticeUrl == null || noticeUrl.equals("")) {
						KPlusLogUtil.logError("noticeUrl-----------");
						kPlusCallBback.callBack(KP_CALLBACK_TYPE.NOTICE, KP_COMMON_CODE_MSG.FAIL.getCode(), KP_COMMON_CODE_MSG.FAIL.getMessage(), null);
					} else {
						if (KPlusConfig.getKPLUSServerUrl() != null) {
							// 启动自定义WebView
							String kpUrl = KPlusConfig.getKPLUSServerUrl()
									+ noticeUrl;
							KPlusLogUtil.logError("noticeUrl--" + kpUrl);
							Intent intent;
							try {
								KPlusWebView.kPlusCallBback = kPlusCallBback;
								intent = new Intent(context, KPlusWebView.class);
								intent.putExtra("url", kpUrl);
								context.startActivity(intent);
							} catch (Exception e) {
								KPlusLogUtil.logError("intent is null");
								return false;
							}
						} else {
							kPlusCallBback.callBack(KP_CALLBACK_TYPE.NOTICE, KP_COMMON_CODE_MSG.FAIL.getCode(), KP_COMMON_CODE_MSG.FAIL.getMessage(), null);
						}
					}
				} catch (Exception e) {

				}
			}
		}

		return false;
	}

	/**
	 * 重复刷新，返回滚动公告，默认不重复
	 * 
	 * @param context
	 *            Activity.this
	 * @return 是否已启动定时任务
	 */
	public boolean kPlusTipsRefresh(final Context context) {
		if (kPlusCallBback == null) {
			return false;
		} else {
			if (!isLogin) {
				kPlusCallBback.callBack(KP_CALLBACK_TYPE.TIPS, KP_COMMON_CODE_MSG.FAIL.getCode(), KP_COMMON_CODE_MSG.FAIL.getMessage(), null);
			}
			if (KPlusConfig.kpIconMap == null) {
			
				return false;
			} else {
				String time;
				// The refresh interval, in seconds, comes from the "eachtime" entry of kpIconMap.
				try {
					// 获取刷新间隔（秒）
					time = KPlusConfig.kpIconMap.get("eachtime");

					// Each call replaces tipsRefreshTask and tipsRefreshTimer; the Timer already running
					// is cancelled first, so one refresh runs and kPlusOnDestroy stops it.
					if (tipsRefreshTimer != null) {
						tipsRefreshTimer.cancel();
					}
					tipsRefreshTask = new TimerTask() {
						@Override
						public void run() {
							// Runs on the Timer's own thread, so the tips are started on the main thread.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									kPlusTips(context);
								}
							});
						}
					};
					tipsRefreshTimer = new Timer();
					// 未配置刷新间隔时，60秒后只执行一次
					if (time == null || time.equals("")) {
						// With no interval the tips are fetched once after 60000 ms; with "30" the
						// next branch runs them after 500 ms, then every 30 × 1000 = 30000 ms.
						tipsRefreshTimer.schedule(tipsRefreshTask, 60000);
					} else {
						// 按配置的秒数重复刷新
						tipsRefreshTimer.schedule(tipsRefreshTask, 500, Integer.parseInt(time)*1000);
					}
				} catch (Exception e) {
					// A non-numeric interval makes Integer.parseInt throw, landing here and
					// returning false, with the new timer left unscheduled.
					KPlusLogUtil.logError("TipsRefresh error---e==" + e);
					return false;
				}
			}
			// True means a timer was scheduled.
			return true;
		}

	}

	/**
	 * Stops further tips fetches from being posted; the listener and login flag stay as they were.
	 */
	public void kPlusOnDestroy() {
		if (tipsRefreshTimer != null) {
			tipsRefreshTimer.cancel();
		}

	}

	public void kPlusOnStop() {

	}

	/**
	 * Each resume restarts the tips refresh from its first delay.
	 */
	public void kPlusOnResume(Activity activity) {
		kPlusTipsRefresh(activity);
	}

	/**
	 * Sets the listener that the methods report through; setkPlusCallBback does the same but is
	 * private.
	 */
	public void setKPListener(KPlusCallBback kPlusCallBback) {
		this.kPlusCallBback = kPlusCallBback;
	}
}
