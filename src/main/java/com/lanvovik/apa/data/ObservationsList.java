package com.lanvovik.apa.data;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.connection.ApaConnect;
import com.lanvovik.apa.models.ObservationsModel;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Loads the observations of the active STC (GETOBSLIST <filterOwnedby>,<filterJobname>) and
 * builds the ObservationsModel tree: a root whose children are the top-level observations, each
 * observation under the one its reqlink names. Every node is added to ApaPlugin's observations
 * and observationId before its children are built, as the model's constructor looks up its
 * ancestors there.
 *
 * Record (one per observation, hex offsets from the record start, texts trimmed; a date is a
 * long whose hex digits spell yyyyMMddHHmmssSS, 0 = none):
 * 000 int reqnum, 004 int reqlink (0 top level), 008 variant, 009 status code, 00A select flags,
 * 00B delete flag, 00C flags4, 00D flags (0x80 imported), 00E short reason code, 010 owner 8,
 * 018 job name 8, 020 system 8, 028 validate system 8, 030 ASID 4, 034 flags3 type 1, 035 DB2
 * type 1, 038 requested, 040 session start, 048 session end, 050 session date/time, 058 delete
 * date, 060 repeat before, 068 int samples, 06C int samples done, 070 int R02 samples, 074 int
 * interval, 078 int duration, 07C int features, 080 int triggers, 084 int triggered by, 088 int
 * repeat times, 08C int PMEX reqnum, 090 int step number, 094 short steps scheduled, 096 short
 * schedule entries, 098 step name 8, 0A0 proc step 8, 0A8 program 8, 0B0 dsname 44, 0DC
 * description 48, 10C R02 description 48, 13C status short 8, 144 status long 32, 164 DB2
 * subsystem 4, 168 DB2 schema 32, 188 DB2 name 32, 1A8 IMS subsystem 4, 1AC IMS tran code 8,
 * 1B4 IMS txn code 8, 1BC IMS program 8, 1C4 IMS user 8, 1CC threshold settings 64, 20C 20 step
 * entries of 22 bytes (type byte at +21), 3C4 20 schedule entries of 3 bytes (flags in the first
 * byte, the low 20 bits minutes after the request date).
 */
public class ObservationsList {
	private Logger log = Logger.getLogger(getClass());
	ApaConnect apaconnect = new ApaConnect();
	ParseUtilities parseutils = new ParseUtilities();

	// schedule lines are "<date>|<flag>|Req <reqnum>|<job>", the date in ObservationsModel's format
	SimpleDateFormat dtfmt = new SimpleDateFormat("EEEE MMM dd yyyy HH:mm:ss.SS");

	// offset and reqlink of each record, in the order received
	private List<Integer> listOffset = new ArrayList<Integer>();
	private List<Integer> listReqlink = new ArrayList<Integer>();

