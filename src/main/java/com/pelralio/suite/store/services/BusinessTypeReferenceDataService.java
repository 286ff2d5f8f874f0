/*
 * Seeds and serves business-type reference data. After Spring builds the bean and injects both
 * repositories, the startup hook fills the business type table with 22 fixed entries and the
 * subscription-settings table with one row. Each table is seeded only when it is empty. Seeding
 * goes through a get-or-create helper that saves a model only when its id is absent. The public
 * methods hand listing, lookup by id and saving of business types to the business type repository.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.AbonnementInfos;
import com.pelralio.suite.store.models.BusinessTypeModel;
import com.pelralio.suite.store.models.enums.BusinessCategory;
import com.pelralio.suite.store.repositories.AbonnementInfosRepository;
import com.pelralio.suite.store.repositories.BusinessTypeRepository;

import jakarta.annotation.PostConstruct;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BusinessTypeReferenceDataService {

    /**
     * Holds BusinessTypeModel rows keyed by a String id; the emptiness check, the get-or-create
     * helper and every public method go through it.
     */
    private final BusinessTypeRepository businessTypeRepository;
    /**
     * Used only during startup seeding, for the emptiness check and the single saved settings row.
     */
    private final AbonnementInfosRepository abonnementInfosRepository;

    @Autowired
    public BusinessTypeReferenceDataService(BusinessTypeRepository businessTypeRepository, 
                                          AbonnementInfosRepository abonnementInfosRepository) {
        this.businessTypeRepository = businessTypeRepository;
        this.abonnementInfosRepository = abonnementInfosRepository;
    }

    /**
     * Runs once per bean instance after dependency injection, so both repositories are set by
     * then. Each table is checked on its own, and a line goes to standard output before and after
     * each seeding step.
     */
    @PostConstruct
    @Transactional
    public void initializeDefaultBusinessTypes() {
        // A single existing row skips the whole set, so a partly filled table is not topped up;
        // deleting every row makes the next startup reseed all 22 entries.
        if (businessTypeRepository.count() == 0) {
            System.out.println("Initialisation des types de business par défaut...");
            createBusinessTypesFromSeed();
            System.out.println("✅ Types de business initialisés avec succès!");
        }

        // This check is independent of the one above, so on a given startup either table can be
        // seeded while the other stays as it is.
        if (abonnementInfosRepository.count() == 0) {
            System.out.println("Initialisation des informations d'abonnement par défaut...");
            createAbonnementInfosFromSeed();
            System.out.println("✅ Informations d'abonnement initialisées avec succès!");
        }
    }

    /**
     * The source order is not the priority order: priorities run from 1 to 25 with 18, 19 and 24
     * unused, and no two entries share one. Colors may repeat, as magasin and supermarche both use
     * #2196F3. The helper's return value is ignored, so an entry whose id already exists keeps its
     * stored fields.
     */
    private void createBusinessTypesFromSeed() {
        // Every entry gets this one constant UTC timestamp, so seeded rows carry the same createAt
        // and updateAt whenever the application starts.
        OffsetDateTime seedDate = OffsetDateTime.of(2024, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC);

        // The Restauration entries restaurant, boulangerie and bar are the only ones given
        // suite_bidi; every other available entry uses suite_store.
        createOrGetBusinessType(
            "restaurant", "default", "Restaurant", "0xf0585",
            "Gérez vos menus, tables et commandes facilement",
            BusinessCategory.Restauration, "suite_bidi", true,
            "https://vendor.example/fr/mystore", "#FF5722", 1, seedDate
        );
        createOrGetBusinessType(
            "boulangerie", "default", "Boulangerie", "0xe120",
            "Vente de pains, pâtisseries et viennoiseries",
            BusinessCategory.Restauration, "suite_bidi", true,
            "https://vendor.example/fr/mystore", "#FFC107", 11, seedDate
        );
        createOrGetBusinessType(
            "bar", "default", "Bar", "0xe38c",
            "Encaissez rapidement et gérez vos boissons",
            BusinessCategory.Restauration, "suite_bidi", true,
            "https://vendor.example/fr/mystore", "#00BCD4", 13, seedDate
        );
        createOrGetBusinessType(
            "boutique", "default", "Boutique", "0xe60a",
            "Suivez vos ventes, stocks et clients",
            BusinessCategory.Commerce, "suite_store", true,
            "https://vendor.example/fr/mystore", "#3F51B5", 2, seedDate
        );
        createOrGetBusinessType(
            "magasin", "default", "Magasin", "0xe59b",
            "Gestion générale des ventes et stocks",
            BusinessCategory.Commerce, "suite_store", true,
            "https://vendor.example/fr/mystore", "#2196F3", 3, seedDate
        );
        createOrGetBusinessType(
            "alimentation", "default", "Alimentation", "0xe395",
            "Contrôlez vos inventaires et approvisionnements",
            BusinessCategory.Commerce, "suite_store", true,
            "https://vendor.example/fr/mystore", "#009688", 4, seedDate
        );
        createOrGetBusinessType(
            "supermarche", "default", "Supermarche", "0xe59c",
            "Vente en gros et détail avec gestion des rayons",
            BusinessCategory.Commerce, "suite_store", true,
            "https://vendor.example/fr/mystore", "#2196F3", 7, seedDate
        );
        createOrGetBusinessType(
            "quincaillerie", "default", "Quincaillerie", "0xe189",
            "Suivi des matériaux, outillages et fournitures",
            BusinessCategory.Commerce, "suite_store", true,
            "https://vendor.example/fr/mystore", "#795548", 8, seedDate
        );
        createOrGetBusinessType(
            "shopping", "default", "Shopping", "0xe59a",
            "Mode, accessoires et produits divers",
            BusinessCategory.Commerce, "suite_store", true,
            "https://vendor.example/fr/mystore", "#9C27B0", 9, seedDate
        );
        createOrGetBusinessType(
            "boucherie", "default", "Boucherie", "0xe57e",
            "Gestion des viandes, stocks et conservation",
            BusinessCategory.Commerce, "suite_store", true,
            "https://vendor.example/fr/mystore", "#F44336", 10, seedDate
        );
        createOrGetBusinessType(
            "librairie", "default", "Librairie", "0xe3dd",
            "Suivi des livres, fournitures et impressions",
            BusinessCategory.Commerce, "suite_store", true,
            "https://vendor.example/fr/mystore", "#673AB7", 15, seedDate
        );
        createOrGetBusinessType(
            "materielElectro", "default", "Materiel Electro", "0xe687",
            "Vente et suivi des appareils électroniques",
            BusinessCategory.Commerce, "suite_store", true,
            "https://vendor.example/fr/mystore", "#7C4DFF", 20, seedDate
        );
        createOrGetBusinessType(
            "pharmacie", "default", "Pharmacie", "0xe39e",
            "Suivi des médicaments, lots et péremptions",
            BusinessCategory.Sante, "suite_store", true,
            "https://vendor.example/fr/mystore", "#4CAF50", 5, seedDate
        );
        createOrGetBusinessType(
            "santePrive", "default", "Sante Prive", "0xe396",
            "Suivi des patients, consultations et paiements",
            BusinessCategory.Sante, "suite_store", true,
            "https://vendor.example/fr/mystore", "#8BC34A", 22, seedDate
        );
        createOrGetBusinessType(
            "service", "default", "Service", "0xf06be",
            "Facturez vos prestations et suivez vos clients",
            BusinessCategory.Services, "suite_store", true,
            "https://vendor.example/fr/mystore", "#607D8B", 6, seedDate
        );
        createOrGetBusinessType(
            "coiffeur", "default", "Coiffeur", "0xe191",
            "Organisation des rendez-vous et prestations",
            BusinessCategory.Services, "suite_store", true,
            "https://vendor.example/fr/mystore", "#E91E63", 12, seedDate
        );
        createOrGetBusinessType(
            "pressing", "default", "Pressing", "0xe398",
            "Gestion des dépôts, retraits et facturation",
            BusinessCategory.Services, "suite_store", true,
            "https://vendor.example/fr/mystore", "#03A9F4", 17, seedDate
        );
        // garage, hotel and salleSport are the only entries seeded with available set to false,
        // and the only ones using suite_auto or suite_house.
        createOrGetBusinessType(
            "garage", "default", "Garage", "0xe13d",
            "Facturation des réparations et suivi des pièces",
            BusinessCategory.Services, "suite_auto", false,
            "https://vendor.example/fr/mystore", "#FF9800", 16, seedDate
        );
        createOrGetBusinessType(
            "hotel", "default", "Hotel", "0xe322",
            "Suivi des chambres, réservations et services",
            BusinessCategory.Services, "suite_house", false,
            "https://vendor.example/fr/mystore", "#448AFF", 14, seedDate
        );
        createOrGetBusinessType(
            "salleSport", "default", "Salle de Sport", "0xe28d",
            "Gestion des abonnements, cours et équipements",
            BusinessCategory.Services, "suite_house", false,
            "https://vendor.example/fr/mystore", "#FF6E40", 21, seedDate
        );
        createOrGetBusinessType(
            "transport", "default", "Transport", "0xe1d5",
            "Billetterie, suivi des trajets et encaissements",
            BusinessCategory.Services, "suite_store", true,
            "https://vendor.example/fr/mystore", "#607D8B", 23, seedDate
        );
        // Catch-all entry in category Autre, with the largest priority value, 25.
        createOrGetBusinessType(
            "autre", "default", "Autre", "0xe402",
            "Toutes autres structures non listées",
            BusinessCategory.Autre, "suite_store", true,
            "https://vendor.example/fr/mystore", "#000000", 25, seedDate
        );
    }

    /**
     * Saves exactly one settings row with fixed costs, reductions and free-mode limits. It is
     * called only from the startup hook when the table is empty, so these values never replace
     * existing settings.
     */
    private void createAbonnementInfosFromSeed() {
        AbonnementInfos abonnementInfos = new AbonnementInfos();
        // The id is set explicitly to 0 rather than left to the repository.
        abonnementInfos.setId(0);
        abonnementInfos.setBaseCost(15.27);
        // The four reduction values step up by 10.00, from setTreeMonthReduction at 10.00 to
        // setOneYearReduction at 40.00.
        abonnementInfos.setTreeMonthReduction(10.00);
        abonnementInfos.setSixMonthReduction(20.00);
        abonnementInfos.setNineMonthReduction(30.00);
        abonnementInfos.setOneYearReduction(40.00);
        abonnementInfos.setTryDaysDuration(30.0);
        abonnementInfos.setFormationCostPeerDays(22.90);
        abonnementInfos.setSuiteCarePlusPeerMonthCost(7.64);
        abonnementInfos.setFormationMinDays(2.0);
        // An empty list, not null, so code that loops over these country codes runs zero times
        // instead of meeting a null reference.
        abonnementInfos.setAvailableCountryCodeForFormation(Collections.emptyList());
        abonnementInfos.setFreeModeMaxUser(1);
        abonnementInfos.setFreeModeMaxFacture(200);
        abonnementInfos.setFreeModeMaxFactureAmountPeerMonth(763.358);
        abonnementInfos.setFreeModeMaxInventairePeerMonth(1);
        abonnementInfos.setFreeModeMaxRapportPeerMonth(4);
        abonnementInfos.setCurrencyCode("");
        
        abonnementInfosRepository.save(abonnementInfos);
    }

    /**
     * Returns the stored business type for this id unchanged if one exists; otherwise it builds a
     * model from the arguments, saves it and returns what the repository gives back. The id is
     * thus the de-duplication key: a second call with the same id saves nothing, and any fields
     * that differ are ignored.
     */
    private BusinessTypeModel createOrGetBusinessType(
        String id,
        String apiObjetId,
        String name,
        String iconName,
        String description,
        BusinessCategory category,
        String appName,
        Boolean available,
        String downloadLink,
        String color,
        Integer priority,
        OffsetDateTime createDate
    ) {
        // orElseGet runs the lambda only for an empty Optional, so no model is built or saved for
        // an id that is already present.
        return businessTypeRepository.findById(id).orElseGet(() -> {
            BusinessTypeModel businessType = new BusinessTypeModel();
            businessType.setId(id);
            businessType.setApiObjetId(apiObjetId);
            businessType.setName(name);
            businessType.setIconName(iconName);
            businessType.setDescription(description);
            businessType.setCategory(category);
            businessType.setAppName(appName);
            businessType.setAvailable(available);
            businessType.setDownloadLink(downloadLink);
            businessType.setColor(color);
            businessType.setPriority(priority);
            // createAt and updateAt both get createDate, so a freshly seeded row shows no later
            // update.
            businessType.setCreateAt(createDate);
            businessType.setUpdateAt(createDate);
            return businessTypeRepository.save(businessType);
        });
    }

    /**
     * Runs in a read-only transaction; the order and content of the list come from the repository
     * query findAllOrderByPriority.
     */
    @Transactional(readOnly = true)
    public List<BusinessTypeModel> getAllBusinessTypes() {
        return businessTypeRepository.findAllOrderByPriority();
    }

    /**
     * Same as the method above, but hands off to findAllAvailableOrderByPriority.
     */
    @Transactional(readOnly = true)
    public List<BusinessTypeModel> getAvailableBusinessTypes() {
        return businessTypeRepository.findAllAvailableOrderByPriority();
    }

    /**
     * An unknown id yields an empty Optional.
     */
    @Transactional(readOnly = true)
    public Optional<BusinessTypeModel> getBusinessTypeById(String id) {
        return businessTypeRepository.findById(id);
    }

    /**
     * Saves the caller's model as given, with no duplicate-id check and no timestamp filling,
     * unlike the seeding helper, and returns the repository's result.
     */
    @Transactional
    public BusinessTypeModel addBusinessType(BusinessTypeModel businessType) {
        return businessTypeRepository.save(businessType);
    }
}
