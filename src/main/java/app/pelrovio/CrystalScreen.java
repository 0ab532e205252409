/*
 * A test screen that fills a save profile with fixed and random values, loads one background image
 * and many copies of one monster sheet, and draws them according to boolean flags. onReset must
 * run before onDraw, onInput or onUpdate, because it fills the bitmap and sprite arrays that those
 * methods index. onInput flips the flags on events of type 2 and sends profile, ranking and
 * authentication requests to the loader thread. onUpdate advances the sprites and the shared
 * offset array, then polls the loader thread and logs what it returns. onDraw reads offset to
 * shift the tile and small-sprite grids.
 */
package app.pelrovio;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

import app.oblaro.AesCipher;
import app.oblaro.AnimatedSprite;
import app.oblaro.GameView;
import app.oblaro.SceneLayout;
import app.oblaro.SpriteLayer;
import app.oblaro.Sprite;

public class CrystalScreen extends SceneLayout {
	public static class Orbit {
		// Поле для хранения текущего угла орбиты (в радианах)
		private static float angle;
		// Буфер для возврата смещения
		private static float[] offsetBuf = new float[] { 0f, 0f };

		/**
		 * Adds dt/15 to the angle and returns it, and writes sin and cos of the new angle, times
		 * 25, into offsetOut. The caller must keep the returned angle, since no state is stored
		 * here. Example: angle 0 and dt 15 give angle 1 and offset (21.0, 13.5).
		 */
		public static float advanceOrbit(float dt,
										 float pivotX, float pivotY,
										 float angle,
										 float[] offsetOut) {
			// Радиус орбиты задаётся в пикселях
			float radiusPx = 25f;

			// Приращение угла: шаг обновления dt делится на 15, это задаёт темп вращения
			float newAngle = angle + dt / 15f;

			// Смещение по X объекта орбиты относительно pivot
			offsetOut[0] = (float) Math.sin(newAngle) * radiusPx;

			// Смещение по Y объекта орбиты относительно pivot
			offsetOut[1] = (float) Math.cos(newAngle) * radiusPx;

			// Возвращаем актуальный угол для следующего вызова
			return newAngle;
		}
		// Статический блок — просто создание экземпляра анонимного PointModifier

		static {
			new SpriteLayer.PointModifier() {
				// Переопределяем apply для вычисления смещения по текущей точке
				@Override
				public float[] apply(float dt, float pivotX, float pivotY) {
					// Обнуляем буфер смещения на каждый вызов
					offsetBuf[0] = 0f;
					offsetBuf[1] = 0f;

					// The angle lives in a static field, so it carries over from one apply call to
					// the next.
					angle = advanceOrbit(dt, pivotX, pivotY, angle, offsetBuf);

					return offsetBuf;
				}
			};
		}
	}


	private Paint paint;
	Bitmap smallSprites[];
	Bitmap bigSprites[];
	Bitmap loadingImage;
	AnimatedSprite monsterSprites[];
	Sprite effectSprites[];
	/**
	 * The constructor fills this profile. onInput uploads and saves it, and onUpdate compares the
	 * profiles it receives against it.
	 */
	private DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();
	boolean showTiles,showMonsters,showLayerOne,showLayerTwo,
		showLayerThree,flashImage,scaledDraw,showEffects,showOverlay;
	boolean showMonsterActors,tintMonsters,moveMonsters;//monsters active
	Rect srcRect,dstRect;
	/**
	 * advanceOrbit writes this in onUpdate, and onDraw adds it to every tile and small-sprite
	 * position.
	 */
	float[] offset;
	float orbitAngle;
	
