/*
 * Runs the game's network requests on a background thread and hands results back to a caller that
 * polls for them. A request method fills the shared Request under requestLock and sets the atomic
 * state to 3. run() polls every 200 ms, moves state to 1, then encodes, transmits and decodes. It
 * stores results under resultLock and leaves a result code in state, with 2 meaning failure. The
 * game polls update(), which reports that code once and resets state to 0. When
 * GameController.isExiting is true, the request methods set state to 1 and a step instead, and
 * update() answers from timer-driven simulations. A serial check runs beside this through
 * netState, using the same 3-then-1 handoff.
 */
package app.pelrovio;

import android.os.SystemClock;

import app.oblaro.AesCipher;
import app.pelrovio.DataHolder.SaveDataProfile;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Extends Thread so that run() is the polling loop. The public request and getter methods run on
 * the caller's thread and meet the worker only through the atomics and the two locks.
 */
public class NetworkWorker extends Thread
{							
	/**
	 * 0 means idle, so every request method refuses work unless state is 0. 3 means queued and 1
	 * means in progress. Other values are result codes set by processRequest or fetchNews, with 2
	 * for failure and 10 to 16, 20 or 21 for success kinds.
	 */
	private AtomicInteger state = new AtomicInteger(0); 	
	
	/**
	 * Holds the value update() last returned; request methods also set it to 1 when they queue
	 * work.
	 */
	private int status = 0;  //network status
	
	/**
	 * requestLock guards the shared request, serial fields and encode buffers; resultLock guards
	 * scores, names, profiles, playerName and resultBytes while readers copy them out.
	 */
	private Lock requestLock = new ReentrantLock();
	private Lock resultLock = new ReentrantLock();
	
	private String playerName = "";
	/**
	 * Leaderboard names, parallel to scores[1..]: names[i] belongs with scores[i + 1].
	 */
	private String[] names = new String[100];
	public float pollTimer;
	public boolean enabled;
	private SaveDataProfile[] profiles = null;
	/**
	 * Slot 0 holds a count or single value and slots 1..100 hold entries, so a full 100-row board
	 * fits after the count slot.
	 */
	private int[] scores = new int[101];
	private Request request = new Request();
	/**
	 * Chooses the simulation update() runs in isExiting mode: 1 leaderboard, 2 name check, 3 test
	 * profiles, 4 single score.
	 */
	private int step = 1;
	/**
	 * Accumulates frame time while a simulated step is still pending; past 5 seconds update()
	 * forces state 2.
	 */
	private float idleTime;
	private int level = 0, offset = 0, count = 0;
	private String playerId = "";
	
	/**
	 * Byte 0 is the serial result code read by getResultCode; bytes 1..543 hold the payload of a
	 * code-90 reply, read by copyResult.
	 */
	private byte[] resultBytes = new byte[544];						  	
	
	/**
	 * Serial handshake state: 0 idle, 3 queued, 1 in progress, 2 failed exchange, 90 or 91 for a
	 * decoded reply of that code.
	 */
	private AtomicInteger netState = new AtomicInteger(0);					
	
	public String serial = "";
	public int serialMode = 0;	
	
	/**
	 * Static buffers shared by every encodePacket call, which is why sendPacket encodes only while
	 * holding staticLock.
	 */
	private static byte[] salt = new byte[4];
	private static byte[] packetBuffer = new byte[2732];
	
	private static char[] outChars = new char[5364];

	/**
	 * Lays out a report in packetBuffer in this order: int 80, an 18-byte id field from
	 * statusMessage, text1 with a length prefix (at most 64 bytes), text2 with a length prefix (at
	 * most 256), value, and up to 1500 data bytes after a written length. Then come type, seconds
	 * since boot, device info (at most 31 bytes) and a closing byte 3. The result is encrypted,
	 * the key and a checksum are appended, and it is expanded to chars. Returns the char count.
	 */
	public static int encodePacket(int type, String text1, String text2, int value, String data)
	{		
		int size = 0;				
		size += AesCipher.writeInt(80, packetBuffer, size);						
		
		// Zero the id field first so that a statusMessage shorter than 18 chars leaves zero
		// padding rather than old bytes.
		for (int i = 0; i < 18; i++)
			packetBuffer[size + i] = 0;
		
		for (int i = 0; i < GameController.statusMessage.length(); i++)
			packetBuffer[size + i] = AesCipher.charToByte(GameController.statusMessage.charAt(i));
		
		size += 18;		
		
		// getBytes uses the platform default charset, so the 64 cap counts bytes, not chars; a
		// 70-byte name is cut to 64 and its prefix byte is 64.
		byte[] text = text1.getBytes();
		int length = text.length;
		if (length >  64) length = 64;
		packetBuffer[size++] = (byte)length;
		for (int i = 0; i < length; i++) packetBuffer[size++] = (byte)text[i];
				
		text = text2.getBytes();
		length = text.length;
		if (length > 256) length = 256;
		packetBuffer[size++] = (byte)length;
		for (int i = 0; i < length; i++) packetBuffer[size++] = (byte)text[i];
		
		size += AesCipher.writeInt(value, packetBuffer, size);
		
		text = data.getBytes();
		length = text.length;
		if (length > 1500) length = 1500;
		size += AesCipher.writeLength(length, packetBuffer, size);
		
		for (int i = 0; i < length; i++) packetBuffer[size++] = (byte)text[i];
		size += AesCipher.writeInt(type, packetBuffer, size);
		
		// elapsedRealtime counts from device boot, so this is seconds since boot, not wall-clock
		// time.
		int timemark = (int) (SystemClock.elapsedRealtime() / 1000L);				
		size += AesCipher.writeInt(timemark, packetBuffer, size);		
		
		text = AesCipher.getDeviceInfo().getBytes();
		length = text.length;
		if (length > 31) length = 31;
		packetBuffer[size++] =  (byte)length;
		for (int i = 0; i < length; i++) packetBuffer[size++] = (byte)text[i];		
		packetBuffer[size++] = 3;
		
		// The key is generated fresh per packet; only the bytes before it are encrypted, and it is
		// appended in clear so the receiver can decrypt.
		AesCipher.generateKey(salt);
		AesCipher.encrypt(packetBuffer, salt, size);		
		
		for (int i = 0; i < 4; i++) packetBuffer[size + i] = salt[i];
		size += 4;								
		
		// The checksum covers the ciphertext plus the appended key and is written after them, as
		// the last 4 bytes.
		size += AesCipher.writeInt(AesCipher.computeChecksum(packetBuffer, size), packetBuffer, size);					
		
		// Each byte becomes two chars, so the size is doubled to a char count: a 120-byte packet
		// returns 240.
		AesCipher.bytesToChars(packetBuffer, outChars, size);						
		size *= 2;		
		
		return size;
	}

	private static Lock staticLock = new ReentrantLock();		
	/**
	 * Encodes while holding staticLock because packetBuffer, salt and outChars are static and
	 * shared; the send happens after the lock is released.
	 */
	public static void sendPacket(int type, String text1, String text2, int value, String data)
	{		
		staticLock.lock();
		int len;
		try
		{			
			len = encodePacket(type, text1, text2, value, data);
		}
		finally
		{
			staticLock.unlock();
		}
		if (len == 0) return;
		AesCipher.sendReport(outChars, len);		
	}
	
