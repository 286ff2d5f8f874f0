package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Version publiée d'une application (archive ZIP de mise à jour) et, en local, l'état de son
 * téléchargement et de son installation.
 */
@Entity
@Table(name = "update_config")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
public class UpdateConfig {

    @Id
    private String id;

    /** Application concernée ; regroupée sans tenir compte de la casse. */
    @Column(name = "app")
    private String app;

    @Column(name = "app_platform")
    private String appPlatform;

    @Column(name = "download_link", columnDefinition = "TEXT")
    private String downloadLink;

    @Column(name = "release_note", columnDefinition = "TEXT")
    private String releaseNote;

    @Column(name = "is_new_update")
    private Boolean isNewUpdate;

    @Column(name = "is_downloaded")
    private Boolean isDownloaded;

    /** Chemin local de l'archive téléchargée. */
    @Column(name = "file_downloaded_path", columnDefinition = "TEXT")
    private String fileDownloadedPath;

    @Column(name = "update_confirmation")
    private Boolean updateConfirmation;

    @Column(name = "installation_time")
    private OffsetDateTime installationTime;

    @Column(name = "deleted")
    private Boolean deleted = false;

    @Column(name = "create_at")
    private OffsetDateTime createAt;

    @Column(name = "update_at")
    private OffsetDateTime updateAt;

    /** Supprimée ou retirée ; un null compte comme non supprimé. */
    @JsonIgnore
    public boolean isDeleted() {
        // A null flag counts as not deleted.
        return Boolean.TRUE.equals(deleted);
    }

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        // One instant is used for both, so a new row has createAt equal to updateAt.
        OffsetDateTime now = OffsetDateTime.now();
        // Only missing values are filled and there is no import check, so dates copied from a
        // published version are kept.
        if (createAt == null) createAt = now;
        if (updateAt == null) updateAt = now;
        // The initialiser only covers the no-args constructor. This also catches null from the
        // all-args constructor or a setter.
        if (deleted == null) deleted = false;
    }

    /**
     * Unlike the synced entities, every update stamps updateAt. No import mode is honoured.
     */
    @PreUpdate
    protected void onUpdate() { updateAt = OffsetDateTime.now(); }
}
