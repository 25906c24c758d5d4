/*
 * Decides whether the application may run by combining an install date with trial-start dates kept
 * in three preference stores, then computing the days left against a per-product trial length read
 * from a bundled resource. The install date comes from the Windows registry or, on Mac OS X, from
 * a file. Registration codes are looked up in the registry and preferences, checked with
 * Code.checkCode, and written back to every store. Codes whose fourth character is M or later are
 * also checked against a remote server for the days left. The constructor runs initialize once,
 * which sets registered, isTrialPeriodExpired, daysInTrialPeriod and regCode; isLockedDown,
 * getText and checkForExpiring then read those fields.
 */
package com.t4l.registrar;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.win32.registry.Registry;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;

/**
    A registrar with a trial period.
    The date the trial period started is stored in several preference
    locations, and the earliest of those dates is used.
*/
public abstract class TrialPeriodRegistrar extends Registrar
{
    //{{{ Member variables
    private boolean registered = false;
    /**
     * Starts as true, so the registrar counts as expired until initialize has compared the
     * earliest start date with the trial length.
     */
    private boolean isTrialPeriodExpired = true;
    /**
     * Guard that keeps initialize from running its work a second time, since it rewrites
     * preferences and can contact the registration checks.
     */
    private boolean isInitialized = false;
    /**
     * Trial length minus whole days passed since the earliest start date. It goes negative once
     * the trial is over, so getDaysLeftInTrialPeriod clamps it to zero before callers see it.
     */
    private long daysInTrialPeriod;
    /**
     * On Windows this is true only when the registry has an entry for the application. On Mac it
     * is true only when all three parts of InstallDate.pref parsed as numbers. It stays false on
     * any other platform, but isLockedDown, showDialog and isRegistered consult it only when
     * running on Windows.
     */
    private boolean installedCorrectly = false;
    /**
     * The last registration code found valid by checkRegistration or checkBundleRegistration, or
     * null if neither found one. checkForExpiring reads it to decide whether to ask the server
     * about an expiring license.
     */
    private String regCode = null;

    /**
     * Because initialize runs here, subclass overrides of getApplicationName and
     * getApplicationVersion are called before the subclass's own field initializers have run, so
     * those overrides must not depend on subclass instance fields.
     */
    protected TrialPeriodRegistrar()
    {
        initialize();
    }

    public boolean isInstalledCorrectly()
    {
        return installedCorrectly;
    }

    /**
     * Any value above zero turns on the Registrar tracing printed to standard output throughout
     * this class.
     */
    int debugLevel = 0;
    /**
     * Parent frame for the expiring-license warning shown by checkForExpiring. It is set through
     * setHost or isRegistered and may be null.
     */
    JFrame host;

    //}}}

    //{{{ initialize() method
    /**
        Sets up inner fields and initializes the registrar.
        <P>

        The install date is read from the Windows registry, or on Mac OS X
        from the file <CODE>InstallDate.pref</CODE>.  The date the trial
        period started is also read from the roaming, nonroaming and hidden
        preferences.  The earliest of all these dates is taken as the start
        of the trial period and is saved back into each of the preferences.
        <P>

        Next, the trial period length is read from the resource
        <CODE>trial.txt</CODE> next to this class.  Its contents look
        something like:
        <PRE>
        myprogram1 30
        myprogram2 25
        myprogram3 45
        myprogram4 70
        </PRE>
        The number that follows each product is the number of days that
        the trial period lasts for.  The length is limited to 120 days.<P>

        Finally, the registration code is checked.
    */

