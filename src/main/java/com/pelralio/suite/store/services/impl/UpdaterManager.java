/*
 * Static helpers that locate the running application's jar and directory and detect a pending
 * update zip in the "last-update" folder beside it. They also hand control to a separate
 * updater.jar process. launchUpdater passes that process the current pid, the current jar, the
 * newest zip and a quoted relaunch command; launchUpdaterAndExit then exits the JVM once the
 * process has started. Failures are printed to the console and reported as false, null or empty
 * rather than thrown.
 */
package com.pelralio.suite.store.services.impl;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

public final class UpdaterManager {

    private static final String UPDATER_JAR = "updater.jar";
    public static final String UPDATE_DIR_NAME = "last-update";
    private static final String UPDATER_LOG = "updater.log";

    private UpdaterManager() {
    }

    /**
     * Prints the detected zip path as a side effect; returns true only if findPendingUpdateZip
     * finds a zip.
     */
    public static boolean isPendingUpdate() {
        Optional<Path> pendingUpdateJar = findPendingUpdateZip();

        pendingUpdateJar.ifPresent(path ->
                System.out.println("[UpdaterManager] Mise a jour detectee : " + path.toAbsolutePath())
        );

        return pendingUpdateJar.isPresent();
    }

    /**
     * Exits with status 0 only after the updater process has started; on any failure the
     * application keeps running.
     */
    public static void launchUpdaterAndExit() {
        if (launchUpdater()) {
            System.out.println("[UpdaterManager] Fermeture immediate de l'application pour mise a jour.");
            System.exit(0);
        }
    }

    /**
     * The checks run in order: current jar known, zip present, updater.jar present in the app
     * directory. The first check that fails returns false, and any exception also gives false.
     */
    public static boolean launchUpdater() {
        try {
            Path appDir = getAppDirectory();
            Path currentJar = getCurrentApplicationJar();
            Optional<Path> pendingUpdateJar = findPendingUpdateZip();
            Path updaterJar = appDir.resolve(UPDATER_JAR);

            if (currentJar == null) {
                System.err.println("[UpdaterManager] Impossible de determiner le jar courant.");
                return false;
            }

            if (pendingUpdateJar.isEmpty()) {
                System.out.println("[UpdaterManager] Aucun zip trouve dans " + UPDATE_DIR_NAME + ".");
                return false;
            }

            if (!Files.exists(updaterJar)) {
                System.err.println("[UpdaterManager] updater.jar introuvable dans " + appDir.toAbsolutePath());
                return false;
            }

            Path javaExecutable = resolveJavaExecutable();
            long pid = ProcessHandle.current().pid();
            Path newJar = pendingUpdateJar.get();
            String relaunchCmd = "\"" + javaExecutable.toAbsolutePath() + "\" --enable-preview -jar \"" + currentJar.toAbsolutePath() + "\"";

            // Arguments after the updater jar are positional: process id, current jar, new zip,
            // relaunch command. The relaunch command is a single string with the java and jar
            // paths quoted so that spaces in them survive.
            ProcessBuilder processBuilder = new ProcessBuilder(
                    javaExecutable.toString(),
                    "--enable-preview",
                    "-jar",
                    updaterJar.toAbsolutePath().toString(),
                    String.valueOf(pid),
                    currentJar.toAbsolutePath().toString(),
                    newJar.toAbsolutePath().toString(),
                    relaunchCmd
            );

            // The updater runs from the app directory with stdout and stderr merged into
            // updater.log there, and start() does not wait for it to finish.
            processBuilder.directory(appDir.toFile());
            processBuilder.redirectOutput(appDir.resolve(UPDATER_LOG).toFile());
            processBuilder.redirectErrorStream(true);

            System.out.println("[UpdaterManager] Lancement de " + UPDATER_JAR + " ...");
            processBuilder.start();
            return true;

        } catch (Exception e) {
            System.err.println("[UpdaterManager] Erreur lors du lancement de " + UPDATER_JAR);
            e.printStackTrace();
            return false;
        }
    }

    public static Path getPendingUpdateDirectory() {
        return getAppDirectory().resolve(UPDATE_DIR_NAME);
    }

