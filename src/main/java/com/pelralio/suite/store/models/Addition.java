/*
 * JPA entity for a table bill, marked Syncable<String>. It links to a till session, a cart and a
 * facture through plain string ids. Its onCreate differs from the configuration entities: outside
 * an import it overwrites both timestamps with the current time even if the caller set them, and
 * it always replaces a null apiObjetId or structureId with an empty string. Payment types live in
 * a native varchar array column.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.models.enums.DeliveryStatus;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.PayementType;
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
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Table bill (addition) of a till session; once paid it points to its facture and cart.
 */
@Entity
@Table(name = "addition")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class Addition implements Syncable<String> {

    @Id
    private String id;

    // These ids are plain columns, not JPA associations, so nothing is fetched or cascaded with
    // them.
    @Column(name = "api_objet_id") private String apiObjetId;
    @Column(name = "structure_id") private String structureId;
    @Column(name = "current_session_id") private String currentSessionId;
    @Column(name = "panier_id") private String panierId;
    @Column(name = "facture_id") private String factureId;

    @Enumerated(EnumType.STRING)
    @Column(name = "facture_status")
    private FactureStatus factureStatus;

    @Enumerated(EnumType.STRING)
    @Column(name = "delivery_status")
    private DeliveryStatus deliveryStatus;

    // Each PayementType is stored by its constant name in a varchar[] column, so renaming a
    // constant leaves old rows with names that no longer map.
    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.ARRAY)
    @Column(name = "payement_types", columnDefinition = "varchar[]")
    private List<PayementType> payementTypes;

    // Neither callback reads or writes this field.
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
            // now() is called twice, so createAt and updateAt can differ by a tiny amount.
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // Unset owner ids are stored as empty strings, so these rows match "" rather than IS NULL.
        if (apiObjetId == null) apiObjetId = "";
        if (structureId == null) structureId = "";
    }

    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