	private byte[] checksum = new byte[4];
	private char[] inputBuffer = new char[6000];		
	/**
	 * Name pools for the simulated leaderboard; the empty last first-name yields entries made of a
	 * space and a last name.
	 */
	private static final String [] lastNames = {"Anderson", "Bush", "Clinton", "Dorian", "Foster", "Ivanov", "Lee", "Marx", "Rabinovich", "Washington", "Zoppa"};
	private static final String [] firstNames = {"Andy", "Mary", "Noy", "Oscar", "Peter", "Rachel", "Sean", "Teddy", "Uta", "Nick", "Dick", "Nancy", ""};	
	private byte[] outputBuffer = new byte[3000];
	private boolean failed = false;	
	
	private float timer = 0; 	
	
	/**
	 * Simulated authentication for step 3. It waits until 2.5 s of frame time has built up, then
	 * fails 40% of the time (random above 0.6). Otherwise it builds seven profiles with random
	 * scores of 10000 up to 510000 and campScore as their sum. Returns true only when profiles
	 * were built.
	 */
	private boolean generateTestProfiles()
	{		
		timer += GameController.elapsedTime;
		
		if (timer < 2.5f) return false;
		// The timer resets on every attempt, success or not, so a simulated failure waits another
		// 2.5 s before retrying.
		timer = 0;
		
		if (Math.random() > 0.6) return false;     //link failed			
		
		profiles = new SaveDataProfile[7]; 
		for (int i = 0; i < profiles.length; i++)
		{
			SaveDataProfile profile = new SaveDataProfile();
			for (int j = 0; j < profile.abilStars.length; j++) profile.abilStars[j] = j;
			profile.campScore = 0;
			for (int j = 0; j < profile.score.length; j++)
			{
				profile.score[j] = (int)(10000.0 + 500000.0 * Math.random()); 																									
				profile.campScore += profile.score[j];
			}
			for (int j = 0; j < profile.passTimes.length; j++) profile.passTimes[j] = j;			
			profile.gameflags = 3;
			
			
			profile.survScore = (int)(10000.0 + 500000.0 * Math.random());
			
			profile.level = 1;
			profile.skillPoints = 1;
			profile.timestamp = (int) (System.currentTimeMillis() / 1000L); 
			profile.view = "it's a test!";
			profile.name = "fplayer" + i;										
			profile.statGamesPlayed = 40;
			profile.statKills = 30;
			profile.statCrystals = 440;
			profile.statMines = 3320;
			profile.statTowers = 330;
			profile.lastDp = 230;
			// The loop bound comes from statusMessage while the chars come from playerId;
			// requestAuthentication sets playerId to statusMessage, so the lengths match at that
			// point.
			for (int j = 0; j < GameController.statusMessage.length(); j++) profile.imei[j] = AesCipher.charToByte(playerId.charAt(j));		
			
			profile.timestamp = (int) (System.currentTimeMillis() / 1000L);
			profiles[i] = profile;
		}
		return true;
	}
	
	/**
	 * Simulated save result for step 4, tried every 1.5 s and passing 60% of the time. level 10000
	 * selects campScore, 20000 survScore, otherwise score[level]. The score becomes a rank through
	 * scoreToPoints: 3000 gives (30000 - 3000) / 3 = 9000, stored as 9001. 31000 gives -333, which
	 * stays unchanged because it is not positive.
	 */
	private boolean refreshSingleScore()
	{
		timer += GameController.elapsedTime;
		
		if (timer < 1.5f) return false;
		timer = 0;
		
		if (Math.random() > 0.6) return false;     //link failed				
		
		int score;
		
		if (level == 10000) score = selectedProfile.campScore;
		else if (level == 20000) score = selectedProfile.survScore;		
		else score = selectedProfile.score[level];
		
		scores[0] = scoreToPoints(score); 
		if (scores[0] > 0) scores[0] = scores[0] + 1;
				
		return true;
	}
	
	/**
	 * Simulated name check for step 2: returns 0 while waiting or on a failed roll. Returns 2
	 * after replacing playerName when the profile name is exactly "Player", else 1; update() maps
	 * 1 to 10 and 2 to 13.
	 */
	private int validateName()
	{
		timer += GameController.elapsedTime;
		
		if (timer < 2.5f) return 0;
		timer = 0;
		
		if (Math.random() > 0.6) return 0;     //link failed				
		
		if (selectedProfile.name.compareTo("Player") == 0)
		{
			playerName = "Corrected_name";
			return 2;
		}			
		
		return 1;
	}
	
	/**
	 * Simulated ranking for step 1, tried every 0.5 s and passing 70% of the time. Builds count
	 * rows starting at rank offset, each with a pooled name and scoreToPenalty(rank), which drops
	 * 3 per rank (rank 0 gives 30000, rank 10 gives 29970). The selected profile's score replaces
	 * the first row whose value it reaches without passing the previous rank's value. Returns 1 on
	 * success and 0 otherwise.
	 */
	private int buildLeaderboard()
	{
		timer += GameController.elapsedTime;
		
		if (timer < 0.5f) return 0;
		timer = 0;
		
		if (Math.random() > 0.7) return 0;     //link failed																						
		
		scores[0] = count; 
		int foundyou = 0;
		int val = 0;					
		
		for (int i = 0; i < count; i++)
		{								
			int rank = offset + i;			
			
			// Different multipliers and moduli spread the name pairs, and adding level varies
			// boards per level. For i 0, offset 0 and level 0 the indices are 2 and 2.
			int v1 = (i * 7 + offset + level + 2) % firstNames.length;					
			int v2 = (i * 3 + offset + level + 2) % lastNames.length;		
			
			names[i] = firstNames[v1] + " " + lastNames[v2];
			scores[i + 1] = scoreToPenalty(rank);						
			
			// Ranks 0 and 1 get 10000000 as the upper bound, so any score at least the row's value
			// qualifies there.
			if (rank > 1) val = scoreToPenalty(rank - 1); else val = 10000000;
			
			int score;
			
			if (level == 10000) score = selectedProfile.campScore;
			else if (level == 20000) score = selectedProfile.survScore;
			else score = selectedProfile.score[level];
						
			// foundyou limits the swap to one row. With offset 0 and score 29995: row 0 needs at
			// least 30000 and row 1 at least 29997, both failing. Row 2 holds 29994 under a bound
			// of 29997, so row 2 becomes the player.
			if (score <= val && score >= scores[i + 1] && foundyou == 0) 						
			{			
				scores[i + 1] = score;
				names[i] = selectedProfile.name;
				foundyou = 1;
			}												
		}		
		
		return 1;
	}
	
	/**
	 * In normal mode reports the queued request type; in isExiting mode reports the simulated step
	 * instead.
	 */
	public int getProgressCode()
	{  	    	
		
		if (GameController.isExiting == false) return request.type;				 
		
		return step;   		    	
	}
	public int getStatus()
	{
		return status;
	}
	/**
	 * resultBytes[0] is a signed byte, so reply values above 127 come back negative.
	 */
	public int getResultCode()  
	{
		resultLock.lock();
		try
		{									
			return (int)resultBytes[0];
		}
		finally
		{
			resultLock.unlock();
		}		
	}
	public int getNetState()
	{
		return netState.get();
	}	
	
