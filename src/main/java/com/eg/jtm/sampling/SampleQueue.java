package com.eg.jtm.sampling;

import com.eg.btm.Log;
import com.eg.btm.MonitorContext;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Shared Queue with each of the samplers.
 * 
 */

public class SampleQueue
{
	
	/*
	 * Capacity of the queue.
	 */
	
    private final int capacity = 75;
    
    /**
     * In-memory queue.
     */
    
    private final ArrayBlockingQueue<ThreadSampler> queue = new ArrayBlockingQueue<ThreadSampler>(this.capacity);
    
    /**
     * Log prefix
     */
    
    private static final String LOG_TAG = "[Sampling Queue]";
    
    /**
     * Instance.
     */
    
    private static SampleQueue instance = null;

    /**
     * Constructor.
     */
    
    private SampleQueue()
    {
    	super();
    }
    
    /**
     * Get the queue's instance.
     */
    
    public static SampleQueue getInstance()
    {
    	// The single shared queue is created lazily on first use.
    	if( instance == null )
    	{
    		synchronized(SampleQueue.class)
    		{
    			if( instance == null )
    			{
    				instance = new SampleQueue();
    			}
    		}
    	}
    	
    	return instance;
    }
    
    /**
     * Remove head element.
     */
    
    private final void removeCompletedHead()
    {
    	try
    	{
    		// Only the head is checked. Finished samplers further back stay queued until polled.
    		ThreadSampler headElement = this.queue.peek();

    		if( headElement != null )
    		{
    			if( headElement.isFinished() )
    		    {
    		    	Log.agentLogger.warn("{} Removed head element from queue as the request has completed !!!",LOG_TAG);

    		    	this.queue.remove();
    		    }		   
    		}
    	}
    	catch(Exception ex)
    	{

    	}
    }
    
    /**
     * Enqueue the sample.
     * 
     * @param context       context
     * @param thread        thread
     * @param recorder      recorder
     * @param guid          identifier of the request.
     */
    
    public void enqueue(MonitorContext context, Thread thread, SampleRecorder recorder, String guid)
    {
    	// The size check and the offer are separate steps, so a concurrent enqueue can still fill
    	// the queue. That is why the offer result is checked.
    	if( queue.size() < this.capacity )
    	{
    		Log.agentLogger.info("{} - HTTP Request with GUID-{}-is submitted on the sampling queue !!!",LOG_TAG,guid);

    		ThreadSampler threadSampler = new ThreadSampler(context, thread, recorder, guid);

    		// Dropping a finished head first can free a slot for the new sampler.
    		removeCompletedHead();

    		try
    		{
    			if( !this.queue.offer(threadSampler) )
    			{
    				Log.agentLogger.warn("{} Unable to add the details for the GUID-{}",LOG_TAG,guid);
    			}
    		}
    		catch(Exception se)
    		{
    			Log.agentLogger.warn("{} Unable to add the details for the GUID-{}",LOG_TAG,guid);
    		}
    	}
    	else
    	{
    		Log.agentLogger.warn("{} Max.Capacity {} is reached, rejecting sampling for the GUID-{}",LOG_TAG,this.capacity,guid);
    	}
    }
    
    /**
     * Poll the head element from the queue.
     */
    
    public ThreadSampler pollNext()
    {
    	ThreadSampler sampler = null;
    	
        // An empty queue returns null immediately, without polling.
        if( this.queue.isEmpty() )
        {
            return null;
        }    	
    	
    	// At most three samplers are polled, and finished ones are dropped. If all three were
    	// finished, the third is returned anyway, so the result may be a finished sampler or null.
    	for(int i=0; i<3; ++i)
    	{
    		try
    		{
    			sampler = this.queue.poll();

    			// Skip samplers whose requests have already finished, up to three attempts.
    			
    			if( sampler != null )
    			{
    				if( !sampler.isFinished() )
        			{	
        				return sampler;		
        			}
    			}
    		}
    		catch(Exception ex)
    		{

    		}
    	}

    	return sampler;
    }
    
    /**
     * Drain elements from the queue as a batch.
     * 
     * @param count         Number of elements to drain
     */
    
    public ThreadSampler[] drainBatch(int count)
    {
    	try
    	{
			ThreadSampler[] samplers = null;

    		// An empty queue yields null rather than an empty array.
    		if( this.queue.isEmpty() )
    		{
    			return null;
    		}
    		
    		// The array always has length count. Slots past the end of the queue stay null.
    		samplers = new ThreadSampler[count];
    		
    		for(int i=0; i<count; ++i)
    		{
    			samplers[i] = this.queue.poll();
    		}
    		
    		return samplers;
    	}
    	catch(QueueException qex)
    	{
    		return null;
    	}    	
    }
    
    /**
     * Clear the queue.
     */
    
    public void clear()
    {
    	try
    	{
    		this.queue.clear();
    	}
    	catch(QueueException qex)
    	{

    	}
    }
    
    /**
     * Remove the top element.
     */
    
    public void removeHead()
    {
    	try
    	{
    		// On an empty queue, remove() throws NoSuchElementException, which is swallowed, so
    		// the call does nothing.
    		this.queue.remove();
    	}
    	catch(Exception ex)
    	{

    	}
    }
    
    /**
     * Is the queue empty ?
     */
    
    public boolean isEmpty()
    {
    	try
    	{
    		return this.queue.isEmpty();
    	}
    	catch(QueueException qex)
    	{
    		return false;
    	}    	
    }
}
