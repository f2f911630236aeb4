package com.eg.jtm.sampling;

import java.io.Serializable;

/**
 * Represents a raw sample.
 */

public final class Sample implements Serializable
{
	
	/**
	 * Unqiue Id.
	 */
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Time at which the sample was taken.
	 */
	
	private long sampleStartTime = -1;
	
	/**
	 * Stack trace of the reuqest.
	 */

	private StackTraceElement[] stackTraceElement = null;
	
	/**
	 * Should it be discarded ?
	 */
	
	private transient boolean discard = false;
	
	/***
	 * Sample Id.
	 */
	
	private int sampleId;

	/**
	 * Default Constructor - creates a sample that is marked to be discarded.
	 */
	
	public Sample()
	{
		super();

		// A sample built without data is always marked for discard.
		this.discard = true;
	}

	/**
	 * Constructor.
	 * 
	 * @param sampleStartTime             Time at which the sample was taken
	 * @param stackTraceElement           Stack trace of the request
	 */
	
	public Sample(long sampleStartTime, StackTraceElement[] stackTraceElement)
	{
		super();

		this.sampleStartTime = sampleStartTime;

		this.stackTraceElement = stackTraceElement;
		
		// A null stack trace marks the sample for discard, whatever its start time.
		if( this.stackTraceElement == null )
		{
			this.discard = true;
		}		
	}

	public int getSampleId()
	{
		return sampleId;
	}

	public void setSampleId(int sampleId)
	{
		this.sampleId = sampleId;
	}	

	public long getSampleStartTime()
	{
		return this.sampleStartTime;
	}

	/*
	 * Return stack trace elements corresponding to the sampled request
	 */
	
	public StackTraceElement[] getStackTraceElement()
	{
		return this.stackTraceElement;
	}
	
	/**
	 * Return size of stack trace captured by this sample.
	 */
	
	public int getStackTraceElementDepth()
	{
		return ( (this.stackTraceElement != null) ? this.stackTraceElement.length : 0 );
	}	

	/**
	 * Is this sample to be discarded ?
	 */
	
	public boolean isDiscard()
	{
		// discard is transient, so a deserialized sample always reports false here.
		return this.discard;
	}

	@Override
	public boolean equals(Object obj)
	{
		if( this == obj )
		{
			return true;
		}

		if( (obj == null) || ( getClass() != obj.getClass() ) )
		{
			return false;
		}

		Sample sample = (Sample) obj;

		// Equality uses only start time and id. The stack trace is not compared.
		return (this.sampleStartTime == sample.getSampleStartTime()) && (this.sampleId == sample.getSampleId());			
	}
	
	@Override
	public int hashCode()
	{
		// Samples within the same 10-second window share a hash. For example, start times 25000
		// and 29999 both hash to 2. Equal samples have equal start times, so this stays consistent
		// with equals.
		return (int) (sampleStartTime / 10000L);
	}	
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		// Format is id#startTime#depth, for example "3#1500#42". A null stack trace shows depth 0.
		sb.append(this.sampleId).append("#").append(this.sampleStartTime).append("#");
		
		if( this.stackTraceElement == null )
		{
			sb.append("0");
		}
		else
		{
			sb.append(this.stackTraceElement.length);			
		}
		
		return sb.toString();
	}
}
