package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.Depense;
import com.pelralio.suite.store.models.enums.DemandeDepenseState;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Accès comptable aux dépenses d'une structure.
 */
public interface ComptabiliteService {

    Page<Depense> getAllDepense(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable,
                                String filter, List<String> userIdList, List<String> categoryIdList,
                                List<String> depenseStateList);

    Page<Depense> getAllDepenseByState(DemandeDepenseState depenseState, String structureId, OffsetDateTime startDate,
                                       OffsetDateTime endDate, Pageable pageable);

    Page<Depense> getAllDepenseByStateByAccount(DemandeDepenseState depenseState, String neededByAccountId,
                                                String structureId, OffsetDateTime startDate, OffsetDateTime endDate,
                                                Pageable pageable);

    Page<Depense> getAllDepenseUpdateByStateByAccount(DemandeDepenseState depenseState, String neededByAccountId,
                                                      String structureId, OffsetDateTime startDate,
                                                      OffsetDateTime endDate, Pageable pageable);

    Depense insertDepense(Depense depense);

    Depense updateDepense(Depense depense);
}