	public String getPlayerName()
	{	
		resultLock.lock();
		try
		{			
			return playerName;
		}
		finally
		{
			resultLock.unlock();
		}					
	}
	
	private SaveDataProfile selectedProfile = null; 
	
	/**
	 * Polled by the game. It returns 1 while a request waits for run() and 0 when idle. Otherwise
	 * it returns the state or simulated result and resets state to 0 once that value is not 1 or
	 * 3, so each result code is reported once and the next call returns 0.
	 */
	public int update()
	{	    	
					
		// Checked first: state 3 means run() has not yet taken the request, so neither the
		// simulation nor the reset may run.
		if (state.get() == 3)  //has new 
		{
			status = 1;
			return 1;
		}
				
		if (state.get() == 0) //complete
		{
			status = 0;
			return 0;  
		}
		
		int tempStatus = 0;
		
		
		
		if (GameController.isExiting == true)
		{
			// A step value outside 1..4 leaves tempStatus 0, which ends the request on this call.
			switch(step)
			{ 				 				
				case 1:
					int t1 = buildLeaderboard();
					if (t1 == 0) tempStatus = 1;
					else if (t1 == -1) tempStatus = 0;
					else if (t1 == 1) tempStatus = 11;					
					break;
					
				case 2:
					int t2 = validateName();					
					if (t2 == 0)tempStatus = 1;
					else if (t2 == -1) tempStatus = 0;
					else if (t2 == 1) tempStatus = 10;
					else if (t2 == 2) tempStatus = 13;					
					break;
				case 3:
					if (generateTestProfiles()) tempStatus = 12;  
					else tempStatus = 1;
					break;		
				case 4:
					if (refreshSingleScore()) tempStatus = 14;
					else tempStatus = 1;
					break;					
			}
			
			// Any simulated outcome other than pending (1) finishes the request: idleTime resets
			// and state 0 lets the next request method through.
			if (tempStatus != 1 && tempStatus != 3)
			{
				idleTime = 0;
				state.set(0);
			}
	    	else
	    	{
	    		idleTime += GameController.elapsedTime;				
	    	}
			
			if (idleTime > 5) state.set(2);  //just get up no matter what
		}  //end isexiting							
		else 
		{			
			tempStatus = state.get();
			
			if (tempStatus != 1 && tempStatus != 3)  //again not busy here
			{			    		
				state.set(0);
			}
		}
		
		status = tempStatus;								
		
		return tempStatus;
	}
	
	/**
	 * One shared instance carries the latest queued request; its fields mean different things by
	 * type. Type 1 carries level, offset and count; 2 and 7 a profile; 3 the id text; 4 the imei
	 * text, timestamp and level; 24 the news fields.
	 */
	public static class Request
	{
		public SaveDataProfile profile = null;
		public String text = "";
		public int value1 = 0;
		public int value2 = 0;
		public int value3 = 0;
		public int value4 = 0;
		
		public int type = 1;
		
		public int newsId = 0;
		public byte newsStyle = 0;
		public byte newsCode = 0;
	}
	
	  /**
	   * Encodes the serial request under requestLock into inputBuffer, transmits it, and decodes
	   * the reply into outputBuffer. A code-90 reply fills resultBytes[1..] and calls
	   * onSerialSynced; a code-91 reply stores a result code in resultBytes[0]. netState ends at
	   * 90 or 91, or at 2 for a short reply, bad checksum or other code. Reached from run() or
	   * directly from submitSerial.
	   */
	  public void processSerial()
      {
		
        requestLock.lock();
        int numChars;
        try
        {
        	numChars = encodeSerialRequest(serial, serialMode);
        }
        finally
        {
            requestLock.unlock();
        }                        
        
        if (numChars == 0) return;  
                
        //ready to transmit data here
        
        int r = numChars;
        
        int result = 1, code = -1;
        
        String str = new String(inputBuffer, 0, r);
        
        // transmit sends numChars chars from inputBuffer and leaves the reply in inputBuffer,
        // returning its length in chars.
        r = AesCipher.transmit(inputBuffer, numChars);         
        
        // Cleared before decoding so that a failed or code-90 exchange leaves result code 0.
        for (int i = 0; i < resultBytes.length; i++) resultBytes[i] = 0;
        // 16 chars is 8 bytes, the minimum holding the 4-byte key and 4-byte checksum that
        // decodeResponse reads from the tail.
        if (r >= 16 && decodeResponse(inputBuffer, r, outputBuffer, checksum) != -1)
		{
        	code = (int)outputBuffer[0];
        	
        	if (code == 90 || code == 91)
        	{
        	        
      		  resultLock.lock();
      		  try
      		  {			  
      			  if (code == 90)
      			  {  			  
	            	  // Copies reply bytes 1..543 into resultBytes[1..543]; resultBytes[0] stays
	            	  // 0, which showSerialError reads as success for code 90.
	            	  for (int i = 0, j = 1; i < resultBytes.length -1; i ++, j++) resultBytes[i + 1] = outputBuffer[j];
	                  AesCipher.onSerialSynced();
      			  }
      			  else
      			  {  			  
	            	  // Only the low byte of the int is kept; showSerialError acts on values 0 to
	            	  // 6.
	            	  resultBytes[0] = (byte)AesCipher.readInt(outputBuffer, 1);	                  
      			  }
      		  } 
      		  finally
      		  {
      		    	resultLock.unlock();                        		    	
       		  }                        		  
      		  result = 0;
		  }	//end if success         	         	     	
       }	//end if contents
        
       if (result != 0)
       {    
    	  netState.set(2);            
       }
       else if (code == 90)
           netState.set(90);
       else if (code == 91)
           netState.set(91);
      		    		        	               		  	
     }
    
    /**
     * Turns the serial outcome into UI action. 2 (no exchange) lets startup continue only if
     * already activated. 90 with code 0 continues when activated. 91 picks a serial prompt or exit
     * message by code. It clears netState afterwards so one outcome is handled once.
     */
    public void showSerialError()
    {
  	  // This local status shadows the status field; it is the serial netState, read through the
  	  // global loader thread.
  	  int status = GameController.loaderThread.getNetState();
  	  	
      if (status == 2) 
      {
          if (AesCipher.isActivated() == true)
          {
        	  GameController.activity.continueStartup();
          }
          else
          {
          	AesCipher.showMessage("Check your network settings! Connection required for initial" +
				" authentication. Application will now exit.", true); 
          }
      }
      else if (status == 90) 
      {	                      
    	  if (GameController.loaderThread.getResultCode() == 0) 
          {	        	  
        	  if (AesCipher.isActivated()) GameController.activity.continueStartup(); 
        	  else AesCipher.showFatalError("Wrong data error! Application will now exit.");	        	         	         	  
          }	        	          
          else AesCipher.showFatalError("Unknown error! Application will now exit.");	        	            
      }
      else if (status == 91) 
      {	      	      
    	  if (GameController.loaderThread.getResultCode() == 1) 
    		  AesCipher.showInputDialog("Please enter your serial, without spaces", "AAAAAAAAAAAAAAAA");
    	  if (GameController.loaderThread.getResultCode() == 2) 
    		  AesCipher.showFatalError("Serial is not valid! Application will now exit.");
    	  if (GameController.loaderThread.getResultCode() == 3) 
    		  AesCipher.showFatalError("Serial is already in use! Application will now exit.");
    	  if (GameController.loaderThread.getResultCode() == 4) 
    		  AesCipher.showFatalError("Serial is intended for another app! Application will now exit.");
    	  if (GameController.loaderThread.getResultCode() == 5) 
    		  AesCipher.showFatalError("Unknown serial! Application will now exit.");
    	  if (GameController.loaderThread.getResultCode() == 6) 
    		  AesCipher.showFatalError("Serial is not valid anymore! Application will now exit.");    	  
    	  if (GameController.loaderThread.getResultCode() == 0) 
    		  AesCipher.showFatalError("Unknown error! Application will now exit.");	        	  
      }
   	          
      GameController.loaderThread.clearNetState();
    }
    
