/*
 * Defines a fixed catalogue of access permissions, each constant carrying four strings: a key, a
 * French description, a page path and a module label. The constructor only stores them, and the
 * four getters return them unchanged, so the type holds no lookup, parsing or validation logic of
 * its own. Code wanting a constant by key, page or module has to scan values() and must allow for
 * pages and descriptions repeating across constants. Constants sharing a module are not always
 * declared next to each other.
 */
package com.pelralio.suite.store.models.enums;

/**
 * Declaration order is what values() and ordinal() report. Inserting a constant in the middle
 * shifts the ordinal of every later one, so anything that sorts or stores by ordinal sees the
 * change.
 */
public enum RoleKey {
    /**
     * Holds empty strings for description, page and module, so code grouping by module or matching
     * by page meets an empty value here rather than null.
     */
    DEFAULT("DEFAULT", "", "", ""),

    // Magasin Equipments
    MAGASIN_LIER_STRUCTURES("MAGASIN_LIER_STRUCTURES", "Lier les structures entre elles", "/magasin/lier-structures", "magasin"),
    MAGASIN_TRANSFERT_PRODUITS("MAGASIN_TRANSFERT_PRODUITS", "Transférer des produits vers une autre structure", "/magasin/transfert-produits", "magasin"),
    MAGASIN_RESTOCKAGE("MAGASIN_RESTOCKAGE", "Réapprovisionner le stock", "/magasin/restockage", "magasin"),
    MAGASIN_DESTOCKAGE("MAGASIN_DESTOCKAGE", "Déstockage de produits", "/magasin/destockage", "magasin"),
    MAGASIN_RAPPORT_APPROVISIONNEMENT("MAGASIN_RAPPORT_APPROVISIONNEMENT", "Consulter les rapports d'approvisionnement", "/magasin/rapport-approvisionnement", "magasin"),
    MAGASIN_GARANTIE("MAGASIN_GARANTIE", "Gérer les garanties", "/magasin/garantie", "magasin"),
    MAGASIN_CATEGORIES("MAGASIN_CATEGORIES", "Gérer les catégories", "/magasin/categories", "magasin"),
    MAGASIN_DEPARTEMENTS("MAGASIN_DEPARTEMENTS", "Gérer les départements", "/magasin/departements", "magasin"),
    MAGASIN_REGRESSION_STOCK("MAGASIN_REGRESSION_STOCK", "Effectuer une régression de stock", "/magasin/regression-stock", "magasin"),
    MAGASIN_RESET_STOCK("MAGASIN_RESET_STOCK", "Réinitialiser le stock de tous les produits", "/magasin/reset-stock", "magasin"),
    MAGASIN_SUPPRIMER_TOUS_PRODUITS("MAGASIN_SUPPRIMER_TOUS_PRODUITS", "Supprimer tous les produits du magasin", "/magasin/supprimer-tous-produits", "magasin"),
    MAGASIN_NETTOYER_DOUBLONS("MAGASIN_NETTOYER_DOUBLONS", "Nettoyer les doublons de produits", "/magasin/nettoyer-doublons", "magasin"),
    MAGASIN_AJOUT_PRODUIT("MAGASIN_AJOUT_PRODUIT", "Ajouter un nouveau produit au magasin", "/magasin/ajout-produit", "magasin"),
    MAGASIN_IMPRESSION("MAGASIN_IMPRESSION", "Imprimer les données du magasin", "/magasin/impression", "magasin"),
    MAGASIN_MODIFIER_PRODUIT("MAGASIN_MODIFIER_PRODUIT", "Modifier un produit du magasin", "/magasin/modifier-produit", "magasin"),
    MAGASIN_SUPPRIMER_PRODUIT("MAGASIN_SUPPRIMER_PRODUIT", "Supprimer un produit du magasin", "/magasin/supprimer-produit", "magasin"),
    MAGASIN_DETAILS_PRODUIT("MAGASIN_DETAILS_PRODUIT", "Voir les détails d'un produit du magasin", "/magasin/details-produit", "magasin"),

    // Journal
    JOURNAL_IMPRESSION("JOURNAL_IMPRESSION", "Imprimer les données du journal", "/journal/impression", "journal"),
    JOURNAL_DETAILS_FACTURE("JOURNAL_DETAILS_FACTURE", "Voir les détails d'une facture dans le journal", "/journal/details-facture", "journal"),
    JOURNAL_DETAILS_EQUIPEMENT("JOURNAL_DETAILS_EQUIPEMENT", "Voir les détails d'un équipement dans le journal", "/journal/details-equipement", "journal"),

