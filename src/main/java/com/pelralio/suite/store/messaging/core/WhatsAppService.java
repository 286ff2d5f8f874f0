/*
 * Declares the single operation that sends a WhatsApp template message and reports the outcome as
 * a MessagingResponse.
 */
package com.pelralio.suite.store.messaging.core;

import com.pelralio.suite.store.messaging.dto.MessagingResponse;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppTemplateRequest;

public interface WhatsAppService {
      MessagingResponse sendTemplatedMessage(WhatsAppTemplateRequest requestBody);
}
