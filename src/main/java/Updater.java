/*
 * Runs a single-instance desktop updater window where the user picks one of several remote
 * archives. It downloads the chosen archive with progress and speed feedback, extracts it into the
 * working directory and deletes the archive. The constructor builds an undecorated rounded window
 * with absolutely placed controls, rows of clickable web links and a news area that a background
 * thread fills. The update button starts a worker thread that calls downloadFile and then unzip,
 * sending progress and the result dialog back to the Swing event thread through invokeLater. The
 * isUpdating flag and the disabled button block a second download until the first one ends.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.AbstractBorder;
import javax.swing.event.HyperlinkEvent;

public class Updater extends JFrame {
    /**
     * Local port bound as a single-instance lock; if another process already holds it, the
     * constructor shows a dialog and exits.
     */
    private static final int PORT = 9999;
    /**
     * Base address for every download and for the news text; it can be overridden with the
     * updater.server system property, which is read once when the class is initialized.
     */
    private static final String UPDATE_SERVER = System.getProperty("updater.server", "https://upd.gameserver.example");
    private ServerSocket serverSocket;
    private JTextArea newsArea;
    /**
     * Parallel to zipOptions: the combo box index i selects zipUrls[i] and zipOptions[i], so both
     * arrays must keep the same length (seven) and order.
     */
    private static final String[] zipUrls = {
            UPDATE_SERVER + "/update/patcheng.zip",
            UPDATE_SERVER + "/update/clienteng.zip",
            UPDATE_SERVER + "/update/linkclienteng.zip",
            UPDATE_SERVER + "/update/linkpatcheng.zip",
            UPDATE_SERVER + "/update/readmeeng.zip",
            UPDATE_SERVER + "/update/videoeng.zip",
            UPDATE_SERVER + "/update/Supporteng.zip"
    };

    /**
     * These labels fill the combo box and are also used as the local file name the download is
     * saved under, relative to the working directory.
     */
    private static final String[] zipOptions = {
            "Patch ENG .zip",
            "GameServer Lineage 2 Client ENG .zip",
            "Link to the Lineage 2 Client in English .txt",
            "Link to the Lineage 2 Patch in English .txt",
            "Readme ENG .txt",
            "Video ENG .zip",
            "Support ENG .zip"
    };

    private JComboBox<String> zipComboBox;
    private JProgressBar progressBar;
    private JLabel speedLabel;
    private JButton updateButton;
    private JButton launchButton;
    /**
     * Read and set in actionPerformed on the event thread, and cleared only inside invokeLater
     * callbacks, so every access happens on the event thread.
     */
    private boolean isUpdating = false;
    private BackgroundPanel backgroundPanel;



    public Updater() {
        // Holding the port open keeps a second instance from starting
        try {
            // The socket stays bound for the life of the process and is closed in windowClosing or
            // released when the process exits.
            serverSocket = new ServerSocket(PORT);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, "Updater is now running!", "Error", JOptionPane.ERROR_MESSAGE);
            // The dialog above blocks until dismissed, and then the process ends with status 1
            // before any window is built.
            System.exit(1);
        }
        // Played before the window appears; a missing line or an unsupported format is only
        // printed.
        playSound("/resources/startup.wav");
        setUndecorated(true);
        setSize(530, 430);
        setLocationRelativeTo(null);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // Window.setShape refuses decorated windows, so setUndecorated must come first, and
        // setSize must come before this line because the shape uses the current width and height
        // with a 20-pixel corner arc.
        setShape(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 20, 20));

        backgroundPanel = new BackgroundPanel();
        // With a null layout, each child is placed only by its setBounds call; a child added
        // without bounds stays zero-sized and invisible.
        backgroundPanel.setLayout(null);
        setContentPane(backgroundPanel);

        // Paints itself as a black circle with a white X; for the 30x30 bounds below, the text
        // starts at (10, 20), near the center.
        JButton closeButton = new JButton("X") {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(Color.BLACK);
                g2.fillOval(0, 0, getWidth(), getHeight());
                g2.setColor(Color.WHITE);
                g2.drawString("X", getWidth() / 2 - 5, getHeight() / 2 + 5);
                g2.dispose();
            }
        };
        closeButton.setBounds(490, 10, 30, 30);
        closeButton.setContentAreaFilled(false);
        closeButton.setBorderPainted(false);
        closeButton.setFocusPainted(false);
        // Exits directly, so the windowClosing listener does not run on this path; the operating
        // system releases the port when the process ends.
        closeButton.addActionListener(e -> System.exit(0));
        backgroundPanel.add(closeButton);

        zipComboBox = new JComboBox<>(zipOptions);
        zipComboBox.setBounds(50, 25, 400, 30);
        zipComboBox.setBackground(Color.WHITE);
        zipComboBox.setForeground(Color.BLACK);
        backgroundPanel.add(zipComboBox);

        // The 0 to 100 range matches the percentage computed in downloadFile.
        progressBar = new JProgressBar(0, 100);
        progressBar.setBounds(50, 270, 300, 20);
        progressBar.setForeground(Color.GREEN);
        progressBar.setStringPainted(true);
        backgroundPanel.add(progressBar);

        speedLabel = new JLabel("Speed: 0 KB/s");
        speedLabel.setBounds(360, 270, 150, 20);
        speedLabel.setForeground(Color.BLUE);
        backgroundPanel.add(speedLabel);

        updateButton = new JButton("Download - Update");
        updateButton.setBounds(50, 375, 400, 30);
        updateButton.setBackground(Color.BLACK);
        updateButton.setForeground(Color.WHITE);
        updateButton.setContentAreaFilled(false);
        updateButton.setOpaque(true);
        updateButton.addActionListener(new UpdateActionListener());
        backgroundPanel.add(updateButton);

        launchButton = new JButton("Enter the game x50");
        launchButton.setBounds(50, 400, 400, 30);
        launchButton.setBackground(Color.BLACK);
        launchButton.setForeground(Color.WHITE);
        launchButton.setContentAreaFilled(false);
        launchButton.setOpaque(true);
        launchButton.addActionListener(e -> launchGame());
        backgroundPanel.add(launchButton);

        // Each entry is an HTML fragment rendered in its own non-editable JEditorPane, so its
        // anchor can be clicked.
        List<String> links = new ArrayList<>();
        links.add("<html><a href='https://gameserver.example' style='font: 21pt font-family: Arial, Verdana; text-decoration: overline; color: #0be0e0;'><strong>Site</strong></a></html>");
        links.add("<html><a href='https://fp.gameserver.example' style='font: 21pt font-family: Arial, Verdana; text-decoration: overline; color: #0be0e0;'><strong>Forum</strong></a></html>");
        links.add("<html><a href='https://gameserver.example/reg' style='font: 21pt font-family: Arial, Verdana; text-decoration: overline; color: #0be0e0;'><strong>Registration</strong></a></html>");
        links.add("<html><a href='https://gameserver.example/fpreg' style='font: 21pt font-family: Arial, Verdana; text-decoration: overline; color: #0be0e0;'><strong>Fast Registration</strong></a></html>");
        links.add("<html><a href='https://fp.gameserver.example/fpreg/client.php' style='font: 21pt font-family: Arial, Verdana; text-decoration: overline; color: #0be0e0;'><strong>Download Files</strong></a></html>");
        links.add("<html><a href='https://fp.gameserver.example/fpreg' style='font: 21pt font-family: Arial, Verdana; text-decoration: overline; color: #0be0e0;'><strong>RECOVER PASSWORD</strong></a></html>");
        links.add("<html><a href='https://gameserver.example/ucp' style='font: 21pt font-family: Arial, Verdana; text-decoration: overline; color: #0be0e0;'><strong>Personal Account</strong></a></html>");
        links.add("<html><a href='https://t.me/gameserverchannel' style='font: 21pt font-family: Arial, Verdana; text-decoration: overline; color: #0be0e0;'><strong>Telegram</strong></a></html>");
        links.add("<html><a href='https://bug.gameserver.example' style='font: 21pt font-family: Arial, Verdana; text-decoration: overline; color: #0be0e0;'><strong>Bug Report</strong></a></html>");

        int startX = 50;
        int startY = 70;
        int rowHeight = 30;
        int horizontalGap = 5;
        int verticalGap = 5;

        int xOffset = startX;
        int yOffset = startY;

        // The panel has normally not been laid out yet at this point, so its width is 0 and 500 is
        // used as the wrapping limit.
        int maxWidth = backgroundPanel.getWidth() > 0 ? backgroundPanel.getWidth() : 500;

        // Lay the links out left to right, wrapping to a new row when the width runs out
        for (String link : links) {
            // This pane is used only to measure the preferred width and is never added;
            // addLinkLabel creates the pane that is shown.
            JEditorPane editorPane = new JEditorPane("text/html", link);
            editorPane.setFont(new Font("Times New Roman", Font.BOLD, 30));

            // Adds 10 pixels of padding, and the max keeps the width at least 1.
            int width = (int) editorPane.getPreferredSize().getWidth() + 10;
            width = Math.max(width, 1);

            // Example: with xOffset 420 and width 100, 520 exceeds 500, so the link moves to x 50
            // and y grows by 35 (row 30 plus gap 5). A link wider than 450 still overflows its own
            // row.
            if (xOffset + width > maxWidth) {
                xOffset = startX;
                yOffset += rowHeight + verticalGap;
            }

            addLinkLabel(backgroundPanel, link, xOffset, yOffset, width, rowHeight);
            xOffset += width + horizontalGap;
        }

        newsArea = new JTextArea();
        // Sits between the progress row (y 270 to 290) and the buttons.
        newsArea.setBounds(50, 299, 300, 40);
        newsArea.setEditable(false);
        newsArea.setLineWrap(true);
        newsArea.setWrapStyleWord(true);
        newsArea.setFont(new Font("Times New Roman", Font.BOLD, 18));
        // Not opaque, with a fully transparent background, so the background image shows through
        // behind the text.
        newsArea.setOpaque(false);
        newsArea.setBackground(new Color(0, 0, 0, 0));
        newsArea.setForeground(Color.CYAN);
        backgroundPanel.add(newsArea);

        // Starts a separate thread and returns at once, so the news text can appear after the
        // window is shown.
        loadNewsFromUrl(UPDATE_SERVER + "/update/news/newseng.txt");

        setVisible(true);
        // Swing runs window listeners before the EXIT_ON_CLOSE action, so the lock socket is
        // closed before the process exits when the system asks the window to close.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                try {
                    if (serverSocket != null && !serverSocket.isClosed()) {
                        serverSocket.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads a class-path audio resource into a Clip; start returns immediately and playback
     * continues in the background.
     */
    private void playSound(String soundFileName) {
        try {
            AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(getClass().getResource(soundFileName));
            Clip clip = AudioSystem.getClip();
            clip.open(audioInputStream);
            clip.start();
        } catch (UnsupportedAudioFileException | IOException | LineUnavailableException e) {
            e.printStackTrace();
        }
    }

    private void launchGame() {
        try {
            // The relative path is resolved against the working directory and uses a Windows
            // separator; if the program cannot be started, the IOException leads to the dialog
            // below.
            Runtime.getRuntime().exec("system\\l2.exe");
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Error starting client!", "Error", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    }

    /**
     * Builds the visible link pane; JEditorPane only reports hyperlink activation when it is not
     * editable, which is why setEditable(false) is needed here.
     */
    private void addLinkLabel(JPanel panel, String link, int x, int y, int width, int height) {
        JEditorPane editorPane = new JEditorPane("text/html", link);
        editorPane.setBounds(x, y, width, height);
        editorPane.setEditable(false);
        editorPane.setOpaque(false);
        editorPane.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                try {
                    // Opens the link in the default browser; any failure, such as an unsupported
                    // desktop or a malformed URI, is only printed.
                    Desktop.getDesktop().browse(e.getURL().toURI());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        panel.add(editorPane);
    }

    /**
     * Handles the update button: it sets the busy flag on the event thread, then downloads,
     * extracts and deletes the selected archive on a worker thread.
     */
    class UpdateActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Stops re-entry while a download is running, even if the disabled button still
            // delivers an event.
            if (isUpdating) return;
            isUpdating = true;
            updateButton.setEnabled(false);
            // The network and disk work runs off the event thread so the window stays responsive
            // and the progress bar can repaint.
            new Thread(() -> {
                try {
                    int selectedIndex = zipComboBox.getSelectedIndex();
                    String zipUrl = zipUrls[selectedIndex];
                    String zipFileName = zipOptions[selectedIndex];

                    downloadFile(zipUrl, zipFileName);
                    // Extracts into the working directory and then removes the archive; if
                    // download or extraction throws, the delete is skipped and the downloaded file
                    // stays.
                    unzip(zipFileName, ".");
                    Files.deleteIfExists(Paths.get(zipFileName));

                    // All user-interface changes and the flag reset go through the event thread.
                    SwingUtilities.invokeLater(() -> {
                        progressBar.setValue(100);
                        JOptionPane.showMessageDialog(Updater.this, "Update Complete!", "Success", JOptionPane.INFORMATION_MESSAGE);
                        isUpdating = false;
                        updateButton.setEnabled(true);
                    });
                } catch (Exception ex) {
                    // Shows the exception message and then re-enables the button, so the user can
                    // retry.
                    SwingUtilities.invokeLater(() -> {
                        JOptionPane.showMessageDialog(Updater.this, "Update Error: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                        isUpdating = false;
                        updateButton.setEnabled(true);
                    });
                    ex.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * Streams the HTTP body to savePath in 4 KB chunks and posts progress and average speed after
     * each chunk; getContentLengthLong returns -1 when the length is unknown, so progress then
     * stays at 0.
     */
    private void downloadFile(String fileURL, String savePath) throws IOException {
        URL url = new URL(fileURL);
        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        long totalLength = httpConn.getContentLengthLong();

        try (InputStream inputStream = new BufferedInputStream(httpConn.getInputStream());
             FileOutputStream outputStream = new FileOutputStream(savePath)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            long totalRead = 0;
            long startTime = System.currentTimeMillis();
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                totalRead += bytesRead;
                outputStream.write(buffer, 0, bytesRead);
                // Multiplies before dividing in long arithmetic so no precision is lost: with
                // 500,000 of 2,000,000 bytes read, 50,000,000 / 2,000,000 gives 25.
                int progress = totalLength > 0 ? (int) ((totalRead * 100) / totalLength) : 0;
                // Each chunk queues its own update; progress is a fresh local per iteration, so
                // the lambda captures that chunk's value.
                SwingUtilities.invokeLater(() -> progressBar.setValue(progress));

                long currentTime = System.currentTimeMillis();
                long timeDiff = currentTime - startTime;
                // Without this check, a read within the first millisecond would divide by 0.0 and
                // show Infinity or NaN.
                if (timeDiff > 0) {
                    // This is the average since the start and not the current rate: 2,048,000
                    // bytes after 4000 ms gives 2000 KB / 4 s = 500.00 KB/s.
                    double speed = (totalRead / 1024.0) / (timeDiff / 1000.0);
                    SwingUtilities.invokeLater(() -> speedLabel.setText(String.format("Speed: %.2f KB/s", speed)));
                }
            }
        }
    }

    /**
     * Extracts every entry of the archive under destDirectory, creating the folders it needs and
     * overwriting files that already exist.
     */
    private void unzip(String zipFilePath, String destDirectory) throws IOException {
        File destDir = new File(destDirectory);
        // mkdir creates only the last path element, so a missing parent leaves the directory
        // uncreated.
        if (!destDir.exists()) destDir.mkdir();
        // The canonical form resolves "." and ".." so it can be compared with each entry's
        // canonical path.
        String destPath = destDir.getCanonicalPath();

        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath), StandardCharsets.UTF_8)) {
            ZipEntry entry = zipIn.getNextEntry();
            while (entry != null) {
                String filePath = destDirectory + File.separator + entry.getName();
                // Refuse entries whose path would escape the target directory
                String entryPath = new File(filePath).getCanonicalPath();
                // Example: with destPath /home/u/game, the entry ../x resolves to /home/u/x and is
                // rejected; the added separator keeps a sibling such as /home/u/game2 from passing
                // the prefix test.
                if (!entryPath.equals(destPath) && !entryPath.startsWith(destPath + File.separator)) {
                    throw new IOException("Zip entry is outside the target directory: " + entry.getName());
                }
                if (!entry.isDirectory()) {
                    // Creates missing parent folders so entries nested inside folders that have no
                    // entry of their own can still be written.
                    new File(new File(filePath).getParent()).mkdirs();
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
                        byte[] bytesIn = new byte[4096];
                        int read;
                        // Here read returns -1 at the end of the current entry, not at the end of
                        // the archive.
                        while ((read = zipIn.read(bytesIn)) != -1) {
                            bos.write(bytesIn, 0, read);
                        }
                    }
                } else {
                    new File(filePath).mkdirs();
                }
                // Closes the current entry before getNextEntry moves the stream to the next one.
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        }
    }

    /**
     * A border that fills a rounded rectangle with the component's background color and then draws
     * a gray outline on top.
     */
    static class RoundedBorder extends AbstractBorder {
        private int radius;

        RoundedBorder(int radius) {
            this.radius = radius;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setColor(c.getBackground());
            // Shrinking by 1 pixel keeps the right and bottom edges of the stroke inside the
            // painted area.
            g2d.fill(new RoundRectangle2D.Float(x, y, width - 1, height - 1, radius, radius));

            g2d.setColor(Color.GRAY);
            g2d.draw(new RoundRectangle2D.Float(x, y, width - 1, height - 1, radius, radius));
        }

        @Override
        public Insets getBorderInsets(Component c) {
            // Example: with radius 10, the insets are top 11, left 11, bottom 12 and right 10.
            return new Insets(radius + 1, radius + 1, radius + 2, radius);
        }

        @Override
        public Insets getBorderInsets(Component c, Insets insets) {
            // Fills the Insets object passed in and returns it, so no new object is allocated.
            insets.left = insets.right = radius + 1;
            insets.top = radius + 1;
            insets.bottom = radius + 2;
            return insets;
        }
    }

    /**
     * Content pane that stretches one class-path image over its whole current size on every
     * repaint.
     */
    static class BackgroundPanel extends JPanel {
        private BufferedImage backgroundImage;

        public BackgroundPanel() {
            try {
                // If reading fails, the image stays null and the panel paints only its normal
                // background.
                backgroundImage = ImageIO.read(getClass().getResource("/resources/bgfoto.jpg"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            setPreferredSize(new Dimension(500, 400));
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (backgroundImage != null) {
                g.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), this);
            }
        }
    }

    /**
     * Reads the whole text on a new thread, joining lines with newline characters, then replaces
     * the news area text; any failure shows the fallback message instead.
     */
    private void loadNewsFromUrl(String urlString) {
        new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(urlString).openStream(), "UTF-8"))) {
                StringBuilder content = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    content.append(line).append("\n");
                }
                newsArea.setText(content.toString());
            } catch (Exception e) {
                e.printStackTrace();
                newsArea.setText("Error Loading News");
            }
        }).start();
    }

    public static void main(String[] args) {
        // Builds the window on the Swing event thread, as Swing requires.
        SwingUtilities.invokeLater(Updater::new);
    }
}
