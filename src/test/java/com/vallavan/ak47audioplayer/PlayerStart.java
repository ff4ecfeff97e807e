package com.vallavan.ak47audioplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lamerman.FileDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Stream;

import org.jaudiotagger.audio.AudioFileIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the player under Robolectric, which stands in for Android here, and does the host's part:
 * the folder to scan is stored as the saved folder, PlayerService is built and its binder handed
 * to MainActivity's bindService, MediaPlayer is told each file's length, and the screen is printed.
 * Run it with: mvn -q test -Dtest=PlayerStart -Dmusic=/path/to/folder [-Dsteps="play wait=2000 pause"]
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
	Application app;
	ServiceController<PlayerService> service;
	ActivityController<MainActivity> activity;
	MainActivity screen;
	FileDialog picker;
	ShadowActivity.IntentForResult pickerStart;
	String toldFolder;

	/** Opens the player; a null folder keeps the one saved by an earlier run of the service. */
	public MainActivity open(String folder) {
		app = RuntimeEnvironment.getApplication();
		if (folder != null)
			app.getSharedPreferences(PlayerService.PREFS_NAME, 0).edit().putString("folderName", folder).commit();
		service = Robolectric.buildService(PlayerService.class).create();
		tellLengths();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
				service.get().onBind(null));
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		screen = activity.get();
		idle(0);
		return screen;
	}

	/** Lets ms of the clock go by, running what falls due in it. */
	public void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		tellLengths();
	}

	/** Tells Robolectric's MediaPlayer the length of each audio file under the service's folder, once a folder. */
	void tellLengths() {
		if (service.get().getFolderName().equals(toldFolder))
			return;
		toldFolder = service.get().getFolderName();
		try (Stream<Path> files = Files.walk(Paths.get(toldFolder))) {
			files.filter(Files::isRegularFile).forEach(f -> {
				try {
					int ms = (int) (AudioFileIO.read(f.toFile()).getAudioHeader().getPreciseTrackLength() * 1000);
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.toString()), new ShadowMediaPlayer.MediaInfo(ms, 0));
				} catch (Exception e) {
					// Not an audio file: the player cannot play it.
				}
			});
		} catch (IOException e) {
			// No such folder: nothing to tell.
		}
	}

	/** The user's steps: a button (prev, play, pause, stop, next, shuffle), row=N, seek=ms, wait=ms, folder,
	 * pick=name, select, back, noisy, focus=N, error, leave, restart. */
	public void step(String step) {
		String[] s = step.split("=", 2);
		switch (s[0]) {
		case "row":
			ListView list = screen.getListView();
			int row = Integer.parseInt(s[1]);
			list.performItemClick(null, row, row);
			break;
		case "seek":
			SeekBar bar = screen.seekBar;
			SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
			drag.onStartTrackingTouch(bar);
			bar.setProgress(Integer.parseInt(s[1]));
			drag.onProgressChanged(bar, Integer.parseInt(s[1]), true);
			drag.onStopTrackingTouch(bar);
			break;
		case "wait":
			idle(Long.parseLong(s[1]));
			break;
		case "folder":
			shadowOf(screen).clickMenuItem(R.id.folder);
			pickerStart = shadowOf(screen).getNextStartedActivityForResult();
			picker = Robolectric.buildActivity(FileDialog.class, pickerStart.intent).setup().get();
			break;
		case "pick":
			ListView rows = picker.getListView();
			for (int i = 0; i < rows.getCount(); i++)
				if (rows.getItemAtPosition(i).equals(s[1]))
					rows.performItemClick(null, i, i);
			break;
		case "select":
			((ViewGroup) picker.getListView().getParent()).getChildAt(0).performClick();
			break;
		case "back":
			picker.onBackPressed();
			break;
		case "noisy":
			app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
			break;
		case "focus":
			shadowOf((AudioManager) app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener
					.onAudioFocusChange(Integer.parseInt(s[1]));
			break;
		case "error":
			shadowOf(screen.mService.mediaPlayer).invokeErrorListener(1, 0);
			break;
		case "leave":
			activity.pause().stop();
			break;
		case "restart":
			if (screen.hasWindowFocus())
				activity.pause().stop();
			activity.destroy();
			service.destroy();
			open(null);
			break;
		default:
			button(s[0]).performClick();
		}
		if (picker != null && picker.isFinishing()) {
			shadowOf(screen).callOnActivityResult(pickerStart.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
			picker = null;
		}
		idle(0);
	}

	/** What the screen shows, as text. */
	public String show() {
		StringBuilder out = new StringBuilder();
		if (picker != null) {
			out.append("Picker at ").append(picker.getTitle()).append('\n');
			for (int i = 0; i < picker.getListView().getCount(); i++)
				out.append("  ").append(picker.getListView().getItemAtPosition(i)).append('\n');
			return out.toString();
		}
		ListView list = screen.getListView();
		if (screen.emptyListWarning.getVisibility() == View.VISIBLE)
			out.append(screen.emptyListWarning.getText()).append('\n');
		for (int i = 0; i < list.getCount(); i++)
			out.append(list.isItemChecked(i) ? "[x] " : "[ ] ").append(list.getItemAtPosition(i)).append('\n');
		out.append("Artist: ").append(screen.artistTextView.getText()).append("\nAlbum: ").append(screen.albumTextView.getText())
				.append("\nTitle: ").append(screen.trackNameTextView.getText()).append('\n')
				.append(text(screen.timingTextView)).append(" / ").append(text(screen.totalDurationTextView)).append('\n');
		for (String name : new String[] {"prev", "play", "pause", "stop", "next", "shuffle"}) {
			View button = button(name);
			out.append(name).append(button.getVisibility() != View.VISIBLE ? "(hidden) " : button.isEnabled() ? " " : "(disabled) ");
		}
		out.append(screen.mService.getShuffle() ? "\nShuffle on" : "\nShuffle off");
		Notification note = shadowOf(service.get()).getLastForegroundNotification();
		out.append(note == null || shadowOf(service.get()).isForegroundStopped() ? ", no notification"
				: note.icon == R.drawable.play ? ", notification: play" : ", notification: pause");
		out.append(screen.wakeLock.isHeld() ? ", wake lock held" : ", wake lock free");
		return out.append("\nToast: ").append(ShadowToast.getTextOfLatestToast()).append('\n').toString();
	}

	View button(String name) {
		return screen.findViewById(screen.getResources().getIdentifier("btn_" + name, "id", app.getPackageName()));
	}

	static String text(TextView view) {
		return view.getText().toString();
	}

	@Test
	public void start() {
		open(System.getProperty("music"));
		System.out.println(show());
		String steps = System.getProperty("steps", "").trim();
		for (String step : steps.isEmpty() ? new String[0] : steps.split("\\s+")) {
			step(step);
			System.out.println("> " + step + "\n" + show());
		}
	}
}
