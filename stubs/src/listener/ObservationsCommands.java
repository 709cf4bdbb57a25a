package listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Observations: GETOBSLIST, read by data/ObservationsList.
 *
 * GETOBSLIST [<owner mask>,<job name mask>] lists the observations of the connected STC. The masks
 * ("*" any characters, "%" one character, case-insensitive; absent or empty = "*") select the
 * top-level observations; each one comes with all its descendants. One fixed-length record per
 * observation (hex offsets; texts ISO-8859-1, blank-padded; dates are longs whose hex digits
 * spell yyyyMMddHHmmssSS, 0 = none):
 *
 * <pre>
 * 000 int reqnum             004 int parent reqnum (0 top level)
 * 008 1 variant              009 1 status code          00A 1 select flags (PME 0x2B)
 * 00B 1 delete flag (1 kept) 00C 1 flags4 (0x20 WAS servant sampling)
 * 00D 1 flags (0x80 imported)                           00E short reason code
 * 010 8 owner                018 8 job name             020 8 system of the session
 * 028 8 systems of the request                          030 4 ASID
 * 034 1 flags3 type          035 1 DB2 type
 * 038 long requested         040 long session start     048 long session end
 * 050 long session date/time (the start, else the request)
 * 058 long delete date       060 long repeat before
 * 068 int samples requested  06C int samples taken      070 int samples in the sample file
 * 074 int interval (ms)      078 int duration (s)       07C int features (PME 0x9C)
 * 080 int triggers           084 int triggered by       088 int repeat times
 * 08C int PMEX reqnum        090 int step number
 * 094 short steps scheduled (-1 all)                    096 short schedule entries
 * 098 8 step name            0A0 8 proc step            0A8 8 program
 * 0B0 44 sample data set     0DC 48 description         10C 48 sample file description
 * 13C 8 status text          144 32 status long text
 * 164 4 DB2 subsystem        168 32 DB2 schema          188 32 DB2 name
 * 1A8 4 IMS subsystem        1AC 8 IMS transaction code 1B4 8 IMS transaction
 * 1BC 8 IMS program          1C4 8 IMS user             1CC 64 threshold selection
 * 20C 20 step entries of 22 bytes (as PME 0x436): +0 short step number, 8 program or 8 step
 *     name, +8 proc step, +21 type 0x80 number, 0x40 program, 0x20 step
 * 3C4 20 schedule entries of 3 bytes: high bits of the first byte 0x80 scheduled, 0x40 expired,
 *     the low 20 bits minutes after the request date
 * </pre>
 */
public class ObservationsCommands implements Commands {

    static final int OBS_RECORD_LENGTH = 0x400;

    @Override
    public Reply handle(ClientSession s, String verb, String args) {
        switch (verb) {
            case "GETOBSLIST":
                return list(s, args);
            default:
                return null;
        }
    }

    private Reply list(ClientSession s, String args) {
        if (s.connectedStc == null) {
            return Reply.error(Reply.RC_REFUSED, "LSN0301E GETOBSLIST: no STC connected");
        }
        String[] masks = args.split(",", -1);
        String owner = regex(masks[0]);
        String jobname = regex(masks.length > 1 ? masks[1] : "");
        List<byte[]> records = new ArrayList<>();
        for (State.Observation o : s.getState().observations) {
            if (o.stc.equals(s.connectedStc) && o.reqlink == 0
                    && o.owner.toUpperCase(Locale.ROOT).matches(owner) && o.jobname.toUpperCase(Locale.ROOT).matches(jobname)) {
                addTree(s.getState(), o, records);
            }
        }
        return Reply.list(0, OBS_RECORD_LENGTH, records);
    }

    private static void addTree(State state, State.Observation o, List<byte[]> records) {
        records.add(record(o));
        for (State.Observation c : state.observations) {
            if (c.stc.equals(o.stc) && c.reqlink == o.reqnum) {
                addTree(state, c, records);
            }
        }
    }

