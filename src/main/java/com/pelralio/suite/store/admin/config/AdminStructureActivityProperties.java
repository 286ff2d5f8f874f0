package com.pelralio.suite.store.admin.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/** Réglages de la vue d'activité des structures (admin.structure-activity.*). */
@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "admin.structure-activity")
public class AdminStructureActivityProperties {

    /** Heures sans facture ni connexion au-delà desquelles une structure est jugée inactive. */
    private int onlineThresholdHours = 72;
}