    /**
     * Leaves 1 and 3 alone so a queued or running serial exchange is not dropped.
     */
    public void clearNetState()
    {
    	int current = netState.get();
    	if (current != 1 && current != 3) netState.set(0);                 	
    }	
	
	/**
	 * Queues a type-7 network test with a locally built profile. The profile has random scores,
	 * its name is statusMessage followed by epoch seconds, and its lastDp is the failure count.
	 * Returns false if a request is pending; in isExiting mode it returns true without queuing
	 * anything.
	 */
	public boolean createLocalProfile()
	{
		if (state.get() != 0) return false;
		
		if (GameController.isExiting)
		{							
			return true;
		}				
		
		SaveDataProfile profile = new SaveDataProfile();
		for (int j = 0; j < profile.abilStars.length; j++) profile.abilStars[j] = j;
		profile.campScore = 0;
		for (int j = 0; j < profile.score.length; j++)
		{
			profile.score[j] = (int)(10000 + 500000.0 * Math.random()); 																									
			profile.campScore += profile.score[j];
		}
		for (int j = 0; j < profile.passTimes.length; j++) profile.passTimes[j] = j;			
		profile.gameflags = 3;		
		
		// survScore holds the current epoch seconds here, and the profile name ends with that same
		// number.
		profile.survScore = (int) (System.currentTimeMillis() / 1000L);
		
		profile.level = 1;
		profile.skillPoints = 1;
		profile.timestamp = GameController.startTimeSec; 
		profile.view = "";		
		profile.name = GameController.statusMessage + profile.survScore;										
		profile.statGamesPlayed = 40;
		profile.statKills = 30;
		profile.statCrystals = 440;
		profile.statMines = 3320;
		profile.statTowers = 330;
		profile.lastDp = GameController.networkFailures;
		// Needs statusMessage to have at least 15 chars, otherwise charAt throws
		// StringIndexOutOfBoundsException.
		for (int j = 0; j < 15; j++) profile.imei[j] = AesCipher.charToByte(GameController.statusMessage.charAt(j));
		
		requestLock.lock();
		try
		{
			request.text = "";
			request.value1 = 0;
			request.value2 = 0;
			request.value3 = 0;
			request.value4 = 0;
			
			request.type = 7;
			request.profile = profile;
		}
		finally
		{
			requestLock.unlock();
		}				
		// state is set only after the request is filled and unlocked, so when run() sees 3 through
		// the atomic the fields are complete.
		state.set(3);  				
		status = 1;		
		return true;
	}
	
	/**
	 * Each 200 ms pass first takes a queued request, setting state 1 before processing so update()
	 * keeps reporting busy. Type 24 goes to fetchNews and others to processRequest. A queued
	 * serial (netState 3) is taken the same way. An interrupt during sleep ends the loop.
	 */
	@Override
	public void run() 
    {            
		while(GameController.isThreadRunning)
		{	
			try
			{
				Thread.sleep(200);								
			}
			catch (InterruptedException e)
			{
				break;
			}					
			
			if (state.get() == 3)  //has new 
			{				
				state.set(1);
				if (request.type == 24) fetchNews(request);  
				else processRequest(request);
			}						
			
			if (netState.get() == 3)  //has new 
			{				
				netState.set(1);				
				processSerial();
			}						
		}				
	}
	
	/**
	 * Queues the serial if netState is idle, then runs the exchange at once on the calling thread
	 * instead of waiting for run().
	 */
	public void submitSerial(String serial)
	{
		queueSerial(serial);	
		processSerial();			   
    }
	
	  public int getScoreCount()
	  {
		  resultLock.lock();
		  try
		  {			  
			  return scores[0];
		  }
		  finally
		  {
			  resultLock.unlock();
		  }
	  }	
	
	private byte[] trailer = new byte[4];				
	/**
	 * The last 4 bytes must equal the checksum of everything before them, else -1. Bytes
	 * len-8..len-5 are the key, used to decrypt the first len-8 bytes in place. A 40-byte reply
	 * checks bytes 0..35, takes the key from 32..35, decrypts 0..31 and returns 32.
	 */
	private int verifyChecksum(byte[] buffer)
	{
		int len = buffer.length;
		
		if (AesCipher.readInt(buffer, len - 4) != AesCipher.computeChecksum(buffer, len - 4)) return -1;
		
		//correct inside here
		int i = 0;
		for (i = 0; i < 4; i++) trailer[i] = buffer[len - 8 + i]; 						
		
		AesCipher.decrypt(buffer, trailer, len - 8);
		len -= 8;
		
		return len;
	}
	
	/**
	 * 18 bytes: type int, id int, code and style bytes (10), then the 4-byte key and 4-byte
	 * checksum.
	 */
	private byte[] newsBuffer = new byte[24 - 6]; 
	
	/**
	 * Sends the news query as raw bytes, not chars. null means error (state 2), and an empty array
	 * means nothing new (state 21). Otherwise it verifies and decrypts, then overwrites the key
	 * slot with a checksum over the plaintext. It saves everything except the original checksum to
	 * news.dat and the int at offset 1 to news_code.dat, then sets state 20.
	 */
	private void fetchNews(Request request)
	{		
		int bytesWritten = 0;
					
		bytesWritten += AesCipher.writeInt(24, newsBuffer, bytesWritten);				
		bytesWritten += AesCipher.writeInt(request.newsId, newsBuffer, bytesWritten);
		
		newsBuffer[bytesWritten++] = request.newsCode;
		newsBuffer[bytesWritten++] = request.newsStyle;
						
		AesCipher.generateKey(trailer);
		
		AesCipher.encrypt(newsBuffer, trailer, bytesWritten);
		
		for (int i = 0; i < 4; i++)
			newsBuffer[bytesWritten++] = trailer[i];				
		
		bytesWritten += AesCipher.writeInt(AesCipher.computeChecksum(newsBuffer, bytesWritten), newsBuffer, bytesWritten);
		
		byte[] result = AesCipher.sendRequest(newsBuffer, 0, bytesWritten);
		
		if (result == null) { state.set(2); GameController.logMessage("News system: some error"); }
		else 		
		if (result.length == 0) { state.set(21); GameController.logMessage("News system: Nothing new"); }				
		else
		{
			if (verifyChecksum(result) > -1)
			{
				AesCipher.writeInt(AesCipher.computeChecksumRange(result, 0, result.length - 8), result, result.length - 8);
				AesCipher.saveFile("news.dat", result, result.length - 4);
				AesCipher.saveIntToFile(AesCipher.readInt(result, 1), "news_code.dat");
				
				state.set(20);
			}
			else  
				state.set(2);         
		}					
	}		
	
