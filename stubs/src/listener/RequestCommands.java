package listener;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Observation requests and what the request form lists: REQUEST, GETOBSDETAIL, GETACTIVEJOBLIST,
 * GETACTIVEJOBLISTFORIMS, GETSYSPLEXLIST, GETDATASETLIST, EXPORT, IMPORT. Requests change
 * State.observations (and State.datasets), so the next GETOBSLIST shows them.
 *
 * REQUEST <owner>,<system>,<action>,<parameters>: the action is NEW, TNEW, MODIFY, KEEP, DELETE or
 * CANCEL; the parameters are KEY=|value| (or KEY=value) separated by blanks, as ApaSession
 * builds them from ObservationDetail.buildMessage: JOBNAME, SYSTEMS, DESCR, SAMPLES, RUNTOEOS,
 * DURATION, DELAYSAMPLING, NOTIFY, EXPDAYS, USSOBS, FEATURES, DB2IMAX, IMSIMAX, LIBS, DIRS, STEP
 * (repeated), CTRAN, CTERM, SYSCTRAN, NONCTERM, ITRAN, IPROG, IUSER, DB2SP, DDFFILTERS,
 * WASFILTERS, SCHDDATE (repeated), ACTIVE, SCHDSPAN, RUNAGAIN, RETRYAFTER, TMSEL, ALLSTEPS; a
 * MODIFY, KEEP, DELETE or CANCEL names its request with REQNUM, a NEW that TRIGGER names is
 * triggered by that request. NEW makes variant X for a trigger, T for TNEW, M with scheduled
 * dates or several steps, else a single job (" ").
 *
 * The reply of REQUEST and IMPORT: int reqnum at 0x08, the reqnum as 4 digits at 0x0C; of EXPORT:
 * int reqnum at 0x08, the exported data set name (44) at 0x0C.
 *
 * GETOBSDETAIL <reqnum> answers the PME record of a request, or the PMEX record (WAS filter) when
 * the number is a request's PMEX number; both laid out as data/ObservationDetail reads them.
 */
public class RequestCommands implements Commands {

    static final int PME_LENGTH = 0x640;
    static final int PMEX_LENGTH = 0x170;
    static final int REQUEST_REPLY_LENGTH = 0x38;
    static final int ACTIVE_JOB_RECORD_LENGTH = 0x44;
    static final int SYSPLEX_RECORD_LENGTH = 8;
    /** PME record version; 4 and above carry the DDF select bit. */
    static final int PME_VERSION = 4;

    @Override
    public Reply handle(ClientSession s, String verb, String args) {
        switch (verb) {
            case "REQUEST":
                return request(s, args);
            case "GETOBSDETAIL":
                return obsDetail(s, args);
            case "GETACTIVEJOBLIST":
                return activeJobs(s, args, false);
            case "GETACTIVEJOBLISTFORIMS":
                return activeJobs(s, args, true);
            case "GETSYSPLEXLIST":
                return sysplexList(s);
            case "GETDATASETLIST":
                return datasetList(s, args);
            case "EXPORT":
                return export(s, args);
            case "IMPORT":
                return importDataset(s, args);
            default:
                return null;
        }
    }

    // ---- REQUEST ----------------------------------------------------------------------------

