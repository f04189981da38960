package com.dalvovia.sms;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SchoolNetworkPolicy {
    public static final String PROTOCOL = "atcodex/1";
    public static final String DISCOVERY = "atcodex-discovery/1";
    public static final int TLS_PORT = 5443;
    public static final int DISCOVERY_PORT = 5051;

    // Rejects oversized or too deeply nested JSON before handing it to the parser.
    public static JSONObject parseObject(String json) throws Exception {
        // The length limit counts UTF-16 chars and is checked before any scanning.
        if (json == null || json.length() > 32768) throw new Exception("IDENTITY_TOO_LARGE");
        boolean quoted = false;
        boolean escaped = false;
        int depth = 0;
        // The scan tracks only whether it is inside a string literal, so brackets inside strings
        // are not counted. For example {"a":"}"} ends at depth 0 because the quoted brace is
        // skipped.
        for (int i = 0; i < json.length(); i += 1) {
            char character = json.charAt(i);
            if (quoted) {
                // A backslash consumes the next character, so an escaped quote inside a string
                // does not close it.
                if (escaped) {
                    escaped = false;
                } else if (character == '\\') {
                    escaped = true;
                } else if (character == '"') {
                    quoted = false;
                }
            } else if (character == '"') {
                quoted = true;
            } else if (character == '{' || character == '[') {
                depth += 1;
                if (depth > 16) throw new Exception("IDENTITY_TOO_LARGE");
            } else if (character == '}' || character == ']') {
                depth -= 1;
                if (depth < 0) throw new Exception("INVALID_DESCRIPTOR");
            }
        }
        // An unterminated string or unbalanced brackets are rejected here, so the parser is only
        // reached with nesting of at most 16 levels.
        if (quoted || depth != 0) throw new Exception("INVALID_DESCRIPTOR");
        return new JSONObject(json);
    }

    public static String origin(String candidate) throws Exception {
        if (candidate == null || candidate.length() > 2048 || !candidate.equals(candidate.trim())
                || candidate.matches("(?s).*[\\x00-\\x20\\x7f\\\\].*")) throw new Exception("INVALID_ORIGIN");
        URI uri = new URI(candidate);
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || uri.getUserInfo() != null
                || uri.getQuery() != null || uri.getFragment() != null || (uri.getPath() != null
                        && !uri.getPath().isEmpty() && !uri.getPath().equals("/"))) {
            throw new Exception("INVALID_ORIGIN");
        }
        host = host.toLowerCase(Locale.ROOT);
        // Loopback names and trailing-dot hosts are refused; because the host was lowercased
        // first, "LOCALHOST" is caught too.
        if (host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]")
                || host.equals("::1") || host.endsWith(".")) throw new Exception("INVALID_ORIGIN");
        // getPort is -1 when no port is written; that case and 443 both produce an origin with no
        // port suffix.
        if (uri.getPort() == 0 || uri.getPort() > 65535) throw new Exception("INVALID_ORIGIN");
        return "https://" + host + (uri.getPort() < 0 || uri.getPort() == 443 ? "" : ":" + uri.getPort());
    }

    public static String requestOrigin(String absoluteUrl) throws Exception {
        URI uri = new URI(absoluteUrl);
        if (uri.getUserInfo() != null || uri.getHost() == null) throw new Exception("INVALID_ORIGIN");
        return origin(new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), null, null, null).toASCIIString());
    }

    public static boolean privateIpv4(String host) {
        if (host == null || !host.matches("(?:0|[1-9][0-9]{0,2})(?:\\.(?:0|[1-9][0-9]{0,2})){3}")) return false;
        String[] parts = host.split("\\.");
        int[] octets = new int[4];
        for (int i = 0; i < 4; i += 1) {
            octets[i] = Integer.parseInt(parts[i]);
            if (octets[i] > 255) return false;
        }
        return octets[0] == 10 || octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31
                || octets[0] == 192 && octets[1] == 168 || octets[0] == 169 && octets[1] == 254
                || octets[0] == 100 && octets[1] >= 64 && octets[1] <= 127;
    }

    public static boolean lan(String candidate) throws Exception {
        URI uri = new URI(origin(candidate));
        String host = uri.getHost();
        return uri.getPort() == TLS_PORT && (privateIpv4(host) || host.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")
                || host.endsWith(".local") || host.endsWith(".lan"));
    }

    /**
     * Writes two lowercase hex digits per byte, so a 32-byte SHA-256 digest becomes the 64
     * characters that cleanFingerprint accepts.
     */
    public static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return output.toString();
    }

    /**
     * Hashes the whole DER certificate, so any change to the certificate alters this value, even
     * when the key stays the same.
     */
    public static String fingerprint(X509Certificate certificate) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
    }

    /**
     * The server id is the SHA-256 of the DER SubjectPublicKeyInfo bytes, so it stays the same
     * across certificates that reuse one key.
     */
    public static String serverId(byte[] spki) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(spki));
    }

    public static String cleanFingerprint(String value) throws Exception {
        if (value == null || !value.matches("[a-fA-F0-9]{64}")) throw new Exception("INVALID_FINGERPRINT");
        return value.toLowerCase(Locale.ROOT);
    }

    /**
     * Takes the first 16 hex digits, uppercases them and groups them by four. For example, a
     * fingerprint starting "abcdef0123456789" gives "ABCD-EF01-2345-6789".
     */
    public static String verificationCode(String fingerprint) throws Exception {
        String clean = cleanFingerprint(fingerprint).substring(0, 16).toUpperCase(Locale.ROOT);
        return clean.substring(0, 4) + "-" + clean.substring(4, 8) + "-"
                + clean.substring(8, 12) + "-" + clean.substring(12);
    }

    /**
     * Accepts the code in any case and with any dashes or spaces, so "abcd ef01 2345-6789" matches
     * the example above. Input over 30 characters is false before stripping, and the comparison
     * runs through MessageDigest.isEqual on the ASCII bytes. An invalid expected fingerprint
     * throws rather than returning false.
     */
    public static boolean codeMatches(String supplied, String expectedFingerprint) throws Exception {
        if (supplied == null || supplied.length() > 30) return false;
        String clean = supplied.replaceAll("[- ]", "").toUpperCase(Locale.ROOT);
        String expected = cleanFingerprint(expectedFingerprint).substring(0, 16).toUpperCase(Locale.ROOT);
        return MessageDigest.isEqual(clean.getBytes(StandardCharsets.US_ASCII),
                expected.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Runs its checks in a fixed order. The origin must be LAN, and the certificate must be within
     * its validity period at nowMillis. When an expected fingerprint is given, it must equal the
     * whole-certificate fingerprint. A subject alternative name must match the host, and the
     * extended key usage must allow server use. An RSA key needs at least 2048 bits. Finally, the
     * certificate must be self-signed and verify with its own key. checkValidity and verify throw
     * their own exception types.
     */
    public static void validateCertificate(X509Certificate certificate, String expectedOrigin,
            String expectedFingerprint, long nowMillis) throws Exception {
        String origin = origin(expectedOrigin);
        if (!lan(origin)) throw new Exception("LAN_CERTIFICATE_ONLY");
        certificate.checkValidity(new Date(nowMillis));
        if (expectedFingerprint != null && !MessageDigest.isEqual(
                fingerprint(certificate).getBytes(StandardCharsets.US_ASCII),
                cleanFingerprint(expectedFingerprint).getBytes(StandardCharsets.US_ASCII))) {
            throw new Exception("CERTIFICATE_CHANGED");
        }
        String host = new URI(origin).getHost();
        boolean matchesHost = false;
        Collection<List<?>> names = certificate.getSubjectAlternativeNames();
        // SAN type 7 is an IP address, type 2 a DNS name.
        if (names != null) for (List<?> name : names) {
            if (name.size() < 2 || !(name.get(0) instanceof Integer) || !(name.get(1) instanceof String)) continue;
            int type = (Integer) name.get(0);
            // An IP host must equal an IP-address entry exactly, while a name host matches a DNS
            // entry ignoring case. There is no wildcard handling, so an entry "*.lan" never
            // matches "nas.lan".
            if (privateIpv4(host) ? type == 7 && host.equals(name.get(1)) : type == 2 && host.equalsIgnoreCase((String) name.get(1))) {
                matchesHost = true;
            }
        }
        if (!matchesHost) throw new Exception("CERTIFICATE_HOST_MISMATCH");
        // A missing extended key usage extension gives null and is accepted; when the extension is
        // present, it must list one of the two purpose identifiers.
        List<String> usages = certificate.getExtendedKeyUsage();
        if (usages != null && !usages.contains("1.3.6.1.5.5.7.3.1") && !usages.contains("2.5.29.37.0")) {
            throw new Exception("CERTIFICATE_USAGE");
        }
        // Non-RSA keys skip this size check.
        if (certificate.getPublicKey() instanceof RSAPublicKey
                && ((RSAPublicKey) certificate.getPublicKey()).getModulus().bitLength() < 2048) {
            throw new Exception("CERTIFICATE_KEY_SIZE");
        }
        if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
            throw new Exception("CERTIFICATE_NOT_SELF_SIGNED");
        }
        certificate.verify(certificate.getPublicKey());
    }

    public static byte[] base64(String value) throws Exception {
        // A length of 1 mod 4 cannot encode a whole byte. The pattern allows '=' only at the end,
        // and at most two of them.
        if (value == null || value.length() > 16384 || !value.matches("[A-Za-z0-9+/]*={0,2}") || value.length() % 4 == 1) {
            throw new Exception("INVALID_BASE64");
        }
        // Shifts 6 bits per character into an int and emits a byte whenever 8 or more bits are
        // pending. For "TWE=", "TW" yields 77, "E" yields 97, and then '=' stops decoding, giving
        // 2 bytes. Only the low bits of buffer are ever read, so older bits overflowing the int do
        // not matter.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        int buffer = 0; int bits = 0;
        for (char character : value.toCharArray()) {
            if (character == '=') break;
            int current = alphabet.indexOf(character);
            buffer = (buffer << 6) | current; bits += 6;
            if (bits >= 8) { bits -= 8; output.write((buffer >> bits) & 0xff); }
        }
        return output.toByteArray();
    }

    public static byte[] base64Url(String value) throws Exception {
        if (value == null || value.isEmpty() || value.length() > 16384
                || !value.matches("[A-Za-z0-9_-]+") || value.length() % 4 == 1) {
            throw new Exception("INVALID_BASE64URL");
        }
        // Two trailing characters carry 12 bits, of which 8 form a byte, leaving 4 unused; three
        // carry 18 bits, 16 used, leaving 2. So "AB" is refused because 'B' is 1 and 1 & 0x0f is
        // nonzero, while "AQ" ('Q' is 16) passes.
        int remainder = value.length() % 4;
        int lastValue = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"
                .indexOf(value.charAt(value.length() - 1));
        // Unused trailing bits of the last character must be zero.
        if ((remainder == 2 && (lastValue & 0x0f) != 0) || (remainder == 3 && (lastValue & 0x03) != 0)) {
            throw new Exception("INVALID_BASE64URL");
        }
        // Padding is never present here, since '=' fails the earlier pattern; decoding continues
        // in base64 once '-' and '_' are mapped back.
        return base64(value.replace('-', '+').replace('_', '/'));
    }

    /**
     * A missing or JSON-null publicUrl and an empty string both give "". Any other non-string
     * value throws, and a string must pass origin, which returns it normalized.
     */
    public static String publicUrl(JSONObject descriptor) throws Exception {
        if (descriptor.isNull("publicUrl")) return "";
        Object value = descriptor.get("publicUrl");
        if (!(value instanceof String)) throw new Exception("INVALID_ORIGIN");
        return ((String) value).isEmpty() ? "" : origin((String) value);
    }

    /**
     * Produces a deterministic JSON text for signing: object keys sorted, no whitespace, and
     * numbers only as integers within plus or minus (2^53 − 1). For example {"b":1,"a":[true,"x"]}
     * becomes {"a":[true,"x"],"b":1}, while 1.5 or NaN throws. Any other value type throws.
     */
    public static String canonical(Object value) throws Exception {
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof String) return quote((String) value);
        if (value instanceof Boolean) return value.toString();
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (Double.isNaN(number) || Double.isInfinite(number) || number != Math.rint(number)
                    || Math.abs(number) > 9007199254740991D) throw new Exception("INVALID_DESCRIPTOR_NUMBER");
            // A double such as 3.0 is written as 3, since the value is already known to be
            // integral and in range.
            return String.valueOf(((Number) value).longValue());
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<String> parts = new ArrayList<String>();
            for (int i = 0; i < array.length(); i += 1) parts.add(canonical(array.get(i)));
            return "[" + join(parts) + "]";
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<String>();
            List<String> parts = new ArrayList<String>();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) keys.add(iterator.next());
            // Keys are ordered by String.compareTo, which compares UTF-16 code units.
            Collections.sort(keys);
            for (String key : keys) parts.add(quote(key) + ":" + canonical(object.get(key)));
            return "{" + join(parts) + "}";
        }
        throw new Exception("INVALID_DESCRIPTOR_VALUE");
    }

    private static String join(List<String> values) {
        StringBuilder output = new StringBuilder();
        for (String value : values) {
            if (output.length() > 0) output.append(',');
            output.append(value);
        }
        return output.toString();
    }

    private static String quote(String value) {
        StringBuilder output = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i += 1) {
            char character = value.charAt(i);
            switch (character) {
                case '\\': output.append("\\\\"); break;
                case '"': output.append("\\\""); break;
                case '\n': output.append("\\n"); break;
                case '\r': output.append("\\r"); break;
                case '\t': output.append("\\t"); break;
                case '\b': output.append("\\b"); break;
                case '\f': output.append("\\f"); break;
                default:
                    // Looks both forward and backward, so each half of a pair counts as paired on
                    // its own iteration.
                    boolean validPair = (Character.isHighSurrogate(character)
                            && i + 1 < value.length() && Character.isLowSurrogate(value.charAt(i + 1)))
                            || (Character.isLowSurrogate(character) && i > 0
                            && Character.isHighSurrogate(value.charAt(i - 1)));
                    // Control characters and lone surrogates are written as \\u escapes.
                    if (character < 32 || Character.isSurrogate(character) && !validPair) {
                        output.append(String.format(Locale.ROOT, "\\u%04x", (int) character));
                    } else {
                        output.append(character);
                    }
            }
        }
        return output.append('"').toString();
    }

    /**
     * Checks a server's signed identity against the challenge this client sent and the endpoint it
     * came from. On success it returns a fresh copy of the signed input, signature included. The
     * challenge must be non-null and 16 to 128 URL-safe characters. Fields that are not checked
     * pass through unchanged.
     */
    public static JSONObject verifyDescriptor(JSONObject signed, String challenge, String endpoint,
            X509Certificate certificate, long nowMillis) throws Exception {
        // Works on a copy, so removing "signature" below leaves the caller's object untouched.
        JSONObject descriptor = new JSONObject(signed.toString());
        if (!PROTOCOL.equals(descriptor.optString("protocol")) || !challenge.equals(descriptor.optString("nonce"))
                || !challenge.matches("[A-Za-z0-9_-]{16,128}")) {
            throw new Exception("IDENTITY_CHALLENGE_FAILED");
        }
        String serverId = cleanFingerprint(descriptor.getString("serverId"));
        String tlsHash = cleanFingerprint(descriptor.getString("tlsFingerprint"));
        String publicKeyPem = descriptor.getString("publicKey");
        if (publicKeyPem.length() > 8192 || !publicKeyPem.startsWith("-----BEGIN PUBLIC KEY-----")
                || !publicKeyPem.trim().endsWith("-----END PUBLIC KEY-----")) {
            throw new Exception("INVALID_IDENTITY_KEY");
        }
        // PEM armor and all whitespace are stripped, leaving the Base64 of the DER
        // SubjectPublicKeyInfo.
        byte[] spki = base64(publicKeyPem.replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", ""));
        // Binds the claimed serverId to exactly the key bytes that must verify the signature
        // below.
        if (!serverId.equals(serverId(spki))) throw new Exception("SERVER_ID_MISMATCH");
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki));
        // Only RSA keys of 2048 to 4096 bits, inclusive, are accepted.
        if (!(publicKey instanceof RSAPublicKey) || ((RSAPublicKey) publicKey).getModulus().bitLength() < 2048
                || ((RSAPublicKey) publicKey).getModulus().bitLength() > 4096) {
            throw new Exception("INVALID_IDENTITY_KEY");
        }
        byte[] signature = base64Url(descriptor.getString("signature"));
        // The signature covers every other field in canonical form, so it must be removed before
        // canonicalizing. The signer must have produced the same text, including key order and
        // integer-only numbers.
        descriptor.remove("signature");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(canonical(descriptor).getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(signature)) throw new Exception("IDENTITY_SIGNATURE_FAILED");
        // Only LAN endpoints get the certificate check. There the leaf must carry the descriptor's
        // TLS fingerprint and the very same public key as the identity, compared byte for byte.
        // lan throws for a malformed endpoint.
        if (lan(endpoint)) {
            validateCertificate(certificate, endpoint, tlsHash, nowMillis);
            if (!MessageDigest.isEqual(spki, certificate.getPublicKey().getEncoded())) {
                throw new Exception("TLS_IDENTITY_MISMATCH");
            }
        }
        // lanUrls is required and may hold up to 16 entries, each of which must be a LAN origin.
        JSONArray lanUrls = descriptor.getJSONArray("lanUrls");
        if (lanUrls.length() > 16) throw new Exception("IDENTITY_TOO_LARGE");
        for (int i = 0; i < lanUrls.length(); i += 1) {
            if (!lan(lanUrls.getString(i))) throw new Exception("INVALID_LAN_ROUTE");
        }
        // Called only so that an invalid publicUrl throws; the normalized value is not used here.
        publicUrl(descriptor);
        // A missing name counts as length 0.
        for (String field : new String[] { "serverName", "schoolName" }) {
            if (descriptor.optString(field).length() > 160) throw new Exception("IDENTITY_TOO_LARGE");
        }
        return new JSONObject(signed.toString());
    }

    private SchoolNetworkPolicy() {}
}
