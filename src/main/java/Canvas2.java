/*
 * Paints the loading screen and gives every screen its shared plumbing: key events are filtered
 * and forwarded to the midlet, one static dirty rectangle grows until paint clears it, and
 * resource packs are parsed into a static table keyed by id. selectPack must run before any
 * getter, because entry reads the selected pack without a null check. Getters then fall back
 * through the pack ids given at load time, and those packs must be loaded too. The text helpers
 * measure and draw with font pairs from getFont, each a Font and its colour.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen 240x320 base of every screen, and the loading canvas itself. It turns the host's keys
 * into the screens' codes, keeps the dirty area and the two soft keys, and reads the resource
 * packs.
 *
 * Packs are plain text files /packs/<id>.txt, one entry a line: "<entry> <kind> <value>". Kinds: t
 * text, l text list split on '|' (in both "\n" is a line break), i Integer, n int[] (points, rects,
 * sizes), s sprite, f font, a sound. The art is a placeholder drawn in code: a sprite
 * "w,h,c0,c1,.." is a plain w x h rectangle per frame, one colour per frame; a font
 * "size,style,colour" is the system font in that colour; a sound "mime,samples" is a tiny silent
 * WAV file made here. A pack loaded with data falls back to the packs it names for entries it
 * lacks.
 */
public class Canvas2 extends Canvas
{
  /**
   * Receives every posted key event, so it must be set before the first key arrives.
   */
  public static GameMidlet midlet;
  public static Canvas2 canvas;
  public static boolean started;
  public static boolean loaded;
  /**
   * Set by repaintArea and cleared by paint.
   */
  public static boolean needsRepaint;
  /**
   * Union of every area asked for since the last paint. paint zeroes it, so the next repaintArea
   * starts a fresh area.
   */
  public static int[] dirtyRect=new int[4];
  public static Image busyImage;
  /**
   * Indexed by key 0 or 1 as given to setLabel. The labels start empty, so painting before any
   * setLabel finds strings rather than null.
   */
  public int[] softKeyStyles=new int[2];
  public String[] softKeyLabels={"",""};
  /**
   * Maps an Integer pack id to an Object[] pair: the entry table (Integer entry id to parsed
   * value) and the short[] of fallback pack ids, which may be null.
   */
  private static Hashtable packs=new Hashtable();
  /**
   * The pair of the pack chosen by selectPack; null after releaseAll or once the chosen pack is
   * freed.
   */
  private static Object[] current;

  public Canvas2()
  {
    setFullScreenMode(true);
  }

  public static void initCanvas()
  {
    // The 24x24 busy mark drawn while a screen loads: a placeholder rectangle.
    busyImage=Image.createImage(24,24);
    Graphics g=busyImage.getGraphics();
    g.setColor(0xFFCC00);
    g.fillRect(0,0,24,24);
    g.setColor(0x710000);
    g.fillRect(6,6,12,12);
    // loaded marks that the busy image now exists, and the full refresh makes the next paint cover
    // the whole screen.
    loaded=true;
    refresh();
  }

  public static void tick(long elapsedTime)
  {
    try
    {
      // elapsedTime is unused. Each tick only pauses the thread for 10 ms, and an interrupt just
      // ends the pause early.
      Thread.sleep(10L);
    }
    catch(InterruptedException iex)
    {
    }
  }

  public static void loadAssets()
  {
    // The game starts with no pack loaded and the whole screen to paint.
    releaseAll();
    refresh();
  }

  /**
   * Empty hooks for the screens to override; the base canvas itself reacts to nothing.
   */
  public void setActive(boolean active)
  {
  }

  public void update(long elapsedTime)
  {
  }

  public void onKeyPressed(int keyCode)
  {
  }

  public void onKeyReleased(int keyCode)
  {
  }

  public void drawScreen(Graphics g)
  {
    // Clears all of 240x320 to black, then centres the busy image at (120,160) once initCanvas has
    // made it.
    g.setColor(0);
    g.fillRect(0,0,240,320);
    if(busyImage!=null)
    {
      g.drawImage(busyImage,120,160,Graphics.HCENTER|Graphics.VCENTER);
    }
  }

  public void paintSoftKeys(Graphics g)
  {
  }

  public void paint(Graphics g)
  {
    // The dirty state is reset before drawing, so a repaintArea made during drawScreen or
    // paintSoftKeys starts a new area for the next frame instead of being wiped.
    needsRepaint=false;
    dirtyRect[0]=dirtyRect[1]=dirtyRect[2]=dirtyRect[3]=0;
    drawScreen(g);
    paintSoftKeys(g);
  }

  protected void keyPressed(int keyCode)
  {
    // Presses post event 0 and releases post event 1, both through the same key mapping.
    postKey(keyCode,0);
  }