    private Reply request(ClientSession s, String args) {
        if (s.connectedStc == null) {
            return Reply.error(Reply.RC_REFUSED, "LSN0401E REQUEST: no STC connected");
        }
        String[] f = args.split(",", 4);
        if (f.length < 3) {
            return Reply.error(Reply.RC_BAD_REQUEST, "LSN0402E REQUEST needs <owner>,<system>,<action>,<parameters>");
        }
        String action = f[2].trim().toUpperCase(Locale.ROOT);
        Map<String, List<String>> parms = parse(f.length > 3 ? f[3] : "");
        State state = s.getState();
        if (action.equals("NEW") || action.equals("TNEW")) {
            return create(s, action, parms);
        }
        State.Observation o = state.findObservation(s.connectedStc, number(first(parms, "REQNUM")));
        if (o == null) {
            return Reply.error(Reply.RC_REFUSED, "LSN0403E " + action + ": no request " + first(parms, "REQNUM") + " in " + s.connectedStc);
        }
        if (!o.owner.equalsIgnoreCase(s.user)) {
            return Reply.error(Reply.RC_REFUSED, "LSN0404E " + action + ": request " + reqno(o.reqnum) + " is owned by " + o.owner);
        }
        switch (action) {
            case "MODIFY": {
                if (!o.status.equals("N")) {
                    return Reply.error(Reply.RC_REFUSED, "LSN0405E MODIFY: request " + reqno(o.reqnum) + " is no longer queued");
                }
                State.Observation changed = copy(o);
                if (changed.requested.isEmpty()) {
                    changed.requested = now();
                }
                String error = apply(state, changed, parms);
                if (error != null) {
                    return Reply.error(Reply.RC_REFUSED, "LSN0406E MODIFY: " + error);
                }
                if (o.variant.equals(" ") || o.variant.equals("M")) {
                    changed.variant = variant(changed);
                }
                state.observations.set(state.observations.indexOf(o), changed);
                return requestReply(changed.reqnum);
            }
            case "KEEP":
                o.keep = true;
                return requestReply(o.reqnum);
            case "CANCEL":
                if (o.status.equals("A")) {
                    o.setStatus("X");
                } else if (o.status.equals("N") || o.status.equals("S") || o.status.equals("R")) {
                    o.setStatus("I");
                } else {
                    return Reply.error(Reply.RC_REFUSED, "LSN0407E CANCEL: request " + reqno(o.reqnum) + " has ended");
                }
                // reason 2: observation cancelled
                o.reasonCode = 2;
                return requestReply(o.reqnum);
            case "DELETE":
                state.observations.remove(o);
                for (State.Observation other : state.observations) {
                    if (other.stc.equals(o.stc)) {
                        if (other.reqlink == o.reqnum) {
                            other.reqlink = o.reqlink;
                        }
                        if (other.triggers == o.reqnum) {
                            other.triggers = 0;
                        }
                        if (other.triggeredBy == o.reqnum) {
                            other.triggeredBy = 0;
                        }
                    }
                }
                return requestReply(o.reqnum);
            default:
                return Reply.error(Reply.RC_BAD_REQUEST, "LSN0408E REQUEST: unknown action " + action);
        }
    }

    private Reply create(ClientSession s, String action, Map<String, List<String>> parms) {
        State state = s.getState();
        State.Observation o = new State.Observation();
        o.stc = s.connectedStc;
        o.owner = s.user;
        o.requested = now();
        o.setStatus("N");
        String error = apply(state, o, parms);
        if (error != null) {
            return Reply.error(Reply.RC_REFUSED, "LSN0406E " + action + ": " + error);
        }
        State.Observation triggeredBy = null;
        if (parms.containsKey("TRIGGER")) {
            triggeredBy = state.findObservation(o.stc, number(first(parms, "TRIGGER")));
            if (triggeredBy == null || !triggeredBy.status.equals("N")) {
                return Reply.error(Reply.RC_REFUSED, "LSN0409E " + action + ": request " + first(parms, "TRIGGER") + " is not queued and cannot trigger");
            }
        }
        o.variant = triggeredBy != null ? "X" : action.equals("TNEW") ? "T" : variant(o);
        o.reqnum = nextNumber(state, o.stc);
        if (o.pmexReqnum > 0) {
            o.pmexReqnum = o.reqnum + 1;
        }
        if (triggeredBy != null) {
            o.triggeredBy = triggeredBy.reqnum;
            triggeredBy.triggers = o.reqnum;
        }
        state.observations.add(o);
        return requestReply(o.reqnum);
    }

    /** M with scheduled dates or several steps, else a single job. */
    private static String variant(State.Observation o) {
        return !o.schedule.isEmpty() || o.stepsSched != 0 ? "M" : " ";
    }

