/*
 * Helpers for GUI tests that start the real launcher in the test JVM and drive it through its
 * Swing components. serve starts a loopback HTTP server and sets the updater.server property,
 * which must happen before startUpdater. The lookup helpers walk component trees to find buttons,
 * dialogs and fields. press and closeDialog act on the event thread, and waitFor polls for
 * results. trapExits and releaseExits share the static exits list, which lets a test observe
 * System.exit without the JVM stopping.
 */
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

/** Starts the launcher the way main does, and finds and presses what it shows. */
class TestSupport {
    /**
     * Exit calls can come from other threads, such as the event thread, while the test thread
     * polls contains, hence a thread-safe list; it is never cleared, so statuses accumulate for
     * the JVM's life.
     */
    static final List<Integer> exits = new CopyOnWriteArrayList<>();

    /** Refuses System.exit and records its status, so the test JVM lives on. */
    static void trapExits() {
        // checkPermission allows everything, so only exits are blocked, and releaseExits can later
        // remove this manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The status is recorded before the throw, so the exception does not lose it.
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
    }

    static void releaseExits() {
        System.setSecurityManager(null);
    }

    /** Serves the files on a loopback port and points the launcher at it; anything else is 404. */
    static String serve(Map<String, byte[]> files) throws IOException {
        // Port 0 asks the system for any free port; the real port is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Matching is on the exact request path, so "/update/a.zip" and "/update/a.zip/"
            // differ.
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 means the 404 response has no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // Closing ends the exchange in both branches; without it the client would keep
            // waiting.
            exchange.close();
        });
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("updater.server", address);
        // Tests build expected URLs from this base, as in the download error message.
        return address;
    }

    /**
     * Arguments alternate entry name and text, e.g. zip("a.txt", "x") gives one entry a.txt
     * holding "x"; an odd count throws on the missing text.
     */
    static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Read only after the try closes the stream, because closing writes the zip's central
        // directory.
        return bytes.toByteArray();
    }

    static Updater startUpdater() throws Exception {
        Updater.main(new String[0]);
        // A null from findFirst keeps waitFor polling until an Updater frame is actually showing.
        return waitFor(() -> Arrays.stream(Frame.getFrames())
                .filter(f -> f instanceof Updater && f.isShowing()).map(f -> (Updater) f).findFirst().orElse(null));
    }

    /**
     * Depth first with each parent before its children, so get(0) is the first match in that
     * order; root itself is never included.
     */
    static <T> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(all((Container) c, type));
        }
        return found;
    }

    static JButton button(Container root, String text) {
        // Throws when no button has exactly this text, so calling it alone checks the button
        // exists.
        return all(root, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    static void press(Container root, String text) {
        // Clicks on the event thread and returns at once, without waiting for the action to run.
        SwingUtilities.invokeLater(button(root, text)::doClick);
    }

    /** Waits for a message dialog, presses its button and gives back its message. */
    static String closeDialog() throws Exception {
        // Takes the first showing dialog that holds a JOptionPane.
        JOptionPane pane = waitFor(() -> Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JDialog && w.isShowing())
                .flatMap(w -> all((JDialog) w, JOptionPane.class).stream()).findFirst().orElse(null));
        press(pane, "OK");
        // Waiting until it is hidden keeps the next closeDialog from finding this same dialog
        // again.
        waitFor(() -> !pane.isShowing());
        // String.valueOf also copes with a message that is not a String.
        return String.valueOf(pane.getMessage());
    }

    /** Polls until the probe gives something other than null or false. */
    static <T> T waitFor(Callable<T> probe) throws Exception {
        // Gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            T value = probe.call();
            // A Boolean probe ends only on true; any other type ends on any non-null value.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            // The deadline is checked after the probe, so one last try always happens; fail
            // throws, which ends the loop.
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            Thread.sleep(50);
        }
    }
}