    private void initialize()
    {
        // All the work below happens only on the first call; later calls do nothing because
        // isInitialized is set at the very end.
        if ( !isInitialized )
        {
            String appName = getApplicationName();
            // Must set these to a value or you get a null pointer
            // exception.
            Date today = new Date();
            // Every candidate date defaults to today, so a source that is missing or unreadable
            // can never move the earliest date back. It simply ties with today and loses to any
            // real earlier date.
            Date date1 = today;
            Date date2 = today;
            Date date3 = today;
            Date installDate = today;
            //{{{ First it tries to read the date from the Registry.

            if ( OSTricks.usingWindows )
            {
                // Presence of the application's registry entry alone decides installedCorrectly on
                // Windows. A missing or unparseable install date does not change it.
                installedCorrectly = Registry.appExists(appName);

                // The registry value is expected as month, day and four-digit year separated by
                // dots, matching the "M.d.yyyy" pattern parsed below.
                String regdat = Registry.getAppValue(appName,
                                                     getApplicationVersion(),
                                                     Registry.VALUE_INSTALL_DATE);

                if ( regdat != null )
                {
                    try
                    {
                        // SimpleDateFormat isn't thread safe, so a new
                        // instance is created here.

                        Date d = new SimpleDateFormat("M.d.yyyy").parse(regdat);
                        // A successful parse replaces the today default. A failed parse leaves
                        // installDate at today, so the other sources decide the earliest date.
                        if ( d != null )
                        {
                            installDate = d;
                        }
                    }
                    catch ( ParseException e )
                    {
                        // Only parse failures are caught here; the date simply stays at today.
                        if ( debugLevel > 0 )
                        {
                            System.out.println("Registrar: "
                                               + "Windows Registry"
                                               + " failed to parse the install date of \""
                                               + regdat
                                               + "\"");
                        }
                    }
                }
                else
                {
                    if ( debugLevel > 0 )
                    {
                        System.out.println("Registrar: "
                                           + "Windows Registry"
                                           + " had no install date.");
                    }
                }
            }
            //}}}

            //{{{ Read the date from Mac OS X.
        /*
            InstallDate.pref contains the install date as month.day.year.
        */
            else if ( OSTricks.usingMac )
            {
                // A null result means no file was located, which leads to the else branch below
                // and leaves the install date at today.
                File file = MiscIO.findFile("InstallDate.pref", null);

                if ( debugLevel > 0 )
                {
                    if ( file == null )
                    {
                        System.out.println("Registrar: no file \"InstallDate.pref\" was found.");
                    }
                    else
                    {
                        System.out.println("Registrar: reading file ("+file.getAbsolutePath()+") exists = "+file.exists()+" canRead = "+file.canRead());
                    }
                }

                // The outer catch covers the file read and the tokenizer. A file with fewer than
                // three tokens makes nextToken throw, and that also falls back to today.
                try
                {
                    if ( file != null && file.exists() )
                    {
                        // The file text is split on dots, spaces and tabs, so the three numbers
                        // may be separated by any mix of those characters; tokens after the third
                        // are ignored.
                        String s = MiscIO.readFile(file).toString();

                        if ( debugLevel > 0 )
                        {
                            System.out.println("Registrar: parsing \"" + s + "\"");
                        }

                        StringTokenizer tokenizer = new StringTokenizer(s, ". \t");

                        String monthString = tokenizer.nextToken().trim();

                        String dayString = tokenizer.nextToken().trim();

                        String yearString = tokenizer.nextToken().trim();

                        int day = -1;

                        int month = -1;

                        int year = -1;

                        try
                        {
                            // The three values are parsed in the order day, month, year. If one of
                            // them fails, it and every later one keep the -1 sentinel, which the
                            // check below turns into a fallback to today.
                            day = Integer.parseInt(dayString);
                            month = Integer.parseInt(monthString);
                            year = Integer.parseInt(yearString);
                        }
                        catch ( NumberFormatException e )
                        {
                            ErrorManager.println(e);
                        }

                        // A month of 13 is handled the same way as an unparsed value, so the
                        // install date falls back to today.
                        if ( month == 13 )
                        {
                            month = -1;
                        }

                        if ( day == -1 || month == -1 || year == -1 )
                        {
                            installDate = today;
                        }
                        else
                        {
                            // installedCorrectly is set only on this path, where all three numbers
                            // parsed and the month was not rejected.
                            GregorianCalendar calendar = new GregorianCalendar(year, month, day);
                            installDate = calendar.getTime();
                            installedCorrectly = true;
                        }
                    }
                    else
                    {
                        installDate = today;
                    }
                }
                catch ( Exception e )
                {
                    if ( debugLevel > 0 )
                    {
                        ErrorManager.println(e);
                    }
                    installDate = today;
                }
            }
            //}}}

            if ( debugLevel > 0 )
            {
                // Reports the Windows or Mac result before the preference stores are consulted.
                System.out.println("Registrar: installed correcty = " + installedCorrectly + ", date = " + installDate);
            }

            //{{{ Load the recorded start of the trial period from the preferences.

            // Set the boolean to true if you find any problems.
            // But always use what you got, even if part of the
            // information is missing.
            boolean problem = false;

            // The key combines the application name and version with no separator. For example,
            // app "Foo" with version 3 uses "Foo3.trial.started", so each version gets its own
            // trial.
            String prefKey = appName + getApplicationVersion() + ".trial.started";

            if ( PreferenceManager.roaming != null )
            {
                // Passing today as the default means an absent key reads as today, which never
                // wins the earliest-date comparison.
                date1 = PreferenceManager.roaming.getDate(prefKey, today);

                if ( debugLevel > 0 )
                {
                    System.out.println("Registrar: roaming preferences mentioned this date: " + date1);
                }
            }
            else
            {
                problem = true;
            }

            if ( PreferenceManager.nonroaming != null )
            {
                date2 = PreferenceManager.nonroaming.getDate(prefKey, today);

                if ( debugLevel > 0 )
                {
                    System.out.println("Registrar: nonroaming preferences mentioned this date: " + date2);
                }
            }
            else
            {
                problem = true;
            }

            if ( PreferenceManager.hidden != null )
            {
                date3 = PreferenceManager.hidden.getDate(prefKey, today);

                if ( debugLevel > 0 )
                {
                    System.out.println("Registrar: hidden preferences mentioned this date: " + date3);
                }
            }
            else
            {
                problem = true;
            }

            if ( problem )
            {
                // This warning is printed when at least one of the three preference stores is
                // null.
                System.err.println("TrialPeriodRegistrar: Warning: part of the information used to collect and store trial period information is missing.");
            }

            // Takes the minimum of today, the three stored start dates and the install date. For
            // example, if roaming says 10 days ago, hidden says 20 days ago and the install date
            // is today, earliest becomes 20 days ago. Clearing one store therefore does not
            // restart the trial while another still holds an older date.
            Date earliest = today;

            if ( date1.compareTo(earliest) < 0 )
            {
                earliest = date1;
            }

            if ( date2.compareTo(earliest) < 0 )
            {
                earliest = date2;
            }

            if ( date3.compareTo(earliest) < 0 )
            {
                earliest = date3;
            }

            if ( installDate.compareTo(earliest) < 0 )
            {
                earliest = installDate;
            }

            //}}}

            //{{{ Save the earliest date in the preferences

            if ( PreferenceManager.roaming != null )
            {
                // The earliest date is written back to every available store on each start-up,
                // even when unchanged, so all stores agree on the next run.
                PreferenceManager.roaming.setDate(prefKey, earliest);
                PreferenceManager.roaming.save();
            }

            if ( PreferenceManager.nonroaming != null )
            {
                PreferenceManager.nonroaming.setDate(prefKey, earliest);
                PreferenceManager.nonroaming.save();
            }

            if ( PreferenceManager.hidden != null )
            {
                PreferenceManager.hidden.setDate(prefKey, earliest);
                PreferenceManager.hidden.save();
            }

            if ( debugLevel > 0 )
            {
                System.out.println("Registrar: final installed date = " + earliest);
            }

            //}}}

            long totalDaysInTrialPeriod = 30;

            //{{{ Read the total number of days from the properties file

            Class trialPeriodClass = TrialPeriodRegistrar.trialPeriodClass;

            // The Class object is looked up by name once and cached in the static trialPeriodClass
            // field for later instances.
            if ( trialPeriodClass == null )
            {
                try
                {
                    trialPeriodClass = Class.forName("com.t4l.registrar.TrialPeriodRegistrar");
                }
                catch ( ClassNotFoundException e )
                {
                    // A ClassNotFoundException is rethrown as an Error, so it escapes the
                    // constructor and is not swallowed by any catch below.
                    throw new NoClassDefFoundError(e.getMessage());
                }

                TrialPeriodRegistrar.trialPeriodClass = trialPeriodClass;
            }

            // getResource resolves the name relative to this class's package, so trial.txt must
            // sit beside the class. A null URL keeps the 30-day default.
            URL url = trialPeriodClass.getResource("trial.txt");

            if ( url != null )
            {
                InputStream in = null;

                try
                {
                    in = url.openStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    String s = br.readLine();
                    String condensed;

                    // Remove white space.
                    for ( condensed = getApplicationName(); condensed.indexOf(' ') != -1; )
                    {
                        int i = condensed.indexOf(' ');
                        condensed = condensed.substring(0, i) + condensed.substring(i + 1);
                    }

                    // Every line is processed, so a later matching line overrides an earlier one.
                    // A line whose first token is a bare number also sets the length through the
                    // else branch. A line naming another product fails parseInt on its name, and
                    // that failure is ignored. A blank line makes nextToken throw, which the outer
                    // catch reports, keeping whatever length was set so far.
                    while ( s != null )
                    {
                        StringTokenizer st = new StringTokenizer(s);

                        s = st.nextToken();

                        try
                        {
                            // With app "My Program2", the line "myprogram1 30" fails the name
                            // comparison and its name fails parseInt, so it is skipped. The line
                            // "myprogram2 25" matches, and its second token sets the length to 25.
                            if ( s.equalsIgnoreCase(condensed) )
                            {
                                s = st.nextToken();
                                totalDaysInTrialPeriod = Integer.parseInt(s);
                            }
                            else
                            {
                                // get default
                                totalDaysInTrialPeriod = Integer.parseInt(s);
                            }
                        }
                        catch ( NumberFormatException e )
                        {}

                        s = br.readLine();
                    }
                }
                catch ( Exception e )
                {
                    System.err.println("An error occurred while parsing the modified trial period length.  The default trial period length will be used insteand.");
                    ErrorManager.println(e);
                }

                // The stream is closed outside the try, so it is closed whether or not parsing
                // threw.
                if ( in != null )
                {
                    try
                    {
                        in.close();
                    }
                    catch ( IOException e )
                    {}
                }
            }

            if ( debugLevel > 0 )
            {
                System.out.println("Registrar: total days in trial period = " + totalDaysInTrialPeriod);
            }

            // Validate
            if ( totalDaysInTrialPeriod > 120 )
            {
                System.err.println("TrialPeriodRegistrar: "
                                   + "Warning: the request number of days in this trial period was "
                                   + totalDaysInTrialPeriod + "."
                                   + "  The maximum number of days in a trial period is 120.");
                totalDaysInTrialPeriod = 120;
            }
            //}}}

            long ms = totalDaysInTrialPeriod * 24 * 60 * 60 * 1000;
            // Integer division truncates, so partial days do not count. For example, 36 hours
            // since the earliest date gives daysPassed 1.
            int daysPassed = (int) ((today.getTime() - earliest.getTime()) / (24 * 60 * 60 * 1000));
                daysInTrialPeriod = totalDaysInTrialPeriod - daysPassed;
                // Expiry uses exact milliseconds, not whole days. With a 30-day trial started
                // exactly 30 days ago, daysInTrialPeriod is 0 but the trial is not yet expired.
                // One millisecond later it is.
                isTrialPeriodExpired = (earliest.getTime() + ms < today.getTime());

            if ( debugLevel > 0 )
            {
                System.out.println("Registrar: is trial period expired = " + isTrialPeriodExpired);
            }

            // Set registered true or false:
            registered = checkRegistration(appName);
            // Set only after every step has finished, so an Error thrown above leaves the instance
            // uninitialized.
            isInitialized = true;
        }
    }
    // }}}

