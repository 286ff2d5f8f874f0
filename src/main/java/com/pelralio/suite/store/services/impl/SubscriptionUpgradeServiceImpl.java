/*
 * Prices a subscription upgrade, applies promo codes and records a pending payment with a payment
 * link, then later confirms that payment with the deposit provider before issuing a new licence
 * and raising the subscription limits. initiateUpgrade converts the euro tariff into the currency
 * of the latest payment, applies linked recursive codes and then the request code, and saves a
 * PENDING PaymentHistory whose id is the provider transaction id. confirmPaymentAndActivate takes
 * that id, refreshes the deposit status, and only on SUCCEEDED rewrites the Abonnement and
 * notifies a user. Promo results pass through instance fields that initiateUpgrade resets and
 * fills.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.RegisterPayloadRequest;
import com.pelralio.suite.store.dto.UpgradeSubscriptionRequest;
import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.AbonnementInfos;
import com.pelralio.suite.store.models.PaymentHistory;
import com.pelralio.suite.store.models.RegistrationPromoCode;
import com.pelralio.suite.store.models.RegistrationPromocodeAbonnement;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.PaymentMethod;
import com.pelralio.suite.store.models.enums.PaymentStatus;
import com.pelralio.suite.store.models.enums.SubscriptionMode;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.payment.PaymentService;
import com.pelralio.suite.store.payment.models.PawaPayDepositStatusResponse;
import com.pelralio.suite.store.payment.models.PaymentLinkRequest;
import com.pelralio.suite.store.payment.models.PaymentLinkResult;
import com.pelralio.suite.store.payment.models.enums.TransactionType;
import com.pelralio.suite.store.services.AbonnementInfosService;
import com.pelralio.suite.store.services.AbonnementService;
import com.pelralio.suite.store.services.CurrencyConverterService;
import com.pelralio.suite.store.services.NotificationService;
import com.pelralio.suite.store.services.PaymentHistoryService;
import com.pelralio.suite.store.services.RegistrationPromoCodeService;
import com.pelralio.suite.store.services.ShortLicenceService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.services.SubscriptionUpgradeService;
import com.pelralio.suite.store.services.UserAccountService;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as a Spring bean; with the default singleton scope, the promo fields below are shared
 * by all calls made on this instance.
 */
@Service
@Slf4j
public class SubscriptionUpgradeServiceImpl implements SubscriptionUpgradeService {

    @Autowired
    private AbonnementService abonnementService;

    @Autowired
    private PaymentHistoryService paymentHistoryService;

    @Autowired
    private PaymentService paymentService;

    @Autowired
    private AbonnementInfosService abonnementInfosService;

    @Autowired
    private CurrencyConverterService currencyConverterService;

    @Autowired
    private UserAccountService userAccountService;

    @Autowired
    private StructureService structureService;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private ShortLicenceService shortLicenceService;

    @Autowired
    RegistrationPromoCodeService registrationPromoCodeService;

    private static final Logger logger = LoggerFactory.getLogger(SubscriptionUpgradeServiceImpl.class);
    /**
     * Promo code accepted during the current initiateUpgrade call, or null when none validated;
     * read when the payment history is built and when usage is recorded.
     */
    RegistrationPromoCode validatedPromoCode = null;

    /**
     * Amount removed from the price by the last promo code applied in the current call, in the
     * payment currency; zero when no code applied.
     */
    double discountAmount = 0 ;//reduction pour un code promo
    /**
     * Rebate from calculateRestourne, computed on the already discounted amount for the last
     * applied code; stored on the payment history and passed with the usage record.
     */
    double restourneAmount = 0 ;

