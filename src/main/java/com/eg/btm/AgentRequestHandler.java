package com.eg.btm;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class handles the requests from eG Agents  (Business Transaction Monitoring). 
 * 
 */

public class AgentRequestHandler implements Runnable {
	
        /**
         * Classes the eG agent's stream may hold (lists, tables and strings); any other class is refused.
         */
        static final ObjectInputFilter AGENT_STREAM_FILTER =
                        ObjectInputFilter.Config.createFilter("java.lang.**;java.util.**;com.eg.btm.**;!*");

        /**
         * Socket connected to the requesting agent.
         */
        private Socket socket;

        /**
         * When true, the designated agent is registered instead of the requesting one.
         */
        private boolean designated = false;

        /**
         * Tag expected as the first element of the agent data list: {@value}
         */
        private static final String agentTag = "BTM";

        /**
         * Address of the agent currently registered with this engine.
         */ 
        private static InetAddress registeredAgent = null;

        /**
         * Time in milliseconds at which the registered agent last contacted this engine.
         */
        private static long lastContactTime = 0L;

        /**
         * Set while the test BusinessTransTest still needs initial config data from the agent. Default is false.
         */
        private static boolean businessTransRebooted = false;

        /**
         * Set while the test KBusinessTransTest still needs initial config data from the agent. Default is false.
         */
        private static boolean kBusinessTransRebooted = false;
        
        /**
         * Assigns the socket used for data communication and designated flag to instance variables.
         * 
         * @param designated  Whether the designated agent is to be registered.
         * @param socket It is an instance of socket used for data communication.
         */
        AgentRequestHandler(boolean designated,Socket socket){
            this.designated = designated;
            this.socket = socket;
        }

        /**
         * Executes the request received by the socket and processes the data received
         * 
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
                try {
                        if ((lastContactTime == 0) && (registeredAgent == null)) {
                                businessTransRebooted = true;
                                kBusinessTransRebooted = true;
                        }
                        handleRequest();
                } catch (Exception e) {
                        Log.logger.error("Exception while handling request from Agent (Test) {}", e);
                }
        }

        /**
         * This method handles the request from agent and processes the data received from agent.
         *  <p>
         *  The agent data and <code>threshold</code> object are read from the socket and the data for the test is sent back to the agent.</p>
         *  
         * @throws IOException If an I/O error occurs on the socket.
         */
        final void handleRequest() throws IOException {
                ArrayList agentDataList = null;
                Hashtable threshold = null;
                Hashtable manualThreshold = null;
                String entityName = null;
                int dataSize=0;
                socket.setTcpNoDelay(true);//not to delay or bundle the packets
                ObjectOutputStream oos = null; // Stream to the agent
                ObjectInputStream ois = null; // Stream from the agent
                InetAddress address = null;
                try {
                        try {
                                address = socket.getInetAddress();//Returns the address to which the socket is connected.
                                Log.logger.info("Socket connection has established from the client IP : {} ", address);
                                oos = new ObjectOutputStream(socket.getOutputStream());
                                ois = new ObjectInputStream(socket.getInputStream());
                                ois.setObjectInputFilter(AGENT_STREAM_FILTER);
                                Object obj = ois.readObject();//reading the object
                                if (!(obj instanceof ArrayList))// to check whether the object is instance of Arraylist or not?
                                {
                                        Log.logger.warn(" Invalid Agent !!!! {} :==> {} Registered Agent is : {} ", address, agentDataList, registeredAgent);
                                        oos.writeObject(new String("Invalid Request !!!!" + address + " ==> " + agentDataList));
                                        oos.flush();
                                        return;
                                }
                                agentDataList = (ArrayList) obj;
                                Log.logger.info("agentDataList :{} ", agentDataList);
                                if ((agentDataList != null) && (agentDataList.size() > 0)) {
                                        String thisAgentTag = (String) agentDataList.remove(0);//getting the agent tag value
                                        if (!"BTM".equals(thisAgentTag)) {
                                                Log.logger.warn(" Invalid Agent !!! {} :==> {} Registered Agent is : {} ", address, agentDataList, registeredAgent);
                                                oos.writeObject(new String("Invalid Agent !!!!"));
                                                oos.flush();
                                                return;
                                        }
                                        if (registeredAgent == null) {
                                                registerAgent(address);//Complete the agent registration process
                                        } else if (isRejectedAgent(address)) {//Reject the agent if another one is registered
                                                Log.logger.warn(" Invalid Agent !! {} :==> {} Registered Agent is : {} ", address, agentDataList, registeredAgent);
                                                oos.writeObject(new String("Invalid Agent !!!!"));
                                                oos.flush();
                                                return;
                                        }
                                }
                                if (agentDataList.size() > 0)
                                        entityName = (String) agentDataList.remove(0);
                                try {
                                        Object obj1 = ois.readObject();//Reading the threshold Object
                                        if (obj1 instanceof Hashtable) {
                                                threshold = (Hashtable) obj1;
                                                Log.logger.info("Threshold information from eG Agent : {} ", threshold);
                                        } else {
                                                manualThreshold = null;
                                        }
                                } catch (Exception ex) {
                                        Log.logger.error("Exception Occured while reading thresholdObject {}",ex);
                                }
                        } catch (Exception e) {
                                Log.logger.error("Error reading AgentData ArrayList from Test {}", e);
                                return;
                        }
                        socket.setSoTimeout(1000);
                        Log.logger.info("Received request for data from agent : {} & Registered Agent is {} Entity : {}", address, registeredAgent, entityName);
                        dataSize = agentDataList.size();
                        if ((entityName != null) && (entityName.length() > 0)) {
                                if (entityName.equals("BusinessTransTest"))
                                {
                                        if ((agentDataList.size() > 0)&&(registeredAgent.equals(address))) {
                                                PropsManager.updateFromAgentProps(agentDataList, entityName);
                                                businessTransRebooted=false;
                                        }

                                        if (registeredAgent.equals(address)){
                                        	if (businessTransRebooted && dataSize ==0) {
                                            	Log.logger.warn("Web/Application server has rebooted, so it requires initial config data from eG Agent for the test {} ", "BusinessTransTest");
                                            	PatternRegistry.sendData(oos, ois, true, entityName);
                                            	businessTransRebooted = false;
                                            } else
                                                    PatternRegistry.sendData(oos, ois, false, entityName);
                                            
                                        }
                                } else if (entityName.equals("KBusinessTransTest")) {
                                    if ((agentDataList.size() > 0)&&(registeredAgent.equals(address))){
                                            PropsManager.updateFromAgentProps(agentDataList, entityName);
                                           kBusinessTransRebooted=false;
                                    	}
                                    
                                    if (registeredAgent.equals(address)){
                                    	 if (kBusinessTransRebooted && dataSize ==0) {
                                             Log.logger.warn("Web/Application server has rebooted, so it requires initial config data from eG Agent for the test {} ", "KBusinessTransTest");
                                             PatternRegistry.sendData(oos, ois, true, entityName);
                                             kBusinessTransRebooted = false;
                                         }
                                    	 else
                                    		 PatternRegistry.sendData(oos, ois, false, entityName);
                                 	}
                                                                    }
                        }
                } finally {
                        try {
                                if (agentDataList != null) {
                                        agentDataList.clear();
                                        agentDataList = null;
                                }
                                if (ois != null) {
                                        ois.close();
                                        ois = null;
                                }
                                if (oos != null) {
                                        oos.close();
                                        oos = null;
                                }
                                if (socket != null) {
                                        socket.close();
                                        socket = null;
                                }
                        } catch (Exception e) {
                        }
                }// end of finally block
                if ((threshold != null) && (threshold.size() > 0)) {
                        if (entityName.equals("BusinessTransTest"))
                                PropsManager.setAutoThresholds(threshold);
                        else if (entityName.equals("KBusinessTransTest")) {
                                PropsManager.setManualThresholds(threshold);
                        }
                }
        }