	/**
	 * Accepts a serial only when netState is 0; the fields are set under requestLock before
	 * netState becomes 3, so run() reads a complete pair.
	 */
	public void queueSerial(String serial)
	{		
		if (netState.get() != 0) return;
		
		requestLock.lock();
		try
		{
			this.serial = serial;
			this.serialMode = 3;
		}
		finally
		{
			requestLock.unlock();
		}
		netState.set(3);		
	}	
	
	/**
	 * Lays out int 90, a 16-byte id field (zeroed, then filled from statusMessage), 16 serial
	 * bytes (16 spaces if serial is null or empty) and mode. It then encrypts, appends key and
	 * checksum and expands to inputBuffer. That is 40 bytes plus 8, so it returns 96 chars.
	 */
	public int encodeSerialRequest(String serial, int mode)
	{
		int size = 0;		
		size += AesCipher.writeInt(90, outputBuffer, size);						
		
		for (int i = 0; i < 16; i++)
			outputBuffer[size + i] = 0;
		
		for (int i = 0; i < GameController.statusMessage.length(); i++)
			outputBuffer[size + i] = AesCipher.charToByte(GameController.statusMessage.charAt(i));
		
		size += 16;				
		
		if (serial != null && !serial.equals(""))
		{
			for (int i = 0; i < serial.length(); i++)
				outputBuffer[size + i] = AesCipher.serialCharToByte(serial.charAt(i));
		}
		else 		
		{
			for (int i = 0; i < 16; i++)
			{
				outputBuffer[size + i] = (byte)' ';
			}
		}
		size += 16;				
		
		size += AesCipher.writeInt(mode, outputBuffer, size);		
		
		// checksum holds the 4-byte encryption key here, appended in clear after the ciphertext.
		AesCipher.generateKey(checksum);
		AesCipher.encrypt(outputBuffer, checksum, size);		
		
		for (int i = 0; i < 4; i++) outputBuffer[size + i] = checksum[i];
		size += 4;								
		
		size += AesCipher.writeInt(AesCipher.computeChecksum(outputBuffer, size), outputBuffer, size);					
		
		AesCipher.bytesToChars(outputBuffer, inputBuffer, size);						
		size *= 2;	
		
		return size;
	}
	
	  /**
	   * Copies the code-90 payload from resultBytes[1..], at most 543 bytes or the buffer length,
	   * and returns the number copied.
	   */
	  public int copyResult(byte[] buffer)
	  {
		  resultLock.lock();
		  try
		  {
			  int count = Math.min(543, buffer.length);
			  for (int i = 0; i < count; i++) buffer[i] = resultBytes[i + 1];			  
			  
			  return count;
		  }
		  finally
		  {
			  resultLock.unlock();
		  }
	  }	
	
	/**
	 * count is capped at 100 so results fit names and scores[1..100]. In isExiting mode the
	 * parameters go to the step-1 simulation and state becomes 1 directly; otherwise a type-1
	 * request is queued with state 3.
	 */
	public boolean requestRanking(int level, int offset, int count)
	{
		if (state.get() != 0) return false;
		
		if (GameController.isExiting)
		{
		  this.level = level;
		  this.offset = offset;
		  this.count = Math.min(100, count);		  			  
		  step = 1;
		  idleTime = 0;					  
		  
		  selectedProfile = GameController.dataHolder.getProfile();
		  
	  	  state.set(1);	
		}
		else
		{			
	  	  requestLock.lock();
	  	  try
	  	  {
	  		  request.text = "";
	  		  request.value1 = level;
			  request.value2 = offset;	  		  
	  		  request.value3 = Math.min(100, count);
	  		  request.type = 1;			  		  
	  		  request.profile = null;
	  	  }
	  	  finally
	  	  {
	  		  requestLock.unlock();
	  	  }				
	  	  state.set(3);  		  
		}				
	  	return true;						
	}
	
	/**
	 * The normal path sends the first 16 imei bytes as chars, with the profile timestamp and
	 * level, as type 4. The isExiting path keeps the profile for the step-4 simulation.
	 */
	public boolean requestSave(int level, SaveDataProfile profile)
	{
		if (state.get() != 0) return false;
						
        if (GameController.isExiting == true)
    	{
        	this.level = level; 
            selectedProfile = profile;  
    		step = 4;				
    		idleTime = 0;			
            
            state.set(1);	
    	}
       else
       {            	
            	requestLock.lock();
               try
               {
                	this.request.text = "";
                	for (int i = 0; i < 16; i++)
                	{
                		this.request.text += AesCipher.byteToChar(profile.imei[i]);
                	}
                	this.request.value1 = 0;
                	this.request.value2 = 0;
                	this.request.value3 = profile.timestamp;
                	this.request.value4 = level;
                	this.request.type = 4;
                	this.request.profile = null;
               }
               finally
               {
                	requestLock.unlock();
               }                
               
               state.set(3);					 
               status = 1;        	
       }
		return true;						
	}
	
	/**
	 * The normal path queues a copy of the profile, so the request holds its own object while the
	 * worker encodes it; isExiting routes to the step-2 name check.
	 */
	public boolean requestUpload(SaveDataProfile profile)
	{			
        if (state.get() != 0) return false;
	            
        if (GameController.isExiting == true)
    	{            
            selectedProfile = profile;  
            state.set(1);
    		idleTime = 0;
    		step = 2;	
    		state.set(1);
    	}
       else
       {            	
            	SaveDataProfile profileCopy = new SaveDataProfile();
            	GameController.dataHolder.copyProfile(profileCopy, profile);            	
            	
            	requestLock.lock();
               try
               {
                	this.request.text = "";
                	this.request.value1 = 0;
                	this.request.value2 = 0;
                	this.request.value3 = 0;
                	this.request.type = 2;
                	this.request.profile = profileCopy;
               }
               finally
               {
                	requestLock.unlock();
               }                
               
               this.state.set(3);				
               this.status = 1;
       }
        
        return true;        
	}
	
	/**
	 * Sends statusMessage as the id text in a type-3 request; in isExiting mode it stores it in
	 * playerId for the step-3 simulation.
	 */
	public boolean requestAuthentication()
	{
      if (this.state.get() != 0) return false;
            
        if (GameController.isExiting == true)
        {
            this.playerId = GameController.statusMessage;            
            idleTime = 0;
            step = 3;            
            this.state.set(1);
        }
        else
       {
            this.requestLock.lock();
           try
           {
                this.request.text = GameController.statusMessage;
                this.request.value1 = 0;
                this.request.value2 = 0;
                this.request.value3 = 0;
                this.request.type = 3;
                this.request.profile = null;
           }
           finally
           {
            this.requestLock.unlock();
           }
          
           this.state.set(3);				
           this.status = 1;
       }
        
        return true;
	}		
	
