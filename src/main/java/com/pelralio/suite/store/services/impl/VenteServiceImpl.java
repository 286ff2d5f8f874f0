/*
 * Runs the point-of-sale flow for a user's till. Opening a till saves a RapportVente with no
 * closing date and records the opening cash as a FondCaisse. Closing the till looks up that same
 * open report by user and structure, then stamps the closing time and the counted cash.
 * processPayment checks the basket prices, batches the stock withdrawals, saves the invoice, and
 * then attaches transactions, vouchers, additions, the replaced invoice and a backdate audit, in
 * that order, since each of these needs the saved invoice's id. processNouveauPayment adds new
 * payments to an existing invoice, and processCodePromoStats adds a sale to a promo code's running
 * totals.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.MouvementDetails;
import com.pelralio.suite.store.dto.ProcessPaymentRequest;
import com.pelralio.suite.store.models.Addition;
import com.pelralio.suite.store.models.BonPayment;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.CodePromoClient;
import com.pelralio.suite.store.models.CustomPrise;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.FactureBackdateAudit;
import com.pelralio.suite.store.models.FondCaisse;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.Pannier;
import com.pelralio.suite.store.models.ProduitForfaits;
import com.pelralio.suite.store.models.RapportVente;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.Transaction;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.repositories.AdditionRepository;
import com.pelralio.suite.store.repositories.CustomPriseRepository;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.FactureBackdateAuditRepository;
import com.pelralio.suite.store.repositories.MouvementStockRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.AdditionService;
import com.pelralio.suite.store.services.BonPaymentService;
import com.pelralio.suite.store.services.ClientService;
import com.pelralio.suite.store.services.CodePromoClientService;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.FactureService;
import com.pelralio.suite.store.services.FondCaisseService;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.services.PannierService;
import com.pelralio.suite.store.services.PricingFormulaService;
import com.pelralio.suite.store.services.ProduitForfaitsService;
import com.pelralio.suite.store.services.RapportVenteService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.services.TransactionService;
import com.pelralio.suite.store.services.UserAccountService;
import com.pelralio.suite.store.services.VenteService;
import com.pelralio.suite.store.support.BackdateContext;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean with field-injected collaborators; the Lombok log field is only written by
 * createServiceDirectVente.
 */
@Slf4j
@Service
public class VenteServiceImpl implements VenteService {

    /**
     * Creates SERVICE_DIRECT equipment together with its stock movement, and soft-deletes it once
     * the sale is recorded.
     */
    @Autowired
    private EquipementService equipementService;
    /**
     * Source of each structure's TVA percentage, used by every price calculation here.
     */
    @Autowired
    private StructureService structureService;

    /**
     * Saves the zeroed stock of one-off equipment and answers the case-insensitive name-exists
     * check.
     */
    @Autowired
    private EquipementRepository equipementRepository;
    @Autowired
    private StructureRepository structureRepository;


    @Autowired
    private MouvementStockRepository mouvementStockRepository;

    /**
     * Finds, creates and updates the till reports; one open report per user and structure is the
     * state shared by the three till methods.
     */
    @Autowired
    private RapportVenteService rapportVenteService;


    /**
     * Receives the opening float record written when a till opens.
     */
    @Autowired
    private FondCaisseService fondCaisseService;


    @Autowired
    private CodePromoClientService codePromoClientService;

    /**
     * Used by the till methods only to resolve the user's structure id and identity fields.
     */
    @Autowired
    private UserAccountRepository userAccountRepository;
    /**
     * Creates the invoice and its equipment rows, updates it for follow-up payments, and deletes
     * the invoice being replaced.
     */
    @Autowired
    private FactureService factureService;
    @Autowired
    private TransactionService transactionService;
    /**
     * Issues new refund vouchers and disables the vouchers that were spent as payment.
     */
    @Autowired
    private BonPaymentService bonPaymentService;
    /**
     * Takes the whole batch of sale withdrawals in one call.
     */
    @Autowired
    private MouvementStockService mouvementStockService;
    /**
     * Turns purchase price, product margin and TVA into a TTC sale price whenever no custom price
     * is set.
     */
    @Autowired
    private PricingFormulaService pricingFormulaService;
    /**
     * Lists the component products of a FORFAITS bundle, with the quantity of each per bundle.
     */
    @Autowired
    private ProduitForfaitsService produitForfaitsService;
    /**
     * Holds the quantity-tiered custom prices that validateCustomPriceForEquipement enforces.
     */
    @Autowired
    private CustomPriseRepository customPriseRepository;
    @Autowired
    private ClientService clientService;
    @Autowired
    private UserAccountService userAccountService;
    /**
     * Used only in the additionId fallback of processPayment, to persist the basket.
     */
    @Autowired
    private PannierService pannierService;
    @Autowired
    private AdditionService additionService;
    /**
     * Saves additions after they are linked to the new invoice, and loads an addition that is not
     * soft-deleted by id.
     */
    @Autowired
    private AdditionRepository additionRepository;
    /**
     * Stores one audit row per successful backdated sale.
     */
    @Autowired
    private FactureBackdateAuditRepository factureBackdateAuditRepository;



    /**
     * Returns when the user's till was opened, or an empty Optional if no report is open. A blank
     * id throws IllegalArgumentException and an unknown user throws EntityNotFoundException.
     */
    @Override
    public Optional<OffsetDateTime> getOuvertureCaisse(String userId) {
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }
        
        // Récupérer l'utilisateur pour obtenir sa structure
        var userAccountOpt = userAccountRepository.findById(userId);
        if (userAccountOpt.isEmpty()) {
            throw new EntityNotFoundException("Utilisateur introuvable avec l'identifiant: " + userId);
        }
        
        String structureId = userAccountOpt.get().getStructureId();
        
        // The search is scoped to the user's own structure, so an open report under another
        // structure is not found.
        Optional<RapportVente> rapportVenteOpt = rapportVenteService.findRapportVenteOuvertByUserId(userId, structureId);
        
