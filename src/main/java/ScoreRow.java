/**
 * Groups four public int values for one category row, with no behaviour of its own.
 */
public class ScoreRow
{
    public int category;

    public int score;

    public int probability;

    public int expectedScore;
}
