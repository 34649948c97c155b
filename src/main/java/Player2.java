import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Player2
{
    private int index;

    private ScoreSheet sheet;

    // Every game type uses the same 17-slot sheet, so the type needs no keeping here.
    public Player2(int type, int index)
    {
        this.index = index;

        this.sheet = new ScoreSheet();
    }

    public int index()
    {
        return this.index;
    }

    public ScoreSheet getScoreSheet()
    {
        return this.sheet;
    }

    public int totalScore()
    {
        return this.sheet.totalScore();
    }

    public void save(DataOutputStream dos) throws IOException
    {
        this.sheet.save(dos);
    }

    public void load(DataInputStream dis) throws IOException
    {
        this.sheet.load(dis);
    }
}
