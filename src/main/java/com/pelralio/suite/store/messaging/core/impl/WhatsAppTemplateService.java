/*
 * Sends a WhatsApp template message over HTTP, using the connection details in WhatsAppConfig.
 * sendTemplatedMessage has WhatsAppTemplateParser build the template section, wraps it in the
 * outer message payload and posts it as JSON with a bearer token. It then maps the reply, or any
 * exception, into a MessagingResponse. The RestTemplate is created once per service instance and
 * shared by every call.
 */
package com.pelralio.suite.store.messaging.core.impl;

import com.pelralio.suite.store.messaging.config.WhatsAppConfig;
import com.pelralio.suite.store.messaging.core.WhatsAppService;
import com.pelralio.suite.store.messaging.dto.MessagingResponse;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppResponse;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppTemplateParser;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppTemplateRequest;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Service
public class WhatsAppTemplateService implements WhatsAppService {

    private final WhatsAppConfig config;

    public WhatsAppTemplateService(WhatsAppConfig config) {
        this.config = config;
    }

    /**
     * Created here with RestTemplate defaults rather than injected, so it carries no customisation
     * from the application context.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    @Override
    public MessagingResponse sendTemplatedMessage(WhatsAppTemplateRequest request) {
        // The endpoint path is baseUrl/phoneAccountId/messages, joined as-is, so a base URL that
        // ends in a slash yields a double slash.
        String url = config.getBaseUrl() + "/" + config.getPhoneAccountId() + "/messages";

        Map<String, Object> templateMap = WhatsAppTemplateParser.extractBodyParameters(request);

        Map<String, Object> payload = new HashMap<>();
        payload.put("messaging_product", "whatsapp");
        payload.put("to", request.getTo());
        payload.put("type", "template");
        payload.put("template", templateMap);

        System.out.println(payload.toString());

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(config.getAuthToken());

        HttpEntity<Map<String, Object>> entity = new HttpEntity<>(payload, headers);

        // RestTemplate's default error handler throws on 4xx and 5xx replies, so those reach the
        // catch block rather than the else branch below.
        try {
            ResponseEntity<WhatsAppResponse> response =
                    restTemplate.postForEntity(url, entity, WhatsAppResponse.class);

            System.out.println("Message WhatsApp envoyé avec succès !" + response);
            // Only a 200 with a body counts as success. The first contact's wa_id and the first
            // message id are read, and an empty contacts or messages list makes getFirst throw
            // NoSuchElementException, which the catch turns into an error response.
            if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                return MessagingResponse.success(
                        response.getBody().getMessaging_product(),
                        response.getBody().getContacts().getFirst().getWa_id(),
                        response.getBody().getMessages().getFirst().getId()
                );
            } else {
                return MessagingResponse.error("WhatsApp", request.getTo(), response.getStatusCode().toString());
            }

        } catch (Exception e) {
            System.err.println("Erreur lors de l'envoi du message WhatsApp : " + e.getMessage());
            e.printStackTrace();
            return MessagingResponse.error("WhatsApp", request.getTo(), e.getMessage());
        }
    }
}
