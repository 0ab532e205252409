package app.pelrovio;

import android.os.Environment;

import app.oblaro.AesCipher;
import app.oblaro.SceneLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

public class DataHolder extends Object {

	public static class SaveDataProfile implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public String view;					// active 3D-view-name of saved profile
		public String name;					// Profilename
		public int    timestamp;            // Zeitpunkt, wann er gespeichert wurde
		public byte[] imei;					// imei where saved
		
		public int    level;				// Aktuelles Level
		public int    campScore;			// Aktueller Kampagnen-Score
		public int    survScore;			// Aktueller Ueberlebens-Score
		public int    skillPoints;         // Aktuelle Skill-Points
		
		public int    statGamesPlayed;
		public int    statKills;
		public int    statCrystals;
		public int    statMines;
		public int    statTowers;
		
		public int    lastDp;
		
		public int[]  score;				// Score in jedem Level
		public int[]  passTimes;			// total level passing times
		public int[]  abilStars;			// Number of stars in each ability category
		public int    gameflags;
		
		public SaveDataProfile() {
			view = "";
			name = "";
			timestamp = 0;
			
			imei = new byte[] {0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0};
			
			level = 0;
			campScore = 0;
			survScore = 0;
			skillPoints = 0;
			
			statGamesPlayed = 0;
			statKills = 0;
			statCrystals = 0;
			statMines = 0;
			statTowers = 0;
			lastDp = 0;
			
			score = new int[] {
				0,0,0,0,0, 0,0,0,0,0, 0,0,0,0,0, 0,0,0,0,0,
				0,0,0,0,0, 0,0,0,0,0, 0,0,0,0,0, 0,0,0,0,0 };
			passTimes = new int[] {
				0,0,0,0,0, 0,0,0,0,0, 0,0,0,0,0, 0,0,0,0,0,
				0,0,0,0,0, 0,0,0,0,0, 0,0,0,0,0, 0,0,0,0,0 };
			abilStars = new int[] { 0,0,0,0,0 };
			gameflags = 0;
		}
	}
	
	public static class SaveData implements Serializable {
		private static final long serialVersionUID = 1L;
		public int currentSlot;
		public int gameMode;
		public int curBattleHardness;
		public boolean userExit;
		
		public float AudioVolume;
		public boolean AudioOn;
		public boolean HDOn;
		
		public SaveData() {
			currentSlot = -1;
			gameMode = 0;
			curBattleHardness = 0;
			userExit = true;
			AudioVolume = 0.0f;
			AudioOn = true;
			HDOn = false;
		}
	}
	
	private SaveData saveData;
	private SaveDataProfile profile;
	
	private String[] fileNames;
	
	private int activeSlot;
	
	private boolean paused;
	private boolean nameEntryPending;
	private int savedSlot;
	
	private boolean retryPending;
	private boolean loadPending;
	
	private String lastNameError;
	private boolean dialogOpen;
	private float timer;
	
	
	
	
	
	public DataHolder() {
		saveData = new SaveData();
		profile = new SaveDataProfile();
		fileNames = new String[] { "", "", "", "", "", "", "", "", "", "" };
		
		activeSlot = -1;
		paused = false;
		nameEntryPending = false;
		savedSlot = -1;
		
		retryPending = false;
		loadPending = false;
		
		lastNameError = "";
		dialogOpen = false;
		timer = 0;
	}
	
	/**
	 * Copies a save data profile.
	 * 
	 * @param target the profile to copy to 
	 * @param source the profile to copy from
	 */
	public void copyProfile(SaveDataProfile target, SaveDataProfile source) {
		target.view = source.view;
		target.name = source.name;
		target.timestamp = source.timestamp;
		
		target.level = source.level;
		target.campScore = source.campScore;
		target.survScore = source.survScore;
		target.skillPoints = source.skillPoints;
		
		target.statGamesPlayed = source.statGamesPlayed;
		target.statKills = source.statKills;
		target.statCrystals = source.statCrystals;
		target.statMines = source.statMines;
		target.statTowers = source.statTowers;
		target.lastDp = source.lastDp;
		
		for(int i = 0; i < target.score.length; i ++) {
			target.score[i] = source.score[i];
			target.passTimes[i] = source.passTimes[i];
		}
		for(int i = 0; i < target.abilStars.length; i ++) {
			target.abilStars[i] = source.abilStars[i];
		}
		
		target.gameflags = source.gameflags;
		
		for(int i = 0; i < target.imei.length; i ++) {
			target.imei[i] = source.imei[i];
		}
	}
	
	/**
	 * Checks if a save data profile is valid in itself.
	 * 
	 * This implementation always returns true.
	 * 
	 * @param profile the profile to evaluate
	 * @return true if the profile is valid, false else
	 */
	public boolean validateProfile(SaveDataProfile profile) {
		return true;
	}
	
	/**
	 * Writes a profile into the specified raw byte array.
	 * 
	 * @param profile the profile for conversion from
	 * @param bytes the byte array for conversion to
	 * @param offset the array position to begin with when writing
	 */
	public boolean writeProfileBytes(SaveDataProfile profile,
			byte[] bytes, int offset) {
		if(bytes == null) return false;
		if(bytes.length < offset + profileSize(profile)) return false;
		
		int current = offset;
		
		/* -- write Bytes to byte array -- */
		
		/* save view as length + array of two bytes chars /part1 */
		byte wLength = (byte)profile.view.length();
		bytes[current ++] = wLength;
		for(int i = 0; i < wLength; i ++) {
		    current += AesCipher.writeChar(profile.view.charAt(i), bytes, current);
		}
		/* save profile name as length + array of two bytes chars /part1 */
		wLength = (byte)profile.name.length();
		bytes[current ++] = wLength;
		for(int i = 0; i < wLength; i ++) {
		    current += AesCipher.writeChar(profile.name.charAt(i), bytes, current);
		}
		
		/* Zeitstempel */
		current += AesCipher.writeInt(profile.timestamp, bytes, current);
		
		/* Level und Score */
		bytes[current ++] = (byte)profile.level;
		current += AesCipher.writeInt(profile.campScore, bytes, current);
		current += AesCipher.writeInt(profile.survScore, bytes, current);
		bytes[current ++] = (byte)profile.skillPoints;
		for(int i = 0; i < 40; i ++) {
			current += AesCipher.writeInt(profile.score[i], bytes, current);
		}
		
		/* Ability stars */
		for(int i = 0; i < 5; i ++) {
			bytes[current ++] = (byte)profile.abilStars[i];
		}
		
		/* Status Message */
		for(int i = 0; i < 16; i ++) {
		    bytes[current ++] = AesCipher.charToByte(GameController.statusMessage.charAt(i));
		}
		
		/* secondary data */
		for(int i = 0; i < 40; i ++) {
			current += AesCipher.writeInt(profile.passTimes[i], bytes, current);
		}
		current += AesCipher.writeInt(profile.gameflags, bytes, current);
		
		/* statistics */
		current += AesCipher.writeInt(profile.statGamesPlayed, bytes, current);
		current += AesCipher.writeInt(profile.statKills, bytes, current);
		current += AesCipher.writeInt(profile.statCrystals, bytes, current);
		current += AesCipher.writeInt(profile.statMines, bytes, current);
		current += AesCipher.writeInt(profile.statTowers, bytes, current);
		
		current += AesCipher.writeInt(profile.lastDp, bytes, current);
		
		return true;
	}
	
	/**
	 * Returns the size in bytes of a profile.
	 * 
	 * @param profile the profile to determine the size of
	 */
	public int profileSize(SaveDataProfile profile) {
		if(profile == null) return 0;
		
		int wSize = 0;
		
		wSize += 1; /* view length byte */
		wSize += 2 * profile.view.length(); /* view length times 2 for "ab"+"cd" -> "abcd" byte array */
		
		wSize += 4; /* timestamp */
		
		wSize += 1; /* profile name length byte */
		wSize += 2 * profile.name.length(); /* profile name length times 2 for "ab"+"cd" -> "abcd" byte array */
		
		wSize += 1; /* level */
		wSize += 4; /* campaign score */
		wSize += 4; /* survival score */
		wSize += 1; /* skill points */
		wSize += 4 * 40; /* scores */
		wSize += 5; /* ability stars */
		wSize += 16; /* status message */
		wSize += 4 * 40; /* pass times */
		wSize += 4; /* gameflags */
		wSize += 4 * 5; /* statistics (in order of variable list above: 5x4byte) */
		wSize += 4; /* lastDp */
		
		return wSize;
	}
	
	/**
	 * Returns a checksum for serialized profile bytes.
	 * 
	 * The bytes are checksummed and the result is scrambled with the
	 * profile timestamp.
	 * 
	 * @param bytes the serialized profile
	 * @param timestamp the timestamp of the profile
	 * @return the computed checksum
	 */
	public int bytesChecksum(byte[] bytes, int timestamp) {
		byte[] wCrBuff = new byte[] { 0,0,0,0 };
		byte[] wKey = new byte[] { 0,0,0,0 };
		AesCipher.writeInt(timestamp, wKey, 0);
		AesCipher.writeInt(AesCipher.checksum(bytes, 0, bytes.length), wCrBuff, 0);
		byte wByte;
		
		/* scramble some more */
		wByte = wCrBuff[0];
		wCrBuff[0] = wCrBuff[3];
		wCrBuff[3] = wByte;

		AesCipher.scramble(wCrBuff, wKey);
		return AesCipher.readInt(wCrBuff, 0);
	}
	
	/**
	 * Returns a checksum for a profile.
	 * 
	 * The profile is first serialized by serializeProfile, the bytes are
	 * checksummed and the result is scrambled with the profile timestamp.
	 * 
	 * @param profile the profile for checksum calculation
	 * @return the computed checksum
	 */

	public int profileChecksum(SaveDataProfile profile) {
		/* first step: serialize profile object */
		byte[] wBytes = serializeProfile(profile);
		/* second step: checksum */
		byte[] wCrBuff = new byte[] { 0,0,0,0 };
		byte[] wKey = new byte[] { 0,0,0,0 };
		AesCipher.writeInt(profile.timestamp, wKey, 0);
		AesCipher.writeInt(AesCipher.checksum(wBytes, 0, wBytes.length), wCrBuff, 0);
		byte wByte;
		
		/* scramble some more */
		wByte = wCrBuff[0];
		wCrBuff[0] = wCrBuff[3];
		wCrBuff[3] = wByte;

		AesCipher.scramble(wCrBuff, wKey);
		return AesCipher.readInt(wCrBuff, 0);
	}
	
	public void updateTimer(float dt) {
		if(nameEntryPending) return;
		
		timer -= dt;
		
		GameController.loaderThread.update();
		paused = (GameController.loaderThread.getStatus() == 1);
		
		if(paused || !(loadPending || (GameController.loaderThread.getProgressCode() == 3))) {
			return;
		} else {
			switch(GameController.loaderThread.getStatus()) {
			case 12: // restore fetched profiles
				migrateProfiles();
				loadPending = false;
				break;
			case 2: // retry later
				retryPending = true;
				timer = 10;
				break;
			case 13: // profile name already exists online
				if(getSaveData().currentSlot == savedSlot) {
					String wOptionStr = GameController.loaderThread.getPlayerName();
					SceneLayout wScene = GameController.scenes.getScene(GameController.scenes.getCurrentSceneName());
					if(wScene != null) {
						wScene.setTouchEnabled(false);
					}
					lastNameError = wOptionStr;
					AesCipher.showInputDialog(
							"Profile named "+GameController.dataHolder.getProfile().name+
							" is already exists in online profiles, please type different unique name.", 
							wOptionStr,
							100);
					nameEntryPending = true;
					loadPending = false;
				}
				break;
			}
			if(retryPending && !dialogOpen && (timer <= 0)) {
				prepareActiveSlot();
			}
		}
	}
	
	public int getActiveSlot() {
		return activeSlot;
	}
	
	public void setDialogOpen(boolean open) {
		dialogOpen = open;
	}
	
	public void autoSave() {
		if(saveData.gameMode != 1) {
			if(GameController.scenes != null && 
					!GameController.scenes.getCurrentSceneName().equals("loading")) {
			    saveMainData();
			    
			    if(saveData.currentSlot >= 0 && saveData.currentSlot < 7) {
			    	saveSlot(saveData.currentSlot);
			    }
			    
			    GameController.resetTimer();
			}
		}
	}
	
	public void copySaveData(SaveData target, SaveData source) {
		target.currentSlot = source.currentSlot;
		target.gameMode = source.gameMode;
		target.curBattleHardness = source.curBattleHardness;
		target.userExit = source.userExit;
		target.AudioVolume = source.AudioVolume;
		target.AudioOn = source.AudioOn;
		target.HDOn = source.HDOn;
	}
	
	/**
	 * @param slot Save slot to delete
	 */
	public void deleteSlot(int slot) {
		// reset current slot if necessary
		if(getSaveData().currentSlot == slot) {
			getSaveData().currentSlot = -1;
		}
		
		// delete from internal storage
    	try {
    		GameController.activity.deleteFile(slot + ".dat");
    	} catch(Exception e) { }
    	for(int i = 0; i < 1; i ++) {
    		try {
        		GameController.activity.deleteFile(slot + ".bk" + i);
        	} catch(Exception e) { }
    	}
    	
    	// delete saves from external storage
    	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		String wPath = Environment.getExternalStorageDirectory().getPath();
    		File wPathDir = new File(wPath + "/ExampleStudio/saves/PelrovioDefenseHDFree/");
    		File wSaveFile = new File(wPathDir, slot + ".dat");
    		try {
    			wSaveFile.delete();
        	} catch(Exception e) { }
    	}
    	
    	// save main data
    	saveMainData();
	}
	
	/**
	 * Returns the number of levels won with the active profile.
	 * 
	 * @return the number of levels won with the active profile.
	 */
	
	public int countLevelsWon() {
		if(profile != null) {
	    	int wLevelsWon = 0;
	    	for(int i = 0; i < profile.score.length; i ++) {
	    		if(profile.score[i] > 0) wLevelsWon ++;
	    	}
	    	return wLevelsWon;	        	
	    }
		return 0;
	}
	
	public SaveData getSaveData() {
		return saveData;
	}
	
	/**
	 * Loads data from the main data file.
	 */
	public boolean loadMainData() {
		/* clean up internal filename array */
		for(int i = 0; i < fileNames.length; i ++) {
			fileNames[i] = "";
		}
		
		/* generate main save file name and backup file names */
		fileNames[0] = "" + "main" + ".dat";
		for(int i = 1; i <= 1; i ++){
			fileNames[i] = "" + "main" + ".bk" + (i - 1);
		}
		
		/* load operation */
		Object wObj;
		int i = 0; boolean wReadError = false;
		boolean wSuccess = false;
		do {
			if(i > 0) {
				GameController.logMessage("Trying to load " + fileNames[i] + " after read error");
			}
			if(wReadError) {
				wObj = readObjectFile(fileNames[i], true);
				wReadError = false;
			} else {
				wObj = readObjectFile(fileNames[i], false);
				if(i == 0) wReadError = true;
			}
			
			if((wObj != null) && (wObj instanceof SaveData)) {
				SaveData lSaveData = (SaveData)wObj;
				copySaveData(saveData, lSaveData);
				if(saveData.AudioVolume < .05f) saveData.AudioVolume = .05f;
				if(saveData.AudioVolume > 1.f) saveData.AudioVolume = 1.f;
				
				
				if(GameController.soundManager != null) {
			    	GameController.soundManager.setLooping(!saveData.AudioOn);
			    }
				
				wSuccess = true;
			}
			
			if(wSuccess && i > 0) {
				GameController.logMessage("Load from " + fileNames[i] + " succeed!");
			}
			
			if(!wSuccess && !wReadError) {
				i ++;
			}
			
		} while(!wSuccess && (i <= 2));
		
		if(i > 0 && i <= 2) {
			restoreFromBackup("main", i - 1);
		}
		
		if(!wSuccess) {
			saveMainData();
		}
		
		GameController.resetTimer();
		
		return wSuccess;
	}
	
	/**
	 * Saves the main data file.
	 */
	public boolean saveMainData() {
		backupFile("main");
		
		if(GameController.soundManager != null) {
	    	saveData.AudioVolume = 1f;
	    	saveData.AudioOn = !GameController.soundManager.isPlaying();
	    }
		
		/* save operation */
		return writeObjectFile("main.dat", saveData);
	}
	
	/**
	 * Returns the active Profile.
	 */
	public SaveDataProfile getProfile() {
		return profile;
	}
	
	/**
	 * Saves a profile into one of the save game slots.
	 * 
	 * Profiles are saved simultaneously with the necessary Data to reproduce
	 * a per-Profile GUI state.
	 * 
	 * @param slot the slot to save the profile into
	 */
	public int saveSlot(int slot) {
		int wResult = 0;
		
		if((slot < 0) || (slot >= 7)) return 1;
		if(profile.name.length() == 0) return 1;
		
		/* prepare for save operation */
		if(!saveData.userExit) {
		    profile.view = GameController.scenes.getCurrentSceneName();
		} else {
		    profile.view = "";
		}
		Object wScene = GameController.scenes.getSceneData(profile.view);
		if(!saveData.userExit && (wScene == null)) return 1;
		
		/* back up the current save file */
		backupFile("" + slot);
		
		/* save profile */
		if(writeSaveObject(slot + ".dat", profile)) {
			/* save 3D-view-specific data */
			if(!saveData.userExit && (wScene != null)) {
				writeSaveObject("game.dat", wScene);
			}
			wResult = 0;
		} else {
			wResult = 2;
		}
		return wResult;
	}
	
	/**
	 * Writes a profile into the specified raw byte array.
	 * 
	 * @param profile the profile for conversion from
	 * @return  a byte array representing the input profile
	 */
	public byte[] serializeProfile(SaveDataProfile profile) {
		byte[] wOut = new byte[profileSize(profile)];
		int current;
		
		/* save view as length + array of two bytes chars /part1 */
		byte wLength = (byte)profile.view.length();
		wOut[0] = wLength;
		current = 1;
		for(int i = 0; i < wLength; i ++) {
			current += AesCipher.writeChar(profile.view.charAt(i), wOut, current);
		}
		/* save profile name as length + array of two bytes chars /part1 */
		wLength = (byte)profile.name.length();
		wOut[current] = wLength;
		current ++;
		for(int i = 0; i < wLength; i ++) {
			current += AesCipher.writeChar(profile.name.charAt(i), wOut, current);
		}
		
		/* Zeitstempel */
		current += AesCipher.writeInt(profile.timestamp, wOut, current);
		
		/* Level und Score */
		wOut[current] = (byte)profile.level;
		current ++;
		
		current += AesCipher.writeInt(profile.campScore, wOut, current);
		current += AesCipher.writeInt(profile.survScore, wOut, current);
		wOut[current] = (byte)profile.skillPoints;
		current ++;
		
		for(int i = 0; i < 40; i ++) {
			current += AesCipher.writeInt(profile.score[i], wOut, current);
		}
	    
		/* Ability stars */
		for(int i = 0; i < 5; i ++) {
			wOut[current] = (byte)profile.abilStars[i];
			current ++;
		}
		
		/* Status Message */
		for(int i = 0; i < 16; i ++) {
			wOut[current] = AesCipher.charToByte(GameController.statusMessage.charAt(i));
			current ++;
		}
		
		/* secondary data */
		for(int i = 0; i < 40; i ++) {
			current += AesCipher.writeInt(profile.passTimes[i], wOut, current);
		}
		current += AesCipher.writeInt(profile.gameflags, wOut, current);
		
		/* statistics */
		current += AesCipher.writeInt(profile.statGamesPlayed, wOut, current);
		current += AesCipher.writeInt(profile.statKills, wOut, current);
		current += AesCipher.writeInt(profile.statCrystals, wOut, current);
		current += AesCipher.writeInt(profile.statMines, wOut, current);
		current += AesCipher.writeInt(profile.statTowers, wOut, current);
		
		current += AesCipher.writeInt(profile.lastDp, wOut, current);
		
		return wOut;
	}
	
	/**
	 * Reads a profile from the specified raw byte array.
	 * 
	 * @param profile the profile for conversion into
	 * @param bytes the byte array to parse
	 * @param offset the array position to begin with when parsing
	 */
	public boolean readProfileBytes(SaveDataProfile profile,
			byte[] bytes, int offset) {
	    
	    int current = 0;
	    
	    if(bytes == null || (bytes.length == 0) || profile == null) {
		return false;
	    }
	    
	    // calculate expected array length
	    current = 1 + (bytes[offset] * 2);
	    if((bytes[offset] < 0) || (bytes.length <= offset + current) || (bytes[offset + current] < 0)) return false;
	    current += 1 + ((bytes[bytes[offset] * 2 + offset + 1] * 2));
	    
	    current += 4; // timestamp
	    current += 1; // current level
	    current += 4; // campaign score
	    current += 4; // survival score
	    current += 1; // skill points
	    current += 4*40; // profile
	    current += 5; // ability stars
	    current += 16; // status message
	    current += 4*40; // secondary profile
	    current += 4; // gameflags
	    current += 4 * 5; // statistics
	    current += 4; // lastDp
	    
	    // check for valid array length
	    if(bytes.length < offset + current) return false;
	    
	    current = offset;
	    
	    /* -- read bytes from byte array -- */
	    
	    /* read and restore 3D-view id */
	    int wViewLength = 0;
	    wViewLength = bytes[current];
	    current ++;
	    char[] wViewID = new char[wViewLength];
	    for(int i = 0; i < wViewLength; i ++) {
			wViewID[i] = AesCipher.readChar(bytes, current);
			current += 2;
	    }
	    profile.view = new String(wViewID);
	    
	    /* read and restore profile name */
	    int wNameLength = 0;
	    wNameLength = bytes[current];
	    current ++;
	    char[] wName = new char[wNameLength];
	    for(int i = 0; i < wNameLength; i ++) {
			wName[i] = AesCipher.readChar(bytes, current);
			current += 2;
	    }
	    profile.name = new String(wName);
	    
	    
	    /* Zeitstempel */
	    profile.timestamp = AesCipher.readInt(bytes, current);
	    current += 4;
	    
	    /* Level und Score */
	    profile.level = bytes[current];
	    current ++;
	    profile.campScore = AesCipher.readInt(bytes, current);
	    current += 4;
	    profile.survScore = AesCipher.readInt(bytes, current);
	    current += 4;
	    profile.skillPoints = bytes[current];
	    
	    current ++;
	    for(int i = 0; i < 40; i ++) {
			profile.score[i] = AesCipher.readInt(bytes, current);
			current += 4;
	    }
	    
	    /* ability stars */
	    for(int i = 0; i < 5; i ++) {
			profile.abilStars[i] = bytes[current];
			current ++;
	    }
	    
	    /* status message */
	    for(int i = 0; i < profile.imei.length; i ++) {
			profile.imei[i] = bytes[current];
			current ++;
	    }
	    
	    for(int i = 0; i < 40; i ++) {
			profile.passTimes[i] = AesCipher.readInt(bytes, current);
			current += 4;
	    }
	    profile.gameflags = AesCipher.readInt(bytes, current);
	    current += 4;
		
	    /* statistics */
	    profile.statGamesPlayed = AesCipher.readInt(bytes, current);
	    current += 4;
	    profile.statKills = AesCipher.readInt(bytes, current);
	    current += 4;
	    profile.statCrystals = AesCipher.readInt(bytes, current);
	    current += 4;
	    profile.statMines = AesCipher.readInt(bytes, current);
	    current += 4;
	    profile.statTowers = AesCipher.readInt(bytes, current);
	    current += 4;
	    
	    profile.lastDp = AesCipher.readInt(bytes, current);
	    current += 4;
	    
	    return true;
	}
	
	/**
	 * Saves an object into the specified file name; profiles are saved
	 * in raw byte format followed by a checksum.
	 * 
	 * Will result in saving into a file on internal storage, as 
	 * well as a copy on external storage.
	 * 
	 * @param filename the file name to save into
	 * @param obj the object to save
	 */
	private boolean writeSaveObject(String filename, Object obj) {
	    /* try to write to internal storage first */
	    boolean wSucc = false;
	    FileOutputStream wOutStream = null;
	    FileOutputStream wExtStream = null;
	    try {
	    	wOutStream = GameController.activity.openFileOutput(filename, GameController.activity.MODE_PRIVATE);
	    } catch(Exception e) { }
	    int wProfileTimestamp = 0;
	    byte[] wProfileIdentifier = null;
	    if(obj instanceof SaveDataProfile) {
	    	wProfileTimestamp = ((SaveDataProfile)obj).timestamp;
	    	wProfileIdentifier = serializeProfile((SaveDataProfile)obj);
	    }
	    if(wOutStream != null) {
	    	ObjectOutputStream wStream = null;
	    	try {
	    		wStream = new ObjectOutputStream(wOutStream);
	    		if(obj instanceof SaveDataProfile) {
	    			wStream.writeInt(wProfileIdentifier.length);
	    			wStream.write(wProfileIdentifier);
		    		wStream.writeInt(bytesChecksum(wProfileIdentifier, wProfileTimestamp));
	    		} else {
			    	wStream.writeObject(obj);
	    		}
	    		wSucc = true;
		    } catch(Exception e) { }
		    try {
		    	wStream.flush();
		    	wStream.close();
		    } catch(Exception e) { }
		    try {
		    	wOutStream.flush();
		    	wOutStream.close();
		    } catch(Exception e) { }
	    }
		
	    /* write to external storage, too */
	    String wSaveDir = "/ExampleStudio/saves/PelrovioDefenseHDFree/";
	    wExtStream = openExternalWrite(wSaveDir + filename);
	    if(wExtStream != null) {
	    	ObjectOutputStream wStream = null;
	    	try {
		    	wStream = new ObjectOutputStream(wExtStream);
			    if(obj instanceof SaveDataProfile) {
	    			wStream.writeInt(wProfileIdentifier.length);
	    			wStream.write(wProfileIdentifier);
		    		wStream.writeInt(bytesChecksum(wProfileIdentifier, wProfileTimestamp));
	    		} else {
		    		wStream.writeObject(obj);
	    		}
			    wSucc = true;
	    	} catch(Exception e) { }
		    try {
		    	wStream.flush();
		    	wStream.close();
		    } catch(Exception e) { }
		    try {
		    	wExtStream.flush();
		    	wExtStream.close();
		    } catch(Exception e) { }
	    }
	    
    	return wSucc;
    }
	
	/**
	 * Compares two profiles.
	 * 
	 * @param profile1 profile 1
	 * @param profile2 profile 2
	 * @return true if profiles are equal
	 */
	public boolean profilesEqual(SaveDataProfile profile1, SaveDataProfile profile2) {
		if(!profile1.view.equals(profile2.view)) return false;
		if(!profile1.name.equals(profile2.name)) return false;
		if(profile1.timestamp != profile2.timestamp) return false;
		if(profile1.gameflags != profile2.gameflags) return false;
		if(profile1.statGamesPlayed != profile2.statGamesPlayed) return false;
		if(profile1.statKills != profile2.statKills) return false;
		if(profile1.statCrystals != profile2.statCrystals) return false;
		if(profile1.statMines != profile2.statMines) return false;
		if(profile1.statTowers != profile2.statTowers) return false;
		if(profile1.lastDp != profile2.lastDp) return false;
		if(profile1.level != profile2.level) return false;
		if(profile1.campScore != profile2.campScore) return false;
		if(profile1.survScore != profile2.survScore) return false;
		if(profile1.skillPoints != profile2.skillPoints) return false;
		for(int i = 0; i < profile1.score.length; i ++) {
			if(profile1.score[i] != profile2.score[i]) return false;
		}
		for(int i = 0; i < profile1.passTimes.length; i ++) {
			if(profile1.passTimes[i] != profile2.passTimes[i]) return false;
		}
		for(int i = 0; i < profile1.abilStars.length; i ++) {
			if(profile1.abilStars[i] != profile2.abilStars[i]) return false;
		}
		for(int i = 0; i < profile1.imei.length; i ++) {
			if(profile1.imei[i] != profile2.imei[i]) return false;
		}
		return true;
	}
	
	/**
	 * Returns the number of nonzero level scores of a profile.
	 * 
	 * @param profile the profile to evaluate
	 */
	public static int countScores(SaveDataProfile profile) {
		if(profile == null) return 0;
		int wResult = 0;
		for(int i = 0; i < 40; i ++) {
			if(profile.score[i] != 0) wResult ++;
		}
		return wResult;
	}
	
	/**
	 * Resets a profile to "new".
	 * 
	 * @param profile the profile to reset
	 */
	public void resetProfile(SaveDataProfile profile) {
		profile.view = "";
		
		profile.level = 0;
		profile.campScore = 0;
		profile.survScore = 0;
		profile.skillPoints = 0;
		profile.statGamesPlayed = 0;
		profile.statKills = 0;
		profile.statCrystals = 0;
		profile.statMines = 0;
		profile.statTowers = 0;
		profile.lastDp = 0;
		for(int i = 0; i < profile.score.length; i ++) {
			profile.score[i] = 0;
			profile.passTimes[i] = 0;
		}
		for(int i = 0; i < profile.abilStars.length; i ++) {
			profile.abilStars[i] = 0;
		}
		profile.gameflags = 0;
	}
	
	/**
	 * Copies the profiles fetched by the loader thread into free local
	 * slots, skipping names that already exist locally, and shows the
	 * profile selection afterwards.
	 */
	private void migrateProfiles() {
		SaveDataProfile[] wFetched = new SaveDataProfile[7];
		for(int i = 0; i < wFetched.length; i ++) {
			wFetched[i] = new SaveDataProfile();
		}
		int wCount = GameController.loaderThread.getProfiles(wFetched);
		SaveDataProfile wTmp = new SaveDataProfile();
		String[] wLocalNameList = new String[] { "", "", "", "", "", "", "" };
		int wLocalCount = 0;
		
		// get names of local profiles
		for(int i = 1; i <= 7; i ++) {
			if(GameController.dataHolder.hasSlotSave(i - 1)) {
				if(GameController.dataHolder.loadSlotInto(i - 1, wTmp)) {
					if(wTmp.name.length() > 0) {
						wLocalNameList[wLocalCount] = wTmp.name;
						wLocalCount ++;
					}
				}
			}
		}
		
		// copy fetched profiles into free local slots
		SaveDataProfile wFinalProfile = new SaveDataProfile();
		for(int i = 0; i < wCount; i ++) {
			// check if there is already a local one
			boolean wIsNew = true;
			for(int j = 0; j < wLocalCount; j ++) {
				if(wLocalNameList[j].equals(wFetched[i].name)) {
					wIsNew = false;
				}
			}
			if(wIsNew) {
				int wLocal = -1;
				
				// find free slot for local
				for(int j = 0; j < 7; j ++) {
					if(!loadSlotInto(j, wFinalProfile)) {
						wLocal = j;
						break;
					}
				}
				
				if(wLocal == -1) break; // no free slot left
				
				// copy and save
				profile = wFetched[i];
				saveData.currentSlot = wLocal;
				saveSlot(wLocal);
			}
		}
		
		// show menu
		((MainMenu)GameController.scenes.getScene("menu")).showProfileSelect();
	}
	
	/**
	 * Loads a slot into the active profile.
	 * 
	 * @param replaceGfx if set to true, the saved scene data is restored too
	 */
	public boolean loadSlot(int slot, boolean replaceGfx) {
		return loadSlotWithProfile(slot, replaceGfx, profile);
	}
	
	/**
	 * Loads data into a profile.
	 * 
	 * @param slot the slot slot number to load the data from
	 * @param profile the profile to load the data into
	 */
	public boolean loadSlotInto(int slot, SaveDataProfile profile) {
		return loadSlotWithProfile(slot, false, profile);
	}
	
	/**
	 * Loads data into a profile.
	 * 
	 * @param slot the slot slot number to load the data from
	 * @param replaceGfx if set to false, no scene data will be loaded
	 * @param profile the profile
	 */
	private boolean loadSlotWithProfile(int slot, boolean replaceGfx, SaveDataProfile profile) {
	    /* clean up internal filename array */
		for(int i = 0; i < fileNames.length; i ++) {
			fileNames[i] = "";
		}
	    
	    /* generate save file name and backup file names */
	    fileNames[0] = "" + slot + ".dat";
	    for(int i = 1; i <= 1; i ++){
	    	fileNames[i] = "" + slot + ".bk" + (i - 1);
	    }
	    
	    Object wObj;
		boolean wReadError = false;
		int i = 0;
		boolean wSuccess = false;
		do {
			if(i > 0) {
				GameController.logMessage("Trying to load " + fileNames[i] + " after read error");
			}
			if(wReadError) {
				wObj = readProfileFile(fileNames[i], true);
				wReadError = false;
			} else {
				wObj = readProfileFile(fileNames[i], false);
				if(i == 0) wReadError = true;
			}
			
			if((wObj != null) && (wObj instanceof SaveDataProfile)) {
				SaveDataProfile lSaveData = (SaveDataProfile)wObj;
				if(lSaveData.name.length() > 0) {
					/* copy new profile */
					copyProfile(profile, lSaveData);
					
					if(replaceGfx) {
						/* load game state data */
						Object wSceneLayoutObj = readProfileFile("game.dat", false);
						if(wSceneLayoutObj == null) wSceneLayoutObj = readProfileFile("game.dat", true);
						try {
							if(wSceneLayoutObj != null) {
								if(!getSaveData().userExit) {
									if(profile.view.length() > 0 && !profile.view.equals("menu")) {
										GameController.scenes.setSceneData(profile.view, wSceneLayoutObj);
									}
								}
							}
						} catch(Exception e) { }
					}
					wSuccess = true;
				} else {
					GameController.logMessage("ERROR load: Slot " + slot + " has profile with empty name");
				}
			}
			
			if(wSuccess && i > 0) {
				GameController.logMessage("Load from " + fileNames[i] + " succeed!");
			}
			
			if(!wSuccess && !wReadError) {
				i ++;
			}
			
		} while(!wSuccess && (i <= 2));
		
		if(i > 0 && i <= 2) {
			restoreFromBackup("" + slot, i - 1);
		}
		
		return wSuccess;
	}
	
	/**
	 * Saves an object into the specified file name.
	 * 
	 * Will result in saving into a file on internal storage, as 
	 * well as a copy on external storage.
	 * 
	 * @param filename the file name to save into
	 * @param obj the object to save
	 */
	private boolean writeObjectFile(String filename, Object obj) {
	    /* try to write to internal storage first */
	    boolean wSucc = false;
	    FileOutputStream wOutStream = null;
	    FileOutputStream wExtStream = null;
	    try {
	    	wOutStream = GameController.activity.openFileOutput(filename, GameController.activity.MODE_PRIVATE);
	    } catch(Exception e) { }
	    if(wOutStream != null) {
	    	ObjectOutputStream wStream = null;
	    	try {
		    	wStream = new ObjectOutputStream(wOutStream);
	    	} catch(Exception e) { }
	    	if(wStream != null) {
		    	try {
			    	wStream.writeObject(obj);
			    	wSucc = true;
		    	} catch(Exception e) { }
		    	try {
			    	wStream.writeBoolean(GameController.soundEnabled);
		    	} catch(Exception e) {
			    	GameController.logError(e);
			    }
			    try {
			    	wStream.flush();
			    	wStream.close();
			    } catch(Exception e) { }
	    	}
		    try {
		    	wOutStream.flush();
		    	wOutStream.close();
		    } catch(Exception e) { }
	    }
		
	    /* write to external storage, too */
	    String wSaveDir = "/ExampleStudio/saves/PelrovioDefenseHDFree/";
	    wExtStream = openExternalWrite(wSaveDir + filename);
	    if(wExtStream != null) {
	    	ObjectOutputStream wStream = null;
	    	try {
		    	wStream = new ObjectOutputStream(wExtStream);
	    	} catch(Exception e) { }
	    	if(wStream != null) {
		    	try {
			    	wStream.writeObject(obj);
			    	wSucc = true;
		    	} catch(Exception e) { }
		    	try {
			    	wStream.writeBoolean(GameController.soundEnabled);
		    	} catch(Exception e) {
			    	GameController.logError(e);
			    }
			    try {
			    	wStream.flush();
			    	wStream.close();
			    } catch(Exception e) { }
	    	}
	    	try {
	    		wExtStream.flush();
		    	wExtStream.close();
	    	} catch(Exception e) { }
	    	
	    }
	    
    	return wSucc;
    }
	
	private void restoreFromBackup(String filepath, int srcID) {
		if(srcID == 1) return; // fast exit
		
		int i, j;
		FileInputStream wInStream = null;
		boolean wReadOk = false;
		
		/* clean up internal filename array */
		for(i = 0; i < fileNames.length; i ++) {
			fileNames[i] = "";
		}
	    
	    /* generate save file name and backup file names */
	    fileNames[0] = "" + filepath + ".dat";
	    for(i = 1; i <= 1; i ++){
	    	fileNames[i] = "" + filepath + ".bk" + (i - 1);
	    }
	    
	    /* restore the save from the backup that was loaded properly */
		int wBufferLen = 0;
		byte[] wBuffer;
		i = srcID;
		j = 1;
		do {
			wReadOk = false;
			
			/* read file into memory buffer first */
			try {
				wInStream = GameController.activity.openFileInput(fileNames[j]);
		    	wBufferLen = wInStream.available();
		    	wReadOk = true;
		    } catch(Exception e) {
		    	wBufferLen = 0;
		    }
		    
		    if(wReadOk) {
		    	wBuffer = new byte[wBufferLen];
		    	wReadOk = false;
		    	try {
		    		wInStream.read(wBuffer);
		    		wInStream.close();
		    		wReadOk = true;
		    	} catch(Exception e) { }
		    	
		    	// only if memory read succeeds
		    	if(wReadOk) {
		    		writeBytes(fileNames[i], wBuffer);
		    	}
		    }
		    i ++;
		    j ++;
		} while(i <= 1);
	}
	public FileOutputStream openExternalWrite(String path) {
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
		int wPosition = path.lastIndexOf('/');
		if(wPosition == -1) return null;
		String wPath = path.substring(0, wPosition);
		String wName = path.substring(wPosition + 1);
		
		String wBasePath = Environment.getExternalStorageDirectory().getPath();
		File wPathDir = new File(wBasePath + wPath);
		File wSaveFile = new File(wPathDir, wName);
		FileOutputStream wResult = null;
		
		try {
			wPathDir.mkdirs();
			wResult = new FileOutputStream(wSaveFile);
		} catch(Exception e) { }
		
		return wResult;
	}
	/**
	 * Reads a Profile from the specified file path.
	 * 
	 * Profiles stored as raw bytes are checked against their stored
	 * checksum and reset if the check fails.
	 * 
	 * @param filepath the file path to read the profile from
	 * @param external determines if to read from internal or external storage
	 * @return the object read, or null
	 */
	public Object readProfileFile(String filepath, boolean external) {
		Object wObj = null;
		boolean wFromBytes = false;
		boolean wChecksumRead = true;
		int wChecksum = 0;
		FileInputStream wInStream = null;
		int wByteLength = 0;
		
		if(external) {
			wInStream = openExternalRead("/ExampleStudio/saves/PelrovioDefenseHDFree/" + filepath);
		} else {
			try {
				wInStream = GameController.activity.openFileInput(filepath);
			} catch(Exception e) { }
		}
		
		if(wInStream != null) {
			ObjectInputStream wStream = null;
			try {
				if("game.dat".equals(filepath)) {
					wStream = openRestrictedStream(wInStream, DefGame.Save.class, MapLevel.SaveData.class, float[].class, int[].class, boolean[].class,
							Gem.Data[].class, Gem.Data.class, Monster.Data[].class, Monster.Data.class, TileMap.Cell[].class, TileMap.Cell.class);
				} else {
					wStream = openRestrictedStream(wInStream, SaveDataProfile.class, byte[].class, int[].class);
				}
			} catch(Exception e) { }
			if(wStream != null) {
				try {
					wObj = wStream.readObject();
				} catch(Exception e) { }
				
				if((wObj == null)) {
					// profiles are stored as length + raw bytes + checksum
					try {
						wByteLength = wStream.readInt();
					} catch(Exception e) { }
					if(wByteLength > 0 && wByteLength < 1000) {
						byte[] wProfileBytes = new byte[wByteLength];
						try {
							wStream.read(wProfileBytes, 0, wByteLength);
						} catch(Exception e) {
							wProfileBytes = null;
						}
						if(wProfileBytes != null) {
							wObj = new SaveDataProfile();
							if(readProfileBytes((SaveDataProfile)wObj, wProfileBytes, 0)) {
								wFromBytes = true;
							} else {
								wObj = null;
							}
						}
					}
				}
				if(wObj instanceof SaveDataProfile) {
					try {
						wChecksum = wStream.readInt();
					} catch(Exception e) { wChecksumRead = false; }
					if(wFromBytes && !wChecksumRead) resetProfile((SaveDataProfile)wObj);
					if(wChecksumRead && (profileChecksum((SaveDataProfile)wObj) != wChecksum)) {
						resetProfile((SaveDataProfile)wObj);
					}
					if(!validateProfile((SaveDataProfile)wObj)) {
						resetProfile((SaveDataProfile)wObj);
					}
				}
				try {
					wStream.close();
				} catch(Exception e) { }
			}
			try {
				wInStream.close();
			} catch(Exception e) { }
		}
		return wObj;
	}
	public FileInputStream openExternalRead(String path) {
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
		int wPosition = path.lastIndexOf('/');
		if(wPosition == -1) return null;
		String wPath = path.substring(0, wPosition);
		String wName = path.substring(wPosition + 1);
		
		String wBasePath = Environment.getExternalStorageDirectory().getPath();
		File wPathDir = new File(wBasePath + wPath);
		File wSaveFile = new File(wPathDir, wName);
		FileInputStream wResult = null;
		
		try {
			wResult = new FileInputStream(wSaveFile);
		} catch(Exception e) { }
		
		return wResult;
	}
	public boolean hasSlotSave(int slot) {
		if(fileExists("/ExampleStudio/saves/PelrovioDefenseHDFree/" + slot + ".dat")) return true;
		
		/* clean up internal filename array */
		for(int i = 0; i < fileNames.length; i ++) {
			fileNames[i] = "";
		}
	    
	    /* generate save file name and backup file names */
	    fileNames[0] = "" + slot + ".dat";
	    for(int i = 1; i <= 1; i ++){
	    	fileNames[i] = "" + slot + ".bk" + (i - 1);
	    }
		
		/* list files */
	    String[] wFiles = new String[0];
	    try {
	    	wFiles = GameController.activity.fileList();
		} catch(Exception e) { }
		
		boolean wFileExists = false;
		for(int i = 0; i < wFiles.length; i ++) {
			for(int j = 0; j < 2; j ++) {
				if(wFiles[i].equals(fileNames[j])) {
					wFileExists = true;
					break;
				}
			}
			if(wFileExists) break;
		}
		return wFileExists;
	}
	
	public boolean writeBytes(String filename, byte[] data) {
    	return writeBytesLength(filename, data, -1);
    }
    public boolean writeBytesLength(String filename, byte[] data, int length) {
    	/* try to write to internal storage */
	    boolean wSucc = false;
	    FileOutputStream wOutStream = null;
	    try {
	    	wOutStream = GameController.activity.openFileOutput(filename, GameController.activity.MODE_PRIVATE);
	    } catch(Exception e) { }
	    int wLen = 0;
	    if(data != null) {
	    	wLen = length == -1 ? data.length: length;
	    }
	    if(wOutStream != null) {
	    	try {
	    		wOutStream.write(data, 0, wLen);
	    		wSucc = true;
	    	} catch(Exception e) { }
	    	try {
	    		wOutStream.flush();
	    		wOutStream.close();
	    	} catch(Exception e) { }
	    }
	    
    	return wSucc;
    }
	
	public Object readObjectFile(String filepath, boolean external) {
		Object wObj = null;
		FileInputStream wInStream = null;
		
		if(external) {
			wInStream = openExternalRead("/ExampleStudio/saves/PelrovioDefenseHDFree/" + filepath);
		} else {
			try {
				wInStream = GameController.activity.openFileInput(filepath);
			} catch(Exception e) { }
		}
		
		if(wInStream != null) {
			ObjectInputStream wStream = null;
			try {
				wStream = openRestrictedStream(wInStream, SaveData.class);
			} catch(Exception e) { }
			if(wStream != null) {
				try {
					wObj = wStream.readObject();
				} catch(Exception e) { }
				try {
			    	wStream.readBoolean();
			    } catch(Exception e) {
			    	GameController.logError(e);
			    }
				try {
					wStream.close();
				} catch(Exception e) { }
			}
			try {
				wInStream.close();
			} catch(Exception e) { }
		}
		return wObj;
	}
	
	
	private static ObjectInputStream openRestrictedStream(FileInputStream in, final Class<?>... allowed) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				for(Class<?> c : allowed) {
					if(c.getName().equals(desc.getName())) return super.resolveClass(desc);
				}
				throw new InvalidClassException(desc.getName(), "unexpected class in save file");
			}
		};
	}
	
	public boolean fileExists(String filepath) {
		int wPosition = filepath.lastIndexOf('/');
		if(wPosition == -1) return false;
		String wPath = filepath.substring(0, wPosition);
		String wName = filepath.substring(wPosition + 1);
		
		/* look in internal storage first */
		String[] wFiles = new String[0];
		try {
			wFiles = GameController.activity.fileList();
		} catch(Exception e) { }
		for(int i = 0; i < wFiles.length; i ++) {
			if(wFiles[i].equals(wName)) return true;
		}
		
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return false;
		
		String wBasePath = Environment.getExternalStorageDirectory().getPath();
		File wPathDir = new File(wBasePath + wPath);
		File wSaveFile = new File(wPathDir, wName);
		
		return wSaveFile.exists();
	}
	
	public int createProfile(int slot, String name) {
		int wResult = 0;
		
		if((slot < 0) || (slot >= 7)) return 1;
		if(name.length() == 0) return 1;
		
		SaveDataProfile wProfile = new SaveDataProfile();
		
		/* prepare for save operation */
		wProfile.view = "map";
		wProfile.name = name;
		wProfile.timestamp = (int)(System.currentTimeMillis() / 1000);
		int wMsgLength = Math.min(wProfile.imei.length, GameController.statusMessage.length());
		for(int i = 0; i < wMsgLength; i ++) {
		    wProfile.imei[i] = AesCipher.charToByte(GameController.statusMessage.charAt(i));
		}
		
		/* save profile */
		if(writeSaveObject(slot + ".dat", wProfile)) {
			wResult = 0;
		} else {
			wResult = 2;
		}
		return wResult;
	}
	
	public boolean createNamedProfile(int slot, String name) {
		if(name.length() > 0) {
	    	try {
	    		GameController.activity.fileList();
		    } catch(Exception e) { }
		    SaveDataProfile wProfile = new SaveDataProfile();
		    boolean wFound = false;
		    for(int i = 0; i < 7; i ++) {
		    	if(GameController.dataHolder.loadSlotInto(i, wProfile)) {
					if(wProfile.name.equals(name)) wFound = true;
				}
		    }
		    if(wFound) {
		    	return false;
			} else {
				if(createProfile(slot, name) != 0) return false;
				
				saveMainData();
				return true;
			}	        	
	    }
		return false;
	}
	
	
	public void confirmProfileName(int choice) {
		if(!nameEntryPending) return;
		// choices
		switch(choice) {
		case 100: // profile name
			SceneLayout wScene = GameController.scenes.getScene(GameController.scenes.getCurrentSceneName());
			if(GameController.engine.getRenderThread().getPendingText().length() == 0) {
				if(wScene != null) {
					wScene.setTouchEnabled(false);
				}
				AesCipher.showInputDialog("Profile name cannot be empty, please type different unique name.", lastNameError, 100);
			} else {
				SaveDataProfile wProfile = new SaveDataProfile();
				boolean wFound = false;
				for(int i = 0; i < 7; i ++) {
					if(GameController.dataHolder.loadSlotInto(i, wProfile)) {
						if(wProfile.name.equals(GameController.engine.getRenderThread().getPendingText())) wFound = true; 
					}
				}
				if(wFound) {
					if(wScene != null) {
						wScene.setTouchEnabled(false);
					}
					AesCipher.showInputDialog("Profile named "+GameController.engine.getRenderThread().getPendingText()+" is already exists, please type different unique name.", lastNameError, 100);
				} else {
					getProfile().name = GameController.engine.getRenderThread().getPendingText();
					GameController.dataHolder.autoSave();
					nameEntryPending = false;
					if(wScene != null) {
						wScene.setTouchEnabled(true);
					}
					prepareActiveSlot();
					if(wScene == GameController.scenes.getScene("menu")) {
						((MainMenu)wScene).showProfileSelect();
					}
				}
			}
			break;
		}
	}
	
	public boolean isNameEntryPending() {
		return nameEntryPending;
	}
	
	public void prepareActiveSlot() {
		activeSlot = -1;
		
		if(GameController.loaderThread.getStatus() == 1) {
			// retry later
			retryPending = true;
			return;
		}
		if((GameController.dataHolder.getSaveData().currentSlot != -1) && 
				!nameEntryPending) {
			if(!validateProfile(profile)) {
				resetProfile(profile);
			}
			savedSlot = GameController.dataHolder.getSaveData().currentSlot;
			loadPending = true;
			nameEntryPending = false;
			retryPending = false;
		}
		timer = 0;
	}
	
	/**
	 * Copies the current save file to its backup file.
	 * 
	 * @param filepath the save file name without extension
	 * @return true if the backup was written
	 */
	private boolean backupFile(String filepath) {
		boolean wSucc = false;
		
		/* clean up internal filename array */
		for(int i = 0; i < fileNames.length; i ++) {
			fileNames[i] = "";
		}
	    
	    /* generate save file name and backup file names */
	    fileNames[0] = "" + filepath + ".dat";
	    for(int i = 1; i <= 1; i ++){
	    	fileNames[i] = "" + filepath + ".bk" + (i - 1);
	    }
		
		/* read file into memory buffer first */
	    FileInputStream wInStream = null;
		int wBufferLen = 0;
		byte[] wBuffer;
		boolean wRead = false;
		try {
			wInStream = GameController.activity.openFileInput(fileNames[0]);
	    	wBufferLen = wInStream.available();
	    	wRead = true;
	    } catch(Exception e) {
	    	wBufferLen = 0;
	    }
		
		if(wRead) {
			wBuffer = new byte[wBufferLen];
			wRead = false;
	    	try {
	    		wInStream.read(wBuffer);
	    		wInStream.close();
	    		wRead = true;
	    	} catch(Exception e) { }
    		
	    	if(wRead) {
	    		wSucc = writeBytes(fileNames[1], wBuffer);
	    	}
		}
		
		return wSucc;
	}
}
