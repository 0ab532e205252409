/*
 * Moves one monster along the level path and draws it. spawn fills its state from the stats table,
 * and update moves it by path distance. update also applies slow and vortex tiles, ticks poison
 * and slow, and calls die when HP runs out. Gameplay state sits in the Data arrays, indexed by the
 * int constants below. Effect animation timers live in remainTicks and advance only when draw
 * calls updateTickers. A dead monster stays on screen until its explosion stops, and then the next
 * update releases its index from game.monsters.
 */
package app.pelrovio;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.Serializable;

import app.oblaro.Sprite;
import smpxg.pelrovio_free_hd.R;

/**
 游戏内怪物实体，负责沿路径移动、状态管理、伤害和绘制。
 */
public class Monster extends GameFlags {
	/**
	 * Shared by all monsters and must be set with setGame before spawn, update or die run, since
	 * each of them uses it.
	 */
	private static DefGame game;
	/**
	 * Paint for the HP bar. It is created in loadAssets and nulled in releaseAssets.
	 */
	private static Paint paint;

	/**
	 怪物基础属性表。第 1 列为速度，第 4 列为是否按四个方向分帧，第 5 列为帧数，第 6 列为动画速度，第 7、8 列为锚点。
	 */
	public static int[][] stats = {
			{ 30, 47, 10, 20, 0, 4, 20, 13, 14, 36 }
			,
		{ 36, 40, 0, 50, 1, 4, 23, 14, 14, 40 }
	,
		{ 30, 33, 0, 50, 0, 6, 23, 13, 13, 40 }
	,
		{ 8, 65, 35, 25, 1, 4, 23, 16, 16, 40 }
	,
		{ 30, 30, -15, 90, 1, 20, 20, 15, 15, 42 }
	, 
		{ 18, 37, -6, 100, 1, 12, 20, 17, 17, 45 }
	, 
		{ 12, 50, 0, 100, 1, 12, 15, 22, 22, 45 }
	, 
		{ 12, 48, 0, 100, 1, 4, 23, 15, 15, 45 }
	, 
		{ 12, 42, 0, 100, 1, 4, 23, 16, 15, 45 }
	, 
		{ 12, 40, 0, 100, 1, 4, 23, 22, 22, 45 }
	, 
		{ 12, 52, 0, 100, 1, 4, 23, 18, 19, 40 }
	, 
		{ 12, 24, 0, 100, 1, 8, 12, 29, 29, 65 }
	, 
		{ 12, 20, 0, 100, 1, 4, 1, 22, 22, 65 }
	, 
		{ 12, 20, 0, 100, 1, 4, 1, 19, 18, 65 }
	, 
		{ 1, 18, 0, 100, 0, 6, 20, 17, 14, 65 }
	};

	/**
	 * Holds one name per stats row, in the same order, so a monster type indexes both arrays.
	 */
	public static final String[] monsterNames = { "Buzzaw", "Steelfang", "Hedgehog", "Daggerunner", "Bucketeeth", "Thornroller", "Driller", "Scarablade", "Angeleech", "Turtler", "Tuskhead", "Chigoe Boss", "Trihorn Boss", "Tuskhead Boss", "MechLordMobil" };

	static {
		// 未被使用的数值表
		float[][] offsets = { { 9.0F, 9.0F }, { 9.0F, 10.0F, 11.0F, 9.0F, 12.0F, 11.0F, 11.0F, 12.0F }, { -1.0F, -1.0F },
				{ 10.0F, 11.0F, 11.0F, 10.0F, 13.0F, 11.0F, 11.0F, 12.0F },
				{ 7.0F, 11.0F, 11.0F, 7.0F, 15.0F, 11.0F, 11.0F, 15.0F },
				{ 5.0F, 12.0F, 12.0F, 5.0F, 19.0F, 12.0F, 12.0F, 19.0F },
				{ 12.0F, 15.0F, 15.0F, 12.0F, 18.0F, 15.0F, 15.0F, 18.0F }, { -1.0F, -1.0F }, { -1.0F, -1.0F },
				{ 18.0F, 18.0F, 18.0F, 18.0F, 18.0F, 18.0F, 18.0F, 18.0F },
				{ 10.0F, 14.0F, 14.0F, 10.0F, 18.0F, 14.0F, 14.0F, 18.0F }, { -1.0F, -1.0F },
				{ 17.0F, 17.0F, 17.0F, 17.0F, 17.0F, 17.0F, 17.0F, 17.0F },
				{ 16.0F, 15.0F, 16.0F, 15.0F, 15.0F, 15.0F, 16.0F, 15.0F }, { -1.0F, -1.0F } };
	}
	
