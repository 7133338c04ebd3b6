/*
 * Tests the LabelOne start path: helpers that run a child JVM and build one-entry jars, the
 * refusal of JVM options that patch or extend system modules, the Raspberry Pi check through
 * os.name and os.version, and an in-process start that must leave the main window and its about
 * window working.
 */
package fp;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LabelOneTest {

    @TempDir
    Path dir;

    /** Runs mainClass in a child JVM in workDir; returns the exit status followed by stderr. */
    static String runJvm(Path workDir, String mainClass, String... jvmOptions) throws Exception {
        // The child uses the same java executable as the running test JVM.
        List<String> cmd = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        cmd.addAll(Arrays.asList(jvmOptions));
        // Options are placed before the main class so the launcher treats them as JVM options.
        // Headless mode lets the child run without a display, and the child gets the test's own
        // class path.
        cmd.addAll(List.of("-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), mainClass));
        // Stdout is discarded, so only stderr reaches the returned text.
        Process p = new ProcessBuilder(cmd).directory(workDir.toFile())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A child still running after 60 seconds is killed and the test fails, naming the command.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail("child JVM did not end: " + cmd);
        }
        // For example, a child stopped by the security check gives "1 [Init] Opzione JVM non
        // ammessa: -Xverify:none".
        return p.exitValue() + " " + new String(p.getErrorStream().readAllBytes());
    }

    /** Writes a jar holding one entry. */
    static Path writeJar(Path jar, String entry, byte[] content) throws Exception {
        // A plain zip with no manifest is enough for a class loader or a module patch to read the
        // entry.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(content);
        }
        return jar;
    }

    @Test
    void patchCheckRefusesForbiddenOptions() throws Exception {
        String jar = writeJar(dir.resolve("p.jar"), "readme.txt", new byte[1]).toString();
        // In each case every element but the last is passed as a JVM option, and the last is the
        // text expected after "[LabelOne] ". In the second case java.desktop comes first, yet the
        // expected message names java.sql. The last case expects a hash mismatch for the jar's
        // path.
        String[][] cases = {
                {"--patch-module=java.base=" + jar, "--patch-module non ammesso: --patch-module=java.base="},
                {"--patch-module=java.desktop=" + jar, "--patch-module=java.sql=" + jar,
                        "--patch-module non ammesso: --patch-module=java.sql="},
                {"--patch-module=java.desktop=" + jar + File.pathSeparator + jar, "--patch-module non ammesso"},
                {"-Xbootclasspath/a:" + jar, "Opzione JVM non ammessa: -Xbootclasspath/a:"},
                {"--upgrade-module-path", dir.toString(), "Opzione JVM non ammessa: --upgrade-module-path"},
                {"--patch-module=java.desktop=" + jar, "Hash di " + jar + " non corrisponde"},
        };
        for (String[] c : cases) {
            // Arrays.copyOf with length - 1 drops the expected message and keeps only the options.
            String result = runJvm(dir, "fp.LabelOne", Arrays.copyOf(c, c.length - 1));
            assertTrue(result.startsWith("1 ") && result.contains("[LabelOne] " + c[c.length - 1]), result);
        }
    }

    @Test
    void isRaspberryPiNeedsLinuxAndBothMarkers() {
        // System properties are shared by the whole JVM, so both are saved here and restored in
        // finally.
        String name = System.getProperty("os.name"), version = System.getProperty("os.version");
        try {
            System.setProperty("os.name", "Linux");
            // Both markers present under Linux gives true. Dropping "+rpt" gives false, and so
            // does a non-Linux name with both markers present.
            System.setProperty("os.version", "6.6.51+rpt-rpi-v8");
            assertTrue(LabelOne.isRaspberryPi());
            System.setProperty("os.version", "6.6.51-rpi-v8");
            assertFalse(LabelOne.isRaspberryPi());
            System.setProperty("os.name", "Windows 11");
            System.setProperty("os.version", "6.6.51+rpt-rpi-v8");
            assertFalse(LabelOne.isRaspberryPi());
        } finally {
            System.setProperty("os.name", name);
            System.setProperty("os.version", version);
        }
    }

    @Test
    void startShowsMainWindowAndAboutWindow() throws Exception {
        // Saved so that later tests run with the same context class loader after main has
        // returned.
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        try {
            LabelOne.main(new String[]{"-SPL"});
        } finally {
            Thread.currentThread().setContextClassLoader(context);
        }
        Frame frame = Arrays.stream(Frame.getFrames())
                .filter(f -> "LabelOne".equals(f.getTitle()) && f.isShowing()).findFirst().orElseThrow();
        try {
            // L1.main disposes the splash once the main window is visible, and a disposed splash
            // leaves Welcome.current null.
            assertNull(Welcome.current);
            MenuItem info = frame.getMenuBar().getMenu(0).getItem(0);
            // dispatchEvent on a MenuItem calls its action listeners at once, so the about window
            // built in L1.main already exists and is owned by frame.
            info.dispatchEvent(new ActionEvent(info, ActionEvent.ACTION_PERFORMED, info.getActionCommand()));
            Welcome about = (Welcome) Arrays.stream(frame.getOwnedWindows())
                    .filter(Window::isShowing).findFirst().orElseThrow();
            assertTrue(about.about);
            // The close button's action is expected to dispose the about window, which
            // isDisplayable then reports.
            about.closeButton.dispatchEvent(new ActionEvent(about.closeButton, ActionEvent.ACTION_PERFORMED, "x"));
            assertFalse(about.isDisplayable());
        } finally {
            // dispose does not fire windowClosing, so the System.exit(0) in L1's window listener
            // is not reached and the test JVM keeps running.
            frame.dispose();
        }
    }
}
