package com.pelralio.suite.store.dto;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Period, structure and options of a financial stats build. include* flags add detail lists (null
 * means off); compute* flags switch whole sections (null means on). The selected* lists and type
 * filters narrow the invoices, filter is a free-text invoice search.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FinancialStatsRequest {

    private String structureId;
    private String apiObjetId;
    private OffsetDateTime startDate;
    private OffsetDateTime endDate;
    private String filter;

    /**
     * The flags are boxed so that absence can be told from false. A null include flag leaves its
     * detail list out.
     */
    private Boolean includeFactureEquipements;
    private Boolean includeFactures;
    private Boolean includeDepenses;
    private Boolean includeFondsCaisse;
    private Boolean includeProduitsModifPrix;
    private Boolean includeTransactions;
    private Boolean includeBonCommande;
    private Boolean includeBonPayment;
    private Boolean includeRecouvrement;

    /**
     * Unlike the include flags, a null compute flag keeps its section on. Only an explicit false
     * switches it off.
     */
    private Boolean computeStockStats;
    private Boolean computePeremptionStats;
    private Boolean computeDepenseStats;
    private Boolean computeProductStats;
    private Boolean computeSparklineStats;
    private Boolean computeChangesStats;

    /**
     * These lists only narrow the invoices further. The free-text filter applies on top of them.
     */
    private List<String> selectedDepartementIds;
    private List<String> selectedCategoryIds;
    private List<String> selectedUserIds;
    private List<String> selectedClientIds;
    private List<String> selectedFournisseurIds;
    private List<TypeFilterOptionDTO> typeFilterOptions;
}