	/**
	 怪物状态数据，包含 float/int 状态。
	 */
	public static class Data implements Serializable {
		private static final long serialVersionUID = 1L;
		
		/**
		 浮点状态：速度、击退计时、路径距离、生命、最大生命、坐标、旋转角、中毒、减速、动画帧、出场延迟等。
		 */
		public float[] floats;
		
		/**
		 整型状态：变体编号、怪物类型、动画方向、最近踩过的陷阱格子等。
		 */
		public int[] ints;
		
		
		/**
		 * The arrays fit the float indices 0 to 15 and the int indices 0 to 4 declared below.
		 * remainTicks, frameCount, reachedEnd and the knock offsets are fields of Monster, not of
		 * Data.
		 */
		public Data() {
			floats = new float[16];
			ints = new int[5];
			
		}
		
	}
	
	/**
	 * Frames per facing row, recomputed by resetAnimation. DrawFrame wraps back to 0 at this
	 * count.
	 */
	private int frameCount = 0;
	
	/**
	 游戏运行时动态变化的怪物属性。
	 */
	public Data data;
	/**
	 构造函数，初始化数据结构和各特效动画参数。
	 */
	Monster() {
		// remainTicks holds five effects of four slots each, addressed as effect * TICKS_PER_PARAM
		// + slot. The constructor sets only TickSpeed and MaxRemainTicks, and spawn fills the
		// other slots.
		data = new Data();
		remainTicks = new float[20];
		// updateTickers integer-divides TickSpeed by 10 before applying TIMER_STEP. So 22 and 25
		// advance 1.0 frame per draw, and 18 advances 0.5.
		remainTicks[EFFECT_TIMER_BASE + FireRate * TICKS_PER_PARAM + TickSpeed] = 22;
		remainTicks[EFFECT_TIMER_BASE + PoisonRate * TICKS_PER_PARAM + TickSpeed] = 18;
		remainTicks[EFFECT_TIMER_BASE + DieRate * TICKS_PER_PARAM + TickSpeed] = 25;
		remainTicks[EFFECT_TIMER_BASE + IceRate * TICKS_PER_PARAM + TickSpeed] = 18;
		remainTicks[EFFECT_TIMER_BASE + PoisonIceRate * TICKS_PER_PARAM + TickSpeed] = 18;
		// The wrap length equals the number given for that effect's sprite in loadAssets: 12 for
		// fire, 10 for the others.
		remainTicks[EFFECT_TIMER_BASE + FireRate * TICKS_PER_PARAM + MaxRemainTicks] = 12;
		remainTicks[EFFECT_TIMER_BASE + PoisonRate * TICKS_PER_PARAM + MaxRemainTicks] = 10;
		remainTicks[EFFECT_TIMER_BASE + DieRate * TICKS_PER_PARAM + MaxRemainTicks] = 10;
		remainTicks[EFFECT_TIMER_BASE + IceRate * TICKS_PER_PARAM + MaxRemainTicks] = 10;
		remainTicks[EFFECT_TIMER_BASE + PoisonIceRate * TICKS_PER_PARAM + MaxRemainTicks] = 10;
	}

	// 特效编号，同时是 monsterEffectSprites 的下标
	private static final int PoisonRate = 0;
	private static final int FireRate = 1;
	private static final int DieRate = 2;
	private static final int IceRate = 3;
	private static final int PoisonIceRate = 4;
	
	
	/**
	 * Slots per effect in remainTicks, so five effects need 20 entries.
	 */
	private static final int TICKS_PER_PARAM = 4;
	private static final int EFFECT_TIMER_BASE = 0;
	
	/**
	 * The slots are the current frame (negative means stopped), the wrap length, the advance rate
	 * and the plays left.
	 */
	private static final int RemainTicks = 0;
	private static final int MaxRemainTicks = 1;
	private static final int TickSpeed = 2;
	private static final int RemainTime = 3;
	
	/**
	 * Multiplier applied after the integer division, both in updateTickers and for DrawFrame in
	 * update.
	 */
	private static final float TIMER_STEP = 0.5f;

	// Data.floats 下标
	private static final int Speed = 0;
	private static final int KnockRate = 1;
	/**
	 * Distance along the path passed to pathData.pointAt. It grows with Speed and wraps to 0 past
	 * totalLength.
	 */
	private static final int Travel = 2;
	private static final int RemainHp = 3;
	private static final int MaxHp = 4;
	private static final int ManaForKill = 5;
	private static final int DefenceLoss = 6;
	private static final int PosX = 7;
	private static final int PosY = 8;
	private static final int Angle = 9;
	private static final int EffectPoison = 10;
	private static final int RemainPoisonTicks = 11;
	private static final int SlowDown = 12;
	private static final int RemainSlowDownTicks = 13;
	private static final int DrawFrame = 14;
	private static final int SpawnDelay = 15;

