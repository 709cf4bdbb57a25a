/*
 * A plain stand-in for the z/OS listener, for running and testing the program without a host.
 * It is not the real listener: it speaks the framing that ApaSession speaks and answers each
 * command from a small in-memory state (seeded from stubs/data/listener.txt) with a reply laid
 * out as the program's parsers read it. Nothing here comes from the host product.
 *
 * Start:   java -cp <classes> listener.Listener [--port N] [--data FILE]
 *                                               [--keystore FILE --storepass PW] [--quiet]
 * It listens on 127.0.0.1 only; --port 0 takes any free port. The bound port is printed as
 * "listening on 127.0.0.1:<port>".
 *
 * Request frame: int total length, byte kind ('S' system message, 'C' command), byte code page
 * ('A' ISO-8859-1, 'E' EBCDIC IBM1047), 2 reserved bytes, the command text. The reply layout is
 * described in Reply.
 */

package listener;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class Listener {

    /** The longest request accepted; anything longer is taken as a broken frame. */
    static final int MAX_REQUEST = 1 << 20;

    private final State state;
    private final List<Commands> commands = new ArrayList<>();
    private final Set<ClientSession> clients = ConcurrentHashMap.newKeySet();
    private final AtomicInteger clientCount = new AtomicInteger();
    private ServerSocket server;
    private Thread acceptThread;
    private volatile boolean running;
    private volatile boolean quiet;

    public Listener(State state) {
        this.state = state;
        registerCommands();
    }

    /** The command families, one line each; the first that answers a verb wins. */
    private void registerCommands() {
        commands.add(new ConnectionCommands());
        commands.add(new ObservationsCommands());
        commands.add(new ReportsCommands());
        commands.add(new SpmCommands());
        commands.add(new RequestCommands());
    }

    // ---- programmatic API (tests in the same JVM) ---------------------------------------------

    /**
     * Loads the data file and starts listening on 127.0.0.1.
     *
     * @param port      0 for any free port (see getPort)
     * @param keystore  a JKS or PKCS12 key store for TLS, or null for plain TCP
     */
    public static Listener start(int port, Path dataFile, String keystore, String storepass)
            throws IOException, GeneralSecurityException {
        return start(port, State.load(dataFile), keystore, storepass);
    }

    /** Starts listening with a State built by the caller (State.parse, say). */
    public static Listener start(int port, State state, String keystore, String storepass)
            throws IOException, GeneralSecurityException {
        Listener l = new Listener(state);
        l.listen(port, keystore, storepass);
        return l;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public State getState() {
        return state;
    }

    public boolean isTls() {
        return server instanceof SSLServerSocket;
    }

    /** Adds a command family ahead of the built-in ones (a test's own handler, say). */
    public void addCommands(Commands c) {
        commands.add(0, c);
    }

    /** No log line per request. */
    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    /** Closes the server socket and every client connection; clients see the connection drop. */
    public void stop() {
        running = false;
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        for (ClientSession c : clients) {
            close(c);
        }
        if (acceptThread != null && acceptThread != Thread.currentThread()) {
            try {
                acceptThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits until the listener stops. */
    public void join() throws InterruptedException {
        acceptThread.join();
    }

    // ---- serving ----------------------------------------------------------------------------

    private void listen(int port, String keystore, String storepass) throws IOException, GeneralSecurityException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        if (keystore != null) {
            char[] pw = storepass == null ? new char[0] : storepass.toCharArray();
            KeyStore ks = KeyStore.getInstance(Paths.get(keystore).toFile(), pw);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            server = context.getServerSocketFactory().createServerSocket(port, 50, loopback);
        } else {
            server = new ServerSocket(port, 50, loopback);
        }
        running = true;
        acceptThread = new Thread(this::acceptLoop, "listener-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    private void acceptLoop() {
        while (running) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                if (running) {
                    log("accept failed: " + e);
                }
                break;
            }
            ClientSession c = new ClientSession(state, socket, clientCount.incrementAndGet());
            clients.add(c);
            Thread t = new Thread(() -> serve(c), "listener-client-" + c.name());
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(ClientSession c) {
        log(c.name() + " connected from " + c.getSocket().getRemoteSocketAddress());
        try {
            DataInputStream in = new DataInputStream(c.getSocket().getInputStream());
            OutputStream out = c.getSocket().getOutputStream();
            while (running) {
                byte[] frame = readFrame(in);
                if (frame == null) {
                    break;
                }
                Reply reply = answer(c, frame);
                out.write(reply.toBytes());
                out.flush();
                if (c.isCloseAfterReply()) {
                    break;
                }
            }
        } catch (SocketException | EOFException e) {
            // the client or stop() closed the connection
        } catch (IOException e) {
            log(c.name() + " " + e);
        } finally {
            close(c);
            log(c.name() + " disconnected");
        }
    }

    /** The request after its 4-byte length (kind, code page, reserved, text), or null at EOF. */
    private static byte[] readFrame(DataInputStream in) throws IOException {
        int length;
        try {
            length = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        if (length < 8 || length > MAX_REQUEST) {
            throw new IOException("bad request length " + length);
        }
        byte[] rest = new byte[length - 4];
        in.readFully(rest);
        return rest;
    }

    /** Decodes one request and asks the command families for the reply. */
    Reply answer(ClientSession c, byte[] frame) {
        char kind = (char) (frame[0] & 0xFF);
        char codePage = (char) (frame[1] & 0xFF);
        if (codePage != 'A' && codePage != 'E') {
            return Reply.error(Reply.RC_BAD_REQUEST, "LSN0013E unknown code page " + (int) frame[1]);
        }
        String text = new String(frame, 4, frame.length - 4, codePage == 'E' ? Reply.EBCDIC : StandardCharsets.ISO_8859_1);
        String trimmed = text.trim();
        int blank = trimmed.indexOf(' ');
        String verb = (blank < 0 ? trimmed : trimmed.substring(0, blank)).toUpperCase(Locale.ROOT);
        String args = blank < 0 ? "" : trimmed.substring(blank + 1).trim();

        Reply reply;
        synchronized (state) {
            c.kind = kind;
            c.codePage = codePage;
            c.requestText = text;
            if (!c.isLoggedOn() && !verb.equals("HANDSHAKE") && !verb.equals("START")) {
                reply = Reply.error(Reply.RC_REFUSED, "LSN0104E " + verb + " refused: not logged on");
            } else {
                reply = dispatch(c, verb, args);
            }
        }
        if (!quiet) {
            String shown = verb.equals("START") ? maskPassword(trimmed) : trimmed;
            log(c.name() + " " + kind + codePage + " " + shown + " -> rc " + reply.getReturnCode()
                    + (reply.getReturnCode() != 0 ? " " + new String(reply.getPayload(), StandardCharsets.ISO_8859_1)
                            : ", " + reply.getPayload().length + " bytes"));
        }
        return reply;
    }

    private Reply dispatch(ClientSession c, String verb, String args) {
        try {
            for (Commands family : commands) {
                Reply r = family.handle(c, verb, args);
                if (r != null) {
                    return r;
                }
            }
            return Reply.error(Reply.RC_BAD_REQUEST, "LSN0012E unknown command " + verb);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return Reply.error(Reply.RC_INTERNAL, "LSN0016E " + verb + " failed in the stand-in: " + e);
        }
    }

    private static String maskPassword(String text) {
        int comma = text.lastIndexOf(',');
        return comma < 0 ? text : text.substring(0, comma) + ",********";
    }

    private void close(ClientSession c) {
        clients.remove(c);
        try {
            c.getSocket().close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void log(String line) {
        if (!quiet) {
            System.out.println("listener: " + line);
        }
    }

    // ---- command line -------------------------------------------------------------------------

    public static void main(String[] args) throws Exception {
        int port = 0;
        String data = null;
        String keystore = null;
        String storepass = null;
        boolean quiet = false;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--quiet")) {
                quiet = true;
                continue;
            }
            if (i + 1 >= args.length || !a.startsWith("--")) {
                usage("unexpected argument " + a);
            }
            String v = args[++i];
            switch (a) {
                case "--port":
                    try {
                        port = Integer.parseInt(v);
                    } catch (NumberFormatException e) {
                        usage("--port needs a number");
                    }
                    break;
                case "--data":
                    data = v;
                    break;
                case "--keystore":
                    keystore = v;
                    break;
                case "--storepass":
                    storepass = v;
                    break;
                default:
                    usage("unknown option " + a);
            }
        }
        Path dataFile = data != null ? Paths.get(data) : findDefaultData();
        if (!Files.isRegularFile(dataFile)) {
            usage("no data file " + dataFile);
        }
        Listener l;
        try {
            l = start(port, dataFile, keystore, storepass);
        } catch (IOException | GeneralSecurityException e) {
            System.err.println("listener: " + e.getMessage());
            System.exit(2);
            return;
        }
        l.setQuiet(quiet);
        System.out.println("data " + dataFile.toAbsolutePath().normalize() + (l.isTls() ? ", TLS with key store " + keystore : ", plain TCP"));
        System.out.println("listening on 127.0.0.1:" + l.getPort());
        System.out.flush();
        l.join();
    }

    /**
     * stubs/data/listener.txt relative to the working directory (the checkout), else
     * data/listener.txt relative to the stubs tree: the working directory stubs/ or stubs/src, the
     * folder above the classes (stubs/classes, say), or stubs/data/listener.txt in a folder above
     * the classes.
     */
    private static Path findDefaultData() {
        List<Path> tried = new ArrayList<>();
        Path cwd = Paths.get("").toAbsolutePath();
        tried.add(cwd.resolve("stubs/data/listener.txt"));
        tried.add(cwd.resolve("data/listener.txt"));
        tried.add(cwd.resolve("../data/listener.txt").normalize());
        try {
            Path code = Paths.get(Listener.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (code.getParent() != null) {
                tried.add(code.getParent().resolve("data/listener.txt"));
            }
            for (Path p = code; p != null; p = p.getParent()) {
                tried.add(p.resolve("stubs/data/listener.txt"));
            }
        } catch (URISyntaxException | RuntimeException e) {
            // no code location; the working directory candidates stay
        }
        for (Path p : tried) {
            if (Files.isRegularFile(p)) {
                return p;
            }
        }
        return tried.get(0);
    }

    private static void usage(String problem) {
        System.err.println("listener: " + problem);
        System.err.println("usage: java -cp <classes> listener.Listener [--port N] [--data FILE]"
                + " [--keystore FILE --storepass PW] [--quiet]");
        System.exit(2);
    }
}
