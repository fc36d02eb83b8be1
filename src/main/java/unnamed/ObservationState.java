/*
 * Two public fields that the screen sets and reads; hide leaves step untouched, and step stays -1
 * until showStep runs.
 */
package unnamed;

/**
 * The main screen's guide: which step of the tutorial is on show, if any.
 */
public class ObservationState
{
   public int step = -1;
   public boolean visible;

   public void showStep(int step)
   {
      this.step = step;
      visible = true;
   }

   public void hide()
   {
      visible = false;
   }
}
