/*
 * Keeps five dice, their hold flags and the turn counters, and scores them against categories 1 to
 * 17. Categories 13 to 16 count only in type 2, where each die also has one of three colours.
 * Every change to faces or looks ends in analyze, which rebuilds the face counts, colour counts
 * and sum that all scoring methods read. getProbability is exact: of-a-kind and house rows run a
 * Markov chain over seven count patterns with cached tables, and straights use a memoised
 * recursion over face masks. save and load share one byte layout, and load re-analyzes afterwards.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DiceSet
{
    /**
     * Public so other code can set holds directly, as the computer player does; roll leaves held
     * dice unchanged.
     */
    public boolean[] kept = new boolean[5];

    /**
     * Faces must stay 1 to 6, because analyze uses them as indexes into counts.
     */
    private int[] values = { 1, 1, 1, 1, 1 };

    // colours 0..2, type 2 only
    private int[] looks = new int[5];

    /**
     * Only type 2 rolls colours and scores categories 13 to 16.
     */
    private int type;

    private int playerCount = 1;

    // rounds completed and the player who starts the current one
    private int round;

    private int starter;

    // player of the current turn and the rolls made in it
    private int roller;

    /**
     * Rolls taken by roller this turn, from 0 to 3.
     */
    private int rolls;

    // die last changed by raiseFace/lowerFace
    private int last;

    // filled by analyze: counts[1..6] by value, colours[0..2] by look
    private int[] counts = new int[7];

    private int[] colours = new int[3];

    private int sum;

    // Count patterns of five dice, most common symbol first; index 2 is a full (colour) house.
    private static final int[][] PATTERNS =
    {
        { 5 }, { 4, 1 }, { 3, 2 }, { 3, 1, 1 }, { 2, 2, 1 }, { 2, 1, 1, 1 }, { 1, 1, 1, 1, 1 }
    };

    /**
     * Face masks use bit v - 1 for face v, as faceMask builds them: 0x0F is faces 1 to 4, 0x1E
     * faces 2 to 5, and 0x3C faces 3 to 6.
     */
    private static final int[] SMALL = { 0x0F, 0x1E, 0x3C };

    /**
     * The two five-face runs: 0x1F is faces 1 to 5 and 0x3E faces 2 to 6.
     */
    private static final int[] LARGE = { 0x1F, 0x3E };

    // pattern transition tables: [house ? 1 : 0 + colours ? 2 : 0][from][to]
    private static double[][][] chains = new double[4][][];

    // faceSets[n][mask]: chance that n dice show exactly the faces in mask (bit v - 1)
    private static double[][] faceSets;

    // straightMemo[large ? 1 : 0][rolls left][mask], -1 until computed
    private static double[][][] straightMemo;

    public DiceSet()
    {
        // Counts are ready at once, so scoring works before the first roll.
        analyze();
    }

    public boolean isKept(int i)
    {
        return kept[i];
    }

    public void hold(int i)
    {
        kept[i] = true;
    }

    public void release(int i)
    {
        kept[i] = false;
    }

    public void reset()
    {
        for (int i = 0; i < 5; i++)
        {
            kept[i] = false;
        }

        // Faces stay as rolled and the roller is unchanged; only the holds, the roll count and
        // last start over.
        rolls = 0;

        last = 0;
    }

    public void roll(int playerIndex)
    {
        // A change of player restarts the roll count, so that player's first roll counts as 1 even
        // without reset.
        if (playerIndex != roller)
        {
            roller = playerIndex;

            rolls = 0;
        }

        for (int i = 0; i < 5; i++)
        {
            if (!kept[i])
            {
                values[i] = GameMidlet.randomRange(1, 6);

                // Games other than type 2 keep every look at 0.
                looks[i] = (type == 2) ? GameMidlet.randomRange(0, 2) : 0;
            }
        }

        // The count stops at 3, which getProbability reads as no rolls left.
        if (rolls < 3)
        {
            rolls++;
        }

        analyze();
    }

    public void setup(int playerCount, int type)
    {
        // Returns all dice to 1 with look 0 and clears the turn; analyze then counts five 1s.
        this.playerCount = playerCount;

        this.type = type;

        round = 0;

        starter = 0;

        roller = 0;

        for (int i = 0; i < 5; i++)
        {
            values[i] = 1;

            looks[i] = 0;
        }

        reset();

        analyze();
    }

    public void nextRound(int playerIndex)
    {
        round++;

        starter = playerIndex;
    }

    public void save(DataOutputStream dos) throws IOException
    {
        // Each field is a single byte, and load reads them back in exactly this order, so the two
        // methods must change together.
        dos.writeByte(type);

        dos.writeByte(playerCount);

        dos.writeByte(round);

        dos.writeByte(starter);

        dos.writeByte(roller);

        dos.writeByte(rolls);

        dos.writeByte(last);

        for (int i = 0; i < 5; i++)
        {
            dos.writeByte(values[i]);

            dos.writeByte(looks[i]);

            dos.writeBoolean(kept[i]);
        }
    }

    public void load(DataInputStream dis) throws IOException
    {
        type = dis.readByte();

        playerCount = dis.readByte();

        round = dis.readByte();

        starter = dis.readByte();

        roller = dis.readByte();

        rolls = dis.readByte();

        last = dis.readByte();

        for (int i = 0; i < 5; i++)
        {
            values[i] = dis.readByte();

            looks[i] = dis.readByte();

            kept[i] = dis.readBoolean();
        }

        analyze();
    }

    public int getFace(int i)
    {
        return values[i];
    }

    public int look(int i)
    {
        return looks[i];
    }

    // The counts are made in new arrays and set when whole: the host may paint the sheet, which
    // reads them, on its own thread while the game thread analyzes.
    public void analyze()
    {
        int[] c = new int[7];

        int[] k = new int[3];

        int s = 0;

        for (int i = 0; i < 5; i++)
        {
            c[values[i]]++;

            k[looks[i]]++;

            s += values[i];
        }

        counts = c;

        colours = k;

        sum = s;
    }

    public int getScore(int cat)
    {
        // The upper rows return before the type check, so they score in every game type.
        int most = maxCount(counts, 1, 6);

        if (cat >= 1 && cat <= 6)
        {
            return cat * counts[cat];
        }

        if (cat >= 13 && cat <= 16 && type != 2)
        {
            return 0;
        }

        int mostColour = maxCount(colours, 0, 2);

        // Rows 7 and 8 pay the sum of all five dice, not just the matching ones: 5,5,5,2,1 scores
        // 18 in row 7.
        switch (cat)
        {
            case 7:
                return most >= 3 ? sum : 0;
            case 8:
                return most >= 4 ? sum : 0;
            case 9:
                // Row 9 needs pattern 2, exactly a three and a two. Five of a kind is pattern 0,
                // so only jokerScore pays it here.
                return pattern(counts, 1, 6) == 2 ? 25 : 0;
            case 10:
                return isSmall(faceMask()) ? 30 : 0;
            case 11:
                return isLarge(faceMask()) ? 40 : 0;
            case 12:
                return sum;
            case 13:
                return mostColour >= 3 ? sum : 0;
            case 14:
                return mostColour >= 4 ? sum : 0;
            case 15:
                return pattern(colours, 0, 2) == 2 ? 25 : 0;
            case 16:
                return mostColour == 5 ? 40 : 0;
            case 17:
                return most == 5 ? 50 : 0;
            default:
                return 0;
        }
    }

    // Joker: five of a kind fills the fixed categories too; everything else scores as usual.
    public int jokerScore(int cat)
    {
        // With five of a kind, rows 9, 10 and 11 pay their fixed prizes although no house or run
        // is showing. Other rows fall through to getScore, whose 7, 8, 12 and 17 already pay for
        // five alike.
        if (getFiveOfAKindFace() > 0)
        {
            if (cat == 9)
            {
                return 25;
            }

            if (cat == 10)
            {
                return 30;
            }

            if (cat == 11)
            {
                return 40;
            }
        }

        return getScore(cat);
    }

    public int getFiveOfAKindFace()
    {
        for (int v = 1; v <= 6; v++)
        {
            if (counts[v] == 5)
            {
                return v;
            }
        }

        return 0;
    }

    public int countFace(int v)
    {
        return (v >= 1 && v <= 6) ? counts[v] : 0;
    }

    // The chance that category cat scores above 0 when the turn ends, holding the dice that
    // help it and re-rolling the others with the rolls left.
    public int getProbability(int cat)
    {
        // The cap below keeps every unmade row at 99 or less, so 100 means the row scores now.
        if (getScore(cat) > 0)
        {
            return 100;
        }

        int left = 3 - rolls;

        // Rows out of range, colour rows outside type 2, and a turn with no rolls left all give 0.
        if (left <= 0 || cat < 1 || cat > 17 || (cat >= 13 && cat <= 16 && type != 2))
        {
            return 0;
        }

        double p = 0;

        if (cat <= 6)
        {
            // no die shows cat yet: all five are re-rolled every time
            double miss = 1;

            // This raises 5/6 to the power 5 times left. With 2 rolls left that is (5/6)^10, about
            // 0.16, so the chance shown is 84.
            for (int i = 0; i < 5 * left; i++)
            {
                miss = miss * 5 / 6;
            }

            p = 1 - miss;
        }
        else if (cat == 7 || cat == 8 || cat == 17)
        {
            // Rows 7, 8 and 17 need 3, 4 and 5 of one face. The colour rows below use the same
            // chain over three colours.
            p = chainChance(false, counts, 1, 6, left, cat == 7 ? 3 : (cat == 8 ? 4 : 5));
        }
        else if (cat == 9)
        {
            p = chainChance(true, counts, 1, 6, left, 0);
        }
        else if (cat == 10 || cat == 11)
        {
            p = straightChance(faceMask(), left, cat == 11);
        }
        else if (cat == 13 || cat == 14 || cat == 16)
        {
            p = chainChance(false, colours, 0, 2, left, cat == 13 ? 3 : (cat == 14 ? 4 : 5));
        }
        else if (cat == 15)
        {
            p = chainChance(true, colours, 0, 2, left, 0);
        }

        int percent = (int) (p * 100 + 0.5);

        return percent > 99 ? 99 : percent;
    }

    public int getPotentialScore(int cat)
    {
        if (cat >= 1 && cat <= 6)
        {
            // Upper rows assume at least three of the face: one 4 showing gives 12 for row 4, and
            // four 4s give 16.
            return cat * Math.max(counts[cat], 3);
        }

        if (cat >= 13 && cat <= 16 && type != 2)
        {
            return 0;
        }

        switch (cat)
        {
            case 7:
                return kindSum(3);
            case 8:
                return kindSum(4);
            case 9:
                return 25;
            case 10:
                return 30;
            case 11:
                return 40;
            case 12:
                return sum;
            case 13:
                return colourSum(3);
            case 14:
                return colourSum(4);
            case 15:
                return 25;
            case 16:
                return 40;
            case 17:
                return 50;
            default:
                return 0;
        }
    }

    public void raiseFace(int i)
    {
        // Steps up with wrap, so 6 goes to 1.
        values[i] = values[i] % 6 + 1;

        last = i;

        analyze();
    }

    public void lowerFace(int i)
    {
        // Steps down with wrap: 1 gives (1+4)%6+1 = 6, and 3 gives 2.
        values[i] = (values[i] + 4) % 6 + 1;

        last = i;

        analyze();
    }

    public void setFace(int face)
    {
        // Faces outside 1 to 6 are ignored. The die written is the one last stepped, or die 0
        // after reset or setup.
        if (face >= 1 && face <= 6)
        {
            values[last] = face;

            analyze();
        }
    }

    // Sum once need dice show the most common face (the highest on a tie), the rest at 3.5.
    private int kindSum(int need)
    {
        if (maxCount(counts, 1, 6) >= need)
        {
            return sum;
        }

        // Ties go to the higher face, because the scan starts at 6 and replaces only on a larger
        // count. With two 5s and need 3: (2*5*3 + 7*2)/2 = 22, three 5s plus two dice at 3.5.
        // Integer division drops a half: need 4 with 5s gives 47/2 = 23.
        int best = 6;

        for (int v = 5; v >= 1; v--)
        {
            if (counts[v] > counts[best])
            {
                best = v;
            }
        }

        return (2 * best * need + 7 * (5 - need)) / 2;
    }

    // The dice of the most common colour are kept, the re-rolled ones count 3.5.
    private int colourSum(int need)
    {
        if (maxCount(colours, 0, 2) >= need)
        {
            return sum;
        }

        // Ties go to the lowest colour index. Colour counts 2,2,1 with colour 0 showing 4 and 6
        // give (2*10 + 7*3)/2 = 20, with the half dropped.
        int best = 0;

        for (int c = 1; c <= 2; c++)
        {
            if (colours[c] > colours[best])
            {
                best = c;
            }
        }

        int held = 0;

        for (int i = 0; i < 5; i++)
        {
            if (looks[i] == best)
            {
                held += values[i];
            }
        }

        return (2 * held + 7 * (5 - colours[best])) / 2;
    }

    private int faceMask()
    {
        // Faces 2, 3, 4 and 5 give the mask 0x1E.
        int mask = 0;

        for (int v = 1; v <= 6; v++)
        {
            if (counts[v] > 0)
            {
                mask |= 1 << (v - 1);
            }
        }

        return mask;
    }

    private static boolean isSmall(int mask)
    {
        // Any of the three four-face windows is enough; extra faces and repeats do not matter.
        for (int t = 0; t < SMALL.length; t++)
        {
            if ((mask & SMALL[t]) == SMALL[t])
            {
                return true;
            }
        }

        return false;
    }

    private static boolean isLarge(int mask)
    {
        return (mask & LARGE[0]) == LARGE[0] || (mask & LARGE[1]) == LARGE[1];
    }

    private static int maxCount(int[] c, int from, int to)
    {
        // Returns 0 when every count in the range is 0.
        int most = 0;

        for (int i = from; i <= to; i++)
        {
            if (c[i] > most)
            {
                most = c[i];
            }
        }

        return most;
    }

    // index into PATTERNS of the counts c[from..to]
    private static int pattern(int[] c, int from, int to)
    {
        // a is the largest count and b the second. A count equal to a falls to the else branch and
        // becomes b, so counts 2,2,1 give a = 2, b = 2 and pattern 4.
        int a = 0;

        int b = 0;

        for (int i = from; i <= to; i++)
        {
            if (c[i] > a)
            {
                b = a;

                a = c[i];
            }
            else if (c[i] > b)
            {
                b = c[i];
            }
        }

        // a = 5 maps to 0 and a = 4 to 1, matching the order of PATTERNS.
        if (a >= 4)
        {
            return 5 - a;
        }

        if (a == 3)
        {
            return b == 2 ? 2 : 3;
        }

        if (a == 2)
        {
            return b == 2 ? 4 : 5;
        }

        return 6;
    }

    // Exact chance for the count pattern of c[from..to] to reach need of a kind (or a house)
    // within left rolls.
    private static double chainChance(boolean house, int[] c, int from, int to, int left, int need)
    {
        // to - from + 1 is 6 for faces and 3 for colours, which selects the table.
        double[][] table = chain(house, to - from + 1);

        double[] state = new double[7];

        // The chain starts with certainty in the current pattern; each step spreads the chance
        // over the seven patterns using one roll's table.
        state[pattern(c, from, to)] = 1;

        for (int r = 0; r < left; r++)
        {
            double[] next = new double[7];

            for (int p = 0; p < 7; p++)
            {
                for (int q = 0; q < 7; q++)
                {
                    next[q] += state[p] * table[p][q];
                }
            }

            state = next;
        }

        double made = 0;

        for (int q = 0; q < 7; q++)
        {
            // Of a kind accepts every pattern whose top count reaches need, so need 3 takes
            // patterns 0 to 3. A house accepts only pattern 2, which holds all five dice and so
            // stays put once reached.
            if (house ? q == 2 : PATTERNS[q][0] >= need)
            {
                made += state[q];
            }
        }

        return made;
    }

    // One roll's pattern transitions with m symbols (6 faces or 3 colours). Of a kind holds the
    // most common symbol; a house holds up to three of it and up to two of the next.
    private static double[][] chain(boolean house, int m)
    {
        // Picks one of four cached tables (of a kind or house, faces or colours); each is built
        // once and reused by every later call.
        int slot = (house ? 1 : 0) + (m == 3 ? 2 : 0);

        if (chains[slot] != null)
        {
            return chains[slot];
        }

        double[][] table = new double[7][7];

        int[] held = new int[m];

        int[] c = new int[m];

        for (int p = 0; p < 7; p++)
        {
            int[] pat = PATTERNS[p];

            // Patterns that need more symbols than m cannot occur with three colours, so their
            // rows stay zero.
            if (pat.length > m)
            {
                continue;
            }

            // Only the shape matters, so the held symbols take indexes 0 and 1 and the others
            // start empty. For a house from 2,2,1, both pairs are held and one die is rolled; 2 of
            // its 6 outcomes make 3,2, a 1 in 3 chance of pattern 2.
            held[0] = house ? Math.min(pat[0], 3) : pat[0];

            held[1] = (house && pat.length > 1) ? Math.min(pat[1], 2) : 0;

            int n = 5 - held[0] - held[1];

            int total = 1;

            for (int i = 0; i < n; i++)
            {
                total *= m;
            }

            // Each outcome of the n free dice is one base-m number, all equally likely, whose
            // digits are the symbols rolled. With n = 0 the single outcome keeps the held pattern.
            for (int code = 0; code < total; code++)
            {
                for (int s = 0; s < m; s++)
                {
                    c[s] = held[s];
                }

                for (int i = 0, x = code; i < n; i++, x /= m)
                {
                    c[x % m]++;
                }

                table[p][pattern(c, 0, m - 1)] += 1.0 / total;
            }
        }

        chains[slot] = table;

        return table;
    }

    // Exact chance for a straight within left rolls, holding one die of each face of the
    // straight that shares the most faces with the dice.
    private static double straightChance(int mask, int left, boolean large)
    {
        if (large ? isLarge(mask) : isSmall(mask))
        {
            return 1;
        }

        if (left == 0)
        {
            return 0;
        }

        // The memo and faceSets are built on the first call and shared by every later one.
        if (straightMemo == null)
        {
            straightMemo = new double[2][4][64];

            for (int k = 0; k < 2; k++)
            {
                for (int r = 0; r < 4; r++)
                {
                    for (int s = 0; s < 64; s++)
                    {
                        straightMemo[k][r][s] = -1;
                    }
                }
            }

            faceSets = new double[6][64];

            // For n dice, each of the 6^n outcomes adds 1/6^n to the mask of faces shown; n = 0
            // puts all the chance on the empty mask.
            for (int n = 0; n <= 5; n++)
            {
                int total = 1;

                for (int i = 0; i < n; i++)
                {
                    total *= 6;
                }

                for (int code = 0; code < total; code++)
                {
                    int set = 0;

                    for (int i = 0, x = code; i < n; i++, x /= 6)
                    {
                        set |= 1 << (x % 6);
                    }

                    faceSets[n][set] += 1.0 / total;
                }
            }
        }

        double[] memo = straightMemo[large ? 1 : 0][left];

        // The chance depends only on the mask, the rolls left and the straight size, so a stored
        // value can be reused.
        if (memo[mask] >= 0)
        {
            return memo[mask];
        }

        int[] targets = large ? LARGE : SMALL;

        int hold = 0;

        // Keeps the window that shares the most faces with the dice, the first on ties. Faces
        // 1,2,3,5 share three with both 0x0F and 0x1E, so faces 1, 2 and 3 are held.
        for (int t = 0; t < targets.length; t++)
        {
            if (bits(mask & targets[t]) > bits(hold))
            {
                hold = mask & targets[t];
            }
        }

        // One die per held face stays and the rest are rolled; each reachable face set recurses
        // with one roll fewer.
        double[] rolled = faceSets[5 - bits(hold)];

        double p = 0;

        for (int set = 0; set < 64; set++)
        {
            if (rolled[set] > 0)
            {
                p += rolled[set] * straightChance(hold | set, left - 1, large);
            }
        }

        memo[mask] = p;

        return p;
    }

    private static int bits(int mask)
    {
        int n = 0;

        // Counts the set bits: 0x1E gives 4.
        for (; mask != 0; mask >>= 1)
        {
            n += mask & 1;
        }

        return n;
    }
}
