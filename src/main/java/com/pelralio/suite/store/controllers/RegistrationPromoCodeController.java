/*
 * Exposes one GET endpoint that asks the service to validate a registration promo code and always
 * answers with the same response shape. An invalid code gives HTTP 400 with valid=false, the code
 * as received, the service's message and no discount details. A valid code gives HTTP 200 with the
 * entity's stored code, a fixed success message and a RemiseDetails built from the entity's
 * discount value, percent flag and expiry date. The two nested classes exist only to carry these
 * values as the response body through their getters.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.RegistrationPromoCode;
import com.pelralio.suite.store.services.impl.RegistrationPromoCodeServiceImpl;

import java.time.OffsetDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Contrôleur pour les opérations liées aux codes promo d'inscription.
 */
@RestController
@RequestMapping("/api/promo-code")
public class RegistrationPromoCodeController {

    private static final Logger logger = LoggerFactory.getLogger(RegistrationPromoCodeController.class);
    
    private final RegistrationPromoCodeServiceImpl registrationPromoCodeService;

    public RegistrationPromoCodeController(RegistrationPromoCodeServiceImpl registrationPromoCodeService) {
        this.registrationPromoCodeService = registrationPromoCodeService;
    }

    /**
     * Récupère la valeur de la remise associée à un code promo d'inscription.
     * 
     * @param code Le code promo d'inscription
     * @return ResponseEntity contenant les informations de la remise ou un message d'erreur
     */
    @GetMapping("/{code}/remise")
    public ResponseEntity<?> getRemiseByCode(@PathVariable String code) {
        logger.info("Demande de remise pour le code promo : '{}'", code);
        
        // The result carries the validity flag, a message and the matched entity; the entity is
        // read only after isValid() has passed.
        RegistrationPromoCodeServiceImpl.PromoCodeValidationResult validation = 
            registrationPromoCodeService.validatePromoCode(code);
        
        if (!validation.isValid()) {
            logger.warn("Code promo invalide : '{}' - {}", code, validation.getMessage());
            // No entity is used on this path, so the code echoed back is the raw path value and
            // the discount details are null.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new PromoCodeRemiseResponse(
                    false,
                    code,
                    validation.getMessage(),
                    null
                ));
        }
        
        RegistrationPromoCode promoCode = validation.getPromoCode();
        // On success the entity's own code is returned, not the path value, together with the
        // discount data copied from the entity.
        PromoCodeRemiseResponse response = new PromoCodeRemiseResponse(
            true,
            promoCode.getCodePromo(),
            "Code promo valide",
            new RemiseDetails(
                promoCode.getRemise(),
                promoCode.getRemisePercentMode(),
                promoCode.getExpireAt()
            )
        );
        
        // A null percent flag is logged as a fixed amount, the same way RemiseDetails classifies
        // it.
        logger.info("Remise retournée pour le code '{}' : {} {}", 
            code, 
            promoCode.getRemise(), 
            Boolean.TRUE.equals(promoCode.getRemisePercentMode()) ? "%" : "unités fixes"
        );
        
        return ResponseEntity.ok(response);
    }

    /**
     * Réponse contenant les détails de la remise d'un code promo.
     */
    public static class PromoCodeRemiseResponse {
        /**
         * Field values are set only by the constructor, and the class has no setters.
         */
        private boolean valid;
        private String codePromo;
        private String message;
        private RemiseDetails remise;

        public PromoCodeRemiseResponse(boolean valid, String codePromo, String message, RemiseDetails remise) {
            this.valid = valid;
            this.codePromo = codePromo;
            this.message = message;
            this.remise = remise;
        }

        public boolean isValid() { return valid; }
        public String getCodePromo() { return codePromo; }
        public String getMessage() { return message; }
        public RemiseDetails getRemise() { return remise; }
    }

    /**
     * Détails de la remise.
     */
    public static class RemiseDetails {
        /**
         * expireAt is passed straight from the entity and may be null if the entity holds none.
         */
        private Double valeur;
        private Boolean estEnPourcentage;
        private String type;
        private java.time.OffsetDateTime expireAt;

        public RemiseDetails(Double valeur, Boolean estEnPourcentage, java.time.OffsetDateTime expireAt) {
            this.valeur = valeur;
            this.estEnPourcentage = estEnPourcentage;
            // The type label follows the flag with null counted as false: true gives
            // "POURCENTAGE", while false or null gives "MONTANT_FIXE", and estEnPourcentage keeps
            // the null as it was.
            this.type = Boolean.TRUE.equals(estEnPourcentage) ? "POURCENTAGE" : "MONTANT_FIXE";
            this.expireAt = expireAt;
        }

        public Double getValeur() { return valeur; }
        public Boolean getEstEnPourcentage() { return estEnPourcentage; }
        public String getType() { return type; }
        public java.time.OffsetDateTime getExpireAt() { return expireAt; }
    }
}
