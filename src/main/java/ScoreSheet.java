import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ScoreSheet
{
    // scores[cat] for categories 1..17; -1 while open
    private int[] scores = new int[18];

    ScoreSheet()
    {
        for (int cat = 0; cat < scores.length; cat++)
        {
            scores[cat] = -1;
        }
    }

    public boolean isScored(int cat)
    {
        return scores[cat] != -1;
    }

    public int categoryScore(int cat)
    {
        return scores[cat];
    }

    public void setScore(int cat, int score)
    {
        scores[cat] = score;
    }

    public int upperBonus()
    {
        int upper = 0;

        for (int cat = 1; cat <= 6; cat++)
        {
            if (scores[cat] > 0)
            {
                // a joker's 100 is the five of a kind bonus, not the row's own points
                upper += scores[cat] % 100;
            }
        }

        return upper >= 63 ? 35 : 0;
    }

    public int totalScore()
    {
        int total = upperBonus();

        for (int cat = 1; cat <= 17; cat++)
        {
            if (scores[cat] > 0)
            {
                total += scores[cat];
            }
        }

        return total;
    }

    // true when the sheet is full for the game type (the caller's game-over test)
    public boolean isFull(int type)
    {
        for (int cat = 1; cat <= 17; cat++)
        {
            if (scores[cat] == -1 && (type == 2 || cat < 13 || cat > 16))
            {
                return false;
            }
        }

        return true;
    }

    // shorts: a joker with the 100 bonus can exceed a byte
    void save(DataOutputStream dos) throws IOException
    {
        for (int cat = 1; cat <= 17; cat++)
        {
            dos.writeShort(scores[cat]);
        }
    }

    void load(DataInputStream dis) throws IOException
    {
        for (int cat = 1; cat <= 17; cat++)
        {
            scores[cat] = dis.readShort();
        }
    }
}
