package com.pelralio.suite.store.sync.local;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Contexte de synchronisation du poste local : la ligne d'id CURRENT porte la structure, l'utilisateur
 * et l'abonnement courants. Entité présente dans tous les profils (InitStatsDataMigration la lit en JPQL).
 */
@Getter
@Setter
@Entity
@Table(name = "sync_local_context")
@NoArgsConstructor
public class SyncLocalContext {

    /**
     * Plain String key that this class never generates, so callers set it before persisting.
     */
    @Id
    @Column(name = "id", nullable = false)
    private String id;

    /**
     * UUID, unlike userId and abonnementId, which are kept as text.
     */
    @Column(name = "structure_id")
    private UUID structureId;

    @Column(name = "user_id")
    private String userId;

    @Column(name = "abonnement_id")
    private String abonnementId;

    @Column(name = "updated_at")
    private OffsetDateTime updatedAt;
}
