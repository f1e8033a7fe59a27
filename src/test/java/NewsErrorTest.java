/*
 * Serves no files, so the launcher's first text area should end up reading Error Loading News.
 */
import java.util.Map;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

class NewsErrorTest extends TestSupport {
    @Test
    void newsThatIsNotFoundSaysSo() throws Exception {
        serve(Map.of());
        JTextArea news = all(startUpdater(), JTextArea.class).get(0);
        waitFor(() -> news.getText().equals("Error Loading News"));
    }
}
