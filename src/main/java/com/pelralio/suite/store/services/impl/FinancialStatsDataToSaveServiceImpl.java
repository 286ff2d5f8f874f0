/*
 * Answers financial statistics for a structure over a period by keeping one computed row per day
 * in FinancialStatsDataRepository and summing those rows. getFinancialStats loads the stored days
 * in the range and recomputes, through saveFinancialStatsWithMigration, each day between the
 * structure's creation and today that is missing or not yet final. It then adds up the days'
 * figures and payment maps and attaches sparklines built live by SparklineSqlHelper.
 * saveFinancialStatsWithMigration computes one window with StatsDatasService and upserts the row
 * for its start date. Requests carrying any filter skip the stored days and go straight to
 * StatsDatasService.
 */
package com.pelralio.suite.store.services.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.dto.FinancialStatsRequest;
import com.pelralio.suite.store.models.FinancialStatsData;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.dto.FinancialStatsDatas;
import com.pelralio.suite.store.repositories.FinancialStatsDataRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.FinancialStatsDataToSaveService;
import com.pelralio.suite.store.services.SparklineSqlHelper;
import com.pelralio.suite.store.services.StatsDatasService;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class FinancialStatsDataToSaveServiceImpl implements FinancialStatsDataToSaveService {

    /** Figures a day adds to a period, shared by name between FinancialStatsData and FinancialStatsDatas. */
    private static final String[] DOUBLE_FIGURES = {
            "stockAmount", "stockMerchandiseAmount", "totalMargin", "qteArticles", "totalTransactions",
            "recetteTotal", "enCaisse", "chiffreDaffaire", "taxeADeduireRecette", "totalVente", "reglement",
            "depenses", "fondDeCaisse", "remiseTotal", "impayeTotal", "margeTheorique", "margeObserve",
            "offert", "degustation", "modifPrix", "totalVenteProduitSortie", "totalVersement",
            "totalAchatProduitSortie", "totalRecouvrement"};
    /**
     * These are added with int arithmetic in sum, so any fraction in a source value is dropped.
     */
    private static final String[] INTEGER_FIGURES = {"nbrDesignation", "stockNormal", "alertStock", "ruptureStock"};

    private final FinancialStatsDataRepository financialStatsDataRepository;
    private final StatsDatasService statsDatasService;
    private final SparklineSqlHelper sparklineSqlHelper;
    private final StructureRepository structureRepository;
    /**
     * Built here rather than injected, so only Jackson's default settings shape the payment JSON.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    @Transactional
    public FinancialStatsDatas getFinancialStats(FinancialStatsRequest request) {
        // Rejects a missing structure id or date and a start after the end; an equal start and end
        // pass.
        validate(request);
        if (hasFilters(request)) {
            // The stored days hold the whole structure: a filtered request is computed live.
            return statsDatasService.buildFinancialStats(request);
        }
        String structureId = request.getStructureId();
        String apiObjetId = apiObjetIdOf(request);
        // Every day boundary is taken in the start date's offset. The end date is first shifted to
        // that offset so both ends name days on the same clock.
        ZoneOffset offset = request.getStartDate().getOffset();
        LocalDate from = request.getStartDate().toLocalDate();
        LocalDate to = request.getEndDate().withOffsetSameInstant(offset).toLocalDate();

        Map<LocalDate, FinancialStatsData> days = new HashMap<>();
        for (FinancialStatsData row : financialStatsDataRepository
                .findByStructureIdAndApiObjetIdAndStatDateBetweenAndDeleteAtIsNull(structureId, apiObjetId, from, to)) {
            // If several live rows share a date, the one with the later updateAt wins, and a tie
            // keeps the one read later.
            days.merge(row.getStatDate(), row, (a, b) -> a.getUpdateAt().isAfter(b.getUpdateAt()) ? a : b);
        }

        // Days before the structure existed and days still to come hold nothing: they are not stored.
        LocalDate firstDay = structureRepository.findById(structureId)
                .map(Structure::getCreateAt)
                .map(createAt -> createAt.withOffsetSameInstant(offset).toLocalDate())
                .filter(created -> created.isAfter(from))
                .orElse(from);
        LocalDate today = OffsetDateTime.now(offset).toLocalDate();
        LocalDate lastDay = to.isAfter(today) ? today : to;
        for (LocalDate day = firstDay; !day.isAfter(lastDay); day = day.plusDays(1)) {
            OffsetDateTime dayEnd = day.atTime(23, 59, 59).atOffset(offset);
            FinancialStatsData stored = days.get(day);
            // A row for today computed before its last second is never final, so today is rebuilt
            // on each call.
            if (stored == null || !isFinal(stored, dayEnd)) {
                // Each recomputed day runs from midnight to 23:59:59 in the request's offset and
                // replaces the map entry, so the sum uses the fresh row.
                days.put(day, saveFinancialStatsWithMigration(
                        dayRequest(structureId, apiObjetId, day.atStartOfDay().atOffset(offset), dayEnd)));
            }
        }

        FinancialStatsDatas result = sum(days.values());
        // Sparklines use the caller's exact start and end rather than the day-aligned range, and
        // are computed live rather than from stored rows.
        FinancialStatsRequest sparklineRequest = dayRequest(structureId, apiObjetId, request.getStartDate(), request.getEndDate());
        FinancialStatsDatas sparklines = sparklineSqlHelper.buildAllSparklines(sparklineRequest, "");
        result.setSparklineStockData(sparklines.getSparklineStockData());
        result.setSparklineRecetteData(sparklines.getSparklineRecetteData());
        result.setSparklineDepenseData(sparklines.getSparklineDepenseData());
        result.setSparklineMargeData(sparklines.getSparklineMargeData());
        result.setSparklineImpayeData(sparklines.getSparklineImpayeData());
        // The span is counted in whole days between the local start and end dates. A same-day
        // request gives 0, so 'hour'; one from the 1st to the 31st gives 30, so 'week'.
        result.setPeriodType(periodType(ChronoUnit.DAYS.between(from, to)));
        // The point count follows the recette series.
        result.setExpectedPoints(sparklines.getSparklineRecetteData().size());
        return result;
    }

    @Override
    @Transactional
    public FinancialStatsData saveFinancialStatsWithMigration(FinancialStatsRequest request) {
        validate(request);
        String apiObjetId = apiObjetIdOf(request);
        // The stats come from a whole-structure request rebuilt from the given window, so filters
        // on the incoming request are ignored.
        FinancialStatsDatas stats = statsDatasService.buildFinancialStatsForSparlines(
                dayRequest(request.getStructureId(), apiObjetId, request.getStartDate(), request.getEndDate()));

        // The row is keyed by the start date's local date in its own offset, so a window crossing
        // midnight is filed under its start day.
        LocalDate statDate = request.getStartDate().toLocalDate();
        // Upsert: the latest live row for this structure, apiObjetId and day is overwritten;
        // otherwise a new one is created.
        FinancialStatsData row = financialStatsDataRepository
                .findFirstByStructureIdAndApiObjetIdAndStatDateAndDeleteAtIsNullOrderByUpdateAtDesc(
                        request.getStructureId(), apiObjetId, statDate)
                .orElseGet(FinancialStatsData::new);
        // Same-named figures are copied; the payment map is stored as JSON.
        BeanUtils.copyProperties(stats, row);
        // Identity and window are set after the copy so they come from the request, whatever
        // same-named properties the copy wrote.
        row.setStructureId(request.getStructureId());
        row.setApiObjetId(apiObjetId);
        row.setStatDate(statDate);
        row.setStartDate(request.getStartDate());
        row.setEndDate(request.getEndDate());
        // A null payment map is stored as an empty JSON object.
        row.setPayementTypeStats(toJson(stats.getPayementTypeStats()));
        row.setUpdateAt(OffsetDateTime.now());
        return financialStatsDataRepository.save(row);
    }

    /** A stored day is final when its window reached the end of the day and it was computed after that window. */
    private boolean isFinal(FinancialStatsData row, OffsetDateTime dayEnd) {
        // Example: a row whose window ends at 23:59:59 of its day and that was computed the next
        // morning is final. A row computed at noon, or one whose window stopped before the end of
        // the day, is rebuilt.
        return row.getEndDate() != null && row.getUpdateAt() != null
                && !row.getEndDate().isBefore(dayEnd)
                && row.getUpdateAt().isAfter(row.getEndDate());
    }

    /** Whole-structure request: totals, stock of the products created in the window, expenses and recoveries. */
    private FinancialStatsRequest dayRequest(String structureId, String apiObjetId, OffsetDateTime start, OffsetDateTime end) {
        // apiObjetId arrives already mapped from null to the empty string, matching how rows are
        // stored and queried.
        FinancialStatsRequest r = new FinancialStatsRequest();
        r.setStructureId(structureId);
        r.setApiObjetId(apiObjetId);
        r.setStartDate(start);
        r.setEndDate(end);
        r.setIncludeFactureEquipements(false);
        r.setIncludeFactures(false);
        r.setIncludeDepenses(false);
        r.setIncludeFondsCaisse(false);
        r.setIncludeProduitsModifPrix(false);
        r.setIncludeTransactions(false);
        r.setIncludeBonCommande(false);
        r.setIncludeBonPayment(false);
        r.setIncludeRecouvrement(true);
        r.setComputeStockStats(true);
        r.setComputePeremptionStats(false);
        r.setComputeDepenseStats(true);
        r.setComputeProductStats(false);
        r.setComputeSparklineStats(false);
        r.setComputeChangesStats(false);
        return r;
    }

    private FinancialStatsDatas sum(Collection<FinancialStatsData> rows) {
        // Figures at zero, lists empty, rapportFullMode false (no include* flag); getFinancialStats
        // then sets the period type, expected points and sparklines.
        FinancialStatsDatas result = StatsDatasServiceImpl.createEmptyFinancialStatsDatas(new FinancialStatsRequest());
        // Figures are read and written by property name through BeanWrapper, so a name missing
        // from either class throws at runtime.
        BeanWrapper target = new BeanWrapperImpl(result);
        Map<String, Double> payements = new HashMap<>();
        for (FinancialStatsData row : rows) {
            BeanWrapper source = new BeanWrapperImpl(row);
            for (String name : DOUBLE_FIGURES) {
                // A null figure on either side counts as 0. For example, a stored totalVente of
                // 120.5 added to a running 300.0 gives 420.5.
                target.setPropertyValue(name, number(target.getPropertyValue(name)).doubleValue()
                        + number(source.getPropertyValue(name)).doubleValue());
            }
            for (String name : INTEGER_FIGURES) {
                target.setPropertyValue(name, number(target.getPropertyValue(name)).intValue()
                        + number(source.getPropertyValue(name)).intValue());
            }
            // Payment amounts are added per type: {cash: 10} followed by {cash: 5, card: 2} gives
            // {cash: 15, card: 2}.
            fromJson(row.getPayementTypeStats()).forEach((type, amount) -> payements.merge(type, amount, Double::sum));
        }
        result.setPayementTypeStats(payements);
        return result;
    }

    /** Same thresholds as the params CTE of SparklineSqlHelper. */
    private String periodType(long days) {
        // For example, a span of 7 days yields 'day', 8 to 60 days yield 'week', and 731 yields
        // 'year'.
        if (days <= 1) return "hour";
        if (days <= 7) return "day";
        if (days <= 60) return "week";
        if (days <= 730) return "month";
        return "year";
    }

    private void validate(FinancialStatsRequest request) {
        if (request == null || request.getStructureId() == null || request.getStructureId().isBlank()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (request.getStartDate() == null || request.getEndDate() == null) {
            throw new IllegalArgumentException("Les dates de début et de fin sont requises");
        }
        if (request.getStartDate().isAfter(request.getEndDate())) {
            throw new IllegalArgumentException("La date de début doit être antérieure à la date de fin");
        }
    }

    private boolean hasFilters(FinancialStatsRequest request) {
        // A request counts as filtered only when some list holds a non-blank id or some type
        // option is selected true. Empty lists, blank ids and unselected options leave it on the
        // stored-day path.
        return (request.getFilter() != null && !request.getFilter().isBlank())
                || notEmpty(request.getSelectedDepartementIds()) || notEmpty(request.getSelectedCategoryIds())
                || notEmpty(request.getSelectedUserIds()) || notEmpty(request.getSelectedClientIds())
                || notEmpty(request.getSelectedFournisseurIds())
                || (request.getTypeFilterOptions() != null && request.getTypeFilterOptions().stream()
                        .filter(Objects::nonNull)
                        .anyMatch(t -> t.getOptions() != null && t.getOptions().stream()
                                .anyMatch(o -> o != null && Boolean.TRUE.equals(o.getSelected()))));
    }

    private boolean notEmpty(List<String> ids) {
        return ids != null && ids.stream().anyMatch(id -> id != null && !id.isBlank());
    }

    private String apiObjetIdOf(FinancialStatsRequest request) {
        // Null becomes the empty string, so requests without an apiObjetId store and look up rows
        // under one key.
        return request.getApiObjetId() == null ? "" : request.getApiObjetId();
    }

    private Number number(Object value) {
        // Anything not numeric, including null, reads as 0.
        return value instanceof Number n ? n : 0;
    }

    private String toJson(Map<String, Double> map) {
        try {
            return objectMapper.writeValueAsString(map == null ? Map.of() : map);
        } catch (JsonProcessingException e) {
            // A serialization failure aborts the save with IllegalStateException, which rolls back
            // the surrounding transaction.
            throw new IllegalStateException("Statistiques de paiement illisibles", e);
        }
    }

    private Map<String, Double> fromJson(String json) {
        if (json == null || json.isBlank()) return Map.of();
        try {
            return objectMapper.readValue(json, new TypeReference<Map<String, Double>>() { });
        } catch (JsonProcessingException e) {
            // An unreadable stored map is logged and counts as empty, so one bad row does not fail
            // the whole sum.
            log.warn("financial_stats_data: payement_type_stats illisible: {}", json);
            return Map.of();
        }
    }
}