    /**
     * Builds a pending upgrade payment in this order: reset promo state, load subscription and
     * tariff, refuse fewer structures or invalid inputs, refuse a reused promo code, pick currency
     * from the last payment, price, apply codes, record usage, then request a payment link. A
     * missing subscription or tariff throws and rolls back the transaction; validation failures
     * return error bodies instead.
     */
    @Override
    @Transactional(rollbackFor = {Exception.class, RuntimeException.class})
    public ResponseEntity<?> initiateUpgrade(UpgradeSubscriptionRequest request) {

        // réinitialiser l'état du code promo pour cette demande
        validatedPromoCode = null;
        // Without this reset, a discount or code from an earlier call on this shared bean would
        // carry into the new payment record.
        discountAmount = 0;
        restourneAmount = 0;

        Abonnement abonnement = abonnementService.getAbonnementById(request.getAbonnementId())
                .orElseThrow(() -> new RuntimeException("Abonnement non trouvé"));

        RegisterPayloadRequest.Step2Data step2Data = request.getStep2Data();
        AbonnementInfos abonnementInfos = abonnementInfosService.getAbonnementInfos()
                .orElseThrow(() -> new RuntimeException("Impossible de trouver l'abonnement Info"));

        // Most recent payment for the same API object, or null on a first payment; it supplies
        // currency, country, calling code and contact details reused below.
        PaymentHistory lastPayment =  paymentHistoryService.getLastByApiObjetIdOrderByCreateAtDesc(abonnement.getApiObjetId())
                .stream()
                .findFirst()
                .orElse(null);

        System.out.println(abonnement.getMaxStructure());
        System.out.println(step2Data.getNumberOfStructures());
        // Lowering the structure count is refused with a 500 response. Example: with maxStructure
        // 3, a request for 2 is rejected, while 3 or 5 continue.
        if(abonnement.getMaxStructure() > step2Data.getNumberOfStructures()){
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(
                            HttpStatus.INTERNAL_SERVER_ERROR,
                            "Imposible de reduire le nombre de structure"
                    ));
        }