	// Data.ints 下标
	private static final int TypeByHpMax = 0;
	private static final int MonsterType = 1;
	private static final int FrameSide = 2;
	/**
	 * Cell index of the last vortex tile that acted on this monster, or -1, so one tile triggers
	 * once per visit.
	 */
	private static final int LastVortexCell = 3;
	private static final int AnimationFrameCount = 4;
		
	
	private float remainTicks[];
	
	/**
	 * True only for the update in which Travel passed the path end.
	 */
	private boolean reachedEnd = false;
	
	public static void setGame(DefGame g) {
		game = g;
	}
	
	/**
	 * Builds one sprite per type from m01.png onward. stats column 5 is the frame argument, and
	 * columns 7 and 8 are the pivot. Effect sprites are stored at the effect-id indices, so
	 * remainTicks slots and sprites line up.
	 */
	public static void loadAssets() {
		for (int i = 0; i < GameController.gameSession.spriteBank.monsterSprites.length; i++) {
			String rcUri = String.format("img/cardinal/monsters/m%02d.png", i + 1);
			GameController.gameSession.spriteBank.monsterSprites[i] = new Sprite("monSprite", rcUri, stats[i][5], stats[i][5], false, true);
			GameController.gameSession.spriteBank.monsterSprites[i].setPivot(stats[i][7], stats[i][8]);
		}
		
		paint = new Paint();
		paint.setAntiAlias(false);
		paint.setColor(0xffffffff);
		GameController.gameSession.spriteBank.monsterEffectSprites[1] = new Sprite("fanim", "img/cardinal/monsters/ps_fire.jpg", 12, 12, false, false);
		GameController.gameSession.spriteBank.monsterEffectSprites[0] = new Sprite("fanim", "img/cardinal/monsters/ps_acid.png", 10, 10, false, true);
		GameController.gameSession.spriteBank.monsterEffectSprites[2] = new Sprite("fanim", "img/cardinal/monsters/ps_exp.png", 10, 10, false, true);
		GameController.gameSession.spriteBank.monsterEffectSprites[3] = new Sprite("fanim", "img/cardinal/monsters/ps_ice.jpg", 10, 10, false, true);
		GameController.gameSession.spriteBank.monsterEffectSprites[4] = new Sprite("fanim", "img/cardinal/monsters/ps_acidice.png", 10, 10, false, true);
		GameController.gameSession.spriteBank.monsterEffectSprites[1].setBlendMode(15);
		GameController.gameSession.spriteBank.monsterEffectSprites[3].setBlendMode(15);
	}

	public static void releaseAssets() {
		// Returns when no session exists. Otherwise it resets and clears each monster sprite so
		// that loadAssets can rebuild them.
		if (GameController.gameSession == null)
			return;
		for (int i = 0; i < GameController.gameSession.spriteBank.monsterSprites.length; i++) {
			if (GameController.gameSession.spriteBank.monsterSprites[i] != null) {
				GameController.gameSession.spriteBank.monsterSprites[i].reset();
				GameController.gameSession.spriteBank.monsterSprites[i] = null;
			}
		}
		paint = null;
	}

	/**
	 * Advances each running effect by its rate. Passing the wrap length subtracts that length and
	 * uses up one play, and with none left the frame becomes -1. Example: fire advances 1.0 per
	 * call, wraps at 12 and has one play, so it stops after 12 calls.
	 */
	private void updateTickers() {
		for (int i = 0; i < 5; i++) {
			int timerIndex = i * TICKS_PER_PARAM;
			if (remainTicks[EFFECT_TIMER_BASE + timerIndex + RemainTicks] >= 0) {
				remainTicks[EFFECT_TIMER_BASE + timerIndex + RemainTicks] += (int) remainTicks[EFFECT_TIMER_BASE + timerIndex + TickSpeed] / 10 * TIMER_STEP;
				if (remainTicks[EFFECT_TIMER_BASE + timerIndex + RemainTicks] >= remainTicks[EFFECT_TIMER_BASE + timerIndex + MaxRemainTicks]) {
					remainTicks[EFFECT_TIMER_BASE + timerIndex + RemainTicks] -= remainTicks[EFFECT_TIMER_BASE + timerIndex + MaxRemainTicks];
					remainTicks[EFFECT_TIMER_BASE + timerIndex + RemainTime] -= 1;
					if (remainTicks[EFFECT_TIMER_BASE + timerIndex + RemainTime] <= 0)
						remainTicks[EFFECT_TIMER_BASE + timerIndex + RemainTicks] = -1;
				}
			}
		}
	}
	