        /**
         * Checks whether a request from the given address has to be rejected.
         * 
         * @param clientAddress Address of the requesting agent
         * @return true if the request is rejected
         */
        private final boolean isRejectedAgent(InetAddress clientAddress) {
                try {
                        boolean returnValue = false;
                        if (!registeredAgent.equals(clientAddress)) {
                                if (!PropsManager.isBtmEnabled()) {
                                        long timeSinceLastContact = System.currentTimeMillis() - lastContactTime;
                                        Log.logger.info("Milliseconds since registered agent has contacted : {}", (timeSinceLastContact));
                                        if (timeSinceLastContact > PropsManager.getSwitchoverCutOff()) {
                                                registeredAgent = clientAddress;
                                                Log.logger.info("Since no designated agent was specified and registered agent switched over cutoff has exceeded, registered agent is now the currently active agent at : {} ", registeredAgent);
                                        } else {
                                                Log.logger.warn("Rejecting request from unregistered agent at {}  Registered IP is : {} ", clientAddress.toString(), registeredAgent);
                                                returnValue = true;
                                        }
                                } else {
                                        Log.logger.warn("Rejecting Request from Invalid Client !!! {}  Registered IP is : {} ", clientAddress.toString(), registeredAgent);
                                        returnValue = true;
                                }
                        } else
                                lastContactTime = System.currentTimeMillis();
                        return returnValue;
                } catch (AgentRequestException e) {
                        return false;
                }
        }

        /**
         * Registers the designated agent, or else the requesting agent if none is registered yet.
         * 
         * @param agentAddress  Address of the requesting agent
         */
        private final void registerAgent(InetAddress agentAddress) {
                if (designated) {
                        if ((registeredAgent == null) || (PatternRegistry.isOnlyDesignatedAgents())) {
                                registeredAgent = PatternRegistry.getDesignatedAgent();
                                Log.logger.info("Registered the designated agent {} ", registeredAgent.toString());
                                PatternRegistry.clearOnlyDesignatedAgents();
                        }
                } else if (registeredAgent == null) {
                        registeredAgent = agentAddress;
                        Log.logger.info("Registering agent {} ", registeredAgent.toString());
                }
        }
}// end of class
