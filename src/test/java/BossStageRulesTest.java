/*
 * Tests the final boss's platform and rock rules against the live engine. The setup reaches the
 * boss with every goal met and closes its intro dialog. platform builds test platforms from copies
 * of the boss sprite, centred on the player so any touch lands. fresh resets health, timers and
 * the pending touch before each case, since touchPlatform judges each touch against the one before
 * it.
 */
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/** Rules of the final boss (kind 5), on the started stage's engine: pairs of platforms touched (touchPlatform), falling rocks. */
public class BossStageRulesTest extends Harness {
    @BeforeClass
    public static void bossStage() throws Exception {
        toLevelList();
        allGoals();
        key(SOFT_R);
        menuReady();
        newGame();
        pickRow(12);
        waitFor("intro dialog", () -> num("screen") == 5 && flag("bossDialog"), 15000);
        key(FIRE);
        waitFor("platforms", () -> num("bossStep") == 7, 3000);
        hold(true);
    }

    /**
     * Calls a no-argument accessor such as boxX by name and unboxes its int result.
     */
    static int box(Object sprite, String part) throws Exception {
        return ((Integer) invoke(sprite.getClass(), part, sprite)).intValue();
    }

    /** A platform sprite (a copy of the boss sheet, animation anim) centred on the player's box. */
    static Object platform(int anim) throws Throwable {
        Class sc = cls("Sprite");
        // Uses Sprite's copy constructor, so the platform shares the boss sheet's frames and
        // boxes.
        Object p = MethodHandles.publicLookup().findConstructor(sc, MethodType.methodType(void.class, sc)).invoke(of(get("boss"), "mainSprite"));
        invoke(sc, "setAnimation", p, anim, 0);
        Object b = of(get("player"), "barrelSprite");
        // Centre of the player's collision box: x + boxX + boxWidth / 2, and the same for y.
        int cx = (Integer) of(b, "x") + box(b, "boxX") + box(b, "boxWidth") / 2;
        int cy = (Integer) of(b, "y") + box(b, "boxY") + box(b, "boxHeight") / 2;
        // Places the platform so its box centre matches that point. For cx 100, boxX 4 and
        // boxWidth 20, x is 100 - 4 - 10 = 86.
        invoke(sc, "setPosition", p, cx - box(p, "boxX") - box(p, "boxWidth") / 2, cy - box(p, "boxY") - box(p, "boxHeight") / 2);
        return p;
    }

    static void fresh() throws Exception {
        set("touchedSide", -1);
        set("standingPlatform", null);
        set("bossStep", 7);
        // Zeroes both timers and restores 100 health, so every case starts from the same numbers.
        put(get("boss"), "blinkTimer", 0);
        put(get("boss"), "health", 100);
        put(get("player"), "hurtTimer", 0);
        put(get("player"), "health", 100);
    }

    static void tap(Object platform, int side, int spiked) throws Exception {
        invoke(engine, "touchPlatform", null, platform, side, spiked);
    }

    static void assertHealth(int boss, int player) throws Exception {
        assertEquals("boss", boss, of(get("boss"), "health"));
        assertEquals("player", player, pl("health"));
        assertEquals(-1, num("touchedSide")); // the pair is resolved
    }

    @Test
    public void leftRightPairHitsSameSideOrSpikeHurts() throws Throwable {
        // Animations 6, 8 and 7 serve as left, right and spiked platforms. left2 and right2 are
        // separate objects because touching the same object twice is ignored.
        Object left = platform(6), left2 = platform(6), right = platform(8), right2 = platform(8), spike = platform(7);
        fresh();
        tap(left, 0, 0);
        tap(left, 0, 0); // the same platform again is ignored
        assertEquals(0, num("touchedSide"));
        tap(right, 1, 0);
        // A left then right pair costs the boss 15 and leaves the player unharmed.
        assertHealth(85, 100);
        assertEquals(8, num("bossStep")); // falling rocks
        fresh();
        tap(right, 1, 0);
        tap(left, 0, 0);
        assertHealth(85, 100);
        fresh();
        tap(left, 0, 0);
        tap(left2, 0, 0);
        // Two different platforms on the same side cost the player 20 instead.
        assertHealth(100, 80);
        fresh();
        tap(right, 1, 0);
        tap(right2, 1, 0);
        assertHealth(100, 80);
        fresh();
        tap(spike, 0, 1);
        assertHealth(100, 80);
    }

    @Test
    public void rockFallsDownItsLaneOntoThePlayer() throws Exception {
        fresh();
        ((java.util.Vector) get("risingPlatforms")).removeAllElements();
        set("bossStep", 8); // a rock pattern starts
        hold(false);
        // Runs the game only until a rock pattern is picked, then holds it to move the player.
        waitFor("a rock", () -> num("rockPattern") != -1, 3000);
        hold(true);
        Object rock = get("fallingRock");
        Object player = get("player");
        // Puts the player at the rock's x and keeps its y.
        call(player.getClass(), "setPosition", player, of(rock, "x"), invoke(player.getClass(), "getY", player));
        hold(false);
        // Stops once the player has lost 20 or the boss has left step 8.
        waitFor("the rocks", () -> pl("health") == 80 || num("bossStep") != 8, 10000);
        hold(true);
        assertEquals("the rock hits the player under it", 80, pl("health"));
    }
}
