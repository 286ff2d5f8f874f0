/*
 * Runs a private PostgreSQL server for the local profile and keeps it under the user's home
 * directory. At startup, initialize unpacks the bundled Windows binaries and creates the data
 * cluster. It then launches the server as a child process, polls until the server accepts
 * connections and makes sure the application database exists. The unpacking and cluster steps are
 * skipped when their marker files already exist, so later starts reuse the same install and data.
 * The paths set in initialize and the process handle set by startPostgres are used by the later
 * steps and by shutdown, which stops the server when the context closes.
 */
package com.pelralio.suite.store.config;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Registered only when the local profile is active, so other profiles never start this server.
 */
@Component
@Profile("local")
@Order(Ordered.HIGHEST_PRECEDENCE)
public class EmbeddedPostgresManager {

    /**
     * The server is launched on this port, and every JDBC URL built here points to it.
     */
    @Value("${postgres.embedded.port}")
    private int postgresPort;

    @Value("${postgres.embedded.database}")
    private String dbName;

    /**
     * Passed to initdb as the superuser name, and used as the login for every connection opened
     * here.
     */
    @Value("${postgres.embedded.username}")
    private String dbUser;

    @Value("${postgres.embedded.password}")
    private String dbPassword;

    /**
     * Both paths are set in initialize before any other step runs, and each later method resolves
     * its files from them.
     */
    private Path postgresHome;
    private Path dataDir;
    /**
     * Stays null until startPostgres succeeds, and shutdown checks it before stopping anything.
     */
    private Process postgresProcess;

    @PostConstruct
    public void initialize() throws Exception {
        System.out.println("========================================");
        System.out.println("🚀 Initialisation de PostgreSQL embarqué");
        System.out.println("Port: " + postgresPort);
        System.out.println("Base de données: " + dbName);
        System.out.println("Utilisateur: " + dbUser);
        System.out.println("========================================");

        // Répertoire dans le home de l'utilisateur (persistant)
        String userHome = System.getProperty("user.home");
        // Everything lives under ~/.feats-suite/postgresql, outside the application, so binaries
        // and data survive restarts.
        Path appDir = Paths.get(userHome, ".feats-suite");
        postgresHome = appDir.resolve("postgresql");
        dataDir = postgresHome.resolve("data");

        // Extraire PostgreSQL si nécessaire
        if (!Files.exists(postgresHome.resolve("pgsql/bin/postgres.exe"))) {
            // The server binary acts as the marker: if it is missing, the whole archive is
            // unpacked again and existing files are overwritten.
            System.out.println("📦 Extraction de PostgreSQL...");
            extractPostgres();
        } else {
            System.out.println("✓ PostgreSQL déjà installé dans: " + postgresHome);
        }

        // Initialiser la base
        if (!Files.exists(dataDir.resolve("PG_VERSION"))) {
            // initdb writes PG_VERSION into the data directory, so its presence means the cluster
            // already exists and must not be initialised again.
            System.out.println("🔧 Initialisation de la base de données...");
            initDatabase();
        } else {
            System.out.println("✓ Base de données déjà initialisée");
        }

        // Démarrer le service
        System.out.println("🚀 Démarrage de PostgreSQL...");
        // The server needs both binaries and a cluster, and the database check below can only
        // connect after waitForPostgres returns.
        startPostgres();

        // Attendre que PostgreSQL soit prêt
        waitForPostgres();

        // Créer la base si elle n'existe pas
        createDatabaseIfNotExists();

        System.out.println("✅ PostgreSQL prêt sur le port " + postgresPort);
        System.out.println("========================================");
    }

