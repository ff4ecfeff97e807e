/*
 * Each test drives one user job through PlayerStart and then asserts what the screen, the service
 * and its MediaPlayer show. PlayerStart opens MainActivity bound to PlayerService over a folder
 * saved in shared preferences, and step() plays buttons, list taps, seeks, broadcasts, focus
 * changes and errors. idle() moves the main looper's clock, so timers and track completions run.
 * open() must come first in each test, because step() and idle() work on the screen and service it
 * sets. Audio files are written as real MP3 frames, so their lengths and tags can be read.
 */
package com.vallavan.ak47audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.View;

import com.lamerman.FileDialog;

import java.io.File;
import java.io.FileOutputStream;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** One test a job of the player, each joined as the start joins it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	/**
	 * Gives each test a fresh folder, so twoTracks and j11 can both name theirs "music" without
	 * clashing.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * JUnit makes a new instance for each test, so each test gets its own PlayerStart, and open()
	 * fills its screen, activity and service fields.
	 */
	PlayerStart player = new PlayerStart();

	/** Writes seconds of silent MPEG-1 Layer III frames (32 kbit/s, 44.1 kHz, mono), tagged unless artist is null. */
	static File mp3(File dir, String name, int seconds, String artist, String album, String title) throws Exception {
		File file = new File(dir, name);
		// Needed for names with a folder part such as "sub/b.mp3"; without it the stream would
		// fail to open.
		file.getParentFile().mkdirs();
		// Only the four header bytes are set, so every frame is the same and the rest of it is
		// zeros.
		byte[] frame = new byte[104];
		frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = 0x10; frame[3] = (byte) 0xC4;
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Each frame holds 1152 samples at 44100 per second, so 10 seconds gives 441000 / 1152
			// = 382 frames; the integer division drops the fraction, leaving the file just under
			// 10 s.
			for (int i = 0; i < seconds * 44100 / 1152; i++)
				out.write(frame);
		}
		// A null artist leaves the file untagged, which j11 needs to see the fallback texts.
		if (artist != null) {
			AudioFile audio = AudioFileIO.read(file);
			// Creates the file's default tag type when it has none, as these freshly written files
			// don't.
			Tag tag = audio.getTagOrCreateAndSetDefault();
			tag.setField(FieldKey.ARTIST, artist);
			tag.setField(FieldKey.ALBUM, album);
			tag.setField(FieldKey.TITLE, title);
			// Writes the tag into the file; without it the player would read an untagged file.
			audio.commit();
		}
		return file;
	}

	/** Two tagged tracks, one in a subfolder, and a file that is no track. */
	File twoTracks() throws Exception {
		File dir = temp.newFolder("music");
		mp3(dir, "a.mp3", 10, "Artist A", "Album A", "Title A");
		mp3(dir, "sub/b.mp3", 20, "Artist B", "Album B", "Title B");
		// An empty non-audio file that j1 expects to be left out of the list of two.
		new File(dir, "notes.txt").createNewFile();
		return dir;
	}

	@Test
	public void j1OpenThePlayer() throws Exception {
		MainActivity screen = player.open(twoTracks().getPath());
		assertEquals(2, screen.getListView().getCount());
		// Rows are paths relative to the chosen folder with a leading slash, in sorted order, so
		// "/a.mp3" comes before "/sub/b.mp3".
		assertEquals("/a.mp3", screen.getListView().getItemAtPosition(0));
		assertEquals("/sub/b.mp3", screen.getListView().getItemAtPosition(1));
		// On open the first row is checked and its tags and length fill the info views.
		assertTrue(screen.getListView().isItemChecked(0));
		assertEquals("Artist A", PlayerStart.text(screen.artistTextView));
		assertEquals("Album A", PlayerStart.text(screen.albumTextView));
		assertEquals("Title A", PlayerStart.text(screen.trackNameTextView));
		assertEquals("00:00:10", PlayerStart.text(screen.totalDurationTextView));
		assertEquals("Total 2 tracks", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.playBtn.isEnabled());
		assertEquals(View.GONE, screen.emptyListWarning.getVisibility());
	}

	@Test
	public void j1OpenThePlayerOnAnEmptyFolder() throws Exception {
		// An empty folder hides the list, shows the warning and disables play, while the toast
		// still reports a count of zero.
		MainActivity screen = player.open(temp.newFolder("empty").getPath());
		assertEquals(View.VISIBLE, screen.emptyListWarning.getVisibility());
		assertEquals(View.GONE, screen.getListView().getVisibility());
		assertFalse(screen.playBtn.isEnabled());
		assertEquals("Total 0 tracks", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j2ChooseAFolder() throws Exception {
		File dir = twoTracks();
		File other = temp.newFolder("other");
		File picked = mp3(other, "x.mp3", 5, "Artist X", "Album X", "Title X");
		mp3(other, "y.mp3", 5, "Artist Y", "Album Y", "Title Y");
		MainActivity screen = player.open(dir.getPath());
		// Playing first lets the cancel case show that playback goes on untouched.
		player.step("play");
		shadowOf(screen).clickMenuItem(R.id.folder);
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(FileDialog.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(dir.getPath(), started.intent.getStringExtra("START_PATH"));

		// Cancel passes null data; the list keeps its two rows and the track keeps playing.
		shadowOf(screen).callOnActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
		player.idle(0);
		assertEquals(2, screen.getListView().getCount());
		assertTrue(screen.mService.mediaPlayer.isPlaying());

		// The list is told of the refilled rows as the new folder is shown, before any layout.
		int[] listed = {-1};
		// Registered only after the cancel, so only the OK result's broadcast can set the count.
		// The one-element array lets the anonymous receiver write it, and -1 stays if no
		// NEW_FOLDER broadcast arrives.
		screen.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if ("NEW_FOLDER".equals(intent.getStringExtra(MainActivity.TOPIC)))
					listed[0] = screen.getListView().getCount();
			}
		}, new IntentFilter(MainActivity.BROADCAST_ACTION));
		// A file is picked rather than a folder; the assertions below expect the list to show that
		// file's folder, x and y, with x first.
		shadowOf(screen).callOnActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", picked.getPath()));
		player.idle(0);
		assertEquals(2, listed[0]);
		// Choosing a new folder stops playback, starts at the first row and so disables prev.
		assertFalse(screen.mService.mediaPlayer.isPlaying());
		assertEquals(2, screen.getListView().getCount());
		assertEquals("/x.mp3", screen.getListView().getItemAtPosition(0));
		assertEquals("Title X", PlayerStart.text(screen.trackNameTextView));
		assertEquals("Total 2 tracks", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.prevBtn.isEnabled());
	}

	@Test
	public void j3Play() throws Exception {
		MainActivity screen = player.open(twoTracks().getPath());
		player.step("play");
		assertTrue(screen.mService.mediaPlayer.isPlaying());
		assertEquals(View.VISIBLE, screen.pauseBtn.getVisibility());
		assertEquals(View.GONE, screen.playBtn.getVisibility());
		assertTrue(screen.seekBar.isEnabled());
		// While playing, the foreground notification carries the play icon and the audio focus
		// request uses the service's own listener.
		assertEquals(R.drawable.play, shadowOf(screen.mService).getLastForegroundNotification().icon);
		assertEquals(screen.mService.afChangeListener, shadowOf(screen.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener);
		// Two seconds of clock advance the timing view from 00:00:00 to 00:00:02.
		player.idle(2000);
		assertEquals("00:00:02", PlayerStart.text(screen.timingTextView));
	}

	@Test
	public void j4PauseAndResume() throws Exception {
		MainActivity screen = player.open(twoTracks().getPath());
		player.step("play");
		player.idle(3000);
		player.step("pause");
		assertFalse(screen.mService.mediaPlayer.isPlaying());
		assertEquals(View.VISIBLE, screen.playBtn.getVisibility());
		assertEquals(R.drawable.pause, shadowOf(screen.mService).getLastForegroundNotification().icon);
		// Pausing after 3000 ms saves that position under "lastPosition".
		assertEquals(3000, screen.getSharedPreferences(PlayerService.PREFS_NAME, 0).getInt("lastPosition", 0));
		// The clock moving while paused must not move the position; play resumes at 3000 give or
		// take 100 ms.
		player.idle(5000);
		player.step("play");
		assertTrue(screen.mService.mediaPlayer.isPlaying());
		assertEquals(3000, screen.mService.mediaPlayer.getCurrentPosition(), 100);
		assertEquals("00:00:03", PlayerStart.text(screen.timingTextView));
	}

	@Test
	public void j5Next() throws Exception {
		MainActivity screen = player.open(twoTracks().getPath());
		player.step("play");
		player.step("next");
		assertTrue(screen.getListView().isItemChecked(1));
		assertEquals("Title B", PlayerStart.text(screen.trackNameTextView));
		assertTrue(screen.mService.mediaPlayer.isPlaying());
		// From the last of two rows, next wraps to row 0 and keeps playing.
		player.step("next");
		assertTrue(screen.getListView().isItemChecked(0));
		assertTrue(screen.mService.mediaPlayer.isPlaying());
	}

	@Test
	public void j6Previous() throws Exception {
		MainActivity screen = player.open(twoTracks().getPath());
		// Prev is disabled on the first row and enabled once another row is current, even without
		// playing.
		assertFalse(screen.prevBtn.isEnabled());
		player.step("next");
		assertTrue(screen.prevBtn.isEnabled());
		player.step("prev");
		assertTrue(screen.getListView().isItemChecked(0));
		assertEquals("Title A", PlayerStart.text(screen.trackNameTextView));
	}

	@Test
	public void j7Shuffle() throws Exception {
		MainActivity screen = player.open(twoTracks().getPath());
		player.step("shuffle");
		assertTrue(screen.mService.getShuffle());
		assertEquals(R.drawable.btn_shuffle_on, shadowOf(screen.shuffleBtn.getDrawable()).getCreatedFromResId());
		// With two tracks, shuffle can only move from row 0 to row 1.
		player.step("next");
		assertTrue(screen.getListView().isItemChecked(1));
		player.step("shuffle");
		assertFalse(screen.mService.getShuffle());
		assertEquals(R.drawable.btn_shuffle, shadowOf(screen.shuffleBtn.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void j8PickATrackFromTheList() throws Exception {
		MainActivity screen = player.open(twoTracks().getPath());
		player.step("play");
		// Tapping a row while playing switches to that track and keeps playing it.
		player.step("row=1");
		assertTrue(screen.getListView().isItemChecked(1));
		assertEquals("Artist B", PlayerStart.text(screen.artistTextView));
		assertTrue(screen.mService.mediaPlayer.isPlaying());
	}

	@Test
	public void j9Seek() throws Exception {
		MainActivity screen = player.open(twoTracks().getPath());
		player.step("play");
		// Runs the full drag sequence, start, progress from the user, stop, so the listener seeks
		// to 5000 ms.
		player.step("seek=5000");
		assertEquals(5000, screen.mService.mediaPlayer.getCurrentPosition(), 100);
		assertEquals("00:00:05", PlayerStart.text(screen.timingTextView));
		player.idle(1000);
		assertEquals("00:00:06", PlayerStart.text(screen.timingTextView));
	}

	@Test
	public void j10GoOnAtATracksEnd() throws Exception {
		MainActivity screen = player.open(twoTracks().getPath());
		player.step("play");
		// 10500 ms passes the first track's length of about 10 s, so completion moves to row 1 and
		// goes on playing.
		player.idle(10500);
		assertTrue(screen.getListView().isItemChecked(1));
		assertTrue(screen.mService.mediaPlayer.isPlaying());
	}

	@Test
	public void j11TrackInformationWhereTagsAreMissing() throws Exception {
		File dir = temp.newFolder("music");
		// An untagged 65 s file shows fallback artist and album, the file name as title and
		// 00:01:05 as its length.
		mp3(dir, "plain.mp3", 65, null, null, null);
		MainActivity screen = player.open(dir.getPath());
		assertEquals("Unknown artist", PlayerStart.text(screen.artistTextView));
		assertEquals("Unknown album", PlayerStart.text(screen.albumTextView));
		assertEquals("plain.mp3", PlayerStart.text(screen.trackNameTextView));
		assertEquals("00:01:05", PlayerStart.text(screen.totalDurationTextView));
	}

	@Test
	public void j12RememberWhereItWas() throws Exception {
		File dir = twoTracks();
		MainActivity screen = player.open(dir.getPath());
		// Leaves row 1 current with row 0 as previous, shuffle on and a paused position of 4000
		// ms, all of which must survive the restart.
		player.step("next");
		player.step("shuffle");
		player.step("play");
		player.step("seek=4000");
		player.step("pause");
		screen = restart();
		// open(null) in restart keeps the saved folder, so everything below is read back from what
		// the service saved.
		assertEquals(dir.getPath(), screen.mService.getFolderName());
		assertTrue(screen.getListView().isItemChecked(1));
		assertEquals("00:00:04", PlayerStart.text(screen.timingTextView));
		assertTrue(screen.mService.getShuffle());
		assertEquals(0, screen.mService.getPreviousTrackNo());
		player.step("play");
		assertEquals(4000, screen.mService.mediaPlayer.getCurrentPosition(), 100);

		// With b.mp3 gone only one track remains, so the saved row 1 no longer exists and the
		// restart falls back to row 0 at 00:00:00.
		new File(dir, "sub/b.mp3").delete();
		screen = restart();
		assertTrue(screen.getListView().isItemChecked(0));
		assertEquals("00:00:00", PlayerStart.text(screen.timingTextView));
	}

	/**
	 * Returns the new screen, because restart replaces player.screen and the old reference points
	 * at the destroyed activity.
	 */
	MainActivity restart() {
		player.step("restart");
		return player.screen;
	}

	@Test
	public void j13HeadphonesUnplugged() throws Exception {
		MainActivity screen = player.open(twoTracks().getPath());
		// Headphones unplugged while nothing plays leave the pause flag unset; while playing they
		// pause and bring back the play button.
		player.step("noisy");
		assertFalse(screen.mService.getIsPaused());
		player.step("play");
		player.step("noisy");
		assertTrue(screen.mService.getIsPaused());
		assertFalse(screen.mService.mediaPlayer.isPlaying());
		assertEquals(View.VISIBLE, screen.playBtn.getVisibility());
	}

	@Test
	public void j14AudioFocus() throws Exception {
		MainActivity screen = player.open(twoTracks().getPath());
		player.step("play");
		// Transient loss pauses and gain resumes; ducking lowers the volume to 0.1 and gain brings
		// it back to 1.0.
		player.step("focus=" + AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(screen.mService.mediaPlayer.isPlaying());
		player.step("focus=" + AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(screen.mService.mediaPlayer.isPlaying());
		player.step("focus=" + AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.1f, shadowOf(screen.mService.mediaPlayer).getLeftVolume(), 0.001f);
		player.step("focus=" + AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1.0f, shadowOf(screen.mService.mediaPlayer).getLeftVolume(), 0.001f);
		player.idle(2000);
		// Full loss releases the player, so mediaPlayer becomes null and the timing resets to
		// 00:00:00.
		player.step("focus=" + AudioManager.AUDIOFOCUS_LOSS);
		assertNull(screen.mService.mediaPlayer);
		assertEquals("00:00:00", PlayerStart.text(screen.timingTextView));
	}

	@Test
	public void j15PlayerError() throws Exception {
		MainActivity screen = player.open(twoTracks().getPath());
		player.step("play");
		player.idle(2000);
		// Fires the error listener with what 1 and extra 0: a toast, the play button back and the
		// foreground state stopped.
		player.step("error");
		assertEquals("Player error", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, screen.playBtn.getVisibility());
		assertTrue(shadowOf(screen.mService).isForegroundStopped());
		player.idle(1000);
		// A second later the position reads 0, so the timer after an error reports no stale
		// position.
		assertEquals(0, screen.mService.getCurrentPosition());
	}

	@Test
	public void j16WakeLockWhileInFront() throws Exception {
		MainActivity screen = player.open(twoTracks().getPath());
		// The wake lock follows the activity: held while resumed, released on pause and taken
		// again on resume.
		assertTrue(screen.wakeLock.isHeld());
		player.activity.pause();
		assertFalse(screen.wakeLock.isHeld());
		player.activity.resume();
		assertTrue(screen.wakeLock.isHeld());
	}
}
