package app.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughSplashTitleAndLanguageToMainMenu() {
        Game game = new Game();
        System.out.println("cursor " + game.canvas.cursor + " frameTick " + game.canvas.frameTick);
        game.await(2);
        System.out.println("cursor " + game.canvas.cursor + " frameTick " + game.canvas.frameTick);
        game.tap(Game.FIRE);
        game.await(30);
        System.out.println("cursor " + game.canvas.cursor + " " + game.midlet.leftSoftKey);
        game.tap(Game.FIRE);
        game.await(3);
        System.out.println("cursor " + game.canvas.cursor + " " + game.text(5) + " " + game.midlet.leftSoftKey + "/" + game.midlet.rightSoftKey);
    }
}
