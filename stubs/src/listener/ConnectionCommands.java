package listener;

import java.util.ArrayList;
import java.util.List;

/**
 * Logon and connection: HANDSHAKE, START, SIGNON, PING, SHUTDOWN, GETHOSTPROPERTIES, GETSTCLIST,
 * CONNSTC, GETSTCPROPERTIES. Each reply is laid out as the client parser that reads it expects
 * (ApaSession, connection/ApaConnect, data/HostProperties, data/StcList, data/StcProperties,
 * data/SpmList.getSpmAdminFlag).
 */
public class ConnectionCommands implements Commands {

    /** GETSTCLIST: 53 bytes are read per record, the rest is padding. */
    static final int STC_RECORD_LENGTH = 64;
    /** GETHOSTPROPERTIES: one record after the lse header; 35 bytes are read. */
    static final int HOST_PROPERTIES_LENGTH = 40;
    /** GETSTCPROPERTIES: flags4 at 0x62 is read only when the payload is longer than 0x62. */
    static final int STC_PROPERTIES_LENGTH = 0x64;

    @Override
    public Reply handle(ClientSession s, String verb, String args) {
        switch (verb) {
            case "HANDSHAKE":
                return handshake(s, args);
            case "START":
                return start(s, args);
            case "SIGNON":
                return signon(s, args);
            case "PING":
                return ping(s);
            case "SHUTDOWN":
                s.closeAfterReply();
                return Reply.ok();
            case "GETHOSTPROPERTIES":
                return hostProperties(s);
            case "GETSTCLIST":
                return stcList(s);
            case "CONNSTC":
                return connStc(s, args);
            case "GETSTCPROPERTIES":
                return stcProperties(s, args);
            default:
                return null;
        }
    }

    /** HANDSHAKE <version>,<fixpack>: the levels and session settings, as tokens ApaSession reads. */
    private Reply handshake(ClientSession s, String args) {
        if (s.kind != 'S') {
            return Reply.error(Reply.RC_BAD_REQUEST, "LSN0012E HANDSHAKE must be sent as a system message");
        }
        State.Levels l = s.getState().levels;
        s.handshakeDone = true;
        s.clientLevel = args;
        return Reply.ok("COMPATGUI=" + l.compatGui + " DLGUI=" + l.dlGui + " KEEPALIVE=" + l.keepAliveSecs
                + " MAXCOOKIES=" + l.maxCookies + " EMAIL=" + (l.email ? "Y" : "N"));
    }

    /** START 0001,WS_FE_ServerSubTask,<user>,<password> (text sent in EBCDIC). */
    private Reply start(ClientSession s, String args) {
        if (s.kind != 'S') {
            return Reply.error(Reply.RC_BAD_REQUEST, "LSN0012E START must be sent as a system message");
        }
        if (!s.handshakeDone) {
            return Reply.error(Reply.RC_REFUSED, "LSN0100E Logon refused: HANDSHAKE first");
        }
        String[] f = args.split(",", 4);
        if (f.length < 4 || f[2].trim().isEmpty()) {
            return Reply.error(Reply.RC_REFUSED, "LSN0102E Logon refused: START needs <task>,<subtask>,<user>,<password>");
        }
        String id = f[2].trim();
        State.User u = s.getState().findUser(id);
        if (u == null) {
            return Reply.error(Reply.RC_REFUSED, "LSN0101E Logon refused: user " + id.toUpperCase(java.util.Locale.ROOT) + " not known");
        }
        if (!u.password.equals(f[3])) {
            return Reply.error(Reply.RC_REFUSED, "LSN0101E Logon refused: password not valid for " + u.id);
        }
        s.user = u.id;
        s.connectedStc = null;
        return Reply.ok();
    }

    /** SIGNON <user>: the user of START again. */
    private Reply signon(ClientSession s, String args) {
        if (!args.isEmpty() && !args.equalsIgnoreCase(s.user)) {
            return Reply.error(Reply.RC_REFUSED, "LSN0103E SIGNON " + args + " does not match the logged-on user " + s.user);
        }
        return Reply.ok();
    }

    /** PING: "<user>,<Y|N>", the second field being the SPM admin flag. */
    private Reply ping(ClientSession s) {
        State.User u = s.getState().findUser(s.user);
        return Reply.ok(s.user + "," + (u != null && u.spmAdmin ? "Y" : "N"));
    }

