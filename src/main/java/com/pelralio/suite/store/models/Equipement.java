package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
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
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Article of a structure: product (stock counted by mouvement_stock), service or forfait (made of
 * produit_forfaits lines). Category, unit and warranty are kept both as id and as display text.
 */
@Entity
@Table(name = "equipement")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
@ToString
public class Equipement implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    // This is the only writable copy of structure_id. It defaults to the empty string on persist,
    // and no foreign key is declared, so the database accepts ids that have no structure row.
    @Column(name = "structure_id")
    private String structureId;

    /**
     * Read-only view of structure_id (JPQL navigates e.structure.id); structureId is the column
     * that is written, by setStructure too.
     */
    @JsonIgnore
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "structure_id", insertable = false, updatable = false,
            foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private Structure structure;

    /** Id of the equipement this one was copied or linked from (same value across structures). */
    @Column(name = "source_id")
    private String sourceId;

    @Column(name = "fourniseur_id")
    private String fourniseurId;

    @Column(name = "category_id")
    private String categoryId;

    @Column(name = "unite_id")
    private String uniteId;

    @Column(name = "garanty_id")
    private String garantyId;

    // Stored as the constant's name; renaming an EquipementType constant breaks the mapping of
    // existing rows.
    @Enumerated(EnumType.STRING)
    @Column(name = "equipement_type")
    private EquipementType equipementType;

    @Column(name = "name")
    private String name;

    @Column(name = "trock_name")
    private String trockName;

    @Column(name = "sub_category")
    private String subCategory;

    @Column(name = "code_bar")
    private String codeBar;

    @Column(name = "code_n_p_i_u")
    private String codeNPIU;

    @Column(name = "numero_de_lot")
    private String numeroDeLot;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    @Column(name = "category")
    private String category;

    @Column(name = "garanty")
    private String garanty;

    @Column(name = "unite")
    private String unite;

    @Column(name = "url_media", columnDefinition = "TEXT")
    private String urlMedia;

    @Column(name = "service_range_type")
    private String serviceRangeType;

    @Column(name = "qte_selectionne")
    private Double qteSelectionne;

    @Column(name = "qte_initial")
    private Double qteInitial;

    /** Recomputed from mouvement_stock by the regressement; do not adjust it by hand. */
    @Column(name = "qte_restante")
    private Double qteRestante;

    @Column(name = "qte_alert_stock")
    private Double qteAlertStock;

    @Column(name = "nbre_vente")
    private Double nbreVente;

    @Column(name = "nbre_article_vendu")
    private Double nbreArticleVendu;

    @Column(name = "nombre_livree")
    private Double nombreLivree;

    /** Purchase price. */
    @Column(name = "prix")
    private Double prix;

    /** Sale price TTC entered by the user; the margin is derived from it. */
    @Column(name = "costum_prix")
    private Double costumPrix;

    @Column(name = "remise_prix")
    private Double remisePrix;

    @Column(name = "prix_promotion")
    private Double prixPromotion;

    /** Margin in percent of the purchase price. */
    @Column(name = "marge_produit")
    private Double margeProduit;

    @Column(name = "debut_promotion")
    private OffsetDateTime debutPromotion;

    @Column(name = "fin_promotion")
    private OffsetDateTime finPromotion;

    @Column(name = "available_on_web")
    private Boolean availableOnWeb;

    @Column(name = "priority")
    private Integer priority;

    /** Number of days before perimeAt from which the lot counts as expiring. */
    @Column(name = "alert_peremption")
    private Integer alertPeremption;

    // Used together with alertPeremption. For example, with 30 and a perimeAt of March 31, the lot
    // counts as expiring from March 1.
    @Column(name = "perime_at")
    private OffsetDateTime perimeAt;

    /** Departements allowed to see the article; empty means visible to all. */
    @JdbcTypeCode(SqlTypes.ARRAY)
    @Column(name = "departement_list", columnDefinition = "text[]")
    private List<String> departementList = new ArrayList<>();

    // Keeps structureId in step, since the relation itself is never written. Passing null clears
    // the relation but leaves structureId as it was. setStructureId does not touch structure.
    public void setStructure(Structure structure) {
        this.structure = structure;
        if (structure != null) structureId = structure.getId();
    }

    // ---------- Hydrated by the services, not stored ----------

    @Transient
    private List<CustomPrise> customPrises;

    /** Composition lines of a forfait. */
    @Transient
    private List<ProduitForfaits> equipements;

    @Transient
    private Fourniseur fourniseurUserAccount;

    // ---------- Synchronisation ----------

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
        // An import keeps its dates only when it carries both; otherwise both are set to the same
        // now.
        if (!MigrationImportContext.isActive() || createAt == null || updateAt == null) {
            createAt = OffsetDateTime.now();
            updateAt = createAt;
        }
        if (apiObjetId == null) apiObjetId = "";
        if (structureId == null) structureId = "";
        // sourceId is stored as an empty string when there is no source.
        if (sourceId == null) sourceId = "";
        // An article saved without a type is a product.
        if (equipementType == null) equipementType = EquipementType.PRODUIT;
        // The all-args constructor can pass null. An empty list restores the visible-to-all
        // meaning.
        if (departementList == null) departementList = new ArrayList<>();
        if (availableOnWeb == null) availableOnWeb = false;
        if (priority == null) priority = 0;
        // With 0, the lot counts as expiring only from perimeAt itself.
        if (alertPeremption == null) alertPeremption = 0;
        // Sales counters start at 0.0 rather than null.
        if (nbreVente == null) nbreVente = 0.0;
        if (nbreArticleVendu == null) nbreArticleVendu = 0.0;
    }

    // During an import, updateAt keeps the value it was given.
    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
