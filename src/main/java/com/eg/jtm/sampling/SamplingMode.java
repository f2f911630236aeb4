package com.eg.jtm.sampling;

/**
 * Mode of the thread sampling: off, or a diagnostic session.
 */
public enum SamplingMode
{
	None,
	Diagnostic;

	public boolean isActive()
	{
		return this == Diagnostic;
	}
}
