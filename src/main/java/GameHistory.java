/**
 * The computer players. pickCategory sets the dice to hold in game.dice.kept and returns the
 * category to score now (1 to 17), or 0 to roll again. The difficulty is game.difficulty: 0 Easy,
 * 1 Normal, 2 Hard. Every choice depends only on the dice, the turn and the sheet, so repeated
 * calls for the same roll agree.
 */
public class GameHistory
{
    // What an average turn earns in categories 1 to 17 (17 is worked out from the turns left).
    private static final int[] PAR =
    {
        0, 2, 5, 8, 11, 14, 16, 23, 16, 24, 29, 34, 23, 20, 16, 24, 28, 0
    };

    // Normal takes a zero in the first open category of this list.
    private static final int[] DUMP =
    {
        1, 17, 2, 8, 11, 3, 16, 14, 15, 9, 10, 4, 13, 5, 6, 7, 12
    };

    // Hard's guess of what a missed target still earns against PAR
    private static final int MISS = 10;

    private GameState game;

    private int lastCategory;

    public GameHistory()
    {
    }

    public void record(GameState game)
    {
        this.game = game;

        this.lastCategory = 0;
    }

    public int pickCategory()
    {
        boolean[] hold = new boolean[5];

        int cat = 0;

        // Before the first roll of a turn there are no dice to judge.
        if (game.getRollNumber() > 0)
        {
            cat = forcedCategory();

            if (cat == 0)
            {
                if (game.difficulty == 0)
                {
                    cat = playEasy(hold);
                }
                else if (game.difficulty == 1)
                {
                    cat = playNormal(hold);
                }
                else
                {
                    cat = playHard(hold);
                }
            }

            // No rolls left, or a roll that would change no die: score instead.
            if (cat == 0 && (game.getRollNumber() >= 3 || countHeld(hold) == 5))
            {
                cat = bestCategory();
            }
        }

        for (int i = 0; i < 5; i++)
        {
            game.dice.kept[i] = cat == 0 && hold[i];
        }

        if (cat != 0)
        {
            lastCategory = cat;
        }

        return cat;
    }

    public int cursorCategory()
    {
        int cat = 0;

        if (game.getRollNumber() > 0)
        {
            cat = forcedCategory();

            if (cat == 0)
            {
                cat = bestCategory();
            }
        }

        if (cat == 0 && open(lastCategory))
        {
            cat = lastCategory;
        }

        for (int i = 1; cat == 0 && i <= 17; i++)
        {
            if (open(i))
            {
                cat = i;
            }
        }

        return cat == 0 ? 1 : cat;
    }

    /**
     * Easy: holds its most frequent face and scores the best current score once it reaches 20, or
     * when the rolls are out. Its zeros go wherever the sorted list puts them first.
     */
    private int playEasy(boolean[] hold)
    {
        int cat = bestSorted();

        if (game.getRollNumber() >= 3 || score(cat) >= 20)
        {
            return cat;
        }

        holdFace(hold, mostFrequent(counts()));

        return 0;
    }

    /**
     * Normal: scores a made hand of 25 or more (but rolls on from a small straight while the large
     * one is open), goes for a straight when four faces run, else holds its commonest pair or the
     * highest open upper face (suggestCategory). Its zeros follow DUMP.
     */
    private int playNormal(boolean[] hold)
    {
        int[] cnt = counts();

        int cat = bestSorted();

        int best = score(cat);

        if (game.getRollNumber() >= 3)
        {
            return best > 0 ? cat : firstOpen(DUMP);
        }

        if (best >= 25 && !(cat == 10 && open(11)))
        {
            return cat;
        }

        int face = mostFrequent(cnt);

        if ((open(10) || open(11)) && longestRun(cnt) >= 4)
        {
            holdRun(hold, cnt, open(11) ? 5 : 4);
        }
        else if (cnt[face] >= 2 && (open(face) || open(7) || open(8) || open(17)))
        {
            holdFace(hold, face);
        }
        else
        {
            holdFace(hold, game.suggestCategory());
        }

        return 0;
    }