    /**
     * When no jar can be found, such as when running from class directories, falls back to the
     * absolute, normalised working directory.
     */
    public static Path getAppDirectory() {
        Path currentJar = getCurrentApplicationJar();

        if (currentJar != null && currentJar.getParent() != null) {
            return currentJar.getParent();
        }

        return Paths.get("").toAbsolutePath().normalize();
    }

    /**
     * Picks the most recently modified regular file whose name ends in .zip, case-insensitive. A
     * missing directory or a listing error yields empty.
     */
    public static Optional<Path> findPendingUpdateZip() {
        Path updateDirectory = getAppDirectory().resolve(UPDATE_DIR_NAME);

        if (!Files.isDirectory(updateDirectory)) {
            return Optional.empty();
        }

        try (Stream<Path> files = Files.list(updateDirectory)) {
            return files
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName()
                            .toString()
                            .toLowerCase()
                            .endsWith(".zip"))
                    .max(Comparator.comparingLong(UpdaterManager::getLastModifiedSafe));
        } catch (IOException e) {
            System.err.println("[UpdaterManager] Erreur lors de la lecture de " + updateDirectory.toAbsolutePath());
            e.printStackTrace();
            return Optional.empty();
        }
    }

    /**
     * First tries the class's code source; only a file: URI that points to an existing regular
     * .jar file is accepted. Otherwise it uses the first token of the sun.java.command property.
     * Returns null when neither gives an existing .jar.
     */
    public static Path getCurrentApplicationJar() {
        try {
            CodeSource codeSource = UpdaterManager.class.getProtectionDomain().getCodeSource();

            if (codeSource != null && codeSource.getLocation() != null) {
                URI locationUri = codeSource.getLocation().toURI();

                if ("file".equalsIgnoreCase(locationUri.getScheme())) {
                    Path currentPath = Paths.get(locationUri).toAbsolutePath().normalize();

                    if (Files.isRegularFile(currentPath)
                            && currentPath.getFileName().toString().toLowerCase().endsWith(".jar")) {
                        return currentPath;
                    }
                }
            }

            String javaCommand = System.getProperty("sun.java.command", "").trim();

            if (javaCommand.isBlank()) {
                return null;
            }

            String commandTarget = extractCommandTarget(javaCommand);
            Path currentPath = Paths.get(commandTarget).toAbsolutePath().normalize();

            if (!Files.isRegularFile(currentPath) || !currentPath.getFileName().toString().toLowerCase().endsWith(".jar")) {
                return null;
            }

            return currentPath;

        } catch (URISyntaxException e) {
            System.err.println("[UpdaterManager] Impossible de resoudre le jar courant.");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Example: a command starting with a quoted "C:/My App/app.jar" followed by " --x" yields
     * C:/My App/app.jar, while "app.jar --x" yields app.jar. Text with no space is returned whole.
     * An unclosed or empty quote falls through to splitting on the first space.
     */
    private static String extractCommandTarget(String javaCommand) {
        if (javaCommand.startsWith("\"")) {
            int closingQuoteIndex = javaCommand.indexOf('"', 1);
            if (closingQuoteIndex > 1) {
                return javaCommand.substring(1, closingQuoteIndex);
            }
        }

        int firstSpaceIndex = javaCommand.indexOf(' ');
        return firstSpaceIndex > 0 ? javaCommand.substring(0, firstSpaceIndex) : javaCommand;
    }

    /**
     * Prefers java, or java.exe on Windows, under java.home/bin. If that file is absent or
     * java.home is unset, returns the bare name so the executable is looked up on the system path.
     */
    private static Path resolveJavaExecutable() {
        String javaHome = System.getProperty("java.home");

        if (javaHome != null && !javaHome.isBlank()) {
            Path javaPath = Paths.get(javaHome, "bin", isWindows() ? "java.exe" : "java");

            if (Files.exists(javaPath)) {
                return javaPath;
            }

            return Paths.get(isWindows() ? "java.exe" : "java");
        }

        return Paths.get(isWindows() ? "java.exe" : "java");
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /**
     * Long.MIN_VALUE makes a file whose time cannot be read rank below every readable one in the
     * max selection.
     */
    private static long getLastModifiedSafe(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            return Long.MIN_VALUE;
        }
    }
}
