/*
 * Holds a grid of 63 cells, 7 columns by 9 rows, each 44 units square, with terrain tile ids, lock
 * flags and placed objects. loadLevel fills the cells and positions the drain and source sprites
 * from a LevelTable layout. The place methods then put towers, puddles, vortexes and mines on
 * cells whose terrain fits, and the draw methods render tiles, objects and placement highlights
 * from that state. The sprites, paint and layout are static, so all instances share them, and
 * loadTextures must run before loadLevel and drawObjects read the sprite bank.
 */
package app.pelrovio;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.Serializable;

import app.oblaro.Sprite;
import smpxg.pelrovio_free_hd.R;

public class TileMap {

	public static class Cell implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * objCode values used here: 0 empty, 1 tower, 2 puddle, 3 vortex, 4 mine. tileId
		 * values up to 8 accept puddles and vortexes, values above 8 accept towers.
		 */
		int tileId, gemIdx, objCode;
		boolean isLocked;
		public int useCnt;
		
		Cell() { tileId = 0; isLocked = false; gemIdx = -1; objCode = 0; useCnt = 0; }
	}//Cell
	
	/**
	 * Cell i sits at column i%7 and row i/7 and is drawn at (44*(i%7), 44*(i/7)); cell 23 is
	 * column 2, row 3, at (88, 132).
	 */
	public Cell cells[] = new Cell[9*7];

	/**
	 * Row 0 holds cell codes, row 2 overlap triplets, row 3 preset tower positions, and row 5 the
	 * tileset number, source position and drain position.
	 */
	private static int layout[][];

	static Sprite tileSprite, drainSprite, sourceSprite, towerSprite, puddleSprite;
	private static Paint fillPaint;
	private float[] offset = new float[2];
	
	static final int stepV = 6;
	
	/**
	 * Each construction replaces the shared paint and the tower, puddle and source sprites, and
	 * fills all 63 cells with empty, unlocked defaults.
	 */
	TileMap() {
		fillPaint = new Paint();
		fillPaint.setAntiAlias(false);
		fillPaint.setStyle(Paint.Style.FILL);

		towerSprite = new Sprite("twr", "img/cardinal/tower.png");
		puddleSprite = new Sprite("puddle", "img/cardinal/puddle.png");
		sourceSprite = new Sprite("puddle", "img/cardinal/source.png");
		
		for (int i = 0; i < 9*7; i++)
			cells[i] = new TileMap.Cell();
		}//TileMap
	
	///////////////////////////////////////////////////////////////////////////////////////
	public static void loadTextures() {
		GameController.logMessage("tmap len = " + GameController.gameSession.spriteBank.tilesetSprites.length);
		for (int i = 0; i < GameController.gameSession.spriteBank.tilesetSprites.length; i++)
			GameController.gameSession.spriteBank.tilesetSprites[i] = new Sprite("tiles", 
					"img/cardinal/tileset_" + String.valueOf(1+i)+".jpg", 4, 16, 
					false, false);

		for (int i = 0; i < GameController.gameSession.spriteBank.overlapSprites.length; i++)
			GameController.gameSession.spriteBank.overlapSprites[i] = new Sprite("tiles", 
					String.format("img/cardinal/ovlaps/o_%02d.png", 1+i));

	}//loadTextures

	///////////////////////////////////////////////////////////////////////////////////////
	public boolean placePuddle(int position) {
		// A puddle needs a free cell with tileId 8 or less; out-of-range positions are refused, not
		// thrown.
		if ((position < 0) || (position >= 9*7) || (cells[position].isLocked) || (cells[position].tileId > 8))
			return false;
		cells[position].isLocked = true;
		cells[position].objCode = 2;
		return true;
	}//placePuddle
	
	///////////////////////////////////////////////////////////////////////////////////////
	public boolean placeTower(int position) {
		// The opposite terrain rule from placePuddle: towers need tileId above 8.
		if ((position < 0) || (position >= 9*7) || (cells[position].isLocked) || (cells[position].tileId <= 8))
			return false;
		cells[position].isLocked = true;
		cells[position].objCode = 1;
		return true;
	}//placeTower

	///////////////////////////////////////////////////////////////////////////////////////
	public boolean placeVortex(int position) {
		if ((position < 0) || (position >= 9*7) || (cells[position].isLocked) || (cells[position].tileId > 8))
			return false;
		cells[position].isLocked = true;
		cells[position].objCode = 3;
		// useCnt is ten times spellPower, truncated: spellPower 1.25 gives 12.
		cells[position].useCnt = (int)(10.0f*(DefGame.Tuning.spellPower));
		return true;
	}//placeVortex
	
	///////////////////////////////////////////////////////////////////////////////////////
	public void loadLevel(int levelId) {
		layout = LevelTable.loadLevel(levelId);
		int tilesetIndex = layout[5][0];
		tileSprite = GameController.gameSession.spriteBank.tilesetSprites[tilesetIndex - 1];
		for (int i = 0; i < layout[0].length; i++) { 
			// The last two digits of a code give the tile id and a hundreds digit of 2 locks the
			// cell: 212 gives tileId 12, locked; 105 gives tileId 5, unlocked.
			cells[i].tileId = layout[0][i]%100;
			cells[i].objCode = 0;
			cells[i].gemIdx = -1;
			cells[i].isLocked = (layout[0][i]/100 == 2);
			}//for i
		
		//init drain
		int drainPos = layout[5][2];

		Sprite tmp = drainSprite;
		// Positions above 56 get the horizontal drain. Example: position 60 is column 4, row 8,
		// and is placed at (132, 339).
		if (drainPos > 8*7) {
			drainSprite = new Sprite("drain", "img/cardinal/drain_h.png");
			drainSprite.setPosition(44*(drainPos%7) - 44, 44*(drainPos/7) - 13);
		} else {
			drainSprite = new Sprite("drain", "img/cardinal/drain_v.png");
			drainSprite.setPosition(44*(drainPos%7)-13, 44*(drainPos/7) - 44);
		}//if

		//init source
		int startPos = layout[5][1];
		// The source is drawn one row above its cell, plus 8: start position 3 gives (132, -36).
		sourceSprite.setPosition(44*(startPos%7), 44*(startPos/7 - 1) + 8);	
		// Preset towers lock their cells, so the place methods that check isLocked refuse them.
		for (int i = 0; i < layout[3].length; i++) {
			cells[layout[3][i]].objCode = 1; //as tower
			cells[layout[3][i]].isLocked = true;
			}//for i		
		
		if (tmp != null)
			tmp.reset();
		}//loadLevel()

	///////////////////////////////////////////////////////////////////////////////////////
	public void drawObjects(Canvas canvas) {
		int od[] = layout[2];
		// layout[2] holds triplets of a 1-based overlap number, x and y: 3, 50, 80 draws o_03.png
		// at (50, 80). Values left over after the last full triplet are ignored.
		for (int j = 0; j < layout[2].length/3; j++) {
			GameController.gameSession.spriteBank.overlapSprites[od[3*j]-1].setPosition(od[3*j+1], od[3*j+2]);
			GameController.gameSession.spriteBank.overlapSprites[od[3*j]-1].draw(canvas);
		}//for j
		
		drainSprite.draw(canvas);
		sourceSprite.draw(canvas);
		// Only towers and puddles are drawn here; vortex and mine codes match no case.
		for (int i = 0; i < cells.length; i++) {		
			float dx = 0.0f, dy = 0.0f;
			switch (cells[i].objCode) {
				case 1:
					towerSprite.setPosition(44*(i%7)-3, 44*(i/7)-3);
					towerSprite.draw(canvas);
					break;
					
				case 2:
					// Puddles on tile ids 1 to 4 shift 4 units diagonally, with the same sign
					// pattern getFlowOffset uses.
					switch (cells[i].tileId) { 
					case 0x1: dx = 4.0f; dy = 4.0f; break;
					case 0x2: dx = -4.0f; dy = 4.0f; break;
					case 0x3: dx = -4.0f; dy = -4.0f; break;
					case 0x4: dx = 4.0f; dy = -4.0f; break;
					default: dx = 0.0f; dy = 0.0f; break;
					}//switch
					
					puddleSprite.setPosition(44*(i%7) + 7 + dx, 44*(i/7) + stepV + dy);
					puddleSprite.draw(canvas);
					break;
					
			}//switch
		}//for i
	}//drawObjects
	
	///////////////////////////////////////////////////////////////////////////////////////
	public boolean placeMine(int position) {
		// Only range and terrain are checked, not isLocked, so a mine can go onto an occupied cell
		// with tileId 8 or less and replace its object code.
		if ((position < 0) || (position >= 9*7) || (cells[position].tileId > 8))
			return false;
		cells[position].isLocked = true;
		cells[position].objCode = 4;
		return true;
	}//placeMine

	///////////////////////////////////////////////////////////////////////////////////////
	public float[] getFlowOffset(int pos, float cursor) {
		// Every call returns the same offset array, so a caller must copy the values before
		// calling again. Tile 2 with cursor 3 gives (-3, 3).
		switch (cells[pos].tileId) { 
		case 0x1: 
			offset[0] = cursor; 
			offset[1] = cursor; 
			break;
		case 0x2: 
			offset[0] = -cursor; 
			offset[1] = cursor; 
			break;
		case 0x3: 
			offset[0] = -cursor; 
			offset[1] = -cursor; 
			break;
		case 0x4: 
			offset[0] = cursor; 
			offset[1] = -cursor; 
			break;
		default: 
			offset[0] = 0;
			offset[1] = 0;
			break;
		}//switch
		
		return offset;
	}//getFlowOffset
	
	///////////////////////////////////////////////////////////////////////////////////////
	public void drawTiles(Canvas canvas) {
		if (tileSprite == null)
			return;
		for (int i = 0; i < cells.length; i++) {
			// The frame index is tileId - 1, so tile id 1 uses frame 0.
			tileSprite.setFrame(cells[i].tileId - 1);
			tileSprite.setPosition(44*(i%7), 44*(i/7));
			tileSprite.draw(canvas);
			}//for i	
	}//drawTiles

	///////////////////////////////////////////////////////////////////////////////////////
	public void drawTileFaded(Canvas canvas, int index, float alpha) {
		tileSprite.setFrame(cells[index].tileId - 1);
		tileSprite.setPosition(44*(index%7), 44*(index/7));
		tileSprite.setColor(alpha, 1, 1, 1);
		tileSprite.draw(canvas);
		// tileSprite is shared, so its colour is set back to opaque for the next draw.
		tileSprite.setColor(1, 1, 1, 1);
	}//drawTileFaded
	
	///////////////////////////////////////////////////////////////////////////////////////
	public void drawHighlights(Canvas canvas, int mode) {
		for (int i = 0; i < cells.length; i++) {
			// Every cell starts green and is recoloured when the mode's rule refuses it; mode 1
			// marks the cells placeTower would refuse.
			fillPaint.setColor(0x8000FF00);
			switch (mode) {
			case 1:
				if (cells[i].isLocked || (cells[i].tileId <= 8))
					fillPaint.setColor(-R.anim.abc_fade_in);
				break;
			case 2:
				// Mode 2 marks the cells placePuddle and placeVortex would refuse.
				if (cells[i].isLocked || (cells[i].tileId > 8))
					fillPaint.setColor(-R.anim.abc_fade_in);
				break;
			case 4:
				// Mode 4 also treats cells holding a puddle or vortex as allowed, even though they
				// are locked.
				if ((cells[i].isLocked && (cells[i].objCode != 2) && (cells[i].objCode != 3)) || (cells[i].tileId > 8))
					fillPaint.setColor(-R.anim.abc_fade_in);
				break;
			}//switch
			
			// Cell coordinates are multiplied by textureScale to get canvas pixels: cell 8 at
			// scale 2 covers 88 to 176 on both axes.
			int xx = 44*(i%7), yy = 44*(i/7);
			canvas.drawRect(xx*GameController.textureScale, yy*GameController.textureScale, 
					(xx + 44)*GameController.textureScale, (yy + 44)*GameController.textureScale, 
					fillPaint);
			}//for i
	}//drawHighlights
	
}//class TileMap
