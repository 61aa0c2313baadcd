/*
 * Exercises the installer end to end against a local HTTP server started once per class from
 * stubs/PaketSitesi.java, which serves a plan, a Fabric profile and two small jars from a
 * temporary folder. The server's address reaches the installer through the fenromex.site property.
 * Tests open the real Swing window under a temporary user.home, read and write its private fields
 * and static methods by reflection, and drive it on the event thread. Silent installs run in a
 * separate JVM. Failures are forced by pointing fenromex.site at a loopback port nothing listens
 * on, and the shared address is restored afterwards.
 */
package com.fenromex.kurucu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenromex.kurucu.FenromexKurucu.Mod;
import com.fenromex.kurucu.FenromexKurucu.Plan;
import com.fenromex.kurucu.FenromexKurucu.St;
import com.fenromex.kurucu.FenromexKurucu.Target;

/** İşlerin testleri: gerçek pencere (Xvfb altında) ve stubs/PaketSitesi.java stand-in'i ile. */
class FenromexKurucuTest {

    /**
     * The running JDK's own launcher, so the server and silent-install child processes use the
     * same runtime as the tests.
     */
    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * Expected stepState after a full success: the window tracks three steps, and each must end
     * OK.
     */
    private static final St[] ALL_OK = {St.OK, St.OK, St.OK};

    @TempDir
    static Path jars;
    /**
     * One server shared by the whole class; planAndMessages starts a second, short-lived one of
     * its own.
     */
    private static Site site;

    /**
     * A fresh folder per test, used as the home folder, the game folder, or both.
     */
    @TempDir
    Path tmp;

    /** Paket sitesinin stand-in'i, alt süreç olarak; adresini ilk satırda yazar. */
    static final class Site implements AutoCloseable {
        final Process proc;
        final String url;

        Site(Path folder) throws IOException {
            // Port "0" makes the server choose a free port. Merging stderr means a startup error
            // would appear as the first line instead of the address.
            proc = new ProcessBuilder(JAVA, "stubs/PaketSitesi.java", "0", folder.toString())
                    .redirectErrorStream(true).start();
            // readLine blocks until the server prints its ready line. The server prints that line
            // after server.start(), so the constructor returns only once the server is listening.
            String line = new BufferedReader(new InputStreamReader(proc.getInputStream(),
                    StandardCharsets.UTF_8)).readLine();
            url = line.substring(line.indexOf("http"));
        }

        @Override
        public void close() {
            proc.destroy();
        }
    }

    @BeforeAll
    static void startSite() throws IOException {
        // The server hashes these contents for each mod's sha1 and derives the prefixes
        // "ornek-mod-" and "sesli-sohbet-" from these names.
        Files.writeString(jars.resolve("ornek-mod-1.1.jar"), "bir");
        Files.writeString(jars.resolve("sesli-sohbet-2.0.jar"), "iki");
        site = new Site(jars);
        // Tests that repoint this property restore it to this address in a finally block.
        System.setProperty("fenromex.site", site.url);
    }