    protected boolean checkRegistration(String appName)
    {
        // Looks for a valid code in this order: Windows registry, then nonroaming preferences,
        // then roaming preferences. Each preference store is tried by exact key first, then by any
        // key in the application's family whose name contains "registrationKey". The first valid
        // code found is copied into regCode, both preference stores and the registry. If none is
        // found, the search moves on to codes stored for other products through
        // checkBundleRegistration.
        boolean registered = false;
        // For example, app "Foo" with version 3 gives the key "Foo.3.registrationKey".
        String key = appName + getRegistrationKey();
        String s = null;

        //{{{ Check the Windows registry, if applicable

        if ( OSTricks.usingWindows )
        {
                s = Registry.getAppValue(getApplicationName(),
                                         getApplicationVersion(),
                                         Registry.VALUE_REGCODE);

            if ( debugLevel > 0 )
            {
                System.out.println("Registrar: Windows Registry reg code = \"" + s + "\"");
            }

            // isValid returns false for the null that getAppValue may return, so a missing
            // registry value simply falls through to the preference stores.
            if ( isValid(getApplicationName(), getApplicationVersion(), s) )
            {
                registered = true;
            }
            else
            {
                // The invalid value is cleared so it cannot be saved back into the stores below.
                s = null;
            }
        }
        //}}}

        if ( !registered && PreferenceManager.nonroaming != null )
        {
            // The empty-string default is still passed to isValid, which hands it to
            // Code.checkCode.
            s = PreferenceManager.nonroaming.getString(key, "");

            if ( debugLevel > 0 )
            {
                System.out.println("Registrar: nonroaming reg code = \"" + s + "\"");
            }

            if ( isValid(getApplicationName(), getApplicationVersion(), s) )
            {
                registered = true;
            }
            else
            {
                // The loop does not stop at a match, so when several keys hold valid codes, the
                // last one enumerated wins. Properties enumerates its keys in no defined order.
                Properties p = PreferenceManager.nonroaming.getFamily(appName);
                for ( Enumeration e = p.keys(); e.hasMoreElements(); )
                {
                    Object k = e.nextElement();

                    if ( k instanceof String && ((String) k).indexOf("registrationKey") != -1 )
                    {
                        String preference = PreferenceManager.nonroaming.getString((String) k, "");

                        if ( isValid(getApplicationName(), getApplicationVersion(), preference) )
                        {
                            s = preference;
                            registered = true;
                        }
                    }
                }
                // Clearing s keeps a failing candidate from being copied to the other stores.
                if ( !registered )
                {
                    s = null;
                }
            }
        }

        // Roaming preferences are consulted only when neither the registry nor the nonroaming
        // store produced a valid code.
        if ( !registered && PreferenceManager.roaming != null )
        {
            s = PreferenceManager.roaming.getString(key, "");

            if ( debugLevel > 0 )
            {
                System.out.println("Registrar: roaming reg code = \"" + s + "\"");
            }

            if ( isValid(getApplicationName(), getApplicationVersion(), s) )
            {
                registered = true;
            }
            else
            {
                Properties p = PreferenceManager.roaming.getFamily(appName);
                for ( Enumeration e = p.keys(); e.hasMoreElements(); )
                {
                    Object k = e.nextElement();

                    if ( k instanceof String && ((String) k).indexOf("registrationKey") != -1 )
                    {
                        String preference = PreferenceManager.roaming.getString((String) k, "");

                        if ( isValid(getApplicationName(), getApplicationVersion(), preference) )
                        {
                            s = preference;
                            registered = true;
                        }
                    }
                }
                if ( !registered )
                {
                    s = null;
                }
            }
        }

        //{{{ Save the registration code into all locations

        regCode = s;

        // s is non-null only when a valid code was found, so invalid codes are never propagated.
        // Hidden preferences are not written here.
        if ( s != null )
        {
            if ( PreferenceManager.roaming != null )
            {
                PreferenceManager.roaming.setString(key, s);
                boolean b = PreferenceManager.roaming.save();

                if ( debugLevel > 0 )
                {
                    System.out.println("Registrar: saved reg code into roaming prefs (" + b + ")");
                }
            }

            if ( PreferenceManager.nonroaming != null )
            {
                PreferenceManager.nonroaming.setString(key, s);
                boolean b = PreferenceManager.nonroaming.save();

                if ( debugLevel > 0 )
                {
                    System.out.println("Registrar: saved reg code into nonroaming prefs (" + b + ")");
                }
            }

            if ( OSTricks.usingWindows && s != null )
            {
                // Failures writing to the registry are swallowed; the preference copies already
                // made are kept.
                try
                {
                    Registry.putAppValue(getApplicationName(),
                                         getApplicationVersion(),
                                         Registry.VALUE_REGCODE,
                                         s);

                    if ( debugLevel > 0 )
                    {
                        System.out.println("Registrar: saved reg code into Windows registry");
                    }
                }
                catch ( Exception e )
                {}
            }
        }
        //}}}

        // If no code for this application was found, check whether a code
        // stored for another product registers it.

        if ( registered )
        {
            if ( debugLevel > 0 )
            {
                System.out.println("Registrar: registration appears valid/successful");
            }

            return registered;
        }
        else
        {
            // With no valid code for this product, the result depends entirely on codes stored
            // under other products' names.
            return checkBundleRegistration(appName);
        }
    }

