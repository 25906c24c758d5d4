package com.t4l.util;

import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Keeps track of locales to instantiate proper ResourceBundles and provides a 
 * facade for inserting arguments into the bundle's Strings.<p>
 *
 * A Strings instance can be built from a bundle base name (a String) or from 
 * an external resource (a File).  Instances are cached per base name and 
 * obtained via getStrings(...).<p>
 *
 * Adding a key named "argumentKeys" to the bundle that contains a list of 
 * tokens (in the default format of the StringTokenizer class) will change the 
 * keys that are interpreted as argument placeholders.  Only the first nine are 
 * used for inserting arguments.  (If unspecified, the ^1 ... ^9 scheme is 
 * used.)
 *
 */
public class Strings {
    /**
     * When true and the locale is Spanish, strings identical to the English 
     * default are prefixed with "*".  False by default.
     */
    private boolean debugging = false;
	
    /**
     * The default ResourceBundle, which is only loaded or used when the 
     * "debugging" boolean is true.
     */
    private ResourceBundle defaultRes;
	
	/**
	 * The preference ID for Locale configurations.
	 */
	public static String LOCALE_KEY = "locale.key"; 
	
	/**
	 * Locale's superset key.
	 */
	public static String LOCALE_DEFAULT = "default"; 
	
	/**
	 * Locale's superset language-key.
	 */
	public static String LOCALE_ENGLISH = "en"; 
	
	/**
	 * Locale's subset variant-key.
	 */
	public static String LOCALE_ENGLISH_UK = "en_GB"; 
	
	/**
	 * Locale's superset language-key.
	 */
	public static String LOCALE_SPANISH = "es"; 
	
	/**
	 * Locale's superset language-key.
	 */
	public static String LOCALE_POLISH = "pl"; 
	
	/**
	 * Converts a Locale to a key String.
	 *
	 */
	public static String LocaleToKey (Locale l) {
		if (l.equals (Locale.UK)) return LOCALE_ENGLISH_UK;
		if (l.getLanguage ().equals ("es")) return LOCALE_SPANISH;
		if (l.getLanguage().equals ("pl")) return LOCALE_POLISH;
		return LOCALE_ENGLISH;
	}
	
	/**
	 * Converts a key String to its Locale.
	 *
	 */
	public static Locale KeyToLocale (String key) {
		if (key == null || key.equals (LOCALE_DEFAULT))
			return DEFAULT_JVM_LOCALE;
		if (key.equals (LOCALE_ENGLISH_UK)) return Locale.UK;
		return new Locale (key);
	}
	
	/**
	 * The string retrieved for the LOCALE_KEY preference, cached once loaded.
	 */
	public static String loadedPreference = null;
	
	/**
	 * The base name.
	 */
     Object baseName;
	
    /**
     * The internal ResourceBundle.
     */
    ResourceBundle res;
	
    /**
     * The internal Locale.
     */
    Locale locale;
	
    /**
     * The internal InputStream.
     */
    InputStream stream;
	
    /**
     * Establishes whether or not the keys of the bundle that were never 
     * requested are printed to stdout at shutdown.
     */
    boolean loggingDanglingKeys = false;
	
	/**
	 * The system Locale.
	 */
	public final static Locale DEFAULT_JVM_LOCALE =  Locale.getDefault (); 
	
	/**
	 * The preferred Locale, used when no Locale has been given.
	 */
	public static Locale preferenceLocale;

	/**
	 * Convenience method for updating <code>preferenceLocale</code> 
	 * programmatically.
	 */
	public static void updateLocale (Locale l) {
		preferenceLocale = l;
	}
	
    /**
     * Our argument keys. These keys, if found in a String, will be replaced with 
     * an argument. This field is refreshed by initialize().
     */
    private String[] argumentKey = new String[9];
	
    /**
     * Maps baseNames to Strings for faster lookups.
     */
    static Hashtable table = new Hashtable ();
	
