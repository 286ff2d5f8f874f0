/*
 * Fixed set of five category kinds, carrying no extra data.
 */
package com.pelralio.suite.store.models.enums;

public enum CategoryType {
	PRODUIT,
	SERVICE,
	UNITE,
	DEPENSE,
        DEPARTEMENT
}
