import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ConsoleApplet;

/**
 * Plays the host as IcedTea-Web does: creates the launcher with the page's parameters and runs its
 * init(), start() and stop() against the board stand-in on 127.0.0.2 and the portal stand-in.
 */
public class RiloeRemconsLauncherTest {
    private static final String BOARD = "127.0.0.2";

    /**
     * Shared by every test; resetBoard restores the fields that tests change.
     */
    private static Board board;
    /**
     * Its open set is never cleared, so the tests that call start() use their own ConnectionIDs, 5
     * and 6, and wrongPasswordEmbedsNoConsoleAndStartSaysSo checks that the default 7 stays
     * closed.
     */
    private static Portal portal;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // On first run the Board's constructor makes the key file under target that trustBoard
        // names. Port 0 lets the system choose the Portal's port, which is read back through
        // port().
        board = new Board(BOARD, "Administrator", "secret");
        portal = new Portal(0, new File("target"));
        trustBoard();
    }

    /** Makes the board's certificate the one that the launcher trusts, as a JVM's trust store does. */
    private static void trustBoard() {
        System.setProperty("javax.net.ssl.trustStore", String.format(Board.KEYSTORE, BOARD));
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @AfterClass
    public static void stopStandIns() {
        board.stop();
        portal.stop();
    }

    @Before
    public void resetBoard() {
        // Some tests change the account, and several assert that accepted or refused is empty, so
        // all four must start fresh.
        board.user = "Administrator";
        board.password = "secret";
        board.accepted.clear();
        board.refused.clear();
    }

    /**
     * Builds the applet parameters that the launcher reads; every page points ipAddress at the
     * Board and defaults to ConnectionID 7.
     */
    private static Map<String, String> page(String riloType, String username, String password) {
        Map<String, String> page = new HashMap<String, String>();
        page.put("username", username);
        page.put("password", password);
        page.put("ipAddress", BOARD);
        page.put("riloType", riloType);
        page.put("ConnectionID", "7");
        return page;
    }

    private static Map<String, String> page(String riloType) {
        return page(riloType, "Administrator", "secret");
    }

    /** Creates the launcher as the host does, in a window and with the page's parameters, and runs its init(). */
    private static RiloeRemconsLauncher launch(final Map<String, String> page) throws Exception {
        // The stub hands out this same portal URL as both document base and code base.
        final URL documentBase = new URL("http://127.0.0.1:" + portal.port() + "/console.jnlp");
        RiloeRemconsLauncher launcher = new RiloeRemconsLauncher();
        new Frame().add(launcher);
        launcher.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }

            public URL getDocumentBase() {
                return documentBase;
            }

            public URL getCodeBase() {
                return documentBase;
            }

            // Names missing from the map give null, which is how missingRiloTypeOpensRiloeConsole
            // presents a page without riloType.
            public String getParameter(String name) {
                return page.get(name);
            }

            public AppletContext getAppletContext() {
                return null;
            }

            public void appletResize(int width, int height) {
            }
        });
        // init() runs on the calling thread, so by the time launch returns, any login has happened
        // and any console has been added.
        launcher.init();
        return launcher;
    }

    /** Checks that the launcher embeds the console class, handed the board's token and address. */
    private static void assertConsole(RiloeRemconsLauncher launcher, String className, String tokenName) {
        // Exactly one child is expected: the console applet, whose runtime class shows which board
        // generation was chosen.
        assertEquals(1, launcher.getComponentCount());
        ConsoleApplet console = (ConsoleApplet) launcher.getComponent(0);
        assertEquals(className, console.getClass().getName());
        // The Board adds a session's token to accepted only on that session's first successful
        // login, so this shows the console got the token of a login the Board accepted.
        assertTrue(board.accepted.contains(console.getParameter(tokenName)));
        assertEquals(BOARD, console.getParameter("IPADDR"));
    }

    @Test
    public void opensIloConsole() throws Exception {
        // riloType 0 gives the iLO console in com.compaq.issg.lom.remcons, 1 and 2 give the
        // default-package RILOE console with INFO0, and 3 gives the iLO 2 console in
        // com.hp.ilo2.remcons; both iLO classes take INFOA.
        assertConsole(launch(page("0")), "com.compaq.issg.lom.remcons.remcons", "INFOA");
    }

    @Test
    public void opensRiloeConsole() throws Exception {
        assertConsole(launch(page("1")), "remcons", "INFO0");
    }

    @Test
    public void opensRiloe2Console() throws Exception {
        assertConsole(launch(page("2")), "remcons", "INFO0");
    }

    @Test
    public void opensIlo2Console() throws Exception {
        assertConsole(launch(page("3")), "com.hp.ilo2.remcons.remcons", "INFOA");
    }

    @Test
    public void startRunsConsoleAndReportsOpen() throws Exception {
        Map<String, String> page = page("0");
        page.put("ConnectionID", "5");
        RiloeRemconsLauncher launcher = launch(page);
        launcher.start();
        // init() has already initialised the console, so after start() the events read
        // initialised, then started, in that order.
        assertEquals(Arrays.asList("initialised", "started"), ((ConsoleApplet) launcher.getComponent(0)).events);
        // The Portal records a ConnectionID when the launcher requests
        // /CommandCenterWeb/openconnection with it in the query.
        assertTrue(portal.open.contains("5"));
    }

    @Test
    public void stopStopsConsoleAndReportsClosed() throws Exception {
        Map<String, String> page = page("3");
        page.put("ConnectionID", "6");
        RiloeRemconsLauncher launcher = launch(page);
        launcher.start();
        assertTrue(portal.open.contains("6"));
        launcher.stop();
        assertEquals(Arrays.asList("initialised", "started", "stopped"), ((ConsoleApplet) launcher.getComponent(0)).events);
        // stop() is expected to request closeconnection, which removes 6 from the open set.
        assertFalse(portal.open.contains("6"));
    }

    @Test
    public void wrongPasswordEmbedsNoConsoleAndStartSaysSo() throws Exception {
        final RiloeRemconsLauncher launcher = launch(page("1", "Administrator", "wrong"));
        // A refused login leaves the launcher with no child at all. The Board recorded the refused
        // cookie but no accepted token.
        assertEquals(0, launcher.getComponentCount());
        assertFalse(board.refused.isEmpty());
        assertTrue(board.accepted.isEmpty());
        // start() does not return while its message dialog is open, so it runs on another thread
        // while this one finds and closes the dialog.
        Thread starter = new Thread(launcher::start);
        starter.start();
        JDialog dialog = null;
        // Polls up to 100 times at 100 ms intervals, about 10 seconds in all. If no dialog shows,
        // dialog stays null, and the next step throws NullPointerException and fails the test.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                // Takes any showing JDialog; if several are showing, the last one in
                // Window.getWindows() is kept.
                if (window instanceof JDialog && window.isShowing()) {
                    dialog = (JDialog) window;
                }
            }
        }
        // Reads the JOptionPane from the dialog's content pane before dispose(), so its message
        // can still be checked after start() returns.
        JOptionPane message = (JOptionPane) dialog.getContentPane().getComponent(0);
        dialog.dispose();
        // Waits at most 5 seconds, so a start() that stays blocked does not hang the run.
        starter.join(5000);
        assertEquals("Can not establish connection. Possibly the Remote Console is in use", message.getMessage());
        // With no console embedded, start() must not report the default ConnectionID 7 as open.
        assertFalse(portal.open.contains("7"));
    }

    @Test
    public void untrustedBoardGetsNoLoginAndNoConsole() throws Exception {
        // Without this property the Board's self-signed certificate is expected to go untrusted.
        // The connection should then fail before any cookie reaches the Board, so accepted and
        // refused both stay empty.
        System.clearProperty("javax.net.ssl.trustStore");
        try {
            assertEquals(0, launch(page("1")).getComponentCount());
            assertTrue(board.accepted.isEmpty());
            assertTrue(board.refused.isEmpty());
        }
        finally {
            // Restored in finally so that tests running later still trust the Board, whatever this
            // test's outcome.
            trustBoard();
        }
    }

    @Test
    public void noBoardEmbedsNoConsole() throws Exception {
        Map<String, String> page = page("1");
        page.put("ipAddress", "127.0.0.3");
        assertEquals(0, launch(page).getComponentCount());
    }

    @Test
    public void missingRiloTypeOpensRiloeConsole() throws Exception {
        Map<String, String> page = page("1");
        // A page without riloType is handled as riloType 1, the RILOE console.
        page.remove("riloType");
        assertConsole(launch(page), "remcons", "INFO0");
    }

    @Test
    public void decodesUrlEncodedUsernameAndPassword() throws Exception {
        board.user = "ad min";
        board.password = "p@ss";
        // The parameters arrive URL-encoded: + decodes to a space and %40 to @, giving the account
        // set on the Board just above.
        assertConsole(launch(page("1", "ad+min", "p%40ss")), "remcons", "INFO0");
    }

    @Test
    public void iloTokenPadsUserNamesOfEveryLength() throws Exception {
        // 3, 4 and 5 bytes encode to base64 with 0, 2 and 1 padding characters, and the Board
        // rejects base64 whose length is not a multiple of 4, so each padding case is covered.
        // board.user is set to each name so that the login with that name is accepted.
        for (String user : new String[] {"abc", "abcd", "abcde"}) {
            board.user = user;
            assertConsole(launch(page("0", user, "secret")), "com.compaq.issg.lom.remcons.remcons", "INFOA");
        }
    }

    @Test
    public void takesRiloeConsoleSizeAndKeepsDefaultForIlo() throws Exception {
        // The expected 800 by 600 matches the width and height on the Board's remcons.htm page;
        // for the iLO console the launcher keeps 1613 by 1270.
        assertEquals(new Dimension(800, 600), launch(page("1")).getSize());
        assertEquals(new Dimension(1613, 1270), launch(page("0")).getSize());
    }
}