    /**
     * Retrieves the Strings instance associated with a baseName/bundle, building 
     * one if it does not exist.
     */
    public static Strings getStrings (Object baseName, Locale locale) {
	// The cache key is the String form of baseName. A File and a String with the same text
	// therefore share a single cached Strings instance.
	String key = (new StringBuffer ()).append (baseName).toString ();
	Strings s = (Strings) table.get (key);
	if (s == null) {
	    s = new Strings (baseName, locale);
	    table.put (key, s);
	}
	// Every call resets the locale on the shared cached instance. A later caller with a different
	// locale changes what earlier holders of the same instance see.
	if (locale != null) s.setLocale (locale); 
	else s.setLocale (Locale.getDefault ());
	return s;
    }
		
    /**
     * @see	#getStrings(Object, Locale)
     */
    public static Strings getStrings (Object baseName) {
	return getStrings (baseName, null);
    }
	
    /**
     * Constructs an uninitialized instance.
     */
    private Strings () {
    }
	
    /**
     * Constructs and initializes this class for a given ResourceBundle. 
     *
     * @see		#setResourceBundle(java.lang.Object)
     */
    private Strings (Object baseName) {
	this.baseName = baseName;
	initialize ();
    }
	
    /**
     * Constructs and initializes this class for a given ResourceBundle and 
     * Locale.
     *
     * @see		#setResourceBundle(java.lang.Object)
     * @see		#setLocale(java.util.Locale)
     */
    private Strings (Object baseName, Locale locale) {
	this.baseName = baseName;
	this.locale = locale;
	initialize ();
    }

    /**
     * Builds the bundle if needed and reads the argument keys from it.
     */
    private void initialize () {
	if (res == null) {
	    buildResourceBundle ();
	}
	// This lookup goes through get(key), so with debugging on in Spanish the key list itself can
	// gain a "*" prefix when it matches the English default.
	String keys = get ("argumentKeys");
	if (keys == null) {
	    // use default keys
	    keys = "^1 ^2 ^3 ^4 ^5 ^6 ^7 ^8 ^9";
	}
	java.util.StringTokenizer t = new java.util.StringTokenizer (keys);
	int ctr = 0;
	while (t.hasMoreTokens ()) {
	    // The argumentKey array has room for only nine entries. The default list "^1 ... ^9" fills
	    // it exactly, and any further token in "argumentKeys" is ignored.
	    if (ctr >= argumentKey.length) break;
	    argumentKey[ctr++] = t.nextToken ();
	}
    }
	
