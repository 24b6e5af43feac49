/*
 * Integer rectangle with exclusive right and bottom edges, so width is right minus left. It offers
 * alignment, clipping, union and fit helpers, plus the same stack pool as Point. Alignment bits
 * are 0x04, 0x01 and 0x08 for left, center and right, and 0x10, 0x02 and 0x20 for top, center and
 * bottom.
 */
package core;

import core.util.ObjectPool;

import java.util.Vector;

public class Rect
{
   private static final Vector pool;
   public int left;
   public int top;
   public int right;
   public int bottom;
   private static int poolSize;

   static
   {
      pool = new Vector();
   }

   public Rect()
   {
   }

   public final void copyFrom(Rect r)
   {
      this.left = r.left;
      this.top = r.top;
      this.right = r.right;
      this.bottom = r.bottom;
   }

   /**
    * Moves rect to the chosen place inside this. Within each axis the first bit in the order
    * tested wins, and an axis with no bit keeps its position. Example: this spans 0 to 100 and
    * rect is 20 wide, so align 0x01 gives x = (100 - 20) >> 1 = 40.
    */
   public final void alignRect(Rect rect, int align)
   {
      int x = rect.left;
      int y = rect.top;
      if (align != 0)
      {
         if ((align & 0x04) != 0)
         {
            x = this.left;
         }
         else if ((align & 0x01) != 0)
         {
            x = this.left + (getWidth() - rect.getWidth() >> 1);
         }
         else if ((align & 0x08) != 0)
         {
            x = this.right - rect.getWidth();
         }

         if ((align & 0x10) != 0)
         {
            y = this.top;
         }
         else if ((align & 0x02) != 0)
         {
            y = this.top + (getHeight() - rect.getHeight() >> 1);
         }
         else if ((align & 0x20) != 0)
         {
            y = this.bottom - rect.getHeight();
         }
      }

      rect.move(x - rect.left, y - rect.top);
   }

   /**
    * Like alignRect but places the point itself on this rect's edge or center, so right alignment
    * gives this.right rather than right minus a width.
    */
   public final void alignPoint(Point p, int align)
   {
      int x = p.x;
      int y = p.y;
      if (align != 0)
      {
         if ((align & 0x04) != 0)
         {
            x = this.left;
         }
         else if ((align & 0x01) != 0)
         {
            x = this.left + (this.right - this.left >> 1);
         }
         else if ((align & 0x08) != 0)
         {
            x = this.right;
         }

         if ((align & 0x10) != 0)
         {
            y = this.top;
         }
         else if ((align & 0x02) != 0)
         {
            y = this.top + (this.bottom - this.top >> 1);
         }
         else if ((align & 0x20) != 0)
         {
            y = this.bottom;
         }
      }

      p.set(x, y);
   }

   public final void move(int dx, int dy)
   {
      this.left = this.left + dx;
      this.right = this.right + dx;
      this.top = this.top + dy;
      this.bottom = this.bottom + dy;
   }

   public final void moveBy(Point d)
   {
      this.move(d.x, d.y);
   }

   public final void set(int l, int t, int w, int h)
   {
      this.left = l;
      this.top = t;
      this.right = l + w;
      this.bottom = t + h;
   }

   /**
    * Width and height become 0, so isEmpty reports true.
    */
   public final void setInvalid()
   {
      this.bottom = Integer.MIN_VALUE;
      this.right = Integer.MIN_VALUE;
      this.top = Integer.MIN_VALUE;
      this.left = Integer.MIN_VALUE;
   }

   /**
    * Positive arguments move each edge outward: inset(2, 2, 2, 2) on 10..20 gives 8..22.
    */
   public final void inset(int dl, int dt, int dr, int db)
   {
      this.left = this.left - dl;
      this.top = this.top - dt;
      this.right = this.right + dr;
      this.bottom = this.bottom + db;
   }