    //{{{ isValid() method

    /**
        @return true if the code is valid; false if it is invalid
    */
    protected boolean isValid(String name, int version, String code)
    {
        // A null code is rejected before it reaches Code.checkCode.
        if ( code == null )
        {
            return false;
        }

        String error = Code.checkCode(name, version, code);
        // Code.checkCode signals success by returning null; any returned string is an error
        // description and makes the code invalid.
        boolean result = error == null;
        return result;
    }
    //}}}

    //{{{ getApplicationVersion() method
    /**
        Subclasses must supply the version number of this application.  The
        product code is checked against this number to determine the
        authenticity of the registration code.

        @return the version number of the application.
    */
    public abstract int getApplicationVersion();
    //}}}

    //{{{ getText() method
    /**
        @return a message describing the registration or trial period status.
    */
    public String getText()
    {
        String appName = getApplicationName();
        String text;

        // This value is already clamped at zero, so an expired trial reports 0 days rather than a
        // negative count.
        int remainingDays = getDaysLeftInTrialPeriod();

        // Four cases are handled: locked and unable to store a code, locked, unlocked but unable
        // to store a code, and unlocked and able to register. The "Locked" string variants are
        // used when canRegister is false. Registration state shows up here only through
        // isLockedDown.
        if ( isLockedDown() && !canRegister() )
        {
            // expiredLicense is set by checkForExpiring when the server reports a negative day
            // count, so this distinguishes an expired license from an expired trial.
            if ( isExpiredLicense() )
            {
                text = strings.get("TrialPeriodRegistrar.ExpiredLicenseMessage1");
            }
            else
            {
                text = strings.get("TrialPeriodRegistrar.ExpiredMessage1");
            }
            text += "\n\n";
            text += strings.get("TrialPeriodRegistrar.ExpiredMessage2Locked")
                    + " " + appName + ".";
        }
        else if ( isLockedDown() )
        {
            if ( isExpiredLicense() )
            {
                text = strings.get("TrialPeriodRegistrar.ExpiredLicenseMessage1");
            }
            else
            {
                text = strings.get("TrialPeriodRegistrar.ExpiredMessage1");
            }

            text += "\n\n";
            text += strings.get("TrialPeriodRegistrar.ExpiredMessage2")
                    + " " + appName + ".";
        }
        else if ( !canRegister() )
        {
            // The singular wording is used only when exactly 1 day remains; 0 and any larger count
            // use the plural.
            if ( remainingDays == 1 )
            {
                text = strings.get("TrialPeriodRegistrar.RemainingMessage1")
                       + " "
                       + appName
                       + " "
                       + strings.get("TrialPeriodRegistrar.RemainingMessage2")
                       + " "
                       + remainingDays
                       + " "
                       + strings.get("TrialPeriodRegistrar.RemainingMessage3Singular");
            }
            else
            {
                text = strings.get("TrialPeriodRegistrar.RemainingMessage1")
                       + " "
                       + appName
                       + " "
                       + strings.get("TrialPeriodRegistrar.RemainingMessage2")
                       + " "
                       + remainingDays
                       + " "
                       + strings.get("TrialPeriodRegistrar.RemainingMessage3Plural");
            }

            // Paragraphs are separated with a blank line, built from two newline characters.
            text += "\n\n";

            text += strings.get("TrialPeriodRegistrar.ClickToEvaluate1")
                    + " "
                    + appName + ".";
            text += "\n\n";
            text += strings.get("TrialPeriodRegistrar.ClickToEvaluate2Locked")
                    + " "
                    + appName + ".";
        }
        else
        {
            if ( remainingDays == 1 )
            {
                text = strings.get("TrialPeriodRegistrar.RemainingMessage1")
                       + " "
                       + appName
                       + " "
                       + strings.get("TrialPeriodRegistrar.RemainingMessage2")
                       + " "
                       + remainingDays
                       + " "
                       + strings.get("TrialPeriodRegistrar.RemainingMessage3Singular");
            }
            else
            {
                text = strings.get("TrialPeriodRegistrar.RemainingMessage1")
                       + " "
                       + appName
                       + " "
                       + strings.get("TrialPeriodRegistrar.RemainingMessage2")
                       + " "
                       + remainingDays
                       + " "
                       + strings.get("TrialPeriodRegistrar.RemainingMessage3Plural");
            }

            text += "\n\n";
            text += strings.get("TrialPeriodRegistrar.ClickToEvaluate1")
                    + " "
                    + appName + ".";
            text += "\n\n";
            text += strings.get("TrialPeriodRegistrar.ClickToEvaluate2")
                    + " "
                    + appName + ".";
        }

        return text;
    }
    //}}}