    @AfterAll
    static void stopSite() {
        site.close();
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Disposing on the event thread removes windows and popups left open by the test, so later
        // tests start with none.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    // ---- yardımcılar ----

    @SuppressWarnings("unchecked")
    private static <T> T get(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // The cast is unchecked; a wrong type surfaces as a ClassCastException at the caller's
        // assignment.
        return (T) f.get(o);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(String name, Class<?> type, Object arg) throws Exception {
        // The lookup matches the declared parameter type exactly, which is why friendly is looked
        // up with Exception.class whatever exception is passed.
        Method m = FenromexKurucu.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        // The null receiver means only static methods work. Exceptions thrown inside arrive
        // wrapped in InvocationTargetException.
        return (T) m.invoke(null, arg);
    }

    private static String closedSite() throws IOException {
        // Binds a free loopback port and releases it on return, so the URL names a port where
        // connections are refused (failureAndRetry expects "Connection refused").
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    /** Pencereyi verilen ev klasörüyle açar. */
    private static FenromexKurucu window(Path home) throws Exception {
        String old = System.getProperty("user.home");
        // user.home is swapped only while the constructor runs, which is when targets are
        // discovered. The finally block restores it even if construction throws.
        System.setProperty("user.home", home.toString());
        try {
            // A one-element array, because the lambda cannot assign a local variable.
            FenromexKurucu[] w = new FenromexKurucu[1];
            SwingUtilities.invokeAndWait(() -> {
                w[0] = new FenromexKurucu();
                w[0].setVisible(true);
            });
            return w[0];
        } finally {
            System.setProperty("user.home", old);
        }
    }

    /** Ev: .minecraft ve daha sonra oynanmış bir CurseForge örneği. */
    private static Path twoTargets(Path home) throws IOException {
        Path dot = Files.createDirectories(home.resolve(".minecraft"));
        Files.writeString(dot.resolve("options.txt"), "");
        // The CurseForge options.txt is stamped later (2,000,000 ms against 1,000,000 ms).
        // targetDiscovery expects the more recently played target to be chosen by default.
        dot.resolve("options.txt").toFile().setLastModified(1_000_000L);
        Path cf = Files.createDirectories(home.resolve("curseforge/minecraft/Instances/Paket"));
        Files.writeString(cf.resolve("minecraftinstance.json"), "{}");
        Files.writeString(cf.resolve("options.txt"), "");
        cf.resolve("options.txt").toFile().setLastModified(2_000_000L);
        return home;
    }

    /** Hedefi "Klasör seç" gibi listenin başına koyar ve seçer. */
    private static void select(FenromexKurucu w, Target t) throws Exception {
        // This is the window's live list, modified directly and not on the event thread.
        List<Target> targets = get(w, "targets");
        targets.add(0, t);
        set(w, "target", t);
    }

    /** Hedef verildiyse seçer ve Kur'a basar; kurulum bitene dek bekler. */
    private static void install(FenromexKurucu w, Target t) throws Exception {
        if (t != null)
            select(w, t);
        JButton b = get(w, "installBtn");
        // Clicking starts the install. The loop then polls every 50 ms for at most 600 rounds (30
        // s) while the button reads "Kuruluyor...", and gives up silently after that.
        SwingUtilities.invokeAndWait(b::doClick);
        for (int i = 0; i < 600 && b.getText().equals("Kuruluyor..."); i++)
            Thread.sleep(50);
        // An empty task flushes updates already queued on the event thread, so the assertions see
        // the final state.
        SwingUtilities.invokeAndWait(() -> {});
    }

    /** Pencere çizildiğinde y0..y1 bandında tam bu renkte bir nokta var mı. */
    private static boolean painted(FenromexKurucu w, int rgb, int y0, int y1) throws Exception {
        JPanel canvas = get(w, "canvas");
        // Paints the canvas off-screen at 560×520, so bands must lie inside that area.
        BufferedImage img = new BufferedImage(560, 520, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> {
            Graphics2D g = img.createGraphics();
            canvas.paint(g);
            g.dispose();
        });
        for (int y = y0; y <= y1; y++)
            for (int x = 0; x < 560; x++)
                if ((img.getRGB(x, y) & 0xFFFFFF) == rgb)
                    return true;
        return false;
    }

    private static Target fabricTarget(String minecraft, Path dir) {
        Target t = new Target();
        t.launcher = "Prism Launcher";
        t.name = "örnek";
        t.gameDir = dir.toString();
        t.loader = "fabric";
        // An empty version means the profile names none; problem("26.3") then accepts it
        // (profileCheck).
        t.minecraft = minecraft;
        return t;
    }

    /** Sessiz kurulum, ayrı bir JVM'de; çıkış kodunu döner. */
    private static int silent(String siteUrl, Path game) throws Exception {
        // Passes the current classpath and the --sessiz flag with the game folder. inheritIO sends
        // the child's output to the test log, and waitFor yields its exit code.
        return new ProcessBuilder(JAVA, "-Dfenromex.site=" + siteUrl, "-cp",
                System.getProperty("java.class.path"), FenromexKurucu.class.getName(), "--sessiz",
                game.toString()).inheritIO().start().waitFor();
    }

    // ---- işler ----

    @Test
    void silentInstall() throws Exception {
        Path game = tmp.resolve("oyun");
        assertEquals(0, silent(site.url, game));
        assertTrue(Files.isRegularFile(game.resolve("mods/ornek-mod-1.1.jar")));
        assertTrue(Files.isRegularFile(game.resolve("mods/sesli-sohbet-2.0.jar")));
        // The version id is "fabric-loader-" + loader + "-" + minecraft, built from the server's
        // defaults 0.16.14 and 26.3.
        assertTrue(Files.isRegularFile(game.resolve(
                "versions/fabric-loader-0.16.14-26.3/fabric-loader-0.16.14-26.3.json")));
        assertTrue(Files.readString(game.resolve("fenromex-kurucu.log")).endsWith("tamam\n"));

        Path down = tmp.resolve("kapali");
        // With the site unreachable, the silent run exits with 1 and still writes its log, which
        // starts "HATA: ".
        assertEquals(1, silent(closedSite(), down));
        assertTrue(Files.readString(down.resolve("fenromex-kurucu.log")).startsWith("HATA: "));
    }

    @Test
    void windowDragAndClose() throws Exception {
        FenromexKurucu w = window(tmp);
        JPanel canvas = get(w, "canvas");
        Point start = w.getLocation();
        SwingUtilities.invokeAndWait(() -> {
            // Press at (50,30), then drag to (55,32). The window must move by the same delta,
            // (5,2).
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0,
                    MouseEvent.BUTTON1_DOWN_MASK, 50, 30, 1, false, MouseEvent.BUTTON1));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0,
                    MouseEvent.BUTTON1_DOWN_MASK, 55, 32, 0, false, MouseEvent.BUTTON1));
        });
        assertEquals(new Point(start.x + 5, start.y + 2), w.getLocation());

