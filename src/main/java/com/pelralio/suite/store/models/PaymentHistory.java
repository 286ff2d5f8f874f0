/*
 * Records one subscription payment in payment_history: amounts, promo data, customer contact, the
 * provider's payment URL and flags for the email and WhatsApp messages. On insert it keeps any id,
 * createAt and updateAt the caller set and fills only the missing ones, whether or not an import
 * is running. On update it refreshes updateAt, except during an import. The table has no delete_at
 * column, so a payment row carries no soft-delete mark.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.models.enums.PaymentMethod;
import com.pelralio.suite.store.models.enums.PaymentStatus;
import com.pelralio.suite.store.models.enums.SubscriptionMode;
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
 * Paiement d'un abonnement (inscription ou mise à niveau). Pour un paiement en ligne, l'id est
 * celui de la transaction du prestataire. abonnementId reste vide tant que le compte n'est pas
 * créé ; registrationPayload garde alors le formulaire d'inscription en JSON.
 */
@Entity
@Table(name = "payment_history")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class PaymentHistory {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "abonnement_id")
    private String abonnementId;

    @Column(name = "transaction_reference")
    private String transactionReference;

    @Column(name = "licence_key", columnDefinition = "TEXT")
    private String licenceKey;

    // amount, discountAmount and restourneAmount are nullable Doubles with no default; this entity
    // never derives one from another.
    @Column(name = "amount")
    private Double amount;

    @Column(name = "discount_amount")
    private Double discountAmount;

    @Column(name = "restourne_amount")
    private Double restourneAmount;

    @Column(name = "promo_code")
    private String promoCode;

    @Column(name = "currency")
    private String currency;

    @Column(name = "country_code")
    private String countryCode;

    @Column(name = "calling_code")
    private String callingCode;

    // Method, status and mode are stored by enum constant name, so renaming a constant breaks
    // reading rows that hold the old name.
    @Enumerated(EnumType.STRING)
    @Column(name = "payment_method")
    private PaymentMethod paymentMethod;

    @Enumerated(EnumType.STRING)
    @Column(name = "payment_status")
    private PaymentStatus paymentStatus;

    @Enumerated(EnumType.STRING)
    @Column(name = "subscription_mode")
    private SubscriptionMode subscriptionMode;

    @Column(name = "duration_months")
    private Integer durationMonths;

    @Column(name = "number_of_structures")
    private Integer numberOfStructures;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    @Column(name = "customer_email")
    private String customerEmail;

    @Column(name = "customer_phone")
    private String customerPhone;

    @Column(name = "app_name")
    private String appName;

    @Column(name = "paiement_url", columnDefinition = "TEXT")
    private String paiementUrl;

    @Column(name = "registration_payload", columnDefinition = "TEXT")
    private String registrationPayload;

    // Boolean wrappers with no default: a new row keeps null here unless the caller sets true or
    // false.
    @Column(name = "email_sent")
    private Boolean emailSent;

    @Column(name = "whatsapp_sent")
    private Boolean whatsappSent;

    @Column(name = "payment_date")
    private OffsetDateTime paymentDate;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    // Unlike Pannier, createAt and updateAt are filled only when null, even outside an import.
    // Both come from one captured instant, so a fresh row gets identical stamps.
    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        OffsetDateTime now = OffsetDateTime.now();
        if (createAt == null) createAt = now;
        if (updateAt == null) updateAt = now;
    }

    // Import mode skips this refresh, so migrated rows keep the updateAt they arrived with.
    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