    /**
     * Hard: weighs every score against PAR and the upper bonus. It keeps a small straight or four
     * of a kind while a bigger prize is open, aims at the best of the four getBestScores rows (and
     * its commonest face) by expected gain over PAR, scores when the best value now beats that aim
     * by enough for the rolls left, and otherwise holds the dice for the aim. Its zeros go where
     * they cost least against PAR.
     */
    private int playHard(boolean[] hold)
    {
        int[] cnt = counts();

        int now = bestCategory();

        if (game.getRollNumber() >= 3)
        {
            return now;
        }

        int gain = value(now, score(now));

        int face = mostFrequent(cnt);

        if (now == 10 && open(11))
        {
            holdRun(hold, cnt, 5);

            return 0;
        }

        if (cnt[face] == 4 && open(17))
        {
            holdFace(hold, face);

            return 0;
        }

        ScoreRow[] rows = game.getBestScores();

        int target = 0;

        int aim = -1000;

        // the four best rows plus the upper row of the commonest face
        for (int i = 0; i <= 4; i++)
        {
            int c = i < 4 ? rows[i].category : face;

            int v;

            if (!open(c))
            {
                continue;
            }

            if (c <= 6)
            {
                // getBestScores takes any die of the face as a sure 3 of it: use the expected count
                int n = cnt[c] * 36 + (5 - cnt[c]) * (game.getRollNumber() == 1 ? 11 : 6);

                v = value(c, c * n / 36);
            }
            else
            {
                v = rows[i].expectedScore - rows[i].probability * (par(c) - MISS) / 100 - MISS;
            }

            if (v > aim)
            {
                aim = v;

                target = c;
            }
        }

        // score now when that beats the aim by enough for the rolls left
        if (gain >= aim + (game.getRollNumber() == 1 ? 10 : 5))
        {
            return now;
        }

        holdFor(hold, cnt, target);

        return 0;
    }

    private void holdFor(boolean[] hold, int[] cnt, int target)
    {
        int face = mostFrequent(cnt);

        if (target >= 1 && target <= 6)
        {
            holdFace(hold, target);
        }
        else if (target == 9)
        {
            holdHouse(hold, cnt);
        }
        else if (target == 10 || target == 11)
        {
            holdRun(hold, cnt, target == 11 ? 5 : 4);
        }
        else if (target == 12)
        {
            holdHigh(hold, 4);
        }
        else if (target >= 13 && target <= 16)
        {
            holdColour(hold, target == 15);
        }
        else
        {
            holdFace(hold, face);

            // a made three or four of a kind also keeps its high dice for the sum
            if ((target == 7 && cnt[face] >= 3) || (target == 8 && cnt[face] >= 4))
            {
                holdHigh(hold, 5);
            }
        }
    }

    // Joker rule: five of a kind with 17 already scored must take its upper category if open.
    private int forcedCategory()
    {
        int face = game.dice.getFiveOfAKindFace();

        if (face > 0 && game.dice.getScore(17) > 0 && game.getScoreSheet().isScored(17)
                && open(face))
        {
            return face;
        }

        return 0;
    }

    private boolean open(int cat)
    {
        return cat >= 1 && cat <= 17 && (cat < 13 || cat > 16 || game.gameType == 2)
                && !game.getScoreSheet().isScored(cat);
    }

    // What cat scores now, joker scores included.
    private int score(int cat)
    {
        if (game.dice.getScore(17) > 0 && game.getScoreSheet().isScored(17))
        {
            return game.dice.jokerScore(cat);
        }

        return game.dice.getScore(cat);
    }

    // The open category with the best current score, the first in sorted order on ties.
    private int bestSorted()
    {
        ScoreRow[] rows = game.getSortedScores();

        int cat = 0;

        int best = -1;

        for (int i = 0; i < rows.length; i++)
        {
            int c = rows[i].category;

            if (open(c) && score(c) > best)
            {
                best = score(c);

                cat = c;
            }
        }

        return cat;
    }

    // The open category where the dice are worth most against PAR (Hard's pick and zero).
    private int bestCategory()
    {
        int cat = 0;

        int best = -1000;

        for (int c = 1; c <= 17; c++)
        {
            if (open(c) && value(c, score(c)) > best)
            {
                best = value(c, score(c));

                cat = c;
            }
        }

        return cat;
    }

    private int value(int cat, int points)
    {
        int v = points - par(cat);

        if (cat <= 6 && bonusLive())
        {
            v += points - 3 * cat;
        }

        return v;
    }

    private int par(int cat)
    {
        if (cat != 17)
        {
            return PAR[cat];
        }

        // five of a kind gets less likely as the turns run out
        int left = 0;

        for (int c = 1; c <= 17; c++)
        {
            if (open(c))
            {
                left++;
            }
        }

        return left + 2 < 16 ? left + 2 : 16;
    }