    /**
     * Sets the request values of the parameters on the observation; returns the reason when one
     * is not valid.
     */
    private static String apply(State state, State.Observation o, Map<String, List<String>> parms) {
        String jobname = first(parms, "JOBNAME").toUpperCase(Locale.ROOT);
        if (jobname.isEmpty() || jobname.length() > 8) {
            return "JOBNAME must have 1 to 8 characters";
        }
        String descr = first(parms, "DESCR");
        State.Stc stc = state.findStc(o.stc);
        if ((stc.props.flags3 & 0x40) != 0 && descr.length() < 8) {
            return "a description of at least 8 characters is required";
        }
        o.jobname = jobname;
        o.systems = first(parms, "SYSTEMS").toUpperCase(Locale.ROOT);
        o.description = descr.length() > 48 ? descr.substring(0, 48) : descr;
        o.samples = number(first(parms, "SAMPLES"));
        o.duration = number(first(parms, "DURATION"));
        if (o.samples <= 0 || o.duration <= 0) {
            return "SAMPLES and DURATION must be above 0";
        }
        o.toEndOfStep = first(parms, "RUNTOEOS").equals("Y");
        o.delay = number(first(parms, "DELAYSAMPLING"));
        o.notify = first(parms, "NOTIFY").toUpperCase(Locale.ROOT);
        o.expDays = number(first(parms, "EXPDAYS"));
        o.ussMax = number(first(parms, "USSOBS"));
        o.features = 0;
        for (String feature : first(parms, "FEATURES").split(",")) {
            o.features |= FEATURES.getOrDefault(feature.trim(), 0);
        }
        o.db2iMax = number(first(parms, "DB2IMAX")) / 1000;
        o.imsiMax = number(first(parms, "IMSIMAX")) / 1000;

        o.libs = new ArrayList<>();
        Matcher m = Pattern.compile("'([^']*)'").matcher(first(parms, "LIBS"));
        while (m.find()) {
            o.libs.add(m.group(1).toUpperCase(Locale.ROOT));
        }
        o.dirsText = first(parms, "DIRS");
        o.dirs = parms.containsKey("DIRS");
        if (o.libs.size() > 10 || o.dirsText.length() > 440) {
            return "at most 10 libraries or 440 characters of directories";
        }

        // steps: one entry per STEP parameter; "*" is all steps
        o.select = 0;
        o.stepNum = 0;
        o.program = "";
        o.stepName = "";
        o.procStep = "";
        o.steps = new ArrayList<>();
        o.stepsSched = 0;
        boolean all = first(parms, "ALLSTEPS").equals("YES");
        List<String> entries = new ArrayList<>();
        for (String step : parms.getOrDefault("STEP", new ArrayList<>())) {
            if (step.equals("*")) {
                all = true;
            } else if (step.startsWith(",,")) {
                entries.add(step.substring(2).toUpperCase(Locale.ROOT));
            } else if (step.startsWith(",")) {
                entries.add("PGM:" + step.substring(1).toUpperCase(Locale.ROOT));
            } else if (step.matches("[0-9]+")) {
                entries.add(step);
            } else {
                return "STEP " + step + " is not valid";
            }
        }
        if (entries.size() > 20) {
            return "at most 20 steps";
        }
        // the schedule is needed to tell a single step from the step list of variant M
        o.schedule = new ArrayList<>();
        try {
            SimpleDateFormat minute = new SimpleDateFormat("yyyyMMddHHmm");
            long base = minute.parse(o.requested.substring(0, 12)).getTime();
            for (String date : parms.getOrDefault("SCHDDATE", new ArrayList<>())) {
                long minutes = (minute.parse(date).getTime() - base) / 60000;
                if (minutes < 0 || minutes > 0xFFFFF) {
                    return "SCHDDATE " + date + " is before the request or too far ahead";
                }
                o.schedule.add(new int[] { (int) minutes, 0x80 });
            }
        } catch (ParseException e) {
            return "SCHDDATE is not yyyyMMddHHmm";
        }
        if (o.schedule.size() > 20) {
            return "at most 20 scheduled dates";
        }
        if (all || entries.size() > 1 || !o.schedule.isEmpty() || o.variant.equals("M")) {
            o.steps = entries;
            o.stepsSched = all ? -1 : entries.size();
        } else {
            for (String step : entries) {
                if (step.matches("[0-9]+")) {
                    o.stepNum = Integer.parseInt(step);
                    o.select |= 0x40;
                } else if (step.startsWith("PGM:")) {
                    o.program = step.substring(4);
                    o.select |= 0x08;
                } else {
                    String[] names = step.split("\\.", 2);
                    o.stepName = names[0];
                    o.select |= 0x20;
                    if (names.length > 1) {
                        o.procStep = names[1];
                        o.select |= 0x10;
                    }
                }
            }
        }

        o.cicsTrans = list(first(parms, "CTRAN"));
        o.cicsTerms = list(first(parms, "CTERM"));
        if (o.cicsTrans.size() > 16 || o.cicsTerms.size() > 8) {
            return "at most 16 CICS transactions and 8 terminals";
        }
        if (first(parms, "SYSCTRAN").equals("Y")) {
            o.select |= 0x02;
        }
        o.nonTermCics = first(parms, "NONCTERM").equals("Y");
        o.imsTran = first(parms, "ITRAN").toUpperCase(Locale.ROOT);
        o.imsProgram = first(parms, "IPROG").toUpperCase(Locale.ROOT);
        o.imsUser = first(parms, "IUSER").toUpperCase(Locale.ROOT);
        String[] db2sp = (first(parms, "DB2SP") + ",,,").split(",", -1);
        o.db2Type = db2sp[0];
        o.db2Subsystem = db2sp[1];
        o.db2Schema = db2sp[2];
        o.db2Name = db2sp[3];

        String ddf = first(parms, "DDFFILTERS");
        o.ddf = ddf.length() > 0;
        o.ddfCorrid = group(ddf, "CORRID=\\(([^,]*),");
        o.ddfEuserid = group(ddf, "EUSERID=\\(([^,]*),");
        o.ddfWkstnid = group(ddf, "WKSTNID=\\(([^,]*),");

        String was = first(parms, "WASFILTERS");
        o.wasReq = group(was, "REQNAME='([^']*)'");
        o.wasApp = group(was, "APPNAME='([^']*)'");
        o.wasOrigType = group(was, "ORIGIN=\\((.),");
        o.wasOrig = group(was, "ORIGIN=\\(.,'([^']*)'");
        o.wasFex = group(was, "FILEEXT='([^']*)'");
        o.wasNoImages = group(was, "NOIMAGES=(.)").equals("Y");
        // the PMEX number is given when the request is stored
        o.pmexReqnum = was.length() > 0 ? Math.max(o.pmexReqnum, 1) : 0;

        if (first(parms, "ACTIVE").equals("Y")) {
            o.select |= 0x04;
        }
        o.schdSpan = number(first(parms, "SCHDSPAN"));
        int[] runAgain = pair(first(parms, "RUNAGAIN"));
        o.runAgainMins = runAgain[0];
        o.runAgainFor = runAgain[1];
        int[] retry = pair(first(parms, "RETRYAFTER"));
        o.retryAfter = retry[0];
        o.retryTimes = retry[1];
        o.threshold = first(parms, "TMSEL");
        return null;
    }

