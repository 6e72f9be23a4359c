/*
 * Stand-in for the Amazon Cognito user-pool service, which no machine here reaches: an HTTPS
 * server on loopback that answers the three calls the AWS SDK makes to sign a user up and log one
 * in (SignUp, InitiateAuth, RespondToAuthChallenge). Users are kept in memory and a sign-up is
 * confirmed at once unless a test clears autoConfirm. It does not check the SRP password proof:
 * any password logs a known user in. Its port and TLS keystore come from the system properties
 * stub.port, stub.keystore and stub.storepass (set in pom.xml).
 */
package userpool;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UserPoolStandIn {
    private static final long TOKEN_SECONDS = 3600;
    private static final Gson gson = new Gson();
    private static final SecureRandom random = new SecureRandom();
    private static final byte[] signingKey = new byte[32];
    /** user name -> user sub */
    private static final Map<String, String> users = new ConcurrentHashMap<>();
    private static HttpsServer server;
    public static volatile boolean autoConfirm = true;

    /** Starts the server on the first call; later calls leave the running one as it is. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        random.nextBytes(signingKey);
        char[] pass = System.getProperty("stub.storepass").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        int port = Integer.parseInt(System.getProperty("stub.port"));
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", UserPoolStandIn::handle);
        server.start();
    }

    // Requests are JSON named by X-Amz-Target; errors are status 400 with __type and message.
    private static void handle(HttpExchange exchange) throws IOException {
        String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        Map<?, ?> request;
        try (InputStream in = exchange.getRequestBody()) {
            request = gson.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        int status = 200;
        try {
            answer(target.substring(target.indexOf('.') + 1), request, answer);
        } catch (ServiceException e) {
            status = 400;
            answer.put("__type", e.type);
            answer.put("message", e.getMessage());
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void answer(String operation, Map<?, ?> request, Map<String, Object> answer)
            throws ServiceException {
        switch (operation) {
            case "SignUp":
                String sub = UUID.randomUUID().toString();
                if (users.putIfAbsent((String) request.get("Username"), sub) != null) {
                    throw new ServiceException("UsernameExistsException", "User already exists");
                }
                // Cognito answers false here unless a pre sign-up trigger confirms the user. This
                // stub reports whatever autoConfirm holds and stores the user either way.
                answer.put("UserConfirmed", autoConfirm);
                answer.put("UserSub", sub);
                break;
            case "InitiateAuth":
                String username = knownUser(request.get("AuthParameters"));
                byte[] secret = new byte[64];
                random.nextBytes(secret);
                Map<String, String> challenge = new LinkedHashMap<>();
                challenge.put("USERNAME", username);
                challenge.put("USER_ID_FOR_SRP", username);
                // Cognito keeps one salt per user and derives SRP_B from the stored password
                // verifier. This stub makes a fresh random salt and B on each call.
                challenge.put("SALT", new BigInteger(128, random).toString(16));
                challenge.put("SRP_B", new BigInteger(3072, random).setBit(0).toString(16));
                challenge.put("SECRET_BLOCK", Base64.getEncoder().encodeToString(secret));
                answer.put("ChallengeName", "PASSWORD_VERIFIER");
                answer.put("ChallengeParameters", challenge);
                break;
            case "RespondToAuthChallenge":
                String user = knownUser(request.get("ChallengeResponses"));
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("IdToken", token(user, "id"));
                result.put("AccessToken", token(user, "access"));
                result.put("RefreshToken", UUID.randomUUID().toString());
                result.put("ExpiresIn", TOKEN_SECONDS);
                result.put("TokenType", "Bearer");
                answer.put("AuthenticationResult", result);
                break;
            default:
                throw new ServiceException("InvalidParameterException", "Unsupported operation " + operation);
        }
    }

    private static String knownUser(Object parameters) throws ServiceException {
        Object username = parameters instanceof Map ? ((Map<?, ?>) parameters).get("USERNAME") : null;
        // Only the user's presence is checked, and any SECRET_HASH is ignored. Cognito would
        // reject a missing secret hash for a client with a secret, and answer
        // UserNotConfirmedException for an unconfirmed user, whom this stub lets log in.
        if (!users.containsKey(username)) {
            throw new ServiceException("UserNotFoundException", "User does not exist.");
        }
        return (String) username;
    }

    /** A JWT naming the user, signed (HS256) with this server's own random key. */
    private static String token(String username, String use) {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("sub", users.get(username));
        claims.put("cognito:username", username);
        claims.put("token_use", use);
        claims.put("iat", now);
        claims.put("exp", now + TOKEN_SECONDS);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64.encodeToString(gson.toJson(claims).getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return unsigned + "." + base64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class ServiceException extends Exception {
        final String type;

        ServiceException(String type, String message) {
            super(message);
            this.type = type;
        }
    }
}
