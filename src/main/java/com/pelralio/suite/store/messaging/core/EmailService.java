/*
 * Builds one MIME message per EmailRequest and sends it through the injected JavaMailSender. It
 * returns a MessagingResponse instead of throwing. A null request or a blank recipient is rejected
 * before any message is created. Any exception while building or sending is logged, and its
 * message becomes the error text of the response.
 */
package com.pelralio.suite.store.messaging.core;

import com.pelralio.suite.store.messaging.dto.EmailRequest;
import com.pelralio.suite.store.messaging.dto.MessagingResponse;

import jakarta.mail.internet.MimeMessage;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

/** Sends emails through SMTP with Spring's JavaMailSender (spring.mail.* settings). */
@Slf4j
@Service
public class EmailService {

    private final JavaMailSender mailSender;

    /**
     * The sender address comes from messaging.email.from, with a no-reply localhost default when
     * the property is unset.
     */
    @Value("${messaging.email.from:no-reply@localhost}")
    private String from;

    public EmailService(JavaMailSender mailSender) {
        this.mailSender = mailSender;
    }

    public MessagingResponse sendEmail(EmailRequest request) {
        if (request == null || request.getTo() == null || request.getTo().isBlank()) {
            return MessagingResponse.error("EMAIL", null, "Destinataire de l'email manquant");
        }
        try {
            MimeMessage message = mailSender.createMimeMessage();
            // Multipart mode is turned on only when there are attachment bytes. A null or empty
            // array gives a single-part message and skips the attachment block below.
            boolean multipart = request.getAttachment() != null && request.getAttachment().length > 0;
            MimeMessageHelper helper = new MimeMessageHelper(message, multipart, "UTF-8");
            helper.setFrom(from);
            // The recipient is trimmed for the actual send, while the log lines and the returned
            // response use the untrimmed value.
            helper.setTo(request.getTo().trim());
            helper.setSubject(request.getSubject() == null ? "" : request.getSubject());
            // A null subject or body becomes an empty string. The isHtml flag chooses text/html
            // over text/plain for the body.
            helper.setText(request.getBody() == null ? "" : request.getBody(), request.isHtml());
            if (multipart) {
                // A missing or blank name becomes "piece-jointe", and a missing content type
                // becomes application/octet-stream.
                String name = request.getAttachmentName() == null || request.getAttachmentName().isBlank()
                        ? "piece-jointe" : request.getAttachmentName();
                String contentType = request.getAttachmentContentType() == null || request.getAttachmentContentType().isBlank()
                        ? "application/octet-stream" : request.getAttachmentContentType();
                helper.addAttachment(name, new ByteArrayResource(request.getAttachment()), contentType);
            }
            mailSender.send(message);
            log.info("Email envoyé à {} ({})", request.getTo(), request.getSubject());
            // The Message-ID header is read after send, so the id assigned when the message was
            // saved is the one that is returned.
            return MessagingResponse.success("EMAIL", request.getTo(), message.getMessageID());
        } catch (Exception e) {
            log.error("Erreur lors de l'envoi de l'email à {}", request.getTo(), e);
            return MessagingResponse.error("EMAIL", request.getTo(), e.getMessage());
        }
    }
}