    /**
     * Resolves the Locale (from preferences if none is set) and loads the 
     * ResourceBundle for the base name.
     */
    private void buildResourceBundle () {
	// The locale is resolved in a fixed order: the explicit locale, then preferenceLocale, then
	// the stored preference string. The preference string is read once and cached in
	// loadedPreference, so later changes to the stored preference are ignored until updateLocale
	// is called.
	if (locale == null) {
			if (preferenceLocale == null) {
				// load new
				if (loadedPreference == null) { // first time
					if (com.t4l.prefs.PreferenceManager.roaming == null)
						loadedPreference = LOCALE_DEFAULT;
					else loadedPreference = com.t4l.prefs.PreferenceManager
						.roaming.getString (LOCALE_KEY, LOCALE_DEFAULT);
				}
				if (loadedPreference.equals (LOCALE_DEFAULT))
					preferenceLocale = DEFAULT_JVM_LOCALE;
				else if (loadedPreference.equals (LOCALE_ENGLISH_UK))
					preferenceLocale = Locale.UK;
				else {
					// standard language key
					preferenceLocale = new Locale (loadedPreference);
				}
				// Locale.setDefault changes the locale for the whole JVM. After this,
				// getStrings(..., null) picks up the preferred locale through Locale.getDefault().
				if (preferenceLocale != null)
					Locale.setDefault (preferenceLocale);
				System.out.println ("Language: " + Locale.getDefault ()
					.getDisplayName () + "(" + Locale.getDefault ()
					.toString () + ")");
			}
			if (preferenceLocale != null)  locale = preferenceLocale;
	}
	// localeFormat is static, so whichever instance resolves its locale first decides the shared
	// NumberFormat. setLocale clears it, so it is rebuilt for the next locale.
	if (localeFormat == null) {
	    localeFormat = NumberFormat.getInstance (locale);
	}
			
	// The English default bundle is loaded only in Spanish debug mode. It is compared against
	// later in get(key) to mark strings that were not translated.
	if (debugging && locale != null && 
	(locale.getISO3Language ().equals ("spa"))) {
	    try {
		Locale k = new Locale ("en", "US");
		if (baseName instanceof String) {
		    String s = (String) baseName;
		    if (s.startsWith ("com.t4l.") || 
		    s.startsWith ("com/t4l/")) {
			// was a Tech4Learning base
			s = s.substring (8);
			s = MiscIO.replaceText (s, ".", "/");
			s += ".properties";
			// now load the resource
			Class c = tech4LearningClass;
			if (c == null) {
			    try {
				c = Class.forName
				    ("com.t4l.Tech4Learning");
			    } catch (ClassNotFoundException e) {
				throw (new NoClassDefFoundError (
				    e.getMessage ()));
			    }
			    tech4LearningClass = c;
			}
			URL url = c.getResource (s);
			InputStream in = null;
			try {
			    if (url != null) {
				in = url.openStream ();
				defaultRes =new 
					PropertyResourceBundle (in);
			    }
			} catch (IOException e) {
			    e.printStackTrace ();
			} finally {
			    try {
				in.close ();
			    } catch (Exception e) {
			    }
			}
		    }
		    // If the properties file could not be found or read, the code falls back to the normal
		    // bundle lookup with the en_US locale.
		    if (defaultRes == null) {
			defaultRes = ResourceBundle.getBundle((String) 
				baseName, k);
		    }
		} else {
		    defaultRes = ExternalResourceBundle.getBundle ((File) 
			    baseName, k);
		}
	    } catch (RuntimeException e) {
		e.printStackTrace ();
	    }
	} else {
	    defaultRes = null;
	}
			
	// Only String and File base names are supported. A null baseName builds no bundle and
	// leaves res as null.
	if (baseName instanceof String) {
	    res = ResourceBundle.getBundle ((String) baseName, locale);
	} else if (baseName instanceof File) {
	    res = ExternalResourceBundle.getBundle ((File) baseName, locale);
	} else if (baseName != null) {
	    throw (new IllegalArgumentException ("ResourceBundle cannot be built"
		    + " with a bas of type " + baseName.getClass ()));
	}
    }
	
    /**
     * Retrieves the Locale of the internal ResourceBundle.
     *
     */
    public Locale getLocale () {
	return locale;
    }
	
    /**
     * Changes the internal Locale and creates a new ResourceBundle utilizing 
     * that locale. The currently loaded ResourceBundle is discarded.
     */
    public void setLocale (Locale locale) {
	// The method returns early when the locale is equal to the current one, so the bundle is not
	// rebuilt and initialize() is not called.
	if (locale == null) {
	    throw (new NullPointerException ());
	} else if (this.locale != null && this.locale.equals (locale)) {
	    // same as current,no need to rebuild
	    return;
	}
	// These fields are cleared before initialize() so that the bundle and the number format are
	// rebuilt for the new locale.
	localeFormat = null;
	this.locale = locale;
	res = null;
	initialize ();
    }
		
    /**
     * Returns the internal ResourceBundle. If one has not been assigned and not 
     * previously set, the method will load one based upon the Locale and the 
     * file set via {@link #setLocale(Locale)},
     *
     * @see		#setResourceBundle(Object)
     * @see		#setResourceBundle(ResourceBundle)
     */
    public ResourceBundle getResourceBundle () {
	if (res == null) {
	    buildResourceBundle ();
	}
	return res;
    }
			
