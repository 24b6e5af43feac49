/*
 * Connects the MIDlet lifecycle to the game engine: the first start creates the engine from
 * GameFactory and launches it, later starts resume it, pausing forwards to the current instance,
 * and destroying stops it and waits for it.
 */
package core;

import app.GameFactory;

import javax.microedition.midlet.MIDlet;

public class Tinlet extends MIDlet
{
   private static GameLoop engine;
   private static boolean engineStarted = false;

   protected void startApp()
   {
      synchronized (this)
      {
         // The static flag means startApp launches the engine only once; calls after a pause just
         // resume it.
         if (!engineStarted)
         {
            engineStarted = true;
            (engine = GameFactory.createEngine()).launch(this);
         }
         else if (engine != null)
         {
            engine.resume();
         }

      }
   }

   protected void pauseApp()
   {
      GameLoop e;
      if ((e = GameLoop.getInstance()) != null)
      {
         e.pause();
      }
   }

   protected void destroyApp(boolean unconditional)
   {
      GameLoop e;
      (e = GameLoop.getInstance()).stop();
      Thread.yield();

      // Polls every 20 ms, and any exception from sleep is ignored so the wait goes on.
      while (!e.isDestroyed())
      {
         try
         {
            Thread.sleep(20);
         }
         catch (Exception ex)
         {
            ;
         }

      }

      engine = null;
      Thread.yield();
   }
}
