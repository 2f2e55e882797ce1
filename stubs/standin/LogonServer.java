/*
 * Stand-in for the platform's logon server (a sign-in service of the UAA kind under /SASLogon),
 * which can't be had here. Not the real server: a small HTTP server on localhost that issues,
 * signs (RS256) and checks its own tokens, for the example service and the tests.
 * Start: LogonServer PORT LIFETIME_SECONDS CLIENT_ID:SECRET:SCOPE,SCOPE... USER...
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.jwt.crypto.sign.RsaSigner;
import org.springframework.security.jwt.crypto.sign.RsaVerifier;

/**
 * Creates a new RSA key pair at each start, so tokens and the published key from one run are not
 * accepted by the next, and keeps clients, users, codes and refresh tokens only in memory.
 */
public class LogonServer {

    private static final Pattern USERNAME_FILTER = Pattern.compile("filter=username eq \"((?:[^\"\\\\]|\\\\.)*)\"");

    private final ObjectMapper json = new ObjectMapper();
    private final HttpServer server;
    private final RsaSigner signer;
    private final RsaVerifier verifier;
    private final String publicKey;
    private final Map<String, String> secrets = new HashMap<>();
    private final Map<String, List<String>> scopes = new HashMap<>();
    private final Map<String, String> userIds = new HashMap<>();
    private final Map<String, String> passcodes = new ConcurrentHashMap<>();
    private final Map<String, String[]> refreshTokens = new ConcurrentHashMap<>();

    /** Lifetime of the tokens issued from now on, in seconds. */
    public volatile int lifetimeSeconds;

    public LogonServer(int port, int lifetimeSeconds) throws Exception {
        this.lifetimeSeconds = lifetimeSeconds;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        signer = new RsaSigner((RSAPrivateKey) keyPair.getPrivate());
        verifier = new RsaVerifier((RSAPublicKey) keyPair.getPublic());
        publicKey = "-----BEGIN PUBLIC KEY-----\n" + Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----";
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/SASLogon/", this::handle);
    }

    public LogonServer client(String clientId, String secret, String... clientScopes) {
        secrets.put(clientId, secret);
        scopes.put(clientId, Arrays.asList(clientScopes));
        return this;
    }

    public LogonServer user(String username) {
        userIds.put(username, UUID.randomUUID().toString());
        return this;
    }

    public LogonServer start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/SASLogon".length());
        int status = 200;
        Object answer;
        try {
            if (path.equals("/oauth/token")) {
                answer = token(client(exchange), form(exchange));
            } else if (path.equals("/token_key")) {
                client(exchange);
                answer = Map.of("alg", "RS256", "value", publicKey);
            } else if (path.equals("/check_token")) {
                client(exchange);
                Map<String, Object> claims = claims(form(exchange).get("token"));
                if (claims == null) {
                    throw new Refused(400, "invalid_token");
                }
                claims.put("active", true);
                answer = claims;
            } else if (path.equals("/Users")) {
                // Any unexpired token signed here is accepted whatever its scopes, and only a
                // username eq filter is understood; other queries find no user.
                bearer(exchange);
                Matcher filter = USERNAME_FILTER.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
                String id = filter.find() ? userIds.get(filter.group(1).replaceAll("\\\\(.)", "$1")) : null;
                answer = Map.of("resources", id == null ? List.of() : List.of(Map.of("id", id)));
            } else if (path.matches("/Users/[^/]+/otp")) {
                bearer(exchange);
                answer = Map.of("code", passcode(path.split("/")[2]));
            } else {
                throw new Refused(404, "not_found");
            }
        } catch (Refused e) {
            status = e.status;
            answer = Map.of("error", e.getMessage());
        }
        byte[] body = json.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Map<String, Object> token(String clientId, Map<String, String> form) throws IOException, Refused {
        // Any registered client may use any of the three grants, and the scope parameter is
        // ignored so each token carries all of the client's scopes, where UAA checks the client's
        // authorized grant types and requested scopes.
        switch (String.valueOf(form.get("grant_type"))) {
            case "client_credentials":
                return issue(clientId, null, null, null);
            case "password":
                // The password grant takes a single-use code from /Users/{id}/otp as the password,
                // not a user's own password as in UAA; the code is removed on the first try even
                // if the username does not match.
                String username = passcodes.remove(String.valueOf(form.get("password")));
                if (username == null || !username.equals(form.get("username"))) {
                    throw new Refused(400, "invalid_grant");
                }
                String refreshToken = UUID.randomUUID().toString();
                refreshTokens.put(refreshToken, new String[] { username, clientId });
                return issue(clientId, username, null, refreshToken);
            case "refresh_token":
                // Refresh tokens never expire and stay valid after use, and the session form value
                // is copied into the new token as given.
                String[] owner = refreshTokens.get(String.valueOf(form.get("refresh_token")));
                if (owner == null || !owner[1].equals(clientId)) {
                    throw new Refused(400, "invalid_grant");
                }
                return issue(clientId, owner[0], form.get("session"), form.get("refresh_token"));
            default:
                throw new Refused(400, "unsupported_grant_type");
        }
    }

