/*
 * Holds the built-in levels and derives a score for each one from its spawn table, the fifth
 * array, read as records of eight ints. recalculate scales field 2 of every record by that level's
 * scale factor, then fills levelScores and levelTotals. Until it runs, getScore returns 0 for
 * built-in levels. loadLevel returns built-in data by index or falls back to defaultData. Indices
 * from 1000 copy a built-in level into the shared currentLevel array and store its score in slot
 * 40.
 */
package app.pelrovio;

public class LevelTable {
	/**
	 * There are 41 slots: 40 for the built-in levels plus slot 40 for the level loaded with an
	 * index from 1000 up.
	 */
	public static final int[] levelScores = new int[41], levelTotals = new int[41];
	
	public static final float[] scaleFactors={ 1.000f, 1.030f, 1.050f, 1.065f, 1.075f, 1.082f, 1.087f, 1.092f, 1.095f, 1.097f, 1.099f,
		 1.100f, 1.101f, 1.101f, 1.100f, 1.099f, 1.098f, 1.096f, 1.094f, 1.092f, 1.089f, 1.086f, 1.083f, 1.080f, 1.076f,
		 1.072f, 1.068f, 1.064f, 1.059f, 1.055f, 1.050f, 1.045f, 1.040f, 1.035f, 1.029f, 1.024f, 1.018f, 1.012f, 1.006f,
		 1.000f };
	
	/**
	 * This array is shared and overwritten by every loadLevel call from 1000 up, so earlier
	 * returned references see the change.
	 */
	public static int[][] currentLevel=new int[6][];
	
	public static final int[][] defaultData={
		{215,209,101,108,102,209,214,209,107,103,109,105,209,209,211,215,109,109,104,102,112,101,107,107,102,113,105,109,105,109,109,105,109,106,116,105,116,112,104,108,103,210,104,108,102,109,109,114,209,209,110,105,213,209,210,209,209,209,209,211,109,209,209},
		{27,66,110,66,110,22,198,22,198,110,242,110,242,242,154,242,154,154,22,154,22,286,110,286,110,384},
		{2,186,351,3,241,229,3,-10,300,1,106,72,4,233,16},
		{30},
		{0,6,8,9,9,10,25,65280, 1,6,11,10,9,10,20,851712, 2,6,13,10,9,10,15,2555648,  3,3,15,11,10,10,59,2948864,  4,9,17,11,10,10,16,7143168,  5,12,20,11,10,10,50,10092288,
		 6,3,22,12,10,10,24,7995136,  0,18,24,12,10,10,66,15924993,  1,18,27,12,11,10,25,16773632,  7,2,0,36,0,10,26,14221057},
		{1,7,58,53,0,6}
	}; //fallback data for level indices without a built-in level

	public static final int[][][] levels={ //built-in levels, indexed by level number
			LevelSet1.level1,LevelSet1.level2,LevelSet1.level3,LevelSet1.level4,LevelSet1.level5,LevelSet1.level6,LevelSet1.level8,LevelSet1.level7, LevelSet1.level9,LevelSet1.level10,LevelSet1.level11,LevelSet1.level13, LevelSet1.level12,LevelSet1.level14,LevelSet1.level15,LevelSet1.level16,
			LevelSet1.level17,LevelSet1.level18,LevelSet1.level19,LevelSet1.level20, LevelSet2.level1,LevelSet2.level2,LevelSet2.level3,LevelSet2.level4,LevelSet2.level5,LevelSet2.level7,LevelSet2.level6,LevelSet2.level8, LevelSet2.level9,LevelSet2.level10,LevelSet3.level2,LevelSet3.level1,
			LevelSet3.level3,LevelSet3.level4,LevelSet4.level2,LevelSet4.level1, LevelSet4.level3,LevelSet4.level4,LevelSet4.level5,LevelSet4.level6
	};
	
	public static int[][] loadLevel(int levelIndex) {
		//indices from 1000 up reuse a built-in level with the session's current level data
		if(levelIndex>=1000) {
			int[][] tmp=levels[levelIndex-1000];
			for(int i=0;i<6;++i) currentLevel[i]=tmp[i];
			// Swapping in the session's spawn table means the score below reflects it and not the
			// built-in waves.
			currentLevel[4]=GameController.gameSession.waveGenerator.spawnTable;
			levelScores[40]=computeScore(currentLevel);
			return currentLevel;
		}
		// Indices 40 to 999 get defaultData.
		if(levelIndex<levels.length)
			return levels[levelIndex];
		
		return defaultData;
	}
	
	public static int getScore(int i) {
		// Indices 40 to 999 score 0.
		if(i<40) return levelScores[i];
		else if(i>=1000) return levelScores[40];
		return 0;
	}
	
	private static int computeScore(int[][] lvl) {
		int spawnCount=lvl[4].length/8,baseScore=0; float waveBonus=0;
		for(int i=0;i<spawnCount;++i) {
			// Each record adds field 2 times field 1.
			baseScore+=(lvl[4][i*8+2]*lvl[4][i*8+1]);
			// Each record adds 210 plus 40% per earlier record, so two records give 210+294=504.
			waveBonus+=210.0f*(1.0f+(0.4f*(float)i));
		}
		float diffKoe=((float)spawnCount)/216.0f;
		// With two records, diffKoe is 2/216, so 504*0.87*(1-0.0000857) truncates to 438.
		waveBonus=waveBonus*0.87f*(1.0f-(diffKoe*diffKoe));
		return ((int)waveBonus)+baseScore;
	}

	public static void recalculate() {
		for(int i=0;i<levels.length;++i) {
			for(int j=0;j<(levels[i][4].length/8);++j) {
				// The cast truncates, and each call scales the stored values again.
				levels[i][4][j*8+2]=(int)(levels[i][4][j*8+2]*scaleFactors[i]);
			}
			levelScores[i]=computeScore(levels[i]);
			levelTotals[i]=computeTotal(levels[i]);
		}
	}
	
	private static int computeTotal(int[][] lvl) {
		// Uses the same sums as computeScore without the 0.87 and density factors.
		int spawnCount=lvl[4].length/8,scoreSum=0; float bonusSum=0;
		for(int i=0;i<spawnCount;++i) {
			scoreSum+=(lvl[4][i*8+2]*lvl[4][i*8+1]);
			bonusSum+=210.0f*(1.0f+(0.4f*(float)i));
		}
		return (int)(bonusSum+scoreSum);
	}
}
