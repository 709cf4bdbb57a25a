package com.lanvovik.apa.internal;

import com.lanvovik.apa.ApaPlugin;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The client side of the z/OS listener protocol. One session holds one TCP (or TLS) connection.
 *
 * A request is a frame: int total length, byte kind ('S' system message, 'C' command), byte code
 * page of the text ('A' ASCII, 'E' the codePage preference), two reserved bytes, then the command
 * text. A reply is returned whole, headers included: the tcpip header (int total length, int
 * reserved), the bnet header (int return code, int reason code, short reserved, short payload
 * descriptor, byte record version, three reserved bytes), then the payload at
 * bnetHeaderOffset + tcpipHeaderOffset. A list payload starts with an lse header (int record count
 * at +2, int record length at +lseHeaderOffset_len), its records at +lseHeaderOffset. When the
 * return code is not 0 the payload is the reason text.
 *
 * Each remote reply with return code 0 is kept as <apaDataPath>apaData/<STC>/<VERB>.TXT, the STC
 * being the one this session last connected to with CONNSTC, else the active STC; with the source
 * "local" doCmdResp replays the active STC's file instead, or an empty reply (return code 0, no
 * data) when none is kept.
 */
public class ApaSession {
	private Logger log = Logger.getLogger(getClass());

	public static int tcpipHeaderOffset = 8;
	public static int bnetHeaderOffset = 16;
	public static int lseHeaderOffset = 16;
	public static int lseHeaderOffset_len = 6;

	// return codes of the session itself: 1000 and above mean the connection is gone
	static final int RC_NOT_CONNECTED = 1001;
	static final int RC_CONNECT_FAILED = 1002;
	static final int RC_CONNECTION_LOST = 1003;
	static final int RC_UNSUPPORTED_RELEASE = 1008;

	public String COMPATGUI = "";
	public String DLGUI = "";
	public int keepAliveSecs = 0;
	public int maxCookies = 0;
	public boolean enableEmail = false;
	public boolean sslOn = false;
	public String commandLine = "";
	public IProgressMonitor monitor;

	public int returnCode = 0;
	public int reasonCode = 0;
	public int doCmdResp_rc = 0;
	private String reason = "";
	private int descriptor = 0;
	private byte[] response = new byte[0];

	private boolean ssl = false;
	private String trustStore = "";
	private String trustStorePsw;
	private Socket socket;
	private String connectedStc;

	public void setSsl(boolean ssl, String trustStore, String trustStorePsw) {
		this.ssl = ssl;
		this.trustStore = trustStore == null ? "" : trustStore;
		this.trustStorePsw = trustStorePsw;
	}

	public synchronized int startSession(String host, int port) {
		response = new byte[0];
		doCmdResp_rc = 0;
		connectedStc = null;
		try {
			closeSocket();
			if (ssl) {
				SSLContext context = SSLContext.getInstance("TLS");
				TrustManagerFactory tmf = null;
				if (trustStore.length() > 0) {
					KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
					try (InputStream in = new FileInputStream(trustStore)) {
						ks.load(in, trustStorePsw == null ? null : trustStorePsw.toCharArray());
					}
					tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					tmf.init(ks);
				}
				context.init(null, tmf == null ? null : tmf.getTrustManagers(), null);
				socket = context.getSocketFactory().createSocket();
			} else {
				socket = new Socket();
			}
			socket.connect(new InetSocketAddress(host, port), 10000);
			socket.setSoTimeout(120000);
			if (socket instanceof SSLSocket) {
				((SSLSocket) socket).startHandshake();
			}
			sslOn = ssl;
		} catch (Exception e) {
			log.error("startSession: " + host + ":" + port + " " + e);
			closeSocket();
			setSessionError(RC_CONNECT_FAILED, Messages.getString("ApaSession.Reason.ConnectFailed") + host + ":" + port + " - " + e.getMessage());
		}
		return doCmdResp_rc;
	}

