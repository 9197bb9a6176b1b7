/*
 * Tests two ToolsHelper services taken from the started host. The first is the encrypt/decrypt
 * pair used for exported content. The second is token storage, whose load path fills in user keys
 * for tokens that were saved without one.
 */
package com.telberia.jira.plugins.extender.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telberia.jira.plugins.extender.tokens.model.Token;
import com.telberia.jira.plugins.extender.tokens.model.TokenContainer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHost;

public class ToolsHelperTest {
    private static ToolsHelper toolsHelper;

    @BeforeClass
    public static void start() throws Exception {
        toolsHelper = TestHost.start(false).getComponent(ToolsHelper.class);
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void exportedContentIsAsciiAndDecryptsBackToTheSameText() {
        // Umlauts, a non-Latin symbol and XML-special characters check that the round trip keeps
        // every character, while the stored form may contain only Base64 alphabet characters.
        String content = "<template name=\"Prüfung ✓\">a&b</template>";
        String storage = toolsHelper.encrypt(content);
        assertTrue(storage.matches("[A-Za-z0-9+/=]+"));
        assertEquals(content, toolsHelper.decrypt(storage));
        // Input that does not decode as storage yields null rather than an exception.
        assertNull(toolsHelper.decrypt("not a storage string"));
    }

    @Test
    public void tokensSavedWithoutUserKeyAreMigratedToKeys() {
        TokenContainer old = new TokenContainer();
        // The migration resolves the second constructor argument to a user key. "ADMIN" is
        // expected to become key "admin", so the lookup ignores case.
        old.getTokens().add(new Token("by name", "ADMIN", null, "t1", null, ""));
        old.getTokens().add(new Token("gone", "left", null, "t2", null, ""));
        old.getTokens().add(new Token("nobody", "", null, "t3", null, ""));
        toolsHelper.saveTokens(old);

        TokenContainer migrated = toolsHelper.getSavedTokens();
        // Tokens keep their saved order. The unknown name "left" maps to the literal key "not
        // found", and an empty name stays empty rather than being looked up.
        assertEquals("admin", migrated.getTokens().get(0).getUserKey());
        assertEquals("not found", migrated.getTokens().get(1).getUserKey());
        assertEquals("", migrated.getTokens().get(2).getUserKey());
    }
}