	public void update(float deltaTime) {
		
		// While SpawnDelay is positive, the monster neither moves nor is drawn, and the whole
		// deltaTime goes to the countdown.
		if (data.floats[SpawnDelay] > 0) {
			data.floats[SpawnDelay] -= deltaTime;
			return;
		} else {
			data.floats[SpawnDelay] = 0;
		}
		// A dead monster stays in place until updateTickers sets the explosion frame to -1. Only
		// then is its type set to -1 and its index returned to game.monsters.
		if (data.floats[RemainHp] <= 0) {
			if (remainTicks[EFFECT_TIMER_BASE + DieRate * TICKS_PER_PARAM + RemainTicks] < 0) {
				data.ints[MonsterType] = -1;
				game.monsters.release(index);
			}
			
			return;
		}
		
		// stats column 6 is integer-divided by 10 first. So 20 or 23 give 1.0 frame per update, 12
		// or 15 give 0.5, and 1 gives 0, leaving that type on its starting frame.
		data.floats[DrawFrame] += stats[data.ints[MonsterType]][6] / 10 * TIMER_STEP;
		if (data.floats[DrawFrame] >= frameCount)
			data.floats[DrawFrame] = 0;
		
		// Samples the path 10 units behind and 10 units ahead. Their midpoint becomes the
		// position, and their difference gives the heading.
		float[] behind, ahead;
		behind = game.pathData.pointAt(data.floats[Travel] - 10);
		probeBounds[0] = behind[0];
		probeBounds[1] = behind[1];
		ahead = game.pathData.pointAt(data.floats[Travel] + 10);
		probeBounds[2] = ahead[0];
		probeBounds[3] = ahead[1];
		data.floats[PosX] = 0.5f * (probeBounds[0] + probeBounds[2]);
		data.floats[PosY] = 0.5f * (probeBounds[1] + probeBounds[3]);
		
		float sx = 1.0f;
		
		// 格子为 44 像素，地图 7 列共 63 格；格子 2 减速，格子 3 可能使怪物掉头并消耗使用次数
		int ti = (int) (data.floats[PosX] / 44) +
				 (int) (data.floats[PosY] / 44) * 7;
		// Only indices below 63 are looked up, so other positions get no tile effect.
		if (ti < 63) {
			// objCode 2 scales this step's movement by 0.6 and clears LastVortexCell.
			if (game.tileMap.cells[ti].objCode == 2) {
				data.ints[LastVortexCell] = -1;
				sx = 0.6f;
			} else if (game.tileMap.cells[ti].objCode == 3) {
				int lti = (int) (probeBounds[0] / 44) +
						 (int) (probeBounds[1] / 44) * 7;
				int rti = (int) (probeBounds[2] / 44) +
						 (int) (probeBounds[3] / 44) * 7;
				if (data.ints[LastVortexCell] != ti && ((data.floats[Speed] > 0 && lti == ti) || (data.floats[Speed] <= 0 && rti == ti))) {
					// The reversal chance is spellPower / 4, cut to a fifth for types 7 and up.
					// Example: spellPower 2 gives 0.5 for type 3 and 0.1 for type 9.
					float adj = DefGame.Tuning.spellPower * 0.25f * (data.ints[MonsterType] < 7 ? 1 : 0.2f);
					if (Math.random() < adj) {
						// Reverses Speed and starts a 3-unit KnockRate countdown, after which
						// forward motion is restored.
						data.floats[KnockRate] = 3;
						data.floats[Speed] = -data.floats[Speed];
					}
					
					TileMap.Cell[] cells = game.tileMap.cells;
					// Each trigger uses one charge, whether or not the reversal happened. At zero
					// charges the tile is cleared and unlocked.
					cells[ti].useCnt -= 1; 
					if (cells[ti].useCnt <= 0) {
						cells[ti].objCode = 0;
						cells[ti].isLocked = false;
					}
					data.ints[LastVortexCell] = ti;
				}
			} else {
				data.ints[LastVortexCell] = -1;
			}
			
		}
		
		
		// When the knock timer runs out, a negative Speed is flipped back to forward.
		if (data.floats[KnockRate] > 0) {
			data.floats[KnockRate] -= deltaTime;
		
			if (data.floats[KnockRate] <= 0 && data.floats[Speed] < 0)
				data.floats[Speed] = -data.floats[Speed];
		}
		
		// Only types with stats column 4 set pick a facing row from the heading. The others get
		// Angle 0.
		if (stats[data.ints[MonsterType]][4] == 1) {
			if (probeBounds[2] != probeBounds[0] || probeBounds[3] != probeBounds[1]) {
				float d = (float) Math.sqrt((probeBounds[2] - probeBounds[0]) * (probeBounds[2] - probeBounds[0])
						+ (probeBounds[3] - probeBounds[1]) * (probeBounds[3] - probeBounds[1]));
				// acos gives 0 to 180 degrees from the x difference. A negative y difference
				// mirrors this to 180 to 360, and backward motion adds 180.
				data.floats[Angle] = (float) (Math.acos((probeBounds[2] - probeBounds[0]) / d) * 180 / 3.141592653589793);
				if (probeBounds[3] - probeBounds[1] < 0) {
					data.floats[Angle] = 360 - data.floats[Angle]; 
				}
				if (data.floats[Speed] < 0)
					data.floats[Angle] += 180;
				// Picks the facing row from the angle plus a 40-degree bias and keeps the
				// remainder as sprite rotation. Example: 100 degrees gives (140 / 90) % 4 = 1,
				// leaving a residual of 10.
				data.ints[FrameSide] = (int) (data.floats[Angle] + 40) / 90 % 4;
				data.floats[Angle] -= 90 * data.ints[FrameSide];
				
			} else {
				data.floats[Angle] = 0; 
			}
		} else {
			data.floats[Angle] = 0;
		
		}
		
		
		// Movement scales with Speed, the SlowDown percentage and the tile factor. Example: Speed
		// 58.75, deltaTime 0.1, SlowDown 50 and sx 0.6 give 58.75 * 0.1 * 0.5 * 0.6 = 1.7625.
		data.floats[Travel] += data.floats[Speed] * deltaTime * (1 - data.floats[SlowDown] * 0.01f) * sx;
	
		// A monster pushed back past the start turns forward again, and its knock timer is
		// cancelled.
		if (data.floats[Travel] <= 0 && data.floats[Speed] < 0) {
			data.floats[KnockRate] = 0;
			if (data.floats[Speed] < 0)
				data.floats[Speed] = -data.floats[Speed];
		}
		// Passing the end wraps Travel to 0 and raises reachedEnd for this update only, so callers
		// must read isAtEnd straight after update.
		if (data.floats[Travel] > game.pathData.totalLength) {
			data.floats[Travel] = 0;
			reachedEnd = true;
		} else {
			reachedEnd = false;
		}
		
		// When the slow expires, its percentage is cleared and the ice overlay stops.
		if (data.floats[RemainSlowDownTicks] > 0) {
			data.floats[RemainSlowDownTicks] -= deltaTime;
			if (data.floats[RemainSlowDownTicks] <= 0) {
				data.floats[SlowDown] = 0;
				remainTicks[EFFECT_TIMER_BASE + IceRate * TICKS_PER_PARAM + RemainTicks] = -1;
			} 
		}		
		// Poison takes EffectPoison per unit of deltaTime. On the step where it expires, the
		// strength is zeroed first, so that step deals no damage.
		if (data.floats[EffectPoison] > 0) {
			data.floats[RemainPoisonTicks] -= deltaTime;
			if (data.floats[RemainPoisonTicks] <= 0) {
				data.floats[EffectPoison] = 0;
				remainTicks[EFFECT_TIMER_BASE + PoisonRate * TICKS_PER_PARAM + RemainTicks] = -1;
			}
			data.floats[RemainHp] -= data.floats[EffectPoison] * deltaTime;
		}
		// The combined poison-ice overlay stops once neither effect remains.
		if (data.floats[EffectPoison] == 0 && data.floats[SlowDown] == 0) {
			remainTicks[EFFECT_TIMER_BASE + PoisonIceRate * TICKS_PER_PARAM + RemainTicks] = -1;
		}
		
		// Knockback offsets decay by 6% per update and snap to 0 below 0.5. Example: 4.5 drops
		// under 0.5 after 36 updates.
		if (offsetX != 0 || offsetY != 0) {
			offsetX *= 0.94f;
			offsetY *= 0.94f;
			
			if (Math.abs(offsetX) < 0.5f)
				offsetX = 0;
			if (Math.abs(offsetY) < 0.5f)
				offsetY = 0;
		}
			
		if (data.floats[RemainHp] <= 0)
			die();		
	}
	
