package listener;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Observation reports: GETOBSREPTOKNS, GETOBSREPORTS, CLOSEOBSREPORTS. Tokens are kept in
 * State.reportTokens per user, as data/TokensList and data/reports/ObservationReports read and close
 * them.
 *
 * GETOBSREPORTS <cookie>,<owner>,<system>,<stc>,<reqnum>,,,<card count>,|<cards>| builds the reports
 * of the observation <stc>/<reqnum> from its values (job name, samples, duration, features) and the
 * control cards, each ending in "\r":
 * <pre>
 * PROFILE 01 INPUTDSN=<dsn>[ TYPE=TAGGED]   the sample data sets; the untagged one must be the
 *                                           observation's, tagged ones are other observations'
 * SECTION <id> [<opt>=<val>]                a report; continuation cards start with blanks
 * SECTDETL ITAG=<itag> DSPOFF=<off>[ LCMD=<ex|m|p|++>]   the detail of one report line
 * CONVERT Format=<PVML|XML|PDF> ...         the reply format
 * </pre>
 * Cookie 00000000 makes a new token that keeps the PROFILE cards; a request with a held token and
 * no PROFILE card reuses them. Reports of features the observation has not measured (F01 DB2, J01
 * Java, B01 WAS) are left out; V01 needs tagged data sets, X01 tagged data sets of CICS
 * observations.
 *
 * PVML reply (descriptor 18): a variable list (lse header with the report count), each report an
 * int entry length (the 8-byte entry header included), the report id in 4 bytes ISO-8859-1, then
 * the report file text in EBCDIC (IBM1047), laid out as data/reports/ReportPvmlParser describes.
 * A detail (SECTDETL) comes the same way under the SECTION's report id, except LCMD=ex: the SQL
 * explain text in EBCDIC as the whole payload, descriptor 20. XML and PDF replies are the document's
 * bytes as the payload.
 */
public class ReportsCommands implements Commands {

    /** GETOBSREPTOKNS: token 8 at 0, STC 4 at 8, reqno 4 at 0xC, seqno int at 0x10. */
    static final int TOKEN_RECORD_LENGTH = 24;
    static final int TOKENS_DESCRIPTOR = 16;
    static final int REPORTS_DESCRIPTOR = 18;
    static final int SQL_DESCRIPTOR = 20;
    static final String COOKIE_DEFAULT = "00000000";

    /** The report titles the stand-in knows, by section id. */
    static final Map<String, String> TITLES = new LinkedHashMap<>();
    static {
        TITLES.put("S01", "Measurement Profile");
        TITLES.put("C01", "CPU Usage by Category");
        TITLES.put("C02", "CPU Usage by Module");
        TITLES.put("D01", "Delay by Task");
        TITLES.put("F01", "SQL Activity by Statement");
        TITLES.put("J01", "Java CPU by Method");
        TITLES.put("B01", "WAS Request Summary");
        TITLES.put("V01", "Variance Summary");
        TITLES.put("X01", "CICS Transactions across Observations");
    }

    @Override
    public Reply handle(ClientSession s, String verb, String args) {
        switch (verb) {
            case "GETOBSREPTOKNS":
                return tokens(s);
            case "GETOBSREPORTS":
                return reports(s, args);
            case "CLOSEOBSREPORTS":
                return close(s, args);
            default:
                return null;
        }
    }

    /** The logged-on user's tokens, oldest first. */
    private Reply tokens(ClientSession s) {
        List<byte[]> records = new ArrayList<>();
        for (State.ReportToken t : s.getState().reportTokens) {
            if (t.user.equals(s.user)) {
                records.add(new Reply.Fields(TOKEN_RECORD_LENGTH)
                        .text(0, 8, t.token)
                        .text(8, 4, t.stc)
                        .text(0xC, 4, t.reqno)
                        .putInt(0x10, t.seqno)
                        .bytes());
            }
        }
        return Reply.list(TOKENS_DESCRIPTOR, TOKEN_RECORD_LENGTH, records);
    }

