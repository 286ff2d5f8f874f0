/*
 * Starts two Spring Boot applications in this JVM, a server on profile dev and a desktop on
 * profile local pointed at it, and drives both over real HTTP. start() prepares a home under /tmp,
 * sets user.home to it only while the desktop starts, and links stubs/pgsql where
 * EmbeddedPostgresManager looks for PostgreSQL. Tests make data on either side, start a sync
 * through sync() or the scheduler, and poll with await() until the change shows. Both contexts,
 * their base URLs and the home are static and shared by every test; stop() closes them.
 */
package com.pelralio.suite.store.local;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.StoreApplication;
import com.pelralio.suite.store.models.enums.SubscriptionMode;
import com.pelralio.suite.store.repositories.SyncLocalContextRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.support.ApiTestSupport;
import com.pelralio.suite.store.sync.local.SyncLocalScheduler;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.FileSystemUtils;

/**
 * The desktop mode (profile local) beside a server (profile dev, the test database), both started here
 * on free ports. The desktop's own PostgreSQL is run by EmbeddedPostgresManager through the stand-in of
 * stubs/pgsql, linked into a home under /tmp; its remote.api.base-url is the server.
 */
class DesktopModeTest {

    /**
     * One mapper and one client serve every request of every test.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static Path home;
    private static ConfigurableApplicationContext server;
    private static ConfigurableApplicationContext desktop;
    /**
     * Base URLs of the server and the desktop, read from the ports they actually bound.
     */
    private static String srv;
    private static String dsk;

