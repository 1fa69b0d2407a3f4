/*
 * Installs RustDesk on Windows by unpacking a ZIP archive into C:\, running a registration batch
 * file from the extracted C:\RustDesk folder, and placing a desktop shortcut to rustdesk.exe. main
 * drives the steps in a fixed order: the OS check, choosing the ZIP source, a write probe on C:\,
 * extraction through unzip and safeResolve, the batch run through runCommand, and finally
 * createDesktopShortcut, which also uses runCommand to launch PowerShell. Failures up to the end
 * of extraction stop the process with exit codes 1, 2 or 3; later failures are only reported on
 * the console or in dialog boxes.
 */
package com.jallavel.rustdesk;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

public class InstallerRustDesk {
	public static void main(String[] args) {
        System.out.println("== RustDesk Installer ==");

        // 1) Verifica Windows
        String os = System.getProperty("os.name", "").toLowerCase();
        // The os.name check is a substring test, so any Windows variant passes; the empty default
        // makes a missing property fail the check.
        if (!os.contains("win")) {
            System.err.println("Este instalador só funciona no Windows.");
            System.exit(1);
        }

        // 2) Resolver origem do ZIP
        Path targetRoot = Paths.get("C:\\");
        Path rustDeskDir = targetRoot.resolve("RustDesk");

        InputStream zipStream = null;
        try {
            // Prioridade: argumento -> ao lado do executável -> fallback incorporado no JAR
            if (args.length > 0 && Files.exists(Paths.get(args[0]))) {
                zipStream = Files.newInputStream(Paths.get(args[0]));
                System.out.println("Usando ZIP do argumento: " + Paths.get(args[0]).toAbsolutePath());
            } else {
                Path zipBeside = guessZipBesideExecutable("RustDesk.zip");
                if (Files.exists(zipBeside)) {
                    zipStream = Files.newInputStream(zipBeside);
                    System.out.println("Usando ZIP ao lado do JAR: " + zipBeside);
                } else {
                    // fallback para recurso dentro do JAR
                    zipStream = InstallerRustDesk.class.getResourceAsStream("/RustDesk.zip");
                    // getResourceAsStream returns null rather than throwing when the resource is
                    // absent, so this check turns that into the exception that leads to exit code
                    // 3.
                    if (zipStream == null) {
                        throw new FileNotFoundException("RustDesk.zip não encontrado (arg, ao lado do JAR, nem incorporado).");
                    }
                    System.out.println("Usando ZIP incorporado no JAR (/RustDesk.zip).");
                }
            }

            // 3) Permissão de escrita (exige Admin para C:\)
            try {
                // Probing with a real write and delete detects missing rights before any file is
                // extracted, so a run without admin rights ends with exit code 2 instead of
                // leaving a half-written install.
                Path test = targetRoot.resolve(".__rw_test__");
                Files.writeString(test, "test");
                Files.deleteIfExists(test);
            } catch (IOException e) {
                System.err.println("Sem permissão para escrever em C:\\. Execute como Administrador.");
                System.exit(2);
            }

            // 4) Descompactar
            unzip(zipStream, targetRoot);
            System.out.println("Descompactação concluída.");
        } catch (Exception e) {
            System.err.println("Falha ao preparar/descompactar o ZIP: " + e.getMessage());
            System.exit(3);
        } finally {
            if (zipStream != null) try { zipStream.close(); } catch (IOException ignored) {}
        }

        // 5) Executar registrarServidor.bat (dentro de C:\RustDesk)
        Path bat = rustDeskDir.resolve("registrarServidor.bat");
        if (Files.exists(bat)) {
            try {
                // cmd.exe /c runs the batch file and then exits; a non-zero code is only printed
                // and does not stop the installer.
                int code = runCommand("cmd.exe", "/c", bat.toString());
                System.out.println("registro .bat finalizado (exit=" + code + ")");
            } catch (Exception e) {
                System.err.println("Falha ao executar o .bat: " + e.getMessage());
            }
        } else {
            System.out.println("Aviso: registrarServidor.bat não encontrado em " + bat);
        }

        // 6) Criar atalho na Área de Trabalho via PowerShell (WScript.Shell)
        Path exe = rustDeskDir.resolve("rustdesk.exe");
        if (Files.exists(exe)) {
            try {
                // The icon location "path,0" selects the first icon in rustdesk.exe, and the
                // working directory makes the program start inside C:\RustDesk.
                createDesktopShortcut("RustDesk", exe.toString(), rustDeskDir.toString(), exe.toString() + ",0");
                JOptionPane.showMessageDialog(null, "Atalho criado na Área de Trabalho.");
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, "Falha ao criar atalho: " + e.getMessage());
            }
        } else {
            JOptionPane.showMessageDialog(null, "Aviso: rustdesk.exe não encontrado em " + exe);
        }

