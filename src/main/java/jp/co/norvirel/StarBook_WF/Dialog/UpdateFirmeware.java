/*
 * Updates a Wi-Fi connected device's firmware from a text image bundled in the app assets, and
 * shows progress in a full-screen portrait dialog. onCreate reads the asset once to compare its
 * version with the device version kept in AppSettings. The update button, after a confirmation
 * when the update would be a downgrade, parses the image again and starts a connection through the
 * shared WiFiCom. A Timer started in onResume fires every 5 ms and posts scheduleStateTick to the
 * UI thread, which either runs the reconnect phases or advances runStateMachine by one step. That
 * state machine asks for the device version, sends 128-byte hex records and waits for the device
 * to echo each record's address, then sends an end record and resets WiFiCom, reporting to logView
 * and the progress bars.
 */
package jp.co.norvirel.StarBook_WF.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.norvirel.StarBook_WF.R;
import jp.co.norvirel.StarBook_WF.WiFiCom;

import unnamed.AppSettings;
import unnamed.FirmwareImage;

public class UpdateFirmeware extends Activity
{
	public boolean nightView;
	public Bitmap titleBitmap;
	public ImageView headerImage;
	public TextView closeLabel, logView;
	public Button  updateButton;
	public int accentColor;

    public Boolean orientationChanged;
    public int dispWidth = 480;
    public int dispHeight = 320;

	public ProgressBar blockProgressBar, retryProgressBar;
	
    //抜き出すファイル名
    public final String firmwareFileName = "wifimodule_firme.mot";
    /**
     * Reply timeout in timer ticks; at the 5 ms timer period, 120 ticks is about 0.6 s, provided
     * the UI thread keeps up with the posted ticks.
     */
    public final int defaultWaitTicks = 120;

    public String statusText = "";
    
	public AppSettings settings = AppSettings.getInstance();
	
	public  String polarieVersion;

	public ProgressBar busyProgressBar;
    public PointF buttonPosition;
    public boolean portrait;
    public float density;
	
    /**
     * Instance field initializers such as settings and dispWidth run before this body, whatever
     * their place in the class; phase and countdown keep their default 0, so runStateMachine idles
     * in state 0 until startConnect.
     */
    public UpdateFirmeware()
    {
        super();

        busy = false;
        connectState = -1;
        wifiCom = WiFiCom.getInstance();

        firmwareImage = new FirmwareImage();
        state = 0;
        buttonPosition = new PointF(0.0f, 0.0f);
        portrait = false;
        density  = 1.0f;
        orientationChanged = false;
        dispWidth = 480;
        dispHeight = 320;
        accentColor = Color.rgb(200, 100, 0);

        localizedStrings = (new String[][] { { "ファームウェアアップデート","戻る", "POLARIE U Update"}, { "Update Firmeware","Go back", "POLARIE U Update" } });
    }
    public String[][] localizedStrings;
	
	public boolean busy;

	public Timer updateTimer;
	
    public String responseValue;
    /**
     * Address field of the last record sent, as formatted by sendDataBlock or sendBlockPacket; a
     * reply counts as acknowledged only when its value equals this string exactly.
     */
    public String lastAddressHex;
	
    public WiFiCom wifiCom;
    public int      connectState;

	/**
	 * Reconnect phase read by scheduleStateTick: 0 lets the state machine run, 200 waits for a
	 * confirmed connection, 201 counts down to a WiFiCom restart, and 1 and 2 hold it across the
	 * Wi-Fi settings screen until onResume turns 2 into 201.
	 */
	public int   phase;
	/**
	 * Tick counter shared by the phases; in phase 0 a positive value counts down to the start of
	 * state 1 and is then left at -1, so the start fires once per startConnect.
	 */
	public int   countdown;
  	/**
  	 * Statistics for logElapsedTime, reset in state 1: consecutiveTimeouts counts queries since
  	 * the last acknowledged record and maxConsecutiveTimeouts keeps its largest value.
  	 */
  	public int   timeoutCount;
  	public int   maxConsecutiveTimeouts;
  	public int   consecutiveTimeouts;

	public int	   sentBlocks;
	public	Calendar StartTime;
	
	/**
	 * Byte offset of the next 128-byte record within the 1048576-byte image space.
	 */
	public int sendOffset;
	/**
	 * Block address used by state 3, walked down from 0x803F to 0x8000, then set to 511 when the
	 * image stage begins.
	 */
	public int flashAddress;
	public int subBlockIndex;
	public int blockCount;
	
	public FirmwareImage firmwareImage;
	
	/**
	 * Set by the first unmatched echo in state 7; cleared by an acknowledgement or by the resync
	 * on a later unmatched hex echo.
	 */
	public boolean   retryPending;
	public int       retriesLeft;
	/**
	 * Ticks left before the current reply wait expires; each state that sends something reloads
	 * it.
	 */
	public int       waitTicks;
	/**
	 * Step of runStateMachine: 1 and 2 fetch the device version, 3 and 4 send the fixed blocks, 5
	 * to 8 send the image and end record, 20 to 24 report the outcome, 30 resets WiFiCom and 31 is
	 * the resting state.
	 */
	public int state;
	