	/**
	 * The two are inverses when the difference divides by 3: scoreToPenalty(5) = 29985 and
	 * scoreToPoints(29985) = 5.
	 */
	private int scoreToPoints(int score) { return (30000 - score) / 3; }
	private int scoreToPenalty(int points) { return 30000 - points * 3; }             
	
    /**
     * Writes the type int, then fields by type, into outputBuffer. It encrypts those bytes with a
     * fresh key in checksum, appends the key and a checksum over ciphertext plus key, and expands
     * to chars in inputBuffer. Returns the char count, or 0 for an unhandled type.
     */
    public int encodeRequest(int type, int value1, int value2, int value3, int value4, SaveDataProfile profile, String text)
    {
            int size = 0;
            byte[] data = null;
            switch(type)
            {                                                            
                case 3:
                {
                        size = 0;
                        size += AesCipher.writeInt(type, outputBuffer, size);
                        for (int i = 0; i < text.length(); i++)
                                outputBuffer[size + i] = AesCipher.charToByte(text.charAt(i));
		   		  
                        // Text chars fill at most the 16-byte id field: 4 + 16 = 20 bytes, plus 8
                        // gives 28 bytes or 56 chars.
                        size += 16;
                        
                        
                        AesCipher.generateKey(checksum);
                        AesCipher.encrypt(outputBuffer, checksum, size);		   		  
                        
                        
                        int actualSize = size;
                        for (int i = 0; i < 4; i++) outputBuffer[actualSize + i] = checksum[i];
                        actualSize += 4;
                        
                        actualSize += AesCipher.writeInt(AesCipher.computeChecksum(outputBuffer, actualSize), outputBuffer, actualSize);					
                        size = actualSize;
                        
                        AesCipher.bytesToChars(outputBuffer, inputBuffer, size);                        
                        size *= 2;                        
                }
                break;
                
                case 2:
                case 7:
                {
                        // campScore is recomputed from the first 40 level scores before the
                        // profile is serialised, so the sent total matches the scores.
                        profile.campScore = 0;
                        for (int i = 0; i < 40; i++)
                        	profile.campScore += profile.score[i];
                        
   		  
                        size = 0;
                        size += AesCipher.writeInt(type, outputBuffer, size);
                        GameController.dataHolder.writeProfileBytes(profile, outputBuffer, size);
                        size += GameController.dataHolder.profileSize(profile);
                        // The profile bytes, then the client version, follow the type int;
                        // profileSize gives the offset for the version.
                        size += AesCipher.writeInt(AesCipher.clientVersion, outputBuffer, size);
                        
                        data = new byte[outputBuffer[4] * 2];
                        
                        for (int i = 0; i < outputBuffer[4] * 2; i++)
                                data[i] = outputBuffer[i + 5];                        
                                                
                        AesCipher.generateKey(checksum);                    	
                        AesCipher.encrypt(outputBuffer, checksum, size);
                        
                        int actualSize = size;
                        for (int i = 0; i < 4; i++) outputBuffer[actualSize + i] = checksum[i];
                        actualSize += 4;
                        
                        actualSize += AesCipher.writeInt(AesCipher.computeChecksum(outputBuffer, actualSize), outputBuffer, actualSize);					
                        size = actualSize;
                        
                        AesCipher.bytesToChars(outputBuffer, inputBuffer, size);                        
                        size *= 2;
                }
            break;   		   
   		   
   		   		   	 
   		   	case 1:
   		   	{   		   		   		      
   		   		// Type, level, offset and count as four ints: 16 bytes, plus 8 gives 48 chars.
   		   		size = 0;
   		   		size += AesCipher.writeInt(type, outputBuffer, size);

   		   		size += AesCipher.writeInt(value1, outputBuffer, size); 
   		   		size += AesCipher.writeInt(value2, outputBuffer, size);
   		   		size += AesCipher.writeInt(value3, outputBuffer, size);   		   		   		   	
   		   				   		   				   				    		   		   
   		   		AesCipher.generateKey(checksum); 
   		   		
   		   		AesCipher.encrypt(outputBuffer, checksum, size);		   		
   		   		 
   		   		int actualSize = size;
   		   		for (int i = 0; i < 4; i++) outputBuffer[actualSize + i] = checksum[i]; 
   		   		actualSize += 4;  
   		   		
   		   		actualSize += AesCipher.writeInt(AesCipher.computeChecksum(outputBuffer, actualSize), outputBuffer, actualSize);					   		   		
   		   		size = actualSize;   		   		
   		   		
   		   		AesCipher.bytesToChars(outputBuffer, inputBuffer, size);   	 

   		   		size *= 2;   		   		   
   		   	}
   		   	break;
   		    
             case 4:
             {
                     // Type, 16 imei bytes, timestamp and level: 28 bytes, plus 8 gives 36 bytes
                     // or 72 chars.
                     size = 0;
                     size += AesCipher.writeInt(type, outputBuffer, size);
                     for (int i = 0; i < text.length(); i++)
                             outputBuffer[size + i] = AesCipher.charToByte(text.charAt(i));
		   		  
                     size += 16;
                     
                     size += AesCipher.writeInt(value3, outputBuffer, size);
                     size += AesCipher.writeInt(value4, outputBuffer, size);
                     
                     AesCipher.generateKey(checksum);
                     AesCipher.encrypt(outputBuffer, checksum, size);		   		  
                     
                     
                     int actualSize = size;
                     for (int i = 0; i < 4; i++) outputBuffer[actualSize + i] = checksum[i];
                     actualSize += 4;
                     
                     actualSize += AesCipher.writeInt(AesCipher.computeChecksum(outputBuffer, actualSize), outputBuffer, actualSize);					
                     size = actualSize;
                     
                     AesCipher.bytesToChars(outputBuffer, inputBuffer, size);                        
                     size *= 2;   		                           
             }
             break;   		   

        default:
        break;
            }   		   
   		   	
   		   	return size;
	}
	   
    /**
     * The last 8 chars are the checksum, read first because the next decode overwrites
     * buffer[0..3]. The rest is decoded and checksummed, key included, and -1 is returned on
     * mismatch. The key from the 8 chars before the checksum then decrypts the body in place. For
     * 96 chars: 44 bytes are checked, 40 are decrypted, and 40 is returned.
     */
    private int decodeResponse(char[] message, int numChars, byte[] buffer, byte[] checksum)
    {
            int len = numChars - 4 * 2;
            AesCipher.decodeCharsAt(message, len, buffer, 4);            
            
            int checksum1 = AesCipher.readInt(buffer, 0); //checksum sent            
            
            len /= 2;
            AesCipher.decodeChars(message, buffer, len);
            
            int checksum2 = AesCipher.computeChecksum(buffer, len);
   		   
            if (checksum1 != checksum2) return -1; //message is corrupt
   		   
   		   	len = numChars - 8 * 2;
   		   	AesCipher.decodeCharsAt(message, len, checksum, 4); 
   		   
   		   	len /= 2;
   		   	AesCipher.decrypt(buffer, checksum, len);
   		   
   		   	return len;
	}			
	   
