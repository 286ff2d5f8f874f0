package com.pelralio.suite.store.support;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/** Base of the API tests: the whole program (profile dev) on the test database, called through MockMvc. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("dev")
public abstract class ApiTestSupport {

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected ObjectMapper json;

    protected ResultActions call(HttpMethod method, String url, Object body) throws Exception {
        var req = request(method, url).contentType(MediaType.APPLICATION_JSON);
        if (body != null) req.content(body instanceof String s ? s : json.writeValueAsString(body));
        return mvc.perform(req);
    }

    protected JsonNode ok(HttpMethod method, String url, Object body) throws Exception {
        String out = call(method, url, body).andExpect(status().is2xxSuccessful()).andReturn().getResponse().getContentAsString();
        return out.isEmpty() ? null : json.readTree(out);
    }

    /** A structure made through the API, with its own account id (apiObjetId); returns its JSON. */
    protected JsonNode newStructure(String name) throws Exception {
        String apiObjetId = UUID.randomUUID().toString();
        return ok(HttpMethod.POST, "/api/structure", Map.of("name", name, "apiObjetId", apiObjetId));
    }
}
