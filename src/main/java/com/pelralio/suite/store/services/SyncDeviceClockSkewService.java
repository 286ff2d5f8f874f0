package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.CompletedInitialDatas;
import com.pelralio.suite.store.sync.local.SyncDeviceClockState;

import java.time.OffsetDateTime;

import org.springframework.context.annotation.Profile;

/**
 * Compare en local l'heure du poste et l'heure distante de référence ; écart toléré :
 * {@link #SKEW_TOLERANCE_SECONDS}. L'état peut être copié dans {@link CompletedInitialDatas}.
 */
@Profile("local")
public interface SyncDeviceClockSkewService {

	/**
	 * Five minutes, expressed in seconds.
	 */
	long SKEW_TOLERANCE_SECONDS = 5L * 60L;

	SyncDeviceClockState evaluateLocalVsRemote(String deviceId, OffsetDateTime remoteAuthoritativeUtcInstant);

	/**
	 * Retourne l'état pour ce poste, ou un état « par défaut » s'il n'y en a aucun.
	 */
	SyncDeviceClockState findOrDefault(String deviceId);

	/**
	 * Copies this service's state into the given object.
	 */
	void attachTo(CompletedInitialDatas target);
}
