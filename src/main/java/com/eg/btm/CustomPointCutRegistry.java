/*
 * Holds custom instrumentation points read from configuration and answers lookups about them.
 * updateProperties keeps keys starting with POINTCUT and passes on only entries that are new or
 * changed since the last update. registerCustomPointCuts then parses each entry into a display
 * name and class:method:desc tokens, fills three shared maps, hands the affected classes to a
 * RetransformThread and publishes the display names to JdbcUrlRegistry under CustomPC. The lookup
 * methods read those maps.
 */
package com.eg.btm;

import com.eg.agent.RetransformThread;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public class CustomPointCutRegistry
{
	/**
	 * Maps a custom type key such as Custom_Billing to the display name written before '#' in its
	 * value.
	 */
	private final Hashtable<String, String> customTypeNames = new Hashtable<String, String>();
	/**
	 * Maps each accepted class:method:desc token, exactly as written, to its custom type key;
	 * getPointCutType reads it.
	 */
	private final ConcurrentHashMap<String, String> pointCutTypes = new ConcurrentHashMap<String, String>();
	/**
	 * Maps a class name to its configured method names, each name listed once.
	 */
	private final ConcurrentHashMap<String, ArrayList<String>> pointCutsByType = new ConcurrentHashMap<String, ArrayList<String>>();
	private final Properties pendingProperties = new Properties();
	/**
	 * POINTCUT entries of the last non-empty update, kept to tell new or changed values from
	 * repeats.
	 */
	private final Properties appliedProperties = new Properties();
	
	private final static CustomPointCutRegistry INSTANCE;
	
	private CustomPointCutRegistry() 
	{
		
	}
	
	/**
	 * Built once at class load; if construction throws AgentRuntimeException, INSTANCE stays null
	 * and getInstance returns null.
	 */
	static
	{
		CustomPointCutRegistry rcRegistry = null;
		try
		{
			rcRegistry = new CustomPointCutRegistry();
		}
		catch(AgentRuntimeException agtExp)
		{
			
		}
		INSTANCE = rcRegistry;
	}
	public static CustomPointCutRegistry getInstance()
	{
		return INSTANCE;
	}	

	
	
	public void updateProperties(Properties properties)
	{
		Enumeration enums = properties.keys();
		while(enums.hasMoreElements())
		{
			String keyStr = (String)enums.nextElement();
			if(keyStr == null || keyStr.startsWith("POINTCUT"))
			{
				String valueStr = properties.getProperty(keyStr);
				pendingProperties.put(keyStr,valueStr);
			}
		}
		// With no POINTCUT keys in the argument, nothing is registered and the applied entries are
		// kept.
		if(pendingProperties.isEmpty())
			return;
		Properties currentProperties = new Properties();
		enums = pendingProperties.keys();
		while(enums.hasMoreElements())
		{
			String keyStr = (String)enums.nextElement();
			String valueStr = pendingProperties.getProperty(keyStr);
			// Only new keys or changed values pass on, so sending the same configuration twice
			// registers nothing the second time.
			if(appliedProperties.containsKey(keyStr))
			{
				String existingValue = appliedProperties.getProperty(keyStr);
				if(!existingValue.equals(valueStr))
				{
					currentProperties.put(keyStr,valueStr);
				}
			}
			else
			{
				currentProperties.put(keyStr,valueStr);
			}
		}
		// Applied entries become exactly this call's POINTCUT keys, so a key left out of a
		// non-empty update counts as new when it returns.
		appliedProperties.clear();
		appliedProperties.putAll(pendingProperties);
		pendingProperties.clear();
		if(currentProperties.size() > 0)
			registerCustomPointCuts(currentProperties);
	}
	
	private final void registerCustomPointCuts(Properties properties)
	{
		Enumeration keys = properties.keys();
		ArrayList classes = new ArrayList();
		while(keys.hasMoreElements()) 
		{
			String strEntry = (String)keys.nextElement();
			try
			{
				// The type key comes from the text after the last underscore: POINTCUT_Billing
				// yields Custom_Billing; keys without an underscore are skipped.
				int index = strEntry.lastIndexOf("_");
				if(index > 0)
				{
					String postFix = strEntry.substring(index +1);
					String pointCutValues = properties.getProperty(strEntry);
					String customTypeStr = null;
					if(pointCutValues != null && pointCutValues.length() > 0)
					{
						customTypeStr = "Custom_"+ postFix;
						// A '#' after the first character splits off the display name: 'Billing
						// Calls#com.x.A:run:()V' stores Custom_Billing -> Billing Calls and parses
						// com.x.A:run:()V; without '#' the whole value is parsed.
						index = pointCutValues.indexOf("#");
						if(index > 0)
						{
							String typeStr = pointCutValues.substring(0, index);
							if(typeStr !=null && typeStr.length() > 0)
							{
								customTypeNames.put(customTypeStr, typeStr);
							}
							pointCutValues = pointCutValues.substring(index + 1);
						}
						if(pointCutValues.length() > 0)
						{
							String className = registerPointCut(pointCutValues, customTypeStr);
							if(!classes.contains(className))
							{
								classes.add(className);
							}
						}
					}
				}
			}
			catch(Exception ignore)
			{
				// A failing entry is logged and skipped so the others still register.
				Log.logger.error("Exception while iterating custom pointcut- {} {}", strEntry, ignore);
			}
		}
		if(classes.size() > 0)
			new RetransformThread(classes);
		logCustomPointCuts();
		// Publishes the whole display-name table, including entries from earlier updates.
		JdbcUrlRegistry.put("CustomPC",customTypeNames );
	}
	
	/**
	 * Splits on commas; a token counts only with exactly three colon-separated parts, e.g.
	 * com.x.A:run:()V adds run to com.x.A's list and maps the token to customType. Returns the
	 * class of the last accepted token, or null if none.
	 */
	private final String registerPointCut(String pointCutText, String customType)
	{
		StringTokenizer nodeTokens = new StringTokenizer(pointCutText, ",");
		String className = null;
		while (nodeTokens.hasMoreTokens())
		{
			String token = nodeTokens.nextToken();
			if(token != null && token.length() > 0)
			{
				StringTokenizer stringTokenizer = new StringTokenizer(token, ":");
				if(stringTokenizer.countTokens() == 3)
				{
					className = stringTokenizer.nextToken();
					String methodName = stringTokenizer.nextToken();
					if(pointCutsByType.containsKey(className))
					{
						ArrayList methodList = pointCutsByType.get(className);
						if(!methodList.contains(methodName))
						{
							methodList.add(methodName);
							pointCutsByType.put(className,methodList);
						}
					}
					else
					{
						ArrayList methodList = new ArrayList();
						methodList.add(methodName);
						pointCutsByType.put(className,methodList);
					}
					pointCutTypes.put(token,customType);
				}
			}
		}
		return className;
	}
	
	private final void logCustomPointCuts()
	{
		try
		{		
			if(Log.logger.isInfoEnabled())
			{
				Log.logger.info("********** Custom PointCut Details *****************");
				if(pointCutsByType !=null && pointCutsByType.size() > 0)
				{
					Enumeration keys = pointCutsByType.keys();
					while(keys.hasMoreElements()) 
					{
						String key = (String)keys.nextElement();
						ArrayList list = pointCutsByType.get(key);
						Log.logger.info("{} == {}",key,list);
					}
				}
				if(pointCutTypes !=null && pointCutTypes.size() > 0)
				{
					Enumeration keys = pointCutTypes.keys();
					while(keys.hasMoreElements()) 
					{
						String key = (String)keys.nextElement();
						String value = pointCutTypes.get(key);
						Log.logger.info("{} == {}",key,value);
					}
				}
				if(customTypeNames !=null && customTypeNames.size() > 0)
				{
					Set keys = customTypeNames.keySet();
					Iterator iter = keys.iterator();
					while(iter.hasNext()) 
					{
						String key = (String)iter.next();
						String value = (String)customTypeNames.get(key);
						Log.logger.info("{} == {}",key,value);
					}
				}
			}
		}
		catch(AgentRuntimeException agtRunExp)
		{
			
		}
	}
	
	public boolean hasPointCutType(String pointCutType)
	{
		try
		{
			return pointCutsByType.containsKey(pointCutType);
		}
		catch(AgentRuntimeException agtRunExp)
		{
			return false;
		}
	}
	
	/**
	 * Returns the stored method list itself, or null when the class has none.
	 */
	public ArrayList getPointCutMethods(String pointCutType)
	{
		try
		{
			return pointCutsByType.get(pointCutType);
		}
		catch(AgentRuntimeException agtRunExp)
		{
			return null;
		}
	}
	
	public String getCustomType(String customType)
	{
		try
		{
			return customTypeNames.get(customType);
		}
		catch(AgentRuntimeException agtRunExp)
		{
			return null;
		}
	}
	
	/**
	 * The key is built the way configured tokens are stored, so the descriptor must match the
	 * configured text exactly; methods without an entry get POJO.
	 */
	public String getPointCutType(String className, String methodName, String desc)
	{
		try
		{
			StringBuffer mKeyBuf = new StringBuffer(className);
			mKeyBuf.append(":");
			mKeyBuf.append(methodName);
			mKeyBuf.append(":");
			mKeyBuf.append(desc);
			String type = pointCutTypes.get(mKeyBuf.toString());
			if(type != null)
				return type;
			else
				return "POJO";
		}
		catch(AgentRuntimeException agtRunExp)
		{
			return null;
		}		
	}
}
