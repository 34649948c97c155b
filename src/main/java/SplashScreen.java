/*
 * Shows two splash frames, 2 s and then 2.5 s, and a key press skips the current frame. The game
 * then loads in six stages across later updates with a busy image drawn, and the game menu takes
 * over. Frame sprites come from resource pack 2, which is freed once the frames are taken.
 */
import javax.microedition.lcdui.Graphics;

public class SplashScreen extends Canvas2
{
  private Object[][] frames;
  private int[] frameDurations;
  private int frameIndex;
  private long frameStart;
  /**
   * Next load stage to run, from 0 up to 6.
   */
  private int stage=0;

  public SplashScreen()
  {
  }

  /**
   * The frame objects are kept after the pack is freed. Timing uses the game clock, so pauses do
   * not shorten a frame.
   */
  public void setActive(boolean active)
  {
    if(active)
    {
      clearSoftKeys();
      loadResource((short)2,null);
      selectPack((short)2);
      frames=new Object[2][];
      frames[0]=getObjects((short)1);
      frames[1]=getObjects((short)0);
      frameDurations=new int[2];
      frameDurations[0]=2000;
      frameDurations[1]=2500;
      frameStart=midlet.getElapsedTime();
      frameIndex=0;
      freeResource((short)2);
      return;
    }
    frames=null;
    frameDurations=null;
    frameIndex=0;
  }

  /**
   * Moving frameStart back by the frame's duration makes the next update treat the frame as
   * expired.
   */
  public void onKeyPressed(int keyCode)
  {
    if(frameIndex<=frames.length-1)
    {
      frameStart-=frameDurations[frameIndex];
    }
  }

  public void onKeyReleased(int keyCode)
  {
  }

  /**
   * After 2000 ms frameIndex goes to 1 and the first frame is released. After 2500 ms more it
   * reaches 2 without resetting frameStart, so the loading branch below runs in that same call.
   */
  public void update(long elapsedTime)
  {
    if(frameIndex<frames.length&&midlet.getElapsedTime()-frameStart>=frameDurations[frameIndex])
    {
      ++frameIndex;
      if(frameIndex<frames.length)
      {
        frameStart=midlet.getElapsedTime();
        refresh();
      }
      // Returns so that the loading check is skipped on the pass that switches to the second
      // frame.
      if(frameIndex==frames.length-1)
      {
        frames[0]=null;
        return;
      }
    }

    if((frameIndex==frames.length-1||frameIndex==frames.length)&&midlet.getElapsedTime()-frameStart>=frameDurations[frameDurations.length-1])
    {
      // The first pass after both frames sets loading and invalidates the 24x24 busy mark. Stage
      // loading then continues on later updates.
      if(!Yahtzee2.loading&&frameIndex==frames.length&&stage<6)
      {
        GameMidlet.setScreenReady(false);
        Yahtzee2.loading=true;
        repaintArea(Yahtzee2.busyPosition[0],Yahtzee2.busyPosition[1],24,24);
      }
      else if(stage>=6)
      {
        Yahtzee2.loading=false;
        GameMidlet.setScreenReady(true);
        ((Yahtzee2)midlet).setBoard(new GameMenuScreen(null));
      }
      // The first pass also loads stage 0, so six passes load stages 0 to 5 and the seventh opens
      // the menu.
      if(stage<6)
      {
        Yahtzee2.loadStage(stage);
        ++stage;
      }
    }
  }

  public void drawScreen(Graphics g)
  {
    // Once both frames have run, frameIndex is 2 and the second frame stays on screen.
    int frame = frameIndex < 2 ? frameIndex : frameIndex - 1;
    drawSprite(g,frames[frame],0,0,0);
    if(Yahtzee2.loading)
    {
      g.drawImage(Yahtzee2.busyImage,120,160,Graphics.HCENTER|Graphics.VCENTER);
    }
  }

  public void paintSoftKeys(Graphics g)
  {
  }
}
