/*
 * Contract for client records: create, update, delete and lookup by id, a per-apiObjetId client
 * named divers, and paged listings narrowed by creation date, ClientType or an unpaid flag, each
 * with a state String.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.enums.ClientType;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ClientService {
    Client createClient(Client client);
    Client updateClient(Client client);
    void deleteClient(String id);
    Optional<Client> getClientById(String id);
    /**
     * Same signature as getClientById; both take only the id, with no apiObjetId scope.
     */
    Optional<Client> justGetClientById(String id);
    Client getOrCreateClientDivers(String apiObjetId);
    Page<Client> findAllClients(String apiObjetId,Pageable pageable,String state);
    /**
     * The scope argument is named creatorId here, where the other listings use apiObjetId; unpaid
     * is a boxed Boolean, so null can be passed.
     */
    Page<Client> findAllClientsWithUnpaid(String creatorId,Boolean unpaid ,Pageable pageable,String state);
    Page<Client> findAllClientsByCreateDateBetween(String apiObjetId,OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable,String state);
    Page<Client> findAllClientsByType(ClientType type, String apiObjetId, Pageable pageable,String state);
    Page<Client> findAllClientsByTypeWithUnpaid(ClientType type, String apiObjetId,Boolean unpaid, Pageable pageable,String state);
}
