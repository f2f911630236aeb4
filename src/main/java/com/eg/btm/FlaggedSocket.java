/*
 * Socket subclass carrying one handled marker that starts false; any caller can read it, but only
 * code in this package can set it.
 */
package com.eg.btm;

import java.net.Socket;

public class FlaggedSocket extends Socket {
	
	private boolean handled;
	
	public FlaggedSocket(){ handled = false;}
	public boolean getHandled(){ return handled;}
	
	final void setHandled(boolean handled){
		try {
			this.handled = handled;
		}catch(FlaggedSocketException e){}
	}	
}
