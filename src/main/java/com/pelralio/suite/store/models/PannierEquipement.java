/*
 * Links one pannier to one equipement. The cart side is a plain pannier_id string. The equipement
 * side is a many-to-one association, which JPA loads eagerly by default with the row.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Link row between a pannier and one of its equipements.
 */
@Entity
@Table(name = "pannier_equipement")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class PannierEquipement {

    @Id
    private String id;

    @Column(name = "pannier_id")
    private String pannierId;

    @ManyToOne
    @JoinColumn(name = "equipement_id")
    private Equipement equipement;

    @PrePersist
    protected void onCreate() {
        // Only a null or empty id is replaced by a random UUID; link rows keep no timestamps.
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
    }
}