	/**
	 * Sends the list command (or replays its kept reply).
	 * @return the reply, or null when the list could not be loaded
	 */
	public ByteBuffer getObservationsList(IProgressMonitor monitor) {

		String command = "GETOBSLIST " + ApaPlugin.getDefault().getPreferenceStore().getString("filterOwnedby") + ","
				+ ApaPlugin.getDefault().getPreferenceStore().getString("filterJobname");

		String logstr = "getObservationsList:  Running " + command;
		System.out.println("ObservationsList - " + logstr);
		log.debug(logstr);

		byte[] bRespBuffer = ApaPlugin.getDefault().session.doCmdResp(command, ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
		ApaPlugin.getDefault().session.checkResponse();

		if (ApaPlugin.getDefault().session.getReturnCode() >= 1000) {
			logstr = "getObservationsList:  Connect error " + ApaPlugin.getDefault().session.getReturnCode() + ", set connect local";
			System.out.println("ObservationsList - " + logstr);
			log.debug(logstr);
			apaconnect.setConnectLocal();
			return null;
		}
		if (ApaPlugin.getDefault().session.getReturnCode() != 0) {
			logstr = "getObservationsList: error RC - " + ApaPlugin.getDefault().session.getReturnCode();
			System.out.println("ObservationsList - " + logstr);
			log.error(logstr);
			return null;
		}

		return ByteBuffer.wrap(bRespBuffer);
	}

	/**
	 * Builds the tree from the list reply, registering each node in ApaPlugin's observations.
	 * @return the root of the tree
	 */
	public ObservationsModel buildObservationsModel(ByteBuffer bbRespBuffer) {
		parseutils.setBbRespBuffer(bbRespBuffer);
		ObservationsModel root = new ObservationsModel(0, 0, "", "", "", "", null, 0, "", "", 0, "", "", 0, 0, null, null, 0L, null,
				false, false, false, false, false, false, false, false, false, false, false, false, false, false, 0, "", 0, 0, "", "",
				new byte[1], 0, 0, null, "", "", "", "", 0, "", "", null, null, "", "", "", "", "", 0, 0, 0, null, false, "", "", "",
				"", "", 0, false, null);
		// an empty reply (no list kept in local mode) is an empty list
		if (bbRespBuffer.limit() <= 0) {
			return root;
		}

		int iNumber = bbRespBuffer.getInt(ApaPlugin.getDefault().session.bnetHeaderOffset + ApaPlugin.getDefault().session.tcpipHeaderOffset + 2);
		int iLen = bbRespBuffer.getInt(ApaPlugin.getDefault().session.bnetHeaderOffset + ApaPlugin.getDefault().session.tcpipHeaderOffset + ApaPlugin.getDefault().session.lseHeaderOffset_len);
		int offset = ApaPlugin.getDefault().session.bnetHeaderOffset + ApaPlugin.getDefault().session.lseHeaderOffset + ApaPlugin.getDefault().session.tcpipHeaderOffset;

		for (int i = 0; i < iNumber; i++) {
			listOffset.add(offset);
			listReqlink.add(bbRespBuffer.getInt(offset + 0x04));
			offset = offset + iLen;
		}

		addChildren(bbRespBuffer, root, 0);
		return root;
	}

	/**
	 * Builds the observations whose reqlink is parentReqnum under parent, each registered before
	 * its own children are built.
	 */
	private void addChildren(ByteBuffer bb, ObservationsModel parent, int parentReqnum) {
		int counter = 0;
		for (int i = 0; i < listOffset.size(); i++) {
			if (listReqlink.get(i) == parentReqnum) {
				counter++;
				ObservationsModel obs = buildObservation(bb, listOffset.get(i), counter, parent);
				parent.child.add(obs);
				ApaPlugin.getDefault().observations.add(obs);
				ApaPlugin.getDefault().observationId.add(obs.reqnum);
				addChildren(bb, obs, obs.reqnum);
			}
		}
	}

	private ObservationsModel buildObservation(ByteBuffer bb, int offset, int counter, ObservationsModel parent) {
		int reqnum = bb.getInt(offset);
		String variant = parseutils.byteBufToString(offset + 0x08, 1);
		String jobname = parseutils.byteBufToString(offset + 0x18, 8);

		byte[] deleteFlag = { bb.get(offset + 0x0B) };
		parseutils.parsePME_flags4(new byte[] { bb.get(offset + 0x0C) });
		boolean imported = (bb.get(offset + 0x0D) & 0x80) == 0x80;
		parseutils.buildExtractors(bb.getInt(offset + 0x7C));
		String selectMstep = parseutils.checkSelect(new byte[] { bb.get(offset + 0x0A) }, "pme_select_mstep") ? "Y" : "N";

		Date reqdate = getDate(bb, offset + 0x38);
		Date sessionStart = getDate(bb, offset + 0x40);
		Date sessionEnd = getDate(bb, offset + 0x48);
		// the session's length in milliseconds, 0 before it has ended
		long sessionDuration = 0;
		if (sessionStart != null && sessionEnd != null) {
			sessionDuration = sessionEnd.getTime() - sessionStart.getTime();
		}

		short stepsSched = bb.getShort(offset + 0x94);
		List<String> steps = new ArrayList<String>();
		for (int i = 0; i < stepsSched; i++) {
			int at = offset + 0x20C + i * 22;
			int iStepType = parseutils.checkStepType(new byte[] { bb.get(at + 21) });
			if (iStepType == 0x80) {
				steps.add(Messages.getString("ObservationDetail.Step.StepNumber") + bb.getShort(at));
			} else if (iStepType == 0x40) {
				steps.add(Messages.getString("ObservationDetail.Step.ProgName") + parseutils.byteBufToString(at, 8));
			} else if (iStepType == 0x20) {
				String procStep = parseutils.byteBufToString(at + 8, 8);
				if (procStep.length() > 0) {
					steps.add(Messages.getString("ObservationDetail.Step.StepNameProcStep") + parseutils.byteBufToString(at, 8)
							+ Messages.getString("ObservationDetail.Step.ProcStep") + procStep);
				} else {
					steps.add(Messages.getString("ObservationDetail.Step.StepName") + parseutils.byteBufToString(at, 8));
				}
			}
		}

		short itemsSched = bb.getShort(offset + 0x96);
		String[] schedInfo = null;
		if (itemsSched > 0) {
			schedInfo = new String[itemsSched];
			for (int i = 0; i < itemsSched; i++) {
				int at = offset + 0x3C4 + i * 3;
				// the low nibble of the first byte and the next two bytes are the minutes
				int minutes = ((bb.get(at) & 0x0F) << 16) | (bb.getShort(at + 1) & 0xFFFF);
				String flag = parseutils.checkScheduleFlags(new byte[] { bb.get(at) });
				schedInfo[i] = dtfmt.format(new Date(reqdate.getTime() + minutes * 60000L)) + "|" + flag + "|Req " + reqnum + "|"
						+ jobname;
			}
		}

		return new ObservationsModel(reqnum, bb.getInt(offset + 0x04), variant, parseutils.byteBufToString(offset + 0x10, 8),
				parseutils.byteBufToString(offset + 0xDC, 48), jobname, reqdate, bb.getInt(offset + 0x6C),
				parseutils.byteBufToString(offset + 0x09, 1), parseutils.byteBufToString(offset + 0xB0, 44), bb.getInt(offset + 0x68),
				parseutils.byteBufToString(offset + 0x30, 4), parseutils.byteBufToString(offset + 0x20, 8), bb.getInt(offset + 0x74),
				bb.getInt(offset + 0x78), sessionStart, sessionEnd, sessionDuration, getDate(bb, offset + 0x58),
				parseutils.cicsExtractor, parseutils.cicsiExtractor, parseutils.imsExtractor, parseutils.imsiExtractor,
				parseutils.db2Extractor, parseutils.db2iExtractor, parseutils.db2vExtractor, parseutils.db2xExtractor,
				parseutils.cdb2Extractor, parseutils.mqsExtractor, parseutils.javaExtractor, parseutils.naturalExtractor,
				parseutils.adabasExtractor, parseutils.wasExtractor, counter, parseutils.byteBufToString(offset + 0x1CC, 64),
				(int) stepsSched, bb.getInt(offset + 0x90), parseutils.byteBufToString(offset + 0x144, 32),
				parseutils.byteBufToString(offset + 0x13C, 8), deleteFlag, (int) bb.getShort(offset + 0x0E), bb.getInt(offset + 0x70),
				getDate(bb, offset + 0x50), parseutils.byteBufToString(offset + 0x98, 8), parseutils.byteBufToString(offset + 0xA0, 8),
				parseutils.byteBufToString(offset + 0xA8, 8), selectMstep, (int) itemsSched, parseutils.byteBufToString(offset + 0x10C, 48),
				parseutils.byteBufToString(offset + 0x34, 1), steps.size() > 0 ? steps.toArray(new String[0]) : null, schedInfo,
				parseutils.byteBufToString(offset + 0x28, 8), parseutils.byteBufToString(offset + 0x35, 1),
				parseutils.byteBufToString(offset + 0x164, 4), parseutils.byteBufToString(offset + 0x168, 32),
				parseutils.byteBufToString(offset + 0x188, 32), bb.getInt(offset + 0x80), bb.getInt(offset + 0x84),
				bb.getInt(offset + 0x88), getDate(bb, offset + 0x60), imported, parseutils.byteBufToString(offset + 0x1A8, 4),
				parseutils.byteBufToString(offset + 0x1AC, 8), parseutils.byteBufToString(offset + 0x1B4, 8),
				parseutils.byteBufToString(offset + 0x1BC, 8), parseutils.byteBufToString(offset + 0x1C4, 8), bb.getInt(offset + 0x8C),
				parseutils.wasServantSampling, parent);
	}

	private Date getDate(ByteBuffer bb, int at) {
		long lSTCK = bb.getLong(at);
		if (lSTCK == 0) {
			return null;
		}
		return parseutils.parseSTCK(lSTCK);
	}
}
