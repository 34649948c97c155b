/*
 * Registers sounds and plays one at a time. playSound stops every player, then plays a tone entry
 * directly or starts a cached or newly created player. Before a new player is created, the least
 * recently started open player is closed once 3 are open. All vectors are static, so every
 * instance shares the same sounds and players. Sound and vibration can each be turned off.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * sounds, players and startsSincePlayed are parallel vectors indexed by sound id. At most 3 players
 * stay open, and startsSincePlayed counts how many starts each sound has missed, for eviction.
 */
public class SoundManager implements PlayerListener
{
  public static Vector startsSincePlayed=new Vector(3);
  private boolean soundEnabled;
  private boolean vibrationEnabled;
  private static long vibrateUntil;
  public static Vector sounds=new Vector(3);
  public static Vector players=new Vector(3);

  public SoundManager()
  {
    soundEnabled=true;
    vibrationEnabled=true;
  }

  /**
   * Option 0 controls sound and 1 controls vibration. Other options are ignored.
   */
  public void setOption(int option,boolean enabled)
  {
    if(option==0)
    {
      soundEnabled=enabled;
    }
    else if(option==1)
    {
      vibrationEnabled=enabled;
    }
  }

  /**
   * Each entry holds the bytes, the MIME type and a Short. The id is the entry's index, or -1 if
   * adding threw.
   */
  public int addSound(byte[] data,String mime)
  {
    int soundId=-1;
    try
    {
      Object[] sound=new Object[3];
      sound[0]=data;
      sound[1]=mime;
      sound[2]=new Short((short)100);
      sounds.addElement(sound);
      players.addElement(null);
      startsSincePlayed.addElement(new Integer(0));
      soundId=sounds.size()-1;
    }
    catch(Throwable ex)
    {
    }
    return soundId;
  }

  /**
   * Stopping all players first means at most one sound plays at a time.
   */
  public void playSound(int soundId,int loopCount,int flags)
  {
    if(!soundEnabled||!isValidSound(soundId))
    {
      return;
    }
    try
    {
      stopAll();
      if(sounds.elementAt(soundId) instanceof Long)
      {
        // tone: high word is the note, low word the duration
        long tone=((Long)sounds.elementAt(soundId)).longValue();
        Manager.playTone((int)(tone>>>32),(int)(tone&0xFFFFFFFFL),300);
        return;
      }
      if(players.elementAt(soundId)!=null)
      {
        Player player=(Player)players.elementAt(soundId);
        // A cached player is stepped up to PREFETCHED before starting.
        if(player.getState()==Player.UNREALIZED)
        {
          player.realize();
        }
        if(player.getState()==Player.REALIZED)
        {
          player.prefetch();
        }
        if(player.getState()==Player.PREFETCHED)
        {
          player.setLoopCount(loopCount);
          player.start();
          resetPlayCounters(soundId);
        }
      }
      else
      {
        // With 3 or more players open, closes the one with the highest counter. If every counter
        // is 0, the id is -1 and closePlayer ignores it.
        if(isPlayerLimitReached())
        {
          closePlayer(findOldestSound());
        }
        Player player=Manager.createPlayer(new ByteArrayInputStream((byte[])((Object[])sounds.elementAt(soundId))[0]),(String)((Object[])sounds.elementAt(soundId))[1]);
        players.setElementAt(player,soundId);
        player.realize();
        player.prefetch();
        player.addPlayerListener(this);
        player.setLoopCount(loopCount);
        player.start();
        resetPlayCounters(soundId);
      }
    }
    catch(Throwable ex)
    {
      // A player that failed to realize, prefetch or start is closed, so it holds nothing.
      closePlayer(soundId);
    }
  }

  /**
   * Stops only a started player and rewinds it, so the next start plays from the beginning. Any
   * error closes every player.
   */
  public void stopSound(int soundId)
  {
    if(!isValidSound(soundId))
    {
      return;
    }
    if(!isPlaying(soundId))
    {
      return;
    }

    Player player=(Player)players.elementAt(soundId);
    try
    {
      if(player.getState()==Player.STARTED)
      {
        player.stop();
        if(player.getMediaTime()>0L)
        {
          player.setMediaTime(0L);
        }
        Thread.sleep(10L);
      }
    }
    catch(Throwable ex)
    {
      closeAllPlayers();
    }
  }

