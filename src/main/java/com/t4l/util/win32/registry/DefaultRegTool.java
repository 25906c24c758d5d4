package com.t4l.util.win32.registry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Registry Tool (T4L)
 */
public class DefaultRegTool implements RegTool {

	boolean isAvailable = false;
	private final String REGSTR_TOKEN = "REG_SZ";
	private final String REGDWORD_TOKEN = "REG_DWORD";

	public DefaultRegTool() {
		super();
		isAvailable = test();
	}

	/**
	 * test if this registry access API is available for use
	 */
	private boolean test() {
		try {
			String cmd[] = { "reg" };
			Process process = Runtime.getRuntime().exec(cmd);
			BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// The output is read to the end only to prove the reg command launched; any exception,
			// such as the command not being found, marks the tool unavailable.
			for (String line = null; (line = input.readLine()) != null;);
			input.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Get a String value from the registry
	 * 
	 * @param root
	 * @param path
	 * @param value
	 *            name of the data item
	 * @return data 
	 * @throws Exception
	 */
	public String get(String root, String path, String value) throws Exception {
		if (!isAvailable()) return null;
		// The key path is quoted as one argument, so HKLM and SOFTWARE\Tech4Learning become
		// "HKLM\SOFTWARE\Tech4Learning".
		String cmd[] = { "reg", "query", '"' + root + '\\' + path + '"', "/v", value };
		Process process = Runtime.getRuntime().exec(cmd);
		BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// process next line..
		StringBuffer sb = new StringBuffer();
		String l, lv = value.toLowerCase();
		for (String line = null; (line = input.readLine()) != null;) {
			// The match ignores case and leading spaces, and any line starting with the value name
			// is kept, so a longer name sharing that prefix is kept too.
			l = line.trim().toLowerCase(); // keep the lines that start with the value name
			if (l.startsWith(lv)) {
				sb.append(line + "\n");
			}
		}
		input.close();
		// Only the first REG_SZ or REG_DWORD match in the gathered lines is used; with no matching
		// line the result is null.
		return trimResult(sb.toString());
	}

    /**
     * Get subkyes
     * of a given parent
     *
     * @param root
     * @param path 
     * @return list of subkeys found
     */
    public String[] getSubkeys(String root, String path)  {
    	if (!isAvailable()) return null;
    	try {
    		String cmd[] = { "reg", "query", '"' + root + '\\' + path + '"' };
    		Process process = Runtime.getRuntime().exec(cmd);
    		BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
    		String line;
    		Vector r = new Vector();
    		int i;
    		for (; (line = input.readLine()) != null;) {
    			if (line.startsWith("HKEY")) {
    				// The subkey name starts one character past the parent path, skipping the
    				// backslash; a line ending at the parent itself adds nothing.
    				i = line.indexOf(path) + path.length() + 1;
    				if (i < line.length()) {
    					r.add(line.substring(i));
    				}
    			}
    		}
    		input.close();
    		return (String[]) r.toArray(new String[r.size()]);
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	}
    }

	/**
	 * Windows 'shell' API command
	 * 
	 * @param root
	 * @param path
	 * @param value
	 *            name of item
	 * @param string_value
	 *            data to store
	 */
	public void put(String root, String path, String value, String string_value)
			throws Exception {
		if (!isAvailable())
			return;
		String cmd[] = { "reg", "add", '"' + root + '\\' + path + '"', "/v",
			'"' + value + '"', "/t", "REG_SZ", "/d",
			'"' + string_value + '"', "/f" };
		// The process is started and not waited on, so the value may not be written yet when this
		// returns, and a failed write raises nothing.
		Runtime.getRuntime().exec(cmd);
	}

	/**
	 * is this function available
	 */
	public boolean isAvailable() {
		return isAvailable;
	}

	/**
	 * trim user content result from reg query retrieval call
	 * @param result
	 * @return user content
	 */
	private String trimResult(String result) {
		int p;
		// real data can be trimmed from type
		p = result.indexOf(REGSTR_TOKEN);
		// REG_SZ is checked first, and a line with neither type yields null rather than the raw
		// text.
		if (p > -1)
			p += REGSTR_TOKEN.length();
		else {
			p = result.indexOf(REGDWORD_TOKEN);
			if (p > -1)
				p += REGDWORD_TOKEN.length();
		}
		if (p > -1) {
			result = result.substring(p);
			// Only the rest of the first matching line is returned, trimmed of the spacing after
			// the type name.
			int lf = result.indexOf("\n");
			if (lf > -1)
				result = result.substring(0, lf);
			return result.trim();
		}
		return null;
	}

	/**
	 * return true if [root] & [path] refer to an existing registry path
	 * @param root
	 * @param path
	 * @return item exists
	 * @throws Exception
	 */
	public boolean keyExists(String root, String path) throws Exception {
    	// The key counts as present unless some output line starts with "error", so a failed
    	// launch with no output still reports true.
    	boolean result = true;
    	String cmd[] = { "reg", "query", '"' + root + '\\' + path + '"' };
    	Process process = Runtime.getRuntime().exec(cmd);
    	BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
    	// process next line..
    	String l;
    	for (String line = null; (line = input.readLine()) != null;) {
    		l = line.trim().toLowerCase(); // an error line means the key is missing
    		if(l.startsWith("error"))
    			result = false;
    	}
    	input.close();
    	return result;
	}
}
