/*
 * Reads and writes Abonnement records through AbonnementRepository and resolves a user's current
 * one. Lookups by id or apiObjetId return empty for a null or blank key without querying.
 * getCurrentAbonnement follows the user account to its structure and then to that structure's
 * abonnementId, and falls back to the apiObjetId lookup. activerLaDecouverte reads the trial
 * length from AbonnementInfosService and moves a free abonnement to trial mode. Both it and
 * updateAbonnementStats load, change and save inside one transaction.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.AbonnementInfos;
import com.pelralio.suite.store.models.enums.SubscriptionMode;
import com.pelralio.suite.store.repositories.AbonnementRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.AbonnementInfosService;
import com.pelralio.suite.store.services.AbonnementService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class AbonnementServiceImpl implements AbonnementService {

    private final AbonnementRepository abonnementRepository;
    private final UserAccountRepository userAccountRepository;
    private final StructureRepository structureRepository;
    private final AbonnementInfosService abonnementInfosService;

    /**
     * Only updateAt is stamped here, and createAt is left as the caller set it.
     */
    @Override
    public Abonnement createAbonnement(Abonnement abonnement) {
        abonnement.setUpdateAt(OffsetDateTime.now());
        return abonnementRepository.save(abonnement);
    }

    @Override
    public Abonnement updateAbonnement(Abonnement abonnement) {
        // When the caller sends an id but no createAt, the stored creation date is copied in so
        // the save does not clear it. An id with no stored row is saved as given.
        if (abonnement.getCreateAt() == null && abonnement.getId() != null) {
            abonnementRepository.findById(abonnement.getId())
                    .ifPresent(existing -> abonnement.setCreateAt(existing.getCreateAt()));
        }
        return abonnementRepository.save(abonnement);
    }

    @Override
    @Transactional
    public Abonnement updateAbonnementStats(Abonnement abonnement) {
        // Merges onto the stored row: each counter is overwritten only when the incoming value is
        // non-null, so a caller can send just the figures it changed. For example, sending only
        // nbrFacture = 12 leaves nbrShop and the monthly counters untouched. A missing id throws
        // EntityNotFoundException.
        Abonnement existing = abonnementRepository.findById(abonnement.getId())
                .orElseThrow(() -> new EntityNotFoundException("Abonnement introuvable: " + abonnement.getId()));
        if (abonnement.getNbrShop() != null) existing.setNbrShop(abonnement.getNbrShop());
        if (abonnement.getNbrUser() != null) existing.setNbrUser(abonnement.getNbrUser());
        if (abonnement.getNbrFacture() != null) existing.setNbrFacture(abonnement.getNbrFacture());
        if (abonnement.getFactureAmountThisMonth() != null) existing.setFactureAmountThisMonth(abonnement.getFactureAmountThisMonth());
        if (abonnement.getNbrInventaireThisMonth() != null) existing.setNbrInventaireThisMonth(abonnement.getNbrInventaireThisMonth());
        if (abonnement.getNbrRapportThisMonth() != null) existing.setNbrRapportThisMonth(abonnement.getNbrRapportThisMonth());
        existing.setUpdateAt(OffsetDateTime.now());
        return abonnementRepository.save(existing);
    }

    @Override
    public Optional<Abonnement> getAbonnementById(String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        // Soft-deleted rows are returned too, and callers that care, such as getCurrentAbonnement,
        // filter on deleteAt themselves.
        return abonnementRepository.findById(id);
    }

    @Override
    public Optional<Abonnement> getAbonnementByApiObjetId(String apiObjetId) {
        if (apiObjetId == null || apiObjetId.isBlank()) {
            return Optional.empty();
        }
        // Several rows may share one apiObjetId. The first one with no deleteAt in the
        // repository's order (newest update, then newest creation) is taken.
        return abonnementRepository.findAllByApiObjetIdOrderByUpdateAtDescCreateAtDesc(apiObjetId).stream()
                .filter(a -> a.getDeleteAt() == null)
                .findFirst();
    }

    /** L'abonnement de la structure courante du compte, sinon celui de son apiObjetId. */
    @Override
    public Optional<Abonnement> getCurrentAbonnement(String userId) {
        // An unknown userId gives empty. A blank structureId, an unknown structure, a missing
        // abonnementId or a soft-deleted abonnement each drop to the apiObjetId lookup.
        return userAccountRepository.findById(userId).flatMap(user -> {
            Optional<Abonnement> byStructure = Optional.ofNullable(user.getStructureId())
                    .filter(id -> !id.isBlank())
                    .flatMap(structureRepository::findById)
                    .map(structure -> structure.getAbonnementId())
                    .flatMap(this::getAbonnementById)
                    .filter(a -> a.getDeleteAt() == null);
            return byStructure.isPresent() ? byStructure : getAbonnementByApiObjetId(user.getApiObjetId());
        });
    }

    /**
     * Une seule fois, depuis le mode gratuit : l'abonnement passe en essai, sans les quotas du mode
     * gratuit, jusqu'à la fin de la durée d'essai des tarifs.
     */
    @Override
    @Transactional
    public Abonnement activerLaDecouverte(String id) {
        Abonnement abonnement = getAbonnementById(id)
                .orElseThrow(() -> new EntityNotFoundException("Abonnement introuvable: " + id));
        // This check runs before the mode becomes TRIAL, so a second call on the same abonnement
        // fails here, which limits the switch to once.
        if (abonnement.getSubscriptionMode() != SubscriptionMode.FREE) {
            throw new IllegalStateException("La découverte ne s'active que sur un abonnement gratuit");
        }
        AbonnementInfos infos = abonnementInfosService.getAbonnementInfos()
                .orElseThrow(() -> new IllegalStateException("Informations d'abonnement introuvables"));
        // A null tryDaysDuration falls back to 30 days. With 14 stored, expireAt becomes now plus
        // 14 days.
        long days = infos.getTryDaysDuration() != null ? infos.getTryDaysDuration().longValue() : 30L;

        abonnement.setSubscriptionMode(SubscriptionMode.TRIAL);
        abonnement.setExpireAt(OffsetDateTime.now().plusDays(days));
        abonnement.setFreeModeMaxUser(100);
        abonnement.setFreeModeMaxFacture(1_000_000_000);
        abonnement.setFreeModeMaxFactureAmountPeerMonth(1_000_000_000d);
        abonnement.setFreeModeMaxInventairePeerMonth(1_000_000_000);
        abonnement.setFreeModeMaxRapportPeerMonth(1_000_000_000);
        abonnement.setUpdateAt(OffsetDateTime.now());
        return abonnementRepository.save(abonnement);
    }
}
