/*
 * Maps a scheduled task row together with the client, structure and employee account it points at,
 * which Hibernate loads eagerly from the same id columns. The id columns are the writable side;
 * the three associations are read-only views kept out of JSON. The four notification flags are
 * read through getters that turn null into false. Before the first insert, onCreate also writes
 * false into any null flag, an empty apiObjetId and version 0. Timestamps are set on insert and
 * update unless a migration import is active.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * Tâche planifiée (rendez-vous) d'une structure avec un client, confiée à un employé.
 * tacheStatus vaut A_VENIR, EN_COURS, TERMINE ou ABANDONNE. Les drapeaux *Send notent les messages
 * déjà envoyés; userReminderSend reste null tant que le rappel employé n'a pas été traité.
 * client, structure et employeAccount sont en lecture seule sur les colonnes *_id, sans clé étrangère
 * (une référence absente donne null).
 */
@Entity
@Table(name = "tache")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class Tache implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "reference")
    private String reference;

    @Column(name = "label")
    private String label;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    @Column(name = "tache_status")
    private String tacheStatus;

    @Column(name = "client_id")
    private String clientId;

    @Column(name = "employe_account_id")
    private String employeAccountId;

    @Column(name = "create_account_id")
    private String createAccountId;

    @Column(name = "desert_reason", columnDefinition = "TEXT")
    private String desertReason;

    @Column(name = "start_at")
    private OffsetDateTime startAt;

    @Column(name = "end_at")
    private OffsetDateTime endAt;

    // Unlike the four flags below, this one has no default here and onCreate leaves it null, so
    // null, false and true stay distinct.
    @Column(name = "user_reminder_send")
    private Boolean userReminderSend;

    // The field initializers only cover the no-arg constructor. The all-args constructor assigns
    // whatever it is given, so a null passed there stays null until onCreate or the getter handles
    // it.
    @Column(name = "costumer_reminder_send")
    private Boolean costumerReminderSend = false;

    @Column(name = "confirm_notification_send")
    private Boolean confirmNotificationSend = false;

    @Column(name = "desert_notification_send")
    private Boolean desertNotificationSend = false;

    @Column(name = "finished_notification_send")
    private Boolean finishedNotificationSend = false;

    // Because the join column is neither insertable nor updatable, setting client has no effect on
    // save; change clientId instead. The EAGER fetch means each loaded task also loads its client.
    @JsonIgnore
    @ManyToOne(fetch = FetchType.EAGER)
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(name = "client_id", insertable = false, updatable = false,
            foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private Client client;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.EAGER)
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(name = "structure_id", insertable = false, updatable = false,
            foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private Structure structure;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.EAGER)
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(name = "employe_account_id", insertable = false, updatable = false,
            foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private UserAccount employeAccount;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    // Les appelants testent ces drapeaux comme des booléens primitifs : null (ligne synchronisée) vaut false.
    public Boolean getCostumerReminderSend() { return Boolean.TRUE.equals(costumerReminderSend); }

    public Boolean getConfirmNotificationSend() { return Boolean.TRUE.equals(confirmNotificationSend); }

    public Boolean getDesertNotificationSend() { return Boolean.TRUE.equals(desertNotificationSend); }

    public Boolean getFinishedNotificationSend() { return Boolean.TRUE.equals(finishedNotificationSend); }

    @PrePersist
    protected void onCreate() {
        // An id already set, such as one received through sync, is kept; only a null or empty id
        // is replaced.
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // These defaults sit outside the migration check, so they apply on every insert, imports
        // included. For example, a synced row saved without a version starts at 0.
        if (apiObjetId == null) apiObjetId = "";
        if (costumerReminderSend == null) costumerReminderSend = false;
        if (confirmNotificationSend == null) confirmNotificationSend = false;
        if (desertNotificationSend == null) desertNotificationSend = false;
        if (finishedNotificationSend == null) finishedNotificationSend = false;
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }

    // Only updateAt changes on update. The defaults filled on insert are not reapplied, so a flag
    // later set to null is stored as null while its getter still reports false.
    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
