package com.pelralio.suite.store.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Audit row of a backdated facture: who moved it, from which date to which, and from where
 * (source "CAISSE" for a backdated sale, "LISTE" for a later backdating; oldDate is null for a sale).
 */
@Entity
@Table(name = "facture_backdate_audit")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
public class FactureBackdateAudit {

    @Id
    private String id;

    @Column(name = "facture_id") private String factureId;
    @Column(name = "facture_reference") private String factureReference;
    @Column(name = "structure_id") private String structureId;
    @Column(name = "user_id") private String userId;
    @Column(name = "old_date") private OffsetDateTime oldDate;
    @Column(name = "new_date") private OffsetDateTime newDate;
    @Column(name = "source") private String source;
    @Column(name = "modified_at") private OffsetDateTime modifiedAt;

    @PrePersist
    protected void onCreate() {
        // An id already set is kept. Null or empty gets a random UUID.
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        // A time set by the caller is kept. Without a @PreUpdate, modifiedAt is never refreshed
        // when the row changes later.
        if (modifiedAt == null) modifiedAt = OffsetDateTime.now();
    }
}
