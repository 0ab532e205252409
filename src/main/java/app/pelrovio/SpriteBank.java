package app.pelrovio;

import app.oblaro.Sprite;

/**
 * Fixed slot counts. overlapSprites matches files o_01 to o_11, and tilesetSprites matches tileset
 * numbers 1 to 3.
 */
public class SpriteBank {
	
	public Sprite hudSprites[];
	public Sprite monsterSprites[];
	public Sprite gateSprites[];
	public Sprite backgroundSprite;
	public Sprite tilesetSprites[];
	public Sprite overlapSprites[];
	public Sprite effectSprites[];
	public Sprite projectileSprites[];
	public Sprite iconSprites[];
	
	SpriteBank() {
		hudSprites = new Sprite[15];
		monsterSprites = new Sprite[20];
		gateSprites = new Sprite[2];
		backgroundSprite = null; 
		tilesetSprites = new Sprite[3];
		overlapSprites = new Sprite[11];
		effectSprites = new Sprite[4];
		projectileSprites = new Sprite[3];
		iconSprites = new Sprite[5];
	}//SpriteBank()
	
}//class SpriteBank
