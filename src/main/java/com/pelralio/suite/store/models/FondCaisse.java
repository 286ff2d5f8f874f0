/*
 * Maps one cash-float entry of a seller to fond_caisse: the amount and the payment type it was
 * given in. The callbacks generate the id, set the timestamps and default the amount to 0.0 on
 * insert, and refresh updateAt on updates outside an import.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.models.enums.PayementType;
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
 * Cash float put in the till by a seller when the cash register opens.
 */
@Entity
@Table(name = "fond_caisse")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class FondCaisse implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id") private String apiObjetId;
    @Column(name = "structure_id") private String structureId;
    @Column(name = "vendeur_id") private String vendeurId;
    @Column(name = "montant_total") private Double montantTotal;

    // Stored by constant name and not defaulted, so it can be null if the caller omits it.
    @Enumerated(EnumType.STRING)
    @Column(name = "payement_type")
    private PayementType payementType;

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
        // An import keeps the timestamps it carries.
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // These fallbacks only matter during an import: a missing createAt becomes now, and a
        // missing updateAt copies createAt. For example, an import with only createAt set gets
        // updateAt equal to it.
        if (createAt == null) createAt = OffsetDateTime.now();
        if (updateAt == null) updateAt = createAt;
        if (apiObjetId == null) apiObjetId = "";
        if (structureId == null) structureId = "";
        // An entry saved without an amount is stored as a 0.0 float rather than null.
        if (montantTotal == null) montantTotal = 0.0;
    }

    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