    /** CLOSEOBSREPORTS <token>: drops the user's token; header-only reply. */
    private Reply close(ClientSession s, String args) {
        for (Iterator<State.ReportToken> it = s.getState().reportTokens.iterator(); it.hasNext();) {
            State.ReportToken t = it.next();
            if (t.user.equals(s.user) && t.token.equals(args)) {
                it.remove();
                return Reply.ok();
            }
        }
        return Reply.error(Reply.RC_REFUSED, "LSN0601E CLOSEOBSREPORTS: token " + args + " not held");
    }

    private Reply reports(ClientSession s, String args) {
        State state = s.getState();
        int bar = args.indexOf('|');
        if (bar < 0 || args.lastIndexOf('|') == bar) {
            return Reply.error(Reply.RC_BAD_REQUEST, "LSN0610E GETOBSREPORTS: no control cards between | and |");
        }
        String[] f = args.substring(0, bar).split(",", -1);
        if (f.length < 8) {
            return Reply.error(Reply.RC_BAD_REQUEST, "LSN0611E GETOBSREPORTS: expected 8 fields before the cards");
        }
        String cookie = f[0].trim();
        String stc = f[3].trim();
        String reqno = f[4].trim();

        List<String> profiles = new ArrayList<>();
        Map<String, List<String>> sections = new LinkedHashMap<>();
        String lastSection = null;
        String itag = null;
        String lcmd = "";
        String format = null;
        for (String card : args.substring(bar + 1, args.lastIndexOf('|')).split("\r")) {
            Map<String, String> kw = keywords(card);
            if (card.startsWith("PROFILE ")) {
                profiles.add(card.trim());
            } else if (card.startsWith("SECTION ")) {
                String[] w = card.trim().split(" +");
                lastSection = w[1];
                sections.put(lastSection, new ArrayList<>());
                if (w.length > 2) {
                    sections.get(lastSection).add(w[2]);
                }
            } else if (card.startsWith(" ") && !card.trim().startsWith("VAR=") && lastSection != null && card.trim().length() > 0) {
                sections.get(lastSection).add(card.trim());
            } else if (card.startsWith("SECTDETL ")) {
                itag = kw.get("ITAG");
                lcmd = kw.getOrDefault("LCMD", "");
            } else if (card.startsWith("CONVERT ")) {
                format = kw.get("FORMAT");
            }
        }
        if (format == null || !(format.equals("PVML") || format.equals("XML") || format.equals("PDF"))) {
            return Reply.error(Reply.RC_BAD_REQUEST, "LSN0612E GETOBSREPORTS: CONVERT Format=PVML|XML|PDF missing");
        }

        State.ReportToken token = null;
        if (cookie.equals(COOKIE_DEFAULT)) {
            token = new State.ReportToken();
            token.seqno = state.nextTokenSeqno++;
            token.token = String.format("T%07d", token.seqno);
            token.user = s.user;
            token.stc = stc;
            token.reqno = reqno;
            token.profiles = profiles;
        } else {
            for (State.ReportToken t : state.reportTokens) {
                if (t.user.equals(s.user) && t.token.equals(cookie)) {
                    token = t;
                }
            }
            if (token == null) {
                return Reply.error(13, "LSN0613E GETOBSREPORTS: token " + cookie + " not held");
            }
            if (profiles.isEmpty()) {
                profiles = token.profiles;
            }
        }

        State.Observation obs;
        try {
            obs = state.findObservation(stc, Integer.parseInt(reqno));
        } catch (NumberFormatException e) {
            obs = null;
        }
        List<State.Observation> tagged = new ArrayList<>();
        boolean own = false;
        for (String p : profiles) {
            Map<String, String> kw = keywords(p);
            String dsn = kw.getOrDefault("INPUTDSN", "");
            if ("TAGGED".equals(kw.get("TYPE"))) {
                State.Observation t = findByDsname(state, dsn);
                if (t == null) {
                    return Reply.error(Reply.RC_REFUSED, "LSN0614E GETOBSREPORTS: no sample data set " + dsn);
                }
                tagged.add(t);
            } else if (obs != null && dsn.equals(obs.dsname)) {
                own = true;
            }
        }
        if (obs == null || obs.dsname.isEmpty() || !own) {
            return Reply.error(13, "LSN0615E GETOBSREPORTS: no sample data set for observation " + stc + "/" + reqno);
        }
        if (token != null && !state.reportTokens.contains(token)) {
            state.reportTokens.add(token);
        }

        if (itag != null) {
            if (sections.size() != 1) {
                return Reply.error(Reply.RC_BAD_REQUEST, "LSN0616E GETOBSREPORTS: SECTDETL needs one SECTION");
            }
            String id = sections.keySet().iterator().next();
            if (lcmd.equals("ex")) {
                return Reply.ok(explain(obs, itag).getBytes(Reply.EBCDIC)).setDescriptor(SQL_DESCRIPTOR);
            }
            Report detail = detail(obs, id, itag, lcmd);
            if (detail == null) {
                return Reply.error(Reply.RC_REFUSED, "LSN0617E GETOBSREPORTS: no detail for " + itag + " in " + id);
            }
            return pvml(List.of(detail));
        }

        List<Report> reports = new ArrayList<>();
        for (Map.Entry<String, List<String>> section : sections.entrySet()) {
            Report r = report(obs, tagged, section.getKey(), options(section.getValue()));
            if (r != null) {
                reports.add(r);
            }
        }
        switch (format) {
            case "XML":
                return Reply.ok(xml(obs, reports)).setDescriptor(REPORTS_DESCRIPTOR);
            case "PDF":
                return Reply.ok(pdf(obs, reports)).setDescriptor(REPORTS_DESCRIPTOR);
            default:
                return pvml(reports);
        }
    }

