/*
 * The class loader through which LabelOne starts fp.L1. Before it is used, ensureSecurityChecks
 * refuses JVM options that switch bytecode verification off or let an agent rewrite classes, and
 * migrateToExt moves the named library jars from lib/ into lib/ext/. loadLibraryJarsAsync then adds
 * the jars of lib/ext/ on a daemon thread, and findClass waits for that thread before it searches.
 * All folders are relative to the working directory.
 */
package fp;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

public class Init extends URLClassLoader {

    // Prefissi delle opzioni JVM che disattivano la verifica del bytecode o caricano un agente.
    private static final String[] FORBIDDEN_OPTS = {
            "-Xverify:none", "-noverify", "-javaagent", "-agentlib", "-agentpath"};

    /** Thread che aggiunge i jar di lib/ext/; null finche' non e' avviato. */
    private volatile Thread jarLoader = null;

    /**
     * Crea il loader senza URL sopra {@code parent}, a cui delega per primo.
     */
    public Init(ClassLoader parent) {
        super(new URL[0], parent);
    }

    /**
     * Termina il programma se un argomento JVM disattiva la verifica del
     * bytecode o permette a un agente di riscrivere le classi.
     */
    public static void ensureSecurityChecks() {
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            for (String opt : FORBIDDEN_OPTS) {
                if (arg.startsWith(opt)) {
                    System.err.println("[Init] Opzione JVM non ammessa: " + arg);
                    System.exit(1);
                }
            }
        }
    }

    /**
     * Sposta in lib/ext/ i jar indicati che si trovano in lib/, sostituendo
     * un'eventuale copia gia' presente. Un errore viene solo registrato.
     */
    public static void migrateToExt(String... jars) {
        Path ext = Path.of("lib", "ext");
        for (String name : jars) {
            Path jar = Path.of("lib", name);
            if (!Files.isRegularFile(jar)) continue; // non presente in lib/
            try {
                Files.createDirectories(ext);
                Files.move(jar, ext.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                Welcome.dbg("Init.migrateToExt: " + name + " spostato in lib/ext/");
            } catch (Exception e) {
                Welcome.dbg("Init.migrateToExt: errore su " + name + ": " + e);
            }
        }
    }

    /**
     * Aggiunge a questo loader, in un thread daemon e in ordine di nome,
     * tutti i jar di lib/ext/.
     */
    public void loadLibraryJarsAsync() {
        Thread t = new Thread(() -> {
            File[] jars = new File("lib", "ext").listFiles((dir, name) -> name.endsWith(".jar"));
            if (jars == null) return; // lib/ext/ assente
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    addURL(jar.toURI().toURL());
                    Welcome.dbg("Init: aggiunto " + jar);
                } catch (Exception e) {
                    Welcome.dbg("Init: errore su " + jar + ": " + e);
                }
            }
        }, "lib-ext-loader");
        t.setDaemon(true);
        jarLoader = t;
        t.start();
    }

    /** Attende la fine del caricamento dei jar, poi cerca la classe. */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        Thread t = jarLoader;
        if (t != null) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return super.findClass(name);
    }
}
