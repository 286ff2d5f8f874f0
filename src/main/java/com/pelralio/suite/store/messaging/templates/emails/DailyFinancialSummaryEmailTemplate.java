/*
 * Renders a fixed French HTML email body around a structure name and a start and end date. The
 * class only builds the string and attaches nothing itself. Values come in through the Lombok
 * builder or a constructor and are read once per buildBody call.
 */
package com.pelralio.suite.store.messaging.templates.emails;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.springframework.web.util.HtmlUtils;

/** HTML body of the email that carries a structure's financial summary PDF for a period. */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DailyFinancialSummaryEmailTemplate {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    private OffsetDateTime startDate;

    private OffsetDateTime endDate;

    private String structureName;

    public String buildBody() {
        // The name is HTML-escaped before being concatenated into the markup. A null or blank name
        // falls back to the literal "votre structure", which needs no escaping.
        String name = structureName == null || structureName.isBlank() ? "votre structure" : HtmlUtils.htmlEscape(structureName);
        return "<html><body style=\"font-family:Arial,sans-serif;color:#333\">"
                + "<p>Bonjour,</p>"
                + "<p>Veuillez trouver ci-joint le r&eacute;sum&eacute; financier de <strong>" + name + "</strong>"
                + " pour la p&eacute;riode du " + format(startDate) + " au " + format(endDate) + ".</p>"
                + "<p>Ce document pr&eacute;sente le chiffre d'affaires, les encaissements, les d&eacute;penses"
                + " et l'&eacute;tat de la caisse sur la p&eacute;riode.</p>"
                + "<p>Cordialement.</p>"
                + "</body></html>";
    }

    private static String format(OffsetDateTime date) {
        // A null date prints as "-". Otherwise the day, month, year, hour and minute are shown in
        // the value's own offset, with no conversion to another zone.
        return date == null ? "-" : date.format(FORMAT);
    }
}