    /**
     * Assigns the internal ResourceBundle to an external ResourceBundle and sets 
     * argument keys.
     */
    public void setResourceBundle (ResourceBundle res) {
	this.res = res;
	// The locale is taken from the given bundle so that getLocale() stays in step with res.
	locale = res.getLocale ();
	initialize ();
    }
	
    /**
     * Sets the internal ResourceBundle baseName.<p>
     *
     * See the discussion under setResourceBundle(ResourceBundle)
     *
     * @see		java.util.ResourceBundle.getBundle(java.lang.String)
     */
    public void setResourceBundle (Object baseName) {
	this.baseName = baseName;
		
	// default res to null
	res = null;
		
	// initialize the names of arguments
	initialize ();
    }
		
    /**
     * A NumberFormatter for formatting numeric or currency strings.
     *
     * @see class Strings
     */
    static NumberFormat localeFormat = null;
		
    /**
     * Returns a standardized NumberFormat for the current Locale. 
     */
    public static NumberFormat getNumberFormat () {
	if (localeFormat == null) {
	    // A temporary instance with no base name is used here only to resolve the preferred
	    // locale. Its initialize() call reaches buildResourceBundle with a null baseName.
	    Strings s = new Strings ();
	    s.initialize ();
	    localeFormat = NumberFormat.getInstance (s.getLocale ());
	}
	return localeFormat;
    }
		
    /**
     * @see #get(String)
     */
    public String getString (String key) {
	return get (key);
    }
		
    static Object lock = new Object ();

    /**
     * Cached com.t4l.Tech4Learning class, used to locate default resources.
     */
    static Class tech4LearningClass;
	
	Vector keyLog;
	
    /**
     * Returns a particular resource's String, if it exists, or NULL otherwise.
     */
    public String get (String key) {
	// Every requested key is recorded here. At shutdown, bundle keys that were never requested are
	// printed, under a header naming baseName.
	if (loggingDanglingKeys) {
	    // The shutdown hook is registered once per instance, the first time a key is looked up.
	    if (keyLog == null) {
	    	keyLog = new Vector ();
				/*
				 * Registers a shutdown hook to make sure all keys are inspected.
				 *
				 */
		Runtime.getRuntime ().addShutdownHook (new Thread () {
		    public void run () {
			boolean outputYet = false;
			synchronized (lock) {
			    for (Enumeration e = res.getKeys (); 
			    e.hasMoreElements (); ) {
				String s = (String) e.nextElement ();
				if (!keyLog.contains (s)) {
				    if (!outputYet) {
						outputYet = true;
						// first time, output local header
						System.out.println ("\tDANGLING KEYS " +
							"IN \"" + baseName + "\":");
				    }
				    // output simple key
				    System.out.println (s);
				}
			    }
			}
		    }
		});
			
	    }
	    if (!keyLog.contains (key)) keyLog.add (key);
	}
		
	if (res == null) {
	    return null;
	}
	String ret = null;
	try {
	    // A missing key or a value that is not a String leaves ret as null instead of throwing an
	    // exception.
	    ret = (String) res.getObject (key);
	} catch (Exception e) {
	}
	
	if (defaultRes != null) {
	    try {
		String k = defaultRes.getString (key);
		if (k == null) {
		    return ret;
		}
		String type = MiscIO.getSuffix (k);
		// Values that name a readable image file type are never marked with "*", because a file
		// name is normally the same in both languages.
		boolean isImage = type.length () > 0 && 
			ImageUtilities.supportsReadingFileType (type);
		// A "*" is added only when the localized value is non-empty and equal to the English
		// default, which marks it as untranslated.
		if (k == null || ret == null || !k.equals (ret) || isImage || 
			ret.length () <= 0) {
		    // just return normally
		    return ret;
		}
		return '*' + ret;
	    } catch (MissingResourceException e) {
		return ret;
	    } catch (RuntimeException re) {
		re.printStackTrace ();
		return ret;
	    }
	} else {
	    return ret;
	}
    }
		