    //{{{ getDaysLeftInTrialPeriod() method
    /**
    	@return the number of days left in the trial period, always greater than
    	or equal to zero.
    */
    public int getDaysLeftInTrialPeriod()
    {
    	// daysInTrialPeriod goes negative after the trial ends, so Math.max lifts it to 0 before
    	// the long is narrowed to int.
    	return (int) Math.max(0, daysInTrialPeriod);
    }
    //}}}

    //{{{ register() method
    /**
        Checks a registration code for this application.<P>

        If the registration fails, the error String is returned.  If it
        is successful, <code>null</code> is returned.<P>

        If <code>commit</code> is <code>true</code> and the result differs
        from the current registration state, the code is written to the
        preferences (and the Windows registry, if applicable) and the
        internal "registered" variable is updated.
    */
    public String register(String serialNumber, String name, boolean commit)
    {
        // The code is checked against this application's name and version. The name argument is
        // not part of the check.
        String error = Code.checkCode(getApplicationName(), getApplicationVersion(), serialNumber);
        boolean success = (error == null);


        if ( success ) // Check expired date
        {
            // The fourth character of the code, uppercased, marks an expiring license when it is M
            // or later in character order. This indexing relies on a code that passed checkCode
            // being at least four characters long.
            String f = serialNumber.substring(3,4).toUpperCase();
            if ( f.charAt(0) >= 'M' ) // Expiring license
            {
                try
                {
                    // A day count of zero or less turns a valid code into a failure with the
                    // expired-license message. Any Throwable from the network lookup is ignored
                    // and leaves the code accepted.
                    int daysLeft = checkExpiringServer( serialNumber );
                    if ( daysLeft <= 0 )
                    {
                        success = false;
                        error = strings.get("TrialPeriodRegistrar.ExpiredLicenseMessage1");
                    }
                }
                catch ( Throwable ex )
                {}
            }
        }

        // Nothing is stored unless commit is true and the outcome differs from the current
        // registered flag. For example, re-entering a valid code while already registered writes
        // nothing. When a code fails while registered is true, that failing code is written over
        // the stored one and registered becomes false.
        if ( success != registered && commit )
        {
            String key = getApplicationName() + getRegistrationKey();
            // Alongside the code, the version and the time of registration are recorded under
            // name-based keys, such as "Foo.registrationVersion" and "Foo.registrationDate".
            String keyVersion = getApplicationName() + ".registrationVersion";
            String keyDate = getApplicationName() + ".registrationDate";

            if ( PreferenceManager.roaming != null )
            {
                PreferenceManager.roaming.setString(key, serialNumber);
                PreferenceManager.roaming.setInt(keyVersion, getApplicationVersion());
                PreferenceManager.roaming.setDate(keyDate, new Date());
                PreferenceManager.roaming.save();
            }

            if ( PreferenceManager.nonroaming != null )
            {
                PreferenceManager.nonroaming.setString(key, serialNumber);
                PreferenceManager.nonroaming.setInt(keyVersion, getApplicationVersion());
                PreferenceManager.nonroaming.setDate(keyDate, new Date());
                PreferenceManager.nonroaming.save();
            }

            // Registry write failures are ignored; the preference copies and the registered flag
            // are still updated.
            if ( OSTricks.usingWindows )
            {
                try
                {
                    Registry.putAppValue(getApplicationName(),
                                         getApplicationVersion(),
                                         Registry.VALUE_REGCODE,
                                         serialNumber);
                    Registry.putAppValue(getApplicationName(),
                                         getApplicationVersion(),
                                         Registry.VALUE_VERSION,
                                         "" + getApplicationVersion());
                }
                catch ( Exception e )
                {}
            }

            registered = success;
        }

        // Returns null on success. Otherwise it returns the checkCode error or the expired-license
        // message, even when checkCode itself accepted the code.
        return error;
    }
    //}}}

