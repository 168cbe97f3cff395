// Game-wide constants: font resource ids, goal thresholds and the fast-fall speed.
package app;

/**
 * Three entries per font, so font n starts at index 3n.
 */
public interface GameConfig {
    // Per font: image, palette chunk (-1 none), config; fonts 0 and 1.
    int[] fontResources = {0x10000, -1, 0x10001, 0x10002, -1, 0x10003};
    // Goal thresholds; [3] is set at start-up to 80% of all goals and unlocks the final level.
    byte[] thresholds = new byte[4];
    // A stage actor moving down faster than this plays its fast animation (3 = normal drift).
    int fallThreshold = 3;
}
