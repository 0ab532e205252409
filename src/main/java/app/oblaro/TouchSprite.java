package app.oblaro;

import android.graphics.Rect;

/**
 * This is a base class for all elements, interacted with user touches.<br>
 * Touching logic is implemented in this class.
 * */

public abstract class TouchSprite extends Sprite {
	private boolean touchEnabled = true;
	private Rect hitBox = new Rect();
	
	public TouchSprite(String id, String bitmapName, int framesPerRow, int frameCount) {
		super(id, bitmapName, framesPerRow, frameCount, false, false);
	}

	/**
	 * Returns true only for a touch-down inside the sprite rectangle at ev.code, ev.meta. Disabled
	 * or hidden sprites never report a hit.
	 */
	public boolean handleTouch(GameView.QueuedEvent ev) {
		if (!isTouchEnabled()) {
			return false;
		}
		if(!isEnabled()) return false;
		// Only touch-down events (type 4) are hit-tested
		if(ev.type != 4) return false;
		hitBox.left = (int) getX();
		hitBox.top = (int) getY();
		hitBox.right  =  (int) getX() + getFrameWidth();
		hitBox.bottom = (int) getY() + getFrameHeight();

		// Rect.contains counts the left and top edges and leaves out the right and bottom edges.
		if(hitBox.contains(ev.code, ev.meta)) {
			return true;
		} else {
			return false;
		}
	}

	public void setTouchEnabled(boolean enabled) {
		this.touchEnabled = enabled;
	}
	
	public boolean isTouchEnabled() {
		return touchEnabled;
	}
}
