/*
 * Decides, from a '/' separated class path, whether a class is instrumented, treated as a pojo,
 * lazily retransformed or treated as JDBC, using rules read from exclude.props. loadFilterConfig
 * reads that file and splits each '|' separated property into one of the static lists below. It
 * also passes the same properties to MeasureManager and applies trace and GUID settings. The
 * predicates only read those lists, so until a load with a non-empty file has run, every list is
 * empty and no list-based rule matches. Include entries override exclusions, but the exact
 * precedence differs between isExcluded and isInstrumentable.
 */
package com.eg.agent;

import com.eg.agent.trace.utils.TraceSettings;
import com.eg.agent.measure.MeasureManager;
import com.eg.btm.CommonGuidConfig;
import com.eg.btm.Log;
import com.eg.btm.PropsManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class ClassFilter {

	/**
	 * Shared filter state, reassigned by loadFilterConfig only when exclude.props has entries;
	 * entries use '/' separators, not '.'.
	 */
	static ArrayList<String> excludeClasses = new ArrayList<String>();
	static ArrayList<String> excludePackagePrefixes = new ArrayList<String>();
	static ArrayList<String> excludePojos = new ArrayList<String>();
	static ArrayList<String> excludePackagePatterns = new ArrayList<String>();
	static ArrayList<String> lazyRetransformPackages = new ArrayList<String>();
	static ArrayList<String> includePackages = new ArrayList<String>();
	static ArrayList<String> includeClasses = new ArrayList<String>();
	static ArrayList<String> jdbcDriverPrefixes = new ArrayList<String>();

	
	public static void loadFilterConfig() {
		Properties props = new Properties();

		// Falls back to the EG_BTM_HOME system property and writes it back into
		// PropsManager.propsDir, so later readers of that field see the same directory.
		if (PropsManager.propsDir == null || PropsManager.propsDir.length() == 0) {
			PropsManager.propsDir = System.getProperty("EG_BTM_HOME");
		}
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(PropsManager.propsDir + "/exclude.props"));
			props.load(is);
		} catch (FileNotFoundException e) {
			Log.config.warn("[PROPERTIES] : {} ", PropsManager.propsDir + "/exclude.props is not available");
		} catch (IOException e) {
			Log.config.warn("[PROPERTIES] : {} ", PropsManager.propsDir + "/exclude.props is not available");
		} 

		if (props.size() > 0) {
			String excludeList = props.getProperty("exclude.class");
			String packageList = props.getProperty("exclude.package.STARTSWITH");
			String pojoList = props.getProperty("exclude.pojo");
			String patternList = props.getProperty("exclude.package.CONTAINS");
			String lazyList = props.getProperty("lazy.retransform.packages");
			String includePackageList = props.getProperty("include.package");
			String includeClassList = props.getProperty("include.class");
			String jdbcClassList = props.getProperty("jdbc.driver.STARTSWITH");
			excludeClasses = parseList(excludeList, false);
			excludePackagePrefixes = parseList(packageList, true);
			excludePojos = parseList(pojoList, true);
			excludePackagePatterns = parsePatterns(patternList);
			lazyRetransformPackages = parseLazyList(lazyList);
			
			includePackages = parseList(includePackageList, true);
			includeClasses = parseList(includeClassList, false);
			jdbcDriverPrefixes = parseList(jdbcClassList, false);
			// Driver prefixes are merged into the pojo list, skipping ones already there, so
			// isPojo also matches driver classes; they were parsed without wildcard handling and
			// are used as written.
			for(int i = 0; i < jdbcDriverPrefixes.size(); i++){
				String jdbcDriverPrefix = jdbcDriverPrefixes.get(i);
				if(!excludePojos.contains(jdbcDriverPrefix)){
					excludePojos.add(jdbcDriverPrefix);
				}
			}
			// MeasureManager gets the same properties, but only when the file had at least one
			// entry.
			MeasureManager.configure(props);
		}
		
		// Trace and GUID settings are applied even when exclude.props was missing or empty.
		TraceSettings.applySettings(TraceSettings.loadSettings());
		
		CommonGuidConfig ic = CommonGuidConfig.getInstance();
		if (ic.isLoaded()) {
			ic.applyIcConfig();
		}
		
		Log.config.info(" ExcludeClassList        \t: {} ", excludeClasses);
		Log.config.info(" IncludeClassList        \t: {} ", includeClasses);
		Log.config.info(" ExcludePackageList \t\t: {} ", excludePackagePrefixes);
		Log.config.info(" IncludePackageList \t\t: {} ", includePackages);
		Log.config.info(" ExcludePojoList    \t\t: {} ", excludePojos);
		Log.config.info(" ExcludePatternList \t\t: {} ", excludePackagePatterns);
		Log.config.info(" LazyList           \t\t: {} ", lazyRetransformPackages);
		Log.config.info(" jdbcClassList           \t: {} ", jdbcDriverPrefixes);
	}

	/**
	 * -1 marks a null list, distinguishing it from an empty list, which gives 0.
	 */
	public static int getExcludeClassCount() {
		int retVal = -1;
		
		if (excludeClasses != null)
			retVal = excludeClasses.size();
		
		return retVal;
	}
	
	public static int getExcludePojoCount() {
		int retVal = -1;
		
		if (excludePojos != null)
			retVal = excludePojos.size();
		
		return retVal;
	}
	
	/**
	 * Prefix test against the pojo list, which also holds the JDBC driver prefixes; the name must
	 * use '/' so that an entry 'com/acme/' matches 'com/acme/Bean'.
	 */
	public static boolean isPojo(String name) {
		boolean retVal = false;
		
		for (int i = 0; i < excludePojos.size(); i++) {
			if (name.startsWith(excludePojos.get(i))) {
				retVal = true;
				break;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Whether the class is excluded from instrumentation.
	 * 
	 * Check if the provided class is part of exclusion list.
	 * 
	 * @param name class name using ".", not "/"
	 * @return true if excluded, false otherwise
	 */
	public static boolean isExcluded(String name) {
		boolean retVal = false;
		
		if (name == null) {
			return true;
		}
		
		// The lists hold '/' separated paths, so 'com.acme.Foo' is checked as 'com/acme/Foo'.
		String fixedName = name.replace(".", "/");
		
		// Step 1: Check with exclude class list
		if (excludeClasses.contains(fixedName)) {
			// An exact class exclusion wins even over include.class and include.package.
			return true;
		}
		
		// Check if included
		if (includeClasses.contains(fixedName)) {
			// An exact include lifts every package and pattern exclusion checked below.
			return false;
		}
		
		// Step 2: Check if exclude class starts with predefined exclude list
		boolean foundMatch = false;
		
		for (int i = 0; i < excludePackagePrefixes.size(); i++) {
			if (fixedName.startsWith(excludePackagePrefixes.get(i))) {
				foundMatch = true;
				break;
			}
		}
		
		boolean foundPattern = false;
		for (int i = 0; i < excludePackagePatterns.size(); i++) {
			String t = excludePackagePatterns.get(i);
			// A fragment such as 'cdn/' matches at the start or right after a '/': 'com/x/cdn/A'
			// holds '/cdn/' at index 5, while 'com/xcdn/A' does not match.
			if (fixedName.startsWith(t) ||
					fixedName.indexOf("/" + t) > 0) {
				foundPattern = true;
				break;
			}
		}
		
		// Include package prefixes only lift package or pattern exclusions, never the exact
		// exclusion from step 1.
		if (foundMatch || foundPattern) {
			retVal =true;
			// Check if included
			for (int i = 0; i < includePackages.size(); i++) {
				if (fixedName.startsWith(includePackages.get(i))) {
					retVal = false;
					break;
				}
			}
		}
		return retVal;
	}

	/**
	 * Check if provided path is for a JDBC class.
	 * 
	 * Check if the provided path starts with one of the configured JDBC driver prefixes.
	 * 
	 * @param className class path to check
	 * @return true if path matches, false otherwise
	 */
	static boolean isJdbcClass(String className) {
		try {
			boolean result = false;
			// The first matching prefix ends the scan; an empty prefix list gives false.
			for(int i =0; i < jdbcDriverPrefixes.size(); i++){
				if (className.startsWith(jdbcDriverPrefixes.get(i))) {
					result = true;
					break;
				}
			}
			return result;
		}catch(com.eg.agent.FilterException fe){
			return false;
		}
	}

	/**
	 * These getters return the live lists, so any change a caller makes affects filtering until
	 * the next load replaces them.
	 */
	static ArrayList<String> getExcludePatterns() {
		return excludePackagePatterns;
	}

	static ArrayList<String> getExcludePackages() {
		return excludePackagePrefixes;
	}

	static ArrayList<String> getExcludeClasses() {
		return excludeClasses;
	}

	static boolean matchesLazyPattern(String path) {
		// Uses the list built by parseLazyList, whose leading or trailing '/' picks the match mode
		// below.
		return matchesLazyPattern(path, lazyRetransformPackages);
	}

	static boolean matchesLazyPattern(String path, ArrayList<String> patterns) {
		try{
			boolean result = false;
			int size = patterns.size();
			String pkg = null;
			for(int i = 0; i < size; i++){
				// '/x/' matches when found after index 0, e.g. '/cdn/' in 'com/cdn/A'; '/Foo'
				// matches paths ending in it; 'com/Foo' must equal the path; 'com/acme/' matches
				// as a prefix.
				pkg = patterns.get(i);
				//Determining the match type - suffix or prefix matching
				if(pkg.startsWith("/")){
					//Suffix matching
					if(pkg.endsWith("/") && path.indexOf(pkg) > 0){
						result = true;
					} else if (path.endsWith(pkg)) { // Class name matching
						result = true;
					}
				} else {
					//Prefix matching
					if(!pkg.endsWith("/")){
						if (path.equals(pkg)) { // Class name matching
							result = true;
						}
					} else {
						if(path.startsWith(pkg)){
							result = true;
						}
					}
				}
				if(result){
					break;
				}
			}
			return result;
		}catch(com.eg.agent.FilterException fe){
			return false;
		}
	}

	/**
	 * Splits on '|', trims each token and removes duplicates through a HashSet, so the returned
	 * order is unspecified; null or empty input gives an empty list.
	 */
	private static ArrayList<String> parseList(String str, boolean ensureWildcard) {
		ArrayList<String> retStringList = new ArrayList<String>();
		if (str != null && str.length() > 0) {
			Set<String> tokenSet = new HashSet<String>();
			StringTokenizer st = new StringTokenizer(str, "|");

			if (ensureWildcard) { // Prefix matching
				while (st.hasMoreTokens()) {
					String str2 = st.nextToken();
					if (str2 != null && str2.length() > 0) {
						str2 = str2.trim();
						int strLen = str2.length();
						if (strLen > 2 && str2.endsWith("/*")) {
							str2 = str2.substring(0, strLen - 1);
							tokenSet.add(str2);
						}
					}
				}
			} else {
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					if (token != null && token.length() > 0) {
						token = token.trim();
						tokenSet.add(token);
					}
				}
			}
			if (tokenSet != null && tokenSet.size() > 0) { // convert to arraylist
				retStringList = new ArrayList<String>(tokenSet);
			}

		}
		return retStringList;
	}

	/**
	 * Parse input list of patterns to exclude. 
	 * 
	 * The pattern will be useful to exclude entire set of libraries.
	 * e.g. an entry '*&#47;cdn/*' excludes every class under a package
	 * named 'cdn' from instrumentation.
	 * 
	 * @param input '|' separated list
	 * @return list of patterns to exclude from instrumentation
	 */
	private static ArrayList<String> parsePatterns(String input) {
		ArrayList<String> retList = new ArrayList<String>();
		if (input != null && input.length() > 0) {
			StringTokenizer st = new StringTokenizer(input, "|");
			Set<String> tokenSet = new HashSet<String>();
			while(st.hasMoreTokens()) {
				String str = st.nextToken();
				if (str != null && str.length() > 0) {
					str = str.trim();
					int strLen = str.length();
					if (strLen > 4 && str.startsWith("*/") && 
							str.endsWith("/*")) {
						str = str.substring(2, strLen - 1);
						tokenSet.add(str);
					}
				}
			}
			
			if (tokenSet != null && tokenSet.size() > 0) {
				retList = new ArrayList<String>(tokenSet);
			}
		}
		return retList;
	}
	
	private static ArrayList<String> parseLazyList(String str) {
		ArrayList<String> retArr = new ArrayList<String>();
		if (str != null && str.length() > 0) {
			Set<String> tokenSet = new HashSet<String>();
			StringTokenizer st = new StringTokenizer(str, "|");

			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (token != null && token.length() > 0) {
					token = token.trim();
					
					int startIndex = token.indexOf("*/");
					int endIndex = token.lastIndexOf("/*");
					
					if ((startIndex < 0) && (endIndex < 0)) {
						tokenSet.add(token);
					}
					else if ((startIndex >= 0) && (endIndex > 0)) {
						token = token.substring(startIndex + 1, endIndex + 1);
						tokenSet.add(token);
					}
					else if (startIndex >= 0) {
						token = token.substring(startIndex + 1);
						tokenSet.add(token);
					}
					else if (endIndex > 0) {
						token = token.substring(0, endIndex + 1);
						tokenSet.add(token);
					}
				}
			}
			
			if (tokenSet != null && tokenSet.size() > 0) {
				retArr = new ArrayList<String>(tokenSet);
			}
		}

		return retArr;
	}

	/**
	 * True only when the path is an exact exclude.class entry, lies under no include.package
	 * prefix and is not an include.class entry; unlike isExcluded, includes override the exact
	 * exclusion here.
	 */
	static boolean isExcludedClass(String path) {
		// Step 1: Check with exclude class list
		boolean retStatus = false;
		
		if (excludeClasses.contains(path)) {
			if (isNotExcludedByPackage(path)) {
				retStatus = isNotInIncludeList(path);
			}
		}

		return retStatus;
	}

	/**
	 * Only the first matching exclude prefix counts; include packages and include classes can then
	 * turn the result back to false.
	 */
	static boolean isExcludedByPackage(String path) {
		try{

			// Step 2: Check if exclude class starts with predefined exclude list
			int length = excludePackagePrefixes.size();
			boolean retStatus = false;
			for (int i = 0; i < length; i++) {

				if (path.startsWith(excludePackagePrefixes.get(i))) {
					if (isNotExcludedByPackage(path)) {
						retStatus = isNotInIncludeList(path);
					}
					break;
				}
			}

			return retStatus;
		}catch (com.eg.agent.FilterException fe) {
			return false;
		}
	}

	/**
	 * Returns false as soon as an include.package prefix covers the path; with no include packages
	 * configured the result is always true.
	 */
	static boolean isNotExcludedByPackage(String path) {
		// Check if included
		boolean isNotExcludedByPackage = true;
		for (int i = 0; i < includePackages.size(); i++) {

			if (path.startsWith(includePackages.get(i))) {
				isNotExcludedByPackage = false;
				break;
			}
		}
		return isNotExcludedByPackage;
	}

	/**
	 * Exact match against include.class entries only, with no prefix matching.
	 */
	static boolean isNotInIncludeList(String path) {

		// Check if included
		boolean isNotInIncuded = true;

		if (includeClasses.contains(path)) {
			isNotInIncuded = false;
		}

		return isNotInIncuded;
	}

	static boolean isExcludedByPattern(String path) {
		try{
			boolean retStatus = false;

			// Same start-or-after-'/' matching as in isExcluded; the first matching pattern
			// decides, subject to the include checks.
			for (int i = 0; i < excludePackagePatterns.size(); i++) {

				String t = excludePackagePatterns.get(i);
				if (path.startsWith(t) || path.indexOf("/" + t) > 0) {  //Note: indexOf("/" + t) > 0 implies a sub-package,
					// e.g. com/mysql/cdn -- here "cdn" is not a top level package
					// so we ensure that the pattern is preceded by a '/'
					if (isNotExcludedByPackage(path)) {
						retStatus = isNotInIncludeList(path);
					}
					break;
				}

			}
			return retStatus;
		}catch (com.eg.agent.FilterException fe) {
			return false;
		}
	}

	/**
	 * Checks exact, prefix and pattern exclusions in turn, and includes can override each. A class
	 * listed in both exclude.class and include.class is excluded by isExcluded but instrumentable
	 * here.
	 */
	static boolean isInstrumentable(String path) {
		if (isExcludedClass(path)) {
			return false;
		} else if (isExcludedByPackage(path)) {
			return false;
		} else if (isExcludedByPattern(path)) {
			return false;
		}
		return true;
	}

	static boolean isJdbcPath(String path) {
		try{
			boolean result = false;
			// A '/jdbc/' or '/jdbcx/' segment after index 0 marks a JDBC path outright, e.g.
			// 'org/h2/jdbc/JdbcConnection'; otherwise the configured driver prefixes decide.
			if( path.indexOf("/jdbc/") <= 0 && path.indexOf("/jdbcx/") <= 0){
				result = ClassFilter.isJdbcClass(path);
			} else {
				result = true;
			}
			return result;
		}catch (com.eg.agent.FilterException fe) {
			return false;
		}
	}

}
