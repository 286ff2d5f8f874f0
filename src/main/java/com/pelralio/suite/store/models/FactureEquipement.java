/*
 * Maps one invoice line to the facture_equipement table. The JPA lifecycle callbacks fill in the
 * id, the timestamps and the defaults before the insert, and refresh updateAt before each update.
 * Timestamps depend on two support contexts. While MigrationImportContext is active, the callbacks
 * leave createAt and updateAt as the caller set them. Otherwise both come from
 * BackdateContext.now() at insert time. The foreign keys (facture, parent line, equipement,
 * supplier, category, unit, warranty) are plain string columns, so nothing in this class loads or
 * checks the rows they point to.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.models.enums.EquipementType;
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
 * Invoice line: a copy of the equipement as sold (prices, margin, TVA) tied to its facture. A
 * forfait gives one parent line and one child line per component (parentFactureEquipementId).
 */
@Entity
@Table(name = "facture_equipement")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class FactureEquipement implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id") private String apiObjetId;
    @Column(name = "structure_id") private String structureId;
    @Column(name = "facture_id") private String factureId;
    // Plain string link to another row of this same table. A component line of a forfait points at
    // its parent line, but no JPA relation enforces that the parent exists or belongs to the same
    // facture.
    @Column(name = "parent_facture_equipement_id") private String parentFactureEquipementId;
    @Column(name = "equipement_id") private String equipementId;

    // Stored as the constant's name, so renaming an EquipementType constant makes existing rows
    // unreadable.
    @Enumerated(EnumType.STRING)
    @Column(name = "equipement_type")
    private EquipementType equipementType;

    @Column(name = "fourniseur_id") private String fourniseurId;
    @Column(name = "category_id") private String categoryId;
    @Column(name = "unite_id") private String uniteId;
    @Column(name = "garanty_id") private String garantyId;
    @Column(name = "source_id") private String sourceId;
    @Column(name = "name") private String name;
    @Column(name = "trock_name") private String trockName;
    @Column(name = "sub_category") private String subCategory;
    @Column(name = "code_bar") private String codeBar;
    @Column(name = "code_npiu") private String codeNPIU;
    @Column(name = "numero_de_lot") private String numeroDeLot;
    @Column(name = "description", columnDefinition = "TEXT") private String description;
    @Column(name = "category") private String category;
    @Column(name = "garanty") private String garanty;
    @Column(name = "unite") private String unite;
    @Column(name = "url_media") private String urlMedia;
    @Column(name = "service_range_type") private String serviceRangeType;

    @Column(name = "qte_selectionne") private Double qteSelectionne;
    @Column(name = "qte_initial") private Double qteInitial;
    @Column(name = "qte_restante") private Double qteRestante;
    @Column(name = "qte_alert_stock") private Double qteAlertStock;
    @Column(name = "nbre_vente") private Double nbreVente;
    @Column(name = "nbre_article_vendu") private Double nbreArticleVendu;
    @Column(name = "nombre_livree") private Double nombreLivree;

    @Column(name = "prix") private Double prix;
    @Column(name = "costum_prix") private Double costumPrix;
    @Column(name = "remise_prix") private Double remisePrix;
    @Column(name = "prix_promotion") private Double prixPromotion;
    @Column(name = "marge_produit") private Double margeProduit;
    @Column(name = "tva_vente") private Double tvaVente;
    @Column(name = "debut_promotion") private OffsetDateTime debutPromotion;
    @Column(name = "fin_promotion") private OffsetDateTime finPromotion;
    @Column(name = "available_on_web") private Boolean availableOnWeb;
    @Column(name = "priority") private Integer priority;
    @Column(name = "alert_peremption") private Integer alertPeremption;
    @Column(name = "perime_at") private OffsetDateTime perimeAt;

    // Stored as a text[] column through Hibernate's ARRAY type. The initializer only covers the
    // no-args constructor; the all-args constructor can pass null, which onCreate replaces with an
    // empty list.
    @JdbcTypeCode(SqlTypes.ARRAY)
    @Column(name = "departement_list", columnDefinition = "text[]")
    private List<String> departementList = new ArrayList<>();

    // Not touched by the callbacks, so it stays null unless the caller sets it.
    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    // The column is NOT NULL, but onCreate does not fill it during an import, so an importer must
    // set both timestamps or the insert fails.
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // An empty string counts as absent too, so passing "" also gets a generated UUID.
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        // Lines of a backdated sale take the sale's date, like their facture.
        if (!MigrationImportContext.isActive()) {
            // A single call feeds both fields, so a new line starts with createAt equal to
            // updateAt, both at the backdated instant when one is in effect.
            OffsetDateTime now = BackdateContext.now();
            createAt = now;
            updateAt = now;
        }
        // Missing text keys become empty strings rather than NULL, so lookups by these columns
        // should compare against "".
        if (apiObjetId == null) apiObjetId = "";
        if (structureId == null) structureId = "";
        // A line saved without a quantity counts as 0.0 selected units rather than null.
        if (qteSelectionne == null) qteSelectionne = 0.0;
        // Lines built without a type are treated as products.
        if (equipementType == null) equipementType = EquipementType.PRODUIT;
        if (departementList == null) departementList = new ArrayList<>();
    }

    // Uses the wall clock, not BackdateContext, so editing a backdated line gives it a current
    // updateAt while createAt keeps the sale's date.
    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