	/**
	 * Needs MonsterType to be set. Directional types split stats column 5 across four rows, so
	 * type 4 with 20 frames gets 5 per row.
	 */
	public void resetAnimation() {
		frameCount = stats[data.ints[MonsterType]][5];
		if (stats[data.ints[MonsterType]][4] == 1)
			frameCount /= 4;
		offsetX = 0;
		offsetY = 0;
	}
	
	public void spawn(int monType, float hitPoints, float killMana, float defenceLoss, int variantIndex, int animationFrameCount) {
		data.ints[MonsterType] = monType;
		// variantIndex is clamped to the range 0 to 100.
		data.ints[TypeByHpMax] = variantIndex < 0 ? 0: Math.min(variantIndex, 100);
		// Speed is stats column 1 plus 25%, so type 0 gets 47 * 1.25 = 58.75.
		data.floats[Speed] = stats[data.ints[MonsterType]][1] * (1f + 0.25f);
		data.floats[Travel] = 0;
		// hitPoints sets both remaining and maximum HP. killMana and defenceLoss go to ManaForKill
		// and DefenceLoss, in that order.
		data.floats[RemainHp] = hitPoints;
		data.floats[MaxHp] = data.floats[RemainHp];
		
		data.floats[ManaForKill] = killMana;
		data.floats[DefenceLoss] = defenceLoss;
		data.floats[EffectPoison] = 0;
		data.floats[RemainPoisonTicks] = 0;

		data.floats[SlowDown] = 0;
		data.floats[RemainSlowDownTicks] = 0;
		
		data.floats[PosX] = 0;
		data.floats[PosY] = 0;
		data.ints[FrameSide] = 0;
		data.floats[Angle] = 0;
		data.ints[LastVortexCell] = -1;
		
		data.ints[AnimationFrameCount] = animationFrameCount;
		
		
		// Fire hit and explosion play once per trigger. Poison, ice and poison-ice get a large
		// play count, so they loop while active.
		remainTicks[EFFECT_TIMER_BASE + FireRate * TICKS_PER_PARAM + RemainTime] = 1;
		remainTicks[EFFECT_TIMER_BASE + PoisonRate * TICKS_PER_PARAM + RemainTime] = 100000;
		remainTicks[EFFECT_TIMER_BASE + DieRate * TICKS_PER_PARAM + RemainTime] = 1;
		remainTicks[EFFECT_TIMER_BASE + IceRate * TICKS_PER_PARAM + RemainTime] = 100000;
		remainTicks[EFFECT_TIMER_BASE + PoisonIceRate * TICKS_PER_PARAM + RemainTime] = 100000;
		
		pendingDamage = 0;
		enabled = true;
		// Every effect overlay starts stopped.
		for (int i = 0; i < 5; i++) {
			remainTicks[EFFECT_TIMER_BASE + i * TICKS_PER_PARAM + RemainTicks] = -1;
		}
		
		
		// frameCount must be current before a random starting frame is picked within it. The
		// random start staggers monsters of the same type.
		resetAnimation();
		data.floats[DrawFrame] = (int) (Math.random() * frameCount) % frameCount;
		
		// update(0) places the monster on the path and sets its heading without moving it, unless
		// SpawnDelay is still positive.
		update(0);
	}
 	
