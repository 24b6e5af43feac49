/*
 * Holds integer x, y and z coordinates, with shared constants for the origin and the three axes,
 * whose axis constants have length 1024.
 */
package core;

import java.util.Vector;

public class Point3D
{
   public static final Point3D ORIGIN;
   public static final Point3D UNIT_X;
   public static final Point3D UNIT_Y;
   public static final Point3D UNIT_Z;
   private int x;
   private int y;
   private int z;

   static
   {
      ORIGIN = new Point3D(0, 0, 0);
      UNIT_X = new Point3D(1024, 0, 0);
      UNIT_Y = new Point3D(0, 1024, 0);
      UNIT_Z = new Point3D(0, 0, 1024);
      // The negative axis points are built here but never kept.
      new Point3D(-1024, 0, 0);
      new Point3D(0, -1024, 0);
      new Point3D(0, 0, -1024);
      new Vector();
   }

   public Point3D()
   {

   }

   public String toString()
   {
      return null;
   }

   /**
    * Private, so outside code gets points only from the no-arg constructor or by copying an
    * existing point such as ORIGIN.
    */
   private Point3D(int x, int y, int z)
   {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   /**
    * Copies each coordinate; a null src throws NullPointerException.
    */
   public Point3D(Point3D src)
   {
      this.x = src.x;
      this.y = src.y;
      this.z = src.z;
   }
}
