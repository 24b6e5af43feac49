/*
 * Runs a game on its own thread, aiming at one frame per 42 ms. launch calls init on the caller's
 * thread and then starts run. Each frame, run calls preTick, steps three frame counters and three
 * millisecond timers, calls tick, then sleeps out the rest of the period. Pausing waits on this
 * object's monitor, and paused time is left out of getTime, so timer deadlines wait too. After
 * stop clears running, the loop exits through finish.
 */
package core;

public abstract class GameLoop implements Runnable
{
   private volatile boolean destroyed;
   private int frameCount;
   /**
    * Set by the constructor to the most recently built loop and reset to null by finish.
    */
   private static GameLoop instance;
   protected abstract void init();

   protected abstract void tick();

   /**
    * Runs at the start of each unpaused frame, before the frame clock starts, so its time is not
    * counted in frameTime.
    */
   protected void preTick()
   {
   }

   private int frameTime;
   private int lastElapsed;
   /**
    * The two average fields gain one frame each and are divided by 8 every eighth frame, with a
    * floor of 1.
    */
   private int avgFrameTime;
   private int avgElapsed;
   private long pausedTotal;
   private Tinlet tinlet;
   private volatile boolean paused;
   private int[] timers;
   /**
    * Deadlines in getTime milliseconds; 0 means unset, and run writes -1 once a deadline passes.
    */
   private long[] timerEnds;

   private volatile boolean running;

   public GameLoop()
   {
      this.timers = new int[3];
      this.timerEnds = new long[3];
      instance = this;
   }

   public static final GameLoop getInstance()
   {
      return instance;
   }

   public final void launch(Tinlet app)
   {
      this.tinlet = app;
      this.init();
      new Thread(this).start();
   }

   public final Tinlet getTinlet()
   {
      return this.tinlet;
   }

   public final synchronized void stop()
   {
      this.running = false;
      // a paused loop wakes up to finish
      this.notifyAll();
   }

   /**
    * Runs on the loop thread after the while loop ends; afterwards getInstance returns null.
    */
   protected void finish()
   {
      this.destroyed = true;
      if (this.tinlet != null)
      {
         this.tinlet.notifyDestroyed();
      }

      this.tinlet = null;
      instance = null;
   }

   public final void run()
   {
      this.running = true;

      while (this.running)
      {
         if (this.paused)
         {
            long pauseStart = System.currentTimeMillis();
            this.tinlet.notifyPaused();
            synchronized (this)
            {
               try
               {
                  // a resume that came before this wait is not waited for
                  while (this.paused && this.running)
                  {
                     this.wait();
                  }
               }
               catch (InterruptedException e)
               {
                  ;
               }
               this.tinlet.resumeRequest();
            }
            // time spent paused does not count towards getTime()
            this.pausedTotal = this.pausedTotal + (System.currentTimeMillis() - pauseStart);
            // Going back to the loop test lets a stop during the pause exit without one more tick.
            continue;
         }

         this.preTick();
         long frameStart = System.currentTimeMillis();

         try
         {
            // frame counters count down and stop at -1
            int[] counters = this.timers;
            // Example: a counter at 2 reads 1, 0 and then -1 over three frames, and stays at -1.
            int i = 3;
            while (--i >= 0)
            {
               int value;
               if ((value = counters[i]) > 0)
               {
                  --counters[i];
               }
               else if (value == 0)
               {
                  --counters[i];
               }
            }

            // an expired timer is marked with -1
            long now = this.getTime();
            // Only ends above 0 are tested, so unset (0) and fired (-1) timers are skipped and
            // each timer fires once.
            long[] ends = this.timerEnds;
            int j = 3;
            while (--j >= 0)
            {
               long end;
               if ((end = ends[j]) > 0L && now >= end)
               {
                  ends[j] = -1L;
               }
            }

            // Any exception from tick is dropped, and the frame is still counted and timed.
            this.tick();
         }
         catch (Exception e)
         {
            ;
         }

         long tickEnd = System.currentTimeMillis();
         ++this.frameCount;
         this.frameTime = (int) Math.abs(tickEnd - frameStart);
         this.avgFrameTime = this.avgFrameTime + this.frameTime;
         // Example: a 30 ms tick sleeps 12 ms; a 50 ms tick gets 0 and only yields.
         long delay = Math.max(0, 42 - this.frameTime);
         if (delay <= 0L)
         {
            Thread.yield();
         }
         else
         {
            try
            {
               Thread.sleep(delay);
            }
            catch (InterruptedException e)
            {
               ;
            }
         }

         this.lastElapsed = (int) (System.currentTimeMillis() - frameStart);
         this.avgElapsed = this.avgElapsed + this.lastElapsed;
         if ((this.frameCount & 7) == 0)
         {
            this.avgElapsed /= 8;
            this.avgFrameTime /= 8;
            if (this.avgElapsed <= 0)
            {
               this.avgElapsed = 1;
            }

            if (this.avgFrameTime <= 0)
            {
               this.avgFrameTime = 1;
            }
         }
      }

      this.finish();
   }

   public final long getTime()
   {
      // Example: after two pauses of 3000 ms each, this lags the system clock by 6000 ms.
      return System.currentTimeMillis() - this.pausedTotal;
   }

   public final void requestPause()
   {
      synchronized (this)
      {
         this.paused = true;
      }
   }

   public synchronized void pause()
   {
      this.paused = true;
   }

   public void resume()
   {
      synchronized (this)
      {
         if (this.paused)
         {
            this.paused = false;
            this.notifyAll();
         }

      }
   }

   public final boolean isPaused()
   {
      return this.paused;
   }

   public final boolean isRunning()
   {
      return this.running;
   }

   public final boolean isDestroyed()
   {
      return this.destroyed;
   }

   public final int getLastElapsed()
   {
      return this.lastElapsed;
   }

   public final int getFrameCount()
   {
      return this.frameCount;
   }

   /**
    * Index must be 0 to 2. Example: at getTime 5000, setTimer(1, 300) makes the timer read expired
    * from the first frame at or after 5300.
    */
   public final void setTimer(int index, int milliseconds)
   {
      this.timerEnds[index] = this.getTime() + milliseconds;
   }

   public final boolean isTimerExpired(int index)
   {
      if (this.timerEnds[index] < 0L)
         return true;
      else
         return false;
   }

   /**
    * Returns a new instance via the public no-argument constructor, or null if the class cannot be
    * loaded or built.
    */
   public static Object instantiate(String className)
   {
      Object result = null;

      try
      {
         result = Class.forName(className).newInstance();
      }
      catch (Exception e)
      {
         ;
      }

      return result;
   }
}
