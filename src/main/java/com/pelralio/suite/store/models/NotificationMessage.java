package com.pelralio.suite.store.models;

import com.pelralio.suite.store.support.MigrationImportContext;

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
 * Notification adressée à un utilisateur d'une structure. section_id garde son nom snake_case,
 * car la requête JPQL de NotificationMessageRepository le lit sous ce nom.
 */
@Entity
@Table(name = "notification_message")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
public class NotificationMessage implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    /** Identifiant de l'objet visé (par ex. la tâche d'un rappel). */
    @Column(name = "section_id")
    private String section_id;

    @Column(name = "user_id")
    private String userId;

    @Column(name = "sender_id")
    private String senderId;

    @Column(name = "type")
    private String type;

    @Column(name = "label")
    private String label;

    @Column(name = "title")
    private String title;

    @Column(name = "subtitle")
    private String subtitle;

    @Column(name = "content", columnDefinition = "TEXT")
    private String content;

    @Column(name = "see")
    private Boolean see;

    @Column(name = "opened")
    private Boolean opened;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        // Outside an import both timestamps come from now(); during an import nothing fills them
        // and both columns are NOT NULL, so imported notifications must carry them.
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // Only apiObjetId gets an empty-string default; structureId, userId and senderId stay null
        // when not given.
        if (apiObjetId == null) apiObjetId = "";
        // Les compteurs filtrent sur see = false et opened = false : une notification neuve est non vue et non lue.
        if (see == null) see = false;
        if (opened == null) opened = false;
        // Starts at 0, whereas the other entities leave suiteDataVersion null until it is set.
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }

    /**
     * Outside an import, marking a notification as seen or opened moves updateAt.
     */
    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