    private static State.Observation findByDsname(State state, String dsn) {
        for (State.Observation o : state.observations) {
            if (!o.dsname.isEmpty() && o.dsname.equals(dsn)) {
                return o;
            }
        }
        return null;
    }

    /** KEY=value words of a card, keys upper case. */
    private static Map<String, String> keywords(String card) {
        Map<String, String> kw = new LinkedHashMap<>();
        for (String w : card.trim().split(" +")) {
            int eq = w.indexOf('=');
            if (eq > 0) {
                kw.put(w.substring(0, eq).toUpperCase(Locale.ROOT), w.substring(eq + 1));
            }
        }
        return kw;
    }

    private static Map<String, String> options(List<String> cards) {
        Map<String, String> opts = new LinkedHashMap<>();
        for (String o : cards) {
            int eq = o.indexOf('=');
            if (eq > 0) {
                opts.put(o.substring(0, eq), o.substring(eq + 1));
            }
        }
        return opts;
    }

    // ---- the measured data, made up from the observation's values --------------------------------

    static class Module {
        String name;
        String category;
        int samples;
        List<String> csects = new ArrayList<>();
        List<Integer> csectSamples = new ArrayList<>();
    }

    /** The modules of an observation: the same names for the same job, the counts per request. */
    static List<Module> modules(State.Observation o) {
        String prefix = (o.jobname + "XXXX").substring(0, 4);
        String[][] pool = { { prefix + "MAIN", "APPLCN" }, { prefix + "CALC", "APPLCN" }, { prefix + "SORT", "APPLCN" },
                { prefix + "IO01", "APPLCN" }, { prefix + "RPT1", "APPLCN" }, { "LIBSTR", "SYSTEM" }, { "SYSIOMGR", "SYSTEM" },
                { "DATAMGR", "SYSTEM" }, { "ZMATH", "SYSTEM" }, { "NOSYMB", "NOSYMB" } };
        Random random = new Random(o.reqnum * 7919L + o.jobname.hashCode());
        int[] weights = new int[pool.length];
        int total = 0;
        for (int i = 0; i < pool.length; i++) {
            weights[i] = 1 + random.nextInt(100);
            total += weights[i];
        }
        List<Module> modules = new ArrayList<>();
        int left = o.samplesDone;
        for (int i = 0; i < pool.length; i++) {
            Module m = new Module();
            m.name = pool[i][0];
            m.category = (o.features & 0x08) != 0 && i == 3 ? "DB2SQL" : pool[i][1];
            m.samples = i == pool.length - 1 ? left : o.samplesDone * weights[i] / total;
            left -= m.samples;
            int csleft = m.samples;
            for (int c = 1; c <= 3; c++) {
                m.csects.add(m.name.substring(0, Math.min(6, m.name.length())) + "C" + c);
                int n = c == 3 ? csleft : csleft * (1 + random.nextInt(60)) / 100;
                m.csectSamples.add(n);
                csleft -= n;
            }
            modules.add(m);
        }
        return modules;
    }

