package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.Structure;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Structures (boutiques) d'un abonnement : lecture, création, mise à jour, TVA et listes de liaison/transfert.
 */
public interface StructureService {

    /** Recherche par id, structures supprimées comprises (l'appelant teste deleteAt). */
    Optional<Structure> getStructureById(String id);

    /** Structures non supprimées d'une API objet. */
    List<Structure> getStructuresByApiObjetId(String apiObjetId);

    /** Structures non supprimées d'un abonnement. */
    List<Structure> getStructuresByAbonnementId(String abonnementId);

    /** Crée la structure ; nom requis, id UUID (généré s'il est absent). */
    Structure createStructure(Structure structure);

    /** Enregistre la structure telle que reçue (insertion si l'id est inconnu, cas des copies venues du serveur). */
    Structure updateStructure(Structure structure);

    /** Change la TVA et recalcule la marge des produits pour garder leur prix de vente TTC. */
    Structure updateTvaAndRecomputeMargins(String structureId, Double tva);

    void updateDernierRegressementStockAt(String structureId, OffsetDateTime date);

    /** Suppression logique (delete_at). */
    void deleteStructure(String id);

    /** Structures actives de l'API objet, filtrées par nom, ville, email ou téléphone. */
    Page<Structure> findAllStructures(String apiObjetId, String currentStructureId, Pageable pageable, String filter);

    /** Structures pas encore liées à la structure courante (candidates à une liaison). */
    Page<Structure> findAllStructuresLiason(String apiObjetId, String currentStructureId,
            List<String> linkedStructureIds, Pageable pageable, String filter);

    /** Structures liées à la structure courante, vers lesquelles elle peut transférer. */
    Page<Structure> findAllStructuresTransfer(String apiObjetId, String currentStructureId, Pageable pageable, String filter);

    /** Structures de la liste du compte (structureListIds et structure courante). */
    List<Structure> getAllMyStructuresMongo(String userId);

    /** Structures où l'utilisateur a un rôle actif (RoleIdStructureId). */
    List<Structure> getAllStructuresByUserId(String userId);

    /** Structures de l'API objet de l'utilisateur auxquelles il n'est pas associé. */
    Page<Structure> getAllStructuresNoByUserId(String userId, Pageable pageable);
}
