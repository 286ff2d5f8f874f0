/*
 * Keeps, per abonnement id, whether the local clock differs from a remote reference instant by
 * more than SKEW_TOLERANCE_SECONDS. evaluateLocalVsRemote compares the current UTC time with the
 * remote instant and saves the result. findOrDefault returns the stored row, or an unsaved default
 * with no skew. attachTo puts that state on a CompletedInitialDatas, taking the abonnement from
 * the target or from the CURRENT local context row. The bean exists only under the local profile.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.CompletedInitialDatas;
import com.pelralio.suite.store.repositories.SyncDeviceClockStateRepository;
import com.pelralio.suite.store.repositories.SyncLocalContextRepository;
import com.pelralio.suite.store.services.SyncDeviceClockSkewService;
import com.pelralio.suite.store.sync.local.SyncDeviceClockState;
import com.pelralio.suite.store.sync.local.SyncLocalContext;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * État d'horloge du poste, une ligne par abonnement (l'abonnement identifie le poste local) dans
 * sync_device_clock_state.
 */
@Service
@Profile("local")
public class SyncDeviceClockSkewServiceImpl implements SyncDeviceClockSkewService {

    private final SyncDeviceClockStateRepository clockStateRepository;
    private final SyncLocalContextRepository syncLocalContextRepository;

    public SyncDeviceClockSkewServiceImpl(SyncDeviceClockStateRepository clockStateRepository,
            SyncLocalContextRepository syncLocalContextRepository) {
        this.clockStateRepository = clockStateRepository;
        this.syncLocalContextRepository = syncLocalContextRepository;
    }

    @Override
    @Transactional
    public SyncDeviceClockState evaluateLocalVsRemote(String deviceId, OffsetDateTime remoteAuthoritativeUtcInstant) {
        // The state is loaded first, so a null argument still returns a usable, unsaved default
        // instead of throwing.
        SyncDeviceClockState state = findOrDefault(deviceId);
        if (deviceId == null || remoteAuthoritativeUtcInstant == null) {
            return state;
        }
        OffsetDateTime localNow = OffsetDateTime.now(ZoneOffset.UTC);
        // Direction does not matter: with a remote time of 12:00:00, a local time of either
        // 12:02:30 or 11:57:30 gives a skew of 150 seconds.
        long skewSeconds = Math.abs(Duration.between(remoteAuthoritativeUtcInstant, localNow).getSeconds());
        // A skew exactly equal to the tolerance is not flagged; only a larger gap is.
        state.setClockSkewDetected(skewSeconds > SKEW_TOLERANCE_SECONDS);
        state.setServerReferenceAt(remoteAuthoritativeUtcInstant);
        state.setClientReportedAt(localNow);
        state.setUpdatedAt(localNow);
        // Saving a default state inserts the first row for this abonnement; later calls update
        // that row.
        return clockStateRepository.save(state);
    }

    @Override
    @Transactional(readOnly = true)
    public SyncDeviceClockState findOrDefault(String deviceId) {
        // A null id never reaches the repository and gets a default whose abonnement id is null.
        if (deviceId != null) {
            SyncDeviceClockState saved = clockStateRepository.findById(deviceId).orElse(null);
            if (saved != null) {
                return saved;
            }
        }
        SyncDeviceClockState state = new SyncDeviceClockState();
        state.setAbonnementId(deviceId);
        state.setClockSkewDetected(false);
        state.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));
        return state;
    }

    /** Le poste est désigné par l'abonnement de target, sinon par celui du contexte CURRENT. */
    @Override
    public void attachTo(CompletedInitialDatas target) {
        if (target == null) {
            return;
        }
        // The target's own abonnement wins; the CURRENT context row is read only when the target
        // has none.
        String abonnementId = target.getAbonnement() != null ? target.getAbonnement().getId() : null;
        if (abonnementId == null) {
            abonnementId = syncLocalContextRepository.findById("CURRENT").map(SyncLocalContext::getAbonnementId)
                    .orElse(null);
        }
        // When neither source gives an abonnement id, the target is left without a clock state.
        if (abonnementId != null) {
            target.setSyncDeviceClockState(findOrDefault(abonnementId));
        }
    }
}
