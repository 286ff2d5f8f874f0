/*
 * Stores one use of a registration promo code by a subscription as two plain id columns, with no
 * JPA association and no timestamps.
 */
package com.pelralio.suite.store.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Utilisation d'un code promo d'inscription par un abonnement. */
@Entity
@Table(name = "registration_promo_code_abonnement")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
public class RegistrationPromocodeAbonnement {

    @Id
    private String id;

    @Column(name = "id_promo_code")
    private String idPromoCode;

    @Column(name = "id_abonnement")
    private String idAbonnement;

    @PrePersist
    protected void onCreate() {
        // Only a null or empty id is replaced by a random UUID.
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
    }
}
