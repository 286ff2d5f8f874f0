/*
 * Gives plain CRUD access to SyncDeviceClockState rows keyed by a String id, and Spring registers
 * it only when the local profile is active.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.sync.local.SyncDeviceClockState;

import org.springframework.context.annotation.Profile;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Profile("local")
@Repository
public interface SyncDeviceClockStateRepository extends JpaRepository<SyncDeviceClockState, String> {
}