  /**
   * Returns true only if the sound's player exists and is in the STARTED state.
   */
  public boolean isPlaying(int soundId)
  {
    if(!isValidSound(soundId))
    {
      return false;
    }
    if(players.elementAt(soundId)!=null&&((Player)players.elementAt(soundId)).getState()==Player.STARTED)
    {
      return true;
    }
    return false;
  }

  public void stopAll()
  {
    for(int i=0;i<players.size();++i)
    {
      stopSound(i);
    }
  }

  /**
   * Closes players before emptying the vectors, so the next addSound starts again at id 0.
   */
  public void clearSounds()
  {
    for(int i=0;i<players.size();++i)
    {
      closePlayer(i);
    }
    sounds.removeAllElements();
    players.removeAllElements();
    startsSincePlayed.removeAllElements();
  }

  /**
   * Also records when the vibration will end.
   */
  public void vibrate(int model,int duration,MIDlet midlet)
  {
    if(!vibrationEnabled)
    {
      return;
    }
    Display.getDisplay(midlet).vibrate(duration);
    vibrateUntil=System.currentTimeMillis()+duration;
  }

  public void reset()
  {
  }

  public void playerUpdate(Player player,String event,Object eventData)
  {
  }

  private void closeAllPlayers()
  {
    for(int i=0;i<players.size();++i)
    {
      closePlayer(i);
    }
    System.gc();
  }

  /**
   * Nulling the slot makes the next playSound create a fresh player. If closing throws, the slot
   * keeps the old player.
   */
  private void closePlayer(int soundId)
  {
    if(!isValidSound(soundId))
    {
      return;
    }
    Player player=(Player)players.elementAt(soundId);
    if(player==null)
    {
      return;
    }
    try
    {
      if(player.getState()==Player.STARTED)
      {
        player.stop();
      }
      player.close();
      players.setElementAt(null,soundId);
    }
    catch(Throwable ex)
    {
    }
  }

  /**
   * An id must fit all three vectors and have a player or registered data.
   */
  private boolean isValidSound(int soundId)
  {
    if(soundId<0||soundId>=players.size()||soundId>=sounds.size())
    {
      return false;
    }
    if(soundId>=startsSincePlayed.size())
    {
      return false;
    }
    if(players.elementAt(soundId)==null&&sounds.elementAt(soundId)==null)
    {
      return false;
    }
    return true;
  }

  /**
   * The sound just started drops to 0 and every other sound goes up by 1: counters 0,2,1 become
   * 1,0,2 when sound 1 starts.
   */
  private void resetPlayCounters(int soundId)
  {
    for(int i=0;i<startsSincePlayed.size();++i)
    {
      if(startsSincePlayed.elementAt(i)==null)
      {
        continue;
      }
      if(i==soundId)
      {
        startsSincePlayed.setElementAt(new Integer(0),i);
        continue;
      }
      startsSincePlayed.setElementAt(new Integer(((Integer)startsSincePlayed.elementAt(i)).intValue()+1),i);
    }
  }

  private int findOldestSound()
  {
    int oldestSound=-1;
    int oldestCount=0;
    for(int i=0;i<startsSincePlayed.size();++i)
    {
      // Only open players count, and only a strictly higher count wins, so ties keep the lowest id.
      if(players.elementAt(i)==null||((Integer)startsSincePlayed.elementAt(i)).intValue()<=oldestCount)
      {
        continue;
      }
      oldestSound=i;
      oldestCount=((Integer)startsSincePlayed.elementAt(i)).intValue();
    }
    return oldestSound;
  }

  /**
   * Counts open players only and ignores empty slots.
   */
  private boolean isPlayerLimitReached()
  {
    int activePlayerCount=0;
    for(int i=0;i<players.size();++i)
    {
      if(players.elementAt(i)==null)
      {
        continue;
      }
      ++activePlayerCount;
    }
    return activePlayerCount>=3;
  }
}
