/*
 * Manages update configurations on the local client: it creates records and marks them as applied,
 * picks the latest auto-update artifact for each application, replaces the whole table from a
 * replica pull, and downloads a chosen release. A download runs validateParameters, then
 * resolveUpdateConfigForDownloadUrl to find the record, then resolveDownloadUrl to build an HTTP
 * address. downloadFileFromUrl then fetches the file into deploymentDirectory and resumes by byte
 * range after a cut. verifyZipMagicHeader checks the file, mirrorZipBesideJarForUpdater places it
 * in the updater's pending directory, and persistDownloadedUpdateConfig saves the record inside a
 * programmatic transaction. Progress, completion and errors go to DownloadProgressService under
 * the caller's downloadId. deploymentDirectory must be set by the post-construct hook before any
 * download starts.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.ProgressTrackingBodyHandler;
import com.pelralio.suite.store.models.UpdateConfig;
import com.pelralio.suite.store.repositories.UpdateConfigRepository;
import com.pelralio.suite.store.services.DownloadProgressService;
import com.pelralio.suite.store.services.UpdateConfigArtifactPathService;
import com.pelralio.suite.store.services.UpdateConfigDistributionArtifacts;
import com.pelralio.suite.store.services.UpdateConfigService;
import com.pelralio.suite.store.services.UpdateDownloadUrlSupport;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Slf4j
@Service
@Profile("local")
public class LocalUpdateConfigServiceImpl implements UpdateConfigService {

    @Autowired
    private UpdateConfigRepository updateConfigRepository;

    @Autowired
    private UpdateConfigArtifactPathService updateConfigArtifactPathService;

    @Autowired
    private DownloadProgressService downloadProgressService;

    @Autowired
    private TransactionTemplate transactionTemplate;

    @Value("${app.deployment.directory:}")
    private String configuredDeploymentDirectory;

    /**
     * Download target directory, set only by alignDeploymentDirectoryWithUpdater, so it stays null
     * until that hook has run.
     */
    private String deploymentDirectory;

    /**
     * Aligne le repertoire de telechargement sur le repertoire pending de l'updater ({@code last-update}),
     * avec repli sur {@code app.deployment.directory} si sa creation echoue.
     */
    @PostConstruct
    void alignDeploymentDirectoryWithUpdater() {
        // Creating the pending directory here means the later download and mirror steps can write
        // into it without creating it first.
        try {
            Path pendingDir = UpdaterManager.getPendingUpdateDirectory();
            Files.createDirectories(pendingDir);
            this.deploymentDirectory = pendingDir.toAbsolutePath().toString();
            log.info("Repertoire telechargement MAJ aligne sur last-update : {}", deploymentDirectory);
        } catch (IOException e) {
            // Fallback when the pending directory cannot be created. Spring runs @PostConstruct
            // after field injection, so the configured value is already set here even though its
            // field is declared above.
            this.deploymentDirectory = configuredDeploymentDirectory;
            log.warn("Impossible d'aligner last-update, utilisation de app.deployment.directory : {}", deploymentDirectory);
        }
    }

    /**
     * Upper bound on attempts in downloadFileFromUrl. Only IOExceptions use up a retry, and a
     * value of zero or less skips the loop and fails at once.
     */
    @Value("${app.download.max-retries:1000000}")
    private int maxRetries;

    /**
     * Pause in seconds before the next attempt after a network IOException.
     */
    @Value("${app.download.retry-delay:3}")
    private long retryDelaySeconds;

    /**
     * Used in seconds both as the HTTP client connect timeout and as the per-request timeout for
     * the HEAD and GET calls.
     */
    @Value("${app.download.timeout:50000000}")
    private int downloadTimeoutSeconds;

    /**
     * Fallback base for turning a disk path into a download URL when localPublicBaseUrl is blank.
     * resolveDownloadUrl fails if both are blank.
     */
    @Value("${remote.api.base-url:}")
    private String remoteApiBaseUrl;
    /**
     * Path segment added after either base. resolveDownloadUrl normalises it to exactly one
     * leading slash and no trailing slash.
     */
    @Value("${remote.api.update-file-endpoint:/api/update-config/file}")
    private String remoteUpdateFileEndpoint;

    /**
     * Preferred base for downloading a disk path; when it is not blank it wins over
     * remoteApiBaseUrl.
     */
    @Value("${app.update.local-public-base-url:}")
    private String localPublicBaseUrl;

    @Override
    public UpdateConfig createUpdateConfig(UpdateConfig updateConfig) {
        // Rejects a null body and a null or blank appPlatform; no other field is checked.
        if (updateConfig == null) {
            throw new IllegalArgumentException("Le corps de la requete est requis");
        }
        if (updateConfig.getAppPlatform() == null || updateConfig.getAppPlatform().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        // Keeps an id the caller supplied and generates a random UUID only when the id is null or
        // blank.
        if (updateConfig.getId() == null || updateConfig.getId().isBlank()) {
            updateConfig.setId(UUID.randomUUID().toString());
        }
        // Creation and update timestamps share one instant, and deleted is forced to false even if
        // the caller set it.
        OffsetDateTime now = OffsetDateTime.now();
        updateConfig.setCreateAt(now);
        updateConfig.setUpdateAt(now);
        updateConfig.setDeleted(false);
        return updateConfigRepository.save(updateConfig);
    }

    @Override
    public UpdateConfig makeUpdate(){
        // Acts only when UpdaterManager reports a pending update; on every path that returns, the
        // result is null.
        if(UpdaterManager.isPendingUpdate()){
            log.info("Mise a jour detectee... demarrage du processus de mise a jour");
            UpdaterManager.launchUpdaterAndExit();
        }
        return null;
    }

    @Override
    public UpdateConfig markAsUpdated(UpdateConfig updateConfig) {
        // Matches only on the exact download link, unlike the ZIP-name fallback used for
        // downloads, and rejects a deleted record before clearing its new-update flag.
        Optional<UpdateConfig> updateConfigOpt = updateConfigRepository.findByDownloadLink(updateConfig.getDownloadLink());
        UpdateConfig retrieveUpdate = updateConfigOpt.orElseThrow(() ->
                new IllegalArgumentException("Aucune configuration trouvee pour: " + updateConfig.getDownloadLink()));
        if (retrieveUpdate.isDeleted()) {
            throw new IllegalArgumentException("La configuration est supprimee ou retiree: " + updateConfig.getDownloadLink());
        }
        retrieveUpdate.setIsNewUpdate(false);
        return updateConfigRepository.save(retrieveUpdate);
    }

    @Override
    public List<UpdateConfig> findTop2ByIsNewUpdateOrderByCreateAtDesc() {
        List<UpdateConfig> updateConfigList = new ArrayList<>();
        // Yields one entry per application. putIfAbsent keeps the first row for each normalised
        // app, so the order of the repository's results decides which row represents each app.
        List<UpdateConfig> retrieveUpdate = updateConfigRepository.findLatestByDistinctApp(true);
        Map<String, UpdateConfig> latestByApp = new LinkedHashMap<>();
        for (UpdateConfig updateConfig : retrieveUpdate) {
            latestByApp.putIfAbsent(normalizeApp(updateConfig.getApp()), updateConfig);
        }
        // Deleted rows are skipped after deduplication, so if the row kept for an app is deleted,
        // that app contributes nothing even when later rows exist. Each remaining row must also
        // pass the auto-update artifact check.
        for (UpdateConfig updateConfig : latestByApp.values()) {
            if (updateConfig.isDeleted()) {
                continue;
            }
            if (UpdateConfigDistributionArtifacts.isAutoUpdateArtifact(updateConfig)) {
                updateConfigList.add(updateConfig);
            }
        }
        return updateConfigList;
    }

    @Override
    public Optional<String> resolveUpdateConfigIdByDownloadLink(String downloadLink) {
        return resolveUpdateConfigForDownloadUrl(downloadLink).map(UpdateConfig::getId);
    }

    /**
     * Correspondance par URL exacte, puis par nom de fichier ZIP.
     */
    private Optional<UpdateConfig> resolveUpdateConfigForDownloadUrl(String fileUrl) {
        // A deleted exact match is filtered out here, so the lookup goes on to the ZIP-name
        // fallback.
        Optional<UpdateConfig> exact = updateConfigRepository.findByDownloadLink(fileUrl)
                .filter(uc -> !uc.isDeleted());
        if (exact.isPresent()) {
            return exact;
        }
        // If the URL has no ZIP file name the result is empty. Otherwise every record is scanned
        // newest first and the first non-deleted match wins.
        String fileName = UpdateDownloadUrlSupport.extractZipFileName(fileUrl);
        if (fileName.isBlank()) {
            return Optional.empty();
        }
        return updateConfigRepository.findAllByOrderByCreateAtDesc().stream()
                .filter(uc -> !uc.isDeleted())
                .filter(uc -> UpdateDownloadUrlSupport.matchesUpdateConfig(uc, fileUrl))
                .findFirst();
    }

    @Override
    public List<UpdateConfig> exportAllForReplicaPull() {
        // The local profile never exports, so every caller here gets this exception.
        throw new UnsupportedOperationException("exportAllForReplicaPull() n'est disponible que sur le serveur central");
    }

    @Override
    @Transactional
    public void applyReplicaPull(List<UpdateConfig> rows) {
        // The table is emptied before the input is checked, so a null or empty list leaves no
        // local rows. With @Transactional, the delete and the saves belong to one transaction.
        updateConfigRepository.deleteAll();
        if (rows == null || rows.isEmpty()) {
            log.info("Replica pull update-config : inventaire local vide");
            return;
        }
        List<UpdateConfig> toSave = new ArrayList<>();
        for (UpdateConfig row : rows) {
            // Rows without an id are dropped silently and are not counted in the logged total.
            if (row == null || row.getId() == null || row.getId().isBlank()) {
                continue;
            }
            ensurePersistable(row);
            toSave.add(row);
        }
        updateConfigRepository.saveAll(toSave);
        log.info("Replica pull update-config : {} ligne(s) ecrites en local", toSave.size());
    }

    /**
     * Fills the two fields that may arrive null before saving: a missing release note becomes an
     * empty string and a missing deleted flag becomes FALSE.
     */
    private static void ensurePersistable(UpdateConfig row) {
        if (row.getReleaseNote() == null) {
            row.setReleaseNote("");
        }
        if (row.getDeleted() == null) {
            row.setDeleted(Boolean.FALSE);
        }
    }

    /**
     * Grouping key for apps: the name is trimmed and upper-cased, and null or blank maps to
     * UNKNOWN, so " abc " and "ABC" share a key.
     */
    private static String normalizeApp(String app) {
        return app != null && !app.isBlank() ? app.trim().toUpperCase() : "UNKNOWN";
    }

    @Override
    public Path resolveUpdateFile(String fileName) {
        return updateConfigArtifactPathService.resolveUpdateFile(fileName);
    }

    /**
     * Flux principal de mise a jour sur le client local.
     * <p>
     * 1. Validation des paramètres (URL, type de fichier, confirmation de mise à jour)<br>
     * 2. Téléchargement du fichier avec gestion automatique de la reprise en cas de coupure réseau<br>
     * 3. Vérification de l'en-tête ZIP et copie du fichier dans le répertoire de l'updater<br>
     * 4. Persistance des informations de la nouvelle version (chemin local, téléchargement, confirmation, horodatage)
     * </p>
     *
     * @param fileUrl          URL ou chemin local de l'archive .zip de mise à jour
     * @param installTime      Heure planifiée pour l'installation
     * @param updateConfirmed  {@code true} si l'utilisateur a confirmé la mise à jour
     * @param downloadId       Identifiant du suivi de progression du téléchargement
     * @return                 La version de mise à jour persistée
     * @throws IllegalArgumentException si les paramètres sont invalides
     * @throws RuntimeException         si le téléchargement ou la sauvegarde échoue
     */
    @Override
    @Async
    public CompletableFuture<UpdateConfig> uploadAndRegisterVersion(String fileUrl, OffsetDateTime installTime, Boolean updateConfirmed, String downloadId) {
        log.info("download initialization");
        // Validation runs before the try block, so its IllegalArgumentException propagates without
        // a sendError call for this downloadId.
        validateParameters(fileUrl, installTime, updateConfirmed);
        try {
            // Fails before any network traffic when no record matches by URL or ZIP name. The
            // stored download link is what gets fetched, not the caller's fileUrl.
            UpdateConfig expectedConfig = resolveUpdateConfigForDownloadUrl(fileUrl)
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Aucune configuration trouvee pour cette release (URL ou nom de fichier ZIP) : " + fileUrl));
            String downloadUrl = resolveDownloadUrl(expectedConfig.getDownloadLink());
            String destinationPath = downloadFileFromUrl(downloadUrl, downloadId);
            log.info("Fichier telecharge : {}", destinationPath);
            // Only a file that starts with the ZIP signature reaches the updater directory;
            // verifyZipMagicHeader deletes any other file.
            verifyZipMagicHeader(Path.of(destinationPath));
            Path pendingZip = mirrorZipBesideJarForUpdater(Path.of(destinationPath));
            // The record is looked up again inside the transaction, so the entity that is changed
            // and saved is the one loaded in that transaction, not the earlier read.
            UpdateConfig savedVersion = transactionTemplate.execute(status ->
                    persistDownloadedUpdateConfig(fileUrl, pendingZip, installTime, updateConfirmed));
            downloadProgressService.sendCompleted(downloadId, pendingZip.toAbsolutePath().toString());
            log.info("============= CONNEXION SSE FERMER AVEC SUCCES =================");
            return CompletableFuture.completedFuture(savedVersion);
        } catch (Exception e) {
            downloadProgressService.sendError(downloadId, e.getMessage());
            if (e instanceof RuntimeException re) {
                throw re;
            }
            throw new RuntimeException(e);
        }
    }

    private UpdateConfig persistDownloadedUpdateConfig(
            String fileUrl,
            Path pendingZip,
            OffsetDateTime installTime,
            Boolean updateConfirmed) {
        UpdateConfig updateConfig = resolveUpdateConfigForDownloadUrl(fileUrl)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Aucune configuration trouvee pour cette release (URL ou nom de fichier ZIP) : " + fileUrl));
        // Stores the path in the updater's pending directory rather than the download location,
        // and marks the record as downloaded with the caller's schedule and confirmation.
        updateConfig.setFileDownloadedPath(pendingZip.toAbsolutePath().toString());
        updateConfig.setIsDownloaded(true);
        updateConfig.setUpdateConfirmation(updateConfirmed);
        updateConfig.setInstallationTime(installTime);
        updateConfig.setUpdateAt(OffsetDateTime.now());
        UpdateConfig savedVersion = updateConfigRepository.save(updateConfig);
        log.info("information de la nouvelle version mis a jour, downloadLink: {}", savedVersion.getDownloadLink());
        return savedVersion;
    }

    /**
     * Valide les paramètres avant téléchargement.
     *
     * @throws IllegalArgumentException si l'URL est vide, invalide ou si le type de fichier est non autorisé
     */
    private void validateParameters(String fileUrl, OffsetDateTime installTime, Boolean updateConfirmed) {
        if (fileUrl == null || fileUrl.isBlank()) {
            throw new IllegalArgumentException("L'URL du fichier ne peut pas etre vide.");
        }
        // Three shapes are accepted: http or https, a path starting with '/', or a drive letter
        // followed by ':' and a slash or backslash, as in C:/x.zip. Anything else, including a
        // relative path, is rejected.
        boolean isHttp = fileUrl.startsWith("http://") || fileUrl.startsWith("https://");
        boolean isUnixAbs = fileUrl.startsWith("/");
        boolean isWinAbs = fileUrl.length() >= 3
                && Character.isLetter(fileUrl.charAt(0))
                && fileUrl.charAt(1) == ':'
                && (fileUrl.charAt(2) == '\\' || fileUrl.charAt(2) == '/');
        if (!isHttp && !isUnixAbs && !isWinAbs) {
            throw new IllegalArgumentException("L'URL doit etre http(s), un chemin absolu Unix (/) ou Windows (C:\\...): " + fileUrl);
        }
        if (installTime == null) {
            throw new IllegalArgumentException("L'heure d'installation ne peut pas etre nulle.");
        }
        if (updateConfirmed == null) {
            throw new IllegalArgumentException("La confirmation de mise a jour ne peut pas etre nulle.");
        }
        // The ZIP extension check runs last, after the null checks on the schedule and the
        // confirmation.
        validateZipArtifactForRequest(fileUrl);
    }

    /**
     * Accepte deux formats :
     * - URL distante    : "http://api.example.com/api/update-config/file/FeatsStore.zip" → telecharge directement
     * - Chemin local    : "/central/app/downloadable/update/FeatsStore.zip" → convertit en URL
     *   (base locale publique si configuree, sinon base de l'API distante)
     */
    private String resolveDownloadUrl(String fileUrlOrPath) {
        // An http(s) address is returned as it is, with no encoding and no base rewriting.
        if (fileUrlOrPath.startsWith("http://") || fileUrlOrPath.startsWith("https://")) {
            return fileUrlOrPath;
        }
        if (localPublicBaseUrl != null && !localPublicBaseUrl.isBlank()) {
            // This branch takes the file name from the path service, while the remote branch below
            // parses the path itself.
            String fileName = updateConfigArtifactPathService.extractFileName(fileUrlOrPath);
            if (fileName == null || fileName.isBlank()) {
                throw new IllegalArgumentException("Nom de fichier introuvable dans le chemin: " + fileUrlOrPath);
            }
            // URLEncoder turns spaces into '+', so they are rewritten to %20 for a path segment; a
            // literal '+' was already encoded as %2B and is not affected. Example: "My App.zip"
            // becomes "My%20App.zip", and base "X/" with endpoint "api/f/" gives
            // "X/api/f/My%20App.zip".
            String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
            String base     = localPublicBaseUrl.endsWith("/") ? localPublicBaseUrl.substring(0, localPublicBaseUrl.length() - 1) : localPublicBaseUrl;
            String endpoint = remoteUpdateFileEndpoint.startsWith("/") ? remoteUpdateFileEndpoint : "/" + remoteUpdateFileEndpoint;
            if (endpoint.endsWith("/")) {
                endpoint = endpoint.substring(0, endpoint.length() - 1);
            }
            return base + endpoint + "/" + encoded;
        }
        if (remoteApiBaseUrl == null || remoteApiBaseUrl.isBlank()) {
            throw new IllegalStateException(
                    "Configurer app.update.local-public-base-url ou remote.api.base-url pour telecharger un chemin disque.");
        }
        String fileName;
        // Paths.get may reject the string, or return no file name for a root path, which makes
        // toString throw. Either exception falls back to splitting after the last '/'. For "/"
        // that gives an empty name, which is rejected below.
        try {
            fileName = Paths.get(fileUrlOrPath).getFileName().toString();
        } catch (Exception e) {
            int idx = fileUrlOrPath.lastIndexOf('/');
            fileName = idx >= 0 ? fileUrlOrPath.substring(idx + 1) : fileUrlOrPath;
        }
        if (fileName == null || fileName.isBlank()) {
            throw new IllegalArgumentException("Nom de fichier introuvable dans le chemin: " + fileUrlOrPath);
        }
        String encoded = java.net.URLEncoder.encode(fileName, java.nio.charset.StandardCharsets.UTF_8)
                .replace("+", "%20");
        String base     = remoteApiBaseUrl.endsWith("/") ? remoteApiBaseUrl.substring(0, remoteApiBaseUrl.length() - 1) : remoteApiBaseUrl;
        String endpoint = remoteUpdateFileEndpoint.startsWith("/") ? remoteUpdateFileEndpoint : "/" + remoteUpdateFileEndpoint;
        if (endpoint.endsWith("/")) {
            endpoint = endpoint.substring(0, endpoint.length() - 1);
        }
        return base + endpoint + "/" + encoded;
    }

    /**
     * Télécharge un fichier avec reprise automatique.
     * En cas de coupure réseau, la reprise est tentée automatiquement.
     * Si le serveur répond avec un code autre que 200 ou 206, le téléchargement s'arrête immédiatement.
     */
    private String downloadFileFromUrl(String fileUrl, String downloadId) {
        try {
            // The name comes from the decoded URL path, so the query string is ignored and %20
            // becomes a space on disk. It must still end in .zip.
            String fileName = extractFileName(fileUrl);
            assertZipArtifactName(fileName);
            Path targetDir = Paths.get(deploymentDirectory);
            Files.createDirectories(targetDir);
            Path finalDestination = targetDir.resolve(fileName);
            // Data is written to a .part sibling and moved to the final name only after a 200 or
            // 206 response, so a broken download never sits under the final name.
            Path tempDestination = targetDir.resolve(fileName + ".part");

            // A separate client is built only for the HEAD size probe. A size of -1 or 0 is
            // reported as an unknown total (null).
            long totalFileSize = getTotalFileSize(
                    HttpClient.newBuilder()
                            .connectTimeout(Duration.ofSeconds(downloadTimeoutSeconds))
                            .followRedirects(HttpClient.Redirect.NORMAL)
                            .build(),
                    fileUrl
            );
            downloadProgressService.markDownloading(
                    downloadId,
                    tempDestination.toAbsolutePath().toString(),
                    totalFileSize > 0 ? totalFileSize : null
            );

            HttpClient httpClient = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(downloadTimeoutSeconds))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();

            int attempt = 0;
            while (attempt < maxRetries) {
                attempt++;
                // Each attempt resumes from the current size of the .part file, so bytes kept from
                // an earlier failed attempt are not fetched again.
                long resumeFrom = Files.exists(tempDestination) ? Files.size(tempDestination) : 0L;
                log.info("Tentative {} depuis l'octet {}", attempt, resumeFrom);

                try {
                    HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                            .uri(URI.create(fileUrl))
                            .timeout(Duration.ofSeconds(downloadTimeoutSeconds))
                            .GET();

                    // A non-empty .part file leads to a Range request from that offset and an
                    // append. An empty or absent one truncates the file and starts from byte zero.
                    if (resumeFrom > 0) {
                        requestBuilder.header("Range", "bytes=" + resumeFrom + "-");
                    }

                    OpenOption[] openOptions = resumeFrom > 0
                            ? new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.APPEND}
                            : new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING};

                    long expectedTotal = totalFileSize;
                    ProgressTrackingBodyHandler progressHandler = new ProgressTrackingBodyHandler(
                            tempDestination,
                            openOptions,
                            expectedTotal,
                            resumeFrom,
                            percent -> {
                                // On each progress callback the received count is re-read from the
                                // size of the .part file; if that read fails, zero is reported.
                                long received = 0L;
                                try {
                                    if (Files.exists(tempDestination)) {
                                        received = Files.size(tempDestination);
                                    }
                                } catch (IOException ignored) {}
                                downloadProgressService.sendProgress(
                                        downloadId,
                                        percent,
                                        received,
                                        expectedTotal > 0 ? expectedTotal : null
                                );
                            }
                    );
                    HttpResponse<Path> response = httpClient.send(requestBuilder.build(), progressHandler);

                    int statusCode = response.statusCode();
                    // A 206 means the range was honoured. A 200 with resumeFrom above zero means
                    // the full body came back instead, so the .part file is deleted and the next
                    // attempt starts from zero; this still uses up an attempt.
                    if (statusCode == 200 || statusCode == 206) {
                        if (statusCode == 200 && resumeFrom > 0) {
                            Files.deleteIfExists(tempDestination);
                            continue;
                        }
                        // Replaces any earlier file of the same name in the target directory.
                        Files.move(tempDestination, finalDestination, StandardCopyOption.REPLACE_EXISTING);
                        return finalDestination.toAbsolutePath().toString();
                    }

                    // Any other status code throws a RuntimeException, which the IOException
                    // handler below does not catch, so the download ends without a retry.
                    throw new RuntimeException("Code HTTP : " + statusCode);

                } catch (IOException e) {
                    // Only IOExceptions from the send count as network cuts. After maxRetries of
                    // them the method fails; otherwise it sleeps for retryDelaySeconds and tries
                    // again.
                    log.warn("Coupure reseau (tentative {}/{}) : {}", attempt, maxRetries, e.getMessage());
                    if (attempt >= maxRetries) throw new RuntimeException("Echec apres " + maxRetries + " tentatives.", e);
                    Thread.sleep(Duration.ofSeconds(retryDelaySeconds).toMillis());
                }
            }
            // Reached when maxRetries is zero or less, or when the last allowed attempt ended with
            // a 200 that ignored the range.
            throw new RuntimeException("Telechargement echoue.");

        } catch (InterruptedException e) {
            // Restores the interrupt flag, which is cleared when the sleep between retries throws.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Telechargement interrompu.", e);
        } catch (IOException e) {
            // I/O failures outside the retry loop, such as creating the directory or moving the
            // file, are not retried.
            throw new RuntimeException("Erreur I/O.", e);
        }
    }

    /**
     * Récupère la taille totale du fichier via une requête HEAD.
     * Retourne -1 si l'information n'est pas disponible.
     */
    private long getTotalFileSize(HttpClient httpClient, String fileUrl) {
        try {
            HttpRequest headRequest = HttpRequest.newBuilder()
                    .uri(URI.create(fileUrl))
                    .method("HEAD", HttpRequest.BodyPublishers.noBody())
                    .timeout(Duration.ofSeconds(downloadTimeoutSeconds))
                    .build();
            HttpResponse<Void> response = httpClient.send(headRequest, HttpResponse.BodyHandlers.discarding());
            // A missing or unparsable Content-Length, and any failure of the request, both map to
            // -1.
            return response.headers().firstValueAsLong("Content-Length").orElse(-1L);
        } catch (Exception e) {
            log.warn("Impossible de recuperer la taille du fichier : {}", e.getMessage());
            return -1L;
        }
    }

    /**
     * Extrait le nom du fichier depuis une URL.
     * Exemple : "http://host/path/app-v2.zip" → "app-v2.zip"
     */
    private String extractFileName(String fileUrl) {
        // URI.getPath returns the decoded path without the query or fragment.
        String path = URI.create(fileUrl).getPath();
        String fileName = Paths.get(path).getFileName().toString();
        if (fileName.isBlank()) {
            throw new IllegalArgumentException("Impossible d'extraire le nom du fichier depuis l'URL : " + fileUrl);
        }
        return fileName;
    }

    /**
     * Nom de fichier tire du chemin de l'URL si http(s) ; sinon nom de fichier disque.
     */
    private void validateZipArtifactForRequest(String fileUrl) {
        final String fileName;
        // For URLs the name comes from the URL path, so a query string after the .zip name does
        // not affect the check. A disk path uses its last path element.
        if (fileUrl.startsWith("http://") || fileUrl.startsWith("https://")) {
            try {
                URI uri = URI.create(fileUrl);
                String path = uri.getPath();
                fileName = Paths.get(path == null ? "" : path).getFileName().toString();
            } catch (Exception e) {
                throw new IllegalArgumentException("URL de mise a jour invalide : " + fileUrl, e);
            }
        } else {
            fileName = Paths.get(fileUrl).getFileName().toString();
        }
        if (fileName.isBlank()) {
            throw new IllegalArgumentException("Nom de fichier ZIP introuvable : " + fileUrl);
        }
        assertZipArtifactName(fileName);
    }

    private static void assertZipArtifactName(String fileName) {
        // The check ignores case under a fixed locale, so UPDATE.ZIP passes whatever the default
        // locale is.
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            throw new IllegalArgumentException(
                    "Seuls les fichiers .zip sont acceptes pour la mise a jour : " + fileName);
        }
    }

    private static void verifyZipMagicHeader(Path zipPath) throws IOException {
        try (InputStream is = Files.newInputStream(zipPath)) {
            byte[] buf = new byte[4];
            int n = is.read(buf);
            // Of the four bytes read, only the first two are compared with the "PK" signature that
            // starts ZIP records. A shorter read or a mismatch deletes the downloaded file before
            // failing.
            if (n < 4 || buf[0] != 'P' || buf[1] != 'K') {
                Files.deleteIfExists(zipPath);
                throw new IllegalStateException(
                        "Le fichier telecharge n'est pas une archive ZIP (en-tete invalide).");
            }
        }
    }

    /**
     * Copie le ZIP dans le repertoire pending de l'updater ({@code last-update}),
     * sauf s'il s'agit deja du meme fichier.
     */
    private Path mirrorZipBesideJarForUpdater(Path downloadedZip) throws IOException {
        // Usually deploymentDirectory already is this directory, so source and destination
        // coincide and the copy is skipped. After the fallback in
        // alignDeploymentDirectoryWithUpdater, the ZIP is copied here instead.
        Path pendingDir = UpdaterManager.getPendingUpdateDirectory();
        Files.createDirectories(pendingDir);
        Path dest = pendingDir.resolve(downloadedZip.getFileName());

        // If sameness cannot be determined, the copy goes ahead and overwrites any existing file.
        if (Files.exists(downloadedZip) && Files.exists(dest)) {
            try {
                if (Files.isSameFile(downloadedZip, dest)) {
                    log.debug("ZIP deja present dans last-update/ : {}", dest.toAbsolutePath());
                    return dest;
                }
            } catch (IOException ignored) {
                // comparaison impossible → on recopie
            }
        }

        Files.copy(downloadedZip, dest, StandardCopyOption.REPLACE_EXISTING);
        log.info("ZIP copie pour l'updater : {}", dest.toAbsolutePath());
        return dest;
    }
}