    // Inventaire
    INVENTAIRE_IMPRESSION("INVENTAIRE_IMPRESSION", "Imprimer les données de l'inventaire", "/inventaire/impression", "inventaire"),

    // Rapport de Vente
    RAPPORT_VENTE_AJOUT("RAPPORT_VENTE_AJOUT", "Créer un nouveau rapport de vente", "/rapport-vente/ajout", "rapport-vente"),
    RAPPORT_VENTE_PREVISUALISER("RAPPORT_VENTE_PREVISUALISER", "Prévisualiser un rapport de vente", "/rapport-vente/previsualiser", "rapport-vente"),
    RAPPORT_VENTE_IMPRIMER("RAPPORT_VENTE_IMPRIMER", "Imprimer un rapport de vente", "/rapport-vente/imprimer", "rapport-vente"),
    /**
     * Its page starts with "/rapport-vente-caisse/" while its module is "rapport-vente", so the
     * module cannot be read off the page's first path segment.
     */
    RAPPORT_CAISSE_VENTE_IMPRIMER("RAPPORT_CAISSE_VENTE_IMPRIMER", "Imprimer le rapport de vente a la fermeture de caisse", "/rapport-vente-caisse/imprimer", "rapport-vente"),

    // Planning (Tâches)
    PLANNING_AJOUT_TACHE("PLANNING_AJOUT_TACHE", "Créer une nouvelle tâche", "/planning/ajout-tache", "planning"),
    PLANNING_IMPRESSION("PLANNING_IMPRESSION", "Imprimer les données du planning", "/planning/impression", "planning"),
    PLANNING_DETAILS_TACHE("PLANNING_DETAILS_TACHE", "Voir les détails d'une tâche", "/planning/details-tache", "planning"),
    PLANNING_MODIFIER_TACHE("PLANNING_MODIFIER_TACHE", "Modifier une tâche", "/planning/modifier-tache", "planning"),
    PLANNING_SUPPRIMER_TACHE("PLANNING_SUPPRIMER_TACHE", "Supprimer une tâche", "/planning/supprimer-tache", "planning"),
    PLANNING_CHANGER_STATUT_TACHE("PLANNING_CHANGER_STATUT_TACHE", "Changer le statut d'une tâche", "/planning/changer-statut-tache", "planning"),

    // Désignation Produit
    DESIGNATION_PRODUIT_AJOUT("DESIGNATION_PRODUIT_AJOUT", "Créer une nouvelle désignation produit", "/designation-produit/ajout", "designation-produit"),
    DESIGNATION_PRODUIT_IMPRESSION("DESIGNATION_PRODUIT_IMPRESSION", "Imprimer les données des désignations produit", "/designation-produit/impression", "designation-produit"),
    /**
     * The descriptions from here to the nettoyer-doublons entry repeat the MAGASIN ones word for
     * word, so a description does not identify one constant; the key, page and module strings
     * differ between the two groups.
     */
    DESIGNATION_PRODUIT_RESTOCKAGE("DESIGNATION_PRODUIT_RESTOCKAGE", "Réapprovisionner le stock", "/designation-produit/restockage", "designation-produit"),
    DESIGNATION_PRODUIT_DESTOCKAGE("DESIGNATION_PRODUIT_DESTOCKAGE", "Déstockage de produits", "/designation-produit/destockage", "designation-produit"),
    DESIGNATION_PRODUIT_RAPPORT_APPROVISIONNEMENT("DESIGNATION_PRODUIT_RAPPORT_APPROVISIONNEMENT", "Consulter les rapports d'approvisionnement", "/designation-produit/rapport-approvisionnement", "designation-produit"),
    DESIGNATION_PRODUIT_GARANTIE("DESIGNATION_PRODUIT_GARANTIE", "Gérer les garanties", "/designation-produit/garantie", "designation-produit"),
    DESIGNATION_PRODUIT_CATEGORIES("DESIGNATION_PRODUIT_CATEGORIES", "Gérer les catégories", "/designation-produit/categories", "designation-produit"),
    DESIGNATION_PRODUIT_DEPARTEMENTS("DESIGNATION_PRODUIT_DEPARTEMENTS", "Gérer les départements", "/designation-produit/departements", "designation-produit"),
    DESIGNATION_PRODUIT_REGRESSION_STOCK("DESIGNATION_PRODUIT_REGRESSION_STOCK", "Effectuer une régression de stock", "/designation-produit/regression-stock", "designation-produit"),
    DESIGNATION_PRODUIT_RESET_STOCK("DESIGNATION_PRODUIT_RESET_STOCK", "Réinitialiser le stock de tous les produits", "/designation-produit/reset-stock", "designation-produit"),
    DESIGNATION_PRODUIT_SUPPRIMER_TOUS("DESIGNATION_PRODUIT_SUPPRIMER_TOUS", "Supprimer tous les produits", "/designation-produit/supprimer-tous", "designation-produit"),
    DESIGNATION_PRODUIT_NETTOYER_DOUBLONS("DESIGNATION_PRODUIT_NETTOYER_DOUBLONS", "Nettoyer les doublons de produits", "/designation-produit/nettoyer-doublons", "designation-produit"),
    DESIGNATION_PRODUIT_DETAILS("DESIGNATION_PRODUIT_DETAILS", "Voir les détails d'une désignation produit", "/designation-produit/details", "designation-produit"),
    DESIGNATION_PRODUIT_MODIFIER("DESIGNATION_PRODUIT_MODIFIER", "Modifier une désignation produit", "/designation-produit/modifier", "designation-produit"),
    DESIGNATION_PRODUIT_SUPPRIMER("DESIGNATION_PRODUIT_SUPPRIMER", "Supprimer une désignation produit", "/designation-produit/supprimer", "designation-produit"),

