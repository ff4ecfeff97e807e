/*
 * Controls a bound PlayerService from a track list screen. onCreate finds the views, binds the
 * service and registers a receiver for BROADCAST_ACTION, and the list is filled only once binding
 * completes. Buttons, list taps, seek bar drags and the folder dialog call service methods
 * directly. The service reports back through broadcasts whose "topic" extra selects which view
 * update runs. After nearly every change checkForEnable recomputes which controls are enabled and
 * visible from mBound, the service's media player state and the size of the shared tracks list.
 */
package com.vallavan.ak47audioplayer;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lamerman.FileDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;

public class MainActivity extends ListActivity {
		
	/**
	 * The receiver filters on BROADCAST_ACTION and reads its payload from the TOPIC, DATA_STRING
	 * and DATA_INT extras, so any sender must use exactly these keys.
	 */
	public final static String PREFS_NAME = "SimplePlayerPreferences", BROADCAST_ACTION = "com.example.mysimpleplayer1.servicebackbroadcast", TOPIC = "topic",
		DATA_STRING = "data_string", DATA_INT = "data_int";
	ArrayAdapter<String> adapter;		
	ImageButton playBtn, stopBtn, prevBtn, nextBtn, shuffleBtn, pauseBtn;
	TextView timingTextView, totalDurationTextView, trackNameTextView, albumTextView, artistTextView, emptyListWarning;
	SeekBar seekBar;	
	ListView listView;
	BroadcastReceiver br;
	
    /**
     * While this stays empty, transcodeString returns tag text unchanged.
     */
    String codePageToConvert = ""; // в string прописываем свой вариант кодировки (например, Windows-1251)
	/**
	 * Created in onCreate, acquired in onResume and released in onPause, so it is held only while
	 * the screen is in the foreground.
	 */
	PowerManager.WakeLock wakeLock = null;
    /**
     * The adapter wraps this list directly, so clearing it, refilling it from the service and
     * calling notifyDataSetChanged is all it takes to update the screen.
     */
    private ArrayList<String> tracks = new ArrayList<String>();
    int initialSeekPosition = 0;
    
    /**
     * Null until onServiceConnected; the button and seek bar handlers dereference it without
     * checks, so they rely on binding having finished.
     */
    PlayerService mService =null;
    boolean mBound = false;
    
