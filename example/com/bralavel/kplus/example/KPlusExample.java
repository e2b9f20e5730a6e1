package com.bralavel.kplus.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bralavel.kplus.KPlus;
import com.bralavel.kplus.KPlusTestRunner;
import com.bralavel.kplus.KPlusConstant.KP_CALLBACK_TYPE;
import com.bralavel.kplus.KPlusWebView;
import com.bralavel.kplus.callback.KPlusCallBback;
import com.bralavel.kplus.info.KPlusUserInfo;
import com.bralavel.kplus.stubs.KPlusServerStub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The example: a game's Activity that calls KPlus as a game does, run by Robolectric (the host)
 * against the stubs/ server: mvn -B -q test -Dtest=KPlusExample
 */
@RunWith(KPlusTestRunner.class)
public class KPlusExample {

	/** The game's part. */
	public static class GameActivity extends Activity {

		/** What came back, as "TYPE code", for the host's part below to wait on. */
		final List<String> results = Collections.synchronizedList(new ArrayList<String>());

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			KPlus.getInstance().setKPListener(new KPlusCallBback() {
				@Override
				public void callBack(KP_CALLBACK_TYPE type, int code, String message, String data) {
					System.out.println(type + " " + code + " " + message.trim() + " " + data);
					results.add(type + " " + code);
				}
			});
			KPlusUserInfo info = KPlusUserInfo.getInstance();
			info.setKPlusAppid("10");
			info.setKPlusSrv("1");
			info.setKPlusSrvz("2");
			info.setKPlusUserid("player42");
			// time and sign come from the game's own server, which signs the login
			KPlus.getInstance().kPlusLogin(this, info, String.valueOf(System.currentTimeMillis() / 1000), "signed-by-game-server");
		}

		@Override
		protected void onResume() {
			super.onResume();
			KPlus.getInstance().kPlusOnResume(this);
		}

		@Override
		protected void onStop() {
			super.onStop();
			KPlus.getInstance().kPlusOnStop();
		}

		@Override
		protected void onDestroy() {
			KPlus.getInstance().kPlusOnDestroy();
			super.onDestroy();
		}
	}

	/** Runs the main looper until result has come back, for at most ten seconds. */
	private static void await(GameActivity game, String result) throws InterruptedException {
		for (long deadline = System.currentTimeMillis() + 10000; !game.results.contains(result) && System.currentTimeMillis() < deadline;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Builds the KPlusWebView that the SDK started, as the host would, and prints what it loaded. */
	private static void showStartedPage(GameActivity game) {
		Intent intent = shadowOf(game).getNextStartedActivity();
		Activity page = Robolectric.buildActivity(KPlusWebView.class, intent).setup().get();
		WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("KPlusWebView loaded " + shadowOf(webView).getLastLoadedUrl());
	}

	/** The host's part, and a player's taps. */
	@Test
	public void run() throws Exception {
		KPlusServerStub server = new KPlusServerStub(1);
		try {
			ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
			GameActivity game = controller.get();
			await(game, "LOGIN 100000");

			KPlus.getInstance().kPlusTips(game);
			await(game, "TIPS 100000");
			KPlus.getInstance().kPlusOpenNotice(game);
			showStartedPage(game);
			KPlus.getInstance().kPlusOpenCustom(game, KPlusServerStub.CUSTOM_ID);
			showStartedPage(game);

			// The player leaves the game and comes back: the resume starts the tips refresh.
			controller.pause().stop().restart().resume();
			game.results.clear();
			await(game, "TIPS 100000");
			controller.pause().stop().destroy();
		} finally {
			server.stop();
		}
	}
}