    // Service
    SERVICE_AJOUT("SERVICE_AJOUT", "Créer un nouveau service", "/service/ajout", "service"),
    SERVICE_IMPRESSION("SERVICE_IMPRESSION", "Imprimer les données des services", "/service/impression", "service"),
    SERVICE_DETAILS("SERVICE_DETAILS", "Voir les détails d'un service", "/service/details", "service"),
    SERVICE_MODIFIER("SERVICE_MODIFIER", "Modifier un service", "/service/modifier", "service"),
    SERVICE_SUPPRIMER("SERVICE_SUPPRIMER", "Supprimer un service", "/service/supprimer", "service"),

    // Forfait
    FORFAIT_AJOUT("FORFAIT_AJOUT", "Créer un nouveau forfait", "/forfait/ajout", "forfait"),
    FORFAIT_IMPRESSION("FORFAIT_IMPRESSION", "Imprimer les données des forfaits", "/forfait/impression", "forfait"),
    FORFAIT_DETAILS("FORFAIT_DETAILS", "Voir les détails d'un forfait", "/forfait/details", "forfait"),
    FORFAIT_MODIFIER("FORFAIT_MODIFIER", "Modifier un forfait", "/forfait/modifier", "forfait"),
    FORFAIT_SUPPRIMER("FORFAIT_SUPPRIMER", "Supprimer un forfait", "/forfait/supprimer", "forfait"),

    // Factures
    FACTURE_IMPRESSION("FACTURE_IMPRESSION", "Imprimer les données des factures", "/facture/impression", "facture"),
    FACTURE_DETAILS("FACTURE_DETAILS", "Voir les détails d'une facture", "/facture/details", "facture"),
    FACTURE_MODIFIER("FACTURE_MODIFIER", "Modifier une facture", "/facture/modifier", "facture"),
    FACTURE_SUPPRIMER("FACTURE_SUPPRIMER", "Supprimer une facture", "/facture/supprimer", "facture"),
    /**
     * Unlike its neighbours, the key does not start with FACTURE_ and the page has no "/facture/"
     * prefix, yet the module is still "facture". Grouping must therefore use getModule rather than
     * key or page prefixes.
     */
    SUPPRIMER_FACTURE_EN_ATTENTE("SUPPRIMER_FACTURE_EN_ATTENTE", "Supprimer une facture en attente", "/supprimer-facture-en-attente", "facture"),
    FACTURE_NOUVEAU_PAIEMENT("FACTURE_NOUVEAU_PAIEMENT", "Ajouter un nouveau paiement à une facture", "/facture/nouveau-paiement", "facture"),
    FACTURE_LIVRER("FACTURE_LIVRER", "Marquer une facture comme livrée", "/facture/livrer", "facture"),
    FACTURE_BON_LIVRAISON("FACTURE_BON_LIVRAISON", "Accéder aux bons de livraison d'une facture", "/facture/bon-livraison", "facture"),
    FACTURE_BON_LIVRAISON_CREER("FACTURE_BON_LIVRAISON_CREER", "Créer un bon de livraison", "/facture/bon-livraison/creer", "facture"),
    FACTURE_BON_LIVRAISON_SUPPRIMER("FACTURE_BON_LIVRAISON_SUPPRIMER", "Supprimer un bon de livraison", "/facture/bon-livraison/supprimer", "facture"),
    FACTURE_PREVISUALISER("FACTURE_PREVISUALISER", "Prévisualiser une facture", "/facture/previsualiser", "facture"),
    FACTURE_IMPRIMER("FACTURE_IMPRIMER", "Imprimer une facture", "/facture/imprimer", "facture"),

