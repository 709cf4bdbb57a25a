package listener;

import java.net.Socket;

/**
 * The state of one client connection. Command families may add fields for their own
 * per-connection state.
 */
public class ClientSession {
    private final State state;
    private final Socket socket;
    private final int number;

    // ---- the request being handled -------------------------------------------------------------

    /** 'S' system message or 'C' command. */
    public char kind;
    /** 'A' ISO-8859-1 or 'E' EBCDIC (IBM1047); the text below is already decoded. */
    public char codePage;
    /** The whole decoded request text, as sent. */
    public String requestText = "";

    // ---- connection area -----------------------------------------------------------------------

    /** True after a successful HANDSHAKE. */
    public boolean handshakeDone;
    /** "<version>,<fixpack>" the client sent with HANDSHAKE. */
    public String clientLevel = "";
    /** The user of a successful START (upper case), or null. */
    public String user;
    /** The STC of a successful CONNSTC (upper case), or null. */
    public String connectedStc;

    private boolean closeAfterReply;

    ClientSession(State state, Socket socket, int number) {
        this.state = state;
        this.socket = socket;
        this.number = number;
    }

    public State getState() {
        return state;
    }

    public boolean isLoggedOn() {
        return user != null;
    }

    /** The listener closes the connection once the current reply is sent (SHUTDOWN). */
    public void closeAfterReply() {
        closeAfterReply = true;
    }

    boolean isCloseAfterReply() {
        return closeAfterReply;
    }

    Socket getSocket() {
        return socket;
    }

    /** A short name for log lines: "#3 USER1". */
    public String name() {
        return "#" + number + (user == null ? "" : " " + user);
    }
}
