/*
 * Hosts the game on a SurfaceView: a RenderThread runs the frame loop, while the UI thread turns
 * key and touch input into event records and builds the dialogs. Input goes from the key and touch
 * handlers into RenderThread's queue under a lock. Each frame the thread copies the surviving
 * events into a second array, dispatches them, updates tasks and scenes, and draws. Other threads
 * request a dialog by posting a message with arg1 1000 and an AlertParams; the handler pauses
 * rendering, and the buttons resume it and queue a text event carrying a result code. Static
 * GameController flags such as isGameRunning and pauseRequested carry the shared state.
 */
package app.oblaro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.pelrovio.GameController;
import app.pelrovio.MainMenu;
import app.pelrovio.MapLevel;
import app.pelrovio.ObfuscatedStrings;
import smpxg.pelrovio_free_hd.R;

public class GameView extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Logical screen size in layout units. Drawing multiplies these by
	 * GameController.textureScale, so a scale of 2 gives a 640 by 960 pixel frame; pause sprite
	 * centering and the scaled-buffer check use them too.
	 */
	public static int screenWidth = 320;
	public static int screenHeight = 480;
	/**
	 * Created in the constructor, started once by surfaceCreated, and set to null by
	 * stopRendering, after which the key and touch handlers return false.
	 */
	private RenderThread renderThread = null;
	private SurfaceHolder holder = null;

	/**
	 * Created with no Looper argument, so it is bound to the Looper of the thread that constructs
	 * the view, and dialogs and invalidation run there whichever thread posts. It branches on
	 * msg.arg1: 5000 idles, 2000 saves and exits, 2002 invalidates the root layout and bars, and
	 * 1000 shows a dialog described by an AlertParams in msg.obj.
	 */
	public Handler messageHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.arg1 == 5000)
				GameController.onIdle();
			
            if (msg.arg1 == 2000)
            {
            	// userExit is set before autoSave so the written save carries it; drawStats later
            	// shows this flag as 'R'. pauseRequested is cleared before exitGame runs.
            	GameController.dataHolder.getSaveData().userExit = true;
	    		GameController.pauseGame();
				GameController.dataHolder.autoSave();
				GameController.pauseRequested = false;
				GameController.exitGame();
            }
                            
            if (msg.arg1 == 2002)
            {
            	// Each target is null-checked so the message does nothing harmful before those
            	// views exist; invalidate only schedules a redraw.
            	if (GameController.rootLayout != null)
            		GameController.rootLayout.invalidate();
            	
            	if (GameController.firstBar != null)
            		GameController.firstBar.invalidate();
                   
                if (GameController.secondBar != null)
                	 GameController.secondBar.invalidate();
            }            	

			if (msg.arg1 == 1000)
            {				
                if (msg.obj != null)
                {
                    // Objects of any other class are ignored and left in msg.obj.
                    if (msg.obj instanceof AlertParams)
                    {
                    	// Rendering is paused before the dialog appears, so the loop draws only
                    	// the dimmed pause frame and skips input and updates until a button path
                    	// calls resumeRendering.
                    	if (GameController.engine != null && GameController.engine.getRenderThread() != null)
                    		GameController.engine.getRenderThread().pause();

                        AlertParams p = (AlertParams)msg.obj;
                        AlertDialog.Builder builder = null;
                        
                        // type picks the layout: 0 yes/no, 1 one button, 2 name entry, 3 serial
                        // entry, 4 retry or exit, 5 three buttons, 6 a prompt chosen by code. Any
                        // other type leaves builder null, so nothing is shown.
                        switch (p.type)
                        {                            
                            case 0:
                            {
                                // Yes, No

                                builder = new AlertDialog.Builder(GameController.activity);
                                builder.setIcon(R.drawable.icon);
                                builder.setTitle("Pelrovio");
                                builder.setMessage(p.message);

                                // Copied into finals because the anonymous listeners run later and
                                // may only capture effectively final locals. YES sends code; NO
                                // and cancel send code2.
                                final int code = p.code;
                                final int code2 = p.code2;

                                builder.setCancelable(true);
                                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() 
	                            {
	                                @Override
	                                public void onClick(DialogInterface dialog, int which) 
	                                {
	                                	// Resuming first matters because queued text events are
	                                	// only consumed on the unpaused path of the loop.
	                                	// selectedIndex records which answer closed the dialog: 0
	                                	// here, 1 for the negative and cancel paths.
	                                	if (GameController.engine != null && GameController.engine.getRenderThread() != null)
	    		                    		GameController.engine.getRenderThread().resumeRendering();
	                                	
	                                	if (GameController.engine.getRenderThread() != null)
	                                		GameController.engine.getRenderThread().queueText(code, null);
	                            		
	                            		GameController.pauseRequested = false;                                	
	                                	GameController.isMenuOpen = false;
	                            		GameController.selectedIndex = 0;	                            		
	                                }
	                            });
                                
                                // The negative label comes from AlertParams, while the YES label
                                // is fixed.
                                builder.setNegativeButton(p.negativeLabel, new DialogInterface.OnClickListener() 
	                            {
	                                @Override
	                                public void onClick(DialogInterface dialog, int which) 
	                                {
	                                	if (GameController.engine != null && GameController.engine.getRenderThread() != null)
	    		                    		GameController.engine.getRenderThread().resumeRendering();
	                                	
	                                	if (GameController.engine.getRenderThread() != null)	                                	
	                                		GameController.engine.getRenderThread().queueText(code2, null);
	                            		
	                                	GameController.pauseRequested = false;
	                                	GameController.isMenuOpen = false;
	                            		GameController.selectedIndex = 1;
	                                }
	                            });
                                
                                // Back or a touch outside counts as the negative answer: it sends
                                // code2 and sets selectedIndex 1, the same as NO.
                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
	                            {	
	                                @Override
	                                public void onCancel(DialogInterface arg0) 
	                                {
	                                	if (GameController.engine != null && GameController.engine.getRenderThread() != null)
	    		                    		GameController.engine.getRenderThread().resumeRendering();
	                                	
	                            		if (GameController.engine.getRenderThread() != null)	                                	
	                                		GameController.engine.getRenderThread().queueText(code2, null);
	                            		
	                                	GameController.pauseRequested = false;
	                                	GameController.isMenuOpen = false;
	                                	GameController.selectedIndex = 1;
	                                }                            	
	                            });
                                                                
                                break; 
                            } 
                            
                            case 1:
                            {
                                // OK Button

                                builder = new AlertDialog.Builder(GameController.activity);
                                builder.setIcon(R.drawable.icon);
                                builder.setTitle("Pelrovio");
                                builder.setMessage(p.message);
                                
                                builder.setCancelable(true);
                                
                                // The button and cancel send the same code, so the caller sees one
                                // outcome however the dialog closes.
                                final int code = p.code;
                                builder.setNeutralButton(p.neutralLabel, new DialogInterface.OnClickListener()
	                            {
	                                @Override
	                                public void onClick(DialogInterface dialog, int which) 
	                                {	                                	
	                                	if (GameController.engine != null && GameController.engine.getRenderThread() != null)
	    		                    		GameController.engine.getRenderThread().resumeRendering();
	                                	
	                                	if (GameController.engine.getRenderThread() != null)
	                                		GameController.engine.getRenderThread().queueText(code, null);
	                            		
	                            		GameController.pauseRequested = false;
	                                	GameController.isMenuOpen = false;
	                                	GameController.selectedIndex = 0;
	                                } 
	                            });
                                
                                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
									@Override
									public void onCancel(DialogInterface arg0) 
									{
										if (GameController.engine != null && GameController.engine.getRenderThread() != null)
			    		                    	GameController.engine.getRenderThread().resumeRendering();
			                                	
			                            	if (GameController.engine.getRenderThread() != null)
			                            		GameController.engine.getRenderThread().queueText(code, null);
			                            		
			                            	GameController.pauseRequested = false;
			                            	GameController.isMenuOpen = false;
			                            	GameController.selectedIndex = 0;
									} 
                                });
                                                                
                                break; 
                            } 
                            
                            case 2:
                            {
                                // Input Text

                                builder = new AlertDialog.Builder(GameController.activity);
                                // The inflated layout supplies the prompt TextView and the
                                // EditText looked up below.
                                LayoutInflater inflater = LayoutInflater.from(GameController.activity);
                                View layout;
                                
                                try
                                {
                                	layout = inflater.inflate(R.layout.alert_dialog_text_entry, null);
                                }
                                
                                catch (Exception e)
                                {
                                	GameController.logError(e);
                                	layout = null;
                                }
                                
                                final TextView promptView = (TextView) layout.findViewById(R.id.profilename_view);
                                final EditText nameBox  = (EditText) layout.findViewById(R.id.profilename_edit);

                                // Filter applied after each edit: the text is cut to 10
                                // characters, then anything other than a letter, digit or
                                // underscore is removed. Each change to the Editable fires this
                                // watcher again, so the checks rerun on the changed text. Example:
                                // pasting "ab c!" ends as "abc".
                                nameBox.addTextChangedListener(new TextWatcher()
                                {
									@Override
									public void afterTextChanged(Editable s) 
									{	
										if (s.toString().length() > 10)
											s.replace(10, s.toString().length(), "");								
										
										for (int i = 0; i < s.toString().length(); i++)
										{
											char c = s.charAt(i);
											
											if (!Character.isLetter(c) && !Character.isDigit(c) && c != '_')
												s.replace(i, i + 1, "");
										}
									}

									@Override
									public void beforeTextChanged(CharSequence s, int start, int count, int after) 
									{
									}

									@Override
									public void onTextChanged(CharSequence s, int start, int before, int count) 
									{
									}
                                });
                                
                                
                                // The watcher is attached before setText, so a preset p.input
                                // passes through the same filter.
                                promptView.setText(p.message);
                                nameBox.setText(p.input);
                                                                
                                builder.setView(layout); 
                                builder.setIcon(R.drawable.icon);
                                builder.setTitle("Pelrovio");                                
                                // Starts non-cancelable; unless maxTries is above 1, the only way
                                // out is the positive button, which sends code together with the
                                // typed text.
                                builder.setCancelable(false);
                                
                                final int code = p.code;
                                final int code2 = p.code2;
                                
                                builder.setPositiveButton(p.positiveLabel, new DialogInterface.OnClickListener() 
	                            {
	                                @Override
	                                public void onClick(DialogInterface dialog, int which) 
	                                {
	                                	if (GameController.engine != null && GameController.engine.getRenderThread() != null)
	    		                    		GameController.engine.getRenderThread().resumeRendering();
	                                	
	                                	// queueText stores the typed name as pendingText and flags
	                                	// the event with 1 so the consumer knows text is attached.
	                                	if (GameController.engine.getRenderThread() != null)
	                                		GameController.engine.getRenderThread().queueText(code, nameBox.getText().toString());
	                            		
	                                	GameController.pauseRequested = false;                                	
	                                	GameController.selectedIndex = 0;
	                                	GameController.isMenuOpen = false;
	                                }
	                            });
                                
                                // Only with more than one try does the dialog become cancelable
                                // and gain a CANCEL button; both send code2 with no text and set
                                // selectedIndex 1.
                                if (p.maxTries > 1)
                                {
			                        builder.setCancelable(true);
			                        
			                        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() 
			                        {
			                            @Override
			                            public void onClick(DialogInterface dialog, int which) 
			                            {
			                            	if (GameController.engine != null && GameController.engine.getRenderThread() != null)
			    		                    	GameController.engine.getRenderThread().resumeRendering();
			                            	
			                            	if (GameController.engine.getRenderThread() != null)
			                            		GameController.engine.getRenderThread().queueText(code2, null);
			                            		
			                            	GameController.pauseRequested = false;                                	
			                            	GameController.selectedIndex = 1;
			                            	GameController.isMenuOpen = false;
			                            }
			                        });
			                        
			                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
			                        {	
			                            @Override
			                            public void onCancel(DialogInterface arg0) 
			                            {	                            	
			                            	if (GameController.engine != null && GameController.engine.getRenderThread() != null)
			    		                    	GameController.engine.getRenderThread().resumeRendering();	                            			                            	
			                            	
			                            	if (GameController.engine.getRenderThread() != null)
			                            		GameController.engine.getRenderThread().queueText(code2, null);
			                            		
			                            	GameController.pauseRequested = false;                                	
			                            	GameController.selectedIndex = 1;
			                            	GameController.isMenuOpen = false;
			                            }                            	
			                        });
                                }
                                
                                break; 
                            } 
                            
                            case 3:
                            {
                                // Input Serial Number

                                builder = new AlertDialog.Builder(GameController.activity);
                                LayoutInflater inflater = LayoutInflater.from(GameController.activity);
                                View layout;
                                
                                try
                                {
                                	layout = inflater.inflate(R.layout.alert_dialog_text_entry, null);
                                }
                                
                                catch (Exception e)
                                {
                                	GameController.logError(e);
                                	layout = null;
                                }
                                
                                final TextView promptView = (TextView) layout.findViewById(R.id.profilename_view);
                                final EditText nameBox  = (EditText) layout.findViewById(R.id.profilename_edit);

                                // Serial filter: cut to 16 characters, lower-case letters
                                // upper-cased in place, and anything outside A to Z and 1 to 9
                                // removed, so the digit 0 is dropped as well. Example: "ab-09"
                                // becomes "AB9".
                                nameBox.addTextChangedListener(new TextWatcher()
                                {
									@Override
									public void afterTextChanged(Editable s) 
									{	
										if (s.toString().length() > 16)
											s.delete(16, s.toString().length());								
										
										for (int i = 0; i < s.toString().length(); i++)
										{
											char c = s.charAt(i);
											
											if ((c >= 'a') && (c <= 'z'))
												s.replace(i, i + 1, "" + Character.toUpperCase(c));
											
											else if ((c < 'A' || c  > 'Z') && (c < '1' || c > '9'))
												s.replace(i, i + 1, "");
										}
									}

									@Override
									public void beforeTextChanged(CharSequence s, int start, int count, int after) 
									{
									}

									@Override
									public void onTextChanged(CharSequence s, int start, int before, int count) 
									{
									}
                                });
                                
                                promptView.setText(p.message);
                                // As with the name box, a preset value is filtered because the
                                // watcher is already attached.
                                nameBox.setText(p.input);
                                                                
                                builder.setView(layout);
                                builder.setIcon(R.drawable.icon);
                                builder.setTitle("Pelrovio Defense");
                                                                
                                // Not cancelable and with only a positive button. The text goes to
                                // loaderThread.queueSerial instead of the render thread's queue,
                                // and isMenuOpen is left as it was.
                                builder.setCancelable(false);
                                builder.setPositiveButton(p.positiveLabel, new DialogInterface.OnClickListener() 
	                            {
	                                @Override
	                                public void onClick(DialogInterface dialog, int which) 
	                                {
	                                	if (GameController.engine != null && GameController.engine.getRenderThread() != null)
	    		                    		GameController.engine.getRenderThread().resumeRendering();	                                	
	                                	
	                                	GameController.pauseRequested = false;
			                                                                                
			                            GameController.loaderThread.queueSerial(nameBox.getText().toString());
			                            
			                            GameController.selectedIndex = 0; 
	                                }
	                            });	                                
                               
                                break; 
                            } 
                            
                            case 4: 
                            {
                                // Retry current operation

                                builder = new AlertDialog.Builder(GameController.activity);
                                builder.setIcon(R.drawable.icon);
                                builder.setTitle("Pelrovio Defense");
                                builder.setMessage(p.message);

                                builder.setCancelable(false);
                                // Code 0 allows no retry: the save is written and rendering and
                                // the loader are stopped before the dialog shows. stopRendering
                                // joins the render thread, so this thread waits until the loop
                                // ends; the only button then finishes the activity.
                                if (p.code == 0)
                                {
                                    // userExit is marked only while a game session exists, but
                                    // autoSave runs either way.
                                    if (GameController.gameSession != null)
                                    	GameController.dataHolder.getSaveData().userExit = true;
                                	
                                	GameController.dataHolder.autoSave();

                                    if (GameController.engine != null)
                                    {
                                    	GameController.engine.stopRendering();
                                    }
                                    
                                    GameController.stopLoaderThread();

                                    builder.setNeutralButton(p.neutralLabel, new DialogInterface.OnClickListener() 
		                            {
		                                @Override
		                                public void onClick(DialogInterface dialog, int which) 
		                                {
		                                   if (GameController.activity != null) 
		                                       GameController.activity.finish();
		                            		
		                            	   GameController.pauseRequested = false;                                	
		                                	GameController.selectedIndex = 0;
		                                }
		                            });                               
                                }
                                
                                else
                                {
                                	// Exit performs the same shutdown as code 0, but only when
                                	// pressed, and records selectedIndex 1.
                                	builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() 
		                            {
		                                @Override
		                                public void onClick(DialogInterface dialog, int which) 
		                                {		                                	
		                                	
		                                	if (GameController.gameSession != null)
		                                    	GameController.dataHolder.getSaveData().userExit = true;
		                                	
		                                	GameController.dataHolder.autoSave();

		                                    if (GameController.engine != null)
		                                    	GameController.engine.stopRendering();
		                         
		                                    GameController.stopLoaderThread();
		                                    
		                               	    if (GameController.activity != null) 
                            		    	   GameController.activity.finish();																													
		                            		
		                            	    GameController.pauseRequested = false;                                	
		                                	GameController.selectedIndex = 1;
		                                }
		                            });
	                            
		                            builder.setNegativeButton("Retry", new DialogInterface.OnClickListener() 
		                            {
		                                @Override
		                                public void onClick(DialogInterface dialog, int which) 
		                                {
		                                	if (GameController.engine != null && GameController.engine.getRenderThread() != null)
		    		                    		GameController.engine.getRenderThread().resumeRendering();
		                                	
		                                	// Retry resumes rendering, then sets the loader's
		                                	// pollTimer to 31.0 and re-enables it.
		                                	GameController.loaderThread.pollTimer = 31.0f;
		                                	GameController.loaderThread.enabled = true;
		                                	
		                            		GameController.pauseRequested = false;                                	
		                                	GameController.selectedIndex = 0; 
		                                }
		                            });
                                }
                                
                                break; 
                            } 
                            
                            case 5: 
                            {
                                builder = new AlertDialog.Builder(GameController.activity);
                                builder.setIcon(R.drawable.icon);
                                builder.setTitle("Pelrovio");
                                builder.setMessage(p.message);

                                // All three buttons and cancel send the same code; only
                                // selectedIndex tells them apart: 0 positive, 1 neutral, 2
                                // negative or cancel.
                                final int code = p.code;
                                final int code2 = p.code2;
                                final int code3 = p.code3;
                                
                                builder.setCancelable(true);
                                builder.setPositiveButton(p.positiveLabel, new DialogInterface.OnClickListener() 
	                            {
	                                @Override
	                                public void onClick(DialogInterface dialog, int which) 
	                                {
	                                	if (GameController.engine != null && GameController.engine.getRenderThread() != null)
	    		                    		GameController.engine.getRenderThread().resumeRendering();
	    		                                                    		
	                                	if (GameController.engine.getRenderThread() != null)
	                                		GameController.engine.getRenderThread().queueText(code, null);
	                            		
	                            		GameController.pauseRequested = false;                                	
	                                	GameController.isMenuOpen = false;
	                            		GameController.selectedIndex = 0;
	                                }
	                            });
                                
                                builder.setNeutralButton(p.neutralLabel, new DialogInterface.OnClickListener() 
	                            {
	                                @Override
	                                public void onClick(DialogInterface dialog, int which) 
	                                {
	                                	if (GameController.engine != null && GameController.engine.getRenderThread() != null)
	    		                    		GameController.engine.getRenderThread().resumeRendering();
	    		                                                    		
	                            		if (GameController.engine.getRenderThread() != null)
	                                		GameController.engine.getRenderThread().queueText(code, null);
	                                    		
	                            		GameController.pauseRequested = false;                                	
	                                	GameController.isMenuOpen = false;
	                            		GameController.selectedIndex = 1;
	                                }
	                            });
                                
                                builder.setNegativeButton(p.negativeLabel, new DialogInterface.OnClickListener() 
	                            {
	                                @Override
	                                public void onClick(DialogInterface dialog, int which) 
	                                {
	                                	if (GameController.engine != null && GameController.engine.getRenderThread() != null)
	    		                    		GameController.engine.getRenderThread().resumeRendering();
	    		                                                    		
	                            		if (GameController.engine.getRenderThread() != null)
	                                		GameController.engine.getRenderThread().queueText(code, null);
	                            		
	                            		GameController.pauseRequested = false;                                	
	                                	GameController.isMenuOpen = false;
	                            		GameController.selectedIndex = 2;
	                                }
	                            });
                                                                
                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
	                            {	
	                                @Override
	                                public void onCancel(DialogInterface arg0) 
	                                {
	                                	if (GameController.engine != null && GameController.engine.getRenderThread() != null)
	    		                    		GameController.engine.getRenderThread().resumeRendering();
	                                	
	                            		if (GameController.engine.getRenderThread() != null)
	                                		GameController.engine.getRenderThread().queueText(code, null);	                            		
	                            		
	                            		GameController.pauseRequested = false;	                            			                            		
	                            		GameController.isMenuOpen = false;
	                            		GameController.selectedIndex = 2;
	                                }                            	
	                            });
                                
                                break; 
                            } 
                            
                            case 6: 
                            {
                                builder = new AlertDialog.Builder(GameController.activity);
                                builder.setIcon(R.drawable.icon);
                                builder.setTitle("Pelrovio");
                                builder.setCancelable(true);
                                
                                // For this type p.message is not displayed; it is appended as the
                                // id to the market details URI below.
                                final String target = p.message;
                                
                                // Code 10 shows nothing: it resumes rendering, clears
                                // pauseRequested and msg.obj, and returns before the show step at
                                // the end.
                                if (p.code == 10)
                                {
                                	if (GameController.engine != null && GameController.engine.getRenderThread() != null)
            		                	GameController.engine.getRenderThread().resumeRendering();
                                	
                                	GameController.pauseRequested = false;
                                	msg.obj = null;
                                	
                                	return;
                                }
                                
                                // Codes 0 and 2 differ only in their message. Both save and stop
                                // rendering and the loader at once, and the single button opens
                                // the market URI and then finishes the activity.
                                if (p.code == 0 || p.code == 2)
                                {
                                	if (p.code == 0)
                                		builder.setMessage(ObfuscatedStrings.decryptString(9));
                                	
                                	else
                                		builder.setMessage(ObfuscatedStrings.decryptString(15));                                		
                                    
                                	if (GameController.gameSession != null)
                                    	GameController.dataHolder.getSaveData().userExit = true;
                                	
                                	GameController.dataHolder.autoSave();

                                    if (GameController.engine != null)
                                    	GameController.engine.stopRendering();
                         
                                    GameController.stopLoaderThread();

                                    builder.setNeutralButton(ObfuscatedStrings.decryptString(10), new DialogInterface.OnClickListener() 
		                            {
		                                @Override
		                                public void onClick(DialogInterface dialog, int which) 
		                                {		                                	
		                                	GameController.pauseRequested = false;                                	
		                                	GameController.isMenuOpen = false;
		                                	GameController.selectedIndex = 0;
		                                	
		                               	    // Any failure to start the activity, such as no app
		                               	    // handling the URI, is caught so that finish still
		                               	    // runs.
		                               	    try
		                            		{
		                            			String url = "market://details?id=" + target;                   
		                            			Intent li = new Intent(Intent.ACTION_VIEW);
		                            			li.setData(Uri.parse(url));                    			                    			
		                            			GameController.activity.startActivity(li);
		                            		}
		                            		
		                            		catch (Exception e)
		                            		{}                            		                            		
		                            		                            		
		                            		if (GameController.activity != null) 
                            		    	   GameController.activity.finish();                            			                            					                            			                            	
		                                }
		                            });
                                }
                                
                                // Codes 1 and 3 offer a choice. The positive button and cancel
                                // both save, stop and finish. The negative button resumes the
                                // game, sets frameIndex to 0 and calls scenes.tick with -4.5. Any
                                // other code reaches the show step with only an icon and title.
                                if (p.code == 1 || p.code == 3)
                                {
                                	if (p.code == 1)                                		
                                		builder.setMessage(ObfuscatedStrings.decryptString(12));
                                	
                                	else
                                		builder.setMessage(ObfuscatedStrings.decryptString(16));
                                	
                                	builder.setPositiveButton(ObfuscatedStrings.decryptString(13), new DialogInterface.OnClickListener() 
		                            {
		                                @Override
		                                public void onClick(DialogInterface dialog, int which) 
		                                {		                                	
		                                	if (GameController.gameSession != null)
		                                    	GameController.dataHolder.getSaveData().userExit = true;
		                                	
		                                	GameController.dataHolder.autoSave();

		                                    if (GameController.engine != null)
		                                    	GameController.engine.stopRendering();
		                         
		                                    GameController.stopLoaderThread();
		                                    
		                               	    if (GameController.activity != null) 
		                            		    GameController.activity.finish();                            			                            					                            			                            	
		                                    
		                                    GameController.pauseRequested = false;                                	
		                                	GameController.selectedIndex = 1;
		                                }
		                            });
                                    
                                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
		                            {	
		                                @Override
		                                public void onCancel(DialogInterface arg0) 
		                                {		                                	
		                                	if (GameController.gameSession != null)
		                                    	GameController.dataHolder.getSaveData().userExit = true;
		                                	
		                                	GameController.dataHolder.autoSave();

		                                    if (GameController.engine != null)
		                                    	GameController.engine.stopRendering();
		                         
		                                    GameController.stopLoaderThread();
		                                    
		                               	    if (GameController.activity != null) 
		                            		    GameController.activity.finish();                            			                            					                            			                            	
		                                    
		                                    GameController.pauseRequested = false;                                	
		                                	GameController.selectedIndex = 1;	                            	 
		                                }                            	
		                            });

		                            builder.setNegativeButton(ObfuscatedStrings.decryptString(14), new DialogInterface.OnClickListener() 
		                            {
		                                @Override
		                                public void onClick(DialogInterface dialog, int which) 
		                                {		                                	
		                                	if (GameController.engine != null && GameController.engine.getRenderThread() != null)
		    		                    		GameController.engine.getRenderThread().resumeRendering();
		                                	
		                            		GameController.frameIndex = 0;
		   									
		   									if (GameController.scenes != null)
		   										GameController.scenes.tick(-4.5f);
		   									
		   									GameController.pauseRequested = false;                                	
		                                	GameController.isMenuOpen = false;
		                            		GameController.selectedIndex = 0;		                                			                             						                            			                            	
		                                }
		                            });
                                }
                                
                                break; 
                            } 
                        }

                        // pauseRequested stays true until a button or cancel clears it; meanwhile
                        // onTouchEvent drops touches and Back in onKeyUp only clears the flag.
                        // selectedIndex -1 marks that no choice has been made yet.
                        if (builder != null)
                        {
                            GameController.pauseRequested = true;
                        	GameController.selectedIndex = -1;
                        	builder.show();
                        }

                        msg.obj = null;
                    }
                }
            }            
        }		
	};

	/**
	 * Set once surfaceCreated has started the thread. Thread.start may only be called once, so
	 * later surface creations skip it.
	 */
	public boolean started = false;
		
	/**
	 * True until the first key-down arrives; only that first key can set isFrozen, and only when
	 * it is the D-pad center.
	 */
	private boolean firstKeyPending = true;
	
	/**
	 * Gates the two-pointer branch of handleTouch.
	 */
	private boolean multiTouch = true;

	/**
	 * One input record, reused in place. type 0 means empty or cancelled, 1 key up, 2 key down, 3
	 * touch up, 4 touch down, 5 move, 6 touch cancel, 7 text result. For keys code is the key code
	 * and meta the modifier bits; for touches code and meta hold x and y; for text code is the
	 * result code, and flags is 1 when pendingText holds text.
	 */
	public static class QueuedEvent 
	{
		public int type = 0;
		public int flags = 0;
		public int code = 0;
		public int meta = 0;
	}

	/**
	 * Describes one dialog for messageHandler. Which fields are read depends on type: input and
	 * maxTries only for text entry, code2 only where there is a second outcome, and message is the
	 * market id for type 6.
	 */
	public static class AlertParams
    {
        public String message = "";
        public String input = "";
        public String positiveLabel = "";
        public String neutralLabel = "";
        public String negativeLabel = "";

        public int code = 0;
        public int code2 = 0;
        public int code3 = -1;
        public int maxTries = 0;
        public int type = 0;
    }

	/**
	 * Owns the frame loop and the input queues. state is 4 while running and 5 while paused.
	 * stateLock guards the event arrays, their counts and pendingText; pauseLock guards the state
	 * changes made by pause and resumeRendering.
	 */
	public static class RenderThread extends Thread
	{
		private Lock stateLock = new ReentrantLock();
		private Lock pauseLock = new ReentrantLock();
		
		/**
		 * Set to 4 when run starts. pause moves 4 to 5 and resumeRendering moves 5 to 4, so
		 * neither changes any other state.
		 */
		private int state = 0;
		/**
		 * visible follows window focus and the surface lifetime, and rendering is set by
		 * enableRendering. The loop draws only while both are true and otherwise polls every 100
		 * ms.
		 */
		private boolean visible = false;
		private boolean rendering = false;
		
		private SurfaceHolder holder = null;    
	    
	    /**
	     * Double buffer of 100 preallocated records. UI-thread calls fill eventQueue under
	     * stateLock, and each frame compactEvents copies the live ones into liveEvents so that
	     * dispatch can run without holding the lock.
	     */
	    private QueuedEvent[] eventQueue = null;
	    private QueuedEvent[] liveEvents = null;
	    private int eventCount = 0;
	    private int liveCount = 0;
	    
        private Paint paint;
		private Sprite pauseSprite = null;
		private Sprite orientSprite = null;
		private Sprite soundBackground = null;
	 	private Sprite volumeIcon = null;
	 	private Sprite muteIcon = null;
	 	private Sprite progressBar = null;
		
	 	/**
	 	 * Seconds during which key and touch queuing is refused. cancelPendingEvents sets it to
	 	 * 1.0, and the loop counts it down by each frame's elapsed time.
	 	 */
	 	private float inputBlockTime = 0;
	 	/**
	 	 * Seconds left, while GameController.isPaused holds, before createLocalProfile is called;
	 	 * rearmed at 120.
	 	 */
	 	private float countdown = 0;
	 	
	 	/**
	 	 * Last non-null text passed to queueText; read through getPendingText.
	 	 */
	 	private String pendingText = "";
	 	    
		/**
		 * Indexed by key code 0 to 128, the same range that queueKeyDown and queueKeyUp accept.
		 */
		private boolean[] keyDown;      
		
		/**
		 * Offscreen frame at logical size times textureScale, made by createBuffer and scaled onto
		 * the surface from srcRect to dstRect when the view size differs.
		 */
		public Bitmap buffer = null;
		public Canvas bufferCanvas = null;
		public Paint bufferPaint = null;
	    
	    public Rect srcRect = new Rect(0, 0, 0, 0);
	    public Rect dstRect = new Rect(0, 0, 0, 0);
	    
	    /**
	     * lastStatsTime and frameCount count frames per interval for the stats line, which
	     * drawStats rebuilds at most once a second into statsText.
	     */
	    private long lastStatsTime = 0;        
        private int frameCount = 0;
        
		private float elapsedTime = 0;        
		private char[] fpsBuffer = {};    
		private char[] statusBuffer = {};
	    private char[] freeMemBuffer = {};    
	    private char[] totalMemBuffer = {};    
	    private char[] numBuffer = new char [20];  
	    private char[] levelBuffer = new char [20];
	    private char[] statsText = new char[200];    
	    private int statsLength = 0;
				
		/**
		 * Preallocates all 200 event records so that queuing input never allocates, clears the key
		 * table, and loads the overlay sprites.
		 */
		public RenderThread(SurfaceHolder holder, Context ctx)
		{	 
			liveEvents = new QueuedEvent[100];
			eventQueue = new QueuedEvent[100];
			
			for (int i = 0; i < 100; i++)
			{
				liveEvents[i] = new QueuedEvent();
				eventQueue[i] = new QueuedEvent();
			}	
            			
			this.holder = holder;	
			
    		this.keyDown = new boolean[129];
    		for (int i = 0; i < keyDown.length; i++) 
    			keyDown[i] = false;
    		
    		// Cleared so a new thread starts with no dialog pending; onTouchEvent drops every
    		// touch while this flag is true.
    		GameController.pauseRequested = false;
    		
    		paint = new Paint();            
            paint.setSubpixelText(true);
            paint.setAntiAlias(true);            
            // Stroke width and text size scale with textureScale; this green monospace paint draws
            // the stats text and the fill rectangles.
            paint.setStrokeWidth(GameController.textureScale * 5);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setTextSize(GameController.textureScale * 10);
            paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
            paint.setColor(Color.GREEN);
            
            pauseSprite = new Sprite("pause", "img/common/pause.png");
            orientSprite = new Sprite("pause", "img/common/orient.png");
            orientSprite.setPosition(167, 81);            
            // First centered against 320 by 480; paused frames recenter it from its frame size
            // each time.
            pauseSprite.setPosition((320 - pauseSprite.getBitmap().getWidth()) / 2, (480 - pauseSprite.getBitmap().getHeight()) / 2);
            
            soundBackground = new Sprite("", "img/common/snd_bg.png");
            volumeIcon = new Sprite("", "img/common/ic_volume.png");
            muteIcon = new Sprite("", "img/common/ic_volume_off.png");
            progressBar = new Sprite("", "img/common/progress.png");
            // The sound panel starts disabled, so drawControls updates the four sprites but draws
            // none of them until the panel is enabled.
            soundBackground.setEnabled(false);
         	            
            volumeIcon.setPosition(135, 50);
            muteIcon.setPosition(135, 50);
            soundBackground.setPosition(22, 23);
            progressBar.setPosition(53, 114);
           
            soundBackground.getPaint().setDither(true);
            volumeIcon.getPaint().setDither(true);
            muteIcon.getPaint().setDither(true);
            progressBar.getPaint().setDither(true);
		}		
		
		private void resetEventCount()
		{
			eventCount = 0;
		}
		
		private void resetLiveCount()
		{
			liveCount = 0;
		}
		
		/**
		 * Advances tasks and scenes by the smoothed, clamped frame time; only unpaused frames
		 * reach this.
		 */
		private void updateGameState()
		{
            GameController.taskQueue.update(GameController.elapsedTime);
            GameController.scenes.update(GameController.elapsedTime);
		}
		
		// Copies the still valid queued events into the live list
		private void compactEvents()
		{
			liveCount = 0;                
            
            // The caller must hold stateLock. Records of type 0 were cancelled by
            // cancelPendingEvents or came from unmapped touch actions, and are dropped here.
            // Example: queued types 4, 0, 7 leave liveCount at 2.
            for (int i = 0; i < eventCount; i++)
            {
                if (eventQueue[i].type != 0)
                {
                	liveEvents[liveCount].type  = eventQueue[i].type;
                    liveEvents[liveCount].code  = eventQueue[i].code;
                    liveEvents[liveCount].meta  = eventQueue[i].meta;
                    liveEvents[liveCount].flags = eventQueue[i].flags;
                    
                    liveCount++;
                }
            }
		}
		/**
		 * Reads state without taking pauseLock.
		 */
		public boolean isPaused()
		{
			return (state == 5);
		}
		
		/**
		 * Only a running thread can be paused; elapsedTime is zeroed even when state was not 4.
		 */
		public void pause()
		{ 
			pauseLock.lock();
			
			try
			{
				if (state == 4)
	            {
					state = 5;
				}
				
				GameController.elapsedTime = 0;
			}
			
			finally
			{
				pauseLock.unlock();				
			}
		}
		
		/**
		 * Restarting the clock makes the first frame after a dialog measure time from the resume
		 * rather than from the pause; otherwise a long dialog would yield one large raw delta,
		 * clamped to 0.1 s.
		 */
		public void resumeRendering()
		{
			pauseLock.lock();
							
			try
			{
				if (state == 5)
	        	{
					state = 4;
					GameController.startTimeMs = System.currentTimeMillis();
	            
					GameController.lastTimeMs = GameController.startTimeMs;
					GameController.elapsedTime = 0;
	        	}				
			}
			
			finally
			{
				pauseLock.unlock();				
			}			
		}
		
		@Override
		public void run()
		{		
			Canvas canvas = null;	
			
			int sleepTime;    
			int fps = GameController.targetFps;
			
			// The target rate gives the per-frame budget: 30 fps gives 33 ms after integer
			// truncation, and 0 or less disables the frame-cap sleep.
			if (fps > 0)
	        	sleepTime = (int) ((float) 1000 / fps);
			
	    	else        	
	        	sleepTime = -1;	

	        GameController.elapsedTime  = 0;
			GameController.startTimeMs = System.currentTimeMillis();
			GameController.lastTimeMs = GameController.startTimeMs;   
	        
	        holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
			
			// The game session is started once, before the loop, if it is not yet initialized.
			if (!GameController.gameSession.isInitialized()) 
		 		GameController.gameSession.startGame();
			
	        state = 4;
	        
	        // Runs until stopRendering clears isGameRunning. Each pass is a paused frame, a full
	        // frame, or a 100 ms idle wait.
	        while (GameController.isGameRunning)
	        {
	        	if (visible && rendering)
	        	{	
	               	GameController.lastTimeMs = System.currentTimeMillis();		                   	        
	                					                
	                // Smoothed frame time, clamped to [0, 0.1] seconds
	                GameController.elapsedTime = (GameController.lastTimeMs - GameController.startTimeMs) / 1000f * (1.0f - GameController.frameTimeSmoothing) + GameController.elapsedTime * GameController.frameTimeSmoothing;
					
					// Example with frameTimeSmoothing 0.8: a 40 ms raw frame after a previous 0.02
					// s gives 0.04 × 0.2 + 0.02 × 0.8 = 0.024 s. A negative result, as from the
					// clock stepping back, becomes 0.
					if (GameController.elapsedTime < 0)
					{
						GameController.elapsedTime = 0;
					}

	            	if (GameController.elapsedTime > 0.1f)
					{
	            		GameController.elapsedTime = 0.1f;
					}
	            	
	                // The end of this frame becomes the start of the next, so each raw delta
	                // covers one loop pass.
	                GameController.startTimeMs = GameController.lastTimeMs; 
	                
	                // inputBlockTime counts down in clamped frame time, so one second of blocking
	                // can last longer on slow frames.
	                if (inputBlockTime > 0)
	                {
	                	inputBlockTime = inputBlockTime - GameController.elapsedTime;
	                	
	                	if (inputBlockTime < 0)
	                		inputBlockTime = 0;
	                }
	                	                	                		                
	                // While isPaused holds, countdown repeats every 120 s of clamped frame time:
	                // the second check arms it on the first such frame and rearms it right after
	                // it expires, so createLocalProfile runs once per cycle.
	                if (GameController.isPaused)
	                {
	                	if (countdown > 0)
	                	{
	                		countdown = countdown - GameController.elapsedTime;
	                		if (countdown <= 0)
	                		{
	                			countdown = 0;
	                			
	                			GameController.loaderThread.createLocalProfile();	                			
	                		}
	                	}
	                }
	                
	                if (GameController.isPaused)
	                {
	                	if (countdown <= 0)
	                		countdown = 120.0f;
	                }
	                
	                canvas = null;
	                
	                if (state == 5)	// Pause rendering
	                {
	                	// Paused frames draw a dimmed still with the pause sprite and skip input
	                	// and updates, so queued events wait until resume.
	                	try
	                	{
	                		canvas = holder.lockCanvas(null);
	                	}
	                	
	                	catch (Exception e)
	                	{
	                		GameController.logError(e);
	                	}
	                	
	                	if (canvas != null)
	                	{							
		    				// The 50 ms sleep runs inside the holder's monitor and before posting,
		    				// which paces paused frames.
		    				synchronized (holder)
		    				{	
		                		// While needsReload is set, the frame is a black fill with the
		                		// orientation sprite instead of the scene; touches are also
		                		// dropped then.
		                		if (GameController.needsReload)
		       		 			{		       		 				
		                			paint.setColor(Color.argb(255, 0, 0, 0));	                                    
		                            paint.setStyle(Paint.Style.FILL);
		                            canvas.drawRect(0, 0, GameView.screenHeight * GameController.textureScale, GameView.screenHeight * GameController.textureScale, paint);
	                            	orientSprite.draw(canvas);		       			             
		       		 			}
		                		
		                		else
		                		{	                		
			                		// With soundEnabled the scene goes to the offscreen buffer and
			                		// is then scaled onto the surface; otherwise it is drawn
			                		// straight onto the canvas. Alpha 128 darkens the scene by
			                		// about half.
			                		Canvas renderCanvas = (GameController.soundEnabled) ? bufferCanvas : canvas;
			                		
			                		drawStats(renderCanvas);
			   
			                		paint.setColor(Color.argb(128, 0, 0, 0));                               
				                    paint.setStyle(Paint.Style.FILL);
				                    renderCanvas.drawRect(0, 0, GameView.screenWidth * GameController.textureScale, GameView.screenHeight * GameController.textureScale, paint);
		                				                    
		                    		// Example: a 100 by 40 frame sits at (110, 220) in logical
		                    		// units.
		                    		pauseSprite.setPosition((GameView.screenWidth - pauseSprite.getFrameWidth()) / 2, (GameView.screenHeight - pauseSprite.getFrameHeight()) / 2);                    		                    	
		                    		pauseSprite.draw(renderCanvas);
		                    		
		                    		if (GameController.soundEnabled)
		                    			canvas.drawBitmap(buffer, srcRect, dstRect, bufferPaint);
		                		}
		    				
			                    try
			                    {
	        						Thread.sleep(50);
			                    }
	        				    
	        					catch (Exception e)
	        					{}
		    				}	        				
		    				
	                		// continue skips the event, update and frame-cap code, so a paused
	                		// loop cycles at about the 50 ms sleep plus drawing time.
	                		holder.unlockCanvasAndPost(canvas);
	                	}
	                	
	                	continue;
	                }
	                	                
	                // Only the copy runs under stateLock, which keeps the UI thread's enqueue
	                // calls waiting as briefly as possible; the handlers then run on liveEvents
	                // without the lock.
	                stateLock.lock();
	                					
					try
					{
		                if (eventCount > 0)
		                {
		                	compactEvents();
		                	resetEventCount();		                
		                }
					}
					
					finally
					{
						stateLock.unlock();
					}
					
					// processInputs runs only on frames that had events. Type 0 is checked again
					// because cancelPendingEvents can also clear live records.
					if (liveCount != 0)
					{
						for (int i = 0; i < liveCount; i++)
		                {
		                    if (liveEvents[i].type != 0)
		                    	GameController.scenes.handleTouch(liveEvents[i]);
		                }
												
						// Resetting liveCount means each live record is handled exactly once.
						resetLiveCount();
						
						GameController.scenes.processInputs();		                 			                                     
					}
                    
    				// Game state advances on every unpaused, visible frame, with or without input.
    				updateGameState();   				
    				
    				try
    				{
    					// lockCanvas can throw or return null, for example while the surface is
    					// going away; the frame is then not drawn, but state has already advanced.
    					canvas = holder.lockCanvas(null);
    				}
    				
    				catch (Exception e)
    				{
    					GameController.logError(e);
    				}
    				
    				if (canvas != null)
    				{
    					synchronized (holder)
		    			{
    						if (GameController.needsReload)
		       		 		{
								paint.setColor(Color.argb(255, 0, 0, 0));
	                        	paint.setStyle(Paint.Style.FILL);
	                        	canvas.drawRect(0, 0, GameView.screenHeight * GameController.textureScale, GameView.screenHeight * GameController.textureScale, paint);
	                        	orientSprite.draw(canvas);
		       		 		}	
	                    	
	                    	else
	                    	{
	                    		// When the view's pixel size is not the logical size times
	                    		// textureScale, the frame goes into the buffer and is scaled from
	                    		// srcRect to dstRect with filtering. For example, scale 2 on a 720
	                    		// by 1280 view stretches the 640 by 960 buffer. When the sizes
	                    		// match, drawing goes straight to the canvas.
	                    		if (GameController.viewHeight != (GameView.screenHeight * GameController.textureScale) || GameController.viewWidth != (GameView.screenWidth * GameController.textureScale))
	                    		{		                    				                    			
	                    			drawStats(bufferCanvas); 
		                    		canvas.drawBitmap(buffer, srcRect, dstRect, bufferPaint);		                    		
	                    		}
	                    		
	                    		else
	                    			drawStats(canvas);
	                    	}
		    			}
															
                		holder.unlockCanvasAndPost(canvas);
    				}   			
                
	                // Frame cap: sleeps the rest of the budget, measured from this frame's start.
	                // For example, a 33 ms budget and a 12 ms frame sleep 21 ms; slower frames do
	                // not sleep.
	                if (sleepTime != -1)
	                {
	                    if (System.currentTimeMillis() - GameController.lastTimeMs < sleepTime)
	                    {
	                    	long sleepms = sleepTime - (System.currentTimeMillis() - GameController.lastTimeMs);
	                    	
	                    	if (sleepms < 0) sleepms = 0;
	                        
	                    	try
	                        {
	                             Thread.sleep(sleepms);
	                        }
	                        
	                    	catch (InterruptedException e)
	                        {}        
	                    }	                   
	                }    		                		                	
	        	}
	        	
	        	else
	        	{
	        		// Not visible or not enabled: polls every 100 ms without locking the surface.
	        		try
	        		{
	        			Thread.sleep(100);
	        		}
	        		
	        		catch (InterruptedException e)
	        		{}
	        	}     		
	        }	   
		}	
		
		/**
		 * The caller must hold stateLock. Once 100 records are queued in one frame, further events
		 * are dropped without telling the caller. The argument order is type, code, meta, flags.
		 */
		private void enqueueEvent(int type, int code, int meta, int flags)
		{	
			if (eventCount > eventQueue.length - 1)
				return;			
			
			eventQueue[eventCount].type = type;
			eventQueue[eventCount].code = code;
			eventQueue[eventCount].meta = meta;
			eventQueue[eventCount].flags = flags;
			
			eventCount++;
		}

		/**
		 * Takes stateLock, the same lock that queueText holds when it replaces the text.
		 */
		public String getPendingText()
		{
			stateLock.lock();
			
			try
			{
				return pendingText;
			}
			
			finally
			{
				stateLock.unlock();			
			}
		}	
		
		/**
		 * Refused while inputBlockTime runs or when the code is outside 0 to 128. Otherwise the
		 * key is marked released and a type 1 record is queued with modifier bits in meta: alt 1,
		 * shift 2, sym 4, so shift with alt gives 3. Returns true even when a full queue dropped
		 * the record.
		 */
		public boolean queueKeyUp(int key, KeyEvent event)
		{			
		    if (inputBlockTime > 0)
		    	return false;		

			if (key < 0 || key > 128)
				return false;
			
			stateLock.lock();
			
			try
			{
				keyDown[key] = false;
				
				int flags = 0;
						
				if (event.isAltPressed() == true)
					flags |= 1;
				
				if (event.isShiftPressed() == true)
					flags |= 2;

				if (event.isSymPressed() == true)
					flags |= 4;
				
				enqueueEvent(1, key, flags, 0);
			}
			
			finally
			{
				stateLock.unlock();				
			}
			
			return true;			
		}
		
		/**
		 * Clears every queued and live record except text results, so a dialog's answer still
		 * reaches the game. Then it blocks new key and touch input for 1.0 s of frame time.
		 */
		public void cancelPendingEvents()
		{
			stateLock.lock();
			
			try
			{
				for (int i = 0; i < eventCount; i++)
				{
					if (eventQueue[i].type != 7) 
						eventQueue[i].type = 0;
				}				
				
				for (int i = 0; i < liveCount; i++)
				{
					if (liveEvents[i].type != 7) 
						liveEvents[i].type = 0;
				}
				
                inputBlockTime = 1.0f;
			}
			
			finally
			{
				stateLock.unlock();
			}	
		}
		
		/**
		 * The four sprites are updated on every call even while the panel is disabled; they are
		 * drawn only when soundBackground is enabled, in the order background, mute, volume,
		 * progress.
		 */
		private void drawControls(Canvas c)
		{
            if (soundBackground == null)
                return;

            updateControls(GameController.elapsedTime);
               
            if (!soundBackground.isEnabled())
            	return;
            
            soundBackground.draw(c); 
            muteIcon.draw(c); 
            volumeIcon.draw(c); 
            progressBar.draw(c);          
		}
		
		/**
		 * The buffer is the logical size times textureScale in RGB_565, and srcRect covers all of
		 * it; dstRect is w by h, so drawBitmap stretches one onto the other, with filtering for
		 * smoother scaling. This must run before any frame takes the buffer path, since that path
		 * draws into bufferCanvas.
		 */
		public void createBuffer(int w, int h)
		{
    		srcRect = new Rect(0, 0, GameView.screenWidth * GameController.textureScale, GameView.screenHeight * GameController.textureScale);
    		dstRect.set(0, 0, w, h);
				
	 		buffer = Bitmap.createBitmap(GameView.screenWidth * GameController.textureScale, GameView.screenHeight * GameController.textureScale, Bitmap.Config.RGB_565);
	 		bufferCanvas = new Canvas(buffer);
	 				
	 		bufferPaint = new Paint();
	 		bufferPaint.setFilterBitmap(true);
		}
		
		/**
		 * Maps the event into logical coordinates by removing the view offset and dividing by the
		 * scale: x 400 with offset 40 and scale 2.25 becomes 160. Other actions keep type 0, so
		 * they are queued but dropped at compaction. getX and getY give the first pointer's
		 * position.
		 */
		public boolean queueTouch(MotionEvent event)
		{
			if (inputBlockTime > 0)
				return false;
			
			stateLock.lock();
			
			try
			{	
				int type = 0;
				
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN: type = 4; break;
					case MotionEvent.ACTION_UP: type = 3; break;
					case MotionEvent.ACTION_MOVE: type = 5; break;
					case MotionEvent.ACTION_CANCEL: type = 6; break;
				}
			
				int x = (int) ((event.getX() - GameController.viewOffsetX) / GameController.viewScaleX);
				int y = (int) ((event.getY() - GameController.viewOffsetY) / GameController.viewScaleY);
				
				enqueueEvent(type, x, y, 0);
			}
			
			finally
			{
				stateLock.unlock();
			}
			
			return true;
		}
		
		/**
		 * Mirror of queueKeyUp for presses: marks the key down and queues type 2 with the same
		 * modifier bits in meta.
		 */
		public boolean queueKeyDown(int key, KeyEvent event)
		{			
			if (inputBlockTime > 0)
				return false;
			
			if (key < 0 || key > 128)
				return false;
			
			stateLock.lock();
			
			try
			{
				keyDown[key] = true;
			
				int flags = 0;
				
				if (event.isAltPressed() == true)
					flags |= 1;
				
				if (event.isShiftPressed() == true)
	                flags |= 2;

	            if (event.isSymPressed() == true)
	            	flags |= 4;
	            
	            enqueueEvent(2, key, flags, 0);
			}
			
			finally
			{
				stateLock.unlock();
			}	
			
			return true;
		}
		
		/**
		 * Dialog buttons use this to hand a result code to the game as a type 7 record. Non-null
		 * text replaces pendingText and sets flags to 1. It ignores inputBlockTime, and type 7
		 * records survive cancelPendingEvents.
		 */
		public void queueText(int code, String text)
		{
			stateLock.lock();
			
			try
			{
				if (text != null)
				{        		
		            pendingText = text;
		            enqueueEvent(7, code, 0, 1); 
				}	            
					            
				else
					enqueueEvent(7, code, 0, 0);
			}
			
			finally
			{
				stateLock.unlock();
			}	
		}
		
		private void updateControls(float dt)
		{
            if (soundBackground == null)
                return;
                       
            soundBackground.update(dt);
            muteIcon.update(dt);
            volumeIcon.update(dt);
            progressBar.update(dt);
		}
				
		/**
		 * Draws the scenes, then, once loaded, the stats strip across the top 12 logical rows, and
		 * finally the sound controls. A null canvas or scene manager returns early, so the
		 * controls are skipped too.
		 */
		private void drawStats(Canvas c)
		{
			if (c == null)
				return;
			
			if (GameController.scenes == null)
				return;	
			
			GameController.scenes.draw(c);
			
        	frameCount++;
        	
        	if (GameController.isLoaded)
        	{
        		// Rebuilds statsText at most once a second from four pieces: frame rate, a level
        		// and score status block, and free and total memory. Each piece is copied from
        		// numBuffer at fixed offsets, so no String is built per frame.
        		if (GameController.lastTimeMs - lastStatsTime >= 1000)
            	{                                			
        			// This is fps × 100 as an integer: 60 frames over 1000 ms gives 60 / 1000 ×
        			// 100000 = 6000, shown as 60.00. It is 0 when the last elapsed time was 0.
        			int fps = (GameController.elapsedTime > 0) ? (int) ((float) frameCount / (GameController.lastTimeMs - lastStatsTime) * 100000) : 0;
	                int fpsLen = AesCipher.toChars(fps, numBuffer, 0);                                                
	            	int fpsBufLen = 5;
                
	            	// With three or more digits, all but the last two go in from index 5, followed
	            	// by a dot and the last two: 6000 gives "60.00" starting at index 5, with
	            	// fpsBufLen 10. With fewer digits a single '0' is written. Indices below 5 are
	            	// not written here.
	            	if (fpsLen >= 3)
                {                                                                                        
                    for (int i = 5; i < fpsLen - 2 + 5; i++)
                    	fpsBuffer[i] = numBuffer[i - 5];
                    
                    fpsBuffer[fpsLen - 2 + 5] = '.';                    
                    fpsBuffer[fpsLen - 2 + 5 + 1] = numBuffer[fpsLen - 2];                            
                    fpsBuffer[fpsLen - 2 + 5 + 2] = numBuffer[fpsLen - 1];   
                    fpsBufLen = 5 + (fpsLen - 2) + 3;
                }
                
                else
                {
                	fpsBuffer[5] = '0';
                	fpsBufLen = 5 + 1;
	            }
                
	            // Status block: the level digits from index 2, '/', the first character produced
	            // for 0, '|', 'R' when userExit is set or 'H' otherwise, '|', then the summed
	            // score. Example: level 7 and score 350 fill indices 2 to 10, giving statusLen 11.
	            int levels = AesCipher.toChars(GameController.dataHolder.getProfile().level, numBuffer, 0);                                              
                
	            int totalScore = 0;
	            
	            AesCipher.toChars(0, levelBuffer, 0);  
	            
	            for (int i = 2; i < levels + 2; i++)
	            	statusBuffer[i] = numBuffer[i - 2];
	            
	            statusBuffer[levels + 2] = '/';           
	            statusBuffer[levels + 2 + 1] = levelBuffer[0];
	            statusBuffer[levels + 2 + 2] = '|';
	            
	            if (GameController.dataHolder.getSaveData().userExit == true)
	            	statusBuffer[levels + 2 + 3] = 'R';
	            
	            else
	            	statusBuffer[levels + 2 + 3] = 'H';
	            
	            statusBuffer[levels + 2 + 3 + 1] = '|';
	           	                                                
	            // Sums the first 40 score entries of the profile.
	            for (int i = 0; i < 40; i++)           
	    		{
	            	totalScore += GameController.dataHolder.getProfile().score[i];
	    		}	 
	            
	            int scoreLen = AesCipher.toChars(totalScore, numBuffer, 0);                            
	            
	            for (int i = 0; i < scoreLen; i++)   	   
	            	statusBuffer[levels + 2 + 3 + 1 + i + 1] = numBuffer[i];
	              
	            int statusLen = levels + 2 + 3 + 1 + scoreLen + 1;
	                                
	            // The memory counts are cast to int, and their digits go in from index 6 of each
	            // buffer.
	            int freemem = AesCipher.toChars((int) Runtime.getRuntime().freeMemory(), numBuffer, 0);                                
	            int freememBufLen = freemem + 6;
	            
	            for (int i = 6; i < freemem + 6; i++)
	            	freeMemBuffer[i] = numBuffer[i - 6];
	            
	            int totalmem = AesCipher.toChars((int) Runtime.getRuntime().totalMemory(), numBuffer, 0);                                
	            int totalmemBufLen = totalmem + 6;
	            
	            for (int i = 6; i < totalmem + 6; i++)
	            	totalMemBuffer[i] = numBuffer[i - 6];
	            
	            // Joins the four pieces, in order, into the 200-character statsText; statsLength
	            // is their total length.
	            for (int i = 0; i < fpsBufLen; i++)
	    		{
	    			statsText[i] = fpsBuffer[i];	    		
	    		}
	            
	            for (int i = 0; i < statusLen; i++)
	    		{
	    			statsText[i + fpsBufLen] = statusBuffer[i];
	    		}
	    		
	            for (int i = 0; i < freememBufLen; i++)
	    		{   			
	    			statsText[i + fpsBufLen + statusLen] = freeMemBuffer[i];
	    		}
	            
	            for (int i = 0; i < totalmemBufLen; i++)
	    		{   			
	    			statsText[i + fpsBufLen + statusLen + freememBufLen] = totalMemBuffer[i];
	    		}
	            
	            statsLength = fpsBufLen + statusLen + freememBufLen + totalmemBufLen;	      	            	            
	  			   	    		
	    		lastStatsTime = GameController.lastTimeMs;
	    		
	    		frameCount = 0;
        	}         	
        	
      		elapsedTime += GameController.elapsedTime;
      		
      		// The strip and text are drawn on every loaded frame from the last statsText built,
      		// centered at x 160 with baseline y 10, both in logical units times textureScale.
      		paint.setColor(Color.argb(128, 0, 0, 0));        
      		paint.setStyle(Paint.Style.FILL);
      		c.drawRect(0, 0, GameView.screenWidth * GameController.textureScale, 12 * GameController.textureScale, paint);
        	paint.setColor(Color.GREEN);        	        	        	
        	paint.setTextAlign(Paint.Align.CENTER);        	        	       
        	c.drawText(statsText, 0, statsLength, 160 * GameController.textureScale, 10 * GameController.textureScale, paint);        	
			}
			
			// Controls are drawn whether or not the game is loaded.
			drawControls(c);		
		}
	}
	
	/**
	 * Lets the loop start drawing; until this is called, run waits in 100 ms steps even while the
	 * surface is visible.
	 */
	public void enableRendering()
	{
		renderThread.rendering = true;
	}
	
	public GameView(Context context) 
	{
		super(context);
		
		// Focus in touch mode is needed for key events to reach onKeyDown and onKeyUp.
		this.setFocusable(true);   
		this.setFocusableInTouchMode(true);
		
		holder = getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);	
		holder.addCallback(this); 
		
		// Set before the thread exists so its loop runs once surfaceCreated starts it; rendering
		// stays false until enableRendering.
		GameController.isGameRunning = true;
		
		renderThread = new RenderThread(holder, GameController.activity);		
		renderThread.rendering = false;
	}
	
	public RenderThread getRenderThread()
	{
		return renderThread;
	}
	
	/**
	 * Ends the loop by clearing isGameRunning and then waits for the thread to finish. An
	 * interrupt retries the join; any other exception is logged and the wait is abandoned.
	 */
	public void stopRendering()
	{
		if (renderThread == null)
			return;
		
		GameController.isGameRunning = false;
		boolean retry = true;
		
	      while(retry) 
	      {
	         try 
	         {
	            renderThread.join();
	            retry = false;
	         } 
	         
	         catch (InterruptedException e) 
	         {	           
	         }
	         
	         catch (Exception e) 
	         {	        	 
	        	GameController.logError(e);
	        	break;
	         }
	      }
		
		renderThread = null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Every key-down first sleeps 10 ms on the UI thread, which delays each repeat delivery.
		try 
		{
			Thread.sleep(10);
		} 
		
		catch (InterruptedException e) 
		{
			GameController.logError(e);
		}
		
		// Only the very first key-down of this view can set isFrozen, and only when it is the
		// D-pad center; onKeyUp clears isFrozen whenever the D-pad center is released.
		if (firstKeyPending)
		{
			firstKeyPending = false;
			
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
				GameController.isFrozen = true;
		}        
        	
        // Returning false leaves call and volume keys to the system. Menu and Back are consumed
        // here and acted on in onKeyUp. Nothing is queued while the render thread is paused.
        if (keyCode == KeyEvent.KEYCODE_CALL) 
        	return false;
        
    	if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK)
    		return true;
    							
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        	return false;
        
        if (renderThread == null)
            return false;

        if (renderThread != null)
        {
            if (renderThread.isPaused())
            	return false;
        }
        
        return renderThread.queueKeyDown(keyCode, event); 
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		try 
        {
            Thread.sleep(10);
        } 
        
        catch (InterruptedException e) 
        {
        	GameController.logError(e);
        }                
	    
	    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
	    	GameController.isFrozen = false;

        // Menu opens the activity's options menu on release.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
        	GameController.activity.openOptionsMenu();
        	return true;
        }
       
        if (keyCode == KeyEvent.KEYCODE_CALL) 
        	return false;
        
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) 
        	return false;
                
		if (renderThread == null)
            return false;
       
        // Every key except Back is queued as a release; Back runs the navigation logic below.
        if (keyCode != KeyEvent.KEYCODE_BACK)
        	return renderThread.queueKeyUp(keyCode, event); 
              
        // If a dialog is pending or input is locked, Back only clears pauseRequested. If just the
        // render thread is paused, Back resumes the game and restarts sound.
        if ((GameController.pauseRequested || GameController.inputLocked) || (renderThread != null && renderThread.isPaused()))
        {
        	if (!GameController.pauseRequested && !GameController.inputLocked)
            {
                GameController.resumeGame();

                if (GameController.soundManager != null) 
                    GameController.soundManager.play();
            }
            
            else
            	GameController.pauseRequested = false;
        }
            
        else
        {            
        	// Normal Back: hides the trial prompt when it shows on the map; otherwise it moves one
        	// step toward the menu and asks for confirmation before leaving a scene.
        	if (!GameController.pauseRequested && !GameController.inputLocked)
            {           	
        		if (renderThread != null && !renderThread.isPaused())
            	{		
        			if (GameController.activity == null)
        				return true;
        				
        			if (GameController.trialPrompt.isVisible() && GameController.scenes.getCurrentSceneName().equals("map")) 
        				GameController.trialPrompt.hide();
        			
        			else
        			{
        				String prevScene = GameController.scenes.getCurrentSceneName();
                        String nextScene = "menu";

                        // On the menu, Back returns to the main state from any other menu state;
                        // in state 1 it asks whether to quit.
                        boolean sceneToMenu = prevScene.equals("menu");

                        if (sceneToMenu)
                        {
                        	if (GameController.scenes.getScene("menu") != null)
                        	{
                        		MainMenu menu = (MainMenu) GameController.scenes.getScene("menu");
                        		
                        		if (menu.getState() != 1)
                        			menu.returnToMenu();
                        		
                        		else
                            	{                           		                        		                        		                        	                        	
	                        		if (GameController.engine != null && GameController.engine.getRenderThread() != null)
	                                	GameController.engine.getRenderThread().pause();                
	                                
	                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GameController.activity);
	            	                alertBuilder.setIcon(R.drawable.icon);
	            	                alertBuilder.setTitle("Pelrovio");
	                                alertBuilder.setMessage("Quit application?");
	            	                alertBuilder.setCancelable(true);
	            	                
	            	                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() 
	        	                    {	
	        	                        @Override
	        	                        public void onCancel(DialogInterface arg0) 
	        	                        {	        	                        	
	        	                        	if (GameController.engine != null && GameController.engine.getRenderThread() != null)
	        	                        		GameController.engine.getRenderThread().resumeRendering();
	        	                            
	        	                            GameController.pauseRequested = false;
	        	                        }
	        	                    });

	        	                    // Yes sets userExit, pauses, saves and exits. Rendering was
	        	                    // paused before the dialog, and No or cancel resume it.
	        	                    alertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
	        	                    {
	        	                        @Override
	        	                        public void onClick(DialogInterface dialog, int which) 
	        	                        {	        	                        							
	        	                        	GameController.dataHolder.getSaveData().userExit = true;
	        	                    		GameController.pauseGame();
	        	            				GameController.dataHolder.autoSave();
	        	            				GameController.pauseRequested = false;
	        	            				GameController.exitGame();
	        	                        }
	        	                    });

	        	                    alertBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() 
	        	                    {
	        	                        @Override
	        	                        public void onClick(DialogInterface dialog, int which) 
	        	                        {	        	                        	
	        	                        	if (GameController.engine != null && GameController.engine.getRenderThread() != null)
	        	                            	GameController.engine.getRenderThread().resumeRendering();
	        	                            
	        	                            GameController.pauseRequested = false;
	        	                        }
	        	                    });
	                        		
	        	                    GameController.pauseRequested = true;
	        	                    alertBuilder.show();            				            				            			            				
                            	}        					        					
                        	}        					
                        }

                        else
                        {
                            // Outside the menu the target is the map, and on the map it is the
                            // menu. On the map, Back first returns the level scene to its base
                            // mode, 0 in game mode 0 and 4 otherwise; only when it is already
                            // there does this count as the scene start and offer to leave.
                            boolean atSceneStart = false;

                            if (!GameController.scenes.getCurrentSceneName().equals("map"))
                                nextScene = "map";
                            
                            if (GameController.scenes.getCurrentSceneName().equals("map"))
                            {
                            	MapLevel levelScene = (MapLevel) GameController.scenes.getScene("map");
                            	
                            	if (GameController.dataHolder.getSaveData().gameMode == 0)
								{
									if (levelScene.getCurrentMode() == 0)
										atSceneStart = true;
									
									else
										levelScene.setMode(0);
								}
								
								else
								{
									if (levelScene.getCurrentMode() == 4)
										atSceneStart = true;
									
									else
										levelScene.setMode(4);
								}                                    				
                            }
                            
                            else
                            	atSceneStart = true;

                            if (atSceneStart) 
                            {
                            	if (GameController.scenes.getScene(nextScene) != null)
                            	{
	                                // No dialog is shown while loading or when the current scene
	                                // has an empty name.
	                                if (!GameController.scenes.getCurrentSceneName().equals("loading"))
	                                {
	                                	if (GameController.scenes.getCurrentSceneName().length() != 0)
	                                	{                   	
		                                	if (GameController.engine != null && GameController.engine.getRenderThread() != null)
		        	                            GameController.engine.getRenderThread().pause();                
		        	                                
		        	                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GameController.activity);
		        	                        alertBuilder.setIcon(R.drawable.icon);
		        	                        alertBuilder.setTitle("Pelrovio");
		        	                        alertBuilder.setCancelable(true);
		        	                        alertBuilder.setMessage(" ");
		
		        	                        final String nextSceneName = nextScene;
		                                			                             
		                                	// Return marks userExit, saves, resets sound and
		                                	// switches scenes; for the menu it first sets the main
		                                	// state so the menu opens at its root.
		                                	alertBuilder.setPositiveButton("Return to " + nextScene, new DialogInterface.OnClickListener() 
		                                	{
		                                		@Override
												public void onClick(DialogInterface dialog, int which)
												{
		                                			if (GameController.engine != null && GameController.engine.getRenderThread() != null)
			        	                            	GameController.engine.getRenderThread().resumeRendering();												
												
													GameController.pauseRequested = false;
													GameController.dataHolder.getSaveData().userExit = true;
													GameController.dataHolder.autoSave();
													GameController.soundManager.reset();
											
													if (GameController.scenes.getScene(nextSceneName) != null)
													{
														if (nextSceneName.equals("menu"))
															((MainMenu) GameController.scenes.getScene("menu")).setStateMain();
													
														GameController.gameSession.showScreen(nextSceneName);
													}
												}
			                                });
		                                	
		                                    // Save and exit writes the save with userExit false,
		                                    // unlike Return and the quit dialog, which set it
		                                    // true; drawStats shows this as 'H' instead of 'R'.
		                                    alertBuilder.setNeutralButton("Save and exit", new DialogInterface.OnClickListener() 
		                                    {  	                                					                    								                			                            			                                        
		    		                            @Override
											    public void onClick(DialogInterface dialog, int which)
											    {											       											        									        											        											    
											        GameController.pauseRequested = false;
											        
											        if (GameController.dataHolder != null)
				        							{
											        	GameController.dataHolder.getSaveData().userExit = false;
				        								GameController.pauseGame();
				        								GameController.dataHolder.autoSave();
				        								GameController.exitGame();
				        							}
											    } 
		                                    });
		                                	
		        	                        alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		        	                        {
		        	                            @Override
		        	                            public void onClick(DialogInterface dialog, int which) 
		        	                            {		        	                            		        	                            	
		        	                            	if (GameController.engine != null && GameController.engine.getRenderThread() != null)
			        	                            	GameController.engine.getRenderThread().resumeRendering();												
		        	                            		        	                            	
		        	                                GameController.pauseRequested = false;                                	
		                                        }
		        	                        });
		                                     
		        	                        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() 
		        	                        {	
		        	                            @Override
		        	                            public void onCancel(DialogInterface arg0) 
		        	                            {		   
		        	                            	if (GameController.engine != null && GameController.engine.getRenderThread() != null)
				        	                            GameController.engine.getRenderThread().resumeRendering();												
			        	                            		        	                            	
		        	                            	GameController.pauseRequested = false;                        
		        	                        	}
		        	                        });	        	                        
	                                
		        	                        // As in messageHandler, pauseRequested stays true
		        	                        // while the dialog is up, so touches are dropped.
		        	                        GameController.pauseRequested = true;
		        	                        alertBuilder.show();	        	                        	
	                                	}
	                                }
                            	}
                            }                                
                        }                        
                    }
        			
        			return true;
            	}                    
            }
            
            GameController.pauseRequested = false;
            return true;
        }

        return true; 
	}
	
	
	/**
	 * Sleeps touchDelayMs on the UI thread before each event, then drops touches during a reload,
	 * an input lock, a pending dialog or a paused thread. Returning false for ACTION_DOWN means
	 * the view gets no further events of that gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{        
		try 
		{
			Thread.sleep(GameController.touchDelayMs);
		} 
		
		catch (InterruptedException e) 
		{
			GameController.logError(e);
		}		
    	
        if (renderThread == null)
        	return false;        
        
        if (GameController.needsReload || GameController.inputLocked || GameController.pauseRequested)
        	return false;        
        
        if (renderThread != null && renderThread.isPaused())
			return false;
        
		return handleTouch(event);
	}
	
	/**
	 * With one pointer, only down, up and move are queued, and queueTouch's result is returned, so
	 * a touch refused during inputBlockTime also reports false. Other single-pointer actions and
	 * the two-pointer path return false.
	 */
	private boolean handleTouch(MotionEvent event)
	{
		int touchCount = event.getPointerCount();
		int activeIndex = event.getActionIndex();
		int activePointerId = event.getPointerId(activeIndex);
		int px = (int) event.getX(activeIndex);
		int py = (int) event.getY(activeIndex);     		 
		 
		if (touchCount == 1)
		{
			int action = event.getActionMasked();            					
			boolean enqueueEvent = false;
	   	    
			switch (action)
			{			
				case MotionEvent.ACTION_DOWN:
	            	enqueueEvent = true;
	                break;
	            
	            case MotionEvent.ACTION_UP:
	            	enqueueEvent = true;
	            	break;
	            
	            case MotionEvent.ACTION_MOVE:
	            	enqueueEvent = true;
	            	break;
	        }
	        
	        if (enqueueEvent)
	        	return renderThread.queueTouch(event);
		}		

		else if (touchCount == 2 && multiTouch)
		{
			int action = event.getActionMasked();
					            		
			int pointer1Id = event.getPointerId(0);
			int pointer1x = (int) event.getX(0);
			int pointer1y = (int) event.getY(0);           	

			int pointer2Id = event.getPointerId(1);
			int pointer2x = (int) event.getX(1);
            int pointer2y = (int) event.getY(1);  

            if (action == MotionEvent.ACTION_POINTER_UP)
            {		            	
            	if (GameController.frameCost == pointer1Id)
            	{            		        		        					
				
            	}            	
            }
		}

		return false;
	}	

	/**
	 * Losing window focus, as when another window takes it, stops drawing; regaining it restarts
	 * drawing.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
	    super.onWindowFocusChanged(hasFocus);
	    
	    if (renderThread != null)
	    {
	    	if (hasFocus == false)
	    		renderThread.visible = false;
	    	
	    	else
	    		renderThread.visible = true;        
	    }
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) 
	{		
	}

	/**
	 * Starts the thread on the first surface creation only and marks it visible; if start fails,
	 * the error is logged and started stays false.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder arg0) 
	{		
		if (renderThread != null)
		{
			if (!started)
			{				
				renderThread.visible = true;
				
				try
				{										
					renderThread.start();						
					started = true;
				}
				
				catch (Exception e)
				{
					GameController.logError(e);
				}
			}
		}
	}

	/**
	 * Stops drawing without ending the thread. The loop keeps polling, and visible comes back
	 * through onWindowFocusChanged, because surfaceCreated sets it only before the first start.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) 
	{		
		if (renderThread != null)
        	renderThread.visible = false;
	}
}
