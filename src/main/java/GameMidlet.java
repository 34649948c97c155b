/*
 * Runs a MIDlet game on two threads. The start thread picks a language, initializes the canvas and
 * signals readiness. The worker thread waits for loading, then about every 10 ms drains a small
 * event queue, updates and repaints the current screen, and installs any screen requested through
 * setNextScreen. Platform callbacks and key input enter only through postEvent, which packs each
 * event into a long in eventQueue for the worker to consume under lock. A game clock built from
 * startTime and pauseTime leaves out paused time, and subclasses react to lifecycle stages 0 to 4
 * through onStateChange.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameMidlet extends MIDlet implements Runnable,CommandListener
{
  /**
   * When false, the worker loop skips updates, repaints and screen switches. A pause event clears
   * it and a resume event sets it.
   */
  public volatile boolean renderEnabled;
  public int backColor=16777215;
  public int foreColor=16777215;
  public static String logPath="guest/log.txt";
  public static String logUrl="http://203.0.113.1/applogger/post.asp";
  public static String language;
  /**
   * The constructor sets this to the most recently constructed instance.
   */
  public static GameMidlet instance;
  public static boolean running=true;
  public Canvas2 currentScreen;      // screen currently shown and updated
  /**
   * Serializes event dispatch, screen updates and screen switches in the worker loop, and the
   * loading ticks before them.
   */
  public static Object lock=new Object();
  public volatile boolean destroyed;
  public boolean suspended;
  private boolean firstStart;
  public boolean firstKeyAfterPause;
  /**
   * While false, postEvent drops key events. setNextScreen clears it, and the first worker update
   * after a switch sets it.
   */
  private static boolean screenReady;
  private long startTime;
  /**
   * A pauseTime of 0 means the clock is running. Any other value is the moment the clock froze.
   */
  private long pauseTime;
  /**
   * Has 8 slots, but postEvent caps key events at 5 or 6 queued entries, which leaves room for
   * pause and resume entries.
   */
  private long[] eventQueue;
  private int queueSize;
  private Canvas2 nextScreen;
  public static String[][] languageOptions;
  /**
   * Set when a pause or resume event is queued and cleared when the worker handles it. While
   * either is pending, postEvent drops most other input.
   */
  private boolean pauseRequested;
  private boolean resumeRequested;
  private static boolean screenChanged;
  public static int frameDelayMs=1000;
  private static Random random=new Random();
  private static SoundManager soundManager;
  private Thread workerThread;
  private Thread startThread;
  public volatile boolean ready;
  /**
   * Type of the last accepted event, or a lifecycle type set by clearKeyQueue. It decides whether
   * a release that follows a pause is dropped.
   */
  private int lastEvent;
  public volatile boolean switchingScreen;
  public int pendingEvent;
  public int status=0;
  /**
   * While true, the worker leaves queued events for a later pass. It is reset after every pass.
   */
  public static boolean queueBlocked;

  /**
   * Registers itself with Canvas2.midlet and instance, so it must be constructed before any
   * Canvas2 screen reads midlet.
   */
  public GameMidlet()
  {
    destroyed=false;
    ready=false;
    lastEvent=-1;
    switchingScreen=firstKeyAfterPause=suspended=false;
    renderEnabled=true;
    firstStart=true;
    eventQueue=new long[8];
    pauseRequested=resumeRequested=false;
    instance=this;
    Canvas2.midlet=this;
  }

  /**
   * Creates the shared SoundManager on the first call and returns that same object on every later
   * call.
   */
  public static final SoundManager getSoundManager()
  {
    if(soundManager==null)
    {
      soundManager=new SoundManager();
    }
    return soundManager;
  }

  /**
   * Drops every queued event, then re-queues a pending pause and then a pending resume, so
   * lifecycle requests still reach the worker loop.
   */
  public final void clearKeyQueue()
  {
    queueSize=0;
    if(pauseRequested)
    {
      synchronized(eventQueue)
      {
        // Packs event type 2 in the high word and key code -1 (0xFFFFFFFF) in the low word, the
        // same entry postEvent(-1,2) would store.
        eventQueue[queueSize++]=0x2FFFFFFFFL;
      }
      lastEvent=2;
    }
    if(resumeRequested)
    {
      synchronized(eventQueue)
      {
        eventQueue[queueSize++]=0x4FFFFFFFFL;
      }
      lastEvent=4;
    }
  }

  /**
   * When the Version-Tag attribute starts with "1", the version comes from a build attribute.
   * Otherwise it comes from MIDlet-Version.
   */
  public final String getAppVersion()
  {
    String str=getAppProperty("Version-Tag");
    if(str!=null&&(""+str.charAt(0)).equals("1"))
    {
      str=getAppProperty("JAMDAT-BUILD");
    }
    else
    {
      str=getAppProperty("MIDlet-Version");
    }
    return str;
  }

  /**
   * Moves startTime forward by the paused span so elapsed time leaves out the pause. With start
   * 1000, a pause at 5000 and a resume at 8000, startTime becomes 8000-5000+1000=4000, and elapsed
   * time at 8000 is 4000, the same as at the pause. Without a pending pause, the clock restarts
   * from zero.
   */
  public final void resumeClock()
  {
    if(pauseTime!=0L)
    {
      startTime=System.currentTimeMillis()-pauseTime+startTime;
      pauseTime=0L;
      return;
    }
    startTime=System.currentTimeMillis();
  }

  /**
   * Only the first pause is recorded, so repeated calls keep the earliest freeze time.
   */
  public final void pauseClock()
  {
    if(pauseTime==0L)
    {
      pauseTime=System.currentTimeMillis();
    }
  }

  public final void startApp()
  {
    startGame();
  }

  /**
   * The first call creates and shows the base canvas with two empty labels, then starts the start
   * thread in run(). Later calls, when the platform resumes the app, queue a resume only if a
   * pause is pending or the game is suspended.
   */
  private final void startGame()
  {
    if(startThread==null&&firstStart)
    {
      startTime=System.currentTimeMillis();
      startThread=new Thread(this);
      Canvas2.canvas=new Canvas2();
      Canvas2.canvas.setLabel(0,"",null,0);
      Canvas2.canvas.setLabel(1,"",null,0);
      Display.getDisplay(this).setCurrent(Canvas2.canvas);
      startThread.start();
      return;
    }
    if(pauseRequested||suspended)
    {
      postEvent(-1,4);
    }
  }

  /**
   * Ignored until the worker clears firstStart after loading, and while already suspended or
   * destroyed. Setting firstKeyAfterPause lets postEvent drop a stray key release after the
   * resume.
   */
  public final void pauseApp()
  {
    if(!suspended&&!firstStart&&!destroyed)
    {
      firstKeyAfterPause=true;
      postEvent(-1,2);
    }
  }

  /**
   * Reports state 4 only once. The destroyed flag also ends the worker loop.
   */
  public final void destroyApp(boolean force) throws MIDletStateChangeException
  {
    if(!destroyed)
    {
      destroyed=true;
      onStateChange(4);
    }
  }

  /**
   * Reports state 4 even if destroyApp already has, then tells the platform the MIDlet is done.
   */
  public void shutdown()
  {
    destroyed=true;
    onStateChange(4);
    System.gc();
    notifyDestroyed();
  }

  /**
   * With the attribute absent or "auto" the mode is 7, so the saved choice, then the device
   * locale, then the menu are tried. "detect" gives 3 and "menu" gives 1. Any other value is taken
   * as the language code itself. Each later step runs only while language is still null.
   */
  private final void selectLanguage()
  {
    // bit 4: saved choice, bit 2: device locale, bit 1: selection menu
    int mode=0;
    String property=getAppProperty("MIDlet-Language");
    if(property==null||property.equals("auto"))
    {
      mode=7;
    }
    else if(property.equals("detect"))
    {
      mode=3;
    }
    else if(property.equals("menu"))
    {
      mode=1;
    }
    if(mode==0)
    {
      language=property;
    }
    else
    {
      if((mode&0x4)!=0)
      {
        loadSavedLanguage();
      }
      if((mode&0x2)!=0&&language==null)
      {
        String locale = System.getProperty("microedition.locale");
        if(locale!=null)
        {
          // Keeps the first two characters of the locale, so "en-US" becomes "en".
          language=locale.substring(0,2);
        }
        if(language!=null)
        {
          // A locale language not listed in languageOptions[0] is discarded, so the menu step can
          // still ask.
          boolean found=false;
          String[] codes=languageOptions[0];
          for(int i=0;i<codes.length;i++)
          {
            if(!codes[i].equals(language))
            {
              continue;
            }
            found=true;
            break;
          }
          if(!found)
          {
            language=null;
          }
        }
      }
      if((mode&0x1)!=0&&language==null)
      {
        Form form=new Form("Language selection");
        form.append(new ChoiceGroup("Select your language",ChoiceGroup.EXCLUSIVE,languageOptions[1],null));
        form.addCommand(new Command("Done",Command.BACK,1));
        form.setCommandListener(this);
        Display.getDisplay(this).setCurrent(form);
        // Blocks the start thread until commandAction sets language and notifies. The loop keeps
        // it waiting through wakeups that leave language null.
        synchronized(languageOptions)
        {
          while(language==null)
          {
            try
            {
              languageOptions.wait();
            }
            catch(InterruptedException iex)
            {
            }
          }
        }
      }
    }
  }

  /**
   * Both threads run this method and branch on which thread is current. The start thread finishes
   * setup and returns. The worker thread runs the game until destroyed.
   */
  public final void run()
  {
    if(Thread.currentThread()==startThread)
    {
      selectLanguage();
      workerThread = new Thread(this);
      workerThread.setPriority(Thread.MIN_PRIORITY);
      try
      {
        Thread.sleep(5L);
      }
      catch(InterruptedException iex)
      {
      }
      Canvas2.initCanvas();
      // Stage 0 is reported after the canvas is initialized and before the worker starts.
      onStateChange(0);
      Canvas2.refresh();
      workerThread.start();
      Canvas2.started=true;
      // Set before the notify, so the worker waiting on the canvas can't miss it.
      ready=true;
      synchronized(Canvas2.canvas)
      {
        Canvas2.canvas.notify();
      }
      return;
    }

    // Until loading finishes and a language is chosen, the worker keeps ticking Canvas2 with the
    // elapsed clock and repaints whenever it is flagged.
    while(!Canvas2.loaded||language==null)
    {
      if(Canvas2.needsRepaint)
      {
        Canvas2.canvas.repaint();
        Canvas2.canvas.serviceRepaints();
      }
      synchronized(lock)
      {
        Canvas2.tick(System.currentTimeMillis()-startTime);
      }
    }
    // Waits for the start thread to publish ready, which is set just before its notify.
    synchronized(Canvas2.canvas)
    {
      while(!ready)
      {
        try
        {
          Canvas2.canvas.wait();
        }
        catch(InterruptedException iex)
        {
        }
      }
    }
    Canvas2.loadAssets();
    onStateChange(1);
    // Stage 1 runs before the first switch, so nextScreen must be set by then or switchScreen
    // fails on it.
    switchScreen();
    // Clearing firstStart lets pauseApp post pause events from now on.
    firstStart=false;
    startThread=null;
    while(!destroyed)
    {
      synchronized(lock)
      {
        while(queueSize>0&&!queueBlocked)
        {
          int keyCode;
          int eventType;
          long entry;
          synchronized(eventQueue)
          {
            entry=eventQueue[0];
            keyCode=(int)(entry&0xFFFFFFFFL);
            // The low word cast back to int restores negative key codes, so the -1 packed by
            // lifecycle events comes out as -1.
            eventType=(int)(entry>>32);
            // Shifts the remaining entries down one slot, so the oldest event always sits at index
            // 0.
            if(queueSize>1)
            {
              eventQueue[0]=eventQueue[1];
              eventQueue[1]=eventQueue[2];
              eventQueue[2]=eventQueue[3];
              eventQueue[3]=eventQueue[4];
              eventQueue[4]=eventQueue[5];
              eventQueue[5]=eventQueue[6];
              eventQueue[6]=eventQueue[7];
            }
            --queueSize;
          }
          // Types 0 and 1 go to the current screen as press and release. Type 2 suspends and type
          // 4 resumes. Any other type is dropped.
          switch(eventType)
          {
            case 0:
            {
              currentScreen.onKeyPressed(keyCode);
              break;
            }
            case 1:
            {
              currentScreen.onKeyReleased(keyCode);
              break;
            }
            case 2:
            {
              pauseRequested=false;
              suspended=true;
              renderEnabled=false;
              // Keeps an earlier freeze time, as pauseClock does.
              if(pauseTime==0L)
              {
                pauseTime=System.currentTimeMillis();
              }
              onStateChange(2);
              firstKeyAfterPause=true;
              break;
            }
            case 4:
            {
              resumeRequested=false;
              // A resume only acts if a pause was actually processed.
              if(suspended)
              {
                onStateChange(3);
                try
                {
                  Thread.sleep(1L);
                }
                catch(InterruptedException iex)
                {
                }
                Canvas2.refresh();
                suspended=false;
                renderEnabled=true;
                // With no switch pending, the current screen is shown again if something else took
                // the display during the pause.
                if(nextScreen==currentScreen&&Display.getDisplay(this).getCurrent()!=currentScreen)
                {
                  Display.getDisplay(this).setCurrent(currentScreen);
                }
              }
            }
          }
        }
        queueBlocked=false;
      }
      try
      {
        Thread.sleep(10L);
      }
      catch(Exception ex)
      {
      }
      // While suspended, the loop only sleeps and drains events.
      if(!renderEnabled)
      {
        continue;
      }
      synchronized(lock)
      {
        // The first update after a switch marks the screen ready, so key events are accepted only
        // after the new screen has updated once.
        if(screenChanged)
        {
          screenChanged=false;
          screenReady=true;
        }
        currentScreen.update(getElapsedTime());
      }
      if(destroyed)
      {
        break;
      }
      if(Canvas2.needsRepaint)
      {
        currentScreen.repaint();
        currentScreen.serviceRepaints();
      }
      // A switch happens only when setNextScreen asked for a different screen.
      if(nextScreen==currentScreen)
      {
        continue;
      }
      synchronized(lock)
      {
        switchScreen();
      }
    }
  }

  /**
   * While a pause is pending only a resume is accepted, and while a resume is pending everything
   * is dropped. Key events are dropped while suspended or while the screen is not ready. Presses
   * stop at 5 queued entries and releases at 6. For the first key event after a pause, a release
   * is dropped unless the last event was a press, so only a release whose press was also seen
   * passes. Pause and resume entries skip these caps.
   */
  public void postEvent(int keyCode,int eventType)
  {
    if(pauseRequested&&eventType!=4)
    {
      return;
    }
    if(resumeRequested)
    {
      return;
    }
    if(eventType==2)
    {
      pauseRequested=true;
    }
    if(eventType==4)
    {
      resumeRequested=true;
    }
    if(eventType==0||eventType==1)
    {
      if(suspended||!screenReady)
      {
        return;
      }
      if(eventType==0&&queueSize>=5)
      {
        return;
      }
      if(queueSize==6)
      {
        return;
      }
      if(firstKeyAfterPause)
      {
        firstKeyAfterPause=false;
        if(eventType==1&&lastEvent!=0)
        {
          lastEvent=eventType;
          return;
        }
      }
    }
    synchronized(eventQueue)
    {
      // high word holds the event type, low word the key code
      eventQueue[queueSize++]=(keyCode&0xFFFFFFFFL)|((long)eventType<<32);
    }
    lastEvent=eventType;
  }

  public static void setScreenReady(boolean valid)
  {
    screenReady=valid;
  }

  public void onStateChange(int newState)
  {
  }

  /**
   * While paused, the value stays fixed. With start 1000 and a pause at 5000, it reports 4000
   * until the resume.
   */
  public long getElapsedTime()
  {
    long l;
    if(pauseTime!=0L)
    {
      l=pauseTime-startTime;
    }
    else
    {
      l=System.currentTimeMillis()-startTime;
    }
    return l;
  }

  public Canvas2 getCurrentScreen()
  {
    return currentScreen;
  }

  /**
   * Only records the target. The worker performs the switch later and blocks keys until then.
   */
  public void setNextScreen(Canvas2 screen)
  {
    if(currentScreen==screen)
    {
      return;
    }
    screenReady=false;
    nextScreen=screen;
  }

  /**
   * Clears the old screen's pending repaint and dirty rectangle and deactivates it before the new
   * one is activated and shown. screenChanged is set last, so the next update marks the screen
   * ready.
   */
  private void switchScreen()
  {
    switchingScreen=true;
    if(currentScreen!=null)
    {
      Canvas2.needsRepaint=false;
      Canvas2.dirtyRect[0]=0;
      Canvas2.dirtyRect[1]=0;
      Canvas2.dirtyRect[2]=0;
      Canvas2.dirtyRect[3]=0;
      currentScreen.setActive(false);
    }
    nextScreen.setActive(true);
    currentScreen=nextScreen;
    Canvas2.refresh();
    Display.getDisplay(this).setCurrent(currentScreen);
    switchingScreen=false;
    screenChanged=true;
  }

  /**
   * Splits on any single character in delimiters. Adjacent delimiters give empty strings, and a
   * trailing delimiter adds nothing: "a,,b," with "," gives "a", "", "b". An empty text gives one
   * empty string.
   */
  public static final Vector split(String text,String delimiters)
  {
    Vector vector = new Vector();
    int i=0;
    int j=0;
    int length=text.length();
    if(length==0)
    {
      vector.addElement("");
      return vector;
    }
    while(i<length)
    {
      while(j<length&&delimiters.indexOf(text.charAt(j))<0)
      {
        ++j;
      }
      if(j<length)
      {
        vector.addElement(text.substring(i,j));
      }
      else
      {
        vector.addElement(text.substring(i));
      }
      i=j+1;
      j=i;
    }
    return vector;
  }

  /**
   * For start >= 0 the result is in start..stop. For negative bounds, -5..-2 maps the draw to 2..5
   * and negates it. For a range spanning zero, a draw i in 0..stop-start-1 that exceeds stop is
   * folded to stop-i, which makes it negative.
   */
  public static final int randomRange(int start,int stop)
  {
    int i=random.nextInt();
    if(start>=0)
    {
      return Math.abs(i)%(stop-start+1)+start;
    }
    if(stop>=0)
    {
      i=Math.abs(i)%(stop-start);
      return i>stop?stop-i:i;
    }
    int negStart=-start;
    int negStop=-stop;
    return -(Math.abs(i)%(negStart-negStop+1)+negStop);
  }

  /**
   * The leading "/" makes the name relative to the resource root. Any failure returns null.
   */
  public static final Image loadImage(String name)
  {
    Image image=null;
    try
    {
      image=Image.createImage("/"+name);
    }
    catch(Exception ex)
    {
    }
    return image;
  }

  /**
   * Mode 0 replaces the store with one record holding data. Mode 1 reads the most recently added
   * record. On failure or any other mode, the passed array comes back unchanged.
   */
  public static final byte[] accessRecord(byte accessMode,String storeName,byte[] data)
  {
    RecordStore store=null;
    try
    {
      if(accessMode==0)
      {
        try
        {
          // A store that does not exist yet is not an error here.
          RecordStore.deleteRecordStore(storeName);
        }
        catch(RecordStoreException ex)
        {
        }
        store=RecordStore.openRecordStore(storeName,true);
        store.addRecord(data,0,data.length);
      }
      else if(accessMode==1)
      {
        store=RecordStore.openRecordStore(storeName,false);
        // Mode 0 leaves a single record, so the newest id is that record.
        data=store.getRecord(store.getNextRecordID()-1);
      }
    }
    catch(RecordStoreException ex)
    {
    }
    finally
    {
      // The store is closed on every path, even if reading or writing failed.
      if(store!=null)
      {
        try
        {
          store.closeRecordStore();
        }
        catch(RecordStoreException ex)
        {
        }
      }
    }
    return data;
  }

  /**
   * With no saved choice, accessRecord returns the null it was given and language stays unchanged.
   */
  public static final void loadSavedLanguage()
  {
    byte[] data=accessRecord((byte)1,"lang",null);
    if(data!=null)
    {
      language=new String(data);
    }
  }

  /**
   * Maps the selected index of the form's first item to the code at the same index of
   * languageOptions[0], which parallels the names in languageOptions[1]. It then restores the
   * display and wakes the start thread waiting in selectLanguage.
   */
  public void commandAction(Command command, Displayable displayable)
  {
    int index = ((ChoiceGroup)((Form)displayable).get(0)).getSelectedIndex();
    language=languageOptions[0][index];
    // The choice is kept for the next start, where mode bit 4 reads it back.
    accessRecord((byte)0,"lang",language.getBytes());
    Display.getDisplay(this).setCurrent(currentScreen!=null?currentScreen:Canvas2.canvas);
    synchronized(languageOptions)
    {
      languageOptions.notify();
    }
  }
}
