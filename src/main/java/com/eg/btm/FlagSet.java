/*
 * Holds eight process-wide boolean flags, A to H, plus two discovery-request flags in one
 * singleton created when the class loads. They are read and written through package-private
 * getters and setters. The named views near the end map discovery states onto the lettered flags.
 * The group methods switch B, C and D, or E, F and G, together in one call.
 */
package com.eg.btm;

class FlagSet {
	
	private boolean flagA = false;
	/**
	 * B starts true while every other flag starts false, so isDiscoveryDone reports true before
	 * any setter has run.
	 */
	private boolean flagB = true;
	private boolean flagC = false;
	private boolean flagD = false;
	private boolean flagE = false;
	private boolean flagF = false;
	private boolean flagG = false;
	private boolean flagH = false;
	
	/**
	 * Built in the static initializer, so getInstance returns this one shared object to every
	 * caller.
	 */
	private static FlagSet instance; //Singleton Instance
	static{
		try {
			instance = new FlagSet();
		} catch (FlagException e) {	}
	}
	
	private FlagSet(){} 
	public static FlagSet getInstance() { return instance; }
	
	final boolean getFlagA() { return flagA;}
	final void setFlagA(boolean flag) {try{this.flagA = flag;}catch(FlagException e){} }		
		
	final boolean getFlagB() { return flagB; }
	final void setFlagB(boolean flag) {
		try{ this.flagB = flag;} catch (FlagException e){}
	}
	final boolean getFlagC() { return flagC; }
	final void setFlagC(boolean flag) {
		try{this.flagC = flag;}catch(FlagException e){}
	}
	final boolean getFlagD() { return flagD;}
	final void setFlagD(boolean flag) {
		try{this.flagD =  flag;}catch(FlagException e){}
	}
	final boolean getFlagE() { return flagE; }
	final void setFlagE(boolean flag) {
		try{this.flagE = flag;}catch(FlagException e){}
	}
	
	final boolean getFlagF() {return flagF;}
	final void setFlagF(boolean flag) {
		try{this.flagF = flag;}catch(FlagException e){}
	}	
	final boolean getFlagG() { return flagG; }
	final void setFlagG(boolean flag) {
		try{this.flagG = flag;}catch(FlagException e){}
	}	
	final boolean getFlagH() { return flagH; }
	final void setFlagH(boolean flag) {
		try {this.flagH = flag;}catch(FlagException e){}
	}
	
	/**
	 * Clears discovery done, offload agent and GUID validated at once; isGuidValidated has no
	 * named setter, so D changes only through setFlagD or these group methods.
	 */
	final void disableFlagsBCD() {
		try {
			flagD = false;
			 flagB = false;
			 flagC = false;
		} catch(FlagException e){}
	}
	final void enableFlagsBCD() {
		try {
			flagD = true;
			 flagB = true;
			 flagC= true;
		} catch(FlagException e){}
	}	
	/**
	 * Clears ack received, discovery complete and ack received for discovery together;
	 * isDiscoveryComplete has no named setter, so F changes only through setFlagF or the EFG group
	 * methods.
	 */
	final void disableFlagsEFG() {
		try {
			flagF = false;
			 flagE= false;
			 flagG = false;		
		}catch(FlagException e){}
	}
	final void enableFlagsEFG() {
		try {
			flagF = true;
			 flagE = true;
			 flagG = true;
		}catch(FlagException e){}
	}

	// Named views of the flags: A collector configured, B discovery done (data collection allowed), C offload agent
	// (PONG seen), D GUID validated, E ACK received, F discovery complete, G ACK received for discovery, H discovery
	// details finalized
	final void setCollectorConfigured(boolean flag) { setFlagA(flag); }
	/**
	 * Collector configured, flag A, has a named setter but no named getter, so it is read through
	 * getFlagA.
	 */
	final boolean isDiscoveryDone() { return flagB; }
	final void setDiscoveryDone(boolean flag) { setFlagB(flag); }
	final boolean isOffloadAgent() { return flagC; }
	final void setOffloadAgent(boolean flag) { setFlagC(flag); }
	final boolean isGuidValidated() { return flagD; }
	final boolean isAckReceived() { return flagE; }
	final void setAckReceived(boolean flag) { setFlagE(flag); }
	final boolean isDiscoveryComplete() { return flagF; }
	final boolean isAckReceivedForDiscovery() { return flagG; }
	final void setAckReceivedForDiscovery(boolean flag) { setFlagG(flag); }
	final boolean isDiscoveryDetailsFinalized() { return flagH; }
	final void setDiscoveryDetailsFinalized(boolean flag) { setFlagH(flag); }

	/**
	 * These two flags sit outside A to H and are untouched by the group enable and disable
	 * methods.
	 */
	private boolean discoveryUpdateRequested = false;
	private boolean discoveryRequested = false;
	final boolean isDiscoveryUpdateRequested() { return discoveryUpdateRequested; }
	final void setDiscoveryUpdateRequested(boolean flag) { discoveryUpdateRequested = flag; }
	final boolean isDiscoveryRequested() { return discoveryRequested; }
	final void setDiscoveryRequested(boolean flag) { discoveryRequested = flag; }
}
