/*
 * Ties the loop's init and tick hooks to an LCDUI canvas and turns key events into bit masks. init
 * builds the canvas and a renderer by reflection, shows the canvas, applies any pending size and
 * then calls loadResources. Key and size events from the canvas only record bits or sizes. Each
 * tick then rolls the key masks, applies the size, calls onTick and forces a synchronous repaint
 * that reaches onRender. onAction adds cheat flags and injected key bits on top of the
 * dispatcher's own actions.
 */
package core;

import core.canvas.midp20.CanvasMIDP20;
import core.graphics.GraphicsContext;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public abstract class GameScreen extends ActionDispatcher
{
   protected abstract void loadResources();

   private int width;
   private int height;
   private int screenWidth;
   private int screenHeight;
   /**
    * Key bits come from the table lookup in getKeyCode. heldKeys gains them on press and loses
    * them at the tick after release, while prevHeldKeys is the tick's snapshot that the consume
    * and is queries read.
    */
   private int releasedKeys;
   private int heldKeys;
   private int prevHeldKeys;
   private int pressedKeys;
   private Canvas canvas;
   private Graphics graphics;
   private GraphicsContext renderer;
   private int lastKeyTime;
   private boolean drawEnabled;

   /**
    * A pending width of 0 means no size is waiting; the loop applies a stored size in init or
    * tick.
    */
   private int pendingWidth;
   private int pendingHeight;

   private int cheatFlags;
   private int cheatIndex;
   private int[] cheatTable;

   protected abstract void onTick();

   protected abstract void onRender(GraphicsContext g);

   protected void onSizeChanged(int width, int height)
   {
   }

   protected GameScreen()
   {
      this.lastKeyTime = 0;
      this.drawEnabled = true;
      this.cheatIndex = -1;
   }

   protected void onFinish()
   {
   }

   protected void finish()
   {
      this.onFinish();
      super.finish();
   }

   /**
    * Example: a 240x320 size with orientation 1 or 3 becomes 320x240; 0 and 2 keep it, and any
    * other value changes nothing.
    */
   protected final void applyOrientation(int orientation)
   {
      int width = this.width;
      int height = this.height;
      switch (orientation)
      {
         case 0:
         case 2:
            this.setScreenSize(width, height);
            break;
         case 1:
         case 3:
            this.setScreenSize(height, width);
            break;
      }
   }

   public final void sizeChanged(int newWidth, int newHeight)
   {
      this.pendingWidth = newWidth;
      this.pendingHeight = newHeight;
   }

   protected final void init()
   {
      // setScreen links the canvas back to this screen so its key and paint events land here.
      this.canvas = (Canvas) instantiate("core.canvas.midp20.CanvasMIDP20");
      ((CanvasMIDP20) this.canvas).setScreen(this);
      Display.getDisplay(this.getTinlet()).setCurrent(this.canvas);
      this.renderer = (GraphicsContext) instantiate("core.graphics.MIDP20Graphics");
      if (this.graphics != null)
      {
         this.renderer.attach(this.graphics);
      }

      // The size goes in before loadResources, so AssetCache has the screen size by the time
      // resources load.
      this.applyPendingSize();
      this.loadResources();
   }

   private final void setScreenSize(int width, int height)
   {
      // The callbacks fire only on an actual change, so reapplying the same size is silent.
      boolean changed = width != this.screenWidth || height != this.screenHeight;
      this.screenWidth = width;
      this.screenHeight = height;
      if (changed)
      {
         AssetCache.setScreenSize(this.screenWidth, this.screenHeight);
         this.onSizeChanged(this.screenWidth, this.screenHeight);
      }
   }

   public final int getScreenWidth()
   {
      return this.screenWidth;
   }

   public final int getScreenHeight()
   {
      return this.screenHeight;
   }

   public final void clearKeys()
   {
      this.pressedKeys = 0;
      this.releasedKeys = 0;
      this.heldKeys = 0;
      this.prevHeldKeys = 0;
   }

   public final int takePressedKeys()
   {
      int pressed = this.pressedKeys;
      this.pressedKeys = 0;
      return pressed;
   }

   public final boolean consumePressed(int mask)
   {
      if ((this.pressedKeys & mask) != 0)
      {
         // -mask - 1 equals ~mask, so only the bits in mask are cleared and the others wait for
         // their own consumer.
         this.pressedKeys = this.pressedKeys & (-mask - 1);
         return true;
      }
      else
      {
         return false;
      }
   }

   public final void paint(Graphics g)
   {
      try
      {
         if (this.drawEnabled && this.isRunning())
         {
            this.graphics = g;
            this.renderer.attach(g);
            GraphicsContext r = this.renderer;

            try
            {
               r.setClip(0, 0, this.screenWidth, this.screenHeight);
               r.setTranslation(0, 0);
            }
            catch (Exception e)
            {
               ;
            }

            this.onRender(r);
         }
      }
      catch (Throwable e)
      {
         ;
      }

   }

   protected final void tick()
   {
      // The snapshot is taken before releases are applied, so a key pressed and released within
      // one frame is still in prevHeldKeys for that tick.
      this.prevHeldKeys = this.heldKeys;
      this.heldKeys = this.heldKeys & (~this.releasedKeys);
      this.releasedKeys = 0;
      this.applyPendingSize();
      if (this.isRunning())
      {
         try
         {
            this.onTick();
         }
         catch (Throwable e)
         {
            ;
         }

         // serviceRepaints blocks until the pending paint is done, so onRender runs inside this
         // frame.
         this.canvas.repaint();
         this.canvas.serviceRepaints();
      }
   }

   private final void applyPendingSize()
   {
      if (this.pendingWidth != 0)
      {
         this.width = this.pendingWidth;
         this.height = this.pendingHeight;
         this.pendingWidth = 0;
         this.pendingHeight = 0;
         this.setScreenSize(this.width, this.height);
      }

   }

   public void keyPressed(int code)
   {
      // Codes -7 and -11 set the same flag; these codes go to pressedKeys, while any table-mapped
      // code goes to heldKeys.
      this.matchKey(code, -6, 131072);
      this.matchKey(code, -7, 262144);
      this.matchKey(code, -11, 262144);
      int keys;
      if ((keys = this.getKeyCode(code)) != 0)
      {
         this.heldKeys |= keys;
      }

   }

   private final boolean matchKey(int code, int expected, int flag)
   {
      if (code == expected)
      {
         int frame;
         // Example: with the last accepted press at frame 10, a press at 13 is ignored and one at
         // 14 is taken.
         if ((frame = this.getFrameCount()) - this.lastKeyTime > 3)
         {
            this.lastKeyTime = frame;
            this.pressedKeys |= flag;
         }
         return true;
      }
      else
      {
         return false;
      }
   }

   public final void addPressed(int flags)
   {
      this.pressedKeys |= flags;
   }

   public void keyReleased(int code)
   {
      this.releasedKeys |= this.getKeyCode(code);
   }

   public final boolean hasHeldKeys()
   {
      return this.heldKeys != 0;
   }

   /**
    * Held keys win: if any are held, all key state including the pressed flags is cleared;
    * otherwise the pressed flags are taken.
    */
   public final boolean consumeAnyKey()
   {
      if (this.hasHeldKeys())
      {
         this.clearKeys();
         return true;
      }
      else
      {
         if (this.takePressedKeys() != 0)
            return true;
         return false;
      }
   }

   public final boolean isFireHeld()
   {
      return (this.prevHeldKeys & 0x410) != 0;
   }

   public final boolean consumeHeld(int mask)
   {
      // The test reads prevHeldKeys but the bit is cleared in heldKeys. Further calls this tick
      // still return true, while later ticks see the key only after a new press.
      if ((this.prevHeldKeys & mask) != 0)
      {
         this.heldKeys = this.heldKeys & (-mask - 1);
         return true;
      }
      else
      {
         return false;
      }
   }

   public final boolean consumeUp()
   {
      if ((this.prevHeldKeys & 0x81) != 0)
      {
         // Each direction tests two bits, and the AND constant is the complement of that two-bit
         // mask, e.g. 0xFFFFFF7E is ~0x81.
         this.heldKeys &= 0xFFFFFF7E;
         return true;
      }
      else
      {
         return false;
      }
   }

   public final boolean consumeDown()
   {
      if ((this.prevHeldKeys & 0x2004) != 0)
      {
         this.heldKeys &= 0xFFFFDFFB;
         return true;
      }
      else
      {
         return false;
      }
   }

   public final boolean consumeLeft()
   {
      if ((this.prevHeldKeys & 0x208) != 0)
      {
         this.heldKeys &= 0xFFFFFDF7;
         return true;
      }
      else
      {
         return false;
      }
   }

   public final boolean consumeRight()
   {
      if ((this.prevHeldKeys & 0x802) != 0)
      {
         this.heldKeys &= 0xFFFFF7FD;
         return true;
      }
      else
      {
         return false;
      }
   }

   public final boolean consumeFire()
   {
      if (this.isFireHeld())
      {
         this.heldKeys &= 0xFFFFFBEF;
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * Returns the key code of the first row whose platform code matches and whose flags hold every
    * bit of mask, so mask 0 accepts any row. Returns 0 when the asset is not loaded or nothing
    * matches.
    */
   private final int findKeyCode(int assetIndex, int platformCode, int mask)
   {
      int resolvedCode = 0;
      int gameAction;
      int i;
      int fallbackCode;
      if (AssetCache.isLoaded(assetIndex))
      {
         // the table holds rows of (platform code, key code, flags)
         int[] mappings = AssetCache.getInts(assetIndex);
         int count = AssetCache.getHeight(assetIndex);
         int offset = 0;

         for (i = 0; i < count; ++i)
         {
            if (mappings[offset + 0] == platformCode && (mappings[offset + 2] & mask) == mask)
            {
               resolvedCode = mappings[offset + 1];
               break;
            }
            offset += 3;
         }

         if (resolvedCode == 0)
         {
            gameAction = 0;

            try
            {
               gameAction = this.canvas.getGameAction(platformCode);
            }
            catch (Exception e)
            {
               // ignored
            }

            // unmapped keys are retried through their game action
            fallbackCode = 0;
            // Only game actions 1, 2, 5, 6 and 8 have a retry code; if getGameAction throws,
            // gameAction stays 0 and no retry follows.
            switch (gameAction)
            {
               case 1:
                  fallbackCode = 232644061;
                  break;
               case 2:
                  fallbackCode = 178956970;
                  break;
               case 5:
                  fallbackCode = 214748364;
                  break;
               case 6:
                  fallbackCode = 196852667;
                  break;
               case 8:
                  fallbackCode = 250539758;
                  break;
            }

            if (fallbackCode != 0)
            {
               return this.findKeyCode(assetIndex, fallbackCode, mask);
            }
         }
      }

      return resolvedCode;
   }

   private final int getKeyCode(int platformCode)
   {
      // Asset 161 with mask 0, so the first row for a code wins whatever its flags.
      return this.findKeyCode(161, platformCode, 0);
   }

   /**
    * Types 3 and 4 set and clear a cheat bit, 5 toggles a cheat slot from the table, and 6 and 7
    * inject held and released key bits; other types go to the superclass.
    */
   public void onAction(int action)
   {
      switch (getActionType(action))
      {
         case 3:
            this.cheatFlags |= 1 << getActionParam(action);
            return;
         case 4:
            this.cheatFlags &= ~(1 << getActionParam(action));
            return;
         case 5:
            int slot = getActionParam(action);
            // The table is read once, the first time a toggle finds cheatIndex set and the asset
            // loaded, and is then kept.
            if (this.cheatIndex >= 0 && this.cheatTable == null && AssetCache.isLoaded(this.cheatIndex))
            {
               AssetCache.getHeight(this.cheatIndex);
               this.cheatTable = AssetCache.getInts(this.cheatIndex);
            }

            // with no cheat table there is no cheat to toggle
            if (this.cheatTable == null)
            {
               return;
            }

            // each cheat entry spans 8 ints
            int offset = slot << 3;
            // Example: slot 2 starts at int 16; int 21 runs on every toggle, 22 when turning the
            // slot on and 23 when turning it off.
            int onOverride = this.cheatTable[offset + 5];
            if (getActionType(onOverride) != 0)
            {
               new StringBuffer().append("Cheat ").append(slot).append(" action ").append(onOverride).toString();
               this.onAction(onOverride);
            }

            int theAction;
            // Before the stored action runs, the flag is flipped by dispatching type 4 or 3 for
            // this slot, unless the stored action already has that type; a stored type 0 flips
            // nothing.
            if (this.isCheatEnabled(slot))
            {
               theAction = this.cheatTable[offset + 7];
               if (getActionType(theAction) != 0 && getActionType(theAction) != 4)
               {
                  this.onAction(packAction(4, slot));
               }

               this.onAction(this.cheatTable[offset + 7]);
            }
            else
            {
               theAction = this.cheatTable[offset + 6];
               if (getActionType(theAction) != 0 && getActionType(theAction) != 3)
               {
                  this.onAction(packAction(3, slot));
               }

               this.onAction(this.cheatTable[offset + 6]);
            }
            return;
         case 6:
            // The parameter is used as raw key bits; released bits take effect at the next tick.
            this.heldKeys |= getActionParam(action);
            return;
         case 7:
            this.releasedKeys |= getActionParam(action);
            return;
      }

      super.onAction(action);
   }

   /**
    * Type 3 is answered with whether that cheat slot is on.
    */
   public boolean checkAction(int action)
   {
      switch (getActionType(action))
      {
         case 3:
            return this.isCheatEnabled(getActionParam(action));
         default:
            return super.checkAction(action);
      }
   }

   private boolean isCheatEnabled(int slot)
   {
      if ((this.cheatFlags & 1 << slot) != 0)
         return true;
      else
         return false;
   }
}
