package com.eg.btm;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class SocketConnector {

    private FlaggedSocket socket = null;
    /**
     * This method Used for Establishing Socket Connection with the agent.
     *
     * @param flagB   the flag b
     * @param port    the port
     * @return the socket, flagged as handled when the connection succeeded
     */
    final FlaggedSocket connect(boolean flagB, int port) {
        String tName = "[" + Thread.currentThread().getName() + "]";
        String host = OffloadConfig.getCollectorAgentIp();
        int connectionTimeout = OffloadConfig.getSocketConnectionTimeout();
        socket = new FlaggedSocket();
        InetAddress address = null;
        try {
            address = InetAddress.getByName(host);
            socket.bind(null);
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(1000);
            Log.logger.debug("{}  Trying to connect to {}  at port : {}", tName, address, port);
            socket.connect(new InetSocketAddress(address, port), connectionTimeout);
            Log.logger.debug("{}  Connected to {}  at port : {}", tName, address, port);
            socket.setHandled(true);
        } catch (SocketTimeoutException ste) {
            Log.logger.warn("{} Could not establish connection with Acme Agent @{} {}:{} due to {} ", tName, host, address, port, ste.getMessage());
            socket.setHandled(false);
        } catch (Exception ex) {
            Log.logger.warn("{} Could not establish connection with Acme Agent @{} {}:{} due to {}", tName, host, address, port, ex.getMessage());
            socket.setHandled(false);
        } finally {
            if (socket.getHandled() == false) {
                closeSocket();
            }
        }
        Log.logger.warn("INFO:- {} Successfully established connection with Acme Agent @{} {}:{} ? {} ", tName, host, address, port, socket.getHandled());
        return socket;
    }

    /**
     * This method Used to Wrap Socket Output Stream.
     *
     * @param sock    the socket
     * @param tName   T name
     * @param portNum the port num
     * @return ObjectOutputStream
     */
    public ObjectOutputStream wrapSocketOutput(Socket sock, String tName, int portNum) {
        if(sock==null){
            return null;
        }
        ObjectOutputStream ostream = null;
        try {
            ostream = new ObjectOutputStream(sock.getOutputStream());
        } catch (SocketException ex) {
            if (ex.getMessage().equals("Socket is closed")) {
                Log.logger.warn("{} java.net.SocketException due to {}. Please check the port {} is listening or not ", tName, ex.getMessage(), portNum);
            } else {
                Log.logger.warn("{} java.net.SocketException due to {}", tName, ex);
            }
        } catch (Exception ex) {
            Log.logger.warn(" Exception due to {} : {} ", tName, ex);
        }
        return ostream;
    }

    /**
     * Open the OpenInputStream and sets the handled.
     *
     * @param socket  the socket
     * @param flag    the flag
     * @param tName   T name
     * @return ObjectInputStream
     */
    public ObjectInputStream openInputStream(FlaggedSocket socket, boolean flag, String tName) {
        if(socket==null){
            return null;
        }
        ObjectInputStream inputs = null;
        try {
            // prepare input streams
            inputs = new ObjectInputStream(socket.getInputStream());
            inputs.setObjectInputFilter(AgentRequestHandler.AGENT_STREAM_FILTER);
        }catch(SocketTimeoutException ste) {
            Log.logger.error("{} java.net.SocketTimeoutException due to {}, Acme Agent may be closing the connection", tName, ste.getMessage());
            if (flag) {
                socket.setHandled(false);
            }

        }catch (Exception ioe) {
            Log.logger.error("{} Exception while creating ObjectInputStream due to {} ", tName,ioe);
            if (flag) {
                socket.setHandled(false);
            }
        }
        return inputs;
    }

    /**
     * This method Used for getting Object Output Stream.
     *
     * @param flaggedSocket the socket
     * @param tName   T name
     * @return outputs
     */
    public ObjectOutputStream openOutputStream(FlaggedSocket flaggedSocket, String tName) {
        if(flaggedSocket==null){
            return null;
        }
        ObjectOutputStream outputs = null;
        try {
            if (FlagSet.getInstance().getFlagA()) {
                outputs = new ObjectOutputStream(flaggedSocket.getOutputStream());
                OffloadConfig.checkAgentConnection(true);
            } else {
                OffloadConfig.checkAgentConnection(false);
            }
        } catch (Exception ioe) {
            Log.logger.warn("{} Not able to get ObjectOutputStream Object {} ", tName,ioe);
            OffloadConfig.checkAgentConnection(false);
        }
        return outputs;
    }

    private final void closeSocket() {
        if(socket != null) {
            try {
                socket.close();
            }catch(Exception ex){}
        }
    }

    /**
     * This method Used for closing ObjectOutputStream.
     *
     * @param stream the stream
     * @param t_name the t name
     */
    public void closeOutputStream(ObjectOutputStream stream, String t_name) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception ioe) {
            Log.logger.error("{} Unable to close ObjectOutputStream due to {} ", t_name, ioe);
        }
        closeSocket();
    }
}