    private Map<String, Object> issue(String clientId, String username, String session, String refreshToken) throws IOException {
        int lifetime = lifetimeSeconds;
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("jti", UUID.randomUUID().toString());
        claims.put("client_id", clientId);
        claims.put("scope", scopes.get(clientId));
        // Tokens carry no iat, iss, aud or sub claims, which UAA tokens include.
        claims.put("exp", System.currentTimeMillis() / 1000 + lifetime);
        if (username != null) {
            claims.put("user_name", username);
            claims.put("user_id", userIds.get(username));
        }
        if (session != null) {
            claims.put("session", session);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", JwtHelper.encode(json.writeValueAsString(claims), signer).getEncoded());
        answer.put("token_type", "bearer");
        answer.put("expires_in", lifetime);
        answer.put("scope", String.join(" ", scopes.get(clientId)));
        if (refreshToken != null) {
            answer.put("refresh_token", refreshToken);
        }
        return answer;
    }

    /** The claims of a token signed here and not expired, else null. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> claims(String token) {
        try {
            Map<String, Object> claims = json.readValue(JwtHelper.decodeAndVerify(token, verifier).getClaims(), Map.class);
            return ((Number) claims.get("exp")).longValue() * 1000 > System.currentTimeMillis() ? claims : null;
        } catch (RuntimeException | IOException e) {
            return null;
        }
    }

    private String passcode(String userId) throws Refused {
        String username = userIds.entrySet().stream().filter(e -> e.getValue().equals(userId))
                .map(Map.Entry::getKey).findFirst().orElseThrow(() -> new Refused(404, "user_not_found"));
        String code = UUID.randomUUID().toString();
        passcodes.put(code, username);
        return code;
    }

    private String client(HttpExchange exchange) throws Refused {
        String header = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (header.startsWith("Basic ")) {
            String[] idSecret = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            if (idSecret.length == 2 && idSecret[1].equals(secrets.get(idSecret[0]))) {
                return idSecret[0];
            }
        }
        throw new Refused(401, "unauthorized");
    }

    private void bearer(HttpExchange exchange) throws Refused {
        String header = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!header.startsWith("Bearer ") || claims(header.substring(7)) == null) {
            throw new Refused(401, "unauthorized");
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static class Refused extends Exception {
        private final int status;

        Refused(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    public static void main(String[] args) throws Exception {
        LogonServer server = new LogonServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        for (String arg : Arrays.asList(args).subList(2, args.length)) {
            String[] client = arg.split(":");
            if (client.length == 3) {
                server.client(client[0], client[1], client[2].split(","));
            } else {
                server.user(arg);
            }
        }
        server.start();
        System.out.println("Logon server stand-in listening on localhost:" + server.getPort());
    }
}