    //{{{ getCode() method
    /**
        Returns the current code for this application that the user inputed,
        or a localized text for the evaluation version if no code is found.<P>

        The first place it checks is the roaming preferences, then the
        nonroaming preferences, and finally the Windows registry.
    */
    public String getCode()
    {
        // Passing true means a missing code is reported with the localized evaluation-version text
        // instead of null.
        return getCode(true);
    }

    public String getCode(boolean localized)
    {
        String key = getApplicationName() + getRegistrationKey();

        String code = null;

        //{{{ Check the preferences, then the Windows registry

        if ( code == null && PreferenceManager.roaming != null )
        {
            // A null default means an absent key leaves code null, so the next source is tried.
            code = PreferenceManager.roaming.getString(key, null);
        }

        if ( code == null && PreferenceManager.nonroaming != null )
        {
            code = PreferenceManager.nonroaming.getString(key, null);
        }

        if ( code == null )
        {
            code = Registry.getAppValue(getApplicationName(),
                                        getApplicationVersion(),
                                        Registry.VALUE_REGCODE);
        }
        //}}}

        if ( code != null && code.length() == 0 )
        {
            code = null;
        }

        if ( localized && code == null )
        {
            return strings.get("TrialPeriodRegistrar.EvaluationVersionCode");
        }

        return code;
    }
    //}}}

    //{{{ getRegistrationKey() method
    private String getRegistrationKey()
    {
        int v = getApplicationVersion();
        // For example, version 3 gives ".3.registrationKey". The leading dot separates the version
        // from the application-name prefix in keys such as "Foo.3.registrationKey". getRegcodes
        // and unregister match keys by this suffix.
        return "." + v + ".registrationKey"; // Leave the leading "."
    }
    //}}}

    public void setHost( JFrame theHost )
    {
        // Stores the frame used as the parent of the expiring-license warning shown by
        // checkForExpiring.
        host = theHost;
    }

    //{{{ isRegistered() method
    public boolean isRegistered()
    {
        // Passes a null host, so any warning dialog is shown without a parent frame.
        return isRegistered(null);
    }

    /**
        Sets the host frame used for warning dialogs and returns whether
        or not the user is registered.
    */
    public boolean isRegistered( JFrame hostFrame )
    {
        // The host is replaced on every call, including with null.
        setHost( hostFrame );

        // An incorrect Windows install reports unregistered without touching the registered field
        // or contacting the server.
        if ( !isInstalledCorrectly()
             && OSTricks.usingWindows )
        {
            return false;
        }

        // checkForExpiring may turn a registered state into false when the server reports the
        // license expired, and that result is stored back into registered.
        registered = checkForExpiring();
        return registered;
    }

