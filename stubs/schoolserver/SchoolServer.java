/*
 * Stand-in for the school's server, which cannot be had here. It does the server's real work for
 * the app: answers the discovery request on UDP 5051, serves its signed identity over HTTPS on
 * 5443 with a self-signed RSA-2048 certificate, and takes the bus location uploads of one trip.
 * Run it on its own with the README's command; the tests start it inside their JVM.
 */
package schoolserver;

import com.dalvovia.sms.SchoolNetworkPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public final class SchoolServer implements AutoCloseable {
    private final KeyPair key;
    public final X509Certificate certificate;
    public final String serverId;
    private final String[] addresses;
    private final String publicUrl;
    private final DatagramSocket discovery;
    private final List<HttpsServer> servers = new ArrayList<>();
    private final List<JSONObject> received = new ArrayList<>();
    private long tripId;
    private String token;
    private boolean tripEnded;
    private long lastSequence;

    /**
     * Serves on every address (0.0.0.0), port 5443 and, when publicPort is positive, on that port
     * too as the public route https://addresses[0]:publicPort. The certificate names the addresses.
     */
    public SchoolServer(int publicPort, String... addresses) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
        this.addresses = addresses;
        this.publicUrl = publicPort > 0 ? "https://" + addresses[0] + ":" + publicPort : "";
        certificate = certificate(key, addresses);
        serverId = SchoolNetworkPolicy.serverId(key.getPublic().getEncoded());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", key.getPrivate(), new char[0], new X509Certificate[] {certificate});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        for (int port : publicPort > 0 ? new int[] {SchoolNetworkPolicy.TLS_PORT, publicPort} : new int[] {SchoolNetworkPolicy.TLS_PORT}) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 16);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/api/network/identity", this::identity);
            server.createContext("/api/bus/location", this::location);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            servers.add(server);
        }
        discovery = new DatagramSocket(SchoolNetworkPolicy.DISCOVERY_PORT);
        Thread thread = new Thread(this::discover, "school-server-discovery");
        thread.setDaemon(true);
        thread.start();
    }

    private static X509Certificate certificate(KeyPair key, String[] addresses) throws Exception {
        X500Name name = new X500Name("CN=" + addresses[0]);
        long now = System.currentTimeMillis();
        GeneralName[] names = new GeneralName[addresses.length];
        for (int i = 0; i < addresses.length; i += 1) names[i] = new GeneralName(GeneralName.iPAddress, addresses[i]);
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 3_600_000L), new Date(now + 365L * 86_400_000L), name, key.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
    }

    public String lanOrigin() { return "https://" + addresses[0] + ":" + SchoolNetworkPolicy.TLS_PORT; }

    public String publicOrigin() { return publicUrl; }

    public String fingerprint() throws Exception { return SchoolNetworkPolicy.fingerprint(certificate); }

    /** The discovery protocol: a request with a nonce gets this server's hint back, from port 5051. */
    private void discover() {
        byte[] buffer = new byte[8192];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discovery.receive(packet);
                JSONObject request = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                if (!SchoolNetworkPolicy.DISCOVERY.equals(request.optString("protocol"))) continue;
                byte[] reply = new JSONObject().put("protocol", SchoolNetworkPolicy.DISCOVERY)
                        .put("nonce", request.getString("nonce")).put("tlsPort", SchoolNetworkPolicy.TLS_PORT).put("serverId", serverId)
                        .put("serverName", "School server").put("schoolName", "Test school")
                        .toString().getBytes(StandardCharsets.UTF_8);
                discovery.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (Exception ignored) {
                // A malformed request gets no answer.
            }
        }
    }

    /** GET /api/network/identity?nonce=…: the descriptor, signed over its canonical form. */
    private void identity(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getRawQuery();
            if (!"GET".equals(exchange.getRequestMethod()) || query == null || !query.startsWith("nonce=")) {
                answer(exchange, 400, new JSONObject().put("error", "nonce required"));
                return;
            }
            JSONArray lanUrls = new JSONArray();
            for (String address : addresses) lanUrls.put("https://" + address + ":" + SchoolNetworkPolicy.TLS_PORT);
            String pem = "-----BEGIN PUBLIC KEY-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(key.getPublic().getEncoded())
                    + "\n-----END PUBLIC KEY-----";
            JSONObject descriptor = new JSONObject().put("protocol", SchoolNetworkPolicy.PROTOCOL)
                    .put("nonce", query.substring("nonce=".length())).put("serverId", serverId)
                    .put("tlsFingerprint", fingerprint()).put("publicKey", pem).put("lanUrls", lanUrls)
                    .put("publicUrl", publicUrl).put("serverName", "School server").put("schoolName", "Test school");
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(key.getPrivate());
            signer.update(SchoolNetworkPolicy.canonical(descriptor).getBytes(StandardCharsets.UTF_8));
            descriptor.put("signature", Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign()));
            answer(exchange, 200, descriptor);
        } catch (Exception error) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    /** Opens a trip: uploads must carry this token as Bearer and this trip id. */
    public synchronized void startTrip(long tripId, String token) {
        this.tripId = tripId;
        this.token = token;
        tripEnded = false;
        lastSequence = 0;
    }

    /** Everything accepted so far: fixes and the stop notice. */
    public synchronized List<JSONObject> received() { return new ArrayList<>(received); }

    /**
     * POST /api/bus/location: 401 for a wrong token, 403 for another trip, 410 once the trip has
     * ended; a fix out of range or not newer than the last is not accepted; a stop notice ends the trip.
     */
    private void location(HttpExchange exchange) throws IOException {
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            int status;
            JSONObject reply = new JSONObject();
            synchronized (this) {
                if (!"POST".equals(exchange.getRequestMethod())) status = 405;
                else if (token == null || !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) status = 401;
                else if (body.optLong("trip_id") != tripId) status = 403;
                else if (tripEnded) status = 410;
                else {
                    status = 200;
                    if (body.optBoolean("stopped")) {
                        tripEnded = true;
                        received.add(body);
                        reply.put("accepted", true);
                    } else {
                        double latitude = body.optDouble("latitude");
                        double longitude = body.optDouble("longitude");
                        long sequence = body.optLong("sequence");
                        boolean valid = Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180
                                && sequence > lastSequence && body.has("recorded_at");
                        if (valid) {
                            lastSequence = sequence;
                            received.add(body);
                        }
                        reply.put("accepted", valid);
                    }
                }
            }
            answer(exchange, status, reply);
        } catch (Exception error) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    @Override
    public void close() {
        discovery.close();
        for (HttpsServer server : servers) server.stop(0);
    }

    /** Arguments: the server's LAN address, then optionally a trip id and token to accept uploads for. */
    public static void main(String[] args) throws Exception {
        SchoolServer server = new SchoolServer(0, args[0]);
        if (args.length >= 3) server.startTrip(Long.parseLong(args[1]), args[2]);
        System.out.println("School server on " + server.lanOrigin() + ", serverId " + server.serverId
                + ", verification code " + SchoolNetworkPolicy.verificationCode(server.fingerprint()));
    }
}
