/*
 * Builds and draws an info panel. show uses the state to pick a row of text from messages and the
 * matching row of layoutTable. It fills a fixed pool of text sprites, formatting in numbers taken
 * from a crystal, a monster, the save or the level data passed to it. It then stacks the labels
 * vertically and enables any pictures the row names. draw paints a translucent box sized to that
 * stack, optionally growing it out of the point given to setTouchPoint as slideOffset falls by
 * slideSpeed*5 per frame, and draws text and pictures only once the slide is over. setGame must
 * store the game before states 2 and 3 are shown, and show must run before draw so that the
 * labels, textY and topMargin describe the current state.
 */
package app.pelrovio;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.oblaro.Sprite;
import app.oblaro.SpriteLayer;
import app.oblaro.TextSprite;

/**
 * Holds one reusable set of 24 text labels and five pictures; every show call rewrites them, so an
 * instance displays one panel at a time and draw paints whatever the last show left.
 */
public class HintPanel
{
	// One row per hint, one triple per line: {y step, color, text size}.
	// A negative color selects picture (-color - 1), the third value is then its x offset.
	private static final int[][] layoutTable = 
		{
			{0,0x00FFFFFF,22,44,0x00FF3000,19,25,0x00FFF000,19,25,0x0031FF1C,19,52,0x00FF8000,19,25,0x00FF8000,19,25,0x00C8FF19,19,25,0x00C8FF19,19,25,0x0000B4FF,19,25,0x0000B4FF,19},
			{0,0x00FFFFFF,22,44,0x00FF3C00,19,25,0x0000B4FF,19,25,0x00FC20FF,19,52,0x00B2FF0C,19,25,0x00A0A0FF,19},
			{0,0x00FFFFFF,22,36,0x0000A0FF,19,36,0x00FFFF80,19,25,0x00FFFF80,19,25,0x00FFFF80,19,25,0x0040A0FF,19},
			{0,0x00FFFFFF,22,36,0x0000A0FF,19,44,0x00FFFF80,19,25,0x00D0FF80,19,70,0x0040A0FF,19},
			{0,0x00FFFFFF,22,32,0x0000A0FF,19,32,0x00FFFF80,19,25,0x00FFFF80,19,25,0x00FFFF80,19,25,0x00FF6000,19,25,0x00FF6000,19},
			{0,0x00FFFFFF,22,32,0x0000A0FF,19,32,0x00FFFF80,19,25,0x00FFFF80,19,25,0x00FFFF80,19,25,0x00FF6000,19,25,0x00FF6000,19},
			{0,0x00FFFFFF,22,24,0x00FF1000,19,24,0x00FFFF80,19,22,0x00FFFF80,19,22,0x00FFFF80,19,22,0x00FFFF80,19,22,0x00FFFF80,19,22,0x00FFFF80,19,25,0x0080FFFF,19,22,0x0080FFFF,19,25,0x000080FF,19,28,0x00FF8080,19,22,0x00FF8080,19,22,0x00FF8080,19},
			{0,0x00FFFFFF,22,36,0x00FF8000,19,30,0x00B0B090,19,240,0x0000A0FF,19},
			{0,0x00FFFFFF,22,36,0x000080FF,19,30,0x00FF8000,19,120,0x00B0B090,19,60,0x0000A0FF,19},
			{0,0x00FFFFFF,22,64,0x003060FF,19,28,0x0040E010,19,26,0x00FF4020,19},
			{0,0x00FFFFFF,22,36,0x003060FF,19,28,0x00D0D080,19,75,0x00D0D080,19},
			{0,0x00FFFFFF,19,50,0x00FFEE80,19,130,0x0080FEFF,19,100,0x0080FEFF,19},
			{0,0x00FFEE80,19,60,0x00FFEE80,19},
			{0,0x00FFEE80,19,180,0x00FFEE80,19},
			{0,0x00FFEE80,19,30,0x00FF2010,19,22,0x00FFFF00,19,22,0x0000FF00,19,22,0x001040FF,19,26,0x00FFEE80,19,80,0x00FFEE80,19},
			{0,0x00FFAA40,19,25,0x00FFEE80,19,180,0x00FFDDFF,19,240,0xFFFFFFFD,-68,165,0x00FFEE80,19},
			{0,0x00FFEE80,19,170,0x00FFEEFF,19,30,0x00FFEE80,19,45,0x00FFEE80,19},
			{0,0x00FFEE80,19,180,0x00FFEE80,19},
			{0,0x00FFEE80,19,64,0x00FFFFC0,19,64,0x00FFEE80,19,140,0x00FFEE80,19},
			{0,0x00FFEE80,19,134,0x00B0DDFF,19,75,0x00B0DDFF,19},
			{0,0x00FFEE80,19,175,0x00B0DDFF,19,45,0x00B0DDFF,19},
			{0,0x00FFEE80,19,30,0x00FFFFFF,19,30,0x00C0EEFF,19,50,0x00FFEE80,19,175,0x00FFDDFF,19,85,0x00F0EEFF,19},
			{0,0x00FFEE80,19,236,0xFFFFFFFC,-84,280,0x00FFEE80,19},
			{0,0x00FFEE80,19,70,0x00FFDD00,19,90,0x00FFDDFF,19,85,0x00FFDDFF,19},
			{0,0x00FFEE80,19,175,0x00B0DDFF,19,228,0xFFFFFFFB,-84,124,0x00FFEE80,19},
			{0,0x00FFDDFF,19,70,0x00FFEE80,19,110,0x00FFFF00,19,40,0x00FFFF00,19},
			{0,0x00FFFFFF,22,36,0x00FFD0A0,19,80,0x0040A0FF,19,40,0x0040A0FF,19},
			{0,0x00FFFFFF,22,36,0x00FFD0A0,19,160,0x0040A0FF,19,40,0x0040A0FF,19},
			{0,0x00FFFFFF,22,36,0x00FFD0A0,19,80,0x0040A0FF,19,40,0x0040A0FF,19},
			{0,0x00FFFFFF,22,36,0x00FFD0A0,19,80,0x0040A0FF,19,40,0x0040A0FF,19},
			{0,0x00FFFFFF,22,36,0x00FFD0A0,19,80,0x0040A0FF,19,40,0x0040A0FF,19},
			{0,0x00FFFFFF,22,36,0x00FFD0A0,19,80,0x0040A0FF,19},
			{0,0x00FFFFFF,22,10,0xFFFFFFFF,-51,45,0xFFFFFFFE,5,142,0x00FFD000,19,95,0x00FFD000,19},
			{0,0x00FFFFFF,22,10,0xFFFFFFFF,-51,45,0xFFFFFFFE,5,142,0x00FFD000,19,152,0x00FFD000,19},
			{0,0x00FFFFFF,22,10,0xFFFFFFFF,-51,45,0xFFFFFFFE,5,142,0x00FFD000,19,95,0x00FFD000,19},
			{0,0x00FFFFFF,22,36,0x00FFD0A0,19,120,0x0040A0FF,19},
			{0,0x00FFFFFF,22,36,0x0020A0FF,19,36,0x00FFD0A0,19,60,0x0040A0FF,19},
			{0,0x00FFFFFF,19,60,0x0020FFFF,19,60,0x0020A0FF,19},
			{0,0x00FFEE80,19,20,0x00FFEE80,19},
			{0,0x00FFEE80,19,20,0x00FFEE80,19},
			{0,0x00FFEE80,19,40,0x00FFEE80,19},
			{0,0x00FFEE80,19,50,0x00DDFF80,19,50,0x00FFEEFF,19,80,0x00FFEE80,19},
			{0,0x00FFDD40,19,30,0x00DDFF80,19,205,0xFFFFFFFD,-68,280,0x00FFEE80,19},
			{0,0x00FFEE80,19,60,0x00FFEE80,19},
			{0,0x00FFEE80,19,20,0x00FFEE80,19},
			{0,0x00FFEE80,19,20,0x00FFEE80,19},
		};
	/**
	 * Row n holds the lines shown for state n, top to bottom, and pairs line by line with row n of
	 * layoutTable, which needs at least three ints per line here or show reads past its end. The
	 * %d and %s slots are filled by show through String.format, and empty strings reserve a slot:
	 * the fourth entry of row 15 lines up with a picture triple. The longest row, state 6, has 14
	 * lines, within the 24 labels the constructor builds.
	 */
	private static final String[][] messages = 
		{
			{"Crystal level %d",
				"Attack: %d-%d",
				"Firing speed: +%d of %d",
				"Range: +%d of %d",
				"Fire:",
				"%d%% chance for %d flame damage",
				"Acid:",
				"%d/sec damage for %.1f sec",
				"Frost:",
				"slows down by %d%% for %.1f sec"
			},
			{"%s",
				"Health: %d/%d",
				"Mana for kill: %d",
				"Defence points dec: %d",
				"Acid damage: %d/sec",
				"Frozen: %d%% slow down",
			},
			{"Build Tower",
				"Mana cost: %d",
				"Touch this button and then",
				"any green place",
				"on the map.",
				"Each new tower costs more"
			},
			{"Build Puddle",
				"Mana cost: %d",
				"Slows down monsters.",
				"Touch this button and then\nany green place\non the road.",
				"Each new puddle costs more"
			},
			{"Increase Range",
				"Mana cost: %d",
				"Each time you enchant a crystal,",
				"its attack radius", 
				"increases by 1.",
				"Maximal number of these spells",
				"for Crystal level %d: +%d"
			},
			{"Increase Firing Speed",
				"Mana cost: %d",        
				"Each time you enchant a crystal,", 
				"its firing speed",
				"increases by 1.",
				"Maximal number of these spells",
				"for Crystal level %d: +%d"
			},
			{"Magic Shield",
				"protects the castle",
				"If Iron Monsters reach",
				"the castle gates, only",
				"the shield can save people!",
				"Each monster takes some", 
				"defence points and then the", 
				"shield throws it back to origin.", 
				"You can increase defense",
				"by tapping on the shield.", 
				"1 defense point costs 10 mana",
				"If you don\u2019t have enough defense",
				"points to beat off a monster,", 
				"you will lose."
			},
			{"Crystal Mine",
				"massive burst",
				"Tap on this button and then\ntap on any place of the road\nto put the mine.\nSelected crystal\nwill turn into a mine\n" +
					"If any monster reaches\nthe mine, it explodes and\ndestroys the monsters around it.\n" +
					"Range and damage\ndepend on the crystal's power\nand effects",
				"No mana is needed"
			},
			{"Vortex",
				"Mana cost: %d",
				"%d%% chance to baffle a monster:\nmonster in vortex changes direction\nto opposite for 3 seconds.\nIt collapses after %d monsters\nrun through it",
				"Tap on this button and then\ntap on any place of the road\nto put the vortex.",                              
				""
			},
			{"Next Wave: %d of %d",
				"Monster type: %s",                                                                                                                                                                               
				"Quantity: %d",
				"Health: %d"
			},
			{"Create Crystal",
				"Mana cost: %d",
				"Tap on a cell once:\nall available crystals are blinking.\nThen tap on the blinking shape\nto create a new crystal",
				"",
			},
			{"Welcome to\nPelrovio tutorial!",
				"The gates of the Human Castle\nare broken by the spies of\nMechanical Lord!",
				"Mage, you must destroy\nall Iron Monsters running from\nthe Underground Forge\nbefore they break through\nHuman Castle gates!",
				"",
			},
			{"There is one magical tower \nalready on the map. Plug a crystal\ninto it to be able to attack the enemy",
				"",
			},
			{"First of all create a crystal.\nLook at the Crystals Palette.\nIt has 6 cells for creating crystals\nand the Magic Cell in the center.\n" +
				"Tap on any cell (not the Magic Cell)\nonce and then choose\na crystal you want to create.\nIt costs 150 mana points",
				"",
			},
			{"Crystals may be of 4 types:",
				"Power", "Fire", "Acid", "Ice",
				"Red crystals have the\nmost powerful shots,\nwhile the others have additional\neffects that affect the enemy",
				"",
			},
			{"Attention!",
				"Press the (?) button\nand then tap on any object\n(Crystal, Monster, Magic Shield,\nWaves Indicator, Vortex, or\na button) to see\nits details.",
				"To learn about the shield,\nperform the action\nand tap on it.",
				"",
				"",
			},
			{"It's time to eliminate the first\nwave of Iron Monsters!\nEach destroyed monster\ngives you score points and mana.\nYou can freely move\ncrystals between\ntowers and palette.",
				"Place the crystal on the tower",
				"by tapping on the crystal\nand then the tower.",
				"",
			},                                                                                                                                            
			{"Well done!\nNow take a look at the\nUnderground Forge.\nLook at the Waves Indicator.\nPress the (?) button\n(or press Menu-Info)\nand tap on the Waves Indicator,\nyou will see the parameters\nof the next wave.\n ",
				"",
			},                                                                                             
			{"Now you wait\nuntil the first wave reaches\nthe top of the Wave Indicator.",
				"You can force\nthe wave by tapping on\nthe Indicator, as well.",
				"If a wave is forced, you score\nincreases by value\nbased on the remained time.\n" + 
					"That is a good way\nto increase your score!\nNow, force the wave\nand attack the Iron Monsters!",
				"",
			},
			{"Good!\nYou have overcome 'em all!\nEach killed monster increases\nthe score by\nits health points\nand gives some mana.",
				"Also, forcing waves is\na good way to be the first\namong the winners!",
				"",
			},
			{"It\u2019s time to learn how to\nbuild objects.\nYou see the\"Build Menu\"\n" + 
				"on the map.\nPress the (?) button and\ntap on any button to learn\nabout the construction.",
					"Now try to build Tower, Vortex\nor Puddle.",
					"",
			},
			{"Pay attention: you can",
				"mix crystals!",
				"Power and effects of\nmixing crystals are combined.",
				"When crystals of the same color\nare mixed, they merge their\nattack power and effects\n" + 
					"with better result.\nThough, when you mix crystals\nof different colors,\nyou create a crystal with\nmultiple effects",
					"Create a new crystal and\nplace it into the Magic Cell\nin the center of the palette.\nThen put another crystal there",
					"",
			},
			{"While 2 crystals of the\nsame level are mixed,\nthe level of the crystal\nis increased.\nThe level of the Crystal\n" +
				"restricts its\nenchanting abilities,\ne.g. range of a crystal\nof level 2 can be increased\nto +3," + 
					" but for level 3\nthe value is +6.",
					"",
					"",
			},
			{"When a crystal is selected,\n\"Build menu\" changes\ninto \"Enchant menu\"",
				"Press the (?) button and\nthen press any button to learn\nmore about its purpose.",
				"Now, enchant your Crystal\nto increase range\nor firing speed\nat your choice.",
				"",
			},
			{"Any crystal can be turned\ninto a mine.\nIt\u2019s a powerful weapon of\n" +
				"mass destruction within\nthe crystal range. It\u2019s damage\nbased on power, level,\n" +
					"firing speed and effects\nof the Crystal.",
					"Now create a Crystal Mine\nand place it anywhere\non the road.",
					"",
					"",
			},
			{"Excellent!\nNow you know the basics\nof this game.",
				"To practice, play this easy\ntutorial level with\n20 waves and save the\nHuman Castle from\nIron Monsters!",
				"Good luck!",
				"",
			},
			{"Mana Flow",
				"Each level of this\nskill increases the maximal and the\ninitial amount of mana",
				"Next level cost: %d\nskill points",
				"",
			},
			{"Defender",
				"Increases initial\ndefense points\n(+10 per skill level)\n" +
					"Also saves +5%, per level,\nof the defense points from\n" +
					"last battle in addition to\nthe initial amount",
					"Next level cost: %d\nskill points",
					"",
			},
			{"Requital Power",
				"Increases mana per kill\nby 5% per skill level",
				"Next level cost: %d\nskill points",
				"",
			},
			{"Skilful Builder",
				"Build towers and\npuddles for lower price\n(-10% per skill level)",
				"Next level cost: %d\nskill points",
				"",
			},
			{"Vortex Master",
				"Increases vortex life:\nvortex can resist\n+5 monsters per skill level",
				"Next level cost: %d\nskill points",
				"",
			},
			{"Connection Error",
				"Cannot connect to\nonline score system\nCheck your Internet\nconnection or try later",
				"",
			},
			{"Mech Lord",
				"",
				"",
				"What a madman going\nto disturb my plans?\nWell, my Drillers will \nteach you a lesson!\nHa-ha!",
				"",
			},
			{"Mech Lord",
				"",
				"",
				"What?!\nAre you still there?!\n" + 
					"Tremble now!\nYou\u2019ll see the Bosses!\n" + 
					"They are strong and resistant\nto Vortexes.\n" +
					"They'll be your last nightmare!",
					"",
			},
			{"Mech Lord",
				"",
				"",
				"Enough!\nGet ready for your\nlast battle, mage!\nYou don\u2019t have a chance!",
				"",
			},
			{"Skills",
				"Use skill points to\nupgrade your skills.\nEach next star costs more.\n" +
					"Press the (?) button and tap\non any skill to see details",
					"",
			},
			{"Vortex",
				"Charges left: %d",
				"%d%% chance to change\nmonster's direction\nfor 3 sec",
				"",
			},
			{"Not enough skill points\nto upgrade this skill",
				"Press the (?) button\nand touch a skill\nto see details",
				"",
			},
			{"Create a crystal",
				"",
			},
			{"Place the crystal to the tower",
				"",
			},
			{"Force the wave to get\nadditional score!",
				"",
			},
			{"Mix Crystals in the Magic Cell.\nCrystals of the same color",
				"merge their attack power and\neffects with better result.",
				"Though, when you mix crystals\nof different colors,\nyou create a crystal with\nmultiple effects",
				"",
			},
			{"Attention!",
				"Press the (?) button\nand then tap on any object\n(Crystal, Monster, Magic Shield,\nWaves Indicator, Vortex, or\na button) to see\nits details.",
					"",
					"",
			},
			{"Reinforce the Magic\nShield to improve the\ncastle\u2019s protection",
					"",
			},
			{"Play Tutorial to learn more",
					"",
			},
			{"Normal speed/High speed",
					"",
			},
		};
	/**
	 * Picture i is selected by the layoutTable color -(i+1): 0xFFFFFFFD is -3 and picks index 2.
	 * The constructor builds sprites[i] from entry i, so this array and sprites must keep the same
	 * length.
	 */
	private static final String[] imagePaths = new String[]
	                                                      {
		"img/map/mlord.jpg",
		"img/map/mlord_eye.jpg",
		"img/cardinal/tut/s1.jpg",
		"img/cardinal/tut/s2.jpg",
		"img/cardinal/tut/s3.jpg",
	                                                      };
	/**
	 * Static, so one game is shared by every HintPanel; show reads it only for states 2 and 3.
	 */
	private static DefGame game = null;
	/**
	 * Fixed pool reused on every show; only the first labelCount entries are laid out for the
	 * current state and drawn.
	 */
	private TextSprite[] labels;
	private int labelCount = 0;
	/**
	 * textY is the summed y step of the last text line from the last show, and draw sizes the box
	 * from it. topMargin shifts the whole panel down; it is reset to 50 on each show before some
	 * states change it.
	 */
	private int textY = 0, topMargin = 50;
	/**
	 * Row index into messages and layoutTable for the current panel; -1 until the first show.
	 */
	public int state = -1;
	Paint paint = new Paint();
	/**
	 * Highlight behind the title line; show enables it only for states 0 to 10, 26 to 30 and 36.
	 */
	private Sprite titleLight = null;
	/**
	 * Indexes match imagePaths; show enables the ones named by the current layoutTable row and
	 * disables the rest.
	 */
	private Sprite[] sprites = new Sprite[5];
	/**
	 * Type whose icon draw shows on the wave panel, state 9.
	 */
	private int monsterType = 0;
	/**
	 * targetX and targetY are in the same unscaled units as the layout, since draw multiplies them
	 * by textureScale; (-1, -1) means no point. As slideOffset falls from 1 to 0 the box grows
	 * from that point to full size.
	 */
	private float targetX = -1, targetY = -1, slideOffset = 0;
	/**
	 * Set by the caller; each draw lowers slideOffset by five times this value, so it sets how
	 * many frames the slide takes.
	 */
	public float slideSpeed = 0;
	
