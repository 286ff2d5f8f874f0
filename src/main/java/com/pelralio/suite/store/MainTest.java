/*
 * Runs a console round trip through ShortLicenceService. It generates a licence key for a fixed
 * subscription id, valid for seven days in direct-payment mode, and decodes that key back into its
 * parts. It prints those parts with the validity flag, then prints a random UUID.
 */
package com.pelralio.suite.store;

import com.pelralio.suite.store.models.enums.SubscriptionMode;
import com.pelralio.suite.store.services.ShortLicenceService;

import java.time.OffsetDateTime;
import java.util.UUID;

public class MainTest {

    public static void main(String[] args) {
        ShortLicenceService service = new ShortLicenceService();

        // 🎯 Scénario : émission d'une licence
        String apiObjectId = "60e141b2-6812-434b-8788-2bc778dbdcbe";
        // Expiry is seven days after a second call to now(), since plusMonths(0) adds nothing.
        String key = service.generateLicenceKey(
                apiObjectId,
                OffsetDateTime.now(),
                OffsetDateTime.now().plusMonths(0).plusDays(7),
                SubscriptionMode.DIRECT_PAYMENT
        );

        System.out.println("🔑 Clé générée : " + key + " pour la l'abonnement " + apiObjectId);

        // 🎯 Scénario : décodage
        ShortLicenceService.LicenceData data = service.decodeLicenceKey(key);
        System.out.println("✅ Décodage : " +
                data.abonnementIdPart + " | " +
                data.createdAt + " | " +
                data.expireAt + " | " +
                data.subscriptionMode + " | valide=" + data.isValid);

        System.out.println(UUID.randomUUID().toString());
    }
}
