/*
 * Packs an action type and parameter into one int and tests packed actions: type 1 passes, type 2
 * asks the inherited timer check, and all other types fail.
 */
package core;

public abstract class ActionDispatcher extends GameLoop
{
   public void onAction(int action)
   {
   }

   public boolean checkAction(int action)
   {
      switch (action & 0x3FF)
      {
         case 0:
            return false;
         case 1:
            return true;
         case 2:
            // For example, packAction(2, 5) is 5122, so this checks timer 5122 >> 10 = 5.
            return this.isTimerExpired(action >> 10);
         default:
            return false;
      }
   }

   // the low 10 bits hold the action type, the rest its parameter
   public static int packAction(int opcode, int param)
   {
      return opcode | (param << 10);
   }

   public static int getActionType(int packed)
   {
      return packed & 0x3FF;
   }

   public static int getActionParam(int packed)
   {
      return packed >> 10;
   }
}
