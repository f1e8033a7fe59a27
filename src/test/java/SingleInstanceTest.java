/*
 * With port 9999 already bound, starting the launcher should show a running notice and exit with
 * status 1.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class SingleInstanceTest extends TestSupport {
    @Test
    void aSecondStartSaysOneIsRunningAndExitsWithOne() throws Exception {
        try (ServerSocket running = new ServerSocket(9999)) {
            trapExits();
            Updater.main(new String[0]);
            assertEquals("Updater is now running!", closeDialog());
            waitFor(() -> exits.contains(1));
        } finally {
            // Runs even when an assertion fails, so later tests get normal exits back.
            releaseExits();
        }
    }
}
