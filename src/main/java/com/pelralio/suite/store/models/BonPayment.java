/*
 * JPA entity for a refund voucher, marked Syncable<String>. It records the facture it came from,
 * its amount, whether it is enabled or printed, and its expiry. Its onCreate adds null fallbacks
 * on top of the pattern used in Addition: timestamps are forced to the current time outside an
 * import, and during an import any missing ones are filled in. Owner ids, the amount and the
 * enabled flag also get defaults.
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
 * Refund voucher issued on a facture; disabled once spent as a BON_DE_REMBOURSEMENT payment.
 */
@Entity
@Table(name = "bon_payment")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class BonPayment implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id") private String apiObjetId;
    @Column(name = "structure_id") private String structureId;
    @Column(name = "vendeur_id") private String vendeurId;
    @Column(name = "facture_id") private String factureId;
    @Column(name = "reference_facture") private String referenceFacture;
    // A Double amount; onCreate turns null into 0.0.
    @Column(name = "montant") private Double montant;
    @Column(name = "enabled") private Boolean enabled;
    // notPrinted and expireAt get no defaults and may stay null.
    @Column(name = "not_printed") private Boolean notPrinted;
    @Column(name = "expire_at") private OffsetDateTime expireAt;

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
        // These null checks matter only during an import. An imported voucher with createAt set
        // and updateAt null gets updateAt equal to createAt; one with neither set gets the current
        // time for both.
        if (createAt == null) createAt = OffsetDateTime.now();
        if (updateAt == null) updateAt = createAt;
        if (apiObjetId == null) apiObjetId = "";
        if (structureId == null) structureId = "";
        // A voucher saved with no amount is worth 0.0, and one saved with no enabled flag starts
        // enabled.
        if (montant == null) montant = 0.0;
        if (enabled == null) enabled = true;
    }

    // Skipping the restamp during an import keeps the source update time.
    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