  protected void keyReleased(int keyCode)
  {
    postKey(keyCode,1);
  }

  private void postKey(int keyCode,int event)
  {
    int code=keyCode;
    // Two raw key codes become the fixed screen codes -9996 and -9997. Digit, star and pound keys
    // pass through as their own codes.
    if(keyCode==-6||keyCode==-7)
    {
      code=keyCode==-6?-9996:-9997;
    }
    else if(!(keyCode>=KEY_NUM0&&keyCode<=KEY_NUM9||keyCode==KEY_STAR||keyCode==KEY_POUND))
    {
      // Any other key is read as a game action. Only the four directions are posted, as UP, LEFT,
      // RIGHT or DOWN; anything else is dropped.
      code=getGameAction(keyCode);
      if(code!=UP&&code!=LEFT&&code!=RIGHT&&code!=DOWN)
      {
        return;
      }
    }
    midlet.postEvent(code,event);
  }

  public void setLabel(int key,String text,int[] rect,int style)
  {
    // The label is stored at once, but only rect is marked dirty. With rect null nothing is
    // marked, which is why clearSoftKeys follows up with a full refresh.
    softKeyStyles[key]=style;
    softKeyLabels[key]=text;
    if(rect!=null)
    {
      repaintRegion(rect);
    }
  }

  public void clearSoftKeys()
  {
    setLabel(0,"",null,0);
    setLabel(1,"",null,0);
    refresh();
  }

  // dirty area: x, y, width, height; width 0 is empty
  public static void repaintArea(int x,int y,int w,int h)
  {
    // If an area is already dirty, the two are merged into their bounding box: dirty (10,10,20,20)
    // plus (0,50,5,5) gives x2 30, y2 55 and the area (0,10,30,45). If the width is 0, the new
    // area is stored as given.
    if(dirtyRect[2]!=0)
    {
      int x2=Math.max(dirtyRect[0]+dirtyRect[2],x+w);
      int y2=Math.max(dirtyRect[1]+dirtyRect[3],y+h);
      x=Math.min(dirtyRect[0],x);
      y=Math.min(dirtyRect[1],y);
      w=x2-x;
      h=y2-y;
    }
    dirtyRect[0]=x;
    dirtyRect[1]=y;
    dirtyRect[2]=w;
    dirtyRect[3]=h;
    needsRepaint=true;
  }

  public static void repaintRegion(int[] rect)
  {
    repaintArea(rect[0],rect[1],rect[2],rect[3]);
  }

  public static void refresh()
  {
    repaintArea(0,0,240,320);
  }

  public static void loadResource(short id,short[] data)
  {
    Hashtable entries=new Hashtable();
    // A missing pack file still registers the pack, with an empty table, so selectPack and the
    // fallbacks can still find it.
    InputStream is=Canvas2.class.getResourceAsStream("/packs/"+id+".txt");
    if(is!=null)
    {
      try
      {
        InputStreamReader reader=new InputStreamReader(is,"UTF-8");
        StringBuffer text=new StringBuffer();
        int c;
        // Carriage returns are dropped, so files with CRLF line ends split cleanly on \n.
        while((c=reader.read())!=-1)
        {
          if(c!='\r')
          {
            text.append((char)c);
          }
        }
        reader.close();
        Vector lines=GameMidlet.split(text.toString(),"\n");
        for(int i=0;i<lines.size();i++)
        {
          String line=(String)lines.elementAt(i);
          if(line.length()>0&&line.charAt(0)!='#')
          {
            int at=line.indexOf(' ');
            // The id runs up to the first space, the kind is the single character after it, and
            // the value starts two characters later, past the space after the kind: "5 t Hello"
            // stores "Hello" under 5. Any exception ends the read and keeps the entries parsed
            // before it.
            entries.put(Integer.valueOf(line.substring(0,at)),parseEntry(line.charAt(at+1),line.substring(at+3)));
          }
        }
      }
      catch(Exception ex)
      {
      }
    }
    // Loading the same id again replaces the old pack.
    packs.put(new Integer(id),new Object[]{entries,data});
  }

