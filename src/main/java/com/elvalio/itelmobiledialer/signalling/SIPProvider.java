/*
 * Keeps one UDP socket to the switch: a thread started in the constructor reads its messages, and
 * send writes them. An outgoing file offer is stored by call id until the ANSWER bringing its
 * relay port starts the sender queue, or an ERROR drops it; an incoming INVITE starts the receiver
 * queue and is answered at once. Each relay address is the switch's IP with the port from the
 * message.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.filetransfer.FileInfo;
import com.elvalio.itelmobiledialer.filetransfer.FileReceiverQueue;
import com.elvalio.itelmobiledialer.filetransfer.FileSenderQueue;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Talks to the operator's switch: text messages over UDP, one field a line.
 * REGISTER number; INVITE callId from to size name (the switch adds the relay port on its way to the callee);
 * ANSWER callId (the switch adds the relay port on its way back); ERROR callId reason; BYE callId.
 * The media goes through the relay port at the switch's address.
 */
public final class SIPProvider implements Runnable
{
    private final DialerService dialerService;
    private final String ownNumber;
    private final InetSocketAddress switchAddress;
    private final DatagramSocket socket;
    /**
     * Call id to the file path and callee number of an invite still waiting for an answer or
     * error; entries are removed on the receive thread.
     */
    private final Map<String, String[]> outgoingCalls = new ConcurrentHashMap<>();
    private final FileSenderQueue fileSenderQueue;
    private final FileReceiverQueue fileReceiverQueue;

    public SIPProvider(DialerService dialerService, String ownNumber, String switchHost, int switchPort) throws IOException
    {
        this.dialerService = dialerService;
        this.ownNumber = ownNumber;
        this.switchAddress = new InetSocketAddress(switchHost, switchPort);
        this.socket = new DatagramSocket();
        this.fileSenderQueue = new FileSenderQueue(this);
        this.fileReceiverQueue = new FileReceiverQueue(this);
        // The thread starts only after every field is assigned, so the receive loop sees them all.
        new Thread(this, "SIPProvider").start();
        send("REGISTER", ownNumber);
    }

    public DialerService getDialerService()
    {
        return this.dialerService;
    }

    public FileSenderQueue getFileSenderQueue()
    {
        return this.fileSenderQueue;
    }

    public void sendFileInvite(ByteArray number, FileInfo info, String callId)
    {
        this.outgoingCalls.put(callId, new String[]{info.getFilePath(), number.toString()});
        // Fields 1 to 5 here are what onMessage reads back at the callee: call id, caller, callee,
        // size and name, with the relay port after them.
        send("INVITE", callId, this.ownNumber, number.toString(), info.getFileSize(), info.getFileName());
    }

    public void closeCall(String callId)
    {
        send("BYE", callId);
    }

    /** Closes the signalling socket, which ends its receive thread. */
    public void close()
    {
        this.socket.close();
    }

    private void send(String... fields)
    {
        // For example send("BYE", "c7") sends the UTF-8 bytes of BYE and c7 joined by a newline; a
        // send error is only logged.
        byte[] data = String.join("\n", fields).getBytes(StandardCharsets.UTF_8);
        try {
            this.socket.send(new DatagramPacket(data, data.length, this.switchAddress));
        } catch (IOException e) {
            Log.e("SIPProvider", "Could not send " + fields[0], e);
        }
    }

    @Override
    public void run()
    {
        byte[] buffer = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!this.socket.isClosed()) {
            try {
                this.socket.receive(packet);
                // Any exception, such as a missing field or a non-numeric port in onMessage, is
                // logged and the loop goes on; once close() has run, receive throws and the closed
                // check ends the loop.
                onMessage(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).split("\n"));
            } catch (Exception e) {
                Log.e("SIPProvider", "Signalling: " + e.getMessage());
            }
        }
    }

    private void onMessage(String[] fields)
    {
        String callId = fields[1];
        switch (fields[0]) {
            case "INVITE": {
                int relayPort = Integer.parseInt(fields[6]);
                this.fileReceiverQueue.startReceiving(new FileInfo(fields[5], fields[4]), relayPort,
                        relayAddress(relayPort), fields[2], callId);
                send("ANSWER", callId);
                break;
            }
            case "ANSWER": {
                // Removing the entry means a repeated ANSWER finds nothing and starts no second
                // sender; an unknown call id is ignored the same way.
                String[] call = this.outgoingCalls.remove(callId);
                int relayPort = Integer.parseInt(fields[2]);
                if (call != null)
                    this.fileSenderQueue.startSending(relayPort, relayAddress(relayPort), call[0], call[1], callId);
                break;
            }
            case "ERROR":
                this.outgoingCalls.remove(callId);
                this.fileSenderQueue.onErrorMessageFailed(fields[2], callId);
                break;
            default:
                Log.w("SIPProvider", "Unknown message " + fields[0]);
        }
    }

    private InetSocketAddress relayAddress(int relayPort)
    {
        // The switch's IP as resolved when the provider was built, paired with the relay port.
        return new InetSocketAddress(this.switchAddress.getAddress(), relayPort);
    }
}
