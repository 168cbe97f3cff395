// A dynamite stick thrown by the player; the engine moves, ages and removes it.
public class GameEngineEntry {
    public Sprite sprite;
    public int remaining, state, curve, velocityX, velocityY, stage, hitIndex;
    public boolean dropping, movingRight, alive;

    public GameEngineEntry() {
        // A copy, so each stick animates on its own over the shared explosion frames.
        sprite = new Sprite(GameEngine.explosionSprite);
    }
}
