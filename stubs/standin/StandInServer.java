package standin;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A stand-in for the file server this app is written for (not that server, which can't be had
 * here): FTP with its extra commands, explicit FTPS, fixed data connections, the signed bulk upload
 * and HTTP links to mapped files, on 127.0.0.1 and ::1, over a folder of real files. It is written
 * from what the client sends and checks, and computes every answer from its own state.
 */
public class StandInServer {

    public static final int VERSION = 281;
    /** The IPv6 loopback address written in full, as the server mails it. */
    public static final String MAILED_ADDRESS = "0:0:0:0:0:0:0:1";
    static final String DOMAIN = "www.ftpvendor.example";
    static final SecureRandom RANDOM = new SecureRandom();

    final File root;
    final String user;
    /** Log-in names and passwords: the server's user, then those that NEWU makes. */
    final Map<String, String> users = new LinkedHashMap<>();
    /** The keys that SKEY hands in, by user. */
    public final Map<String, String> sessionKeys = new HashMap<>();
    final Map<Integer, Mapping> mappings = new TreeMap<>();
    final String mapDir = "m" + hex(4);
    int nextMapping = 1;

    public long shakeCode;
    public String reverseKey = "";
    public boolean legacy;
    /** Asks clients for fixed data connections (the HTTP reply's fourth field). */
    public boolean fixed = true;

    SSLContext tls;
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final List<HttpServer> httpServers = new ArrayList<>();

    static final class Mapping {
        int id;
        File file;
        String path;
        String served;
    }

    public StandInServer(File root, String user, String password) {
        this.root = root;
        this.user = user;
        users.put(user, password);
    }

