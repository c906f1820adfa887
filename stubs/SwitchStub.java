/*
 * Stand-in for the operator's switch and media relay, an outside server that is not part of this project.
 * It is not the real switch: it does just what the dialer's signalling and file transfer need.
 * Text messages over UDP, one field a line:
 *   REGISTER number                       remembers the number at the sender's address
 *   INVITE callId from to size name       opens a relay port and forwards the invite, relay port appended, to "to";
 *                                         answers ERROR callId reason when nobody registered "to"
 *   ANSWER callId                         forwards it, relay port appended, to the caller
 *   BYE callId                            frees the call's relay
 * A relay port forwards each packet between the first two addresses it hears from.
 * Run by itself: java stubs/SwitchStub.java PORT
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class SwitchStub implements Runnable
{
    private final DatagramSocket socket;
    private final Map<String, SocketAddress> registered = new HashMap<>();
    private final Map<String, SocketAddress> callers = new HashMap<>();
    private final Map<String, Relay> relays = new HashMap<>();

    public SwitchStub(int port) throws SocketException
    {
        this.socket = new DatagramSocket(port);
    }

    public static void main(String[] args) throws SocketException
    {
        SwitchStub stub = new SwitchStub(Integer.parseInt(args[0]));
        System.out.println("Switch stand-in listening on UDP port " + stub.getPort());
        stub.run();
    }

    public int getPort()
    {
        return this.socket.getLocalPort();
    }

    /** Stops the switch and every relay, as if the operator's side went away. */
    public synchronized void close()
    {
        this.socket.close();
        for (Relay relay : this.relays.values())
            relay.socket.close();
    }

    @Override
    public void run()
    {
        byte[] buffer = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!this.socket.isClosed()) {
            try {
                this.socket.receive(packet);
                handle(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8), packet.getSocketAddress());
            } catch (IOException e) {
                if (!this.socket.isClosed())
                    e.printStackTrace();
            }
        }
    }

    private synchronized void handle(String message, SocketAddress from) throws IOException
    {
        String[] fields = message.split("\n");
        switch (fields[0]) {
            case "REGISTER":
                this.registered.put(fields[1], from);
                break;
            case "INVITE":
                SocketAddress callee = this.registered.get(fields[3]);
                if (callee == null) {
                    send(from, "ERROR", fields[1], "Number " + fields[3] + " is not reachable");
                    break;
                }
                Relay relay = new Relay();
                this.relays.put(fields[1], relay);
                this.callers.put(fields[1], from);
                new Thread(relay, "relay " + fields[1]).start();
                send(callee, message, String.valueOf(relay.socket.getLocalPort()));
                break;
            case "ANSWER":
                SocketAddress caller = this.callers.remove(fields[1]);
                Relay answered = this.relays.get(fields[1]);
                if (caller != null && answered != null)
                    send(caller, message, String.valueOf(answered.socket.getLocalPort()));
                break;
            case "BYE":
                Relay closed = this.relays.remove(fields[1]);
                if (closed != null)
                    closed.socket.close();
                break;
            default:
                System.err.println("Unknown message " + fields[0]);
        }
    }

    private void send(SocketAddress to, String... fields) throws IOException
    {
        byte[] data = String.join("\n", fields).getBytes(StandardCharsets.UTF_8);
        this.socket.send(new DatagramPacket(data, data.length, to));
    }

    private static final class Relay implements Runnable
    {
        final DatagramSocket socket;
        private SocketAddress first;
        private SocketAddress second;

        Relay() throws SocketException
        {
            this.socket = new DatagramSocket(0);
        }

        @Override
        public void run()
        {
            byte[] buffer = new byte[2048];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                while (true) {
                    this.socket.receive(packet);
                    SocketAddress from = packet.getSocketAddress();
                    if (this.first == null)
                        this.first = from;
                    else if (this.second == null && !from.equals(this.first))
                        this.second = from;
                    SocketAddress to = from.equals(this.first) ? this.second : this.first;
                    if (to != null && !to.equals(from)) {
                        packet.setSocketAddress(to);
                        this.socket.send(packet);
                    }
                }
            } catch (IOException e) {
                // the call was closed
            }
        }
    }
}
