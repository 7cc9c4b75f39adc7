/*
 * Stand-in for a Chromecast device on this machine: announced over mDNS (_googlecast._tcp.local.) on
 * 127.0.0.1 and listening with TLS (the test key in stubs/data/chromecast/device.p12), it answers the
 * cast protocol as su.litvak.chromecast:api-v2 speaks it (4-byte length + a CastMessage protobuf, written here with
 * protobuf-java's coded streams since the library keeps its CastChannel classes package-private):
 * device auth, CONNECT, heartbeat PING/PONG, GET_STATUS and LAUNCH / STOP on the receiver namespace,
 * and records every string message it receives, the launched app's own messages included.
 */
package stubs.chromecast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

/**
 * Binds a TLS server socket to an ephemeral loopback port, starts a daemon acceptor thread, and
 * then registers that port over mDNS. Each accepted connection gets its own daemon thread, which
 * reads length-prefixed frames and passes each one to handle. handle replies on the same stream
 * and may set launchedAppId, which all connections share. close sets the flag before closing mDNS
 * and the server socket, so that the accept call fails and the loop exits without printing a
 * trace.
 */
public final class ChromecastDevice implements Closeable {
    private static final String RECEIVER = "urn:x-cast:com.google.cast.receiver";
    public static final String SESSION_ID = "stand-in-session", TRANSPORT_ID = "stand-in-transport";

    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final SSLServerSocket server;
    private final JmDNS mdns;
    private volatile String launchedAppId;
    private volatile boolean closed;

    private ChromecastDevice(String name, String title) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        String data = System.getProperty("stubs.data", "stubs/data");
        try (InputStream in = new FileInputStream(Paths.get(data, "chromecast", "device.p12").toFile())) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket();
        server.bind(new InetSocketAddress(loopback, 0));
        Thread acceptor = new Thread(this::acceptLoop, "chromecast-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();

        Map<String, String> props = new HashMap<>();
        props.put("id", "stand-in-" + name);
        props.put("fn", title);
        props.put("md", "Chromecast");
        mdns = JmDNS.create(loopback, "chromecast-stand-in");
        mdns.registerService(ServiceInfo.create("_googlecast._tcp.local.", name, server.getLocalPort(), 0, 0, props));
    }

    public static ChromecastDevice start(String name, String title) throws Exception {
        return new ChromecastDevice(name, title);
    }

    /** Every string message received, as "namespace payload". */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "chromecast-stand-in-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed) e.printStackTrace();
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (!closed) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                handle(frame, out);
            }
        } catch (IOException e) {
            // the sender closed the connection
        }
    }

    /** CastMessage fields: 2 source, 3 destination, 4 namespace, 5 payload type (0 string, 1 binary), 6 utf8, 7 binary. */
    private void handle(byte[] frame, DataOutputStream out) throws IOException {
        String[] text = new String[8];
        int payloadType = 0;
        CodedInputStream in = CodedInputStream.newInstance(frame);
        for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
            int field = tag >>> 3;
            if (field == 5) payloadType = in.readEnum();
            else if (field >= 2 && field <= 6) text[field] = in.readString();
            else in.skipField(tag);
        }
        String source = text[2], destination = text[3], namespace = text[4];
        if (payloadType == 1) {
            // Device auth: an answer without an error (an empty DeviceAuthMessage) is what the sender checks.
            reply(out, destination, source, namespace, null);
            return;
        }
        received.add(namespace + " " + text[6]);
        JsonObject payload = JsonParser.parseString(text[6]).getAsJsonObject();
        String type = payload.has("type") ? payload.get("type").getAsString() : "";
        // A PONG answers any message of type PING, whatever its namespace, whereas a real device
        // answers heartbeat PINGs only on the heartbeat namespace.
        if (type.equals("PING")) {
            reply(out, destination, source, namespace, "{\"type\":\"PONG\"}");
        } else if (namespace.equals(RECEIVER)) {
            if (type.equals("LAUNCH")) launchedAppId = payload.get("appId").getAsString();
            if (type.equals("STOP")) launchedAppId = null;
            if (type.equals("GET_STATUS") || type.equals("LAUNCH") || type.equals("STOP")) {
                reply(out, destination, source, namespace, status(payload.get("requestId").getAsLong()));
            }
        }
    }

    private String status(long requestId) {
        String apps = launchedAppId == null ? "" : "{\"appId\":\"" + launchedAppId + "\",\"displayName\":\"Stand-in receiver\","
                + "\"sessionId\":\"" + SESSION_ID + "\",\"transportId\":\"" + TRANSPORT_ID + "\",\"statusText\":\"\","
                + "\"isIdleScreen\":false,\"namespaces\":[]}";
        // Unlike a real device's RECEIVER_STATUS, this status carries no volume object.
        return "{\"type\":\"RECEIVER_STATUS\",\"requestId\":" + requestId + ",\"status\":{\"applications\":[" + apps + "],"
                + "\"isActiveInput\":true,\"isStandBy\":false}}";
    }

    /** Writes a CastMessage back (protocol CASTV2_1_0); a null payload is the empty binary auth answer. */
    private static void reply(DataOutputStream out, String source, String destination, String namespace, String json) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream message = CodedOutputStream.newInstance(bytes);
        message.writeEnum(1, 0);
        message.writeString(2, source);
        message.writeString(3, destination);
        message.writeString(4, namespace);
        message.writeEnum(5, json == null ? 1 : 0);
        if (json == null) message.writeBytes(7, ByteString.EMPTY);
        else message.writeString(6, json);
        message.flush();
        synchronized (out) {
            out.writeInt(bytes.size());
            bytes.writeTo(out);
            out.flush();
        }
    }

    @Override
    public void close() throws IOException {
        closed = true;
        mdns.close();
        server.close();
    }
}
