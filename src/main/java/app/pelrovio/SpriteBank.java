/*
 * Groups the game's sprite arrays in one object. The constructor sizes each array once and leaves
 * its elements null for loaders such as TileMap.loadTextures to fill.
 */
package app.pelrovio;

import app.oblaro.Sprite;

public class SpriteBank {
	
	public Sprite monsterSprites[];
	public Sprite gemSprites[];
	public Sprite linkBarSprites[];
	public Sprite digitSprite;
	public Sprite tilesetSprites[];
	public Sprite overlapSprites[];
	public Sprite effectSprites[];
	public Sprite projectileSprites[];
	public Sprite monsterEffectSprites[];
	
	SpriteBank() {
		monsterSprites = new Sprite[15];
		gemSprites = new Sprite[20];
		linkBarSprites = new Sprite[2];
		digitSprite = null; 
		tilesetSprites = new Sprite[3];
		overlapSprites = new Sprite[11];
		effectSprites = new Sprite[4];
		projectileSprites = new Sprite[3];
		monsterEffectSprites = new Sprite[5];
	}//SpriteBank()
	
}//class SpriteBank
