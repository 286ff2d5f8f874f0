/*
 * Builds the licence and account messages and returns each channel's MessagingResponse. Public
 * senders check their required inputs first and return MessagingResponse.error rather than
 * throwing. The licence email is hand-assembled HTML in which every inserted value goes through
 * esc, and null names, dates or modes render as empty text. WhatsApp sends take the template name,
 * language and body from a template object, and the phone is normalized first.
 * sendCompleteNotification runs both channels one after the other and only logs their failures.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.messaging.core.EmailService;
import com.pelralio.suite.store.messaging.core.WhatsAppService;
import com.pelralio.suite.store.messaging.dto.EmailRequest;
import com.pelralio.suite.store.messaging.dto.MessagingResponse;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppLicenceKeyMessageTemplate;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppResetCodeMessageTemplate;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppTemplateRequest;
import com.pelralio.suite.store.models.enums.SubscriptionMode;
import com.pelralio.suite.store.services.NotificationService;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;

/** Licence and account messages, sent by email (EmailService) and WhatsApp templates (WhatsAppService). */
@Slf4j
@Service
@RequiredArgsConstructor
public class NotificationServiceImpl implements NotificationService {

    /**
     * The pattern pads day and month to two digits. The value is formatted in its own offset and
     * never converted, so the day shown is the local day of the stored offset.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final EmailService emailService;

    private final WhatsAppService whatsAppService;

    @Override
    public MessagingResponse sendLicenceKeyWhatsApp(String phone, String firstName, String licenceKey, String companyName) {
        // The phone is checked before the key, so when both are blank the error names the missing
        // phone. The error echoes the raw phone, which may be null.
        if (isBlank(phone)) {
            return MessagingResponse.error("WhatsApp", phone, "Numéro de téléphone manquant");
        }
        if (isBlank(licenceKey)) {
            return MessagingResponse.error("WhatsApp", phone, "Clé de licence manquante");
        }
        // First name and company name are optional and reach the template as empty strings instead
        // of null.
        WhatsAppLicenceKeyMessageTemplate template = WhatsAppLicenceKeyMessageTemplate.builder()
                .firstName(nonNull(firstName))
                .companyName(nonNull(companyName))
                .licenceKey(licenceKey)
                .build();
        // The phone has its spaces stripped before sending. The template name, language code and
        // body all come from the same template object, so they always match.
        return whatsAppService.sendTemplatedMessage(WhatsAppTemplateRequest.builder()
                .to(normalizePhone(phone))
                .templateName(template.getTemplateName())
                .languageCode(template.getTemplateLanguageCode())
                .whatsAppTemplate(template.getTemplate())
                .build());
    }

    @Override
    public MessagingResponse sendResetCodeWhatsApp(String phone, String code) {
        // A single check covers both values, so one generic error is returned whichever of them is
        // blank.
        if (isBlank(phone) || isBlank(code)) {
            return MessagingResponse.error("WhatsApp", phone, "Numéro de téléphone ou code manquant");
        }
        WhatsAppResetCodeMessageTemplate template = WhatsAppResetCodeMessageTemplate.builder().code(code).build();
        return whatsAppService.sendTemplatedMessage(WhatsAppTemplateRequest.builder()
                .to(normalizePhone(phone))
                .templateName(template.getTemplateName())
                .languageCode(template.getTemplateLanguageCode())
                .whatsAppTemplate(template.getTemplate())
                .build());
    }

    @Override
    public MessagingResponse sendWelcomeEmail(String email, String firstName, String lastName, String licenceKey,
                                              String companyName, OffsetDateTime expireAt, OffsetDateTime createAt,
                                              SubscriptionMode subscriptionMode) {
        // A welcome email carries no payment details. A null reference and a null amount make
        // sendLicenceEmail omit the amount and transaction lines, and a null currency would only
        // matter on the amount line.
        return sendLicenceEmail(email, firstName, lastName, licenceKey, companyName, null, null, null,
                expireAt, createAt, subscriptionMode);
    }

    @Override
    public void sendCompleteNotification(String email, String phone, String firstName, String lastName, String licenceKey,
                                         String companyName, String transactionReference, Double amount, String currency,
                                         OffsetDateTime expireAt, OffsetDateTime createAt, SubscriptionMode subscriptionMode) {
        // Each channel is tried independently, so an email failure does not stop the WhatsApp
        // send. A blank email or phone silently skips that channel, and nothing is thrown or
        // returned to the caller.
        if (!isBlank(email)) {
            MessagingResponse mail = sendLicenceEmail(email, firstName, lastName, licenceKey, companyName,
                    transactionReference, amount, currency, expireAt, createAt, subscriptionMode);
            if (!mail.isSuccess()) {
                log.error("Email de licence non envoyé à {}: {}", email, mail.getMessage());
            }
        }
        if (!isBlank(phone)) {
            MessagingResponse whatsApp = sendLicenceKeyWhatsApp(phone, firstName, licenceKey,
                    isBlank(companyName) ? firstName : companyName);
            if (!whatsApp.isSuccess()) {
                log.error("WhatsApp de licence non envoyé à {}: {}", phone, whatsApp.getMessage());
            }
        }
    }

    /**
     * Optional parts are added only when their value is present. The company phrase needs a
     * non-blank companyName, the amount line needs an amount above zero, and the reference line
     * needs a non-blank reference. The mode, start and end lines are always written, possibly
     * empty.
     */
    private MessagingResponse sendLicenceEmail(String email, String firstName, String lastName, String licenceKey,
                                               String companyName, String transactionReference, Double amount,
                                               String currency, OffsetDateTime expireAt, OffsetDateTime createAt,
                                               SubscriptionMode subscriptionMode) {
        // The check comes before any HTML is built. sendCompleteNotification has already filtered
        // blank emails, but sendWelcomeEmail relies on this guard.
        if (isBlank(email)) {
            return MessagingResponse.error("EMAIL", email, "Adresse email manquante");
        }
        StringBuilder html = new StringBuilder()
                .append("<html><body style=\"font-family:Arial,sans-serif\">")
                .append("<p>Bonjour ").append(esc(firstName)).append(' ').append(esc(lastName)).append(",</p>")
                .append("<p>Bienvenue sur Suite Business");
        if (!isBlank(companyName)) {
            html.append(" pour <strong>").append(esc(companyName)).append("</strong>");
        }
        html.append(". Voici votre clé de licence :</p>")
                .append("<p style=\"font-size:18px;font-family:monospace\"><strong>").append(esc(licenceKey)).append("</strong></p>")
                .append("<ul>")
                .append("<li>Formule : ").append(esc(modeLabel(subscriptionMode))).append("</li>")
                .append("<li>Début : ").append(esc(formatDate(createAt))).append("</li>")
                .append("<li>Fin : ").append(esc(formatDate(expireAt))).append("</li>");
        if (amount != null && amount > 0) {
            // French grouping and a decimal comma with two decimals: 1234.5 prints as 1 234,50
            // followed by the currency, or by nothing when currency is null. An amount of zero or
            // below, or a null amount, drops the whole line.
            html.append("<li>Montant payé : ").append(esc(String.format(Locale.FRANCE, "%,.2f", amount)))
                    .append(' ').append(esc(currency)).append("</li>");
        }
        if (!isBlank(transactionReference)) {
            html.append("<li>Référence de transaction : ").append(esc(transactionReference)).append("</li>");
        }
        html.append("</ul>")
                .append("<p>Saisissez cette clé dans l'application avec votre numéro de téléphone et votre mot de passe pour activer votre compte.</p>")
                .append("<p>L'équipe Suite Business</p>")
                .append("</body></html>");

        // The address is trimmed because isBlank only rejects all-whitespace input and lets
        // surrounding spaces through.
        return emailService.sendEmail(EmailRequest.builder()
                .to(email.trim())
                .subject("Votre clé de licence Suite Business")
                .body(html.toString())
                .isHtml(true)
                .build());
    }