	public synchronized void endSession() {
		closeSocket();
	}

	public void cancelSession() throws IOException {
		Socket s = socket;
		socket = null;
		s.close();
	}

	/**
	 * Sends a system message (HANDSHAKE, START) with its text in ASCII ('A') or the code page
	 * preference ('E'); returns the session's error code, else the reply's return code.
	 */
	public synchronized int sendSystemMessage(String cmd, char codepage) {
		exchange(cmd, 'S', codepage);
		if (doCmdResp_rc != 0) {
			return doCmdResp_rc;
		}
		if (returnCode == 0 && cmd.startsWith("HANDSHAKE")) {
			StringTokenizer st = new StringTokenizer(payloadText());
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				String value = token.substring(token.indexOf('=') + 1);
				if (token.startsWith("COMPATGUI=")) COMPATGUI = value;
				else if (token.startsWith("DLGUI=")) DLGUI = value;
				else if (token.startsWith("KEEPALIVE=")) keepAliveSecs = Integer.parseInt(value);
				else if (token.startsWith("MAXCOOKIES=")) maxCookies = Integer.parseInt(value);
				else if (token.startsWith("EMAIL=")) enableEmail = value.equalsIgnoreCase("Y");
			}
		}
		return returnCode;
	}

	/**
	 * Sends a command and returns the whole reply, never null. A remote reply with return code 0
	 * is kept in the STC's data folder; with a source below "remote" the kept reply is returned.
	 */
	public synchronized byte[] doCmdResp(String cmd, String apaSource) {
		if (apaSource.compareToIgnoreCase("remote") < 0) {
			doCmdResp_rc = 0;
			File file = replyFile(verb(cmd) + ".TXT");
			try {
				response = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			} catch (IOException e) {
				log.error("doCmdResp: " + file + " " + e);
				response = new byte[0];
			}
			checkResponse();
			return response;
		}
		exchange(cmd, 'C', 'A');
		if (doCmdResp_rc == 0 && returnCode == 0) {
			if (verb(cmd).equals("CONNSTC")) {
				connectedStc = cmd.trim().substring(7).trim();
			}
			keepReply(verb(cmd) + ".TXT");
		}
		return response;
	}

	/**
	 * Sends GETOBSREPORTS and keeps the reply as GETOBSREPORTS.txt in the STC's data folder, where
	 * the report parsers map it.
	 */
	public synchronized void runGetObsReports(String cmd) {
		exchange(cmd, 'C', 'A');
		if (doCmdResp_rc == 0 && returnCode == 0) {
			keepReply("GETOBSREPORTS.txt");
		}
	}

	public String execCommand(String request, String parms) {
		commandLine = parms == null ? "" : parms.trim();
		return commandLine;
	}

	public void buildCommandParm(String key, String val) {
		commandLine = commandLine + (commandLine.length() > 0 ? " " : "") + key + "=|" + val + "|";
	}

	public void buildCommandParm(String key, int val) {
		buildCommandParm(key, String.valueOf(val));
	}

	public void buildCommandParm(String key, int val1, int val2) {
		buildCommandParm(key, val1 + "," + val2);
	}

	/**
	 * Sets the return code, reason code, reason and descriptor from the last reply, or from the
	 * session's own error when the exchange failed or the release check refused the host.
	 */
	public synchronized void checkResponse() {
		if (doCmdResp_rc != 0) {
			returnCode = doCmdResp_rc;
			if (doCmdResp_rc == RC_UNSUPPORTED_RELEASE) {
				reasonCode = 0;
				reason = Messages.getString("ApaSession.Reason.UnsupportedRelease");
			}
			return;
		}
		// no reply yet, or no kept reply in local mode: nothing to parse
		if (response.length < bnetHeaderOffset + tcpipHeaderOffset) {
			returnCode = 0;
			reasonCode = 0;
			reason = "";
			return;
		}
		ByteBuffer bb = ByteBuffer.wrap(response);
		returnCode = bb.getInt(tcpipHeaderOffset);
		reasonCode = bb.getInt(tcpipHeaderOffset + 4);
		descriptor = bb.getShort(tcpipHeaderOffset + 10);
		reason = returnCode == 0 ? "" : payloadText();
	}

	/**
	 * Like checkResponse; a refusal is logged with its reason, so one failing item of a series
	 * does not stop the others.
	 */
	public void parseStructuredErrorResponse() {
		checkResponse();
		if (returnCode != 0) {
			log.error("parseStructuredErrorResponse: RC " + returnCode + " RSN " + reasonCode + " " + reason);
		}
	}

	public int getReturnCode() {
		return returnCode;
	}

	public String getReason() {
		return reason;
	}

	public int getDoCmdRespRc() {
		return doCmdResp_rc;
	}

	public int getDescriptor() {
		return descriptor;
	}

	/**
	 * With "" tells whether the active STC's data folder exists, else whether a reply for the
	 * verb is kept there.
	 */
	public boolean chkFile(String verb) {
		return verb.length() == 0 ? replyFile("").isDirectory() : replyFile(verb + ".TXT").isFile();
	}

	private void exchange(String cmd, char kind, char codepage) {
		doCmdResp_rc = 0;
		response = new byte[0];
		if (socket == null) {
			setSessionError(RC_NOT_CONNECTED, Messages.getString("ApaSession.Reason.NotConnected"));
			return;
		}
		try {
			byte[] text = codepage == 'E'
					? cmd.getBytes(ApaPlugin.getDefault().getPreferenceStore().getString("codePage"))
					: cmd.getBytes(StandardCharsets.ISO_8859_1);
			ByteBuffer frame = ByteBuffer.allocate(8 + text.length);
			frame.putInt(8 + text.length).put((byte) kind).put((byte) codepage).putShort((short) 0).put(text);
			OutputStream out = socket.getOutputStream();
			out.write(frame.array());
			out.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int length = in.readInt();
			response = new byte[length];
			ByteBuffer.wrap(response).putInt(length);
			int done = 4;
			while (done < length) {
				int n = in.read(response, done, Math.min(65536, length - done));
				if (n < 0) {
					throw new IOException("connection closed");
				}
				done += n;
				if (monitor != null) {
					monitor.worked(1);
				}
			}
			checkResponse();
		} catch (Exception e) {
			log.error("exchange: " + verb(cmd) + " " + e);
			closeSocket();
			setSessionError(RC_CONNECTION_LOST, Messages.getString("ApaSession.Reason.ConnectionLost") + e.getMessage());
		}
	}

	private void setSessionError(int rc, String text) {
		response = new byte[0];
		doCmdResp_rc = rc;
		returnCode = rc;
		reasonCode = 0;
		reason = text;
	}

	private String payloadText() {
		int start = bnetHeaderOffset + tcpipHeaderOffset;
		return response.length > start ? new String(response, start, response.length - start, StandardCharsets.ISO_8859_1).trim() : "";
	}

	private void keepReply(String name) {
		File file = replyFile(connectedStc == null ? ApaPlugin.getDefault().activeStc : connectedStc, name);
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), response);
		} catch (IOException e) {
			log.error("keepReply: " + file + " " + e);
		}
	}

	private File replyFile(String name) {
		return replyFile(ApaPlugin.getDefault().activeStc, name);
	}

	private File replyFile(String stc, String name) {
		return new File(ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath") + "apaData"
				+ File.separator + stc + File.separator + name);
	}

	private static String verb(String cmd) {
		String trimmed = cmd.trim();
		int blank = trimmed.indexOf(' ');
		return blank < 0 ? trimmed : trimmed.substring(0, blank);
	}

	private void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// already closed
		}
		socket = null;
		sslOn = false;
	}
}
