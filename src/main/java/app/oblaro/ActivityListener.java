/*
 * Declares lifecycle callbacks that each receive an Android activity and mirror its stages, plus a
 * readiness check.
 */
package app.oblaro;

import android.app.Activity;

interface ActivityListener {
	public boolean isReady();

	public void onCreate(Activity activity);

	public void onStart(Activity activity);

	public void onResume(Activity activity);

	public void onPause(Activity activity);

	public void onStop(Activity activity);

	public void onRestart(Activity activity);

	public void onDestroy(Activity activity);
}
