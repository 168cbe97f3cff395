// Marker interface implemented by the game's classes; it declares nothing.
package app.font.tables;

/**
 * Empty, so implementing it adds only the type.
 */
public interface FontSource {
}