    /**
     * Request code that onActivityResult matches to recognise the folder dialog's result.
     */
    public static final int REQUEST_OPEN = 0;

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(getCurrentMethodName(), "onServiceConnected");
            // We've bound to PlayerService, cast the IBinder and get PlayerService instance
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;  	
        	// The list can only be filled here, after binding, because FillList reads the playlist
        	// from mService.
        	initView();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	Log.i(getCurrentMethodName(), "onServiceDisconnected");
            // mService keeps its last reference, but checkForEnable tests mBound first, so the
            // controls go disabled.
            mBound = false;
        }

    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_main);
						
		// Setup failures are logged rather than thrown, and the finally block still runs
		// checkForEnable so the controls reflect whatever state was reached.
		try {
			timingTextView = (TextView)findViewById(R.id.timingTextView);		
			totalDurationTextView = (TextView)findViewById(R.id.totalDurationTextView);		
			playBtn =(ImageButton)findViewById(R.id.btn_play);
			pauseBtn = (ImageButton)findViewById(R.id.btn_pause);
			stopBtn = (ImageButton)findViewById(R.id.btn_stop);
			prevBtn =(ImageButton)findViewById(R.id.btn_prev);
			nextBtn =(ImageButton)findViewById(R.id.btn_next);
			shuffleBtn = (ImageButton)findViewById(R.id.btn_shuffle);
			seekBar = (SeekBar)findViewById(R.id.seekBar1);
			trackNameTextView = (TextView)findViewById(R.id.trackName);
			albumTextView = (TextView)findViewById(R.id.albumName);
			artistTextView = (TextView)findViewById(R.id.performerName);
			emptyListWarning = (TextView)findViewById(R.id.emptyListWarning);
			
			trackNameTextView.setSingleLine();
			trackNameTextView.setEllipsize(TextUtils.TruncateAt.END);
			albumTextView.setSingleLine();
			albumTextView.setEllipsize(TextUtils.TruncateAt.END);
			artistTextView.setSingleLine();
			artistTextView.setEllipsize(TextUtils.TruncateAt.END);
			
						
		   	  Intent intent = new Intent(this, PlayerService.class);
	    	  // Binding is asynchronous: the result arrives later in
	    	  // mConnection.onServiceConnected.
	    	  bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	    	  
			adapter = new CustomFontArrayAdapter(this, android.R.layout.simple_list_item_single_choice, tracks);			
			setListAdapter(adapter);			
			listView=getListView();
		    listView.setItemsCanFocus(false);
		    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		    listView.setSelection(1);
		    
			
			// While the thumb is held, the service's timing updates are stopped so incoming
			// positions do not move it. Only user changes seek, so the setProgress calls in
			// showCurrentPosition do not feed back into the service.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// запускается при отпускании SeekBar
					public void onStopTrackingTouch(SeekBar seekBar) {
						mService.startTiming();
					};
					// запускается при нажатии
					public void onStartTrackingTouch(SeekBar seekBar) {
						mService.stopTiming();
					};			
					// изменяет progress
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser)
							mService.goToPosition(progress);									
					};			
				});	
			
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VerySimpleMediaPlayer");
			
			br = new BroadcastReceiver() {
		    	  // действия при получении сообщений
		    	  public void onReceive(Context context, Intent intent) {
		    		  String topic = intent.getStringExtra(TOPIC);
		    		  String dataString = intent.getStringExtra(DATA_STRING);
		    		  int dataInt = intent.getIntExtra(DATA_INT, 0);
		    		  Log.i(getCurrentMethodName(), "Receive: topic=<" + topic + "> dataString=<" + dataString + "> dataInt=" + dataInt);		    		  
		    		  		    		  		    		  
		    		  // A new folder means a different playlist, so the whole list and the track
		    		  // details are rebuilt.
		    		  if("NEW_FOLDER".equals(topic)) {
		    			  FillList();
		    		  }
		    		  else if("CURRENT_POSITION".equals(topic)) {		    			   
		    			  showCurrentPosition(dataInt);
		    		  }
		    		  else if("PLAYER_PREPARED".equals(topic)) {		    			  
		    		  }	    		  
		    		  else if("STOP_PLAYING".equals(topic)) {		    			  
		    			  checkForEnable();
		    		  }
		    		  else if("SET_DURATION".equals(topic)) {
		    			  // dataInt is a duration in milliseconds: the seek bar range uses
		    			  // milliseconds and the label uses seconds, e.g. 245000 gives 245 and
		    			  // "00:04:05".
		    			  seekBar.setMax(dataInt);
		    			  int durationInSec = dataInt / 1000;
		    			  showDuration(durationInSec);
		    		  }		  
		    		  else if("SELECT_TRACK".equals(topic)) {		    			  
		    			  // dataInt is the list index of the new current track.
		    			  listView.setItemChecked(dataInt, true);
		    			  listView.smoothScrollToPosition(dataInt);
		    			  displayID3Tags();
		    			  checkForEnable();
		    		  }
		    		  else if("CHECK_FOR_ENABLE".equals(topic)) {		    			  
		    			  checkForEnable();
		    		  }
		    		  else if("MEDIA_PLAYER_ERROR".equals(topic)) {		    			  
		    			  Toast.makeText(MainActivity.this, "Player error", Toast.LENGTH_LONG).show();
		    			  checkForEnable();
		    		  }
		    		  
		    	  }    			    	  
			};
								
		    // создаем фильтр для BroadcastReceiver
		    IntentFilter intFilt = new IntentFilter(BROADCAST_ACTION);
		    // регистрируем (включаем) BroadcastReceiver
			registerReceiver(br, intFilt);	
		}
		catch (Exception e) {
			Log.e(getCurrentMethodName(), e.getMessage(), e);
		}
	    finally {
	    	checkForEnable();
	    }
	}
	
	public void onResume(){
		super.onResume();
		// Pairs with the release in onPause; every resume takes the lock once and every pause
		// gives it back once.
		wakeLock.acquire();
	}
	
	public void onPause(){
		super.onPause();
		wakeLock.release();
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	public static  String getCurrentMethodName() { // result = className.MethodName
         // The class name is taken from stack frame 2 and the method name from frame 3, so calling
         // this through another helper shifts both. Only the text after the last '.' is kept, e.g.
         // "com.vallavan.ak47audioplayer.MainActivity" becomes "MainActivity".
         return Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf('.') + 1)
                 + "." + Thread.currentThread().getStackTrace()[3].getMethodName();
	}
	
	public void onPrevBtnPressed(View view) {	
		mService.previousTrack();
		checkForEnable();		
	}
	
	public void onNextBtnPressed(View view) {	
		mService.nextTrack();
		checkForEnable();		
	}	
	
	public void onPlayBtnPressed(View view){		
		mService.playCurrentTrack();
		checkForEnable();		
	}
	public void onPauseBtnPressed(View view){
		mService.Pause();
		checkForEnable();		
	}
	
	public void onStopBtnPressed(View view){	
		mService.stopPlaying(false);
		checkForEnable();		
	}
	
	public void onShuffleBtnPressed(View view){	
		mService.setShuffle(!mService.getShuffle());
		checkForEnable();		
	}
			
	/**
	 * Rebuilds the screen from the service's current state. It clears the list and the tag labels,
	 * lets the service fill tracks, then sets the seek bar range from the duration in
	 * milliseconds. Duration and position labels are derived from that, e.g. 180000 gives 180 s.
	 * Finally it checks and scrolls to the service's current track and shows its tags. Toasts the
	 * track count.
	 */
	void FillList() {
		tracks.clear();
		trackNameTextView.setText("");
		albumTextView.setText("");
		artistTextView.setText("");
    	
    	mService.getPlayList(tracks);    	    	
    	adapter.notifyDataSetChanged();
    	showCurrentPosition(0);
    	Toast.makeText(MainActivity.this, "Total " + tracks.size() + " tracks", Toast.LENGTH_LONG).show();
    	seekBar.setMax(mService.getDuration());    	
		int durationInSec = mService.getDuration() / 1000;
		showDuration(durationInSec);
    	showCurrentPosition(mService.getCurrentPosition());
    	Log.i(getCurrentMethodName(), "initView: currentTrackNo=" + mService.getCurrentTrackNo() + ", filename=" + mService.getCurrentFileName());
	    // The service's current track number is used as an index into tracks, so both must
	    // describe the same playlist.
	    listView.setItemChecked(mService.getCurrentTrackNo(), true);
	    listView.smoothScrollToPosition(mService.getCurrentTrackNo());
		displayID3Tags();
		checkForEnable();    	
	}
				
	@Override
    protected void onListItemClick(ListView listView, View v, int position, long id) {
    	super.onListItemClick(listView, v, position, id);
    	
    	// position is the index of the tapped row in tracks, which is the index the service
    	// receives.
    	mService.anotherTrack(position);
		checkForEnable();
    } 
    
	@Override
	protected void onStart() {			
		Log.i(getCurrentMethodName(), "onStart");
		super.onStart();	
		checkForEnable();
	}
    
	@Override
	protected void onStop()	{	
		Log.i(getCurrentMethodName(), "onStop");
		super.onStop();
		checkForEnable();
	}
	    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	    // Undoes the bind and registration made in onCreate.
	    unbindService(mConnection);	     	    	    	    	
	    unregisterReceiver(br);
	}
	
	/**
	 * Splits seconds into zero-padded fields, e.g. 3725 gives hours 1, minutes (3725 - 3600) / 60
	 * = 2, seconds 5, and "01:02:05". Hours are not wrapped at 24.
	 */
	String buildTimingString(int timeInSec) {
		int hours, minutes, seconds;
		
		hours = timeInSec / 3600;
		minutes = (timeInSec - hours * 3600) / 60;
		seconds = timeInSec - hours * 3600 - minutes * 60;
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}
	
	void showTiming(int timeInSec) {		
		timingTextView.setText(buildTimingString(timeInSec));
	}
	
	void showDuration(int timeInSec) {		
		totalDurationTextView.setText(buildTimingString(timeInSec));
	}
	
	/**
	 * currentPosition is in milliseconds: the seek bar takes it as is, and the label uses whole
	 * seconds, e.g. 61500 gives "00:01:01". Any failure is only logged.
	 */
	void showCurrentPosition(int currentPosition) {
		try {			
			seekBar.setProgress(currentPosition);
			int positionInSec = currentPosition / 1000;
			showTiming(positionInSec);
		}
		catch (Exception e) {
			Log.e(getCurrentMethodName(), e.getMessage(), e);
		}
	}
	
	/**
	 * Derives all control states from the service. Play and pause swap visibility so only one is
	 * shown, and stop is always hidden. Previous needs more than one track and a previous index
	 * inside the list, e.g. 3 tracks with previous index 2 enables it, index -1 disables it. Next
	 * needs more than one track and a bound service. The list and the empty warning are shown
	 * alternately by track count. Exceptions are logged so callers in finally blocks never fail.
	 */
	void checkForEnable() {		
		try {
			boolean isPlaying;
			
			isPlaying = (mBound && mService.mediaPlayer != null && mService.mediaPlayer.isPlaying());			
			seekBar.setEnabled(mBound && mService.mediaPlayer != null && mService.mediaPlayer.isPlaying());	
			// Play needs a non-empty list and an existing player that is not already playing.
			playBtn.setEnabled(!tracks.isEmpty() && mBound && mService.mediaPlayer != null && !mService.mediaPlayer.isPlaying());
			pauseBtn.setEnabled(isPlaying);
			pauseBtn.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
			playBtn.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
			stopBtn.setEnabled(mBound && mService.mediaPlayer != null && (mService.mediaPlayer.isPlaying() || mService.isPaused));
			stopBtn.setVisibility(View.GONE);
			prevBtn.setEnabled(tracks.size() > 1 && mBound && mService.getPreviousTrackNo() >= 0 && mService.getPreviousTrackNo() < tracks.size());
			nextBtn.setEnabled(tracks.size() > 1 && mBound);
			listView.setVisibility(tracks.size() > 0 ? View.VISIBLE : View.GONE);
			emptyListWarning.setVisibility(tracks.size() == 0 ? View.VISIBLE : View.GONE);		
			shuffleBtn.setImageResource(mBound && mService != null && mService.getShuffle() ? R.drawable.btn_shuffle_on : R.drawable.btn_shuffle);
			Log.i(getCurrentMethodName(), "checkForEnable: mBound=" + mBound + ", previousTrackNo=" + (mBound ? mService.getPreviousTrackNo() : -1));
		}
		catch (Exception e) {
			Log.e(getCurrentMethodName(), e.getMessage(), e);
		}
	}
	
	/**
	 * Tag text passes through transcodeString before display; with no service every field and the
	 * seek bar are reset to zero.
	 */
	void displayID3Tags() {		
		if(mService != null)  {
			artistTextView.setText(transcodeString(mService.getArtistName()));
			albumTextView.setText(transcodeString(mService.getAlbumName()));
			trackNameTextView.setText(transcodeString(mService.getTrackName()));
			showDuration(mService.getDuration());
					
			seekBar.setMax(mService.getDuration() * 1000);
			showCurrentPosition(mService.getCurrentPosition());
			Log.i(getCurrentMethodName(), "seekBar.setMax(" + (mService.getDuration() * 1000) + ")");
			Log.i(getCurrentMethodName(), "showCurrentPosition(" + mService.getCurrentPosition() + ")");
		}
		else {
			artistTextView.setText("");
			albumTextView.setText("");
			trackNameTextView.setText("");

			showDuration(0);
					
			seekBar.setMax(0);				
			showCurrentPosition(0);
			Log.i(getCurrentMethodName(), "seekBar.setMax(" + 0 + ")");
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.folder:
	        	chooseFolder();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Opens FileDialog at the service's current folder; the chosen path comes back in
	 * onActivityResult under REQUEST_OPEN.
	 */
	void chooseFolder() {
	    Intent intent = new Intent(this, FileDialog.class);
	    
	    intent.putExtra("START_PATH", mService.getFolderName());
	    intent.putExtra("SELECTION_MODE", 1);
	    intent.putExtra("CAN_SELECT_DIR", true);
	    startActivityForResult(intent, REQUEST_OPEN);
	}
	
	@Override
	public synchronized void onActivityResult(final int requestCode,
	    int resultCode, final Intent data) {
	    try {
	        if (resultCode == RESULT_OK) {
	            if (requestCode == REQUEST_OPEN) {
	                String filePath = data.getStringExtra("RESULT_PATH");
	                
	                int pos;                
	                // ищем папку
	                while((filePath.length() > 1) && (!new File(filePath).isDirectory())) {
	                	pos = filePath.lastIndexOf('/'); // последний слеш
	                	filePath = filePath.substring(0, pos); // обрезаем файл
		        	}
	                
	                // Playback is stopped before the service switches to the new folder.
	                mService.stopPlaying(false);    		            	 
        			mService.setFolderName(filePath); 
	            }
	        }
	        else if (resultCode == RESULT_CANCELED) {
	            Log.i(getCurrentMethodName(), "No folder selected");
	        }
	    }
	    catch (Exception e) {
	    	Log.e(getCurrentMethodName(), e.getMessage(), e);
	    }
	    finally {
	    	checkForEnable();
	    }
	}
	
	/**
	 * Wraps FillList so a failure is logged and the controls are still recomputed afterwards.
	 */
	void initView() {
		try {
			FillList();		    		    
		}
		catch (Exception e) {
			Log.e(getCurrentMethodName(), e.getMessage(), e);
		}
	    finally {
	    	checkForEnable();	    	
	    }
	}
	
	/**
	 * Reinterprets text that was decoded with the wrong charset. Encoding as ISO-8859-1 turns each
	 * character back into its original byte, and decoding those bytes with codePageToConvert gives
	 * the intended text. Any character outside ISO-8859-1, or bytes invalid in the target charset,
	 * raise CharacterCodingException and the result is an empty string.
	 */
	String transcodeString(String inputStr) {	
		String outputStr = "";	
    		
		try {
	        if(codePageToConvert.length() != 0) { // преобразование кодировок
				Charset charset_Cyr = Charset.forName(codePageToConvert);
				Charset charset_Lat = Charset.forName("ISO-8859-1");
				CharsetDecoder decoder = charset_Cyr.newDecoder();
				CharsetEncoder encoder = charset_Lat.newEncoder();
				CharBuffer uCharBuffer = CharBuffer.wrap(inputStr);
				ByteBuffer bbuf = encoder.encode(uCharBuffer);
				CharBuffer cbuf = decoder.decode(bbuf);
				outputStr = cbuf.toString(); 
	        }
	        else
	        	outputStr = inputStr;
        }
        catch(CharacterCodingException e) {
            Log.e(getCurrentMethodName(), "Character Coding Error: " + e.getMessage());
            outputStr = "";
        }
        return(outputStr);
	}
}
