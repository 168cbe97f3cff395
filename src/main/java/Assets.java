// Holds the tile set of the current level; the engine reads Assets.tileSet.tileWidth/tileHeight for collisions.
final class Assets {
    static Level tileSet;
}
