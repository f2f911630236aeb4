/*
 * Value holder for a slow threshold and a stall threshold, which toString prints in milliseconds.
 * The constructor used decides which flag is set: the two-argument form marks the default, and the
 * two three-argument forms set the slow flag or the stalled flag.
 */
package com.eg.btm;

public class StallInfo {

	private double slowTime;

	private double stallTime;

	private boolean slowFlag = false;

	private boolean stalledFlag = false;

	private boolean defaultFlag = false;

	public StallInfo(double slowTime, double stallTime) {
		this.slowTime = slowTime;
		this.stallTime = stallTime;
		this.defaultFlag = true;
	}

	public StallInfo(double slowTime, double stallTime, boolean slowflag) {
		this.slowTime = slowTime;
		this.stallTime = stallTime;
		this.slowFlag = slowflag;
	}

	/**
	 * The leading boolean is what separates this overload from the slow-flag one; the other two
	 * flags stay false.
	 */
	public StallInfo(boolean stallflag, double slowTime, double stallTime) {
		this.slowTime = slowTime;
		this.stallTime = stallTime;
		this.stalledFlag = stallflag;
	}

	public double getSlowTime() {
		return slowTime;
	}

	public double getStallTime() {
		return stallTime;
	}

	public boolean isSlowFlag() {
		return slowFlag;
	}

	public boolean isStalledFlag() {
		return stalledFlag;
	}

	public boolean isDefaultFlag() {
		return defaultFlag;
	}

	@Override
	public String toString() {
		try {
			StringBuilder builder = new StringBuilder();
			builder.append("SLOW :").append(this.slowTime).append(" ms & STALLED :").append(this.stallTime).append(" ms.");
			return builder.toString();
		} catch (StallInfoException stlInfoExp) {

		}
		return null;
	}

}