        // × kurulum sürerken kapatmaz, sonra kapatır.
        MouseEvent close = new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0,
                MouseEvent.BUTTON1_DOWN_MASK, 520, 20, 1, false, MouseEvent.BUTTON1);
        set(w, "running", true);
        SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(close));
        assertTrue(w.isDisplayable());
        set(w, "running", false);
        SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(close));
        assertFalse(w.isDisplayable());
    }

    @Test
    void targetDiscovery() throws Exception {
        FenromexKurucu w = window(twoTargets(tmp.resolve("ev")));
        List<Target> targets = get(w, "targets");
        // Only the two prepared folders count as targets.
        assertEquals(2, targets.size());
        Target t = get(w, "target");
        assertEquals("CurseForge · Paket", t.label());
        assertEquals(tmp.resolve("ev/curseforge/minecraft/Instances/Paket").toString(), t.gameDir);

        // A home with no launcher folders still yields the official launcher's default .minecraft,
        // even though that folder does not exist.
        t = get(window(Files.createDirectories(tmp.resolve("bos"))), "target");
        assertEquals("Minecraft Launcher · .minecraft", t.label());
        assertTrue(t.official);
    }

    @Test
    void changeTarget() throws Exception {
        FenromexKurucu w = window(twoTargets(tmp));
        JButton pick = get(w, "pickBtn");
        SwingUtilities.invokeAndWait(pick::doClick);
        // The first element of the selected menu path is the popup that pickBtn opened.
        JPopupMenu pop = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        // The current target is marked with "✓ "; the others are indented by three spaces to line
        // up.
        assertTrue(((JMenuItem) pop.getComponent(0)).getText().startsWith("✓ CurseForge"));
        JMenuItem dot = (JMenuItem) pop.getComponent(1);
        assertTrue(dot.getText().startsWith("   Minecraft Launcher"));
        SwingUtilities.invokeAndWait(dot::doClick);
        assertEquals(tmp.resolve(".minecraft").toString(), ((Target) get(w, "target")).gameDir);

        // Seçilen klasör: mods üst klasörü sayılır; versions/ ya da launcher_profiles.json resmidir.
        Path game = Files.createDirectories(tmp.resolve("oyun/mods"));
        // A folder named mods maps to its parent as the game folder. With neither versions/ nor
        // launcher_profiles.json present, it is not official.
        Target t = call("folderTarget", String.class, game.toString());
        assertEquals(tmp.resolve("oyun").toString(), t.gameDir);
        assertFalse(t.official);
        Files.createDirectories(tmp.resolve("oyun/versions"));
        assertTrue(((Target) call("folderTarget", String.class, tmp.resolve("oyun").toString())).official);
        Files.writeString(tmp.resolve("launcher_profiles.json"), "{}");
        // launcher_profiles.json directly in the chosen folder makes it official.
        assertTrue(((Target) call("folderTarget", String.class, tmp.toString())).official);
    }

    @Test
    void profileCheck() throws Exception {
        Target t = fabricTarget("", tmp);
        // An empty string from problem means the profile is acceptable.
        assertEquals("", t.problem("26.3"));
        t.loader = "forge";
        assertTrue(t.problem("26.3").startsWith("Bu profil forge kullanıyor."));
        t.official = true;
        // Being official overrides the loader check, so forge passes.
        assertEquals("", t.problem("26.3"));
        t = fabricTarget("1.21", tmp);
        assertTrue(t.problem("26.3").startsWith("Bu profil Minecraft 1.21."));

        // Uygun olmayan profil: kartta sarı uyarı, Kur'da kırmızı durum ve hiçbir şey kurulmaz.
        FenromexKurucu w = window(tmp);
        Target forge = fabricTarget("", tmp.resolve("forge"));
        forge.loader = "forge";
        select(w, forge);
        assertTrue(painted(w, 0xFBBF24, 210, 226));
        install(w, null);
        assertEquals(forge.problem("26.3"), get(w, "status"));
        assertTrue(painted(w, 0xF87171, 390, 420));
        // The rejected target's folder is never created.
        assertFalse(Files.exists(tmp.resolve("forge")));

        // Sürüm, liste alındıktan sonra yeniden denetlenir.
        w = window(tmp);
        set(w, "need", "1.20");
        Target old = fabricTarget("1.20", tmp.resolve("eski"));
        install(w, old);
        assertEquals(old.problem("26.3"), get(w, "status"));
        assertEquals(St.FAIL, ((St[]) get(w, "stepState"))[0]);
        assertFalse(Files.exists(tmp.resolve("eski/mods")));
    }

    @Test
    void windowInstall() throws Exception {
        FenromexKurucu w = window(tmp);
        Path game = Files.createDirectories(tmp.resolve("oyun"));
        // launcher_profiles.json makes the folder official, which is what leads to a profile entry
        // being written.
        Files.writeString(game.resolve("launcher_profiles.json"), "{\"profiles\":{}}");
        install(w, call("folderTarget", String.class, game.toString()));
        assertArrayEquals(ALL_OK, get(w, "stepState"));
        assertTrue(Files.isRegularFile(game.resolve("mods/ornek-mod-1.1.jar")));
        assertTrue(Files.isRegularFile(game.resolve("mods/sesli-sohbet-2.0.jar")));
        String id = "fabric-loader-0.16.14-26.3";
        assertTrue(Files.isRegularFile(game.resolve("versions/" + id + "/" + id + ".json")));
        // Durum satırının seçtirdiği 'Fenromex' profili launcher dosyasına yazılır.
        String profiles = Files.readString(game.resolve("launcher_profiles.json"));
        assertTrue(profiles.startsWith("{\"profiles\":{\"fenromex\":{\"name\":\"Fenromex\","));
        assertTrue(profiles.contains("\"lastVersionId\":\"" + id + "\""));
        assertTrue(((String) get(w, "status")).contains("'Fenromex' profilini seç"));
        // The backup keeps the launcher file's content from before the install.
        assertEquals("{\"profiles\":{}}",
                Files.readString(game.resolve("launcher_profiles.json.fenromex-yedek")));

        JButton b = get(w, "installBtn");
        // After success the button becomes "Kapat", and clicking it disposes the window.
        assertEquals("Kapat", b.getText());
        SwingUtilities.invokeAndWait(b::doClick);
        assertFalse(w.isDisplayable());
    }

    @Test
    void failureAndRetry() throws Exception {
        FenromexKurucu w = window(tmp);
        Path game = tmp.resolve("oyun");
        try {
            // The property is changed only around the first attempt. install waits until that
            // attempt finishes before the finally block restores it.
            System.setProperty("fenromex.site", closedSite());
            install(w, call("folderTarget", String.class, game.toString()));
        } finally {
            System.setProperty("fenromex.site", site.url);
        }
        // Only the first step fails; the later steps stay WAIT because they never ran.
        assertArrayEquals(new St[]{St.FAIL, St.WAIT, St.WAIT}, get(w, "stepState"));
        assertEquals("Connection refused", get(w, "status"));
        JButton b = get(w, "installBtn");
        assertEquals("Tekrar Dene", b.getText());

        // Passing null retries with the already selected target. That target's folder did not
        // exist before and is created by this successful run.
        install(w, null);
        assertArrayEquals(ALL_OK, get(w, "stepState"));
        assertTrue(Files.isRegularFile(game.resolve("mods/ornek-mod-1.1.jar")));
        assertEquals("Kapat", b.getText());
    }

    // ---- kurulumun dayandığı kurallar ----

    @Test
    void modRules() throws Exception {
        Path mods = Files.createDirectories(tmp.resolve("mods"));
        // Rejected before any download: a parent-directory escape, a subfolder and a non-jar name.
        for (String bad : new String[]{"../x.jar", "a/x.jar", "x.zip"}) {
            Mod m = new Mod();
            m.file = bad;
            assertThrows(IOException.class, () -> FenromexKurucu.installMod(m, tmp.toString(), f -> {}));
        }

        // Bozuk indirme: geçici dosya kalmaz, eski jar yerinde kalır.
        Mod m = FenromexKurucu.fetchPlan().mods.get(0);
        // The server sorts jar names, so the first mod is ornek-mod-1.1.jar.
        assertEquals("ornek-mod-1.1.jar", m.file);
        Files.writeString(mods.resolve(m.file), "eski");
        m.sha1 = "0".repeat(40);
        IOException e = assertThrows(IOException.class,
                () -> FenromexKurucu.installMod(m, tmp.toString(), f -> {}));
        // The message uses the file name without ".jar".
        assertEquals("ornek-mod-1.1 dosyası bozuk indi, tekrar dene.", e.getMessage());
        assertEquals("eski", Files.readString(mods.resolve(m.file)));
        // The ".indiriliyor" temporary file is removed after a failed checksum.
        assertFalse(Files.exists(mods.resolve(m.file + ".indiriliyor")));

        // Doğru dosya yerindeyse indirilmez; eski sürümler öneklerle silinir, kısa önek atlanır.
        Mod ok = FenromexKurucu.fetchPlan().mods.get(0);
        // Any download from this URL would fail, so success proves the correct existing "bir" file
        // was kept and not fetched again.
        ok.url = closedSite() + "/mod/" + ok.file;
        ok.oldPrefixes = List.of("eski-ad-", "ab-");
        Files.writeString(mods.resolve(ok.file), "bir");
        for (String old : new String[]{"ornek-mod-1.0.jar", "eski-ad-3.jar", "ab-1.jar"})
            Files.writeString(mods.resolve(old), "");
        double[] last = {0};
        FenromexKurucu.installMod(ok, tmp.toString(), f -> last[0] = f);
        // The progress callback still reaches 1.0 when nothing is downloaded.
        assertEquals(1.0, last[0]);
        String[] left = mods.toFile().list();
        Arrays.sort(left);
        // ornek-mod-1.0.jar goes by the plan's own prefix and eski-ad-3.jar by oldPrefixes;
        // ab-1.jar survives.
        assertArrayEquals(new String[]{"ab-1.jar", "ornek-mod-1.1.jar"}, left);
    }

    @Test
    void fabricRules() throws Exception {
        Plan p = new Plan();
        // Sürüm kimliği olmayan ya da ".." içeren profil reddedilir.
        p.profileUrl = site.url + "/indir/paket/fenromex/kurulum";
        // This URL returns the plan JSON, which has no "id" field.
        assertThrows(IOException.class, () -> FenromexKurucu.installFabric(p, tmp.toString()));
        p.profileUrl = site.url + "/fabric/1..2/0.16.14/profile";
        // The server answers with id "fabric-loader-0.16.14-1..2", which contains "..".
        assertThrows(IOException.class, () -> FenromexKurucu.installFabric(p, tmp.toString()));

        // Var olan profil girdisi yeni sürüme çevrilir, ikinci girdi eklenmez; başka Fabric
        // profillerine dokunulmaz.
        Path lp = tmp.resolve("launcher_profiles.json");
        String other = "\"diger\":{\"name\":\"Diğer\",\"lastVersionId\":\"fabric-loader-0.15.0-1.20\"}";
        Files.writeString(lp, "{\"profiles\":{" + other + "}}");
        p.profileUrl = site.url + "/fabric/26.3/0.16.0/profile";
        assertEquals("fabric-loader-0.16.0-26.3", FenromexKurucu.installFabric(p, tmp.toString()));
        p.profileUrl = site.url + "/fabric/26.3/0.17.0/profile";
        FenromexKurucu.installFabric(p, tmp.toString());
        String cur = Files.readString(lp);
        assertTrue(cur.contains("\"lastVersionId\":\"fabric-loader-0.17.0-26.3\""));
        assertFalse(cur.contains("0.16.0"));
        // "created" occurs exactly once, so the second install updated the existing entry instead
        // of adding another.
        assertEquals(cur.indexOf("\"created\""), cur.lastIndexOf("\"created\""));
        // The unrelated Fabric profile remains byte for byte.
        assertTrue(cur.contains(other));
    }

    @Test
    void planAndMessages() throws Exception {
        // A server on an empty folder returns a plan whose mods array is empty. try-with-resources
        // stops it, and the finally block restores the shared address.
        try (Site empty = new Site(Files.createDirectories(tmp.resolve("bos")))) {
            System.setProperty("fenromex.site", empty.url);
            IOException e = assertThrows(IOException.class, FenromexKurucu::fetchPlan);
            assertEquals("Kurulum listesi boş geldi.", e.getMessage());
        } finally {
            System.setProperty("fenromex.site", site.url);
        }

        assertEquals("İnternete ulaşılamadı. Bağlantını kontrol edip tekrar dene.",
                call("friendly", Exception.class, new UnknownHostException("x")));
        assertEquals("Klasöre yazılamadı. Minecraft açıksa kapatıp tekrar dene.",
                call("friendly", Exception.class, new AccessDeniedException("x")));
        // An exception type without its own mapping passes through with its own message.
        assertEquals("başka", call("friendly", Exception.class, new IOException("başka")));
    }
}
