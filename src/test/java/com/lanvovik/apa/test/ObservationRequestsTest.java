package com.lanvovik.apa.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import listener.Listener;
import listener.State;

/**
 * Observation requests as the user makes them in the observations view, against the stand-in:
 * new (and modify showing it back), the form's refusals and preview, the active-job and schedule
 * pickers, threshold, copy, trigger, submit, keep, cancel, delete, export and import.
 */
class ObservationRequestsTest {

	static Listener listener;

	@BeforeAll
	static void start() throws Throwable {
		listener = Listener.start(0, Path.of("stubs/data/listener.txt"), null, null);
		listener.setQuiet(true);
		Equinox.start("ObservationRequestsTest");
	}

	@AfterAll
	static void stop() throws Exception {
		Equinox.stop();
		listener.stop();
	}

	private static void step(String method, Object... args) throws Throwable {
		Equinox.call("ObservationRequestsChecks", method, args);
	}

	@Test
	void requestsChangeTheListAsTheListenerReports() throws Throwable {
		Object exit = Equinox.runApplication(() -> {
			step("connect", listener.getPort());
			step("newAndModify");
			step("everyFieldComesBack");
			step("emptyJobNameRefused");
			step("preview");
			step("pickers");
			step("threshold");
			step("copy");
			step("trigger");
			step("submit");
			step("keep");
			step("cancelOwnAndRefused", 36);
			step("delete");
			step("formRules");

			// the request changes on the host while its form is open: the listener's reason is shown
			step("openModify", 30, "Modify Threshold Observation 0030");
			State state = listener.getState();
			synchronized (state) {
				state.findObservation("STC1", 30).setStatus("A");
			}
			step("modifyRefused", 30, "Modify Threshold Observation 0030");

			// an STC without DB2+, WebSphere and CICS+
			synchronized (state) {
				state.findStc("STC1").props.flags &= ~0x08;
				state.findStc("STC1").props.flags4 &= ~0x10;
				state.findStc("STC1").props.flags3 &= ~0x01;
			}
			step("extractorsFollowTheStc");

			step("export");
			step("importPicked");
			synchronized (state) {
				assertEquals(1, state.observations.stream().filter(o -> o.description.equals("Imported payroll run")).count());
			}
			step("importRefused");

			// a request on all steps that points to a WebSphere filter record
			synchronized (state) {
				State.Observation o = state.findObservation("STC1", 28);
				o.stepsSched = -1;
				o.steps.clear();
				o.pmexReqnum = 90;
				o.wasReq = "ORDER*";
			}
			step("allStepsWithFilterRecord", 28);
		});
		assertEquals(0, exit);
	}
}
