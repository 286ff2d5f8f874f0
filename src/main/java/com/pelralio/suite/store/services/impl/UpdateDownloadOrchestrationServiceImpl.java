/*
 * Under the local profile, this class decides which download id a caller gets for an update URL.
 * An in-progress download is reused first. Next comes a completed job backed by a readable zip
 * already on disk. Only if neither exists is a new download job started and the version registered
 * under its id. Before the on-disk check, a config whose recorded file no longer matches the URL
 * has its downloaded flag and path cleared, so a stale artifact is never reused. The matching
 * update config is found by exact link first, then by scanning configs newest first.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.UpdateConfig;
import com.pelralio.suite.store.repositories.UpdateConfigRepository;
import com.pelralio.suite.store.services.DownloadProgressService;
import com.pelralio.suite.store.services.UpdateConfigService;
import com.pelralio.suite.store.services.UpdateDownloadJobService;
import com.pelralio.suite.store.services.UpdateDownloadOrchestrationService;
import com.pelralio.suite.store.services.UpdateDownloadUrlSupport;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Profil <b>local</b> : réutilisation d'un téléchargement actif ou d'un artefact déjà téléchargé.
 */
@Service
@Profile("local")
@Slf4j
public class UpdateDownloadOrchestrationServiceImpl implements UpdateDownloadOrchestrationService {

    @Autowired
    private DownloadProgressService downloadProgressService;
    @Autowired
    private UpdateDownloadJobService updateDownloadJobService;
    @Autowired
    private UpdateConfigRepository updateConfigRepository;
    @Autowired
    private UpdateConfigService updateConfigService;

    @Override
    public String beginOrAttachDownload(String fileUrl,
                                        OffsetDateTime installTime,
                                        Boolean updateConfirmed) {
        // Checking active downloads first makes repeated calls for the same URL attach to one
        // running job rather than start a second one.
        Optional<String> activeId = downloadProgressService.findActiveDownloadId(fileUrl);
        if (activeId.isPresent()) {
            log.info("Telechargement deja actif pour {} → {}", fileUrl, activeId.get());
            return activeId.get();
        }

        // Must run before findReadyCompletedJobId: a config flagged downloaded whose path names a
        // different zip is reset and saved here, so the ready check below fails and a fresh
        // download starts.
        resolveUpdateConfigForDownload(fileUrl)
                .ifPresent(config -> invalidateStaleDownloadStateIfNeeded(config, fileUrl));

        Optional<String> readyId = findReadyCompletedJobId(fileUrl);
        if (readyId.isPresent()) {
            log.info("Artifact deja present pour {} → job {}", fileUrl, readyId.get());
            return readyId.get();
        }

        // The config id is null when no config is linked to this exact link; the job is still
        // started with it.
        String updateConfigId = updateConfigService.resolveUpdateConfigIdByDownloadLink(fileUrl).orElse(null);
        String downloadId = downloadProgressService.startDownloadJob(fileUrl, updateConfigId);

        // Registration comes after the job is started so the version can be tied to the new
        // downloadId.
        updateConfigService.uploadAndRegisterVersion(fileUrl, installTime, updateConfirmed, downloadId);
        return downloadId;
    }

    /**
     * An exact, non-deleted match on the stored link wins. Otherwise, if a zip file name can be
     * extracted from the URL, configs are scanned newest first by createAt and the first
     * non-deleted one that matches the URL wins. A blank file name yields empty without scanning.
     */
    private Optional<UpdateConfig> resolveUpdateConfigForDownload(String fileUrl) {
        Optional<UpdateConfig> exact = updateConfigRepository
                .findByDownloadLink(fileUrl)
                .filter(uc -> !uc.isDeleted());
        if (exact.isPresent()) {
            return exact;
        }

        String fileName = UpdateDownloadUrlSupport.extractZipFileName(fileUrl);
        if (fileName.isBlank()) {
            return Optional.empty();
        }

        return updateConfigRepository.findAllByOrderByCreateAtDesc().stream()
                .filter(uc -> !uc.isDeleted())
                .filter(uc -> UpdateDownloadUrlSupport.matchesUpdateConfig(uc, fileUrl))
                .findFirst();
    }

    /**
     * Acts only when the config is marked downloaded, has a non-blank path, and that path's zip
     * name does not match the URL; then both fields are cleared and persisted.
     */
    private void invalidateStaleDownloadStateIfNeeded(UpdateConfig config, String fileUrl) {
        if (!Boolean.TRUE.equals(config.getIsDownloaded())) {
            return;
        }
        String path = config.getFileDownloadedPath();
        if (path == null || path.isBlank()) {
            return;
        }
        if (UpdateDownloadUrlSupport.zipFileNameMatchesUrl(fileUrl, path)) {
            return;
        }
        log.warn("Etat isDownloaded obsolete pour {} (fichier {} ≠ release attendue) — re-telechargement",
                fileUrl, Path.of(path).getFileName());
        config.setIsDownloaded(false);
        config.setFileDownloadedPath(null);
        updateConfigRepository.save(config);
    }

    /**
     * Resolves the config again, so it sees any state just saved by the invalidation step. It
     * yields an id only when the config is downloaded, the path is non-blank, the path matches the
     * URL, and the file is a readable zip; the id then comes from findOrCreateCompletedJob.
     */
    private Optional<String> findReadyCompletedJobId(String fileUrl) {
        return resolveUpdateConfigForDownload(fileUrl)
                .filter(uc -> Boolean.TRUE.equals(uc.getIsDownloaded()))
                .map(UpdateConfig::getFileDownloadedPath)
                .filter(path -> path != null && !path.isBlank())
                .filter(path -> UpdateDownloadUrlSupport.zipFileNameMatchesUrl(fileUrl, path))
                .filter(this::isReadableZipFile)
                .flatMap(path -> updateDownloadJobService.findOrCreateCompletedJob(fileUrl, path));
    }

    /**
     * Checks for the "PK" signature at the start of zip files. A missing file, an unreadable file,
     * one shorter than two bytes, or any exception while opening or reading all give false.
     */
    private boolean isReadableZipFile(String absolutePath) {
        try {
            Path path = Path.of(absolutePath);
            if (!Files.isRegularFile(path) || !Files.isReadable(path)) {
                return false;
            }
            try (InputStream in = Files.newInputStream(path)) {
                byte[] header = in.readNBytes(4);
                return header.length >= 2 && header[0] == 'P' && header[1] == 'K';
            }
        } catch (Exception e) {
            return false;
        }
    }
}
