/*
 * Each constructor call copies the three unit axis points without storing them, and class loading
 * creates one instance.
 */
package core;

import java.util.Vector;

public class Matrix33
{
   static
   {
      new Matrix33();
      new Vector();
   }

   public Matrix33()
   {
      new Point3D(Point3D.UNIT_X);
      new Point3D(Point3D.UNIT_Y);
      new Point3D(Point3D.UNIT_Z);
   }

   public String toString()
   {
      return null;
   }
}