    static String percent(int part, int total) {
        return String.format(Locale.ROOT, "%.2f", total == 0 ? 0.0 : part * 100.0 / total);
    }

    static String bar(int part, int total) {
        return "*".repeat(total == 0 ? 0 : (int) Math.round(part * 30.0 / total));
    }

    static final String[] SQL = { "SELECT NAME, SALARY FROM PAYROLL.EMPLOYEE WHERE DEPT = ?",
            "UPDATE PAYROLL.EMPLOYEE SET SALARY = ? WHERE EMPNO = ?", "SELECT COUNT(*) FROM PAYROLL.HISTORY WHERE YEAR = ?",
            "INSERT INTO PAYROLL.AUDIT VALUES (?, ?, CURRENT TIMESTAMP)" };

    // ---- reports ---------------------------------------------------------------------------------

    /**
     * One report being written, as report file lines: type, level, entry, state, keys, spans, text
     * (tab-separated).
     */
    static class Report {
        final String id;
        final List<String> lines = new ArrayList<>();
        int entries;

        Report(String id, State.Observation o) {
            this.id = id;
            String title = TITLES.get(id);
            header(String.format("%-44s%s  Request %04d  %s", id + "  " + title, o.jobname, o.reqnum, o.stc),
                    span(0, id.length() + 2 + title.length(), "b", "", false, true, "", ""));
            header("");
        }

        void header(String text, String... spans) {
            lines.add("H\t0\t\t\t\t" + String.join(",", spans) + "\t" + text);
        }

        /** A line that heads an entry (numeric link); the entry is sent expanded. */
        int entry(int level, boolean hasLines, String keys, String text, String... spans) {
            entries++;
            lines.add("B\t" + level + "\t" + entries + "\t" + (hasLines ? "-" : "") + "\t" + keys + "\t" + String.join(",", spans) + "\t" + text);
            return entries;
        }

        void line(int level, String keys, String text, String... spans) {
            lines.add("B\t" + level + "\t\t\t" + keys + "\t" + String.join(",", spans) + "\t" + text);
        }
    }

    static String span(int col, int len, String fg, String bg, boolean underline, boolean bold, String link, String detail) {
        return col + "|" + len + "|" + fg + "|" + bg + "|" + (underline ? "true" : "") + "|" + (bold ? "true" : "") + "|" + link + "|" + detail;
    }

