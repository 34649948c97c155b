/*
 * Holds one game's turn state and answers scoring questions from a DiceSet and the players' score
 * sheets. The constructor fills only the setup fields. loadState rebuilds players and
 * currentPlayer from the stored record named by storeId, and saveState writes the same fields back
 * in matching order. Turn calls move phase on: rollDice sets it to 2 and scoreCategory to 5.
 * computeScores, getBestScores and getSortedScores fill ScoreRow arrays for categories 1 to 17
 * from the current dice, and most of these queries read currentPlayer, so they need it set first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class GameState
{
    public int playerCount;

    public int computerCount;

    public int difficulty;

    public boolean resumeSaved;
    
    public int gameType;

    // persistent state
    public int storeId;

    /**
     * Carried through saveState and loadState; nothing in this class sets it after the false
     * default.
     */
    public boolean computerWaiting = false;

    /**
     * Set to 1 by the constructor and by a failed loadState, to 2 by rollDice and to 5 by
     * scoreCategory.
     */
    public int phase;

    /**
     * Incremented by each rollDice before the dice roll. Only the constructor and a failed
     * loadState set it back to 0.
     */
    public int rollNumber;

    /**
     * Read by isComputerTurn and stored in saves; this class never sets it to true.
     */
    public boolean computerTurn;

    public int pickedCategory;

    public boolean resultsShown;

    public boolean roundOver;

    // scoring
    public ScoreRow[] scoreRows;

    /**
     * Rebuilt by each getBestScores call. Only its first four slots hold chosen rows, and those
     * are the same objects as entries of scoreRows.
     */
    public ScoreRow[] bestRows;

    /**
     * Null until loadState reads a record, then sized to the loaded playerCount; saveState writes
     * the first playerCount entries.
     */
    public Player2[] players;

    /**
     * Points into players; loadState picks it by the saved index.
     */
    public Player2 currentPlayer;

    // dice state
    public DiceSet dice;

    // history
    public GameHistory history;

    /**
     * The customGame argument only chooses record 101 or 100, while resume sets resumeSaved.
     * players and currentPlayer stay null until loadState, so calls that use currentPlayer must
     * wait until then. phase ends at 1.
     */
    public GameState(boolean customGame, int playerCount, int computerCount, int difficulty, int gameType, boolean resume)
    {
        // Becomes the record name in loadState through Integer.toString, so 100 reads record
        // "100"; saveState does not write it.
        this.storeId = customGame ? 101 : 100;

        this.playerCount = playerCount;

        this.computerCount = computerCount;

        this.difficulty = difficulty;
        
        this.gameType = gameType;

        this.resumeSaved = resume;

        this.rollNumber = 0;

        this.history = new GameHistory();

        this.computerTurn = false;

        this.pickedCategory = 0;

        this.resultsShown = false;

        this.roundOver = false;

        this.dice = new DiceSet();

        this.phase = 1;

    }

    /**
     * Allocates the 17 rows on first use only, so later calls overwrite the same ScoreRow objects,
     * including any that getBestScores has copied into bestRows. Index i holds category i + 1,
     * even after getSortedScores has reordered a new array, because category is reset by position
     * here. The expected score is the potential score weighted by the probability over 100, e.g.
     * potential 30 at probability 50 gives 15.
     */
    public void computeScores()
    {
        int n = 17;

        if (this.scoreRows == null)
        {
            this.scoreRows = new ScoreRow[n];

            for (int i = 0; i < scoreRows.length; i++)
            {
                this.scoreRows[i] = new ScoreRow();
            }
        }

        dice.analyze();

        for (int i = 1; i <= n; i++)
        {
            this.scoreRows[i - 1].category = i;

            this.scoreRows[i - 1].score = dice.getScore(i);

            this.scoreRows[i - 1].probability = dice.getProbability(i);
            
            scoreRows[i - 1].expectedScore = (this.dice.getPotentialScore(i) * this.scoreRows[i - 1].probability)
                    / 100;
        }
    }

    /**
     * Keeps the four largest expected scores among categories the current player has not scored.
     * Each candidate replaces the lowest-scoring slot, the first one on ties, only when strictly
     * higher, so an equal later category does not displace an earlier one. Slots 4 to 16 stay as
     * fresh rows. Throws NullPointerException while currentPlayer is null.
     */
    public ScoreRow[] getBestScores()
    {
        int n = 17;

        ScoreRow currentMin;

        int iMin;

        ScoreRow temp;

        this.bestRows = new ScoreRow[n];

        for (int i = 0; i < bestRows.length; i++)
        {
            this.bestRows[i] = new ScoreRow();
        }

        computeScores();

        for (int i = 0; i < n; i++)
        {
            if (!currentPlayer.getScoreSheet().isScored(i + 1))
            {
                iMin = 0;

                currentMin = this.bestRows[iMin];

                for (int j = 1; j < 4; j++)
                {
                    if (this.bestRows[j].expectedScore < currentMin.expectedScore)
                    {
                        currentMin = this.bestRows[j];

                        iMin = j;
                    }
                }

                if (scoreRows[i].expectedScore > this.bestRows[iMin].expectedScore)
                {
                    this.bestRows[iMin] = this.scoreRows[i];
                }
            }
        }

        // Selection sort over the four kept slots, highest expected score first; e.g. 8, 20, 0, 12
        // becomes 20, 12, 8, 0.
        for (int i = 0; i < 4; i++)
        {
            iMin = i;

            for (int j = i + 1; j < 4; j++)
            {
                if (this.bestRows[j].expectedScore > this.bestRows[iMin].expectedScore)
                {
                    iMin = j;
                }
            }

            if (iMin != i)
            {
                temp = bestRows[i];

                this.bestRows[i] = this.bestRows[iMin];

                this.bestRows[iMin] = temp;
            }
        }

        return bestRows;
    }

    /**
     * Builds a new array on every call and stores it in scoreRows. Open categories get their
     * current dice score. Scored ones get 0 for score, probability and expected score, so they
     * sink to the end. Probability and expected score are set only for scored categories.
     */
    public ScoreRow[] getSortedScores()
    {
        int n = 17;

        this.scoreRows = new ScoreRow[n];

        for (int i = 0; i < scoreRows.length; i++)
        {
            scoreRows[i] = new ScoreRow();
        }

        // compute scores
        dice.analyze();

        for (int i = 1; i <= n; i++)
        {
            if (!currentPlayer.getScoreSheet().isScored(i))
            {
                this.scoreRows[i - 1].category = i;

                this.scoreRows[i - 1].score = dice.getScore(i);
            }
            else
            {
                this.scoreRows[i - 1].category = i;

                this.scoreRows[i - 1].score = 0;

                this.scoreRows[i - 1].probability = 0;

                this.scoreRows[i - 1].expectedScore = 0;
            }
        }

        // selection sort, highest score first
        ScoreRow temp;

        int iMax;

        // Picks the first highest row found on each pass, e.g. scores 0, 25, 25 end as 25, 25, 0.
        for (int i = 0; i < n; i++)
        {
            iMax = i;

            for (int j = i + 1; j < n; j++)
            {
                if (scoreRows[j].score > scoreRows[iMax].score)
                {
                    iMax = j;
                }
            }

            if (iMax != i)
            {
                temp = scoreRows[i];

                this.scoreRows[i] = scoreRows[iMax];

                this.scoreRows[iMax] = temp;
            }
        }

        return scoreRows;
    }

    public int getJokerScore(int index)
    {
        return this.dice.jokerScore(index);
    }

    /**
     * Incrementing first means the first roll after construction sees rollNumber 1. Throws
     * NullPointerException while currentPlayer is null.
     */
    public void rollDice()
    {
        this.rollNumber++;

        dice.roll(currentPlayer.index());

        this.phase = 2;
    }

    public void toggleKeep(int index)
    {
        if (this.dice.isKept(index))
        {
            this.dice.release(index);
        }
        else
        {
            this.dice.hold(index);
        }
    }

    /**
     * Writes cat and score straight to the current sheet with no range or already-scored check,
     * then moves phase to 5.
     */
    public void scoreCategory(int cat, int score)
    {
        currentPlayer.getScoreSheet().setScore(cat, score);

        this.phase = 5;
    }

    /**
     * Counts how many of the five dice show each face, then returns the highest face present whose
     * matching category (1 to 6) is still open, or 0 if none. E.g. dice 2, 2, 5, 5, 6 with
     * category 6 already scored give 5. A face outside 1 to 6 throws
     * ArrayIndexOutOfBoundsException.
     */
    public int suggestCategory()
    {
        int[] counts = new int[6];

        for (int i = 0; i < 5; i++)
        {
            ++counts[dice.getFace(i) - 1];
        }

        for (int i = 5; i >= 0; i--)
        {
            if (counts[i] > 0 && !getCurrentPlayer().getScoreSheet().isScored(i + 1))
            {
                return i + 1;
            }
        }

        return 0;

    }

    public void analyzeDice()
    {
        this.dice.analyze();
    }

    public void setupGame()
    {
        // history.record runs before dice.setup, so what it records predates the dice setup.
        history.record(this);
        
        dice.setup(playerCount, gameType);
    }

    public boolean isComputerTurn()
    {
        return this.computerTurn;
    }

    public DiceSet getDice()
    {
        return this.dice;
    }

    public int getDifficulty()
    {
        return this.difficulty;
    }

    public ScoreSheet getScoreSheet()
    {
        return this.currentPlayer.getScoreSheet();
    }

    public ScoreSheet getPlayerSheet(int index)
    {
        return this.players[index].getScoreSheet();
    }

    public Player2 getCurrentPlayer()
    {
        return this.currentPlayer;
    }

    public int getRollNumber()
    {
        return this.rollNumber;
    }

    public int getFiveOfAKindFace()
    {
        return this.dice.getFiveOfAKindFace();
    }

    public int getDieCount(int val)
    {
        return this.dice.countFace(val);
    }

    public int getPickedCategory()
    {
        return this.pickedCategory;
    }

    public int getGameType()
    {
        return this.gameType;
    }
    
    public void raiseDieFace(int index)
    {
        this.dice.raiseFace(index);
    }

    public void lowerDieFace(int index)
    {
        this.dice.lowerFace(index);
    }

    public void setDieFace(int face)
    {
        this.dice.setFace(face);
    }

    /**
     * Writes, in order: saveEnabled, phase, gameType, playerCount, computerCount, difficulty,
     * computerWaiting, rollNumber, computerTurn, resultsShown, the current player's index, then the
     * dice, then each player. loadState reads the same order. Byte fields keep only their low 8
     * bits. On an exception the stream is returned with whatever was written before it.
     */
    public final ByteArrayOutputStream saveState()
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        DataOutputStream dos = null;

        try
        {
            dos = new DataOutputStream(bos);

            dos.writeBoolean(Yahtzee2.saveEnabled);

            dos.writeByte(this.phase);

            dos.writeByte(this.gameType);

            dos.writeByte(this.playerCount);

            dos.writeByte(this.computerCount);

            dos.writeByte(this.difficulty);

            dos.writeBoolean(this.computerWaiting);

            dos.writeByte(this.rollNumber);

            dos.writeBoolean(this.computerTurn);

            dos.writeBoolean(this.resultsShown);

            dos.writeByte(this.currentPlayer.index());

            this.dice.save(dos);

            for (int i = 0; i < playerCount; i++)
            {
                this.players[i].save(dos);
            }

            dos.close();

            bos.close();
        }
        catch (Exception e)
        {
        }

        return bos;
    }

    /**
     * Reads the record named by storeId in the order saveState wrote it. A missing record changes
     * nothing, which leaves players and currentPlayer null on a fresh instance. readByte
     * sign-extends, so a stored 200 comes back as -56. If the saved current index matches no
     * player, currentPlayer keeps its prior value.
     */
    public final void loadState()
    {
        ByteArrayInputStream bis = null;

        DataInputStream dis = null;

        byte[] record = null;

        byte savedCurrent;

        try
        {
            if ((record = GameMidlet.accessRecord((byte) 1, Integer.toString(this.storeId), null)) != null)
            {
                bis = new ByteArrayInputStream(record);

                dis = new DataInputStream(bis);

                Yahtzee2.saveEnabled = dis.readBoolean();

                this.phase = dis.readByte();

                this.gameType = dis.readByte();

                this.playerCount = dis.readByte();

                this.computerCount = dis.readByte();

                this.difficulty = dis.readByte();

                this.computerWaiting = dis.readBoolean();

                this.rollNumber = dis.readByte();

                this.computerTurn = dis.readBoolean();

                this.resultsShown = dis.readBoolean();

                savedCurrent = dis.readByte();

                // The dice come before the players in the stream, so they must load first.
                this.dice.load(dis);

                this.players = new Player2[playerCount];

                for (int i = 0; i < playerCount; i++)
                {
                    // Each player is built for the just-loaded gameType before its saved data is
                    // read.
                    this.players[i] = new Player2(gameType, i);

                    this.players[i].load(dis);

                    if (savedCurrent == i)
                    {
                        this.currentPlayer = this.players[i];
                    }
                }

                bis.close();

                dis.close();
            }
        }
        catch (Exception e)
        {
            // Only these setup fields are reset. Yahtzee2.saveEnabled, dice, players and
            // currentPlayer keep whatever was read before the exception.
            this.playerCount = 1;

            this.computerCount = 0;

            this.difficulty = 0;

            this.gameType = 0;

            this.resumeSaved = false;

            this.phase = 1;

            this.rollNumber = 0;
        }
    }
}
