/*
 * Mutable integer point with a stack-like shared pool. obtain hands out the entry at the current
 * depth and raises it, and recycle only lowers it, so each obtain needs one recycle, in reverse
 * order.
 */
package core;

import core.util.ObjectPool;

import java.util.Vector;

public class Point
{
   static
   {
      new Point(0, 0);
      new Point(1024, 0);
   }

   private static final Vector pool = new Vector();
   public int x;
   public int y;
   private static int poolSize;

   public Point()
   {
   }

   public final void set(int px, int py)
   {
      this.x = px;
      this.y = py;
   }

   public final void copyFrom(Point p)
   {
      this.x = p.x;
      this.y = p.y;
   }

   /**
    * Example: from x 0 toward 100 at speed 512 gives 50; from 0 toward 1 at 512 gives 0, since the
    * division truncates.
    */
   public final void approach(Point d, int speed)
   {
      // speed is the share of the distance moved, 1024 = all of it
      this.x = this.x + (int) (((long) d.x - this.x) * speed / 1024);
      this.y = this.y + (int) (((long) d.y - this.y) * speed / 1024);
   }

   public final void add(int dx, int dy)
   {
      this.x = this.x + dx;
      this.y = this.y + dy;
   }

   public String toString()
   {
      return super.toString();
   }

   public static final Point obtain()
   {
      Vector pool = Point.pool;
      int poolSize = Point.poolSize++;
      return (Point) ObjectPool.get(pool, poolSize, "core.Point");
   }

   public static final Point obtainCopy(Point p)
   {
      Point local;
      (local = obtain()).copyFrom(p);
      return local;
   }

   public static final void recycle()
   {
      --Point.poolSize;
   }

   public Point(int x, int y)
   {
      this.set(x, y);
   }
}
