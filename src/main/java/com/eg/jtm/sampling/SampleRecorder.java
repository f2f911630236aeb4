package com.eg.jtm.sampling;

import com.eg.btm.Log;

import java.util.ArrayList;

/**
 * Represents the sample collector.
 *
 */

public final class SampleRecorder
{

	/**
	 *  Request identifier.
	 */
	
	private String guid = null;

	/**
	 * Samples.
	 */
	
	private ArrayList<Sample> samples = null;

	/**
	 * Max. number of Samples to capture.
	 */
	
	private int maxSamples;

	/**
	 * Actual sample count.
	 */
	
	private int sampleCount = 0;

	/**
	 * Constructor.
	 * 
	 * @param guid           GUID
	 */
	
	public SampleRecorder(String guid)
	{
		super();

		this.guid = guid;

		this.samples = new ArrayList<Sample>();

		// maxSamples is read once here. Later settings changes do not affect an existing recorder.
		this.maxSamples = SamplingSettings.getInstance().getMaxSamples();

		Log.agentLogger.info("SampleRecorder - Constructor - Max Samples to Capture :{} for the GUID {}.",this.maxSamples,this.guid);
	}

	/**
	 * Returns the total number of samples collected.
	 */
	
	public int getSampleCount()
	{
		return this.sampleCount;
	}

	/**
	 * Is the recorder valid ?
	 */
	
	public boolean isValid()
	{
		try
		{		
			// Fewer than two samples makes the recorder invalid. It also drops the list, after
			// which addSample always returns false.
			if( this.sampleCount >= 2 )
			{
				return true;
			}

			this.samples = null;

			return false;
		}
		catch(SampleException sex)
		{
			return false;
		}		
	}

	/**
	 * Get request identifier.
	 */
	
	public String getGuid()
	{
		return this.guid;
	}

	/**
	 * Get the samples.
	 */
	
	public ArrayList<Sample> getSamples()
	{
		return this.samples;
	}

	/**
	 * Add the sample.
	 * 
	 * @param sample            Sample
	 */
	
	public boolean addSample(Sample sample)
	{
		try
		{
			if( this.samples == null )
			{
				return false;
			}

			this.samples.add(sample);

			this.sampleCount += 1;

			// Sample ids start at 1 and follow the order of addition.
			sample.setSampleId(this.sampleCount);

			// Returns true once the limit is reached. Later samples are still appended. With
			// maxSamples 0, the first add already returns true.
			if( this.samples.size() >= this.maxSamples )
			{
				return true;
			}

			return false;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
}
