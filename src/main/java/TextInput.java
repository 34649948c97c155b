/*
 * Multi-tap keypad text entry. Pressing the same digit key again cycles through its letters. A
 * different key or 1 s without input commits the pending character. Backspace, left and right edit
 * around a cursor. The text is drawn centered on x 120 with a blinking caret, and callers route
 * keys to handleKey and call update and paint each frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TextInput
{
  private int backspaceKey;
  private int cursor;
  private int cursorX;
  /**
   * True while the character at cursor is pending. The cursor stays before it until it is
   * committed.
   */
  private boolean composing;
  /**
   * Indices 0-9 are digit keys, 10 is star and 11 is pound. Null entries make those keys do
   * nothing.
   */
  private char[][] keyChars;
  private int lastKey;
  private int maxLength;
  /**
   * Counts presses of lastKey, and the count modulo the key's array length picks the character.
   */
  private int charIndex;
  private StringBuffer text;
  private long lastKeyTime;
  private Object[] font;
  /**
   * Holds x, y, width and height.
   */
  public int[] bounds;
  public boolean drawBounds;
  public int boundsColor;
  private long lastBlink;
  private long lastCaretToggle;
  public boolean caretVisible;

  public TextInput(int limit,String prefill,boolean alphanum,int deleteKey,Object[] font,int px,int py,int ypad)
  {
    cursorX=0;
    boundsColor=0xFFFFFF;
    lastBlink=0L;
    lastCaretToggle=0L;
    caretVisible=false;
    backspaceKey=deleteKey;
    cursor=0;
    composing=false;
    maxLength=limit;
    charIndex=0;
    text=new StringBuffer(limit);
    this.font=font;
    if(prefill.length()>0)
    {
      setText(prefill);
    }
    if(alphanum)
    {
      keyChars=new char[][]{{'0'},{'1'},{'A','B','C','2'},{'D','E','F','3'},{'G','H','I','4'},{'J','K','L','5'},{'M','N','O','6'},{'P','Q','R','S','7'},{'T','U','V','8'},{'W','X','Y','Z','9'},null,null};
    }
    else
    {
      keyChars=new char[][]{{'0'},{'1'},{'2'},{'3'},{'4'},{'5'},{'6'},{'7'},{'8'},{'9'},null,null};
    }
    bounds=new int[4];
    // The box is centered on px and is limit+1 'W' widths wide: a 'W' of 10 px and a limit of 5
    // give width 60 and x = px-30.
    bounds[0]=px-(Canvas2.textWidth(this.font,"W")*(limit+1))/2;
    bounds[1]=py+ypad;
    bounds[2]=Canvas2.textWidth(this.font,"W")*(limit+1);
    bounds[3]=Canvas2.getFontHeight(this.font);
    lastKeyTime=System.currentTimeMillis();
  }

  /**
   * Pressing the same key while composing deletes the pending character and inserts the next one
   * in its cycle: key 2 gives A, then B, then C, then 2, then A again. A different key first
   * commits the pending one by moving the cursor, which stops at maxLength.
   */
  private boolean appendKey(int keyCode)
  {
    boolean keyHandled=false;
    if(keyChars[keyCode]!=null)
    {
      if(composing)
      {
        if(keyCode!=lastKey)
        {
          if(cursor<maxLength)
          {
            ++cursor;
          }
          composing=false;
          charIndex=0;
        }
        else
        {
          text.delete(cursor,cursor+1);
        }
      }
      // When the text is full, nothing is inserted, but the key still counts as handled.
      if(text.length()<maxLength)
      {
        text.insert(cursor,keyChars[keyCode][charIndex++%keyChars[keyCode].length]);
        lastKey=keyCode;
        composing=true;
        lastKeyTime=System.currentTimeMillis();
      }
      keyHandled=true;
    }
    cursorX=cursor>0?Canvas2.textWidth(font,text.toString().substring(0,cursor)):0;
    return keyHandled;
  }

  public void paint(Graphics g)
  {
    if(drawBounds)
    {
      g.setColor(boundsColor);
      Canvas2.fillBox(g,bounds);
    }
    Canvas2.drawText(g,font,text.toString(),120-Canvas2.textWidth(font,text.toString())/2,bounds[1],Graphics.TOP|Graphics.LEFT);
    // The caret toggles every 500 ms, timed by paint calls.
    if(System.currentTimeMillis()-lastCaretToggle>500L)
    {
      lastCaretToggle=System.currentTimeMillis();
      caretVisible=!caretVisible;
    }
    if(caretVisible&&!composing)
    {
      Canvas2.drawText(g,font,"I",120-Canvas2.textWidth(font,text.toString())/2+cursorX,bounds[1],Graphics.TOP|Graphics.LEFT);
    }
    // While composing, the caret is drawn after the pending character.
    if(composing)
    {
      Canvas2.drawText(g,font,"I",120-Canvas2.textWidth(font,text.toString())/2+Canvas2.textWidth(font,text.toString().substring(0,cursor+1)),bounds[1],Graphics.TOP|Graphics.LEFT);
    }
  }

  /**
   * The pending character is already in text, so it counts as content.
   */
  public boolean isEmpty()
  {
    if(!composing&&getText().length()==0)
    {
      return true;
    }
    return getText().length()==0;
  }

  public String getText()
  {
    return text.toString();
  }

  /**
   * LEFT and RIGHT are compared with Canvas game-action constants, so callers must pass those
   * values for cursor moves.
   */
  public boolean handleKey(int keyCode)
  {
    boolean keyHandled=false;
    if(keyCode==backspaceKey)
    {
      // Commits the pending character first, so backspace then deletes that character.
      if(composing)
      {
        composing=false;
        charIndex=0;
        ++cursor;
      }
      if(cursor>0)
      {
        text.deleteCharAt(--cursor);
        keyHandled=true;
      }
    }
    else if(keyCode==Canvas.KEY_STAR)
    {
      keyHandled=appendKey(10);
    }
    else if(keyCode==Canvas.KEY_POUND)
    {
      keyHandled=appendKey(11);
    }
    else if(keyCode>=Canvas.KEY_NUM0&&keyCode<=Canvas.KEY_NUM9)
    {
      keyHandled=appendKey(keyCode-Canvas.KEY_NUM0);
    }
    else if(keyCode==Canvas.LEFT)
    {
      // Left while composing only commits, leaving the cursor before the new character.
      if(!composing&&cursor>0)
      {
        --cursor;
      }
      charIndex=0;
      keyHandled=true;
      composing=false;
    }
    else if(keyCode==Canvas.RIGHT)
    {
      // The cursor never moves past the end of the text.
      if(cursor+1<=maxLength&&cursor<text.length())
      {
        ++cursor;
      }
      charIndex=0;
      keyHandled=true;
      composing=false;
    }
    cursorX=cursor>0?Canvas2.textWidth(font,text.toString().substring(0,cursor)):0;
    return keyHandled;
  }

  public void update(long elapsedTime)
  {
    // Commits the pending character after 1000 ms without a key.
    if(composing&&System.currentTimeMillis()-lastKeyTime>1000L)
    {
      ++cursor;
      composing=false;
      charIndex=0;
      lastKeyTime=System.currentTimeMillis();
    }
    // Every 500 ms it requests a repaint of the full 240-wide text row so the caret blink shows.
    if(elapsedTime-lastBlink>500L)
    {
      lastBlink=elapsedTime;
      Canvas2.repaintArea(0,bounds[1],240,bounds[3]);
    }
    cursorX=cursor>0?Canvas2.textWidth(font,text.toString().substring(0,cursor)):0;
  }

  public void setText(String newText)
  {
    // Clears the buffer, which holds at most maxLength characters through normal input, and puts
    // the cursor at the end of the new text.
    text.delete(0,maxLength);
    text.append(newText);
    cursor=text.length();
    charIndex=0;
    cursorX=cursor>0?Canvas2.textWidth(font,newText.substring(0,cursor)):0;
  }
}
