/*
 * Maps one debit or credit line of a journal entry. Plain id columns tie it to its structure,
 * fiscal year, saisie, account, third-party account and configured journal. Amounts are BigDecimal
 * with two decimal places. Before the first insert, onCreate keeps or generates the id and stamps
 * the timestamps unless a migration import runs. It also turns nulls into an empty reference and
 * numeroDossier, zero debit and credit, status BROUILLON and version 0.
 */
package com.pelralio.suite.store.models.compta;

import com.pelralio.suite.store.models.Syncable;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Ligne d'écriture comptable : un débit ou un crédit sur un compte, rattachée à une saisie
 * (compta_saisie) d'un exercice. statut vaut BROUILLON puis VALIDE.
 */
@Entity
@Table(name = "compta_ecriture")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
public class ComptaEcriture implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "structure_id", nullable = false)
    private String structureId;

    @Column(name = "exercice_id")
    private String exerciceId;

    @Column(name = "saisie_id")
    private String saisieId;

    @Column(name = "compte_id")
    private String compteId;

    @Column(name = "compte_tiers_id")
    private String compteTiersId;

    @Column(name = "type_journal")
    private String typeJournal;

    @Column(name = "type_journal_config_id")
    private String typeJournalConfigId;

    @Column(name = "date_operation")
    private OffsetDateTime dateOperation;

    @Column(name = "reference")
    private String reference;

    @Column(name = "numero_dossier")
    private String numeroDossier;

    @Column(name = "numero_piece")
    private String numeroPiece;

    @Column(name = "libele", columnDefinition = "TEXT")
    private String libele;

    /**
     * Precision 19 with scale 2 allows up to 17 integer digits and 2 decimals; for example, 1250.5
     * is stored as 1250.50.
     */
    @Column(name = "debit", precision = 19, scale = 2)
    private BigDecimal debit;

    @Column(name = "credit", precision = 19, scale = 2)
    private BigDecimal credit;

    @Column(name = "statut")
    private String statut;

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
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        if (reference == null) reference = "";
        if (numeroDossier == null) numeroDossier = "";
        // An unset side becomes zero rather than null. For example, a line given only a debit of
        // 100.00 is stored with a credit of 0, so sums over either column meet no nulls.
        if (debit == null) debit = BigDecimal.ZERO;
        if (credit == null) credit = BigDecimal.ZERO;
        // Lines start as drafts unless the caller already set a status; nothing here moves them to
        // VALIDE.
        if (statut == null) statut = "BROUILLON";
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }

    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
