/*
 * Stores one composition line of a forfait: which equipement goes into it, a copy of that
 * equipement's descriptive fields, its quantity and its prices. On insert it assigns an id and
 * sets timestamps. It also defaults the type to PRODUIT and the quantity to 0.0. On update it
 * refreshes updateAt, except during an import.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.models.enums.EquipementType;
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
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Composition line of a forfait: the component equipement (copied at the time of the forfait),
 * its quantity (qteSelectionne) and its unit sale price in the forfait (costumPrix).
 */
@Entity
@Table(name = "produit_forfaits")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
@ToString
public class ProduitForfaits implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    /** The forfait (an equipement of type FORFAITS). */
    @Column(name = "forfait_id")
    private String forfaitId;

    /** The component equipement. */
    @Column(name = "equipement_id")
    private String equipementId;

    // Stored by constant name; a line saved with no type becomes PRODUIT on insert.
    @Enumerated(EnumType.STRING)
    @Column(name = "equipement_type")
    private EquipementType equipementType;

    @Column(name = "name")
    private String name;

    @Column(name = "code_bar")
    private String codeBar;

    @Column(name = "code_n_p_i_u")
    private String codeNPIU;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    @Column(name = "category")
    private String category;

    @Column(name = "unite")
    private String unite;

    @Column(name = "url_media", columnDefinition = "TEXT")
    private String urlMedia;

    // prix and costumPrix are kept side by side with no default; nothing in this class computes
    // one from the other.
    @Column(name = "prix")
    private Double prix;

    @Column(name = "costum_prix")
    private Double costumPrix;

    @Column(name = "qte_selectionne")
    private Double qteSelectionne;

    @Column(name = "qte_alert_stock")
    private Double qteAlertStock;

    @Column(name = "nombre_livree")
    private Double nombreLivree;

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
        // Caller timestamps survive only when an import is active and both are set; otherwise both
        // are reset. Example: an imported row with createAt set and updateAt null gets both set to
        // the current time, so the imported createAt is lost.
        if (!MigrationImportContext.isActive() || createAt == null || updateAt == null) {
            createAt = OffsetDateTime.now();
            // Reusing createAt makes the two stamps identical on a fresh line.
            updateAt = createAt;
        }
        if (apiObjetId == null) apiObjetId = "";
        if (structureId == null) structureId = "";
        if (equipementType == null) equipementType = EquipementType.PRODUIT;
        // A null quantity becomes 0.0; prix, costumPrix and the other quantities stay null.
        if (qteSelectionne == null) qteSelectionne = 0.0;
    }

    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
