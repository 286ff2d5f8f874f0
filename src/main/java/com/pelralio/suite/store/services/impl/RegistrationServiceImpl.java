/*
 * Handles self-service sign-up for a subscription in three steps. completeRegistration prices the
 * request and saves it as a PaymentHistory that holds the whole request as JSON. For paid plans,
 * confirmPaymentAndActivate then checks the deposit status and issues a licence key; FREE and
 * TRIAL plans get their key at once. validateLicenceAndCreateAccount later turns that record into
 * a subscription, structure, Super Admin role and user account. The PaymentHistory is the state
 * shared between the steps: its paymentStatus, licenceKey, abonnementId and the
 * emailSent/whatsappSent flags tell each later call how far the flow has gone. Separate entry
 * points check a licence key or resend it by email or WhatsApp after a password check, and five
 * entry points forward to a remote API instead when the optional proxy service is present and
 * enabled.
 */
package com.pelralio.suite.store.services.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.dto.ConnexionRequest;
import com.pelralio.suite.store.dto.RegisterPayloadRequest;
import com.pelralio.suite.store.dto.ResendLicenceEmailRequest;
import com.pelralio.suite.store.messaging.dto.MessagingResponse;
import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.AbonnementInfos;
import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.models.CompletedInitialDatas;
import com.pelralio.suite.store.models.PaymentHistory;
import com.pelralio.suite.store.models.RegistrationPromoCode;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.PaymentMethod;
import com.pelralio.suite.store.models.enums.PaymentStatus;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.enums.SubscriptionMode;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.payment.PaymentService;
import com.pelralio.suite.store.payment.models.PawaPayDepositStatusResponse;
import com.pelralio.suite.store.payment.models.PaymentLinkRequest;
import com.pelralio.suite.store.payment.models.PaymentLinkResult;
import com.pelralio.suite.store.payment.models.enums.TransactionType;
import com.pelralio.suite.store.services.AbonnementInfosService;
import com.pelralio.suite.store.services.AbonnementService;
import com.pelralio.suite.store.services.AccessRoleService;
import com.pelralio.suite.store.services.CompletedInitialDatasService;
import com.pelralio.suite.store.services.CurrencyConverterService;
import com.pelralio.suite.store.services.NotificationService;
import com.pelralio.suite.store.services.PaymentHistoryService;
import com.pelralio.suite.store.services.RegistrationPromoCodeService;
import com.pelralio.suite.store.services.RegistrationService;
import com.pelralio.suite.store.services.RemoteApiProxyService;
import com.pelralio.suite.store.services.RoleIdStructureIdService;
import com.pelralio.suite.store.services.ShortLicenceService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.services.UserAccountService;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton service that calls many injected collaborators. Besides the collaborators it
 * keeps a password encoder, a JSON mapper and three promo-code fields as instance state; only
 * completeRegistration writes and reads the promo-code fields.
 */
@Service
@Slf4j
public class RegistrationServiceImpl implements RegistrationService {

    private static final Logger logger = LoggerFactory.getLogger(RegistrationServiceImpl.class);

    /**
     * Collaborators are field-injected by Spring, and each of them uses the default required mode
     * except remoteApiProxyService.
     */
    @Autowired
    private UserAccountService userAccountService;

    @Autowired
    private StructureService structureService;

    @Autowired
    private AbonnementService abonnementService;

    @Autowired
    private AccessRoleService accessRoleService;

    @Autowired
    private AbonnementInfosService abonnementInfosService;

    @Autowired
    private RoleIdStructureIdService roleIdStructureIdService;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private ShortLicenceService shortLicenceService;

    @Autowired
    private CurrencyConverterService currencyConverterService;

    @Autowired
    private PaymentHistoryService paymentHistoryService;

    @Autowired
    private PaymentService paymentService;

    @Autowired
    private RegistrationPromoCodeService registrationPromoCodeService;

    /**
     * Injected as a lazy proxy, so the real bean is resolved on first use. It builds the login
     * data returned at the end of account creation and for licences that are already activated.
     */
    @Autowired
    @Lazy
    private CompletedInitialDatasService completedInitialDatasService;

    /**
     * Optional bean that stays null when no matching bean exists. Each proxying entry point
     * therefore checks for null before calling isEnabled, and only then forwards the call.
     */
    @Autowired(required = false)
    private RemoteApiProxyService remoteApiProxyService;

    /**
     * Single BCrypt encoder for this service. It hashes the password when the user account is
     * built and checks submitted passwords against stored hashes in the account-creation and
     * resend flows. BCrypt salts each hash, so a stored value can only be compared through
     * matches, never with equals.
     */
    private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    /**
     * Default Jackson mapper. It writes the whole registration request into
     * PaymentHistory.registrationPayload as JSON and reads it back in the confirmation,
     * account-creation and resend flows. Stored JSON must still map onto RegisterPayloadRequest
     * when it is read back, or those flows answer with INVALID_REGISTRATION_DATA (or, in the
     * resend flows, fall back to blank names).
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Decodes and checks a licence key, and the method itself reads or writes no repository. A bad
     * signature, a past expiry date or any exception while decoding all give 402 Payment Required,
     * and a valid key returns the decoded LicenceData itself as the body. This method has no
     * remote-proxy branch, and validateLicenceAndCreateAccount answers the same two failures with
     * 400.
     */
    @Override
    @Transactional(rollbackFor = {Exception.class, RuntimeException.class})
    public ResponseEntity<?> validateLicence(String licenceKey) {
        try {
            // Decoding is done entirely by ShortLicenceService. Whatever it throws on malformed
            // input lands in the catch below and becomes a 402 with the exception message
            // appended.
            ShortLicenceService.LicenceData licenceData = shortLicenceService.decodeLicenceKey(licenceKey);

            if (!licenceData.isValid()) {

                return ResponseEntity.status(HttpStatus.PAYMENT_REQUIRED)
                        .body(new ReponseError(HttpStatus.PAYMENT_REQUIRED, "Clé de licence invalide ou signature incorrecte"));
            }

            // The expiry is compared with the current server time. isBefore is strict, so a key
            // whose expireAt equals the current instant still counts as valid.
            boolean isExpired = licenceData.getExpireAt().isBefore(OffsetDateTime.now());

            if (isExpired) {

                // Only this failure passes the EXPIRED_LICENCE code to ReponseError, so a client
                // can tell an expired key apart from an invalid one.
                return ResponseEntity.status(HttpStatus.PAYMENT_REQUIRED)
                        .body(new ReponseError(HttpStatus.PAYMENT_REQUIRED, "La licence a expiré le " + licenceData.getExpireAt().toString(), "EXPIRED_LICENCE", null));
            }

            return ResponseEntity.ok(licenceData);

        } catch (Exception e) {
            // The key itself is written to the error log, next to the stack trace.
            logger.error("Erreur lors de la validation de la licence: {}", licenceKey, e);

            return ResponseEntity.status(HttpStatus.PAYMENT_REQUIRED)
                    .body(new ReponseError(HttpStatus.PAYMENT_REQUIRED, "Erreur lors de la validation: " + e.getMessage()));
        }
    }

    /**
     * Promo code accepted for the current completeRegistration call. That method clears it on
     * entry, sets it when validatePromoCode accepts the input, and copies its code text into the
     * PaymentHistory it builds.
     */
    RegistrationPromoCode validatedPromoCode = null;
    /**
     * Amount removed by the promo code, in the local currency. It stays 0.0 when no valid code
     * applies and is stored on the PaymentHistory as discountAmount.
     */
    double discountAmount = 0.0;
    /**
     * Share credited for the promo code, computed on the already discounted amount. It is stored
     * on the PaymentHistory and later handed to the promo usage statistics when the account is
     * created.
     */
    double restourneAmount = 0.0;

