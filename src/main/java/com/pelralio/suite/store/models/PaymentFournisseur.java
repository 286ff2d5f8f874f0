/*
 * Maps one supplier payment row of the payment_fournisseur table as a JPA entity, with Lombok
 * generating accessors, equals, hashCode, toString and both constructors.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "payment_fournisseur")
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class PaymentFournisseur implements Syncable<String> {

    // No generator is declared, so the caller must assign this id before persisting.
    @Id
    private String id;

    @Column(name = "api_objet_id") private String apiObjetId;
    @Column(name = "approvisionnement_session_id") private String approvisionnementSessionId;
    @Column(name = "structure_id") private String structureId;
    @Column(name = "base_payment_id") private String basePaymentId;
    // Boxed, so it may hold null as well as true or false.
    @Column(name = "is_base_payment") private Boolean isBasePayment;
    @Column(name = "fourniseur_id") private String fourniseurId;
    @Column(name = "borderaux_url") private String borderauxUrl;
    @Column(name = "montant") private Double montant;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    // Nothing in this class sets this field, yet the column is not null.
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    // The only timestamp column allowed to be null.
    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;
    
}
