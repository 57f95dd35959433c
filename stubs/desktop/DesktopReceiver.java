/*
 * STAND-IN for the desktop receiver, the program on the computer that pairs with the app and
 * shows its stream; the real one is not here. It listens with TLS on 127.0.0.1 under a
 * self-signed certificate made at start, prints its pairing link, checks the Token line that the
 * app sends, answers {"type":"accepted","desktopName":…} with no licence (a wrong token gets
 * {"type":"refused"}), then reads the packets that follow (a type byte, a big-endian length, the
 * payload) and prints the type and size of each.
 */
package desktop;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

public final class DesktopReceiver implements Closeable {
    public final String name;
    public final String token;
    public final String fingerprint;
    public final SSLServerSocket server;
    /** DeviceName of every accepted connection, in order. */
    public final List<String> accepted = Collections.synchronizedList(new ArrayList<>());
    /** Type of every packet received, in order. */
    public final List<Integer> packetTypes = Collections.synchronizedList(new ArrayList<>());
    private final List<Socket> connections = Collections.synchronizedList(new ArrayList<>());

    public DesktopReceiver(String name) throws Exception {
        this.name = name;
        SecureRandom random = new SecureRandom();
        token = new BigInteger(96, random).toString(16);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256, random);
        KeyPair keys = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=" + name);
        Date now = new Date();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + 86_400_000L), subject, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())) {
            hex.append(String.format("%02x", b));
        }
        fingerprint = hex.toString();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("desktop", keys.getPrivate(), new char[0], new X509Certificate[]{certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, random);
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "DesktopAccept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String link() {
        return "valvavel://pair?host=127.0.0.1&port=" + server.getLocalPort() + "&token=" + token + "&fp=" + fingerprint;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                connections.add(socket);
                new Thread(() -> serve(socket), "DesktopConnection").start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b = in.read(); b != '\n'; b = in.read()) {
                if (b < 0) {
                    return;
                }
                line.write(b);
            }
            JSONObject hello = new JSONObject(line.toString("UTF-8"));
            OutputStream out = socket.getOutputStream();
            if (!token.equals(hello.optString("Token"))) {
                System.out.println("refused " + hello.optString("DeviceName"));
                out.write("{\"type\":\"refused\"}\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                return;
            }
            accepted.add(hello.optString("DeviceName"));
            System.out.println("accepted " + hello.optString("DeviceName"));
            out.write((new JSONObject().put("type", "accepted").put("desktopName", name) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            DataInputStream packets = new DataInputStream(in);
            for (int type = packets.read(); type >= 0; type = packets.read()) {
                byte[] payload = new byte[packets.readInt()];
                packets.readFully(payload);
                packetTypes.add(type);
                System.out.println("packet type=" + type + " size=" + payload.length);
            }
        } catch (Exception e) {
            System.out.println("connection ended: " + e);
        } finally {
            connections.remove(socket);
        }
    }

    /** Stops listening and drops every connection, as a desktop that goes away. */
    @Override
    public void close() throws IOException {
        server.close();
        synchronized (connections) {
            for (Socket socket : connections) {
                socket.close();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        DesktopReceiver desktop = new DesktopReceiver(args.length > 0 ? args[0] : "Desktop stand-in");
        System.out.println(desktop.link());
        Thread.currentThread().join();
    }
}
