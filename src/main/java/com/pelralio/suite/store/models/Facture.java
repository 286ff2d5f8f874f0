/*
 * JPA entity for the facture table, holding a sale's references, party ids, amounts, statuses and
 * payment types. Callers set the stored columns. The transient fields travel in memory and in JSON
 * but are never written to the table. On persist, the id, the creation stamps, some amount
 * defaults and the payment list are filled, with the creation time taken from BackdateContext. On
 * update, updateAt takes the real clock. MigrationImportContext turns off both stamping steps
 * during imports.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.models.enums.DeliveryStatus;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.support.BackdateContext;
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
 * Invoice of a sale. Its lines are FactureEquipement rows and its payments Transaction rows; the
 * transient fields (equipements, client, vendeur, depositaire) are filled by the services.
 */
@Entity
@Table(name = "facture")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class Facture implements Syncable<String> {

    // Assigned a random UUID on persist when it is null or empty.
    @Id
    private String id;

    @Column(name = "api_objet_id") private String apiObjetId;
    @Column(name = "structure_id") private String structureId;
    @Column(name = "reference") private String reference;
    @Column(name = "no_facture") private String noFacture;
    @Column(name = "code_promo") private String codePromo;
    @Column(name = "recette_description", columnDefinition = "TEXT") private String recetteDescription;
    @Column(name = "note_client", columnDefinition = "TEXT") private String noteClient;
    @Column(name = "document_liee") private String documentLiee;

    // Related rows are referenced only by these id strings, and none of them is a JPA relation.
    // The matching objects in the transient fields are loaded separately.
    @Column(name = "tache_id") private String tacheId;
    @Column(name = "devis_id") private String devisId;
    @Column(name = "client_id") private String clientId;
    @Column(name = "vendeur_id") private String vendeurId;
    @Column(name = "prestataire_id") private String prestataireId;
    @Column(name = "depositaire_id") private String depositaireId;
    @Column(name = "fourniseur_id") private String fourniseurId;
    @Column(name = "space_id") private String spaceId;

    // Amounts are nullable Doubles. Only montantTotal, resteApayer and remise get 0.0 on persist,
    // so montantTotalHt, montantRecu and the rest can stay null.
    @Column(name = "montant_total") private Double montantTotal;
    @Column(name = "montant_total_ht") private Double montantTotalHt;
    @Column(name = "reste_apayer") private Double resteApayer;
    @Column(name = "montant_main_oeuvre") private Double montantMainOeuvre;
    @Column(name = "montant_marge_materiel") private Double montantMargeMateriel;
    @Column(name = "montant_recu") private Double montantRecu;
    @Column(name = "montant_remis") private Double montantRemis;
    @Column(name = "remise") private Double remise;
    @Column(name = "not_printed") private Boolean notPrinted;

    // Both statuses are stored by constant name and get no default on persist.
    @Enumerated(EnumType.STRING)
    @Column(name = "facture_status")
    private FactureStatus factureStatus;

    @Enumerated(EnumType.STRING)
    @Column(name = "delivery_status")
    private DeliveryStatus deliveryStatus;

    /** Stored as a varchar[] column; the stats filter it with the array-overlap operator. */
    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.ARRAY)
    @Column(name = "payement_types", columnDefinition = "varchar[]")
    private List<PayementType> payementTypes;

    @Column(name = "date_de_livraison") private OffsetDateTime dateDeLivraison;
    @Column(name = "delete_motif_description", columnDefinition = "TEXT") private String deleteMotifDescription;

    // Transient, so JPA neither saves nor loads these fields. equipements starts as an empty list,
    // while client, vendeur and depositaire start as null.
    @Transient private List<Equipement> equipements = new ArrayList<>();
    @Transient private Client client;
    @Transient private UserAccount vendeur;
    @Transient private UserAccount depositaire;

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
        // A backdated sale (BackdateContext) stamps its date instead of now(); an import keeps
        // the timestamps it carries.
        if (!MigrationImportContext.isActive()) {
            // A single instant is read once and shared, so a new invoice has createAt equal to
            // updateAt.
            OffsetDateTime now = BackdateContext.now();
            createAt = now;
            updateAt = now;
        }
        // During an import this method sets no timestamp at all. Because both columns are not
        // nullable, the import has to carry them.
        if (apiObjetId == null) apiObjetId = "";
        if (structureId == null) structureId = "";
        if (montantTotal == null) montantTotal = 0.0;
        if (resteApayer == null) resteApayer = 0.0;
        if (remise == null) remise = 0.0;
        // A new invoice defaults to notPrinted false and an empty payementTypes list, so the
        // varchar[] column holds an empty array rather than NULL.
        if (notPrinted == null) notPrinted = false;
        if (payementTypes == null) payementTypes = new ArrayList<>();
    }

    // Uses the real clock, not BackdateContext. Editing a backdated invoice therefore moves
    // updateAt to the present, while createAt keeps the backdated date.
    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
