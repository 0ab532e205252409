/*
 * Shows a one-off news banner built from the stored news.dat payload: onResume verifies the
 * trailing checksum, decodes the text and the link, loads the panel and button sprites and starts
 * a slide-in animation. The host drives update, draw and onTouch, and all three do nothing until
 * visible is set. A tap on the button box (or the icon box, when an icon exists) sets pressed and
 * a 0.300 countdown, and update runs that down before it opens the link with an ACTION_VIEW
 * intent. A tap on the close box deletes news.dat, drops the sprites and hides the panel.
 */
package app.pelrovio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;

import app.oblaro.AesCipher;
import app.oblaro.GameView;
import app.oblaro.Interpolator;
import app.oblaro.TextBlock;
import app.oblaro.Sprite;

public class NewsPanel
{
	private Sprite buttonSprite = null;
	private TextBlock label = null;
	private Sprite panelSprite = null;
	private Bitmap icon = null;		
	private boolean visible = false;
	private Interpolator animator = new Interpolator();
	private String newsUrl = "";
	private int state = 0;
	private float t = 0;
	private boolean pressed = false;
	
	private Paint paint = new Paint();
	private int originX = -1;
	private int originY = -1;
	private int buttonX = 243;
	private int buttonY = 68;
	private int iconX = 8;
	private int iconY = 27;
	private int labelX = 10;
	private int labelY = 38;
	private int labelPad = -1;
	private Rect bounds1 = new Rect();
	private Rect bounds2 = new Rect();
	
	public NewsPanel()
	{
	}

	/**
	 * Shows the stored news, if any. news.dat is the news payload as the server sent it
	 * ([byte 24][int news id][byte n][n chars text][byte m][m chars link]) and its checksum.
	 */
	public void onResume()
	{
		byte[] news = AesCipher.readFile("news.dat");
		// The payload needs at least 11 bytes, and its last four bytes must equal the checksum of
		// everything before them. A panel that is already visible is not rebuilt.
		if (visible || news == null || news.length < 11 || AesCipher.readInt(news, news.length - 4) != AesCipher.computeChecksumRange(news, 0, news.length - 4))
			return;
		label = new TextBlock();
		// The text starts at offset 5, after the type byte and the four-byte id. Each char takes
		// two bytes, so the link's length byte sits at 5 + 1 + 2n; a 3-char text puts it at 12.
		label.text = readText(news, 5);
		newsUrl = readText(news, 6 + 2 * label.text.length());
		paint.setAntiAlias(true);
		paint.setColor(0xffffffff);
		paint.setTypeface(Typeface.createFromAsset(GameController.activity.getAssets(), "fonts/TANGODI_.TTF"));
		paint.setTextSize(13 * GameController.textureScale);
		label.paint = paint;
		panelSprite = new Sprite("news_bg", "img/news/panel.png");
		buttonSprite = new Sprite("news_btn", "img/news/button.png", 1, 2, false, false);
		// Every touch box in onTouch is measured from originX/originY, not from the animated
		// position, so taps match the panel only once it has come to rest.
		originX = 0;
		originY = 170;
		// slides down from above the screen
		animator.start(0, originX, -130);
		animator.start(0.5f, originX, originY);
		state = 0;
		t = 0;
		pressed = false;
		visible = true;
	}
	
	/**
	 * Reads a length byte at off, masked to 0–255, then that many two-byte chars straight after
	 * it.
	 */
	private static String readText(byte[] b, int off)
	{
		char[] c = new char[b[off] & 0xFF];
		for (int i = 0; i < c.length; i++)
			c[i] = AesCipher.readChar(b, off + 1 + 2 * i);
		return new String(c);
	}
	
	/**
	 * Resets each sprite before dropping it. draw and update use these fields without null checks
	 * while visible is true, so the caller clears visible alongside this.
	 */
	private void release()
	{
		icon = null;
		if (panelSprite != null)
		{
			panelSprite.reset();
			panelSprite = null;
		}
		if (buttonSprite != null)
		{
			buttonSprite.reset();
			buttonSprite = null;
		}
		label = null;
	}
	
	public void draw(Canvas canvas)
	{
		if (!visible)
			return;
		// Panel, button and label all follow animator.current, so they move together during the
		// slide.
		panelSprite.setPosition(animator.current[0], animator.current[1]);
		panelSprite.draw(canvas);
		buttonSprite.setPosition(animator.current[0] + buttonX, animator.current[1] + buttonY);
		buttonSprite.draw(canvas);
		// labelPad is -1, which shifts the label one pixel left of labelX.
		label.posX = (int)animator.current[0] + labelX + labelPad;
		label.posY = (int)animator.current[1] + labelY;
		label.draw(canvas);
	}
	
	public boolean isActive()
	{
		return visible;
	}
	
	public void onTouch(GameView.QueuedEvent e)
	{
		if (!visible)
			return;
		// After a press, input waits until update has counted t down, cleared pressed and opened
		// the link.
		if (t > 0 || pressed)
			return;
		// Only event type 3 is acted on; every other type is ignored.
		if (e.type == 3)
		{
			// close button
			if (e.code >= originX + 272 && e.code <= originX + 272 + 44 && e.meta >= originY - 5 && e.meta <= originY - 5 + 44)
			{
				// Removing news.dat stops onResume from showing the same news again; a failed
				// delete is silently ignored.
				try { GameController.activity.deleteFile("news.dat"); } catch (Exception ex) {}
				release();
				visible = false;
				return;
			}
			if (state == 0 && buttonSprite != null)
			{
				// The button box spans getFrameWidth by getFrameHeight of buttonSprite.
				if (e.code >= originX + buttonX && e.code <= originX + buttonX + buttonSprite.getFrameWidth() && e.meta >= originY + buttonY && e.meta <= originY + buttonY + buttonSprite.getFrameHeight())
				{
					pressed = true;
					t = 0.300f;
					buttonSprite.setFrame(1);
				}
				// This box is checked only when an icon bitmap is set, and it triggers the same
				// press as the button.
				if (icon != null && e.code  >= originX + iconX && e.code <= originX + iconX + icon.getWidth() && e.meta >= originY + iconY && e.meta <= originY + iconY + icon.getHeight())
				{
					pressed = true;
					buttonSprite.setFrame(1);
					t = 0.300f;
				}
			}
		}
	}
	
	public void update(float tick)
	{
		if (!visible)
			return;
		
		// pressed is handled on the first update where t is no longer positive, so the pressed
		// frame stays up for about 0.300 of tick time before the link opens.
		if (t > 0)
			t -= tick;
		else if (pressed)
		{
			// the button opens the news link once its pressed frame has shown
			pressed = false;
			buttonSprite.setFrame(0);
			GameController.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newsUrl)));
		}
		
		// Sprites and the slide keep advancing while the press countdown runs.
		buttonSprite.update(tick);
		panelSprite.update(tick);
		animator.update(tick);
	}
}
