/*
 * Carries one admin list row: an Abonnement, the name of a first structure and a count of extra
 * structures.
 */
package com.pelralio.suite.store.admin.dto;

import com.pelralio.suite.store.models.Abonnement;

public record AdminAbonnementListRow(Abonnement abonnement, String firstStructureName, int extraStructureCount) {
}
