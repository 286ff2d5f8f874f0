package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.Transaction;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** An invoice with its payments, client and products, for a new payment on it. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NouveauPayementDTO {
    private Facture facture;
    private List<Transaction> payementHistorie;
    private Client client;
    private List<Equipement> equipements;
}
