/*
 * Stores one cash register session: who ran it, its till amounts, its opening and closing times
 * and the report filters. Each filter list is written to a TEXT column by StringListConverter. On
 * insert it sets an id and timestamps, fills timestamp gaps left by an import, and gives empty
 * strings to apiObjetId and structureId.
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
 * Cash register session of a user: open while dateFermetureCaisse is null; the selected* lists
 * keep the report filters.
 */
@Entity
@Table(name = "rapport_vente")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class RapportVente implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id") private String apiObjetId;
    @Column(name = "structure_id") private String structureId;
    @Column(name = "user_id") private String userId;
    @Column(name = "fait_par") private String faitPar;
    @Column(name = "file_url") private String fileUrl;
    // The three amounts and both dates have no default and may be null on a new session.
    @Column(name = "montant_caisse") private Double montantCaisse;
    @Column(name = "montant_reel_caisse") private Double montantReelCaisse;
    @Column(name = "montant_fond_de_caisse") private Double montantFondDeCaisse;
    @Column(name = "date_ouverture_caisse") private OffsetDateTime dateOuvertureCaisse;
    @Column(name = "date_fermeture_caisse") private OffsetDateTime dateFermetureCaisse;

    // Changing StringListConverter changes how the text already stored in all four filter columns
    // is read back.
    @Convert(converter = StringListConverter.class)
    @Column(name = "selected_departement_ids", columnDefinition = "TEXT")
    private List<String> selectedDepartementIds;

    @Convert(converter = StringListConverter.class)
    @Column(name = "selected_category_ids", columnDefinition = "TEXT")
    private List<String> selectedCategoryIds;

    @Convert(converter = StringListConverter.class)
    @Column(name = "selected_user_ids", columnDefinition = "TEXT")
    private List<String> selectedUserIds;

    @Convert(converter = StringListConverter.class)
    @Column(name = "selected_client_ids", columnDefinition = "TEXT")
    private List<String> selectedClientIds;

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
            // Outside an import, both stamps are set to now, overwriting caller values.
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // These fallbacks only matter during an import: a missing createAt becomes now, and a
        // missing updateAt copies createAt. Example: an import with createAt set and updateAt null
        // stores updateAt equal to the imported createAt.
        if (createAt == null) createAt = OffsetDateTime.now();
        if (updateAt == null) updateAt = createAt;
        if (apiObjetId == null) apiObjetId = "";
        if (structureId == null) structureId = "";
    }

    // Refreshes updateAt on every update, except during an import; createAt is never changed here.
    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
