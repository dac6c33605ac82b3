package dev.allanex.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;

import java.util.List;

import org.junit.jupiter.api.Test;

class ProfileCommandTest {
    @Test
    void profilePrintsOneLinePerSystemAndTheTotal() {
        TestGame.tick(5);
        List<String> out = TestGame.run("allanex profile");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[profile] grid: avg")), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[profile] total: avg")), out::toString);
    }
}
