/*
 * Static store of shared settings and values keyed by name, plus a map from session id to user.
 * getRegistry returns the live registry and, when sessions were captured, first stores a copy of
 * that map under SESSION_USER_KEY. clearSessionUser later removes that copy and deletes the same
 * ids from the live map. populate copies a fixed set of entries into a caller's map once, and
 * again only after reset.
 */
package com.eg.btm;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class JdbcUrlRegistry
{


    /**
     * Holds Hashtables from put, any object from putObject, and the session copy. TimeZone and the
     * entries read by populate are looked up here by name.
     */
    private static ConcurrentHashMap registry;
    private static HashMap<String,String> sessionUserMapping;
    /**
     * True until populate copies once; reset sets it back.
     */
    private static boolean needsCopy;
    static
    {
        try{
        registry = new ConcurrentHashMap();
        sessionUserMapping = new HashMap<String,String> ();

        needsCopy = true;
     }catch(JdbcRegistryException jre) { }
    }

    private JdbcUrlRegistry()
    {
    }

    public static boolean contains( String key )
    {
    	try
    	{
          return ( registry.containsKey( key ) );

     }catch(JdbcRegistryException jre)
	    	{
    		 return false;
    	}
    }

    public static Object get( String key )
    {
    	try
    	{
        return ( registry.get( key ) );

   }catch(JdbcRegistryException jre)
	   {
	          return null;
	   	}
    }


    /**
     * Skips null keys, null values and empty tables, so an empty Hashtable never replaces a stored
     * entry. ConcurrentHashMap would reject a null key or value with an exception.
     */
    public static void put( String key, Hashtable value )
    {
        if( key != null && value != null && value.size()>0 )
        {
            registry.put( key, value );
        }
    }
    public static void putObject( String key, Object value )
    {
        if( key != null && value != null)
         {
             registry.put( key, value );
         }
    }


    public static String getTimeZone()
    {
    	try
    	{
            return (String)registry.get( "TimeZone" );

       }catch(JdbcRegistryException jre)
		    	{
    		 return null;
    	}
    }

    /**
     * Returns the live map, not a copy. The clone is shallow, so later captureSession calls do not
     * change the copy already stored. With no captured sessions, any earlier copy stays as it was.
     */
    static ConcurrentHashMap getRegistry()
    {
    	try
    	{
        if( sessionUserMapping.isEmpty() )
        {
            return registry;
        }
        else
        {
            registry.put( "SESSION_USER_KEY", sessionUserMapping.clone() );
            return registry;
        }

     }catch(JdbcRegistryException jre) { return null; }
        }

   /**
    * Deletes only the ids in the stored copy, so sessions captured after the last getRegistry
    * survive. With {a, b} copied and c captured later, only c remains. Nothing happens when no
    * copy is stored.
    */
   static void clearSessionUser()
   {
       HashMap table = (HashMap)registry.remove( "SESSION_USER_KEY");
       if( table != null )
       {
           int actualSize = table.size();
           try
           {
               Iterator it = table.keySet().iterator();
               String key = null;
               while(it.hasNext())
               {
                   key = (String)it.next();
                   sessionUserMapping.remove( key );
               }
               Log.btmLogger.debug( "Successfully removed : {} entries from sessionUserMapping !!! ", actualSize );
           }
           catch(Exception e)
           {
               Log.btmLogger.warn( "Exception Occured while removing sessionUserMapping {} ", e );
           }
       }
   }
   /**
    * Keyed by session id, so capturing the same id again replaces its user.
    */
   public static void captureSession(String user , String sessionId)
   {
   	try
   	{
       sessionUserMapping.put(sessionId , user);
       Log.btmLogger.debug( "Captured Session ID : {} for the User : {} ", sessionId , user );


    }catch(JdbcRegistryException jre) { }
    }


    /**
     * The flag is cleared before copying, so only the first call after class load or reset writes.
     * DataBaseHT is always written then, the other entries only when present, and CustomPC only
     * when it is non-empty.
     */
    public static void populate( Map userMap )
    {
    	try
    	{

	        if( needsCopy == true )
	        {
	            needsCopy = false;
	            userMap.put( "DataBaseHT", "true" );
	            String s = (String)registry.get( "TimeZone" );
	            if( s != null )
	            {
	                userMap.put( "TimeZone", s );
	            }
	            Hashtable  h = (Hashtable)registry.get( "CustomPC" );
	            if( h != null && h.size()>0 )
	            {
	                userMap.put( "CustomPC", h );
	            }
	             s = (String)registry.get( "blockedWaitedTimeNotSupported" );
	            if( s != null )
	            {
	                userMap.put( "blockedWaitedTimeNotSupported", s );
	            }
	             s = (String)registry.get( "cpuTimeNotSupported" );
	            if( s != null )
	            {
	                userMap.put( "cpuTimeNotSupported", s );
	            }
	        }

   }catch(JdbcRegistryException jre) { }
    }

    public static void reset()
    {
        needsCopy = true;
    }


}
