/*
 * Checks the bonus stage's bomb-lane and difficulty rules by calling the running engine directly.
 * The class setup enters the stage from the menu, waits for the intro dialog, calls hold(true),
 * and keeps the warning and bomb sprite arrays for every test. Each test then sets the engine
 * fields it depends on before invoking engine methods, because all tests share one stage.
 */
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/** Rules of the bonus stage (kind 2), on the started stage's engine: bomb lanes and difficulty steps. */
public class BonusStageRulesTest extends Harness {
    /**
     * Filled once in setup and read by every test.
     */
    static Object[] warnings, bombs;

    @BeforeClass
    public static void bonusStage() throws Exception {
        toMenu(false);
        key(DOWN);
        key(FIRE);
        waitFor("intro dialog", () -> num("screen") == 5 && flag("bossDialog"), 10000);
        hold(true);
        warnings = (Object[]) get("bombWarnings");
        bombs = (Object[]) get("bombs");
    }

    static int x(Object sprite) throws Exception {
        return ((Integer) of(sprite, "x")).intValue();
    }

    static boolean visible(Object sprite) throws Exception {
        return ((Boolean) of(sprite, "visible")).booleanValue();
    }

    @Test
    public void lanesFromPatternRowsFromDifficulty2() throws Exception {
        int w = ((Integer) stat("GameScreen", "width")).intValue();
        int[] laneX = {w / 6, w / 2, 5 * w / 6};
        int[][] rows = (int[][]) get("lanePositions");
        // Covers difficulties 0 to 4, with 30 draws each, so a lane off the pattern row is close
        // to certain to show up below difficulty 2.
        for (int d = 0; d <= 4; d++) {
            set("bossDifficulty", d);
            boolean offPattern = false;
            for (int n = 0; n < 30; n++) {
                invoke(engine, "randomizeLanes", null);
                int[] row = rows[num("rockPattern")];
                for (int i = 0; i < 3; i++) {
                    // Right after randomizeLanes, each bomb sits at its warning's x and is still
                    // hidden.
                    assertEquals(x(warnings[i]), x(bombs[i]));
                    assertFalse(visible(bombs[i]));
                    if (d >= 2) {
                        assertEquals(laneX[row[i]], x(warnings[i]));
                    } else {
                        assertTrue(x(warnings[i]) == laneX[0] || x(warnings[i]) == laneX[1] || x(warnings[i]) == laneX[2]);
                        // Records whether any warning left the lanePositions row picked by
                        // rockPattern.
                        offPattern |= x(warnings[i]) != laneX[row[i]];
                    }
                }
                assertTrue(visible(warnings[0]));
                assertEquals(d >= 3, visible(warnings[1])); // a second warning from difficulty 3
            }
            // Must be true for difficulties 0 and 1 and false from 2 up.
            assertEquals("random lanes below difficulty 2", d < 2, offPattern);
        }
    }

    @Test
    public void difficultyStepsWithMetres() throws Exception {
        set("bossStep", 7);
        // Pairs of metres and expected difficulty on both sides of each boundary. Steps fall every
        // 1000 metres above 500, so 501 gives 1 and 3501 gives 4.
        int[][] steps = {{500, 0}, {501, 1}, {1500, 1}, {1501, 2}, {2500, 2}, {2501, 3}, {3500, 3}, {3501, 4}};
        Object boss = get("boss");
        for (int[] s : steps) {
            call(boss.getClass(), "setPosition", boss, 88, num("bossBottomY")); // far from the top: stays in step 7
            put(get("player"), "health", 100);
            set("distanceMetres", s[0]);
            // A single 50 ms update must recompute the difficulty from the metres just set.
            invoke(engine, "updateGame", null, 50, 0);
            assertEquals("metres " + s[0], s[1], num("bossDifficulty"));
            assertEquals(7, num("bossStep"));
        }
    }

    @Test
    public void guardOverlayAlternatesBlocksWhileFalling() throws Exception {
        Object boss = get("boss");
        Object overlay = of(boss, "overlaySprite");
        put(boss, "velocityX", 0);
        // Four 50 ms updates of the boss must show both overlay animations, 12 and 16.
        put(boss, "velocityY", 5); // falling: above fallThreshold
        java.util.Set<Object> seen = new java.util.HashSet<Object>();
        for (int n = 0; n < 4; n++) {
            call(boss.getClass(), "update", boss, 50);
            seen.add(of(overlay, "animation"));
        }
        assertTrue("overlay blocks " + seen, seen.contains(12) && seen.contains(16));
    }
}