    // True while the upper bonus is still to win and within reach (about four dice a face).
    private boolean bonusLive()
    {
        int need = 63;

        int reach = 0;

        for (int c = 1; c <= 6; c++)
        {
            if (game.getScoreSheet().isScored(c))
            {
                need -= game.getScoreSheet().categoryScore(c);
            }
            else
            {
                reach += 4 * c;
            }
        }

        return need > 0 && need <= reach;
    }

    private int firstOpen(int[] order)
    {
        for (int i = 0; i < order.length; i++)
        {
            if (open(order[i]))
            {
                return order[i];
            }
        }

        return bestCategory();
    }

    private int[] counts()
    {
        int[] cnt = new int[7];

        game.dice.analyze();

        for (int v = 1; v <= 6; v++)
        {
            cnt[v] = game.dice.countFace(v);
        }

        return cnt;
    }

    // The commonest face; on ties an open upper face first, then the higher one.
    private int mostFrequent(int[] cnt)
    {
        int face = 6;

        for (int v = 5; v >= 1; v--)
        {
            if (cnt[v] > cnt[face] || (cnt[v] == cnt[face] && open(v) && !open(face)))
            {
                face = v;
            }
        }

        return face;
    }

    private int longestRun(int[] cnt)
    {
        int best = 0;

        int run = 0;

        for (int v = 1; v <= 6; v++)
        {
            run = cnt[v] > 0 ? run + 1 : 0;

            if (run > best)
            {
                best = run;
            }
        }

        return best;
    }

    private int countHeld(boolean[] hold)
    {
        int n = 0;

        for (int i = 0; i < 5; i++)
        {
            if (hold[i])
            {
                n++;
            }
        }

        return n;
    }

    private void holdFace(boolean[] hold, int face)
    {
        for (int i = 0; i < 5; i++)
        {
            if (game.dice.getFace(i) == face)
            {
                hold[i] = true;
            }
        }
    }

    private void holdHigh(boolean[] hold, int min)
    {
        for (int i = 0; i < 5; i++)
        {
            if (game.dice.getFace(i) >= min)
            {
                hold[i] = true;
            }
        }
    }

    // Holds one die of each face in the straight window (len 4 or 5) that has most faces already.
    private void holdRun(boolean[] hold, int[] cnt, int len)
    {
        int start = 2;

        int most = -1;

        for (int k = 0; k < 3; k++)
        {
            // middle windows first: they have more ways to complete
            int s = k == 0 ? 2 : (k == 1 ? 3 : 1);

            int n = 0;

            for (int v = s; v < s + len && v <= 6; v++)
            {
                if (cnt[v] > 0)
                {
                    n++;
                }
            }

            if (s + len <= 7 && n > most)
            {
                most = n;

                start = s;
            }
        }

        boolean[] taken = new boolean[7];

        for (int i = 0; i < 5; i++)
        {
            int v = game.dice.getFace(i);

            if (v >= start && v < start + len && !taken[v])
            {
                taken[v] = true;

                hold[i] = true;
            }
        }
    }

    // Up to three of the commonest face and a pair of another.
    private void holdHouse(boolean[] hold, int[] cnt)
    {
        int top = mostFrequent(cnt);

        int pair = 0;

        for (int v = 1; v <= 6; v++)
        {
            if (v != top && cnt[v] >= 2)
            {
                pair = v;
            }
        }

        int nTop = 0;

        int nPair = 0;

        for (int i = 0; i < 5; i++)
        {
            int v = game.dice.getFace(i);

            if (v == top && cnt[top] >= 2 && nTop < 3)
            {
                hold[i] = true;

                nTop++;
            }
            else if (v == pair && nPair < 2)
            {
                hold[i] = true;

                nPair++;
            }
        }
    }

    // Holds the dice of the commonest colour; for Colour house three of it and a pair of another.
    private void holdColour(boolean[] hold, boolean house)
    {
        int[] cc = new int[3];

        for (int i = 0; i < 5; i++)
        {
            cc[game.dice.look(i)]++;
        }

        int top = 0;

        for (int k = 1; k < 3; k++)
        {
            if (cc[k] > cc[top])
            {
                top = k;
            }
        }

        int second = -1;

        for (int k = 0; k < 3; k++)
        {
            if (house && k != top && cc[k] >= 2)
            {
                second = k;
            }
        }

        int nTop = 0;

        int nSecond = 0;

        for (int i = 0; i < 5; i++)
        {
            int k = game.dice.look(i);

            if (k == top && (!house || nTop < 3))
            {
                hold[i] = true;

                nTop++;
            }
            else if (k == second && nSecond < 2)
            {
                hold[i] = true;

                nSecond++;
            }
        }
    }
}
