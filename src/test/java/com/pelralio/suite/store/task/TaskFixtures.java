/*
 * Builds the tasks that the task tests run on. pushTask makes a structure and an employee through
 * the API. It then pushes a client row and a task row through /api/sync/manual/push as a device
 * sends them, and returns their ids and names as a Fixture. tomorrowAt gives task start times.
 * whatsAppReceived and reminders read back what the reminder code produced, from the WhatsApp
 * message log and from reminder_notification. Names, phones and ids are random so tests can share
 * one database and message log.
 */
package com.pelralio.suite.store.task;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelralio.suite.store.support.ApiTestSupport;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Tasks as they reach the server: a structure and an employee made through the API, then the
 * client and the task pushed by /api/sync/manual/push as the desktop mode sends them.
 */
abstract class TaskFixtures extends ApiTestSupport {

    @Autowired
    protected JdbcTemplate jdbc;

    /**
     * Holds the ids plus the names the tests look for in message text; clientName and clientPhone
     * pick out the customer's messages.
     */
    record Fixture(String structureId, String structureName, String employeeId, String clientId,
                   String clientName, String clientPhone, String taskId) {}

    /** Start of tomorrow (UTC) plus the given hours and minutes. */
    static OffsetDateTime tomorrowAt(int hour, int minute) {
        // withHour and withMinute replace the time of day in UTC; tomorrowAt(10, 30), called at
        // any moment today, gives 10:30:00 UTC tomorrow.
        return OffsetDateTime.now(java.time.ZoneOffset.UTC).plusDays(1).withHour(hour).withMinute(minute)
                .withSecond(0).withNano(0);
    }

    /** Structure, employee, client and one task starting at startAt, with extra task columns. */
    Fixture pushTask(OffsetDateTime startAt, Map<String, Object> extra) throws Exception {
        String structureName = "Garage " + UUID.randomUUID();
        String sid = newStructure(structureName).get("id").asText();
        JsonNode employee = ok(HttpMethod.POST, "/api/user-account/create-collaborateur", Map.of(
                "firstName", "Paul", "lastName", "Mbarga", "phone", newPhone(), "password", "secret12", "structureId", sid));
        String clientId = UUID.randomUUID().toString();
        // The first eight characters of the client id make the name unique, so text checks cannot
        // match another test's client.
        String clientName = "Awa " + clientId.substring(0, 8);
        String clientPhone = newPhone();
        String now = OffsetDateTime.now().toString();
        Map<String, Object> client = new LinkedHashMap<>(Map.of("id", clientId, "structureId", sid,
                "nomComplet", clientName, "telephone", clientPhone, "createAt", now, "updateAt", now));
        String taskId = UUID.randomUUID().toString();
        // A LinkedHashMap copy, because Map.of is immutable and updateAt and the extra columns are
        // added below; endAt is one hour after startAt.
        Map<String, Object> task = new LinkedHashMap<>(Map.of("id", taskId, "structureId", sid, "label", "Vidange",
                "tacheStatus", "A_VENIR", "clientId", clientId, "employeAccountId", employee.get("id").asText(),
                "startAt", startAt.toString(), "endAt", startAt.plusHours(1).toString(), "createAt", now));
        task.put("updateAt", now);
        // extra goes in last, so it can also replace any column set above.
        task.putAll(extra);
        List<Map<String, Object>> changes = List.of(change("client", client), change("tache", task));
        // syncOrder puts client before tache, since the task refers to the client through
        // clientId.
        JsonNode res = push(UUID.randomUUID().toString(), sid, List.of("client", "tache"), changes);
        // Both rows must apply with no conflict; otherwise the tests would look for a task that is
        // not stored.
        assertThat(res.get("conflicts")).as("push conflicts").isEmpty();
        assertThat(res.get("appliedCount").asInt()).isEqualTo(changes.size());
        return new Fixture(sid, structureName, employee.get("id").asText(), clientId, clientName, clientPhone, taskId);
    }

    /** Messages the WhatsApp stand-in accepted for this phone with this template. */
    List<JsonNode> whatsAppReceived(String phone, String template) throws Exception {
        // Both numbers are reduced to digits only, so +2376… and 2376… match.
        String digits = phone.replaceAll("\\D", "");
        List<JsonNode> out = new ArrayList<>();
        whatsAppMessages().forEach(m -> {
            if (m.path("to").asText().replaceAll("\\D", "").equals(digits) && template.equals(m.path("template").asText())) {
                out.add(m);
            }
        });
        return out;
    }

    /**
     * Counts reminder_notification rows of one type for one client, with types such as CONFIRM
     * NOTIFICATION as the tests pass them.
     */
    int reminders(String clientId, String type) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM reminder_notification WHERE client_id = ? AND type = ?",
                Integer.class, clientId, type);
    }
}
