/*
 * Ties a user account to a structure under a role, and stores the structure and role names next to
 * their ids. On insert it keeps any caller id and timestamps. On update it refreshes updateAt,
 * except during an import.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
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
 * Lien compte utilisateur ↔ structure avec le rôle tenu ; supprimé logiquement par delete_at
 * (index unique partiel (role_id, structure_id, user_account_id) sur les lignes actives).
 */
@Entity
@Table(name = "role_id_structure_id")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class RoleIdStructureId {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "user_account_id")
    private String userAccountId;

    @Column(name = "structure_id")
    private String structureId;

    // structureName and roleName are copies stored with the ids; nothing here updates them when
    // the structure or the role changes.
    @Column(name = "structure_name")
    private String structureName;

    @Column(name = "role_id")
    private String roleId;

    @Column(name = "role_name")
    private String roleName;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    // Setting deleteAt takes the row out of the partial unique index, so the same role, structure
    // and account can then be linked again by a new row.
    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        OffsetDateTime now = OffsetDateTime.now();
        // Both stamps share one captured instant when they are filled.
        if (createAt == null) createAt = now;
        if (updateAt == null) updateAt = now;
    }

    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