    // Devis
    DEVIS_VIEW("DEVIS_VIEW", "Accéder à la page devis", "/devis", "devis"),
    DEVIS_AJOUTER("DEVIS_AJOUTER", "Créer un nouveau devis", "/devis/ajouter", "devis"),
    DEVIS_IMPRESSION("DEVIS_IMPRESSION", "Imprimer les données des devis", "/devis/impression", "devis"),
    DEVIS_DETAILS("DEVIS_DETAILS", "Voir les détails d'un devis", "/devis/details", "devis"),
    DEVIS_MODIFIER("DEVIS_MODIFIER", "Modifier un devis", "/devis/modifier", "devis"),
    DEVIS_SUPPRIMER("DEVIS_SUPPRIMER", "Supprimer un devis", "/devis/supprimer", "devis"),
    DEVIS_PAYER("DEVIS_PAYER", "Payer un devis (vers caisse)", "/devis/payer", "devis"),
    DEVIS_PREVISUALISER("DEVIS_PREVISUALISER", "Prévisualiser un devis", "/devis/previsualiser", "devis"),
    DEVIS_IMPRIMER("DEVIS_IMPRIMER", "Imprimer un devis", "/devis/imprimer", "devis"),

    // Dépense
    DEPENSE_AJOUT("DEPENSE_AJOUT", "Créer une nouvelle dépense", "/depense/ajout", "depense"),
    DEPENSE_IMPRESSION("DEPENSE_IMPRESSION", "Imprimer les données des dépenses", "/depense/impression", "depense"),
    DEPENSE_DETAILS("DEPENSE_DETAILS", "Voir les détails d'une dépense", "/depense/details", "depense"),
    DEPENSE_MODIFIER("DEPENSE_MODIFIER", "Modifier une dépense", "/depense/modifier", "depense"),
    DEPENSE_SUPPRIMER("DEPENSE_SUPPRIMER", "Supprimer une dépense", "/depense/supprimer", "depense"),
    DEPENSE_APPROUVER("DEPENSE_APPROUVER", "Approuver une dépense", "/depense/approuver", "depense"),
    DEPENSE_REJETER("DEPENSE_REJETER", "Rejeter une dépense", "/depense/rejeter", "depense"),

    // Importation
    IMPORT_CONFIGURER("IMPORT_CONFIGURER", "Configurer l'importation de données", "/import/configurer", "import"),
    IMPORT_SAUVEGARDER("IMPORT_SAUVEGARDER", "Sauvegarder les données importées", "/import/sauvegarder", "import"),
    IMPORT_EXPORTER_MODELE("IMPORT_EXPORTER_MODELE", "Exporter le modèle Excel pour l'importation", "/import/exporter-modele", "import"),

    // Client
    CLIENT_AJOUT("CLIENT_AJOUT", "Créer un nouveau client", "/client/ajout", "client"),
    CLIENT_IMPRESSION("CLIENT_IMPRESSION", "Imprimer les données des clients", "/client/impression", "client"),
    CLIENT_DETAILS("CLIENT_DETAILS", "Voir les détails d'un client", "/client/details", "client"),
    CLIENT_MODIFIER("CLIENT_MODIFIER", "Modifier un client", "/client/modifier", "client"),
    CLIENT_SUPPRIMER("CLIENT_SUPPRIMER", "Supprimer un client", "/client/supprimer", "client"),

    // Collaborateur
    COLLABORATEUR_AJOUT("COLLABORATEUR_AJOUT", "Créer un nouveau collaborateur", "/collaborateur/ajout", "collaborateur"),
    COLLABORATEUR_IMPRESSION("COLLABORATEUR_IMPRESSION", "Imprimer les données des collaborateurs", "/collaborateur/impression", "collaborateur"),
    COLLABORATEUR_DETAILS("COLLABORATEUR_DETAILS", "Voir les détails d'un collaborateur", "/collaborateur/details", "collaborateur"),
    COLLABORATEUR_MODIFIER("COLLABORATEUR_MODIFIER", "Modifier un collaborateur", "/collaborateur/modifier", "collaborateur"),
    COLLABORATEUR_SUPPRIMER("COLLABORATEUR_SUPPRIMER", "Supprimer ou désactiver un collaborateur", "/collaborateur/supprimer", "collaborateur"),
    COLLABORATEUR_APPELER("COLLABORATEUR_APPELER", "Appeler un collaborateur", "/collaborateur/appeler", "collaborateur"),

