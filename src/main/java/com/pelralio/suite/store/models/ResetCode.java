package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Code à 4 chiffres envoyé par WhatsApp pour réinitialiser un mot de passe. */
@Entity
@Table(name = "reset_code")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
public class ResetCode {

    @Id
    private String id;

    @Column(name = "phone", nullable = false)
    private String phone;

    @Column(name = "code", nullable = false)
    private String code;

    @Column(name = "used", nullable = false)
    private Boolean used = false;

    /** Codes faux essayés pour ce téléphone pendant que ce code était en cours. */
    @Column(name = "failed_attempts")
    private Integer failedAttempts = 0;

    @Column(name = "expires_at", nullable = false)
    private OffsetDateTime expiresAt;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    /** Vrai une fois expiresAt passé ; sans date d'expiration le code est tenu pour expiré. */
    @JsonIgnore
    public boolean isExpired() {
        return expiresAt == null || !OffsetDateTime.now().isBefore(expiresAt);
    }

    /** Utilisable : ni déjà utilisé ni expiré. */
    @JsonIgnore
    public boolean isValid() {
        return !Boolean.TRUE.equals(used) && !isExpired();
    }

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        OffsetDateTime now = OffsetDateTime.now();
        if (createAt == null) createAt = now;
        if (updateAt == null) updateAt = now;
        if (used == null) used = false;
    }

    @PreUpdate
    protected void onUpdate() { updateAt = OffsetDateTime.now(); }
}
