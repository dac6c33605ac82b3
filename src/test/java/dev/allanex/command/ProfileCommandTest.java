/*
 * Runs the profile command after enough ticks to fill its window, then checks the table it prints:
 * a header, seven per-system lines and a total line, each giving an average and a max in
 * milliseconds to three decimals. Timings differ between runs, so the total is checked against the
 * system lines rather than against fixed values.
 */
package dev.allanex.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ProfileCommandTest {
    @Test
    void profileAveragesTheLast200TicksAndTotalsWholeTicks() {
        // 210 ticks is more than the 200-tick window, so every averaged slot holds a real tick.
        TestGame.tick(210);
        List<String> out = TestGame.run("allanex profile");
        assertEquals(9, out.size(), out::toString);
        assertEquals("[profile] Allanex server time per tick over the last 200 ticks", out.getFirst());
        Pattern stats = Pattern.compile("\\[profile\\] (.+): avg (\\d+\\.\\d{3}) ms, max (\\d+\\.\\d{3}) ms");
        double avgs = 0, maxOfMax = 0, sumOfMax = 0;
        // Indices 1 to 7 are the seven system lines between the header and the total.
        for (String line : out.subList(1, 8)) {
            Matcher m = stats.matcher(line);
            assertTrue(m.matches(), line);
            avgs += Double.parseDouble(m.group(2));
            maxOfMax = Math.max(maxOfMax, Double.parseDouble(m.group(3)));
            sumOfMax += Double.parseDouble(m.group(3));
        }
        Matcher total = stats.matcher(out.getLast());
        assertTrue(total.matches() && total.group(1).equals("total"), out.getLast());
        // The total's average is the sum of the systems'; its max is the worst whole tick (rounding: 0.0005 each).
        assertEquals(avgs, Double.parseDouble(total.group(2)), 0.004);
        double max = Double.parseDouble(total.group(3));
        // The worst whole tick cannot be below the largest single system max, less rounding. It
        // cannot be above all the system maxima added together, since each system's share of that
        // tick is at most its own max.
        assertTrue(max >= maxOfMax - 0.001 && max <= sumOfMax + 0.004, out::toString);
    }
}
