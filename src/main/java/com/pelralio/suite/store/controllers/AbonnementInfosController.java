/*
 * Serves subscription pricing for a country under /api/abonnement-infos. When the optional remote
 * proxy is present and enabled, the GET is forwarded with countryCode as a query parameter and the
 * remote response is returned as is. Otherwise the local AbonnementInfos is read, its four cost
 * fields are multiplied by the EUR-to-local-currency rate and the currency code is set. A missing
 * record gives 404 and any exception gives 500 with its message.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.AbonnementInfos;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.AbonnementInfosService;
import com.pelralio.suite.store.services.CurrencyConverterService;
import com.pelralio.suite.store.services.RemoteApiProxyService;

import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/abonnement-infos")
@CrossOrigin(origins = "*")
public class AbonnementInfosController {

    private final AbonnementInfosService abonnementInfosService;
    private final CurrencyConverterService currencyConverterService;

    /**
     * Left null when no such bean exists; always read through isRemoteEnabled.
     */
    @Autowired(required = false)
    private RemoteApiProxyService remoteApiProxyService;

    @Autowired
    public AbonnementInfosController(
            AbonnementInfosService abonnementInfosService,
            CurrencyConverterService currencyConverterService) {
        this.abonnementInfosService = abonnementInfosService;
        this.currencyConverterService = currencyConverterService;
    }

    /**
     * The null check comes first, so a missing bean means local mode rather than a
     * NullPointerException.
     */
    private boolean isRemoteEnabled() {
        return remoteApiProxyService != null && remoteApiProxyService.isEnabled();
    }

    @GetMapping
    public ResponseEntity<?> getAbonnementInfos(@RequestParam(value = "countryCode") String countryCode) {
        try {
            // Mode remote : déléguer au backend distant sans calcul local
            if (isRemoteEnabled()) {
                String path = "/api/abonnement-infos";
                // Status and body both come from the remote call, so no local conversion is
                // applied in this mode.
                return remoteApiProxyService.forwardGet(path, AbonnementInfos.class, Map.of("countryCode", countryCode));
            }

            Optional<AbonnementInfos> abonnementInfos = abonnementInfosService.getAbonnementInfos();
            if (abonnementInfos.isPresent()) {
                // The country gives the currency, and the rate is taken from EUR, so stored costs
                // are treated as euro amounts; with a rate of 1.1 a baseCost of 100 becomes 110.0.
                String currencyCode = currencyConverterService.getCurrencyFromCountry(countryCode);
                double rate = currencyConverterService.getRate("EUR", currencyCode);

                // appliquer la conversion sur tous les coûts
                AbonnementInfos abonnementInfosValue = abonnementInfos.get();
                // Each cost is overwritten on the object the service returned, which is then sent
                // back with its currency code.
                abonnementInfosValue.setBaseCost(abonnementInfosValue.getBaseCost() * rate);
                abonnementInfosValue.setFormationCostPeerDays(abonnementInfosValue.getFormationCostPeerDays() * rate);
                abonnementInfosValue.setSuiteCarePlusPeerMonthCost(abonnementInfosValue.getSuiteCarePlusPeerMonthCost() * rate);
                abonnementInfosValue.setFreeModeMaxFactureAmountPeerMonth(abonnementInfosValue.getFreeModeMaxFactureAmountPeerMonth() * rate);
                abonnementInfosValue.setCurrencyCode(currencyCode);
                return ResponseEntity.ok().body(abonnementInfos.get());
            }

            // Reached only when the service has no pricing record; no currency lookup happens in
            // that case.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, "Informations d'abonnement non trouvées"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des informations d'abonnement: " + e.getMessage()));
        }
    }
}