    record Account(String phone, String sid, String user, String apiObjetId) {}

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server take any free port; the one chosen is read back from
        // local.server.port.
        server = new SpringApplicationBuilder(StoreApplication.class).profiles("dev").run("--server.port=0");
        srv = "http://127.0.0.1:" + server.getEnvironment().getProperty("local.server.port");
        // The stand-in runs PostgreSQL as the postgres user, which must be able to reach the data folder.
        home = Files.createTempDirectory(Path.of("/tmp"), "store-desktop-");
        // the app folder that EmbeddedPostgresManager looks in under user.home, as .ci/desktop.sh reads it
        Matcher appDir = Pattern.compile("Paths\\.get\\(userHome, \"([^\"]+)\"\\)").matcher(
                Files.readString(Path.of("src/main/java/com/pelralio/suite/store/config/EmbeddedPostgresManager.java")));
        // The app folder name found in EmbeddedPostgresManager's source is joined with postgresql
        // under the new home.
        Path pg = Files.createDirectories(home.resolve((appDir.find() ? appDir.group(1) : "") + "/postgresql"));
        // Walks up from the postgresql folder to the home itself, home included, and opens each to
        // rwxr-xr-x so the postgres user can pass through.
        for (Path p = pg; p.startsWith(home); p = p.getParent()) {
            Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rwxr-xr-x"));
        }
        // The link is named pgsql and targets the absolute path, since a relative target would be
        // read from the link's own folder.
        Files.createSymbolicLink(pg.resolve("pgsql"), Path.of("stubs/pgsql").toAbsolutePath());
        int pgPort;
        // Opening and closing a socket on port 0 yields a port that was free, which is given to
        // the embedded PostgreSQL.
        try (ServerSocket s = new ServerSocket(0)) {
            pgPort = s.getLocalPort();
        }
        String userHome = System.getProperty("user.home");
        // user.home is changed only for the desktop's startup and restored in finally, even if
        // startup fails, so the rest of the JVM keeps the real home.
        System.setProperty("user.home", home.toString());
        try {
            desktop = new SpringApplicationBuilder(StoreApplication.class).profiles("local").run("--server.port=0",
                    "--postgres.embedded.port=" + pgPort, "--remote.api.base-url=" + srv);
        } finally {
            System.setProperty("user.home", userHome);
        }
        dsk = "http://127.0.0.1:" + desktop.getEnvironment().getProperty("local.server.port");
    }

    @AfterAll
    static void stop() throws Exception {
        // Each is checked for null because start() may have stopped partway.
        if (desktop != null) desktop.close();
        if (server != null) server.close();
        if (home != null) FileSystemUtils.deleteRecursively(home);
    }

    private static HttpResponse<String> call(String method, String url, Object body) throws Exception {
        // Spaces become %20 because URI.create rejects a raw space.
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(url.replace(" ", "%20")))
                .header("Content-Type", "application/json");
        // A null body sends no body; anything else is sent as JSON.
        req.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
        return HTTP.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode send(String method, String url, Object body, int expected) throws Exception {
        HttpResponse<String> res = call(method, url, body);
        assertThat(res.statusCode()).as(method + " " + url + ": " + res.body()).isEqualTo(expected);
        // An empty reply, such as the 204 of a resolved conflict, gives null instead of a parse.
        return res.body().isEmpty() ? null : JSON.readTree(res.body());
    }

    private static JsonNode get(String url) throws Exception {
        return send("GET", url, null, 200);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 120 times at 500 ms, about a minute, then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 120 && !done.call(); i++) Thread.sleep(500);
        assertThat(done.call()).isTrue();
    }

    /** A FREE account registered on the server, then signed in on the desktop. */
    private static Account account() throws Exception {
        String phone = ApiTestSupport.newPhone();
        // Registration happens on the server with a unique e-mail.
        Map<String, Object> registration = ApiTestSupport.registrationPayload(SubscriptionMode.FREE, phone,
                "desk-" + UUID.randomUUID() + "@example.com", null, null);
        String key = send("POST", srv + "/api/register/complete", registration, 200).get("licenceKey").asText();
        send("POST", srv + "/api/register/validate-licence-and-create-account",
                Map.of("licenceKey", key, "phone", phone, "password", "motdepasse1"), 200);
        // Signing in on the desktop for an account that only the server has; the returned licence
        // key shows the desktop got the subscription.
        JsonNode login = send("POST", dsk + "/api/auth/login", Map.of("emailOrphone", phone, "password", "motdepasse1"), 200);
        assertThat(login.at("/abonnement/licenceKey").asText()).isEqualTo(key);
        return new Account(phone, login.at("/structureList/0/id").asText(), login.at("/userAccountList/0/id").asText(),
                login.at("/abonnement/apiObjetId").asText());
    }

    private static String client(String base, Account a, String name) throws Exception {
        return send("POST", base + "/api/client", Map.of("structureId", a.sid(), "nomComplet", name,
                "clientType", "ENTREPRISE"), 201).get("id").asText();
    }

    private static String product(String base, Account a, String name) throws Exception {
        // A restockage of an unknown product name creates it; the reply is an array and its first
        // element's id is the product.
        return send("POST", base + "/api/mouvement-stock/restockage", Map.of("employerId", a.user(),
                "structureId", a.sid(), "apiObjetId", a.apiObjetId(), "details", List.of(Map.of("nomProduit", name,
                        "categorie", "Divers", "equipementType", "PRODUIT", "quantityAjouter", 3,
                        "prixAchat", 100, "prixVente", 150))), 200).get(0).get("id").asText();
    }

    private static JsonNode progress(Account a) throws Exception {
        return get(dsk + "/api/sync/local/progress?structureId=" + a.sid() + "&userId=" + a.user());
    }

    /** POST /api/sync/local/run (answered at once), then waits for its effect and its end. */
    private static void sync(Account a, Callable<Boolean> effect) throws Exception {
        // 202 means the run goes on in the background, so the wait needs both the effect and
        // running false, which keeps runs from overlapping.
        send("POST", dsk + "/api/sync/local/run", Map.of("structureId", a.sid()), 202);
        await(() -> effect.call() && !progress(a).get("running").asBoolean());
    }

    @Test
    void accountRegisteredOnTheServerSignsInOnTheDesktop() throws Exception {
        UserAccountRepository users = desktop.getBean(UserAccountRepository.class);
        Account a = account();
        // Looks in the desktop's own database, showing the sign-in stored a copy of the account
        // there.
        assertThat(users.findByPhone(a.phone())).isPresent();
        // The desktop's copy doesn't match a wrong password: the server is asked, and refuses it.
        send("POST", dsk + "/api/auth/login", Map.of("emailOrphone", a.phone(), "password", "mauvais"), 401);
    }

    @Test
    void clientAndProductMadeOnTheDesktopReachTheServerAndServerChangesComeBack() throws Exception {
        Account a = account();
        // A structure that has never synced reports step idle.
        assertThat(progress(a).get("step").asText()).isEqualTo("idle");
        String mine = client(dsk, a, "Awa Desktop");
        String product = product(dsk, a, "Savon desktop");

        sync(a, () -> call("GET", srv + "/api/client/" + mine, null).statusCode() == 200);
        // The product name comes back upper-cased on the server.
        assertThat(get(srv + "/api/transfert-web/get-all-equipement/by-ids?structureId=" + a.sid() + "&equipIds=" + product)
                .at("/equipements/0/name").asText()).isEqualTo("SAVON DESKTOP");
        JsonNode progress = progress(a);
        assertThat(progress.get("step").asText()).isEqualTo("done");
        assertThat(progress.get("progress").asInt()).isEqualTo(100);
        assertThat(progress.get("error").asBoolean()).isFalse();

        String theirs = client(srv, a, "Bintou Serveur");
        // The next two syncs pull a client made on the server, then its change of name.
        sync(a, () -> call("GET", dsk + "/api/client/" + theirs, null).statusCode() == 200);
        send("PUT", srv + "/api/client/" + theirs, Map.of("structureId", a.sid(), "nomComplet", "Bintou Renommee",
                "clientType", "ENTREPRISE"), 200);
        sync(a, () -> get(dsk + "/api/client/" + theirs).get("nomComplet").asText().equals("Bintou Renommee"));
    }

    @Test
    void productMadeUnderTheSameNameOnBothSidesIsListedAsAConflictAndResolved() throws Exception {
        Account a = account();
        String mine = product(dsk, a, "Riz");
        // The same name on both sides makes the desktop's product a conflict.
        product(srv, a, "Riz");
        String list = dsk + "/api/sync/local/conflicts?structureId=" + a.sid();

        sync(a, () -> !get(list).isEmpty());
        // Both sides also wrote the structure's row, the server last: the desktop's older row is kept back too.
        assertThat(get(list).findValuesAsText("tableName")).containsExactlyInAnyOrder("equipement", "structure");
        JsonNode conflict = get(list).findParents("tableName").stream()
                .filter(c -> c.get("tableName").asText().equals("equipement")).findFirst().orElseThrow();
        // The conflict points at the desktop's own product row.
        assertThat(conflict.get("rowId").asText()).isEqualTo(mine);
        // Resolving answers 204 with no body and takes it off the unresolved list.
        send("POST", dsk + "/api/sync/local/conflicts/" + conflict.get("id").asText() + "/resolve", null, 204);
        assertThat(get(list).findValuesAsText("tableName")).containsExactly("structure");
        // onlyUnresolved=false lists resolved conflicts too, where this one is marked resolved.
        assertThat(get(list + "&onlyUnresolved=false").findParents("tableName").stream()
                .filter(c -> c.get("rowId").asText().equals(mine)).findFirst().orElseThrow().get("resolved").asBoolean()).isTrue();
    }

    @Test
    void schedulerSyncsTheCurrentStructure() throws Exception {
        Account a = account();
        String theirs = client(srv, a, "Client planifie");
        // Setting the current structure on the desktop is what the scheduler syncs; the finally
        // deletes the CURRENT row again.
        send("PUT", dsk + "/api/user-account/" + a.user() + "/current-structure/" + a.sid(), null, 200);
        try {
            // The scheduler's method is called directly rather than waiting for its schedule.
            desktop.getBean(SyncLocalScheduler.class).runSyncSilent();
            await(() -> call("GET", dsk + "/api/client/" + theirs, null).statusCode() == 200);
        } finally {
            // Without a current structure the scheduled runs stay idle and leave the other tests' runs alone.
            desktop.getBean(SyncLocalContextRepository.class).deleteById("CURRENT");
        }
    }

    @Test
    void businessTypeAskedOnTheDesktopIsForwardedToTheServer() throws Exception {
        String id = "bt-" + UUID.randomUUID();
        // The business type exists only on the server; the desktop's reply for it, and its 404 for
        // an unknown id, show the request being passed on.
        send("POST", srv + "/api/business-types", Map.of("id", id, "name", "Serveur " + id, "category", "Sante"), 201);
        assertThat(get(dsk + "/api/business-types/" + id).get("name").asText()).isEqualTo("Serveur " + id);
        send("GET", dsk + "/api/business-types/inconnu-" + id, null, 404);
    }
}