    /**
     * First step of sign-up. It validates the request, refuses a phone whose subscription already
     * holds a licence key, normalises FREE and TRIAL plans, prices DIRECT_PAYMENT plans (with an
     * optional promo code) and saves one PaymentHistory that embeds the serialized request. Paid
     * plans come back PENDING, with a payment URL and an ID from the payment link. FREE and TRIAL
     * come back SUCCEEDED, with a licence key and notifications already sent. No user, structure
     * or subscription is created here, and any exception becomes a 500 REGISTRATION_FAILED.
     */
    @Override
    public ResponseEntity<?> completeRegistration(RegisterPayloadRequest payload) {
        // Proxy vers l'API distante si activé
        if (remoteApiProxyService != null && remoteApiProxyService.isEnabled()) {
            // Forwarded unchanged, and the remote response is parsed as a PaymentHistory. None of
            // the local checks below run on this path.
            return remoteApiProxyService.forwardPost("/api/register/complete", payload, PaymentHistory.class);
        }

        // Réinitialiser l'état du code promo avant chaque inscription
        validatedPromoCode = null;
        discountAmount = 0.0;
        restourneAmount = 0.0;

        try {
            // validatePayload logs the first failing field and returns false, so the client only
            // sees a generic VALIDATION_ERROR. Once it passes, the code below reads step data,
            // user info, company info and metadata without further null checks.
            if (!validatePayload(payload)) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                            "VALIDATION_ERROR: Les informations fournies sont incomplètes ou invalides. Veuillez vérifier tous les champs."));
            }

            // The phone is used exactly as typed, neither trimmed nor normalised. '+12345678' and
            // '12345678' are therefore different numbers for the existence check here and for
            // every later lookup by phone.
            String phone = payload.getStep3Data().getUserInfo().getPhone();

            // An existing phone only blocks sign-up when that account's subscription, looked up by
            // the account's apiObjetId, already holds a non-empty licence key. An account with no
            // subscription, or one without a key, lets the request through and a new registration
            // record is made.
            if (userAccountService.existsByPhone(phone)) {
                // Vérifier si le compte a une licence active
                Optional<UserAccount> existingUser = userAccountService.getUserAccountByPhone(phone);
                if (existingUser.isPresent()) {
                    Optional<Abonnement> existingAbonnement = abonnementService.getAbonnementByApiObjetId(existingUser.get().getApiObjetId());
                    // A null and an empty licence key are treated alike, as "no active licence".
                    if (existingAbonnement.isPresent() && existingAbonnement.get().getLicenceKey() != null 
                            && !existingAbonnement.get().getLicenceKey().isEmpty()) {
                        // Le compte existe et a une licence active, on rejette l'inscription
                        return ResponseEntity.status(HttpStatus.CONFLICT)
                                .body(new ReponseError(HttpStatus.CONFLICT, 
                                    "PHONE_ALREADY_EXISTS: Un compte actif existe déjà avec ce numéro de téléphone. Veuillez vous connecter."));
                    }
                }
            }

            // FREE plans are forced to 1200 months (100 years), one structure and zero training
            // days, whatever the client sent. The request object itself is changed, so these
            // values are what get stored, serialized and later read back.
            if (payload.getStep2Data().getSubscriptionMode() == SubscriptionMode.FREE) {
                payload.getStep2Data().setDurationMonths(1200);
                payload.getStep2Data().setNumberOfStructures(1);
                payload.getStep2Data().setFormationDays(0);
            } else if (payload.getStep2Data().getSubscriptionMode() == SubscriptionMode.TRIAL) {
                // TRIAL plans get one month and one structure, and their formation days are left
                // as sent. Like the FREE branch, this changes the request, so the JSON stored
                // below already holds these values.
                payload.getStep2Data().setDurationMonths(1);
                payload.getStep2Data().setNumberOfStructures(1);
            }

            // Fresh identifier that ties together every record of this registration. It becomes
            // the PaymentHistory apiObjetId, the orderId of the payment link and the first
            // argument of licence generation. Later it is also the apiObjetId of the subscription,
            // structure, role, user and link record created from this history.
            String apiObjectId = UUID.randomUUID().toString();
            // Pricing settings are fetched for every plan mode. A missing settings record
            // therefore makes FREE and TRIAL sign-up fail too: the RuntimeException reaches the
            // outer catch and the call ends with REGISTRATION_FAILED.
            AbonnementInfos abonnementInfos = abonnementInfosService.getAbonnementInfos()
                    .orElseThrow(() -> new RuntimeException("error.abonnement.info.not.found"));

            // Prices in AbonnementInfos are in euros. The country code in the metadata picks the
            // local currency, and the EUR to local rate converts each unit price inside getAmount.
            String currencyCode = currencyConverterService.getCurrencyFromCountry(payload.getMetadata().getCountryCode());
            double rate = currencyConverterService.getRate("EUR", currencyCode);
            // Non-paying modes store an amount of 0, and only DIRECT_PAYMENT goes through
            // getAmount.
            double amount = payload.getStep2Data().getSubscriptionMode() == SubscriptionMode.DIRECT_PAYMENT ? getAmount(abonnementInfos, payload, rate) : 0d;

            // Validation et application du code promo
            String promoCodeInput = payload.getStep2Data().getPromoCode();

            // A promo code is considered only for DIRECT_PAYMENT with non-blank input. An invalid
            // code is just logged, the full price stands, and the registration carries on without
            // a promo.
            if (promoCodeInput != null && !promoCodeInput.trim().isEmpty() && payload.getStep2Data().getSubscriptionMode() == SubscriptionMode.DIRECT_PAYMENT) {
                var validation = registrationPromoCodeService.validatePromoCode(promoCodeInput);
                if (validation.isValid()) {
                    validatedPromoCode = validation.getPromoCode();
                    double originalAmount = amount;
                    // The order of these three calls matters. The discount is computed on the
                    // original amount, the amount is then reduced by applyDiscount, and the share
                    // is computed on the reduced amount. How each figure follows from the code's
                    // settings is decided by RegistrationPromoCodeService.
                    discountAmount = registrationPromoCodeService.calculateDiscountAmount(amount, validatedPromoCode);
                    amount = registrationPromoCodeService.applyDiscount(amount, validatedPromoCode);
                    restourneAmount = registrationPromoCodeService.calculateRestourne(amount, validatedPromoCode);

                    logger.info("""
                            Code promo '{}' appliqué pour le réabonnement :
                            - Montant original    : {} {}
                            - Réduction appliquée : -{} {}
                            - Montant final       : {} {}
                            - Restourne promoteur : {} {}
                            """,
                            promoCodeInput,
                            originalAmount,
                            currencyCode,
                            discountAmount,
                            currencyCode,
                            amount,
                            currencyCode,
                            restourneAmount,
                            currencyCode);

                } else {
                    logger.warn("Le code promo {} est invalide", promoCodeInput);
                }

            }

            // Record of this registration attempt. Later steps receive only its ID or licence key,
            // so everything they need is stored on it: amount, currency, duration, contact
            // details, promo figures and the full request.
            PaymentHistory paymentHistory = new PaymentHistory();
            paymentHistory.setApiObjetId(apiObjectId);
            // abonnementId stays null until validateLicenceAndCreateAccount fills it. The
            // confirmation, account-creation and resend flows branch on this value to know whether
            // the account exists yet.
            paymentHistory.setAbonnementId(null);
            paymentHistory.setAmount(amount);
            paymentHistory.setCurrency(currencyCode);
            paymentHistory.setCallingCode(payload.getMetadata().getCallingCode());
            paymentHistory.setCountryCode(payload.getMetadata().getCountryCode());
            paymentHistory.setPaymentMethod(PaymentMethod.PAWA_PAY);
            // Starts PENDING. The else branch below switches FREE and TRIAL to SUCCEEDED before
            // saving.
            paymentHistory.setPaymentStatus(PaymentStatus.PENDING);
            paymentHistory.setSubscriptionMode(payload.getStep2Data().getSubscriptionMode());
            paymentHistory.setDurationMonths(payload.getStep2Data().getDurationMonths());
            paymentHistory.setNumberOfStructures(payload.getStep2Data().getNumberOfStructures());
            paymentHistory.setDescription(String.format("Abonnement %s - %s structures pour %d mois - %s",
                    payload.getStep2Data().getSubscriptionMode(),
                    payload.getStep2Data().getNumberOfStructures(),
                    payload.getStep2Data().getDurationMonths(),
                    payload.getStep3Data().getCompanyInfo().getCompanyName()));
            paymentHistory.setCustomerEmail(payload.getStep3Data().getUserInfo().getEmail());
            paymentHistory.setCustomerPhone(phone);
            paymentHistory.setAppName(payload.getMetadata().getPackageName());
            paymentHistory.setEmailSent(false);
            paymentHistory.setWhatsappSent(false);
            // Promo figures are copied from the instance fields. Both stay 0.0 when no valid code
            // was applied.
            paymentHistory.setDiscountAmount(discountAmount);
            paymentHistory.setRestourneAmount(restourneAmount);
            // Only the code text is kept. validateLicenceAndCreateAccount looks the code up again
            // by this text to record its usage.
            paymentHistory.setPromoCode(validatedPromoCode != null ? validatedPromoCode.getCodePromo() : null);
            try {
                // The whole request, already normalised for FREE and TRIAL, is stored as JSON.
                // confirmPaymentAndActivate, validateLicenceAndCreateAccount and the resend
                // methods rebuild a RegisterPayloadRequest from it. A serialization failure
                // returns 500 before any payment link is requested or anything is saved.
                paymentHistory.setRegistrationPayload(objectMapper.writeValueAsString(payload));
            } catch (Exception e) {
                logger.error("Erreur lors de la sérialisation du payload", e);
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "SERIALIZATION_ERROR: Erreur lors du traitement des données. Veuillez réessayer."));
            }



            // Paid plans request a hosted payment link before anything is saved. amount and
            // netAmount are both the possibly discounted amount, fees and tax are zero, and
            // orderId is the registration identifier. An exception here reaches the outer catch,
            // so no PaymentHistory is stored for the attempt.
            if (payload.getStep2Data().getSubscriptionMode() == SubscriptionMode.DIRECT_PAYMENT) {
                PaymentLinkResult paymentLinkResult = paymentService.getPaymentLink(PaymentLinkRequest.builder()
                        .title("Suite Business +")
                        .subTitle(paymentHistory.getDurationMonths() + " Months")
                        .orderId(apiObjectId)
                        .amount(BigDecimal.valueOf(paymentHistory.getAmount().doubleValue()))
                        .netAmount(BigDecimal.valueOf(paymentHistory.getAmount().doubleValue()))
                        .currency(paymentHistory.getCurrency())
                        .fees(BigDecimal.ZERO)
                        .taxPercentage(BigDecimal.ZERO)
                        .type(TransactionType.CASH_IN)
                        .countryCode(payload.getMetadata().getCountryCode())
                        .callingCode(payload.getMetadata().getCallingCode())
                        .build());

                // The transaction ID from the payment link becomes the PaymentHistory ID. This is
                // what lets confirmPaymentAndActivate pass getId() straight to checkDepositStatus.
                paymentHistory.setId(paymentLinkResult.getTransactionId());
                paymentHistory.setPaiementUrl(paymentLinkResult.getUrl());
            } else {
                // FREE and TRIAL have nothing to pay, so they get a random ID and are marked
                // SUCCEEDED at once.
                paymentHistory.setId(UUID.randomUUID().toString());
                paymentHistory.setPaymentStatus(PaymentStatus.SUCCEEDED);
            }


            // The saved copy returned here is used from now on. The licence code below reads
            // createAt from it as the start of the licence period.
            PaymentHistory created = paymentHistoryService.createPaymentHistory(paymentHistory);

            // Pour FREE/TRIAL : générer la licence et envoyer les notifications immédiatement
            if (created.getSubscriptionMode() == SubscriptionMode.FREE ||
                    created.getSubscriptionMode() == SubscriptionMode.TRIAL) {

                // The licence period runs from createAt for durationMonths months, with 1 as
                // fallback when durationMonths is null. For example, a TRIAL created on the 10th
                // of a month expires on the 10th of the next, and a FREE plan, normalised to 1200
                // months, runs 100 years.
                String licenceKey = shortLicenceService.generateLicenceKey(
                        created.getApiObjetId(),
                        created.getCreateAt(),
                        created.getCreateAt().plusMonths(created.getDurationMonths() != null ? created.getDurationMonths() : 1),
                        created.getSubscriptionMode()
                );

                created.setLicenceKey(licenceKey);
                created.setPaymentDate(OffsetDateTime.now());
                // Saved before notifying, so the stored licence key does not depend on the
                // notification succeeding.
                paymentHistoryService.updatePaymentHistory(created);


                // sendLicenceNotification catches and logs its own errors and saves the sent flags
                // itself. A failed send therefore still leaves this call answering 200.
                sendLicenceNotification(created, payload);
            }
            // The body is the saved PaymentHistory. For paid plans the client reads paiementUrl
            // and the ID to confirm later; for FREE and TRIAL the body already carries the licence
            // key.
            return ResponseEntity.ok(created);

        } catch (Exception e) {
            logger.error("Erreur lors de l'inscription", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                        "REGISTRATION_FAILED: Une erreur est survenue lors de l'inscription. Veuillez réessayer. Si le problème persiste, contactez le support."));
        }
    }

    /**
     * Vérifie le statut du paiement, puis génère la clé de licence et envoie les notifications
     * lorsque le paiement est confirmé (mise à jour du document PaymentHistory existant)
     *
     * @param paymentHistoryId ID de l'historique de paiement à traiter
     * @return ResponseEntity avec le résultat de l'activation
     */
    @Override
    @Transactional(rollbackFor = {Exception.class, RuntimeException.class})
    public ResponseEntity<?> confirmPaymentAndActivate(String paymentHistoryId) {
        // Proxy vers l'API distante si activé
        if (remoteApiProxyService != null && remoteApiProxyService.isEnabled()) {
            // The ID travels as a query parameter with no request body, and a null ID becomes an
            // empty parameter value.
            String path = "/api/register/confirm-payment?paymentHistoryId=" +
                    (paymentHistoryId != null ? paymentHistoryId : "");
            return remoteApiProxyService.forwardPost(path, null, PaymentHistory.class);
        }

        // Each call re-reads the record from storage, refreshes the status for paid plans and only
        // goes further when the status is SUCCEEDED. The same ID can therefore be submitted
        // repeatedly until payment settles.
        try {
            // 0. Vérifier la validité du paymentHistoryId
            if (paymentHistoryId == null || paymentHistoryId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                            "MISSING_PAYMENT_ID: L'identifiant de paiement est requis."));
            }

            // 1. Charger le PaymentHistory par ID
            PaymentHistory paymentHistory = paymentHistoryService.getPaymentHistoryById(paymentHistoryId)
                    .orElseThrow(() -> new RuntimeException("error.payment.history.not.found : " + paymentHistoryId));

            // Only DIRECT_PAYMENT records are checked against the deposit status. Records for FREE
            // and TRIAL made by completeRegistration are already SUCCEEDED.
            if (paymentHistory.getSubscriptionMode() == SubscriptionMode.DIRECT_PAYMENT) {
                // Vérifier le statut du paiement
                PawaPayDepositStatusResponse pawaPayDepositStatusResponse = paymentService.checkDepositStatus(paymentHistory.getId());

                // When the deposit is not found, the stored status stays as it was and nothing is
                // written.
                if (pawaPayDepositStatusResponse.getStatus() == PawaPayDepositStatusResponse.GlobalStatus.FOUND) {

                    // Deposit states map as follows: COMPLETED gives SUCCEEDED; PROCESSING,
                    // IN_RECONCILIATION or ACCEPTED give PENDING; any other state gives FAILED.
                    // The result replaces the stored status on each call, so a later call can move
                    // it again.
                    if (pawaPayDepositStatusResponse.getData().getStatus() == PawaPayDepositStatusResponse.DepositStatus.COMPLETED) {
                        paymentHistory.setPaymentStatus(PaymentStatus.SUCCEEDED);
                    } else if (pawaPayDepositStatusResponse.getData().getStatus() == PawaPayDepositStatusResponse.DepositStatus.PROCESSING
                            || pawaPayDepositStatusResponse.getData().getStatus() == PawaPayDepositStatusResponse.DepositStatus.IN_RECONCILIATION
                            || pawaPayDepositStatusResponse.getData().getStatus() == PawaPayDepositStatusResponse.DepositStatus.ACCEPTED) {
                        paymentHistory.setPaymentStatus(PaymentStatus.PENDING);
                    } else {
                        paymentHistory.setPaymentStatus(PaymentStatus.FAILED);
                    }

                    // Saved before the SUCCEEDED check, so a FAILED or PENDING outcome is recorded
                    // even though the method returns right after.
                    paymentHistoryService.updatePaymentHistory(paymentHistory);
                }
            }

            // 2. Vérifier que le paiement est confirmé
            if (paymentHistory.getPaymentStatus() != PaymentStatus.SUCCEEDED) {
                // An unpaid or failed payment is answered with 200 and the record itself, not with
                // an error. The caller has to read paymentStatus to tell the cases apart.
                return ResponseEntity.ok().body(paymentHistory);
            }

            // 3. Vérifier si l'abonnement existe déjà (déjà activé)
            if (paymentHistory.getAbonnementId() != null && !paymentHistory.getAbonnementId().isEmpty()) {
                // L'abonnement existe déjà, récupérer l'abonnement et envoyer les notifications si nécessaire
                Abonnement existingAbonnement = abonnementService.getAbonnementById(paymentHistory.getAbonnementId())
                        .orElseThrow(() -> new RuntimeException("error.subscription.not.found"));

                // Générer la clé de licence si elle n'existe pas encore
                if (paymentHistory.getLicenceKey() == null || paymentHistory.getLicenceKey().isEmpty()) {
                    // Back-fill path for a record that is already linked to a subscription but
                    // still has no key. The same key is written to both the subscription and the
                    // PaymentHistory, and both are saved.
                    String licenceKey = shortLicenceService.generateLicenceKey(
                            paymentHistory.getApiObjetId(),
                            paymentHistory.getCreateAt(),
                            paymentHistory.getCreateAt().plusMonths(paymentHistory.getDurationMonths()),
                            paymentHistory.getSubscriptionMode()
                    );

                    paymentHistory.setLicenceKey(licenceKey);
                    existingAbonnement.setLicenceKey(licenceKey);
                    abonnementService.updateAbonnement(existingAbonnement);
                    paymentHistoryService.updatePaymentHistory(paymentHistory);
                }

                // Envoyer les notifications si pas encore envoyées
                sendNotifications(paymentHistory, existingAbonnement);
                // On this path no new licence period starts. sendNotifications takes the names and
                // dates from the existing subscription and its first structure.
                return ResponseEntity.ok(paymentHistory);
            }

            // 4. Vérifier que registrationPayload existe
            if (paymentHistory.getRegistrationPayload() == null || paymentHistory.getRegistrationPayload().isEmpty()) {
                // Without the stored request there are no names to build the notification from, so
                // the call stops with 500 before any key is generated.
                logger.error("RegistrationPayload manquant pour PaymentHistory ID: {}", paymentHistoryId);
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "MISSING_REGISTRATION_DATA: Les données d'inscription sont manquantes. Veuillez contacter le support."));
            }

            // 5. Désérialiser registrationPayload en RegisterPayloadRequest
            RegisterPayloadRequest payload;
            try {
                // Rebuilds the original request from the stored JSON. Here it is needed only for
                // the names passed to the notification.
                payload = objectMapper.readValue(paymentHistory.getRegistrationPayload(), RegisterPayloadRequest.class);
            } catch (Exception e) {
                logger.error("Erreur lors de la désérialisation du payload pour PaymentHistory ID: {}", paymentHistoryId, e);
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "INVALID_REGISTRATION_DATA: Les données d'inscription sont invalides. Veuillez contacter le support."));
            }

            // 6. Générer la clé de licence
            String licenceKey = shortLicenceService.generateLicenceKey(
                    paymentHistory.getApiObjetId(),
                    paymentHistory.getCreateAt(),
                    paymentHistory.getCreateAt().plusMonths(paymentHistory.getDurationMonths()),
                    paymentHistory.getSubscriptionMode()
            );

            // 7. Mettre à jour PaymentHistory avec la clé de licence et la date de paiement
            paymentHistory.setLicenceKey(licenceKey);
            // paymentDate records when this activation step ran.
            paymentHistory.setPaymentDate(OffsetDateTime.now());
            // The key is saved before the notification is sent, so the stored key does not depend
            // on sending succeeding.
            paymentHistoryService.updatePaymentHistory(paymentHistory);

            // 8. Envoyer les notifications (email + WhatsApp)
            sendLicenceNotification(paymentHistory, payload);

            // abonnementId is still empty at this point. The subscription and account are only
            // created when the client calls validateLicenceAndCreateAccount with this key.
            return ResponseEntity.ok(paymentHistory);

        } catch (Exception e) {
            logger.error("Erreur lors de l'activation du compte pour PaymentHistory ID: {}", paymentHistoryId, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                        "ACTIVATION_FAILED: Une erreur est survenue lors de l'activation de votre compte. Veuillez contacter le support."));
        }
    }

    /**
     * Envoie les notifications de licence (email + WhatsApp) avec la clé de licence
     *
     * @param paymentHistory L'historique de paiement avec clé de licence
     * @param payload        Les données d'inscription
     */
    public void sendLicenceNotification(PaymentHistory paymentHistory, RegisterPayloadRequest payload) {
        // whatsappSent alone is the duplicate guard. Both flags are set together after one
        // combined notification call, so a repeated confirmation does not send again.
        try {
            // Éviter les doublons : vérifier si déjà envoyé
            if (paymentHistory.getWhatsappSent() != null && paymentHistory.getWhatsappSent()) {
                return;
            }

            // Names come from the stored registration request rather than from a UserAccount,
            // since both callers run this before any account exists.
            String firstName = payload.getStep3Data().getUserInfo().getFirstName();
            String lastName = payload.getStep3Data().getUserInfo().getLastName();
            String companyName = payload.getStep3Data().getCompanyInfo().getCompanyName();

            // Calculer la date d'expiration
            OffsetDateTime expireAt = paymentHistory.getCreateAt().plusMonths(paymentHistory.getDurationMonths());

            // One call covers both email and WhatsApp. The expiry passed is createAt plus
            // durationMonths, recomputed here, which matches the period used when the key was
            // generated.
            notificationService.sendCompleteNotification(
                    paymentHistory.getCustomerEmail(),
                    paymentHistory.getCustomerPhone(),
                    firstName,
                    lastName,
                    paymentHistory.getLicenceKey(),
                    companyName,
                    paymentHistory.getTransactionReference(),
                    paymentHistory.getAmount(),
                    paymentHistory.getCurrency(),
                    expireAt,
                    paymentHistory.getCreateAt(),
                    paymentHistory.getSubscriptionMode()
            );

            // Mettre à jour les statuts email et WhatsApp
            paymentHistory.setEmailSent(true);
            paymentHistory.setWhatsappSent(true);
            // Flags are set and saved only after sendCompleteNotification returns without
            // throwing. Any exception, including one from this update, is logged and ignored, so
            // the caller's response is not affected.
            paymentHistoryService.updatePaymentHistory(paymentHistory);

        } catch (Exception e) {
            // Ne pas échouer si l'envoi des notifications échoue
            logger.error("Erreur envoi notifications licence PaymentHistory ID: {}", paymentHistory.getId(), e);
        }
    }

    /**
     * Notification path for a record whose subscription already exists. The recipient's name and
     * the company come from the subscription's first structure and the first user found for it,
     * and the dates come from the subscription instead of the PaymentHistory. Like
     * sendLicenceNotification, it skips when whatsappSent is already true and logs and swallows
     * its exceptions.
     */
    private void sendNotifications(PaymentHistory paymentHistory, Abonnement abonnement) {
        try {
            // Éviter les doublons : vérifier si déjà envoyé
            if (paymentHistory.getWhatsappSent() != null && paymentHistory.getWhatsappSent()) {
                return;
            }

            // Récupérer l'utilisateur admin via structureId de l'abonnement
            List<String> structureIds = abonnement.getStructureIds();
            // A subscription without structures gives no recipient name. Nothing is sent and the
            // flags stay false, so a later call can try again.
            if (structureIds == null || structureIds.isEmpty()) {
                logger.warn("Aucune structure associée à l'abonnement ID: {}", abonnement.getId());
                return;
            }

            // Only the first structure ID is used. A missing structure throws into the catch
            // below, which only logs it.
            Structure structure = structureService.getStructureById(structureIds.getFirst())
                    .orElseThrow(() -> new RuntimeException("error.structure.not.found"));

            // Récupérer le premier utilisateur (admin) de la structure avec pagination
            Pageable pageable = PageRequest.of(0, 10);
            // Only the first page of at most 10 users is fetched, and its first element is taken
            // as the admin. Which user comes first depends on the ordering used by
            // getUserAccountsByStructureId.
            Page<UserAccount> usersPage = userAccountService.getUserAccountsByStructureId(structure.getId(), pageable);
            List<UserAccount> users = usersPage.getContent();

            if (users.isEmpty()) {
                logger.warn("Aucun utilisateur trouvé pour la structure ID: {}", structure.getId());
                return;
            }

            UserAccount adminUser = users.getFirst();

            // Email and phone still come from the PaymentHistory, so the message goes to the
            // contact given at sign-up even if the user's details have changed since.
            notificationService.sendCompleteNotification(
                    paymentHistory.getCustomerEmail(),
                    paymentHistory.getCustomerPhone(),
                    adminUser.getFirstName(),
                    adminUser.getLastName(),
                    paymentHistory.getLicenceKey(),
                    structure.getName(),
                    paymentHistory.getTransactionReference(),
                    paymentHistory.getAmount(),
                    paymentHistory.getCurrency(),
                    abonnement.getExpireAt(),
                    abonnement.getCreateAt(),
                    abonnement.getSubscriptionMode()
            );

            // Mettre à jour les statuts email et WhatsApp
            paymentHistory.setEmailSent(true);
            paymentHistory.setWhatsappSent(true);
            // Same flag handling as sendLicenceNotification: both flags are set only after the
            // send returns, and then saved.
            paymentHistoryService.updatePaymentHistory(paymentHistory);

        } catch (Exception e) {
            // Ne pas échouer si l'envoi des notifications échoue
            logger.error("Erreur envoi notifications PaymentHistory ID: {}", paymentHistory.getId(), e);
        }
    }

    /**
     * Builds, without saving, a PaymentHistory for a subscription that already exists. Unlike
     * completeRegistration, it links abonnementId, takes the mode and apiObjetId from the
     * subscription, sets paymentDate and both timestamps to now, and stores no registration
     * payload or promo figures. For DIRECT_PAYMENT it requests a payment link whose orderId is the
     * subscription ID, and the link's transaction ID becomes the record ID.
     */
    private PaymentHistory createPaymentHistoryRecord(AbonnementInfos abonnementInfos,
                                                      Abonnement abonnement,
                                                      RegisterPayloadRequest payload) {
        String description = String.format("Abonnement %s - %s structures pour %d mois - %s",
                payload.getStep2Data().getSubscriptionMode(),
                payload.getStep2Data().getNumberOfStructures(),
                payload.getStep2Data().getDurationMonths(),
                payload.getStep3Data().getCompanyInfo().getCompanyName());

        // Same EUR-based conversion as in completeRegistration. The amount below is priced from
        // the request's step 2 data, while the mode comes from the subscription.
        String currencyCode = currencyConverterService.getCurrencyFromCountry(payload.getMetadata().getCountryCode());
        double rate = currencyConverterService.getRate("EUR", currencyCode);

        double amount = abonnement.getSubscriptionMode() == SubscriptionMode.DIRECT_PAYMENT ? getAmount(abonnementInfos, payload, rate) : 0d;

        PaymentHistory paymentHistory = new PaymentHistory();
        paymentHistory.setApiObjetId(abonnement.getApiObjetId());
        paymentHistory.setAbonnementId(abonnement.getId());
        paymentHistory.setAmount(amount);
        paymentHistory.setCurrency(currencyConverterService.getCurrencyFromCountry(payload.getMetadata().getCountryCode()));
        paymentHistory.setCallingCode(payload.getMetadata().getCallingCode());
        paymentHistory.setCountryCode(payload.getMetadata().getCountryCode());
        paymentHistory.setPaymentMethod(PaymentMethod.PAWA_PAY);
        paymentHistory.setPaymentStatus(PaymentStatus.PENDING);
        paymentHistory.setSubscriptionMode(abonnement.getSubscriptionMode());
        // paymentDate is set to now at build time, even while the status is still PENDING.
        paymentHistory.setPaymentDate(OffsetDateTime.now());
        paymentHistory.setDurationMonths(payload.getStep2Data().getDurationMonths());
        paymentHistory.setNumberOfStructures(payload.getStep2Data().getNumberOfStructures());
        paymentHistory.setDescription(description);
        paymentHistory.setCustomerEmail(payload.getStep3Data().getUserInfo().getEmail());
        paymentHistory.setCustomerPhone(payload.getStep3Data().getUserInfo().getPhone());
        paymentHistory.setAppName(payload.getMetadata().getPackageName());
        paymentHistory.setEmailSent(false);
        paymentHistory.setWhatsappSent(false);
        paymentHistory.setCreateAt(OffsetDateTime.now());
        paymentHistory.setUpdateAt(OffsetDateTime.now());

        if (abonnement.getSubscriptionMode() == SubscriptionMode.DIRECT_PAYMENT) {
            // The payment link here uses the subscription ID as orderId, not an apiObjetId. The
            // confirmation flow looks records up by the transaction ID, whatever orderId was used.
            PaymentLinkResult paymentLinkResult = paymentService.getPaymentLink(PaymentLinkRequest.builder()
                    .title("Suiite Business +")
                    .subTitle(paymentHistory.getDurationMonths() + " Months")
                    .orderId(paymentHistory.getAbonnementId())
                    .amount(BigDecimal.valueOf(paymentHistory.getAmount().doubleValue()))
                    .netAmount(BigDecimal.valueOf(paymentHistory.getAmount().doubleValue()))
                    .currency(paymentHistory.getCurrency())
                    .fees(BigDecimal.ZERO)
                    .taxPercentage(BigDecimal.ZERO)
                    .type(TransactionType.CASH_IN)
                    .countryCode(payload.getMetadata().getCountryCode())
                    .callingCode(payload.getMetadata().getCallingCode())
                    .build());

            paymentHistory.setId(paymentLinkResult.getTransactionId());
            paymentHistory.setPaiementUrl(paymentLinkResult.getUrl());
        } else {
            // Non-paying modes get a random ID. Here their status stays PENDING, whereas
            // completeRegistration marks them SUCCEEDED.
            paymentHistory.setId(UUID.randomUUID().toString());
        }

        // The caller has to save the returned record. Nothing is persisted here, although for
        // DIRECT_PAYMENT a payment link has already been requested.
        return paymentHistory;
    }

    /**
     * Calcule le montant total de l'abonnement avec formation et SuiteCare
     */
    private static double getAmount(AbonnementInfos abonnementInfos, RegisterPayloadRequest payload, double rate) {
        // All three unit prices are stored in euros and converted with the same rate before any
        // multiplication.
        double baseCost = abonnementInfos.getBaseCost() * rate;
        // When includeFormation is off, training costs nothing whatever formationDays says.
        double formationCostPeerDays = payload.getStep2Data().getIncludeFormation() ? abonnementInfos.getFormationCostPeerDays() * rate : 0d;
        // When includeSuiteCare is off, this monthly add-on costs nothing.
        double suiteCarePlusPeerMonthCost = payload.getStep2Data().getIncludeSuiteCare() ? abonnementInfos.getSuiteCarePlusPeerMonthCost() * rate : 0d;
        // The duration discount applies only to the base cost. The monthly add-on and the training
        // days are charged in full.
        double reductionFactor = getReduction(abonnementInfos, payload.getStep2Data().getDurationMonths());
        // Example with rate 655, baseCost 10, oneYearReduction 20, add-on 2 per month, training 50
        // per day, 2 structures, 12 months and 3 days. That gives 6550 × 0.8 × 2 × 12 = 125,760,
        // plus 1310 × 2 × 12 = 31,440, plus 32,750 × 3 = 98,250, so 255,450 in the local currency.
        // Training is charged per day only, not per structure.
        return (baseCost * reductionFactor * payload.getStep2Data().getNumberOfStructures() * payload.getStep2Data().getDurationMonths())
                + (suiteCarePlusPeerMonthCost * payload.getStep2Data().getNumberOfStructures() * payload.getStep2Data().getDurationMonths())
                + (formationCostPeerDays * payload.getStep2Data().getFormationDays());
    }

    /**
     * Obtient le facteur de réduction selon la durée
     */
    private static double getReduction(AbonnementInfos abonnementInfos, int durationInMonths) {
        // With no tier reached the reduction stays 0, so durations of 1 or 2 months pay full
        // price.
        double reduction = 0d;
        // Tiers are checked from longest to shortest, and the first threshold reached wins. 12 or
        // more months use oneYearReduction, 9 to 11 the nine-month value, 6 to 8 the six-month
        // value, and 3 to 5 getTreeMonthReduction.
        if (durationInMonths >= 12) {
            reduction = abonnementInfos.getOneYearReduction();
        } else if (durationInMonths >= 9) {
            reduction = abonnementInfos.getNineMonthReduction();
        } else if (durationInMonths >= 6) {
            reduction = abonnementInfos.getSixMonthReduction();
        } else if (durationInMonths >= 3) {
            reduction = abonnementInfos.getTreeMonthReduction();
        }
        // The reduction is a percentage turned into a multiplier: 15 gives 1 − 0.15 = 0.85, and 7
        // months with a six-month reduction of 10 gives 0.9.
        return 1d - (reduction / 100d);
    }

    /**
     * Checks the request in a fixed order and stops at the first problem, logging which one and
     * returning false. A true result means step 1 to 3 data, user, company and address info and
     * the metadata are all present, and the required text fields hold non-blank values.
     */
    public boolean validatePayload(RegisterPayloadRequest payload) {
        if (payload == null) {
            logger.error("Payload null");
            return false;
        }

        // Step1Data: Type d'activité
        if (payload.getStep1Data() == null || payload.getStep1Data().getBusinessType() == null) {
            logger.error("Step1Data manquant ou invalide - Type d'activité requis");
            return false;
        }

        // Step2Data: Mode d'abonnement
        if (payload.getStep2Data() == null || payload.getStep2Data().getSubscriptionMode() == null) {
            logger.error("Step2Data manquant ou invalide - Mode d'abonnement requis");
            return false;
        }

        // Step3Data: Informations utilisateur
        if (payload.getStep3Data() == null) {
            logger.error("Step3Data manquant");
            return false;
        }

        if (payload.getStep3Data().getUserInfo() == null) {
            logger.error("UserInfo manquant");
            return false;
        }

        if (payload.getStep3Data().getCompanyInfo() == null) {
            logger.error("CompanyInfo manquant");
            return false;
        }

        if (payload.getStep3Data().getAddressInfo() == null) {
            logger.error("AddressInfo manquant");
            return false;
        }

        // UserInfo: champs obligatoires
        RegisterPayloadRequest.Step3UserData user = payload.getStep3Data().getUserInfo();

        // Names must contain at least one non-space character. They are stored as sent, without
        // trimming.
        if (user.getFirstName() == null || user.getFirstName().trim().isEmpty()) {
            logger.error("Prénom manquant");
            return false;
        }

        if (user.getLastName() == null || user.getLastName().trim().isEmpty()) {
            logger.error("Nom manquant");
            return false;
        }

        // After this presence check, the phone must match an optional '+' followed by 8 to 15
        // digits and nothing else. '+12345678' passes, while '12 345 678' and '123-4567-89' fail.
        if (user.getPhone() == null || user.getPhone().trim().isEmpty()) {
            logger.error("Téléphone manquant");
            return false;
        }

        // Validation format téléphone
        if (!user.getPhone().matches("^\\+?[0-9]{8,15}$")) {
            logger.error("Format téléphone invalide: {}", user.getPhone());
            return false;
        }

        // The password is first rejected when blank, then its length is counted on the raw string,
        // so spaces count. Seven spaces followed by one letter passes both checks.
        if (user.getPassword() == null || user.getPassword().trim().isEmpty()) {
            logger.error("Mot de passe manquant");
            return false;
        }

        if (user.getPassword().length() < 8) {
            logger.error("Mot de passe trop court (minimum 8 caractères)");
            return false;
        }

        // Validation format email si fourni
        if (user.getEmail() != null && !user.getEmail().trim().isEmpty()) {
            String emailRegex = "^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$";
            if (!user.getEmail().matches(emailRegex)) {
                logger.error("Format email invalide: {}", user.getEmail());
                return false;
            }
        }

        // CompanyInfo: Vérifier companyName
        RegisterPayloadRequest.Step3CompanyData company = payload.getStep3Data().getCompanyInfo();
        // Only the company name is required from the company info. The company email, phone and
        // VAT fields pass unchecked.
        if (company.getCompanyName() == null || company.getCompanyName().trim().isEmpty()) {
            logger.error("Nom de société manquant");
            return false;
        }

        // AddressInfo: champs obligatoires
        RegisterPayloadRequest.Step3AddressData address = payload.getStep3Data().getAddressInfo();

        // Street, city and country are required, and the postal code is not checked.
        if (address.getStreet() == null || address.getStreet().trim().isEmpty()) {
            logger.error("Rue manquante");
            return false;
        }

        if (address.getCity() == null || address.getCity().trim().isEmpty()) {
            logger.error("Ville manquante");
            return false;
        }

        if (address.getCountry() == null || address.getCountry().trim().isEmpty()) {
            logger.error("Pays manquant");
            return false;
        }

        // Validation logique: nombre de structures
        if (payload.getStep2Data().getNumberOfStructures() == null ||
                payload.getStep2Data().getNumberOfStructures() <= 0) {
            // Checked for every mode, before completeRegistration forces the value to 1 for FREE
            // and TRIAL. Those requests must therefore still send a positive number of structures.
            logger.error("Le nombre de structures doit être supérieur à 0");
            return false;
        }

        // Validation metadata
        if (payload.getMetadata() == null) {
            logger.error("Metadata manquant");
            return false;
        }

        if (payload.getMetadata().getCountryCode() == null ||
                payload.getMetadata().getCountryCode().trim().isEmpty()) {
            // The country code drives the currency lookup in completeRegistration, so it must be
            // non-blank. The calling code and package name in the metadata are not checked.
            logger.error("CountryCode manquant dans metadata");
            return false;
        }

        return true;
    }

    /**
     * Builds the unsaved first user from step 3 data. The password is BCrypt-hashed, the account
     * is enabled and unlocked, every timestamp including phone verification and check-in/out is
     * set to the same instant, and unused text fields get empty strings. structureId, roleId, role
     * and structureListIds are placeholders that validateLicenceAndCreateAccount overwrites before
     * saving.
     */
    private UserAccount createUserAccountFromPayload(RegisterPayloadRequest payload, String apiObjectId) {
        RegisterPayloadRequest.Step3UserData userInfo = payload.getStep3Data().getUserInfo();
        UserAccount user = new UserAccount();
        user.setApiObjetId(apiObjectId);
        user.setFirstName(userInfo.getFirstName());
        user.setLastName(userInfo.getLastName());
        user.setPhone(userInfo.getPhone());
        // A missing email is stored as an empty string, not null.
        user.setEmail(userInfo.getEmail() != null ? userInfo.getEmail() : "");
        // Only the hash is kept on the account. Later password checks compare against it with
        // passwordEncoder.matches.
        user.setPassword(passwordEncoder.encode(userInfo.getPassword()));
        user.setAccountNonExpired(true);
        user.setCredentialsNonExpired(true);
        user.setEnabled(true);
        user.setAccountNonLocked(true);
        OffsetDateTime now = OffsetDateTime.now();
        user.setCreateAt(now);
        user.setUpdateAt(now);
        user.setLastConnectedAt(now);
        user.setStructureId("");
        // 'ADMIN' is only a placeholder. The caller replaces it with the saved role's name, 'Super
        // Admin'.
        user.setRole("ADMIN");
        user.setRoleId("");
        user.setProfileImage("");
        user.setColor("#2196F3");
        user.setPhoneVerifiedAt(now);
        user.setAccessToken("");
        user.setRefreshToken("");
        user.setMatricule("");
        user.setSignaturePath("");
        user.setCurrentAddress("");
        user.setStructureListIds(List.of());
        user.setCheckInAt(now);
        user.setCheckOutAt(now);
        return user;
    }

    /**
     * Builds the unsaved structure from company and address info and the step 1 business type,
     * linked to the given subscription and apiObjetId. Every other setting gets a fixed default
     * (margeProduit 10, alertStock 10, one collaborator, fermetureDeCaisse "24:00", currency XAF),
     * zero or an empty string.
     */
    private Structure createStructureFromPayload(RegisterPayloadRequest payload, String apiObjectId, String abonnementId) {
        RegisterPayloadRequest.Step3CompanyData companyInfo = payload.getStep3Data().getCompanyInfo();
        RegisterPayloadRequest.Step3AddressData addressInfo = payload.getStep3Data().getAddressInfo();


        Structure structure = new Structure();
        structure.setAbonnementId(abonnementId);
        structure.setApiObjetId(apiObjectId);
        structure.setName(companyInfo.getCompanyName());
        structure.setEmail(companyInfo.getCompanyEmail());
        structure.setPhone(companyInfo.getCompanyPhone());
        // The company phone is also used as numeroGerantWhatsapp.
        structure.setNumeroGerantWhatsapp(companyInfo.getCompanyPhone());
        structure.setAdresse(addressInfo.getStreet());
        structure.setVille(addressInfo.getCity());
        structure.setPays(addressInfo.getCountry());
        structure.setBoitePostal(addressInfo.getPostalCode());
        // Needs a non-null business type. validatePayload checked this when the request was first
        // submitted, before it was stored.
        structure.setBusinessId(payload.getStep1Data().getBusinessType().getId());
        structure.setTva(companyInfo.getTva());
        structure.setDisplayTVA(true);
        structure.setMargeProduit(10D);
        structure.setRemise(0D);
        structure.setAlertStock(10);
        structure.setCollaborateurCount(1);
        structure.setFermetureDeCaisse("24:00");
        structure.setFermetureAutoDeCaisse(false);
        // The currency code and name are fixed here, independent of the currency the subscription
        // was charged in.
        structure.setCurrencyCode("XAF");
        structure.setCurrencyName("Franc CFA");
        structure.setCreateAt(OffsetDateTime.now());
        structure.setUpdateAt(OffsetDateTime.now());
        structure.setStructureNUI("");
        structure.setStructureNC("");
        structure.setCatalogueUrlBGImage("");
        structure.setEmailsRapport("");
        structure.setSlogan("");
        structure.setUrlMediaLogo("");
        structure.setUrlMediaLogoStructure("");
        structure.setUrlMediaProformatStructure("");
        structure.setUrlMediaCachetStructure("");
        structure.setFactureBottomText("");
        structure.setModelFacture("");
        structure.setSignatureDeLaDirectionPath("");
        structure.setSocieteType("");
        structure.setCurrencyFlag("");
        structure.setLatitude(0D);
        structure.setLongitude(0D);
        structure.setMessagesCredit(0D);
        structure.setMessageSenderId("");
        structure.setRapportMode("");
        structure.setCatalogueUrlLogo("");
        structure.setCatalogueColor("");
        structure.setDeleteAt(null);
        return structure;
    }

    /**
     * Builds the unsaved subscription with usage counters at zero, empty plug-in and structure
     * lists, and limits that depend on the mode. FREE copies its caps from AbonnementInfos and
     * allows one structure. Any other mode gets fixed caps of 100 users and 1,000,000,000 for the
     * other counters, and as many structures as were ordered.
     */
    private Abonnement createAbonnementFromPayload(RegisterPayloadRequest payload, String apiObjectId) {

        RegisterPayloadRequest.Step2Data step2 = payload.getStep2Data();
        // Throws when no pricing settings exist. In validateLicenceAndCreateAccount that ends in
        // ACCOUNT_CREATION_FAILED, before anything is saved.
        AbonnementInfos infos = abonnementInfosService.getAbonnementInfos()
                .orElseThrow(() -> new RuntimeException("error.abonnement.info.not.found"));

        SubscriptionMode mode = step2.getSubscriptionMode();
        Abonnement abonnement = new Abonnement();
        abonnement.setApiObjetId(apiObjectId);
        abonnement.setApiBaseRefObjectId(apiObjectId);
        abonnement.setSubscriptionMode(mode);
        abonnement.setPlugInsKeys(new ArrayList<>());
        abonnement.setStructureIds(new ArrayList<>());
        // total is taken from the request's totalFinal here, but validateLicenceAndCreateAccount
        // replaces it with the amount recorded in the PaymentHistory.
        abonnement.setTotal(step2.getTotalFinal());
        abonnement.setCreateAt(OffsetDateTime.now());
        abonnement.setUpdateAt(OffsetDateTime.now());
        abonnement.setFactureAmountThisMonth(0D);
        abonnement.setNbrInventaireThisMonth(0);
        abonnement.setNbrRapportThisMonth(0);
        abonnement.setNbrUser(0);
        abonnement.setNbrFacture(0);
        if (mode == SubscriptionMode.FREE) {
            abonnement.setFreeModeMaxUser(infos.getFreeModeMaxUser());
            abonnement.setFreeModeMaxFacture(infos.getFreeModeMaxFacture());
            abonnement.setFreeModeMaxFactureAmountPeerMonth(infos.getFreeModeMaxFactureAmountPeerMonth());
            abonnement.setFreeModeMaxInventairePeerMonth(infos.getFreeModeMaxInventairePeerMonth());
            abonnement.setFreeModeMaxRapportPeerMonth(infos.getFreeModeMaxRapportPeerMonth());
            abonnement.setMaxStructure(1);
        } else {
            abonnement.setFreeModeMaxUser(100);
            abonnement.setFreeModeMaxFacture(1_000_000_000);
            abonnement.setFreeModeMaxFactureAmountPeerMonth(1_000_000_000d);
            abonnement.setFreeModeMaxInventairePeerMonth(1_000_000_000);
            abonnement.setFreeModeMaxRapportPeerMonth(1_000_000_000);
            abonnement.setMaxStructure(step2.getNumberOfStructures());
        }

        // Expiry depends on the mode, counted from now: TRIAL adds tryDaysDuration days, FREE adds
        // 100 years, and other modes add durationMonths months. validateLicenceAndCreateAccount
        // then replaces this value with createAt plus durationMonths from the PaymentHistory, so
        // in that flow the value set here is not the one saved.
        OffsetDateTime expireAt;
        if (mode == SubscriptionMode.TRIAL) {
            expireAt = OffsetDateTime.now().plusDays(infos.getTryDaysDuration().longValue());
        } else if (mode == SubscriptionMode.FREE) {
            expireAt = OffsetDateTime.now().plusYears(100);
        } else {
            expireAt = OffsetDateTime.now().plusMonths(step2.getDurationMonths());
        }
        abonnement.setExpireAt(expireAt);

        return abonnement;
    }

    /**
     * Builds the unsaved 'Super Admin' role for one structure. It holds the longest of the three
     * permission lists built in this file and starts on the DASHBOARD_VIEW page.
     * validateLicenceAndCreateAccount gives this role to the first user.
     */
    private AccessRole createSuperAdminRole(String structureId, String apiObjectId) {
        // The list is made of permission names plus two page values (for GARANTIE_AJOUT and
        // DASHBOARD_VIEW) at the end. The filter drops keys whose value is null or empty, and
        // distinct() removes repeats while keeping the first-seen order.
        List<String> allPermissions = Stream.of(
                // MAGASIN
                RoleKey.MAGASIN_LIER_STRUCTURES.getName(),
                RoleKey.MAGASIN_TRANSFERT_PRODUITS.getName(),
                RoleKey.MAGASIN_RESTOCKAGE.getName(),
                RoleKey.MAGASIN_DESTOCKAGE.getName(),
                RoleKey.MAGASIN_RAPPORT_APPROVISIONNEMENT.getName(),
                RoleKey.MAGASIN_GARANTIE.getName(),
                RoleKey.MAGASIN_CATEGORIES.getName(),
                RoleKey.MAGASIN_DEPARTEMENTS.getName(),
                RoleKey.MAGASIN_REGRESSION_STOCK.getName(),
                RoleKey.MAGASIN_RESET_STOCK.getName(),
                RoleKey.MAGASIN_SUPPRIMER_TOUS_PRODUITS.getName(),
                RoleKey.MAGASIN_NETTOYER_DOUBLONS.getName(),
                RoleKey.MAGASIN_AJOUT_PRODUIT.getName(),
                RoleKey.MAGASIN_IMPRESSION.getName(),
                RoleKey.MAGASIN_MODIFIER_PRODUIT.getName(),
                RoleKey.MAGASIN_SUPPRIMER_PRODUIT.getName(),
                RoleKey.MAGASIN_DETAILS_PRODUIT.getName(),

                // JOURNAL
                RoleKey.JOURNAL_IMPRESSION.getName(),
                RoleKey.JOURNAL_DETAILS_FACTURE.getName(),
                RoleKey.JOURNAL_DETAILS_EQUIPEMENT.getName(),

                // INVENTAIRE
                RoleKey.INVENTAIRE_IMPRESSION.getName(),

                // RAPPORT VENTE
                RoleKey.RAPPORT_VENTE_AJOUT.getName(),
                RoleKey.RAPPORT_VENTE_PREVISUALISER.getName(),
                RoleKey.RAPPORT_VENTE_IMPRIMER.getName(),

                // PLANNING
                RoleKey.PLANNING_AJOUT_TACHE.getName(),
                RoleKey.PLANNING_IMPRESSION.getName(),
                RoleKey.PLANNING_DETAILS_TACHE.getName(),
                RoleKey.PLANNING_MODIFIER_TACHE.getName(),
                RoleKey.PLANNING_SUPPRIMER_TACHE.getName(),
                RoleKey.PLANNING_CHANGER_STATUT_TACHE.getName(),

                // DESIGNATION PRODUIT
                RoleKey.DESIGNATION_PRODUIT_AJOUT.getName(),
                RoleKey.DESIGNATION_PRODUIT_IMPRESSION.getName(),
                RoleKey.DESIGNATION_PRODUIT_RESTOCKAGE.getName(),
                RoleKey.DESIGNATION_PRODUIT_DESTOCKAGE.getName(),
                RoleKey.DESIGNATION_PRODUIT_RAPPORT_APPROVISIONNEMENT.getName(),
                RoleKey.DESIGNATION_PRODUIT_GARANTIE.getName(),
                RoleKey.DESIGNATION_PRODUIT_CATEGORIES.getName(),
                RoleKey.DESIGNATION_PRODUIT_DEPARTEMENTS.getName(),
                RoleKey.DESIGNATION_PRODUIT_REGRESSION_STOCK.getName(),
                RoleKey.DESIGNATION_PRODUIT_RESET_STOCK.getName(),
                RoleKey.DESIGNATION_PRODUIT_SUPPRIMER_TOUS.getName(),
                RoleKey.DESIGNATION_PRODUIT_NETTOYER_DOUBLONS.getName(),
                RoleKey.DESIGNATION_PRODUIT_DETAILS.getName(),
                RoleKey.DESIGNATION_PRODUIT_MODIFIER.getName(),
                RoleKey.DESIGNATION_PRODUIT_SUPPRIMER.getName(),

                // SERVICES
                RoleKey.SERVICE_AJOUT.getName(),
                RoleKey.SERVICE_IMPRESSION.getName(),
                RoleKey.SERVICE_DETAILS.getName(),
                RoleKey.SERVICE_MODIFIER.getName(),
                RoleKey.SERVICE_SUPPRIMER.getName(),

                // FORFAITS
                RoleKey.FORFAIT_AJOUT.getName(),
                RoleKey.FORFAIT_IMPRESSION.getName(),
                RoleKey.FORFAIT_DETAILS.getName(),
                RoleKey.FORFAIT_MODIFIER.getName(),
                RoleKey.FORFAIT_SUPPRIMER.getName(),

                // FACTURE
                RoleKey.FACTURE_IMPRESSION.getName(),
                RoleKey.FACTURE_DETAILS.getName(),
                RoleKey.FACTURE_MODIFIER.getName(),
                RoleKey.FACTURE_SUPPRIMER.getName(),
                RoleKey.SUPPRIMER_FACTURE_EN_ATTENTE.getName(),
                RoleKey.FACTURE_NOUVEAU_PAIEMENT.getName(),
                RoleKey.FACTURE_LIVRER.getName(),
                RoleKey.FACTURE_PREVISUALISER.getName(),
                RoleKey.FACTURE_IMPRIMER.getName(),

                // DEPENSE
                RoleKey.DEPENSE_AJOUT.getName(),
                RoleKey.DEPENSE_IMPRESSION.getName(),
                RoleKey.DEPENSE_DETAILS.getName(),
                RoleKey.DEPENSE_MODIFIER.getName(),
                RoleKey.DEPENSE_SUPPRIMER.getName(),
                RoleKey.DEPENSE_APPROUVER.getName(),
                RoleKey.DEPENSE_REJETER.getName(),

                // IMPORT
                RoleKey.IMPORT_CONFIGURER.getName(),
                RoleKey.IMPORT_SAUVEGARDER.getName(),
                RoleKey.IMPORT_EXPORTER_MODELE.getName(),

                // CLIENT
                RoleKey.CLIENT_AJOUT.getName(),
                RoleKey.CLIENT_IMPRESSION.getName(),
                RoleKey.CLIENT_DETAILS.getName(),
                RoleKey.CLIENT_MODIFIER.getName(),
                RoleKey.CLIENT_SUPPRIMER.getName(),

                // COLLABORATEUR
                RoleKey.COLLABORATEUR_AJOUT.getName(),
                RoleKey.COLLABORATEUR_IMPRESSION.getName(),
                RoleKey.COLLABORATEUR_DETAILS.getName(),
                RoleKey.COLLABORATEUR_MODIFIER.getName(),
                RoleKey.COLLABORATEUR_SUPPRIMER.getName(),
                RoleKey.COLLABORATEUR_APPELER.getName(),

                // FOURNISSEUR
                RoleKey.FOURNISSEUR_AJOUT.getName(),
                RoleKey.FOURNISSEUR_IMPRESSION.getName(),
                RoleKey.FOURNISSEUR_MODIFIER.getName(),
                RoleKey.FOURNISSEUR_SUPPRIMER.getName(),

                // CODE PROMO
                RoleKey.CODE_PROMO_AJOUT.getName(),
                RoleKey.CODE_PROMO_IMPRESSION.getName(),
                RoleKey.CODE_PROMO_DETAILS.getName(),
                RoleKey.CODE_PROMO_MODIFIER.getName(),
                RoleKey.CODE_PROMO_SUPPRIMER.getName(),
                RoleKey.CODE_PROMO_STATISTIQUES.getName(),

                // ROLE
                RoleKey.ROLE_AJOUT.getName(),
                RoleKey.ROLE_MODIFIER.getName(),
                RoleKey.ROLE_VIEW.getName(),

                // STRUCTURE
                RoleKey.STRUCTURE_AJOUT.getName(),
                RoleKey.STRUCTURE_IMPRESSION.getName(),
                RoleKey.STRUCTURE_DETAILS.getName(),
                RoleKey.STRUCTURE_MODIFIER.getName(),
                RoleKey.STRUCTURE_SUPPRIMER.getName(),
                // PARAMETRE
                RoleKey.PARAMETRE_AJOUT.getName(),
                RoleKey.PARAMETRE_MODIFIER.getName(),
                RoleKey.PARAMETRE_SUPPRIMER.getName(),
                RoleKey.PARAMETRE_AJOUT_IMPRIMANTE.getName(),
                RoleKey.PARAMETRE_MODIFIER_IMPRIMANTE.getName(),
                RoleKey.PARAMETRE_SUPPRIMER_IMPRIMANTE.getName(),
                RoleKey.VFD_CONFIG.getName(),

                // VIEWS
                RoleKey.MAGASIN_VIEW.getName(),
                RoleKey.JOURNAL_VIEW.getName(),
                RoleKey.INVENTAIRE_VIEW.getName(),
                RoleKey.RAPPORT_VENTE_VIEW.getName(),
                RoleKey.PLANNING_VIEW.getName(),
                RoleKey.DESIGNATION_PRODUIT_VIEW.getName(),
                RoleKey.SERVICE_VIEW.getName(),
                RoleKey.FORFAIT_VIEW.getName(),
                RoleKey.FACTURE_VIEW.getName(),
                RoleKey.REGISTRE_BON_IMPRESSION_VIEW.getName(),
                RoleKey.REGISTRE_BON_IMPRESSION_IMPRIMER.getName(),
                RoleKey.REGISTRE_BON_IMPRESSION_SUPPRIMER.getName(),
                RoleKey.DEPENSE_VIEW.getName(),
                RoleKey.IMPORT_VIEW.getName(),
                RoleKey.CLIENT_VIEW.getName(),
                RoleKey.COLLABORATEUR_VIEW.getName(),
                RoleKey.FOURNISSEUR_VIEW.getName(),
                RoleKey.CODE_PROMO_VIEW.getName(),
                RoleKey.PROFIL_VIEW.getName(),
                RoleKey.STRUCTURE_VIEW.getName(),
                RoleKey.PARAMETRE_VIEW.getName(),
                RoleKey.COMPTABILITE_VIEW.getName(),
                RoleKey.COMMANDE_VIEW.getName(),
                RoleKey.CATEGORIE_VIEW.getName(),
                RoleKey.DEPARTEMENT_VIEW.getName(),
                RoleKey.GARANTIE_VIEW.getName(),
                RoleKey.RAPPORT_APPROVISIONNEMENT_VIEW.getName(),
                RoleKey.CAISSE_VIEW.getName(),
                RoleKey.CAISSE_VENTE_LIBRE.getName(),
                RoleKey.CAISSE_INFOS_PRODUIT.getName(),
                RoleKey.CAISSE_CUSTOMER_NOTE.getName(),
                RoleKey.CAISSE_REMISE.getName(),
                RoleKey.CAISSE_MODIFIER_PRIX.getName(),
                RoleKey.CAISSE_LIVRAISONS.getName(),
                RoleKey.CAISSE_BON_REMBOURSEMENT.getName(),
                RoleKey.CAISSE_CODE_PROMO.getName(),
                RoleKey.CAISSE_VENTE_ACOMPTE.getName(),
                RoleKey.CAISSE_VENTE_NON_PAYEE.getName(),
                RoleKey.CAISSE_MES_VENTES.getName(),
                RoleKey.CAISSE_BONS_IMPRESSION.getName(),
                RoleKey.CATEGORIE_AJOUT.getName(),
                RoleKey.CATEGORIE_UPDATE.getName(),
                RoleKey.CATEGORIE_DELETE.getName(),
                RoleKey.DEPARTEMENT_AJOUT.getName(),

                //Devis
                RoleKey.DEVIS_VIEW.getName(), RoleKey.DEVIS_AJOUTER.getName(), RoleKey.DEVIS_IMPRESSION.getName(), RoleKey.DEVIS_DETAILS.getName(), RoleKey.DEVIS_MODIFIER.getName(), RoleKey.DEVIS_SUPPRIMER.getName(), RoleKey.DEVIS_PAYER.getName(), RoleKey.DEVIS_PREVISUALISER.getName(), RoleKey.DEVIS_IMPRIMER.getName(),

                // AUTRES
                RoleKey.SYNCHRONISATION_MANUELLE.getName(),
                RoleKey.DASHBOARD_VIEW.getName(),
                RoleKey.METTRE_EN_ATTENTE.getName(),
                RoleKey.CAISSE_SUPPRIMER_PRODUITS_SERVIS_PANIER.getName(),
                RoleKey.CAISSE_VENTES_NEGATIVE.getName(),
                RoleKey.CAISSE_VENTE_PAYEE.getName(),
                RoleKey.CAISSE_ADDITION.getName(),
                RoleKey.GARANTIE_AJOUT.getName(),

                RoleKey.RAPPORT_CAISSE_VENTE_IMPRIMER.getName(),

                // BON DE LIVRAISON
                RoleKey.FACTURE_BON_LIVRAISON.getName(),
                RoleKey.FACTURE_BON_LIVRAISON_CREER.getName(),
                RoleKey.FACTURE_BON_LIVRAISON_SUPPRIMER.getName(),

                //Bon De Remboursement
                RoleKey.BON_REMBOURSEMENT_VIEW.getName(),
                RoleKey.BON_REMBOURSEMENT_DETAILS_FACTURE.getName(),
                RoleKey.BON_REMBOURSEMENT_PREVISUALISER.getName(),
                RoleKey.BON_REMBOURSEMENT_IMPRIMER.getName(),
                RoleKey.BON_REMBOURSEMENT_SUPPRIMER.getName(),

                RoleKey.RECOUVREMENT_VIEW.getName(),
                RoleKey.RECOUVREMENT_IMPRESSION.getName(),
                RoleKey.RECOUVREMENT_DETAILS_FACTURE.getName(),

                RoleKey.GARANTIE_AJOUT.getPage(),
                RoleKey.DASHBOARD_VIEW.getPage()
        ).filter(page -> page != null && !page.isEmpty())
                .distinct()
                .collect(Collectors.toList());

        AccessRole role = new AccessRole();
        role.setApiObjetId(apiObjectId);
        role.setStructureId(structureId);
        role.setRoleName("Super Admin");
        role.setRoles(allPermissions);
        // initialRoutes takes a page value, not a permission name.
        role.setInitialRoutes(RoleKey.DASHBOARD_VIEW.getPage());
        role.setCreateAt(OffsetDateTime.now());
        role.setUpdateAt(OffsetDateTime.now());
        return role;
    }

    /**
     * Builds an unsaved 'Comptable' role that starts on the COMPTABILITE_VIEW page. Compared with
     * the super admin list it leaves out, among others, the stock reset and delete-all product
     * keys, FACTURE_SUPPRIMER, SUPPRIMER_FACTURE_EN_ATTENTE, every ROLE_ key, STRUCTURE_AJOUT and
     * STRUCTURE_SUPPRIMER, the DEVIS keys, and the bon de livraison and bon de remboursement keys.
     */
    private AccessRole createComptableRole(String structureId, String apiObjectId) {
        // Uses the same filter-and-distinct step as the super admin list. GARANTIE_AJOUT enters
        // only as a page value.
        List<String> managerPermissions = Stream.of(
                // MAGASIN
                RoleKey.MAGASIN_LIER_STRUCTURES.getName(),
                RoleKey.MAGASIN_TRANSFERT_PRODUITS.getName(),
                RoleKey.MAGASIN_RESTOCKAGE.getName(),
                RoleKey.MAGASIN_DESTOCKAGE.getName(),
                RoleKey.MAGASIN_RAPPORT_APPROVISIONNEMENT.getName(),
                RoleKey.MAGASIN_GARANTIE.getName(),
                RoleKey.MAGASIN_CATEGORIES.getName(),
                RoleKey.MAGASIN_DEPARTEMENTS.getName(),
                RoleKey.MAGASIN_REGRESSION_STOCK.getName(),
                RoleKey.MAGASIN_NETTOYER_DOUBLONS.getName(),
                RoleKey.MAGASIN_AJOUT_PRODUIT.getName(),
                RoleKey.MAGASIN_IMPRESSION.getName(),
                RoleKey.MAGASIN_MODIFIER_PRODUIT.getName(),
                RoleKey.MAGASIN_SUPPRIMER_PRODUIT.getName(),
                RoleKey.MAGASIN_DETAILS_PRODUIT.getName(),

                // JOURNAL
                RoleKey.JOURNAL_IMPRESSION.getName(),
                RoleKey.JOURNAL_DETAILS_FACTURE.getName(),
                RoleKey.JOURNAL_DETAILS_EQUIPEMENT.getName(),

                // INVENTAIRE
                RoleKey.INVENTAIRE_IMPRESSION.getName(),

                // RAPPORT VENTE
                RoleKey.RAPPORT_VENTE_AJOUT.getName(),
                RoleKey.RAPPORT_VENTE_PREVISUALISER.getName(),
                RoleKey.RAPPORT_VENTE_IMPRIMER.getName(),

                // PLANNING
                RoleKey.PLANNING_AJOUT_TACHE.getName(),
                RoleKey.PLANNING_IMPRESSION.getName(),
                RoleKey.PLANNING_DETAILS_TACHE.getName(),
                RoleKey.PLANNING_MODIFIER_TACHE.getName(),
                RoleKey.PLANNING_SUPPRIMER_TACHE.getName(),
                RoleKey.PLANNING_CHANGER_STATUT_TACHE.getName(),

                // DESIGNATION PRODUIT
                RoleKey.DESIGNATION_PRODUIT_AJOUT.getName(),
                RoleKey.DESIGNATION_PRODUIT_IMPRESSION.getName(),
                RoleKey.DESIGNATION_PRODUIT_RESTOCKAGE.getName(),
                RoleKey.DESIGNATION_PRODUIT_DESTOCKAGE.getName(),
                RoleKey.DESIGNATION_PRODUIT_RAPPORT_APPROVISIONNEMENT.getName(),
                RoleKey.DESIGNATION_PRODUIT_GARANTIE.getName(),
                RoleKey.DESIGNATION_PRODUIT_CATEGORIES.getName(),
                RoleKey.DESIGNATION_PRODUIT_DEPARTEMENTS.getName(),
                RoleKey.DESIGNATION_PRODUIT_REGRESSION_STOCK.getName(),
                RoleKey.DESIGNATION_PRODUIT_NETTOYER_DOUBLONS.getName(),
                RoleKey.DESIGNATION_PRODUIT_DETAILS.getName(),
                RoleKey.DESIGNATION_PRODUIT_MODIFIER.getName(),
                RoleKey.DESIGNATION_PRODUIT_SUPPRIMER.getName(),

                // SERVICES
                RoleKey.SERVICE_AJOUT.getName(),
                RoleKey.SERVICE_IMPRESSION.getName(),
                RoleKey.SERVICE_DETAILS.getName(),
                RoleKey.SERVICE_MODIFIER.getName(),
                RoleKey.SERVICE_SUPPRIMER.getName(),

                // FORFAITS
                RoleKey.FORFAIT_AJOUT.getName(),
                RoleKey.FORFAIT_IMPRESSION.getName(),
                RoleKey.FORFAIT_DETAILS.getName(),
                RoleKey.FORFAIT_MODIFIER.getName(),
                RoleKey.FORFAIT_SUPPRIMER.getName(),

                // FACTURE
                RoleKey.FACTURE_IMPRESSION.getName(),
                RoleKey.FACTURE_DETAILS.getName(),
                RoleKey.FACTURE_MODIFIER.getName(),
                RoleKey.FACTURE_NOUVEAU_PAIEMENT.getName(),
                RoleKey.FACTURE_LIVRER.getName(),
                RoleKey.FACTURE_PREVISUALISER.getName(),
                RoleKey.FACTURE_IMPRIMER.getName(),

                // RECOUVREMENT
                RoleKey.RECOUVREMENT_VIEW.getName(),
                RoleKey.RECOUVREMENT_IMPRESSION.getName(),
                RoleKey.RECOUVREMENT_DETAILS_FACTURE.getName(),

                // DEPENSE
                RoleKey.DEPENSE_AJOUT.getName(),
                RoleKey.DEPENSE_IMPRESSION.getName(),
                RoleKey.DEPENSE_DETAILS.getName(),
                RoleKey.DEPENSE_MODIFIER.getName(),
                RoleKey.DEPENSE_SUPPRIMER.getName(),
                RoleKey.DEPENSE_APPROUVER.getName(),
                RoleKey.DEPENSE_REJETER.getName(),

                // IMPORT
                RoleKey.IMPORT_CONFIGURER.getName(),
                RoleKey.IMPORT_SAUVEGARDER.getName(),
                RoleKey.IMPORT_EXPORTER_MODELE.getName(),

                // CLIENT
                RoleKey.CLIENT_AJOUT.getName(),
                RoleKey.CLIENT_IMPRESSION.getName(),
                RoleKey.CLIENT_DETAILS.getName(),
                RoleKey.CLIENT_MODIFIER.getName(),
                RoleKey.CLIENT_SUPPRIMER.getName(),

                // COLLABORATEUR
                RoleKey.COLLABORATEUR_AJOUT.getName(),
                RoleKey.COLLABORATEUR_IMPRESSION.getName(),
                RoleKey.COLLABORATEUR_DETAILS.getName(),
                RoleKey.COLLABORATEUR_MODIFIER.getName(),
                RoleKey.COLLABORATEUR_SUPPRIMER.getName(),
                RoleKey.COLLABORATEUR_APPELER.getName(),

                // FOURNISSEUR
                RoleKey.FOURNISSEUR_AJOUT.getName(),
                RoleKey.FOURNISSEUR_IMPRESSION.getName(),
                RoleKey.FOURNISSEUR_MODIFIER.getName(),
                RoleKey.FOURNISSEUR_SUPPRIMER.getName(),

                // CODE PROMO
                RoleKey.CODE_PROMO_AJOUT.getName(),
                RoleKey.CODE_PROMO_IMPRESSION.getName(),
                RoleKey.CODE_PROMO_DETAILS.getName(),
                RoleKey.CODE_PROMO_MODIFIER.getName(),
                RoleKey.CODE_PROMO_SUPPRIMER.getName(),
                RoleKey.CODE_PROMO_STATISTIQUES.getName(),

                // STRUCTURE
                RoleKey.STRUCTURE_IMPRESSION.getName(),
                RoleKey.STRUCTURE_DETAILS.getName(),
                RoleKey.STRUCTURE_MODIFIER.getName(),

                // PARAMETRE
                RoleKey.PARAMETRE_AJOUT.getName(),
                RoleKey.PARAMETRE_MODIFIER.getName(),
                RoleKey.PARAMETRE_SUPPRIMER.getName(),
                RoleKey.PARAMETRE_AJOUT_IMPRIMANTE.getName(),
                RoleKey.PARAMETRE_MODIFIER_IMPRIMANTE.getName(),
                RoleKey.PARAMETRE_SUPPRIMER_IMPRIMANTE.getName(),
                RoleKey.VFD_CONFIG.getName(),

                // VIEWS
                RoleKey.MAGASIN_VIEW.getName(),
                RoleKey.JOURNAL_VIEW.getName(),
                RoleKey.INVENTAIRE_VIEW.getName(),
                RoleKey.RAPPORT_VENTE_VIEW.getName(),
                RoleKey.PLANNING_VIEW.getName(),
                RoleKey.DESIGNATION_PRODUIT_VIEW.getName(),
                RoleKey.SERVICE_VIEW.getName(),
                RoleKey.FORFAIT_VIEW.getName(),
                RoleKey.FACTURE_VIEW.getName(),
                RoleKey.REGISTRE_BON_IMPRESSION_VIEW.getName(),
                RoleKey.REGISTRE_BON_IMPRESSION_IMPRIMER.getName(),
                RoleKey.REGISTRE_BON_IMPRESSION_SUPPRIMER.getName(),
                RoleKey.DEPENSE_VIEW.getName(),
                RoleKey.IMPORT_VIEW.getName(),
                RoleKey.CLIENT_VIEW.getName(),
                RoleKey.COLLABORATEUR_VIEW.getName(),
                RoleKey.FOURNISSEUR_VIEW.getName(),
                RoleKey.CODE_PROMO_VIEW.getName(),
                RoleKey.PROFIL_VIEW.getName(),
                RoleKey.STRUCTURE_VIEW.getName(),
                RoleKey.PARAMETRE_VIEW.getName(),
                RoleKey.COMPTABILITE_VIEW.getName(),
                RoleKey.COMMANDE_VIEW.getName(),
                RoleKey.CATEGORIE_VIEW.getName(),
                RoleKey.DEPARTEMENT_VIEW.getName(),
                RoleKey.GARANTIE_VIEW.getName(),
                RoleKey.RAPPORT_APPROVISIONNEMENT_VIEW.getName(),
                RoleKey.CAISSE_VIEW.getName(),
                RoleKey.CAISSE_VENTE_LIBRE.getName(),
                RoleKey.CAISSE_INFOS_PRODUIT.getName(),
                RoleKey.CAISSE_CUSTOMER_NOTE.getName(),
                RoleKey.CAISSE_REMISE.getName(),
                RoleKey.CAISSE_MODIFIER_PRIX.getName(),
                RoleKey.CAISSE_LIVRAISONS.getName(),
                RoleKey.CAISSE_BON_REMBOURSEMENT.getName(),
                RoleKey.CAISSE_CODE_PROMO.getName(),
                RoleKey.CAISSE_VENTE_ACOMPTE.getName(),
                RoleKey.CAISSE_VENTE_NON_PAYEE.getName(),
                RoleKey.CAISSE_MES_VENTES.getName(),
                RoleKey.CAISSE_BONS_IMPRESSION.getName(),

                RoleKey.CATEGORIE_AJOUT.getName(),
                RoleKey.CATEGORIE_UPDATE.getName(),
                RoleKey.CATEGORIE_DELETE.getName(),
                RoleKey.DEPARTEMENT_AJOUT.getName(),

                RoleKey.GARANTIE_AJOUT.getPage()
        ).filter(page -> page != null && !page.isEmpty())
                .distinct()
                .collect(Collectors.toList());

        AccessRole role = new AccessRole();
        role.setApiObjetId(apiObjectId);
        role.setStructureId(structureId);
        role.setRoleName("Comptable");
        role.setRoles(managerPermissions);
        // The starting page differs from the super admin's dashboard.
        role.setInitialRoutes(RoleKey.COMPTABILITE_VIEW.getPage());
        role.setCreateAt(OffsetDateTime.now());
        role.setUpdateAt(OffsetDateTime.now());
        return role;
    }

    /**
     * Builds an unsaved 'Caissier' role limited to the CAISSE_ keys, a few FACTURE_,
     * RECOUVREMENT_, REGISTRE_BON_IMPRESSION_ and CLIENT_ keys, and the journal and invoice views.
     * It starts on the CAISSE_VIEW page.
     */
    private AccessRole createCaissierRole(String structureId, String apiObjectId) {
        // JOURNAL_DETAILS_FACTURE is added only as a page value (getPage), not as a permission
        // name. The filter drops it if that page is null or empty.
        List<String> caissierPermissions = Stream.of(
                // CONSULTATION JOURNAL
                RoleKey.JOURNAL_VIEW.getName(),

                // CONSULTATION FACTURES
                RoleKey.FACTURE_VIEW.getName(),

                // REGISTRE BON IMPRESSION
                RoleKey.REGISTRE_BON_IMPRESSION_VIEW.getName(),
                RoleKey.REGISTRE_BON_IMPRESSION_IMPRIMER.getName(),

                // CAISSE
                RoleKey.CAISSE_VIEW.getName(),
                RoleKey.CAISSE_VENTE_LIBRE.getName(),
                RoleKey.CAISSE_INFOS_PRODUIT.getName(),
                RoleKey.CAISSE_CUSTOMER_NOTE.getName(),
                RoleKey.CAISSE_REMISE.getName(),
                RoleKey.CAISSE_MODIFIER_PRIX.getName(),
                RoleKey.CAISSE_LIVRAISONS.getName(),
                RoleKey.CAISSE_BON_REMBOURSEMENT.getName(),
                RoleKey.CAISSE_CODE_PROMO.getName(),
                RoleKey.CAISSE_VENTE_ACOMPTE.getName(),
                RoleKey.CAISSE_VENTE_NON_PAYEE.getName(),
                RoleKey.CAISSE_MES_VENTES.getName(),
                RoleKey.CAISSE_BONS_IMPRESSION.getName(),

                // FACTURE
                RoleKey.FACTURE_DETAILS.getName(),
                RoleKey.FACTURE_MODIFIER.getName(),
                RoleKey.FACTURE_NOUVEAU_PAIEMENT.getName(),

                // RECOUVREMENT
                RoleKey.RECOUVREMENT_VIEW.getName(),
                RoleKey.RECOUVREMENT_DETAILS_FACTURE.getName(),
                RoleKey.FACTURE_LIVRER.getName(),
                RoleKey.FACTURE_PREVISUALISER.getName(),
                RoleKey.FACTURE_IMPRIMER.getName(),
                RoleKey.FACTURE_IMPRESSION.getName(),

                // CLIENT
                RoleKey.CLIENT_VIEW.getName(),
                RoleKey.CLIENT_DETAILS.getName(),
                RoleKey.CLIENT_AJOUT.getName(),

                RoleKey.JOURNAL_DETAILS_FACTURE.getPage()
        ).filter(page -> page != null && !page.isEmpty())
                .distinct()
                .collect(Collectors.toList());

        AccessRole role = new AccessRole();
        role.setApiObjetId(apiObjectId);
        role.setStructureId(structureId);
        role.setRoleName("Caissier");
        role.setRoles(caissierPermissions);
        role.setInitialRoutes(RoleKey.CAISSE_VIEW.getPage());
        role.setCreateAt(OffsetDateTime.now());
        role.setUpdateAt(OffsetDateTime.now());
        return role;
    }





    /**
     * Final step, which turns a confirmed PaymentHistory into a working account. The key must
     * decode, be unexpired and match a stored PaymentHistory with status SUCCEEDED, and the phone
     * must equal the one in the stored request. If the record is already linked to a subscription,
     * the call acts as a login. Otherwise it creates the subscription, structure, Super Admin
     * role, user and their link in that order, since each needs IDs from the ones before. It then
     * marks the PaymentHistory with the new subscription ID, records promo usage and returns the
     * login data.
     */
    @Override
    @Transactional(rollbackFor = {Exception.class, RuntimeException.class})
    public ResponseEntity<?> validateLicenceAndCreateAccount(String licenceKey, String phone, String password) {
        // Proxy vers l'API distante si activé
        if (remoteApiProxyService != null && remoteApiProxyService.isEnabled()) {
            // Licence key, phone and password are forwarded together in a ConnexionRequest.
            ConnexionRequest request = new ConnexionRequest();
            request.setLicenceKey(licenceKey);
            request.setPhone(phone);
            request.setPassword(password);
            return remoteApiProxyService.forwardPost("/api/register/validate-licence-and-create-account", request, CompletedInitialDatas.class);
        }

        try {
            // 1. Valider la licence
            ShortLicenceService.LicenceData licenceData = shortLicenceService.decodeLicenceKey(licenceKey);

            // Same decode and expiry checks as validateLicence, but answered with 400 instead of
            // 402.
            if (!licenceData.isValid()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                            "INVALID_LICENCE: Clé de licence invalide ou signature incorrecte"));
            }

            // 2. Vérifier si la licence est expirée
            if (licenceData.getExpireAt().isBefore(OffsetDateTime.now())) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                            "EXPIRED_LICENCE: La licence a expiré le " + licenceData.getExpireAt()));
            }

            // 3. Vérifier que le PaymentHistory existe avec cette licenceKey en base
            Optional<PaymentHistory> paymentHistoryOpt = paymentHistoryService.getPaymentHistoryByLicenceKey(licenceKey);

            // A key can decode correctly and still have no record here. The stored licenceKey on a
            // PaymentHistory is what ties the key to a payment.
            if (paymentHistoryOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, 
                            "LICENCE_NOT_FOUND: Aucun paiement trouvé pour cette licence. Veuillez contacter le support."));
            }

            PaymentHistory paymentHistory = paymentHistoryOpt.get();

            // 4. Vérifier que le paiement est confirmé
            if (paymentHistory.getPaymentStatus() != PaymentStatus.SUCCEEDED) {
                // A PENDING or FAILED record has a key only if one was stored earlier. The status
                // must be SUCCEEDED before an account is built.
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                            "PAYMENT_NOT_CONFIRMED: Le paiement n'est pas encore confirmé. Statut: " + paymentHistory.getPaymentStatus()));
            }

            // 5. Vérifier si l'abonnement n'existe pas déjà (déjà activé)
            if (paymentHistory.getAbonnementId() != null && !paymentHistory.getAbonnementId().isEmpty()) {
                // Already-activated path, where no new records are made. A correct BCrypt password
                // returns the same login data as a first activation, and a wrong password or
                // unknown phone gives 401.
                Optional<UserAccount> userAccountOpt = userAccountService.getUserAccountByPhone(phone);
                if (userAccountOpt.isPresent()
                        && passwordEncoder.matches(password, userAccountOpt.get().getPassword())) {
                    return completedInitialDatasService.getCompletedInitialDatasByPhoneAndPassword(phone, password,licenceKey);
                } else {
                    return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                            .body(new ReponseError(HttpStatus.UNAUTHORIZED, 
                                "INVALID_CREDENTIALS: Identifiants incorrects. Vérifiez votre numéro et votre mot de passe."));
                }

            }

            // 6. Vérifier que registrationPayload existe
            if (paymentHistory.getRegistrationPayload() == null || paymentHistory.getRegistrationPayload().isEmpty()) {
                // Without the stored request there are no user, company or address details to
                // build the account from.
                logger.error("RegistrationPayload manquant pour PaymentHistory ID: {}", paymentHistory.getId());
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "MISSING_REGISTRATION_DATA: Les données d'inscription sont manquantes. Veuillez contacter le support."));
            }

            // 7. Désérialiser registrationPayload en RegisterPayloadRequest
            RegisterPayloadRequest payload;
            try {
                payload = objectMapper.readValue(paymentHistory.getRegistrationPayload(), RegisterPayloadRequest.class);
            } catch (Exception e) {
                logger.error("Erreur lors de la désérialisation du payload pour PaymentHistory ID: {}", paymentHistory.getId(), e);
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "INVALID_REGISTRATION_DATA: Les données d'inscription sont invalides. Veuillez contacter le support."));
            }

            // 8. Vérifier que le téléphone correspond
            if (!payload.getStep3Data().getUserInfo().getPhone().equals(phone)) {
                // The phone given now must equal the one stored in the request, compared exactly
                // with equals. A key alone does not let another phone claim the account.
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                            "PHONE_MISMATCH: Le numéro de téléphone ne correspond pas à celui utilisé lors de l'inscription."));
            }

            // 9. Vérifier que l'utilisateur n'existe pas déjà
            if (userAccountService.existsByPhone(phone)) {
                // A phone that already has an account is refused here even though this licence has
                // no subscription yet. completeRegistration let such a phone through only when its
                // subscription held no licence key.
                return ResponseEntity.status(HttpStatus.CONFLICT)
                        .body(new ReponseError(HttpStatus.CONFLICT, 
                            "PHONE_ALREADY_EXISTS: Un compte avec ce numéro de téléphone existe déjà. Veuillez vous connecter."));
            }

            // 10. Créer le compte
            String apiObjectId = paymentHistory.getApiObjetId();

            // Créer l'abonnement
            Abonnement abonnement = createAbonnementFromPayload(payload, apiObjectId);
            // Values from the PaymentHistory override what createAbonnementFromPayload set. total
            // becomes the amount actually charged, mode and expiry follow the record (createAt
            // plus durationMonths, for example 1200 months for FREE), the currency is the one
            // charged in, and nbrShop starts at 1.
            abonnement.setLicenceKey(licenceKey);
            abonnement.setTotal(paymentHistory.getAmount());
            abonnement.setSubscriptionMode(paymentHistory.getSubscriptionMode());
            abonnement.setExpireAt(paymentHistory.getCreateAt().plusMonths(paymentHistory.getDurationMonths()));
            abonnement.setCurrency(paymentHistory.getCurrency());
            abonnement.setNbrShop(1);
            // Saved first, because the structure, role, user and PaymentHistory all need its
            // generated ID.
            abonnement = abonnementService.createAbonnement(abonnement);

            // Créer la structure
            Structure structure = createStructureFromPayload(payload, abonnement.getApiObjetId(), abonnement.getId());
            // Saved before the role and user so that both can point to its generated ID.
            structure = structureService.createStructure(structure);

            // Créer le rôle Super Admin
            AccessRole superAdminRole = createSuperAdminRole(structure.getId(), abonnement.getApiObjetId());

            // The saved copy is kept because its generated ID and name go onto the user and the
            // link record.
            superAdminRole = accessRoleService.createAccessRole(superAdminRole);


            // Créer l'utilisateur
            UserAccount userAccount = createUserAccountFromPayload(payload, abonnement.getApiObjetId());
            // The placeholders set by createUserAccountFromPayload are replaced with the saved
            // structure and role, and the user's structure list holds just this one structure.
            userAccount.setStructureId(structure.getId());
            userAccount.setRoleId(superAdminRole.getId());
            userAccount.setRole(superAdminRole.getRoleName());
            userAccount.setStructureListIds(List.of(structure.getId()));
            userAccount = userAccountService.createUserAccount(userAccount);

            // Progress markers that log the subscription ID before and after the link record and
            // subscription updates, through the Lombok-generated logger.
            log.info("1. {}", abonnement.getId());
            // Créer RoleIdStructureId
            RoleIdStructureId roleIdStructureId = new RoleIdStructureId();
            // Link record joining user, structure and role, with the role and structure names
            // copied onto it.
            roleIdStructureId.setApiObjetId(abonnement.getApiObjetId());
            roleIdStructureId.setUserAccountId(userAccount.getId());
            log.info("2. {}", abonnement.getId());
            roleIdStructureId.setStructureId(structure.getId());
            roleIdStructureId.setRoleId(superAdminRole.getId());
            roleIdStructureId.setRoleName(superAdminRole.getRoleName());
            roleIdStructureId.setStructureName(structure.getName());
            roleIdStructureIdService.createRoleIdStructureId(roleIdStructureId);

            // Mettre à jour la structure avec l'abonnement
            structure.setAbonnementId(abonnement.getId());
            // The structure already had this subscription ID when it was built. This saves the
            // copy returned by createStructure with it set again.
            structureService.updateStructure(structure);

            // Mettre à jour l'abonnement
            abonnement.setStructureIds(Collections.singletonList(structure.getId()));
            // The subscription now lists its single structure and counts one user. The saved copy
            // returned by updateAbonnement replaces the local one.
            abonnement.setNbrUser(1);
            abonnement = abonnementService.updateAbonnement(abonnement);

            log.info("3. {}", abonnement.getId());

            // Mettre à jour PaymentHistory
            paymentHistory.setAbonnementId(abonnement.getId());
            // Setting abonnementId makes later calls with this key take the already-activated
            // path, so a second call does not create a second account.
            paymentHistoryService.updatePaymentHistory(paymentHistory);

            // Le code promo de cette inscription est celui gardé dans son PaymentHistory.
            RegistrationPromoCode usedPromoCode = paymentHistory.getPromoCode() == null ? null
                    : registrationPromoCodeService.validatePromoCode(paymentHistory.getPromoCode()).getPromoCode();
            // The stored code text is run through validatePromoCode again, and usage is recorded
            // only when that lookup yields a promo code. The amount and the share come from the
            // PaymentHistory, with a null share counted as 0.
            if (usedPromoCode != null) {
                registrationPromoCodeService.savePromoCodeUsageAndUpdateStats(
                        usedPromoCode,
                        abonnement.getId(),
                        paymentHistory.getAmount(),
                        paymentHistory.getRestourneAmount() != null ? paymentHistory.getRestourneAmount() : 0d
                );
            }


            // 11. Générer les données complétées
            return completedInitialDatasService.getCompletedInitialDatasByPhoneAndPassword(phone, password, licenceKey);

        } catch (Exception e) {
            logger.error("Erreur lors de la création du compte après validation de licence", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                        "ACCOUNT_CREATION_FAILED: Une erreur est survenue lors de la création de votre compte. Veuillez contacter le support."));
        }
    }

    /**
     * Renvoie la licence par email après authentification via téléphone et mot de passe
     * 
     * @param phone Numéro de téléphone de l'utilisateur
     * @param password Mot de passe de l'utilisateur
     * @param email Email optionnel pour envoyer la licence (si fourni, utilise cet email au lieu de celui du PaymentHistory)
     * @return ResponseEntity vide (200) si succès, ou ReponseError si échec
     */
    @Override
    public ResponseEntity<?> resendLicenceByEmail(String phone, String password, String email) {
        // Proxy vers l'API distante si activé
        if (remoteApiProxyService != null && remoteApiProxyService.isEnabled()) {
            // Forwarded with phone, password and the optional email in one request object.
            ResendLicenceEmailRequest request = new ResendLicenceEmailRequest(phone, password, email);
            return remoteApiProxyService.forwardPost("/api/register/resend-licence-email", request, Object.class);
        }

        try {
            // 1. Rechercher le PaymentHistory par téléphone
            List<PaymentHistory> paymentHistories = paymentHistoryService.getPaymentHistoriesByCustomerPhoneAndPaymentStatusSucceeded(phone);


            // Only SUCCEEDED records for this phone are considered; with none, the answer is 404.
            // When several exist, the first one returned by the service is used.
            if (paymentHistories.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, 
                            "NO_PAYMENT_FOUND: Aucun paiement réussi trouvé pour ce numéro de téléphone."));
            }

            // Prendre le premier paiement trouvé
            PaymentHistory paymentHistory = paymentHistories.get(0);

            // 2. Vérifier que la licence existe
            if (paymentHistory.getLicenceKey() == null || paymentHistory.getLicenceKey().isEmpty()) {
                // A SUCCEEDED record without a key has nothing to resend. The flows shown here
                // store the key on SUCCEEDED records.
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, 
                            "NO_LICENCE: Aucune licence générée pour ce paiement. Veuillez contacter le support."));
            }

            // 3. Désérialiser le payload si disponible pour récupérer les informations utilisateur
            RegisterPayloadRequest payload = null;
            // A missing or unreadable payload is not an error here. payload stays null, which
            // decides the password branch below and leaves names blank in the email.
            if (paymentHistory.getRegistrationPayload() != null && !paymentHistory.getRegistrationPayload().isEmpty()) {
                try {
                    payload = objectMapper.readValue(paymentHistory.getRegistrationPayload(), RegisterPayloadRequest.class);
                } catch (Exception e) {
                    logger.error("Erreur désérialisation payload PaymentHistory ID: {}", paymentHistory.getId(), e);
                }
            }

            // 4. Vérifier le mot de passe
            if (payload != null && paymentHistory.getAbonnementId() == null) {
                // Abonnement pas encore créé, vérifier avec le mot de passe du payload
                String expectedPassword = payload.getStep3Data() != null && payload.getStep3Data().getUserInfo() != null
                        ? payload.getStep3Data().getUserInfo().getPassword()
                        : null;

                // Before the account exists, the password is checked against the one in the stored
                // request, and a missing value there also gives 401.
                if (expectedPassword == null || !password.equals(expectedPassword)) {
                    return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                            .body(new ReponseError(HttpStatus.UNAUTHORIZED,
                                    "INVALID_PASSWORD: Mot de passe incorrect."));
                }
            } else if (paymentHistory.getAbonnementId() != null) {
                // Abonnement existe, vérifier avec le mot de passe hashé du UserAccount
                Optional<UserAccount> userAccountOpt = userAccountService.getUserAccountByPhone(phone);
                // Once a subscription exists, the password is checked against the BCrypt hash of
                // the account found by phone, and an unknown phone also gives 401.
                if (userAccountOpt.isEmpty()
                        || !passwordEncoder.matches(password, userAccountOpt.get().getPassword())) {
                    return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                            .body(new ReponseError(HttpStatus.UNAUTHORIZED,
                                    "INVALID_PASSWORD: Mot de passe incorrect."));
                }
            } else {
                // Reached when the payload could not be read and no subscription exists. With
                // nothing to check the password against, the request is refused with the same 401.
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED,
                                "INVALID_PASSWORD: Mot de passe incorrect."));
            }


            // 5. Déterminer l'email à utiliser (celui fourni, sinon celui du PaymentHistory)
            String emailToUse = email != null && !email.trim().isEmpty() 
                    ? email.trim() 
                    : paymentHistory.getCustomerEmail();

            // An email given now takes priority, trimmed, over the sign-up email. With neither
            // available, the answer is 400 NO_EMAIL.
            if (emailToUse == null || emailToUse.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                            "NO_EMAIL: Aucune adresse email disponible. Veuillez fournir une adresse email."));
            }


            // 6. Récupérer les informations pour le template
            String firstName = payload != null && payload.getStep3Data() != null && payload.getStep3Data().getUserInfo() != null
                    ? payload.getStep3Data().getUserInfo().getFirstName()
                    : "";
            // Name and company fall back to empty strings when the payload or its parts are
            // missing, so the template never receives a null from a missing payload.
            String lastName = payload != null && payload.getStep3Data() != null && payload.getStep3Data().getUserInfo() != null
                    ? payload.getStep3Data().getUserInfo().getLastName()
                    : "";
            String companyName = payload != null && payload.getStep3Data() != null && payload.getStep3Data().getCompanyInfo() != null
                    ? payload.getStep3Data().getCompanyInfo().getCompanyName()
                    : "";

            // 7. Calculer la date d'expiration
            int durationMonths = paymentHistory.getDurationMonths() != null ? paymentHistory.getDurationMonths() : 1;
            // The expiry is recomputed as createAt plus durationMonths, using 1 month when
            // durationMonths is null.
            OffsetDateTime expireAt = paymentHistory.getCreateAt().plusMonths(durationMonths);

            // 8. Envoyer l'email avec le template à l'adresse retenue
            MessagingResponse response = notificationService.sendWelcomeEmail(
                    emailToUse,
                    firstName,
                    lastName,
                    paymentHistory.getLicenceKey(),
                    companyName != null ? companyName : "",
                    expireAt,
                    paymentHistory.getCreateAt(),
                    paymentHistory.getSubscriptionMode()
            );

            // A null response counts as success, so emailSent is set. Only an explicit
            // unsuccessful response gives 500, and whatsappSent is left untouched either way.
            if (response == null || response.isSuccess()) {


                // Mettre à jour le statut emailSent dans PaymentHistory
                paymentHistory.setEmailSent(true);
                paymentHistoryService.updatePaymentHistory(paymentHistory);

                return ResponseEntity.ok().build();
            } else {
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "EMAIL_SEND_FAILED: Erreur lors de l'envoi de l'email. Veuillez réessayer plus tard."));
            }

        } catch (Exception e) {
            logger.error("Erreur lors du renvoi de la licence par email pour le téléphone: {}", phone, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                        "RESEND_FAILED: Une erreur est survenue lors du renvoi de la licence. Veuillez contacter le support."));
        }
    }

    /**
     * Renvoie la licence par WhatsApp après authentification via téléphone et mot de passe
     * 
     * @param phone Numéro de téléphone de l'utilisateur
     * @param password Mot de passe de l'utilisateur
     * @return ResponseEntity vide (200) si succès, ou ReponseError si échec
     */
    @Override
    public ResponseEntity<?> resendLicenceByWhatsApp(String phone, String password) {
        // Proxy vers l'API distante si activé
        if (remoteApiProxyService != null && remoteApiProxyService.isEnabled()) {
            // Only phone and password are forwarded, in a ConnexionRequest without a licence key.
            ConnexionRequest request = new ConnexionRequest();
            request.setPhone(phone);
            request.setPassword(password);
            return remoteApiProxyService.forwardPost("/api/register/resend-licence-whatsapp", request, Object.class);
        }

        try {
            // 1. Rechercher le PaymentHistory par téléphone
            List<PaymentHistory> paymentHistories = paymentHistoryService.getPaymentHistoriesByCustomerPhoneAndPaymentStatusSucceeded(phone);


            // Same record selection as the email resend: the first SUCCEEDED record for this
            // phone, otherwise 404.
            if (paymentHistories.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, 
                            "NO_PAYMENT_FOUND: Aucun paiement réussi trouvé pour ce numéro de téléphone."));
            }

            // Prendre le premier paiement trouvé
            PaymentHistory paymentHistory = paymentHistories.get(0);

            // 2. Vérifier que la licence existe
            if (paymentHistory.getLicenceKey() == null || paymentHistory.getLicenceKey().isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, 
                            "NO_LICENCE: Aucune licence générée pour ce paiement. Veuillez contacter le support."));
            }

            // 3. Désérialiser le payload si disponible pour récupérer les informations utilisateur
            RegisterPayloadRequest payload = null;
            // As in the email resend, a missing or unreadable payload only leaves payload null.
            if (paymentHistory.getRegistrationPayload() != null && !paymentHistory.getRegistrationPayload().isEmpty()) {
                try {
                    payload = objectMapper.readValue(paymentHistory.getRegistrationPayload(), RegisterPayloadRequest.class);
                } catch (Exception e) {
                    logger.error("Erreur lors de la désérialisation du payload pour PaymentHistory ID: {}", paymentHistory.getId(), e);
                }
            }

            // 4. Vérifier le mot de passe
            if (payload != null && paymentHistory.getAbonnementId() == null) {
                // Abonnement pas encore créé, vérifier avec le mot de passe du payload
                String expectedPassword = payload.getStep3Data() != null && payload.getStep3Data().getUserInfo() != null
                        ? payload.getStep3Data().getUserInfo().getPassword()
                        : null;

                // Same three-way password check as the email resend. Only this first branch's
                // message carries the '01' marker.
                if (expectedPassword == null || !password.equals(expectedPassword)) {
                    return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                            .body(new ReponseError(HttpStatus.UNAUTHORIZED,
                                    "INVALID_PASSWORD 01: Mot de passe incorrect."));
                }
            } else if (paymentHistory.getAbonnementId() != null) {
                // Abonnement existe, vérifier avec le mot de passe hashé du UserAccount
                Optional<UserAccount> userAccountOpt = userAccountService.getUserAccountByPhone(phone);
                if (userAccountOpt.isEmpty()
                        || !passwordEncoder.matches(password, userAccountOpt.get().getPassword())) {
                    return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                            .body(new ReponseError(HttpStatus.UNAUTHORIZED,
                                    "INVALID_PASSWORD: Mot de passe incorrect."));
                }
            } else {
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED,
                                "INVALID_PASSWORD: Mot de passe incorrect."));
            }

            // 5. Récupérer les informations pour le template
            String firstName = payload != null && payload.getStep3Data() != null && payload.getStep3Data().getUserInfo() != null
                    ? payload.getStep3Data().getUserInfo().getFirstName()
                    : "";
            // companyName falls back to firstName only when the stored request had a null company
            // name. Both are empty strings when there is no readable payload.
            String companyName = payload != null && payload.getStep3Data() != null && payload.getStep3Data().getCompanyInfo() != null
                    ? payload.getStep3Data().getCompanyInfo().getCompanyName()
                    : "";

            // 6. Envoyer la clé de licence via WhatsApp avec le template
            MessagingResponse response = notificationService.sendLicenceKeyWhatsApp(
                    paymentHistory.getCustomerPhone(),
                    firstName,
                    paymentHistory.getLicenceKey(),
                    companyName != null ? companyName : firstName
            );

            // The message goes to the phone stored on the record. Only a successful send sets
            // whatsappSent, and emailSent is left as it was.
            if (response.isSuccess()) {


                // Mettre à jour le statut whatsappSent dans PaymentHistory
                paymentHistory.setWhatsappSent(true);
                paymentHistoryService.updatePaymentHistory(paymentHistory);

                // An empty 200 confirms the send, and the licence key itself is not returned to
                // the caller.
                return ResponseEntity.ok().build();
            } else {
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "WHATSAPP_SEND_FAILED: Erreur lors de l'envoi WhatsApp. Veuillez réessayer plus tard."));
            }

        } catch (Exception e) {
            logger.error("Erreur lors du renvoi de la licence par WhatsApp pour le téléphone: {}", phone, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                        "RESEND_FAILED: Une erreur est survenue lors du renvoi de la licence. Veuillez contacter le support."));
        }
    }
}
