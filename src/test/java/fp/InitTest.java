/*
 * Checks the Init loader in child JVMs, so that a refused option or a System.exit cannot end the
 * test JVM. The second test runs this class's main with the temporary folder as working directory,
 * which makes the relative lib/ and lib/ext/ paths of migrateToExt and loadLibraryJarsAsync
 * resolve there.
 */
package fp;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InitTest {

    @TempDir
    Path dir;

    @Test
    void securityChecksRefuseVerifyNone() throws Exception {
        String result = LabelOneTest.runJvm(dir, "fp.LabelOne", "-Xverify:none");
        // runJvm puts the exit status first, so "1 " means ensureSecurityChecks stopped the child
        // with System.exit(1).
        assertTrue(result.startsWith("1 ") && result.contains("[Init] Opzione JVM non ammessa: -Xverify:none"), result);
    }

    @Test
    void migratedJarIsLoadedAtOnce() throws Exception {
        // Compiled outside the child's working directory, which its class path may name.
        Path src = Files.writeString(Files.createDirectory(dir.resolve("src")).resolve("Probe.java"), "public class Probe {}");
        // The compiler returns 0 on success and writes Probe.class beside its source, in dir/src.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.toString()));
        Files.createDirectories(dir.resolve("lib"));
        // Probe.class sits at the jar's root, so the class is found under the plain name Probe.
        LabelOneTest.writeJar(dir.resolve("lib/dbswing.jar"), "Probe.class", Files.readAllBytes(dir.resolve("src/Probe.class")));
        // other.jar is not named in migrateToExt, so it must stay in lib/.
        LabelOneTest.writeJar(dir.resolve("lib/other.jar"), "readme.txt", new byte[1]);

        // "0 true" means the child ended normally and its main printed true on stderr.
        assertEquals("0 true", LabelOneTest.runJvm(dir, "fp.InitTest"));
        assertTrue(Files.isRegularFile(dir.resolve("lib/ext/dbswing.jar")));
        assertFalse(Files.exists(dir.resolve("lib/dbswing.jar")));
        assertTrue(Files.isRegularFile(dir.resolve("lib/other.jar")));
    }

    /** The child JVM of migratedJarIsLoadedAtOnce, run in the test's folder. */
    public static void main(String[] args) throws Exception {
        // dx.jar is absent from lib/, so migrateToExt skips it without error.
        Init.migrateToExt("dbswing.jar", "dx.jar");
        Init loader = new Init(Init.class.getClassLoader());
        loader.loadLibraryJarsAsync();
        // The parent cannot see Probe, so loadClass falls to findClass, which joins the jar thread
        // before searching; true proves the jar was added in time.
        System.err.print(loader.loadClass("Probe").getClassLoader() == loader);
    }
}