   /**
    * Clamps to l..l+w and t..t+h; a disjoint rect ends with right below left, which isEmpty counts
    * as empty.
    */
   public final void intersect(int l, int t, int w, int h)
   {
      int maxR = l + w;
      int maxB = t + h;
      if (this.left < l)
      {
         this.left = l;
      }

      if (this.top < t)
      {
         this.top = t;
      }

      if (this.right > maxR)
      {
         this.right = maxR;
      }

      if (this.bottom > maxB)
      {
         this.bottom = maxB;
      }

   }

   /**
    * Edges compare inclusively, so a rect contains an equal one.
    */
   public final boolean contains(Rect r)
   {
      if (r.left < this.left)
      {
         return false;
      }
      else if (r.right > this.right)
      {
         return false;
      }
      else if (r.top < this.top)
      {
         return false;
      }
      else
      {
         if (r.bottom > this.bottom)
            return false;
         else
            return true;
      }
   }

   public final void intersectWith(Rect r)
   {
      if (this.left < r.left)
      {
         this.left = r.left;
      }

      if (this.top < r.top)
      {
         this.top = r.top;
      }

      if (this.right > r.right)
      {
         this.right = r.right;
      }

      if (this.bottom > r.bottom)
      {
         this.bottom = r.bottom;
      }

   }

   /**
    * Touching edges do not count: 0..10 and 10..20 do not intersect, since right is exclusive.
    */
   public final boolean intersects(Rect r)
   {
      if (r.right <= this.left)
      {
         return false;
      }
      else if (r.bottom <= this.top)
      {
         return false;
      }
      else if (r.left >= this.right)
      {
         return false;
      }
      else
      {
         if (r.top >= this.bottom)
            return false;
         else
            return true;
      }
   }

   /**
    * An empty rect takes r's bounds outright instead of merging with its own edges.
    */
   public final void union(Rect r)
   {
      if (this.isEmpty())
      {
         this.copyFrom(r);
      }
      else
      {
         if (this.left > r.left)
         {
            this.left = r.left;
         }

         if (this.top > r.top)
         {
            this.top = r.top;
         }

         if (this.right < r.right)
         {
            this.right = r.right;
         }

         if (this.bottom < r.bottom)
         {
            this.bottom = r.bottom;
         }

      }
   }

   /**
    * Example: inside r 0..100, a rect 90..110 fits in width, so dx = 100 - 110 = -10 moves it to
    * 80..100, while -10..110 is too wide and is cropped to 0..100.
    */
   public final void fitWithin(Rect r)
   {
      // a rect that fits is shifted inside, a bigger one is cropped
      if (this.getWidth() <= r.getWidth() && this.getHeight() <= r.getHeight())
      {
         int dx = 0;
         int dy = 0;
         if (this.left < r.left)
         {
            dx += r.left - this.left;
         }

         if (this.top < r.top)
         {
            dy += r.top - this.top;
         }

         if (this.right > r.right)
         {
            dx += r.right - this.right;
         }

         if (this.bottom > r.bottom)
         {
            dy += r.bottom - this.bottom;
         }

         this.move(dx, dy);
      }
      else
      {
         this.intersectWith(r);
      }
   }

   public final int getWidth()
   {
      return this.right - this.left;
   }

   public final int getHeight()
   {
      return this.bottom - this.top;
   }

   public final int getCenterX()
   {
      return this.left + (this.right - this.left) / 2;
   }

   public final int getCenterY()
   {
      return this.top + (this.bottom - this.top) / 2;
   }

   /**
    * True for a zero or negative width or height.
    */
   public final boolean isEmpty()
   {
      if (this.bottom < this.top)
         return true;
      else if (this.right < this.left)
         return true;
      else if ((this.bottom == this.top) || (this.right == this.left))
         return true;
      else
         return false;
   }

   public String toString()
   {
      return super.toString();
   }

   public static final Rect obtain()
   {
      Vector pool = Rect.pool;
      int poolSize = Rect.poolSize++;
      return (Rect) ObjectPool.get(pool, poolSize, "core.Rect");
   }

   public static final Rect obtainCopy(Rect r)
   {
      Rect local;
      (local = obtain()).copyFrom(r);
      return local;
   }

   /**
    * Releases only the most recent obtain; the pool entry itself stays in the vector for reuse.
    */
   public static final void recycle()
   {
      --Rect.poolSize;
   }
}
