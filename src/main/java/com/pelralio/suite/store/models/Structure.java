/*
 * Holds a shop's settings: identity and contact details, tax and margin settings, till closing
 * rules, invoice counter and layout, report delivery, message credit and media paths. On insert it
 * assigns an id when none is given and fills only missing timestamps. On update it refreshes
 * updateAt, except during an import. Only id and the two timestamps get a default here, so any
 * setting may be null on a new row. emailsRapport has no @Convert, so the entity holds the
 * serialized text itself and callers convert it.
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
import lombok.ToString;

/**
 * Boutique (structure) d'un abonnement : identité, paramètres de caisse et de facturation.
 * La table n'a pas de structure_id : la synchronisation la filtre par son id.
 */
@Entity
@Table(name = "structure")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
@ToString
public class Structure {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    // abonnementId is a plain string column, not a JPA association; nothing here checks that it
    // matches an existing subscription.
    @Column(name = "abonnement_id")
    private String abonnementId;

    @Column(name = "business_id")
    private String businessId;

    @Column(name = "name")
    private String name;

    @Column(name = "email")
    private String email;

    @Column(name = "phone")
    private String phone;

    @Column(name = "numero_gerant_whatsapp")
    private String numeroGerantWhatsapp;

    @Column(name = "adresse", columnDefinition = "TEXT")
    private String adresse;

    @Column(name = "ville")
    private String ville;

    @Column(name = "pays")
    private String pays;

    @Column(name = "boite_postal")
    private String boitePostal;

    // latitude and longitude are nullable Doubles with no default, so a shop with no position
    // keeps both null rather than zero.
    @Column(name = "latitude")
    private Double latitude;

    @Column(name = "longitude")
    private Double longitude;

    @Column(name = "societe_type")
    private String societeType;

    @Column(name = "slogan")
    private String slogan;

    @Column(name = "structure_nui")
    private String structureNUI;

    @Column(name = "structure_nc")
    private String structureNC;

    /** TVA en pourcentage, lue en SQL natif par COALESCE(tva, 0). */
    @Column(name = "tva")
    private Double tva;

    // Boolean settings such as displayTVA and fermetureAutoDeCaisse have no default, so code that
    // reads them sees null on a shop that never set them.
    @Column(name = "display_tva")
    private Boolean displayTVA;

    @Column(name = "marge_produit")
    private Double margeProduit;

    @Column(name = "remise")
    private Double remise;

    @Column(name = "alert_stock")
    private Integer alertStock;

    @Column(name = "collaborateur_count")
    private Integer collaborateurCount;

    /** Dernier numéro de facture attribué (voir FactureServiceImpl). */
    @Column(name = "facture_counter")
    private Integer factureCounter;

    @Column(name = "dernier_regressement_stock_at")
    private OffsetDateTime dernierRegressementStockAt;

    /** Heure de fermeture de caisse, au format "HH:mm". */
    @Column(name = "fermeture_de_caisse")
    private String fermetureDeCaisse;

    @Column(name = "fermeture_auto_de_caisse")
    private Boolean fermetureAutoDeCaisse;

    @Column(name = "currency_code")
    private String currencyCode;

    @Column(name = "currency_name")
    private String currencyName;

    @Column(name = "currency_flag")
    private String currencyFlag;

    /** Liste d'emails sérialisée (lue avec StringListConverter). */
    @Column(name = "emails_rapport", columnDefinition = "TEXT")
    private String emailsRapport;

    @Column(name = "rapport_mode")
    private String rapportMode;

    // messagesCredit is a Double with no default, and nothing in this class bounds it.
    @Column(name = "messages_credit")
    private Double messagesCredit;

    @Column(name = "message_sender_id")
    private String messageSenderId;

    // The logo, proforma, stamp, signature and catalogue media fields are declared TEXT rather
    // than plain varchar, so long paths or URLs fit.
    @Column(name = "url_media_logo", columnDefinition = "TEXT")
    private String urlMediaLogo;

    @Column(name = "url_media_logo_structure", columnDefinition = "TEXT")
    private String urlMediaLogoStructure;

    @Column(name = "url_media_proformat_structure", columnDefinition = "TEXT")
    private String urlMediaProformatStructure;

    @Column(name = "url_media_cachet_structure", columnDefinition = "TEXT")
    private String urlMediaCachetStructure;

    @Column(name = "signature_de_la_direction_path", columnDefinition = "TEXT")
    private String signatureDeLaDirectionPath;

    @Column(name = "facture_bottom_text", columnDefinition = "TEXT")
    private String factureBottomText;

    @Column(name = "model_facture")
    private String modelFacture;

    @Column(name = "catalogue_url_logo", columnDefinition = "TEXT")
    private String catalogueUrlLogo;

    @Column(name = "catalogue_url_bg_image", columnDefinition = "TEXT")
    private String catalogueUrlBGImage;

    @Column(name = "catalogue_color")
    private String catalogueColor;

    // suiteDataVersion is kept although Structure does not implement Syncable; it gets no default.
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
        // Only a null or empty id is replaced by a random UUID.
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        // Dates fournies par l'appelant (inscription, copie venue du serveur) conservées.
        OffsetDateTime now = OffsetDateTime.now();
        // When both stamps are missing they share one instant; a caller that sets only createAt
        // gets updateAt at the current time.
        if (createAt == null) createAt = now;
        if (updateAt == null) updateAt = now;
    }

    // Only updateAt moves; createAt stays as inserted.
    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