    /**
     * Streams the zip from the classpath entry by entry into postgresHome and keeps each entry's
     * relative path. Later steps look for pgsql/bin, so the archive's top-level folder must be
     * pgsql.
     */
    private void extractPostgres() throws IOException {
        Files.createDirectories(postgresHome);

        // Chemin du fichier ZIP
        String resourcePath = "/postgresql/windows/postgresql-17.9-3-windows-x64-binaries.zip";

        System.out.println("📂 Chargement depuis: " + resourcePath);

        try (InputStream is = getClass().getResourceAsStream(resourcePath)) {
            if (is == null) {
                // A missing resource aborts initialize, and with it the bean, after only the empty
                // postgresHome folder has been created.
                throw new FileNotFoundException(
                        "Le fichier " + resourcePath + " n'a pas été trouvé dans les resources.\n" +
                                "Assurez-vous qu'il est placé dans src/main/resources/postgresql/windows/"
                );
            }

            try (ZipArchiveInputStream zis = new ZipArchiveInputStream(new BufferedInputStream(is))) {
                ZipArchiveEntry entry;
                int filesExtracted = 0;
                while ((entry = zis.getNextEntry()) != null) {
                    // Entry names are relative paths such as pgsql/bin/postgres.exe, resolved
                    // against postgresHome.
                    Path filePath = postgresHome.resolve(entry.getName());

                    if (entry.isDirectory()) {
                        Files.createDirectories(filePath);
                        // Directories skip straight to the next entry, so the count and the
                        // progress check below change only on files.
                        continue;
                    } else {
                        // Zip archives need not list parent folders, so they are created here.
                        // Files.copy then reads only up to the end of the current entry and leaves
                        // zis open, so the loop can move on to the next entry.
                        Files.createDirectories(filePath.getParent());
                        // Utiliser Files.copy avec StandardCopyOption.REPLACE_EXISTING pour écraser si existe
                        Files.copy(zis, filePath, StandardCopyOption.REPLACE_EXISTING);
                        filesExtracted++;
                    }

                    // Afficher la progression tous les 100 fichiers
                    if (filesExtracted % 100 == 0) {
                        // Printed each time the count reaches a multiple of 100, for example after
                        // the 100th and the 200th file.
                        System.out.println("  " + filesExtracted + " fichiers extraits...");
                    }
                }
                System.out.println("✓ " + filesExtracted + " fichiers extraits avec succès");
            }
        }
        System.out.println("✓ PostgreSQL extrait dans : " + postgresHome);
    }

