/*
 * Under the local profile, serves the file of a finished download job as an HTTP response,
 * honouring an optional Range header. The job's artifact path is resolved and checked by the path
 * guard, then streamed under its own file name. An unknown or unfinished job and any failure while
 * building the response both surface as IllegalArgumentException.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.services.UpdateArtifactStreamSupport;
import com.pelralio.suite.store.services.UpdateDownloadJobService;
import com.pelralio.suite.store.services.UpdateLocalArtifactPathGuard;
import com.pelralio.suite.store.services.UpdateLocalPreparedArtifactService;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
@Profile("local")
public class UpdateLocalPreparedArtifactServiceImpl implements UpdateLocalPreparedArtifactService {

    @Autowired
    private UpdateDownloadJobService updateDownloadJobService;

    @Autowired
    private UpdateLocalArtifactPathGuard pathGuard;

    @Override
    public ResponseEntity<?> serveCompletedDownload(String downloadId, String rangeHeader) {
        Path artifact = updateDownloadJobService
                .resolveCompletedArtifactPath(downloadId)
                .orElseThrow(() -> new IllegalArgumentException("Telechargement introuvable ou non termine : " + downloadId));

        // The path returned by the guard, not the raw job path, is the one streamed and used for
        // the file name.
        Path safe = pathGuard.requireReadableArtifact(artifact.toString());
        String fileName = safe.getFileName().toString();

        try {
            return UpdateArtifactStreamSupport.buildFileResponse(safe, fileName, rangeHeader);
        } catch (Exception e) {
            throw new IllegalArgumentException("Lecture du fichier impossible : " + e.getMessage(), e);
        }
    }
}