    /** The report of section id, or null when the observation has no data for it. */
    static Report report(State.Observation o, List<State.Observation> tagged, String id, Map<String, String> opts) {
        if (!TITLES.containsKey(id) || (id.equals("F01") && (o.features & 0x08) == 0) || (id.equals("J01") && (o.features & 0x800) == 0)
                || (id.equals("B01") && (o.features & 0x40000) == 0) || (id.startsWith("V") && tagged.isEmpty())) {
            return null;
        }
        if (id.startsWith("X")) {
            boolean cics = false;
            for (State.Observation t : tagged) {
                cics |= (t.features & 0x02) != 0;
            }
            if (!cics) {
                return null;
            }
        }
        Report r = new Report(id, o);
        List<Module> modules = modules(o);
        int total = o.samplesDone;
        switch (id) {
            case "S01":
                r.line(0, "", String.format("%-24s%s", "Job name", o.jobname));
                r.line(0, "", String.format("%-24s%s", "Description", o.description));
                r.line(0, "", String.format("%-24s%s", "Sample data set", o.dsname));
                r.line(0, "", String.format("%-24s%s", "System", o.system));
                r.line(0, "", String.format("%-24s%s", "Session start", o.sessionStart));
                r.line(0, "", String.format("%-24s%s", "Session end", o.sessionEnd));
                r.line(0, "", String.format("%-24s%d of %d", "Samples taken", o.samplesDone, o.samples));
                r.line(0, "", String.format("%-24s%d s", "Duration", o.duration));
                r.line(0, "", "");
                r.line(0, "", "CPU usage by module: see report C02", span(25, 10, "b", "", true, false, "EC02", ""));
                break;
            case "C01": {
                r.header(String.format("%-30s%8s  %7s", "Category / Module", "Samples", "Percent"));
                for (String category : new String[] { "APPLCN", "DB2SQL", "SYSTEM", "NOSYMB" }) {
                    int n = 0;
                    List<Module> in = new ArrayList<>();
                    for (Module m : modules) {
                        if (m.category.equals(category)) {
                            n += m.samples;
                            in.add(m);
                        }
                    }
                    if (in.isEmpty()) {
                        continue;
                    }
                    r.entry(0, true, "cpu=" + percent(n, total) + ";name=" + category,
                            String.format("%-30s%8d  %7s %s", category, n, percent(n, total), bar(n, total)),
                            span(0, category.length(), "b", "", true, true, String.valueOf(r.entries + 1), ""),
                            span(48, bar(n, total).length(), "t", "", false, false, "", ""));
                    for (Module m : in) {
                        r.line(1, "cpu=" + percent(m.samples, total) + ";name=" + m.name,
                                String.format("  %-28s%8d  %7s", m.name, m.samples, percent(m.samples, total)));
                    }
                }
                break;
            }
            case "C02": {
                r.header(String.format("%-30s%8s  %7s", "Module / Csect", "Samples", "Percent"),
                        span(0, 6, "bl", "", true, true, "0", ""), span(40, 7, "bl", "", true, true, "0", ""));
                List<Module> sorted = new ArrayList<>(modules);
                if ("name".equals(opts.get("sequence"))) {
                    sorted.sort((a, b) -> a.name.compareTo(b.name));
                } else {
                    sorted.sort((a, b) -> b.samples - a.samples);
                }
                int top = Integer.parseInt(opts.getOrDefault("top", "10"));
                for (int i = 0; i < Math.min(top, sorted.size()); i++) {
                    Module m = sorted.get(i);
                    r.entry(0, true, "cpu=" + percent(m.samples, total) + ";name=" + m.name,
                            String.format("%-30s%8d  %7s %s", m.name, m.samples, percent(m.samples, total), bar(m.samples, total)),
                            span(0, m.name.length(), "b", "", true, false, String.valueOf(r.entries + 1),
                                    m.name + ";" + String.format("%06X", 0x1000 + modules.indexOf(m) * 0x200)),
                            span(48, bar(m.samples, total).length(), m.samples * 10 > total ? "r" : "g", "", false, false, "", ""));
                    for (int c = 0; c < m.csects.size(); c++) {
                        int n = m.csectSamples.get(c);
                        r.line(1, "cpu=" + percent(n, total) + ";name=" + m.csects.get(c),
                                String.format("  %-28s%8d  %7s", m.csects.get(c), n, percent(n, total)));
                    }
                }
                r.line(0, "", String.format("%-30s%8d  %7s", "Total", total, "100.00"), span(0, 5, "bl", "", false, true, "", ""));
                break;
            }
            case "D01": {
                r.header(String.format("%-30s%8s  %7s", "Task / Delay", "Samples", "Percent"));
                Random random = new Random(o.reqnum);
                String[] delays = { "File I/O", "Enqueue", "Wait for event" };
                for (int t = 1; t <= 3; t++) {
                    int[] n = new int[delays.length];
                    int sum = 0;
                    for (int d = 0; d < delays.length; d++) {
                        n[d] = random.nextInt(Math.max(1, total / 10));
                        sum += n[d];
                    }
                    String task = "TCB" + t + " " + (t == 1 ? o.jobname : "SUBTASK" + t);
                    r.entry(0, true, "", String.format("%-30s%8d  %7s", task, sum, percent(sum, total)),
                            span(0, task.length(), "b", "", true, false, String.valueOf(r.entries + 1), ""));
                    for (int d = 0; d < delays.length; d++) {
                        r.line(1, "", String.format("  %-28s%8d  %7s", delays[d], n[d], percent(n[d], total)));
                    }
                }
                break;
            }
            case "F01": {
                r.header(String.format("%-6s%-58s%8s  %7s", "Stmt", "SQL statement", "Calls", "CPU %"),
                        span(0, 4, "bl", "", true, true, "0", ""));
                Random random = new Random(o.reqnum * 31L);
                for (int q = 0; q < SQL.length; q++) {
                    int calls = 100 + random.nextInt(5000);
                    int cpu = random.nextInt(Math.max(1, total / 4));
                    String stmt = String.format("%04d", q + 1);
                    r.entry(0, false, "cpu=" + percent(cpu, total) + ";calls=" + calls,
                            String.format("%-6s%-58s%8d  %7s", stmt, SQL[q], calls, percent(cpu, total)),
                            span(0, 4, "b", "", true, false, String.valueOf(r.entries + 1), "Q" + stmt + ";" + String.format("%06X", 0x2000 + q * 0x80)));
                }
                break;
            }
            case "J01":
                r.line(0, "", String.format("%-40s%8s", "Method", "Samples"));
                r.line(0, "", String.format("%-40s%8d", "com.example.app.Main.run", total / 2));
                r.line(0, "", String.format("%-40s%8d", "java.util.HashMap.get", total - total / 2));
                break;
            case "B01":
                r.line(0, "", String.format("%-40s%8s", "Request", "Samples"));
                r.line(0, "", String.format("%-40s%8d", "/app/order", total));
                break;
            case "V01": {
                StringBuilder head = new StringBuilder(String.format("%-16s%10s", "Module", o.reqnum + " %"));
                for (State.Observation t : tagged) {
                    head.append(String.format("%10s%8s", t.reqnum + " %", "Change"));
                }
                r.header(head.toString());
                for (Module m : modules) {
                    StringBuilder text = new StringBuilder(String.format("%-16s%10s", m.name, percent(m.samples, total)));
                    List<String> spans = new ArrayList<>();
                    for (State.Observation t : tagged) {
                        int other = 0;
                        for (Module tm : modules(t)) {
                            if (tm.name.equals(m.name)) {
                                other = tm.samples;
                            }
                        }
                        double change = (t.samplesDone == 0 ? 0 : other * 100.0 / t.samplesDone) - (total == 0 ? 0 : m.samples * 100.0 / total);
                        text.append(String.format(Locale.ROOT, "%10s%+8.2f", percent(other, t.samplesDone), change));
                        spans.add(span(text.length() - 8, 8, change > 0 ? "red" : "g", "", false, change > 0, "", ""));
                    }
                    r.line(0, "", text.toString(), spans.toArray(new String[0]));
                }
                break;
            }
            case "X01": {
                List<State.Observation> all = new ArrayList<>();
                all.add(o);
                all.addAll(tagged);
                StringBuilder head = new StringBuilder(String.format("%-10s", "Tran"));
                for (State.Observation t : all) {
                    head.append(String.format("%12s", "Req " + t.reqnum));
                }
                r.header(head.toString());
                for (String tran : new String[] { "ORD1", "ORD2", "INQ1", "PAY1" }) {
                    StringBuilder text = new StringBuilder(String.format("%-10s", tran));
                    for (State.Observation t : all) {
                        Random random = new Random(t.reqnum * 131L + tran.hashCode());
                        text.append(String.format("%12d", (t.features & 0x02) != 0 ? random.nextInt(Math.max(1, t.samplesDone / 4)) : 0));
                    }
                    r.line(0, "", text.toString(), span(0, 4, "b", "", false, true, "", ""));
                }
                break;
            }
            default:
                break;
        }
        return r;
    }

