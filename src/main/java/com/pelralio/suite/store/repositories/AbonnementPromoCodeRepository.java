/*
 * Reads the links between promo codes and subscriptions, keyed by a String id.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RegistrationPromocodeAbonnement;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface AbonnementPromoCodeRepository extends JpaRepository<RegistrationPromocodeAbonnement, String> {

    /**
     * Returns one code_promo per link row for the subscription, so a code linked twice appears
     * twice; an unknown id gives an empty list.
     */
    @Query(value = "SELECT c.code_promo\n" +
            "FROM registration_promo_code c\n" +
            "JOIN registration_promo_code_abonnement r ON c.id = r.id_promo_code\n" +
            "JOIN abonnement a ON a.id = r.id_abonnement\n" +
            "WHERE a.id = :abonnementId",
            nativeQuery = true)
    List<String> findAllPromoCodesWithAbonnements(@Param("abonnementId") String abonnementId);

    /**
     * Derived query on the idAbonnement property.
     */
    List<RegistrationPromocodeAbonnement> findByIdAbonnement(String idAbonnement);
}