    // Fournisseur
    FOURNISSEUR_AJOUT("FOURNISSEUR_AJOUT", "Créer un nouveau fournisseur", "/fournisseur/ajout", "fournisseur"),
    FOURNISSEUR_IMPRESSION("FOURNISSEUR_IMPRESSION", "Imprimer les données des fournisseurs", "/fournisseur/impression", "fournisseur"),
    FOURNISSEUR_MODIFIER("FOURNISSEUR_MODIFIER", "Modifier un fournisseur", "/fournisseur/modifier", "fournisseur"),
    FOURNISSEUR_SUPPRIMER("FOURNISSEUR_SUPPRIMER", "Supprimer un fournisseur", "/fournisseur/supprimer", "fournisseur"),

    // Code Promo
    CODE_PROMO_AJOUT("CODE_PROMO_AJOUT", "Créer un nouveau code promo", "/code-promo/ajout", "code-promo"),
    CODE_PROMO_IMPRESSION("CODE_PROMO_IMPRESSION", "Imprimer les données des codes promos", "/code-promo/impression", "code-promo"),
    CODE_PROMO_DETAILS("CODE_PROMO_DETAILS", "Voir les détails d'un code promo", "/code-promo/details", "code-promo"),
    CODE_PROMO_MODIFIER("CODE_PROMO_MODIFIER", "Modifier un code promo", "/code-promo/modifier", "code-promo"),
    CODE_PROMO_SUPPRIMER("CODE_PROMO_SUPPRIMER", "Supprimer un code promo", "/code-promo/supprimer", "code-promo"),
    CODE_PROMO_STATISTIQUES("CODE_PROMO_STATISTIQUES", "Voir les statistiques d'un code promo", "/code-promo/statistiques", "code-promo"),

    // Roles & Profiles
    ROLE_AJOUT("ROLE_AJOUT", "Créer un nouveau rôles d'accès", "/profil/ajout", "roles-acces"),
    ROLE_MODIFIER("ROLE_MODIFIER", "Modifier un rôles d'accès", "/profil/modifier", "roles-acces"),
    /**
     * The key passed here is "ROLES_VIEW", while the constant itself is named ROLE_VIEW. getName()
     * therefore returns a string that name() and valueOf() do not use, and a search by getName for
     * "ROLE_VIEW" finds nothing.
     */
    ROLE_VIEW("ROLES_VIEW", "Accéder à la page gestion des rôles d'accès", "/roles", "roles-acces"),

    // Structure
    STRUCTURE_AJOUT("STRUCTURE_AJOUT", "Créer une nouvelle structure", "/structure/ajout", "structure"),
    STRUCTURE_IMPRESSION("STRUCTURE_IMPRESSION", "Imprimer les données des structures", "/structure/impression", "structure"),
    STRUCTURE_DETAILS("STRUCTURE_DETAILS", "Voir les détails d'une structure", "/structure/details", "structure"),
    STRUCTURE_MODIFIER("STRUCTURE_MODIFIER", "Modifier une structure", "/structure/modifier", "structure"),
    STRUCTURE_SUPPRIMER("STRUCTURE_SUPPRIMER", "Supprimer une structure", "/structure/supprimer", "structure"),

    // Paramètre
    PARAMETRE_AJOUT("PARAMETRE_AJOUT", "Ajouter une configuration d'impression", "/parametre/ajout", "parametre"),
    PARAMETRE_MODIFIER("PARAMETRE_MODIFIER", "Modifier une configuration d'impression", "/parametre/modifier", "parametre"),
    PARAMETRE_SUPPRIMER("PARAMETRE_SUPPRIMER", "Supprimer une configuration d'impression", "/parametre/supprimer", "parametre"),
    /**
     * Imprimante pages nest one level deeper, as in "/parametre/ajout/imprimante", so a prefix
     * test for "/parametre/ajout" matches both PARAMETRE_AJOUT and this constant.
     */
    PARAMETRE_AJOUT_IMPRIMANTE("PARAMETRE_AJOUT_IMPRIMANTE", "Ajouter une imprimante", "/parametre/ajout/imprimante", "parametre"),
    PARAMETRE_MODIFIER_IMPRIMANTE("PARAMETRE_MODIFIER_IMPRIMANTE", "Modifier une imprimante", "/parametre/modifier/imprimante", "parametre"),
    PARAMETRE_SUPPRIMER_IMPRIMANTE("PARAMETRE_SUPPRIMER_IMPRIMANTE", "Supprimer une imprimante", "/parametre/supprimer/imprimante", "parametre"),
    /**
     * Belongs to module "parametre" even though its page "/vfd-config" sits outside "/parametre/".
     */
    VFD_CONFIG("VFD_CONFIG", "Configurer les paramètres VFD", "/vfd-config", "parametre"),

