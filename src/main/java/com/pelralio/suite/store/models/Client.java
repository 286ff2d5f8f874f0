/*
 * JPA entity for the "client" table that implements Syncable with a String key. Before an insert,
 * onCreate assigns an id when none is given, stamps createAt and updateAt, and replaces nulls with
 * empty strings, zeros or the current time. Before an update, onUpdate refreshes only updateAt.
 * Both hooks skip the timestamps while MigrationImportContext reports an active import.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.models.enums.ClientType;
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
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "client")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
@ToString
@EqualsAndHashCode
public class Client implements Syncable<String> {

    // The id is not generated by JPA; onCreate fills it with a random UUID string when it is null
    // or empty.
    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "pays")
    private String pays;

    @Column(name = "ville")
    private String ville;

    @Column(name = "adresse", columnDefinition = "TEXT")
    private String adresse;

    @Column(name = "longitude")
    private Double longitude;

    @Column(name = "latitude")
    private Double latitude;

    @Column(name = "nbr_achat")
    private Double nbrAchat;

    @Column(name = "nbr_produit")
    private Double nbrProduit;

    @Column(name = "amount_facture")
    private Double amountFacture;

    @Column(name = "non_paye")
    private Double nonPaye;

    @Column(name = "nom_complet")
    private String nomComplet;

    @Column(name = "email")
    private String email;

    @Column(name = "telephone")
    private String telephone;

    // The enum is stored by constant name, so renaming a ClientType constant leaves existing rows
    // unreadable.
    @Enumerated(EnumType.STRING)
    @Column(name = "client_type")
    private ClientType clientType;

    @Column(name = "date_naissance")
    private OffsetDateTime dateNaissance;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    // This column is non-nullable, but onCreate does not stamp it during a migration import, so
    // the importer must set it or the insert fails.
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        // The two now() calls are separate, so createAt and updateAt can differ by a few
        // microseconds on a new row.
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // Initialisation par défaut des champs non renseignés
        if (dateNaissance == null) dateNaissance = OffsetDateTime.now();
        // An empty apiObjetId or structureId stays "", and a null one becomes "".
        if (apiObjetId == null || apiObjetId.isEmpty()) apiObjetId = "";
        if (structureId == null || structureId.isEmpty()) structureId = "";
        if (pays == null) pays = "";
        if (ville == null) ville = "";
        if (adresse == null) adresse = "";
        // A missing position is stored as coordinates 0.0, 0.0, not as null.
        if (longitude == null) longitude = 0.0;
        if (latitude == null) latitude = 0.0;
        if (nbrAchat == null) nbrAchat = 0.0;
        if (nbrProduit == null) nbrProduit = 0.0;
        if (amountFacture == null) amountFacture = 0.0;
        if (nonPaye == null) nonPaye = 0.0;
        if (nomComplet == null) nomComplet = "";
        if (email == null) email = "";
        if (telephone == null) telephone = "";
    }

    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
