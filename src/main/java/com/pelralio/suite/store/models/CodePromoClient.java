/*
 * JPA entity for the code_promo_client table, synced through Syncable with String ids. Callers
 * write the amounts, the counter and the expiry as plain columns. The persist callback only fills
 * the id, the timestamps and empty-string defaults for the two id columns. The update callback
 * refreshes updateAt. Both callbacks defer to MigrationImportContext.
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
 * Customer promo code: each sale using it adds a rebate (restourne, a percentage when
 * restournePercentMode) to montantAcquit and the sale total to montantTotal.
 */
@Entity
@Table(name = "code_promo_client")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class CodePromoClient implements Syncable<String> {

    // Assigned a random UUID on persist when it is null or empty.
    @Id
    private String id;

    @Column(name = "api_objet_id") private String apiObjetId;
    @Column(name = "structure_id") private String structureId;
    @Column(name = "code_promo") private String codePromo;
    @Column(name = "description", columnDefinition = "TEXT") private String description;
    @Column(name = "restourne") private Double restourne;
    // Not defaulted on persist, so it can be stored as null alongside restourne.
    @Column(name = "restourne_percent_mode") private Boolean restournePercentMode;
    @Column(name = "montant_acquit") private Double montantAcquit;
    @Column(name = "montant_total") private Double montantTotal;
    /** Number of sales made with the code, kept as text. */
    @Column(name = "abonnement") private String abonnement;
    // Nullable, and the persist callback sets no default for it.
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
        // These two lines only act during an import, because outside it both fields were just set.
        // An imported row with a null createAt gets now. A null updateAt then copies createAt, so
        // the two are equal.
        if (createAt == null) createAt = OffsetDateTime.now();
        if (updateAt == null) updateAt = createAt;
        // Only the two id columns get empty-string defaults. codePromo, the amounts and abonnement
        // may still be stored as null.
        if (apiObjetId == null) apiObjetId = "";
        if (structureId == null) structureId = "";
    }

    // While an import is active, update stamping is skipped and the carried updateAt is kept.
    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
