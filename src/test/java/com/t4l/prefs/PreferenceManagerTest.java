/*
 * Saves values of several kinds into the roaming, shared and hidden preference stores, clears the
 * roaming store and initializes again, then reads every value back. A static block points
 * user.home at a fresh temporary folder when the class loads, and file names carry System.nanoTime
 * so runs don't collide. After each test the files are deleted from the roaming preference folder
 * and from the working directory.
 */
package com.t4l.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

/**
 * Values set through PreferenceManager as the programs use it are still there after a restart.
 */
public class PreferenceManagerTest {

	static {
		try {
			// Set in the static initializer, so it is in place before any test method or @After
			// step builds a preference path.
			System.setProperty("user.home", Files.createTempDirectory("prefs-home").toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	final String name = "Test " + System.nanoTime() + " Prefs.pref";
	final String hiddenName = "test" + System.nanoTime() + ".cfg";

	@After
	public void removeFiles() throws Exception {
		// The files are deleted from both folders; deleting a file that is not there just returns
		// false.
		String[] folders = { FilePreferenceHandler.getRoamingPrefFolder(), new File(".").getCanonicalPath() };
		for (int i = 0; i < folders.length; i++) {
			new File(folders[i], name).delete();
			new File(folders[i], hiddenName).delete();
		}
	}

	@Test
	public void valuesSurviveARestart() {
		PreferenceManager.initialize(name, hiddenName);
		Date started = new Date(1000000000000L);
		PreferenceManager.roaming.setBoolean("large.buttons", false);
		PreferenceManager.roaming.setFloat("dialog.font.size", 16f);
		PreferenceManager.roaming.setColor("color.key", new Color(10, 20, 30));
		PreferenceManager.roaming.setString("locale.key", "es");
		PreferenceManager.roaming.setString("gone", "x");
		// Setting null removes the key, so after the restart it reads as the given default, null.
		PreferenceManager.roaming.setString("gone", null);
		PreferenceManager.shared.setEncryptedString("ftpaccount.1.password", "secret");
		PreferenceManager.hidden.setDate("Test3.trial.started", started);
		// Each store is saved on its own; save returns true on success.
		assertTrue(PreferenceManager.roaming.save());
		assertTrue(PreferenceManager.shared.save());
		assertTrue(PreferenceManager.hidden.save());

		// Clearing roaming before initializing again makes the reads below stand in for a restart.
		PreferenceManager.roaming = null;
		PreferenceManager.initialize(name, hiddenName);

		assertFalse(PreferenceManager.roaming.getBoolean("large.buttons", true));
		assertEquals(16f, PreferenceManager.roaming.getFloat("dialog.font.size", 12f), 0f);
		assertEquals(new Color(10, 20, 30), PreferenceManager.roaming.getColor("color.key", Color.black));
		assertEquals("es", PreferenceManager.roaming.getString("locale.key", "default"));
		assertNull(PreferenceManager.roaming.getString("gone", null));
		// A key never set gives back the default passed in, 7.
		assertEquals(7, PreferenceManager.roaming.getInt("never.set", 7));
		assertEquals("secret", PreferenceManager.shared.getEncryptedString("ftpaccount.1.password", null));
		assertEquals(started, PreferenceManager.hidden.getDate("Test3.trial.started", null));
	}
}
