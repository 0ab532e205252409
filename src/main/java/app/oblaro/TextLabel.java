/*
 * Draws a frame-based touch sprite with a line of text on top and turns a touch-down inside its
 * box into a delayed click. handleTouch marks the label pressed and starts a 0.3 second timer;
 * onUpdate counts it down, then clears pressed and sets clicked, which consumeClick reads and
 * clears once. While pressed, autoState picks frame 1 and the text shifts by pressOffset.
 */
package app.oblaro;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import app.pelrovio.GameController;

/**
 * Takes 1-3 frames for button states + text
 * 0-frame is a normal state<br>
 * 1-frame is a pressed state<br>
 * 2-frame is an disabled state<br>
 * If button is disabled and there's 3 frames, then the 3-rd frame will be displayed<br>
 * If button is pressed for a moment - the clicked will be set to true<br>
 * */

public class TextLabel extends TouchSprite {
	private boolean pressed = false;
	private String text = null;
	private Paint textPaint = null;
	private Point offset = new Point(0, 0);
	/**
	 * While pressed, the text moves one unit down, scaled by textureScale.
	 */
	private Point pressOffset = new Point(0, 1);

	/**
	 * Seconds left before a press becomes a click; 0 means idle.
	 */
	private float pressTimer = 0;
	public boolean clicked = false;
	/**
	 * When false, draw keeps whatever frame the caller set.
	 */
	public boolean autoState = true;
	public int state = 0;

	public TextLabel(String id, String bitmapName, int framesPerRow, int frameCount, String text) {
		super(id, bitmapName, framesPerRow, frameCount);
		this.text = text;

		textPaint = new Paint();
		textPaint.setSubpixelText(true);
		textPaint.setAntiAlias(true);
		// Size is 10 units times textureScale, e.g. 20 pixels at scale 2.
		textPaint.setTextSize(10 * GameController.textureScale);
		textPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
		setColorArgb(1, 1, 1, 1);
	}

	@Override
	public void draw(Canvas canvas) {
		if (!isEnabled()) return;

		// Transformed path: the text is drawn under the sprite's matrix, so the offset is local to
		// the sprite.
		if(!isUntransformed()) {
			if (getBitmap() != null) {
				if (autoState) {
					if (!pressed) {
						// Frame 2 is used only when touch is disabled and a third frame exists;
						// otherwise frame 0 is used.
						if (!isTouchEnabled() && getFrameCount() > 2) {
							setFrame(2);
						} else {
							setFrame(0);
						}
					} else {
						setFrame(1);
					}
				}
				super.draw(canvas);
			}
			canvas.save();
			canvas.setMatrix(getMatrix());

			// Text alpha copies sprite alpha, halved when touch is off (e.g. 200 becomes 100), and
			// is set only when it differs.
			int color = getPaint().getAlpha();
			if (isTouchEnabled()) {
				if (textPaint.getAlpha()!=color) {
					textPaint.setAlpha(color);
				}
			} else {
				if (textPaint.getAlpha()!=color/2) {
					textPaint.setAlpha(color/2);
				}
			}

			if (text != null) {
				if (!pressed) {
					canvas.drawText(text, offset.x * GameController.textureScale, offset.y * GameController.textureScale, textPaint);
				} else {
					canvas.drawText(text, (offset.x + pressOffset.x) * GameController.textureScale, (offset.y + pressOffset.y) * GameController.textureScale, textPaint);
				}
			}

			canvas.restore();
		} else {
			if (getBitmap() != null) {
				if (autoState) {
					if (!pressed) {
						if (!isTouchEnabled() && getFrameCount() > 2) {
							setFrame(2);
						} else {
							setFrame(0);
						}
					} else {
						setFrame(1);
					}
				}
				super.draw(canvas);
			}

			int color = getPaint().getAlpha();
			if (isTouchEnabled()) {
				if (textPaint.getAlpha()!=color) {
					textPaint.setAlpha(color);
				}
			} else {
				if (textPaint.getAlpha()!=color/2) {
					textPaint.setAlpha(color/2);
				}
			}

			if (text != null) {
				if (!pressed) {
					canvas.drawText(text, (getX() + offset.x) * GameController.textureScale, (getY() + offset.y) * GameController.textureScale, textPaint);
				} else {
					canvas.drawText(text, (getX() + offset.x + pressOffset.x) * GameController.textureScale, (getY() + offset.y + pressOffset.y) * GameController.textureScale, textPaint);
				}
			}
		}
	}

	/**
	 * Set a font from assets
	 */
	public void setFontAsset(String path) {
		Typeface typeface = null;
		// An empty path keeps the current typeface.
		if (path.length() > 0) typeface = Typeface.createFromAsset(GameController.activity.getAssets(), path);
		if (typeface != null) this.setTypeface(typeface);
	}

	/**
	 * Colors only the text and replaces what setColorArgb set.
	 */
	public void setColor(int color) {
		textPaint.setColor(color);
	}

	public void setTextSize(float size) {
		textPaint.setTextSize(size * GameController.textureScale);
	}

	/**
	 * Returns true once for each click; the next call returns false.
	 */
	public boolean consumeClick() {
		if(clicked) {
			clicked=false;
			return true;
		}
		return false;
	}

	/**
	 * Each 0..1 channel is scaled to 0..255 and clamped, e.g. 1.2 gives 306, which becomes 255.
	 */
	public void setColorArgb(float alpha, float red, float green, float blue) {
		int a = (int)(alpha*255f);
		if (a > 255) a = 255;
		if (a < 0) a = 0;
		int r = (int)(red*255f);
		if (r > 255) r = 255;
		if (r < 0) r = 0;
		int g = (int)(green*255f);
		if (g > 255) g = 255;
		if (g < 0) g = 0;
		int b = (int)(blue*255f);
		if (b > 255) b = 255;
		if (b < 0) b = 0;
		textPaint.setARGB(a,r,g,b);
	}

	@Override
	public boolean handleTouch(GameView.QueuedEvent ev) {
		// The base class accepts only touch-down events inside the frame box while the label is
		// enabled and touch-enabled.
		if(!super.handleTouch(ev)) return false;
		// 4 is the touch-down event type
		if(ev.type == 4) {
			pressed = true;
			// A new touch-down restarts the 0.3 second countdown.
			pressTimer = .3f;
			return true;
		}
		return false;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setOffset(int x, int y) {
			offset.x = x;
			offset.y = y;
	}

	public void setTypeface(Typeface typeface) {
		textPaint.setTypeface(typeface);
	}

	@Override
	public void onUpdate(float dt) {
		super.onUpdate(dt);

		// A dt larger than the time left still ends the press in that update and sets clicked.
		if (pressTimer != 0) {
			pressTimer -= dt;
			if (pressTimer <= 0) {
				pressTimer = 0;
				pressed = false;
				clicked = true;
			}
		}
	}
}
