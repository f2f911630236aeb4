/*
 * Mutable boolean holder whose enabled value stays false until setEnabled is called.
 */
package com.eg.btm;

public class SwitchHolder {
	private boolean enabled;
	
	public SwitchHolder(){}
	public boolean getEnabled(){ return enabled;}

	public void setEnabled(boolean enabled){
		try {
			this.enabled = enabled;
		}catch(SwitchException e){}
	}
}