	/**
	 * Zeroes the caller's scores, then copies entries 1..count; the returned count is limited by
	 * the names array length.
	 */
	public int getLeaderboard(int[] scores, String[] names)
	{		
		resultLock.lock();
		try
		{
			for (int i = 0; i < scores.length; i++) scores[i] = 0;
			
			int count = Math.min(this.scores[0], scores.length);
			for (int i = 0; i < count; i++) scores[i] = this.scores[i + 1];
			
			count = Math.min(this.scores[0], names.length);
			for (int i = 0; i < count; i++) names[i] = this.names[i];
			
			return count;
		}
		finally
		{
			resultLock.unlock();
		}
	}			
	
	/**
	 * Unlike getLeaderboard, this copies scores[0] too, so index 0 is the count or int and 1..16
	 * are the reply bytes.
	 */
	public int getScores(int[] scores)
	{
		resultLock.lock();
		try
		{
			int count = Math.min(17, scores.length);
			for (int i = 0; i < count; i++) scores[i] = this.scores[i];
			return count;
		}
		finally
		{
			resultLock.unlock();
		}
	}		
	
	/**
	 * Copies into the caller's existing profile objects; returns 0 when no profile list is stored.
	 */
	public int getProfiles(SaveDataProfile[] profiles)
	{
		resultLock.lock();
		try
		{
			int count = 0;
			if (this.profiles != null)
			{
				count = Math.min(this.profiles.length, profiles.length);
				for (int i = 0; i < count; i++) GameController.dataHolder.copyProfile(profiles[i], this.profiles[i]);
			}
			return count;
		}
		finally
		{
			resultLock.unlock();
		}
	}		
	
	public boolean requestNews(int newsId, byte newsStyle, byte newsCode)
	{
      if (this.state.get() != 0) return false;            
      
	  requestLock.lock();
	  try
	  {
		  this.request.type = 24;
		  this.request.newsId = newsId;
		  this.request.newsStyle = newsStyle;
		  this.request.newsCode = newsCode;
	  }
	  finally
	  {
		  requestLock.unlock();
	  }
      
      this.state.set(3);				
      this.status = 1;        
        
      return true;
	}
	