    /** The detail of one line of report id (lcmd "" detail, "m" module information, "p"/"++" source). */
    static Report detail(State.Observation o, String id, String itag, String lcmd) {
        Report r = new Report(id, o);
        String what = lcmd.equals("m") ? "Module information" : lcmd.equals("p") || lcmd.equals("++") ? "Source mapping" : "Detail";
        r.header(what + " for " + itag, span(0, what.length(), "bl", "", false, true, "", ""));
        if (id.equals("F01") && itag.startsWith("Q")) {
            int q = Integer.parseInt(itag.substring(1)) - 1;
            if (q < 0 || q >= SQL.length) {
                return null;
            }
            r.line(0, "", "Statement " + itag.substring(1) + ": " + SQL[q]);
            r.line(0, "", "Issued by module " + modules(o).get(0).name);
            return r;
        }
        for (Module m : modules(o)) {
            if (m.name.equals(itag)) {
                if (lcmd.equals("m")) {
                    r.line(0, "", String.format("%-20s%s", "Module", m.name));
                    r.line(0, "", String.format("%-20s%s", "Load library", o.jobname + ".LOADLIB"));
                    r.line(0, "", String.format("%-20s%d bytes", "Size", 4096 + m.name.length() * 512));
                } else {
                    r.line(0, "", String.format("%-12s%-10s%8s", "Offset", "Csect", "Samples"));
                    for (int c = 0; c < m.csects.size(); c++) {
                        r.line(0, "", String.format("%-12s%-10s%8d", String.format("+%06X", c * 0x140), m.csects.get(c), m.csectSamples.get(c)));
                    }
                }
                return r;
            }
        }
        return null;
    }

