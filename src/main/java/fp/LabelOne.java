/*
 * Starts the application by first checking that any --patch-module jar given to the JVM is the
 * expected one, then showing the splash and handing control to fp.L1 through an Init class loader.
 * main runs its steps in a fixed order: SHA-256 warm-up in the background, the patch-module check,
 * the Init security checks, the -SPL scan, the optional splash, and finally the reflective call of
 * L1.main. The patch check chains patchJarFromJvmArgs, readVerifiedPatch and
 * preloadPatchedClasses. Each of them stops the program through refuse, with exit status 1, rather
 * than returning an error.
 */
package fp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LabelOne {

    public static long time = 0; // istante di avvio (ms), impostato in main()
    public static String[] args_ = null;

    // SHA-256 atteso del jar passato con --patch-module.
    private static final String PATCH_RT_JAR_SHA256 = "342e74f98f85233f7731d4c4c2c0d35cdf00995bcf07412168db87f93a9c995d";
    // Prefisso dell'argomento JVM che sostituisce classi di un modulo.
    private static final String PATCH_OPT = "--patch-module=";
    // Unico modulo di cui e' ammessa la sostituzione.
    private static final String PATCH_MODULE = "java.desktop";

    /**
     * Inizializza il MessageDigest SHA-256 in un thread daemon separato,
     * in parallelo al resto dell'avvio.
     */
    private static void warmUpSha256Async() {
        // The instance is thrown away: the first getInstance call pays for provider lookup, so
        // doing it here lets the later call in readVerifiedPatch find SHA-256 ready. Failures are
        // ignored because readVerifiedPatch asks for the algorithm again and would surface the
        // error there.
        Thread t = new Thread(() -> {
            try {
                MessageDigest.getInstance("SHA-256");
            } catch (Exception ignore) {}
        }, "sha256-warmup");
        // Daemon, so a slow warm-up never keeps the JVM alive after main ends.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Verifica che l'eventuale jar passato con
     * --patch-module=java.desktop=<jar>
     * abbia l'hash atteso; in caso contrario o di errore termina il programma.
     * Se l'opzione non c'e', non fa nulla.
     */
    private static void checkPatchModuleIntegrity() {
        // This call may itself exit the JVM on a forbidden option, so past this line only an
        // absent or a single java.desktop patch remains.
        String jar = patchJarFromJvmArgs();
        if (jar == null) return; // nessuna patch richiesta
        try {
            byte[] verified = readVerifiedPatch(jar); // (1) lettura unica + verifica SHA-256
            preloadPatchedClasses(verified); //          (2) caricamento classi dai byte verificati
            // The JVM reads the patched classes from the file at the path, not from the array.
            // Hashing the file again once loading is done rejects content that changed after the
            // first check. The return value is ignored; only the refusal matters.
            readVerifiedPatch(jar); //                    (3) ri-verifica del file dopo il caricamento
        } catch (Throwable t) {
            // Catching Throwable sends any I/O error, bad zip, missing class or linkage error
            // raised during loading to the same exit.
            refuse("Errore nella verifica di " + jar + ": " + t);
        }
    }

    /**
     * Scorre gli argomenti JVM e ritorna il jar passato con
     * {@code --patch-module=java.desktop=<jar>}, oppure null se assente.
     * Termina il programma con {@code -Xbootclasspath}, {@code --upgrade-module-path},
     * un secondo {@code --patch-module}, un modulo diverso da java.desktop
     * o un percorso vuoto o composto da piu' voci.
     */
    private static String patchJarFromJvmArgs() {
        String jar = null;
        // getInputArguments returns the JVM options, not the program's args, so main never
        // receives these options itself.
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            // These two options are refused outright, whatever their value.
            if (arg.startsWith("-Xbootclasspath")
                    || arg.startsWith("--upgrade-module-path")) {
                refuse("Opzione JVM non ammessa: " + arg);
            }
            if (!arg.startsWith(PATCH_OPT)) continue;
            String spec = arg.substring(PATCH_OPT.length());
            int eq = spec.indexOf('=');
            // Example: --patch-module=java.desktop=/opt/p.jar gives spec java.desktop=/opt/p.jar,
            // eq 12 and module java.desktop. A spec for java.base, a spec without '=', and any
            // second occurrence (jar already set) are all refused.
            if (jar != null || eq < 0 || !PATCH_MODULE.equals(spec.substring(0, eq))) {
                refuse("--patch-module non ammesso: " + arg);
            }
            jar = spec.substring(eq + 1);
            // A path list such as a.jar:b.jar (';' on Windows) is refused, so exactly one file is
            // hashed and it is the whole patch.
            if (jar.isEmpty() || jar.indexOf(File.pathSeparatorChar) >= 0) {
                refuse("--patch-module non ammesso: " + arg);
            }
        }
        return jar;
    }

    /**
     * Legge il jar una sola volta, ne confronta l'hash SHA-256 con quello
     * atteso e ritorna i byte letti.
     */
    private static byte[] readVerifiedPatch(String jar) throws Exception {
        byte[] data;
        // The whole file is read into memory once, so the hash and the returned bytes describe the
        // same content.
        try (FileInputStream in = new FileInputStream(jar)) {
            data = in.readAllBytes();
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // The & 0xF masks undo the byte's sign extension: for 0xA5 the high nibble is 0xA and
            // the low one 5, giving "a5". forDigit yields lowercase, hence equalsIgnoreCase below.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        String actual = sb.toString();
        if (!PATCH_RT_JAR_SHA256.equalsIgnoreCase(actual)) {
            refuse("Hash di " + jar + " non corrisponde a quello atteso: trovato "
                    + actual + " (atteso " + PATCH_RT_JAR_SHA256
                    + "). Se e' un aggiornamento legittimo, sostituire PATCH_RT_JAR_SHA256 in LabelOne.java con questo valore.");
        }
        return data;
    }

    /**
     * Carica con il bootstrap loader, senza inizializzarle, tutte le classi
     * (*.class) contenute nel jar verificato.
     */
    private static void preloadPatchedClasses(byte[] jarBytes) throws Exception {
        // The verified bytes only supply the list of entry names; each class is then resolved by
        // name.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jarBytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                if (!name.endsWith(".class")) continue;
                // For example a/b/C.class becomes a.b.C. Entries not ending in .class, such as
                // resources or the manifest, are skipped.
                name = name.substring(0, name.length() - ".class".length())
                        .replace('/', '.');
                // A null loader means the bootstrap loader, and false skips static initializers,
                // so no class code runs here. A name the bootstrap loader can't find throws
                // ClassNotFoundException, which checkPatchModuleIntegrity turns into an exit.
                Class.forName(name, false, null);
            }
        }
    }

    /**
     * Prints to stderr and exits with status 1. It never returns normally, so callers need no
     * return after it.
     */
    private static void refuse(String message) {
        System.err.println("[LabelOne] " + message);
        System.exit(1);
    }

    public static void main(String[] args) throws Exception {
        Welcome.dbg("LabelOne.main: inizio");
        // Inizializzazione anticipata di SHA-256 in background.
        warmUpSha256Async();
        // Verifica del jar di patch, prima di caricare le classi applicative.
        checkPatchModuleIntegrity();
        boolean splashRequested = false;
        // Runs after the patch check and before any class is loaded through the Init loader.
        Init.ensureSecurityChecks();
        time = System.currentTimeMillis(); // inizio.
        args_ = args;
        // Scanning stops at the first -SPL; the array itself is passed on to L1 unchanged.
        for (String arg : args)// cerco l' argomento -SPL
        {
            if ("-SPL".equals(arg))
            {
                splashRequested = true;
                break;
            }
        }
        // Splash se richiesta con -SPL, oppure sempre se non si e' su Raspberry Pi.
        if (splashRequested || !isRaspberryPi())
        {
            // On a Raspberry Pi the splash therefore appears only with -SPL; elsewhere it always
            // appears, before the library jars start loading.
            Welcome.splash();
            Welcome.dbg("LabelOne.main: dopo Welcome.splash()");
        }
        Init.migrateToExt("dbswing.jar", "dx.jar");
        Init loader = new Init(Init.class.getClassLoader());
        loader.loadLibraryJarsAsync();
        Class<?> mainClass = loader.loadClass("fp.L1");
        Welcome.dbg("LabelOne.main: fp.L1 caricata");
        // getMethod requires a public main taking String[]; otherwise NoSuchMethodException
        // escapes main.
        Method mainMethod = mainClass.getMethod("main", String[].class);
        // Lo stesso loader viene usato anche come context class loader del thread.
        Thread.currentThread().setContextClassLoader(loader);
        // Wrapping args in Object[] passes the array as the single parameter; passing args
        // directly would spread its elements as separate arguments. Exceptions thrown by L1.main
        // arrive wrapped in InvocationTargetException.
        mainMethod.invoke(null, new Object[]{args});  // chiama L1.main passando gli stessi args
    }

    /**
     * Riconosce un Raspberry Pi: sistema Linux con os.version che contiene
     * sia "rpt" sia "rpi".
     */
    public static boolean isRaspberryPi() {
        // A missing os.name or os.version reads as empty, so the check returns false instead of
        // throwing.
        String os = System.getProperty("os.name", "").toLowerCase();
        if (!os.contains("linux")) {
            return false;
        }
        String osVersion = System.getProperty("os.version", "").toLowerCase();
        // Both markers must be present in the lowercased version, in any order.
        if (osVersion.contains("rpt") && osVersion.contains("rpi")) {
            return true;
        }
        return false;
    }

}
