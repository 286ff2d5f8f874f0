/*
 * Manages a store's clients: creation and update with timestamps, soft deletion, lookups, a
 * per-structure catch-all "DIVERS" client, and paged listings. Each client carries four derived
 * figures (invoice count, unpaid-or-advance invoice count, invoiced total, remaining due), and the
 * save paths here do not compute them. Single-client paths fill them through
 * calculateClientAmounts, which runs repository queries for each client. The native SQL listings
 * compute them in one query, using a grouped invoice subquery joined on client and structure. Each
 * native listing runs a matching COUNT query over the same WHERE text so the returned PageImpl
 * carries the full total, and sorting goes through buildClientOrderBy.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.enums.ClientType;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.repositories.ClientRepository;
import com.pelralio.suite.store.repositories.FactureEquipementRepository;
import com.pelralio.suite.store.repositories.FactureRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.ClientService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class ClientServiceImpl implements ClientService {

    @Autowired
    private ClientRepository clientRepository;

    @Autowired
    private StructureRepository structureRepository;

    @Autowired
    private FactureRepository factureRepository;

    @Autowired
    private FactureEquipementRepository factureEquipementRepository;

    /**
     * Used only for the native SQL listings, which build their WHERE clause and invoice join at
     * run time.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Rejects a null or blank structureId with IllegalArgumentException before saving; the id
     * itself is not checked here. The two timestamps come from separate now() calls, so they can
     * differ slightly.
     */
    @Override
    public Client createClient(Client client) {
        if (client.getStructureId() == null || client.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        client.setCreateAt(OffsetDateTime.now());
        client.setUpdateAt(OffsetDateTime.now());
        
        // L'amountFacture, nbrProduit, nbrAchat et nonPaye ne sont pas mis à jour automatiquement
        // Ils seront calculés lors des appels à findAllClients et findAllClientsWithUnpaid
        return clientRepository.save(client);
    }

    /**
     * Requires a non-blank id and an existing row, otherwise EntityNotFoundException. The stored
     * createAt is copied onto the incoming object so a caller cannot change the creation date;
     * every other field is saved as the caller sent it.
     */
    @Override
    public Client updateClient(Client client) {
        if (client.getId() == null || client.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du client est requis pour la mise à jour");
        }
        Client existingClient = clientRepository.findById(client.getId())
                .orElseThrow(() -> new EntityNotFoundException("Client non trouvé avec l'ID: " + client.getId()));
        client.setCreateAt(existingClient.getCreateAt());
        client.setUpdateAt(OffsetDateTime.now());
        
        // L'amountFacture, nbrProduit, nbrAchat et nonPaye ne sont pas mis à jour automatiquement
        // Ils seront calculés lors des appels à findAllClients et findAllClientsWithUnpaid
        return clientRepository.save(client);
    }

    /**
     * Uses findById rather than the deleteAt-aware lookup, so an already deleted client is found
     * too and gets a fresh deleteAt. The row stays in the table; the lookups and native listings
     * in this class that test delete_at IS NULL leave it out.
     */
    @Override
    public void deleteClient(String id) {
        // Soft delete au lieu de délete physique
        Client client = clientRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Client non trouvé avec l'ID: " + id));
        client.setDeleteAt(OffsetDateTime.now());
        clientRepository.save(client);
    }

    /**
     * Returns only clients that are not soft-deleted and, when one is found, fills the four
     * derived figures, which costs three extra repository queries.
     */
    @Override
    public Optional<Client> getClientById(String id) {
        Optional<Client> clientOpt = clientRepository.findByIdAndDeleteAtIsNull(id);
        if (clientOpt.isPresent()) {
            Client client = clientOpt.get();
            calculateClientAmounts(client);
        }
        return clientOpt;
    }
    /**
     * Same lookup as getClientById without the derived-figure queries, so those fields keep
     * whatever values the entity was loaded with.
     */
    @Override
    public Optional<Client> justGetClientById(String id) {
        return clientRepository.findByIdAndDeleteAtIsNull(id);
    }

    /**
     * Calcule et charge les valeurs dérivées du client (nbrAchat, nbrProduit, amountFacture, nonPaye).
     */
    private void calculateClientAmounts(Client client) {
        // Both ids are needed to scope the invoice queries; if either is null, all four figures
        // are set to 0.0 instead. The two sums come from repository aggregate queries and can be
        // null, for example when there are no invoices; null is mapped to 0.0 below. The invoice
        // list is fetched unpaged so both counts cover all of the client's non-deleted invoices in
        // this structure.
        if (client.getStructureId() != null && client.getId() != null) {
            // Calculer amountFacture
            Double amountFacture = factureRepository.sumMontantTotalByClientIdAndStructureId(client.getId(), client.getStructureId());

            // Calculer nonPaye
            Double nonPaye = factureRepository.sumResteApayerByClientIdAndStructureId(client.getId(), client.getStructureId());

            // Calculer nbrAchat (nombre de factures)
            Page<Facture> facturesPage = factureRepository.findAllByClientIdAndStructureIdAndDeleteAtIsNull(
                    client.getId(), client.getStructureId(), org.springframework.data.domain.Pageable.unpaged());
            // Example: five invoices, two NON_PAYE and one AVANCES, give nbrAchat 5 and nbrProduit
            // 3, stored as the doubles 5.0 and 3.0.
            Long nbrAchat = (long) facturesPage.getContent().size();

            // Calculer nbrProduit (nombre de factures non payées ou avec avances)
            Long nbrProduit = facturesPage.getContent().stream()
                    .filter(f -> f.getFactureStatus() == FactureStatus.NON_PAYE
                            || f.getFactureStatus() == FactureStatus.AVANCES)
                    .count();

            // Assigner les valeurs calculées
            client.setAmountFacture(amountFacture != null ? amountFacture.doubleValue() : 0.0);
            client.setNonPaye(nonPaye != null ? nonPaye.doubleValue() : 0.0);
            // nbrAchat and nbrProduit come from size() and count(), which never return null, so
            // only the sum fallbacks can ever yield 0.0 here.
            client.setNbrAchat(nbrAchat != null ? nbrAchat.doubleValue() : 0.0);
            client.setNbrProduit(nbrProduit != null ? nbrProduit.doubleValue() : 0.0);
        } else {
            client.setAmountFacture(0.0);
            client.setNonPaye(0.0);
            client.setNbrAchat(0.0);
            client.setNbrProduit(0.0);
        }
    }

    /**
     * synchronized on this service instance, so concurrent calls through it run one at a time; the
     * catch block below handles a row inserted outside that lock. The DIVERS client's id is the
     * structure id itself, so looking up structureId as a client id finds it directly.
     */
    @Override
    public synchronized Client getOrCreateClientDivers(String structureId) {
        // Chercher le client DIVERS de cette structure (son id est celui de la structure)
        Optional<Client> existingClientByName = clientRepository.findByIdAndDeleteAtIsNull(structureId);

        // An existing DIVERS client is returned with its derived figures filled, as getClientById
        // does.
        if (existingClientByName.isPresent()) {
            Client client = existingClientByName.get();
            calculateClientAmounts(client);
            return client;
        }

        // Si aucun client n'existe, récupérer la structure
        Structure structure = structureRepository
                .findById(structureId)
                .orElseThrow(() -> new EntityNotFoundException("Structure non trouvée avec l'ID: " + structureId));

        // Créer un nouveau client DIVERS
        Client clientDivers = new Client();
        // Reusing the structure id as the client id is what lets the lookup above find this row by
        // key without searching by name.
        clientDivers.setId(structure.getId());
        clientDivers.setApiObjetId(structure.getApiObjetId());
        clientDivers.setStructureId(structureId);
        clientDivers.setNomComplet("DIVERS");
        clientDivers.setClientType(ClientType.PARTICULIER);
        clientDivers.setVille(structure.getAdresse());
        clientDivers.setPays(structure.getAdresse());
        clientDivers.setEmail(structure.getEmail());
        clientDivers.setAdresse(structure.getAdresse());
        clientDivers.setDateNaissance(structure.getCreateAt());
        clientDivers.setTelephone(structure.getPhone());
        clientDivers.setCreateAt(OffsetDateTime.now());
        clientDivers.setUpdateAt(OffsetDateTime.now());

        // saveAndFlush makes the insert run now, so a duplicate-key failure is raised inside this
        // try rather than later at commit.
        try {

            // Gérer le cas où un autre thread aurait déjà créé le client
            Client savedClient = clientRepository.saveAndFlush(clientDivers);
            calculateClientAmounts(savedClient);
            return savedClient;

        } catch (Exception e) {
            // Une autre transaction a créé le client entre-temps
            Optional<Client> retryClient = clientRepository.findByIdAndDeleteAtIsNull(structureId);
            // Any exception from the save leads to a re-read; if a live client with that id now
            // exists it is returned, otherwise the original exception is rethrown unchanged.
            if (retryClient.isPresent()) {
                Client client = retryClient.get();
                calculateClientAmounts(client);
                return client;
            }
            throw e;
        }
    }

    /**
     * Lists one structure's non-deleted clients with an optional case-insensitive substring filter
     * on name, email or telephone, paging in SQL. The derived figures come from the query itself,
     * so calculateClientAmounts is not called for each client.
     */
    @Override
    public Page<Client> findAllClients(String structureId, Pageable pageable, String filter) {
        String whereClause = """
            WHERE c.structure_id = :structureId
              AND c.delete_at IS NULL
            """;

        // Trimming and lowering the filter lets it match the LOWER(...) columns; for example "
        // Jean " becomes "jean" and is bound as "%jean%". A blank filter adds no condition and
        // binds no :filter parameter, so the WHERE text and the bindings must stay in step.
        String normalizedFilter = filter == null ? null : filter.trim().toLowerCase();

        // COALESCE turns a null column into '' so a client with no email can still match on name
        // or telephone.
        if (normalizedFilter != null && !normalizedFilter.isEmpty()) {
            whereClause += """
              AND (
                LOWER(COALESCE(c.nom_complet, '')) LIKE :filter
                OR LOWER(COALESCE(c.email, '')) LIKE :filter
                OR LOWER(COALESCE(c.telephone, '')) LIKE :filter
              )
            """;
        }

        // The subquery aggregates non-deleted invoices per (client_id, structure_id) pair;
        // COUNT(CASE ...) counts only rows where the CASE yields 1, that is, NON_PAYE or AVANCES.
        // The ::float8 casts give doubles, and the LEFT JOIN with the outer COALESCE gives 0 for
        // clients without invoices. The selected columns and aliases must cover the Client entity
        // mapping because the rows are mapped with Client.class.
        String sql = """
            SELECT
                c.id,
                c.api_objet_id,
                c.structure_id,
                c.pays,
                c.ville,
                c.adresse,
                c.longitude,
                c.latitude,
                COALESCE(f_stats.nbr_achat, 0) AS nbr_achat,
                COALESCE(f_stats.nbr_produit, 0) AS nbr_produit,
                COALESCE(f_stats.amount_facture, 0) AS amount_facture,
                COALESCE(f_stats.non_paye, 0) AS non_paye,
                c.nom_complet,
                c.email,
                c.telephone,
                c.client_type,
                c.date_naissance,
                c.suite_data_version,
                c.create_at,
                c.update_at,
                c.delete_at
            FROM client c
            LEFT JOIN (
                SELECT
                    f.client_id,
                    f.structure_id,
                    COUNT(f.id)::float8 AS nbr_achat,
                    COUNT(CASE WHEN f.facture_status IN ('NON_PAYE', 'AVANCES') THEN 1 END)::float8 AS nbr_produit,
                    COALESCE(SUM(f.montant_total), 0)::float8 AS amount_facture,
                    COALESCE(SUM(f.reste_apayer), 0)::float8 AS non_paye
                FROM facture f
                WHERE f.delete_at IS NULL
                GROUP BY f.client_id, f.structure_id
            ) f_stats ON f_stats.client_id = c.id AND f_stats.structure_id = c.structure_id
            """ + whereClause + buildClientOrderBy(pageable.getSort());

        // Parameters are bound by name, so one helper serves both this query and the count query.
        Query query = entityManager.createNativeQuery(sql, Client.class);
        bindFindAllClientsParameters(query, structureId, normalizedFilter);

        // The offset is cast to int for the JPA API; for example, page 2 with size 20 gives
        // firstResult 40 and maxResults 20.
        query.setFirstResult((int) pageable.getOffset());
        query.setMaxResults(pageable.getPageSize());

        List<Client> clients = query.getResultList();

        // The count needs no invoice join because this WHERE clause only refers to columns of c,
        // so it counts the same rows the page query filters.
        String countSql = "SELECT COUNT(*) FROM client c " + whereClause;
        Query countQuery = entityManager.createNativeQuery(countSql);
        bindFindAllClientsParameters(countQuery, structureId, normalizedFilter);

        // The count value's Java type is left to the driver, so the result is read through Number
        // before longValue().
        long total = ((Number) countQuery.getSingleResult()).longValue();

        return new PageImpl<>(clients, pageable, total);
    }

    /**
     * Same listing as findAllClients, plus an optional restriction to clients whose remaining due
     * is above zero; a null unPaid is treated as false.
     */
    @Override
    public Page<Client> findAllClientsWithUnpaid(String structureId,Boolean unPaid,Pageable pageable, String filter) {
        StringBuilder whereClause = new StringBuilder("""
            WHERE c.structure_id = :structureId
              AND c.delete_at IS NULL
            """);

        String normalizedFilter = filter == null
                ? null
                : filter.trim().toLowerCase();

        if (normalizedFilter != null && !normalizedFilter.isEmpty()) {
            whereClause.append("""
              AND (
                    LOWER(COALESCE(c.nom_complet, '')) LIKE :filter
                 OR LOWER(COALESCE(c.email, '')) LIKE :filter
                 OR LOWER(COALESCE(c.telephone, '')) LIKE :filter
              )
            """);
        }

        // This condition refers to f_stats, which is why the FROM clause with the invoice subquery
        // is kept as a separate string and reused by the count query.
        if (Boolean.TRUE.equals(unPaid)) {
            whereClause.append("""
              AND COALESCE(f_stats.non_paye, 0) > 0
            """);
        }

        // Same aggregation as in findAllClients: invoices are not filtered by structure inside the
        // subquery, and the join on structure_id does the scoping.
        String fromClause = """
        FROM client c
        LEFT JOIN (
            SELECT
                f.client_id,
                f.structure_id,
                COUNT(f.id)::float8 AS nbr_achat,
                COUNT(
                    CASE
                        WHEN f.facture_status IN ('NON_PAYE', 'AVANCES')
                        THEN 1
                    END
                )::float8 AS nbr_produit,
                COALESCE(SUM(f.montant_total), 0)::float8 AS amount_facture,
                COALESCE(SUM(f.reste_apayer), 0)::float8 AS non_paye
            FROM facture f
            WHERE f.delete_at IS NULL
            GROUP BY f.client_id, f.structure_id
        ) f_stats
            ON f_stats.client_id = c.id
           AND f_stats.structure_id = c.structure_id
        """;

        String sql = """
        SELECT
            c.id,
            c.api_objet_id,
            c.structure_id,
            c.pays,
            c.ville,
            c.adresse,
            c.longitude,
            c.latitude,

            COALESCE(f_stats.nbr_achat, 0) AS nbr_achat,
            COALESCE(f_stats.nbr_produit, 0) AS nbr_produit,
            COALESCE(f_stats.amount_facture, 0) AS amount_facture,
            COALESCE(f_stats.non_paye, 0) AS non_paye,

            c.nom_complet,
            c.email,
            c.telephone,
            c.client_type,
            c.date_naissance,
            c.suite_data_version,
            c.create_at,
            c.update_at,
            c.delete_at
        """ + fromClause + whereClause + buildClientOrderBy(pageable.getSort());

        Query query = entityManager.createNativeQuery(
                sql,
                Client.class
        );

        bindFindAllClientsParameters(
                query,
                structureId,
                normalizedFilter
        );

        query.setFirstResult(
                (int) pageable.getOffset()
        );

        query.setMaxResults(
                pageable.getPageSize()
        );

        List<Client> clients =
                query.getResultList();

        // Counting over fromClause plus whereClause keeps the total consistent with the unpaid
        // condition. For example, 40 clients of which 12 have non_paye > 0, with unPaid true, give
        // a total of 12.
        String countSql = """
        SELECT COUNT(*)
        """ + fromClause + whereClause;

        Query countQuery =
                entityManager.createNativeQuery(countSql);

        bindFindAllClientsParameters(
                countQuery,
                structureId,
                normalizedFilter
        );

        long total =
                ((Number)
                        countQuery.getSingleResult()
                ).longValue();

        return new PageImpl<>(
                clients,
                pageable,
                total
        );
    }

    /**
     * Binds :structureId always and :filter only when the normalized filter is non-empty, the same
     * condition under which the WHERE clause mentions :filter.
     */
    private void bindFindAllClientsParameters(
            Query query,
            String structureId,
            String normalizedFilter
    ) {
        query.setParameter(
                "structureId",
                structureId
        );

        if (normalizedFilter != null && !normalizedFilter.isEmpty()) {
            query.setParameter(
                    "filter",
                    "%" + normalizedFilter + "%"
            );
        }
    }

    private void bindFindAllClientsParametersWithClientType(
            Query query,
            String structureId,
            String normalizedFilter,
            ClientType clientType
    ) {
        query.setParameter(
                "structureId",
                structureId
        );
        query.setParameter(
                "clientType",
                clientType
        );

        if (normalizedFilter != null && !normalizedFilter.isEmpty()) {
            query.setParameter(
                    "filter",
                    "%" + normalizedFilter + "%"
            );
        }
    }

    /**
     * Maps Spring Data sort property names to fixed column expressions, so a property name itself
     * never enters the SQL text. A null or unsorted Sort falls back to newest first.
     */
    private String buildClientOrderBy(Sort sort) {

        if (sort == null || sort.isUnsorted()) {
            return " ORDER BY c.create_at DESC";
        }

        List<String> orders = new ArrayList<>();

        for (Sort.Order order : sort) {
            String column = switch (order.getProperty()) {

                case "id" -> "c.id";
                case "apiObjetId" -> "c.api_objet_id";
                case "structureId" -> "c.structure_id";
                case "pays" -> "c.pays";
                case "ville" -> "c.ville";
                case "adresse" -> "c.adresse";
                case "longitude" -> "c.longitude";
                case "latitude" -> "c.latitude";

                // These four are output aliases of the SELECT rather than table columns, so
                // sorting by a derived figure orders by the computed value.
                case "nbrAchat" -> "nbr_achat";
                case "nbrProduit" -> "nbr_produit";
                case "amountFacture" -> "amount_facture";
                case "nonPaye" -> "non_paye";

                case "nomComplet" -> "c.nom_complet";
                case "email" -> "c.email";
                case "telephone" -> "c.telephone";
                case "clientType" -> "c.client_type";
                case "dateNaissance" -> "c.date_naissance";
                case "suiteDataVersion" -> "c.suite_data_version";
                case "createAt" -> "c.create_at";
                case "updateAt" -> "c.update_at";
                case "deleteAt" -> "c.delete_at";

                // An unknown property keeps its requested direction but sorts on c.create_at; for
                // example "foo" descending gives c.create_at DESC.
                default -> "c.create_at";
            };

            orders.add(column + (order.isAscending() ? " ASC" : " DESC"));
        }

        // Orders are joined in the Sort's own sequence; for example nonPaye DESC then nomComplet
        // ASC gives " ORDER BY non_paye DESC, c.nom_complet ASC".
        return " ORDER BY " + String.join(", ", orders);
    }

    /**
     * Filtering and paging are left to a repository query; calculateClientAmounts then runs on
     * each client of the page, adding three queries per client.
     */
    @Override
    public Page<Client> findAllClientsByCreateDateBetween(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable, String filter) {
        // A null filter is treated as empty, giving the pattern "%%"; otherwise, for example, "
        // Ana" becomes "%ana%".
        String pattern = "%" + (filter == null ? "" : filter.trim().toLowerCase()) + "%";
        Page<Client> page = clientRepository.findAllByStructureIdAndCreateDateBetween(structureId, startDate, endDate, pattern, pageable);
        // Calculer les amounts pour chaque client
        page.getContent().forEach(this::calculateClientAmounts);
        return page;
    }

    /**
     * A non-blank filter switches to the native query path with unPaid false; without one, the
     * repository lists by type and the derived figures are filled client by client.
     */
    @Override
    public Page<Client> findAllClientsByType(ClientType clientType, String structureId, Pageable pageable, String filter) {
        if (filter != null && !filter.trim().isEmpty()) {
            return findAllClientsByTypeWithUnpaid(clientType, structureId, false, pageable, filter);
        }
        Page<Client> page = clientRepository.findAllByStructureIdAndClientType(structureId, clientType, pageable);
        // Calculer les amounts pour chaque client
        page.getContent().forEach(this::calculateClientAmounts);
        return page;
    }

    /**
     * Like findAllClientsWithUnpaid with an extra client_type condition; parameters are bound
     * inline here rather than through bindFindAllClientsParameters because :clientType must be set
     * as well.
     */
    @Override
    public Page<Client> findAllClientsByTypeWithUnpaid(ClientType clientType,String structureId,Boolean unPaid,Pageable pageable,String filter) {

        String normalizedFilter =
                filter == null
                        ? null
                        : filter.trim().toLowerCase();

        StringBuilder whereClause =
                new StringBuilder("""
            WHERE c.structure_id = :structureId
              AND c.client_type = :clientType
              AND c.delete_at IS NULL
            """);

        if (normalizedFilter != null && !normalizedFilter.isEmpty()) {

            whereClause.append("""
            AND (
                   LOWER(COALESCE(c.nom_complet, '')) LIKE :filter
                OR LOWER(COALESCE(c.email, '')) LIKE :filter
                OR LOWER(COALESCE(c.telephone, '')) LIKE :filter
            )
            """);
        }

        if (Boolean.TRUE.equals(unPaid)) {

            whereClause.append("""
            AND COALESCE(f_stats.non_paye, 0) > 0
            """);
        }

        // Unlike the other listings, this subquery also filters invoices by :structureId, so that
        // parameter is used inside the join too; both the page and count queries use this FROM
        // clause and bind it.
        String fromClause = """
        FROM client c
        LEFT JOIN (
            SELECT
                f.client_id,
                f.structure_id,
                COUNT(f.id)::float8 AS nbr_achat,
                COUNT(
                    CASE
                        WHEN f.facture_status IN ('NON_PAYE', 'AVANCES')
                        THEN 1
                    END
                )::float8 AS nbr_produit,
                COALESCE(SUM(f.montant_total), 0)::float8 AS amount_facture,
                COALESCE(SUM(f.reste_apayer), 0)::float8 AS non_paye
            FROM facture f
            WHERE f.delete_at IS NULL
              AND f.structure_id = :structureId
            GROUP BY
                f.client_id,
                f.structure_id
        ) f_stats
            ON f_stats.client_id = c.id
           AND f_stats.structure_id = c.structure_id
        """;

        String sql = """
        SELECT
            c.id,
            c.api_objet_id,
            c.structure_id,
            c.pays,
            c.ville,
            c.adresse,
            c.longitude,
            c.latitude,

            COALESCE(f_stats.nbr_achat, 0) AS nbr_achat,
            COALESCE(f_stats.nbr_produit, 0) AS nbr_produit,
            COALESCE(f_stats.amount_facture, 0) AS amount_facture,
            COALESCE(f_stats.non_paye, 0) AS non_paye,

            c.nom_complet,
            c.email,
            c.telephone,
            c.client_type,
            c.date_naissance,
            c.suite_data_version,
            c.create_at,
            c.update_at,
            c.delete_at
        """ + fromClause + whereClause + buildClientOrderBy(pageable.getSort());

        Query query =
                entityManager.createNativeQuery(
                        sql,
                        Client.class
                );

        query.setParameter(
                "structureId",
                structureId
        );

        // Binds the enum constant's name as a string, for comparison with c.client_type in the
        // native SQL.
        query.setParameter(
                "clientType",
                clientType.name()
        );

        if (normalizedFilter != null && !normalizedFilter.isEmpty()) {

            query.setParameter(
                    "filter",
                    "%" + normalizedFilter + "%"
            );
        }

        query.setFirstResult(
                (int) pageable.getOffset()
        );

        query.setMaxResults(
                pageable.getPageSize()
        );

        List<Client> clients =
                query.getResultList();

        // Reuses the page query's FROM and WHERE text so the total honours the type, filter and
        // unpaid conditions.
        String countSql = "SELECT COUNT(*) " + fromClause + whereClause;

        Query countQuery =
                entityManager.createNativeQuery(countSql);

        countQuery.setParameter(
                "structureId",
                structureId
        );

        countQuery.setParameter(
                "clientType",
                clientType.name()
        );

        if (normalizedFilter != null && !normalizedFilter.isEmpty()) {

            countQuery.setParameter(
                    "filter",
                    "%" + normalizedFilter + "%"
            );
        }

        long total =
                ((Number)
                        countQuery.getSingleResult()
                ).longValue();

        return new PageImpl<>(
                clients,
                pageable,
                total
        );
    }
}
