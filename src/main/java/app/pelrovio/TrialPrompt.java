/*
 * Shows a full-screen trial prompt. show makes it visible and sets a timer of 1 that update counts
 * down; after that, a type-3 touch plays a click, opens a store details page and calls
 * GameController.hardExit.
 */
package app.pelrovio;

import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;

import app.oblaro.GameView;
import app.oblaro.Sprite;
import smpxg.pelrovio_free_hd.R;

public class TrialPrompt
{
	private Sprite bg = null;
	private boolean shown = false;
	private float timer = 1;
	
	public TrialPrompt()
	{
		bg = new Sprite("bg", "img/menu/trial.jpg");
	}
	
	public void hide()
	{
		shown = false;
	}
	
	public boolean isVisible()
	{
		return shown;
	}
	
	public void show(int activityId)
	{
		shown = true;
		timer = 1;
	}
	
	public void draw(Canvas canvas)
	{
		if (!shown)
			return;
		bg.draw(canvas);
	}
	
	public void update(float tick)
	{
		if (timer > 0)
			timer -= tick;
	}
	
	public void onButtonClick(int x, int y)
	{
		GameController.soundManager.setVolume(R.raw.menu_btnclick);
		openMarketPage(ObfuscatedStrings.decryptString(1));
		GameController.hardExit();
	}
	
	public void openMarketPage(String url)
	{
		try
		{
			// The argument is a package id that becomes a market details link. If no activity can
			// open it, the exception is swallowed.
			url = "market://details?id=" +  url;
			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			marketIntent.setData(Uri.parse(url));
            GameController.activity.startActivity(marketIntent);    			            
		}
		catch (Exception e) {}
	}
	
	public void onTouch(GameView.QueuedEvent e)
	{
		// Touches are ignored until update has run timer down from 1.
		if (timer > 0)
			return;
		if (!shown)
			return;
		if (e.type == 3)
		{
			onButtonClick(e.code, e.meta);
			shown = false;
		}
	}
}
