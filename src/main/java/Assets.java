// Holds the current level; the engine reads Assets.currentLevel.tileWidth/tileHeight for collisions.
final class Assets {
    /**
     * Starts null, so a level must be assigned before anything reads it.
     */
    static Level currentLevel;
}
