package standin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.SSLSocket;

/**
 * One control connection of the stand-in file server (see StandInServer): plain FTP, explicit TLS,
 * the server's extra commands, and the data connections with their fixed header and signed lines.
 */
final class FtpConnection implements Runnable {

    private static final Set<String> BEFORE_LOGIN = Set.of("USER", "PASS", "MKY1", "SHAK", "SYST", "AUTH",
            "PBSZ", "PROT", "QUIT", "NOOP");

    private final StandInServer server;
    private Socket socket;
    private BufferedReader in;
    private Writer out;
    private String cwd = "/";
    private String login = "";
    private boolean loggedIn;
    private String random;
    private String unique;
    private String sessionKey = "";
    private boolean enhanced;
    private boolean fixMode;
    private boolean respMode;
    private boolean protect;
    private int connections;
    private String header = "";
    private String headerHex = "";
    private ServerSocket passive;
    private String clientKey = "";
    private String serverKey = "";

    FtpConnection(StandInServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            streams();
            reply("220 Stand-in file server ready");
            String line;
            while ((line = in.readLine()) != null) {
                int space = line.indexOf(' ');
                String command = (space < 0 ? line : line.substring(0, space)).toUpperCase(Locale.US);
                if (!command(command, space < 0 ? "" : line.substring(space + 1))) {
                    break;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            closePassive();
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void streams() throws IOException {
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    private void reply(String text) throws IOException {
        out.write(text + "\r\n");
        out.flush();
    }

    private boolean command(String command, String arg) throws IOException {
        if (!loggedIn && !BEFORE_LOGIN.contains(command)) {
            reply("530 Not logged in");
            return true;
        }
        File file = arg.isEmpty() ? null : file(path(arg));
        switch (command) {
            case "AUTH":
                reply("234 Start TLS");
                SSLSocket tls = (SSLSocket) server.tls.getSocketFactory().createSocket(socket,
                        socket.getInetAddress().getHostAddress(), socket.getPort(), true);
                tls.setUseClientMode(false);
                tls.startHandshake();
                socket = tls;
                streams();
                break;
            case "PBSZ":
                reply("200 PBSZ=0");
                break;
            case "PROT":
                protect = "P".equalsIgnoreCase(arg.trim());
                reply("200 PROT " + (protect ? "P" : "C"));
                break;
            case "USER":
                login = arg.endsWith(".back") ? arg.substring(0, arg.length() - 5) : arg;
                loggedIn = false;
                reply("331 Password required");
                break;
            case "PASS":
                String password = password();
                loggedIn = password != null && arg.equals(random == null ? password
                        : StandInServer.loginPassword(server.legacy ? StandInServer.hashWithDomain(password) : password,
                                random, unique));
                reply(loggedIn ? "230 Logged in" : "530 Login incorrect");
                break;
            case "MKY1":
                random = StandInServer.hex(8);
                unique = StandInServer.hex(6);
                reply("200 " + random + " 0 0 " + (server.legacy ? 1 : 0) + " " + unique + " "
                        + Long.toHexString(server.shakeCode) + " 0|" + StandInServer.VERSION);
                break;
            case "SHAK":
                reply("200 " + server.shakeCode);
                break;
            case "RSPC":
                reply(server.reverseKey.isEmpty() || unique == null ? "550 No reverse-verify key"
                        : "200 " + StandInServer.reverseToken(server.reverseKey, unique, arg.trim()));
                break;
            case "ROOT":
                reply("201 " + StandInServer.VERSION);
                break;
            case "SYST":
                reply("215 UNIX Type: L8");
                break;
            case "TYPE":
                reply("200 Type set to " + arg);
                break;
            case "NOOP":
                reply("200 OK");
                break;
            case "QUIT":
                reply("221 Goodbye");
                return false;
            case "PWD":
                reply("257 \"" + cwd + "\" is the current folder");
                break;
            case "CWD":
                if (file != null && file.isDirectory()) {
                    cwd = path(arg);
                    reply("250 Folder changed to " + cwd);
                } else {
                    reply("550 No such folder");
                }
                break;
            case "MKD":
                reply(file != null && file.mkdir() ? "257 \"" + path(arg) + "\" created" : "550 Can't create the folder");
                break;
            case "PASV":
            case "EPSV":
                passive();
                byte[] address = socket.getLocalAddress().getAddress();
                int port = passive.getLocalPort();
                reply(command.equals("EPSV") ? "229 Entering Extended Passive Mode (|||" + port + "|)"
                        : address.length != 4 ? "522 Use EPSV"
                        : "227 Entering Passive Mode (" + (address[0] & 0xFF) + "," + (address[1] & 0xFF) + ","
                        + (address[2] & 0xFF) + "," + (address[3] & 0xFF) + "," + (port >> 8) + "," + (port & 0xFF) + ")");
                break;
            case "LIST":
                list(arg.startsWith("-") || arg.isEmpty() ? file(cwd) : file);
                break;
            case "RETR":
                retrieve(file);
                break;
            case "STOR":
                store(arg.trim(), file);
                break;
            case "SIZE":
                reply(file != null && file.isFile() ? "213 " + file.length() : "550 No such file");
                break;
            case "SIZT":
                reply(file != null && file.isFile() ? "200 " + file.length() + " 0 " + file.lastModified() / 1000
                        : "550 No such file");
                break;
            case "HTTP":
                enhanced = "1".equals(arg.trim()) && random != null;
                if (enhanced) {
                    sessionKey = StandInServer.sha256Hex(unique + "_W_" + StandInServer.hashWithDomain(password())
                            + "_" + random).substring(0, 36);
                }
                reply("200 " + server.httpPort() + " 0 0 " + (server.fixed ? 1 : 0) + " 0 0");
                break;
            case "MODC":
                fixMode = "1".equals(arg.trim());
                reply("200 Fixed data connections " + (fixMode ? "on" : "off"));
                break;
            case "RESP":
                respMode = "1".equals(arg.trim());
                reply("200 Data connection answers " + (respMode ? "on" : "off"));
                break;
            case "SALT":
                reply("200 " + StandInServer.hex(6));
                break;
            case "CONN":
            case "CONS":
                String prefix = StandInServer.hex(3);
                String nonce = StandInServer.hex(6);
                headerHex = arg.trim();
                header = "00" + prefix + " " + StandInServer.md5Hex(headerHex + nonce) + "\r\n";
                reply("200 " + Integer.toHexString(++connections) + " " + prefix + " " + nonce);
                break;
            case "MAPF":
            case "MAPS":
                map(command.equals("MAPS") ? arg.split("\\|", 2) : new String[] {arg});
                break;
            case "RMAP":
                reply(server.release(arg.trim()) ? "200 Released" : "550 No such mapping");
                break;
            case "SNMF":
                reply("200 " + server.mapDir);
                break;
            case "LMPF":
                reply(file != null && file.isDirectory() ? "200 " + login + "@" + path(arg) : "550 No such folder");
                break;
            case "GLMP":
                StandInServer.Mapping mapping = server.mappingFrom(Integer.parseInt(arg.trim()));
                reply(mapping == null ? "550 No more mappings" : "200 " + mapping.id + "*/"
                        + server.root.toPath().relativize(mapping.file.toPath()) + "|" + mapping.path);
                break;
            case "JKEY":
                clientKey = arg.trim();
                serverKey = StandInServer.hex(8);
                reply("200 " + serverKey);
                break;
            case "NEWU":
                newUser(arg.trim());
                break;
            case "SKEY":
                synchronized (server.sessionKeys) {
                    server.sessionKeys.put(login, arg.trim());
                }
                reply("200 Key kept");
                break;
            default:
                reply("502 Command not implemented");
        }
        return true;
    }

    private String password() {
        synchronized (server.users) {
            return server.users.get(login);
        }
    }

    /** An absolute path inside the served folder: ".." stops at its top. */
    private String path(String arg) {
        return Paths.get(arg.startsWith("/") ? arg : cwd + "/" + arg).normalize().toString();
    }

    private File file(String path) {
        return new File(server.root, path.substring(1));
    }

    private void newUser(String kind) throws IOException {
        synchronized (server.users) {
            if (kind.equals("1")) {
                String name = server.user + "-" + server.users.size();
                String password = StandInServer.hex(4);
                server.users.put(name, password);
                reply("200 " + name + " " + password);
            } else if (kind.equals("0")) {
                reply("200 " + (server.users.size() - 1));
            } else if (server.users.size() > 1) {
                Iterator<String> names = server.users.keySet().iterator();
                String name = names.next();
                while (names.hasNext()) {
                    name = names.next();
                }
                server.users.remove(name);
                reply("200 " + name);
            } else {
                reply("550 No user to remove");
            }
        }
    }

    private void map(String[] names) throws IOException {
        StringBuilder answer = new StringBuilder();
        for (String name : names) {
            File file = file(path(name.trim()));
            if (!file.isFile()) {
                break;
            }
            answer.append(answer.length() > 0 ? "|" : "").append(server.map(file, enhanced, sessionKey).path);
        }
        reply(answer.length() > 0 ? "200 " + answer : "550 No such file");
    }

    private void passive() throws IOException {
        closePassive();
        passive = new ServerSocket(0, 1, socket.getLocalAddress());
        passive.setSoTimeout(20000);
    }

    private void closePassive() {
        try {
            if (passive != null) {
                passive.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        passive = null;
    }

    /**
     * Accepts the data connection; with fixed connections on, it must start with the header that the
     * last CONN/CONS announced, and with RESP on the server answers it first.
     */
    private Socket openData() throws IOException {
        if (passive == null) {
            reply("425 Use PASV or EPSV first");
            return null;
        }
        reply("150 Opening data connection");
        Socket data;
        try {
            data = passive.accept();
        } finally {
            closePassive();
        }
        if (protect) {
            SSLSocket tls = (SSLSocket) server.tls.getSocketFactory().createSocket(data,
                    data.getInetAddress().getHostAddress(), data.getPort(), true);
            tls.setUseClientMode(false);
            tls.startHandshake();
            data = tls;
        }
        if (fixMode) {
            String expected = header;
            header = "";
            byte[] got = readFully(data.getInputStream(), 43);
            if (expected.isEmpty() || got == null || !expected.equals(new String(got, StandardCharsets.ISO_8859_1))) {
                data.close();
                reply("425 Bad data connection header");
                return null;
            }
            if (respMode) {
                data.getOutputStream().write(("200 " + headerHex.substring(headerHex.length() - 4) + "\r\n").getBytes());
                data.getOutputStream().flush();
            }
        }
        return data;
    }

    static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] value = in.readNBytes(length);
        return value.length == length ? value : null;
    }

    private void list(File dir) throws IOException {
        if (dir == null || !dir.isDirectory()) {
            reply("550 No such folder");
            return;
        }
        StringBuilder text = new StringBuilder();
        if (!dir.equals(server.root)) {
            text.append(entry("..", dir.getParentFile()));
        }
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            text.append(entry(file.getName(), file));
        }
        Socket data = openData();
        if (data != null) {
            try (Socket d = data) {
                d.getOutputStream().write(text.toString().getBytes(StandardCharsets.UTF_8));
            }
            reply("226 Transfer complete");
        }
    }

    private static String entry(String name, File file) {
        return (file.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--") + " 1 ftp ftp " + (file.isDirectory() ? 0 : file.length())
                + " " + new SimpleDateFormat("MMM dd  yyyy", Locale.US).format(new Date(file.lastModified())) + " "
                + name + "\r\n";
    }

    private void retrieve(File file) throws IOException {
        if (file == null || !file.isFile()) {
            reply("550 No such file");
            return;
        }
        Socket data = openData();
        if (data != null) {
            try (Socket d = data) {
                Files.copy(file.toPath(), d.getOutputStream());
            }
            reply("226 Transfer complete");
        }
    }

    private void store(String name, File file) throws IOException {
        boolean signed = name.equals("*");
        if (signed ? clientKey.isEmpty() : file == null) {
            reply("550 Can't store " + name);
            return;
        }
        Socket data = openData();
        if (data != null) {
            boolean done;
            try (Socket d = data) {
                if (signed) {
                    done = signedUpload(new BufferedInputStream(d.getInputStream()), d.getOutputStream(), file(cwd));
                } else {
                    Files.copy(d.getInputStream(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    done = true;
                }
            }
            reply(done ? "226 Transfer complete" : "426 Transfer aborted");
        }
    }

    /**
     * The signed bulk upload: FILE asks for a file's state, OPEN starts it (550 when it can't be
     * written), DATA blocks follow their header line, DEOF ends it with its time, EXIT ends the
     * session. Every line is checked against the keys JKEY agreed; a bad line aborts.
     */
    private boolean signedUpload(InputStream in, OutputStream out, File dir) throws IOException {
        OutputStream target = null;
        File file = null;
        try {
            while (true) {
                String line = readLine(in);
                String[] parts = line == null ? new String[0] : line.trim().split("\\|");
                if (parts.length != 2 || !parts[1].equals(StandInServer.sign(clientKey, parts[0], serverKey))) {
                    return false;
                }
                String text = parts[0];
                String[] fields = text.split(" ");
                String name = new File(text.substring(text.indexOf('*') + 1)).getName();
                switch (fields[0]) {
                    case "FILE":
                        File old = new File(dir, name);
                        signed(out, "200 " + fields[1] + " " + fields[2] + " " + (old.isFile() ? 1 : 0) + " "
                                + old.length() + " " + old.lastModified() / 1000);
                        break;
                    case "OPEN":
                        file = new File(dir, name);
                        try {
                            target = new FileOutputStream(file);
                        } catch (FileNotFoundException e) {
                            signed(out, "550 " + fields[1] + " " + fields[2] + " 0");
                            break;
                        }
                        signed(out, "200 " + fields[1] + " " + fields[2] + " 0");
                        break;
                    case "DATA":
                        byte[] block = readFully(in, Integer.parseInt(fields[3]));
                        if (block == null || target == null) {
                            return false;
                        }
                        target.write(block);
                        break;
                    case "DEOF":
                        if (target == null) {
                            return false;
                        }
                        target.close();
                        target = null;
                        file.setLastModified(Long.parseLong(fields[3], 16) * 1000);
                        break;
                    case "EXIT":
                        signed(out, "200 " + fields[1] + " " + fields[2] + " 0");
                        return true;
                    default:
                        return false;
                }
            }
        } finally {
            if (target != null) {
                target.close();
            }
        }
    }

    private void signed(OutputStream out, String text) throws IOException {
        out.write((text + "|" + StandInServer.sign(clientKey, text, serverKey) + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        byte[] bytes = new byte[2000];
        int length = 0;
        int b;
        while (length < bytes.length && (b = in.read()) >= 0) {
            bytes[length++] = (byte) b;
            if (b == '\n') {
                return new String(bytes, 0, length, StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
