/*
 * Checks that a recorded request's URL carries a valid HMAC signature made with one of the run's
 * stored key/secret pairs. check decodes the authorization parameter into name/value pairs, then
 * checks the algorithm and headers, the api key, the signed host against the Host header, and the
 * clock skew of the date, and finally recomputes and compares the signature. It returns null on
 * success or the reason for the first failed check, in that fixed order. Both public HMAC helpers
 * share one HmacSHA256 routine and differ only in how the digest is encoded.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Checks the HMAC-signed URLs of the speech services: the query holds authorization (Base64 of
 * api_key="..", algorithm="hmac-sha256", headers="host date request-line", signature=".."), date
 * and host; the signature is Base64 of HMAC-SHA256 over "host: H\ndate: D\nMETHOD PATH HTTP/1.1"
 * keyed with the api key's secret among this run's values (ifly_api_key* to ifly_api_secret*).
 */
final class Signatures {

    /**
     * Five minutes in milliseconds (5 × 60 × 1000 = 300000); a date further than that from now, in
     * either direction, is refused.
     */
    static final long MAX_SKEW_MS = 5 * 60 * 1000L;
    /**
     * Names are word characters and values cannot contain a double quote; find skips whatever lies
     * between pairs, such as commas and spaces.
     */
    private static final Pattern PAIR = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private Signatures() {
    }

    /** Returns null when the URL is signed with one of this run's key/secret pairs, else why not. */
    static String check(RecordedRequest request, StandInServer server) {
        HttpUrl url = request.getRequestUrl();
        String authorization = url.queryParameter("authorization");
        String date = url.queryParameter("date");
        String host = url.queryParameter("host");
        // The signature covers host and date, so without them nothing can be recomputed.
        if (authorization == null || date == null || host == null) {
            return "authorization, date and host are required";
        }
        Map<String, String> auth = new HashMap<>();
        try {
            // A later duplicate name overwrites an earlier one; decoded text with no pairs leaves
            // the map empty, which then fails the algorithm check.
            Matcher m = PAIR.matcher(new String(Base64.getDecoder().decode(authorization), StandardCharsets.UTF_8));
            while (m.find()) auth.put(m.group(1), m.group(2));
        } catch (IllegalArgumentException e) {
            return "authorization is not Base64";
        }
        // Both must match exactly, including the order of names and single spaces.
        if (!"hmac-sha256".equals(auth.get("algorithm")) || !"host date request-line".equals(auth.get("headers"))) {
            return "unsupported algorithm or headers";
        }
        String secret = secretFor(auth.get("api_key"), server);
        if (secret == null) {
            return "unknown api_key";
        }
        String hostHeader = request.getHeader("Host");
        // A port is stripped, so "localhost:51234" compares as "localhost"; a missing Host header
        // becomes "", which a non-empty signed host cannot match.
        String requestHost = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "");
        if (!host.equals(requestHost)) {
            return "signed host " + host + " is not the requested host " + requestHost;
        }
        try {
            // SimpleDateFormat holds parse state, so a fresh one is built per call; Locale.US
            // keeps day and month names in English whatever the default locale is.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date signed = format.parse(date);
            if (Math.abs(System.currentTimeMillis() - signed.getTime()) > MAX_SKEW_MS) {
                return "date is outside the allowed clock skew";
            }
        } catch (Exception e) {
            // Catching Exception also covers the ParseException that parse throws on a malformed
            // date.
            return "date is not an HTTP date";
        }
        // Only the encoded path is signed, not the query, so the signature parameters themselves
        // are not part of the text; the three lines are joined by "\n" with no trailing newline.
        String text = "host: " + host + "\ndate: " + date + "\n" + request.getMethod() + " " + url.encodedPath() + " HTTP/1.1";
        String expected = hmacBase64(secret, text);
        String given = auth.get("signature");
        // MessageDigest.isEqual compares the two strings' UTF-8 bytes in time that does not depend
        // on where they first differ.
        if (given == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8))) {
            return "HMAC signature does not match";
        }
        return null;
    }

    /**
     * Tries the suffixes in order and returns the secret stored under the same suffix as the first
     * key value equal to apiKey; a null key or no match gives null.
     */
    private static String secretFor(String apiKey, StandInServer server) {
        if (apiKey == null) return null;
        for (String suffix : new String[]{"", "_oversea", "_oversea_new"}) {
            if (apiKey.equals(server.values().get("ifly_api_key" + suffix))) {
                return server.values().get("ifly_api_secret" + suffix);
            }
        }
        return null;
    }

    static String hmacBase64(String secret, String text) {
        return Base64.getEncoder().encodeToString(hmac(secret, text));
    }

    /**
     * Each byte becomes two lower-case hex digits, with negatives printed as unsigned (-1 becomes
     * "ff"), so a 32-byte digest gives 64 characters.
     */
    static String hmacHex(String secret, String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : hmac(secret, text)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * The key is the secret's UTF-8 bytes; any checked failure from Mac is rethrown unchecked, so
     * callers need no throws clause.
     */
    private static byte[] hmac(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
