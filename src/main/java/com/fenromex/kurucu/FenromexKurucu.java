/*
 * Runs a borderless Swing window that installs a mod pack into a chosen game folder, or does the
 * same work with no window when started with "--sessiz <folder>". At start it scans known launcher
 * folders into a list of targets and selects the most recently played one. Pressing the button
 * starts a worker thread that fetches the install plan, writes the Fabric version profile for
 * official-launcher targets, then downloads each mod with a SHA-1 check and deletes older jars by
 * name prefix. The worker writes shared state fields (step states, details, progress, status,
 * flags), and paintUi redraws the whole window from them on every repaint. The silent mode calls
 * fetchPlan, installFabric and installMod in that order and writes a log into the target folder.
 */
package com.fenromex.kurucu;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Fenromex Kurucu — mod kataloğunu sunucudan çeker; Fabric profilini ve
 * modları seçilen Minecraft/launcher klasörüne kurar.
 *
 *   sessiz kip: --sessiz <oyun klasörü>
 */
public final class FenromexKurucu extends JFrame {

    /**
     * SITE and PACK make up the plan address in fetchPlan as SITE + "/indir/paket/" + PACK +
     * "/kurulum".
     */
    private static final String SITE = "https://paket-sitesi.example";
    private static final String PACK = "fenromex";

    // Arayüz renkleri.
    private static final Color BG = new Color(0x0B, 0x10, 0x0E);
    private static final Color PANEL = new Color(0x13, 0x1B, 0x18);
    private static final Color LINE = new Color(0x26, 0x34, 0x2E);
    private static final Color TEXT = new Color(0xEC, 0xF2, 0xEF);
    private static final Color MUTED = new Color(0x8A, 0x9A, 0x93);
    private static final Color GREEN = new Color(0x10, 0xB9, 0x81);
    private static final Color GREEN_HI = new Color(0x34, 0xD3, 0x99);
    private static final Color GREEN_DARK = new Color(0x04, 0x78, 0x57);
    private static final Color RED = new Color(0xF8, 0x71, 0x71);
    private static final Color AMBER = new Color(0xFB, 0xBF, 0x24);

    /** Tek bir kurulum hedefi (launcher klasörü). */
    static final class Target {
        String launcher; // görünen ad: "Minecraft Launcher", "Modrinth App", "Seçtiğin klasör"
        String name; // profil / bağımsız örnek adı
        String gameDir; // bütün modlar/sürümler bunun altına kurulur
        String minecraft = ""; // profilin sürümü ("" = bilinmiyor)
        String loader = ""; // "fabric" / "forge" / ... / "" = bilinmiyor
        /**
         * Decides two things: problem() accepts official targets with no checks, and the worker
         * calls installFabric only for them.
         */
        boolean official; // resmi launcher ya da TLauncher — Fabric de kurulacak
        /**
         * Newest file time from played(), or the current time for a browsed folder; reloadTargets
         * sorts on it so the most recent comes first.
         */
        long lastPlayed;

        /**
         * Adds " · name" only when a name is present, e.g. launcher "Seçtiğin klasör" with name
         * "oyun" gives "Seçtiğin klasör · oyun".
         */
        String label() {
            return launcher + (name == null || name.isEmpty() ? "" : " · " + name);
        }

        /**
         * For non-official targets the loader is capitalised and the version appended, e.g. loader
         * "fabric" and minecraft "26.3" give "Fabric 26.3 · yalnız modlar bu profile kurulur".
         */
        String info() {
            if (official)
                return "Resmi launcher ya da TLauncher · Fabric profilini de kurar";
            String l = loader == null || loader.isEmpty()
                    ? "yükleyici bilinmiyor"
                    : Character.toUpperCase(loader.charAt(0)) + loader.substring(1);
            return l + (minecraft.isEmpty() ? "" : " " + minecraft)
                    + " · yalnız modlar bu profile kurulur";
        }

        /** Kurulum için uygun değilse sebebi, uygunsa "". */
        String problem(String need) {
            // Official targets always pass, because the installer writes the Fabric profile for
            // them itself.
            if (official)
                return "";
            // An empty loader or version means unknown and never blocks; only a known loader other
            // than fabric (any case) or a known version different from need returns a message.
            if (!loader.isEmpty() && !"fabric".equalsIgnoreCase(loader))
                return "Bu profil " + loader + " kullanıyor. Fenromex modları Fabric ister: "
                        + "launcher'da Fabric " + need + " profili aç ya da başka bir profil seç.";
            // Example: minecraft "1.21" and need "26.3" fail here and return the version message;
            // a matching or empty version falls through to "".
            if (!minecraft.isEmpty() && !minecraft.equals(need))
                return "Bu profil Minecraft " + minecraft + ". Fenromex " + need + " ister: "
                        + "launcher'da " + need + " Fabric profili aç ya da başka bir profil seç.";
            return "";
        }
    }

    // ---- durum ----
    private final List<Target> targets = new ArrayList<>();
    /**
     * Never null once the constructor has run, because reloadTargets always adds the default entry
     * before choosing the first item.
     */
    private Target target;
    /**
     * Required game version; the worker replaces it with the plan's version, and both problem()
     * and the target card's summary line read it.
     */
    private String need = "26.3"; // sunucudan çekince güncellenir

    /**
     * Three parallel arrays indexed 0 to 2 for the list, Fabric and mod steps; paintUi rewrites
     * stepText[1] on each paint according to target.official.
     */
    private final String[] stepText = {"Kurulum listesi alınıyor", "Fabric kuruluyor", "Modlar indiriliyor"};
    private final String[] stepDetail = {"", "", ""};
    private final St[] stepState = {St.WAIT, St.WAIT, St.WAIT};

