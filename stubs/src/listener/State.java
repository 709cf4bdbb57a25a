package listener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * What the stand-in listener knows: loaded from the data file (see stubs/data/listener.txt for
 * the format), kept in memory, changed by requests.
 *
 * Locking: the Listener runs every command handler while holding this object's monitor, so a
 * handler may read and change the collections freely. Anything else touching the state (a test
 * in the same JVM, say) does it inside {@code synchronized (state) { ... }}.
 *
 * Extending: each area keeps its own public fields here (one block per area) and its own record
 * types in the data file. To add a record type, add a case to {@link #apply(DataLine)} that turns
 * the line into the area's objects.
 */
public class State {

    // ---- connection area (ConnectionCommands) ------------------------------------------------

    /** The HANDSHAKE reply values. */
    public final Levels levels = new Levels();
    /** Users by upper-case id, in file order. */
    public final Map<String, User> users = new LinkedHashMap<>();
    /** The one system the listener runs on. */
    public HostSystem system = new HostSystem();
    /** Started tasks by upper-case id, in file order. */
    public final Map<String, Stc> stcs = new LinkedHashMap<>();

    // ---- observations area (ObservationsCommands) ----------------------------------------------

    /** Observations of every STC, in file order; Observation.stc names the STC. */
    public final List<Observation> observations = new ArrayList<>();

    // ---- records of types no area has claimed yet (kept so nothing is lost silently) ---------

    public final List<DataLine> otherLines = new ArrayList<>();

    // ---- reports area (ReportsCommands) --------------------------------------------------------

    /** Report tokens (cookies) held by GETOBSREPORTS until CLOSEOBSREPORTS, in creation order. */
    public final List<ReportToken> reportTokens = new ArrayList<>();
    /** The sequence number of the next token. */
    public int nextTokenSeqno = 1;

    public static class ReportToken {
        /** 8 characters. */
        public String token;
        public String user;
        public String stc;
        /** The request number as the client sent it ("0042"). */
        public String reqno;
        public int seqno;
        /** The PROFILE cards of the request that made the token; later requests reuse them. */
        public List<String> profiles = new ArrayList<>();
    }

    // ---- requests area (RequestCommands) -------------------------------------------------------

    /** Jobs running now (GETACTIVEJOBLIST, GETACTIVEJOBLISTFORIMS), in file order. */
    public final List<ActiveJob> activeJobs = new ArrayList<>();
    /** The systems of the sysplex (GETSYSPLEXLIST), in file order. */
    public final List<String> sysplexSystems = new ArrayList<>();
    /** Catalogued data sets by name (GETDATASETLIST, EXPORT, IMPORT), in creation order. */
    public final Map<String, Dataset> datasets = new LinkedHashMap<>();

    public static class ActiveJob {
        public String jobname;
        /** J job, S started task, T TSO user. */
        public String type = "J";
        public String jobid = "";
        public String step = "";
        public String procStep = "";
        public String asid = "";
        public String asidx = "";
        /** Hundredths of a percent, at most 5 digits. */
        public int cpu;
        /** Hundredths of a percent, at most 7 digits. */
        public int sio;
        public String system = "";
        /** The IMS subsystem of an IMS region, "" for other jobs. */
        public String imsId = "";
    }

    public static class Dataset {
        public String name;
        /** A non-VSAM, V VSAM (listed by GETDATASETLIST but not offered by the client). */
        public String type = "A";
        /** The observation an EXPORT wrote into it (a copy), or null. */
        public Observation export;
    }

    // ------------------------------------------------------------------------------------------

    public static class Levels {
        /** "(VVVRRRMMM,FFFFF)" */
        public String compatGui = "(000000000,00000)";
        public String dlGui = "(000000000,00000)";
        public int keepAliveSecs = 30;
        public int maxCookies = 5;
        public boolean email = false;
    }

    public static class User {
        public String id;
        public String password;
        public boolean spmAdmin;
    }

    public static class HostSystem {
        public String name = "SYSA";
        public String osName = "z/OS";
        public String version = "02";
        public String release = "05";
        public String mod = "00";
        public String gmtOffset = "+0000";
    }

    public static class Stc {
        // GETSTCLIST fields
        public String id;
        public String version = "";
        public String jobname = "";
        /** yyyyMMdd; sent as an int whose hex digits spell it. */
        public String startDate = "20260101";
        /** HHmmssSS; sent as an int whose hex digits spell it. */
        public String startTime = "00000000";
        public String hlq = "";
        public String sysplex = "";
        public boolean up = true;
        public Props props = new Props();
    }

    /** GETSTCPROPERTIES values; digit fields stay text, as they travel. */
    public static class Props {
        public String hlq = "";
        public String maxSampleRate = "099999";
        public String maxSampleSize = "150000";
        public String sampleDuration = "0030";
        public String samples = "00001000";
        /** Byte 0x4D: 0x10 DefLocSys, 0x08 DB2I enabled, 0x02 IMSI enabled. */
        public int flags;
        /** Byte 0x4E: 0x80 ADABAS, 0x04 USS observations allowed, 0x02 Natural. */
        public int flags2;
        /** Byte 0x4F: 0x40 desc required, 0x20 fill defaults, 0x08 secure import, 0x04 DB2I display, 0x02 IMSI display, 0x01 CICSI. */
        public int flags3;
        /** Byte 0x50: 0x80 CICS, 0x40 DB2, 0x20 DB2I, 0x10 DB2V, 0x08 IMS, 0x04 IMSI, 0x02 MQ, 0x01 JAVA. */
        public int extractors;
        /** Byte 0x51: 0x80 ADA, 0x40 NAT, 0x20 CDB2, 0x10 CICSI, 0x08 WAS, 0x04 DB2X. */
        public int extractors2;
        public int db2iMax;
        public int imsiMax;
        public String expiryDays = "0180";
        public String expiryProtection = "N";
        public int ussMax;
        public String multiJobLimit = "20";
        /** 0..255; 255 turns expiry colouring off. */
        public int expWarnDays = 255;
        /** Byte 0x62: 0x10 WAS enabled, 0x02 DB2X enabled. */
        public int flags4;
    }

    /**
     * One observation request of an STC and the outcome of its session. GETOBSLIST lists it; the
     * request values are those of the PME record (GETOBSDETAIL), so requests that create, change,
     * keep, cancel or delete an observation change these fields and the next list shows it.
     */
    public static class Observation {
        public String stc;
        public int reqnum;
        /** The parent's reqnum; 0 for a top-level observation. */
        public int reqlink;
        /** " " single job, J multi-job, I IMS mass, M steps or schedule, T threshold, U USS, P a scheduled run, X trigger. */
        public String variant = " ";
        public String owner = "";
        public String jobname = "";
        public String description = "";
        /** The systems the request may run on (PME 0x68), "*" any. */
        public String systems = "*";
        /** The system the session ran on. */
        public String system = "";
        public String asid = "";
        /** N queued, A active, C ended, X stopped, F failed, I cancelled, S scheduled, R repeating. */
        public String status = "N";
        public String statusShort = "";
        public String statusLong = "";
        /** 1-based reason of an X, F or I status. */
        public int reasonCode;
        /** yyyyMMddHHmmss, "" when not set: the request (or the scheduled run), the session's start and end. */
        public String requested = "";
        public String sessionStart = "";
        public String sessionEnd = "";
        /** yyyyMMddHHmmss when the sample file is deleted, "" none. */
        public String deleteDate = "";
        /** Kept: never deleted (delete flag 1). */
        public boolean keep;
        public int samples;
        public int samplesDone;
        /** Milliseconds between samples. */
        public int interval;
        /** Seconds. */
        public int duration;
        /** PME 0x9C: 0x02 CICS, 0x04 IMS, 0x08 DB2, 0x10 MQ, 0x40 Natural, 0x200 DB2I, 0x400 IMSI, 0x800 Java, 0x2000 DB2V, 0x4000 ADABAS, 0x8000 CDB2, 0x20000 CICSI, 0x40000 WAS, 0x80000 DB2X. */
        public int features;
        /** PME 0x2B: 0x40 step number, 0x20 step name, 0x10 proc step, 0x08 program, 0x04 active job, 0x02 SYSCICS, 0x01 multi-step. */
        public int select;
        public int stepNum;
        public String stepName = "";
        public String procStep = "";
        public String program = "";
        /** The sample data set, "" when the session wrote none. */
        public String dsname = "";
        public int triggers;
        public int triggeredBy;
        public int repeatTimes;
        /** yyyyMMddHHmmss or "". */
        public String repeatBefore = "";
        public int pmexReqnum;
        public boolean imported;
        public boolean wasServant;
        /** Threshold (variant T) selection, "CPU=10 ELAPSEDTIME=60". */
        public String threshold = "";
        /** Variant M steps: -1 all steps, else the entries of steps. */
        public int stepsSched;
        /** Variant M steps, each "n" (step number), "PGM:name" (program) or "step[.procstep]". */
        public List<String> steps = new ArrayList<>();
        /** Variant M schedule: minutes after requested, flag 0x80 scheduled, 0x40 expired. */
        public List<int[]> schedule = new ArrayList<>();
        public String db2Type = "";
        public String db2Subsystem = "";
        public String db2Schema = "";
        public String db2Name = "";
        public String imsSubsystem = "";
        public String imsTran = "";
        public String imsProgram = "";
        public String imsUser = "";
        // request values of the PME record (GETOBSDETAIL) beyond the list's, set by RequestCommands
        /** PME 0x39E 0x40: measure to the end of the step. */
        public boolean toEndOfStep;
        /** Load libraries (up to 10), or with dirs the HFS directories text. */
        public List<String> libs = new ArrayList<>();
        public boolean dirs;
        public String dirsText = "";
        public String notify = "";
        /** Seconds. */
        public int delay;
        public int expDays;
        public int ussMax;
        public int db2iMax;
        public int imsiMax;
        public List<String> cicsTrans = new ArrayList<>();
        public List<String> cicsTerms = new ArrayList<>();
        public boolean nonTermCics = true;
        public boolean ddf;
        public String ddfCorrid = "";
        public String ddfEuserid = "";
        public String ddfWkstnid = "";
        /** The WAS filter of the PMEX record (pmexReqnum above 0); origin type J, H or I. */
        public String wasReq = "";
        public String wasApp = "";
        public String wasOrigType = "J";
        public String wasOrig = "";
        public String wasFex = "";
        public boolean wasNoImages;
        /** Minutes, for a job not yet active. */
        public int schdSpan;
        public int runAgainMins;
        public int runAgainFor;
        /** For an active job. */
        public int retryAfter;
        public int retryTimes;

        /** Sets the status code and its texts. */
        public void setStatus(String code) {
            status = code;
            statusShort = STATUS_TEXTS.getOrDefault(code, new String[] { code, code })[0];
            statusLong = STATUS_TEXTS.getOrDefault(code, new String[] { code, code })[1];
        }
    }

    /** Short and long status texts by status code. */
    public static final Map<String, String[]> STATUS_TEXTS = Map.of(
            "N", new String[] { "Queued", "Waiting for the job to start" },
            "A", new String[] { "Active", "Sampling in progress" },
            "C", new String[] { "Ended", "Sampling completed" },
            "X", new String[] { "Stopped", "Sampling stopped early" },
            "F", new String[] { "Failed", "Sampling failed" },
            "I", new String[] { "Cancel", "Cancelled before sampling" },
            "S", new String[] { "Sched", "Runs on a schedule" },
            "R", new String[] { "REPEAT", "Runs again when triggered" });

    public synchronized Observation findObservation(String stc, int reqnum) {
        for (Observation o : observations) {
            if (o.stc.equalsIgnoreCase(stc) && o.reqnum == reqnum) {
                return o;
            }
        }
        return null;
    }

    // ---- SPM area (SpmCommands) ------------------------------------------------------------

    /** Personal source mapping data sets (A04) by upper-case user id. */
    public final Map<String, List<SpmLib>> spmPersonalLibs = new LinkedHashMap<>();
    /** Common source mapping data sets (A05) by STC id. */
    public final Map<String, List<SpmLib>> spmCommonLibs = new LinkedHashMap<>();
    /** Source mapping directories (A03) by "<stc>-<reqnum 4 digits>", reqnum 0000 = all observations. */
    public final Map<String, List<SpmDir>> spmDirs = new LinkedHashMap<>();
    /** The data sets that exist (VALIDATE SPM), upper case. */
    public final Set<String> spmDatasets = new LinkedHashSet<>();
    /** The z/OS UNIX directories that exist (VALIDATE HFSDIRS). */
    public final Set<String> spmPaths = new LinkedHashSet<>();

    public static class SpmLib {
        /** L listing, A ADATA, S LANGX, D SYSDEBUG */
        public String fileType;
        /** O other, T 3rd party */
        public String repository;
        public String dsn;
    }

    public static class SpmDir {
        /** 2 digits, the search order within its observation */
        public String seq;
        /** 16 characters, when the entry was stored */
        public String time = "";
        public String path;
    }

    // ---- look-ups -----------------------------------------------------------------------------

    public synchronized User findUser(String id) {
        return id == null ? null : users.get(id.trim().toUpperCase(Locale.ROOT));
    }

    public synchronized Stc findStc(String id) {
        return id == null ? null : stcs.get(id.trim().toUpperCase(Locale.ROOT));
    }

    // ---- loading ------------------------------------------------------------------------------

    /** Reads a data file into a new State. Errors name the file and line. */
    public static State load(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        try {
            return parse(lines);
        } catch (IllegalArgumentException e) {
            throw new IOException(file + ":" + e.getMessage(), e);
        }
    }

    /** Builds a State from the lines of a data file (handy for tests in the same JVM). */
    public static State parse(List<String> lines) {
        State state = new State();
        for (DataLine line : DataLine.split(lines)) {
            try {
                state.apply(line);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(line.lineNumber + ": " + line.type + ": " + e.getMessage(), e);
            }
            for (String key : line.unusedKeys()) {
                System.err.println("listener: data line " + line.lineNumber + ": " + line.type + " has no field " + key + " (ignored)");
            }
        }
        return state;
    }

    /** Turns one data line into state; one case per record type. */
    protected void apply(DataLine line) {
        switch (line.type) {
            case "LEVELS":
                levels.compatGui = line.level("compatgui", levels.compatGui);
                levels.dlGui = line.level("dlgui", levels.dlGui);
                levels.keepAliveSecs = line.integer("keepalive", levels.keepAliveSecs);
                levels.maxCookies = line.integer("maxcookies", levels.maxCookies);
                levels.email = line.yesNo("email", levels.email);
                break;
            case "USER": {
                User u = new User();
                u.id = line.text("id", 8).toUpperCase(Locale.ROOT);
                u.password = line.required("password");
                u.spmAdmin = line.yesNo("spmadmin", false);
                users.put(u.id, u);
                break;
            }
            case "SYSTEM":
                system.name = line.text("name", 8, system.name);
                system.osName = line.text("os", 16, system.osName);
                system.version = line.text("version", 2, system.version);
                system.release = line.text("release", 2, system.release);
                system.mod = line.text("mod", 2, system.mod);
                system.gmtOffset = line.text("gmt", 5, system.gmtOffset);
                break;
            case "STC": {
                Stc s = new Stc();
                s.id = line.text("id", 4).toUpperCase(Locale.ROOT);
                s.version = line.text("version", 8, s.version);
                s.jobname = line.text("jobname", 8, s.jobname);
                s.startDate = line.date("startdate", s.startDate);
                s.startTime = line.time("starttime", s.startTime);
                s.hlq = line.text("hlq", 17, s.hlq);
                s.sysplex = line.text("sysplex", 8, s.sysplex);
                s.up = line.choice("status", "UP", "UP", "DOWN").equals("UP");
                s.props.hlq = s.hlq;
                stcs.put(s.id, s);
                break;
            }
            case "ACTIVEJOB": {
                ActiveJob j = new ActiveJob();
                j.jobname = line.text("jobname", 8).toUpperCase(Locale.ROOT);
                j.type = line.choice("type", "J", "J", "S", "T");
                j.jobid = line.text("jobid", 8, j.jobid);
                j.step = line.text("step", 8, j.step);
                j.procStep = line.text("procstep", 8, j.procStep);
                j.asid = line.text("asid", 5, j.asid);
                j.asidx = line.text("asidx", 4, j.asidx);
                j.cpu = DataLine.range("cpu", line.integer("cpu", 0), 0, 99999);
                j.sio = DataLine.range("sio", line.integer("sio", 0), 0, 9999999);
                j.system = line.text("system", 8, system.name);
                j.imsId = line.text("imsid", 4, j.imsId);
                activeJobs.add(j);
                break;
            }
            case "SYSPLEX":
                for (String name : line.required("systems").split(",")) {
                    sysplexSystems.add(DataLine.checkWidth("systems", name.trim().toUpperCase(Locale.ROOT), 8));
                }
                break;
            case "DATASET": {
                Dataset d = new Dataset();
                d.name = line.text("name", 44).toUpperCase(Locale.ROOT);
                d.type = line.choice("type", "A", "A", "V");
                String export = line.get("export");
                if (export != null) {
                    String[] f = export.split(":");
                    Observation o = f.length == 2 ? findObservation(f[0], Integer.parseInt(f[1])) : null;
                    if (o == null) {
                        throw new IllegalArgumentException("export=" + export + " names no observation <stc>:<reqnum> above this line");
                    }
                    d.export = RequestCommands.copy(o);
                }
                datasets.put(d.name, d);
                break;
            }
            case "STCPROPS": {
                String id = line.required("stc");
                Stc s = findStc(id);
                if (s == null) {
                    throw new IllegalArgumentException("no STC " + id + " above this line");
                }
                Props p = s.props;
                p.hlq = line.text("hlq", 17, p.hlq);
                p.maxSampleRate = line.digits("maxrate", 6, p.maxSampleRate);
                p.maxSampleSize = line.digits("maxsize", 6, p.maxSampleSize);
                p.sampleDuration = line.digits("duration", 4, p.sampleDuration);
                p.samples = line.digits("samples", 8, p.samples);
                p.flags = line.byteValue("flags", p.flags);
                p.flags2 = line.byteValue("flags2", p.flags2);
                p.flags3 = line.byteValue("flags3", p.flags3);
                p.extractors = line.byteValue("extractors", p.extractors);
                p.extractors2 = line.byteValue("extractors2", p.extractors2);
                p.db2iMax = line.shortValue("db2imax", p.db2iMax);
                p.imsiMax = line.shortValue("imsimax", p.imsiMax);
                p.expiryDays = line.digits("expirydays", 4, p.expiryDays);
                p.expiryProtection = line.text("expiryprot", 1, p.expiryProtection);
                p.ussMax = line.shortValue("ussmax", p.ussMax);
                p.multiJobLimit = line.digits("multijob", 2, p.multiJobLimit);
                p.expWarnDays = line.byteValue("expwarndays", p.expWarnDays);
                p.flags4 = line.byteValue("flags4", p.flags4);
                break;
            }
            case "OBS": {
                Observation o = new Observation();
                String id = line.required("stc");
                if (findStc(id) == null) {
                    throw new IllegalArgumentException("no STC " + id + " above this line");
                }
                o.stc = findStc(id).id;
                o.reqnum = line.integer("reqnum", 0);
                if (o.reqnum <= 0 || findObservation(o.stc, o.reqnum) != null) {
                    throw new IllegalArgumentException("needs a new reqnum= above 0");
                }
                o.reqlink = line.integer("parent", 0);
                if (o.reqlink != 0 && findObservation(o.stc, o.reqlink) == null) {
                    throw new IllegalArgumentException("no observation " + o.reqlink + " of " + o.stc + " above this line");
                }
                o.variant = line.choice("variant", " ", " ", "J", "I", "M", "T", "U", "P", "X");
                o.owner = line.text("owner", 8).toUpperCase(Locale.ROOT);
                o.jobname = line.text("jobname", 8, o.jobname).toUpperCase(Locale.ROOT);
                o.description = line.text("descr", 48, o.description);
                o.systems = line.text("systems", 8, o.systems);
                o.system = line.text("system", 8, o.system);
                o.asid = line.text("asid", 4, o.asid);
                o.setStatus(line.choice("status", "N", "N", "A", "C", "X", "F", "I", "S", "R"));
                o.statusShort = line.text("statusshort", 8, o.statusShort);
                o.reasonCode = line.integer("reason", 0);
                o.requested = stamp(line, "requested");
                o.sessionStart = stamp(line, "start");
                o.sessionEnd = stamp(line, "end");
                o.repeatBefore = stamp(line, "repeatbefore");
                int deleteDays = line.integer("deletedays", 0);
                if (deleteDays != 0) {
                    o.deleteDate = new SimpleDateFormat("yyyyMMddHHmmss")
                            .format(new java.util.Date(System.currentTimeMillis() + deleteDays * 86400000L));
                }
                o.keep = line.yesNo("keep", false);
                o.samples = line.integer("samples", 0);
                o.samplesDone = line.integer("done", 0);
                o.interval = line.integer("interval", 0);
                o.duration = line.integer("duration", 0);
                o.features = line.integer("features", 0);
                o.select = line.byteValue("select", 0);
                o.stepNum = line.integer("stepnum", 0);
                o.stepName = line.text("stepname", 8, o.stepName).toUpperCase(Locale.ROOT);
                o.procStep = line.text("procstep", 8, o.procStep).toUpperCase(Locale.ROOT);
                o.program = line.text("program", 8, o.program).toUpperCase(Locale.ROOT);
                o.dsname = line.text("dsname", 44, o.dsname).toUpperCase(Locale.ROOT);
                o.triggers = line.integer("triggers", 0);
                o.triggeredBy = line.integer("triggeredby", 0);
                o.repeatTimes = line.integer("repeat", 0);
                o.pmexReqnum = line.integer("pmex", 0);
                o.imported = line.yesNo("imported", false);
                o.wasServant = line.yesNo("wasservant", false);
                o.threshold = line.text("threshold", 64, o.threshold);
                o.stepsSched = line.shortValue("stepssched", 0);
                String steps = line.text("steps", 400, "");
                for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
                    o.steps.add(step.toUpperCase(Locale.ROOT));
                }
                if (o.steps.size() > 20) {
                    throw new IllegalArgumentException("more than 20 steps");
                }
                String schedule = line.text("schedule", 400, "");
                for (String entry : schedule.isEmpty() ? new String[0] : schedule.split(",")) {
                    int flag = entry.endsWith("S") ? 0x80 : entry.endsWith("E") ? 0x40 : 0;
                    o.schedule.add(new int[] { Integer.parseInt(entry.replaceAll("[SE]$", "")), flag });
                }
                if (o.schedule.size() > 20) {
                    throw new IllegalArgumentException("more than 20 schedule entries");
                }
                o.db2Type = line.text("db2type", 1, o.db2Type);
                o.db2Subsystem = line.text("db2ssid", 4, o.db2Subsystem);
                o.db2Schema = line.text("db2schema", 32, o.db2Schema);
                o.db2Name = line.text("db2name", 32, o.db2Name);
                o.imsSubsystem = line.text("imsid", 4, o.imsSubsystem);
                o.imsTran = line.text("imstran", 8, o.imsTran);
                o.imsProgram = line.text("imsprog", 8, o.imsProgram);
                o.imsUser = line.text("imsuser", 8, o.imsUser);
                observations.add(o);
                break;
            }
            case "SPMDSN":
                spmDatasets.add(line.text("dsn", 44).toUpperCase(Locale.ROOT));
                break;
            case "SPMPATH":
                spmPaths.add(line.text("path", 150));
                break;
            case "SPMLIB": {
                SpmLib l = new SpmLib();
                l.fileType = line.choice("type", null, "L", "A", "S", "D");
                l.repository = line.choice("repository", "O", "O", "T");
                l.dsn = line.text("dsn", 44).toUpperCase(Locale.ROOT);
                String user = line.get("user");
                String stc = line.get("stc");
                if ((user == null) == (stc == null)) {
                    throw new IllegalArgumentException("needs either user= (personal) or stc= (common)");
                }
                if (user != null) {
                    spmPersonalLibs.computeIfAbsent(user.toUpperCase(Locale.ROOT), k -> new ArrayList<>()).add(l);
                } else {
                    spmCommonLibs.computeIfAbsent(stc.toUpperCase(Locale.ROOT), k -> new ArrayList<>()).add(l);
                }
                break;
            }
            case "SPMDIR": {
                String key = line.text("stc", 4).toUpperCase(Locale.ROOT) + "-"
                        + String.format("%04d", Integer.parseInt(line.digits("reqnum", 4, "0")));
                List<SpmDir> dirs = spmDirs.computeIfAbsent(key, k -> new ArrayList<>());
                SpmDir d = new SpmDir();
                d.seq = String.format("%02d", dirs.size() + 1);
                d.path = line.text("path", 150);
                dirs.add(d);
                break;
            }
            default:
                System.err.println("listener: data line " + line.lineNumber + ": record type " + line.type + " is not known (kept in otherLines)");
                line.markAllUsed();
                otherLines.add(line);
        }
    }

    /** yyyyMMddHHmm or yyyyMMddHHmmss, a real date and time, kept as yyyyMMddHHmmss; "" when absent. */
    private static String stamp(DataLine line, String key) {
        String v = line.get(key);
        if (v == null) {
            return "";
        }
        String full = v.length() == 12 ? v + "00" : v;
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setLenient(false);
        try {
            if (!full.matches("[0-9]{14}")) {
                throw new ParseException(v, 0);
            }
            f.parse(full);
        } catch (ParseException e) {
            throw new IllegalArgumentException(key + "=" + v + " is not yyyyMMddHHmm[ss]");
        }
        return full;
    }

    /**
     * One record of the data file: a type word, then key=value fields separated by blanks. A
     * value holding blanks is written in double quotes. Keys are case-insensitive.
     */
    public static class DataLine {
        public final String type;
        public final int lineNumber;
        public final Map<String, String> values = new LinkedHashMap<>();
        private final Set<String> used = new LinkedHashSet<>();

        public DataLine(String type, int lineNumber) {
            this.type = type;
            this.lineNumber = lineNumber;
        }

        /**
         * Splits file lines into records: blank lines and lines starting with # are skipped, a
         * line ending in a backslash continues on the next line.
         */
        public static List<DataLine> split(List<String> lines) {
            List<DataLine> out = new ArrayList<>();
            StringBuilder pending = new StringBuilder();
            int first = 0;
            for (int i = 0; i < lines.size(); i++) {
                String raw = lines.get(i);
                String trimmed = raw.trim();
                if (pending.length() == 0 && (trimmed.isEmpty() || trimmed.startsWith("#"))) {
                    continue;
                }
                if (pending.length() == 0) {
                    first = i + 1;
                }
                if (trimmed.endsWith("\\")) {
                    pending.append(trimmed, 0, trimmed.length() - 1).append(' ');
                    continue;
                }
                pending.append(trimmed);
                out.add(parse(pending.toString(), first));
                pending.setLength(0);
            }
            if (pending.length() > 0) {
                out.add(parse(pending.toString(), first));
            }
            return out;
        }

        static DataLine parse(String text, int lineNumber) {
            List<String> tokens = new ArrayList<>();
            StringBuilder t = new StringBuilder();
            boolean quoted = false;
            boolean any = false;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '"') {
                    quoted = !quoted;
                    any = true;
                } else if (Character.isWhitespace(c) && !quoted) {
                    if (any) {
                        tokens.add(t.toString());
                    }
                    t.setLength(0);
                    any = false;
                } else {
                    t.append(c);
                    any = true;
                }
            }
            if (quoted) {
                throw new IllegalArgumentException(lineNumber + ": unclosed quote");
            }
            if (any) {
                tokens.add(t.toString());
            }
            DataLine line = new DataLine(tokens.get(0).toUpperCase(Locale.ROOT), lineNumber);
            for (String token : tokens.subList(1, tokens.size())) {
                int eq = token.indexOf('=');
                if (eq <= 0) {
                    throw new IllegalArgumentException(lineNumber + ": " + line.type + ": expected key=value, found " + token);
                }
                line.values.put(token.substring(0, eq).toLowerCase(Locale.ROOT), token.substring(eq + 1));
            }
            return line;
        }

        /** The raw value, or null when the key is absent. */
        public String get(String key) {
            used.add(key);
            return values.get(key);
        }

        public String required(String key) {
            String v = get(key);
            if (v == null) {
                throw new IllegalArgumentException("needs " + key + "=");
            }
            return v;
        }

        /** Text of at most the width (the reply field's size). */
        public String text(String key, int width) {
            return checkWidth(key, required(key), width);
        }

        public String text(String key, int width, String dflt) {
            String v = get(key);
            return v == null ? dflt : checkWidth(key, v, width);
        }

        /** Decimal digits of at most the width, kept as text. */
        public String digits(String key, int width, String dflt) {
            String v = get(key);
            if (v == null) {
                return dflt;
            }
            if (!v.matches("[0-9]+")) {
                throw new IllegalArgumentException(key + "=" + v + " is not a number");
            }
            return checkWidth(key, v, width);
        }

        public int integer(String key, int dflt) {
            String v = get(key);
            try {
                return v == null ? dflt : Integer.decode(v);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(key + "=" + v + " is not a number");
            }
        }

        /** 0..255, decimal or 0x hex. */
        public int byteValue(String key, int dflt) {
            return range(key, integer(key, dflt), 0, 255);
        }

        /** -32768..32767, decimal or 0x hex. */
        public int shortValue(String key, int dflt) {
            return range(key, integer(key, dflt), Short.MIN_VALUE, Short.MAX_VALUE);
        }

        public boolean yesNo(String key, boolean dflt) {
            String v = get(key);
            return v == null ? dflt : choice(key, null, "Y", "N").equals("Y");
        }

        /** One of the allowed words, case-insensitive; the default when absent. */
        public String choice(String key, String dflt, String... allowed) {
            String v = get(key);
            if (v == null) {
                if (dflt == null) {
                    throw new IllegalArgumentException("needs " + key + "=");
                }
                return dflt;
            }
            for (String a : allowed) {
                if (a.equalsIgnoreCase(v)) {
                    return a;
                }
            }
            throw new IllegalArgumentException(key + "=" + v + " is not one of " + String.join(", ", allowed));
        }

        /** "(VVVRRRMMM,FFFFF)" */
        public String level(String key, String dflt) {
            String v = get(key);
            if (v == null) {
                return dflt;
            }
            if (!v.matches("\\([0-9]{9},[0-9]{5}\\)")) {
                throw new IllegalArgumentException(key + "=" + v + " is not (VVVRRRMMM,FFFFF)");
            }
            return v;
        }

        /** yyyyMMdd, a real date (the client throws on a bad one and drops the whole list). */
        public String date(String key, String dflt) {
            String v = get(key);
            if (v == null) {
                return dflt;
            }
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
            f.setLenient(false);
            try {
                if (!v.matches("[0-9]{8}")) {
                    throw new ParseException(v, 0);
                }
                f.parse(v);
            } catch (ParseException e) {
                throw new IllegalArgumentException(key + "=" + v + " is not a yyyyMMdd date");
            }
            return v;
        }

        /** HHmmss or HHmmssSS (hundredths), kept as 8 digits. */
        public String time(String key, String dflt) {
            String v = get(key);
            if (v == null) {
                return dflt;
            }
            if (v.matches("[0-9]{6}")) {
                v = v + "00";
            }
            if (!v.matches("([01][0-9]|2[0-3])[0-5][0-9][0-5][0-9][0-9]{2}")) {
                throw new IllegalArgumentException(key + "=" + v + " is not HHmmss or HHmmssSS");
            }
            return v;
        }

        /** Keys given on the line that no loader asked for (likely typos). */
        public List<String> unusedKeys() {
            List<String> out = new ArrayList<>();
            for (String key : values.keySet()) {
                if (!used.contains(key)) {
                    out.add(key);
                }
            }
            return out;
        }

        public void markAllUsed() {
            used.addAll(values.keySet());
        }

        private static String checkWidth(String key, String v, int width) {
            if (v.length() > width) {
                throw new IllegalArgumentException(key + "=" + v + " is longer than " + width);
            }
            return v;
        }

        private static int range(String key, int v, int min, int max) {
            if (v < min || v > max) {
                throw new IllegalArgumentException(key + "=" + v + " is outside " + min + ".." + max);
            }
            return v;
        }
    }
}
