/*
 * JPA entity for a named role inside a structure. It stores a permission list as one TEXT column
 * and a route string. Callbacks handle identity and time: onCreate gives a random UUID when the id
 * is missing and sets both timestamps only when they are absent; onUpdate refreshes updateAt
 * except during an active import.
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

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Rôle d'une structure : liste des permissions (noms de RoleKey) et route d'accueil.
 */
@Entity
@Table(name = "access_role")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class AccessRole {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    // A plain string column, not a JPA relation, so no join or cascade ties the role to its
    // structure.
    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "role_name")
    private String roleName;

    // Unlike the lists in Abonnement there is no initializer, so a new AccessRole has null roles
    // until one is set.
    @Convert(converter = StringListConverter.class)
    @Column(name = "roles", columnDefinition = "TEXT")
    private List<String> roles;

    // Stored as raw TEXT without the converter, so it is read back as a single string.
    @Column(name = "initial_routes", columnDefinition = "TEXT")
    private String initialRoutes;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    // Preset timestamps are kept, which lets rows carrying their own times persist them unchanged.
    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        OffsetDateTime now = OffsetDateTime.now();
        if (createAt == null) createAt = now;
        if (updateAt == null) updateAt = now;
    }

    // Skipping the stamp during an import preserves the source row's update time.
    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
