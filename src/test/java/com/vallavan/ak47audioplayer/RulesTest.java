/*
 * Checks the service and screen rules the jobs rely on, calling them directly without binding an
 * activity. Each service is built through Robolectric after its folder is stored in shared
 * preferences, and its scan runs at create time. The rules are: which files are listed and how,
 * how the next track is chosen, that selecting -1 changes nothing, the default folder, and the
 * hours:minutes:seconds timing text.
 */
package com.vallavan.ak47audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * A null folder writes nothing, so the service falls back to its default folder, as the
	 * external-storage test expects.
	 */
	PlayerService service(File folder) {
		if (folder != null)
			RuntimeEnvironment.getApplication().getSharedPreferences(PlayerService.PREFS_NAME, 0).edit()
					.putString("folderName", folder.getPath()).commit();
		return Robolectric.buildService(PlayerService.class).create().get();
	}

	/**
	 * Empty files are enough, because the scan goes by file name rather than content.
	 */
	File folder(String... names) throws Exception {
		File dir = temp.newFolder();
		for (String name : names) {
			File file = new File(dir, name);
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		return dir;
	}

	@Test
	public void scanKeepsMp3AndFlacInSubfoldersSortedAndShowsThemLessTheFolder() throws Exception {
		// Only .mp3 and .flac at any depth are listed, sorted, relative to the folder; the .txt
		// and .jpg files are dropped.
		File dir = folder("b.mp3", "sub/a.flac", "sub/deeper/c.mp3", "notes.txt", "cover.jpg");
		PlayerService service = service(dir);
		ArrayList<String> rows = new ArrayList<String>();
		service.getPlayList(rows);
		assertEquals(Arrays.asList("/b.mp3", "/sub/a.flac", "/sub/deeper/c.mp3"), rows);
	}

	@Test
	public void nextTrackNumber() throws Exception {
		PlayerService service = service(folder("a.mp3"));
		// With a single track the next number is 0 whether shuffle is off or on.
		assertEquals(0, service.getNextTrackNo());
		service.setShuffle(true);
		assertEquals(0, service.getNextTrackNo());

		service = service(folder("1.mp3", "2.mp3", "3.mp3"));
		service.setShuffle(true);
		// With three tracks and row 0 current, fifty shuffled draws never return the current row.
		for (int i = 0; i < 50; i++)
			assertNotEquals(0, service.getNextTrackNo());
	}

	@Test
	public void selectingNoTrackLeavesTheStateAlone() throws Exception {
		PlayerService service = service(folder("a.mp3", "b.mp3"));
		// Makes row 1 current and row 0 previous before the -1 selection, which must leave both as
		// they are.
		service.anotherTrack(1);
		service.selectTrack(-1);
		assertEquals(1, service.getCurrentTrackNo());
		assertEquals(0, service.getPreviousTrackNo());
	}

	@Test
	public void withNoSavedFolderTheMusicFolderOfExternalStorageIsScanned() {
		PlayerService service = service(null);
		assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC).getPath(),
				service.getFolderName());
	}

	@Test
	public void timingStringIsHoursMinutesSeconds() {
		MainActivity screen = new MainActivity();
		// 3725 s is 1 h 2 min 5 s, so "01:02:05"; 360000 s is 100 h, so the hours neither wrap at
		// 24 nor stop at two digits.
		assertEquals("01:02:05", screen.buildTimingString(3725));
		assertEquals("100:00:00", screen.buildTimingString(360000));
	}
}