	/**
	 * Builds a one-pixel-high bar in the current text color, its width truncated to whole pixels,
	 * used as a separator line.
	 */
	public final void setLineImage(ImageView view, float width)
	{
		int color = nightView ? accentColor :  Color.WHITE;
		Bitmap bitmap = Bitmap.createBitmap((int)width, 1, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		view.setImageBitmap(bitmap);
	}
	
	/**
	 * active only turns clicking on; false leaves the view's clickable flag as it was.
	 */
	public final void styleTextView(TextView target, float textSize, String text, boolean active)
	{
		int color = nightView ? accentColor :  Color.WHITE;
		target.setTextSize(textSize);
		target.setTextColor(color);
		target.setText(text);
		target.setBackgroundResource(R.drawable.dialog_stateful);
		if (active)
			target.setClickable(true);
	}

    /**
     * StartTime is set in state 1, so this may run only after that state has run.
     */
    public final void logElapsedTime()
    {
        long   currentTime = Calendar.getInstance().getTimeInMillis();
        long   totalTime = (currentTime - StartTime.getTimeInMillis());
        // Splits the elapsed time into minutes and seconds: 125400 ms gives 125400 / 60000 = 2
        // minutes and (125400 - 120000) / 1000 = 5 seconds.
        Log.d("Moon", "Block: " + sentBlocks + " Timeout: " + timeoutCount + "  MaxRetry: " + maxConsecutiveTimeouts + "  送信時間: " + totalTime / (60 * 1000) + "分" + (totalTime - (totalTime / (60 * 1000) * (60 * 1000))) / 1000 + "秒");
    }

	/**
	 * The image is parsed afresh into firmwareImage before the connection starts, so a failed
	 * parse never reaches the state machine.
	 */
	public final void startUpdate()
	{
		String text;

        positionBusyBar(updateButton);
        text = readAssetText(firmwareFileName);
        // A null text means the asset could not be opened or read.
        if( text == null )
        {
            Toast toast = Toast.makeText(UpdateFirmeware.this, R.string.firme_file_notfounf_error, Toast.LENGTH_SHORT);
            toast.show();
            logView.append(
                    	   "Please download the firmeware file first\n"
                      );
            return;
        }
        // An empty asset does nothing: no toast and no connection.
        if( !text.equals("") )
        {
            // parse returns 0 on success; any other result leaves phase and state unchanged.
            if( firmwareImage.parse(text) == 0 )
            {
                startConnect();											// PolarieU との接続開始
            }
            else
            {
                Toast toast = Toast.makeText(UpdateFirmeware.this, R.string.firme_file_error, Toast.LENGTH_SHORT);
                toast.show();
            }
        }

	}
	
	/**
	 * Called from the Timer thread every 5 ms; the work is posted to the UI thread because it
	 * touches views and the state fields, so every tick runs on that one thread.
	 */
	public final void scheduleStateTick()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
            	// The version query goes out on every tick, whatever the phase.
            	wifiCom.queryVersion();
				if (phase > 0)
				{
					if (phase > 0)
					{
						if (phase == 200)
						{
							if( wifiCom.connectionConfirmed )
							{
								Log.d("Moon", "updateStarChart: 200");
								wifiCom.status = 2;
								phase = 0;
								countdown = 2;
							}
							else
							{
								// True only once countdown has gone below zero: from 100, the
								// first 100 ticks bring it to 0 and the 101st makes it -1, which
								// reports the failure and offers the Wi-Fi settings.
								if (--countdown <= 0 && countdown != 0 )
								{
									Toast toast = Toast.makeText(UpdateFirmeware.this, R.string.wifi_connect_err3, Toast.LENGTH_SHORT);
									toast.show();
									Log.d("Moon", "connectAccessPoint() False");
									// Phase 1 has no branch here; it waits until onPause changes
									// it to 2 when the settings screen covers this activity.
									phase = 1;
									countdown = 500;
									showWifiSettingsDialog(true);
								}
							}
						}
						else if (phase == 201)
						{
							// After the countdown set in onResume, restart the link and wait about
							// 100 more ticks for confirmation.
							if (--countdown <= 0)
							{
								Log.d("Moon", "setConnect2()");
								wifiCom.restart();
								phase = 200;
								countdown = 100;
							}
						}
					}
				}
				else
				{
					// Phase 0 counts down from the 2 set by startConnect or by a confirmed
					// connection; reaching exactly 0 begins the transfer at state 1.
					if (countdown > 0)
					{
						if (--countdown == 0)
						{
			        		state = 1;
			            	retriesLeft = 2;
			            	countdown = -1;
			            	busyProgressBar.setVisibility(View.INVISIBLE);
						}
					}
					runStateMachine();
					// Maps settings.countdown onto the 27-step bar: 500 gives 1, and 240 gives
					// (500 - 240) / 10 + 1 = 27.
					retryProgressBar.setProgress((500 - settings.countdown)/10 +1);
				}
			}
		});
	}

    // ファームウェア送信の状態遷移を 1 ステップ進める
    public final void runStateMachine()
    {
		// One step per tick: each case does bounded work and leaves the next step in state, so a
		// wait means returning and checking again on later ticks.
		switch (state)
		{
        	case 0:
				break;

         	// Starts a run: the retry budget and all statistics are reset, and StartTime is
         	// stamped for the elapsed-time reports.
         	case 1:	// バージョンを取得する
        		wifiCom.updateMode = true;
    			retriesLeft = 5;
           	    state = 2;
           	    waitTicks = 2 * defaultWaitTicks;
           	    wifiCom.send("$SYVER?");					// Verを問い合わせる
    			
           	    consecutiveTimeouts = 0;
    			maxConsecutiveTimeouts = 0;
           	    timeoutCount = 0;
           	    sentBlocks = 0;
           	    
    			StartTime = Calendar.getInstance();
    			break;

        	case 2:
        	{
        		String reply;
        		if ((reply = wifiCom.readMessage()) == null)
        		{
        			// A missing reply is timed out only when transportMode is 2; in any other mode
        			// this state keeps waiting.
        			if (wifiCom.transportMode == 2)
        			{
        				if (--waitTicks <= 0)
        				{
        					// With five tries, the first query is followed by up to four repeats
        					// of 240 ticks each before state 21 reports the error.
        					if (--retriesLeft > 0) {
        						// Asks again here: state 1 would set the retries back to 5.
        						waitTicks = 2 * defaultWaitTicks;
        						wifiCom.send("$SYVER?");
        					} else
        						state = 21;
        				}
        			}
        		}
        		else    // バージョンを取得出来た
        		{
             		String[] parts = reply.split("=");
            		// Only a reply of the exact form $SYVER=<value> is taken; other replies are
            		// dropped and the wait goes on. The block walk of state 3 starts at 0x8000 |
            		// 0x3f = 0x803F.
            		if (parts.length == 2 && parts[0].equals("$SYVER"))
            		{
            			// Polarie U のバージョーンを保存
            			polarieVersion = parts[1];
            			
            			// フラッシュの最後尾アドレスより Check する
            			flashAddress = 0x8000 | 0x3f;
            			state = 3;
            			retriesLeft = 2;
            			
            			Log.d("Moon", "128B Block...");

            			logView.setText("");
                   		logView.append(
                   				getResources().getString(R.string.text_name_polarieu_ver) + polarieVersion + "\n");
                   		logView.append(
                   				getResources().getString(R.string.text_name_apli_ver) + firmwareImage.versionText + "\n");
                   		
                   	    try {
                   	        float	version = Float.valueOf(polarieVersion).floatValue();
                   	    } catch (Exception e)	{
                   	    	;	// フォーマット不正
                   	    }
                   		// Only an image version of -1 or lower takes this branch; no case below
                   		// matches state 25, so the machine stops there.
                   		if( -1.0f >= firmwareImage.version )
                   		{
                   			logView.append(
    		                   		getResources().getString(R.string.text_name_notupdate) + "\n");
            				state = 25;
                   		}
            			
                   		else
                   		{
                   			// The message compares the versions held in AppSettings, not the
                   			// version just read from the device.
                   			if( settings.appFirmwareVersion < settings.firmwareVersion )
                       		{
                       			logView.append(
                       					getResources().getString(R.string.text_name_downgrad) + "\n");
                       		}
                       		else
                       		{
                       			logView.append(
                       					getResources().getString(R.string.text_name_update) + "\n");
                       		}
                   			
    	            		blockCount = 0; // 128Byte ブロック
                       		// Counts, over the 8192 slots of 128 bytes, those where hasData
                       		// reports data, to size the block progress bar; if only the slots from
                       		// 0 to 0x1FFFF report data, that is 0x20000 / 0x80 = 1024.
                       		for( int anAddress = 0; anAddress < 1048576; anAddress+=0x80 )
	            			{
		            			if( firmwareImage.hasData(anAddress) )
	            				{
	                       			blockCount++;
		            			}
	            			}
                   		}
            			// sendOffset restarts at 0 for the image stage; sentBlocks was cleared in
            			// state 1, so the bar starts empty.
            			sendOffset = 0;
            			blockProgressBar.setMax(blockCount);		// Progressbar に数を設定
            			blockProgressBar.setProgress(sentBlocks);
            			
            			Log.d("Moon", "nBlockSize: " + blockCount );
            		}
        		}
        		break;
        	}
			
            // The loop walks flashAddress down past blocks with no data and stops at the first
            // block with some, or once it drops below 0x8000.
            case 3:
            		// フラッシュの最後尾アドレスより Check する
            		while( !firmwareImage.hasBlockData(false, flashAddress) && (--flashAddress >= 0x8000))
            		;
                	if( flashAddress >= 0x8000 )
                	{
                    	Log.d("Moon", "128B:" + String.format("0x%06x", flashAddress));
            			// A negative result means building or sending the record threw an
            			// exception; state 23 reports it.
            			if( sendBlockPacket(false, flashAddress, 0) < 0 )
            			{
            				state = 23;
            				break;
            			}
                    	state = 4;
                    	waitTicks = defaultWaitTicks;
                	}
                    else
                    {
                       	// All fixed blocks are done, so the image stage starts in state 5 with
                       	// these counters reset.
                       	flashAddress = 511;
                       	subBlockIndex = 15;
                       	state = 5;
                    	Log.d("Moon", "2kB Block...");
                    }
        		break;
        		
        	case 4:		// 128 Byte ブロック書き込み
        	{
        		String  reply;
        		if ((reply = wifiCom.readMessage()) == null)
        		{
        			// After 120 silent ticks the block is sent once more; a second timeout on it
        			// ends in state 21.
        			if (--waitTicks <= 0)
        			{
        				if (--retriesLeft > 0)
        					state = 3;
        				else
        					state = 21;
        			}
        		}
        		else
        		{
            		String[] parts = reply.split("=");
            		if (parts.length == 2 && parts[0].equals("$SYUPD"))
            		{
            			// The echoed address must equal the four-digit address just sent.
            			if(lastAddressHex.equals(parts[1]))
            			{
            				retriesLeft = 2;
            				
            				// Step to the next lower block; state 3 then skips any that hold no
            				// data.
            				if( --flashAddress >= 0x08000 )
            				{
            					state = 3;
            					break;
            				}
            				
                           	flashAddress = 511;
                           	subBlockIndex = 15;
                           	state = 5;
                        	Log.d("Moon", "2kB Block...");
                        	break;
            			}
            			else
                            responseValue = parts[1];
            		
            		}

            		// Any other reply, including a $SYUPD with a different address, uses up a try:
            		// one resend, then state 22.
            		if (--retriesLeft > 0)
            			state = 3;
            		else
            			state = 22;
        		}
        		break;
        	}
        	case 5:
        		// A record is built only when WiFiCom reports its transport ready; until then the
        		// step returns and checks again on the next tick.
        		if( wifiCom.isTransportReady() )
        		{
                	// Skip empty 128-byte slots; the loop stops on a slot with data or when the
                	// offset reaches 1048576.
                	while( !firmwareImage.hasData(sendOffset) && ((sendOffset += 128) < 1048576 ) )
                	;

                    // If no slot with data is left, the stage ends in state 20 directly, and the
                    // end record of state 7 is not sent.
                    if( sendOffset < 1048576 )
                    {
            			if( sendDataBlock(sendOffset) < 0 )
            			{
            				state = 23;
            				break;
            			}
           				state = 7;
                    	waitTicks = defaultWaitTicks;
                    	retriesLeft = 10;
                    }
                    else
                    	state = 20;
        		}
        		break;
        		
        	case 6:
    			// State 6 waits here while WiFiCom.udpSocket is still set, and only then asks the
    			// device for its last address with $SYUPD?.
    			if( (wifiCom.udpSocket != null) )
    				break;
    			
             	// Each query counts as a timeout in the statistics and gets a fresh budget of 100
             	// tries.
             	waitTicks = defaultWaitTicks;
                	wifiCom.send("$SYUPD?");
                	++timeoutCount;
                	++consecutiveTimeouts;
                	retriesLeft = 100;
                	state = 7;
                	if (maxConsecutiveTimeouts < consecutiveTimeouts)
                    	maxConsecutiveTimeouts = consecutiveTimeouts;
                	break;

            case 7:
            {
            	String  reply;
            		if ((reply = wifiCom.readMessage()) == null)
            		{
            			boolean timeout = false;
                		// Only with the library transport does this state time out on its own tick
                		// count; at 0 it closes the socket of the current mode, UDP for
                		// transportMode 0 or 1 and TCP otherwise.
                		if (wifiCom.useLibraryTransport)
                		{
	                    	if (--waitTicks <= 0)
	                    	{
                            	if (wifiCom.transportMode <= 1)
    							{
                            		// UDPの場合
                					if( (wifiCom.udpSocket != null) && wifiCom.closeSocket(true) )
                  					  Log.d("Moon", "Socket Close! UDP");
    							}
                            	else
                            	{
    								if( (wifiCom.tcpSocket != null) && wifiCom.closeSocket(false) )
                  					  Log.d("Moon", "Socket Close! TCP");
                            	}
	                    		timeout = true;
	                    	}
                		}
            				
                    	// Keep waiting unless WiFiCom flagged a timeout itself or the tick count
                    	// above ran out.
                    	if( !wifiCom.timedOut  && !timeout)
                    		break;                       //応答待ち
				
                    	// On a timeout, UDP modes ask the device for its position through state 6,
                    	// while other modes resend the record at the unchanged sendOffset through
                    	// state 5.
                    	if (--retriesLeft > 0)
                    	{
                            if (wifiCom.transportMode <= 1)
                            	state = 6;
                            else
                            	state = 5;
                    	}
                    	else
        					state = 21;
                    	    
            			break;
            	}
            	else
            	{
            		String[] parts = reply.split("=");
            		if (parts.length == 2 && parts[0].equals("$SYUPD"))
            		{
                		if (parts.length == 2)
            				
                		{
    	                    // Acknowledged: move sendOffset past this slot and renew the retry
    	                    // budget.
    	                    if(lastAddressHex.equals(parts[1]))
    	                    {
    		            			
    		            			retriesLeft = 100;
    		            			++sentBlocks;
    		                    	retryPending = false;
    		                    	sendOffset += 128;
    		                    	// When the offset reaches 1048576 the image is complete and
    		                    	// the end sequence below follows.
    		                    	if( sendOffset < 1048576 )
    								{
    			                    	state = 5;
    			            			consecutiveTimeouts = 0;
    			                    	blockProgressBar.setProgress(sentBlocks);
    			                    	break;
    		                    	}       
    		                    	Log.d("Moon", "End of Send Firmeware! ");
    		                    	state = 8;
    		                    	waitTicks = 700;

    		                    	wifiCom.bLong = true;
    		                    	// The end record carries address 00000000; state 8 then waits
    		                    	// up to 3000 ticks, about 15 s at the timer period, for its
    		                    	// echo.
    		                    	wifiCom.send("$SYUPD=00000000");
    		                    	wifiCom.updateMode = true;
    	            				waitTicks = 3000;
    		                    	blockProgressBar.setProgress(sentBlocks);
    		                    	// The image version text becomes WiFiCom.label and is then
    		                    	// stored by saveVersionPreference.
    		                    	wifiCom.label = firmwareImage.versionText;						// ラベルを設定する
    		                        // バージョンを保存しておく
    		                        saveVersionPreference();
    		                        logElapsedTime();
    		                        break;
    	                    }
    	                    else if ( parts[1].equals("-5,3") || parts[1].equals("-7,3") )
    	                    {
	                    		// These two error codes count the record as skipped: the offset
	                    		// and sentBlocks move on, and the shared retry step below follows.
	                    		++timeoutCount;
	                    		sendOffset += 128;
	                    		++sentBlocks;
    	                    }
    	                   	else
    	                   	{
    							// The first mismatch only arms retryPending and keeps waiting in
    							// state 7. A later matching echo clears it.
    							// Only a hex address is taken; an error code keeps waiting.
    							if (retryPending && parts[1].matches("[0-9A-Fa-f]+"))
    							{
    								retryPending = false;
    					        	// Resume right after the address the device reports, keeping
    					        	// its low 20 bits: FFE01280 gives 0x01280 + 128 = 0x01300.
    					        	sendOffset = (int)(128 + (Long.parseLong("0"+parts[1], 16) & 0x0fffff));
    					            state = 5;
    					            waitTicks = defaultWaitTicks;
    					            retriesLeft = 100;
    					            break;
    							}        			
    							else
    							{
    								retryPending = true;
    								break;
    							}
    						}
                	    }
                		else
                			responseValue = parts[1];
                	}
                		// Replies that are not a $SYUPD pair, and the two skip codes, spend a try:
                		// UDP modes query through state 6, other modes count a timeout and resend
                		// through state 5, and with no tries left state 22 reports the error.
                		if (--retriesLeft > 0)
                		{
                			if (wifiCom.transportMode <= 1)
	                    		state = 6;
	                    	else
	                    	{
	                    		++timeoutCount;
	                    		state = 5;
	                    	}
                		}
                	    else
    					state = 22;
            		break;
            		}
            }
        	// Waits for the end record's echo; a silent wait of waitTicks ticks ends in state 21.
        	case 8:
            	String  reply;
            	if ((reply = wifiCom.readMessage()) == null)
            	{
                	if (--waitTicks <= 0)
                		state = 21;
            	}
            	else
            	{
            		String[] parts = reply.split("=");
            		if (parts.length == 2 && parts[0].equals("$SYUPD"))
            		{
                		// Only an echo of 00000000 means the update finished; any other $SYUPD
                		// value goes to state 24, and other replies leave the wait running.
                		if (parts[1].equals("00000000"))
                		{
        					state = 20;
        			        long   currentTime = Calendar.getInstance().getTimeInMillis();
        			        long   totalTime = (currentTime - StartTime.getTimeInMillis());
        			        logView.append("\n送信時間: " + totalTime / (60 * 1000) + "分" + (totalTime - (totalTime / (60 * 1000) * (60 * 1000))) / 1000 + "秒");
                		}
        				else
							state = 24;
            		}
            		
            	}
        		break;
        		
        	// Success: the connection flag is cleared and logView is replaced by the end message.
        	case 20:
	    		wifiCom.connectionConfirmed = false;
	            logView.setText("");
            	logView.append(
    		                   		getResources().getString(R.string.text_name_endupdate) + "\n");
    			state = 30;
	    		break;
	    		
        	// States 21 to 24 all append the same error text; the number only records which step
        	// failed: a timeout, a rejected reply, a send failure or a wrong end echo.
        	case 21:
            	logView.append(
                   		getResources().getString(R.string.text_name_errupdate) + "\n");
    			state = 30;
	    		break;
	    		
        	case 22:
        		
            	logView.append(
                   		getResources().getString(R.string.text_name_errupdate) + "\n");
    			state = 30;
	    		break;
	    		
        	case 23:
        		
            	logView.append(
                   		getResources().getString(R.string.text_name_errupdate) + "\n");
    			state = 30;
	    		break;
	    		
        	case 24:
        		
            	logView.append(
                   		getResources().getString(R.string.text_name_errupdate) + "\n");
    			state = 30;
	    		break;

    		// Every outcome passes through here to take WiFiCom out of update mode before the
    		// statistics are logged; StartTime is set because every path to this state starts in
    		// state 1.
    		case 30:
    	    	wifiCom.bLong = false;
    	    	wifiCom.updateMode = false;
    	    	wifiCom.nRetrySt = 0;
    	    	wifiCom.transportMode = 0;
	            logElapsedTime();
    	    	state = 31;
	    		break;
	    		
			// Resting state: nothing runs until a new startConnect leads to state 1.
			case 31:
				break;
		}
	}

	/**
	 * Stores WiFiCom.label under a fixed key; commit writes before it returns.
	 */
	public final void saveVersionPreference()
	{
		SharedPreferences prefs = getSharedPreferences("PolarieU", 0);
		SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PolarieVersion", wifiCom.label);
        editor.commit();

	}
    
    /**
     * Parses the asset into firmwareImage as a side effect and returns its version, or 0 when the
     * asset is missing, empty or fails to parse.
     */
    public float readFirmwareVersion(AssetManager  assetManager)
    {
		float	fVersion = 0.0f;


    	String text = readAssetTextFrom(firmwareFileName, assetManager);
	    if( text != null )
	    {
		    if( !text.equals("") )
		    {
		    	if( firmwareImage.parse(text) == 0 )
		    	{
		    		fVersion = (float)(firmwareImage.version);
		    	}
		    }
	    }

	    
		return fVersion;
		
	}
    
	/**
	 * Opaque black bitmap used to fill the area behind the dialog.
	 */
	public final Bitmap createBlackBitmap(int width, int height)
	{

		Bitmap	bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.argb(255, 0, 0, 0));
		return bitmap;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so the title is removed first.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);//ActionBar非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Configuration configuration = getResources().getConfiguration();
		// portrait reflects the orientation before the request below locks the activity to
		// portrait; fPercent depends on it.
		portrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Intent intent = getIntent();
		// Display options come from the launching Intent; the defaults of 480 by 320 apply when
		// the extras are absent.
		nightView = intent.getBooleanExtra("NightViewColor", false);
        dispWidth = intent.getIntExtra("DispWidth", dispWidth);
        dispHeight = intent.getIntExtra("DispHeight", dispHeight);

		Display display = getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		int displayWidth = point.x;
		int displayHeight = point.y;

		if (settings.isTablet)
			setContentView(R.layout.update_firmeware_tablet);
		else
			setContentView(R.layout.update_firmeware);
		
		density = getResources().getDisplayMetrics().density;
		
	    wifiCom.allowRetry = false;
	    wifiCom.logPolling = true;
	    wifiCom.waiting = false;
		
		// Text is 16 sp on small screens and on phones, and 20 sp on tablets not marked as small.
		float smallestWidth = (settings.isTablet ? 20.0f : 16.0f);
		float smallTextSize = 16.0f;
		if (!settings.smallScreen)
			smallTextSize = smallestWidth;

		headerImage = (ImageView)findViewById(R.id.imageView1);
        titleBitmap = createTitleBitmap(displayWidth);
		headerImage.setImageBitmap(titleBitmap);

		ImageView center = (ImageView)findViewById(R.id.imageView2);
		center.setImageBitmap(createBlackBitmap(displayWidth, displayHeight));     
		
		// Width share of the background panel: 95% on phones and 90% on tablets, with 70%
		// overriding both when the start orientation was landscape.
		float fPercent = 0.95f;
		if (settings.isTablet)
			fPercent = 0.90f;
		if (!portrait)
			fPercent = 0.7f;
		
		ImageView layout = (ImageView)findViewById(R.id.imageLayout);
		layout.setImageBitmap(createBackgroundBitmap(displayWidth * fPercent, displayHeight));
		layout.setVisibility(View.INVISIBLE);
		
		String colours[] = AppSettings.stringTable;
		
		closeLabel = (TextView)findViewById(R.id.textView10);
		styleTextView(closeLabel, smallTextSize, getResources().getString(R.string.action_close), true);
		closeLabel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
		        // finishWithResult sets the result and returns true, so the activity closes here.
		        if( finishWithResult() )
		            finish();
		    }
		});
		
		updateButton = (Button)findViewById(R.id.imageButton1);
	    updateButton.setBackgroundResource(nightView ? R.drawable.rectangle_selector : R.drawable.rectangle_w_selector);
	    updateButton.setTextColor(nightView ? accentColor : Color.WHITE);
	    updateButton.setTextSize(smallTextSize);
	    updateButton.setText(getResources().getString(R.string.button_dialog_update));
	    updateButton.setOnClickListener(new View.OnClickListener()
	    {
        	public void onClick(View v)
        	{
            	// A bundled image older than the device version needs confirmation first; Cancel
            	// does nothing.
            	if( settings.appFirmwareVersion < settings.firmwareVersion )
        	    {
		        	new AlertDialog.Builder(UpdateFirmeware.this)
            		.setTitle(getResources().getString(R.string.dialog_attention_title))
            		.setMessage(getResources().getString(R.string.conform_version_down))
            		.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
            		{
						public void onClick(DialogInterface dialog, int which)
            			{
            				startUpdate();
            			}
            		})
                	.setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener()
                	{
        				public void onClick(DialogInterface dialog, int which)
                    	{
        				}
        			})
            		.show();
        	    }
        	    else
        	    {
        	    	startUpdate();
         	    }
        	 }            		
	    });
	    
		blockProgressBar = (ProgressBar)findViewById(R.id.progressbar);
		setLineImage((ImageView)findViewById(R.id.imageSepalater1), displayWidth * fPercent);
		
		logView = (TextView)findViewById(R.id.textView20);
		styleTextView(logView, smallTextSize, "", false);
		
		retryProgressBar = (ProgressBar)findViewById(R.id.progressBar1);
		// 27 steps match the mapping in scheduleStateTick, where a countdown of 240 fills the bar.
		retryProgressBar.setMax(27);
		retryProgressBar.setProgress(1);
		retryProgressBar.setVisibility(View.INVISIBLE);
		
		busyProgressBar = (ProgressBar)findViewById(R.id.progressBar);
		busyProgressBar.setVisibility(View.INVISIBLE);

		// ファームウェアを抜き出して バージョンをチェックする	
		settings.appFirmwareVersion = readFirmwareVersion( getResources().getAssets());

		// Both versions are shown with two decimals; the bundled one was just read from the asset.
		logView.append(
				getResources().getString(R.string.text_name_polarieu_ver) + String.format(" %.2f", settings.firmwareVersion) + "\n");
		logView.append(
				getResources().getString(R.string.text_name_apli_ver) + String.format(" %.2f", settings.appFirmwareVersion) + "\n");

		// A device version of exactly 0 gets its own message; otherwise the update hint appears
		// only when the bundled image is newer.
		if( settings.firmwareVersion == 0.0f )
		{
			logView.append(
            		getResources().getString(R.string.text_name_notupdate2) + "\n");
		}
		else if( settings.appFirmwareVersion > settings.firmwareVersion )
		{
			logView.append(
            		getResources().getString(R.string.text_name_ready_update) + "\n");
			logView.append(
					getResources().getString(R.string.text_name_update_button) + "\n");
		}
		else
		{
			logView.append(
            		getResources().getString(R.string.text_name_notupdate) + "\n");
		}

		hideSystemUi();
	}
	
	@Override
    public void onPause()
	{
		super.onPause();

		// onResume always runs before onPause, so the timer exists; a cancelled Timer cannot be
		// reused, which is why onResume creates a new one.
		updateTimer.cancel();
		// Phase 1 means the Wi-Fi settings were offered; leaving the activity marks this with
		// phase 2.
		if (phase == 1)
			phase = 2;
		
	}
	
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	updateTimer = new Timer("StarChartUpdate");
    	// First tick after 5 ms, then every 5 ms at a fixed rate, so late ticks are followed by
    	// catch-up ticks, each posted to the UI thread.
    	updateTimer.scheduleAtFixedRate(new TimerTask()
    	{
    		public void run()
    		{
    			scheduleStateTick();
    		}
    		
	    }, 5, 5);
        // Back from the settings screen: after 50 ticks, phase 201 restarts the WiFiCom link.
        if (phase == 2)
        {
        	phase = 201;
        	countdown = 50;
        }
    }

    @Override
    public void onStop()
    {
    	super.onStop();
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

	    //layout
		ImageView header = (ImageView)findViewById(R.id.imageView1);
        RelativeLayout parentLayout = (RelativeLayout)findViewById(R.id.relativeLayout1);
	    // The parent size is known only after layout, so the black fill is rebuilt here to the
	    // parent size minus the header height.
	    final int parentWidth = parentLayout.getWidth();
	    final int parentHeight = parentLayout.getHeight();

	    ImageView centerImage = (ImageView)findViewById(R.id.imageView2);
		centerImage.setImageBitmap(createBlackBitmap(parentWidth, parentHeight - header.getHeight()));
	}

	/**
	 * Solid blue-grey panel; the float width is truncated to whole pixels.
	 */
	public final Bitmap createBackgroundBitmap(float width, int height)
	{
		Bitmap bitmap = Bitmap.createBitmap((int)width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.argb(255, 30, 45, 60));
		return bitmap;
	}
	
	public final Bitmap createTitleBitmap(int width)
	{
		// The previous title bitmap is recycled before a new one replaces it.
		if (titleBitmap != null)
			titleBitmap.recycle();
			
		float smallestWidth = (settings.isTablet ? 20.0f : 16.0f);
		float size = density * smallestWidth;
		Paint paint = new Paint();
		paint.setTextSize(size);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// The band is twice the font height, with the baseline set to center the text: with ascent
		// -30 and descent 8, fontHeight is 38, textHeight 76 and yOffset (76 - 38) / 2 + 30 = 49.
		int fontHeight = (int)(Math.abs(fontMetrics.ascent) + fontMetrics.descent);
		int textHeight = (int)(2.0f * fontHeight);
		
		String text = getResources().getString(R.string.menu_firmeware);
		
		// The text starts a quarter of its own width from the left edge.
		float xOffset = paint.measureText(text) / 4.0f;
		float yOffset = ((float)(textHeight - fontHeight) / 2.0f) + Math.abs(fontMetrics.ascent);
		
		Bitmap bitmap = Bitmap.createBitmap(width, textHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (nightView)
			bitmap.eraseColor(Color.argb(255, 50, 25, 0));
		else
			bitmap.eraseColor(Color.argb(255, 0, 50, 80));
		
		int color = nightView ? accentColor : Color.WHITE;
		paint.setColor(color);
		paint.setAntiAlias(true);
		canvas.drawText(text, xOffset, yOffset, paint);
		paint.setColor(color);
		paint.setStrokeWidth(2.0f);
		// A 2-pixel rule along the bottom row closes the title band.
		canvas.drawLine(0.0f, textHeight - 1.0f, width, textHeight - 1.0f, paint);
		titleBitmap = bitmap;
		return titleBitmap;
	}

	public final boolean finishWithResult()
	{
        wifiCom.updateMode = false;
        wifiCom.bLong = false;

        Configuration configuration = getResources().getConfiguration();
        boolean portraitCurrent = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
		
        Intent intent = new Intent();
        // With orientationChanged false, Rotate is true exactly when the device is in portrait
        // now.
        intent.putExtra("Rotate", portraitCurrent != orientationChanged);
		setResult(RESULT_OK, intent);
		return true;
	}

	public final int	 sendDataBlock(int address)
	{
		boolean result = true;
		try
		{
			// One image record is $SYUPD=, an 8-digit address, a comma, 256 hex digits for 128
			// bytes, a comma and a 2-digit checksum: 275 characters, within the 277 reserved.
			StringBuilder sb = new StringBuilder(277);

            sb.append("$SYUPD=");
           	// アドレスの上位ビットを設定する
           	int packetAddress = ((address > 0xF0000) ? 0xFFF00000 : 0xFFE00000) | address;
           	
        		// The top address bits are FFE, or FFF above 0xF0000, so the value has 8 hex
        		// digits and %8X adds no padding: 0x01280 becomes FFE01280 and 0xF1000 becomes
        		// FFFF1000.
        		lastAddressHex = String.format("%8X", packetAddress);
        		
        		sb.append(lastAddressHex + ",");
        		
        		// The checksum starts with the four address bytes, the top one being 0xFF; for
        		// FFE01280 that is 0xE0 + 0xFF + 0x12 + 0x80 = 625.
        		int sum = ( (packetAddress >> 16) & 0xff) + 0xff + ((packetAddress >> 8) & 0xff) + (packetAddress & 0xff);
               	for( int ii = 0; ii < 128; ++ii )
               	{
                    byte val = firmwareImage.getByte(address + ii);
           			sb.append(String.format("%02X", val));
           			// The bytes are signed, but %02X prints a byte as unsigned, and because only
           			// the low 8 bits of sum are kept, the checksum equals the unsigned byte sum
           			// modulo 256.
           			sum += val;
	           	}
        		sb.append("," + String.format("%02X", (sum & 0xff)));

            wifiCom.send(sb.toString());
		}
		catch (Exception e)
		{
			// Any exception while building or sending yields -1; the callers then move to state
			// 23.
			result = false;
		}
		
		
		return (result ? 0 : -1);
	}

	
	public final int	 sendBlockPacket(boolean isLastBlock, int blockAddress, int subBlockIndex)
	{
		boolean result = true;
		try
		{
			// A fixed-block record has a 4-digit address, 271 characters in all, exactly the
			// capacity reserved.
			StringBuilder sb = new StringBuilder(271);

			sb.append("$SYUPD=");
			// Only the low 16 bits of blockAddress are kept; with isLastBlock the address moves up
			// four bits and subBlockIndex fills the low digit, so 0x1FF with sub-block 15 gives
			// 1FFF.
			int packetAddress = blockAddress & 0xffff;
			if( isLastBlock )
				packetAddress = ((packetAddress << 4) & 0xfff0) | (subBlockIndex & 0x0f);
			
        	lastAddressHex = String.format("%04X", packetAddress);
   			sb.append(lastAddressHex + ",");
   			
   			// Checksum of the two address bytes plus the 128 data values, keeping the low 8 bits.
   			int sum = ((packetAddress >> 8) & 0xff) + (packetAddress & 0xff);
   			
   			int adjustAddress = 0;
   			// Sub-blocks are read in reverse: index 15 reads from offset 0, and index 0 from
   			// offset 15 * 128 = 1920.
   			if( isLastBlock )
   				adjustAddress = (15 - subBlockIndex) * 128;	// 反転させる
            
           	for( int ii = 0; ii < 128; ++ii )
           	{
                int val = firmwareImage.getBlockByte(isLastBlock, blockAddress, (ii + adjustAddress));
           		sb.append(String.format("%02X", val));
           		sum += val;
           	}
   			sb.append("," + String.format("%02X", (sum & 0xff)));
   			
            wifiCom.send(sb.toString());
		}
		catch (Exception e)
		{
			result = false;
		}
		
		
		return (result ? 0 : -1);
	}
	
    /**
     * Rejoins the lines with \n, so any line ending becomes \n and the last line gains one;
     * returns null if opening or reading fails, and an empty string for an empty asset.
     */
    public String readAssetText(String assetname)
    {
 	   String string, r = null;    // 読み込み文字列一時格納
       StringBuilder stringBuilder = new StringBuilder();
       AssetManager  assetManager = getResources().getAssets();
       InputStream inputStream = null;
       BufferedReader reader = null;
       try
       {
           inputStream = assetManager.open(assetname);

           reader = new BufferedReader(new InputStreamReader(
        		   inputStream));
           while ((string = reader.readLine()) != null)
           {								//最後の行まで 1行ずつ 読み込みを行う
        	   stringBuilder.append(string + "\n");
           }
           r = new String(stringBuilder);
       } catch (IOException e)
       {
           e.printStackTrace();
       } finally
       {
           try { if (inputStream != null) inputStream.close(); } catch (IOException e) { }
       }
       return ( r);
    }
 
    /**
     * Same as readAssetText but uses the caller's AssetManager.
     */
    public String readAssetTextFrom(String assetname, AssetManager  assetManager)
    {
 	   String string, r = null;    // 読み込み文字列一時格納
       StringBuilder stringBuilder = new StringBuilder();
       InputStream inputStream = null;
       BufferedReader reader = null;
       try
       {
           inputStream = assetManager.open(assetname);

           reader = new BufferedReader(new InputStreamReader(
        		   inputStream));
           while ((string = reader.readLine()) != null)
           {								//最後の行まで 1行ずつ 読み込みを行う
        	   stringBuilder.append(string + "\n");
           }
           r = new String(stringBuilder);
       } catch (IOException e)
       {
           e.printStackTrace();
       } finally
       {
           try { if (inputStream != null) inputStream.close(); } catch (IOException e) { }
       }
       return ( r);
    }

    /**
     * The message depends on polarieuAP; Cancel only closes the dialog.
     */
    public final void showWifiSettingsDialog(boolean polarieuAP)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        
        alert.setTitle(R.string.settings_wifi_title);
        alert.setMessage(polarieuAP ? R.string.settings_wifi_ap_polarieu : R.string.settings_wifi_ap_internet);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
                public void onClick(DialogInterface dialog, int which)
                { 
                	Intent intent = new Intent();
                	// Opening the settings pauses this activity, which is how onPause moves phase
                	// 1 to 2.
                	intent.setAction("android.settings.WIFI_SETTINGS");
   					startActivity(intent);
                }
        });
        alert.setNegativeButton("Cancel", null );
        alert.show();
    }
    
    public final void startConnect()
    {
		// Nothing happens while WiFiCom is offline.
		if (wifiCom.offline)
		{	
			return;
		}
		// Sets phase 0 with a countdown of 2, so the second tick after this starts state 1.
		wifiCom.clearState();
		
		wifiCom.status = 2;
		phase = 0;
		countdown = 2;
		busyProgressBar.setVisibility(View.INVISIBLE);
    }
    
    public final void hideSystemUi()
    {
        /* 通知バー・システムバーを隠す */
    	final int flag = View.SYSTEM_UI_FLAG_IMMERSIVE
           	        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
           	        | View.SYSTEM_UI_FLAG_FULLSCREEN ; // hide status bar
        
        // Immersive mode hides the navigation and status bars until the user swipes them back in.
        getWindow().getDecorView().setSystemUiVisibility(flag);
     }
    
    public final void positionBusyBar(Button button)
    {
        // Centers the busy bar over the button: a button at left 100 and 200 wide, with a 40-wide
        // bar, gives x = 100 + (200 - 40) / 2 = 180; the result is only stored and the bar stays
        // hidden.
        buttonPosition.x = button.getLeft() + (button.getWidth() - busyProgressBar.getWidth()) / 2;
        buttonPosition.y = button.getTop() + (button.getHeight() - busyProgressBar.getHeight()) / 2;
    	                               
    	busyProgressBar.setVisibility(View.INVISIBLE);
    }
}
