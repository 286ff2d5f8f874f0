/*
 * JPA entity for a business activity type offered at signup. It carries display data (name, icon,
 * description, colour and priority), a BusinessCategory, the serving application name, an
 * availability flag and a download link. Ids are normally readable codes; onCreate uses a random
 * UUID only when none is given. Unlike most entities here, the timestamps are nullable and there
 * is no delete_at column.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.BusinessCategory;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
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
 * Type d'activité proposé à l'inscription (restaurant, boutique...). L'id est un code lisible
 * ("restaurant"), priority fixe l'ordre d'affichage.
 */
@Entity
@Table(name = "business_type")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
public class BusinessTypeModel {

    /**
     * A supplied code such as "restaurant" is kept; only a null or empty id gets a UUID.
     */
    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "name")
    private String name;

    @Column(name = "icon_name")
    private String iconName;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    /**
     * Stored by constant name, so renaming a BusinessCategory constant strands existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "category")
    private BusinessCategory category;

    /** Application qui sert ce type (suite_store, suite_bidi...). */
    @Column(name = "app_name")
    private String appName;

    /**
     * A nullable Boolean, so "not set" is distinct from false.
     */
    @Column(name = "available")
    private Boolean available;

    @Column(name = "download_link", columnDefinition = "TEXT")
    private String downloadLink;

    @Column(name = "color")
    private String color;

    /**
     * A nullable Integer; nothing here defaults it, so rows without a priority have no defined
     * position in the order.
     */
    @Column(name = "priority")
    private Integer priority;

    /**
     * No nullable=false here, yet onCreate still fills it when missing.
     */
    @Column(name = "create_at")
    private OffsetDateTime createAt;

    @Column(name = "update_at")
    private OffsetDateTime updateAt;

    /**
     * Preset timestamps survive persist; missing ones share a single now value.
     */
    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        OffsetDateTime now = OffsetDateTime.now();
        if (createAt == null) createAt = now;
        if (updateAt == null) updateAt = now;
    }

    /**
     * Outside an import, each update restamps updateAt.
     */
    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
