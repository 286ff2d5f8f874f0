/*
 * JPA entity for one subscription row. It holds the licence, mode, expiry, price, linked structure
 * and plug-in lists, free-mode caps and usage counters. Lifecycle callbacks fill in the id and
 * timestamps: onCreate runs before the first insert and onUpdate before each update. Both lists
 * are stored as single TEXT columns through StringListConverter. Jackson ignores the Hibernate
 * proxy fields, so a lazily loaded instance can be serialized.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.config.StringListConverter;
import com.pelralio.suite.store.models.enums.SubscriptionMode;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Abonnement d'un client (apiObjetId) : licence, mode, échéance, quotas du mode gratuit et
 * compteurs d'utilisation. Les structures pointent vers lui par abonnement_id.
 */
@Entity
@Table(name = "abonnement")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class Abonnement {

    // There is no generator; onCreate assigns a random UUID string when the id is null or empty,
    // so a caller may also supply its own.
    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "api_base_ref_object_id")
    private String apiBaseRefObjectId;

    @Column(name = "licence_key", columnDefinition = "TEXT")
    private String licenceKey;

    @Enumerated(EnumType.STRING)
    @Column(name = "subscription_mode")
    private SubscriptionMode subscriptionMode;

    @Column(name = "expire_at")
    private OffsetDateTime expireAt;

    @Column(name = "total")
    private Double total;

    @Column(name = "currency")
    private String currency;

    // The initializer gives instances built with the no-args constructor an empty list; the
    // all-args constructor or a setter can still leave it null.
    @Convert(converter = StringListConverter.class)
    @Column(name = "structure_ids", columnDefinition = "TEXT")
    private List<String> structureIds = new ArrayList<>();

    @Convert(converter = StringListConverter.class)
    @Column(name = "plug_ins_keys", columnDefinition = "TEXT")
    private List<String> plugInsKeys = new ArrayList<>();

    @Column(name = "max_structure")
    private Integer maxStructure;

    // Usage counters sit beside the freeMode* caps below in matching units; this class never
    // compares them.
    @Column(name = "nbr_shop")
    private Integer nbrShop;

    @Column(name = "nbr_user")
    private Integer nbrUser;

    @Column(name = "nbr_facture")
    private Integer nbrFacture;

    @Column(name = "facture_amount_this_month")
    private Double factureAmountThisMonth;

    @Column(name = "nbr_inventaire_this_month")
    private Integer nbrInventaireThisMonth;

    @Column(name = "nbr_rapport_this_month")
    private Integer nbrRapportThisMonth;

    // These caps use the same column names as in AbonnementInfos, so each subscription keeps its
    // own copy of those values.
    @Column(name = "free_mode_max_user")
    private Integer freeModeMaxUser;

    @Column(name = "free_mode_max_facture")
    private Integer freeModeMaxFacture;

    @Column(name = "free_mode_max_facture_amount_peer_month")
    private Double freeModeMaxFactureAmountPeerMonth;

    @Column(name = "free_mode_max_inventaire_peer_month")
    private Integer freeModeMaxInventairePeerMonth;

    @Column(name = "free_mode_max_rapport_peer_month")
    private Integer freeModeMaxRapportPeerMonth;

    // Although the column is non-null, onCreate fills it only when unset, so a value supplied
    // beforehand, such as an imported one, survives.
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    // This variant keeps any preset timestamps whether or not an import is running. For example,
    // persisting with createAt set and updateAt null keeps createAt and stamps updateAt with the
    // current time.
    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        OffsetDateTime now = OffsetDateTime.now();
        if (createAt == null) createAt = now;
        if (updateAt == null) updateAt = now;
    }

    // While an import is active the stored updateAt is left as loaded; otherwise every update
    // restamps it.
    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