    /** Listens on 127.0.0.1 and ::1; a port of 0 takes a free one. */
    public void start(int ftpPort, int httpPort) throws Exception {
        tls = selfSignedContext();
        for (String address : new String[] {"127.0.0.1", "::1"}) {
            ServerSocket listener = new ServerSocket();
            listener.bind(new InetSocketAddress(InetAddress.getByName(address), ftpPort));
            ftpPort = listener.getLocalPort();
            listeners.add(listener);
            daemon(() -> accept(listener));
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), httpPort), 0);
            http.createContext("/", this::serve);
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }));
            http.start();
            httpPort = http.getAddress().getPort();
            httpServers.add(http);
        }
    }

    public int ftpPort() {
        return listeners.get(0).getLocalPort();
    }

    public int httpPort() {
        return httpServers.get(0).getAddress().getPort();
    }

    public void stop() {
        for (ServerSocket listener : listeners) {
            try {
                listener.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        for (HttpServer http : httpServers) {
            http.stop(0);
        }
    }

    static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept(ServerSocket listener) {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                daemon(new FtpConnection(this, socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The certificate for FTPS, made at start with the JDK's keytool. */
    private static SSLContext selfSignedContext() throws Exception {
        File dir = Files.createTempDirectory("standin").toFile();
        File store = new File(dir, "server.p12");
        char[] secret = hex(8).toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(secret))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, secret);
        }
        store.delete();
        dir.delete();
        // The JDK's own TLS, also where a test sandbox (Robolectric) puts another provider first.
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        factory.init(keys, secret);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    synchronized Mapping map(File file, boolean enhanced, String sessionKey) {
        Mapping mapping = new Mapping();
        mapping.id = nextMapping++;
        mapping.file = file;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot > 0 && name.substring(dot + 1).matches("[A-Za-z0-9]{1,8}") ? name.substring(dot) : "";
        String a = Integer.toHexString(mapping.id);
        String b = hex(4);
        mapping.path = mapDir + "/f_" + a + "_" + b + ext;
        mapping.served = enhanced
                ? mapDir + "_" + sha256Hex(a + "_" + sessionKey + "_" + b).substring(0, 10) + "/f_" + a + "_" + b + ext
                : mapping.path;
        mappings.put(mapping.id, mapping);
        return mapping;
    }

    synchronized boolean release(String path) {
        return mappings.values().removeIf(m -> m.path.equals(path));
    }

    /** The first live mapping whose number is at least from, or null. */
    synchronized Mapping mappingFrom(int from) {
        for (Mapping mapping : mappings.values()) {
            if (mapping.id >= from) {
                return mapping;
            }
        }
        return null;
    }

    private synchronized Mapping served(String path) {
        for (Mapping mapping : mappings.values()) {
            if (mapping.served.equals(path)) {
                return mapping;
            }
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Mapping mapping = served(exchange.getRequestURI().getPath().substring(1));
        if (mapping == null || !mapping.file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, mapping.file.length());
        try (OutputStream body = exchange.getResponseBody()) {
            Files.copy(mapping.file.toPath(), body);
        }
    }

    static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return toHex(value);
    }

    static String toHex(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (byte b : value) {
            text.append(String.format("%02x", b & 0xFF));
        }
        return text.toString();
    }

    static String digest(String algorithm, String text) {
        try {
            return toHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha256Hex(String text) {
        return digest("SHA-256", text);
    }

    static String md5Hex(String text) {
        return digest("MD5", text);
    }

    static String hashWithDomain(String password) {
        return sha256Hex(password + DOMAIN);
    }

    /** The log-in password a client sends after MKY1 announced random and unique. */
    static String loginPassword(String key, String random, String unique) {
        String first = sha256Hex("$+K8" + random.toUpperCase() + key + unique.toLowerCase());
        return "=_" + sha256Hex(first + unique.toUpperCase() + "#" + random.toLowerCase()).substring(2);
    }

    /** The answer to RSPC: proves that this server holds the reverse-verify key. */
    static String reverseToken(String key, String unique, String request) {
        String first = "W-" + sha256Hex(key + "_M_x_" + unique.toLowerCase() + request).substring(2) + "_";
        return sha256Hex(first + unique).substring(0, 50);
    }

    /** The signature of a line of the signed transfer: 60 characters, the first one "2". */
    static String sign(String prefix, String text, String suffix) {
        return "2" + sha256Hex(prefix + text + suffix).substring(1, 60);
    }

    /**
     * Mails "address port" (this server's IPv6 loopback address and FTP port) with the subject
     * through SMTP; with a mail key the body is that line AES-encrypted with the SHA-256 of the key,
     * in Base64.
     */
    public void mailAddress(String smtpHost, int smtpPort, String to, String subject, String mailKey) throws Exception {
        String body = MAILED_ADDRESS + " " + ftpPort();
        if (!mailKey.isEmpty()) {
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                    .digest(mailKey.getBytes(StandardCharsets.UTF_8)), "AES"));
            body = Base64.getEncoder().encodeToString(aes.doFinal(body.getBytes(StandardCharsets.UTF_8)));
        }
        GreenMailUtil.sendTextEmail(to, "server@localhost", subject, body,
                new ServerSetup(smtpPort, smtpHost, ServerSetup.PROTOCOL_SMTP));
    }

    /**
     * Starts from the command line with key=value arguments: root (folder served, default .), user,
     * pass, shake, rspc, legacy (0|1), fixed (0|1), ftpport and httpport (0 = a free port).
     * greenmail=SMTP,POP3,POP3S also runs a GreenMail server on 127.0.0.1 with those ports and the
     * mailbox mailuser/mailpass; smtp=HOST:PORT (the GreenMail one by default) with mailto, subject
     * and mailkey mails the server's address at start.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            options.put(arg.substring(0, Math.max(eq, 0)), arg.substring(eq + 1));
        }
        StandInServer server = new StandInServer(new File(options.getOrDefault("root", ".")).getAbsoluteFile(),
                options.getOrDefault("user", "admin"), options.getOrDefault("pass", "88888888"));
        server.shakeCode = Long.parseLong(options.getOrDefault("shake", "0"));
        server.reverseKey = options.getOrDefault("rspc", "");
        server.legacy = "1".equals(options.get("legacy"));
        server.fixed = !"0".equals(options.get("fixed"));
        server.start(Integer.parseInt(options.getOrDefault("ftpport", "2121")),
                Integer.parseInt(options.getOrDefault("httpport", "0")));
        System.out.println("Stand-in file server for " + server.root + ": FTP port " + server.ftpPort()
                + ", HTTP port " + server.httpPort() + ", on 127.0.0.1 and ::1");
        if (options.containsKey("greenmail")) {
            String[] ports = options.get("greenmail").split(",");
            GreenMail mail = new GreenMail(new ServerSetup[] {
                new ServerSetup(Integer.parseInt(ports[0]), "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(Integer.parseInt(ports[1]), "127.0.0.1", ServerSetup.PROTOCOL_POP3),
                new ServerSetup(Integer.parseInt(ports[2]), "127.0.0.1", ServerSetup.PROTOCOL_POP3S)});
            String mailUser = options.getOrDefault("mailuser", "box");
            mail.setUser(mailUser + "@localhost", mailUser, options.getOrDefault("mailpass", "secret"));
            mail.start();
            options.putIfAbsent("smtp", "127.0.0.1:" + ports[0]);
            options.putIfAbsent("mailto", mailUser + "@localhost");
            System.out.println("GreenMail on 127.0.0.1: SMTP " + ports[0] + ", POP3 " + ports[1] + ", POP3S " + ports[2]
                    + ", mailbox " + mailUser);
        }
        if (options.containsKey("smtp")) {
            String[] smtp = options.get("smtp").split(":");
            server.mailAddress(smtp[0], Integer.parseInt(smtp[1]), options.get("mailto"),
                    options.getOrDefault("subject", "_XFile_dnsmail_"), options.getOrDefault("mailkey", ""));
            System.out.println("Mailed " + MAILED_ADDRESS + " " + server.ftpPort() + " to " + options.get("mailto"));
        }
        Thread.currentThread().join();
    }
}
