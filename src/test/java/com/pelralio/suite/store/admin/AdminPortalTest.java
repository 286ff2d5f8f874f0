package com.pelralio.suite.store.admin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.pelralio.suite.store.models.AdminAccount;
import com.pelralio.suite.store.repositories.AdminAccountRepository;
import com.pelralio.suite.store.support.ApiTestSupport;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

class AdminPortalTest extends ApiTestSupport {

    @Autowired
    private AdminAccountRepository adminAccountRepository;

    private String admin(boolean viewSyncStatus) {
        AdminAccount a = new AdminAccount();
        a.setUsername("admin-" + UUID.randomUUID());
        a.setPassword(new BCryptPasswordEncoder().encode("s3cret"));
        a.setViewSyncStatus(viewSyncStatus);
        adminAccountRepository.save(a);
        return a.getUsername();
    }

    private MockHttpSession signIn(String username, String password, String expectedRedirect) throws Exception {
        MockHttpSession session = new MockHttpSession();
        mvc.perform(post("/admin/login").session(session).with(csrf())
                        .param("username", username).param("password", password))
                .andExpect(expectedRedirect == null ? status().is3xxRedirection() : redirectedUrl(expectedRedirect));
        return session;
    }

    @Test
    void adminSignsInSeesTheSyncPageSortedAndSignsOut() throws Exception {
        // "!" sorts before the other structures that the shared test database holds
        String name = "!Boutique " + UUID.randomUUID();
        newStructure(name);
        String username = admin(true);

        mvc.perform(get("/admin/sync")).andExpect(redirectedUrl("http://localhost/admin/login"));
        mvc.perform(get("/admin/login")).andExpect(status().isOk());
        signIn(username, "wrong", "/admin/login-error");

        MockHttpSession session = signIn(username.toUpperCase(), "s3cret", "/admin/sync");
        mvc.perform(get("/admin/sync").session(session).param("sort", "structureName").param("dir", "asc")
                        .param("size", "100"))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString(name)));

        mvc.perform(post("/admin/logout").session(session).with(csrf()))
                .andExpect(redirectedUrl("/admin/login?logout"));
        mvc.perform(get("/admin/sync").session(session)).andExpect(status().is3xxRedirection());
    }

    @Test
    void adminWithoutSyncRightIsRefusedAndLosesAccessWhenAccountIsRemoved() throws Exception {
        MockHttpSession refused = signIn(admin(false), "s3cret", null);
        // @PreAuthorize refuses; the program's catch-all exception handler answers the refusal
        mvc.perform(get("/admin/sync").session(refused))
                .andExpect(result -> assertThat(result.getResponse().getStatus()).isGreaterThanOrEqualTo(400));

        String username = admin(true);
        MockHttpSession session = signIn(username, "s3cret", "/admin/sync");
        adminAccountRepository.delete(adminAccountRepository.findByUsernameIgnoreCase(username).orElseThrow());
        mvc.perform(get("/admin/sync").session(session)).andExpect(status().is3xxRedirection());
    }
}