	/**
	 * Ignores non-positive strength or zero time. A current slow that is weaker or equal is
	 * replaced. A stronger one is time-averaged with the new slow, but only if the new one lasts
	 * longer. Example: 50 with 2 left plus 20 for 5 gives (50 * 2 + 20 * 3) / 5 = 32 for 5.
	 */
	public void applySlow(float p, float time) {
	
		if (p <= 0 || time == 0) {
			return;
		}

		if (data.floats[SlowDown] > p) {
			if (time > data.floats[RemainSlowDownTicks]) {
				data.floats[SlowDown] = (data.floats[SlowDown] * data.floats[RemainSlowDownTicks] + p * (time - data.floats[RemainSlowDownTicks])) / time;
				data.floats[RemainSlowDownTicks] = time;
			}
			
		} else {
			data.floats[SlowDown] = p;
			data.floats[RemainSlowDownTicks] = time;
		}
		// The cap keeps the movement factor in update at 0.01 or more.
		if (data.floats[SlowDown] >= 99) {
			data.floats[SlowDown] = 99;
		}		
		
		// Restarts the ice overlay, and also the combined overlay when the monster is poisoned.
		if (data.floats[EffectPoison] > 0)
			remainTicks[EFFECT_TIMER_BASE + PoisonIceRate * TICKS_PER_PARAM + RemainTicks] = 0;
		remainTicks[EFFECT_TIMER_BASE + IceRate * TICKS_PER_PARAM + RemainTicks] = 0;
	}
	
	/**
	 * Ignores damage that is not positive. Lethal damage calls die at once. In either case the
	 * fire hit overlay restarts, and soundManager.setVolume receives the fire-damage sound id.
	 */
	public void takeDamage(float value) {
		if (value <= 0)
			return;
		data.floats[RemainHp] -= value;
		if (data.floats[RemainHp] <= 0)
			die();
		remainTicks[EFFECT_TIMER_BASE + FireRate * TICKS_PER_PARAM + RemainTicks] = 0;
		GameController.soundManager.setVolume(R.raw.dmg_fire);
	}
	
