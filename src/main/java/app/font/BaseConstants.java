// Base constant: the HUD cell size (16 = small layout; 32 selects the faster speeds).
package app.font;

public interface BaseConstants {
    /**
     * A compile-time constant: code using it must be recompiled when it changes.
     */
    int cellSize = 16;
}
