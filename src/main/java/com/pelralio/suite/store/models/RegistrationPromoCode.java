/*
 * Holds one registration promo code: the client discount and the promoter rebate, each with a flag
 * for how it is expressed, the promoter's contact, running totals and an expiry. On insert it
 * keeps any id and timestamps the caller set. On update it refreshes updateAt, except during an
 * import.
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
 * Code promo d'inscription : remise pour le client (montant ou %), restourne pour le promoteur,
 * totaux cumulés. recursif : réappliqué aux renouvellements des abonnements qui l'ont utilisé.
 */
@Entity
@Table(name = "registration_promo_code")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
public class RegistrationPromoCode {

    @Id
    private String id;

    /**
     * unique = true adds a unique constraint when Hibernate generates the schema, so a second row
     * with the same code fails on insert. The match is on the exact stored value, with no case
     * folding here.
     */
    @Column(name = "code_promo", unique = true)
    private String codePromo;

    @Column(name = "remise")
    private Double remise;

    @Column(name = "remise_percent_mode")
    private Boolean remisePercentMode;

    @Column(name = "restourne")
    private Double restourne;

    @Column(name = "restourne_percent_mode")
    private Boolean restournePercentMode;

    @Column(name = "recursif")
    private Boolean recursif;

    @Column(name = "nom_du_promoteur")
    private String nomDuPromoteur;

    @Column(name = "numero_du_promoteur")
    private String numeroDuPromoteur;

    /** Total payé par les abonnements ayant utilisé le code. */
    @Column(name = "montant_total")
    private Double montantTotal;

    /** Total des restournes dues au promoteur. */
    @Column(name = "montant_acquit")
    private Double montantAcquit;

    /**
     * expireAt may be null, and nothing in this class compares it with the clock.
     */
    @Column(name = "expire_at")
    private OffsetDateTime expireAt;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    /**
     * Both stamps share one captured instant when they are filled.
     */
    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        OffsetDateTime now = OffsetDateTime.now();
        if (createAt == null) createAt = now;
        if (updateAt == null) updateAt = now;
    }

    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