	/**
	 * Zeroes HP, Speed, frame and variant, stops the poison overlay, starts the explosion and
	 * notifies game.onMonsterKilled. update releases the instance later, once the explosion ends.
	 */
	public void die() {
		data.floats[RemainHp] = 0;
		data.floats[Speed] = 0;
		data.floats[DrawFrame] = 0;
		data.ints[TypeByHpMax] = 0;
		
		remainTicks[EFFECT_TIMER_BASE + PoisonRate * TICKS_PER_PARAM + RemainTicks] = -1;
		
		remainTicks[EFFECT_TIMER_BASE + DieRate * TICKS_PER_PARAM + RemainTicks] = 0;
		
		game.onMonsterKilled(this);
	}
	
	/**
	 * x and y are added as a screen offset. Nothing is drawn during SpawnDelay or while the
	 * position is exactly 0,0. Both branches end with updateTickers, which is what advances effect
	 * overlays.
	 */
	public void draw(Canvas canvas, float x, float y) {
		if (data.floats[SpawnDelay] > 0) {
			return;
		}
		if (data.floats[PosX] == 0 && data.floats[PosY] == 0) {
			return;
		}
		
		
		x += offsetX + 6;
		y += offsetY + 5;
		
		// A dead monster shows only the explosion, centred on its position, plus any fire hit
		// overlay that is still running.
		if (data.floats[RemainHp] <= 0) {
			GameController.gameSession.spriteBank.monsterEffectSprites[DieRate].setPosition(data.floats[PosX] - GameController.gameSession.spriteBank.monsterEffectSprites[DieRate].getFrameWidth() / 2 + x, data.floats[PosY] - GameController.gameSession.spriteBank.monsterEffectSprites[DieRate].getFrameHeight() / 2 + y);
			GameController.gameSession.spriteBank.monsterEffectSprites[DieRate].setFrame((int) remainTicks[EFFECT_TIMER_BASE + DieRate * TICKS_PER_PARAM + RemainTicks]);
			GameController.gameSession.spriteBank.monsterEffectSprites[DieRate].draw(canvas);
			
			if (remainTicks[EFFECT_TIMER_BASE + FireRate * TICKS_PER_PARAM + RemainTicks] >= 0) {
				GameController.gameSession.spriteBank.monsterEffectSprites[FireRate].setPosition(data.floats[PosX] - GameController.gameSession.spriteBank.monsterEffectSprites[FireRate].getFrameWidth() / 2 + x, data.floats[PosY] - GameController.gameSession.spriteBank.monsterEffectSprites[FireRate].getFrameHeight() / 2 + y);			
				GameController.gameSession.spriteBank.monsterEffectSprites[FireRate].setFrame((int) remainTicks[EFFECT_TIMER_BASE + FireRate * TICKS_PER_PARAM + RemainTicks]);
				GameController.gameSession.spriteBank.monsterEffectSprites[FireRate].draw(canvas);
			}
			updateTickers();
			return;
		}
		
		
		// The pivot from stats columns 7 and 8 is subtracted from the position. The frame is
		// FrameSide times frameCount plus DrawFrame.
		GameController.gameSession.spriteBank.monsterSprites[data.ints[MonsterType]].setPosition(data.floats[PosX] - stats[data.ints[MonsterType]][7] + x, data.floats[PosY] - stats[data.ints[MonsterType]][8] + y);
		GameController.gameSession.spriteBank.monsterSprites[data.ints[MonsterType]].setFrame(data.ints[FrameSide] * frameCount + (int)data.floats[DrawFrame]);
		// Rotations within half a degree of 0 are drawn as 0.
		float rot = data.floats[Angle] < 0.5f && data.floats[Angle] > -0.5f ? 0 : data.floats[Angle];
		GameController.gameSession.spriteBank.monsterSprites[data.ints[MonsterType]].setRotation(rot);
		GameController.gameSession.spriteBank.monsterSprites[data.ints[MonsterType]].draw(canvas);
		
		// The HP bar shows only while the monster is damaged. Red is (1 - h) * 255, and green
		// saturates at half HP. Example: h 0.25 gives red 191 and green 0x7f. The bar is then 30 *
		// h = 7.5 units wide, runs from 13 to 10 above the position, and is scaled by
		// textureScale.
		if (data.floats[RemainHp] > 0 && data.floats[RemainHp] < data.floats[MaxHp]) {
			float hprem = data.floats[RemainHp] / data.floats[MaxHp];
			// 血量越低越红，越高越绿
			int c = (int) ((1 - hprem) * 255) << 16;
			c = c + 0xff000000;
			c |= Math.min(0x0000ff00, (int)(0x0000ff00 * hprem * 2)) & 0xff00;
			paint.setColor(c);
			
			canvas.drawRect((data.floats[PosX] - 15 + x) * GameController.textureScale,
					(data.floats[PosY] - 1 - 12 + y) * GameController.textureScale,
					(data.floats[PosX] + (hprem * 2 - 1) * 15 + x) * GameController.textureScale,
					(data.floats[PosY] + 2 - 12 + y) * GameController.textureScale
					, paint);
		}		
		
		// While both poison and slow are active, the combined overlay replaces the separate poison
		// and ice ones.
		for (int i = 0; i < GameController.gameSession.spriteBank.monsterEffectSprites.length; i++) {
			if (i == PoisonRate || i == IceRate) {
				if (data.floats[EffectPoison] > 0 && data.floats[SlowDown] > 0)
					continue;
			}
			if (i == PoisonIceRate) {
				if (data.floats[EffectPoison] == 0 || data.floats[SlowDown] == 0)
					continue;
			}
			if (remainTicks[EFFECT_TIMER_BASE + i * TICKS_PER_PARAM + RemainTicks] >= 0) {
				GameController.gameSession.spriteBank.monsterEffectSprites[i].setPosition(data.floats[PosX] - GameController.gameSession.spriteBank.monsterEffectSprites[i].getFrameWidth() / 2 + x, data.floats[PosY] - GameController.gameSession.spriteBank.monsterEffectSprites[i].getFrameHeight() / 2 + y);
				GameController.gameSession.spriteBank.monsterEffectSprites[i].setFrame((int) remainTicks[EFFECT_TIMER_BASE + i * TICKS_PER_PARAM + RemainTicks]);
				GameController.gameSession.spriteBank.monsterEffectSprites[i].draw(canvas);
			}
			
		}
		updateTickers();
	}
	
	

