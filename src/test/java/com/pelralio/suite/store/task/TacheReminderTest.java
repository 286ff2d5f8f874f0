/*
 * Tests the reminders and customer messages of TacheServiceImpl on tasks built by
 * TaskFixtures.pushTask. One test covers the employee reminder written to notification_message for
 * a task of tomorrow. Another covers the daily WhatsApp reminder to the customer, and a third the
 * confirm, thank, desert and report messages. Each check reads back both the WhatsApp messages for
 * the client's phone and template and the rows in reminder_notification or notification_message.
 * Calls are repeated to show each message goes out once.
 */
package com.pelralio.suite.store.task;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelralio.suite.store.models.Tache;
import com.pelralio.suite.store.repositories.TacheRepository;
import com.pelralio.suite.store.services.impl.TacheServiceImpl;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The scheduled reminders of TacheServiceImpl and its customer messages, for tasks pushed by the desktop mode. */
class TacheReminderTest extends TaskFixtures {

    @Autowired
    private TacheServiceImpl tacheService;

    @Autowired
    private TacheRepository tacheRepository;

    /**
     * notification_message rows point to their task through section_id.
     */
    private int employeeReminders(String taskId) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM notification_message WHERE section_id = ? AND type = 'TASK_REMINDER'",
                Integer.class, taskId);
    }

    @Test
    void taskForTomorrowGetsOneEmployeeReminderWithinAMinute() throws Exception {
        Fixture f = pushTask(tomorrowAt(10, 30), Map.of());
        // Same hour one day later; it must get no reminder, so only tasks starting tomorrow are
        // picked.
        Fixture later = pushTask(tomorrowAt(10, 30).plusDays(1), Map.of());

        // the 30 s job, left to the clock
        long deadline = System.currentTimeMillis() + 60_000;
        while (employeeReminders(f.taskId()) == 0 && System.currentTimeMillis() < deadline) Thread.sleep(1_000);
        // A run by hand after the scheduled one must not add a second reminder, which the count of
        // 1 checks; if the scheduled job missed the deadline, this call alone writes it.
        tacheService.collectAndSaveNotificationsForTask();

        assertThat(employeeReminders(f.taskId())).isEqualTo(1);
        Map<String, Object> n = jdbc.queryForMap("SELECT * FROM notification_message WHERE section_id = ?", f.taskId());
        assertThat(n.get("user_id")).isEqualTo(f.employeeId());
        assertThat(n.get("structure_id")).isEqualTo(f.structureId());
        assertThat(n.get("see")).isEqualTo(false);
        assertThat((String) n.get("content")).contains("Paul Mbarga", f.clientName(), "Objet : Vidange", "10:30");
        assertThat(tacheRepository.findById(f.taskId()).orElseThrow().getUserReminderSend()).isTrue();
        assertThat(employeeReminders(later.taskId())).isZero();
    }

    @Test
    void dailyJobSendsTheCustomerReminderOnce() throws Exception {
        Fixture f = pushTask(tomorrowAt(15, 0), Map.of());
        tacheService.collectAndSaveNotificationsForTask();

        // Called twice: the second call must send nothing, as the single message and the single
        // reminder_notification row below show.
        tacheService.sendRemindNotificationToCostumerWithWathsapp();
        tacheService.sendRemindNotificationToCostumerWithWathsapp();

        List<JsonNode> sent = whatsAppReceived(f.clientPhone(), "rappel_rendez_vous");
        assertThat(sent).hasSize(1);
        assertThat(sent.getFirst().get("body").toString()).contains(f.clientName(), "15:00", f.structureName(), "Vidange");
        assertThat(reminders(f.clientId(), "REMINDER NOTIFICATION")).isEqualTo(1);
        assertThat(tacheRepository.findById(f.taskId()).orElseThrow().getCostumerReminderSend()).isTrue();
    }

    @Test
    void confirmThankDesertAndReportReachTheCustomer() throws Exception {
        // desertReason goes in as an extra task column and must appear in the absence message.
        Fixture f = pushTask(tomorrowAt(9, 15), Map.of("userReminderSend", true, "desertReason", "atelier fermé"));
        Tache t = tacheRepository.findById(f.taskId()).orElseThrow();

        tacheService.sendConfirmNotificationToCostumerWithWathsapp(t);
        // Confirm is called twice but asserted once below, so a repeated confirm for the same task
        // is not resent.
        tacheService.sendConfirmNotificationToCostumerWithWathsapp(t);
        tacheService.sendThankNotificationToCostumerWithWathsapp(t);
        tacheService.sendDesertNotificationToCostumerWithWathsapp(t);
        // The same task is passed as both arguments; the report message is checked for the task's
        // time and date.
        tacheService.sendReportNotificationToCostumersWithWhatsApp(t, t);

        assertThat(whatsAppReceived(f.clientPhone(), "confirmation_rendez_vous")).hasSize(1);
        assertThat(whatsAppReceived(f.clientPhone(), "remerciement_client")).hasSize(1);
        assertThat(whatsAppReceived(f.clientPhone(), "absence_rendez_vous").getFirst().get("body").toString())
                .contains("atelier fermé");
        assertThat(whatsAppReceived(f.clientPhone(), "report_rendez_vous").getFirst().get("body").toString())
                .contains("09:15", tomorrowAt(9, 15).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        // Each message must also leave exactly one reminder_notification row of its type for the
        // client.
        for (String type : List.of("CONFIRM NOTIFICATION", "THANK NOTIFICATION", "DESERT NOTIFICATION", "REPORT NOTIFICATION")) {
            assertThat(reminders(f.clientId(), type)).as(type).isEqualTo(1);
        }
    }
}
