// Stand-in for the drive-detection SDK's servers (they can't be had here); see the class comment.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the drive-detection SDK's servers (they can't be had here), on this machine over
 * HTTPS (the SDK's GETs require it), answering from the state it keeps:
 * <ul>
 *   <li>GET /v6/authenticate_sdk: the SDK key (Authorization: SDKKEY ...) and user are checked
 *   against the accounts it was given; 200 carries the SDK config in the Thrift form of the SDK's
 *   own config structs (SdkConfigs); an unknown key gets 401, a revoked one 403, a deprovisioned
 *   user or an account whose region isn't served a 400 with the error codes the SDK maps. With
 *   ?token= it is the auth proxy: the token is the RSA-encrypted password (key from
 *   /v6/key_management/public_key) and the config comes back encrypted with JNCryptor under it.</li>
 *   <li>POST /v1/debug_data (json and gzjson; the SDK's log files come as items of type SdkLog), file
 *   uploads (any application/octet-stream POST): stored.</li>
 *   <li>POST /v2/posted_speed_limit, /v1/stop_signs, /v4/transit_detection: answered from the road
 *   data it holds (speed zones, stop signs, railway nodes); POST /sdk/v1/dvp_classify: classified
 *   from the trip's features.</li>
 *   <li>AWS SQS (query API, SendMessage) at /queue/&lt;application id&gt;, the queue URL its config
 *   names: messages stored per queue.</li>
 * </ul>
 * Start it with `mvn -q test-compile exec:exec@sdk-server` (port 8443 unless -Dsdkserver.port;
 * the accounts' keys as -Dsdkserver.keys=key1,key2; road data as -Dsdkserver.roads=file.json with
 * "speed_zones", "stop_signs" and "railway_nodes"), or in-process with start(port), which also
 * points this JVM's SDK at it (the com.gallevo.sdk.baseUrl setting) and makes it trust the
 * server's certificate.
 */
public final class SdkServer {

  /** An SDK key the server knows, with the AWS credentials and queue its config hands out. */
  public static final class Account {
    public final String sdkKey;
    public final String applicationId;
    public final String awsAccessKey = "AKSTUB" + Long.toHexString(new SecureRandom().nextLong()).toUpperCase(Locale.US);
    public final String awsSecretKey = UUID.randomUUID().toString();
    public volatile boolean revoked;
    public volatile boolean regionServed = true;
    public final Set<String> deprovisionedUsers = Collections.synchronizedSet(new HashSet<>());
    /** user id → installation ids that authenticated. */
    public final Map<String, Set<String>> users = Collections.synchronizedMap(new LinkedHashMap<>());

    Account(String sdkKey, String applicationId) {
      this.sdkKey = sdkKey;
      this.applicationId = applicationId;
    }
  }

  /** One stored upload: the path it was posted to, the SDK key it carried and its body. */
  public static final class Upload {
    public final String path;
    public final String sdkKey;
    public final byte[] body;

    Upload(String path, String sdkKey, byte[] body) {
      this.path = path;
      this.sdkKey = sdkKey;
      this.body = body;
    }
  }

  private static final String PASSWORD = "sdkserver";
  private static File jvmKeyStore;
  private static final double MPH_PER_MPS = 2.2369362920544;

  private final HttpsServer server;
  private final SSLContext sslContext;
  private final KeyPair proxyKeys;
  private final Map<String, Account> accounts = Collections.synchronizedMap(new LinkedHashMap<>());
  /** Debug data items (JSON objects) as uploaded, json and gzjson alike. */
  public final List<JSONObject> debugData = Collections.synchronizedList(new ArrayList<>());
  public final List<Upload> files = Collections.synchronizedList(new ArrayList<>());
  /** queue (application id) → message bodies received. */
  public final Map<String, List<String>> queues = Collections.synchronizedMap(new HashMap<>());
  /** DVP classifications answered: the request with its answer. */
  public final List<JSONObject> dvpPredictions = Collections.synchronizedList(new ArrayList<>());
  /** Each zone: latitude, longitude, radius (m), limit (mph). */
  private final List<double[]> speedZones = Collections.synchronizedList(new ArrayList<>());
  private final List<double[]> stopSigns = Collections.synchronizedList(new ArrayList<>());
  private final List<double[]> railwayNodes = Collections.synchronizedList(new ArrayList<>());

  private SdkServer(int port, File keyStoreFile) throws Exception {
    KeyStore keyStore = loadOrCreateKeyStore(keyStoreFile);
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, PASSWORD.toCharArray());
    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagers.init(keyStore);
    sslContext = SSLContext.getInstance("TLS");
    sslContext.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    proxyKeys = generator.generateKeyPair();
    server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
    server.setExecutor(Executors.newFixedThreadPool(4));
    server.createContext("/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws Exception {
    SdkServer server = new SdkServer(Integer.getInteger("sdkserver.port", 8443),
        new File(System.getProperty("sdkserver.keystore", "target/sdkserver/keystore.p12")));
    for (String key : System.getProperty("sdkserver.keys", "").split(",")) {
      if (!key.trim().isEmpty()) {
        server.addAccount(key.trim());
      }
    }
    String roads = System.getProperty("sdkserver.roads", "");
    if (!roads.isEmpty()) {
      server.loadRoads(new JSONObject(new String(Files.readAllBytes(new File(roads).toPath()), StandardCharsets.UTF_8)));
    }
    System.out.println("SDK server stand-in at " + server.baseUrl() + " for keys " + server.accounts.keySet());
    Thread.currentThread().join();
  }

  /**
   * Starts the server on the port (0: any free one) and points this JVM at it: the SDK's base URL
   * setting and the trust of its certificate (HTTPS connections and OkHttp's platform trust).
   */
  public static synchronized SdkServer start(int port) throws Exception {
    // One certificate for every server this JVM starts: clients built once (OkHttp's) keep trusting it.
    if (jvmKeyStore == null) {
      jvmKeyStore = new File(Files.createTempDirectory("sdkserver").toFile(), "keystore.p12");
      jvmKeyStore.getParentFile().deleteOnExit();
      jvmKeyStore.deleteOnExit();
    }
    File keyStoreFile = jvmKeyStore;
    SdkServer server = new SdkServer(port, keyStoreFile);
    System.setProperty("javax.net.ssl.trustStore", keyStoreFile.getAbsolutePath());
    System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext.getSocketFactory());
    System.setProperty("com.gallevo.sdk.baseUrl", server.baseUrl());
    return server;
  }

  public void stop() {
    server.stop(0);
  }

  public String baseUrl() {
    return "https://localhost:" + server.getAddress().getPort();
  }

  public Account addAccount(String sdkKey) {
    Account account = new Account(sdkKey, "app-" + Integer.toHexString(sdkKey.hashCode()));
    accounts.put(sdkKey, account);
    return account;
  }

  public Account account(String sdkKey) {
    return accounts.get(sdkKey);
  }

  public List<String> queue(Account account) {
    return queues.computeIfAbsent(account.applicationId, q -> Collections.synchronizedList(new ArrayList<>()));
  }

  public void addSpeedZone(double latitude, double longitude, double radiusMeters, double limitMph) {
    speedZones.add(new double[] {latitude, longitude, radiusMeters, limitMph});
  }

  public void addStopSign(double latitude, double longitude) {
    stopSigns.add(new double[] {latitude, longitude});
  }

  public void addRailwayNode(double latitude, double longitude) {
    railwayNodes.add(new double[] {latitude, longitude});
  }

  private void loadRoads(JSONObject roads) throws JSONException {
    JSONArray zones = roads.optJSONArray("speed_zones");
    for (int i = 0; zones != null && i < zones.length(); i++) {
      JSONObject zone = zones.getJSONObject(i);
      addSpeedZone(zone.getDouble("latitude"), zone.getDouble("longitude"),
          zone.getDouble("radius_m"), zone.getDouble("speed_limit_mph"));
    }
    JSONArray signs = roads.optJSONArray("stop_signs");
    for (int i = 0; signs != null && i < signs.length(); i++) {
      addStopSign(signs.getJSONObject(i).getDouble("latitude"), signs.getJSONObject(i).getDouble("longitude"));
    }
    JSONArray nodes = roads.optJSONArray("railway_nodes");
    for (int i = 0; nodes != null && i < nodes.length(); i++) {
      addRailwayNode(nodes.getJSONObject(i).getDouble("latitude"), nodes.getJSONObject(i).getDouble("longitude"));
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
      byte[] body = readAll(exchange.getRequestBody());
      if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
        body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
      }
      if (path.startsWith("/queue/")) {
        handleSqs(exchange, path.substring("/queue/".length()), body);
        return;
      }
      // The auth proxy answers under the path the app's manifest gives it (prefixed to these).
      if (path.endsWith("/v6/authenticate_sdk")) {
        path = "/v6/authenticate_sdk";
      }
      if (path.endsWith("/v6/key_management/public_key")) {
        respond(exchange, 200, new JSONObject().put("public_key",
            Base64.getEncoder().encodeToString(proxyKeys.getPublic().getEncoded())));
        return;
      }
      Account account = accounts.get(sdkKeyOf(exchange));
      if (account == null) {
        respond(exchange, 401, new JSONObject().put("message", "Unknown SDK key"));
        return;
      }
      if (account.revoked) {
        respond(exchange, 403, new JSONObject().put("message", "SDK key revoked"));
        return;
      }
      String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
      switch (path) {
        case "/v6/authenticate_sdk":
          authenticate(exchange, account, query);
          break;
        case "/v1/debug_data": {
          JSONArray items = new JSONArray(new String(body, StandardCharsets.UTF_8).trim().startsWith("[")
              ? new String(body, StandardCharsets.UTF_8) : "[" + new String(body, StandardCharsets.UTF_8) + "]");
          for (int i = 0; i < items.length(); i++) {
            debugData.add(items.getJSONObject(i));
          }
          respond(exchange, 200, new JSONObject().put("received", items.length()));
          break;
        }
        case "/v2/posted_speed_limit":
          speedLimits(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
          break;
        case "/sdk/v1/dvp_classify":
          classify(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
          break;
        case "/v1/stop_signs":
          stopSigns(exchange, query, body);
          break;
        case "/v4/transit_detection":
          transit(exchange, query);
          break;
        default:
          if (contentType.startsWith("application/octet-stream") && "POST".equals(exchange.getRequestMethod())) {
            files.add(new Upload(path, account.sdkKey, body));
            respond(exchange, 200, new JSONObject().put("stored", body.length));
          } else {
            respond(exchange, 404, new JSONObject().put("message", "No such resource: " + path));
          }
      }
    } catch (Exception e) {
      // a request it can't read: a resolvable error, as the SDK reads a 400's body
      respond(exchange, 400, ("{\"error\":{\"type\":1,\"code\":0,\"message\":"
          + JSONObject.quote(String.valueOf(e.getMessage())) + "}}").getBytes(StandardCharsets.UTF_8));
    } finally {
      exchange.close();
    }
  }

  private void authenticate(HttpExchange exchange, Account account, Map<String, String> query)
      throws Exception {
    String password = null;
    if (query.containsKey("token")) {
      try {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, proxyKeys.getPrivate());
        password = new String(cipher.doFinal(Base64.getUrlDecoder().decode(query.get("token"))), StandardCharsets.UTF_8);
      } catch (Exception e) {
        respond(exchange, 401, new JSONObject().put("message", "Token not made with this proxy's key"));
        return;
      }
    }
    String userId = query.containsKey("user_id") ? query.get("user_id") : exchange.getRequestHeaders().getFirst("X-User-Id");
    if (userId == null || userId.isEmpty()) {
      respond(exchange, 400, error(1, 0, "A user id is required"));
      return;
    }
    if (account.deprovisionedUsers.contains(userId)) {
      respond(exchange, 400, error(0, 100, "User " + userId + " is deprovisioned"));
      return;
    }
    if (!account.regionServed) {
      respond(exchange, 400, error(0, 101, "Region not supported for this account"));
      return;
    }
    account.users.computeIfAbsent(userId, u -> Collections.synchronizedSet(new HashSet<>()))
        .add(String.valueOf(query.get("installation_id")));
    byte[] config = SdkConfigs.build(account, userId, baseUrl());
    if (password != null) {
      config = new AES256JNCryptor(1000).encryptData(config, password.toCharArray());
    }
    respond(exchange, 200, config);
  }

  private static JSONObject error(int type, int code, String message) throws JSONException {
    return new JSONObject().put("error", new JSONObject().put("type", type).put("code", code).put("message", message));
  }

  /**
   * Each query point gets the limit of the zone it lies in, or 0 (no posted limit from there on)
   * outside every zone; 204 when none lies in any zone.
   */
  private void speedLimits(HttpExchange exchange, JSONObject request) throws Exception {
    JSONArray points = request.getJSONArray("speed_limit_query_points");
    JSONArray limits = new JSONArray();
    boolean inZone = false;
    for (int i = 0; i < points.length(); i++) {
      JSONObject point = points.optJSONObject(i);
      if (point == null) {
        continue;
      }
      double limit = 0;
      synchronized (speedZones) {
        for (double[] zone : speedZones) {
          if (distance(zone[0], zone[1], point.getDouble("latitude"), point.getDouble("longitude")) <= zone[2]) {
            limit = zone[3];
          }
        }
      }
      inZone |= limit > 0;
      limits.put(new JSONObject().put("speed_limit_begin_timestamp", point.getLong("speed_limit_begin_timestamp"))
          .put("speed_limit_mph", limit));
    }
    if (!inZone) {
      respond(exchange, 204, (byte[]) null);
    } else {
      respond(exchange, 200, limits.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Driver when the phone lay mostly mounted (mount_fraction 0.5 or more); a drive, whose seat
   * the features can't tell, otherwise.
   */
  private void classify(HttpExchange exchange, JSONObject request) throws Exception {
    Object features = request.opt("dvp_features");
    JSONObject json = features instanceof JSONObject ? (JSONObject) features
        : features instanceof String ? new JSONObject((String) features) : new JSONObject();
    int classification = json.optDouble("mount_fraction", 0) >= 0.5 ? 1 : 0;
    JSONObject answer = new JSONObject().put("dvp_classification", classification)
        .put("model_id", "sdkserver-mount-fraction-1");
    dvpPredictions.add(new JSONObject().put("request", request).put("answer", answer));
    respond(exchange, 200, answer);
  }

  /**
   * The stop signs of the 1 by 1 degree cell of pt, encrypted for the driver: the request token is
   * the driver id, and the request body must decrypt with it.
   */
  private void stopSigns(HttpExchange exchange, Map<String, String> query, byte[] body)
      throws Exception {
    String driverId = exchange.getRequestHeaders().getFirst("X-Request-Token");
    if (driverId == null) {
      respond(exchange, 401, new JSONObject().put("message", "X-Request-Token missing"));
      return;
    }
    if (body.length > 0) {
      new AES256JNCryptor(1000).decryptData(Base64.getMimeDecoder().decode(
          new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("data")), driverId.toCharArray());
    }
    String[] pt = query.get("pt").split(",");
    long lonCell = (long) Math.floor(Double.parseDouble(pt[0]));
    long latCell = (long) Math.floor(Double.parseDouble(pt[1]));
    JSONArray signs = new JSONArray();
    synchronized (stopSigns) {
      for (double[] sign : stopSigns) {
        if ((long) Math.floor(sign[0]) == latCell && (long) Math.floor(sign[1]) == lonCell) {
          signs.put(new JSONObject().put("latitude", sign[0]).put("longitude", sign[1]));
        }
      }
    }
    byte[] encrypted = new AES256JNCryptor(1000).encryptData(
        signs.toString().getBytes(StandardCharsets.UTF_8), driverId.toCharArray());
    respond(exchange, 200, new JSONObject().put("data", Base64.getEncoder().encodeToString(encrypted)));
  }

  /** Railway nodes in bbox (lon0,lat0,lon1,lat1) as [longitude, latitude] pairs. */
  private void transit(HttpExchange exchange, Map<String, String> query) throws Exception {
    String[] bbox = query.get("bbox").split(",");
    double lon0 = Double.parseDouble(bbox[0]);
    double lat0 = Double.parseDouble(bbox[1]);
    double lon1 = Double.parseDouble(bbox[2]);
    double lat1 = Double.parseDouble(bbox[3]);
    JSONArray nodes = new JSONArray();
    synchronized (railwayNodes) {
      for (double[] node : railwayNodes) {
        if (node[0] >= lat0 && node[0] < lat1 && node[1] >= lon0 && node[1] < lon1) {
          nodes.put(new JSONArray().put(node[1]).put(node[0]));
        }
      }
    }
    respond(exchange, 200, new JSONObject().put("node_type", query.get("node_type")).put("nodes", nodes));
  }

  /** SQS's query API: SendMessage from the AWS client, checked against the account's access key. */
  private void handleSqs(HttpExchange exchange, String queueName, byte[] body) throws IOException {
    Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
    String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    Account account = null;
    synchronized (accounts) {
      for (Account candidate : accounts.values()) {
        if (candidate.applicationId.equals(queueName)
            && authorization.contains("Credential=" + candidate.awsAccessKey + "/")) {
          account = candidate;
        }
      }
    }
    if (account == null) {
      respondXml(exchange, 403, "<ErrorResponse><Error><Type>Sender</Type><Code>InvalidClientTokenId</Code>"
          + "<Message>The security token included in the request is invalid.</Message></Error>"
          + "<RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
      return;
    }
    if (!"SendMessage".equals(form.get("Action")) || form.get("MessageBody") == null) {
      respondXml(exchange, 400, "<ErrorResponse><Error><Type>Sender</Type><Code>InvalidAction</Code>"
          + "<Message>Only SendMessage with a MessageBody is served.</Message></Error>"
          + "<RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
      return;
    }
    String message = form.get("MessageBody");
    queue(account).add(message);
    String md5;
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(message.getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02x", b));
      }
      md5 = hex.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    respondXml(exchange, 200, "<SendMessageResponse><SendMessageResult><MD5OfMessageBody>" + md5
        + "</MD5OfMessageBody><MessageId>" + UUID.randomUUID() + "</MessageId></SendMessageResult>"
        + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></SendMessageResponse>");
  }

  private static String sdkKeyOf(HttpExchange exchange) {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    return authorization != null && authorization.startsWith("SDKKEY ") ? authorization.substring(7) : null;
  }

  private static Map<String, String> parseForm(String raw) {
    Map<String, String> values = new HashMap<>();
    if (raw == null || raw.isEmpty()) {
      return values;
    }
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      String key = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return values;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  private static void respond(HttpExchange exchange, int status, JSONObject json) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    respond(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void respondXml(HttpExchange exchange, int status, String xml) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "text/xml");
    respond(exchange, status, xml.getBytes(StandardCharsets.UTF_8));
  }

  private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
    if (body == null) {
      exchange.sendResponseHeaders(status, -1);
      return;
    }
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  static double distance(double lat1, double lon1, double lat2, double lon2) {
    double dLat = Math.toRadians(lat2 - lat1);
    double dLon = Math.toRadians(lon2 - lon1);
    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
        * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
  }

  /** A PKCS12 key store with a certificate for localhost, made with the JDK's keytool once. */
  private static KeyStore loadOrCreateKeyStore(File file) throws Exception {
    if (!file.exists()) {
      file.getAbsoluteFile().getParentFile().mkdirs();
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
          "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
          "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
          "-keystore", file.getAbsolutePath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
          .redirectErrorStream(true).start();
      String output = new String(readAll(keytool.getInputStream()), StandardCharsets.UTF_8);
      if (keytool.waitFor() != 0) {
        throw new IOException("keytool failed: " + output);
      }
    }
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(file)) {
      keyStore.load(in, PASSWORD.toCharArray());
    }
    return keyStore;
  }
}