    // ---- GETOBSDETAIL -----------------------------------------------------------------------

    private Reply obsDetail(ClientSession s, String args) {
        if (s.connectedStc == null) {
            return Reply.error(Reply.RC_REFUSED, "LSN0401E GETOBSDETAIL: no STC connected");
        }
        int n = number(args);
        State.Observation o = s.getState().findObservation(s.connectedStc, n);
        if (o != null) {
            return Reply.ok(pme(o)).setRecordVersion(PME_VERSION);
        }
        for (State.Observation p : s.getState().observations) {
            if (p.stc.equals(s.connectedStc) && p.pmexReqnum == n && n > 0) {
                return Reply.ok(pmex(p)).setRecordVersion(PME_VERSION);
            }
        }
        return Reply.error(Reply.RC_REFUSED, "LSN0410E GETOBSDETAIL: no request " + args + " in " + s.connectedStc);
    }

    /** The PME record at the offsets ObservationDetail.getRemoteObservationDetail reads. */
    static byte[] pme(State.Observation o) {
        Reply.Fields f = new Reply.Fields(PME_LENGTH)
                .putInt(0x08, o.reqnum)
                .putByte(0x1C, PME_VERSION)
                .text(0x29, 1, o.variant)
                .putByte(0x2B, o.select)
                .text(0x2C, 8, o.owner)
                .text(0x34, 8, o.jobname)
                .putInt(0x3C, o.stepNum)
                .text(0x40, 8, o.stepName)
                .text(0x48, 8, o.procStep)
                .text(0x50, 8, o.program)
                .text(0x68, 8, o.systems)
                .putInt(0x94, o.samples)
                .putInt(0x98, o.duration)
                .putInt(0x9C, o.features)
                .text(0xC0, 48, o.description)
                .text(0xF0, 440, "")
                .putShort(0x34A, o.ussMax)
                .putByte(0x39E, (o.toEndOfStep ? 0x40 : 0) | (o.dirs ? 0x20 : 0))
                .text(0x3A2, 8, o.notify)
                .putInt(0x3AA, o.delay)
                .putShort(0x3AE, o.expDays)
                .putShort(0x3EA, o.db2iMax)
                .putShort(0x3EC, o.imsiMax);
        if (o.dirs) {
            f.text(0xF0, 440, o.dirsText);
        } else {
            for (int i = 0; i < o.libs.size(); i++) {
                f.text(0xF0 + i * 44, 44, o.libs.get(i));
            }
        }
        if (o.jobname.equals("-")) {
            f.text(0x2B0, 1, o.db2Type);
            if (o.db2Type.length() > 0) {
                f.text(0x2B1, 4, o.db2Subsystem).text(0x2B5, 70, o.db2Schema).text(0x2FB, 70, o.db2Name);
            } else {
                f.text(0x318, 8, o.imsTran).text(0x330, 4, o.imsSubsystem);
            }
        } else {
            for (int i = 0; i < o.cicsTrans.size(); i++) {
                f.text(0x2B1 + i * 4, 4, o.cicsTrans.get(i));
            }
            for (int i = 0; i < o.cicsTerms.size(); i++) {
                f.text(0x2F2 + i * 4, 4, o.cicsTerms.get(i));
            }
            f.text(0x318, 8, o.imsTran).text(0x320, 8, o.imsProgram).text(0x328, 8, o.imsUser)
                    .putByte(0x372, (o.features & 0x40000) != 0 ? 0x80 : 0)
                    .putByte(0x373, (o.nonTermCics ? 0x80 : 0) | (o.ddf ? 0x04 : 0))
                    .text(0x3F0, 12, o.ddfCorrid)
                    .text(0x3FC, 16, o.ddfEuserid)
                    .text(0x40C, 18, o.ddfWkstnid)
                    .putInt(0x41E, o.pmexReqnum);
        }
        if (o.variant.equals("M")) {
            f.putLong(0x10, Long.parseUnsignedLong(o.requested + "00", 16));
            f.putShort(0x434, o.stepsSched);
            for (int i = 0; i < o.steps.size(); i++) {
                int at = 0x436 + i * 22;
                String step = o.steps.get(i);
                if (step.matches("[0-9]+")) {
                    f.putShort(at, Integer.parseInt(step)).putByte(at + 21, 0x80);
                } else if (step.startsWith("PGM:")) {
                    f.text(at, 8, step.substring(4)).putByte(at + 21, 0x40);
                } else {
                    String[] names = step.split("\\.", 2);
                    f.text(at, 8, names[0]).text(at + 8, 8, names.length > 1 ? names[1] : "").putByte(at + 21, 0x20);
                }
            }
            f.putShort(0x5EE, o.schedule.size());
            for (int i = 0; i < o.schedule.size(); i++) {
                int minutes = o.schedule.get(i)[0];
                f.putByte(0x5FC + i * 3, o.schedule.get(i)[1] | (minutes >> 16) & 0x0F)
                        .putShort(0x5FC + i * 3 + 1, minutes & 0xFFFF);
            }
        }
        if (o.variant.equals("T")) {
            f.putShort(0x46E, o.threshold.length()).text(0x470, Math.max(1, o.threshold.length()), o.threshold);
        }
        if ((o.select & 0x04) == 0) {
            f.putShort(0x5FA, o.schdSpan).putShort(0x3B0, o.runAgainMins).putByte(0x3B2, o.runAgainFor);
        } else {
            f.putByte(0x5FA, o.retryAfter).putByte(0x5FB, o.retryTimes);
        }
        return f.bytes();
    }