    /**
        @return <code>true</code> if the registration code can be stored in
        the nonroaming or roaming preferences.
    */
    public boolean canRegister()
    {
        // Nonroaming preferences are tried before roaming. A store counts only when it exists and
        // reports that it can be written.
        if ( PreferenceManager.nonroaming != null &&
                PreferenceManager.nonroaming.canWrite() )
        {
            return true;
        }
        else if ( PreferenceManager.roaming != null &&
                PreferenceManager.roaming.canWrite() )
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    //}}}

    public void showDialog( Window splashScreen, JFrame host )
    {
        // On an incorrect Windows install, this error message replaces the normal registration
        // dialog.
        if ( !isInstalledCorrectly()
             && OSTricks.usingWindows )
        {
            String appName = getApplicationName();

            if ( splashScreen != null )
            {
                // The splash screen is hidden first so it does not cover the error dialog.
                splashScreen.hide();
            }
            MessageDialog.showErrorDialog(host, appName + " "
                                          + strings.get("TrialPeriodRegistrar.InstalledIncorrectlyMessage")
                                          + " "
                                          + appName
                                          + ".");
            return;
        }

        // Every other case falls through to the registrar's standard dialog.
        super.showDialog( splashScreen, host );
    }

    //{{{ isLockedDown() method
    /**
        @return <code>true</code> if the application is installed incorrectly
        on Windows, or if it is not registered and the trial period is expired.
    */
    public boolean isLockedDown()
    {
        // An incorrect Windows install locks the application regardless of registration. Otherwise
        // a registered user is never locked, and an unregistered user is locked only once the
        // trial has expired.
        if ( !isInstalledCorrectly()
             && OSTricks.usingWindows )
        {
            return true;
        }
        else if ( registered )
        {
            return false;
        }
        else
        {
            return isTrialPeriodExpired;
        }
    }
    //}}}

    //{{{ checkBundleRegistration() method
    protected boolean checkBundleRegistration(String appName)
    {
        // Tries codes stored for any product under this version's registration suffix, in this
        // order: nonroaming preferences, then hidden preferences, then every product subkey in the
        // Windows registry. Each candidate goes through register with commit false, so expiring
        // codes also get the server check but nothing is written during the search. The last valid
        // code found is saved for this application.
        boolean registered = false;
        String key = appName + getRegistrationKey();
        String s = null;

        // A null store yields an empty array, so the loop simply does not run.
        String[] nrp = getRegcodes(PreferenceManager.nonroaming);
        if ( debugLevel > 0 )
        {
            System.out.println("Registrar: found these reg codes for different products:");
            for ( int i = 0; i < nrp.length; i++ )
            {
                System.out.println("\t\"" + nrp[i] + "\"");
            }
        }
        // The loop keeps going after a match, so with several valid codes the last one in
        // enumeration order is kept.
        for ( int i = 0; i < nrp.length; i++ )
        {
            String res = register(nrp[i], getApplicationName(), false);
            if ( res == null )
            {
                s = nrp[i];
                registered = true;
                if ( debugLevel > 0 )
                {
                    System.out.println("Registrar: index " + i + " appears valid");
                }
            }
        }
        if ( !registered )
        {
            // Hidden preferences are searched only when the nonroaming store had no usable code.
            String[] hp = getRegcodes(PreferenceManager.hidden);
            if ( debugLevel > 0 )
            {
                System.out.println("Registrar: found these reg codes for different products in the hidden prefs:");
                for ( int i = 0; i < hp.length; i++ )
                {
                    System.out.println("\t\"" + hp[i] + "\"");
                }
            }
            for ( int i = 0; i < hp.length; i++ )
            {
                String res = register(hp[i], getApplicationName(), false);
                if ( res == null )
                {
                    s = hp[i];
                    if ( debugLevel > 0 )
                    {
                        System.out.println("Registrar: index " + i + " appears valid");
                    }
                    registered = true;
                }
            }
        }

        if ( !registered )
        {
            if ( OSTricks.usingWindows )
            {
                // Each subkey name is treated as a product name. A null result skips the registry
                // search.
                String[] products = Registry.getSubkeys(Registry.PATH_T4L);
                if ( products != null )
                {
                    if ( debugLevel > 0 )
                    {
                        System.out.println("Registrar: found these reg codes for different products in the Windows registry:");
                    }
                    for ( int i = 0; i < products.length; i++ )
                    {
                        if ( debugLevel > 0 )
                        {
                            System.out.println("\t\"" + products[i] + "\"");
                        }
                        String application = products[i];
                        // The value is read at this application's version number for every
                        // product, so only entries stored under the same version are found.
                        String pregcode = Registry.getAppValue(application,
                                                               getApplicationVersion(),
                                                               Registry.VALUE_REGCODE);
                        if ( pregcode != null )
                        {
                            String res = register(pregcode, getApplicationName(), false);
                            if ( res == null )
                            {
                                s = pregcode;
                                if ( debugLevel > 0 )
                                {
                                    System.out.println("Registrar: index " + i + " appears valid");
                                }
                                registered = true;
                            }
                        }
                    }
                }
            }
        }

        // regCode is overwritten unconditionally and is null when the search failed.
        regCode = s;

        if ( registered )
        {
            // The found code is copied under this application's own key in roaming and nonroaming
            // preferences and the registry, so the next start finds it in checkRegistration
            // directly. The hidden store is not written.
            if ( PreferenceManager.roaming != null )
            {
                PreferenceManager.roaming.setString(key, s);
                boolean b = PreferenceManager.roaming.save();
                if ( debugLevel > 0 )
                {
                    System.out.println("Registrar: saved roaming reg code = " + b);
                }
            }

            if ( PreferenceManager.nonroaming != null )
            {
                PreferenceManager.nonroaming.setString(key, s);
                boolean b = PreferenceManager.nonroaming.save();
                if ( debugLevel > 0 )
                {
                    System.out.println("Registrar: saved nonroaming reg code = " + b);
                }
            }

            // Registry write failures are swallowed.
            if ( OSTricks.usingWindows && s != null )
            {
                try
                {
                    Registry.putAppValue(getApplicationName(),
                                         getApplicationVersion(),
                                         Registry.VALUE_REGCODE,
                                         s);

                    if ( debugLevel > 0 )
                    {
                        System.out.println("Registrar: saved reg code in Windows registry");
                    }
                }
                catch ( Exception e )
                {}
            }
        }

        return registered;
    }
    //}}}

    //{{{ unregister() method
    /**
        Strips the registration code from this Registrar.  The code is
        cleared from the roaming and nonroaming preferences, valid codes
        are removed from the nonroaming and hidden preferences, and on
        Windows valid codes are cleared from the registry.
    */
    public void unregister()
    {
        // Remove the code that was just entered.
        register("", "", true);

        // Remove from nonroaming prefs.
        unregister(PreferenceManager.nonroaming);
        // Remove from the hidden prefs:
        unregister(PreferenceManager.hidden);

        // Remove from Windows Registry.
        if ( OSTricks.usingWindows )
        {
            // Each product subkey whose stored code is valid for this application and version has
            // that value blanked. isValid is used here rather than register, so no server lookup
            // takes place.
            String[] products = Registry.getSubkeys(Registry.PATH_T4L);
            if ( products != null )
            {
                for ( int i = 0; i < products.length; i++ )
                {
                    String application = products[i];
                    String pregcode = Registry.getAppValue(application,
                                                           getApplicationVersion(),
                                                           Registry.VALUE_REGCODE);
                    if ( isValid(getApplicationName(), getApplicationVersion(), pregcode) )
                    {
                        try
                        {
                            Registry.putAppValue(application,
                                                 getApplicationVersion(),
                                                 Registry.VALUE_REGCODE,
                                                 "");
                            if ( debugLevel > 0 )
                            {
                                System.out.println("Registrar: "
                                                   + "Stripped \""
                                                   + pregcode
                                                   + "\" from the registry.");
                            }
                        }
                        catch ( Exception e )
                        {
                            // A failure on one product is printed and the loop continues with the
                            // rest.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
    //}}}

    //{{{ unregister() method
    protected void unregister(PreferenceManager p)
    {
        // A missing store is skipped, which lets callers pass the static preference stores without
        // checking them first.
        if ( p == null )
        {
            return;
        }

        // Matches keys for any product that end with this version's suffix. Only values that
        // validate for this application are removed, so codes for other products stay.
        String regsuffix = getRegistrationKey();
        String versuffix = ".registrationVersion";

        boolean changed = false;

        Properties data = p.getData();
        Enumeration e = data.keys();
        while ( e.hasMoreElements() )
        {
            // The cast assumes every key in the store's data is a String.
            String s = (String) e.nextElement();

            if ( s.endsWith(regsuffix) )
            {
                String pregcode = (String) data.get(s);
                p.getInt(getApplicationName() + versuffix, -1);
                if ( isValid(getApplicationName(), getApplicationVersion(), pregcode) )
                {
                    changed = true;
                    p.remove(s);
                    if ( debugLevel > 0 )
                    {
                        System.out.println("Registrar: "
                                           + "Stripped \""
                                           + pregcode
                                           + "\" from the preferences.");
                    }
                }
            }
        }

        // The store is saved only when at least one key was removed.
        if ( changed )
        {
            p.save();
        }
    }
    //}}}

    //{{{ getRegcodes() method
    private String[] getRegcodes(PreferenceManager p)
    {
        // Collects the value of every key ending in this version's registration suffix, whatever
        // product name precedes it. A null store gives an empty array.
        Vector ret = new Vector();
        if ( p == null )
        {
            return new String[0];
        }

        String regsuffix = getRegistrationKey();
        String versuffix = ".registrationVersion";

        Properties data = p.getData();
        Enumeration e = data.keys();
        while ( e.hasMoreElements() )
        {
            String s = (String) e.nextElement();

            if ( s.endsWith(regsuffix) )
            {
                String application = s.substring(0, s.indexOf(regsuffix));
                String pregcode = (String) data.get(s);
                p.getInt(application + versuffix, -1);
                // Keys with null values are skipped, so the array holds only actual strings, which
                // may include empty ones.
                if ( pregcode != null )
                {
                    ret.add(pregcode);
                }
            }
        }

        // Properties enumerates its keys in no defined order, so the order of the returned codes
        // is not fixed.
        return (String[]) ret.toArray(new String[ret.size()]);
    }
    //}}}

    //{{{ isExpiredLicense() method
    /**
        Determine whether your software was locked due
        to an expired date license.
        @return <code>true</code> if software is locked due
        to expired issued date.
    */
    public boolean expiredLicense = false;
    /**
     * Reports the flag that checkForExpiring sets when the server returns a negative day count.
     * getText uses it to choose the expired-license wording.
     */
    public boolean isExpiredLicense()
    {
        return expiredLicense;
    }
    //}}}

    private boolean checked = false;
    /**
     * Contacts the server at most once per instance, and only when a code is stored and registered
     * is true; every other call just returns registered. A day count of zero or more keeps the
     * user registered, with a warning when fewer than 15 days remain. A negative count sets
     * expiredLicense and returns false.
     */
    protected boolean checkForExpiring()
    {
        if ( regCode != null && !checked && registered )
        {
            String f  = regCode.substring(3,4).toUpperCase();
            if ( f.charAt(0) >= 'M' ) // Expiring
            {
                try
                {
                    int daysLeft = checkExpiringServer( regCode );
                    if ( daysLeft >= 0 )
                    {
                        if ( daysLeft < 15 )
                        {
                            StringBuffer msg = new StringBuffer();
                            // For example, 0 gives the "today" text, 1 uses the singular day word
                            // and 7 the plural. 14 still warns, while 15 shows nothing.
                            if ( daysLeft == 0 )
                            {
                                msg.append(strings.get("TrialPeriodRegistrar.ExpiringLicenseToday"));
                            }
                            else
                            {
                                msg.append(strings.get("TrialPeriodRegistrar.ExpiringLicense"));
                                msg.append(" " + daysLeft + " ");
                                if ( daysLeft == 1 )
                                    msg.append(strings.get("TrialPeriodRegistrar.ExpiringLicenseTodayDay"));
                                else
                                    msg.append(strings.get("TrialPeriodRegistrar.ExpiringLicenseTodayDays"));
                            }

                            MessageDialog.showWarningDialog( host, msg.toString(), "registration.timedout" );
                        }
                        // checked is set on every path out of this block, so the warning appears
                        // at most once.
                        checked = true;
                        return true;
                    }
                    checked = true;

                    expiredLicense = true;
                    return false;
                }
                catch ( Throwable ex )
                {
                    // On any server or parse failure, the message is printed, checked is set below
                    // and the current registered value is returned unchanged.
                    System.err.println( "Trying to validate registration code. Server responded: " + ex.getMessage() );
                }
            }
            checked = true;
            return registered;
        }

        return registered;
    }

    private int checkExpiringServer(String reg)
        throws Exception
    {
        // The code is URL-encoded as UTF-8 so characters such as spaces or ampersands cannot break
        // the query string.
        URL url = new URL("http://register.licensing.example/exp_registration.php?regcode=" + URLEncoder.encode(reg, "UTF-8"));
        BufferedReader input = new BufferedReader(
                new InputStreamReader(url.openStream()));

        StringBuffer body = new StringBuffer();
        String line = null;
        // Lines are joined without separators, so the whole response must form a single integer
        // after trimming.
        while ( (line = input.readLine()) != null )
        {
            body.append(line);
        }
        input.close();



        // A non-numeric response throws NumberFormatException to the caller. Both callers catch
        // any Throwable.
        int daysLeft = Integer.parseInt( body.toString().trim() );

        return daysLeft;
    }

    /**
     * Cache of this class's Class object, filled lazily by initialize and shared by all instances.
     */
    static Class trialPeriodClass;
}
