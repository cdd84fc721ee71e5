/*
 * boot starts an in-process Bluetooth server, makes device B's stack, runs the MIDlet headless and
 * waits for its menu. Every step then works on shared static state: the midlet, its display and
 * menu, the two device stacks, and the host and guest threads that connect() finds among the
 * running threads. Each step leaves the pair in the position the next one plays from, which is why
 * the name-ordered run is required. Keys go straight to each side's canvas, and await polls every
 * 50 ms for up to 30 seconds before failing.
 */
package uk.ac.surrey.ee.portes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import unnamed.BaseThread;
import unnamed.ClientThread;
import unnamed.ServerThread;

/**
 * What a player does, step by step, through the MIDlet booted in MicroEmulator and two devices on
 * BlueCove's in-process radio. One phone's MIDlet plays both sides: the host's game on device A
 * and the guest's on device B. The steps run in order on one connected pair.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortesMidletTest {

    private static PortesMidlet midlet;
    private static Display display;
    private static List menu;
    /**
     * Bluetooth stack IDs; choose() makes one the default before a menu pick, so the network
     * thread started by that pick uses that device.
     */
    private static Object deviceA, deviceB;
    /**
     * Set by connect(), and replaced when step 6 connects a second time.
     */
    private static ServerThread host;
    private static ClientThread guest;

    @BeforeClass
    public static void boot() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        // Only device B exists at this point, so step 2's join has no host to find; device A is
        // made in step 3.
        deviceB = newDevice();
        // Headless.main runs the emulator, so it gets its own daemon thread, which does not keep
        // the JVM alive after the tests.
        Thread phone = new Thread(() -> Headless.main(new String[] {"--rms", "memory",
                "--appclassloader", "system", PortesMidlet.class.getName()}));
        phone.setDaemon(true);
        phone.start();
        // the MIDlet's own Display, once its startApp has made one
        await(() -> {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            MIDletAccess access = current == null ? null : MIDletBridge.getMIDletAccess(current);
            return access != null && access.getDisplayAccess() != null
                    && access.getDisplayAccess().getCurrent() instanceof List;
        }, "the menu");
        midlet = (PortesMidlet) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        menu = (List) display.getCurrent();
    }

    @Test
    public void step1StartShowsTheMenu() {
        assertEquals(2, menu.size());
        assertEquals("Host Game", menu.getString(0));
        assertEquals("Join Game", menu.getString(1));
    }

    @Test
    public void step2JoinWithNobodyHostingSaysSo() throws Exception {
        // With no other device on the radio, the guest's search ends in the error alert.
        choose(deviceB, 1);
        await(() -> display.getCurrent() instanceof Alert
                && ((Alert) display.getCurrent()).getType() == AlertType.ERROR, "the error alert");
        assertEquals("No Devices Found!", ((Alert) display.getCurrent()).getString());
    }

    @Test
    public void step3HostAndJoinConnectAndPassTheTurn() throws Exception {
        deviceA = newDevice();
        connect();
        press(host, Canvas.FIRE);
        awaitSameBoards();

        // Not yet the guest's turn: RIGHT leaves its cursor on row 0.
        press(guest, Canvas.RIGHT);
        assertEquals(0, guest.board.getCursorRow());
        // The star key ends the host's turn; turnPending on the guest shows that the packet has
        // arrived.
        pressKey(host, Canvas.KEY_STAR);
        await(() -> guest.board.turnPending, "the end of the host's turn");
        press(guest, Canvas.RIGHT);
        assertEquals(1, guest.board.getCursorRow());
        press(guest, Canvas.FIRE);
        awaitSameBoards();
    }

    @Test
    public void step4ATurnMovesAndHitsOnBothBoards() throws Exception {
        byte d0 = guest.board.getDie((byte) 0);
        byte d1 = guest.board.getDie((byte) 1);
        // the guest's path runs 24 at [1][1] down to 13 at [13][1], then 12 at [13][0] to 1 at [1][0]
        byte[] move = {(byte) (14 - d0), 0};
        // Guest's top path runs 24 at row 1 downward, with row 7 skipped; e.g. d1 = 3 gives row 4
        // (path 21), and d1 = 6 gives row 8 (path 18), since row 7 is the bar.
        byte[] hit = {(byte) (d1 < 6 ? 1 + d1 : 8), 1};
        // The guest's origin [13][1] is path 13 and [14 - d0][0] is path 13 - d0: e.g. d0 = 5
        // gives row 9, path 8.
        arrange(move[0], move[1], 0);
        arrange(hit[0], hit[1], 1); // a lone host checker

        moveTo(guest, 13, 1);
        press(guest, Canvas.FIRE);
        moveTo(guest, 2, 0); // 11 away: no die reaches it
        press(guest, Canvas.FIRE);
        // The refused cell stays empty, and the origin shows -4 because the held checker is not
        // counted there.
        assertEquals(0, guest.board.getCell((byte) 2, (byte) 0));
        assertEquals(-4, guest.board.getCell((byte) 13, (byte) 1));
        moveTo(guest, move[0], move[1]);
        press(guest, Canvas.FIRE);
        assertEquals(-1, guest.board.getCell(move[0], move[1]));
        awaitSameBoards();

        moveTo(guest, 1, 1);
        press(guest, Canvas.FIRE);
        moveTo(guest, hit[0], hit[1]);
        press(guest, Canvas.FIRE);
        awaitSameBoards();
        // The guest's checker, counted negative, now sits where the host's blot was, as seen on
        // the host's board.
        assertEquals(-1, host.board.getCell(hit[0], hit[1]));
        assertEquals(1, host.board.getCell((byte) 7, (byte) 0)); // on the host's bar

        // a packet that arrives in two pieces is read whole
        InputStream pieces = new SequenceInputStream(new ByteArrayInputStream(new byte[] {-2, 3}),
                new ByteArrayInputStream(new byte[] {0, 1, 0}));
        // readPacket keeps reading across both streams until all five bytes are in.
        assertArrayEquals(new byte[] {-2, 3, 0, 1, 0}, host.readPacket(pieces));
    }

    @Test
    public void step5BearingOffTheLastCheckerWins() {
        pressKey(guest, Canvas.KEY_STAR);
        await(() -> host.board.turnPending, "the host's turn");
        press(host, Canvas.FIRE);
        awaitSameBoards();
        // The host's first die, 1 to 6, is also the row of the host's top path cell that many
        // steps from bearing off.
        byte die = host.board.getDie((byte) 0);
        for (byte row = 0; row < 14; row++) {
            arrange(row, (byte) 0, 0);
            arrange(row, (byte) 1, 0);
        }
        // Fourteen host checkers already borne off, with one left on [die][1]; e.g. die = 4 puts
        // it on [4][1], and the exact die takes it to [0][1] for the fifteenth.
        arrange((byte) 0, (byte) 1, 14);
        arrange(die, (byte) 1, 1);

        moveTo(host, die, 1);
        press(host, Canvas.FIRE);
        moveTo(host, 0, 1);
        press(host, Canvas.FIRE);
        assertTrue(host.board.won);
        await(() -> guest.board.lost, "the loss on the guest's phone");
        awaitSameBoards();
    }

    @Test
    public void step6LeavingEndsTheGameOnBothPhones() throws Exception {
        softKey("OK"); // the guest's search message
        await(() -> display.getCurrent() == guest.canvas, "the guest's board");
        // Exit on the guest's board returns to the menu while the peer is told the game is over,
        // which the host shows as gameOver.
        softKey("Exit");
        await(() -> display.getCurrent() == menu, "the guest's menu");
        await(() -> host.board.gameOver, "game over on the host's board");
        // Both network threads must end, so no old thread is still alive for live() to find in the
        // next connect().
        host.join(5000);
        guest.join(5000);
        assertFalse(host.isAlive());
        assertFalse(guest.isAlive());

        // a guest switched off mid-game: the host's next packet fails, and its game is gone
        connect();
        press(host, Canvas.FIRE);
        press(host, Canvas.FIRE); // picks up a checker, which the guest sees once its link is open
        await(() -> guest.board.getCell((byte) 1, (byte) 0) == 1, "the guest's link");
        // Shutting down device B's stack acts as the guest's phone being switched off.
        BlueCoveImpl.setThreadBluetoothStackID(deviceB);
        BlueCoveImpl.shutdownThreadBluetoothStack();
        // Called directly rather than through press(), so nothing waits for a packet that cannot
        // be delivered.
        host.canvas.keyPressed(host.canvas.getKeyCode(Canvas.FIRE)); // sets it down again
        host.join(5000);
        assertFalse(host.isAlive());
        // A fresh device finds device A, but no game is offered on it any more.
        choose(newDevice(), 1);
        await(() -> display.getCurrent() instanceof Alert
                && ((Alert) display.getCurrent()).getType() == AlertType.ERROR, "the error alert");
        assertEquals("No Services Found!", ((Alert) display.getCurrent()).getString());
        display.setCurrent(menu); // past the messages, for the exit step
        await(() -> display.getCurrent() == menu, "the menu");
    }

    @Test
    public void step7ExitFromTheMenuEndsTheMidlet() {
        // The menu's Exit calls notifyDestroyed, after which the emulator holds no context for the
        // MIDlet.
        softKey("Exit");
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    // ---- helpers ----

    // a game hosted on device A and joined from device B
    private static void connect() throws Exception {
        choose(deviceA, 0);
        // Gives the host time to start before the guest searches for it.
        Thread.sleep(1000);
        choose(deviceB, 1);
        await(() -> (host = live(ServerThread.class)) != null && (guest = live(ClientThread.class)) != null,
                "both network threads");
        // the host's keys are ignored until the guest connects
        await(() -> {
            // Each retry presses RIGHT again; only once the guest has connected does the press
            // move the host's cursor to row 1.
            press(host, Canvas.RIGHT);
            return host.board.getCursorRow() == 1;
        }, "the host's keys");
    }

    // the same count of the host's checkers on both boards, as a position to play from
    private static void arrange(byte row, byte col, int count) {
        // Written to both boards directly, without packets, so the boards stay equal.
        host.board.setCell(row, col, (byte) count);
        guest.board.setCell(row, col, (byte) count);
    }

    private static void moveTo(BaseThread side, int row, int col) {
        // One key per poll, rows first: e.g. from [13][1] to [2][0] takes eleven LEFT presses,
        // then one UP.
        await(() -> {
            if (side.board.getCursorRow() != row) {
                press(side, side.board.getCursorRow() < row ? Canvas.RIGHT : Canvas.LEFT);
            } else if (side.board.getCursorCol() != col) {
                press(side, side.board.getCursorCol() < col ? Canvas.DOWN : Canvas.UP);
            }
            return side.board.getCursorRow() == row && side.board.getCursorCol() == col;
        }, "the cursor");
    }

    // a press of the soft key that holds the command
    private static void softKey(String label) {
        for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
            Command command = ((SoftButton) button).getCommand();
            if (command != null && command.getLabel().equals(label)) {
                // The command goes to the display's commandAction, as a press of the button
                // holding it would send it.
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, display.getCurrent());
                return;
            }
        }
        fail("no soft key " + label);
    }

    private static Object newDevice() throws Exception {
        Object[] id = new Object[1];
        // The stack ID is read on the thread of a new emulator stack; join waits until id[0] is
        // set.
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                id[0] = BlueCoveImpl.getThreadBluetoothStackID();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).join();
        return id[0];
    }

    private static void choose(Object device, int index) {
        BlueCoveImpl.setDefaultThreadBluetoothStackID(device);
        // Selecting the entry and sending SELECT_COMMAND is what an implicit list pick does.
        menu.setSelectedIndex(index, true);
        midlet.commandAction(List.SELECT_COMMAND, menu);
    }

    private static <T extends Thread> T live(Class<T> type) {
        // Returns the first alive thread of the type in the map's order; step 6 joins the old
        // threads so that only the new pair matches.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (type.isInstance(thread) && thread.isAlive()) {
                return type.cast(thread);
            }
        }
        return null;
    }

    private static void press(BaseThread side, int gameAction) {
        pressKey(side, side.canvas.getKeyCode(gameAction));
    }

    // a key, then its packet out of the canvas
    private static void pressKey(BaseThread side, int keyCode) {
        side.canvas.keyPressed(keyCode);
        // commandBytes[0] back at 0 is taken as the packet having left the canvas.
        await(() -> side.canvas.commandBytes[0] == 0, "the packet to go out");
    }

    private static void awaitSameBoards() {
        await(() -> {
            // All 14 rows by 2 columns, then both dice, must match.
            for (byte row = 0; row < 14; row++) {
                for (byte col = 0; col < 2; col++) {
                    if (host.board.getCell(row, col) != guest.board.getCell(row, col)) {
                        return false;
                    }
                }
            }
            return host.board.getDie((byte) 0) == guest.board.getDie((byte) 0)
                    && host.board.getDie((byte) 1) == guest.board.getDie((byte) 1);
        }, "the same board on both phones");
    }

    private static void await(BooleanSupplier condition, String what) {
        // The deadline is fixed at the start; fail throws, which ends the polling.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
