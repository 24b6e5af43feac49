package app;

import app.game.GameScreen;
import core.GameLoop;

/**
 * Creates the game engine that the MIDlet launches.
 */
public final class GameFactory
{
    public static GameLoop createEngine()
    {
        return new GameScreen();
    }
}
