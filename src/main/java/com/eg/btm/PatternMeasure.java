/*
 * Accumulates per-pattern measures between snapshots in a Hashtable: a list of count/total pairs,
 * one pair per category, plus lists of slow, error, all/healthy and stalled entries for web
 * requests and threads. accumulate adds a PatternStats batch into this instance, mirrors the sums
 * into a summary instance's SUMMARY_PATTERN list, and drains the stats' entry lists into the
 * capped, time-sorted lists here. snapshotAndReset or snapshotSummary then hands the gathered
 * table to the caller and restarts from the shared zero list DEFAULT_MEASURES. padSharedList and
 * trimSharedList adjust the length of that shared list.
 */
package com.eg.btm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class PatternMeasure
{
    private String pattern;
    /**
     * Either the summary form, SUMMARY_PATTERN mapped to a list, or the pattern form: patternData
     * plus eight list keys that start as the placeholder. Data lists are ArrayLists of Double with
     * the count of category i at index 2i and its total at 2i+1.
     */
    private Hashtable measures;
    /**
     * Set by accumulate and cleared by both snapshot methods; within this class only toString
     * reads it.
     */
    boolean modified = false;
    /**
     * Total divided by count of category 0, from the last accumulate run with calculateRatio. It
     * keeps its previous value when that count is 0.
     */
    private double ratio = 0.0;
    /**
     * Marker stored under its own name once a web error list is non-empty; hasErrorUrls tests only
     * its presence.
     */
    private final static String ERROR_URL_EXISTS_KEY = "ERROR_URL_EXISTS" ;
    /**
     * The cut used by trimToMax and trimSharedList: 18 entries, that is, the first nine
     * count/total pairs.
     */
    private static int maxMeasureSize;
    private final static String PATTERN_DATA_KEY = "patternData";
    private final static String SLOW_URL_LIST_KEY = "SlowURLLists";
    private final static String ERROR_URL_LIST_KEY = "ErrorURLLists";
    private final static String ALL_URL_LIST_KEY = "AllURLLists";
    private final static String STALLED_URL_LIST_KEY = "StalledURLLists";
    private final static String SLOW_URL_THREAD_KEY = "SlowURLThreadLists";
    private final static String ERROR_URL_THREAD_KEY = "ErrorURLThreadLists";
    private final static String STALLED_URL_THREAD_KEY = "StalledURLThreadLists";
    private final static String HEALTHY_URL_THREAD_KEY = "HealthyURLThreadLists";
    /**
     * Value for a list key with no entries yet. The update methods treat any non-ArrayList value
     * as no list, so this is replaced the first time stats bring entries for that key.
     */
    private final static String PLACEHOLDER = "-";

    /**
     * Shared by every instance as the starting data list. accumulate never writes into it and
     * always builds new lists, but trimToMax and the static trim and pad methods change it in
     * place.
     */
    private static List<Double> DEFAULT_MEASURES;
    static
    {
        try{
        // ZERO is declared below without an initializer, so static initialization does not
        // overwrite this assignment when it reaches that declaration. The reads below use
        // PatternMeasure.ZERO because reading the field by its simple name before its declaration
        // does not compile.
        ZERO = new Double( 0.0d );
        DEFAULT_MEASURES =  new ArrayList<Double>() ;
        maxMeasureSize = 18;
        // Two zeros per category, matching the count/total layout; with 10 categories the list
        // holds 20 entries.
        final int limit = PropsManager.getUrlCategoryCount() ;
        for( int i=0; i<limit; i++ )
        {
            DEFAULT_MEASURES.add( PatternMeasure.ZERO );
            DEFAULT_MEASURES.add( PatternMeasure.ZERO );
        }

       }catch(MeasureException me) { }
      }
    /**
     * Summary instance: keyed by SUMMARY_PATTERN, with no entry lists. It is the shape accumulate
     * expects for its patWithAllURLs argument.
     */
    PatternMeasure()
    {
        this.pattern = "SUMMARY_PATTERN";
        this.measures = new Hashtable();
        measures.put( pattern, DEFAULT_MEASURES );
    }

    /**
     * Pattern instance: the data list starts as the shared zero list, and every entry list starts
     * as the placeholder.
     */
    PatternMeasure( String pattern  )
    {
        this.pattern = pattern;
        this.measures = new Hashtable();
         measures.put(PATTERN_DATA_KEY, DEFAULT_MEASURES);
         measures.put(SLOW_URL_LIST_KEY, PLACEHOLDER);
         measures.put(ERROR_URL_LIST_KEY, PLACEHOLDER);
         measures.put(ALL_URL_LIST_KEY, PLACEHOLDER);
         measures.put(STALLED_URL_LIST_KEY, PLACEHOLDER);
         measures.put(HEALTHY_URL_THREAD_KEY, PLACEHOLDER);
         measures.put(SLOW_URL_THREAD_KEY, PLACEHOLDER);
         measures.put(ERROR_URL_THREAD_KEY, PLACEHOLDER);
         measures.put(STALLED_URL_THREAD_KEY, PLACEHOLDER);
    }

    /**
     * Hashtable.clone is shallow, so the snapshot holds the same list objects this instance held,
     * and the fresh table gets the same keys as the pattern constructor. The trim edits the
     * snapshot's data list in place. When nothing was accumulated since the last reset, that list
     * is DEFAULT_MEASURES itself.
     */
    public Hashtable snapshotAndReset ()
    {
        Hashtable snapshot = (Hashtable)measures.clone();
        modified = false;
        measures = new Hashtable();
        measures.put(PATTERN_DATA_KEY, DEFAULT_MEASURES);
        measures.put(SLOW_URL_LIST_KEY, PLACEHOLDER);
        measures.put(ERROR_URL_LIST_KEY, PLACEHOLDER);
        measures.put(ALL_URL_LIST_KEY, PLACEHOLDER);
        measures.put(STALLED_URL_LIST_KEY, PLACEHOLDER);
        measures.put(HEALTHY_URL_THREAD_KEY, PLACEHOLDER);
        measures.put(SLOW_URL_THREAD_KEY, PLACEHOLDER);
        measures.put(ERROR_URL_THREAD_KEY, PLACEHOLDER);
        measures.put(STALLED_URL_THREAD_KEY, PLACEHOLDER);
        // On that agent version the data list goes out at full length.
        if(!PropsManager.isAgentVersion63())
        {
            trimToMax((ArrayList)snapshot.get(PATTERN_DATA_KEY));
        }
        return snapshot;
    }

    /**
     * Removes from the end down to index 18: a 24-entry list loses indexes 23 through 18 and keeps
     * the first nine pairs. Lists of 18 or fewer entries are left alone.
     */
    private final void trimToMax(ArrayList measure)
    {
        try{
        final int actualSize = measure.size();
        if( actualSize > maxMeasureSize  )
        {
            for( int x = actualSize -1 ; x >= maxMeasureSize; x -- )
            {
                measure.remove( x );
            }
        }
      }catch(MeasureException me) { }
    }

    /**
     * Summary counterpart of snapshotAndReset. The fresh table holds only SUMMARY_PATTERN, so any
     * patternData or entry lists the summary instance gained in accumulate go out in this snapshot
     * and are not recreated.
     */
    public Hashtable snapshotSummary()
    {
        Hashtable snapshotData = (Hashtable)measures.clone();
        modified = false;
        measures = new Hashtable();
        measures.put("SUMMARY_PATTERN", DEFAULT_MEASURES);
        if(!PropsManager.isAgentVersion63())
        {
            trimToMax((ArrayList)snapshotData.get("SUMMARY_PATTERN"));
        }
        return snapshotData;
    }

    /**
     * Only updateErrorLists adds the marker and nothing here removes it, so this stays true until
     * a snapshot replaces measures.
     */
    public boolean hasErrorUrls()
    {
        if( measures != null )
        {
            return measures.containsKey( ERROR_URL_EXISTS_KEY );
        }
        return false;
    }
    /**
     * Sums are built in new lists rather than in place, so lists already handed out in a snapshot,
     * or shared as DEFAULT_MEASURES, keep their values. Every category of stats goes into this
     * instance's data list. The summary list receives sums only for categories below 5 or above 8.
     * Afterwards the entry lists of stats are merged here and cleared from stats.
     */
    public void accumulate( PatternStats stats, PatternMeasure patWithAllURLs , boolean calculateRatio)
    {
        modified = true;
        // Read before either list is replaced, so both branches add the batch onto the summary's
        // previous values.
        ArrayList patWithAllURLsList = (ArrayList)patWithAllURLs.measures.get("SUMMARY_PATTERN");
        // Present on pattern instances from construction and after every reset. A summary instance
        // lacks it before its first accumulate and takes the else branch.
        if( measures.containsKey( PATTERN_DATA_KEY ) )
        {
            ArrayList list = (ArrayList)measures.get( PATTERN_DATA_KEY );
            ArrayList elements = new ArrayList();
            ArrayList allURLsElements = new ArrayList();


            // The loop length comes from stats, not from the stored list. Pairs missing from a
            // shorter stored list are read as zeros, and surplus pairs in a longer one are
            // dropped, because only the rebuilt list is stored.
            for( int i=0; i<stats.counts.length; i++)
            {
                double parentarrcount = stats.counts[i];
                double parentarrunit =  stats.totals[i];

                double fromList = 0d;
                double unitFromList = 0d;
                try{
                    // Category 3 reads its count at index 6 and its total at index 7. A stored
                    // count of 4 plus a batch count of 2 becomes 6 in the new list.
                    fromList = ( (Double)list.get( i<<1 )).doubleValue();

                    unitFromList = ( (Double)list.get( (i<<1)+1 )).doubleValue();


                 }catch(IndexOutOfBoundsException me) { }
                 elements.add( new Double( fromList+parentarrcount ) );

                 elements.add( new Double( unitFromList+parentarrunit ) );
                // Categories 5 through 8, indexes 10 to 17, are written to the summary as zero
                // pairs, dropping what it held for them.
                if(i<5||i>8)
                {
                    double fromListFrmListAllURLs=0d;
                    double fromListtAllURLs=0d;
                    try{
                        fromListFrmListAllURLs=( (Double)patWithAllURLsList.get( i<<1 )).doubleValue();

                        fromListtAllURLs=( (Double)patWithAllURLsList.get( (i<<1)+1 )).doubleValue();


                    }catch(IndexOutOfBoundsException ioe){}
                    allURLsElements.add( new Double( fromListFrmListAllURLs+parentarrcount ) );



                    allURLsElements.add( new Double( fromListtAllURLs+parentarrunit ) );

                }
                else
                {
                    allURLsElements.add(  ZERO );


                    allURLsElements.add(  ZERO );

                }
            }

            // Storing a new list in the other instance's table replaces its summary list object.
            // Anyone still holding the old list keeps the old values.
            measures.put( PATTERN_DATA_KEY, elements );
            patWithAllURLs.measures.put("SUMMARY_PATTERN", allURLsElements);
            if(calculateRatio)
            {
                updateRatio(elements);
            }
         }
         else
         {
             // No stored data list: the batch values start the list as they are, while the summary
             // still sums onto its previous values.
             ArrayList elements = new ArrayList();
             ArrayList allURLsElements = new ArrayList();
             for( int i=0; i<stats.counts.length; i++)
             {
                 double parentarrcount = stats.counts[i];
                  double parentarrunit =  stats.totals[i];
                  elements.add( Double.valueOf( parentarrcount ) );



                 elements.add( Double.valueOf( parentarrunit ) );

                 if(i<5||i>8)
                  {
                   double fromListFrmListAllURLs=0d;
                double fromListtAllURLs=0d;
                try{
                    fromListFrmListAllURLs=( (Double)patWithAllURLsList.get( i<<1 )).doubleValue();

                    fromListtAllURLs=( (Double)patWithAllURLsList.get( (i<<1)+1 )).doubleValue();


                }catch(IndexOutOfBoundsException ioe){}
           allURLsElements.add( new Double( fromListFrmListAllURLs+parentarrcount ) );



                    allURLsElements.add( new Double( fromListtAllURLs+parentarrunit ) );

                  }
                  else
                  {
                       allURLsElements.add(  ZERO );


                       allURLsElements.add(  ZERO );

                  }

             }
             // The data goes under patternData even on a summary instance, beside its
             // SUMMARY_PATTERN list.
             measures.put( PATTERN_DATA_KEY, elements );
             patWithAllURLs.measures.put("SUMMARY_PATTERN", allURLsElements);
             if(calculateRatio)
             {
                 updateRatio(elements) ;
             }
        }

          // These merges run after either branch, in this order: slow, error, healthy, stalled.
          // The healthy merge runs only when healthy tracing is on; otherwise those stats lists
          // are neither merged nor cleared here.
          updateSlowLists(stats);
          updateErrorLists(stats);
          if(PropsManager.isHealthyUrlTrace())
          {
            updateAllLists(stats);
          }
          updateStalledLists(stats);



    }
    /**
     * Only the first pair is used: count 4 and total 200 give a ratio of 50.0. A count of 0 keeps
     * the old ratio instead of dividing by zero.
     */
    private final void updateRatio( ArrayList elements )
    {
        double value = ( (Double)elements.get(0) ).doubleValue();
        if( value > 0 )
        {
            double unit = ((Double)elements.get(1)).doubleValue() ;
            ratio = unit / value ;
        }
    }
    /**
     * Merges stalled web entries into STALLED_URL_LIST_KEY and stalled thread entries into
     * STALLED_URL_THREAD_KEY with the same steps. It reuses a stored ArrayList or starts a new
     * one, appends a shallow copy of the stats list, sorts by descending execution time and cuts
     * to a limit, stores the result, then clears the stats list.
     */
    private final void updateStalledLists( PatternStats stats )
    {
        int maxStalledUrls = 0;
        ArrayList stalledUrlList = null ;
        boolean needsTrim = false;
        Object listFromTable = measures.get( STALLED_URL_LIST_KEY );
        // The placeholder fails instanceof, so it counts as no stored list.
        if(listFromTable!=null && (listFromTable instanceof ArrayList ))
        {
            stalledUrlList = (ArrayList)listFromTable ;
            // Sorting and the cut happen only when a non-empty list was already stored. The first
            // batch into an empty slot is kept whole and unsorted and is cut at the next merge.
            if( stalledUrlList != null && stalledUrlList.size( ) > 0 )
            {
                needsTrim = true;
            }
        }
        ArrayList listForStalled = null ;
        int size = 0;
        MethodInfo routine = null;
        if( stats.getStalledWebUrls() != null )
        {
            if( stalledUrlList == null )
            {
                stalledUrlList = new ArrayList();
                 }
            // Iterates a shallow copy of the stats list; the MethodInfo objects themselves are
            // shared with stats.
            listForStalled = (ArrayList)stats.getStalledWebUrls().clone() ;
            size = listForStalled.size();

            for( int j=0; j<size; j++ )
            {
                try
                {
                    final MethodInfo methodInfo = (MethodInfo)listForStalled.get( j );

                    stalledUrlList.add( methodInfo );
                }
                catch(Exception ex)
                {
                    // An entry that fails the cast is logged and ends the loop. Entries already
                    // appended stay, and the rest of this batch is dropped.
                    Log.btmLogger.error("Exception while iterating stalledUrlList {}", ( ex ));

                    break ;
                }

            }

            if(needsTrim)
            {
                // Example: 3 stored plus 4 new with a limit of 5 gives 7 entries sorted slowest
                // first. Indexes 6 and 5 are removed, keeping the five longest.
                Collections.sort( stalledUrlList , new ExecutionTimeComparator() );
                final int actualSize = stalledUrlList.size();
                maxStalledUrls = PropsManager.getMaxStalledUrls();
                if(actualSize > maxStalledUrls )
                {
                    for(int x=actualSize-1;x>=maxStalledUrls;x--)
                    {
                        stalledUrlList.remove( x );
                    }
                }
            }

            // Stored only when stats had a list; otherwise the previous value, list or
            // placeholder, stays.
            measures.put( STALLED_URL_LIST_KEY, stalledUrlList );
        }
        listForStalled = null ;
        // Cleared whether or not stats had a list.
        stats.clearStalledWebUrls();
        stalledUrlList = null ;
        needsTrim = false;
        listFromTable = null;
        listFromTable = measures.get( STALLED_URL_THREAD_KEY );
        if(listFromTable!=null && (listFromTable instanceof ArrayList ))
        {
            stalledUrlList = (ArrayList)listFromTable ;
            if( stalledUrlList != null && stalledUrlList.size( ) > 0 )
            {
                needsTrim = true;
            }
        }
        listForStalled = null ;
        size = 0;
        routine = null;
        // Same steps for the stalled thread entries, starting again from whatever is stored under
        // the thread key.
        if( stats.getStalledThreadUrls() != null )
        {
            if( stalledUrlList == null )
            {
                stalledUrlList = new ArrayList();
            }
            listForStalled = (ArrayList)stats.getStalledThreadUrls().clone() ;
            size = listForStalled.size();

            for( int j=0; j<size; j++ )
            {
                try
                {
                    final MethodInfo methodInfo = (MethodInfo)listForStalled.get( j );

                    stalledUrlList.add( methodInfo );
                }
                catch(Exception ex)
                {
                    Log.btmLogger.error("Exception while iterating stalledThreadList {}", ( ex ));

                    break ;
                }

            }

            if(needsTrim)
            {
                Collections.sort( stalledUrlList , new ExecutionTimeComparator() );
                final int actualSize = stalledUrlList.size();
                // The stalled thread list is capped by the slow-URL limit, not the stalled one.
                maxStalledUrls = PropsManager.getMaxSlowUrls();
                if(actualSize > maxStalledUrls )
                {
                    for(int x=actualSize-1;x>=maxStalledUrls;x--)
                    {
                        stalledUrlList.remove( x );
                    }
                }
            }

            measures.put( STALLED_URL_THREAD_KEY, stalledUrlList );
        }
        listForStalled = null ;
        stats.clearStalledThreadUrls();


    }

   /**
    * Same merge as the stalled lists for SLOW_URL_LIST_KEY and SLOW_URL_THREAD_KEY, both capped by
    * getMaxSlowUrls. Unlike the other list updates, the slow web list in stats is cleared only
    * when stats returned one.
    */
   private final void updateSlowLists( PatternStats stats )
   {
       int maxSlowUrls = 0;
       ArrayList slowUrlList = null ;
       boolean needsTrim = false;
       Object listFromTable = measures.get( SLOW_URL_LIST_KEY );
       if(listFromTable!=null && (listFromTable instanceof ArrayList ))
       {
           slowUrlList = (ArrayList)listFromTable ;
           if( slowUrlList != null && slowUrlList.size( )>0 )
           {
               needsTrim = true;
           }
       }
       ArrayList listForSlow = null ;
       int size = 0;
       MethodInfo routine = null;
      if( stats.getSlowWebUrls() != null )
      {
          if( slowUrlList == null )
          {
              slowUrlList = new ArrayList();
          }
          listForSlow = (ArrayList)stats.getSlowWebUrls().clone() ;
          size = listForSlow.size();

          for( int j=0; j<size; j++ )
          {
              try
              {
                  final MethodInfo methodInfo = (MethodInfo)listForSlow.get( j );

                  slowUrlList.add( methodInfo );
              }
              catch(Exception ex)
              {
                  Log.btmLogger.error("Exception while iterating slowUrlList {} ", ( ex ));

                  break ;
              }

          }
          listForSlow = null ;
          // Clearing happens before the sort; the entries already appended to slowUrlList are
          // unaffected.
          stats.clearSlowWebUrls();
          if(needsTrim)
          {
              Collections.sort( slowUrlList, new ExecutionTimeComparator() );
              final int actualSize = slowUrlList.size();
              maxSlowUrls = PropsManager.getMaxSlowUrls();

              if( actualSize > maxSlowUrls )
              {
                  for(int x=actualSize-1;x>=maxSlowUrls;x--)
                  {
                      slowUrlList.remove( x );
                  }
              }
          }
          measures.put( SLOW_URL_LIST_KEY, slowUrlList );
       }
       slowUrlList = null ;
      needsTrim = false;
      listFromTable = null;
      listFromTable = measures.get( SLOW_URL_THREAD_KEY );
      if(listFromTable!=null && (listFromTable instanceof ArrayList ))
      {
          slowUrlList = (ArrayList)listFromTable ;
          if( slowUrlList != null && slowUrlList.size() > 0 )
          {
              needsTrim = true;
          }
      }
      listForSlow = null ;
      size = 0;
      routine = null;
      if( stats.getSlowThreadUrls() != null )
      {
          if( slowUrlList == null )
          {
              slowUrlList = new ArrayList();
          }
          listForSlow = (ArrayList)stats.getSlowThreadUrls().clone() ;
          size = listForSlow.size();

          for( int j=0; j<size; j++ )
          {
              try
              {
                  final MethodInfo methodInfo = (MethodInfo)listForSlow.get( j );

                  slowUrlList.add( methodInfo );
              }
              catch(Exception ex)
              {
                  Log.btmLogger.error("Exception while iterating slowUrlList {} ", ( ex ));

                  break ;
              }

          }
          if(needsTrim)
          {
              Collections.sort( slowUrlList, new ExecutionTimeComparator() );
              final int actualSize = slowUrlList.size();
              maxSlowUrls = PropsManager.getMaxSlowUrls();

              if( actualSize > maxSlowUrls )
              {
                  for(int x=actualSize-1;x>=maxSlowUrls;x--)
                  {
                      slowUrlList.remove( x );
                  }
              }
          }
          measures.put( SLOW_URL_THREAD_KEY, slowUrlList );
      }
      listForSlow = null ;
      stats.clearSlowThreadUrls();

   }

    /**
     * Same merge for ERROR_URL_LIST_KEY and ERROR_URL_THREAD_KEY, both capped by getMaxErrorUrls.
     * Only the web error list can set the error marker; a non-empty thread error list never does.
     */
    private final void updateErrorLists( PatternStats stats )
    {
        int maxErrorUrls = 0;
        ArrayList errorUrlList = null ;
        boolean needsTrim = false;
        Object listFromTable = measures.get( ERROR_URL_LIST_KEY );
        if(listFromTable!=null && (listFromTable instanceof ArrayList ))
        {
            errorUrlList = (ArrayList)listFromTable ;
            if( errorUrlList != null && errorUrlList.size( ) > 0 )
            {
                needsTrim = true;
            }
        }
        ArrayList listForError = null ;
        int size = 0;
        MethodInfo routine = null;
        if( stats.getErrorWebUrls() != null )
        {
            if( errorUrlList == null )
            {
                errorUrlList = new ArrayList();
            }
            listForError = (ArrayList)stats.getErrorWebUrls().clone() ;
            size = listForError.size();

            for( int j=0; j<size; j++ )
            {
                try
                {
                    final MethodInfo methodInfo = (MethodInfo)listForError.get( j );

                    errorUrlList.add( methodInfo );
                }
                catch(Exception ex)
                {
                    Log.btmLogger.error("Exception while iterating errorUrlList {}", ( ex ));

                    break ;
                }

            }
            if(needsTrim)
            {
                Collections.sort( errorUrlList , new ExecutionTimeComparator() );
                 final int actualSize = errorUrlList.size();
                maxErrorUrls = PropsManager.getMaxErrorUrls();

                if( actualSize > maxErrorUrls )
                {
                    for(int x=actualSize-1;x>=maxErrorUrls;x--)
                    {
                      errorUrlList.remove( x );
                    }
                }
            }
            listForError = null ;
            measures.put( ERROR_URL_LIST_KEY, errorUrlList );
            // Checked after the cut, so the marker follows the list as stored.
            if( errorUrlList.size() > 0 )
            {
                measures.put( ERROR_URL_EXISTS_KEY, ERROR_URL_EXISTS_KEY );
            }
        }
        // Cleared whether or not stats had a web error list.
        stats.clearErrorWebUrls();
        errorUrlList = null ;
        needsTrim = false;
        listFromTable = null;
        listFromTable = measures.get( ERROR_URL_THREAD_KEY );
        if(listFromTable!=null && (listFromTable instanceof ArrayList ))
        {
            errorUrlList = (ArrayList)listFromTable ;
            if( errorUrlList != null && errorUrlList.size( ) > 0 )
            {
                needsTrim = true;
            }
        }
        listForError = null ;
        size = 0;
        routine = null;
        if( stats.getErrorThreadUrls() != null )
        {
            if( errorUrlList == null )
            {
                errorUrlList = new ArrayList();
            }
            listForError = (ArrayList)stats.getErrorThreadUrls().clone() ;
            size = listForError.size();
            for( int j=0; j<size; j++ )
            {
                try
                {
                    final MethodInfo methodInfo = (MethodInfo)listForError.get( j );

                    errorUrlList.add( methodInfo );
                }
                catch(Exception ex)
                {
                    Log.btmLogger.error("Exception while iterating errorThreadList {} ", ( ex ));

                    break ;
                }

            }

            if(needsTrim)
            {
                Collections.sort( errorUrlList , new ExecutionTimeComparator() );
                 final int actualSize = errorUrlList.size();
                maxErrorUrls = PropsManager.getMaxErrorUrls();

                if( actualSize > maxErrorUrls )
                {
                    for(int x=actualSize-1;x>=maxErrorUrls;x--)
                    {
                      errorUrlList.remove( x );
                    }
                }
            }
            measures.put( ERROR_URL_THREAD_KEY, errorUrlList );

        }

        listForError = null ;
        stats.clearErrorThreadUrls();

     }
    /**
     * Merges the all/healthy entries into ALL_URL_LIST_KEY and HEALTHY_URL_THREAD_KEY with the
     * same steps as the other list updates. Both lists are capped by getMaxHealthyUrls.
     */
    private final void updateAllLists( PatternStats stats )
    {
        int maxAllUrls = 0;
         ArrayList allUrlList = null ;
        boolean needsTrim = false;
        Object listFromTable = measures.get( ALL_URL_LIST_KEY );
        if(listFromTable!=null && (listFromTable instanceof ArrayList ))
        {
            allUrlList = (ArrayList)listFromTable ;
            if( allUrlList != null && allUrlList.size( )>0 )
            {
                needsTrim = true;
            }
        }
        ArrayList listForAll = null ;
        int size = 0;
        MethodInfo methodInfo = null;
         if( stats.getAllWebUrls() != null )
        {
            if( allUrlList == null )
            {
                allUrlList = new ArrayList();
            }
            listForAll = (ArrayList)stats.getAllWebUrls().clone() ;
            size = listForAll.size();

            for( int j=0; j<size; j++ )
            {
                try
                {
                    methodInfo = (MethodInfo)listForAll.get( j );

                    allUrlList.add( methodInfo );
                }
                catch(Exception ex)
                {
                    Log.btmLogger.error("Exception while iterating AllUrlList {}", ( ex ));
                    break ;
                }            }

            if(needsTrim)
            {
                Collections.sort( allUrlList , new ExecutionTimeComparator() );
                final int actualSize = allUrlList.size();
                maxAllUrls = PropsManager.getMaxHealthyUrls();

                if( actualSize > maxAllUrls )
                {
                    for(int x=actualSize-1;x>=maxAllUrls;x--)
                    {
                        allUrlList.remove( x );
                    }
                }
            }
            measures.put( ALL_URL_LIST_KEY, allUrlList );
        }

        allUrlList = null ;
       listForAll = null ;
        // Cleared whether or not stats had a list, before the thread list is handled.
        stats.clearAllWebUrls();
        needsTrim = false;
        listFromTable = null;
        listFromTable = measures.get( HEALTHY_URL_THREAD_KEY );
        if(listFromTable!=null && (listFromTable instanceof ArrayList ))
        {
            allUrlList = (ArrayList)listFromTable ;
            if( allUrlList != null && allUrlList.size( ) > 0 )
            {
                needsTrim = true;
            }
        }
        listForAll = null ;
        size = 0;
        methodInfo = null;
       if( stats.getAllThreadUrls() != null )
       {
           if( allUrlList == null )
           {
               allUrlList = new ArrayList();
           }
           listForAll = (ArrayList)stats.getAllThreadUrls().clone() ;
           size = listForAll.size();

           for( int j=0; j<size; j++ )
           {
               try
               {
                   methodInfo = (MethodInfo)listForAll.get( j );

                   allUrlList.add( methodInfo );
               }
               catch(Exception ex)
               {
                   Log.btmLogger.error("Exception while iterating helathyThreadList {} ", ( ex ));
                   break ;
               }            }

           if(needsTrim)
           {
               Collections.sort( allUrlList , new ExecutionTimeComparator() );
               final int actualSize = allUrlList.size();
                maxAllUrls = PropsManager.getMaxHealthyUrls();

               if( actualSize > maxAllUrls )
               {
                   for(int x=actualSize-1;x>=maxAllUrls;x--)
                   {
                       allUrlList.remove( x );
                   }
               }
           }
           measures.put( HEALTHY_URL_THREAD_KEY, allUrlList );
       }

       allUrlList = null ;
       listForAll = null ;
       stats.clearAllThreadUrls();
     }
     /**
      * Raw Comparator used by every list sort. As an inner class, each instance is tied to the
      * PatternMeasure that creates it.
      */
     class ExecutionTimeComparator implements Comparator
    {
            /**
             * Swapping the operands gives descending order. For entries timed 30 and 120,
             * comparing the 30 entry to the 120 entry is positive, so the 120 entry sorts first. A
             * null MethodInfo counts as time 0 and lands after positive times.
             */
            public int compareExecutionTime(MethodInfo o1 , MethodInfo o2)
            {
                Long executionTime1 = new Long(0);
                 if(null!=o1)
                 {
                     executionTime1 = o1.getExecutionTime();
                 }
                 Long executionTime2 = new Long(0);
                 if(null!=o2)
                 {
                     executionTime2 = o2.getExecutionTime();
                 }
                  return ( executionTime2.compareTo( executionTime1 ) );

            }
        // Orders entries by descending execution time
        public int compare( Object o1, Object o2 )
        {
        	try
        	{
	            MethodInfo mi1 = (MethodInfo )o1;

	            MethodInfo mi2 = (MethodInfo)o2;

	            return compareExecutionTime(mi1 , mi2);

            }catch(MeasureException e)
		   {
            	return 0;
		   }

        }

    }
    /**
     * Prints the data list values, the size of the all/healthy web list, and each slow and error
     * web entry. A placeholder counts as no list: the all/healthy line then reports none, while
     * the slow and error sections are left out entirely.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( "URLPatternMeasure for pattern " ).append( pattern ).append( "\n" );
        sb.append( "'modified' flag is  " ).append( modified ).append( "\n" );
        ArrayList arrList = (ArrayList)measures.get( PATTERN_DATA_KEY );
        if( arrList != null )
        {
            sb.append( arrList.toString() ).append( "\n" );
        }
        else
        {
            sb.append( "No measures\n" );
        }
        arrList = measures.get( ALL_URL_LIST_KEY ) instanceof ArrayList ? (ArrayList)measures.get( ALL_URL_LIST_KEY ) : null;
        if( arrList != null )
        {
            sb.append( "All URL List Size: " ).append( arrList.size() ).append( " \n"  );

        }
        else
        {
            sb.append( "No All URLs for this pattern.\n" );
        }
        arrList = measures.get( SLOW_URL_LIST_KEY ) instanceof ArrayList ? (ArrayList)measures.get( SLOW_URL_LIST_KEY ) : null;
        if( arrList != null )
        {
            if( arrList.size() > 0 )
            {
                sb.append( "Slow URL List: \n" );
                for( int i=0; i<arrList.size(); i++)
                {
                    Object elem = arrList.get(i);
                    sb.append( "Slow URL " ).append( i ).append(" : ").append( elem.toString() );
                }
            }
            else
            {
                sb.append( "No Slow URLs for this pattern.\n" );
            }
        }

        arrList = measures.get( ERROR_URL_LIST_KEY ) instanceof ArrayList ? (ArrayList)measures.get( ERROR_URL_LIST_KEY ) : null;
        if( arrList != null )
        {
            if( arrList.size() > 0 )
            {
                sb.append( "Error URL List: \n" );
                for( int i=0; i<arrList.size(); i++)
                {
                    Object elem = arrList.get(i);
                    sb.append( "Error URL " ).append( i ).append(" : ").append( elem.toString() );
                }
            }
            else
            {
                sb.append( "No Error URLs for this pattern.\n" );
            }
        }
        sb.append("*******************************************************************************************");

        return sb.toString();
    }

    public double getRatio()
    {
        return ratio;
    }
    /**
     * Cuts the shared zero list to 18 entries in place. Every instance whose data list is still
     * DEFAULT_MEASURES sees the shorter list.
     */
    static void trimSharedList()
    {
        int actualSize = DEFAULT_MEASURES.size();
        if( actualSize > maxMeasureSize  )
        {
            for( int x = actualSize -1 ; x >= maxMeasureSize; x -- )
            {
                DEFAULT_MEASURES.remove( x );
            }
        }
    }
    /**
     * Grows the shared list to two entries per category by appending zeros: with 12 categories and
     * 18 entries it adds 6. A list already that long or longer is left as it is.
     */
    static void padSharedList()
    {
        try{
        int actualSize = DEFAULT_MEASURES.size();
        actualSize = (PropsManager.getUrlCategoryCount()<<1) - actualSize;
        if( actualSize >0 )
        {
        for(int x = 0; x<actualSize; x++)
        {
            DEFAULT_MEASURES.add(ZERO);
        }
     }
      }catch(MeasureException me) { }
    }
    /**
     * Assigned in the static block above. Giving this declaration an initializer would run after
     * that block and replace the value set there, while DEFAULT_MEASURES would keep the earlier
     * object.
     */
    private static Double ZERO;


}
