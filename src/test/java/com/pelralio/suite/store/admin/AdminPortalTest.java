/*
 * Drives the admin portal through MockMvc with helpers from ApiTestSupport. One admin with the
 * sync right signs in, sees a new structure on the sorted sync page and signs out. Another admin
 * without that right is refused, and a signed-in admin loses access once its account is deleted.
 */
package com.pelralio.suite.store.admin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.pelralio.suite.store.support.ApiTestSupport;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

class AdminPortalTest extends ApiTestSupport {

    @Test
    void adminSignsInSeesTheSyncPageSortedAndSignsOut() throws Exception {
        // "!" sorts before the other structures that the shared test database holds
        String name = "!Boutique " + UUID.randomUUID();
        newStructure(name);
        String username = admin(true);

        // Without a session the sync page redirects to the login page, and a wrong password lands
        // on /admin/login-error.
        mvc.perform(get("/admin/sync")).andExpect(redirectedUrl("http://localhost/admin/login"));
        mvc.perform(get("/admin/login")).andExpect(status().isOk());
        signIn(username, "wrong", "/admin/login-error");

        // The username in upper case still signs in, so the account is matched without regard to
        // case.
        MockHttpSession session = signIn(username.toUpperCase(), "s3cret", "/admin/sync");
        // An ascending sort by name with size 100 puts the structure whose name starts with "!" on
        // the first page.
        mvc.perform(get("/admin/sync").session(session).param("sort", "structureName").param("dir", "asc")
                        .param("size", "100"))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString(name)));

        mvc.perform(post("/admin/logout").session(session).with(csrf()))
                .andExpect(redirectedUrl("/admin/login?logout"));
        // After logout, the same session is redirected again.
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
        // The session opened before the delete no longer reaches the page and gets a redirect
        // instead.
        adminAccountRepository.delete(adminAccountRepository.findByUsernameIgnoreCase(username).orElseThrow());
        mvc.perform(get("/admin/sync").session(session)).andExpect(status().is3xxRedirection());
    }
}
