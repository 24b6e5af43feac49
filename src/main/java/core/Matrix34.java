/*
 * Each constructor call copies the three unit axis points and the origin without storing them, and
 * class loading creates one instance.
 */
package core;

import java.util.Vector;

public class Matrix34
{
   static
   {
      new Matrix34();
      new Vector();
   }

   public Matrix34()
   {
      new Point3D(Point3D.UNIT_X);
      new Point3D(Point3D.UNIT_Y);
      new Point3D(Point3D.UNIT_Z);
      new Point3D(Point3D.ORIGIN);
   }

   public String toString()
   {
      return null;
   }
}