    /**
     * From here the *_VIEW entries gather the top-level page of each module. Their pages often
     * differ from the module label: "/equipements" for designation-produit, "/employers" for
     * collaborateur, "/reglages" for structure.
     */
    MAGASIN_VIEW("MAGASIN_VIEW", "Voir les équipements du magasin ou accéder à la page magasin", "/magasin", "magasin"),
    JOURNAL_VIEW("JOURNAL_VIEW", "Accéder à la page journal", "/journal", "journal"),
    INVENTAIRE_VIEW("INVENTAIRE_VIEW", "Accéder à la page inventaire", "/inventaire", "inventaire"),
    RAPPORT_VENTE_VIEW("RAPPORT_VENTE_VIEW", "Accéder à la page rapport de vente", "/rapport-ventes", "rapport-vente"),
    PLANNING_VIEW("PLANNING_VIEW", "Accéder à la page planning (tâches)", "/plannings", "planning"),
    DESIGNATION_PRODUIT_VIEW("DESIGNATION_PRODUIT_VIEW", "Accéder à la page désignation produit", "/equipements", "designation-produit"),
    SERVICE_VIEW("SERVICE_VIEW", "Accéder à la page services", "/services", "service"),
    FORFAIT_VIEW("FORFAIT_VIEW", "Accéder à la page forfaits", "/forfaits", "forfait"),
    FACTURE_VIEW("FACTURE_VIEW", "Accéder à la page factures", "/factures", "facture"),
    /**
     * These three registre constants use module "facture" with pages under
     * "/registre-bon-impression". A view that groups by module therefore lists them with the
     * invoice permissions.
     */
    REGISTRE_BON_IMPRESSION_VIEW("REGISTRE_BON_IMPRESSION_VIEW", "Accéder au registre des bons de commande (cuisine / bar)", "/registre-bon-impression", "facture"),
    REGISTRE_BON_IMPRESSION_IMPRIMER("REGISTRE_BON_IMPRESSION_IMPRIMER", "Prévisualiser ou imprimer un bon depuis le registre", "/registre-bon-impression/imprimer", "facture"),
    REGISTRE_BON_IMPRESSION_SUPPRIMER("REGISTRE_BON_IMPRESSION_SUPPRIMER", "Supprimer un bon depuis le registre", "/registre-bon-impression/supprimer", "facture"),
    DEPENSE_VIEW("DEPENSE_VIEW", "Accéder à la page dépenses", "/depenses", "depense"),
    IMPORT_VIEW("IMPORT_VIEW", "Accéder à la page importation de données", "/import", "import"),
    CLIENT_VIEW("CLIENT_VIEW", "Accéder à la page clients", "/clients", "client"),
    COLLABORATEUR_VIEW("COLLABORATEUR_VIEW", "Accéder à la page collaborateurs", "/employers", "collaborateur"),
    FOURNISSEUR_VIEW("FOURNISSEUR_VIEW", "Accéder à la page fournisseurs", "/fournisseur", "fournisseur"),
    CODE_PROMO_VIEW("CODE_PROMO_VIEW", "Accéder à la page codes promos", "/gestion-code-promo", "code-promo"),
    PROFIL_VIEW("PROFIL_VIEW", "Accéder à la page profil utilisateur", "/profile", "profil"),
    STRUCTURE_VIEW("STRUCTURE_VIEW", "Accéder à la page réglages (vos structures)", "/reglages", "structure"),
    PARAMETRE_VIEW("PARAMETRE_VIEW", "Accéder à la page paramètres d'impression", "/app-config", "parametre"),
    /**
     * Shares the page "/app-config" with PARAMETRE_VIEW. A map keyed by page would keep only one
     * of the two, and a search by page returns whichever comes first in values(), which is
     * PARAMETRE_VIEW.
     */
    SYNCHRONISATION_MANUELLE("SYNCHRONISATION_MANUELLE", "Effectuer la synchronisation manuelle", "/app-config", "parametre"),