	/**
	 * Draws frame 0 of a type, unrotated, with its pivot at x, y, without needing any instance.
	 */
	public static void drawIcon(Canvas canvas, int type, float x, float y, int animType) {
		GameController.gameSession.spriteBank.monsterSprites[type].setPosition(x - stats[type][7], y - stats[type][8]);
		GameController.gameSession.spriteBank.monsterSprites[type].setRotation(0);
		GameController.gameSession.spriteBank.monsterSprites[type].setFrame(0);
		
		GameController.gameSession.spriteBank.monsterSprites[type].draw(canvas);
		
	}

	/**
	 * Scratch space for update: x and y of the behind point, then x and y of the ahead point.
	 */
	private float[] probeBounds = new float[4];

	/**
	 * Adds twice the push to the offsets and clamps each one to ±4.5. Example: dx 3 gives 6, which
	 * is clamped to 4.5.
	 */
	public void applyKnockback(float dx, float dy) {
		offsetX += dx * 2;
		offsetY += dy * 2;
		if (offsetX > 4.5f) {
			offsetX = 4.5f;
		} else if (offsetX < -4.5f) {
			offsetX = -4.5f;
		}
		if (offsetY > 4.5f) {
			offsetY = 4.5f;
		} else if (offsetY < -4.5f) {
			offsetY = -4.5f;
		}
	}

	/**
	 * Visual displacement added only in draw, so Travel and the position are unaffected.
	 */
	float offsetX = 0;
	float offsetY = 0;
	
	public float pendingDamage;

	/**
	 * Follows the same rules as applySlow but has no cap. Poison that is weaker or equal is
	 * replaced, and a stronger one is time-averaged with a longer new dose. Starts the poison
	 * overlay, and also the combined one when the monster is slowed.
	 */
	public void applyPoison(float amount, float time) {
		if (amount <= 0 || time == 0) {
			return;
		}

		if (data.floats[EffectPoison] > amount) {
			if (time > data.floats[RemainPoisonTicks]) {
				data.floats[EffectPoison] = (data.floats[EffectPoison] * data.floats[RemainPoisonTicks] + amount * (time - data.floats[RemainPoisonTicks])) / time;
				data.floats[RemainPoisonTicks] = time;
			}
		} else {
			data.floats[EffectPoison] = amount;
			data.floats[RemainPoisonTicks] = time;
		}	
		
		if (data.floats[EffectPoison] > 0)
			remainTicks[EFFECT_TIMER_BASE + PoisonRate * TICKS_PER_PARAM + RemainTicks] = 0;
		if (data.floats[SlowDown] > 0)
			remainTicks[EFFECT_TIMER_BASE + PoisonIceRate * TICKS_PER_PARAM + RemainTicks] = 0;
	}

	public boolean isAtEnd() {
		return reachedEnd;
	}
}
