package app.pelrovio;

import android.graphics.Canvas;

import app.oblaro.GameView;
import app.oblaro.SceneLayout;

/**
 * Loading scene: fades its image out first, then draws the layout itself.
 */
public class LoadingScreen
        extends SceneLayout {
    /**
     * Seconds left of the opening fade. Counts down from 1.5 and goes negative once the fade is
     * over.
     */
    private float timeLeft;
    
    public LoadingScreen() {
        timeLeft=1.5f;
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onStart() {
    }

    @Override
    /**
     * We will only draw special image until application is not initialized already then draw layout itself.
     */
    public void onDraw(Canvas canvas) {
        // While the fade runs, only element 1 is drawn over black, not the whole layout.
        if (timeLeft>0) {
        	canvas.drawColor(0xff000000);
        	getElementAt(1).draw(canvas);
        } else {
            if (!GameController.isReady) {
            	getElementAt(1).setEnabled(false);
            }
            draw(canvas);
        }
    }

	@Override
	public void onUpdate(float dt) {
		// The first colour component is timeLeft/1.5*4 capped at 1. It stays 1 for the first 1.125
		// s and drops in the last 0.375 s; with 0.3 s left it is 0.8.
		timeLeft-= dt;
		if(timeLeft<0) {}
		else
		getElementAt(1).setColor(Math.min(1.0f, timeLeft/1.5f*4), 1.0f,1.0f,1.0f);
	}
    
	@Override
	public boolean onInput(GameView.QueuedEvent event) {
		return false;
	}
}
