/*
 * Runs the report checks against a local listener and a GreenMail SMTP server, then checks the two
 * mails they send. The listener, the mail server and the Equinox framework start once for the
 * class and stop after it. The one test runs its ReportsChecks steps in a fixed order inside one
 * application run, so the steps share that run's state. Midway, it adds an observation to the
 * listener's state and logs on again.
 */
package com.lanvovik.apa.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;
import listener.Listener;
import listener.State;

/** The report jobs through the real views, against the stand-in and an SMTP server on 127.0.0.1. */
class ReportsTest {

	/**
	 * Shared by every step; its port is passed to each logon call.
	 */
	static Listener listener;
	static GreenMail smtp;

	@BeforeAll
	static void start() throws Throwable {
		// Port 0 is passed here, and the port actually used is read back with getPort.
		listener = Listener.start(0, Path.of("stubs/data/listener.txt"), null, null);
		listener.setQuiet(true);
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		Equinox.start("ReportsTest");
	}

	@AfterAll
	static void stop() throws Exception {
		// Stops in the reverse order of start, so the application ends before the servers it talks
		// to.
		Equinox.stop();
		smtp.stop();
		listener.stop();
	}

	@Test
	void reportJobsThroughTheViews() throws Throwable {
		Object exit = Equinox.runApplication(() -> {
			Equinox.call("ReportsChecks", "logon", listener.getPort());
			Equinox.call("ReportsChecks", "downloadListsTheTree");
			Equinox.call("ReportsChecks", "reportOpensAsStyledText");
			Equinox.call("ReportsChecks", "expandAndCollapse");
			Equinox.call("ReportsChecks", "linkOpensAnotherReport");
			Equinox.call("ReportsChecks", "sortByHeaderAndBody");
			Equinox.call("ReportsChecks", "findHitAndMiss");
			Equinox.call("ReportsChecks", "saveTextAndHtmlAndOpenHtml");
			Equinox.call("ReportsChecks", "editOptionAndDownloadAgain");
			Equinox.call("ReportsChecks", "detailAndDb2Explain");
			Equinox.call("ReportsChecks", "detailThenReport");
			Equinox.call("ReportsChecks", "xmlAndPdfToChosenFiles");
			Equinox.call("ReportsChecks", "mailWithStickyNote", smtp.getSmtp().getPort());
			// GreenMail counts every mail received so far, so this waits for 1 and the next wait
			// waits for 2, each for up to 10000 ms.
			smtp.waitForIncomingEmail(10000, 1);
			Equinox.call("ReportsChecks", "mailEmbeddedAfterAuthentication");
			smtp.waitForIncomingEmail(10000, 2);
			Equinox.call("ReportsChecks", "closeReportsFromTheirMenu");
			Equinox.call("ReportsChecks", "localModeOpensReports");
			// Locks the listener's state object while its observations list is changed.
			synchronized (listener.getState()) {
				State.Observation two = new State.Observation();
				two.stc = "STC1";
				two.reqnum = 2;
				two.owner = "USER1";
				two.jobname = "SHORTRUN";
				two.status = "C";
				two.samples = two.samplesDone = 1000;
				two.dsname = "USER1.APA.STC1.R0002";
				listener.getState().observations.add(two);
			}
			// Logs on again after the new observation is added.
			Equinox.call("ReportsChecks", "logon", listener.getPort());
			Equinox.call("ReportsChecks", "varianceAndCicsMass");
			Equinox.call("ReportsChecks", "deleteReports");
			Equinox.call("ReportsChecks", "closeAllHidesTheFirstView");
		});
		assertEquals(0, exit);
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("APA report: C02:  CPU usage by module (STC1/0012/PAYROLL1)", mail.getSubject());
		assertEquals("boss@example.com", mail.getAllRecipients()[0].toString());
		Multipart parts = (Multipart) mail.getContent();
		// Part 0 is not checked here, part 1 is the HTML report and part 2 the sticky notes.
		assertEquals(3, parts.getCount());
		assertEquals("APA_STC1_0012_C02.html", parts.getBodyPart(1).getFileName());
		assertEquals("APA_STC1_0012_C02-stickyNotes.txt", parts.getBodyPart(2).getFileName());
		assertTrue(parts.getBodyPart(2).getContent().toString().contains("check SYSIOMGR"));
		// the report in the body
		String body = ((Multipart) smtp.getReceivedMessages()[1].getContent()).getBodyPart(0).getContent().toString();
		assertTrue(body.contains("<pre>"), body);
	}
}