        // Runs after the structure-count check, so zero structures against a maxStructure of 1 or
        // more is caught by that earlier check. Training days may be zero; structures and months
        // must be at least one.
        if (step2Data.getNumberOfStructures() < 1
                || step2Data.getDurationMonths() < 1
                || step2Data.getFormationDays() < 0) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(
                            HttpStatus.BAD_REQUEST,
                            "Nombre de structures, durée ou jours de formation invalides"
                    ));
        }

        // Defaults used when no earlier payment exists; all three are replaced together from the
        // last payment below, so they always come from one source.
        String currencyCode = "XAF";
        String countryCode = "CM";
        String callingCode = "237";
        //recuperer le code promo s'il existe
        String codePromoFromRequest = request.getStep2Data().getPromoCode();
        // Codes already linked to this subscription; a request code equal to any of them is
        // refused with 409 before pricing. The comparison is case-sensitive and untrimmed.
        List<String> codesPromos = registrationPromoCodeService.findAllPromoCodesWithAbonnements(abonnement.getId());

        if (codePromoFromRequest!=null && !codePromoFromRequest.isEmpty() ) {
            for (String code: codesPromos) {
                if (code.equals(codePromoFromRequest)) {
                    return ResponseEntity.status(HttpStatus.CONFLICT).body(new ReponseError(
                            HttpStatus.CONFLICT,
                            "CODE_PROMO_DEJAS_UTILISER: VOUS AVEZ DEJAS UTILISER CE CODE PROMO"
                    ));
                }
            }
        }

        // verifier si le last payment existe
        if( lastPayment != null) {
                // The upgrade is billed in the same currency and country as the customer's
                // previous payment.
                currencyCode = lastPayment.getCurrency();
                countryCode = lastPayment.getCountryCode();
                callingCode = lastPayment.getCallingCode();
        }
        // Tariff values in AbonnementInfos are multiplied by this EUR-to-currency rate inside
        // getAmount, so they are treated as euro amounts.
        double rate = currencyConverterService.getRate("EUR", currencyCode);
        double amount = getAmount(abonnementInfos, step2Data, rate);

        //verifier si l'abonnement Id fait parti de l'abonnement cible d'un code promo actif
        RegistrationPromoCode registrationPromoCode = null;
        // Each link ties this subscription to a promo code; recursive codes among them are applied
        // on every DIRECT_PAYMENT upgrade, even when the request carries no code.
        List<RegistrationPromocodeAbonnement> abonnementList = registrationPromoCodeService.findByAbonnement(abonnement.getId());
        for (RegistrationPromocodeAbonnement list: abonnementList) {

            String  idPromoCode = list.getIdPromoCode();
            // When the lookup finds nothing, registrationPromoCode keeps the value from the
            // previous link in the loop.
            Optional<RegistrationPromoCode> registrationPromoCodeOptional = registrationPromoCodeService.findById(idPromoCode);
            if (registrationPromoCodeOptional.isPresent()) {
                registrationPromoCode = registrationPromoCodeOptional.get();
            }

            assert registrationPromoCode != null;
            // Only recursive linked codes are applied automatically; the others are skipped here.
            if(registrationPromoCode.getRecursif()){
                assert registrationPromoCode != null;
                String promoCodeInput = registrationPromoCode.getCodePromo();
                if (promoCodeInput != null && !promoCodeInput.trim().isEmpty()) {
                    // Uniquement pour DIRECT_PAYMENT
                    if (request.getStep2Data().getSubscriptionMode() == SubscriptionMode.DIRECT_PAYMENT) {

                        // An invalid code only logs a warning; pricing continues without it.
                        RegistrationPromoCodeServiceImpl.PromoCodeValidationResult validation = registrationPromoCodeService.validatePromoCode(promoCodeInput);

                        if (validation.isValid()) {

                            validatedPromoCode = validation.getPromoCode();
                            double originalAmount = amount;

                            // Calculer le montant de la réduction
                            discountAmount = registrationPromoCodeService.calculateDiscountAmount(
                                    amount,
                                    validatedPromoCode
                            );

                            // Appliquer la réduction et la restourne
                            amount = registrationPromoCodeService.applyDiscount(
                                    amount,
                                    validatedPromoCode
                            );
                            // The rebate uses the amount after discount. When several codes apply,
                            // each starts from the amount left by the previous one, and the
                            // discount and rebate fields keep only the last code's values; if the
                            // first code turns 1000 into 900, the second starts from 900.
                            restourneAmount = registrationPromoCodeService.calculateRestourne(amount, validatedPromoCode);

                            logger.info(
                                    "Code promo '{}' appliqué pour le réabonnement :\n" +
                                            "- Montant original    : {} {}\n" +
                                            "- Réduction appliquée : -{} {}\n" +
                                            "- Montant final       : {} {}\n" +
                                            "- Restourne promoteur : {} {}\n",
                                    promoCodeInput,
                                    originalAmount,
                                    currencyCode,
                                    discountAmount,
                                    currencyCode,
                                    amount,              // ⚠️ montant après réduction
                                    currencyCode,
                                    restourneAmount,
                                    currencyCode
                            );

                        } else {
                            logger.warn(
                                    "Code promo '{}' non applicable  : {} - Continuation sans réduction",
                                    promoCodeInput,
                                    validation.getMessage()
                            );
                        }
                    }
                }
            }
        }

        // The request code is applied after any recursive codes, so it discounts the already
        // reduced amount; non-DIRECT_PAYMENT requests skip it.
        if (codePromoFromRequest!=null && !codePromoFromRequest.isEmpty() ) {
            String promoCodeInput = codePromoFromRequest;
            if (promoCodeInput != null && !promoCodeInput.trim().isEmpty()) {

                // Uniquement pour DIRECT_PAYMENT
                if (request.getStep2Data().getSubscriptionMode() == SubscriptionMode.DIRECT_PAYMENT) {

                    RegistrationPromoCodeServiceImpl.PromoCodeValidationResult validation =
                            registrationPromoCodeService.validatePromoCode(promoCodeInput);

                    if (validation.isValid()) {

                        validatedPromoCode = validation.getPromoCode();
                        double originalAmount = amount;

                        // Calculer le montant de la réduction
                        discountAmount = registrationPromoCodeService.calculateDiscountAmount(
                                amount,
                                validatedPromoCode
                        );

                        // Appliquer la réduction et la restourne
                        amount = registrationPromoCodeService.applyDiscount(
                                amount,
                                validatedPromoCode
                        );
                        restourneAmount = registrationPromoCodeService.calculateRestourne(amount, validatedPromoCode);

                        logger.info(
                                "Code promo '{}' appliqué pour le réabonnement :\n" +
                                        "- Montant original    : {} {}\n" +
                                        "- Réduction appliquée : -{} {}\n" +
                                        "- Montant final       : {} {}\n" +
                                        "- Restourne promoteur : {} {}\n",
                                promoCodeInput,
                                originalAmount,
                                currencyCode,
                                discountAmount,
                                currencyCode,
                                amount,              // ⚠️ montant après réduction
                                currencyCode,
                                restourneAmount,
                                currencyCode
                        );

                    } else {
                        logger.warn(
                                "Code promo '{}' non applicable au renouvellement : {} - Continuation sans réduction",
                                promoCodeInput,
                                validation.getMessage()
                        );
                    }
                }
            }
            // Enregistrer l'utilisation
            if (validatedPromoCode != null) {
                // Usage is recorded only when the request carries a code. If that code fails
                // validation, validatedPromoCode may still hold a recursive code from the loop,
                // and that code's usage is recorded.
                registrationPromoCodeService.savePromoCodeUsageAndUpdateStats(
                        validatedPromoCode,
                        abonnement.getId(),
                        amount,
                        restourneAmount
                );
            }
        }


        // %s takes the structure count and %d the month count, so 3 structures over 6 months reads
        // "3 structures pour 6 mois".
        String description = String.format("Mise à niveau Abonnement - %s structures pour %d mois",
        step2Data.getNumberOfStructures(),
        step2Data.getDurationMonths());

        // Créer un historique de paiement pour tracer la mise à niveau
        PaymentHistory paymentHistory = new PaymentHistory();
        // apiObjetId ties this record to the subscription's payments, so a later upgrade finds it
        // as the last payment once saved.
        paymentHistory.setApiObjetId(abonnement.getApiObjetId());
        paymentHistory.setAbonnementId(abonnement.getId());
        paymentHistory.setAmount(amount);
        paymentHistory.setDiscountAmount(discountAmount);
        paymentHistory.setRestourneAmount(restourneAmount);
        paymentHistory.setPromoCode(validatedPromoCode!=null ? validatedPromoCode.getCodePromo() : null);
        paymentHistory.setCurrency(currencyCode);
        paymentHistory.setCallingCode(callingCode);
        paymentHistory.setCountryCode(countryCode);
        // The record is always a PENDING direct payment through the deposit provider, whatever
        // mode the request named; confirmPaymentAndActivate refuses records of any other mode.
        paymentHistory.setPaymentMethod(PaymentMethod.PAWA_PAY);
        paymentHistory.setPaymentStatus(PaymentStatus.PENDING);
        paymentHistory.setSubscriptionMode(SubscriptionMode.DIRECT_PAYMENT);
        paymentHistory.setPaymentDate(OffsetDateTime.now());
        paymentHistory.setDurationMonths(step2Data.getDurationMonths());
        paymentHistory.setNumberOfStructures(step2Data.getNumberOfStructures());
        paymentHistory.setDescription(description);

        // Récupérer les informations du dernier paiement si disponible pour réutiliser les infos client
        if (lastPayment != null) {
            // Contact details and app name are copied from the previous payment; without one,
            // fixed placeholder contact values are stored and appName is not set.
            paymentHistory.setCustomerEmail(lastPayment.getCustomerEmail());
            paymentHistory.setCustomerPhone(lastPayment.getCustomerPhone());
            paymentHistory.setAppName(lastPayment.getAppName());
        } else {
            // Utiliser des valeurs par défaut
            paymentHistory.setCustomerEmail("upgrade@unknown.com");
            paymentHistory.setCustomerPhone("000000000");
        }

        // Both flags start false; confirmPaymentAndActivate checks the WhatsApp flag before
        // sending notifications.
        paymentHistory.setEmailSent(false);
        paymentHistory.setWhatsappSent(false);
        paymentHistory.setCreateAt(OffsetDateTime.now());
        paymentHistory.setUpdateAt(OffsetDateTime.now());

        // Générer le lien de paiement
        PaymentLinkResult paymentLinkResult = paymentService.getPaymentLink(PaymentLinkRequest.builder()
                .title("Suiite Business +")
                .subTitle(paymentHistory.getDurationMonths() + " Months")
                .orderId(paymentHistory.getAbonnementId())
                .amount(BigDecimal.valueOf(paymentHistory.getAmount()))
                .netAmount(BigDecimal.valueOf(paymentHistory.getAmount()))
                .currency(paymentHistory.getCurrency())
                .fees(BigDecimal.ZERO)
                .taxPercentage(BigDecimal.ZERO)
                .type(TransactionType.CASH_IN)
                .countryCode(countryCode)
                .callingCode(callingCode)
                .build()
        );

        // The provider transaction id becomes the record's id, which is the value later passed to
        // confirmPaymentAndActivate and on to checkDepositStatus. Amount and net amount match
        // because fees and tax are sent as zero.
        if( paymentLinkResult != null) {
            paymentHistory.setId(paymentLinkResult.getTransactionId());
            paymentHistory.setPaiementUrl(paymentLinkResult.getUrl());

            // The history is persisted only here; with no link, nothing is saved, though promo
            // usage may already have been recorded above.
            return ResponseEntity.ok(paymentHistoryService.createPaymentHistory(paymentHistory));
        }
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
              .body(new ReponseError(
                      HttpStatus.INTERNAL_SERVER_ERROR,
                      "Erreur lors de la génération du lien de paiement"
              ));
    }

    /**
     * Confirms an upgrade by its payment history id: load history and subscription, require
     * DIRECT_PAYMENT, refresh and save the deposit status, require an activated subscription, stop
     * unless SUCCEEDED, then issue a licence, update the subscription and notify. The outer
     * handler catches every exception and returns a 500 with its message, so none leave the
     * method.
     */
    @Override
    @Transactional(rollbackFor = {Exception.class, RuntimeException.class})
    public ResponseEntity<?> confirmPaymentAndActivate(String  paymentHistoryId) {
        try{
            if(paymentHistoryId == null){
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(
                                HttpStatus.BAD_REQUEST,
                                "Données manquantes"
                        ));
            }

            PaymentHistory paymentHistory = paymentHistoryService.getPaymentHistoryById(paymentHistoryId)
                    .orElseThrow(() -> new RuntimeException("Historique de paiement non trouvé"));

            Abonnement abonnement = abonnementService.getAbonnementById(paymentHistory.getAbonnementId())
                    .orElseThrow(() -> new RuntimeException("Abonnement non trouvé"));

            if(paymentHistory.getSubscriptionMode() != SubscriptionMode.DIRECT_PAYMENT){
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body(new ReponseError(
                                HttpStatus.INTERNAL_SERVER_ERROR,
                                "Impossible de changer l'abonnement vers une version gratuite"
                        ));
            }

            //  update Payed status
            PawaPayDepositStatusResponse pawaPayDepositStatusResponse = paymentService.checkDepositStatus(paymentHistory.getId());

            // The status is refreshed only when the provider finds the deposit; otherwise the
            // stored status is kept as it is.
            if(pawaPayDepositStatusResponse.getStatus() == PawaPayDepositStatusResponse.GlobalStatus.FOUND){

                // COMPLETED maps to SUCCEEDED; PROCESSING, IN_RECONCILIATION and ACCEPTED map to
                // PENDING; any other deposit status maps to FAILED.
                if(pawaPayDepositStatusResponse.getData().getStatus() == PawaPayDepositStatusResponse.DepositStatus.COMPLETED){
                    paymentHistory.setPaymentStatus(PaymentStatus.SUCCEEDED);
                }
                else if( pawaPayDepositStatusResponse.getData().getStatus() == PawaPayDepositStatusResponse.DepositStatus.PROCESSING ||
                        pawaPayDepositStatusResponse.getData().getStatus() == PawaPayDepositStatusResponse.DepositStatus.IN_RECONCILIATION ||
                        pawaPayDepositStatusResponse.getData().getStatus() == PawaPayDepositStatusResponse.DepositStatus.ACCEPTED
                ) {
                    paymentHistory.setPaymentStatus(PaymentStatus.PENDING);
                }
                else{
                    paymentHistory.setPaymentStatus(PaymentStatus.FAILED);
                }

                // Saved before the licence-key check, so the refreshed status persists even when
                // activation is refused below.
                paymentHistoryService.updatePaymentHistory(paymentHistory);
            }

            //  update abonnement
            if(abonnement.getLicenceKey() == null || abonnement.getLicenceKey().isEmpty()){
                // A subscription without a licence key has never been activated and cannot be
                // upgraded; the refreshed payment status has still been saved.
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body(new ReponseError(
                                HttpStatus.INTERNAL_SERVER_ERROR,
                                "Impossible de mettre a jour un abonnement pas encore active"
                        ));
            }

            // Pending or failed payments end here with 200 and the history, so the same id can be
            // submitted again once the deposit completes.
            if(paymentHistory.getPaymentStatus() != PaymentStatus.SUCCEEDED){
                return ResponseEntity.ok().body(paymentHistory);
            }

            List<String> structureIds = abonnement.getStructureIds();
            if (structureIds == null || structureIds.isEmpty()) {
                throw new RuntimeException("Aucune structure associée à l'abonnement");
            }

            // Only the first structure is used: its name goes into the notification and its users
            // are searched for the recipient.
            Structure structure = structureService.getStructureById(structureIds.getFirst())
                    .orElseThrow(() -> new RuntimeException("Structure non trouvée"));
            // Only the first page of ten users is read; the first user on it is treated as the
            // admin who is notified.
            Pageable pageable = PageRequest.of(0, 10); // 10 premiers enregistrements
            Page<UserAccount> usersPage = userAccountService.getUserAccountsByStructureId(structure.getId(), pageable);
            List<UserAccount> users = usersPage.getContent();

            // Decoding the current key yields its expiry, which lets a paid subscription be
            // extended rather than restarted.
            ShortLicenceService.LicenceData lastLicenceData = shortLicenceService.decodeLicenceKey(abonnement.getLicenceKey());

            OffsetDateTime initialDate = OffsetDateTime.now();
            // For a subscription already in DIRECT_PAYMENT mode, the new period starts at the
            // later of now and the current expiry; otherwise it starts now. Example: an expiry 20
            // days ahead plus 6 months gives that date plus 6 months; an expiry last week gives
            // now plus 6 months.
            if(abonnement.getSubscriptionMode() == SubscriptionMode.DIRECT_PAYMENT)
                initialDate = lastLicenceData.expireAt.isBefore(OffsetDateTime.now()) ? OffsetDateTime.now() : lastLicenceData.expireAt;

            // The key is generated from the API object, the payment's creation time, the new
            // expiry and the mode, and is stored on both the payment and the subscription.
            String licenceKey = shortLicenceService.generateLicenceKey(
                    paymentHistory.getApiObjetId(),
                    paymentHistory.getCreateAt(),
                    initialDate.plusMonths(paymentHistory.getDurationMonths()),
                    paymentHistory.getSubscriptionMode()
            );

            paymentHistory.setLicenceKey(licenceKey);
            paymentHistoryService.updatePaymentHistory(paymentHistory);

            // total becomes this payment's amount rather than a running sum; maxStructure takes
            // the purchased count; the free-mode limits and shop count are overwritten with fixed
            // values.
            abonnement.setTotal(paymentHistory.getAmount());
            abonnement.setSubscriptionMode(paymentHistory.getSubscriptionMode());
            abonnement.setLicenceKey(paymentHistory.getLicenceKey());
            abonnement.setExpireAt(initialDate.plusMonths(paymentHistory.getDurationMonths()));
            abonnement.setMaxStructure(paymentHistory.getNumberOfStructures());
            abonnement.setFreeModeMaxUser(100);
            abonnement.setFreeModeMaxFacture(1000000000);
            abonnement.setFreeModeMaxFactureAmountPeerMonth(1E9);
            abonnement.setFreeModeMaxInventairePeerMonth(1000000000);
            abonnement.setFreeModeMaxRapportPeerMonth(1000000000);
            abonnement.setNbrShop(1);
            abonnement.setCurrency(paymentHistory.getCurrency());
            // The saved subscription replaces the local reference, so the notification reads its
            // stored createAt and mode.
            abonnement = abonnementService.updateAbonnement(abonnement);

            // This check comes after the subscription and payment updates and raises no exception,
            // so a 500 here still leaves the new licence and limits committed.
            if (users.isEmpty()) {
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body(new ReponseError(
                                HttpStatus.INTERNAL_SERVER_ERROR,
                                "Aucun utilisateur trouvé pour la structure: " + structure.getId()
                        ));
            }

            UserAccount adminUser = users.getFirst();
            try {
                // The WhatsApp flag keeps a repeated confirmation of the same payment from
                // notifying twice. The expiry sent is now plus the duration, which matches the
                // stored expiry only when the period started now.
                if(!paymentHistory.getWhatsappSent()) {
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
                            OffsetDateTime.now().plusMonths(paymentHistory.getDurationMonths()),
                            abonnement.getCreateAt(),
                            abonnement.getSubscriptionMode()
                    );
                }

                    // The flags and payment date are set whether or not the notification was sent,
                    // and are skipped only if the notification call throws.
                    paymentHistory.setEmailSent(true);
                    paymentHistory.setWhatsappSent(true);
                    paymentHistory.setPaymentDate(OffsetDateTime.now());
                    paymentHistoryService.updatePaymentHistory(paymentHistory);

            } catch (Exception e) {
                // A notification failure is only logged; the confirmation still returns 200 with
                // the activated history.
                logger.error("Erreur lors de l'envoi des notifications", e);
            }


            return ResponseEntity.ok(paymentHistory);
        } catch (Exception e) {
            // A missing history, subscription or structure, and any other failure, end here as a
            // 500 carrying the exception message.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(
                            HttpStatus.INTERNAL_SERVER_ERROR,
                            e.getMessage()
                    ));
        }
    }

    /**
     * Price in the target currency: base cost times the duration factor, structures and months,
     * plus optional support per structure per month and optional training per day. Example with
     * rate 2, base 10, factor 0.9, 3 structures, 7 months: 20 × 0.9 × 3 × 7 = 378; support 1 gives
     * 2 × 3 × 7 = 42; training 5 for 2 days gives 20; total 440.
     */
    private double getAmount (AbonnementInfos abonnementInfos, RegisterPayloadRequest.Step2Data step2Data,  double rate){

        double baseCost = abonnementInfos.getBaseCost() * rate;
        // A null include flag counts as false through Boolean.TRUE.equals, which makes the
        // optional cost zero.
        double formationCostPeerDays = Boolean.TRUE.equals(step2Data.getIncludeFormation()) ? (abonnementInfos.getFormationCostPeerDays() * rate) : 0;
        double suiteCarePlusPeerMonthCost = Boolean.TRUE.equals(step2Data.getIncludeSuiteCare()) ? (abonnementInfos.getSuiteCarePlusPeerMonthCost() * rate) : 0;

        // The duration discount applies only to the base cost, not to support or training.
        double monthlyCost = baseCost * getReduction( abonnementInfos, step2Data.getDurationMonths()) * step2Data.getNumberOfStructures() * step2Data.getDurationMonths();
        double suiteCarePlusCost = suiteCarePlusPeerMonthCost * step2Data.getNumberOfStructures() * step2Data.getDurationMonths();
        double formationCost = formationCostPeerDays * step2Data.getFormationDays();

        return monthlyCost + suiteCarePlusCost + formationCost;
    }

    /**
     * Returns a multiplier from the percentage of the longest tier reached: 12 months and up, then
     * 9, 6 and 3; under 3 months it is 1.0. Example: 7 months uses the six-month percentage.
     */
    private double getReduction( AbonnementInfos abonnementInfos , int durationInMonths)
    {
        double reduction = 0.0;

        if(durationInMonths >= 12)
        {
            reduction = abonnementInfos.getOneYearReduction();
        }
        else if(durationInMonths >= 9)
        {
            reduction = abonnementInfos.getNineMonthReduction();
        }
        else if (durationInMonths >= 6)
        {
            reduction = abonnementInfos.getSixMonthReduction();
        }
        else if (durationInMonths >= 3)
        {
            reduction = abonnementInfos.getTreeMonthReduction();
        }

        // The stored value is a percentage, so 10 gives a factor of 1 − 0.10 = 0.9.
        return 1.0 - (reduction / 100.0);
    }
}
