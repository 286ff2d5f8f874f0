/*
 * Models the registration form as nested Lombok beans that Jackson binds from JSON. Every class
 * ignores unknown properties, so extra keys sent by the client or left in a stored payload do not
 * break deserialization. The top level holds one object per step plus application metadata. Step 3
 * is split further into user, company and address parts.
 */
package com.pelralio.suite.store.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.models.enums.SubscriptionMode;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Formulaire d'inscription en trois étapes (activité, offre, compte/société/adresse) et métadonnées
 * de l'application. Gardé en JSON dans PaymentHistory.registrationPayload, donc sans type date.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegisterPayloadRequest {

    private Step1Data step1Data;

    private Step2Data step2Data;

    private Step3Data step3Data;

    private Metadata metadata;

    /** Étape 1 : type d'activité. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Step1Data {
        /**
         * The activity is kept as an id and name pair rather than as a bare id.
         */
        private BusinessType businessType;
    }

    /** Type d'activité choisi (id de BusinessTypeModel). */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BusinessType {
        private String id;
        private String name;
    }

    /** Étape 2 : mode d'abonnement et offre. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Step2Data {
        private SubscriptionMode subscriptionMode;
        /**
         * durationMonths and numberOfStructures are boxed, so null means not sent, while 0 is a
         * real value.
         */
        private Integer durationMonths;
        private Integer numberOfStructures;
        /**
         * formationDays is a primitive int, so a payload that omits it reads as 0 rather than
         * null, unlike the boxed fields around it.
         */
        private int formationDays;
        /**
         * Under the no-args constructor that Jackson uses, includeFormation and includeSuiteCare
         * start as FALSE, so an omitted key reads as false. An explicit JSON null still stores
         * null, and the all-args constructor takes whatever it is passed.
         */
        private Boolean includeFormation = Boolean.FALSE;
        private Boolean includeSuiteCare = Boolean.FALSE;
        private String promoCode;
        /** Total affiché au client. */
        private Double totalFinal;
    }

    /** Étape 3 : utilisateur, société et adresse. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Step3Data {
        /**
         * Each sub-object stays null when its key is absent; nothing in this class checks that
         * step 3 is complete.
         */
        private Step3UserData userInfo;
        private Step3CompanyData companyInfo;
        private Step3AddressData addressInfo;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Step3UserData {
        private String firstName;
        private String lastName;
        private String phone;
        private String email;
        private String password;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Step3CompanyData {
        private String companyName;
        private String companyEmail;
        private String companyPhone;
        /** TVA en pourcentage. */
        private Double tva;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Step3AddressData {
        private String street;
        private String city;
        private String country;
        private String postalCode;
    }

    /** Application cliente et pays (code ISO et indicatif). */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Metadata {
        private String countryCode;
        private String callingCode;
        private String packageName;
    }
}