    /**
     * Returns a localized string based on the current value of key, substituting 
     * the given arguments into the string. 
     */
    public String get (String key, String x, String y, String z) {
	return get (key, new String[] {x, y, z});
    }
	
    /**
     * @see Strings#get(String, java.lang.String, java.lang.String, 
	 * java.lang.String)
     */
    public String get (String key, String w, String x, String y, String z) {
	return get (key, new String[] {w, x, y, z});
    }
	
    /**
     * Obtains a String from the ResourceBundle and inserts arguments that 
     * correspond to keyed field names.  This method should normally not be 
     * called directly; the user should utilize the method that allows for a 
     * clean, unobtrusive interface between field name and value.
     */
    public String get (String key, String[] arguments) {
	if (res == null) {
	    return null;
	}
	// fill in arguments
	String myString = get (key);
	if (myString == null) {
	    return null;
	}
	// Argument n fills the nth entry of argumentKey, so passing more than nine arguments goes
	// beyond the nine key slots.
	for (int n = 0; n < arguments.length; n++) {
	    // Each placeholder is searched only from the end of the inserted argument, so an argument
	    // that contains the same placeholder, such as "^1", is not replaced again. The loop cannot
	    // run forever.
	    int i = myString.indexOf (argumentKey[n]);
	    while (i != -1) {
		myString = myString.substring (0, i) + arguments[n] + 
			myString.substring (i + argumentKey[n].length ());
		i = myString.indexOf (argumentKey[n], 
			i + String.valueOf (arguments[n]).length ());
	    }
	}
	return myString;
    }

    /**
     * @see Strings#get(String, java.lang.String, java.lang.String, 
	 * java.lang.String, java.lang.String)
     */
    public String get (String key, String x) {
	// Adding "" turns a null argument into the text "null" when it is substituted into the string.
	return get (key, new String[] {x + ""});
    }
	
    /**
     * @see Strings#get(String, java.lang.String, java.lang.String, 
	 * java.lang.String, java.lang.String)
     */
    public String get (String key, String x, String y) {
	return get (key, new String[] {x + "", y + ""});
    }
	
    /**
     * @see Strings#get(String, java.lang.String, java.lang.String, 
	 * java.lang.String, java.lang.String)
     */
    public String get (String key, String x, int y) {
	return get (key, new String[] {x + "", y + ""});
    }
	
    /**
     * @see Strings#get(String, java.lang.String, java.lang.String, 
	 * java.lang.String, java.lang.String)
     */
    public String get (String key, String x, float y) {
	return get (key, new String[] {x + "", y + ""});
    }
	
    /**
     * @see Strings#get(String, java.lang.String, java.lang.String, 
	 * java.lang.String, java.lang.String)
     */
    public String get (String key, String x, double y) {
	return get (key, new String[] {x + "", y + ""});
    }
	
    /**
     * @see Strings#get(String, java.lang.String, java.lang.String, 
	 * java.lang.String, java.lang.String)
     */
    public String get (String key, String x, char y) {
	return get (key, new String[] {x + "", y + ""});
    }

    /**
     * @see Strings#get(String, java.lang.String, java.lang.String, 
	 * java.lang.String)
     */
    public String get (String key, int x) {
	return get (key, new String[] {x + ""});
    }
	
    /**
     * @see Strings#get(String, java.lang.String, java.lang.String, 
	 * java.lang.String)
     */
    public String get (String key, int x, String y) {
	return get (key, new String[] {x + "", y + ""});
    }
	
