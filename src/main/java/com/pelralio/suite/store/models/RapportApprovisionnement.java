/*
 * Persists a supply report with its author, supplier and file link, and owns the HistoriqueApprov
 * lots recorded under it. Saving or removing the report cascades to the lots, and they are read
 * eagerly with it. The join column sits in the lot table with no database foreign key, and the
 * generated toString leaves the lots out. On insert, each text field left null becomes an empty
 * string, and timestamps are set unless an import supplies both.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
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
import lombok.ToString;

/**
 * Supply report (restocking, destocking, transfer...): who made it and the lots it recorded.
 */
@Entity
@Table(name = "rapport_approvisionnement")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
@ToString
public class RapportApprovisionnement implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    /** Account that made the report. */
    @Column(name = "user_id")
    private String userId;

    // faitPar and fournisseur hold display text next to userId and fournisseurId; nothing in this
    // class keeps each pair in step.
    @Column(name = "fait_par")
    private String faitPar;

    @Column(name = "titre")
    private String titre;

    @Column(name = "fournisseur_id")
    private String fournisseurId;

    /** Supplier name, as displayed. */
    @Column(name = "fournisseur")
    private String fournisseur;

    @Column(name = "file_url", columnDefinition = "TEXT")
    private String fileUrl;

    /** Lots of the report; saved with it (historique_approv.approvisionnement_session_id). */
    @ToString.Exclude
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "approvisionnement_session_id",
            foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private List<HistoriqueApprov> listApprovisionnement = new ArrayList<>();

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
        // Import timestamps survive only if both are present; otherwise both become one shared
        // current instant.
        if (!MigrationImportContext.isActive() || createAt == null || updateAt == null) {
            createAt = OffsetDateTime.now();
            updateAt = createAt;
        }
        // Each string column is set to an empty string when null, so none of them is inserted as
        // null.
        if (apiObjetId == null) apiObjetId = "";
        if (structureId == null) structureId = "";
        if (userId == null) userId = "";
        if (faitPar == null) faitPar = "";
        if (titre == null) titre = "";
        if (fournisseurId == null) fournisseurId = "";
        if (fournisseur == null) fournisseur = "";
        if (fileUrl == null) fileUrl = "";
    }

    // Only updateAt moves; during an import it is left as supplied.
    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
