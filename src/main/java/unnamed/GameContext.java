/*
 * Pairs the GameCore engine with lastEventTime, which starts at -1.
 */
package unnamed;

public final class GameContext {
    public GameCore engine;

    public long lastEventTime = -1;
}
