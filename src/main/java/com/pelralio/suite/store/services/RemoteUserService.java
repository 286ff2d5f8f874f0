package com.pelralio.suite.store.services;

import org.springframework.http.ResponseEntity;

/** Mode local : connexion via le serveur central quand le compte n'est pas connu en local. */
public interface RemoteUserService {

    /** Corps CompletedInitialDatas en 200, ReponseError sinon. */
    ResponseEntity<?> getCompletedInitialDatasFromRemote(String phone, String password, String licenceKey);

    boolean isEnabled();
}
