package listener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Source program mapping lists: GETSPMLIST A03|A04|A05, VALIDATE HFSDIRS|SPM and UPDSPMLIST.
 * Replies as data/SpmList reads them (variable-length entries, EBCDIC text, descriptor 14 for data
 * sets, 15 for directories); VALIDATE refusals carry a two-line reason, as AddMapFileDialog and
 * PasteMapFilesDialog show the text before the first "\n".
 *
 * UPDSPMLIST <type> ENTRY=|row| ... replaces the whole list with the rows, in the rows' formats of
 * SpmList: A03 "<stc>-<reqnum>,<seq>,<path>" (the connected STC's directories), A04/A05
 * "<type>,<repository>,<dsn>" (A04 the user's, A05 the connected STC's, SPM administrators only).
 */
public class SpmCommands implements Commands {

    static final int DESCRIPTOR_DATASETS = 14;
    static final int DESCRIPTOR_DIRS = 15;
    static final Pattern ENTRY = Pattern.compile("ENTRY=\\|([^|]*)\\|");
    static final Pattern DSN = Pattern.compile("D='([^']*)'");

    @Override
    public Reply handle(ClientSession s, String verb, String args) {
        switch (verb) {
            case "GETSPMLIST":
                return getSpmList(s, args);
            case "VALIDATE":
                return validate(s, args);
            case "UPDSPMLIST":
                return updSpmList(s, args);
            default:
                return null;
        }
    }

    private Reply getSpmList(ClientSession s, String type) {
        State st = s.getState();
        List<byte[]> entries = new ArrayList<>();
        switch (type) {
            case "A03":
                if (s.connectedStc == null) {
                    return notConnected("GETSPMLIST");
                }
                for (Map.Entry<String, List<State.SpmDir>> e : st.spmDirs.entrySet()) {
                    if (!e.getKey().startsWith(s.connectedStc + "-")) {
                        continue;
                    }
                    String reqnum = e.getKey().substring(s.connectedStc.length() + 1);
                    for (State.SpmDir d : e.getValue()) {
                        entries.add(new Reply.Fields(0x1D + d.path.length())
                                .putShort(0, 0x1D + d.path.length())
                                .ebcdic(2, 4, reqnum)
                                .ebcdic(6, 2, d.seq)
                                .ebcdic(8, 16, d.time)
                                .ebcdic(0x18, 4, s.connectedStc)
                                .putByte(0x1C, d.path.length())
                                .ebcdic(0x1D, d.path.length(), d.path)
                                .bytes());
                    }
                }
                return Reply.variableList(DESCRIPTOR_DIRS, entries);
            case "A04":
            case "A05": {
                List<State.SpmLib> libs;
                if (type.equals("A04")) {
                    libs = st.spmPersonalLibs.get(s.user);
                } else if (s.connectedStc == null) {
                    return notConnected("GETSPMLIST");
                } else {
                    libs = st.spmCommonLibs.get(s.connectedStc);
                }
                int seq = 0;
                for (State.SpmLib l : libs == null ? new ArrayList<State.SpmLib>() : libs) {
                    entries.add(new Reply.Fields(9 + l.dsn.length())
                            .putShort(0, 9 + l.dsn.length())
                            .ebcdic(2, 4, String.format("%04d", ++seq))
                            .ebcdic(6, 1, l.fileType)
                            .ebcdic(7, 1, l.repository)
                            .putByte(8, l.dsn.length())
                            .ebcdic(9, l.dsn.length(), l.dsn)
                            .bytes());
                }
                return Reply.variableList(DESCRIPTOR_DATASETS, entries);
            }
            default:
                return Reply.error(Reply.RC_BAD_REQUEST, "LSN0301E GETSPMLIST: list type " + type + " not known (A03, A04, A05)");
        }
    }

    /** VALIDATE HFSDIRS,|<path>|  or  VALIDATE SPM,| D='<dsn>' |: the directory or data set must exist. */
    private Reply validate(ClientSession s, String args) {
        int comma = args.indexOf(',');
        int open = args.indexOf('|');
        int close = args.lastIndexOf('|');
        if (comma < 0 || open < 0 || close <= open) {
            return Reply.error(Reply.RC_BAD_REQUEST, "LSN0310E VALIDATE needs HFSDIRS,|path| or SPM,| D='dsn' |");
        }
        String kind = args.substring(0, comma).trim().toUpperCase(Locale.ROOT);
        String value = args.substring(open + 1, close).trim();
        State st = s.getState();
        if (kind.equals("HFSDIRS")) {
            if (!st.spmPaths.contains(value)) {
                return Reply.error(Reply.RC_REFUSED, "LSN0311E Directory " + value + " not found.\nLSN0313I Check the path and its access.");
            }
            return Reply.ok();
        }
        if (kind.equals("SPM")) {
            Matcher m = DSN.matcher(value);
            String dsn = m.find() ? m.group(1).trim().toUpperCase(Locale.ROOT) : value;
            if (!st.spmDatasets.contains(dsn)) {
                return Reply.error(Reply.RC_REFUSED, "LSN0312E Data set " + dsn + " not found.\nLSN0313I Check the name and the catalog.");
            }
            return Reply.ok();
        }
        return Reply.error(Reply.RC_BAD_REQUEST, "LSN0310E VALIDATE " + kind + " not known (HFSDIRS, SPM)");
    }

    private Reply updSpmList(ClientSession s, String args) {
        State st = s.getState();
        int blank = args.indexOf(' ');
        String type = (blank < 0 ? args : args.substring(0, blank)).toUpperCase(Locale.ROOT);
        List<String[]> rows = new ArrayList<>();
        Matcher m = ENTRY.matcher(args);
        while (m.find()) {
            String[] f = m.group(1).split(",", 3);
            if (f.length < 3) {
                return Reply.error(Reply.RC_BAD_REQUEST, "LSN0321E UPDSPMLIST: entry " + m.group(1) + " needs 3 fields");
            }
            rows.add(f);
        }
        if (!type.equals("A04") && s.connectedStc == null) {
            return notConnected("UPDSPMLIST");
        }
        switch (type) {
            case "A03": {
                String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "00";
                List<String[]> checked = new ArrayList<>();
                for (String[] f : rows) {
                    if (!f[0].matches(Pattern.quote(s.connectedStc) + "-[0-9]{4}") || !f[1].matches("[0-9]{2}")) {
                        return Reply.error(Reply.RC_BAD_REQUEST, "LSN0322E UPDSPMLIST A03: entry " + String.join(",", f)
                                + " is not " + s.connectedStc + "-<reqnum>,<seq>,<path>");
                    }
                    checked.add(f);
                }
                for (Iterator<String> it = st.spmDirs.keySet().iterator(); it.hasNext();) {
                    if (it.next().startsWith(s.connectedStc + "-")) {
                        it.remove();
                    }
                }
                for (String[] f : checked) {
                    State.SpmDir d = new State.SpmDir();
                    d.seq = f[1];
                    d.time = date;
                    d.path = f[2];
                    st.spmDirs.computeIfAbsent(f[0], k -> new ArrayList<>()).add(d);
                }
                return Reply.ok();
            }
            case "A04":
            case "A05": {
                if (type.equals("A05")) {
                    State.User u = st.findUser(s.user);
                    if (u == null || !u.spmAdmin) {
                        return Reply.error(Reply.RC_REFUSED, "LSN0323E UPDSPMLIST A05: " + s.user
                                + " is not an SPM administrator\nLSN0324I Common data sets are changed by an administrator.");
                    }
                }
                List<State.SpmLib> libs = new ArrayList<>();
                for (String[] f : rows) {
                    if (!f[0].matches("[LASD]") || !f[1].matches("[OT]")) {
                        return Reply.error(Reply.RC_BAD_REQUEST, "LSN0322E UPDSPMLIST " + type + ": entry " + String.join(",", f)
                                + " is not <L|A|S|D>,<O|T>,<dsn>");
                    }
                    State.SpmLib l = new State.SpmLib();
                    l.fileType = f[0];
                    l.repository = f[1];
                    l.dsn = f[2].toUpperCase(Locale.ROOT);
                    libs.add(l);
                }
                if (type.equals("A04")) {
                    st.spmPersonalLibs.put(s.user, libs);
                } else {
                    st.spmCommonLibs.put(s.connectedStc, libs);
                }
                return Reply.ok();
            }
            default:
                return Reply.error(Reply.RC_BAD_REQUEST, "LSN0301E UPDSPMLIST: list type " + type + " not known (A03, A04, A05)");
        }
    }

    private static Reply notConnected(String verb) {
        return Reply.error(Reply.RC_REFUSED, "LSN0203E " + verb + ": no STC connected (CONNSTC first)");
    }
}