    private static String regex(String mask) {
        String m = mask.trim().isEmpty() ? "*" : mask.trim().toUpperCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        for (char ch : m.toCharArray()) {
            sb.append(ch == '*' ? ".*" : ch == '%' ? "." : java.util.regex.Pattern.quote(String.valueOf(ch)));
        }
        return sb.toString();
    }

    /** A yyyyMMddHHmmss stamp as the long whose hex digits spell yyyyMMddHHmmss00; "" gives 0. */
    private static long stck(String stamp) {
        return stamp.isEmpty() ? 0 : Long.parseUnsignedLong(stamp + "00", 16);
    }

    private static byte[] record(State.Observation o) {
        Reply.Fields f = new Reply.Fields(OBS_RECORD_LENGTH)
                .putInt(0x000, o.reqnum)
                .putInt(0x004, o.reqlink)
                .text(0x008, 1, o.variant)
                .text(0x009, 1, o.status)
                .putByte(0x00A, o.select)
                .putByte(0x00B, o.keep ? 1 : 0)
                .putByte(0x00C, o.wasServant ? 0x20 : 0)
                .putByte(0x00D, o.imported ? 0x80 : 0)
                .putShort(0x00E, o.reasonCode)
                .text(0x010, 8, o.owner)
                .text(0x018, 8, o.jobname)
                .text(0x020, 8, o.system)
                .text(0x028, 8, o.systems)
                .text(0x030, 4, o.asid)
                .text(0x035, 1, o.db2Type)
                .putLong(0x038, stck(o.requested))
                .putLong(0x040, stck(o.sessionStart))
                .putLong(0x048, stck(o.sessionEnd))
                .putLong(0x050, stck(o.sessionStart.isEmpty() ? o.requested : o.sessionStart))
                .putLong(0x058, stck(o.deleteDate))
                .putLong(0x060, stck(o.repeatBefore))
                .putInt(0x068, o.samples)
                .putInt(0x06C, o.samplesDone)
                .putInt(0x070, o.dsname.isEmpty() ? 0 : o.samplesDone)
                .putInt(0x074, o.interval)
                .putInt(0x078, o.duration)
                .putInt(0x07C, o.features)
                .putInt(0x080, o.triggers)
                .putInt(0x084, o.triggeredBy)
                .putInt(0x088, o.repeatTimes)
                .putInt(0x08C, o.pmexReqnum)
                .putInt(0x090, o.stepNum)
                .putShort(0x094, o.stepsSched)
                .putShort(0x096, o.schedule.size())
                .text(0x098, 8, o.stepName)
                .text(0x0A0, 8, o.procStep)
                .text(0x0A8, 8, o.program)
                .text(0x0B0, 44, o.dsname)
                .text(0x0DC, 48, o.description)
                .text(0x10C, 48, o.dsname.isEmpty() ? "" : o.description)
                .text(0x13C, 8, o.statusShort)
                .text(0x144, 32, o.statusLong)
                .text(0x164, 4, o.db2Subsystem)
                .text(0x168, 32, o.db2Schema)
                .text(0x188, 32, o.db2Name)
                .text(0x1A8, 4, o.imsSubsystem)
                .text(0x1AC, 8, o.imsTran)
                .text(0x1B4, 8, o.imsTran)
                .text(0x1BC, 8, o.imsProgram)
                .text(0x1C4, 8, o.imsUser)
                .text(0x1CC, 64, o.threshold);
        for (int i = 0; i < o.steps.size(); i++) {
            int at = 0x20C + i * 22;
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
        for (int i = 0; i < o.schedule.size(); i++) {
            int minutes = o.schedule.get(i)[0];
            f.putByte(0x3C4 + i * 3, o.schedule.get(i)[1] | (minutes >> 16) & 0x0F)
                    .putShort(0x3C4 + i * 3 + 1, minutes & 0xFFFF);
        }
        return f.bytes();
    }
}
