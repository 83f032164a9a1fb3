/*
 * Tests the adapter link against a local adapter and tests the pure guard and timeout helpers. The
 * end-to-end cases go through the page interface, so they cover connect's start-up commands,
 * journaling with the VIN masked, the journal's cap when the upload queue is full, engine-off code
 * clearing and the CAN-only EVAP test. The last case points connect at a socket that accepts but
 * never replies.
 */
package com.beldeto.auto;

import static com.beldeto.auto.Screen.error;
import static com.beldeto.auto.Screen.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObdLinkTest {
    private static final String ADAPTER = "127.0.0.1:35000"; // stubs/elm327.py: engine off, CAN
    private static final String CODE = "5d596031f75886819ca2179b1723eb3df6dd2351cf77a305"; // the second of stubs/codes.txt

    @Test public void vinIsMaskedInTheJournalThatTheNextConnectUploads() throws Exception {
        Screen screen = Screen.asDevice("obd-test-device");
        ok(screen.app.activate(CODE, true));
        screen.uploaded();
        assertTrue(((String) ok(screen.app.connect(ADAPTER))).contains("ELM327"));
        // The leading space checks that send trims. 0902 asks for the VIN, and the page still gets
        // its raw bytes.
        assertTrue(((String) ok(screen.app.send(" 0902"))).contains("0: 49 02 01 31 48 47"));
        String journal = Files.readString(new File(screen.activity.getFilesDir(), "diagnostic_journal.json").toPath());
        // The journal file stores the command without the space and masks the VIN bytes.
        assertTrue(journal.contains("\"command\":\"0902\"")); assertTrue(journal.contains("[VIN omitted]")); assertFalse(journal.contains("31 48 47"));
        // The next connect begins a new session, after which the earlier journal's sessionId must
        // appear among the uploaded cases.
        ok(screen.app.connect(ADAPTER)); screen.uploaded();
        assertTrue(screen.app.supportStatus().contains(new JSONObject(journal).getString("sessionId")));
        screen.controller.destroy();
    }

    @Test public void aFullQueueStopsTheJournalAtItsLimitAndSaysSo() throws Exception {
        Screen screen = Screen.asDevice("obd-test-device");
        ok(screen.app.activate(CODE, true)); screen.uploaded();
        File queue = new File(screen.activity.getFilesDir(), "diagnostic_queue"), journal = new File(screen.activity.getFilesDir(), "diagnostic_journal.json");
        // A thousand filler files fill the queue, so the journal cannot be handed over and
        // lastError reports that space is full.
        for (int i = 0; i < 1000; i++) Files.writeString(new File(queue, "0-" + i + ".json").toPath(), "{}");
        ok(screen.app.connect(ADAPTER));
        for (int i = 0; i < 200; i++) ok(screen.app.send("0100"));
        assertEquals("待传记录空间已满，请联网补传或导出日志", ((JSONObject) ok(screen.app.cloudStatus())).getString("lastError"));
        // After 200 commands the journal file must stay under 16384 bytes plus a 200-byte margin.
        assertTrue(journal.length() < 16384 + 200);
        String session = new JSONObject(Files.readString(journal.toPath())).getString("sessionId");
        // Once the filler is gone, one more command lets the capped journal enter the queue and
        // upload under its own session.
        for (File f : queue.listFiles()) if (f.getName().startsWith("0-")) assertTrue(f.delete());
        ok(screen.app.send("0100")); screen.uploaded();
        assertTrue(screen.app.supportStatus().contains(session));
        screen.controller.destroy();
    }

    @Test public void clearCodesWithTheEngineOff() throws Exception {
        MainActivity.Page app = new Screen().app; ok(app.connect(ADAPTER));
        // The local adapter reports two stored codes. After 010C passes the zero-rpm check, mode
        // 04 answers 44 and a fresh 03 reports none.
        assertEquals("43 02 01 33 04 42", ok(app.send("03")));
        assertEquals("44", ok(app.clearCodes()));
        assertEquals("43 00", ok(app.send("03")));
    }

    @Test public void evapTestRunsOnCan() throws Exception {
        MainActivity.Page app = new Screen().app; ok(app.connect(ADAPTER));
        // Passes through all three steps: ATDPN shows CAN, 0800 shows test 01, and 0801's reply is
        // returned.
        assertEquals("48 01 00 00 00 00", ok(app.evapTest()));
    }

    @Test public void emissionGuardWantsZeroRpmOnEveryLine() {
        // Lowercase hex still matches and CR separates lines. A reply with no data line, or null,
        // fails.
        assertTrue(EmissionGuard.onlyZero("41 0C 00 00\r41 0c 00 00\r\r>", "410C0000"));
        assertFalse(EmissionGuard.onlyZero("41 0C 00 00\r41 0C 0B B8", "410C0000"));
        assertFalse(EmissionGuard.onlyZero("\r\r>", "410C0000"));
        assertFalse(EmissionGuard.onlyZero(null, "410C0000"));
    }

    @Test public void evapGuardWantsCanAndTestOne() {
        // An 'A' prefix from ATDPN still counts: A6 and 9 are CAN, A3 is not.
        assertTrue(EvapGuard.canProtocol("A6\r>")); assertTrue(EvapGuard.canProtocol("9"));
        assertFalse(EvapGuard.canProtocol("A3")); assertFalse(EvapGuard.canProtocol(null));
        // One line with the top bit of the first data byte set (80) is enough. 7F FF FF FF leaves
        // that bit clear, and any NO DATA line fails the check.
        assertTrue(EvapGuard.supportsTest("48 00 00 00 00 00\r48 00 80 00 00 00"));
        assertFalse(EvapGuard.supportsTest("48 00 7F FF FF FF"));
        assertFalse(EvapGuard.supportsTest("48 00 80 00 00 00\rNO DATA"));
    }

    @Test public void commandPolicyTimeouts() {
        // Mode 01 and other data requests get 35 s, ATZ gets 10 s and 010C gets 7 s.
        assertEquals(35000, CommandPolicy.timeoutMillis("0100")); assertEquals(35000, CommandPolicy.timeoutMillis("22F400"));
        assertEquals(10000, CommandPolicy.timeoutMillis("ATZ")); assertEquals(7000, CommandPolicy.timeoutMillis("010C"));
    }

    @Test public void silentAdapterTimesOut() throws Exception {
        // The loopback listener with backlog 1 accepts the connection but never writes. The first
        // start-up command, ATZ, runs out its 10 s, and connect reports that timeout.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertEquals("ATZ 等待适配器响应超时", error(new Screen().app.connect("127.0.0.1:" + silent.getLocalPort())));
        }
    }
}