    /** The PMEX record (type 2, WAS filter) at the offsets ObservationDetail.parsePMEXType2 reads. */
    static byte[] pmex(State.Observation o) {
        Reply.Fields f = new Reply.Fields(PMEX_LENGTH)
                .putInt(0x08, o.pmexReqnum)
                .putByte(0x1C, PME_VERSION)
                .putByte(0x1D, 2)
                .text(0x2A, 1, o.wasNoImages ? "Y" : "N");
        int wildcards = 0;
        String req = o.wasReq;
        if (req.endsWith("*")) {
            req = req.substring(0, req.length() - 1);
            wildcards |= 0x80;
        }
        String app = o.wasApp;
        if (app.endsWith("*")) {
            app = app.substring(0, app.length() - 1);
            wildcards |= 0x40;
        }
        String orig = o.wasOrig;
        if (orig.endsWith("*")) {
            orig = orig.substring(0, orig.length() - 1);
            wildcards |= 0x20;
        }
        f.putByte(0x2B, wildcards)
                .putByte(0x2E, o.wasFex.length()).text(0x2F, 79, o.wasFex)
                .putByte(0x7E, req.length()).text(0x7F, 79, req)
                .putByte(0xCE, app.length()).text(0xCF, 79, app)
                .putByte(0x11E, o.wasOrigType.equals("H") ? 8 : o.wasOrigType.equals("I") ? 4 : 0)
                .putByte(0x11F, orig.length()).text(0x120, 79, orig);
        return f.bytes();
    }