    /**
     * Creates the cluster with the bundled initdb, using UTF8 encoding, the C locale, dbUser as
     * superuser and trust authentication, which admits local connections without a password check.
     */
    private void initDatabase() throws IOException, InterruptedException {
        Path initdbPath = postgresHome.resolve("pgsql/bin/initdb.exe");

        if (!Files.exists(initdbPath)) {
            throw new FileNotFoundException("initdb introuvable: " + initdbPath);
        }

        System.out.println("  Utilisation de: " + initdbPath);

        ProcessBuilder pb = new ProcessBuilder(
                initdbPath.toString(),
                "-D", dataDir.toString(),
                "-U", dbUser,
                "-E", "UTF8",
                "--auth=trust",
                "--locale=C"
        );

        // Définir le mot de passe via variable d'environnement
        if (dbPassword != null && !dbPassword.isEmpty()) {
            // Set only when a password is configured; a null or empty value leaves the child's
            // environment as inherited.
            pb.environment().put("PGPASSWORD", dbPassword);
        }

        // stderr is merged into stdout and read to the end before waitFor, so initdb cannot block
        // on a full output pipe and its messages reach the console.
        pb.redirectErrorStream(true);
        Process process = pb.start();

        // Lire la sortie
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                System.out.println("  " + line);
            }
        }

        int exitCode = process.waitFor();

        if (exitCode != 0) {
            // A non-zero exit propagates out of initialize and makes the bean, and so the
            // application context, fail to start.
            throw new RuntimeException("Échec de l'initialisation de PostgreSQL (code: " + exitCode + ")");
        }

        System.out.println("✓ Base de données initialisée");
    }

    /**
     * Launches the server and returns at once; waitForPostgres checks readiness separately.
     */
    private void startPostgres() throws IOException {
        Path postgresPath = postgresHome.resolve("pgsql/bin/postgres.exe");

        if (!Files.exists(postgresPath)) {
            throw new FileNotFoundException("postgres introuvable: " + postgresPath);
        }

        System.out.println("  Utilisation de: " + postgresPath);

        ProcessBuilder pb = new ProcessBuilder(
                postgresPath.toString(),
                "-D", dataDir.toString(),
                "-p", String.valueOf(postgresPort),
                "-c", "timezone=UTC"
        );

        // Rediriger la sortie vers un fichier log
        Path logFile = postgresHome.resolve("postgresql.log");
        pb.redirectErrorStream(true);
        // Output is appended to postgresql.log instead of a pipe, so nothing has to drain it and
        // logs from earlier runs are kept.
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile.toFile()));

        postgresProcess = pb.start();
        System.out.println("✓ PostgreSQL démarré");
        System.out.println("  Logs: " + logFile);
    }

    /**
     * Polls by opening and closing a connection to the built-in postgres database, once a second
     * for up to 60 attempts, so the wait lasts about a minute plus connection time.
     */
    private void waitForPostgres() throws InterruptedException {
        System.out.print("⏳ Attente de PostgreSQL");
        int maxAttempts = 60;
        int attempt = 0;

        while (attempt < maxAttempts) {
            try {
                Class.forName("org.postgresql.Driver");
                Connection conn = DriverManager.getConnection(
                        getJdbcUrl("postgres"), dbUser, dbPassword);
                conn.close();
                System.out.println(" ✓ OK");
                return;
            } catch (Exception e) {
                // Any failure, including a missing driver class or a refused connection, counts as
                // not ready yet.
                attempt++;
                System.out.print(".");
                TimeUnit.SECONDS.sleep(1);
            }
        }

        throw new RuntimeException("PostgreSQL n'a pas démarré dans le temps imparti (60 secondes)");
    }

    /**
     * Connects to the postgres database because the target may not exist yet, and creates dbName
     * when pg_database has no row for it.
     */
    private void createDatabaseIfNotExists() {
        try {
            try (Connection conn = DriverManager.getConnection(
                    getJdbcUrl("postgres"), dbUser, dbPassword)) {

                Statement stmt = conn.createStatement();
                PreparedStatement query = conn.prepareStatement(
                        "SELECT 1 FROM pg_database WHERE datname = ?");
                query.setString(1, dbName);
                ResultSet rs = query.executeQuery();

                if (!rs.next()) {
                    System.out.println("📊 Création de la base de données " + dbName);
                    stmt.execute("CREATE DATABASE " + dbName);
                    System.out.println("✓ Base de données créée");
                } else {
                    System.out.println("✓ Base de données " + dbName + " existe déjà");
                }
            }
        } catch (Exception e) {
            // Errors are only printed, so startup continues even if the database could not be
            // checked or created.
            System.err.println("⚠ Erreur lors de la création de la base : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the server was never started or has already exited.
     */
    @PreDestroy
    public void shutdown() {
        if (postgresProcess != null && postgresProcess.isAlive()) {
            System.out.println("🛑 Arrêt de PostgreSQL...");
            // destroy asks the server to stop normally. If it has not exited within 10 seconds, or
            // the wait is interrupted, the process is killed forcibly.
            postgresProcess.destroy();
            try {
                if (postgresProcess.waitFor(10, TimeUnit.SECONDS)) {
                    System.out.println("✓ PostgreSQL arrêté proprement");
                } else {
                    System.out.println("⚠ Arrêt forcé de PostgreSQL");
                    postgresProcess.destroyForcibly();
                }
            } catch (InterruptedException e) {
                System.out.println("⚠ Erreur lors de l'arrêt");
                postgresProcess.destroyForcibly();
            }
        }
    }

    public String getJdbcUrl() {
        return getJdbcUrl(dbName);
    }

    /**
     * The parameter hides the field of the same name; waitForPostgres and
     * createDatabaseIfNotExists pass postgres here.
     */
    public String getJdbcUrl(String dbName) {
        return "jdbc:postgresql://localhost:" + postgresPort + "/" + dbName;
    }

    public String getUsername() {
        return dbUser;
    }

    public String getPassword() {
        return dbPassword;
    }
}
