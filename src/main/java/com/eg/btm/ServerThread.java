/*
 * Runs the listener for agent connections. It returns at once unless PropsManager reports
 * push-to-agent mode, waits for PatternRegistry to supply a port, then loops on accept until
 * stopServer clears running. Each pass first reopens the server socket if the registry flags a
 * port change, and reapplies the accept timeout if the measure period changed. An accepted client
 * goes to an AgentRequestHandler on its own thread when no designated agent is configured or its
 * address matches the designated one; any other client is closed.
 */
package com.eg.btm;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

//A thread which listens for incoming connections from agents and spawns
// a handler thread for each accepted connection
public class ServerThread extends Thread {

	ServerSocket serverSocket = null;
	int timeoutCount = 0;
	boolean running = true;

	@Override
	public void run() {
		int port = PatternRegistry.getPort();
		// Check if offloading mode or not
		if (!PropsManager.isPushToAgentMode()) {
			Log.logger.info("BTM running at Offloading mode, so BTM Server not started on the port {} ", port);
			return;
		}
		Log.logger.info("BTM running at Non-offload mode, so BTM Server started on the port {} ", port);

		// A port of -1 means not yet initialized; the port is polled once a second with no limit.
		while (port == -1) {
			try {
				// wait for 1 second for port to be initialized
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			port = PatternRegistry.getPort();
			Log.logger.info("Port not yet initialized. Waiting for 1 more second ....");
		}

		Log.logger.debug("port is {}  and useDesigAgtOnly is {} and desigAgtInetAddr is {} ",
				port, PatternRegistry.isDesignatedAgentSet(), PatternRegistry.getDesignatedAgent());
		
		// Counts consecutive failed reopens after a port change and is reset once a reopen
		// succeeds.
		int sleptCount = 0;

		PatternRegistry.initSummaryMeasure();
		while (running) {
			Socket socket = null;

			if (PatternRegistry.isPortChanged()) {
				// A new port has been set. Create a new server socket
				boolean result = openServerSocket();
				if (!result) {
					Log.logger.info("Unable to recreate server socket with new port. Retrying after one second...");
					// sleep for some time
					if (sleptCount <= 10) {
						sleepQuietly(1000);
						sleptCount++;
						continue;
					} else {
						// All retry attempts failed
						// Shutting down the BTM
						PropsManager.setBtmEnabled(false);
						PatternRegistry.resetAll();
						SnapshotScheduler.cancelSnapshotTaker();
						Log.logger.warn("SHUTTING DONE BTM !!! - Unable to create server socket with the port {} ", port);
						return;
					}

				}
				// Cleared only after a successful open, so a failed reopen is tried again on the
				// next pass.
				PatternRegistry.clearPortChanged();
				sleptCount = 0;
			}

			// The changed flag is cleared only when the timeout was actually applied, so a failure
			// retries on the next pass.
			if (PatternRegistry.isMeasurePeriodChanged()) {
				// This pattern instance's measure period has changed
				boolean result = applyAcceptTimeout();
				if (result) {
					PatternRegistry.clearMeasurePeriodChanged();
				}
			}
			
			// Covers a socket not yet opened when no port change was flagged; this path retries
			// every second with no shutdown limit.
			if (serverSocket == null) {
				if (!openServerSocket()) {
					sleepQuietly(1000);
					continue;
				}
			}

			try {
				socket = serverSocket.accept();
				// Reset on every accepted connection so that only consecutive timeouts count.
				timeoutCount = 0; // reset
			} catch (SocketTimeoutException e) {
				Log.logger.debug("BTM Server timed-out. Waiting again....");
				timeoutCount++;
				
					// With a measure period of 60000 the timeout is 120000 ms, so about ten silent
					// minutes pass before accept switches to waiting forever; a later
					// openServerSocket or measure-period change restores the finite timeout.
					if (timeoutCount > 4) // timedOut 5 times in a row
					{
						Log.logger.debug("BTM Server timed-out 5 times in a row. Will now wait indefinitely");
						setAcceptTimeout(0); // wait indefinitely
					}								
				
				closeSocket(socket);
				continue; // go to the next iteration
			} catch (Exception e) {
				Log.logger.error("Exception while accepting connection from Test. Ignoring connection request.. {}", e);
				closeSocket(socket);
				continue; // go to the next iteration
			}
			InetAddress clientIPAddr = socket.getInetAddress();
			
		    // The first flag decides whether the connection is served; the second is true only on
		    // an exact address match. With a designated agent set but its address null, or when
		    // validation throws, the client is rejected.
		    boolean validateDesignatedAgentIPAddr =false;
		    boolean isDesignatedAgent = false;
		    
		    try{
				if(PatternRegistry.isDesignatedAgentSet()){
					InetAddress desigAgtInetAddr = PatternRegistry.getDesignatedAgent();
					if(desigAgtInetAddr != null){
						if(desigAgtInetAddr.equals(clientIPAddr)){
							validateDesignatedAgentIPAddr = true;
							isDesignatedAgent = true;
						}else{
							Log.logger.warn("Client IPAddress : {} doesn't match with Designated Agent IPAddress:{} ",clientIPAddr,desigAgtInetAddr);
							Log.logger.warn("So,Rejecting Request from Client IPAddress : {} ",clientIPAddr);
						}
					}
				}else{
					validateDesignatedAgentIPAddr = true;
				}
		    }catch(Exception e){
		    	Log.logger.warn("Exception Occured during Designated IPAddress validation");
				validateDesignatedAgentIPAddr = false;
		    }
			if (validateDesignatedAgentIPAddr) {
				// The handler thread takes over the socket, so it is not closed here.
				AgentRequestHandler testHandler = new AgentRequestHandler(isDesignatedAgent, socket);
				Thread t = new Thread(testHandler, "BTM Test Handler");
				t.start();
			} else {
				closeSocket(socket);
			}
		}
	}
	/**
	 * Closing the server socket makes a blocked accept throw, so the loop continues, sees running
	 * false and exits. Each cleanup step is guarded on its own, so one failure does not skip the
	 * later ones.
	 */
	final void stopServer(){
		running = false;
		if(serverSocket != null){
			try{
				serverSocket.close();
			}catch(Exception e){}
		}
		try{
			PropertyFilesTracker.stopTracking();			
		}catch(Exception e){}
		try{
			SnapshotScheduler.cancelSnapshotTaker();
		}catch(Exception e){}	
	}
	private final void sleepQuietly(long mills) {
		try {
			Thread.sleep(mills);
		} catch (Exception e) {
		}
	}

	private final void closeSocket(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.logger.warn("Error closing client socket {} ", socket.toString(), e);
			}

		}
	}

	/**
	 * The old socket is closed before binding the new port; the previous port is used only in the
	 * log message. On failure this returns false and logs a bind problem separately from other
	 * errors.
	 */
	private final boolean openServerSocket() {
		int prevPort = PatternRegistry.getPreviousPort();
		int port = PatternRegistry.getPort();
		if (serverSocket != null) {
			try {
				// close this socket
				serverSocket.close();
			} catch (IOException e) {
				Log.logger.warn("Exception while closing server on port {} {} ", prevPort, e);
			}
		}
		try {
			serverSocket = new ServerSocket(port);
		} catch (Exception e) {
			if (e instanceof BindException) {
				Log.logger.error("Unable to start BTM Server on port {} . Port may already be in use. {} ", port,
						e);
			} else {
				Log.logger.error("Unable to start BTM Server due to Exception. {} ", e);
			}
			return false;
		}
		applyAcceptTimeout();
		Log.logger.info("BTM listening to Acme agents on port {} ", port);

		return true;
	}

	/**
	 * Sets the accept timeout to twice the measure period, for example 30000 giving 60000 ms; a
	 * period of 0 gives 0, which means wait forever.
	 */
	private final boolean applyAcceptTimeout() {
		try {
			if (serverSocket != null) {
				{   // in milli seconds
					serverSocket.setSoTimeout((int) (2 * PropsManager.getMeasurePeriod()));
				}
				return true;
			} else {
				Log.logger.error("BTM Server socket becomes NULL"); 
				return false;
			}
		} catch (SocketException e) {
			Log.logger.error("Unable to set timeout for BTM Server socket due to Exception : {}", e);
			return false;
		}
	}

	/**
	 * A value of 0 makes accept wait indefinitely; a null socket returns false without changing
	 * anything.
	 */
	private final boolean setAcceptTimeout(int timeOutPeriod) {
		try {
			if (serverSocket == null) {
				return false;
			}
			serverSocket.setSoTimeout(timeOutPeriod);
			return true;
		} catch (SocketException e) {
			Log.logger.error("Unable to set timeout for BTM Server socket due to Exception. {}",e);
			return false;
		}
	}

}