    /**
     * COMPTABILITE_VIEW and DASHBOARD_VIEW both carry page "/dashbord-vue" and module
     * "comptabilite". Only the key and the description tell them apart.
     */
    COMPTABILITE_VIEW("COMPTABILITE_VIEW", "Accéder à la page comptabilité", "/dashbord-vue", "comptabilite"),
    DASHBOARD_VIEW("DASHBOARD_VIEW", "Accéder à la page dashbord", "/dashbord-vue", "comptabilite"),
    COMMANDE_VIEW("COMMANDE_VIEW", "Accéder à la page commandes", "/commandes", "commande"),
    CATEGORIE_VIEW("CATEGORIE_VIEW", "Accéder à la page catégories", "/category", "categorie"),
    DEPARTEMENT_VIEW("DEPARTEMENT_VIEW", "Accéder à la page départements", "/departement", "departement"),
    GARANTIE_VIEW("GARANTIE_VIEW", "Accéder à la page garanties", "/garanty", "garantie"),

    // Rapport d'approvisionnement
    RAPPORT_APPROVISIONNEMENT_VIEW("RAPPORT_APPROVISIONNEMENT_VIEW", "Accéder à la page rapport d'approvisionnement", "/rapports-approv", "rapport-approvisionnement"),

    // ── Caisse / Vente ────────────────────────────────────────────────────────
    CAISSE_VIEW("CAISSE_VIEW", "Accéder à la page caisse", "/vente", "caisse"),
    CAISSE_VENTE_LIBRE("CAISSE_VENTE_LIBRE", "Effectuer une vente libre", "/caisse/vente-libre", "caisse"),
    CAISSE_INFOS_PRODUIT("CAISSE_INFOS_PRODUIT", "Voir les informations d'un produit", "/caisse/infos-produit", "caisse"),
    METTRE_EN_ATTENTE("METTRE_EN_ATTENTE", "Mettre les factures en attente", "/caisse/mette-en-attente", "caisse"),
    /**
     * The description here covers both removing and reducing quantities of items already served or
     * printed, under the single key CAISSE_SUPPRIMER_PRODUITS_SERVIS_PANIER.
     */
    CAISSE_SUPPRIMER_PRODUITS_SERVIS_PANIER("CAISSE_SUPPRIMER_PRODUITS_SERVIS_PANIER", "Supprimer ou réduire des articles déjà servis ou imprimés sur un bon (panier)", "/caisse/supprimer-produits-servis-panier", "caisse"),
    CAISSE_CUSTOMER_NOTE("CAISSE_CUSTOMER_NOTE", "Ajouter une note client à un produit", "/caisse/customer-note", "caisse"),
    CAISSE_REMISE("CAISSE_REMISE", "Appliquer une remise sur une vente", "/caisse/remise", "caisse"),
    CAISSE_MODIFIER_PRIX("CAISSE_MODIFIER_PRIX", "Modifier le prix d'un article dans la vente", "/caisse/modifier-prix", "caisse"),
    CAISSE_LIVRAISONS("CAISSE_LIVRAISONS", "Gérer le statut de livraison d'une vente", "/caisse/livraisons", "caisse"),
    CAISSE_BON_REMBOURSEMENT("CAISSE_BON_REMBOURSEMENT", "Créer un bon de remboursement", "/caisse/bon-remboursement", "caisse"),
    CAISSE_CODE_PROMO("CAISSE_CODE_PROMO", "Appliquer un code promo à une vente", "/caisse/code-promo", "caisse"),
    CAISSE_VENTE_ACOMPTE("CAISSE_VENTE_ACOMPTE", "Effectuer une vente avec acompte", "/caisse/vente-acompte", "caisse"),
    CAISSE_VENTE_NON_PAYEE("CAISSE_VENTE_NON_PAYEE", "Effectuer une vente non payée", "/caisse/vente-non-payee", "caisse"),
    CAISSE_MES_VENTES("CAISSE_MES_VENTES", "Voir mes ventes (gestion de la caisse)", "/caisse/mes-ventes", "caisse"),
    CAISSE_VENTES_NEGATIVE("CAISSE_VENTES_NEGATIVE", "Effectuer des ventes negatives", "/caisse/ventes-negative", "caisse"),
    CAISSE_VENTE_PAYEE("CAISSE_VENTE_PAYEE", "Effectuer des ventes payee", "/caisse/ventes-payee", "caisse"),
    CAISSE_ADDITION("CAISSE_ADDITION", "Imprimer des additions", "/caisse/addition", "caisse"),
    CAISSE_BONS_IMPRESSION("CAISSE_BONS_IMPRESSION", "Ouvrir et imprimer les bons cuisine / bar depuis la caisse", "/caisse/bons-impression", "caisse"),
    CAISSE_VOIR_STOCK("CAISSE_VOIR_STOCK", "Voir le stock des produits sur la caisse", "/caisse/voir-stock", "caisse"),