	public CrystalScreen() {
		for(int i=0;i<profile.abilStars.length;i++) profile.abilStars[i]=i;

		int sz = profile.score.length;
		profile.campScore=0;
		for(int i=0;i<sz;i++) {
			// Each score falls in 10000..509999, and campScore becomes their sum.
			profile.score[i]=10000+(int)(Math.random()*500000);
			profile.campScore += profile.score[i];
		}

		sz = profile.passTimes.length;
		for(int i=0;i<sz;i++) profile.passTimes[i]=i;
		profile.gameflags=3;
		profile.survScore = 10000 + (int)(Math.random()*500000);
		profile.level = 1;
		profile.skillPoints=1;
		profile.timestamp = 1245061104;
		profile.view = "it's a test!";
		profile.name ="TestPlay1";
		profile.statGamesPlayed = 40;
		profile.statKills = 30;
		profile.statCrystals = 44 * 10;
		profile.statMines   = 332 * 10;
		profile.statTowers  = 33 * 10;
		profile.lastDp = 23 * 10;
		profile.imei = new byte[] {1,2,3,4,5,6,7,8,9,1,2,3,4,5,6,0};

		// scores and names are declared lower down, but Java runs field initializers before the
		// constructor body, so both arrays already exist here.
		for(int i=0;i<scores.length;i++) {
			scores[i] = 0;
			names[i]  = "";
		}
		
		paint = new Paint();
		// Arrays hold 100 entries, but onReset fills only the first 90; the rest stay null.
		bigSprites = new Bitmap[100];
		smallSprites = new Bitmap[100];
		loadingImage = null;
		monsterSprites = new AnimatedSprite[100];
		effectSprites = new Sprite[100];
		showTiles = false;
		showMonsters = false;
		showLayerOne=showLayerTwo=showLayerThree=false;
		flashImage = false;
		scaledDraw = false;
		showEffects=showOverlay=false;
		showMonsterActors=tintMonsters=false;
		moveMonsters = true;
		srcRect = new Rect();
		dstRect = new Rect();
		offset = new float[2];
		orbitAngle = 0;
	}
	
	@Override
	public void onStart() {}
	
