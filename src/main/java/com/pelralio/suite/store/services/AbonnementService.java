package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.Abonnement;

import java.util.Optional;

public interface AbonnementService {

    Abonnement createAbonnement(Abonnement abonnement);

    /** Enregistre l'abonnement tel quel, en le créant s'il n'existe pas (données reçues du serveur). */
    Abonnement updateAbonnement(Abonnement abonnement);

    /** Ne recopie que les compteurs d'utilisation ; EntityNotFoundException si l'abonnement est inconnu. */
    Abonnement updateAbonnementStats(Abonnement abonnement);

    Optional<Abonnement> getAbonnementById(String id);

    /** L'abonnement non supprimé le plus récent de l'apiObjetId. */
    Optional<Abonnement> getAbonnementByApiObjetId(String apiObjetId);

    /** L'abonnement du compte utilisateur. */
    Optional<Abonnement> getCurrentAbonnement(String userId);

    /** Passe un abonnement gratuit en essai (découverte) pour la durée d'essai des tarifs. */
    Abonnement activerLaDecouverte(String id);
}
