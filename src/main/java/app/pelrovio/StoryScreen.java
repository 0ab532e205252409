/*
 * Shows a story text that scrolls over one or two background pictures, with lightning flashes,
 * then calls gameSession.resumeLastSlot. onReset must run before onStart, because onStart uses the
 * text element that onReset fetches. onStart picks one of two texts and fills in the profile name.
 * onUpdate advances scrollPos, crossfades the pictures, flickers the lightning overlay and ends
 * the screen. onDraw moves the text up through a band between picture layers.
 */
package app.pelrovio;

import android.graphics.Canvas;

import app.oblaro.GameView;
import app.oblaro.SceneLayout;
import app.oblaro.Sprite;
import app.oblaro.TextSprite;
import smpxg.pelrovio_free_hd.R;

public class StoryScreen extends SceneLayout {

	private String[] storyLines = new String[] {
		
		//Iron Monsters
		"Master of the Crystal Magic,\nyou're back to your homeland.\nBut wherever you look,\nyou see debris of war machines\nand broken gates of castles.\n" +
		"Many people have\nperished in the war\nagainst Iron Monsters,\nkilling machines created by\nMech Lord.\n" +
		"People\u2019s strength has almost run out.\nEnormous killing armies of\nMech Lord are ready for\nthe final attack.\n%s, it\u2019s time\n" +
		"to use Crystal magic to defend\npeople from the Evil Fate!",
		
		//normal 
		"Mech Lord has been finally defeated\n" +
		"and Iron Monsters have disappeared\n" +
		"from Kingdom of Forty Castles.\n" +
		"Scorched lands\nare turned into\ngrasslands and the sky\nis blue again.\n" +
		"Memories of scary war are fade\naway, but all through the ages\n" +
		"people will glorify their liberator,\nthe mage named %s.",
	};
	
	private boolean canSkip = false;
	private float elapsed = 0.0f, scrollPos = 0.0f, scrollLimit = 1.0f; 
	private Sprite storyImages[] = new Sprite[3];
	TextSprite storyText = null;
	private boolean finished = false;
	private int textVariant = 1;
	private float thunderTimer = 0.0f;

	////////////////////////////////////////////////////////////////////////////////////////
	private void loadImages() {

		// Each onStart creates three new sprites from fin_s1.jpg to fin_s3.jpg; all start disabled
		// until onUpdate enables them.
		for (int i = 0; i < storyImages.length; i++) {
			storyImages[i] = new Sprite("spf", "img/final/fin_s" + String.valueOf(i+1) + ".jpg");
			storyImages[i].setEnabled(false);
		}//for i
		
		storyImages[2].setPosition(5.0f, 5.0f);
		storyImages[2].setEnabled(false);
		storyImages[2].setBlendMode(0x0F);
	}//loadImages() 

