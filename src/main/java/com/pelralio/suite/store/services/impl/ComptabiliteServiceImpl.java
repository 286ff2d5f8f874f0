/*
 * Thin accounting layer over DepenseService. Every method forwards its arguments unchanged,
 * returns the result and adds no checks of its own. The date-window reads differ in which filters
 * they apply, and one of them filters on update date instead of creation date. Class-level
 * @Transactional opens a transaction around each call, so the DepenseService work, including
 * inserts and updates, runs inside it.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Depense;
import com.pelralio.suite.store.models.enums.DemandeDepenseState;
import com.pelralio.suite.store.services.ComptabiliteService;
import com.pelralio.suite.store.services.DepenseService;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation for {@link ComptabiliteService}
 *
 */
@Service
@Transactional
public class ComptabiliteServiceImpl implements ComptabiliteService {

    /**
     * The only collaborator; validation and filtering all live in DepenseService.
     */
    @Autowired
    private DepenseService depenseService;


    /**
     * The filter, the dates and the three id and state lists pass through untouched, so null or
     * empty values mean whatever DepenseService makes of them.
     */
    @Override
    public Page<Depense> getAllDepense(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable, String filter, List<String> userIdList, List<String> categoryIdList, List<String> depenseStateList) {
        return depenseService.findAllDepensesByCreateDateBetween(structureId,startDate,endDate,pageable,filter,userIdList,categoryIdList,depenseStateList);
    }

    @Override
    public Page<Depense> getAllDepenseByState(DemandeDepenseState depenseState, String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
        return depenseService.findAllDepensesByCreateDateBetweenByState(depenseState,structureId,startDate,endDate,pageable);
    }

    @Override
    public Page<Depense> getAllDepenseByStateByAccount(DemandeDepenseState depenseState, String neededByAccountId, String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
        return depenseService.findAllDepensesByCreateDateBetweenByStateByAccount(depenseState,neededByAccountId,structureId,startDate,endDate,pageable);
    }

    /**
     * Same as the method above, but the window applies to update date, through
     * findAllDepensesByUpdateDateBetweenByStateByAccount.
     */
    @Override
    public Page<Depense> getAllDepenseUpdateByStateByAccount(DemandeDepenseState depenseState, String neededByAccountId, String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
        return depenseService.findAllDepensesByUpdateDateBetweenByStateByAccount(depenseState,neededByAccountId,structureId,startDate,endDate,pageable);
    }

    /**
     * Creation rules and timestamps are left to DepenseService.createDepense.
     */
    @Override
    public Depense insertDepense(Depense depense) {
        return depenseService.createDepense(depense);
    }

    @Override
    public Depense updateDepense(Depense depense) {
        return depenseService.updateDepense(depense);
    }
}