    /**
     * GETHOSTPROPERTIES, a list of one record, read by HostProperties after the lse header: system
     * name 8, OS name 16, version 2, release 2, mod 2, GMT offset 5 (read only with record version 2
     * or more).
     */
    private Reply hostProperties(ClientSession s) {
        State.HostSystem h = s.getState().system;
        byte[] record = new Reply.Fields(HOST_PROPERTIES_LENGTH)
                .text(0, 8, h.name)
                .text(8, 16, h.osName)
                .text(24, 2, h.version)
                .text(26, 2, h.release)
                .text(28, 2, h.mod)
                .text(30, 5, h.gmtOffset)
                .bytes();
        return Reply.list(0, HOST_PROPERTIES_LENGTH, List.of(record)).setRecordVersion(2);
    }

    /**
     * GETSTCLIST, the STCs that are up. Record as StcList reads it: id 4, version 8, jobname 8,
     * start date int 0xyyyyMMdd, start time int 0xHHmmssSS, DSN HLQ 17, sysplex group name 8.
     */
    private Reply stcList(ClientSession s) {
        List<byte[]> records = new ArrayList<>();
        for (State.Stc stc : s.getState().stcs.values()) {
            if (!stc.up) {
                continue;
            }
            records.add(new Reply.Fields(STC_RECORD_LENGTH)
                    .text(0, 4, stc.id)
                    .text(4, 8, stc.version)
                    .text(12, 8, stc.jobname)
                    .putInt(20, Integer.parseUnsignedInt(stc.startDate, 16))
                    .putInt(24, Integer.parseUnsignedInt(stc.startTime, 16))
                    .text(28, 17, stc.hlq)
                    .text(45, 8, stc.sysplex)
                    .bytes());
        }
        return Reply.list(0, STC_RECORD_LENGTH, records);
    }

    /** CONNSTC <stc>: header-only reply; the STC must exist and be up. */
    private Reply connStc(ClientSession s, String args) {
        State.Stc stc = s.getState().findStc(args);
        if (stc == null) {
            return Reply.error(Reply.RC_REFUSED, "LSN0201E CONNSTC: STC " + args + " not known");
        }
        if (!stc.up) {
            return Reply.error(Reply.RC_REFUSED, "LSN0202E CONNSTC: STC " + stc.id + " is not active");
        }
        s.connectedStc = stc.id;
        return Reply.ok();
    }

    /**
     * GETSTCPROPERTIES <stc> (the connected STC when none is named), laid out as StcProperties
     * reads it from the payload start. Bytes 0x00-0x15 are not read by the client and stay 0.
     * Record version 2, so expWarnDays at 0x60 is read.
     */
    private Reply stcProperties(ClientSession s, String args) {
        String id = args.isEmpty() ? s.connectedStc : args;
        State.Stc stc = s.getState().findStc(id);
        if (stc == null) {
            return Reply.error(Reply.RC_REFUSED, "LSN0201E GETSTCPROPERTIES: STC " + (id == null ? "" : id) + " not known");
        }
        State.Props p = stc.props;
        byte[] payload = new Reply.Fields(STC_PROPERTIES_LENGTH)
                .text(0x16, 17, p.hlq)
                .text(0x31, 6, p.maxSampleRate)
                .text(0x37, 6, p.maxSampleSize)
                .text(0x3D, 4, p.sampleDuration)
                .text(0x41, 8, p.samples)
                .putByte(0x4D, p.flags)
                .putByte(0x4E, p.flags2)
                .putByte(0x4F, p.flags3)
                .putByte(0x50, p.extractors)
                .putByte(0x51, p.extractors2)
                .putShort(0x52, p.db2iMax)
                .putShort(0x54, p.imsiMax)
                .text(0x56, 4, p.expiryDays)
                .text(0x5A, 1, p.expiryProtection)
                .text(0x5B, 1, "")
                .putShort(0x5C, p.ussMax)
                .text(0x5E, 2, p.multiJobLimit)
                .putByte(0x60, p.expWarnDays)
                .putByte(0x62, p.flags4)
                .bytes();
        return Reply.ok(payload).setRecordVersion(2);
    }
}
