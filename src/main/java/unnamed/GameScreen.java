package unnamed;

public final class GameScreen extends GameScreen2 {
}
