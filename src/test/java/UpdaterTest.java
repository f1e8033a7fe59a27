/*
 * Starts one launcher against a loopback server that serves a news file and two zips, then runs
 * ordered tests on it. The tests check the window's parts, the news, downloads, starting the game
 * client, opening links and finally closing. The order matters: every test shares the same static
 * updater, downloads change files in the working directory, and the last test makes it exit. Paths
 * that are not served return 404, which the error test relies on.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One launcher in this JVM, run in target/work against a loopback server; closed last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdaterTest extends TestSupport {
    /**
     * A value unique to each run, so matching contents cannot come from files left by an earlier
     * run.
     */
    static final String STAMP = String.valueOf(System.nanoTime());
    static String server;
    static Updater updater;

    @BeforeAll
    static void start() throws Exception {
        server = serve(Map.of(
                "/update/news/newseng.txt", ("News " + STAMP).getBytes(UTF_8),
                "/update/linkclienteng.zip", zip("client/link.txt", "link " + STAMP, "notes.txt", "notes " + STAMP),
                "/update/Supporteng.zip", zip("../outside.txt", "outside")));
        updater = startUpdater();
    }

    @AfterAll
    static void release() {
        // Undoes the trapExits done by the close test.
        releaseExits();
    }

    @Test
    @Order(1)
    void startShowsTheWindowWithAllItsParts() {
        assertTrue(updater.isUndecorated());
        assertEquals(new Dimension(530, 430), updater.getSize());
        // The package choices; download() picks among them by index.
        assertEquals(7, all(updater, JComboBox.class).get(0).getItemCount());
        assertEquals(9, all(updater, JEditorPane.class).size());
        assertEquals(1, all(updater, JProgressBar.class).size());
        assertTrue(all(updater, JLabel.class).stream().anyMatch(l -> "Speed: 0 KB/s".equals(l.getText())));
        button(updater, "X");
        button(updater, "Download - Update");
        button(updater, "Enter the game x50");
    }

    @Test
    @Order(2)
    void newsShowsTheServedText() throws Exception {
        JTextArea news = all(updater, JTextArea.class).get(0);
        // The server sends no trailing newline, so the expected newline must come from the
        // launcher.
        waitFor(() -> news.getText().equals("News " + STAMP + "\n"));
    }

    @Test
    @Order(3)
    void downloadUnpacksTheChosenPackageAndDeletesTheArchive() throws Exception {
        // Entry 2 is expected to fetch linkclienteng.zip, judging by the unpacked files checked
        // below.
        assertEquals("Update Complete!", download(2));
        assertEquals(100, all(updater, JProgressBar.class).get(0).getValue());
        assertEquals("link " + STAMP, Files.readString(Path.of("client", "link.txt")));
        assertEquals("notes " + STAMP, Files.readString(Path.of("notes.txt")));
        // Treats the selected item's text as the archive's file name and expects that file to be
        // gone.
        assertFalse(Files.exists(Path.of((String) all(updater, JComboBox.class).get(0).getSelectedItem())));
    }

    @Test
    @Order(4)
    void downloadErrorsAreShownAndTheButtonComesBack() throws Exception {
        // Entry 5 is expected to request videoeng.zip, which the server answers with 404; the
        // message carries the URL.
        assertEquals("Update Error: " + server + "/update/videoeng.zip", download(5));
        // Deleted first, so its absence afterwards shows the launcher did not write it.
        Files.deleteIfExists(Path.of("../outside.txt"));
        assertEquals("Update Error: Zip entry is outside the target directory: ../outside.txt", download(6));
        assertFalse(Files.exists(Path.of("../outside.txt")));
    }

    @Test
    @Order(5)
    void enterTheGameStartsTheClient() throws Exception {
        Path log = Path.of("game-client.log");
        Files.deleteIfExists(log);
        press(updater, "Enter the game x50");
        // Path.of("").toAbsolutePath() is the current working directory, which the client is
        // expected to report.
        String line = "game client started in " + Path.of("").toAbsolutePath() + "\n";
        waitFor(() -> Files.exists(log) && Files.readString(log).equals(line));
    }

    @Test
    @Order(6)
    void linksOpenTheirAddressesInTheBrowser() throws Exception {
        Path log = Path.of("opened-links.log");
        Files.deleteIfExists(log);
        click("Forum");
        // The log keeps accumulating, so after the second click both addresses must appear in
        // click order.
        waitFor(() -> Files.exists(log) && Files.readAllLines(log).equals(List.of("https://fp.gameserver.example")));
        click("Site");
        waitFor(() -> Files.readAllLines(log).equals(List.of("https://fp.gameserver.example", "https://gameserver.example")));
    }

    @Test
    @Order(7)
    void closeButtonExitsWithZero() throws Exception {
        // Installed before pressing X, so exit(0) is recorded instead of ending the test JVM.
        trapExits();
        press(updater, "X");
        waitFor(() -> exits.contains(0));
    }

    /** Chooses the entry, presses "Download - Update", closes the dialog and waits for the button again. */
    private String download(int entry) throws Exception {
        // invokeAndWait makes the selection take effect on the event thread before the button is
        // pressed.
        SwingUtilities.invokeAndWait(() -> all(updater, JComboBox.class).get(0).setSelectedIndex(entry));
        press(updater, "Download - Update");
        String message = closeDialog();
        // The method reference works as a Callable<Boolean>, so waitFor ends once the button is
        // re-enabled.
        waitFor(button(updater, "Download - Update")::isEnabled);
        return message;
    }

    private void click(String linkText) throws Exception {
        // Picks the first pane whose HTML text contains the link text.
        JEditorPane link = all(updater, JEditorPane.class).stream()
                .filter(p -> p.getText().contains(linkText)).findFirst().orElseThrow();
        // Uses a real mouse click at the pane's centre, so it needs a display and the window
        // visible on screen.
        Point at = link.getLocationOnScreen();
        Robot robot = new Robot();
        robot.mouseMove(at.x + link.getWidth() / 2, at.y + link.getHeight() / 2);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }
}