	/**
	 * Builds every label and picture once; afterwards show changes only text, color, size,
	 * position and enabled flags.
	 */
	HintPanel()
	{
		labels = new TextSprite[24];
		for (int i=0;i<labels.length;i++)
		{
			labels[i] = new TextSprite("txtInfo", "abc");
			labels[i].getPaint().setSubpixelText(true);
			labels[i].getPaint().setAntiAlias(true);
			labels[i].getPaint().setDither(true);
			labels[i].getPaint().setTextAlign(Paint.Align.CENTER);
			labels[i].setColor(1,1,1,1);
			labels[i].setTextSize(14);
			labels[i].loadTypeface("fonts/TANGODI_.TTF");
			// This spacing of 24 holds only until the first show, which repositions each used
			// label from layoutTable.
			labels[i].setPosition(160, i*24+30);
		}
		paint.setAntiAlias(true);
		paint.setColor(0xFFFFFFFF);
		titleLight = new Sprite("titLight", "img/cardinal/title_light.jpg");
		titleLight.setBlendMode(0x0f);
		titleLight.setPosition(76, 34);
		for (int i=0; i<sprites.length; i++)
		{
			sprites[i] = new Sprite("sp"+i, imagePaths[i]);
			// Pictures start hidden; show enables only those its state's layoutTable row names.
			sprites[i].setEnabled(false);
		}
	}
	public static void setGame(DefGame game)
	{
		HintPanel.game = game;
	}
	/**
	 * Drops the top byte of color, passes 1 as the first component and scales red, green and blue
	 * to 0..1; 0x00FF8000 gives (1, 1.0, 128/255 ≈ 0.502, 0).
	 */
	private void applyColor(int color, SpriteLayer label)
	{
		label.setColor(1, ((color & 0x00FF0000)>>16) / 255.0f, ((color & 0x0000FF00)>>8) / 255.0f, (color & 0x000000FF) / 255.0f);
	}
	/**
	 * Set object's screen coordinates from which slide out panel should be started
	 * @param x
	 * @param y
	 */
	public void setTouchPoint(float x, float y)
	{
		// Kept until the next call; nothing in this class resets it to (-1, -1), so later show
		// calls slide from this point as well.
		targetX = x;
		targetY = y;
	}
	