    /** The Db2 explain text of statement itag ("Q0001"). */
    static String explain(State.Observation o, String itag) {
        int q = itag.startsWith("Q") ? Integer.parseInt(itag.substring(1)) - 1 : 0;
        String sql = SQL[Math.max(0, Math.min(q, SQL.length - 1))];
        return "EXPLAIN PLAN FOR STATEMENT " + itag.substring(1) + "\n" + sql + "\n\n"
                + String.format("%-8s%-10s%-10s%-20s%s%n", "QUERYNO", "METHOD", "ACCESS", "TABLE", "INDEX")
                + String.format("%-8s%-10s%-10s%-20s%s%n", itag.substring(1), "0", sql.startsWith("INSERT") ? "" : "I",
                        sql.substring(sql.indexOf("PAYROLL.")).split(" ")[0], "IX" + o.jobname);
    }

    // ---- formats ---------------------------------------------------------------------------------

    private static Reply pvml(List<Report> reports) {
        List<byte[]> entries = new ArrayList<>();
        for (Report r : reports) {
            byte[] text = (String.join("\n", r.lines) + "\n").getBytes(Reply.EBCDIC);
            entries.add(ByteBuffer.allocate(8 + text.length).putInt(8 + text.length).put(Reply.text(r.id, 4)).put(text).array());
        }
        return Reply.variableList(REPORTS_DESCRIPTOR, entries);
    }

    private static String textOf(String line) {
        return line.split("\t", 7)[6];
    }

    private static byte[] xml(State.Observation o, List<Report> reports) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        x.append("<observationReports stc=\"").append(o.stc).append("\" reqnum=\"").append(o.reqnum).append("\" jobname=\"")
                .append(o.jobname).append("\">\n");
        for (Report r : reports) {
            x.append("  <report id=\"").append(r.id).append("\" title=\"").append(TITLES.get(r.id)).append("\">\n");
            for (String line : r.lines) {
                String[] f = line.split("\t", 7);
                x.append("    <line type=\"").append(f[0]).append("\" level=\"").append(f[1]).append("\">")
                        .append(f[6].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</line>\n");
            }
            x.append("  </report>\n");
        }
        return x.append("</observationReports>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A plain PDF: the report lines in Courier, 60 lines a page. */
    private static byte[] pdf(State.Observation o, List<Report> reports) {
        List<String> lines = new ArrayList<>();
        for (Report r : reports) {
            for (String line : r.lines) {
                lines.add(textOf(line));
            }
            lines.add("");
        }
        int pages = Math.max(1, (lines.size() + 59) / 60);
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++) {
            kids.append(4 + 2 * p).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Courier >>");
        for (int p = 0; p < pages; p++) {
            StringBuilder content = new StringBuilder("BT /F1 8 Tf 30 800 Td 12 TL\n");
            for (String line : lines.subList(p * 60, Math.min(lines.size(), p * 60 + 60))) {
                content.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
            }
            content.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * p) + " 0 R >>");
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R /Info << /Title (")
                .append(o.jobname).append(' ').append(o.reqnum).append(") >> >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
