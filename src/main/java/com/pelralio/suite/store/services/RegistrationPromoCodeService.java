package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.RegistrationPromoCode;
import com.pelralio.suite.store.models.RegistrationPromocodeAbonnement;
import com.pelralio.suite.store.services.impl.RegistrationPromoCodeServiceImpl;

import java.util.List;
import java.util.Optional;

/**
 * Promo codes and gift cards applied to subscriptions at registration.
 */
public interface RegistrationPromoCodeService {

    /**
     * Trouve tous les codes promo applicables pour un abonnement donné
     */
    List<RegistrationPromocodeAbonnement> findByAbonnement(String abonnementId);

    /**
     * Trouve un code promo par son ID
     */
    Optional<RegistrationPromoCode> findById(String id);

    /**
     * Trouve tous les promo codes ayant au moins un abonnement associé (deleted=false)
     * Retourne une liste simple sans pagination pour le dropdown
     */
    List<String> findAllPromoCodesWithAbonnements(String search);

    /**
     * Valide un code promo et retourne le résultat de la validation.
     * Supporte aussi bien les codes promo que les cartes cadeaux.
     * 
     * @param code Le code promo ou carte cadeau à valider
     * @return PromoCodeValidationResult contenant le statut et le message
     */
    RegistrationPromoCodeServiceImpl.PromoCodeValidationResult validatePromoCode(String code);

    /**
     * Applique une réduction à un montant selon le code promo
     * 
     * @param originalAmount Le montant original
     * @param promoCode Le code promo à appliquer
     * @return Le montant après réduction
     */
    double applyDiscount(double originalAmount, RegistrationPromoCode promoCode);

    /**
     * Calcule le montant de la réduction selon le code promo
     * 
     * @param originalAmount Le montant original
     * @param promoCode Le code promo à appliquer
     * @return Le montant de la réduction
     */
    double calculateDiscountAmount(double originalAmount, RegistrationPromoCode promoCode);

    /**
     * Calcule le montant de la restourne selon le code promo
     * 
     * @param originalAmount Le montant original
     * @param promoCode Le code promo à appliquer
     * @return Le montant de la restourne
     */
    double calculateRestourne(double originalAmount, RegistrationPromoCode promoCode);

    /**
     * Enregistre l'utilisation d'un code promo, gère la logique isOneShot,
     * et met à jour les statistiques de promoCodeWithStats
     * 
     * @param promoCode Le code promo utilisé
     * @param structureId L'ID de la structure
     * @param montant Le montant total payé
     * @param discountAmount Le montant de la réduction appliquée
     */
    void savePromoCodeUsageAndUpdateStats(RegistrationPromoCode promoCode, String structureId, Double montant, double discountAmount);

}