  private static Object parseEntry(char kind,String value)
  {
    if(kind=='t')
    {
      return unescape(value);
    }
    // Lists split on '|'; every other kind except text splits on ','.
    Vector parts=GameMidlet.split(value,kind=='l'?"|":",");
    if(kind=='l')
    {
      String[] list=new String[parts.size()];
      for(int i=0;i<list.length;i++)
      {
        list[i]=unescape((String)parts.elementAt(i));
      }
      return list;
    }
    if(kind=='a')
    {
      // A sound is stored as {WAV bytes, mime text}. The value gives the mime text first and the
      // sample count second.
      return new Object[]{silentWav(Integer.parseInt((String)parts.elementAt(1))),parts.elementAt(0)};
    }
    int[] ints=new int[parts.size()];
    for(int i=0;i<ints.length;i++)
    {
      String part=(String)parts.elementAt(i);
      // A part starting with # is read as hexadecimal, so a colour can be written #FF0000; any
      // other part is decimal.
      ints[i]=part.startsWith("#")?Integer.parseInt(part.substring(1),16):Integer.parseInt(part);
    }
    if(kind=='i')
    {
      return new Integer(ints[0]);
    }
    if(kind=='s')
    {
      // The sprite "8,4,#FF0000,#00FF00" becomes {{8,4},{0xFF0000,0x00FF00}}: two frames, one
      // colour each.
      int[] colours=new int[ints.length-2];
      System.arraycopy(ints,2,colours,0,colours.length);
      return new Object[]{new int[]{ints[0],ints[1]},colours};
    }
    if(kind=='f')
    {
      // Font.getFont takes style before size, so the value order size,style,colour is swapped
      // here. The colour is kept beside the font as an Integer.
      return new Object[]{Font.getFont(Font.FACE_PROPORTIONAL,ints[1],ints[0]),new Integer(ints[2])};
    }
    // Kind n, and any kind not matched above, returns the whole int array.
    return ints;
  }

  private static String unescape(String text)
  {
    StringBuffer out=new StringBuffer();
    for(int i=0;i<text.length();i++)
    {
      // Only a backslash followed by n becomes a line break. A lone trailing backslash, or any
      // other escape, is copied as it is.
      if(text.charAt(i)=='\\'&&i+1<text.length()&&text.charAt(i+1)=='n')
      {
        out.append('\n');
        i++;
      }
      else
      {
        out.append(text.charAt(i));
      }
    }
    return out.toString();
  }

  // A placeholder sound: a mono 8-bit 8 kHz WAV file of silence.
  private static byte[] silentWav(int samples)
  {
    byte[] wav=new byte[44+samples];
    // Eleven ints make the 44 header bytes. The RIFF size field is 36 + samples, the file length
    // less its first eight bytes, and the last field is the data length.
    int[] header={0x46464952,36+samples,0x45564157,0x20746D66,16,0x10001,8000,8000,0x80001,0x61746164,samples};
    for(int i=0;i<header.length;i++)
    {
      for(int b=0;b<4;b++)
      {
        // Each int is written low byte first, as WAV requires, at offset four times its index.
        wav[i*4+b]=(byte)(header[i]>>(8*b));
      }
    }
    for(int i=44;i<wav.length;i++)
    {
      wav[i]=(byte)0x80;
    }
    return wav;
  }

  public static void selectPack(short id)
  {
    // An id that was never loaded selects null, and the next getter then fails.
    current=(Object[])packs.get(new Integer(id));
  }

  public static void freeResource(short id)
  {
    // Hashtable.remove returns the removed pair. Comparing it with current by identity clears the
    // selection only when the freed pack is the one in use.
    if(packs.remove(new Integer(id))==current)
    {
      current=null;
    }
  }

  public static void releaseAll()
  {
    packs.clear();
    current=null;
  }

  private static Object entry(short id)
  {
    // Looks in the selected pack first, then in each fallback pack in the order given, and stops
    // at the first hit. An id found nowhere returns null.
    Object value=((Hashtable)current[0]).get(new Integer(id));
    short[] fallbacks=(short[])current[1];
    for(int i=0;value==null&&fallbacks!=null&&i<fallbacks.length;i++)
    {
      value=((Hashtable)((Object[])packs.get(new Integer(fallbacks[i])))[0]).get(new Integer(id));
    }
    return value;
  }

  public static String getText(short id)
  {
    return (String)entry(id);
  }

  public static Object getValue(short id)
  {
    return entry(id);
  }

  public static int[] getInts(short id)
  {
    // Returns a copy, so callers can change the numbers without altering the pack's stored array.
    // An absent id fails inside copyRect.
    return copyRect((int[])entry(id));
  }

  public static int[] getPoint(short id)
  {
    return getInts(id);
  }

  public static int[] getRect(short id)
  {
    return getInts(id);
  }

  public static int[] getSize(short id)
  {
    return getInts(id);
  }

  public static Object[] getObjects(short id)
  {
    return (Object[])entry(id);
  }

  public static Object[] getFont(short id)
  {
    return (Object[])entry(id);
  }

  // A layout: sprite tiled over rect.
  public static Object[] getLayout(short sprite,short rect)
  {
    return new Object[]{getObjects(sprite),getRect(rect)};
  }

  public static Object[] getSoundResource(short id)
  {
    return (Object[])entry(id);
  }

  /**
   * A sound pair holds the bytes at index 0 and the mime text at index 1, as parseEntry builds it.
   */
  public static byte[] getResourceData(Object[] sound)
  {
    return (byte[])sound[0];
  }

