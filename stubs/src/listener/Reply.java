package listener;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * One reply of the stand-in listener, laid out as ApaSession reads it:
 *
 * <pre>
 *  0  tcpip header: int total length of the whole reply, int 0
 *  8  bnet header:  int return code, int reason code, short 0, short payload descriptor,
 *                   byte record version, 3 bytes 0
 * 24  payload
 * </pre>
 *
 * When the return code is not 0 the payload is the reason text (ISO-8859-1, one line).
 * A list payload starts with a 16-byte lse header (short 0, int record count at +2, int record
 * length at +6, 6 bytes 0) and its records follow at payload+16.
 *
 * All ints and shorts are big-endian. Build a record or a single-record payload with
 * {@link Fields}, which puts values at the offsets the client parsers read.
 */
public class Reply {
    public static final int TCPIP_HEADER_LENGTH = 8;
    public static final int BNET_HEADER_LENGTH = 16;
    public static final int HEADER_LENGTH = TCPIP_HEADER_LENGTH + BNET_HEADER_LENGTH;
    public static final int LSE_HEADER_LENGTH = 16;

    /** Return codes the stand-in uses; the client treats any non-zero code below 1000 as a refusal. */
    public static final int RC_REFUSED = 8;
    public static final int RC_BAD_REQUEST = 12;
    public static final int RC_INTERNAL = 16;

    /** Text fields travel as ISO-8859-1 unless a parser reads them with the code page (EBCDIC). */
    public static final Charset ASCII = StandardCharsets.ISO_8859_1;
    public static final Charset EBCDIC = Charset.forName("IBM1047");

    private final int returnCode;
    private int reasonCode;
    private int descriptor;
    private int recordVersion = 1;
    private final byte[] payload;

    private Reply(int returnCode, byte[] payload) {
        this.returnCode = returnCode;
        this.payload = payload == null ? new byte[0] : payload;
    }

    /** Return code 0, header only. */
    public static Reply ok() {
        return new Reply(0, new byte[0]);
    }

    /** Return code 0 with the given payload. */
    public static Reply ok(byte[] payload) {
        return new Reply(0, payload);
    }

    /** Return code 0 with a text payload in ISO-8859-1. */
    public static Reply ok(String text) {
        return new Reply(0, text.getBytes(ASCII));
    }

    /** A refusal: the payload is the reason text, which the client shows as getReason(). */
    public static Reply error(int returnCode, String reason) {
        return new Reply(returnCode, reason.getBytes(ASCII));
    }

    /**
     * A list of fixed-length records: lse header with the count and the record length, then each
     * record padded with zero bytes to the record length.
     */
    public static Reply list(int descriptor, int recordLength, List<byte[]> records) {
        ByteBuffer b = ByteBuffer.allocate(LSE_HEADER_LENGTH + recordLength * records.size());
        b.putShort((short) 0).putInt(records.size()).putInt(recordLength);
        b.position(LSE_HEADER_LENGTH);
        for (byte[] record : records) {
            if (record.length > recordLength) {
                throw new IllegalArgumentException("record of " + record.length + " bytes is longer than " + recordLength);
            }
            b.put(Arrays.copyOf(record, recordLength));
        }
        return ok(b.array()).setDescriptor(descriptor);
    }

    /**
     * A list of variable-length entries, each already holding its own length (as GETDATASETLIST
     * and GETSPMLIST entries do in their first short): lse header with the count and a record
     * length of 0, then the entries back to back.
     */
    public static Reply variableList(int descriptor, List<byte[]> entries) {
        int size = LSE_HEADER_LENGTH;
        for (byte[] entry : entries) {
            size += entry.length;
        }
        ByteBuffer b = ByteBuffer.allocate(size);
        b.putShort((short) 0).putInt(entries.size()).putInt(0);
        b.position(LSE_HEADER_LENGTH);
        for (byte[] entry : entries) {
            b.put(entry);
        }
        return ok(b.array()).setDescriptor(descriptor);
    }

    public Reply setDescriptor(int descriptor) {
        this.descriptor = descriptor;
        return this;
    }

    /** The record version byte; parsers read version-dependent fields only when it is above 1. */
    public Reply setRecordVersion(int recordVersion) {
        this.recordVersion = recordVersion;
        return this;
    }

    public Reply setReasonCode(int reasonCode) {
        this.reasonCode = reasonCode;
        return this;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    public int getDescriptor() {
        return descriptor;
    }

    public int getRecordVersion() {
        return recordVersion;
    }

    public byte[] getPayload() {
        return payload;
    }

    /** The whole reply as it goes on the wire. */
    public byte[] toBytes() {
        int total = HEADER_LENGTH + payload.length;
        ByteBuffer b = ByteBuffer.allocate(total);
        b.putInt(total).putInt(0);
        b.putInt(returnCode).putInt(reasonCode).putShort((short) 0).putShort((short) descriptor);
        b.put((byte) recordVersion).put(new byte[3]);
        b.put(payload);
        return b.array();
    }

    // ------------------------------------------------------------------------------------------
    // Field helpers
    // ------------------------------------------------------------------------------------------

    /** The value in ISO-8859-1, blank-padded or cut to the width. */
    public static byte[] text(String value, int width) {
        return pad(value, width, ASCII);
    }

    /** The value in EBCDIC (IBM1047), blank-padded or cut to the width. */
    public static byte[] ebcdic(String value, int width) {
        return pad(value, width, EBCDIC);
    }

    private static byte[] pad(String value, int width, Charset cs) {
        byte[] blank = " ".getBytes(cs);
        byte[] out = new byte[width];
        Arrays.fill(out, blank[0]);
        byte[] v = (value == null ? "" : value).getBytes(cs);
        System.arraycopy(v, 0, out, 0, Math.min(width, v.length));
        return out;
    }

    /**
     * A fixed-size byte area (a record or a single-record payload), zero-filled, with puts at
     * absolute offsets, so the code reads like the parsers' offset tables:
     *
     * <pre>
     * byte[] rec = new Reply.Fields(64).text(0, 4, id).putInt(20, date).bytes();
     * </pre>
     */
    public static class Fields {
        private final ByteBuffer b;

        public Fields(int size) {
            b = ByteBuffer.allocate(size);
        }

        /** ISO-8859-1 text, blank-padded or cut to the width. */
        public Fields text(int offset, int width, String value) {
            b.put(offset, Reply.text(value, width));
            return this;
        }

        /** EBCDIC (IBM1047) text, blank-padded or cut to the width. */
        public Fields ebcdic(int offset, int width, String value) {
            b.put(offset, Reply.ebcdic(value, width));
            return this;
        }

        public Fields putInt(int offset, int value) {
            b.putInt(offset, value);
            return this;
        }

        public Fields putLong(int offset, long value) {
            b.putLong(offset, value);
            return this;
        }

        public Fields putShort(int offset, int value) {
            b.putShort(offset, (short) value);
            return this;
        }

        public Fields putByte(int offset, int value) {
            b.put(offset, (byte) value);
            return this;
        }

        public Fields putBytes(int offset, byte[] value) {
            b.put(offset, value);
            return this;
        }

        public int size() {
            return b.capacity();
        }

        public byte[] bytes() {
            return b.array();
        }
    }
}