	///////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onReset() {
		storyText = (TextSprite)getElement("storytext");
		storyText.getPaint().setSubpixelText(true);
		storyText.getPaint().setAntiAlias(true);
		storyText.getPaint().setDither(true);
	}//onReset

	///////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onStart() {
		elapsed = 0.0f;
		scrollPos = 0.0f;
		finished = false;
		canSkip = false;

		loadImages();

		// Profiles below level 40 get text 0; the rest get text 1.
		if (GameController.dataHolder.getProfile().level < 40)
			textVariant = 0;
		else
			textVariant = 1; 
		
		storyText.setText(String.format(storyLines[textVariant], GameController.dataHolder.getProfile().name));
		
		switch (textVariant) {
		case 0:
			// onUpdate ends the screen once scrollPos passes this limit; the longer text 0 gets
			// the larger limit.
			scrollLimit = 65.0f;
			break;
		case 1:
			scrollLimit = 40.0f;
			break;
		}//switch
	}//onStart

	///////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onDraw(Canvas canvas) {
		// The band from y 395 to 475 is drawn before the text and the rest of each picture after
		// it, so the later layers cover any text outside the band.
		for (int i = 0; i <= 1; i++) {
			storyImages[i].setClip(0, 395, 320, 475);
			storyImages[i].draw(canvas);
		}//for
		
		//draw text
		float py = 440.0f - scrollPos*8.0f;
		// The text starts at y 440 and rises 8 units per unit of scrollPos; scrollPos 10 puts it
		// at 360.
		storyText.setPosition(160.0f, py);
		storyText.draw(canvas);

		for (int i = 0; i <= 1; i++) {
			storyImages[i].setClip(0, 0, 320, 395);
			storyImages[i].draw(canvas);
			storyImages[i].setClip(0, 475, 320, 485);
			storyImages[i].draw(canvas);
		}//for
		
		storyImages[2].draw(canvas);
	}//onDraw

	///////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onInput(GameView.QueuedEvent event) {
		// Only event type 4 acts, and only after canSkip is set, 4 units of elapsed time in. A
		// skip returns true and, unlike the natural end, leaves gameflags unchanged.
		if (canSkip && (event.type == 4)) {
			if (canSkip) {
				finished = true;
				GameController.gameSession.resumeLastSlot();
				return true;
			} else {
				scrollPos += 1.0f;
			}//if
		}//if
		
		return false;
	}//onInput()

	///////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onUpdate(float dt) {
		if (finished)
			return;
		// Reaching the limit sets bit 1 of the profile's gameflags before resuming; finished stops
		// later calls from resuming again.
		if (scrollPos > scrollLimit) {
			finished = true;
			GameController.dataHolder.getProfile().gameflags |= 1; 
			GameController.gameSession.resumeLastSlot();
			return;
		}//if

		elapsed += dt; scrollPos += dt; thunderTimer += dt;
		
		if (elapsed > 4.0f)
			canSkip = true;
		
		// For text 1, picture 1 fades in as scrollPos goes from 9 to 12, with alpha (scrollPos -
		// 9)/3, so 0.5 at 10.5. Picture 0 is hidden once scrollPos passes 12.
		if (textVariant == 1) {
			if ((scrollPos > 9.0f) && (scrollPos <= 12.0f)) {
				float aa = (scrollPos - 9.0f)/3.0f;
				storyImages[1].setColor(aa, 1.0f, 1.0f, 1.0f);
			} else {
				storyImages[1].setColor(1.0f, 1.0f, 1.0f, 1.0f);
			}//if
			storyImages[1].setEnabled(scrollPos >= 9.0f);
			storyImages[0].setEnabled(scrollPos <= 12.0f);
		} else {
			storyImages[0].setEnabled(true);
		}//if
			
		//check for LIGHTNING
		
		//enable it in specific time intervals
		if (	((textVariant == 1) && (scrollPos > 4.0f) && (scrollPos < 6.0f)) ||
				((textVariant == 0) && ((Math.sin(2.0*scrollPos) + Math.cos(1.5*scrollPos) > 0.95)))) {
			// Lightning runs while scrollPos is between 4 and 6 for text 1, or while sin(2s) +
			// cos(1.5s) exceeds 0.95 for text 0. Its alpha is 20 × (sin(100s) + cos(50s)), capped
			// at 1 and set to 0 when negative, so the flash switches fully on and off rapidly.
			float aa = (float)Math.min(20.0f*(
					Math.sin(	100.0*scrollPos) + Math.cos(50.0*scrollPos)), 1.0f);
			if (aa < 0)
				aa = 0.0f;
			storyImages[2].setColor(aa, 1.0f, 1.0f, 1.0f);
			storyImages[2].setEnabled(true);
			
			// thunderTimer limits the thunder sound to once per 2.5 units while lightning lasts.
			if (thunderTimer > 2.5f) { 
				GameController.soundManager.setVolume(R.raw.thunder);
				thunderTimer = 0.0f;
				}//if
			} else {	
				storyImages[2].setEnabled(false);
				}//if
	}//onUpdate()
	
}//class StoryScreen
