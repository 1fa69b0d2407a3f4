/*
 * Runs the installer end to end as a separate JVM inside a temporary tree, then checks its exit
 * code, its console output and the files it leaves behind. setUp builds the tree: a classpath that
 * holds only the compiled installer class, and a working directory with a home Desktop and a
 * directory named "C:\". run starts the process there, keeps pressing Enter until it ends, and
 * keeps the merged output in out for the assertions.
 */
package com.jallavel.rustdesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallerRustDeskTest {
    @TempDir Path dir;
    /**
     * drive sits inside work, the process's working directory, so the installer's relative "C:\"
     * path resolves to it.
     */
    Path classes, work, drive;
    String out;

    @BeforeEach
    void setUp() throws Exception {
        classes = dir.resolve("bin/classes");
        Path pkg = Files.createDirectories(classes.resolve("com/jallavel/rustdesk"));
        // The main classes must already be compiled into target/classes, or Files.copy throws.
        Files.copy(Path.of("target/classes/com/jallavel/rustdesk/InstallerRustDesk.class"), pkg.resolve("InstallerRustDesk.class"));
        work = dir.resolve("work");
        Files.createDirectories(work.resolve("home/Desktop"));
        // On Linux a backslash is an ordinary file-name character, so this is a single directory
        // named C:\.
        drive = Files.createDirectory(work.resolve("C:\\"));
    }

    /** Roda o instalador como o README o inicia aqui, fechando seus diálogos com Enter. */
    int run(boolean windows, String... args) throws Exception {
        Path stubs = Path.of("stubs").toAbsolutePath();
        // With the windows flag, WindowsHost.java runs in source-file mode and then calls the
        // installer's main; otherwise the installer class starts directly.
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classes.toString(),
                windows ? stubs.resolve("WindowsHost.java").toString() : InstallerRustDesk.class.getName());
        pb.command().addAll(List.of(args));
        // Commands the installer spawns are looked up in the stubs directory first; ":" is the
        // Unix path separator.
        pb.environment().put("PATH", stubs + ":" + System.getenv("PATH"));
        pb.environment().put("USERPROFILE", work.resolve("home").toString());
        pb.environment().put("LANG", "C.UTF-8");
        Path log = dir.resolve("out.txt");
        // Output goes to a file instead of a pipe, so the child never blocks on a full buffer.
        Process p = pb.directory(work.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        Robot robot = new Robot();
        // Up to 120 waits of 500 ms each, about 60 seconds in all; each time the process is still
        // alive, one Enter dismisses the focused dialog.
        for (int i = 0; i < 120 && !p.waitFor(500, TimeUnit.MILLISECONDS); i++) {
            robot.keyPress(KeyEvent.VK_ENTER);
            robot.keyRelease(KeyEvent.VK_ENTER);
        }
        out = Files.readString(log);
        // If the process is still running after the last wait, exitValue throws
        // IllegalThreadStateException.
        return p.exitValue();
    }

    /**
     * Arguments alternate entry name and text, so ("a/b.txt", "x") makes one entry; an odd count
     * throws on the missing text.
     */
    static Path zip(Path file, String... namesAndTexts) throws Exception {
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                z.putNextEntry(new ZipEntry(namesAndTexts[i]));
                z.write(namesAndTexts[i + 1].getBytes());
            }
        }
        return file;
    }

    @Test
    void installsFromArgument() throws Exception {
        // The old exe proves the copy overwrites, and the .bat's exit 7 is reported while the
        // installer still returns 0.
        Path zip = zip(dir.resolve("arg.zip"), "RustDesk/registrarServidor.bat", "exit 7\n", "RustDesk/rustdesk.exe", "novo", "RustDesk/sub/a.txt", "a");
        Files.createDirectories(drive.resolve("RustDesk"));
        Files.writeString(drive.resolve("RustDesk/rustdesk.exe"), "velho antigo");

        assertEquals(0, run(true, zip.toString()), out);
        assertEquals("novo", Files.readString(drive.resolve("RustDesk/rustdesk.exe")));
        assertEquals("a", Files.readString(drive.resolve("RustDesk/sub/a.txt")));
        assertTrue(out.contains("Usando ZIP do argumento: " + zip) && out.contains("exit=7"), out);
        // Runs of backslashes are collapsed, so the check doesn't depend on how the shortcut
        // escapes paths.
        String lnk = Files.readString(work.resolve("home/Desktop/RustDesk.lnk")).replaceAll("\\\\+", "\\\\");
        assertTrue(lnk.contains("TargetPath=C:\\/RustDesk/rustdesk.exe\n"), lnk);
        assertTrue(lnk.contains("WorkingDirectory=C:\\/RustDesk\n"), lnk);
        assertTrue(lnk.contains("IconLocation=C:\\/RustDesk/rustdesk.exe,0\n"), lnk);
        assertTrue(out.contains("[JOptionPane] Atalho criado"), out);

        // Without Desktop the shortcut fails, but the run must still exit 0.
        Files.delete(work.resolve("home/Desktop/RustDesk.lnk"));
        Files.delete(work.resolve("home/Desktop"));
        assertEquals(0, run(true, zip.toString()), out);
        assertTrue(out.contains("[JOptionPane] Falha ao criar atalho: PowerShell terminou com exit=1"), out);
    }

    @Test
    void refusesWithoutWindowsDriveOrSafeEntries() throws Exception {
        Path zip = zip(dir.resolve("arg.zip"), "RustDesk/rustdesk.exe", "x");
        assertEquals(1, run(false, zip.toString()), out);
        assertEquals(0, drive.toFile().list().length);

        Files.delete(drive);
        assertEquals(2, run(true, zip.toString()), out);
        assertFalse(Files.exists(drive));

        Files.createDirectory(drive);
        // An entry that climbs out with ../ gives exit 3 and writes nothing outside.
        assertEquals(3, run(true, zip(dir.resolve("fora.zip"), "../fora/x.txt", "x").toString()), out);
        assertFalse(Files.exists(work.resolve("fora")));
    }

    @Test
    void looksForZipBesideClassesThenEmbedded() throws Exception {
        Path beside = zip(dir.resolve("bin/RustDesk.zip"), "RustDesk/a.txt", "ao lado");
        // nada.zip doesn't exist, so the installer falls back to RustDesk.zip in bin, the parent
        // of the classpath directory.
        assertEquals(0, run(true, "nada.zip"), out);
        assertTrue(out.contains("Usando ZIP ao lado do JAR: " + beside), out);

        Files.delete(beside);
        zip(classes.resolve("RustDesk.zip"), "RustDesk/a.txt", "incorporado");
        assertEquals(0, run(true), out);
        assertEquals("incorporado", Files.readString(drive.resolve("RustDesk/a.txt")));

        Files.delete(classes.resolve("RustDesk.zip"));
        assertEquals(3, run(true), out);
        assertTrue(out.contains("não encontrado"), out);
    }

    @Test
    void goesOnWithoutBatAndExe() throws Exception {
        // Neither the .bat nor the exe is present, so the installer only warns and creates no
        // shortcut.
        assertEquals(0, run(true, zip(dir.resolve("vazio.zip"), "RustDesk/leia.txt", "x").toString()), out);
        assertTrue(out.contains("Aviso: registrarServidor.bat não encontrado"), out);
        assertTrue(out.contains("[JOptionPane] Aviso: rustdesk.exe não encontrado"), out);
        assertFalse(Files.exists(work.resolve("home/Desktop/RustDesk.lnk")));
    }
}