        return rapportVenteOpt.map(RapportVente::getDateOuvertureCaisse);
    }

    // fonction qui ouvre la caisse
    // doit etre une operation transactionnelle
    @Override
    @Transactional(rollbackFor = Exception.class)
    public RapportVente ouvertureCaisse(String userId, Double montantFondCaisse) {

        // A null, empty or whitespace-only id is rejected before any repository access.
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }
        
        // Zero is accepted as an opening float; only null or negative amounts fail.
        if (montantFondCaisse == null || montantFondCaisse < 0) {
            throw new IllegalArgumentException("Le montant du fond de caisse doit être positif");
        }
        // Récupérer l'utilisateur pour obtenir sa structure
        Optional<UserAccount> userAccountOpt = userAccountRepository.findById(userId);
        if (userAccountOpt.isEmpty()) {
            throw new EntityNotFoundException("Utilisateur introuvable avec l'identifiant: " + userId);
        }
        
        UserAccount userAccount = userAccountOpt.get();
        String structureId = userAccount.getStructureId();
        
        // Vérifier qu'aucune caisse n'est déjà ouverte pour cet utilisateur
        Optional<RapportVente> rapportVenteOuvertOpt = rapportVenteService.findRapportVenteOuvertByUserId(userId, structureId);
        
        // Guarantees at most one open report per user and structure; a second opening throws
        // before anything is saved.
        if (rapportVenteOuvertOpt.isPresent()) {
            throw new IllegalStateException("Une caisse est déjà ouverte pour cet utilisateur");
        }
        
        // Créer le nouveau rapport de vente
        RapportVente rapportVente = new RapportVente();
        rapportVente.setDateOuvertureCaisse(OffsetDateTime.now());
        rapportVente.setDateFermetureCaisse(null); // La caisse est ouverte, donc la fermeture est nulle
        rapportVente.setMontantFondDeCaisse(montantFondCaisse);
        // The running till amount starts at zero and the counted amount is only filled in by
        // fermetureCaisse.
        rapportVente.setMontantCaisse(0.0); // Initialisé à 0
        rapportVente.setMontantReelCaisse(0.0); // Initialisé à 0, sera mis à jour lors de la fermeture
        // Builds the operator name as first name plus last name, with null parts replaced by
        // nothing and the result trimmed; for example a first name Awa and a null last name give
        // "Awa".
        rapportVente.setFaitPar(String.format("%s %s", 
            userAccount.getFirstName() != null ? userAccount.getFirstName() : "",
            userAccount.getLastName() != null ? userAccount.getLastName() : "")
            .trim());
        rapportVente.setUserId(userId);
        rapportVente.setStructureId(userAccount.getStructureId());
        rapportVente.setApiObjetId(userAccount.getApiObjetId());
        
        // Sauvegarder le rapport de vente en utilisant le service réutilisable
        RapportVente savedRapportVente = rapportVenteService.createRapportVente(rapportVente);

        // The float record has no payment type and carries the same user, structure and api object
        // ids as the report.
        FondCaisse fondCaisse = new FondCaisse();
        fondCaisse.setPayementType(null);
        fondCaisse.setVendeurId(userId);
        fondCaisse.setMontantTotal(montantFondCaisse);
        fondCaisse.setApiObjetId(userAccount.getApiObjetId());
        fondCaisse.setStructureId(userAccount.getStructureId());


        // Runs after the report is saved; with rollbackFor set to Exception, any exception here,
        // checked or not, rolls back the method's transaction.
        fondCaisseService.createFondCaisse(fondCaisse);
        
        return savedRapportVente;
    }

    // fonction qui ferme la caisse
    // doit etre une operation transactionnelle
    @Override
    @Transactional(rollbackFor = Exception.class)
    public RapportVente fermetureCaisse(String userId, Double enCaisse) {
        // Same user-id rule as opening the till.
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }
        
        // Zero counted cash is allowed, so an empty till can still be closed.
        if (enCaisse == null || enCaisse < 0) {
            throw new IllegalArgumentException("Le montant en caisse doit être positif");
        }
        
        // Récupérer l'utilisateur pour obtenir sa structure
        Optional<UserAccount> userAccountOpt = userAccountRepository.findById(userId);
        if (userAccountOpt.isEmpty()) {
            throw new EntityNotFoundException("Utilisateur introuvable avec l'identifiant: " + userId);
        }
        
        String structureId = userAccountOpt.get().getStructureId();
        
        // Récupérer la caisse ouverte pour cet utilisateur
        Optional<RapportVente> rapportVenteOuvertOpt = rapportVenteService.findRapportVenteOuvertByUserId(userId, structureId);
        
        // Closing without an open report throws EntityNotFoundException instead of creating one.
        if (rapportVenteOuvertOpt.isEmpty()) {
            throw new EntityNotFoundException("Aucune caisse ouverte trouvée pour cet utilisateur");
        }
        
        // Fermer la caisse
        RapportVente rapportVente = rapportVenteOuvertOpt.get();
        // Only the closing time and the counted cash change; the stored float and running amount
        // are kept as they are, so the report can compare them.
        rapportVente.setDateFermetureCaisse(OffsetDateTime.now());
        rapportVente.setMontantReelCaisse(enCaisse);
        
        // Mettre à jour le rapport de vente en utilisant le service réutilisable
        RapportVente updatedRapportVente = rapportVenteService.updateRapportVente(rapportVente);
        
        return updatedRapportVente;
    }

    // met à jour les statistiques du code promo client pour une vente
    // @Transactional : soit toutes les operations se deroulent bien sinon rollback
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void processCodePromoStats(Pannier pannier, CodePromoClient codePromoClient) {

        // Null checks throw IllegalArgumentException, which this method's rollback rule covers
        // like any other exception.
        if (pannier == null) {
            throw new IllegalArgumentException("Le pannier est requis");
        }
        
        
        // A missing or blank promo id is an error, unlike an expired code, which is skipped
        // silently just below.
        if (codePromoClient == null || codePromoClient.getId() == null || codePromoClient.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("Le code promo client est requis");
        }
        
        // Vérifier la validité du code promo
        if (!isValidCodePromo(codePromoClient)) {
            // An expired code leaves its statistics untouched and produces no error.
            return;
        }

        // calculer le montant total de la facture
        double totalFacture = getTotalFacturePrise(pannier);
        
        // calculer le montant de restourne
        double ristourne = 0.0;
        // Chooses the ristourne mode. In percent mode, a total of 20000 with restourne 5 gives
        // 1000. In fixed mode the ristourne is 5 whatever the total, and a null restourne counts
        // as 0 in both modes.
        if (codePromoClient.getRestournePercentMode() != null && 
            codePromoClient.getRestournePercentMode()) {
            // Mode pourcentage
            ristourne = totalFacture * (codePromoClient.getRestourne() != null ? 
                codePromoClient.getRestourne() : 0.0) / 100.0;
        } else {
            // Mode montant fixe
            ristourne = codePromoClient.getRestourne() != null ? 
                codePromoClient.getRestourne() : 0.0;
        }

        // mise a jour des statistiques du code promo client
        // Note: montantAcquit = montant que le client a acquis/récupéré via les réductions
        double montantAcquitActuel = codePromoClient.getMontantAcquit() != null ? 
            codePromoClient.getMontantAcquit() : 0.0;
        // montantAcquit is cumulative over every sale made with the code; a null stored value
        // starts from 0.
        codePromoClient.setMontantAcquit(montantAcquitActuel + ristourne);
        
        // montantTotal = montant total d'achat
        double montantTotalActuel = codePromoClient.getMontantTotal() != null ? 
            codePromoClient.getMontantTotal() : 0.0;
        // Adds the full basket total, not the total minus the ristourne. Right after, abonnement
        // is kept as a numeric string and raised by one through Integer.parseInt, so null becomes
        // "1" and a non-numeric value throws NumberFormatException, which rolls back the whole
        // update.
        codePromoClient.setMontantTotal(montantTotalActuel + totalFacture);
        
        // abonnement
        codePromoClient.setAbonnement(
            String.valueOf(
                Integer.parseInt(codePromoClient.getAbonnement() != null ? 
                    codePromoClient.getAbonnement() : "0") + 1
            )
        );

        // Sauvegarder les modifications via le service
        codePromoClientService.updateCodePromoClient(codePromoClient);
    }

    // Fonction intentionnellement neutralisée : elle ne fait que valider la facture.
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void resetPrises(Facture facture) {
        if (facture == null) {
            throw new IllegalArgumentException("La facture est requise");
        }
    }

    // vérifie si le code promo client est valide
    private boolean isValidCodePromo(CodePromoClient codePromoClient) {
        // A code is valid when its id is not blank and it has no expiry or an expiry not before
        // now; an expiry exactly equal to now still counts as valid.
        if (codePromoClient != null && 
            codePromoClient.getId() != null && 
            !codePromoClient.getId().trim().isEmpty()) {
            return codePromoClient.getExpireAt() == null || 
                   !codePromoClient.getExpireAt().isBefore(OffsetDateTime.now());
        }
        return false;
    }

    // Retourne le TOTAL au PRIX D'ORIGINE (costumPrix si défini, sinon prix de vente DB).
    // Sert à la comptabilisation de la ristourne du code promo.
    // Ne contient AUCUN calcul de prise personnalisée.
    private double getTotalFacturePrise(Pannier pannier) {
        double somme = 0.0;
        // A basket with no equipment list gives a total of 0.
        if (pannier.getEquipements() != null) {
            for (Equipement equipement : pannier.getEquipements()) {
                // Any non-null custom price is used, even 0, whereas processPayment treats a
                // custom price of 0 as unset and recomputes it from the formula.
                double prixUnitaire = equipement.getCostumPrix() != null
                        ? equipement.getCostumPrix()
                        : pricingFormulaService.computeSalePriceTtc(
                                equipement.getPrix() != null ? equipement.getPrix() : 0.0,
                                equipement.getMargeProduit() != null ? equipement.getMargeProduit() : 0.0,
                                resolveStructureTva(equipement.getStructureId()));
                // A missing quantity counts as 1 here; for example, a custom price of 1500 with
                // quantity 2 adds 3000.
                double qte = equipement.getQteSelectionne() != null ? equipement.getQteSelectionne() : 1.0;
                somme += prixUnitaire * qte;
            }
        }
        return somme;
    }

    /**
     * Missing or blank ids, unknown structures and a structure whose TVA is null all give 0
     * percent, since Optional.map turns a null TVA into an empty result. It makes one lookup per
     * call, so one per basket line.
     */
    private double resolveStructureTva(String structureId) {
        if (structureId == null || structureId.isBlank()) {
            return 0.0;
        }
        return structureService.getStructureById(structureId)
                .map(Structure::getTva)
                .orElse(0.0);
    }

    /**
     * Makes sure a line sold at a quantity that reaches a custom-price tier carries exactly that
     * tier's price.
     */
    private void validateCustomPriceForEquipement(Equipement equipement) {
        // Lines without an id or with no positive quantity are not checked.
        if (equipement == null || equipement.getId() == null || equipement.getId().trim().isEmpty()) {
            return;
        }

        Double quantite = equipement.getQteSelectionne();
        if (quantite == null || quantite <= 0) {
            return;
        }

        // Picks the highest tier whose qteMin is at or below the quantity. With tiers qteMin 1 at
        // 500 and qteMin 10 at 450, a quantity of 12 selects the 10 tier, so the price must be
        // 450; tiers without qteMin are ignored.
        Optional<CustomPrise> applicableCustomPrice = customPriseRepository
                .getAllCustomPrisesByEquipementIdAndDeleteAtIsNull(equipement.getId())
                .stream()
                .filter(customPrise -> customPrise.getQteMin() != null && quantite >= customPrise.getQteMin())
                .max(Comparator.comparing(CustomPrise::getQteMin));

        // When no tier applies, any price is accepted.
        if (applicableCustomPrice.isEmpty()) {
            return;
        }

        CustomPrise customPrise = applicableCustomPrice.get();
        // The price to check is the custom price if present, otherwise the plain prix. The
        // comparison is exact through Double.compare, so 450.0001 against 450 fails.
        Double prixRecu = equipement.getCostumPrix() != null ? equipement.getCostumPrix() : equipement.getPrix();
        if (prixRecu != null && Double.compare(prixRecu, customPrise.getPrix()) == 0) {
            return;
        }

        // Inside processPayment this is rewrapped as a RuntimeException with the same message, and
        // the whole sale rolls back.
        throw new IllegalArgumentException("Vous ne pouvez pas modifier le prix personaliser d'un produit");
    }

    // cloturer la vente en base de données
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Facture processPayment(ProcessPaymentRequest request, String additionId) {
        // Collects the SERVICE_DIRECT equipment created for this sale; each one gets its stock
        // zeroed and is soft-deleted after the invoice is saved.
        List<Equipement> equipementCreatedList = new ArrayList<>();
        // This check runs before the try block, so it reaches the caller as a bare
        // IllegalArgumentException without the RuntimeException wrapping used below.
        if (request == null || request.getPannier() == null) {
                throw new IllegalArgumentException("La requête de paiement et le pannier sont requis");
        }

        Pannier pannier = request.getPannier();
        // No selected transactions means none are persisted; they are not required.
        List<Transaction> selectedTransactions = request.getSelectedTransactions() != null ? request.getSelectedTransactions() : new ArrayList<>();
        CodePromoClient codePromoClient = request.getCodePromoClient();
        BonPayment bonRemboursement = request.getBonRemboursement();
        Facture oldFacture = request.getOldFacture();
        OffsetDateTime backdate = request.getBackdate();
        boolean isBackdate = backdate != null;
        // The backdate context is opened before any write and closed in the finally block, on both
        // return and exception, so it spans every service call made for this sale.
        if (isBackdate) {
            BackdateContext.begin(backdate);
        }

        try {
                // ===== Pré-calcul des mouvements de stock de la vente.
                // Chaque ligne représente un item qui sera décrementé pour CETTE opération.
                // Les lignes sans quantité positive sont ignorées.
                List<MouvementDetails> mouvementDetailsList = new ArrayList<>();

                // First pass: every non-FORFAITS line becomes one withdrawal detail.
                if (pannier.getEquipements() != null) {
                    for (Equipement equipement : pannier.getEquipements()) {
                        // Each line's price is checked before its SERVICE_DIRECT creation or its
                        // withdrawal detail.
                        validateCustomPriceForEquipement(equipement);

                        // A SERVICE_DIRECT line is first created as new equipment, which rewrites
                        // its prix and costumPrix, and then continues into the regular withdrawal
                        // below like any other typed line.
                        if (equipement.getEquipementType() != null && equipement.getEquipementType().equals(EquipementType.SERVICE_DIRECT)) {
                            equipementCreatedList.add(createServiceDirectVente(equipement, request.getEmployerId()));
                        }

                        // Lines without a type are skipped completely. FORFAITS lines, matched by
                        // enum name, are handled by the second pass through their components.
                        if (equipement.getEquipementType() == null || equipement.getEquipementType().name().equals("FORFAITS")) continue;
                        double qte = equipement.getQteSelectionne() != null ? equipement.getQteSelectionne() : 0;
                        // A missing, zero or negative quantity produces no movement; the negated
                        // test also drops NaN.
                        if (!(qte > 0)) continue;
                        MouvementDetails detail = new MouvementDetails();
                        detail.setEquipementId(equipement.getId());
                        detail.setQuantite(qte);
                        detail.setEquipementType(equipement.getEquipementType());
                        // prix de vente : prix personnalisé s'il est défini,
                        // sinon calculé à partir du prix d'achat, de la marge produit et de la TVA de la structure
                        Double prixAchat = equipement.getPrix() != null ? equipement.getPrix() : 0.0;
                        Double marge = equipement.getMargeProduit() != null ? equipement.getMargeProduit() : 0.0;
                        double tva = resolveStructureTva(equipement.getStructureId());
                        // A custom price of 0 counts as unset here and falls back to the TTC
                        // formula with the item's own structure TVA.
                        Double prixVente = (equipement.getCostumPrix() != null && equipement.getCostumPrix() != 0)
                                ? equipement.getCostumPrix()
                                : pricingFormulaService.computeSalePriceTtc(prixAchat, marge, tva);
                        detail.setPrixAchat(prixAchat);
                        detail.setMargeProduit(marge);
                        detail.setPrixVente(prixVente);
                        detail.setClientId(pannier.getClientId());
                        mouvementDetailsList.add(detail);
                    }
                }
                // Second pass: each bundle is broken down into withdrawals of its component
                // products.
                if (pannier.getEquipements() != null) {
                    for (Equipement forfait : pannier.getEquipements()) {
                        if (forfait.getEquipementType() == null || !forfait.getEquipementType().name().equals("FORFAITS")) continue;
                        List<ProduitForfaits> produitForfaits = produitForfaitsService.getProduitForfaitsByForfaitId(forfait.getId());
                        double qteForfait = forfait.getQteSelectionne() != null ? forfait.getQteSelectionne() : 0;
                        // Bundle components use the basket's structure TVA, whereas the first pass
                        // uses each item's own structure; for example 18 percent gives a divisor
                        // of 1.18.
                        double tvaPercent = resolveStructureTva(pannier.getStructureId());
                        double tvaDivisor = 1.0 + (tvaPercent / 100.0);
                        for (ProduitForfaits produitForfait : produitForfaits) {
                            // Withdraws bundle quantity times component quantity; 3 bundles of a
                            // component counted 2 per bundle withdraw 6 units. A missing count
                            // gives 0 and is skipped.
                            double quantiteADecrementer = qteForfait * (produitForfait.getQteSelectionne() != null ? produitForfait.getQteSelectionne() : 0);
                            if (!(quantiteADecrementer > 0)) continue;
                            MouvementDetails detail = new MouvementDetails();
                            detail.setEquipementId(produitForfait.getEquipementId());
                            detail.setQuantite(quantiteADecrementer);
                            // A component without a type is withdrawn as PRODUIT.
                            detail.setEquipementType(produitForfait.getEquipementType() != null ? produitForfait.getEquipementType() : EquipementType.PRODUIT);
                            Double prixAchat = produitForfait.getPrix() != null ? produitForfait.getPrix() : 0.0;
                            Double prixVente = produitForfait.getCostumPrix() != null ? produitForfait.getCostumPrix() : 0.0;
                            // Inverse : PVHT = PV TTC / (1 + TVA/100)
                            double prixVenteHt = tvaDivisor > 0 ? (prixVente / tvaDivisor) : prixVente;
                            // % de marge = (PvHT − P.A. HT) / P.A. HT x 100
                            double marge = prixAchat > 0 ? ((prixVenteHt - prixAchat) / prixAchat) * 100.0 : 0.0;
                            // The price is the component's TTC custom price, or 0, and the margin
                            // is derived from it. With a price of 1180 and 18 percent TVA the HT
                            // price is 1000; with a purchase price of 800 the margin is
                            // (1000-800)/800*100 = 25. A purchase price of 0 gives a margin of 0.
                            detail.setPrixAchat(prixAchat);
                            detail.setPrixVente(prixVente);
                            detail.setMargeProduit(marge);
                            detail.setClientId(pannier.getClientId());
                            mouvementDetailsList.add(detail);
                        }
                    }
                }
                // All details from both passes go to the stock service in one call, and only when
                // at least one exists; a missing negative-withdrawal flag is passed as false.
                if (!mouvementDetailsList.isEmpty()) {
                    boolean isRetraitNegative = request.getIsRetraitNegative() != null ? request.getIsRetraitNegative() : false;
                    mouvementStockService.insertMouvementStockVente(
                            isRetraitNegative,
                            request.getEmployerId(),
                            pannier.getStructureId(),
                            pannier.getApiObjetId(),
                            mouvementDetailsList
                    );
                }

                //mapper un facture et insertion
                Facture facture = new Facture();
                // Invoice fields are copied mostly from the basket, while api object id, status,
                // devis, client, vendeur and depositaire come from factureToInsert, which must
                // therefore not be null.
                facture.setNoteClient(pannier.getNoteClient());
                facture.setClientId(pannier.getClientId());
                facture.setCodePromo(codePromoClient != null ? codePromoClient.getCodePromo() : null);
                // resteAPayer ne peut pas être négatif
                facture.setResteApayer(Math.max(0.0, pannier.getResteApayer()));
                facture.setMontantTotal(pannier.getMontantTotal());
                facture.setMontantRemis(pannier.getMontantRemis());
                facture.setMontantRecu(pannier.getMontantRecu());
                facture.setMontantTotalHt(pannier.getMontantTotalHt());
                facture.setStructureId(pannier.getStructureId());
                facture.setApiObjetId(request.getFactureToInsert().getApiObjetId());
                facture.setVendeurId(pannier.getVendeurId());
                facture.setPrestataireId(pannier.getPrestataireId());
                facture.setPayementTypes(pannier.getPayementTypes());
                facture.setDeliveryStatus(pannier.getDeliveryStatus());
                facture.setFactureStatus(request.getFactureToInsert().getFactureStatus());
                // Backdate : si une date était fournie, l'utiliser
                facture.setCreateAt(isBackdate ? backdate : OffsetDateTime.now());
                facture.setEquipements(pannier.getEquipements());
                // A blank devis id leaves the link unset instead of storing an empty string.
                if (request.getFactureToInsert().getDevisId() != null && !request.getFactureToInsert().getDevisId().isBlank()) {
                    facture.setDevisId(request.getFactureToInsert().getDevisId());
                }
                // An unknown client or vendeur id makes orElseThrow fail, and the sale rolls back
                // with the "Erreur lors de l'encaissement" message.
                Client client = clientService.justGetClientById(request.getFactureToInsert().getClientId()).orElseThrow();
                facture.setClient(client);
                UserAccount vendeur = userAccountService.getUserAccountById(request.getFactureToInsert().getVendeurId()).orElseThrow();
                facture.setVendeur(vendeur);
                // Only the depositaire's id is stored, so factureToInsert must include a
                // depositaire.
                facture.setDepositaireId(request.getFactureToInsert().getDepositaire().getId());
                facture.setDocumentLiee(request.getFactureToInsert().getDocumentLiee());
                facture.setRemise(pannier.getRemise());
                // The delivery date from factureToInsert wins, then the basket's, otherwise null.
                facture.setDateDeLivraison(request.getFactureToInsert().getDateDeLivraison() != null ? request.getFactureToInsert().getDateDeLivraison() : (pannier.getDateDeLivraison() != null ? pannier.getDateDeLivraison() : null));

                // The invoice is saved before the transactions, vouchers, additions and audit
                // because all of them need its generated id, and some its reference.
                Facture savedFacture = factureService.createFacture(facture);

                // The equipment join rows are written only when the basket has at least one item.
                if (!facture.getEquipements().isEmpty()) {
                    factureService.insertFactureEquipements(savedFacture.getId(), facture.getEquipements());
                }

                // Persister les transactions
                if ( !selectedTransactions.isEmpty()) {
                    // Each incoming transaction is copied into a new record bound to the saved
                    // invoice, so the caller's objects are never persisted as they are.
                    for (Transaction transaction : selectedTransactions) {
                        Transaction newTransaction = getTransaction(transaction, pannier, savedFacture);
                        transactionService.createTransaction(newTransaction);
                        // bon de remboursement utilisé, donc désactivé
                        if (newTransaction.getPayementType() == PayementType.BON_DE_REMBOURSEMENT ) {
                            // A voucher used as a payment is disabled once its transaction is
                            // recorded, so it cannot be spent again.
                            bonPaymentService.disableBonPayment(newTransaction.getBonRembourssementId());
                        }
                    }
                }

                // Persister le bon de remboursement s'il existe
                if (bonRemboursement != null) {
                    // A voucher sent with the request is saved as a new record tied to this
                    // invoice's id and reference.
                    BonPayment newBonPayment = getPayment(bonRemboursement, savedFacture);
                    bonPaymentService.createBonPayment(newBonPayment);
                }

                // When the basket has a session id, every addition of that session is linked to
                // the invoice and additionId is ignored.
                if (pannier.getCurrentSessionId() != null && !pannier.getCurrentSessionId().isBlank()) {
                    // Critère principal : currentSessionId
                    List<Addition> additionsLiees = additionService.findAllByCurrentSessionId(pannier.getCurrentSessionId());
                    for (Addition addition : additionsLiees) {
                        addition.setFactureId(savedFacture.getId());
                        addition.setPayementTypes(savedFacture.getPayementTypes());
                        addition.setFactureStatus(savedFacture.getFactureStatus());
                        addition.setDeliveryStatus(savedFacture.getDeliveryStatus());
                        additionRepository.save(addition);
                    }
                } else if (additionId != null) {
                    // Fallback : additionId explicite
                    Optional<Addition> additionOpt = additionRepository.findByIdAndDeleteAtIsNull(additionId);
                    // A missing or soft-deleted addition is skipped without error.
                    if (additionOpt.isPresent()) {
                        // Only this path persists the basket, with the invoice status, and stores
                        // the new basket id on the addition.
                        pannier.setFactureStatus(savedFacture.getFactureStatus());
                        Pannier panierCreated = pannierService.createPannier(pannier);
                        Addition addition = additionOpt.get();
                        // The addition's own structure and api object ids are kept; the basket's
                        // values only fill ones that are null or blank.
                        addition.setStructureId(addition.getStructureId() != null && !addition.getStructureId().isBlank()
                                ? addition.getStructureId() : pannier.getStructureId());
                        addition.setApiObjetId(addition.getApiObjetId() != null && !addition.getApiObjetId().isBlank()
                                ? addition.getApiObjetId() : pannier.getApiObjetId());
                        addition.setFactureId(savedFacture.getId());
                        addition.setPanierId(panierCreated.getId());
                        addition.setPayementTypes(savedFacture.getPayementTypes());
                        addition.setFactureStatus(savedFacture.getFactureStatus());
                        addition.setDeliveryStatus(savedFacture.getDeliveryStatus());
                        additionRepository.save(addition);
                    }
                }

                // Editing a sale creates a new invoice and then deletes the old one with a fixed
                // reason; this runs after the new invoice and its payments are saved, so a failure
                // leaves the old invoice in place after rollback.
                if (oldFacture != null && oldFacture.getId() != null && !oldFacture.getId().isEmpty()) {
                    factureService.deleteFacture(oldFacture.getId(), "Suppression automatique lors de la mise a jour de la vente");
                }

                // One-off SERVICE_DIRECT equipment has its remaining stock set to 0, is saved, and
                // is then soft-deleted, so it stays only as the record behind this sale.
                for (Equipement equipement : equipementCreatedList) {
                    equipement.setQteRestante(0.0);
                    equipementRepository.save(equipement);
                    equipementService.softDeleteEquipement(equipement.getId());
                }

                // Audit backdate (opération terminée avec succès)
                if (isBackdate) {
                    // The audit is written last, so it exists only for backdated sales that got
                    // through every earlier step. oldDate is null because the invoice is new, and
                    // modifiedAt uses the real clock through OffsetDateTime.now.
                    FactureBackdateAudit audit = new FactureBackdateAudit();
                    audit.setFactureId(savedFacture.getId());
                    audit.setFactureReference(savedFacture.getReference());
                    audit.setStructureId(savedFacture.getStructureId());
                    // The employer id from the request is recorded when present, otherwise the
                    // invoice's vendeur.
                    audit.setUserId(request.getEmployerId() != null ? request.getEmployerId() : savedFacture.getVendeurId());
                    audit.setOldDate(null);
                    audit.setNewDate(backdate);
                    audit.setSource("CAISSE");
                    audit.setModifiedAt(OffsetDateTime.now());
                    factureBackdateAuditRepository.save(audit);
                }

                return savedFacture;
        } catch (Exception e) {
                // Every failure is rethrown unchecked, which triggers rollback.
                // IllegalArgumentException keeps its bare message, and all other errors get the
                // "Erreur lors de l'encaissement" prefix.
                if (e instanceof IllegalArgumentException) {
                throw new RuntimeException(e.getMessage(), e);
                }
                throw new RuntimeException("Erreur lors de l'encaissement: " + e.getMessage(), e);
        } finally {
            // Paired with BackdateContext.begin above; runs only when a backdate was started.
            if (isBackdate) {
                BackdateContext.end();
            }
        }
    }



    // mouvement de stock
    private static MouvementStock getMouvementStock(ProduitForfaits produitForfait, double quantiteADecrementer) {
        // Builds a stock withdrawal with reason vente for a bundle component, keyed on the
        // ProduitForfaits record's own id, with a null type defaulting to PRODUIT.
        MouvementStock mouvement = new MouvementStock();
        mouvement.setEquipementId(produitForfait.getId());
        mouvement.setQuantite(quantiteADecrementer);
        mouvement.setEquipementType(produitForfait.getEquipementType() != null ? produitForfait.getEquipementType() : EquipementType.PRODUIT);
        mouvement.setMouvementRaisonType(MouvementStockRaisonType.vente);
        mouvement.setMouvementType(MouvementStockType.RETRAIT);
        return mouvement;
    }


    // fonction qui cree un bon de remboursement
    private static BonPayment getPayment(BonPayment bonRemboursement, Facture savedFacture) {
        // Delegates to getBonPayment, which builds a new voucher linked to the given invoice.
        return getBonPayment(bonRemboursement, savedFacture);
    }

    // mappage dynamique des transactions -- logique metier
    private static Transaction getTransaction(Transaction transaction, Pannier pannier, Facture savedFacture) {
        // Builds a fresh transaction from the incoming one and binds it to the saved invoice and
        // its status.
        Transaction newTransaction = new Transaction();
        newTransaction.setComment(transaction.getComment());
        // valeurs manquantes de la transaction recue -- completees a partir du pannier
        newTransaction.setApiObjetId(transaction.getApiObjetId() != null && !transaction.getApiObjetId().isEmpty()
                ? transaction.getApiObjetId() : pannier.getApiObjetId());
        // Null or empty structure and api object ids are filled from the basket.
        newTransaction.setStructureId(transaction.getStructureId() != null && !transaction.getStructureId().isEmpty()
                ? transaction.getStructureId() : pannier.getStructureId());
        // A null or empty sender falls back to the basket's vendeur.
        newTransaction.setSenderId(transaction.getSenderId() != null && !transaction.getSenderId().isEmpty() ? transaction.getSenderId() : pannier.getVendeurId());
        newTransaction.setReceiverId(transaction.getReceiverId());
        newTransaction.setComment(transaction.getComment());
        newTransaction.setSenderName(transaction.getSenderName());
        newTransaction.setReceiverName(transaction.getReceiverName());
        newTransaction.setMontant(transaction.getMontant());
        newTransaction.setPayementType(transaction.getPayementType());
        newTransaction.setTransactionType(transaction.getTransactionType());
        newTransaction.setFactureId(savedFacture.getId());
        newTransaction.setPrestataireId(transaction.getPrestataireId());
        newTransaction.setBonRembourssementId(transaction.getBonRembourssementId());
        // obtenir le statut de la facture correcte
        newTransaction.setFactureStatus(savedFacture.getFactureStatus());
        // Unlike processNouveauPayment, this copy leaves the recouvrement flag unset and takes
        // prestataireId without a basket fallback.
        return newTransaction;
    }

    // mettre a jour un encours de payement
    // doit etre une operation transactionnelle - la facture est une relation one to many avec les transactions
    // l'encours est ,donc considere comme un ensemble d'operations (une operation pour la facture et n operation pour les transactions)
    //
    // La facture existe déjà : elle est mise à jour via factureService.updateFacture() avec l'id du pannier.
    // Les transactions déjà liées à cette facture sont ignorées.
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Facture processNouveauPayment(ProcessPaymentRequest request) {

        // Checked before the try block, so it reaches the caller as a bare
        // IllegalArgumentException.
        if (request == null || request.getPannier() == null) {
            throw new IllegalArgumentException("La requête de paiement et le pannier sont requis");
        }

        Pannier pannier = request.getPannier();
        List<Transaction> selectedTransactions = request.getSelectedTransactions() != null ? request.getSelectedTransactions() : new ArrayList<>();
        CodePromoClient codePromoClient = request.getCodePromoClient();
        BonPayment bonRemboursement = request.getBonRemboursement();

        try {
            // Thrown inside the try block, so the caller gets a RuntimeException carrying the same
            // message.
            if (pannier.getId() == null || pannier.getId().isEmpty()) {
                throw new IllegalArgumentException("L'ID du pannier/facture est requis pour processNouveauPayment");
            }
            System.err.println(request);
            // Construire la facture à mettre à jour à partir du pannier
            Facture facture = new Facture();
            // The update object carries the basket id as the invoice id, plus the amounts,
            // statuses, payment types and promo code.
            facture.setId(pannier.getId());
            facture.setCodePromo(codePromoClient != null ? codePromoClient.getCodePromo() : null);
            // Mettre à jour les montants et statuts
            facture.setResteApayer(pannier.getResteApayer());
            facture.setMontantTotal(pannier.getMontantTotal());
            facture.setMontantRemis(pannier.getMontantRemis());
            facture.setMontantRecu(pannier.getMontantRecu());
            facture.setMontantTotalHt(pannier.getMontantTotalHt());
            // This status is overwritten a few lines below by factureToInsert's status, which is
            // the value sent to updateFacture.
            facture.setFactureStatus(pannier.getFactureStatus());
            facture.setDeliveryStatus(pannier.getDeliveryStatus());
            facture.setPayementTypes(pannier.getPayementTypes());
            facture.setFactureStatus(request.getFactureToInsert().getFactureStatus());
            facture.setDeliveryStatus(pannier.getDeliveryStatus());
            // The update time always uses the current clock; this method has no backdate handling.
            facture.setUpdateAt(OffsetDateTime.now());
            // Persister les changements du pannier vers la facture
            Facture updatedFacture = factureService.updateFacture(facture);

            if ( !selectedTransactions.isEmpty()) {
                // Transactions already bound to this invoice, from earlier payments, are skipped
                // so they are not recorded twice.
                for (Transaction transaction : selectedTransactions) {
                    // Ignorer les transactions déjà liées à cette facture (paiements précédents)
                    if (transaction.getFactureId() != null && transaction.getFactureId().equals(updatedFacture.getId())) {
                        continue;
                    }
                    Transaction newTransaction = new Transaction();
                    newTransaction.setApiObjetId(transaction.getApiObjetId() != null && !transaction.getApiObjetId().isEmpty() ? transaction.getApiObjetId() : pannier.getApiObjetId());
                    newTransaction.setStructureId(transaction.getStructureId() != null && !transaction.getStructureId().isEmpty() ? transaction.getStructureId() : pannier.getStructureId());
                    newTransaction.setSenderId(transaction.getSenderId() != null && !transaction.getSenderId().isEmpty() ? transaction.getSenderId() : pannier.getVendeurId());
                    newTransaction.setReceiverId(transaction.getReceiverId());
                    // New payments on an existing invoice are flagged as recouvrement.
                    newTransaction.setIsRecouvrement(true);
                    newTransaction.setComment(transaction.getComment());
                    newTransaction.setSenderName(transaction.getSenderName());
                    newTransaction.setReceiverName(transaction.getReceiverName());
                    newTransaction.setMontant(transaction.getMontant());
                    newTransaction.setPayementType(transaction.getPayementType());
                    newTransaction.setTransactionType(transaction.getTransactionType());
                    newTransaction.setFactureId(updatedFacture.getId());
                    newTransaction.setBonRembourssementId(transaction.getBonRembourssementId());
                    // A missing prestataire falls back to the basket's, unlike in getTransaction.
                    newTransaction.setPrestataireId(transaction.getPrestataireId() != null && !transaction.getPrestataireId().isEmpty() ? transaction.getPrestataireId() : pannier.getPrestataireId());
                    newTransaction.setFactureStatus(updatedFacture.getFactureStatus());
                    transactionService.createTransaction(newTransaction);

                    // As in processPayment, a voucher spent as payment is disabled.
                    if (newTransaction.getPayementType() == PayementType.BON_DE_REMBOURSEMENT ) {
                            bonPaymentService.disableBonPayment(newTransaction.getBonRembourssementId());
                    }
                }
            }

            // Persister le bon de remboursement s'il existe
            if (bonRemboursement != null) {
                    // Links the new voucher to the updated invoice's id and reference.
                    BonPayment newBonPayment = getBonPayment(bonRemboursement, updatedFacture);
                    bonPaymentService.createBonPayment(newBonPayment);
            }
            // Equipment, client, vendeur, prestataire and linked document are set on the returned
            // object after updateFacture has run; missing client or vendeur ids make orElseThrow
            // fail.
            updatedFacture.setEquipements(pannier.getEquipements());
            Client client = clientService.justGetClientById(request.getFactureToInsert().getClientId()).orElseThrow();
            updatedFacture.setClient(client);
            UserAccount vendeur = userAccountService.getUserAccountById(request.getFactureToInsert().getVendeurId()).orElseThrow();
            updatedFacture.setVendeur(vendeur);
            updatedFacture.setPrestataireId(request.getFactureToInsert().getPrestataireId());
            updatedFacture.setDocumentLiee(request.getFactureToInsert().getDocumentLiee());

            return updatedFacture;


        } catch (Exception e) {
            // Same wrapping as processPayment: bare message for IllegalArgumentException, prefixed
            // message for everything else.
            if (e instanceof IllegalArgumentException) {
                throw new RuntimeException(e.getMessage(), e);
            }
            throw new RuntimeException("Erreur lors de l'encaissement: " + e.getMessage(), e);
        }
    }

    /**
     * Copies the voucher's amount, owner ids, enabled and printed flags and expiry into a new
     * record, and takes the invoice id and reference from the given invoice.
     */
    private static BonPayment getBonPayment(BonPayment bonRemboursement, Facture updatedFacture) {
        BonPayment newBonPayment = new BonPayment();
        newBonPayment.setApiObjetId(bonRemboursement.getApiObjetId());
        newBonPayment.setStructureId(bonRemboursement.getStructureId());
        newBonPayment.setVendeurId(bonRemboursement.getVendeurId());
        newBonPayment.setFactureId(updatedFacture.getId());
        newBonPayment.setReferenceFacture(updatedFacture.getReference());
        newBonPayment.setMontant(bonRemboursement.getMontant());
        newBonPayment.setEnabled(bonRemboursement.getEnabled());
        newBonPayment.setNotPrinted(bonRemboursement.getNotPrinted());
        newBonPayment.setExpireAt(bonRemboursement.getExpireAt());
        return newBonPayment;
    }

    // vente libre saisie directe : creer l'equipement a partir de la vente directe et creer le mouvement en stock
    private Equipement createServiceDirectVente(Equipement equipement, String employeId) {
        // Creates stored equipment for a free-entry line so its sale can be withdrawn from stock
        // like a catalogued product.
        log.info("equipement vente libre (SERVICE_DIRECT) : {}", equipement.getName());
        log.info("mouvement de stock à créer pour l'équipement {}", equipement.getName());
        // costumPrix est le prix de vente TTC ; le prix est recalculé en HT selon la TVA de la structure
        Double saleTtc = equipement.getCostumPrix() != null ? equipement.getCostumPrix()
                         : (equipement.getPrix() != null ? equipement.getPrix() : 0.0);
        // Without a custom price, the plain prix is taken as the TTC sale price, and 0 when both
        // are missing.
        equipement.setCostumPrix(saleTtc);
        // Same TVA lookup as resolveStructureTva: a blank structure or missing value gives 0
        // percent.
        double tvaPercent = equipement.getStructureId() != null && !equipement.getStructureId().isBlank()
                ? structureService.getStructureById(equipement.getStructureId()).map(Structure::getTva).orElse(0.0)
                : 0.0;
        double divisor = 1.0 + (tvaPercent / 100.0);
        // Stores the HT price derived from the TTC price; for example 1180 at 18 percent gives
        // 1000.
        double prixHt = divisor > 0 ? saleTtc / divisor : saleTtc;
        equipement.setPrix(prixHt);
        // Margin is 0, so the formula's TTC price matches the entered sale price.
        equipement.setMargeProduit(0.0);
        // The returned equipment is what processPayment later zeroes and soft-deletes.
        return equipementService.createEquipementWithMouvementStock(equipement, employeId);
    }

    // verifier si un produit s'il existe deja dans la structure
    @Override
    public void verifyIfProductExist(String name, String structureId) {
        // Matches names case-insensitively within one structure; a match throws
        // IllegalArgumentException telling the user to make a normal sale instead.
        Boolean exist = equipementRepository.existsByNameIgnoreCaseAndStructureId(name, structureId);
        if (exist){
            throw new IllegalArgumentException("le produit est dejas enregistrer dans l'application. veuillez proceder a une vente normal");
        }
    }
}