    // Catégorie (module)
    CATEGORIE_AJOUT("CATEGORIE_AJOUT", "Créer une nouvelle catégorie", "/categorie/ajout", "categorie"),
    /**
     * These two keys use the English words UPDATE and DELETE, while their pages use
     * "/categorie/modifier" and "/categorie/supprimer", so key and page spellings do not map one
     * to one.
     */
    CATEGORIE_UPDATE("CATEGORIE_UPDATE", "Modifier une catégorie", "/categorie/modifier", "categorie"),
    CATEGORIE_DELETE("CATEGORIE_DELETE", "Supprimer une catégorie", "/categorie/supprimer", "categorie"),

    // Département
    DEPARTEMENT_AJOUT("DEPARTEMENT_AJOUT", "Créer un nouveau département", "/departement/ajout", "departement"),

    // Garantie
    GARANTIE_AJOUT("GARANTIE_AJOUT", "Créer une nouvelle garantie", "/garantie/ajout", "garantie"),

    // Bon de remboursement
    BON_REMBOURSEMENT_VIEW("BON_REMBOURSEMENT_VIEW", "Accéder à la page bons de remboursement", "/bon-remboursement", "bon de remboursement"),
    BON_REMBOURSEMENT_DETAILS_FACTURE("BON_REMBOURSEMENT_DETAILS_FACTURE", "Voir les détails de la facture liée au bon de remboursement", "/bon-remboursement/details-facture", "bon de remboursement"),
    BON_REMBOURSEMENT_PREVISUALISER("BON_REMBOURSEMENT_PREVISUALISER", "Prévisualiser un bon de remboursement", "/bon-remboursement/previsualiser", "bon de remboursement"),
    BON_REMBOURSEMENT_IMPRIMER("BON_REMBOURSEMENT_IMPRIMER", "Imprimer un bon de remboursement", "/bon-remboursement/imprimer", "bon de remboursement"),
    BON_REMBOURSEMENT_SUPPRIMER("BON_REMBOURSEMENT_SUPPRIMER", "Supprimer un bon de remboursement", "/bon-remboursement/supprimer", "bon de remboursement"),

    // Recouvrement / Transactions
    RECOUVREMENT_VIEW("RECOUVREMENT_VIEW", "Accéder à la page journal des recouvrements", "/gestion-transaction", "recouvrement"),
    RECOUVREMENT_IMPRESSION("RECOUVREMENT_IMPRESSION", "Imprimer ou exporter le journal des recouvrements", "/recouvrement/impression", "recouvrement"),
    /**
     * The semicolon ends the constant list; each new constant must go before it and pass all four
     * constructor arguments.
     */
    RECOUVREMENT_DETAILS_FACTURE("RECOUVREMENT_DETAILS_FACTURE", "Voir les détails de la facture liée à une transaction", "/recouvrement/details-facture", "recouvrement");

    /**
     * Key string given as the first constructor argument. It is kept separately from the enum's
     * own name(), and the two are equal for every constant except ROLE_VIEW.
     */
    private final String name;
    /**
     * Human-readable French text. It is empty for DEFAULT and is not unique across constants.
     */
    private final String description;
    /**
     * Route path tied to the permission. It can be shared: "/app-config" and "/dashbord-vue" each
     * appear on two constants.
     */
    private final String page;
    /**
     * Grouping label. Constants with the same value are spread across the declaration, so grouping
     * must test this field rather than rely on position.
     */
    private final String module;

    /**
     * Enum constructors run once per constant when the class initialises. This one only stores the
     * four arguments, so nothing checks that key, page or module are non-empty or distinct.
     */
    RoleKey(String name, String description, String page, String module) {
        this.name = name;
        this.description = description;
        this.page = page;
        this.module = module;
    }

    /**
     * Returns the stored key, not Enum.name(). For ROLE_VIEW this gives "ROLES_VIEW", so code
     * converting a key back to a constant with valueOf must use name() instead.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the stored description as given, which is "" for DEFAULT.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the stored page path as given. Because pages repeat, it cannot serve as a unique
     * reverse-lookup key.
     */
    public String getPage() {
        return page;
    }

    /**
     * Returns the stored module label, which is "" for DEFAULT and may contain spaces, as with
     * "bon de remboursement".
     */
    public String getModule() {
        return module;
    }
}
