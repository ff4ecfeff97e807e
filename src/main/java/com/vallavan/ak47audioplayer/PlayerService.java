/*
 * Plays the .mp3 and .flac files found under one folder as a bound Android service, holding a
 * sorted list of absolute paths plus current and previous indices into it. onCreate restores saved
 * settings, rebuilds the list and reselects the last file and offset before the MediaPlayer
 * exists, so nothing starts on its own. selectTrack stops playback, reads tags and restarts
 * through PlayFile if something was playing; onPlayerPrepared then seeks, requests audio focus,
 * starts the half-second position timer and goes foreground. The position is computed from a start
 * offset plus elapsed wall-clock time rather than read from the player, and every state change is
 * broadcast to MainActivity as a topic, a string and an int.
 */
package com.vallavan.ak47audioplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class PlayerService extends Service {
	public static final String PREFS_NAME = "SimplePlayerPreferences";
	MediaPlayer mediaPlayer;
	AudioManager am;
	/**
	 * When true, PlayFile uses prepareAsync and the OnPreparedListener calls onPlayerPrepared;
	 * when false, it prepares on the calling thread and calls onPlayerPrepared itself.
	 */
	boolean async = true;
	/**
	 * onPlayerPrepared and Pause both call startForeground with this same id, so the paused
	 * notification replaces the playing one instead of adding a second.
	 */
	final int NOTIFICATION_ID = 140566;
	
	/**
	 * Class used for the client Binder.  Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		PlayerService getService() {
			// Return this instance of PlayerService so clients can call public methods
			return PlayerService.this;
		}
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		Log.d(LOG_TAG, "PlayerService onRebind");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(LOG_TAG, "PlayerService onUnbind");
		return super.onUnbind(intent);
	}
	
	

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Created without a Looper argument, so it binds to the looper of the thread that constructs
	 * the service, and updateTiming runs on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Indices held in currentTrackNo and previousTrackNo point into this list, so both lose their
	 * meaning whenever fillTrackList rebuilds it.
	 */
	private ArrayList<String> tracks = new ArrayList<String>();
	final String LOG_TAG = "VerySimplePlayer";
	Random generator = new Random();
	
	String artistName = "";
	String albumName = "";
	String trackName = "";
	String folderName = "";
	/**
	 * A value of -1 means no previous track; previousTrack passes it to selectTrack, which ignores
	 * -1.
	 */
	int previousTrackNo = -1;
	boolean bShuffle = false;
	
	/**
	 * Loaded by recallSettings and read only in onCreate, to find the saved file again in the new
	 * list and resume at its saved offset and duration.
	 */
	String fileToFind = "";
	int lastPosition = 0;
	int lastDuration = 0;
	
	
	public int getPreviousTrackNo() {
		return previousTrackNo;
	}
	
	public boolean getShuffle() {
		return bShuffle;
	}
	
	public void setShuffle(boolean setTo) {
		bShuffle = setTo;
	}

	public String getFileToFind() {
		return fileToFind;
	}
	
	public int getLastPosition() {
		return lastPosition;
	}
	
	public int getLastDuration() {
		return lastDuration;
	}
	
	int duration = 0;
	int currentTrackNo = -1;
	int currentPosition = 0;
	/**
	 * Offset in milliseconds at which the current playback stretch began; onPlayerPrepared seeks
	 * here, and Pause sets it to the paused position so the next start resumes there.
	 */
	int initialSeekPosition = 0;
	boolean isPaused = false;
	/**
	 * Set only when a transient focus loss paused playback; AUDIOFOCUS_GAIN resumes only when both
	 * this and isPaused are set, so a pause made by the user is not undone.
	 */
	boolean isPausedByAF = false;
	/**
	 * True only while the completion listener runs nextTrack, so selectTrack treats the finished
	 * (no longer playing) player as playing and starts the next file.
	 */
	boolean playNextTrack = false;
	/**
	 * Wall-clock milliseconds at which the current stretch started; updateTiming adds the time
	 * elapsed since then to initialSeekPosition.
	 */
	long startTime = System.currentTimeMillis();
	
	
	public boolean getIsPaused() {
		return isPaused;
	}
	
	public int getCurrentTrackNo() {
		// Returns -1 for an empty list even if currentTrackNo still holds an index from an earlier
		// list.
		return tracks.size() == 0 ? -1 : currentTrackNo;
	}
	
	public String getCurrentFileName() {
		return tracks.size() == 0 ? "" : tracks.get(getCurrentTrackNo());
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	public static String getCurrentMethodName() {
		// Builds a log tag from the simple class name and method name found at fixed depths of the
		// current stack trace; for example, "com.vallavan.ak47audioplayer.PlayerService" is cut
		// after its last '.' to "PlayerService".
		String fullClassNameWithMethod = Thread.currentThread().getStackTrace()[2].getClassName();
		String classNameOnly = fullClassNameWithMethod.substring(fullClassNameWithMethod.lastIndexOf('.') + 1);
		return classNameOnly + "." + Thread.currentThread().getStackTrace()[3].getMethodName();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(LOG_TAG, "PlayerService onCreate");
		// am must be set before selectTrack below, which calls abandonAudioFocus on it.
		am = (AudioManager) PlayerService.this.getSystemService(Context.AUDIO_SERVICE);
		
		// recallSettings has to run before fillTrackList because it supplies folderName, including
		// the default Music folder when none was saved.
		recallSettings();
		
		fillTrackList();
		setInitialSeekPosition(0);
		setCurrentPosition(0);
		duration = 0;
		
		// If the saved file is still in the list, playback resumes at its saved offset and
		// duration; otherwise, or with no saved file, track 0 is chosen from position zero.
		if (fileToFind.length() > 0) {		
			boolean found = false;
			
			// i is declared outside the loop so that after the break it still holds the index of
			// the matched path.
			int i;
			for (i = 0; i < tracks.size(); i++) {
				if (tracks.get(i).equals(fileToFind)) {
					found = true;
					break;
				}
			}
			
			if (found) {
				setInitialSeekPosition(lastPosition);
				setCurrentPosition(getInitialSeekPosition());
				duration = lastDuration;
				Log.i(getCurrentMethodName(), "onCreate: initialSeekPosition=" + getInitialSeekPosition());
				// mediaPlayer is still null here, so selectTrack starts nothing, and
				// stopPlaying(false) leaves the restored position untouched because it resets
				// positions only for a non-null playing or paused player.
				selectTrack(i);
				SendCurrentPositionToActivity(getCurrentPosition());
			} else {
				lastPosition = 0;
				setInitialSeekPosition(lastPosition);
				setCurrentPosition(getInitialSeekPosition());
				selectTrack(0);
			}	
		} else {
			lastPosition = 0;
			setInitialSeekPosition(lastPosition);
			setCurrentPosition(getInitialSeekPosition());
			selectTrack(0);
		}
		
		// The player is created only after the track is selected, which is what keeps the restored
		// track from playing automatically.
		initMediaPlayer();

		registerReceiver(headphonesReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The timer is stopped before the player is released, so no tick runs against a released
		// player; saveSettings then stores the current file and computed position.
		stopTiming();
		
		releaseMediaPlayer();

		Log.d(LOG_TAG, "PlayerService onDestroy");

		saveSettings();

		unregisterReceiver(headphonesReceiver);
	}

	public String getFolderName() {
		return folderName;
	}

	/**
	 * Resets every saved position to zero and persists the new folder before the list is rebuilt,
	 * then selects the first track of the new list and tells the activity with NEW_FOLDER.
	 */
	public void setFolderName(String newFolderName) {
		folderName = newFolderName;
		
		previousTrackNo = -1;
		lastPosition = 0;
		lastDuration = 0;
		
		setInitialSeekPosition(0);
		setCurrentPosition(0);

		saveSettings();
		
		fillTrackList();
		
		// No track of the old list is current, so selectTrack keeps no previous track.
		currentTrackNo = -1;
		selectTrack(0);
		
		sendMessageToActivity("NEW_FOLDER", "", 0);
	}

	/**
	 * Rebuilds the list from scratch and sorts it by plain String order, so "/m/a/2.mp3" comes
	 * before "/m/b/1.mp3", and "10.mp3" comes before "2.mp3" in the same folder.
	 */
	public void fillTrackList() {
		Log.i(getCurrentMethodName(), "fillTrackList:  Folder name is <" + folderName + ">");

		tracks.clear();
		FillBranch(folderName, tracks);
		Collections.sort(tracks);
	}

	/**
	 * Walks the tree depth-first, adding matching files to the given list; listFiles returns null
	 * for a path that is not a readable directory, which ends that branch quietly.
	 */
	public void FillBranch(String path, ArrayList<String> tracks) {
		File f = new File(path);
		File[] files = f.listFiles();

		if (files != null) {
			for (File inFile : files) {
				// The name test is a case-sensitive substring match, so "a.mp3.txt" is added while
				// "A.MP3" is not.
				if (inFile.isDirectory()) {
					FillBranch(inFile.getAbsolutePath(), tracks);
				} else if (inFile.isFile()
						&& (inFile.getName().contains(".mp3") || inFile
								.getName().contains(".flac"))) {
					tracks.add(inFile.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Reads the keys that saveSettings writes; with no saved folder it falls back to the Music
	 * directory of external storage.
	 */
	void recallSettings() {
		// возвращаемся к сохраненному проигрываемому файлу
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		fileToFind = settings.getString("lastFilePlayed", "");
		lastPosition = settings.getInt("lastPosition", 0);
		lastDuration = settings.getInt("lastDuration", 0);
		folderName = settings.getString("folderName", "");
		if (folderName.length() == 0) {
			File home = Environment.getExternalStorageDirectory();
			folderName = home.getAbsolutePath() + "/" + Environment.DIRECTORY_MUSIC;
			Log.i(getCurrentMethodName(), "Folder name is empty. Replacing with <" + folderName + ">");
		}
		previousTrackNo = settings.getInt("previousTrackNo", -1);
		bShuffle = settings.getBoolean("Shuffle", false);

		Log.i(getCurrentMethodName(), "lastFilePlayed=" + fileToFind);
		Log.i(getCurrentMethodName(), "lastPosition=" + lastPosition);
		Log.i(getCurrentMethodName(), "lastDuration=" + lastDuration);
		Log.i(getCurrentMethodName(), "folderName=" + folderName);
		Log.i(getCurrentMethodName(), "previousTrackNo=" + previousTrackNo);
		Log.i(getCurrentMethodName(), "bShuffle=" + bShuffle);

	}

	/**
	 * Stores currentPosition and duration under the lastPosition and lastDuration keys, so the
	 * next onCreate can resume the same file at the same offset.
	 */
	void saveSettings() {
		// сохраняем текущую песню
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("folderName", folderName);

		editor.putString("lastFilePlayed", getCurrentFileName());
		editor.putInt("lastPosition", currentPosition);
		editor.putInt("lastDuration", duration);
		editor.putBoolean("Shuffle", bShuffle);
		editor.putInt("previousTrackNo", previousTrackNo);

		Log.i(getCurrentMethodName(), "folderName=" + folderName);
		Log.i(getCurrentMethodName(), "lastFilePlayed=" + getCurrentFileName());
		Log.i(getCurrentMethodName(), "lastPosition=" + lastPosition);
		Log.i(getCurrentMethodName(), "lastDuration=" + lastDuration);
		Log.i(getCurrentMethodName(), "previousTrackNo=" + previousTrackNo);
		Log.i(getCurrentMethodName(), "bShuffle=" + bShuffle);
		// Фиксация изменений
		editor.commit();
	}
	
	/**
	 * Does nothing when a player already exists, so callers can call it before every use; a new
	 * player is created after AUDIOFOCUS_LOSS has released the old one.
	 */
	void initMediaPlayer() {
		if (mediaPlayer == null) {
			// Creating MediaPlayer instance
			mediaPlayer = new MediaPlayer();
			
			// Настраиваем слушателей для Player'а
	        // OnPreparedListener, чтобы запустить воспроизведение сразу,
	        // когда он будет готов
	        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	          @Override
	          public void onPrepared(MediaPlayer mp) {
	            Log.i(getCurrentMethodName(), "OnPrepared");
	            try {
	            	// Exceptions from onPlayerPrepared are caught here, so a failure there is only
	            	// logged and does not escape the listener.
	            	onPlayerPrepared(mp);
	            } catch (Exception e) {
	            	Log.e(getCurrentMethodName(), e.getMessage(), e);
	            }
	          }
	        });
	        
	        // OnCompleteListener, чтобы запустить следующий трек,
	        // когда он текущий завершит воспроизведение
	        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	          @Override
	          public void onCompletion(MediaPlayer mp) {
	        	  try {
	        		  // Stops the timer, then raises playNextTrack around nextTrack so selectTrack
	        		  // starts the next file even though the player has stopped.
	        		  stopTiming();
		        	  
		        	  playNextTrack = true;
	        		  nextTrack();
	        		  playNextTrack = false;
	        	  } catch (Exception e) {
	            	Log.e(getCurrentMethodName(), e.getMessage(), e);
	              }
	          }
	        });
	        
	        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e(getCurrentMethodName(), "onError: what=" + what + ", extra=" + extra);
					// reset returns the player to the idle state so a later PlayFile can set a new
					// data source; returning true marks the error handled, so the completion
					// listener is not called for it.
					mp.reset();
					stopTiming();
					stopForeground(true);
					setInitialSeekPosition(0);
					setCurrentPosition(0);
					
					sendMessageToActivity("MEDIA_PLAYER_ERROR", "", 0);
					
					return true;
				}
			});

	        // Keeps the CPU awake while the player is playing, so playback continues with the
	        // screen off.
	        mediaPlayer.setWakeMode(getApplicationContext(),
	                PowerManager.PARTIAL_WAKE_LOCK);
		}
	}
	
	


	private void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}

			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	void SendCurrentPositionToActivity(int pos) {
		Log.i(getCurrentMethodName(), "Sending CURRENT_POSITION=" + pos + ", called by " + getCallingMethodName());
		sendMessageToActivity("CURRENT_POSITION", "", pos);
	}
	
	/**
	 * Joins the method names from stack depth 4 down to the bottom, each followed by a dot, for
	 * example "selectTrack.nextTrack.onCompletion.", to log who asked for a position change.
	 */
	private String getCallingMethodName() {
		String s = "";
		
		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		for (int i = 4; i < ste.length; i++) {
			s += ste[i].getMethodName();
			s += ".";
		}
		
		return s;
		
	}

	/**
	 * Every message to the activity travels as one broadcast with the same action; the topic, such
	 * as SELECT_TRACK, CURRENT_POSITION or STOP_PLAYING, tells the receiver how to read the string
	 * and int extras.
	 */
	void sendMessageToActivity(String topic, String dataString, int dataInt) {
		// Publish the message

		Intent intent = new Intent(MainActivity.BROADCAST_ACTION);

		try {
			intent.putExtra(MainActivity.TOPIC, topic);
			intent.putExtra(MainActivity.DATA_STRING, dataString);
			intent.putExtra(MainActivity.DATA_INT, dataInt);

			sendBroadcast(intent);
		} catch (Exception e) {
			Log.e(getCurrentMethodName(), e.getMessage(), e);
		}
	}
    
	/**
	 * Fills the caller's list with paths relative to the folder, for example
	 * "/sdcard/Music/a/b.mp3" becomes "/a/b.mp3" when folderName is "/sdcard/Music"; the list's
	 * order matches the track indices.
	 */
	public void getPlayList(List<String> objList) {
		objList.clear();
		
		for (int i = 0; i < tracks.size(); i++) {
			String s = tracks.get(i);
			s = s.replace(folderName, "");
			objList.add(s);
		}
	}

	/**
	 * Positions are zeroed only when an actual playing or paused player is stopped, or when audio
	 * focus was lost; otherwise they are kept, which lets onCreate keep its restored offset.
	 */
	void stopPlaying(boolean isFromAudioFocus) {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying() || isPaused) {
				isPaused = false;
				stopForeground(true);
				mediaPlayer.stop();

				setInitialSeekPosition(0);
				setCurrentPosition(0);
			}
		}
		
		if (isFromAudioFocus) {
			setInitialSeekPosition(0);
			setCurrentPosition(0);
		} 
		
		stopTiming();
		
		Log.i(getCurrentMethodName(), "stopPlaying: initialSeekPosition=" + getInitialSeekPosition() + ", currentPosition=" + currentPosition);
		SendCurrentPositionToActivity(getCurrentPosition());
		sendMessageToActivity("STOP_PLAYING", "", 0);
	}

	/**
	 * Needs an existing player; resetting startTime makes the timer count from newPos, so seeking
	 * to 60000 reports about 60500 half a second later.
	 */
	void goToPosition(int newPos) {
		mediaPlayer.seekTo(newPos);

		startTime = System.currentTimeMillis();

		// Set current time
		Log.i(getCurrentMethodName(), "goToPosition: setting initialSeekPosition to" + newPos);
		setInitialSeekPosition(newPos);
		setCurrentPosition(getInitialSeekPosition());

		SendCurrentPositionToActivity(getCurrentPosition());
	}

	public int getDuration() {
		return duration;
	}

	public String getTrackName() {
		return trackName;
	}

	public String getAlbumName() {
		return albumName;
	}

	public String getArtistName() {
		return artistName;
	}

	/**
	 * Order matters: seek and reset startTime first so the first timer tick is correct, then
	 * persist the file, request focus, start timing and start the player; the focus result is only
	 * logged and playback starts either way.
	 */
	void onPlayerPrepared(MediaPlayer mp) {
		Log.i(getCurrentMethodName(), "OnPlayerPrepared: initialSeekPosition=" + getInitialSeekPosition());
		mp.seekTo(getInitialSeekPosition());
		setCurrentPosition(getInitialSeekPosition());

		startTime = System.currentTimeMillis();

		sendMessageToActivity("PLAYER_PREPARED", getCurrentFileName(), 0);
		
		Log.i(getCurrentMethodName(), "OnPlayerPrepared: sending CURRENT_POSITION=" + getCurrentPosition());
		SendCurrentPositionToActivity(getCurrentPosition());

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("lastFilePlayed", getCurrentFileName());
		editor.putInt("lastDuration", duration);
		// Фиксация изменений
		editor.commit();
		
		int result = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result) {
			Log.i(getCurrentMethodName(), "requestAudioFocus returned AUDIOFOCUS_REQUEST_GRANTED");
		} else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
			Log.i(getCurrentMethodName(), "requestAudioFocus returned AUDIOFOCUS_REQUEST_FAILED");
		}

		startTiming();
		
		mp.start();
		
	    String songName = artistName + " - " + trackName;
	    
	    Context context = getApplicationContext();
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Tapping the notification brings up MainActivity; CLEAR_TOP with SINGLE_TOP reuses an
		// existing instance instead of stacking a new one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		Notification notification = new Notification();
		notification.tickerText = "AK-47";
		notification.icon = R.drawable.play;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.setLatestEventInfo(context, "AK-47 Audio Player", songName, contentIntent);
		startForeground(NOTIFICATION_ID, notification);
		
		sendMessageToActivity("CHECK_FOR_ENABLE", "", 0);
	}
	
	/**
	 * On the system's becoming-noisy broadcast, for example when headphones are unplugged,
	 * playback is paused if it was running.
	 */
	private final BroadcastReceiver headphonesReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
	        	Log.i(getCurrentMethodName(), "Headphones removed");

	            // pause playback
	            if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
	            	Pause();
	            }
	            sendMessageToActivity("CHECK_FOR_ENABLE", "", 0);
	        }
	    }
	};

	private IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
	
	/**
	 * GAIN recreates a released player without starting it, or resumes a focus-paused track, and
	 * always restores full volume after ducking; LOSS zeroes the position and releases the player;
	 * LOSS_TRANSIENT pauses and marks isPausedByAF; CAN_DUCK lowers the volume to 0.1.
	 */
	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
	    public void onAudioFocusChange(int focusChange) {
	    	switch (focusChange) {
	    		case AudioManager.AUDIOFOCUS_GAIN:
	    			// resume playback
	    			Log.i(getCurrentMethodName(), "AUDIOFOCUS_GAIN");
	    			if (mediaPlayer == null) {
	    				initMediaPlayer();
	    			}
	    			else if (isPaused && (isPausedByAF)) {
	    				Log.i(getCurrentMethodName(), "AUDIOFOCUS_GAIN: " + isPaused + " " + isPausedByAF);
	    				playCurrentTrack();
	    				Log.i(getCurrentMethodName(), "AUDIOFOCUS_GAIN: mediaPlayer.isPlaying()=" + mediaPlayer.isPlaying());
	    			}

	    			mediaPlayer.setVolume(1.0f, 1.0f);
	    			
	    			sendMessageToActivity("CHECK_FOR_ENABLE", "", 0);
	    			break;

	    		case AudioManager.AUDIOFOCUS_LOSS:
	    			// Lost focus for an unbounded amount of time: stop playback and release media player
	    			Log.i(getCurrentMethodName(), "AUDIOFOCUS_LOSS");
	    			
	    			stopPlaying(true);
	    			releaseMediaPlayer();
	    			
	    			sendMessageToActivity("CHECK_FOR_ENABLE", "", 0);
	    			break;
	    			
	    		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
	    			// Lost focus for a short time, but we have to stop
	    			// playback. We don't release the media player because playback
	    			// is likely to resume
	    			Log.i(getCurrentMethodName(), "AUDIOFOCUS_LOSS_TRANSIENT");
	    			if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
	    				Pause();
	    				isPausedByAF = true;
	    			}

	    			sendMessageToActivity("CHECK_FOR_ENABLE", "", 0);
	    			break;
	    			
	    		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
	    			// Lost focus for a short time, but it's ok to keep playing
	    			// at an attenuated level
	    			Log.i(getCurrentMethodName(), "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
	    			if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
	    				mediaPlayer.setVolume(0.1f, 0.1f);
	    			}

					break;
	    			
	    		case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
	    			// не удалось получить фокус
					Log.i(getCurrentMethodName(), "AUDIOFOCUS_REQUEST_FAILED");

					break;
	    	}
	    }
	};


	/**
	 * Computes position as initialSeekPosition plus elapsed time, for example 30000 plus 1200 ms
	 * since startTime gives 31200, broadcasts it, and reposts itself every 500 ms until stopTiming
	 * removes it; the repost sits outside the try, so an exception does not end the loop.
	 */
	private Runnable updateTiming = new Runnable() {
		public void run() {
			try {
				setCurrentPosition((int) (getInitialSeekPosition() + System.currentTimeMillis() - startTime));
				SendCurrentPositionToActivity(getCurrentPosition());
			} catch (Exception e) {
				Log.e(getCurrentMethodName(), e.getMessage(), e);
			}
			
			handler.postDelayed(updateTiming, 500);
		}
	};
	
	

	/** Stops your timer callbacks */
	public void stopTiming() {
		handler.removeCallbacks(updateTiming);
	}

	/** Starts your timer callbacks */
	public void startTiming() {
		// The first tick comes 500 ms after the call, not at once.
		handler.postDelayed(updateTiming, 500);
	}

	/**
	 * An index of -1 is ignored; an empty list clears the track state; otherwise the index wraps
	 * by the list size, so 5 in a four-track list selects 1, and the new track plays only if the
	 * old one was playing or had just finished.
	 */
	void selectTrack(int i) {
		if (-1 != i) {
			if (tracks.isEmpty()) {
				currentTrackNo = -1;
				duration = 0;
				artistName = "";
				albumName = "";
				trackName = "";

				setInitialSeekPosition(0);
				setCurrentPosition(0);
				duration = 0;
			} else {
				boolean wasPlaying = false;
				if ((mediaPlayer != null) && (mediaPlayer.isPlaying() || playNextTrack)) {
					wasPlaying = true;
				}
				
				// Focus is abandoned before stopping so the old track's focus does not carry over;
				// onPlayerPrepared requests it again when the new file starts.
				am.abandonAudioFocus(afChangeListener);

				stopPlaying(false);

				// Only a real index is recorded as previous, so after setFolderName sets
				// currentTrackNo to -1 the previous track stays -1.
				if (currentTrackNo >= 0) {
					previousTrackNo = currentTrackNo;
				}
				currentTrackNo = i % tracks.size();

				readID3Tags(getCurrentFileName());

				sendMessageToActivity("SELECT_TRACK", getCurrentFileName(), currentTrackNo);

				if (wasPlaying) {
					PlayFile(getCurrentFileName());
				}
			}
		}
	}
	
	/**
	 * Returns -1 for an empty list, which selectTrack ignores. In sequence mode it steps forward
	 * and wraps, so the last of three tracks goes to 0. In shuffle mode trackNo starts equal to
	 * prevTrackNo, so the loop draws until it differs; with one track it draws 0 once and stops
	 * because the loop condition is false.
	 */
	int getNextTrackNo() {
		int totalTracks = tracks.size(); 
		int trackNo = getCurrentTrackNo(); 
		int prevTrackNo = currentTrackNo;
		
		if (-1 != trackNo) {
			if (bShuffle) {
				do {
					if (trackNo != prevTrackNo) {
						break;
					} else {
						trackNo = generator.nextInt(tracks.size());
					}
					
					// При определенном раскладе рандом может работать бесконечно долго.
				} while (1 != tracks.size()); 
				
				
			} else
			if (trackNo < totalTracks - 1) {
				trackNo++;
			} else { 
				trackNo = 0;
			}
			
		}

		return trackNo;
	}

	void nextTrack() {
		setInitialSeekPosition(0);
		setCurrentPosition(getInitialSeekPosition());
		
		selectTrack(getNextTrackNo());
		Log.i(getCurrentMethodName(), "nextTrack: CURRENT_POSITION=" + getCurrentPosition());
		SendCurrentPositionToActivity(getCurrentPosition());
	}

	/**
	 * reset comes first because setDataSource is only valid on an idle player; any exception is
	 * logged and leaves the player unprepared.
	 */
	void PlayFile(String fileName) {
		try {
			initMediaPlayer();

			mediaPlayer.reset();
			
			// Try to read the audio file
			mediaPlayer.setDataSource(fileName);

			if (async) {
				// Calls onPrepared when it's ready to start playing
				mediaPlayer.prepareAsync();
			} else {
				mediaPlayer.prepare();
				onPlayerPrepared(mediaPlayer);
			}
			
			Log.i(getCurrentMethodName(), "PlayFile: previousTrackNo=" + getPreviousTrackNo());
		} catch (Exception e) {
			Log.e(getCurrentMethodName(), e.getMessage(), e);
		}
	}

	public void anotherTrack(int trackNo) {
		setInitialSeekPosition(0);
		setCurrentPosition(getInitialSeekPosition());
		
		selectTrack(trackNo);
		SendCurrentPositionToActivity(getCurrentPosition());
	}
	
	/**
	 * selectTrack saves the current index as previous before switching, so repeated calls toggle
	 * between the same two tracks.
	 */
	public void previousTrack() {
		setInitialSeekPosition(0);
		setCurrentPosition(getInitialSeekPosition());

		selectTrack(previousTrackNo);
		SendCurrentPositionToActivity(getCurrentPosition());
	}

	/**
	 * PlayFile restarts from initialSeekPosition, which Pause set to the paused position, so
	 * playback resumes where it stopped.
	 */
	public void playCurrentTrack() {
		isPaused = false;
		isPausedByAF = false;
		
		PlayFile(getCurrentFileName());
	}
	
	/**
	 * Needs an existing player. The timer is removed before its last computed position becomes the
	 * new seek offset, so no later tick can change it; the foreground notification is kept with a
	 * pause icon.
	 */
	public void Pause() {
		isPaused = true;

		handler.removeCallbacks(updateTiming);
		
		// Set the current position as the new initialSeekPosition
		setInitialSeekPosition(getCurrentPosition());
		
		mediaPlayer.pause();

		String songName = artistName + " - " + trackName;
	    
	    Context context = getApplicationContext();
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		Notification notification = new Notification();
		notification.tickerText = "AK-47";
		notification.icon = R.drawable.pause;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.setLatestEventInfo(context, "AK-47 Audio Player", songName,
				contentIntent);
		startForeground(NOTIFICATION_ID, notification);

		sendMessageToActivity("CHECK_FOR_ENABLE", "", 0);

		saveSettings();
	}
	
	/**
	 * The position getters and setters synchronize on the service instance, guarding the shared
	 * position fields that the timer and the player callbacks update.
	 */
	synchronized int getInitialSeekPosition(){
		Log.i(getCurrentMethodName(), "getInitialSeekPosition: this=" + this.toString());
		return initialSeekPosition;
	}
	
	synchronized int getCurrentPosition() {
		return currentPosition;
	}
	
	synchronized void setInitialSeekPosition(int pos){
		Log.i(getCurrentMethodName(), this.toString() + ": " + "setInitialSeekPosition(" + pos + ") called by " + getCallingMethodName());
		initialSeekPosition = pos;
	}
	
	synchronized void setCurrentPosition(int pos){
		currentPosition = pos;
	}
	
	/**
	 * Falls back to "Unknown artist", "Unknown album" and the bare file name when tags are empty
	 * or unreadable; with no '/' in the path, lastIndexOf gives -1 and the whole name is used.
	 */
	void readID3Tags(String fileName) {
		String shortFileName = "";
		try {
			// Find the name of the track without absolute path
			int lastSlash = fileName.lastIndexOf('/');
			shortFileName = fileName.substring(lastSlash + 1, fileName.length());

			File src = new File(fileName);

			AudioFile f = AudioFileIO.read(src);
			
			Tag tag = f.getTagOrCreateDefault();
			artistName = tag.getFirst(FieldKey.ARTIST);
			artistName = (artistName.length() > 0) ? artistName
					: "Unknown artist";
			albumName = tag.getFirst(FieldKey.ALBUM);
			albumName = (albumName.length() == 0) ? "Unknown album" : albumName;
			trackName = tag.getFirst(FieldKey.TITLE);
			trackName = (trackName.length() == 0) ? shortFileName
					: trackName;

			// duration is set from the audio header here and to 0 on failure, replacing any value
			// restored from settings.
			duration = f.getAudioHeader().getTrackLength();
		} catch (Exception e) {
			Log.e(getCurrentMethodName(), e.getMessage(), e);
			artistName = "Unknown artist";
			albumName = "Unknown album";
			trackName = (shortFileName.length() > 0) ? shortFileName
					: "Unknown track";

			duration = 0;
		}
	}
}