  public static String getResourceFormat(Object[] sound)
  {
    return (String)sound[1];
  }

  public static int getFontHeight(Object[] font)
  {
    return ((Font)font[0]).getHeight();
  }

  public static int textWidth(Object[] font,String text)
  {
    return ((Font)font[0]).stringWidth(text);
  }

  public static void drawText(Graphics g,Object[] font,String text,int x,int y,int anchor)
  {
    // A TOP anchor is added when no vertical anchor is given, so callers can pass only LEFT,
    // HCENTER or RIGHT.
    if((anchor&(Graphics.TOP|Graphics.BOTTOM|Graphics.BASELINE))==0)
    {
      anchor|=Graphics.TOP;
    }
    g.setFont((Font)font[0]);
    g.setColor(((Integer)font[1]).intValue());
    g.drawString(text,x,y,anchor);
  }

  /**
   * Breaks text at "\n" and, when wordWrap is set, at the last space that keeps a line within
   * bounds[2]; pages hold bounds[3] / line height lines.
   */
  public static Vector wrapText(String text,int[] bounds,Object[] font,boolean wordWrap)
  {
    Vector pages=new Vector();
    Vector page=new Vector();
    // Lines per page is the bounds height divided by the font height, at least one: height 100
    // with a 13-pixel font gives 7.
    int perPage=Math.max(1,bounds[3]/getFontHeight(font));
    Vector paragraphs=GameMidlet.split(text,"\n");
    for(int i=0;i<paragraphs.size();i++)
    {
      String rest=(String)paragraphs.elementAt(i);
      do
      {
        int end=rest.length();
        // When wrapping words, the cut moves back to the last space before it (a space at index 0
        // is never used); otherwise it moves back one character at a time. end stops at 1, so
        // every line takes at least one character and the loop always advances.
        while(end>1&&textWidth(font,rest.substring(0,end))>bounds[2])
        {
          int space=rest.lastIndexOf(' ',end-1);
          end=wordWrap&&space>0?space:end-1;
        }
        page.addElement(rest.substring(0,end));
        // Trimming drops the space at the cut, so the next line starts on a word.
        rest=rest.substring(end).trim();
        if(page.size()==perPage)
        {
          pages.addElement(page);
          page=new Vector();
        }
      }
      while(rest.length()>0);
    }
    // A final partial page is kept, and the result is never empty, so callers can always read page
    // 0.
    if(page.size()>0||pages.size()==0)
    {
      pages.addElement(page);
    }
    return pages;
  }

  public static void drawLines(Graphics g,Vector lines,int[] bounds,int anchor,Object[] font)
  {
    int x=bounds[0];
    if((anchor&Graphics.HCENTER)!=0)
    {
      // The anchor x moves to the middle or right edge of the bounds to match the anchor. Each
      // line then sits one font height below the one before it, starting at bounds[1].
      x+=bounds[2]/2;
    }
    else if((anchor&Graphics.RIGHT)!=0)
    {
      x+=bounds[2];
    }
    for(int i=0;i<lines.size();i++)
    {
      drawText(g,font,(String)lines.elementAt(i),x,bounds[1]+i*getFontHeight(font),anchor);
    }
  }

  public static void drawSprite(Graphics g,Object[] sprite,int x,int y,int frame)
  {
    if(sprite==null)
    {
      return;
    }
    int[] size=(int[])sprite[0];
    // frame selects the colour, so it must be below the sprite's colour count.
    g.setColor(((int[])sprite[1])[frame]);
    g.fillRect(x,y,size[0],size[1]);
  }

  public static void drawFrame(Graphics g,Object[] sprite,short pointId,int frame)
  {
    int[] point=getPoint(pointId);
    drawSprite(g,sprite,point[0],point[1],frame);
  }

  public static void drawLayout(Graphics g,Object[] layout)
  {
    int[] size=(int[])((Object[])layout[0])[0];
    int[] rect=(int[])layout[1];
    // Tiles start at the rect's corner and step by the sprite size, using frame 0. The last row
    // and column may run past the rect's far edge, and a zero width or height would never advance.
    for(int y=rect[1];y<rect[1]+rect[3];y+=size[1])
    {
      for(int x=rect[0];x<rect[0]+rect[2];x+=size[0])
      {
        drawSprite(g,(Object[])layout[0],x,y,0);
      }
    }
  }

  public static void fillBox(Graphics g,int[] rect)
  {
    g.fillRect(rect[0],rect[1],rect[2],rect[3]);
  }

  public static int[] copyRect(int[] rect)
  {
    int[] copy=new int[rect.length];
    System.arraycopy(rect,0,copy,0,rect.length);
    return copy;
  }
}