        // Each dialog with a null parent blocks until the user closes it, so this final notice
        // appears only after the earlier one is dismissed.
        JOptionPane.showMessageDialog(null, "Concluído.");
    }

    /** Tenta localizar o ZIP ao lado do executável/JAR atual. */
    private static Path guessZipBesideExecutable(String zipName) {
        try {
            // Paths.get(URI) decodes the path, so folders with spaces are found. Inside an IDE
            // the location is a classes folder, and its parent is used.
            URI loc = InstallerRustDesk.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            Path p = Paths.get(loc);
            Path base = p.getParent(); // diretório do JAR
            // base is null only when the location has no parent, such as a filesystem root; the
            // current directory is used then.
            if (base == null) base = Paths.get(".").toAbsolutePath();
            return base.resolve(zipName);
        } catch (Exception e) {
            // Any failure converting the code source location, for example a URI that is not a
            // file path, falls back to resolving the name against the current working directory.
            return Paths.get(zipName).toAbsolutePath();
        }
    }

    /** Descompacta um ZIP em destDir. */
    private static void unzip(InputStream in, Path destDir) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(in)) {
            ZipEntry entry;
            // getNextEntry positions the stream at the next entry, and reads on zis then stop at
            // that entry's end, so transferTo copies exactly one file.
            while ((entry = zis.getNextEntry()) != null) {
                Path newPath = safeResolve(destDir, entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(newPath);
                } else {
                    // Parents are created for every file because an archive need not list
                    // directory entries, or may list them after the files inside them.
                    Files.createDirectories(newPath.getParent());
                    // CREATE with TRUNCATE_EXISTING overwrites files left by an earlier install
                    // instead of failing.
                    try (OutputStream os = Files.newOutputStream(newPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                        zis.transferTo(os);
                    }
                }
                zis.closeEntry();
            }
        }
    }

    /** Evita ZipSlip. */
    private static Path safeResolve(Path destDir, String entryName) throws IOException {
        // normalize removes . and .. segments before the check, and startsWith compares whole name
        // elements; an absolute entry name replaces destDir in resolve, so it passes only if it
        // lies under destDir.
        Path p = destDir.resolve(entryName).normalize();
        if (!p.startsWith(destDir)) {
            throw new IOException("Entrada ZIP inválida: " + entryName);
        }
        return p;
    }

    /** Executa comando externo e espera o término. */
    private static int runCommand(String... cmd) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // With inherited IO the child writes straight to this console, so its output pipes never
        // fill up and waitFor cannot stall on them.
        pb.inheritIO(); // herdar saída/erro para ver logs
        Process p = pb.start();
        return p.waitFor();
    }

    /** Cria atalho .lnk na Área de Trabalho via PowerShell (COM). */
    private static void createDesktopShortcut(String shortcutName, String targetExe, String workingDir, String iconLocation)
            throws IOException, InterruptedException {
        // The desktop folder is taken as the Desktop under USERPROFILE of the user running the
        // installer.
        String desktop = System.getenv("USERPROFILE") + "\\Desktop";
        // Characters not allowed in Windows file names become underscores, so "Rust:Desk" would
        // give Rust_Desk.lnk.
        String lnkPath = desktop + "\\" + shortcutName.replaceAll("[\\\\/:*?\"<>|]", "_") + ".lnk";

        // Aspas simples são duplicadas para não quebrar as strings literais do PowerShell
        String psScript = String.join(" ; ",
            "$WshShell = New-Object -ComObject WScript.Shell",
            "$Shortcut = $WshShell.CreateShortcut('" + lnkPath.replace("\\", "\\\\").replace("'", "''") + "')",
            "$Shortcut.TargetPath = '" + targetExe.replace("\\", "\\\\").replace("'", "''") + "'",
            "$Shortcut.WorkingDirectory = '" + workingDir.replace("\\", "\\\\").replace("'", "''") + "'",
            "$Shortcut.IconLocation = '" + iconLocation.replace("\\", "\\\\").replace("'", "''") + "'",
            "$Shortcut.Save()"
        );

        // The statements are joined with " ; " into one -Command argument; -NoProfile and Bypass
        // keep the user's profile scripts and execution policy from affecting the run.
        int code = runCommand("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass", "-Command", psScript);
        // A non-zero exit becomes an IOException so that main reports it in its failure dialog.
        if (code != 0) throw new IOException("PowerShell terminou com exit=" + code);
    }
}