	@Override
	public void onReset() {
		AssetManager mgr = GameController.activity.getResources().getAssets();
		InputStream stm=null;
		
		try {
			//load bg image
			stm = mgr.open("img/loading/load_main.jpg");
		} catch (IOException e) { }
		//unpack loader image
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 keeps no alpha, which is enough for an opaque background.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		loadingImage = BitmapFactory.decodeStream(stm, null, opt);
		//close bg stream
		try { stm.close(); } catch (IOException e) {}
		
		//load all 44x44 ful sprites
		for(int i=0;i<90;i++) {
			try {
				// All 90 iterations open the same asset, so every entry is a copy of one sheet.
				stm = mgr.open("img/cardinal/monsters/m13.png");
			} catch (IOException e) {
				GameController.logMessage("Can't load img/cardinal/monsters/m0"+(1+i/10)+".png");
				stm = null;
			}
			
			opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			Bitmap mmap = BitmapFactory.decodeStream(stm, null, opt);
			
			// Crops the top-left corner to at most 44x44; smaller images keep their own size.
			bigSprites[i] = Bitmap.createBitmap(
					mmap,0,0,
					Math.min(44,mmap.getWidth()),
					Math.min(44,mmap.getHeight()));
			//make downscale
			smallSprites[i] = mmap.copy(Bitmap.Config.RGB_565,false);
			// Makes an RGB_565 copy, then crops it to its top-left 32x32 without scaling.
			smallSprites[i] = Bitmap.createBitmap(
					smallSprites[i],0,0,
					Math.min(32,mmap.getWidth()),Math.min(32,mmap.getHeight()));
			
			try {stm.close();} catch (IOException e) {}
		}
		
		// k runs over 9x10 = 90 slots, matching the 90 bitmaps loaded above.
		int k=0;
		for(int i=0;i<9;i++) {
			for(int j=0;j<10;j++) {
				monsterSprites[k] = new AnimatedSprite(
					"","img/cardinal/monsters/m13.png",4,4,false,true);
				monsterSprites[k].startCycle(1,0);
				effectSprites[k] = new Sprite("", "img/cardinal/monsters/ps_exp.png", 10, 10, false, true);
				++k;
			}
		}
		
		//space monster sprites
		int col=2,row=0;
		// Places the first 50 actors in columns of 12 rows, 40 px apart, starting at column 2: i=0
		// goes to (80,0), i=12 to (120,0), and i=49 to (240,40).
		for(int i=0;i<50;i++) {
			monsterSprites[i].setPosition(40*col, 40*row);
			++row;
			if(row==12) {
				++col;
				row=0;
			}
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		int x,y,bound;
		paint.setColor(Color.argb(255, 255, 0, 0));
		paint.setStyle(Paint.Style.FILL);

		if(showLayerOne)
			canvas.drawBitmap(loadingImage, 0, 0, paint);
		if(showLayerTwo)
			canvas.drawBitmap(loadingImage, 0, 0, paint);
		if(showLayerThree)
			canvas.drawBitmap(loadingImage, 0, 0, paint);
		if(flashImage)
			canvas.drawBitmap(loadingImage, 0, 0, paint);
			flashImage=false;
		
		// Fifty tiles in columns of 14 rows, 32 px apart: i=14 starts column 1 at (32,0), plus
		// offset.
		if(showTiles) {
			y=0; x=0;
			for(int i=0;i<50;i++) {
				srcRect.left=0;
				srcRect.top=0;
				srcRect.right=32;
				srcRect.bottom=32;
				
				dstRect.left=x*32+(int)offset[0];
				dstRect.top=y*32+(int)offset[1];
				dstRect.right=x*32+32+(int)offset[0];
				dstRect.bottom=y*32+32+(int)offset[1];
				
				// With scaledDraw, only the top-left 32x32 of each bitmap is drawn into a 32x32
				// cell. Otherwise the whole bitmap, up to 44 px, is drawn and overlaps the next
				// cell.
				if(scaledDraw)
					canvas.drawBitmap(bigSprites[i], srcRect, dstRect, paint);
				else 
					canvas.drawBitmap(bigSprites[i],x*32+(int)offset[0] , y*32+(int)offset[1], paint);
				
				++y;
				if(y==14) {++x; y=0;}
			}
		}
		
		if(showMonsters) {
			y=0; x=0;
			// Ninety small sprites at 14 per column reach column 6, the last one at row 5.
			for(int i=0;i<90;i++) {
				srcRect.left=0;
				srcRect.top=0;
				srcRect.right=32;
				srcRect.bottom=32;
				
				dstRect.left=x*32+(int)offset[0];
				dstRect.top=y*32+(int)offset[1];
				// The destination takes the bitmap's own width and height, not a fixed 32.
				dstRect.right=x*32+smallSprites[i].getWidth()+(int)offset[0];
				dstRect.bottom=y*32+smallSprites[i].getHeight()+(int)offset[1];
				
				if(scaledDraw)
					canvas.drawBitmap(smallSprites[i], srcRect, dstRect, paint);
				else 
					canvas.drawBitmap(smallSprites[i],x*32+(int)offset[0] , y*32+(int)offset[1], paint);
				
				++y;
				if(y==14) {++x; y=0;}
			}
		}

		// Effect positions are set again each frame on a 40 px grid with 12 rows per column.
		if(showEffects) {
			x=0; y=0;
			bound=90;
			for(int i=0;i<bound;i++) {
				effectSprites[i].setPosition(x*40,y*40);
				effectSprites[i].draw(canvas);
				++y;
				if(y==12) {++x; y=0;}
			}
		}

		if(showMonsterActors)
			for(int i=0;i<50;i++)
				monsterSprites[i].draw(canvas);

		// A green marker and blue lines, each one pixel lower, show which flags are on.
		paint.setColor(Color.argb(255, 0, 255, 0));
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(10, 20, 15, 30, paint);

		paint.setColor(Color.argb(255, 0, 0, 255));
		paint.setStyle(Paint.Style.STROKE);
		if(showLayerOne) canvas.drawLine(10,20,15,21,paint);
		if(showLayerTwo) canvas.drawLine(10,21,15,22,paint);
		if(showLayerThree) canvas.drawLine(10,22,15,23,paint);
		if(showMonsters) canvas.drawLine(10,23,15,24,paint);
		if(showTiles) canvas.drawLine(10,24,15,25,paint);
		if(scaledDraw) canvas.drawLine(10,25,15,26,paint);
		if(showEffects) canvas.drawLine(10,26,15,27,paint);
		if(showMonsterActors) canvas.drawLine(10,27,15,28,paint);
		if(showOverlay) canvas.drawLine(10,28,15,29,paint);
		if(tintMonsters) canvas.drawLine(10,29,15,30,paint);
	}
	
	/**
	 * Each array holds 100 entries. getLeaderboard and getScores write into them in onUpdate.
	 */
	private int[] scores = new int[50+50];
	private String[] names = new String[50+50];

	@Override
	public boolean onInput(GameView.QueuedEvent ev) {
		// Only type 2 events act. Each code flips one flag or sends one request, and the method
		// returns false in every case.
		if(ev.type==2 && ev.code==54)
			GameController.loaderThread.requestUpload(profile);
		if(ev.type==2 && ev.code==52)
			GameController.loaderThread.requestSave(10000, profile);
		if(ev.type==2 && ev.code==31) {
			GameController.loaderThread.requestRanking(10000, 0, 150);
		}
		if(ev.type==2 && ev.code==50) {
			GameController.loaderThread.requestAuthentication();
		}

		if(ev.type==2 && ev.code==7)
			showOverlay^=true;
		if(ev.type==2 && ev.code==8)
			showLayerOne^=true;
		if(ev.type==2 && ev.code==9)
			showLayerTwo^=true;
		if(ev.type==2 && ev.code==10)
			showLayerThree^=true;
		if(ev.type==2 && ev.code==11)
			showTiles^=true;
		if(ev.type==2 && ev.code==12)
			showMonsters^=true;
		// Set rather than flipped; onDraw clears it.
		if(ev.type==2 && ev.code==13)
			flashImage = true;
		if(ev.type==2 && ev.code==14)
			scaledDraw^=true;
		if(ev.type==2 && ev.code==15)
			showEffects^=true;
		if(ev.type==2 && ev.code==16)
			showMonsterActors^=true;
		if(ev.type==2 && ev.code==45) {
			//tint
			tintMonsters^=true;
			// Indexes all 90 actors, so it depends on onReset having created them.
			for(int i=0;i<90;i++) {
				if(tintMonsters) monsterSprites[i].setColor(0.5f, 1f, 1f, 1f);
				else monsterSprites[i].setColor(1f, 1f, 1f, 1f);
			}
		}
		if(ev.type==2 && ev.code==51) {
			//monsters move?
			moveMonsters^=true;
			for(int i=0;i<90;i++) {
				if(moveMonsters)
					monsterSprites[i].startCycle(1,0);
				else monsterSprites[i].stopAnimation();
			}
		}
		return false;
	}

	@Override
	public void onUpdate(float delta) {
		int status;
		
		// The orbit step sits inside the 50-pass loop, so the angle grows by 50*delta/15 each
		// frame: delta 0.3 adds 1 radian.
		for(int i=0;i<50;i++) {
			if(showOverlay && showMonsterActors)
				monsterSprites[i].update(delta);
			
			if(showOverlay && (showTiles || showMonsters))
				orbitAngle = Orbit.advanceOrbit( delta, 0,0, orbitAngle, offset );
		}

		// update must come before getStatus so that the status is current. Status 2 is logged as
		// an error, and other values are matched below.
		GameController.loaderThread.update();
		status = GameController.loaderThread.getStatus();
		if(status!=2) {
			switch(status) {
			case 13:
				GameController.logMessage("NETWORK: receive new name: "+GameController.loaderThread.getPlayerName());
				break;
			case 11:
				int got = GameController.loaderThread.getLeaderboard(scores, names);
				GameController.logMessage("NETWORK: Scores got "+got+"values.");
				for(int i=0;i<got;i++)
					GameController.logMessage((i+1)+" "+names[i] + " "+scores[i]);
				GameController.logMessage("***score tables end***");
				break;
			case 14:
				GameController.logMessage("NETWORK: User's place is "+GameController.loaderThread.getScoreCount());
				break;					
			case 10:
				String dec="";

				GameController.loaderThread.getScores(scores);
				byte [] imei = new byte[16];

				int bCount = 0;
				// ++bCount is a pre-increment, so scores[1]..scores[16] become the bytes, each
				// cast keeping its low 8 bits, while scores[0] is logged as the timestamp.
				for(int j=0;j<16;j++) imei[j] = (byte)scores[++bCount];
				for(int j=0;j<16;j++) dec+=AesCipher.byteToText(imei[j]);

				GameController.logMessage("NETWORK: User sent ok with IMEI "+dec+" and timestamp = "+scores[0]);
				break;
			case 15:
				String dec2="";

				GameController.loaderThread.getScores(scores);
				byte [] imei2 = new byte[16];

				int bCount2 = 0;
				for(int j=0;j<16;j++) imei2[j] = (byte)scores[++bCount2];
				for(int j=0;j<16;j++) dec2+=AesCipher.byteToText(imei2[j]);

				GameController.logMessage("NETWORK: No record for profile with IMEI "+dec2+" and timestamp = "+scores[0]);
				break;
			case 12:
				// Room is allocated for 7 profiles. Only the pgot filled entries are logged, and
				// those equal to the local profile are marked with +.
				DataHolder.SaveDataProfile [] profiles = new DataHolder.SaveDataProfile[7];
				for(int i=0;i<profiles.length;i++) profiles[i] = new DataHolder.SaveDataProfile();

				int pgot = GameController.loaderThread.getProfiles(profiles);
				GameController.logMessage("NETWORK: received "+pgot+" profiles");
				for(int i=0;i<pgot;i++)
					if( GameController.dataHolder.profilesEqual(profiles[i],profile) )
						GameController.logMessage(profiles[i].name+" +");
					else GameController.logMessage(profiles[i].name+" ");
				GameController.logMessage("***profile tables end***");
				break;
			}
		} else {
			GameController.logMessage("NETWORK ERROR!");
		}
	}
}