    // ---- list commands ----------------------------------------------------------------------

    /**
     * GETACTIVEJOBLIST <job mask>,,<system> and GETACTIVEJOBLISTFORIMS <IMS id>,<transaction>,,
     * <system>: one record per job (name 8, type 1, job id 8, step 8, proc step 8, ASID 5, ASIDX
     * 4, CPU 5 digits, SIO 7 digits, system 8, IMS id 4). The IMS list holds the regions of the
     * IMS subsystem (any with an empty id); "ALL" or no system means every system.
     */
    private Reply activeJobs(ClientSession s, String args, boolean ims) {
        String[] f = args.split(",", -1);
        String mask = ims ? "*" : f[0];
        String imsId = ims ? f[0].trim().toUpperCase(Locale.ROOT) : "";
        String system = f[f.length - 1].trim().toUpperCase(Locale.ROOT);
        List<byte[]> records = new ArrayList<>();
        for (State.ActiveJob j : s.getState().activeJobs) {
            if (!j.jobname.matches(regex(mask))
                    || !(system.isEmpty() || system.equals("ALL") || system.equals(j.system))
                    || ims && (j.imsId.isEmpty() || !(imsId.isEmpty() || imsId.equals(j.imsId)))) {
                continue;
            }
            records.add(new Reply.Fields(ACTIVE_JOB_RECORD_LENGTH)
                    .text(0x00, 8, j.jobname)
                    .text(0x08, 1, j.type)
                    .text(0x09, 8, j.jobid)
                    .text(0x11, 8, j.step)
                    .text(0x19, 8, j.procStep)
                    .text(0x21, 5, j.asid)
                    .text(0x26, 4, j.asidx)
                    .text(0x2A, 5, String.format("%05d", j.cpu))
                    .text(0x2F, 7, String.format("%07d", j.sio))
                    .text(0x36, 8, j.system)
                    .text(0x3E, 4, j.imsId)
                    .bytes());
        }
        return Reply.list(0, ACTIVE_JOB_RECORD_LENGTH, records);
    }

    /** GETSYSPLEXLIST: the system names, 8 bytes each (the host's own system when none is set). */
    private Reply sysplexList(ClientSession s) {
        List<String> systems = s.getState().sysplexSystems;
        if (systems.isEmpty()) {
            systems = List.of(s.getState().system.name);
        }
        List<byte[]> records = new ArrayList<>();
        for (String name : systems) {
            records.add(Reply.text(name, SYSPLEX_RECORD_LENGTH));
        }
        return Reply.list(0, SYSPLEX_RECORD_LENGTH, records);
    }

