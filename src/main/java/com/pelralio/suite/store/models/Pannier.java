/*
 * Maps one row of the pannier table to a till cart: amounts, invoice and delivery statuses,
 * payment types and the ids of the people involved. On insert, the lifecycle callbacks give each
 * new cart an id. Outside an import they also stamp createAt and updateAt from the clock. They put
 * empty strings or 0.0 into four fields the caller left null. The equipement list shown on the
 * cart is held only in memory and has no column of its own.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.models.enums.DeliveryStatus;
import com.pelralio.suite.store.models.enums.FactureStatus;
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
import jakarta.persistence.Transient;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Cart being rung up at the till; a cart put on hold keeps factureStatus EN_ATTENTE. Its equipements
 * are linked through PannierEquipement and filled by the services.
 */
@Entity
@Table(name = "pannier")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class Pannier implements Syncable<String> {

    @Id
    private String id;

    // apiObjetId and structureId get an empty string on insert when null; the other ids here are
    // stored exactly as given, null included.
    @Column(name = "api_objet_id") private String apiObjetId;
    @Column(name = "structure_id") private String structureId;
    @Column(name = "vendeur_id") private String vendeurId;
    @Column(name = "prestataire_id") private String prestataireId;
    @Column(name = "client_id") private String clientId;
    @Column(name = "current_session_id") private String currentSessionId;
    @Column(name = "note_client", columnDefinition = "TEXT") private String noteClient;

    // Only montantTotal and resteApayer get a default (0.0) on insert; the other amounts stay null
    // until set, so readers must handle null.
    @Column(name = "montant_total") private Double montantTotal;
    @Column(name = "montant_total_ht") private Double montantTotalHt;
    @Column(name = "reste_apayer") private Double resteApayer;
    @Column(name = "montant_recu") private Double montantRecu;
    @Column(name = "montant_remis") private Double montantRemis;
    @Column(name = "remise") private Double remise;
    @Column(name = "date_de_livraison") private OffsetDateTime dateDeLivraison;

    @Enumerated(EnumType.STRING)
    @Column(name = "facture_status")
    private FactureStatus factureStatus;

    @Enumerated(EnumType.STRING)
    @Column(name = "delivery_status")
    private DeliveryStatus deliveryStatus;

    // Each PayementType is written by its constant name into a varchar[] column, in list order;
    // renaming an enum constant would leave rows holding the old name unreadable.
    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.ARRAY)
    @Column(name = "payement_types", columnDefinition = "varchar[]")
    private List<PayementType> payementTypes;

    // Hibernate builds loaded carts with the no-argument constructor, so each one starts with this
    // empty list until a service fills it; nothing put here is saved.
    @Transient private List<Equipement> equipements = new ArrayList<>();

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
        // Keeps a caller-supplied id; only a null or empty id is replaced by a random UUID.
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        // An import keeps the timestamps it carries.
        if (!MigrationImportContext.isActive()) {
            // Outside an import, both stamps are overwritten even if the caller set them. The two
            // now() calls can differ slightly.
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // These defaults run whether or not an import is active.
        if (apiObjetId == null) apiObjetId = "";
        if (structureId == null) structureId = "";
        if (montantTotal == null) montantTotal = 0.0;
        if (resteApayer == null) resteApayer = 0.0;
    }

    // Refreshes only updateAt; createAt is never touched after insert, and during an import the
    // stored updateAt is kept.
    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
