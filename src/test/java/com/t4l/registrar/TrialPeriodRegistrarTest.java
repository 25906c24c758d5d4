/*
 * Checks how TrialPeriodRegistrar counts a trial and locks the program, using three in-memory
 * preference stores that are made fresh before each test, so dates written by one test never reach
 * the next. registrar() supplies the application name and version. Each test writes start dates
 * under KEY, then asks for the days left and the lock state.
 */
package com.t4l.registrar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.t4l.prefs.PreferenceManager;

import java.util.Date;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/**
 * The trial counts from the earliest start any store recorded, and no code passes it.
 */
public class TrialPeriodRegistrarTest {

	/**
	 * Milliseconds in one day, computed in long arithmetic so multiples such as 12 * DAY and 31 *
	 * DAY are also long.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * The tests read and write start dates under this key, which pairs with the name "TestApp" and
	 * version 3 that registrar() returns.
	 */
	static final String KEY = "TestApp3.trial.started";

	@Before
	public void emptyStores() {
		// The stores are static fields shared by every registrar, so a date left over from another
		// test would change the day counts below.
		PreferenceManager.roaming = new PreferenceManager("roaming", new Properties());
		PreferenceManager.nonroaming = new PreferenceManager("nonroaming", new Properties());
		PreferenceManager.hidden = new PreferenceManager("hidden", new Properties());
	}

	static TrialPeriodRegistrar registrar() {
		return new TrialPeriodRegistrar() {
			public String getApplicationName() {
				return "TestApp";
			}

			public int getApplicationVersion() {
				return 3;
			}

			public String getCompletionURL() {
				return "http://localhost/";
			}
		};
	}

	@Test
	public void daysCountFromTheEarliestRecordedStart() {
		Date earliest = new Date(System.currentTimeMillis() - 12 * DAY);
		PreferenceManager.hidden.setDate(KEY, earliest);
		PreferenceManager.roaming.setDate(KEY, new Date(System.currentTimeMillis() - 2 * DAY));

		TrialPeriodRegistrar r = registrar();

		// Worked number: hidden says 12 days ago and roaming says 2 days ago, so the earliest
		// wins, and 12 days used leaves 18, a 30-day trial in all.
		assertEquals(18, r.getDaysLeftInTrialPeriod());
		assertFalse(r.isLockedDown());
		// the earliest start is written back to every store, so deleting one cannot reset it
		assertEquals(earliest, PreferenceManager.roaming.getDate(KEY, null));
		assertEquals(earliest, PreferenceManager.nonroaming.getDate(KEY, null));
	}

	@Test
	public void anExpiredTrialStaysLockedWhateverCodeIsEntered() {
		// Thirty-one days back is one day past that 30-day span, so the trial has run out and days
		// left stops at 0 instead of going negative.
		PreferenceManager.nonroaming.setDate(KEY, new Date(System.currentTimeMillis() - 31 * DAY));
		TrialPeriodRegistrar r = registrar();
		assertTrue(r.isLockedDown());
		assertEquals(0, r.getDaysLeftInTrialPeriod());

		String[] codes = { "", "ABC-DEF-GHI-JKL", "IB3M-1234-5678-9012" };
		for (int i = 0; i < codes.length; i++) {
			// Every one of the three codes gets a non-null answer from register, none counts as an
			// upgrade or old code, and afterwards the program is still unregistered and locked.
			assertNotNull(r.register(codes[i], "", true));
			assertFalse(Code.isUpgradeCode(codes[i]));
			assertFalse(Code.isOldCode(codes[i], 10));
		}
		assertFalse(r.isRegistered());
		assertTrue(r.isLockedDown());
	}
}