    /**
     * GETDATASETLIST <mask>: entries of short length, type 1 (EBCDIC, A non-VSAM), name length 1,
     * name (EBCDIC). In the mask "*" stands for any characters within a qualifier, "**" for any
     * qualifiers, "%" for one character; a mask without them lists the data sets below it.
     */
    private Reply datasetList(ClientSession s, String args) {
        String mask = args.trim().toUpperCase(Locale.ROOT).replace("'", "");
        if (mask.isEmpty()) {
            return Reply.error(Reply.RC_REFUSED, "LSN0411E GETDATASETLIST: a data set name mask is required");
        }
        String regex;
        if (mask.contains("*") || mask.contains("%")) {
            regex = mask.replace(".", "\\.").replace("**", "\u0000").replace("*", "[^.]*").replace("%", "[^.]")
                    .replace("\\.\u0000", "(\\..*)?").replace("\u0000", ".*");
        } else {
            regex = Pattern.quote(mask) + "(\\..*)?";
        }
        List<byte[]> entries = new ArrayList<>();
        for (State.Dataset d : s.getState().datasets.values()) {
            if (d.name.matches(regex)) {
                entries.add(new Reply.Fields(4 + d.name.length())
                        .putShort(0, 4 + d.name.length())
                        .ebcdic(2, 1, d.type)
                        .putByte(3, d.name.length())
                        .ebcdic(4, d.name.length(), d.name)
                        .bytes());
            }
        }
        return Reply.variableList(0, entries);
    }

    // ---- EXPORT and IMPORT ------------------------------------------------------------------

    /** EXPORT <sample data set>,<reqnum>: writes a copy of the observation to <user>.<stc>.EXP<reqnum>. */
    private Reply export(ClientSession s, String args) {
        if (s.connectedStc == null) {
            return Reply.error(Reply.RC_REFUSED, "LSN0401E EXPORT: no STC connected");
        }
        int comma = args.lastIndexOf(',');
        State.Observation o = s.getState().findObservation(s.connectedStc, number(args.substring(comma + 1)));
        if (o == null) {
            return Reply.error(Reply.RC_REFUSED, "LSN0412E EXPORT: no request " + args.substring(comma + 1) + " in " + s.connectedStc);
        }
        if (o.dsname.isEmpty()) {
            return Reply.error(Reply.RC_REFUSED, "LSN0413E EXPORT: request " + reqno(o.reqnum) + " has no sample file");
        }
        State.Dataset d = new State.Dataset();
        d.name = s.user + "." + s.connectedStc + ".EXP" + reqno(o.reqnum);
        d.export = copy(o);
        s.getState().datasets.put(d.name, d);
        return Reply.ok(new Reply.Fields(REQUEST_REPLY_LENGTH).putInt(0x08, o.reqnum).text(0x0C, 44, d.name).bytes());
    }

