/*
 * JPA entity for an admin console account. It holds a unique login name, an encoded password, a
 * super-admin flag, an enabled flag and one boolean per permission, grouped by area: admins,
 * migration, app updates, metrics, subscriptions, structures, business users and support. Every
 * flag is a primitive boolean, so a loaded account never has a null permission. The
 * columnDefinition defaults shape only a schema generated from these mappings. Callbacks fill in
 * the id and timestamps the same way AccessRole does.
 */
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
 * Compte de la console d'administration (/admin). Chaque droit est un booléen ; les drapeaux
 * manage* agrégés sont dérivés par AdminAccountPermissions.applyTo.
 */
@Entity
@Table(name = "admin_account")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
public class AdminAccount {

    /**
     * When null or empty at persist, this gets a random UUID string.
     */
    @Id
    private String id;

    /** Identifiant de connexion, comparé sans tenir compte de la casse. */
    @Column(name = "username", nullable = false, unique = true)
    private String username;

    /** Mot de passe encodé. */
    @Column(name = "password", nullable = false)
    private String password;

    /** Tous les droits (ROLE_ADMIN_SUPER). */
    @Column(name = "super_admin", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean superAdmin;

    /**
     * The Java initializer makes a no-args instance enabled. Hibernate writes the field's value on
     * insert, so the initializer, not DEFAULT TRUE, decides the stored value.
     */
    @Column(name = "enabled", columnDefinition = "BOOLEAN DEFAULT TRUE")
    private boolean enabled = true;

    /**
     * This is stored like any other flag; nothing in this class keeps it in step with the detailed
     * flags.
     */
    @Column(name = "manage_admins", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean manageAdmins;

    /**
     * A single flag with no finer-grained companions in this entity.
     */
    @Column(name = "manage_migration", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean manageMigration;

    /**
     * This is the aggregate for the app-update group; the view, upload and delete flags below are
     * its separate parts.
     */
    @Column(name = "manage_app_updates", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean manageAppUpdates;

    /**
     * Read access is kept apart from the upload and delete rights, so one can be granted without
     * the others.
     */
    @Column(name = "view_app_updates", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean viewAppUpdates;

    @Column(name = "app_upload", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean appUpload;

    @Column(name = "app_delete", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean appDelete;

    /**
     * Each of the four view flags stands alone with no aggregate.
     */
    @Column(name = "view_metrics", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean viewMetrics;

    @Column(name = "view_sync_status", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean viewSyncStatus;

    @Column(name = "view_instances", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean viewInstances;

    @Column(name = "view_database_stats", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean viewDatabaseStats;

    /**
     * This is the aggregate for the subscription group; the five flags below grant listing,
     * detail, renewal, licence activation and purge one by one.
     */
    @Column(name = "manage_subscriptions", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean manageSubscriptions;

    @Column(name = "view_subscriptions", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean viewSubscriptions;

    @Column(name = "view_subscription_detail", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean viewSubscriptionDetail;

    @Column(name = "subscription_renew", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean subscriptionRenew;

    @Column(name = "subscription_activate_licence", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean subscriptionActivateLicence;

    /**
     * Purge is a separate flag, so granting the other subscription rights does not grant it.
     */
    @Column(name = "subscription_purge", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean subscriptionPurge;

    /**
     * This is the aggregate for the structure group, with view, detail and purge as its parts.
     */
    @Column(name = "manage_structures", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean manageStructures;

    @Column(name = "view_structures", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean viewStructures;

    @Column(name = "view_structure_detail", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean viewStructureDetail;

    @Column(name = "structure_purge", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean structurePurge;

    /**
     * This is the aggregate for the business-user group, with list and detail viewing as its
     * parts.
     */
    @Column(name = "manage_business_users", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean manageBusinessUsers;

    @Column(name = "view_business_users", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean viewBusinessUsers;

    @Column(name = "view_business_user_detail", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean viewBusinessUserDetail;

    /**
     * This is the aggregate for the support group, covering the nine support flags that follow.
     */
    @Column(name = "manage_support", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean manageSupport;

    @Column(name = "support_view_tickets", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean supportViewTickets;

    @Column(name = "support_create_tickets", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean supportCreateTickets;

    @Column(name = "support_change_status", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean supportChangeStatus;

    @Column(name = "support_assign_tickets", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean supportAssignTickets;

    /**
     * Ticket messages and internal notes are separate flags, so an account can reply without
     * seeing notes, or the reverse.
     */
    @Column(name = "support_ticket_messages", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean supportTicketMessages;

    @Column(name = "support_internal_notes", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean supportInternalNotes;

    @Column(name = "support_edit_ticket", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean supportEditTicket;

    @Column(name = "support_close_tickets", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean supportCloseTickets;

    @Column(name = "support_subscribe_tickets", columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean supportSubscribeTickets;

    /**
     * Though non-null, this is filled only when missing, so a preset value is kept.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    /**
     * Timestamps are set only when null, whether or not an import is active.
     */
    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        OffsetDateTime now = OffsetDateTime.now();
        if (createAt == null) createAt = now;
        if (updateAt == null) updateAt = now;
    }

    /**
     * Outside an import, every update restamps updateAt.
     */
    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
