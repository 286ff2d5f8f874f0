/*
 * Maps a user account with its profile, credentials, tokens, status flags and the list of
 * structures it belongs to; it does not implement Syncable. structureListIds is stored in one TEXT
 * column through StringListConverter, while the role and department lists are transient and never
 * written. Unlike the other entities, onCreate only fills timestamps that are still null, and it
 * does so even during a migration import. onUpdate, by contrast, skips the restamp while an import
 * is active.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.config.StringListConverter;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Compte utilisateur d'un abonnement. structureId est la structure courante, structureListIds
 * toutes les structures auxquelles le compte est rattaché.
 */
@Entity
@Table(name = "user_account")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class UserAccount {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "role_id")
    private String roleId;

    /** Nom du rôle courant (ex. "Super Admin"). */
    @Column(name = "role")
    private String role;

    @Column(name = "first_name")
    private String firstName;

    @Column(name = "last_name")
    private String lastName;

    @Column(name = "phone")
    private String phone;

    @Column(name = "email")
    private String email;

    /** Mot de passe encodé en BCrypt. */
    @Column(name = "password")
    private String password;

    @Column(name = "matricule")
    private String matricule;

    @Column(name = "profile_image", columnDefinition = "TEXT")
    private String profileImage;

    @Column(name = "color")
    private String color;

    @Column(name = "signature_path", columnDefinition = "TEXT")
    private String signaturePath;

    @Column(name = "current_address", columnDefinition = "TEXT")
    private String currentAddress;

    @Column(name = "access_token", columnDefinition = "TEXT")
    private String accessToken;

    @Column(name = "refresh_token", columnDefinition = "TEXT")
    private String refreshToken;

    // These four are nullable Boolean wrappers with no default set here, so a row can hold null in
    // any of them, and callers must decide what null means.
    @Column(name = "account_non_expired")
    private Boolean accountNonExpired;

    @Column(name = "account_non_locked")
    private Boolean accountNonLocked;

    @Column(name = "credentials_non_expired")
    private Boolean credentialsNonExpired;

    @Column(name = "enabled")
    private Boolean enabled;

    // The initializer gives an empty list when the no-arg constructor is used; the all-args
    // constructor can still set this field to null.
    @Convert(converter = StringListConverter.class)
    @Column(name = "structure_list_ids", columnDefinition = "TEXT")
    private List<String> structureListIds = new ArrayList<>();

    /** Rôles du compte dans la structure consultée, remplis à la lecture (non persistés). */
    @Transient
    private List<RoleIdStructureId> structureRolesListIds;

    /** Départements envoyés par le client à la mise à jour du compte (non persistés). */
    @Transient
    private List<DepartementStructureid> structureDepartementListIds;

    @Column(name = "phone_verified_at")
    private OffsetDateTime phoneVerifiedAt;

    @Column(name = "last_connected_at")
    private OffsetDateTime lastConnectedAt;

    @Column(name = "check_in_at")
    private OffsetDateTime checkInAt;

    @Column(name = "check_out_at")
    private OffsetDateTime checkOutAt;

    // The column is NOT NULL, but onCreate sets it only when it is null, so a value supplied by a
    // caller or an import is kept.
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        // A single now value is shared, so a fresh account starts with createAt equal to updateAt.
        OffsetDateTime now = OffsetDateTime.now();
        if (createAt == null) createAt = now;
        if (updateAt == null) updateAt = now;
    }

    // The migration check applies on update, so an import that modifies an existing account keeps
    // the updateAt it brings.
    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