    /**
     * WAIT draws a grey number, RUN a number with a spinning arc, OK a green tick and FAIL a red
     * cross.
     */
    enum St { WAIT, RUN, OK, FAIL }

    /**
     * Fraction of the bar, 0 to 1; the worker sets 0.02, 0.15 and 0.30, then scales the mod
     * downloads into the remaining 0.70.
     */
    private double progress = 0;
    private String status = "Kur'a bas: Fabric ve Fenromex modları seçili yere kurulur.";
    /**
     * running blocks a second start, the picker and the close box; done turns the main button into
     * a close button; failed colours the bar and status red.
     */
    private boolean running = false, done = false, failed = false;
    /**
     * Start angle in degrees of the running arc, advanced by the timer.
     */
    private int spinAngle = 0;

    private JButton installBtn, pickBtn;
    private JPanel canvas;
    private Point dragFrom;
    /**
     * Shared by the mouse handler for hit testing and by paintUi for drawing the ×, so both use
     * the same 28-pixel square.
     */
    private Rectangle closeBox = new Rectangle(514, 14, 28, 28);
    private boolean closeHover = false;

    // ---------------- giriş ----------------

    public static void main(String[] args) {
        // Silent mode only when there are exactly two arguments; any other argument list opens the
        // window.
        if (args.length == 2 && "--sessiz".equals(args[0])) { // GUI'siz sınama
            StringBuilder out = new StringBuilder();
            int code = 0;
            try {
                // Creating the folder first lets the log file be written into it even if the fetch
                // fails later.
                Files.createDirectories(Paths.get(args[1]));
                Plan p = fetchPlan();
                out.append("paket: ").append(p.packName).append(" ").append(p.minecraft).append("\n");
                // installFabric is always called here, whatever kind of folder was given.
                out.append("fabric: ").append(installFabric(p, args[1])).append("\n");
                for (Mod m : p.mods) {
                    // Progress is not shown in silent mode, so a no-op consumer is passed.
                    installMod(m, args[1], v -> {});
                    out.append("mod: ").append(m.file).append("\n");
                }
                out.append("tamam\n");
            } catch (Exception e) {
                out.append("HATA: ").append(e).append("\n");
                code = 1;
            }
            // A failed log write is ignored so the exit code still reflects the install result.
            try { Files.write(Paths.get(args[1], "fenromex-kurucu.log"), out.toString().getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) {}
            System.exit(code);
        }
        // The window is created on the event dispatch thread; look-and-feel errors only leave the
        // default look.
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ignored) {}
            new FenromexKurucu().setVisible(true);
        });
    }

    public FenromexKurucu() {
        setTitle("Fenromex Kurucu");
        // With no system title bar, moving and closing are handled by the mouse adapter and the
        // painted × below.
        setUndecorated(true);
        setSize(560, 520);
        setLocationRelativeTo(null);
        setBackground(BG);
        try (var in = FenromexKurucu.class.getResourceAsStream("/com/fenromex/kurucu/icon.png")) {
            if (in != null) setIconImage(ImageIO.read(in));
        } catch (Exception ignored) {}

        // Must run before the canvas can paint, since paintUi reads target without a null check.
        reloadTargets(null);

        // Null layout: the buttons get absolute bounds that match coordinates drawn in paintUi,
        // such as the target card at x 32, y 150.
        canvas = new JPanel(null) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                paintUi((Graphics2D) g);
            }
        };
        canvas.setBackground(BG);
        setContentPane(canvas);

        pickBtn = makeButton("Değiştir", false);
        pickBtn.setBounds(420, 150, 108, 51);
        pickBtn.addActionListener(e -> showTargetPicker());
        canvas.add(pickBtn);

        installBtn = makeButton("Kur", true);
        installBtn.setBounds(32, 446, 496, 48);
        // One button with three roles: "Kur" starts, "Kapat" after success closes the window, and
        // "Tekrar Dene" after a failure calls startInstall again; while running it is disabled.
        installBtn.addActionListener(e -> {
            if (done) dispose();
            else if (!running) startInstall();
        });
        canvas.add(installBtn);

        // borderless window: taşıma + kapatma
        MouseAdapter drag = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Clicks on the × do nothing while an install is running.
                if (closeBox.contains(e.getPoint())) {
                    if (!running) dispose();
                    return;
                }
                // Dragging can only start in the top 120 pixels, the header band.
                if (SwingUtilities.isLeftMouseButton(e) && e.getY() < 120)
                    dragFrom = e.getPoint();
            }
            @Override
            public void mouseReleased(MouseEvent e) { dragFrom = null; }
            @Override
            public void mouseDragged(MouseEvent e) {
                if (dragFrom != null) {
                    Point p = getLocation();
                    // Press point and event are both in canvas coordinates, and the canvas moves
                    // with the window, so the offset is the movement since the last event; pressed
                    // at (50,30) and dragged to (55,32), the window moves by (5,2).
                    setLocation(p.x + e.getX() - dragFrom.x, p.y + e.getY() - dragFrom.y);
                }
            }
            @Override
            public void mouseMoved(MouseEvent e) {
                boolean h = closeBox.contains(e.getPoint());
                // Repaints only when hover changes, and only the close box area.
                if (h != closeHover) {
                    closeHover = h;
                    canvas.repaint(closeBox);
                }
            }
        };
        canvas.addMouseListener(drag);
        canvas.addMouseMotionListener(drag);

        // kurulum sürerken dönen gösterge animasyonu
        new Timer(40, e -> {
            if (running) {
                spinAngle = (spinAngle + 14) % 360;
                canvas.repaint();
            }
        }).start();
    }

    // ---- düğme ----
    private JButton makeButton(String text, boolean primary) {
        // Flat painted button: a darker depth strip sits under the face, and pressing moves the
        // face down so it looks pushed in.
        JButton b = new JButton(text) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                ButtonModel m = getModel();
                boolean pressed = m.isPressed() && isEnabled();
                boolean hover = m.isRollover() && isEnabled();
                // For a 48-pixel button at rest, the face fills rows 0 to 42 over a 4-row depth
                // strip; pressed, the face starts at row 3 and only one strip row shows.
                int depth = pressed ? 1 : 4, shift = pressed ? 3 : 0;
                int w = getWidth(), h = getHeight();
                Color face, edge, depthC, fg;
                if (!isEnabled()) {
                    face = LINE; edge = LINE; depthC = PANEL; fg = MUTED;
                } else if (primary) {
                    face = hover ? GREEN_HI : GREEN; edge = GREEN_HI;
                    depthC = GREEN_DARK; fg = new Color(0x03, 0x1E, 0x13);
                } else {
                    face = hover ? LINE : PANEL; edge = hover ? GREEN : LINE;
                    depthC = new Color(0x08, 0x0B, 0x0A); fg = TEXT;
                }
                g2.setColor(depthC);
                g2.fillRect(0, shift, w - 1, h - 1 - shift);
                g2.setColor(face);
                g2.fillRect(0, shift, w - 1, h - 1 - shift - depth);
                g2.setColor(edge);
                g2.drawRect(0, shift, w - 2, h - 2 - shift);
                g2.setColor(fg);
                g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
                FontMetrics fm = g2.getFontMetrics();
                String s = getText();
                // Text is centred horizontally, and vertically within the face height (h - depth -
                // shift) using ascent minus descent, offset by the press shift.
                g2.drawString(s, (w - fm.stringWidth(s)) / 2,
                        shift + (h - depth - shift + fm.getAscent() - fm.getDescent()) / 2);
                g2.dispose();
            }
        };
        // Swing's own focus ring, border and fill are switched off so only the drawing above
        // shows.
        b.setFocusPainted(false);
        b.setBorderPainted(false);
        b.setContentAreaFilled(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    // ---------------- hedef seçimi ----------------

    private void showTargetPicker() {
        // The picker is not opened during an install, in addition to the button being disabled.
        if (running) return;
        JPopupMenu pop = new JPopupMenu();
        pop.setBackground(PANEL);
        pop.setBorder(BorderFactory.createLineBorder(GREEN));
        for (Target t : targets) {
            // The current target gets a check mark; others are padded with spaces so the labels
            // line up.
            JMenuItem it = new JMenuItem((t == target ? "✓ " : "   ") + t.label()
                    + "  (" + t.gameDir + ")");
            it.setBackground(PANEL);
            it.setForeground(t == target ? GREEN_HI : TEXT);
            it.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
            // Choosing an entry only changes the selection and repaints; nothing is checked until
            // the next paint or install.
            it.addActionListener(e -> {
                target = t;
                canvas.repaint();
            });
            pop.add(it);
        }
        pop.addSeparator();
        JMenuItem browse = new JMenuItem("   Klasör seç (Göz at)...");
        browse.setBackground(PANEL);
        browse.setForeground(GREEN_HI);
        browse.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
        browse.addActionListener(e -> {
            // The chooser opens at the current target's folder, or at the default game folder if
            // there is none.
            JFileChooser ch = new JFileChooser(target != null ? target.gameDir : defaultGameDir());
            ch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            ch.setDialogTitle("Minecraft klasörünü seç");
            if (ch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                File sel = ch.getSelectedFile();
                if (sel != null) {
                    // The browsed folder is put at the top of the list and selected; picking the
                    // same folder twice adds two entries.
                    Target t = folderTarget(sel.getAbsolutePath());
                    targets.add(0, t);
                    target = t;
                    canvas.repaint();
                }
            }
        });
        pop.add(browse);
        pop.show(pickBtn, 0, pickBtn.getHeight());
    }

    // ---------------- kurulum ----------------

    private void startInstall() {
        // Checks with the current need, which is the default until a plan has been fetched; on a
        // problem only the status changes, while the step states and buttons stay as they were.
        String problem = target.problem(need);
        if (!problem.isEmpty()) { // uygun olmayan profil: kurmadan erken dur
            failed = true;
            status = problem;
            canvas.repaint();
            return;
        }
        // State is reset before the worker starts so a retry begins with clean steps and details.
        running = true;
        failed = false;
        done = false;
        progress = 0.02;
        Arrays.fill(stepState, St.WAIT);
        Arrays.fill(stepDetail, "");
        installBtn.setEnabled(false);
        pickBtn.setEnabled(false);
        installBtn.setText("Kuruluyor...");

        // The worker writes the state fields directly and calls canvas.repaint(), which Swing
        // allows from any thread; button changes are posted with invokeLater.
        Thread th = new Thread(() -> {
            try {
                Files.createDirectories(Paths.get(target.gameDir));

                // 1) liste
                stepState[0] = St.RUN;
                status = "Fenromex sunucusundan güncel mod listesi alınıyor...";
                canvas.repaint();
                Plan plan = fetchPlan();
                // The real version is known only now, so the target is checked again and a
                // mismatch is thrown as an IOException, which marks step 1 failed.
                need = plan.minecraft;
                String probe = target.problem(need); // sürüm sunucudan öğrenildi
                if (!probe.isEmpty())
                    throw new IOException(probe);
                stepState[0] = St.OK;
                // Example detail: "42 mod · Minecraft 26.3".
                stepDetail[0] = plan.mods.size() + " mod · Minecraft " + plan.minecraft;
                progress = 0.15;

                // 2) Fabric (yalnız resmi launcher için; diğerinde zaten var)
                stepState[1] = St.RUN;
                canvas.repaint();
                // Only official targets get the Fabric profile written; for others this step just
                // shows the target label, and paintUi titles the step "Profil denetleniyor".
                if (target.official) {
                    status = "Fabric " + plan.loader + " profili kuruluyor...";
                    stepDetail[1] = installFabric(plan, target.gameDir);
                } else {
                    stepDetail[1] = target.label();
                }
                stepState[1] = St.OK;
                progress = 0.30;

                // 3) modlar
                stepState[2] = St.RUN;
                int total = plan.mods.size();
                for (int i = 0; i < total; i++) {
                    Mod m = plan.mods.get(i);
                    final int idx = i;
                    status = m.name + " indiriliyor (" + (i + 1) + "/" + total + ")...";
                    stepDetail[2] = m.file;
                    canvas.repaint();
                    // Each mod gets an equal 0.70/total share; with 4 mods, mod index 1 half done
                    // gives 0.30 + (1.5/4) × 0.70 = 0.5625. fetchPlan guarantees at least one mod,
                    // so total is never zero.
                    installMod(m, target.gameDir, f -> {
                        progress = 0.30 + ((idx + f) / total) * 0.70;
                        canvas.repaint();
                    });
                }
                stepState[2] = St.OK;
                stepDetail[2] = total + " mod hazır";
                progress = 1.0;
                // running is cleared here, so the × closes the window again; the pick button is
                // not re-enabled after success.
                done = true;
                running = false;
                status = target.official
                        ? "Kurulum tamam! Minecraft Launcher'ı aç, 'Fenromex' profilini seç ve "
                        + "oyna.paket-sitesi.example'a gir."
                        : "Kurulum tamam! Launcher'ında '" + target.name + "' profilini aç ve "
                        + "oyna.paket-sitesi.example'a gir.";
                SwingUtilities.invokeLater(() -> {
                    installBtn.setEnabled(true);
                    installBtn.setText("Kapat");
                    canvas.repaint();
                });
            } catch (Exception e) {
                running = false;
                failed = true;
                for (int i = 0; i < 3; i++)
                    if (stepState[i] == St.RUN)
                        stepState[i] = St.FAIL;
                status = friendly(e);
                SwingUtilities.invokeLater(() -> {
                    installBtn.setEnabled(true);
                    pickBtn.setEnabled(true);
                    installBtn.setText("Tekrar Dene");
                    canvas.repaint();
                });
            }
        }, "Fenromex-Installer");
        // A daemon thread does not keep the JVM alive after the window is disposed.
        th.setDaemon(true);
        th.start();
    }

    // ---------------- çizim ----------------

    private void paintUi(Graphics2D g) {
        // The whole window is painted from the state fields on every repaint, with no cached
        // image.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int w = getWidth(), h = getHeight();
        g.setColor(BG);
        g.fillRect(0, 0, w, h);
        g.setColor(LINE);
        g.drawRect(0, 0, w - 1, h - 1);
        g.setColor(GREEN);
        // A 3-pixel green strip along the top edge inside the border.
        g.fillRect(1, 1, w - 2, 3);

        // kapat ×
        if (closeHover) {
            g.setColor(PANEL);
            g.fillRect(closeBox.x, closeBox.y, closeBox.width, closeBox.height);
        }
        g.setColor(closeHover ? TEXT : MUTED);
        g.setStroke(new BasicStroke(2f));
        // The × is two 12-pixel diagonals inset 8 pixels in the 28-pixel box.
        g.drawLine(closeBox.x + 8, closeBox.y + 8, closeBox.x + 20, closeBox.y + 20);
        g.drawLine(closeBox.x + 20, closeBox.y + 8, closeBox.x + 8, closeBox.y + 20);
        g.setStroke(new BasicStroke(1f));

        // başlık
        g.setColor(GREEN_HI);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
        g.drawString("FENROMEX · MYRE RPG", 30, 34);
        g.setColor(TEXT);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        g.drawString("Mod paketi kurucusu", 28, 66);
        g.setColor(MUTED);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        g.drawString("Fabric profilini, Myre RPG'yi ve sesli sohbeti otomatik kurar.", 30, 90);

        // ---- hedef kartı ----
        g.setColor(MUTED);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
        g.drawString("NEREYE KURULSUN?", 30, 140);
        // The card occupies the same vertical band as pickBtn (y 150, height 51), which sits at
        // its right.
        Rectangle tRec = new Rectangle(32, 150, 380, 51);
        g.setColor(PANEL);
        g.fillRect(tRec.x, tRec.y, tRec.width, tRec.height);
        g.setColor(LINE);
        g.drawRect(tRec.x, tRec.y, tRec.width, tRec.height);
        g.setColor(TEXT);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 13));
        g.drawString(target.label(), tRec.x + 12, tRec.y + 21);
        g.setColor(MUTED);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        g.drawString(target.info(), tRec.x + 12, tRec.y + 40);
        // The hint line is hidden after success; a profile problem wins over a missing folder, and
        // otherwise a version, loader and folder summary is shown.
        if (!done) {
            Color warn = MUTED;
            String line;
            String p = target.problem(need);
            if (!p.isEmpty()) {
                line = p;
                warn = AMBER;
            } else if (!Files.isDirectory(Paths.get(target.gameDir))) {
                line = "Bu klasör yok. Minecraft'ı bir kez açtıysan 'Değiştir' ile "
                        + "doğru yeri seç.";
                warn = AMBER;
            } else {
                line = "Minecraft " + need + " · Fabric · " + target.gameDir;
            }
            g.setColor(warn);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
            // Lines longer than 75 characters are cut to 72 and given "...", 75 characters in
            // total.
            g.drawString(line.length() > 75 ? line.substring(0, 72) + "..." : line, 32, 222);
        }

        // ---- adımlar ----
        stepText[1] = target.official ? "Fabric kuruluyor" : "Profil denetleniyor";
        for (int i = 0; i < 3; i++) {
            // Rows are 40 pixels apart, at y 248, 288 and 328.
            int y = 248 + i * 40;
            St st = stepState[i];
            Rectangle ic = new Rectangle(34, y + 4, 24, 24);
            // A short connector is drawn under the first two icons, green once that step is OK.
            if (i < 2) {
                g.setColor(st == St.OK ? GREEN_DARK : LINE);
                g.setStroke(new BasicStroke(2f));
                g.drawLine(ic.x + 12, ic.y + ic.height + 3, ic.x + 12, ic.y + ic.height + 13);
                g.setStroke(new BasicStroke(1f));
            }
            if (st == St.OK) {
                g.setColor(GREEN);
                g.fillOval(ic.x, ic.y, ic.width, ic.height);
            } else if (st == St.FAIL) {
                g.setColor(RED);
                g.fillOval(ic.x, ic.y, ic.width, ic.height);
            } else {
                g.setColor(PANEL);
                g.fillOval(ic.x, ic.y, ic.width, ic.height);
                g.setColor(LINE);
                g.setStroke(new BasicStroke(2f));
                g.drawOval(ic.x, ic.y, ic.width, ic.height);
                // The running arc spans 100 degrees starting at spinAngle.
                if (st == St.RUN) {
                    g.setColor(GREEN_HI);
                    g.drawArc(ic.x, ic.y, ic.width, ic.height, spinAngle, 100);
                }
                g.setStroke(new BasicStroke(1f));
            }
            // WAIT and RUN show the step number centred in the circle; OK and FAIL draw a tick or
            // cross in the background colour over the filled circle.
            if (st == St.WAIT || st == St.RUN) {
                g.setColor(st == St.RUN ? GREEN_HI : MUTED);
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
                String n = String.valueOf(i + 1);
                FontMetrics fm = g.getFontMetrics();
                g.drawString(n, ic.x + (ic.width - fm.stringWidth(n)) / 2, ic.y + 17);
            } else {
                g.setColor(BG);
                g.setStroke(new BasicStroke(2.4f));
                if (st == St.OK) {
                    g.drawLine(ic.x + 7, ic.y + 12, ic.x + 11, ic.y + 16);
                    g.drawLine(ic.x + 11, ic.y + 16, ic.x + 17, ic.y + 8);
                } else {
                    g.drawLine(ic.x + 8, ic.y + 8, ic.x + 16, ic.y + 16);
                    g.drawLine(ic.x + 16, ic.y + 8, ic.x + 8, ic.y + 16);
                }
                g.setStroke(new BasicStroke(1f));
            }
            g.setColor(st == St.WAIT ? MUTED : TEXT);
            g.setFont(new Font(Font.SANS_SERIF, st == St.WAIT ? Font.PLAIN : Font.BOLD, 13));
            g.drawString(stepText[i], 70, y + 17);
            if (!stepDetail[i].isEmpty()) {
                g.setColor(MUTED);
                g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
                g.drawString(stepDetail[i], 70, y + 33);
            }
            String badge = st == St.OK ? "Tamam" : st == St.FAIL ? "Hata" : st == St.RUN ? "Sürüyor" : "Bekliyor";
            Color bc = st == St.OK ? GREEN : st == St.FAIL ? RED : st == St.RUN ? GREEN_HI : MUTED;
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
            // Badge width is the text width plus 18, right-aligned at x 528, with the text inset 9
            // pixels.
            int bw = g.getFontMetrics().stringWidth(badge) + 18;
            RoundRectangle2D pill = new RoundRectangle2D.Float(528 - bw, y + 6, bw, 22, 11, 11);
            if (st != St.WAIT) {
                // Only non-waiting badges get a faint fill (alpha 34); the outline is alpha 90
                // when waiting and 160 otherwise.
                g.setColor(new Color(bc.getRed(), bc.getGreen(), bc.getBlue(), 34));
                g.fill(pill);
            }
            g.setColor(new Color(bc.getRed(), bc.getGreen(), bc.getBlue(), st == St.WAIT ? 90 : 160));
            g.draw(pill);
            g.setColor(bc);
            g.drawString(badge, 528 - bw + 9, y + 21);
        }

        // ---- ilerleme + durum ----
        Rectangle bar = new Rectangle(32, 374, 496, 6);
        g.setColor(PANEL);
        g.fillRect(bar.x, bar.y, bar.width, bar.height);
        if (progress > 0) {
            g.setColor(failed ? RED : GREEN);
            // Fill width is clamped to the bar; progress 0.5625 fills 279 of 496 pixels.
            g.fillRect(bar.x, bar.y, (int) (bar.width * Math.min(1.0, progress)), bar.height);
        }
        g.setColor(failed ? RED : (done ? GREEN_HI : MUTED));
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        drawWrapped(g, status, 32, 402, 496);
    }

    /**
     * Greedy wrap: words are added while the line still fits maxW, then the line is drawn and the
     * next one starts with the word that did not fit. A word wider than maxW stays whole on its
     * own line, and if the first word is already too wide an empty line is drawn before it.
     */
    private static void drawWrapped(Graphics2D g, String text, int x, int y, int maxW) {
        FontMetrics fm = g.getFontMetrics();
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        int yy = y;
        for (String word : words) {
            String trial = line.length() == 0 ? word : line + " " + word;
            if (fm.stringWidth(trial) > maxW) {
                g.drawString(line.toString(), x, yy);
                line = new StringBuilder(word);
                yy += fm.getHeight();
            } else {
                line = new StringBuilder(trial);
            }
        }
        if (line.length() > 0)
            g.drawString(line.toString(), x, yy);
    }

    // ---------------- hedef keşfi + tespit ----------------

    private void reloadTargets(String unused) {
        // The default folder is always added first and marked official; launcher scans follow,
        // then the sort, so the selection is the most recently played folder.
        targets.clear();
        String def = defaultGameDir();
        Target dot = new Target();
        dot.launcher = "Minecraft Launcher";
        dot.name = ".minecraft";
        dot.gameDir = def;
        dot.official = true;
        dot.lastPlayed = played(def);
        targets.add(dot);

        String appData = System.getenv("APPDATA");
        String home = System.getProperty("user.home", ".");
        // The APPDATA-based scans run only when that variable is set; the home-based scan runs on
        // every system.
        if (appData != null) {
            findPrism(Paths.get(appData, "PrismLauncher", "instances").toString(), "Prism Launcher");
            findModrinth(Paths.get(appData, "ModrinthApp", "profiles").toString());
            findModrinth(Paths.get(appData, "com.modrinth.theseus", "profiles").toString());
        }
        findCurseForge(Paths.get(home, "curseforge", "minecraft", "Instances").toString());

        // List.sort is stable, so equal times keep the order they were added in; folders never
        // played have 0 and go last.
        targets.sort((a, b) -> Long.compare(b.lastPlayed, a.lastPlayed)); // en son oynanan önce
        target = targets.get(0);
    }

    /**
     * Newest modification time of logs/latest.log or options.txt in the folder, or 0 if neither
     * exists.
     */
    private static long played(String gameDir) {
        long m = 0;
        for (String f : new String[]{"logs/latest.log", "options.txt"}) {
            File x = new File(gameDir, f);
            if (x.isFile() && x.lastModified() > m)
                m = x.lastModified();
        }
        return m;
    }

    /** Prism/MultiMC örnekleri: "minecraft" alt klasörü varsa onu, yoksa ".minecraft"ı hedefler. */
    private void findPrism(String dir, String launcher) {
        // listFiles returns null when the folder is missing or unreadable, and then nothing is
        // added.
        File[] kids = new File(dir).listFiles(File::isDirectory);
        if (kids == null)
            return;
        for (File k : kids) {
            // Only subfolders holding the marker file count as instances.
            if (!new File(k, "mmc-pack.json").isFile())
                continue;
            // The game folder is the "minecraft" subfolder when it exists, otherwise ".minecraft"
            // even if that folder does not exist yet.
            File game = new File(k, "minecraft").isDirectory()
                    ? new File(k, "minecraft") : new File(k, ".minecraft");
            Target t = new Target();
            t.launcher = launcher;
            t.name = k.getName();
            t.gameDir = game.getAbsolutePath();
            t.lastPlayed = played(t.gameDir);
            // The loader is set to fabric without reading any instance file, and the version stays
            // empty, so problem() does not block these targets.
            t.loader = "fabric";
            targets.add(t);
        }
    }

    private void findModrinth(String dir) {
        File[] kids = new File(dir).listFiles(File::isDirectory);
        if (kids == null)
            return;
        for (File k : kids) {
            if (!new File(k, "profile.json").isFile())
                continue;
            Target t = new Target();
            t.launcher = "Modrinth App";
            t.name = k.getName();
            // Here the profile folder itself is the game folder, so mods go straight into
            // <profile>/mods.
            t.gameDir = k.getAbsolutePath();
            t.lastPlayed = played(t.gameDir);
            t.loader = "fabric";
            targets.add(t);
        }
    }

    private void findCurseForge(String dir) {
        File[] kids = new File(dir).listFiles(File::isDirectory);
        if (kids == null)
            return;
        for (File k : kids) {
            if (!new File(k, "minecraftinstance.json").isFile())
                continue;
            Target t = new Target();
            t.launcher = "CurseForge";
            t.name = k.getName();
            t.gameDir = k.getAbsolutePath();
            t.lastPlayed = played(t.gameDir);
            t.loader = "fabric";
            targets.add(t);
        }
    }

    /** Seçilen klasörden hedef oluşturur; versions ya da launcher_profiles.json varsa resmi launcher sayılır. */
    private static Target folderTarget(String path) {
        File dir = new File(path);
        // Picking a folder named mods, in any case, moves up one level so mods do not end up in
        // mods/mods.
        if ("mods".equalsIgnoreCase(dir.getName()) && dir.getParentFile() != null)
            dir = dir.getParentFile(); // mods seçildiyse üst oyun klasörü
        Target t = new Target();
        t.launcher = "Seçtiğin klasör";
        t.name = dir.getName();
        t.gameDir = dir.getAbsolutePath();
        // Official when the folder has a versions directory or a launcher_profiles.json file,
        // which makes the worker write the Fabric profile.
        t.official = new File(dir, "versions").isDirectory()
                || new File(dir, "launcher_profiles.json").isFile();
        // Set to now, but the list is not re-sorted; the caller places the entry at index 0
        // directly.
        t.lastPlayed = System.currentTimeMillis();
        return t;
    }

    private static String defaultGameDir() {
        // The OS is recognised by substring; on Windows without APPDATA the home folder is used
        // instead.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String home = System.getProperty("user.home", ".");
        if (os.contains("win")) {
            String app = System.getenv("APPDATA");
            return Paths.get(app != null ? app : home, ".minecraft").toString();
        }
        if (os.contains("mac"))
            return Paths.get(home, "Library", "Application Support", "minecraft").toString();
        return Paths.get(home, ".minecraft").toString();
    }

    // ---------------- ağ + kurulum mantığı ----------------

    private static String httpGet(String url) throws IOException {
        // Plain GET; HttpURLConnection throws an IOException from getInputStream for error
        // statuses. Connect timeout is 15 s and each read 30 s.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", "FenromexKurucu/1.0");
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Düz alanlar için küçük JSON okuyucu: "anahtar":"değer". */
    private static String jsonStr(String obj, String key) {
        // Finds the first "key": "value" pair anywhere in the text, nested or not; the value ends
        // at the next quote and escapes are not decoded; a missing key gives "".
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(obj);
        return m.find() ? m.group(1) : "";
    }

    private static long jsonLong(String obj, String key) {
        // Matches only unsigned digits, so a missing, negative or decimal value gives 0.
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\\d+)").matcher(obj);
        return m.find() ? Long.parseLong(m.group(1)) : 0L;
    }

    /**
     * fetchPlan overwrites these defaults with jsonStr results, so missing keys become "" rather
     * than keeping the defaults.
     */
    static final class Plan {
        String packName = "Fenromex mod paketi";
        String minecraft = "26.3";
        String loader = "";
        String profileUrl = "";
        List<Mod> mods = new ArrayList<>();
    }

    static final class Mod {
        String name;
        String file;
        String url;
        String sha1;
        String prefix;
        long size;
        /**
         * Name prefixes of earlier releases; installMod deletes jars that start with them.
         */
        List<String> oldPrefixes = new ArrayList<>();
    }

    /** Sunucudan kurulum listesini çeker ve doğrular. */
    static Plan fetchPlan() throws IOException {
        String json = httpGet(System.getProperty("fenromex.site", SITE) + "/indir/paket/" + PACK + "/kurulum");
        Plan p = new Plan();
        p.packName = jsonStr(json, "name");
        p.minecraft = jsonStr(json, "minecraft");
        p.loader = jsonStr(json, "loader");
        p.profileUrl = jsonStr(json, "profileUrl");
        // Mod parsing starts at the first "mods" key; the top-level keys above are searched from
        // the start of the text, so each takes its first occurrence anywhere.
        int mi = json.indexOf("\"mods\"");
        if (mi >= 0) {
            // Matches brace-delimited objects with no nested braces that contain a non-empty
            // "file" string; an object with nested braces is not matched.
            Matcher m = Pattern.compile("\\{[^{}]*\"file\"\\s*:\\s*\"[^\"]+\"[^{}]*\\}")
                    .matcher(json.substring(mi));
            while (m.find()) {
                String o = m.group();
                Mod mod = new Mod();
                mod.name = jsonStr(o, "name");
                mod.file = jsonStr(o, "file");
                mod.url = jsonStr(o, "url");
                // Lowercased here, although the hash comparisons in installMod ignore case anyway.
                mod.sha1 = jsonStr(o, "sha1").toLowerCase(Locale.ROOT);
                mod.prefix = jsonStr(o, "prefix");
                mod.size = jsonLong(o, "size");
                // Every quoted item inside the oldPrefixes array becomes a prefix.
                Matcher pm = Pattern.compile("\"oldPrefixes\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(o);
                if (pm.find()) {
                    Matcher sm = Pattern.compile("\"([^\"]+)\"").matcher(pm.group(1));
                    while (sm.find()) mod.oldPrefixes.add(sm.group(1));
                }
                p.mods.add(mod);
            }
        }
        // No mods or no profile URL ends the fetch, so callers can rely on at least one mod and a
        // profile address.
        if (p.mods.isEmpty() || p.profileUrl.isEmpty())
            throw new IOException("Kurulum listesi boş geldi.");
        return p;
    }

    /** Fabric profilini kurar; sürüm kimliğini döner. */
    static String installFabric(Plan p, String gameDir) throws IOException {
        // The downloaded profile is stored unchanged as versions/<id>/<id>.json.
        String profile = httpGet(p.profileUrl);
        String id = jsonStr(profile, "id");
        // An id that is empty or holds "..", "/" or "\" is rejected, so the version folder stays
        // under versions.
        if (id.isEmpty() || id.contains("..") || id.contains("/") || id.contains("\\"))
            throw new IOException("Fabric profil bilgisi okunamadı.");
        Path vdir = Paths.get(gameDir, "versions", id);
        Files.createDirectories(vdir);
        Files.write(vdir.resolve(id + ".json"), profile.getBytes(StandardCharsets.UTF_8));

        // The launcher profile file is edited only if it already exists; a backup is copied first,
        // and any failure in this block is ignored, so the version files stay written and the id
        // is still returned.
        Path lp = Paths.get(gameDir, "launcher_profiles.json");
        if (Files.isRegularFile(lp)) {
            try {
                String cur = Files.readString(lp, StandardCharsets.UTF_8);
                String now = Instant.now().toString();
                String entry = "\"fenromex\":{\"name\":\"Fenromex\",\"type\":\"custom\","
                        + "\"created\":\"" + now + "\",\"lastUsed\":\"" + now + "\","
                        + "\"icon\":\"Grass\",\"lastVersionId\":\"" + id + "\"}";
                Files.copy(lp, Paths.get(gameDir, "launcher_profiles.json.fenromex-yedek"),
                        StandardCopyOption.REPLACE_EXISTING);
                String next;
                // When a "fenromex" key exists, replaceFirst rewrites that entry's "lastVersionId"
                // to the new id if its value begins with fabric-loader-; other profiles stay.
                if (cur.contains("\"fenromex\"")) {
                    next = cur.replaceFirst(
                            "(\"fenromex\"\\s*:\\s*\\{[^}]*\"lastVersionId\"\\s*:\\s*\")fabric-loader-[^\"]*",
                            "$1" + id);
                } else {
                    // Otherwise the entry goes right after the opening brace of "profiles", with a
                    // comma unless that object is empty: {} becomes {"fenromex":{...}}, and
                    // {"a":...} becomes {"fenromex":{...},"a":...}. Without a "profiles" key the
                    // file is written back unchanged.
                    int profiles = cur.indexOf("\"profiles\"");
                    int brace = profiles >= 0 ? cur.indexOf('{', profiles) : -1;
                    if (brace < 0) {
                        next = cur;
                    } else {
                        String after = cur.substring(brace + 1).trim();
                        next = cur.substring(0, brace + 1) + entry
                                + (after.startsWith("}") ? "" : ",") + cur.substring(brace + 1);
                    }
                }
                Files.writeString(lp, next, StandardCharsets.UTF_8);
            } catch (Exception ignored) {}
        }
        return id;
    }

    /**
     * Streams the file in 64 KiB blocks and returns the digest as 40 lowercase hex characters.
     */
    private static String sha1Of(Path file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0)
                md.update(buf, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest())
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Modu indirir (bütünlük doğrulamalı), sonra eski sürümü temizler. */
    static void installMod(Mod m, String gameDir, DoubleConsumer progress)
            throws Exception {
        // Names with "..", "/" or "\", or without a .jar ending in any case, are refused so the
        // destination stays directly inside mods.
        if (m.file.contains("..") || m.file.contains("/") || m.file.contains("\\")
                || !m.file.toLowerCase(Locale.ROOT).endsWith(".jar"))
            throw new IOException("Geçersiz dosya adı: " + m.file);
        Path modsDir = Paths.get(gameDir, "mods");
        Files.createDirectories(modsDir);
        Path dest = modsDir.resolve(m.file);
        // The download is skipped when a file with a matching SHA-1 is already in place.
        boolean need = true;
        if (Files.isRegularFile(dest))
            need = !sha1Of(dest).equalsIgnoreCase(m.sha1);
        if (need) {
            // Downloading to a temporary name and moving it only after the hash matches means a
            // failed or corrupt download never replaces the existing jar; a bad hash deletes the
            // temporary file.
            Path tmp = modsDir.resolve(m.file + ".indiriliyor");
            HttpURLConnection c = (HttpURLConnection) new URL(m.url).openConnection();
            c.setRequestProperty("User-Agent", "FenromexKurucu/1.0");
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            try (InputStream in = c.getInputStream();
                 OutputStream out = Files.newOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                long done = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    // Fractions are reported only when the catalogue size is positive and are
                    // capped at 1; 1.0 is always sent at the end, also when nothing was
                    // downloaded.
                    if (m.size > 0)
                        progress.accept(Math.min(1.0, done / (double) m.size));
                }
            }
            if (!sha1Of(tmp).equalsIgnoreCase(m.sha1)) {
                Files.deleteIfExists(tmp);
                throw new IOException(m.name + " dosyası bozuk indi, tekrar dene.");
            }
            Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);
        }
        progress.accept(1.0);
        // Eski sürümleri temizle: katalogdaki eski önekler ve modun kendi öneki;
        // 4 karakterden kısa önekler atlanır, kurulan dosyanın kendisi silinmez.
        List<String> olds = new ArrayList<>(m.oldPrefixes);
        if (m.prefix != null && !m.prefix.isEmpty())
            olds.add(m.prefix);
        // The folder is listed once before deleting. Prefix matching is case-sensitive, while the
        // installed-file check ignores case: with prefix "myre-rpg-" and m.file
        // "myre-rpg-1.1.jar", "myre-rpg-1.0.jar" is deleted and the new file kept. The delete
        // result is not checked.
        File[] all = modsDir.toFile().listFiles();
        if (all != null) {
            for (String old : olds) {
                if (old.length() < 4)
                    continue;
                for (File f : all) {
                    if (!f.isFile() || !f.getName().endsWith(".jar"))
                        continue;
                    if (!f.getName().startsWith(old)
                            || f.getName().equalsIgnoreCase(m.file))
                        continue;
                    try {
                        f.delete();
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * Lookup and timeout errors get a connection message and denied writes a folder message;
     * anything else shows its own message, such as the Turkish texts thrown by problem checks or a
     * corrupt download.
     */
    private static String friendly(Exception e) {
        if (e instanceof UnknownHostException || e instanceof SocketTimeoutException)
            return "İnternete ulaşılamadı. Bağlantını kontrol edip tekrar dene.";
        if (e instanceof AccessDeniedException)
            return "Klasöre yazılamadı. Minecraft açıksa kapatıp tekrar dene.";
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