    /**
     * @see Strings#get(String, java.lang.String, java.lang.String, 
	 * java.lang.String)
     */
    public String get (String key, int x, int y) {
	return get (key, new String[] {x + "", y + ""});
    }
	
    /**
     * @see Strings#get(String, java.lang.String, java.lang.String, 
	 * java.lang.String)
     */
    public String get (String key, int x, float y) {
	return get (key, new String[] {x + "", y + ""});
    }
	
    /**
     * @see Strings#get(String, java.lang.String, java.lang.String, 
	 * java.lang.String)
     */
    public String get (String key, int x, double y) {
	return get (key, new String[] {x + "", y + ""});
    }
	
    /**
     * @see Strings#get(String, java.lang.String, java.lang.String, 
	 * java.lang.String)
     */
    public String get (String key, int x, char y) {
	return get (key, new String[] {x + "", y + ""});
    }

    /**
     * @see Strings#get(String, java.lang.String[])
     */
    public String get (String key, float x) {
	return get (key, new String[] {x + ""});
    }
	
    /**
     * @see Strings#get(String, java.lang.String[])
     */
    public String get (String key, float x, String y) {
	return get (key, new String[] {x + "", y + ""});
    }
	
    /**
     * @see Strings#get(String, java.lang.String[])
     */
    public String get (String key, float x, int y) {
	return get (key, new String[] {x + "", y + ""});
    }
	
    /**
     * @see Strings#get(String, java.lang.String[])
     */
    public String get (String key, float x, float y) {
	return get (key, new String[] {x + "", y + ""});
    }
	
    /**
     * @see Strings#get(String, java.lang.String[])
     */
    public String get (String key, float x, double y) {
	return get (key, new String[] {x + "", y + ""});
    }
	
    /**
     * @see Strings#get(String, java.lang.String[])
     */
    public String get (String key, float x, char y) {
	return get (key, new String[] {x + "", y + ""});
    }

    /**
     * @see Strings#get(String, java.lang.String[])
     */
    public String get (String key, double x) {
	return get (key, new String[] {x + ""});
    }
	
    /**
     * @see Strings#get(String, java.lang.String[])
     */
    public String get (String key, double x, String y) {
	return get (key, new String[] {x + "", y + ""});
    }
	
    /**
     * @see Strings#get(String, java.lang.String[])
     */
    public String get (String key, double x, int y) {
	return get (key, new String[] {x + "", y + ""});
    }
	
    /**
     * @see Strings#get(String, java.lang.String[])
     */
    public String get (String key, double x, float y) {
	return get (key, new String[] {x + "", y + ""});
    }
	
    /**
     * @see Strings#get(String, java.lang.String[])
     */
    public String get (String key, double x, double y) {
	return get (key, new String[] {x + "", y + ""});
    }
	
    /**
     * @see Strings#get(String, java.lang.String[])
     */
    public String get (String key, double x, char y) {
	return get (key, new String[] {x + "", y + ""});
    }

    /**
     * @see Strings#get(String, java.lang.String[])
     */
    public String get (String key, char x) {
	return get (key, new String[] {x + ""});
    }
	
    /**
     * @see Strings#get(String, java.lang.String[])
     */
    public String get (String key, char x, String y) {
	return get (key, new String[] {x + "", y + ""});
    }

    /**
     * @see Strings#get(String, java.lang.String[])
     */
    public String get (String key, char x, int y) {
	return get (key, new String[] {x + "", y + ""});
    }
	
    /**
     * @see Strings#get(String, java.lang.String[])
     */
    public String get (String key, char x, float y) {
	return get (key, new String[] {x + "", y + ""});
    }
	
    /**
     * @see Strings#get(String, java.lang.String[])
     */
    public String get (String key, char x, double y) {
	return get (key, new String[] {x + "", y + ""});
    }

    /**
     * @see Strings#get(String, java.lang.String[])
     */
    public String get (String key, char x, char y) {
	return get (key, new String[] {x + "", y + ""});
    }
}