	public void show(int state, Object obj, int param)
	{
		// The box opens at full size when both coordinates are -1, and for the tutorial text rows
		// 11 to 25 even when a point is set; state 15 never slides.
		if(targetX == -1 && targetY == -1 || (state >= 11 && state <= 25))
		{
			slideOffset = 0;
		}
		else
		{
			// Starting above 1 keeps the box collapsed on the touch point for the first draws,
			// because draw clamps sqrt(slideOffset) to 1, and sqrt(1.2) ≈ 1.095.
			slideOffset = 1.2f;
		}
		// Reset here because states 6, 11 to 25, 32 to 35 and 37 to 45 change it, and the value
		// would otherwise carry into the next panel.
		topMargin = 50;
		this.state = state;
		titleLight.setEnabled(false);
		// Only the wave panel's icon reads this, and case 9 replaces it with the wave's monster
		// type.
		monsterType = param;
		// States 0 and 1 always fill four fixed lines; every other case sets its own count.
		int controlCount = 4;
		switch(state)
		{
		case 0:
		{
			// The gem's i[2] fills the level slot, f[0] and f[0]+f[1] the attack bounds, f[17] and
			// f[16] the speed and range bonuses, and f[6]/f[10], f[7]/f[11], f[8]/f[12] the fire,
			// acid and frost lines.
			Gem gem = (Gem)obj;
			labels[0].setText(String.format(messages[state][0], gem.data.i[2]));
			applyColor(layoutTable[state][1], labels[0]);
			labels[1].setText(String.format(messages[state][1], (int)gem.data.f[0], (int)(gem.data.f[0] + gem.data.f[1])));
			applyColor(layoutTable[state][4], labels[1]);
			// The enchant cap is (level - 1) * 3: level 2 allows +3 and level 3 allows +6, the
			// same figures that states 4 and 5 print.
			labels[2].setText(String.format(messages[state][2], (int)gem.data.f[17], (gem.data.i[2] - 1) * 3));
			applyColor(layoutTable[state][7], labels[2]);
			labels[3].setText(String.format(messages[state][3], (int)gem.data.f[16], (gem.data.i[2] - 1) * 3));
			applyColor(layoutTable[state][10], labels[3]);
			// The int cast truncates, so an effect value between 0 and 1 counts as absent and its
			// lines are skipped.
			if((int)gem.data.f[6] > 0)
			{
				labels[4].setText(messages[state][4]);
				labels[5].setText(String.format(messages[state][5], (int)gem.data.f[10], (int)gem.data.f[6]));
				applyColor(layoutTable[state][13], labels[4]);
				applyColor(layoutTable[state][16], labels[5]);
				controlCount = 6;
			}
			if((int)gem.data.f[7] > 0)
			{
				// Effect lines are packed into the next free slots, so with no fire the acid lines
				// land in slots 4 and 5. Their colors stay tied to the effect (triples 6 and 7),
				// but the layout loop below takes y step and size from the slot, so acid then gets
				// the 52 gap of triple 4.
				labels[controlCount].setText(messages[state][6]);
				labels[controlCount + 1].setText(String.format(messages[state][7], (int)gem.data.f[7], gem.data.f[11]));
				applyColor(layoutTable[state][19], labels[controlCount]);
				applyColor(layoutTable[state][22], labels[controlCount + 1]);
				controlCount += 2;
			}
			if((int)gem.data.f[8] > 0)
			{
				labels[controlCount].setText(messages[state][8]);
				labels[controlCount + 1].setText(String.format(messages[state][9], (int)gem.data.f[8], gem.data.f[12]));
				applyColor(layoutTable[state][25], labels[controlCount]);
				applyColor(layoutTable[state][28], labels[controlCount + 1]);
				controlCount += 2;
			}
			titleLight.setEnabled(true);
		}break;
		case 1:
		{
			// ints[1] indexes Monster.monsterNames; floats[3] and floats[4] fill the two health
			// numbers, floats[5] the mana, floats[6] the defence points, floats[10] the acid
			// damage and floats[12] the slow percentage.
			Monster mon = (Monster)obj;
			labels[0].setText(String.format(messages[state][0], Monster.monsterNames[mon.data.ints[1]]));
			applyColor(layoutTable[state][1], labels[0]);
			labels[1].setText(String.format(messages[state][1], (int)mon.data.floats[3], (int)mon.data.floats[4]));
			applyColor(layoutTable[state][4], labels[1]);
			labels[2].setText(String.format(messages[state][2], (int)mon.data.floats[5]));
			applyColor(layoutTable[state][7], labels[2]);
			labels[3].setText(String.format(messages[state][3], (int)mon.data.floats[6]));
			applyColor(layoutTable[state][10], labels[3]);
			// Acid always uses slot 4; frost takes the next free slot, so without acid it lands in
			// slot 4 but keeps triple 5's color.
			if((int)mon.data.floats[10] > 0)
			{
				labels[4].setText(String.format(
					messages[state][4],
					(int)mon.data.floats[10]
				));
				applyColor(layoutTable[state][13], labels[4]);
				controlCount = 5;
			}
			if((int)mon.data.floats[12] > 0)
			{
				labels[controlCount].setText(String.format(
					messages[state][5],
					(int)(mon.data.floats[12])
				));
				applyColor(layoutTable[state][16], labels[controlCount]);
				controlCount ++;
			}
			titleLight.setEnabled(true);
		}break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 10:
		case 36:
		{
			controlCount = messages[state].length;
			// The 14-line shield help starts at a margin of 20 instead of 50.
			if(state == 6) topMargin = 20;
			for(int i=0;i<controlCount;i++)
			{
				labels[i].setText(messages[state][i]);
				applyColor(layoutTable[state][i*3+1], labels[i]);
			}
			// param is reused as the mana cost shown on the second line
			if(state == 2)
			{
				// Tower and puddle prices come from the save through the static game, so setGame
				// must have run by now.
				param = (int)game.getSave().f[DefGame.TOWER_PRICE];
			}
			else if(state == 3)
			{
				param = (int)game.getSave().f[DefGame.PUDDLE_PRICE];
			}
			else if(state == 4)
			{
				Gem gem = (Gem)obj;
				if(gem != null)
				{
					labels[6].setText(String.format(
						messages[state][6],
						gem.data.i[2],
						(gem.data.i[2] -1) * 3
					));
					param = (int)(gem.data.f[16] * 25) + 100;
				}
			}
			else if(state == 5)
			{
				Gem gem = (Gem)obj;
				if(gem != null)
				{
					labels[6].setText(String.format(
						messages[state][6],
						gem.data.i[2],
						(gem.data.i[2] -1) * 3
					));
					// Same rule with the firing speed bonus f[17]: 0 gives 100 and 4 gives 200.
					param = (int)(gem.data.f[17] * 25) + 100;
				}
			}
			else if(state == 8)
			{
				// Chance is spellPower * 25 percent and the collapse count is spellPower * 10,
				// both truncated: spellPower 2 gives 50% and 20.
				labels[2].setText(String.format(
					messages[state][2],
					(int)(DefGame.Tuning.spellPower * 100 * 0.25f),
					(int)(DefGame.Tuning.spellPower * 10)
				));
				param = DefGame.VORTEX_PRICE;
			}
			else if(state == 10)
			{
				param = DefGame.CRYSTAL_PRICE;
			}
			else if(state == 36)
			{
				labels[2].setText(String.format(
					messages[state][2],
					(int)(DefGame.Tuning.spellPower * 100 * 0.25f)
				));
			}
			else
			{
				param = -1;
			}
			if(param > 0)
			{
				labels[1].setText(String.format(messages[state][1], param));
			}
			titleLight.setEnabled(true);
		}break;
		case 9:
		{
			controlCount = messages[state].length;
			for(int i=0;i<controlCount;i++)
			{
				// Only colors here; the four lines get their text below from the level data.
				applyColor(layoutTable[state][i*3+1], labels[i]);
			}
			// wave table: 8 values per wave, starting with monster type, quantity and health
			int[][] levelData = ((DefGame)obj).getLevelData();
			// param is the zero-based wave index. param 2 gives base 16, so type, quantity and
			// health come from entries 16, 17 and 18. The title then reads "Next Wave: 3 of N",
			// with N being the length of levelData[4] divided by 8.
			int waveBase = param * 8;
			monsterType = levelData[4][waveBase];
			labels[0].setText(String.format(messages[state][0], param + 1, levelData[4].length / 8));
			labels[1].setText(String.format(messages[state][1], Monster.monsterNames[levelData[4][waveBase]]));
			labels[2].setText(String.format(messages[state][2], levelData[4][waveBase + 1]));
			labels[3].setText(String.format(messages[state][3], levelData[4][waveBase + 2]));
			titleLight.setEnabled(true);
		}break;
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 32:
		case 33:
		case 34:
		case 35:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		{
			// These rows start near the top with no title highlight; only state 37 is pushed down
			// to 60.
			topMargin = 10;
			if(state == 37) topMargin = 60;
			controlCount = messages[state].length;
			for(int i=0;i<controlCount;i++)
			{
				labels[i].setText(messages[state][i]);
				applyColor(layoutTable[state][i*3+1], labels[i]);
			}
		}break;
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		{
			controlCount = messages[state].length;
			for(int i=0;i<controlCount;i++)
			{
				labels[i].setText(messages[state][i]);
				applyColor(layoutTable[state][i*3+1], labels[i]);
			}
			labels[2].setText(String.format(messages[state][2], param));
			titleLight.setEnabled(true);
		}break;
		case 31:
		{
			// The error panel keeps the default margin of 50 and shows no title highlight.
			controlCount = messages[state].length;
			for(int i=0;i<controlCount;i++)
			{
				labels[i].setText(messages[state][i]);
				applyColor(layoutTable[state][i*3+1], labels[i]);
			}
		}break;
		// Every state from 0 to 45 has a case, so only a state outside that range lands here.
		default:
			controlCount = 0;
			break;
		}
		// draw paints exactly this many labels; slots past it keep old text but are skipped.
		labelCount = controlCount;
		textY = 0;
		// State 2 has steps 0, 36, 36, 25, 25, 25, giving textY 0, 36, 72, 97, 122 and 147 and,
		// with topMargin 50, label y values 80, 116, 152, 177, 202 and 227. The label's x stays at
		// 160, the anchor of the centered text.
		for(int i=0;i<labelCount;i++)
		{
			// Only text lines advance textY; picture lines (negative color) leave it alone, so a
			// picture takes no vertical room and the text below it rises. Their y step is used as
			// an absolute offset from topMargin in the picture loop below.
			if(layoutTable[state][1 + i*3] >= 0)textY += layoutTable[state][0 + i*3];
			labels[i].setPosition(160, 30 + textY + topMargin);
			labels[i].setTextSize(layoutTable[state][2 + i*3]);
		}
		
		// Hide every picture first so that none from the previous panel stays visible.
		for(int i=0;i<sprites.length;i++)sprites[i].setEnabled(false);
		// Pictures are found by walking the message row, so each picture triple needs a matching
		// message entry, usually an empty string.
		for(int i=0;i<messages[state].length; i++)
		{
			if(layoutTable[state][1 + i*3] < 0)
			{
				// 0xFFFFFFFB is -5, which gives spId 4 and imagePaths[4].
				int spId = -layoutTable[state][1 + i*3]-1;
				// An index past the sprite array is ignored rather than thrown.
				if(spId < sprites.length)
				{
					sprites[spId].setEnabled(true);
					// State 15, triple 3: x offset -68 and y 240 with topMargin 10 place sprite 2
					// at (92, 280), while the text lines around it get textY 0, 25, 205, 205 and
					// 370.
					sprites[spId].setPosition(160+layoutTable[state][2 + i*3], 30 + layoutTable[state][0 + i*3]+topMargin);
				}
			}
		}
		// The highlight sits 20 above the first line's y of 30 + topMargin, so it follows the
		// margin chosen above.
		titleLight.setPosition(76, 30 - 20 + topMargin);
	}
	public void draw(Canvas canvas)
	{
		// The box is 260 wide around x 160, or 180 wide for state 43, and every edge is multiplied
		// by GameController.textureScale.
		float left = (160 - (state != 43 ? 130 : 90)) * GameController.textureScale; 
		float top = topMargin * GameController.textureScale; 
		float right = (160 + (state != 43 ? 130 : 90)) * GameController.textureScale;
		// The bottom is 40 below the last line's offset: state 2, with textY 147 and topMargin 50,
		// gives 237 before scaling.
		float bottom = (topMargin + textY + 30 + 10) * GameController.textureScale; 
		// Lowered before use, so the first frame after show already sees a reduced value.
		slideOffset-= slideSpeed*5;
		if(slideOffset >= 0)
		{
			// The clamped square root weights each edge between its full position and the touch
			// point. With slideSpeed 0.02 each draw subtracts 0.1, so from 1.2 the box stays
			// collapsed for about two frames, is halfway at 0.25 (sqrt 0.5) and reaches full size
			// at 0.
			float offset = Math.min((float)(Math.pow(slideOffset, 0.5)), 1);
			// At offset 1 left and right both equal targetX, and top and bottom both equal
			// targetY, so the box starts as a single point.
			left = left * (1 - offset) + offset * targetX * GameController.textureScale; 
			top = top * (1 - offset) + offset * targetY * GameController.textureScale;
			right = right * (1 - offset) + targetX * offset * GameController.textureScale; 
			bottom = (1 - offset) * bottom + offset * targetY * GameController.textureScale;
		}
		// The 0xd0 alpha byte leaves both the fill and the outline partly transparent.
		paint.setColor(0xd0000000);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(left, top, right, bottom, paint);
		paint.setColor(0xd0ffffd0);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(left, top, right, bottom, paint);
		// Contents wait until slideOffset drops below -0.08, a little after the box reaches full
		// size; in the example above that is the 13th draw (1.2 - 1.3 = -0.1).
		if(slideOffset < -0.08f)
		{
			titleLight.draw(canvas);
			for(int i=0;i<labelCount;i++)labels[i].draw(canvas);
			switch(state)
			{
			case 32:
			case 33:
			case 34:
				// For the three Mech Lord rows, picture 1 gets a new random first color component
				// on every frame, the slot that applyColor fills with 1.
				sprites[1].setColor((float)Math.random(), 1,1,1); break;
			// The icon sits 26 below the title line's y and uses the monster type that show read
			// from the wave data.
			case 9: Monster.drawIcon(canvas, monsterType, 160, 30 + 26 + topMargin, 0);
			}
			// Pictures are painted after the labels, so they cover any text they overlap.
			for(int i=0;i<sprites.length;i++)sprites[i].draw(canvas);
		}
	}

}