	/**
	 * Each block runs for one request type: encode under requestLock, transmit, require 16 chars,
	 * decode, check the reply type byte, store under resultLock, then set state. The blocks are
	 * separate ifs on type, so only the matching one acts.
	 */
	public void processRequest(Request request)
	{		
	   failed = false; //before entry
	   
	   if (request.type == 7)
	   {
		   GameController.logMessage("Preparing to network test... " + (int)(System.currentTimeMillis() / 1000L));
		   
		   requestLock.lock();
		   int r;
		   try
		   {			
			   r = encodeRequest(7, 0, 0, 0, 0, request.profile, "");
		   }
		   finally
		   {
			    requestLock.unlock();
		   }
	
		   // Stops with state still 1 if encoding produced nothing.
		   if (r == 0) return;    
		   
   		   r = AesCipher.transmit(inputBuffer, r);    		   
   		   if (r < 16)
   		   {    	   
   			   failed = true;    
   		   }
   		   else
   		   {
   			   int result = decodeResponse(inputBuffer, r, outputBuffer, checksum);                    
	    
   			   if (result == -1) 	 
   			   {
   				   failed = true;
   			   }
   			   else
   			   {
   				   if (outputBuffer[0] != 7) failed = true;
   				   else
   				   {		            		  
   					   resultLock.lock();
   					   try
   					   {
   						   // Reply bytes 1..16 go to scores[1..16] as signed bytes, and the int at
   						   // offset 17 goes to scores[0].
   						   for (int i = 0, j = 1; i < 16; i++, j++) scores[i + 1] = outputBuffer[j];
   						   
   						   scores[0] = AesCipher.readInt(outputBuffer, 17);
   					   }
   					   finally
   					   {
   						   resultLock.unlock();
   					   }
   				   }	
   			   }	         	         	     	
      	   }
	   
	      if (failed)
	      {
	    	  for (int i = 0; i < 3; i++) scores[i] = 0;					
	    	  playerName = "";
		      
		      state.set(2);
		      // Failures are counted here; createLocalProfile sends this count as lastDp in the
		      // next test profile.
		      GameController.networkFailures++;
		      
	    	  GameController.logMessage("Network test failed " + (int)(System.currentTimeMillis() / 1000L));
	      }
	      else
	      {
	    	  state.set(16);	    	  
	    	  GameController.logMessage("Network test ok " + (int)(System.currentTimeMillis() / 1000L));
	      }
   	}	  	   	                             					
	   
	   		   		   
	   if (request.type == 1)
	   {
		   	   requestLock.lock();
		   	   int r;
		   	   try
		   	   {			
		   		   r = encodeRequest(1, request.value1, request.value2, request.value3, 0, null, "");    			   
		   	   }
		   	   finally
		   	   {
		   		   requestLock.unlock();
		   	   }			
		   		   
		   	   r = AesCipher.transmit(inputBuffer, r);    		   
		   	   if (r < 16)
		   	   {    	   
		   		   failed = true;    
		   	   }
		   	   else
		   	   {
		   		   int result = decodeResponse(inputBuffer, r, outputBuffer, checksum);                    
		    	    		   			 
		   		   if (result == -1) 	 
		   		   {
		   			   failed = true;
		   		   }
		   		   else
		   		   {
		   			   if (outputBuffer[0] != 1) failed = true;
		   			   else
		   			   {
		   				   // Reply layout is the count at offset 1, then per entry a score int, a
		   				   // length byte and that many 2-byte chars. The count is clamped to
		   				   // 0..100. Example: the first entry's score is at 5..8 and its length at
		   				   // 9; a 3-char name fills 10..15, so the next entry starts at 16.
		   				   int i = 0, j = 1, tcount = 0;
		   				   tcount = AesCipher.readInt(outputBuffer, j);
		   				   if (tcount < 0) tcount = 0;
		   				   if (tcount > names.length) tcount = names.length;
		   				   if (tcount > scores.length - 1) tcount = scores.length - 1;
		   				   j += 4;	   	
		   					  
		   				   resultLock.lock();
		   				   try
		   				   {
		   					   scores[0] = tcount;	    						   					   
		   					   for (i = 1; i <= tcount; i++) 
		   					   {
		   						   scores[i] = AesCipher.readInt(outputBuffer, j);		    						   
		   						   j += 4;		    						   
		   						   
		   						   int size = outputBuffer[j++];
		   						   
		   						   for (int k = 0; k < size; k++, j += 2)
		   							   inputBuffer[k] = AesCipher.readChar(outputBuffer, j);
		   						   names[i-1] = new String(inputBuffer, 0, size);				
		   					   }
		   				   }
		   				   finally
		   				   {
		   					   resultLock.unlock();
		   				   }

		   			   }	
		   		   }	         	         	     	
		   	   }
		   	   
		   	  if (failed)
		      {
		         for (int i = 0; i < scores.length; i++) scores[i] = 0;					
		         for (int i = 0; i < names.length; i++) names[i] = "";
		         
		         state.set(2);
		      }
		      else
		      {
		         state.set(11);
		      }
	   } /*end if rank request */		   
	   
   	   if (request.type == 4)
   	   {
           requestLock.lock();
           int r;
           try
           {			
        	   r = encodeRequest(4, request.value1, request.value2, request.value3, request.value4, null, request.text);    			   
           }
           finally
           {
        	   requestLock.unlock();
           }			
           
           r = AesCipher.transmit(inputBuffer, r);    		   
           if (r < 16)
           {    	   
        	   failed = true;    
           }
           else
           {
        	   int result = decodeResponse(inputBuffer, r, outputBuffer, checksum);                    
        	   
        	   if (result == -1) 	 
        	   {
        		   failed = true;
        	   }
        	   else
        	   {
        		   // Reply 6 carries the same 16 bytes and int as the test reply (state 15); reply
        		   // 4 carries only an int for scores[0] (state 14).
        		   if (outputBuffer[0] != 4 && outputBuffer[0] != 6) failed = true;
        		   else
        		   {		     
        			   if (outputBuffer[0] == 6)
        			   {        			   
		      			  resultLock.lock();
		      			  try
		      			  {			
		      				  for (int i = 0, j = 1; i < 16; i++, j++) scores[i + 1] = outputBuffer[j];
		      				  
		      				  scores[0] = AesCipher.readInt(outputBuffer, 17);
		      			  }		      		  
		      			  finally
		      			  {
		      				resultLock.unlock();
		      			  }
        			   }
        			   else
        			   {        			   
        				  int tcount = AesCipher.readInt(outputBuffer, 1);
		      			  resultLock.lock();
		      			  try
		      			  {			
		      				 scores[0] = tcount;
		      			  }		      		  
		      			  finally
		      			  {
		      				resultLock.unlock();
		      			  }          		  
        			   }        	       
        		   }
        	   }	         	         	     	
           }
           
          if (failed)
          {
        	 scores[0] = 0; scores[1] = 0; scores[2] = 0;

             state.set(2);
          }
          else if (outputBuffer[0] == 4)
          {
             state.set(14);
          }
          else
        	  state.set(15);
       }	   		   
	   
   	   if (request.type == 2)
       {           		   
           requestLock.lock();
           int r;
           try
           {			
        	   r = encodeRequest(2, 0, 0, 0, 0, request.profile, request.text);                		   
           }
           finally
           {
        	   requestLock.unlock();
           }				               
           
           r = AesCipher.transmit(inputBuffer, r); //returns size in chars!            		   
          
           if (r < 16)
           {    	   
        	   failed = true;    
           }
           else
           {
        	   int result = decodeResponse(inputBuffer, r, outputBuffer, checksum);                    
        	   
        	   if (result == -1) 	 
        	   {
        		   failed = true;
        	   }
        	   else
        	   {
        		   // Reply 2 carries scores (state 10), 8 carries nothing (state 10), and 5
        		   // carries a replacement player name, a length byte at 1 then 2-byte chars
        		   // (state 13).
        		   if (outputBuffer[0] != 2 && outputBuffer[0] != 5 && outputBuffer[0] != 8) failed = true;
        		   else
        		   {		            		  
        			   resultLock.lock();
        			   try
        			   {
        				   if (outputBuffer[0] == 2)
        				   {
        		    		    for (int i = 0, j = 1; i < 16; i++, j++) scores[i + 1] = outputBuffer[j];                		    		  
        		    		  
        		    		    scores[0] = AesCipher.readInt(outputBuffer, 17);     
        				   }
        		    	   else if (outputBuffer[0] == 8)
        		    	   {      		    		  
        		    		   // nothing to read
        		    	   }     
        		    	   else
        		    	   {                		    		   
        		    		   int size = outputBuffer[1], j = 2;                	
        		    		   for (int i = 0; i < size; i++, j+=2)
        		    			   inputBuffer[i] = AesCipher.readChar(outputBuffer, j);
					   			  						   		                    		  		  
        		    		   playerName = new String(inputBuffer, 0, size);				    				    	    				   
        		    	   }  
        			   }
        			   finally
        			   {
        				   resultLock.unlock();
        			   }                		      		    	           
        		   }	
        	   }	         	         	     	
           }
           
          if (failed)
          {
        	   for (int i = 0; i < 3; i++) scores[i] = 0;				
        	   playerName = "";				
        	  
        	   state.set(2);
          }
          else if (outputBuffer[0] == 2 || outputBuffer[0] == 8) 
        	  state.set(10);         
    	  else   //rename seen from here  
    		  state.set(13);
       }	   	   	   	   	   
	   
   	   if (request.type == 3)
   	   {
           requestLock.lock();
           int r;
           try
           {			
        	   r = encodeRequest(3, request.value1, request.value2, 0, 0, null, request.text);    		   
           }
           finally
           {
        	   requestLock.unlock();
           }			
           
           r = AesCipher.transmit(inputBuffer, r);    		   
           if (r < 16)
           {    	   
		       failed = true;
           }
           else
           {
		   	   int result = decodeResponse(inputBuffer, r, outputBuffer, checksum);                    
		   
		   	   // Cleared before parsing so a failed decode leaves no old profiles for getProfiles.
		   	   profiles = null; 
		   	   failed = false;                	   
		   
		   	   if (result == -1) 	 
		   	   {
		   		   failed = true;		   		   
		   	   }
		   	   else
		   	   {
		   		   if (outputBuffer[0] != 3) failed = true;
		   		   else
		   		   {		            		     
		   			   int tcount = AesCipher.readInt(outputBuffer, 1);
		   			   if (tcount < 0) tcount = 0;
		   			   // Caps the array at one entry per byte left after the 5-byte header.
		   			   if (tcount > outputBuffer.length - 5) tcount = outputBuffer.length - 5;
		       		   	   
		   			   resultLock.lock();
		   			   try
		   			   {
		   				   profiles = new SaveDataProfile[tcount];    									
		   				   for (int i = 0; i < tcount; i++) profiles[i] = null;
		   								   				   
		   				   int j = 5;            	
		   				   // Profiles are read back to back from offset 5, each advancing by its
		   				   // profileSize. Parsing stops early if the offset leaves the buffer or a
		   				   // read fails, leaving later entries null.
		   				   for (int k = 0; k < tcount; k++)
		   				   {
		   					   if (j >= outputBuffer.length) break;
		   					   SaveDataProfile profile = new SaveDataProfile();
		   					   if (GameController.dataHolder.readProfileBytes(profile, outputBuffer, j) == false) break;
		   					   profiles[k] = profile;
		   					   j += GameController.dataHolder.profileSize(profile);
		   				   }               					            				   
		   			   }
		   			   finally
		   			   {
		   				   resultLock.unlock();
		   			   }
		   		   }	
		   	   }	         	         	     	
           }
           
          if (failed)
          {
             profiles = null;

             state.set(2);
          }
          else
          {
        	  state.set(12);             
          }                
       }	   		   
	}	 	   	   	   	
}
