/*
 * JPA entity holding subscription prices, duration reductions, training and support costs, the
 * countries where training is offered, and the default free-mode quotas. It has no lifecycle
 * callbacks, so nothing here sets the id or any defaults. The free-mode columns share names with
 * those in Abonnement, where each subscription holds its own copy.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.config.StringListConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Tarifs et quotas des abonnements : une seule ligne, d'id 0. Coûts en EUR, convertis à la
 * lecture dans la devise du pays ; réductions en pourcentage.
 */
@Entity
@Table(name = "abonnement_infos")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
public class AbonnementInfos {

    @Id
    private Integer id;

    @Column(name = "base_cost")
    private Double baseCost;

    /**
     * Each of the four reductions applies to one subscription duration and is kept as its own
     * nullable Double.
     */
    @Column(name = "tree_month_reduction")
    private Double treeMonthReduction;

    @Column(name = "six_month_reduction")
    private Double sixMonthReduction;

    @Column(name = "nine_month_reduction")
    private Double nineMonthReduction;

    @Column(name = "one_year_reduction")
    private Double oneYearReduction;

    /** Durée de l'essai, en jours. */
    @Column(name = "try_days_duration")
    private Double tryDaysDuration;

    /**
     * The training fields are Doubles, so fractional days and costs can be represented.
     */
    @Column(name = "formation_cost_peer_days")
    private Double formationCostPeerDays;

    @Column(name = "formation_min_days")
    private Double formationMinDays;

    @Column(name = "suite_care_plus_peer_month_cost")
    private Double suiteCarePlusPeerMonthCost;

    /**
     * Stored as one TEXT column through StringListConverter; a new instance starts with an empty
     * list.
     */
    @Convert(converter = StringListConverter.class)
    @Column(name = "available_country_code_for_formation", columnDefinition = "TEXT")
    private List<String> availableCountryCodeForFormation = new ArrayList<>();

    /**
     * These quotas are nullable wrappers, so an unset quota reads as null, not zero.
     */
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

    @Column(name = "currency_code")
    private String currencyCode;

}
