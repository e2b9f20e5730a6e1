/*
 * Runs the KPlus singleton the way a game's Activity would, against a fresh in-process HTTPS stub
 * for each test. The listener turns every callback into a "TYPE code data" string, and await()
 * polls those strings while it idles the main looper. KPlus, KPlusUserInfo and KPlusConfig keep
 * their state in static fields across tests, so setUp resets it before each one. Most tests call
 * login() first, because tips and pages depend on the session and icon map that a login leaves
 * behind.
 */
package com.bralavel.kplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.bralavel.kplus.callback.KPlusCallBback;
import com.bralavel.kplus.info.KPlusConfig;
import com.bralavel.kplus.info.KPlusUserInfo;
import com.bralavel.kplus.stubs.KPlusServerStub;
import com.bralavel.kplus.util.KPlusJsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Runs KPlus as a game's Activity calls it, against the stubs/ server. */
@RunWith(KPlusTestRunner.class)
public class KPlusTest {

	/**
	 * With IsHK, IsDebugMode and IsTest all false, getKPLUSServerUrl() returns this base, so pages
	 * are expected at SERVER plus a stub path.
	 */
	private static final String SERVER = "https://hz.sdk-api.example";

	/**
	 * Callbacks can be added while await() iterates, so await() holds this list's lock while it
	 * copies from it.
	 */
	private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Records data but not message, so "LOGIN 100000 null" means success with null data.
	 */
	private final KPlusCallBback listener = (type, code, message, data) -> calls.add(type + " " + code + " " + data);
	private final KPlus kPlus = KPlus.getInstance();
	private final KPlusUserInfo info = KPlusUserInfo.getInstance();
	private KPlusServerStub server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// eachtime 1 tells the SDK to refresh the tips every second. tearDown stops the stub so
		// the next test can bind port 443 again.
		server = new KPlusServerStub(1);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		kPlus.setKPListener(listener);
		// Puts back the state from before any login, so an earlier test's session and icons cannot
		// leak into this one.
		KPlus.setLogin(false);
		KPlusConfig.kpIconMap = null;
		KPlusConfig.listCookie = null;
		info.setKPlusAppid("10");
		info.setKPlusSrv("1");
		info.setKPlusSrvz("2");
		info.setKPlusUserid("player42");
	}

	@After
	public void tearDown() {
		// Stops the tips refresh before its server goes away.
		kPlus.kPlusOnDestroy();
		server.stop();
	}

	/** Idles the main looper until count callbacks starting with prefix have come; returns them. */
	private List<String> await(String prefix, int count, long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		List<String> found;
		do {
			// Runs the callbacks that were posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (calls) {
				found = new ArrayList<String>();
				for (String call : calls) {
					if (call.startsWith(prefix)) {
						found.add(call);
					}
				}
			}
			// The do-while checks at least once, so millis 0 only tests for callbacks that have
			// already been made.
			Thread.sleep(20);
		} while (found.size() < count && System.currentTimeMillis() < deadline);
		return found;
	}

	private void login() throws InterruptedException {
		// The stub only checks that time and sign are present, not empty and not "null".
		assertTrue(kPlus.kPlusLogin(activity, info, "1700000000", "sig"));
		assertEquals(List.of("LOGIN 100000 null"), await("LOGIN", 1, 10000));
	}

	/** The page KPlus started: checks it is KPlusWebView, builds it from that Intent and returns its WebView. */
	private WebView startedWebView(String url) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(KPlusWebView.class.getName(), intent.getComponent().getClassName());
		assertEquals(url, intent.getStringExtra("url"));
		Activity page = Robolectric.buildActivity(KPlusWebView.class, intent).setup().get();
		return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void loginKeepsSessionAndIcons() throws Exception {
		login();
		assertTrue(KPlus.isLogin());
		// The login answer fills the icon map: the notice path, eachtime as the string "1", and
		// each icon by its id.
		assertEquals(KPlusServerStub.NOTICE_PATH, KPlusConfig.kpIconMap.get("notice"));
		assertEquals("1", KPlusConfig.kpIconMap.get("eachtime"));
		assertEquals(KPlusServerStub.CUSTOM_PATH, KPlusConfig.kpIconMap.get(KPlusServerStub.CUSTOM_ID));
		assertEquals(1, KPlusConfig.listCookie.size());
		assertTrue(CookieManager.getInstance().getCookie(SERVER).contains("KPSESSION="));
		// a success that sets no cookie is still read
		server.sessionCookie = false;
		KPlus.setLogin(false);
		calls.clear();
		login();
		assertTrue(KPlus.isLogin());
	}

	@Test
	public void tipsAfterLogin() throws Exception {
		login();
		kPlus.kPlusTips(activity);
		List<String> tips = await("TIPS", 1, 10000);
		assertEquals(1, tips.size());
		assertTrue(tips.get(0), tips.get(0).startsWith("TIPS 100000 Welcome back, player42!"));
	}

	@Test
	public void tipsRefreshRunsOnceThroughResumesAndStopsOnDestroy() throws Exception {
		login();
		kPlus.kPlusOnResume(activity);
		kPlus.kPlusOnResume(activity);
		// Two resumes with eachtime 1 must give at least two successful tips.
		for (String tips : await("TIPS", 2, 10000)) {
			assertTrue(tips, tips.startsWith("TIPS 100000 "));
		}
		kPlus.kPlusOnDestroy();
		// A count of Integer.MAX_VALUE makes await run to its deadline and return every TIPS. If
		// the count is the same after another 2.5 s, no refresh is still running.
		int count = await("TIPS", Integer.MAX_VALUE, 1000).size();
		// a second Timer left running would report every second
		assertEquals(count, await("TIPS", Integer.MAX_VALUE, 2500).size());
	}

	@Test
	public void noticeOpensInKPlusWebView() throws Exception {
		login();
		kPlus.kPlusOpenNotice(activity);
		String url = SERVER + KPlusServerStub.NOTICE_PATH;
		assertEquals(url, shadowOf(startedWebView(url)).getLastLoadedUrl());
	}

	@Test
	public void customPageOpensInKPlusWebView() throws Exception {
		login();
		kPlus.kPlusOpenCustom(activity, KPlusServerStub.CUSTOM_ID);
		String url = SERVER + KPlusServerStub.CUSTOM_PATH;
		assertEquals(url, shadowOf(startedWebView(url)).getLastLoadedUrl());
	}

	@Test
	public void webViewReportsPageFailureThroughListener() throws Exception {
		login();
		kPlus.kPlusOpenNotice(activity);
		String url = SERVER + KPlusServerStub.NOTICE_PATH;
		WebView webView = startedWebView(url);
		// Calls the client's error hook directly and expects FAIL (100001), with the failing URL
		// as data, at once.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", url);
		assertEquals(List.of("BUTTONCLICK 100001 " + url), await("BUTTONCLICK", 1, 0));
	}

	@Test
	public void bean2JsonGivesFieldsOrCode101() throws Exception {
		// Success is code 100, with the bean's fields under data; a null bean gives code 101.
		JSONObject json = KPlusJsonUtil.bean2Json(info);
		assertEquals(100, json.getInt("code"));
		assertEquals("player42", json.getJSONObject("data").getString("KPlusUserid"));
		assertEquals("10", json.getJSONObject("data").getString("KPlusAppid"));
		assertEquals(101, KPlusJsonUtil.bean2Json(null).getInt("code"));
	}

	@Test
	public void serverUrlFollowsFlags() {
		try {
			assertEquals("https://hz.sdk-api.example", KPlusConfig.getKPLUSServerUrl());
			KPlusConfig.IsHK = true;
			assertEquals("https://hk.sdk-api.example", KPlusConfig.getKPLUSServerUrl());
			KPlusConfig.IsDebugMode = true;
			assertEquals("https://hk.sdk-api.example/test", KPlusConfig.getKPLUSServerUrl());
			KPlusConfig.IsHK = false;
			assertEquals("https://hz.sdk-api.example/test", KPlusConfig.getKPLUSServerUrl());
			KPlusConfig.IsTest = true;
			assertEquals("http://dev.sdk-api.example/test", KPlusConfig.getKPLUSServerUrl());
			KPlusConfig.IsDebugMode = false;
			assertEquals("http://dev.sdk-api.example", KPlusConfig.getKPLUSServerUrl());
		} finally {
			KPlusConfig.IsTest = false;
			KPlusConfig.IsDebugMode = false;
			KPlusConfig.IsHK = false;
		}
	}

	@Test
	public void loginChecksEachInput() {
		// Without a listener the failure is reported to no one, so calls stays empty for this
		// first case.
		kPlus.setKPListener(null);
		assertFalse(kPlus.kPlusLogin(activity, info, "1700000000", "sig"));
		kPlus.setKPListener(listener);
		assertFalse(kPlus.kPlusLogin(activity, null, "1700000000", "sig"));
		info.setKPlusAppid("");
		assertFalse(kPlus.kPlusLogin(activity, info, "1700000000", "sig"));
		info.setKPlusAppid("10");
		info.setKPlusSrv(null);
		assertFalse(kPlus.kPlusLogin(activity, info, "1700000000", "sig"));
		info.setKPlusSrv("1");
		info.setKPlusSrvz("");
		assertFalse(kPlus.kPlusLogin(activity, info, "1700000000", "sig"));
		info.setKPlusSrvz("2");
		assertFalse(kPlus.kPlusLogin(activity, info, "1700000000", ""));
		assertFalse(kPlus.kPlusLogin(activity, info, null, "sig"));
		info.setKPlusUserid(null);
		assertFalse(kPlus.kPlusLogin(activity, info, "1700000000", "sig"));
		// One code for each bad input, in call order: null info 100001, empty appid 100002, null
		// srv 100003, empty srvz 100004, empty sign 100006, null time 100007, null userid 100005.
		assertEquals(List.of("LOGIN 100001 kpUserInfo is null", "LOGIN 100002 null", "LOGIN 100003 null", "LOGIN 100004 null",
				"LOGIN 100006 null", "LOGIN 100007 null", "LOGIN 100005 null"), calls);
	}

	@Test
	public void loginRefusedByServerFails() throws Exception {
		// kPlusLogin returns true because the request is sent. The stub treats the sign "null" as
		// missing and answers fail, which comes back as 100001.
		assertTrue(kPlus.kPlusLogin(activity, info, "1700000000", "null"));
		assertEquals(List.of("LOGIN 100001 null"), await("LOGIN", 1, 10000));
		assertFalse(KPlus.isLogin());
	}

	@Test
	public void tipsBeforeLoginFailsWithoutCrash() throws Exception {
		kPlus.kPlusTips(activity);
		assertEquals(List.of("TIPS 100001 null", "TIPS 100001 null"), await("TIPS", 2, 10000));
	}

	@Test
	public void pagesWithoutPathFailAndStartNothing() {
		// Logged in, but the icon map has neither the id nor "notice". The custom page fails as
		// BUTTONCLICK and the notice page as NOTICE, and neither starts an activity.
		KPlus.setLogin(true);
		KPlusConfig.kpIconMap = new HashMap<String, String>();
		kPlus.kPlusOpenCustom(activity, "404");
		kPlus.kPlusOpenNotice(activity);
		assertEquals(List.of("BUTTONCLICK 100001 null", "NOTICE 100001 null"), calls);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
