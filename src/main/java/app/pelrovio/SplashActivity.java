/*
 * Shows the logo layout, then starts the intent from main.createIntent after delayMillis, using a
 * delayed post on a Handler.
 */
package app.pelrovio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import smpxg.pelrovio_free_hd.R;

/**
 启动闪屏页。延迟一段时间后跳转到主界面。
 */
public class SplashActivity extends Activity {

	/**
	 显示时长，单位毫秒。
	 */
	private static int delayMillis = 500;

	/**
	 启动主界面。
	 */
	private void launchMain() {	
		Intent intent = main.createIntent(this, true);
		startActivity(intent);		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo);
		scheduleLaunch();
	}

	/**
	 在 Handler 中延迟执行启动逻辑。
	 */
	protected void scheduleLaunch() {
		// new Handler() binds to the calling thread's looper.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				launchMain();
			}
			
		}, delayMillis);
	}

}