    /**
     * Returns the French label for a subscription mode, or an empty string for null. The switch
     * expression has no default, so a new SubscriptionMode constant fails compilation here until
     * it gets a label.
     */
    private static String modeLabel(SubscriptionMode mode) {
        if (mode == null) {
            return "";
        }
        return switch (mode) {
            case FREE -> "Gratuite";
            case TRIAL -> "Essai";
            case DIRECT_PAYMENT -> "Payante";
        };
    }

    private static String formatDate(OffsetDateTime date) {
        return date == null ? "" : date.format(DATE_FORMAT);
    }

    /**
     * HtmlUtils turns characters such as <, > and & into entities, so user-supplied names, keys
     * and references display as text instead of changing the markup. Null becomes an empty string.
     */
    private static String esc(String value) {
        return value == null ? "" : HtmlUtils.htmlEscape(value);
    }

    /**
     * Used only for WhatsApp template fields, which get plain unescaped text.
     */
    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /** Spaces removed, as for the daily summary: "+221 77 123" becomes "+22177123". */
    private static String normalizePhone(String phone) {
        // replace removes only ordinary spaces, and trim then drops other leading or trailing
        // whitespace such as tabs. The phone must be non-null, which both callers ensure through
        // isBlank beforehand.
        return phone.replace(" ", "").trim();
    }
}
