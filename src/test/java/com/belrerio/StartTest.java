package com.belrerio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1: without a bot token the setup server comes up on setup_port, logs URL and token, and an operator who joins is told both. */
class StartTest {

    @Test
    void setupServerStartsAndOperatorIsToldUrlAndToken(@TempDir Path folder) throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            int port = t.plugin.getConfig().getInt("setup_port");
            t.awaitOutput("   URL: http://127.0.0.1:" + port + "/");
            String token = t.awaitOutput("   TOKEN: ").substring("[DiscordLink]    TOKEN: ".length());
            assertEquals(200, TestServer.get("http://127.0.0.1:" + port + "/").statusCode());

            t.server.console("join Admin op");
            t.server.console("join Bob");
            assertTrue(t.server.player("Admin").received().contains("§bGiriş Şifresi: §e" + token));
            assertTrue(t.server.player("Admin").received().contains("§bURL: §f§nhttp://127.0.0.1:" + port + "/"));
            assertTrue(t.server.player("Bob").received().isEmpty());
        }
    }
}