    /**
     * IMPORT SF,<dsn>,<DELETE or empty>,|<description>|: adds the observation the data set holds
     * as a new request of the user, with the description given (else the exported one).
     */
    private Reply importDataset(ClientSession s, String args) {
        if (s.connectedStc == null) {
            return Reply.error(Reply.RC_REFUSED, "LSN0401E IMPORT: no STC connected");
        }
        String[] f = args.split(",", 4);
        if (f.length < 4 || !f[0].trim().equals("SF")) {
            return Reply.error(Reply.RC_BAD_REQUEST, "LSN0414E IMPORT needs SF,<dsn>,<DELETE>,|<description>|");
        }
        State state = s.getState();
        State.Dataset d = state.datasets.get(f[1].trim().toUpperCase(Locale.ROOT));
        if (d == null) {
            return Reply.error(Reply.RC_REFUSED, "LSN0415E IMPORT: data set " + f[1].trim() + " not found");
        }
        if (d.export == null) {
            return Reply.error(Reply.RC_REFUSED, "LSN0416E IMPORT: data set " + d.name + " holds no exported observation");
        }
        State.Observation o = copy(d.export);
        o.stc = s.connectedStc;
        o.reqnum = nextNumber(state, o.stc);
        o.reqlink = 0;
        o.owner = s.user;
        o.triggers = 0;
        o.triggeredBy = 0;
        o.keep = false;
        o.imported = true;
        o.pmexReqnum = o.pmexReqnum > 0 ? o.reqnum + 1 : 0;
        o.dsname = state.findStc(o.stc).props.hlq + ".R" + reqno(o.reqnum);
        String descr = f[3].trim().replaceAll("^\\||\\|$", "");
        if (!descr.isEmpty()) {
            o.description = descr;
        }
        state.observations.add(o);
        if (f[2].trim().equals("DELETE")) {
            state.datasets.remove(d.name);
        }
        return requestReply(o.reqnum);
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** FEATURES keywords and their PME 0x9C bits. */
    static final Map<String, Integer> FEATURES = new LinkedHashMap<>();
    static {
        FEATURES.put("CICS", 0x02);
        FEATURES.put("IMS", 0x04);
        FEATURES.put("DB2", 0x08);
        FEATURES.put("MQS", 0x10);
        FEATURES.put("NATURAL", 0x40);
        FEATURES.put("DB2+", 0x200);
        FEATURES.put("IMS+", 0x400);
        FEATURES.put("JAVA", 0x800);
        FEATURES.put("DB2V", 0x2000);
        FEATURES.put("ADABAS", 0x4000);
        FEATURES.put("CDB2", 0x8000);
        FEATURES.put("CICS+", 0x20000);
        FEATURES.put("WAS", 0x40000);
        FEATURES.put("DB2X", 0x80000);
    }

    /** KEY=|value| or KEY=value pairs separated by blanks; a key may repeat. */
    static Map<String, List<String>> parse(String text) {
        Map<String, List<String>> parms = new LinkedHashMap<>();
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == ' ') {
                i++;
                continue;
            }
            int eq = text.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            String key = text.substring(i, eq).trim().toUpperCase(Locale.ROOT);
            String value;
            if (eq + 1 < text.length() && text.charAt(eq + 1) == '|') {
                int end = eq + 2;
                while (end < text.length() && !(text.charAt(end) == '|' && (end + 1 == text.length() || text.charAt(end + 1) == ' '))) {
                    end++;
                }
                value = text.substring(eq + 2, Math.min(end, text.length()));
                i = end + 1;
            } else {
                int end = text.indexOf(' ', eq);
                end = end < 0 ? text.length() : end;
                value = text.substring(eq + 1, end);
                i = end;
            }
            parms.computeIfAbsent(key, k -> new ArrayList<>()).add(value.trim());
        }
        return parms;
    }

    private static String first(Map<String, List<String>> parms, String key) {
        List<String> values = parms.get(key);
        return values == null || values.isEmpty() ? "" : values.get(0);
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int[] pair(String text) {
        String[] f = (text + ",").split(",", -1);
        return new int[] { number(f[0]), number(f[1]) };
    }

    private static List<String> list(String text) {
        List<String> out = new ArrayList<>();
        for (String v : text.split(",")) {
            if (!v.trim().isEmpty()) {
                out.add(v.trim().toUpperCase(Locale.ROOT));
            }
        }
        return out;
    }

    private static String group(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : "";
    }

    private static String regex(String mask) {
        String m = mask.trim().isEmpty() ? "*" : mask.trim().toUpperCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        for (char ch : m.toCharArray()) {
            sb.append(ch == '*' ? ".*" : ch == '%' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return sb.toString();
    }

    /** This minute as yyyyMMddHHmmss. */
    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmm").format(new Date()) + "00";
    }

    private static String reqno(int reqnum) {
        return String.format("%04d", reqnum);
    }

    private static Reply requestReply(int reqnum) {
        return Reply.ok(new Reply.Fields(REQUEST_REPLY_LENGTH).putInt(0x08, reqnum).text(0x0C, 4, reqno(reqnum)).bytes());
    }

    /** The next free number of the STC; request and PMEX numbers share one range. */
    private static int nextNumber(State state, String stc) {
        int max = 0;
        for (State.Observation o : state.observations) {
            if (o.stc.equals(stc)) {
                max = Math.max(max, Math.max(o.reqnum, o.pmexReqnum));
            }
        }
        return max + 1;
    }

    /** A copy of the observation whose lists are its own. */
    static State.Observation copy(State.Observation o) {
        State.Observation c = new State.Observation();
        try {
            for (Field field : State.Observation.class.getFields()) {
                Object value = field.get(o);
                field.set(c, value instanceof List ? new ArrayList<>((List<?>) value) : value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return c;
    }
}
