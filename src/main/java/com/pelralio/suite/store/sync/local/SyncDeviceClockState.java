/*
 * Maps the sync_device_clock_state table, with one row per abonnementId. Each row records whether
 * clock skew was detected, the server and client timestamps involved, and when it was last
 * updated. Null fields are left out of JSON.
 */
package com.pelralio.suite.store.sync.local;

import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.context.annotation.Profile;

@Getter
@Setter
@Entity
@Table(name = "sync_device_clock_state")
@JsonInclude(JsonInclude.Include.NON_NULL)
@Profile("local")
@NoArgsConstructor
public class SyncDeviceClockState {

    @Id
    @Column(name = "abonnement_id", nullable = false)
    private String abonnementId;

    /**
     * A primitive boolean defaults to false and can never be null, which matches nullable = false.
     */
    @Column(name = "clock_skew_detected", nullable = false)
    private boolean clockSkewDetected;

    @Column(name = "server_reference_at")
    private OffsetDateTime serverReferenceAt;

    @Column(name = "client_reported_at")
    private OffsetDateTime clientReportedAt;

    @Column(name = "updated_at", nullable = false)
    private OffsetDateTime updatedAt;
}
