/*
 * Stores one payment line against a facture, with sender and receiver details, the amount, and the
 * payment type and facture status as enum names. Before the first insert, onCreate keeps a
 * supplied id or makes a UUID. Unless a migration import is active, it takes both timestamps from
 * BackdateContext.now(). It also replaces a null apiObjetId or structureId with an empty string,
 * montant with 0.0 and isRecouvrement with false. Later updates restamp only updateAt, using the
 * real clock.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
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

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A payment on a facture. transactionType holds the kind of movement as text ('VENTE' for a sale
 * payment); isRecouvrement marks a payment made later on an unpaid invoice.
 */
@Entity
@Table(name = "transaction")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class Transaction implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id") private String apiObjetId;
    @Column(name = "structure_id") private String structureId;
    @Column(name = "facture_id") private String factureId;
    @Column(name = "sender_id") private String senderId;
    @Column(name = "sender_name") private String senderName;
    @Column(name = "receiver_id") private String receiverId;
    @Column(name = "receiver_name") private String receiverName;
    @Column(name = "prestataire_id") private String prestataireId;
    @Column(name = "bon_rembourssement_id") private String bonRembourssementId;
    @Column(name = "comment", columnDefinition = "TEXT") private String comment;
    @Column(name = "montant") private Double montant;
    @Column(name = "transaction_type") private String transactionType;
    @Column(name = "is_recouvrement") private Boolean isRecouvrement;

    // Stored as the constant's name, so renaming a PayementType constant breaks the reading of
    // rows that hold the old name.
    @Enumerated(EnumType.STRING)
    @Column(name = "payement_type")
    private PayementType payementType;

    @Enumerated(EnumType.STRING)
    @Column(name = "facture_status")
    private FactureStatus factureStatus;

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
        // Payments of a backdated sale take the sale's date, like their facture.
        if (!MigrationImportContext.isActive()) {
            // The value is read once and used for both fields, so a new payment starts with
            // createAt equal to updateAt.
            OffsetDateTime now = BackdateContext.now();
            createAt = now;
            updateAt = now;
        }
        if (apiObjetId == null) apiObjetId = "";
        // A payment may be saved with no structure; it is then stored as an empty string rather
        // than null.
        if (structureId == null) structureId = "";
        if (montant == null) montant = 0.0;
        if (isRecouvrement == null) isRecouvrement = false;
    }

    // This uses OffsetDateTime.now() rather than BackdateContext, so editing a backdated payment
    // moves updateAt to the present while createAt keeps the sale date.
    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
