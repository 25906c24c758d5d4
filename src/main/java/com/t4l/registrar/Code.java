package com.t4l.registrar;

/**
 * The registration-code check.
 * <P>
 * No registration code is accepted: checkCode answers every code with an error, and
 * isUpgradeCode and isOldCode answer false. The programs therefore always run under the trial
 * period of TrialPeriodRegistrar, which nothing here can pass or extend.
 */
public class Code {

	/**
	 * Returns null for a valid code, otherwise the error to show. No code is valid, so the
	 * error is always returned.
	 */
	public static String checkCode(String applicationName, int version, String code) {
		// A missing or blank code gets a prompt rather than the invalid-code message.
		if (code == null || code.trim().length() == 0)
			return "Please enter a registration code.";
		return "This registration code is not valid.";
	}

	/** Whether code is an upgrade code. No code is accepted, so always false. */
	public static boolean isUpgradeCode(String code) {
		return false;
	}

	/** Whether code is a valid code of an older product. No code is accepted, so always false. */
	public static boolean isOldCode(String code, int version) {
		return false;
	}
}
