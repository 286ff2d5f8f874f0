/*
 * Validates registration promo codes and turns them into amounts. validatePromoCode looks a code
 * up by its trimmed text, rejects blank, unknown or expired codes, and returns a
 * PromoCodeValidationResult that holds the entity when the code is valid. applyDiscount,
 * calculateDiscountAmount and calculateRestourne then read the entity's remise and restourne
 * values, each switching between percent and fixed mode on a Boolean flag. After payment,
 * savePromoCodeUsageAndUpdateStats records the promo code to abonnement link and adds the amounts
 * to the code's running totals in one transaction. The remaining finders delegate straight to the
 * two repositories.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.RegistrationPromoCode;
import com.pelralio.suite.store.models.RegistrationPromocodeAbonnement;
import com.pelralio.suite.store.repositories.AbonnementPromoCodeRepository;
import com.pelralio.suite.store.repositories.RegistrationPromoCodeRepository;
import com.pelralio.suite.store.services.RegistrationPromoCodeService;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class RegistrationPromoCodeServiceImpl implements RegistrationPromoCodeService {

    private final RegistrationPromoCodeRepository promoCodeRepository;
    /**
     * Holds the link rows between promo codes and abonnements; the finders read it and
     * savePromoCodeUsageAndUpdateStats writes one row per recorded use.
     */
    private final AbonnementPromoCodeRepository promoCodeAbonnementRepository;
    @Override
    public List<RegistrationPromocodeAbonnement> findByAbonnement(String abonnementId) {
        return promoCodeAbonnementRepository.findByIdAbonnement(abonnementId);
    }

    @Override
    public Optional<RegistrationPromoCode> findById(String idPromoCode) {
        return promoCodeRepository.findById(idPromoCode);
    }
    @Override
    public List<String> findAllPromoCodesWithAbonnements(String abonnementId) {
        return promoCodeAbonnementRepository.findAllPromoCodesWithAbonnements(abonnementId);
    }
    @Override
    @Transactional(readOnly = true)
    public PromoCodeValidationResult validatePromoCode(String codePromo) {

        // Vérifier si le code est vide
        if (codePromo == null || codePromo.trim().isEmpty()) {
            return PromoCodeValidationResult.invalid("Aucun code promo fourni");
        }

        // Rechercher le code promo
        Optional<RegistrationPromoCode> promoCodeOpt = promoCodeRepository.findByCodePromo(codePromo.trim());

        // The lookup used the trimmed text, so " SPRING20 " matches a stored SPRING20, while the
        // log keeps the value as it was received.
        if (promoCodeOpt.isEmpty()) {
            log.warn("Code promo '{}' non trouvé", codePromo);
            return PromoCodeValidationResult.invalid("Code promo invalide ou inexistant");
        }

        RegistrationPromoCode promoCode = promoCodeOpt.get();

        // Vérifier l'expiration
        if (promoCode.getExpireAt() != null) {
            OffsetDateTime now = OffsetDateTime.now();
            if (now.isAfter(promoCode.getExpireAt())) {
                log.warn("Code promo '{}' expiré le {}", codePromo, promoCode.getExpireAt());
                return PromoCodeValidationResult.invalid("Code promo expiré");
            }
        }

        log.info("Le code promo '{}' est valide ", codePromo);
        return PromoCodeValidationResult.valid(promoCode);
    }

    @Override
    public double applyDiscount(double originalAmount, RegistrationPromoCode promoCode) {

        // With no code or no remise the amount is returned unchanged, matching the zero that
        // calculateDiscountAmount returns in the same case.
        if (promoCode == null || promoCode.getRemise() == null) {
            return originalAmount;
        }


        double discountedAmount;
        // Only an explicit TRUE selects percent mode; null or FALSE falls to the fixed branch.
        // Examples: 200 with remise 20 in percent mode gives 200 * 0.8 = 160; in fixed mode 200 -
        // 20 = 180, and a fixed remise of 250 gives max(0, -50) = 0.
        if (Boolean.TRUE.equals(promoCode.getRemisePercentMode())) {
            // Réduction en % (ex: remise = 20 → -20%)
            discountedAmount = originalAmount * (1 - promoCode.getRemise() / 100.0);
            log.info("Réduction {}% : {} -> {}", promoCode.getRemise(), originalAmount, discountedAmount);
        } else {
            // Réduction fixe, sans descendre sous zéro
            discountedAmount = Math.max(0, originalAmount - promoCode.getRemise());
            log.info("Réduction fixe {} : {} -> {}", promoCode.getRemise(), originalAmount, discountedAmount);
        }

        return discountedAmount;
    }

    /**
     * Returns the part taken off rather than the new amount, so for the same inputs it plus
     * applyDiscount's result equals originalAmount: 200 at 20% gives 40 (and 160), and a fixed 250
     * on 200 is capped to 200 (and 0).
     */
    @Override
    public double calculateDiscountAmount(double originalAmount, RegistrationPromoCode promoCode) {
        if (promoCode == null || promoCode.getRemise() == null) {
            return 0;
        }

        // Si mode pourcentage, calculer l'équivalent en montant
        if (Boolean.TRUE.equals(promoCode.getRemisePercentMode())) {
            return originalAmount * (promoCode.getRemise() / 100.0);
        }

        // Sinon, retourner le montant de la remise, plafonné au montant initial
        return Math.min(originalAmount, promoCode.getRemise());
    }


    @Override
    public double calculateRestourne(double amountPaid, RegistrationPromoCode promoCode) {
        // A null or non-positive restourne yields no refund in either mode. In percent mode, 10 on
        // a payment of 1000 gives 100; in fixed mode the stored value is returned as is,
        // independent of amountPaid.
        if (promoCode == null || promoCode.getRestourne() == null || promoCode.getRestourne() <= 0) {
            return 0;
        }

        if (Boolean.TRUE.equals(promoCode.getRestournePercentMode())) {
            // Restourne en % (ex: 10 → 10% du montant payé)
            double restourneAmount = amountPaid * (promoCode.getRestourne() / 100.0);
            log.info("Restourne {}% : {} -> {}", promoCode.getRestourne(), amountPaid, restourneAmount);
            return restourneAmount;
        } else {
            // Restourne fixe
            log.info("Restourne fixe : {}", promoCode.getRestourne());
            return promoCode.getRestourne();
        }
    }

    /**
     * Runs in a single transaction so the link row and the updated totals are committed together;
     * a null promoCode is logged and nothing is written.
     */
    @Override
    @Transactional
    public void savePromoCodeUsageAndUpdateStats(
            RegistrationPromoCode promoCode,
            String abonnementId,
            Double amountPaid,
            double restourneAmount) {

        if (promoCode == null) {
            log.warn("Impossible d'enregistrer l'usage : code promo null");
            return;
        }

        // 1. Enregistrer le lien promoCode -> abonnement
        RegistrationPromocodeAbonnement registration = new RegistrationPromocodeAbonnement();
        registration.setIdPromoCode(promoCode.getId());
        registration.setIdAbonnement(abonnementId);
        promoCodeAbonnementRepository.save(registration);

        // 2. Recharger le code promo depuis la base pour avoir la version la plus récente
        RegistrationPromoCode promoCodeToUpdate = promoCodeRepository
                .findById(promoCode.getId())
                .orElse(promoCode);

        // 3. Mettre à jour les totaux
        double currentMontantTotal = promoCodeToUpdate.getMontantTotal() != null ? promoCodeToUpdate.getMontantTotal() : 0;
        double currentMontantAcquit = promoCodeToUpdate.getMontantAcquit() != null ? promoCodeToUpdate.getMontantAcquit() : 0;

        // Totals start from the reloaded entity, or from the passed instance if no row exists for
        // its id, and null totals count as 0. amountPaid is unboxed here, so it must be non-null.
        // Example: montantTotal null, montantAcquit 30, amountPaid 5000 and restourneAmount 500
        // give 5000 and 530.
        promoCodeToUpdate.setMontantTotal(currentMontantTotal + amountPaid);
        promoCodeToUpdate.setMontantAcquit(currentMontantAcquit + restourneAmount);
        promoCodeToUpdate.setUpdateAt(OffsetDateTime.now());

        promoCodeRepository.save(promoCodeToUpdate);

        // 4. Log détaillé
        log.info("""
                        Stats du code promo '{}' mises à jour :
                        - montantTotal  : {} -> {}
                        - montantAcquit : {} -> {}
                        - Promoteur     : {} ({})
                        """,
                promoCodeToUpdate.getCodePromo(),
                currentMontantTotal, promoCodeToUpdate.getMontantTotal(),
                currentMontantAcquit, promoCodeToUpdate.getMontantAcquit(),
                promoCodeToUpdate.getNomDuPromoteur(), promoCodeToUpdate.getNumeroDuPromoteur()
        );
    }


    /**
     * Classe pour représenter le résultat de la validation
     */
    public static class PromoCodeValidationResult {
        /**
         * Immutable outcome of validatePromoCode. Callers check isValid before getPromoCode,
         * because invalid results carry a null promoCode and the reason in message.
         */
        private final boolean valid;
        private final String message;
        private final RegistrationPromoCode promoCode;

        public PromoCodeValidationResult(boolean valid, String message, RegistrationPromoCode promoCode) {
            this.valid = valid;
            this.message = message;
            this.promoCode = promoCode;
        }

        public static PromoCodeValidationResult valid(RegistrationPromoCode promoCode) {
            return new PromoCodeValidationResult(true, "Code promo valide", promoCode);
        }

        public static PromoCodeValidationResult invalid(String message) {
            return new PromoCodeValidationResult(false, message, null);
        }

        public boolean isValid() { return valid; }
        public String getMessage() { return message; }
        public RegistrationPromoCode getPromoCode() { return promoCode; }
    }
}
