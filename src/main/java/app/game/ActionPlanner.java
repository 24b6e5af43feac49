/*
 * Runs a poker game for up to eight seats: one human seat, marked by character 18, and computer
 * opponents. Each step is reported as a message through ConnectionManager.addMessage. start() must
 * run first: it clears the table and sets the blinds, limit type and opponent count that
 * assignSlots() then uses to seat everyone, set starting chips and deal the first hand. After
 * that, update() advances the hand one step per call. A computer seat estimates its strength from
 * random deals and picks an action; a pending action, which for the human arrives through
 * applyAction(), is applied after a delay; and the code moves through the streets and settles the
 * hand. tick() removes busted seats and either ends the game or moves the dealer and starts the
 * next hand, while bets are split across side-pot layers cut from the distinct starting stacks.
 */
package app.game;

import app.menu.ConnectionManager;
import app.player.BetController;
import app.player.Player;
import app.player.TypedValue;
import app.text.Font2;
import core.AssetCache;
import core.math.RandomUtil;

/**
 * Seat indices run 0–7 in every per-seat array, and seatCharacter -1 marks an empty seat, 0–17 a
 * computer character and 18 the human seat. Action codes, as sendAvailableActions offers them, are
 * 19 check, 20 call, 21 raise (also used for posted blinds), 22 all-in and 31 fold.
 */
public final class ActionPlanner {
   private int playerCount;
   private int[] seatCharacter;
   /**
    * Row of asset table 144 for a computer seat; update() reads its thinking budget from column 0
    * and confidence, aggression, caution and bluffing from columns 1–4.
    */
   private int[] seatProfile;
   /**
    * Chips each seat held when the hand began; it decides which side-pot layers a seat may win,
    * and finishRound overwrites it with the settled total.
    */
   private long[] seatChips;
   /**
    * Chips still behind during a hand, lowered by placeBet; after finishRound it holds the hand's
    * net win or loss instead, which the results message reports.
    */
   private long[] seatStack;
   /**
    * All five board cards are dealt when the hand starts and phase only controls how many are
    * revealed; a 0 entry means no card.
    */
   private byte[] boardCards;
   /**
    * Scratch board for the strength simulation: a copy of boardCards whose unrevealed slots
    * update() refills with random cards on every simulated deal.
    */
   private byte[] simBoard;
   private byte[][] holeCards;
   /**
    * Simulated hands: row 0 holds the acting seat's real hole cards and row 1 a random opponent
    * hand; the other rows are not read by the simulation.
    */
   private byte[][] simHoleCards;
   /**
    * Seats ordered best hand first by finishRound, used both to pay the pots and to order the
    * results message.
    */
   private byte[] rankOrder;
   /**
    * Hand type in bits 28–31 and the ranks of the five scoring cards below it; -1 for an empty
    * seat and 0 for a folded seat or an unscored hand.
    */
   private int[] handValue;
   private int[] simHandValue;
   /**
    * Raw evaluateHand result per seat, kept so the showdown can list the seven cards in scoring
    * order.
    */
   private int[] handCode;
   /**
    * Cards shown per seat at settlement: 2 before the flop, then 5, 6 or 7 once three, four or
    * five board cards are out.
    */
   private int shownCardCount;
   /**
    * Betting street: 2 before the board shows, 3, 4 and 5 after three, four and five board cards,
    * 6 once settled; start() leaves it at 1 until the first hand is dealt.
    */
   private int phase;
   private int currentSeat;
   private int dealerSeat;
   private int tableIndex;
   /**
    * Limit type: 1 caps raises by the pot in maxRaise, 2 uses fixed steps in minRaise and maxRaise
    * and fewer raises before the flop; practice mode forces 0.
    */
   private int limitType;
   private long smallBlind;
   private long bigBlind;
   private int blindInterval;
   /**
    * Hands left before the blinds double; tick() counts it down and startHand restarts it once it
    * reaches zero.
    */
   private int handsUntilBlindRise;
   private String title;
   private long[] pots;
   /**
    * After startHand the first entries hold side-pot layer widths: the smallest starting stack,
    * then each gap to the next distinct stack.
    */
   private long[] potLevels;
   /**
    * Number of pots holding chips; placeBet raises it when a bet spills into a higher layer.
    */
   private int potCount;
   /**
    * Last action code per seat for the current hand, 0 before acting; folds (31) and all-ins (22)
    * stay set for the rest of the hand and keep the seat out of betting.
    */
   private byte[] seatAction;
   private long[] seatActionAmount;
   /**
    * Total each seat has put in on the current street; placeBet adds only the difference between a
    * new total and this value.
    */
   private long[] seatRoundBet;
   /**
    * Cached text id of each computer character's name, -1 until characterName draws one.
    */
   private int[] characterNames;
   /**
    * Bitmasks of name indices already given out, one per name table; being static, every instance
    * shares them, and characterName sets bits as it draws.
    */
   private static int seenMaskA;
   private static int seenMaskB;
   private boolean practice = false;
   private int practiceLevel = 0;
   /**
    * Street total every seat must reach; it starts at the big blind and returns to 0 on each new
    * street.
    */
   private long currentBet;
   private boolean actionPending = false;
   /**
    * Set by markSkip after the human folds; it suppresses most messages, zeroes action delays and
    * shortens simulations until the hand settles.
    */
   private boolean skipping = false;
   /**
    * 1024 while a computer seat is still simulating; otherwise the action code update() applies
    * once actionDelay runs out, with pendingAmount as the street total for raises and all-ins.
    */
   private int pendingAction = 0;
   private long pendingAmount = 0L;
   /**
    * Update calls left before a chosen action is applied.
    */
   private int actionDelay = 0;
   /**
    * Counts finished betting streets across hands; chooseAction compares it with lastActionRound
    * to tell whether a seat's last action came on this street.
    */
   private int roundCounter = 0;
   private int[] lastAction;
   private int[] lastActionRound;
   /**
    * Raises still allowed on this street: 3 before the flop for limit type 2, otherwise 4, and
    * every later street resets it to 4.
    */
   private int raisesLeft;
   /**
    * Simulation tally of 2 per won deal and 1 per tie, so simScore / (2 * simCount) is the share
    * of deals won with ties counted half.
    */
   private int simScore = 0;
   private int simCount = 0;
   private int opponentCount;
   /**
    * Size of the latest raise increment; outside limit type 2 it is added to minRaise, so a raise
    * must be at least as large as the previous one.
    */
   private long lastRaise = 0L;
   /**
    * Whether each seat has acted since betting was last reopened; a street ends when every seated
    * player has it set.
    */
   private boolean[] hasActed;
   /**
    * Update calls left before finishRound runs again while the rest of the board is run out
    * without betting.
    */
   private int streetDelay = 0;
   /**
    * Static scratch for evaluateHand; every call overwrites it, so its contents are only
    * meaningful during one evaluation.
    */
   private static int[] suitCounts = new int[4];
   private static int[][] cardBuffer;
   private static int[][] sortedCards = new int[7][];
   /**
    * Text ids of the hand labels, indexed by the hand type evaluateHand returns (1 to 10).
    */
   private static int[] handNameIds = new int[]{269, 270, 75, 77, 79, 81, 83, 85, 87, 89, 91};

   /**
    * Allocates every per-seat array at the fixed size of eight, plus seven pots, then lets reset()
    * write the empty-table values.
    */
   public ActionPlanner() {
      super();
      this.seatCharacter = new int[8];
      this.seatChips = new long[8];
      this.seatStack = new long[8];
      this.rankOrder = new byte[8];
      this.handCode = new int[8];
      this.handValue = new int[8];
      this.simHandValue = new int[8];
      this.seatProfile = new int[8];
      this.seatAction = new byte[8];
      this.seatActionAmount = new long[8];
      this.seatRoundBet = new long[8];
      this.hasActed = new boolean[8];
      this.pots = new long[7];
      this.potLevels = new long[8];
      this.boardCards = new byte[5];
      this.simBoard = new byte[5];
      this.holeCards = new byte[8][];

      for(int i = 0; i < 8; ++i) {
         this.holeCards[i] = new byte[2];
      }

      this.simHoleCards = new byte[8][];

      for(int i = 0; i < 8; ++i) {
         this.simHoleCards[i] = new byte[2];
      }

      this.lastAction = new int[8];
      this.lastActionRound = new int[8];
      this.reset();
      this.practice = false;
      this.practiceLevel = 0;
   }

   /**
    * Empties the table and all per-hand state; limitType, tableIndex, title, opponentCount and the
    * practice settings are left for start() to set.
    */
   private void reset() {
      // Each reset and each new hand reseeds from the clock, so deals differ between runs.
      RandomUtil.setSeed(System.currentTimeMillis());
      this.shownCardCount = 0;
      this.playerCount = 0;
      this.phase = 0;
      this.dealerSeat = -1;
      this.currentBet = 0L;
      this.smallBlind = 0L;
      this.bigBlind = 0L;
      this.roundCounter = 0;
      this.lastRaise = 0L;
      this.streetDelay = 0;
      this.actionPending = false;
      this.skipping = false;
      this.pendingAction = 0;
      this.pendingAmount = 0L;
      this.actionDelay = 0;
      this.raisesLeft = 0;

      for(int i = 0; i < 5; ++i) {
         this.boardCards[i] = 0;
      }

      if(this.characterNames == null) {
         this.characterNames = new int[18];
      }

      // The name cache is cleared on every reset, so each game draws names again, while the static
      // seen masks keep earlier picks excluded.
      AssetCache.fill(this.characterNames, -1);

      for(int i = 0; i < 8; ++i) {
         for(int card = 0; card < 2; ++card) {
            this.holeCards[i][card] = 0;
         }

         this.seatChips[i] = 0L;
         this.seatStack[i] = 0L;
         this.seatCharacter[i] = -1;
         this.seatAction[i] = 0;
         this.seatActionAmount[i] = 0L;
         this.seatRoundBet[i] = 0L;
         this.rankOrder[i] = -1;
         this.handCode[i] = 0;
         // A handValue of -1 marks the seat as empty for settlement.
         this.handValue[i] = -1;
         this.hasActed[i] = false;
         this.lastActionRound[i] = -1;
         this.lastAction[i] = -1;
      }

      this.clearPots();
   }

   /**
    * Replaces both shared name masks; indices already marked are skipped by characterName and
    * counted by assignSlots.
    */
   public static void setSeenMasks(int maskA, int maskB) {
      seenMaskB = maskB;
      seenMaskA = maskA;
   }

   public static int getSeenMaskB() {
      return seenMaskB;
   }

   public static int getSeenMaskA() {
      return seenMaskA;
   }

   /**
    * Only pot amounts are cleared; potLevels keep their values until startHand recomputes them.
    */
   private void clearPots() {
      this.potCount = 0;

      for(int i = 0; i < 7; ++i) {
         this.pots[i] = 0L;
      }

   }

   public final boolean isPractice() {
      return this.practice;
   }

   public final void setPractice(boolean practice) {
      this.practice = practice;
   }

   public final int getPracticeLevel() {
      return this.practiceLevel;
   }

   public final void setPracticeLevel(int practiceLevel) {
      this.practiceLevel = practiceLevel;
   }

   /**
    * Begins a new game: clears the table, sets the big blind to twice the small blind and
    * announces the table before any seat is filled. Practice mode replaces limit, interval,
    * opponent count and blind with settings from the table's row.
    */
   public final void start(String name, int table, int limit, int blind, int interval, int opponents) {
      if(this.practice) {
         limit = 0;
         interval = 0;
         opponents = GameScreen.getInstance2().getOpponentCount();
         blind = AssetCache.getValue(146, table, 4);
      }

      this.opponentCount = opponents;
      this.reset();
      this.phase = 1;
      this.limitType = limit;
      this.smallBlind = blind;
      this.bigBlind = blind << 1;
      this.blindInterval = interval;
      // The countdown starts at the full interval; an interval of 0 turns blind rises off.
      this.handsUntilBlindRise = this.blindInterval;
      this.title = name;
      this.currentSeat = 0;
      this.tableIndex = table;
      this.actionPending = false;
      this.skipping = false;
      this.pendingAction = 0;
      this.pendingAmount = 0L;
      this.actionDelay = 0;
      // Table message: dealer seat (-1 right after reset), current seat, small blind and table
      // index.
      long[] info = new long[7];
      info[0] = this.dealerSeat;
      info[1] = 0L;
      info[2] = this.currentSeat;
      info[3] = 0L;
      info[4] = 0L;
      info[5] = this.smallBlind;
      info[6] = this.tableIndex;
      ConnectionManager.addMessage(TypedValue.ofLongsType23(info));
      // reset() has just emptied every seat, so all eight bits end up set.
      short emptyMask = 0;

      for(int i = 0; i < 8; ++i) {
         if(this.seatCharacter[i] == -1) {
            emptyMask |= 1 << i;
         }
      }

      ConnectionManager.addMessage(TypedValue.ofByteShort((byte)-1, emptyMask));
   }

   /**
    * Stores the acting seat's choice for update() to apply; codes other than the five below are
    * ignored. A call or raise that would take the seat's whole stack becomes an all-in at
    * maxBet().
    */
   public final void applyAction(byte seat, int action, long amount) {
      if(action == 19) {
         this.pendingAction = 19;
         this.actionPending = true;
      } else if(action == 31) {
         this.pendingAction = 31;
         this.actionPending = true;
      } else if(action == 22) {
         this.pendingAction = 22;
         this.pendingAmount = amount;
         this.actionPending = true;
      } else if(action == 20) {
         this.pendingAction = 20;
         this.actionPending = true;
         // Example: current bet 100, seat already in for 20 with 80 behind; the call needs 80,
         // which is at least 80, so it turns into all-in.
         if(this.currentBet - this.seatRoundBet[seat] >= this.seatStack[seat]) {
            this.pendingAction = 22;
            this.pendingAmount = this.maxBet();
         }
      } else if(action == 21) {
         this.pendingAction = 21;
         this.pendingAmount = amount;
         this.actionPending = true;
         // Example: a raise total of 300 for a seat in for 40 with 260 behind needs 260, so it
         // becomes all-in.
         if(this.pendingAmount - this.seatRoundBet[seat] >= this.seatStack[seat]) {
            this.pendingAmount = this.maxBet();
            this.pendingAction = 22;
         }
      }

   }

   /**
    * Does nothing while the game screen reports busy. Busted seats are removed; the game ends if
    * the human seat is gone or fewer than two seats remain, otherwise blinds may rise, the dealer
    * moves to the next occupied seat and a new hand starts.
    */
   public final void tick() {
      if(GameScreen.getInstance2() == null || !GameScreen.getInstance2().isBusy()) {
         for(int i = 0; i < 8; ++i) {
            // A seat with no chips leaves the table and stops counting toward playerCount.
            if(this.seatCharacter[i] != -1 && this.seatChips[i] <= 0L) {
               this.seatCharacter[i] = -1;
               this.seatChips[i] = 0L;
               --this.playerCount;
            }
         }

         boolean gameOver = !this.hasHuman() || this.playerCount < 2;
         if(gameOver) {
            if(!this.practice) {
               String message;
               // With the human still seated the game ended because every opponent busted, so text
               // 284 is used; otherwise 285.
               if(this.hasHuman()) {
                  message = Font2.getText(284);
               } else {
                  message = Font2.getText(285);
               }

               ConnectionManager connection = ConnectionManager.getInstance();
               if(connection != null) {
                  connection.addEvent(3, 1, message, Font2.getText(135));
               }

               ConnectionManager.addMessage(TypedValue.ofBoolean(false));
               if(GameScreen.getInstance2() != null) {
                  GameScreen.getInstance2().changeState(5);
               }
            } else {
               // In practice mode a result screen is shown instead: 81 when the human busted, else
               // 85 at practice level 6 and 82 below it.
               if(!this.hasHuman()) {
                  GameScreen.getInstance2().showResult(81);
                  return;
               }

               if(this.practiceLevel == 6) {
                  GameScreen.getInstance2().showResult(85);
               } else {
                  GameScreen.getInstance2().showResult(82);
               }
            }
         } else {
            // Example: interval 10, small blind 50; on the tenth call the counter reaches 0,
            // blinds become 100/200, and startHand reports the rise and restarts the count.
            if(this.blindInterval != 0) {
               --this.handsUntilBlindRise;
               if(this.handsUntilBlindRise <= 0) {
                  this.smallBlind <<= 1;
                  this.bigBlind = this.smallBlind << 1;
               }
            }

            this.dealerSeat = this.nextSeat(this.dealerSeat);
            this.startHand();
         }
      }

   }

   /**
    * Seats the human at humanSeat and fills in opponents, split between characters with and
    * without an alternate name, then announces every seat and deals the first hand. start() must
    * have run so that blinds and opponentCount are set.
    */
   public final void assignSlots(byte humanSeat) {
      // reserve the human's seat while the opponents are placed
      for(int i = 0; i < 8; ++i) {
         this.seatCharacter[i] = i != humanSeat ? -1 : 18;
      }

      int opponents = this.opponentCount;
      // Example: 5 opponents gives half 2 and rest 3.
      int half = opponents >> 1;
      int rest = opponents - half;
      int nameCount = AssetCache.getEntry64Area(64);
      int seenB = 0;
      int seenA = 0;

      // Counts the names already used in each shared mask over the first nameCount indices.
      for(int i = 0; i < nameCount; ++i) {
         if((seenMaskB >> i & 1) != 0) {
            ++seenB;
         }

         if((seenMaskA >> i & 1) != 0) {
            ++seenA;
         }
      }

      // The kind whose names are more used gets the smaller share: with 5 opponents and more
      // alternate names used, 3 regular and 2 alternate opponents are seated.
      int alternateCount = seenB > seenA ? half : rest;
      int regularCount = seenB > seenA ? rest : half;

      for(int i = 0; i < regularCount; ++i) {
         this.addOpponent(false, i);
      }

      for(int i = 0; i < alternateCount; ++i) {
         // The index keeps counting past the regular opponents, so practice profiles are read from
         // consecutive columns.
         this.addOpponent(true, regularCount + i);
      }

      // The reservation is lifted so the human is seated for real only after the opponents have
      // been announced.
      this.seatCharacter[humanSeat] = -1;
      boolean humanSeated = false;

      for(int i = 0; i < 8 && !humanSeated; ++i) {
         humanSeated = this.seatCharacter[i] == 18;
      }

      // Sends the human's name, the title, when no seat holds 18; the reserved seat was cleared
      // just above.
      if(!humanSeated) {
         ConnectionManager.addMessage(TypedValue.ofByteString((byte)18, this.characterName(18)));
      }

      for(int i = 0; i < 8; ++i) {
         if(this.seatCharacter[i] != -1) {
            this.sendCharacterInfo(i);
            long[] info = new long[4];
            info[0] = this.seatCharacter[i];
            info[1] = i;
            info[2] = this.seatChips[i];
            info[3] = 0L;
            ConnectionManager.addMessage(TypedValue.ofLongsString(info, this.characterName(this.seatCharacter[i])));
         }
      }

      // The human gets the same starting chips as every opponent, 100 big blinds outside practice.
      this.seatPlayer(18, humanSeat, this.startingChips());
      int count = this.playerCount;
      // Seat list: count, then character, seat and chips for each occupied seat.
      long[] seats = new long[1 + count * 3];
      int pos = 0;
      seats[pos++] = count;

      for(int i = 0; i < 8; ++i) {
         if(this.seatCharacter[i] != -1) {
            seats[pos++] = this.seatCharacter[i];
            seats[pos++] = i;
            seats[pos++] = this.seatChips[i];
         }
      }

      ConnectionManager.addMessage(TypedValue.ofLongs(seats));
      // Starting from -1, nextSeat returns the lowest occupied seat, which deals first.
      this.dealerSeat = this.nextSeat(-1);
      this.startHand();
   }

   /**
    * Sends character details for a computer seat and nothing for the human seat; the result is
    * always true.
    */
   public final boolean claimSlot(byte seat) {
      if(this.seatCharacter[seat] != 18) {
         this.sendCharacterInfo(seat);
      }

      return true;
   }

   /**
    * Deals a hand and opens its first street. It clears bets, deals five board cards and two hole
    * cards per seat, and scores every hand. It then cuts side-pot layers from the stacks, posts
    * blinds, and sends the table, blind and card messages before the first seat is asked to act.
    */
   private void startHand() {
      RandomUtil.setSeed(System.currentTimeMillis());
      this.clearPots();

      for(int i = 0; i < 8; ++i) {
         this.seatAction[i] = 0;
         this.seatActionAmount[i] = 0L;
         this.seatRoundBet[i] = 0L;
         this.hasActed[i] = false;
      }

      // The main pot exists from the start even when the blinds fit inside it.
      this.potCount = 1;
      this.currentBet = this.bigBlind;
      this.lastRaise = 0L;
      this.shownCardCount = 0;
      this.streetDelay = 0;

      // The whole board is dealt now and revealed street by street, so each hand can be scored
      // once, below.
      for(int i = 0; i < 5; ++i) {
         this.boardCards[i] = this.dealCard();
      }

      for(int i = 0; i < 8; ++i) {
         if(this.seatCharacter[i] != -1) {
            this.holeCards[i][0] = this.dealCard();
            this.holeCards[i][1] = this.dealCard();
            this.setHandCode(i, evaluateHand(this.holeCards[i], this.boardCards));
         } else {
            this.setHandCode(i, -1);
         }
      }

      this.phase = 2;
      // Limit type 2 allows three raises before the flop, other types four.
      if(this.limitType == 2) {
         this.raisesLeft = 3;
      } else {
         this.raisesLeft = 4;
      }

      // collect the distinct stack sizes as side pot levels
      int levelCount = 0;

      for(int i = 0; i < 8; ++i) {
         if(this.seatCharacter[i] != -1) {
            this.seatStack[i] = this.seatChips[i];
            boolean known = false;

            for(int level = 0; level < levelCount && !known; ++level) {
               known = this.potLevels[level] == this.seatChips[i];
            }

            if(!known) {
               this.potLevels[levelCount++] = this.seatChips[i];
            }
         }
      }

      // Insertion sort, smallest stack first.
      for(int i = 1; i < levelCount; ++i) {
         for(int j = i - 1; j >= 0 && this.potLevels[j + 1] < this.potLevels[j]; --j) {
            long swap = this.potLevels[j];
            this.potLevels[j] = this.potLevels[j + 1];
            this.potLevels[j + 1] = swap;
         }
      }

      // Stacks become layer widths, working from the top so each subtraction still reads the
      // original smaller value. Example: stacks 300, 500 and 1000 give widths 300, 200 and 500.
      for(int i = levelCount - 1; i > 0; --i) {
         this.potLevels[i] = this.potLevels[i] - this.potLevels[i - 1];
      }

      // Before the flop the seat after the big blind acts first.
      this.currentSeat = this.nextSeat(this.bigBlindSeat());
      int count = this.playerCount;
      // Hand message: dealer, current seat, player count, seat and chips per player, then the
      // small blind.
      long[] info = new long[6 + (count << 1) + 1];
      int pos = 0;
      info[pos++] = this.dealerSeat;
      info[pos++] = 0L;
      info[pos++] = this.currentSeat;
      info[pos++] = 0L;
      info[pos++] = 0L;
      info[pos++] = count;

      for(int i = 0; i < 8; ++i) {
         if(this.seatCharacter[i] != -1) {
            info[pos++] = i;
            info[pos++] = this.seatChips[i];
         }
      }

      info[pos] = this.smallBlind;
      ConnectionManager.addMessage(TypedValue.ofLongsType23(info));
      int smallSeat = this.smallBlindSeat();
      int bigSeat = this.bigBlindSeat();
      // A seat that can cover its blind posts it as a raise but keeps hasActed false, so it gets
      // to act again; one that cannot goes all-in for what it has and counts as having acted.
      if(this.seatChips[smallSeat] > this.smallBlind) {
         this.placeBet(smallSeat, this.smallBlind);
         this.seatActionAmount[smallSeat] = this.smallBlind;
         this.seatAction[smallSeat] = 21;
         this.hasActed[smallSeat] = false;
      } else {
         this.placeBet(smallSeat, this.seatChips[smallSeat]);
         this.seatActionAmount[smallSeat] = this.seatChips[smallSeat];
         this.seatAction[smallSeat] = 22;
         this.hasActed[smallSeat] = true;
      }

      // Posting reopens the action for every other seat that can still act.
      this.resetActedAfter(smallSeat);
      if(this.seatChips[bigSeat] > this.bigBlind) {
         this.placeBet(bigSeat, this.bigBlind);
         this.seatActionAmount[bigSeat] = this.bigBlind;
         this.seatAction[bigSeat] = 21;
         this.hasActed[bigSeat] = false;
      } else {
         this.placeBet(bigSeat, this.seatChips[bigSeat]);
         this.seatActionAmount[bigSeat] = this.seatChips[bigSeat];
         this.seatAction[bigSeat] = 22;
         this.hasActed[bigSeat] = true;
      }

      this.resetActedAfter(bigSeat);
      // Blind message: count 2, then seat, blind and remaining stack for each blind, the
      // blind-rise flag, pot count and pot amounts.
      long[] blinds = new long[7 + (1 + this.potCount + 1)];
      int blindPos = 0;
      blinds[blindPos++] = 2L;

      for(int k = 0; k < 2; ++k) {
         int seat = k == 0 ? this.smallBlindSeat() : this.bigBlindSeat();
         blinds[blindPos++] = seat;
         if(k == 0) {
            blinds[blindPos++] = this.smallBlind;
         } else {
            blinds[blindPos++] = this.bigBlind;
         }

         blinds[blindPos++] = this.seatStack[seat];
      }

      // The countdown tick() lowers is restarted here, and the flag tells the receiver the blinds
      // just went up.
      boolean blindsRaised = this.blindInterval > 0 && this.handsUntilBlindRise <= 0;
      if(blindsRaised) {
         this.handsUntilBlindRise = this.blindInterval;
      }

      blinds[blindPos++] = blindsRaised ? 1L : 0L;
      blinds[blindPos++] = this.potCount;

      for(int k = 0; k < this.potCount; ++k) {
         blinds[blindPos++] = this.pots[k];
      }

      ConnectionManager.addMessage(TypedValue.ofLongsType8(blinds));
      // Only the human's hole cards are sent face up, and only when not skipping.
      if(!this.skipping) {
         int seated = this.playerCount;
         byte[] cards = new byte[1 + seated * 3];
         int cardPos = 0;
         cards[cardPos++] = (byte)seated;

         for(int i = 0; i < 8; ++i) {
            if(this.seatCharacter[i] != -1) {
               cards[cardPos++] = (byte)i;
               if(this.seatCharacter[i] == 18) {
                  for(int card = 0; card < 2; ++card) {
                     cards[cardPos++] = this.holeCards[i][card];
                  }
               } else {
                  for(int card = 0; card < 2; ++card) {
                     // -2 marks a hidden card, which evaluateHand refuses to score.
                     cards[cardPos++] = -2;
                  }
               }
            }
         }

         ConnectionManager.addMessage(TypedValue.ofBytes(cards));
      }

      // The big blind counts as the first raise, so the smallest raise before the flop adds
      // another big blind.
      this.lastRaise = this.bigBlind;
      this.sendAvailableActions();
      // A computer seat that is first to act starts simulating at once.
      if(this.seatCharacter[this.currentSeat] != 18) {
         this.startThinking();
      }

   }

   /**
    * First seat holding character 18, or -1 once the human has left the table.
    */
   private int findHumanSeat() {
      int seat = -1;

      for(int i = 0; i < 8 && seat < 0; ++i) {
         if(this.seatCharacter[i] != -1 && this.seatCharacter[i] == 18) {
            seat = i;
         }
      }

      return seat;
   }

   private boolean hasHuman() {
      return this.findHumanSeat() >= 0;
   }

   /**
    * Advances the hand by one step. While a computer seat thinks, each call runs 100 simulated
    * deals until its budget is spent, then turns the estimate into an action and a delay.
    * Otherwise a pending action counts down, is applied, and the turn passes on, possibly ending
    * the street or the hand. The run-out countdown for finishRound is handled at the end.
    */
   public final void update() {
      // The game screen can cancel skipping; while skipping, any running animation is cut short so
      // thinking need not wait for it.
      if(GameScreen.getInstance2() != null && GameScreen.getInstance2().shouldStopSkipping()) {
         this.skipping = false;
      }

      if(this.pendingAction == 1024 && GameScreen.getInstance2() != null && GameScreen.getInstance2().isAnimating() && this.skipping) {
         GameScreen.getInstance2().finishAnimation();
      }

      // Simulation runs only while no animation plays, unless skipping.
      if(this.pendingAction == 1024 && (GameScreen.getInstance2() == null || !GameScreen.getInstance2().isAnimating() || this.skipping)) {
         // Budget is 1000 deals, or 62 while skipping, scaled by the profile's patience out of
         // 256; profiles outside the table use 255. Example: patience 128 gives 500 deals, so the
         // decision comes on the sixth call after five calls of 100.
         int simLimit = this.isSkipped() ? 62 : 1000;
         int patience = this.currentSeat > -1 && this.seatProfile[this.currentSeat] < AssetCache.getHeight(144) ? AssetCache.getValue(144, this.seatProfile[this.currentSeat], 0) : 255;
         if(this.simCount >= simLimit * patience >> 8) {
            int seat = this.currentSeat;
            // Share of deals won, ties counted half, scaled to 0–1024. Example: score 420 over 300
            // deals gives 430080 / 600 = 716.
            int strength = (this.simScore << 10) / (this.simCount << 1);
            Math.max(this.minRaise() - this.seatActionAmount[this.currentSeat], this.bigBlind);
            int roll = RandomUtil.nextIntInRange(0, 100);
            int profile = this.seatProfile[seat];
            AssetCache.getValue(144, profile, 0);
            int confidence = AssetCache.getValue(144, profile, 1);
            int aggression = AssetCache.getValue(144, profile, 2);
            int caution = AssetCache.getValue(144, profile, 3);
            int bluffing = AssetCache.getValue(144, profile, 4);
            int currentPhase = this.phase;
            boolean preFlop = currentPhase < 3;
            boolean betPlaced = this.getCurrentBet() > 0L;
            // Confidence adds up to a quarter more: strength 600 with confidence 128 becomes 600 +
            // 150 * 128 / 256 = 675.
            int adjusted = strength + ((strength >> 2) * confidence >> 8);
            if(preFlop) {
               // When going all-in is the only choice besides folding, the seat folds if its
               // all-in total is at least two big blinds and its hand is weak (under 307) or a
               // caution-raised roll beats 65; otherwise it goes all-in.
               if(!this.canCheck() && !this.canCall() && this.canAllIn()) {
                  if(this.maxBet() >= this.bigBlind << 1 && (adjusted < 307 || RandomUtil.nextIntInRange(caution * 100 >> 9, 100) > 65)) {
                     this.pendingAction = 31;
                  } else {
                     this.pendingAction = 22;
                     this.pendingAmount = this.maxBet();
                  }
               } else {
                  // Before the flop a computer seat never raises: it calls, checks or folds.
                  this.chooseAction(false);
               }
            } else {
               // steady is false with a chance of about bluffing out of 256; an unsteady seat
               // folds to any bet above four big blinds.
               boolean steady = RandomUtil.nextIntInRange(0, 255) > bluffing;
               if(!this.canCheck() && !this.canCall() && this.canAllIn()) {
                  // Same all-in choice as before the flop, but the roll must beat 82.
                  if(this.maxBet() >= this.bigBlind << 1 && (adjusted < 307 || RandomUtil.nextIntInRange(caution * 100 >> 9, 100) > 82)) {
                     this.pendingAction = 31;
                  } else {
                     this.pendingAction = 22;
                     this.pendingAmount = this.maxBet();
                  }
               } else if(!steady && this.getCurrentBet() > this.bigBlind << 2) {
                  this.pendingAction = 31;
               } else {
                  // For a roll drawn from 0 to 100: with no bet a roll under passLimit checks; a
                  // roll above raiseLimit or a won aggression roll tries to raise; a roll up to
                  // foldLimit folds; anything else calls or checks. Under 307 all three stay 255,
                  // so the seat checks when nobody bet and, facing a bet, tries to raise on an
                  // aggression roll or folds.
                  int passLimit = 255;
                  int raiseLimit = 255;
                  int foldLimit = 255;
                  // Bands: 307–511 folds on rolls up to 40; 512–715 stays passive under 40, raises
                  // above 50 and folds up to 9; 716–900 uses 20, 30 and 4.
                  if(adjusted >= 307) {
                     if(adjusted < 512) {
                        foldLimit = 40;
                     } else if(adjusted < 716) {
                        passLimit = 40;
                        raiseLimit = 50;
                        foldLimit = 9;
                     } else if(adjusted < 901) {
                        passLimit = 20;
                        raiseLimit = 30;
                        foldLimit = 4;
                     }
                  }

                  if(adjusted < 901) {
                     if(!betPlaced && roll < passLimit) {
                        this.chooseAction(false);
                     } else if(roll > raiseLimit || RandomUtil.nextIntInRange(0, 255) < aggression) {
                        this.chooseAction(true);
                     } else if(roll <= foldLimit) {
                        this.pendingAction = 31;
                     } else {
                        this.chooseAction(false);
                     }
                  } else {
                     // Strong hands of 901 and up try to raise on rolls above 30, or above 45 on
                     // the river.
                     this.chooseAction(roll > (currentPhase < 5 ? 30 : 45));
                  }
               }
            }

            // Delay in update calls before the action appears, shorter with more players. Example:
            // 6 players before the flop wait 60 - 30 = 30 calls.
            int delayCut = this.playerCount * 5;
            if(this.phase == 2) {
               this.actionDelay = 60 - delayCut;
            } else {
               this.actionDelay = RandomUtil.nextIntInRange(60, 80) - delayCut;
            }

            this.actionPending = true;
         } else {
            // simulate random deals against one opponent to estimate hand strength
            int hiddenBoard = this.phase == 5 ? 0 : (this.phase == 4 ? 1 : (this.phase == 3 ? 2 : 5));

            for(int round = 0; round < 100; ++round) {
               ++this.simCount;
               if(hiddenBoard > 0) {
                  // The turn slot is only refilled before the turn is out, and the flop slots only
                  // before the flop.
                  this.simBoard[4] = this.randomSimCard(2);
               }

               if(hiddenBoard > 1) {
                  this.simBoard[3] = this.randomSimCard(2);
               }

               for(int i = 0; hiddenBoard > 2 && i < 3; ++i) {
                  this.simBoard[i] = this.randomSimCard(2);
               }

               for(int hand = 0; hand < 2; ++hand) {
                  for(int card = 0; card < 2; ++card) {
                     // Hand 0 is always the seat's real cards; hand 1 is drawn fresh on each deal
                     // as the single simulated opponent.
                     this.simHoleCards[hand][card] = hand == 0 ? this.holeCards[this.currentSeat][card] : this.randomSimCard(2);
                  }

                  int code = evaluateHand(this.simHoleCards[hand], this.simBoard);
                  this.simHandValue[hand] = topFiveCode(code, this.simHoleCards[hand], this.simBoard);
               }

               int own = this.simHandValue[0];
               // Types come from the masked top bits, so types 8–10, whose shifted values are
               // negative ints, still compare correctly.
               int ownRank = handRank(own);
               boolean tie = false;
               boolean win = true;

               for(int hand = 0; hand < 2; ++hand) {
                  if(hand != 0) {
                     int other = this.simHandValue[hand];
                     int otherRank = handRank(other);
                     if(ownRank == otherRank) {
                        // count aces high, as the showdown does
                        for(int k = 0; k < 7; ++k) {
                           // An ace nibble of 1 XOR 15 gives 14, and the OR keeps it 14; only the
                           // first five nibbles carry ranks, the rest are 0.
                           if(((own & 0xfffffff) >> (k << 2) & 0xf) == 1) {
                              own = own ^ 15 << (k << 2) | 14 << (k << 2);
                           }

                           if(((other & 0xfffffff) >> (k << 2) & 0xf) == 1) {
                              other = other ^ 15 << (k << 2) | 14 << (k << 2);
                           }
                        }

                        // Within the same type the five ranks compare as one number, first card
                        // most significant.
                        if((own & 0xfffffff) < (other & 0xfffffff)) {
                           win = false;
                           tie = false;
                           break;
                        }

                        if((own & 0xfffffff) == (other & 0xfffffff)) {
                           tie = true;
                        }
                     } else if(ownRank < otherRank) {
                        win = false;
                        tie = false;
                        break;
                     }
                  }
               }

               if(win && !tie) {
                  this.simScore += 2;
               } else if(tie) {
                  ++this.simScore;
               }
            }
         }
      } else if(this.actionPending) {
         // Skipping applies the pending action at once; otherwise it waits out actionDelay.
         if(this.skipping) {
            this.actionDelay = -1;
         } else if(this.actionDelay > 0) {
            --this.actionDelay;
         }

         if(this.actionDelay <= 0) {
            this.actionPending = false;
            // Stored so chooseAction can tell whether this seat already raised on this street.
            this.lastAction[this.currentSeat] = this.pendingAction;
            this.lastActionRound[this.currentSeat] = this.roundCounter;
            if(this.pendingAction == 19) {
               // A seat already all-in keeps code 22 when it passes, so it stays out of later
               // betting.
               if(this.seatAction[this.currentSeat] != 22) {
                  this.seatAction[this.currentSeat] = 19;
                  this.seatActionAmount[this.currentSeat] = 0L;
               }

               this.hasActed[this.currentSeat] = true;
               if(!this.isSkipped()) {
                  ConnectionManager.addMessage(TypedValue.ofByteType10((byte)this.currentSeat));
               }
            } else if(this.pendingAction == 20) {
               // A call brings the street total up to currentBet; placeBet moves only the missing
               // chips.
               long bet = this.getCurrentBet();
               this.placeBet(this.currentSeat, bet);
               this.seatActionAmount[this.currentSeat] = bet;
               this.seatAction[this.currentSeat] = 20;
               this.hasActed[this.currentSeat] = true;
               if(!this.isSkipped()) {
                  ConnectionManager.addMessage(TypedValue.ofLongsType11(this.actionInfo()));
               }
            } else if(this.pendingAction == 21) {
               // The raise increment becomes the new minimum increment. Example: raising a current
               // bet of 100 to 250 sets lastRaise to 150.
               long amount = this.pendingAmount;
               this.lastRaise = amount - this.getCurrentBet();
               this.placeBet(this.currentSeat, amount);
               this.seatActionAmount[this.currentSeat] = amount;
               this.seatAction[this.currentSeat] = 21;
               this.currentBet = amount;
               // Raises count against raisesLeft under limit type 2, and for every seat other than
               // the Player.getHostPlayer() seat; canRaise exempts that seat the same way.
               if(this.limitType == 2 || Player.getHostPlayer() == null || this.currentSeat != Player.getHostPlayer().getSeat()) {
                  --this.raisesLeft;
               }

               this.hasActed[this.currentSeat] = true;
               // Every other seat that can still act must answer the raise.
               this.resetActedAfter(this.currentSeat);
               if(!this.isSkipped()) {
                  ConnectionManager.addMessage(TypedValue.ofLongsType12(this.actionInfo()));
               }
            } else if(this.pendingAction == 22) {
               // An all-in reopens the betting only when it goes above the current bet; a short
               // all-in leaves currentBet and lastRaise alone.
               long amount = this.pendingAmount;
               long raise = amount - this.getCurrentBet();
               this.placeBet(this.currentSeat, amount);
               this.seatActionAmount[this.currentSeat] = amount;
               this.seatAction[this.currentSeat] = 22;
               this.hasActed[this.currentSeat] = true;
               if(amount > this.currentBet) {
                  this.currentBet = amount;
                  this.lastRaise = raise;
                  this.resetActedAfter(this.currentSeat);
               }

               if(!this.isSkipped()) {
                  ConnectionManager.addMessage(TypedValue.ofLongsType13(this.actionInfo()));
               }
            } else {
               // Fold; any other code also lands here.
               this.seatActionAmount[this.currentSeat] = 0L;
               this.seatAction[this.currentSeat] = 31;
               this.hasActed[this.currentSeat] = true;
               if(!this.isSkipped()) {
                  ConnectionManager.addMessage(TypedValue.ofByteType9((byte)this.currentSeat));
               }
            }

            boolean continueRound = true;
            // The turn passes to the next seat that has neither folded nor gone all-in.
            this.currentSeat = this.nextActiveSeat(this.currentSeat, true);
            // Normal betting ends when fewer than two seats can act and the remaining one, if any,
            // has nothing to answer: no bet, everyone acted, or its street total already matches.
            // Example: one seat is all-in and the other has called, so finishRound takes over.
            boolean roundOver = this.fewActive() && (this.countActive() != 1 || this.getCurrentBet() <= 0L || this.allActed() || this.seatRoundBet[this.currentSeat] >= this.getCurrentBet());
            if(!roundOver) {
               // On the river a completed street ends the hand.
               roundOver = this.phase == 5 && this.isRoundComplete();
            }

            if(roundOver) {
               this.finishRound();
               continueRound = false;
            } else if(this.isRoundComplete()) {
               this.advanceStreet(false);
            }

            if(continueRound) {
               this.sendAvailableActions();
               // Phase 6 means the hand was settled, so no seat starts thinking.
               if(this.seatCharacter[this.currentSeat] != 18 && this.phase != 6) {
                  this.startThinking();
               }
            }
         }
      }

      // While the board is run out, each expiry calls finishRound again, which reveals the next
      // street or settles.
      if(this.streetDelay > 0) {
         --this.streetDelay;
         if(this.streetDelay == 0) {
            this.finishRound();
         }
      }

   }

   /**
    * Seats that folded or went all-in set hasActed when they did so, and resetActedAfter never
    * clears them, so only seats still betting can hold a street open.
    */
   private boolean allActed() {
      for(int i = 0; i < 8; ++i) {
         if(this.seatCharacter[i] > -1 && !this.hasActed[i]) {
            return false;
         }
      }

      return true;
   }

   /**
    * Clears hasActed for every other seated player that can still act, reopening betting after a
    * raise or a posted blind.
    */
   private void resetActedAfter(int seat) {
      for(int step = 1; step < 8; ++step) {
         int other = (seat + step) % 8;
         if(this.seatCharacter[other] > -1 && this.canAct(other) && other != seat) {
            this.hasActed[other] = false;
         }
      }

   }

   private boolean isRoundComplete() {
      return this.allActed();
   }

   /**
    * Opens the next street. With runOut false it also clears street bets and reopens the action;
    * with runOut true only the phase and the revealed cards change. Board messages are withheld
    * while skipping.
    */
   private void advanceStreet(boolean runOut) {
      if(!runOut) {
         ++this.roundCounter;
      }

      if(!runOut) {
         for(int i = 0; i < 8; ++i) {
            this.seatActionAmount[i] = 0L;
            this.seatRoundBet[i] = 0L;
            if(this.seatCharacter[i] > -1 && this.canAct(i)) {
               this.hasActed[i] = false;
            }
         }

         this.currentBet = 0L;
         // After the flop the first seat able to act at or after the small blind leads; heads-up
         // the small blind is the dealer, so that seat is skipped and the other player leads.
         this.currentSeat = this.nextActiveSeat(this.smallBlindSeat(), this.playerCount < 3);
         this.lastRaise = 0L;
      }

      // Each step reveals its board slots along with a copy of the pots: three on the flop, then
      // slot 3, then slot 4.
      if(this.phase == 2) {
         this.phase = 3;
         if(!this.skipping) {
            byte[] cards = new byte[4];
            int pos = 0;
            cards[pos++] = 3;

            for(int i = 0; i < 3; ++i) {
               cards[pos++] = this.boardCards[i];
            }

            ConnectionManager.addMessage(TypedValue.ofBytesLongs(cards, this.potsCopy()));
         }
      } else if(this.phase == 3) {
         this.phase = 4;
         if(!this.skipping) {
            byte[] cards = new byte[2];
            cards[0] = 1;
            cards[1] = this.boardCards[3];
            ConnectionManager.addMessage(TypedValue.ofBytesLongsType5(cards, this.potsCopy()));
         }
      } else if(this.phase == 4) {
         this.phase = 5;
         if(!this.skipping) {
            byte[] cards = new byte[2];
            cards[0] = 1;
            cards[1] = this.boardCards[4];
            ConnectionManager.addMessage(TypedValue.ofBytesLongsType6(cards, this.potsCopy()));
         }
      }

      if(!runOut) {
         // Each street after the first allows four raises whatever the limit type.
         this.raisesLeft = 4;
      }

   }

   /**
    * True when at most one seat can still bet.
    */
   private boolean fewActive() {
      return this.countActive() < 2;
   }

   /**
    * Seats still in the hand that are not all-in.
    */
   private int countActive() {
      int count = 0;

      for(int i = 0; i < 8; ++i) {
         if(this.seatCharacter[i] != -1 && this.seatAction[i] != 31 && this.seatAction[i] != 22) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Seats still in the hand, all-in seats included.
    */
   private int countInHand() {
      int count = 0;

      for(int i = 0; i < 8; ++i) {
         if(this.seatCharacter[i] != -1 && this.seatAction[i] != 31) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Ends the betting. Before the river with two or more players still in, it only reveals the
    * next street and schedules itself again through streetDelay. Otherwise it ranks hands, pays
    * each pot layer, updates chips and sends the reveal and result messages. A lone remaining
    * player wins without the board being run out.
    */
   private void finishRound() {
      // Example: on the flop one seat is all-in and another called, so the turn shows now, the
      // river 80 calls later, and settlement 80 calls after that.
      if(this.phase != 5 && (!this.fewActive() || this.countInHand() > 1)) {
         this.streetDelay = 80;
         this.advanceStreet(true);
         return;
      }

      this.streetDelay = 0;
      // Cards shown depend on the street reached; a hand won before the flop shows only hole
      // cards.
      if(this.phase == 2) {
         this.shownCardCount = 2;
      } else if(this.phase == 3) {
         this.shownCardCount = 5;
      } else if(this.phase == 4) {
         this.shownCardCount = 6;
      } else {
         this.shownCardCount = 7;
      }

      this.phase = 6;

      // Empty seats get -1 and folded seats 0, so folded hands sort below every scored hand.
      for(int i = 0; i < 8; ++i) {
         if(this.seatCharacter[i] == -1) {
            this.handCode[i] = -1;
            this.handValue[i] = -1;
         } else if(this.seatAction[i] == 31) {
            this.handCode[i] = 0;
            this.handValue[i] = 0;
         }

         this.rankOrder[i] = (byte)i;
      }

      // sort seats by hand value, best first, counting aces high
      for(int i = 1; i < 8; ++i) {
         for(int j = i - 1; j >= 0; --j) {
            int next = this.handValue[this.rankOrder[j + 1]];
            int prev = this.handValue[this.rankOrder[j]];
            // Masking is needed because types 8 and up set the sign bit; an empty seat's -1 reads
            // as type 15 here, but its zero chips cover no positive pot layer below.
            int nextRank = next >> 28 & 0xf;
            int prevRank = prev >> 28 & 0xf;
            boolean better;
            if(nextRank == prevRank) {
               for(int k = 0; k < 7; ++k) {
                  if(((next & 0xfffffff) >> (k << 2) & 0xf) == 1) {
                     next = next ^ 15 << (k << 2) | 14 << (k << 2);
                  }

                  if(((prev & 0xfffffff) >> (k << 2) & 0xf) == 1) {
                     prev = prev ^ 15 << (k << 2) | 14 << (k << 2);
                  }
               }

               better = (next & 0xfffffff) > (prev & 0xfffffff);
            } else {
               better = nextRank > prevRank;
            }

            if(!better) {
               break;
            }

            byte swap = this.rankOrder[j];
            this.rankOrder[j] = this.rankOrder[j + 1];
            this.rankOrder[j + 1] = swap;
         }
      }

      // hand out each pot level to the best hands still entitled to it
      for(int i = 0; this.totalPot() > 0L && i < this.rankOrder.length; ++i) {
         // A seat can only win layers its starting stack fully covers. Example: with widths 300,
         // 200 and 500, a 500-chip seat wins from layers 0 and 1 only.
         long chips = this.seatChips[this.rankOrder[i]];

         for(int level = 0; level < this.potCount && chips >= this.potLevels[level]; chips -= this.potLevels[level], ++level) {
            int winners = 0;
            long threshold = 0L;

            // threshold is the starting stack a seat needs to share this layer.
            for(int k = 0; k <= level; ++k) {
               threshold += this.potLevels[k];
            }

            // Later seats with the same value and enough chips split the layer; the seat itself is
            // counted, so winners is at least 1.
            for(int k = i; k < 8; ++k) {
               if(this.handValue[this.rankOrder[k]] == this.handValue[this.rankOrder[i]] && this.seatChips[this.rankOrder[k]] >= threshold) {
                  ++winners;
               }
            }

            // The first tied seat also takes the odd chips. Example: 100 split three ways gives 34
            // (33 plus 100 % 33), then 33 of the 66 left, then the last 33.
            long share = this.pots[level] / winners;
            if(share > 0L && winners > 1) {
               share += this.pots[level] % share;
            }

            this.seatStack[this.rankOrder[i]] += share;
            this.pots[level] -= share;
         }
      }

      // seatChips becomes the settled total and seatStack the net change: a seat that began with
      // 500 and ends with 800 gets 800 and +300.
      for(int i = 0; i < 8; ++i) {
         if(this.seatCharacter[i] != -1) {
            long before = this.seatChips[i];
            this.seatChips[i] = this.seatStack[i];
            this.seatStack[i] = this.seatStack[i] - before;
         }
      }

      // Hole cards are revealed only when two or more players reached the end of the hand.
      if(this.countInHand() > 1) {
         if(!this.skipping) {
            int inHand = this.countInHand();
            byte[] reveal = new byte[1 + (inHand << 2)];
            int pos = 0;
            reveal[pos++] = (byte)inHand;
            int start = this.nextActiveSeat(this.smallBlindSeat(), this.playerCount < 3);
            long highest = this.seatActionAmount[start];
            int first = start;

            // The reveal starts at the last raiser in seat order from the seat that would lead
            // after the flop, or at a larger all-in; action amounts cover only the final street,
            // since each street clears them.
            for(int step = 0; step < 8; ++step) {
               int seat = (start + step) % 8;
               if(this.seatCharacter[seat] != -1 && this.seatAction[seat] != 31) {
                  if(this.seatAction[seat] == 21) {
                     first = seat;
                     highest = this.seatActionAmount[seat];
                  } else if(this.seatAction[seat] == 22 && this.seatActionAmount[seat] > highest) {
                     first = seat;
                     highest = this.seatActionAmount[seat];
                  }
               }
            }

            // Reveal entries: seat, card count 2, then both hole cards, for each player still in.
            for(int step = 0; step < 8; ++step) {
               int seat = (step + first) % 8;
               if(this.seatCharacter[seat] != -1 && this.seatAction[seat] != 31) {
                  reveal[pos++] = (byte)seat;
                  reveal[pos++] = 2;

                  for(int card = 0; card < 2; ++card) {
                     reveal[pos++] = this.holeCards[seat][card];
                  }
               }
            }

            ConnectionManager.addMessage(TypedValue.ofBytesLongsType18(reveal, this.potsCopy()));
         }
      }

      boolean skipped = this.skipping;
      int count = this.playerCount;
      // Results: count, then per seated player in rank order its seat and seven card bytes, plus
      // its last action and hole cards while skipping; texts holds name and hand label pairs, and
      // winnings the net change.
      byte[] results = new byte[1 + count * (7 + (skipped ? 4 : 1))];
      long[] winnings = new long[count];
      String[] texts = new String[count << 1];
      int pos = 0;
      int entry = 0;
      results[pos++] = (byte)count;

      for(int i = 0; i < 8; ++i) {
         byte seat = this.rankOrder[i];
         if(this.seatCharacter[seat] != -1) {
            results[pos++] = seat;
            texts[entry << 1] = this.characterName(this.seatCharacter[seat]);
            winnings[entry] = this.seatStack[seat];
            if(this.handValue[seat] != -1 && this.handValue[seat] != 0) {
               // Before the river, the shown board cards come first, then both hole cards, then
               // zeros. Example: on the turn shownCardCount is 6, giving board slots 0–3, both
               // hole cards and one 0.
               if(this.shownCardCount < 7) {
                  int boardShown = this.shownCardCount - 2;

                  for(int k = 0; k < 7; ++k) {
                     results[pos++] = k < boardShown ? this.boardCards[k] : (k < this.shownCardCount ? this.holeCards[seat][k - boardShown] : 0);
                  }

                  texts[(entry << 1) + 1] = "";
               } else {
                  // At the river the seven cards follow the hand code's order, scoring cards
                  // first, and the hand label is added.
                  for(int k = 0; k < 7; ++k) {
                     results[pos++] = (byte)cardAt(this.handCode[seat], k, this.holeCards[seat], this.boardCards);
                  }

                  int rank = this.handValue[seat] >> 28 & 0xf;
                  texts[(entry << 1) + 1] = Font2.getText(handNameIds[rank]);
               }
            } else {
               for(int k = 0; k < 7; ++k) {
                  results[pos++] = 0;
               }

               texts[(entry << 1) + 1] = "";
            }

            if(skipped) {
               results[pos++] = this.seatAction[seat];
               results[pos++] = this.holeCards[seat][0];
               results[pos++] = this.holeCards[seat][1];
            }

            ++entry;
         }
      }

      TypedValue message;
      if(skipped) {
         message = TypedValue.ofBytesLongsStringsType34(results, winnings, texts);
      } else {
         message = TypedValue.ofBytesLongsStrings(results, winnings, texts);
      }

      ConnectionManager.addMessage(message);
      this.lastRaise = 0L;
      // Settlement ends skipping, so the next hand is shown normally.
      this.skipping = false;
   }

   /**
    * The human's name is the title passed to start(). A computer character keeps one name per
    * game: the first call draws a random unused index from table 59, or from table 64 for
    * characters with an alternate name, marks it in the matching shared mask and caches the text
    * id.
    */
   private String characterName(int character) {
      if(character == 18) {
         return this.title;
      }

      int textId = -1;
      if(this.characterNames[character] == -1) {
         // Keeps drawing until it finds an index whose bit is clear in the relevant mask.
         while(textId == -1) {
            int nameCount = AssetCache.getEntry64Area(64);
            int index = RandomUtil.nextRandom() % nameCount;
            boolean alternate = hasAlternateName(character);
            if(!alternate && (seenMaskA & 1 << index) == 0) {
               textId = AssetCache.getValue(59, 0, index);
               seenMaskA |= 1 << index;
               continue;
            }

            if(alternate && (seenMaskB & 1 << index) == 0) {
               textId = AssetCache.getValue(64, 0, index);
               seenMaskB |= 1 << index;
            }
         }

         this.characterNames[character] = textId;
      } else {
         textId = this.characterNames[character];
      }

      return Font2.getText(textId);
   }

   /**
    * Practice tables set their own starting chips; otherwise 100 big blinds, e.g. 2000 with a big
    * blind of 20.
    */
   private long startingChips() {
      if(this.practice) {
         return AssetCache.getValue(146, this.tableIndex, 1);
      }

      return this.bigBlind * 100L;
   }

   /**
    * Reads the low two bits of column 8 of the character table; the value 1 selects the alternate
    * name pool.
    */
   private static boolean hasAlternateName(int character) {
      return (AssetCache.getValue(170, character, 8) & 3) == 1;
   }

   /**
    * Seats one random computer character in a random empty seat while fewer than seven players are
    * seated; the character must not be seated already and must have the requested name kind.
    * Practice mode reads the profile from the level's row, cycling by index through the profile
    * count; otherwise the profile is random.
    */
   private void addOpponent(boolean alternate, int index) {
      if(this.playerCount < 7) {
         int character = -1;

         while(true) {
            if(character != -1) {
               boolean taken = false;

               for(int i = 0; i < 8; ++i) {
                  if(this.seatCharacter[i] == character) {
                     taken = true;
                     break;
                  }
               }

               if(!taken && hasAlternateName(character) == alternate) {
                  int seat;
                  // Redraws until it lands on an empty seat; the -1 start forces the first draw.
                  for(seat = -1; seat == -1 || this.seatCharacter[seat] != -1; seat = RandomUtil.nextRandom() % 8) {
                  }

                  int profiles = AssetCache.getHeight(144);
                  int profile;
                  if(this.practice) {
                     profile = AssetCache.getValue(68, this.practiceLevel, index % profiles);
                  } else {
                     profile = RandomUtil.nextRandom() % profiles;
                  }

                  this.seatProfile[seat] = profile;
                  this.seatPlayer(character, seat, this.startingChips());
                  return;
               }
            }

            character = RandomUtil.nextRandom() % 18;
         }
      }
   }

   /**
    * Callers choose an empty seat; playerCount counts occupied seats, and tick() lowers it when a
    * seat busts.
    */
   private void seatPlayer(int character, int seat, long chips) {
      this.seatCharacter[seat] = character;
      this.seatChips[seat] = chips;
      ++this.playerCount;
   }

   /**
    * Next occupied seat clockwise with wraparound, never the given seat unless it is the only one
    * occupied; from -1 it starts at seat 0.
    */
   private int nextSeat(int seat) {
      int next = seat;

      while(seat == next || this.seatCharacter[next] == -1) {
         if(++next >= 8) {
            next = 0;
         }
      }

      return next;
   }

   /**
    * From the seat, or the one after it, steps to the first seat that has neither folded nor gone
    * all-in, giving up after nine steps and returning wherever it stopped.
    */
   private int nextActiveSeat(int seat, boolean skipCurrent) {
      int next = skipCurrent ? this.nextSeat(seat) : seat;

      for(int tries = 0; !this.canAct(next) && tries <= 8; ++tries, next = this.nextSeat(next)) {
      }

      return next;
   }

   private long totalPot() {
      long total = 0L;

      for(int i = 0; i < this.potCount; ++i) {
         total += this.pots[i];
      }

      return total;
   }

   /**
    * Empty seats get -1 and unscored hands 0; otherwise handValue is the type plus the ranks of
    * the five scoring cards.
    */
   private void setHandCode(int seat, int code) {
      this.handCode[seat] = code;
      if(code == -1) {
         this.handValue[seat] = -1;
      } else if(code == 0) {
         this.handValue[seat] = 0;
      } else {
         this.handValue[seat] = topFiveCode(code, this.holeCards[seat], this.boardCards);
      }

   }

   /**
    * Draws random cards until one is neither on the board nor in a seated player's hole cards.
    */
   private byte dealCard() {
      byte card = -1;

      while(true) {
         if(card != -1) {
            boolean used = false;

            for(int i = 0; i < 5 && !used; ++i) {
               used = this.boardCards[i] == card;
            }

            for(int i = 0; i < 8 && !used; ++i) {
               if(this.seatCharacter[i] != -1) {
                  used = this.holeCards[i][0] == card || this.holeCards[i][1] == card;
               }
            }

            if(!used) {
               return card;
            }
         }

         card = randomCard();
      }
   }

   /**
    * Card byte: suit 0–3 in the high nibble and rank 1–13 in the low nibble, 1 being the ace; the
    * +1 keeps the rank away from 0, which marks an empty slot.
    */
   private static byte randomCard() {
      int rank = RandomUtil.nextInt(13) + 1;
      int suit = RandomUtil.nextInt(4);
      return (byte)(suit << 4 | rank);
   }

   /**
    * Heads-up the dealer posts the small blind; with three or more players the next occupied seat
    * does.
    */
   private int smallBlindSeat() {
      int seat = this.dealerSeat;
      if(this.playerCount > 2) {
         seat = this.nextSeat(this.dealerSeat);
      }

      return seat;
   }

   private int bigBlindSeat() {
      return this.nextSeat(this.smallBlindSeat());
   }

   /**
    * Folded (31) and all-in (22) seats take no more betting turns.
    */
   private boolean canAct(int seat) {
      return this.seatAction[seat] != 31 && this.seatAction[seat] != 22;
   }

   /**
    * An all-in seat may always pass and anyone may check with no bet; before the flop the big
    * blind may also check when nobody raised.
    */
   private boolean canCheck() {
      boolean check = this.seatAction[this.currentSeat] == 22 || this.currentBet == 0L;
      if(!check && this.phase == 2) {
         check = this.currentBet == this.bigBlind && this.currentSeat == this.bigBlindSeat();
      }

      return check;
   }

   /**
    * Calling is offered only when the seat could reach more than the current bet; otherwise
    * matching it would take its whole allowed total, which is offered as all-in instead.
    */
   private boolean canCall() {
      return this.currentBet < this.maxBet() && this.seatAction[this.currentSeat] != 22 && !this.canCheck();
   }

   /**
    * raise is the extra chips the smallest legal raise would take. Example: outside type 2, with
    * current bet 100, last raise 60 and 40 already in, the seat needs 100 - 40 + 60 = 120. The
    * raise must also fit under maxRaise and, except for the Player.getHostPlayer() seat outside
    * type 2, under the raise cap.
    */
   private boolean canRaise() {
      long raise = this.minRaise() - this.seatRoundBet[this.currentSeat] + (this.limitType == 2 ? 0L : this.lastRaise);
      boolean allowed = this.limitType == 2 ? this.raisesLeft > 0 : (Player.getHostPlayer() != null && this.currentSeat == Player.getHostPlayer().getSeat() ? true : this.raisesLeft > 0);
      return raise <= this.seatStack[this.currentSeat] && raise <= this.maxRaise() && allowed && this.seatAction[this.currentSeat] != 22 && this.seatAction[this.currentSeat] != 31;
   }

   /**
    * All-in is offered only when the limit does not cap the seat below its full allowed total.
    */
   private boolean canAllIn() {
      return this.seatAction[this.currentSeat] != 31 && this.seatAction[this.currentSeat] != 22 && this.maxRaise() == this.maxBet();
   }

   /**
    * Largest street total the acting seat can reach: its stack plus its street bet, capped at the
    * second-largest such total among seated players, folded ones included, since nobody could
    * match more. Example: totals of 1000 (acting), 600 and 300 give 600.
    */
   private long maxBet() {
      long limit = this.seatStack[this.currentSeat] + this.seatRoundBet[this.currentSeat];
      long highest = 0L;
      long second = 0L;

      for(int i = 0; i < 8; ++i) {
         if(this.seatCharacter[i] != -1) {
            long total = this.seatStack[i] + this.seatRoundBet[i];
            if(total >= highest) {
               if(highest >= second) {
                  second = highest;
               }

               highest = total;
            } else if(total >= second) {
               second = total;
            }
         }
      }

      if(limit > second) {
         limit = second;
      }

      return limit;
   }

   /**
    * Street total a raise must reach before callers add lastRaise. Type 2 adds one big blind
    * before and on the flop and two on the turn and river: big blind 20, turn, current bet 40
    * gives 80. Other types need the big blind when nobody has bet, else the current bet.
    */
   private long minRaise() {
      long amount;
      if(this.limitType == 2) {
         if(this.phase != 2 && this.phase != 3) {
            amount = this.currentBet + (this.bigBlind << 1);
         } else {
            amount = this.currentBet + this.bigBlind;
         }
      } else if(this.currentBet == 0L) {
         amount = this.bigBlind;
      } else {
         amount = this.currentBet;
      }

      return amount;
   }

   /**
    * Highest street total allowed for a raise, never above maxBet. Type 1 allows the pot plus the
    * call plus the current bet: pot 300, bet 100 and nothing in gives 500. Type 2 allows exactly
    * the step minRaise requires.
    */
   private long maxRaise() {
      long max = this.maxBet();
      long limit = max;
      if(this.limitType == 1) {
         limit = this.totalPot() + (this.currentBet - this.seatRoundBet[this.currentSeat]) + this.currentBet;
      } else if(this.limitType == 2) {
         if(this.phase != 2 && this.phase != 3) {
            limit = this.currentBet + (this.bigBlind << 1);
         } else {
            limit = this.currentBet + this.bigBlind;
         }
      }

      if(max > limit) {
         max = limit;
      }

      return max;
   }

   private long getCurrentBet() {
      return this.currentBet;
   }

   /**
    * amount is the seat's new total for the street, and the added chips are spread over pot
    * layers, starting from the layer this seat's committed chips already reach. Example: widths
    * 300, 200 and 500 with 250 committed and 150 added put 50 into layer 0 and 100 into layer 1,
    * so potCount becomes 2.
    */
   private void placeBet(int seat, long amount) {
      long committed = this.seatChips[seat] - this.seatStack[seat];
      long added = amount - this.seatRoundBet[seat];
      this.seatRoundBet[seat] += added;
      long levelTotal = 0L;
      int startLevel = 0;
      long room = 0L;

      // committed is what this seat has put in this hand; new chips go to the first layer whose
      // cumulative top exceeds it, with room up to that top.
      for(int level = 0; level < this.potLevels.length; ++level) {
         levelTotal += this.potLevels[level];
         if(committed < levelTotal) {
            startLevel = level;
            room = levelTotal - committed;
            break;
         }
      }

      int level = startLevel;

      while(level < this.potLevels.length) {
         if(level > startLevel) {
            room = this.potLevels[level];
         }

         long part = added > room ? room : added;
         this.pots[level] += part;
         this.seatStack[seat] -= part;
         if((added -= part) != 0L) {
            ++level;
            continue;
         }

         // potCount only grows; it records the highest layer touched.
         if(level + 1 > this.potCount) {
            this.potCount = level + 1;
            return;
         }

         break;
      }

   }

   /**
    * Aces, rank 1, count as 14 when ranks are compared.
    */
   private static int rankValue(int rank) {
      if(rank != 1) {
         return rank;
      }

      return 14;
   }

   /**
    * The cards are sorted high to low, so the first two adjacent pairs are the two highest; their
    * ranks pack as first << 4 plus second. A trip's first two cards form a pair, and its third
    * card can start another. Returns -1 with fewer than two pairs.
    */
   private static int findTwoPair(int[][] cards) {
      int previous = -1;
      int pairs = 0;
      int ranks = 0;

      for(int i = 0; i < cards.length && pairs < 2; ++i) {
         if(cards[i] != null) {
            if(cards[i][1] == previous) {
               ranks = (ranks << 4) + previous;
               ++pairs;
               previous = -1;
            } else {
               previous = cards[i][1];
            }
         }
      }

      if(pairs == 2) {
         return ranks;
      }

      return -1;
   }

   /**
    * First three adjacent equal ranks in the sorted cards, which is the highest three of a kind,
    * or -1.
    */
   private static int findThreeOfKind(int[][] cards) {
      int rank = -1;

      for(int i = 2; i < cards.length && rank == -1; ++i) {
         if(cards[i] != null && cards[i][1] == cards[i - 1][1] && cards[i - 1][1] == cards[i - 2][1]) {
            rank = cards[i][1];
         }
      }

      return rank;
   }

   /**
    * Top rank of the highest five-card run in the given suit (-1 for any suit), or -1 if there is
    * none; the ace counts high and, through the check after the loop, low. Example: K,9,8,7,6,5,2
    * restarts at 9, reaches four steps at 5 and returns 9.
    */
   private static int findStraight(int[][] cards, int suit) {
      int run = 0;
      boolean found = false;
      int previous = -1;
      boolean hasAce = false;

      for(int i = 0; i < cards.length && previous == -1; ++i) {
         if(suit == -1 || cards[i][0] == suit) {
            previous = cards[i][1];
         }
      }

      // With an ace present the run starts from it, so A,K,Q,J,10 counts from the top.
      for(int i = 0; i < cards.length; ++i) {
         if(cards[i] != null && cards[i][1] == 1 && (suit == -1 || cards[i][0] == suit)) {
            previous = 1;
            hasAce = true;
         }
      }

      int top = previous;

      for(int i = 0; i < cards.length; ++i) {
         if(cards[i] != null && (suit == -1 || cards[i][0] == suit)) {
            int rank = cards[i][1];
            int gap = rankValue(previous) - rankValue(rank);
            if(previous == 1 && rank == 13) {
               gap = 1;
            }

            // Equal ranks, with a gap of 0, neither extend nor break the run.
            if(gap == 1) {
               ++run;
            } else if(Math.abs(gap) > 1) {
               run = 0;
               top = rank;
            }

            if(run >= 4) {
               found = true;
               break;
            }

            previous = rank;
         }
      }

      // an ace may also close a straight from below
      if(previous == 2 && hasAce && ++run >= 4) {
         found = true;
      }

      if(found) {
         return top;
      }

      return -1;
   }

   /**
    * First suit seen five times among the cards, or -1; it reuses the static counter array.
    */
   private static int findFlushSuit(int[][] cards) {
      int[] counts = suitCounts;
      counts[0] = 0;
      counts[1] = 0;
      counts[2] = 0;
      counts[3] = 0;

      for(int i = 0; i < cards.length; ++i) {
         if(cards[i] != null && ++counts[cards[i][0]] >= 5) {
            return cards[i][0];
         }
      }

      return -1;
   }

   /**
    * Packs the card indices of a five-card straight from the top down, one card per rank, in the
    * given suit or any; after the ace the next rank sought is 13.
    */
   private static int straightCards(int top, int suit, int[][] cards, byte[] hole, byte[] board) {
      int code = 0;
      int count = 0;
      int i = 0;

      while(i < cards.length && count < 5) {
         if(cards[i] != null && cards[i][1] == top && (suit == -1 || cards[i][0] == suit)) {
            code = (code << 4) + cardIndex(BetController.packPair(cards[i]), hole, board);
            ++count;
            if(top == 1) {
               top = 13;
            } else {
               --top;
            }
         }

         ++i;
         // A straight topped by 5 uses the ace as its lowest card; after 5,4,3,2 top has dropped
         // to 1, so the scan restarts to pick up the ace at the front.
         if(i >= cards.length && count == 4 && top == 1) {
            i = 0;
         }
      }

      return code;
   }

   /**
    * Packs the indices of every card whose column (0 suit, 1 rank) equals value, in sorted order,
    * with the count in the top four bits; returns -1 when nothing matches.
    */
   private static int matchingCards(int value, int column, int[][] cards, byte[] hole, byte[] board) {
      int code = -1;
      boolean started = false;
      int count = 0;

      for(int i = 0; i < cards.length; ++i) {
         if(cards[i] != null && cards[i][column] == value) {
            if(!started) {
               code = 0;
               started = true;
               count = 0;
            }

            code = (code << 4) + cardIndex(BetController.packPair(cards[i]), hole, board);
            ++count;
         }
      }

      return code | count << 28;
   }

   /**
    * Index used in hand codes: 8 and 9 for the hole cards, 0–4 for the board slots, -1 if the card
    * is in neither.
    */
   private static int cardIndex(byte card, byte[] hole, byte[] board) {
      int index = -1;

      for(int i = 0; i < 2 && index == -1; ++i) {
         if(hole[i] == card) {
            index = i + 8;
         }
      }

      for(int i = 0; i < 5 && index == -1; ++i) {
         if(board[i] == card) {
            index = i;
         }
      }

      return index;
   }

   // hand type in the top four bits, then card indices (board 0-4, hole 8-9, empty 15)
   private static int evaluateHand(byte[] hole, byte[] board) {
      if(hole[0] != 0 && hole[1] != 0) {
         if(hole[0] != -2 && hole[1] != -2) {
            if(cardBuffer == null) {
               cardBuffer = new int[7][];

               for(int i = 0; i < 7; ++i) {
                  cardBuffer[i] = new int[2];
               }
            }

            for(int i = 0; i < 2; ++i) {
               GameScreen.decodeCard(hole[i], cardBuffer[i]);
               sortedCards[i] = cardBuffer[i];
            }

            for(int i = 0; i < 5; ++i) {
               GameScreen.decodeCard(board[i], cardBuffer[i + 2]);
               // Missing board cards become null entries, which the pattern searches skip.
               sortedCards[i + 2] = board[i] == 0 ? null : cardBuffer[i + 2];
            }

            int[][] cards = sortedCards;

            // Insertion sort from highest to lowest rank, aces high.
            for(int i = 1; i < cards.length; ++i) {
               if(cards[i] != null) {
                  for(int j = i - 1; j >= 0 && rankValue(cards[j + 1][1]) > rankValue(cards[j][1]); --j) {
                     int[] swap = cards[j];
                     cards[j] = cards[j + 1];
                     cards[j + 1] = swap;
                  }
               }
            }

            int handType = 1;
            int code = 0;
            int codeLength = 5;
            int flushSuit = findFlushSuit(cards);
            int straightTop;
            // A straight flush needs a five-card run within the flush suit; it is type 10 when the
            // run is ace high.
            int straightFlush = flushSuit >= 0 && (straightTop = findStraight(cards, flushSuit)) != -1 ? (flushSuit << 4) + straightTop : -1;
            if(straightFlush != -1) {
               if((straightFlush & 0xf) == 1) {
                  handType = 10;
               } else {
                  handType = 9;
               }

               code = straightCards(straightFlush & 0xf, straightFlush >> 4, cards, hole, board);
            } else {
               int fourRank = -1;

               // Four of a kind needs four adjacent equal ranks after sorting.
               for(int i = 3; i < cards.length && fourRank == -1; ++i) {
                  if(cards[i] != null && cards[i - 1] != null && cards[i - 2] != null && cards[i - 3] != null && cards[i][1] == cards[i - 1][1] && cards[i - 1][1] == cards[i - 2][1] && cards[i - 2][1] == cards[i - 3][1]) {
                     fourRank = cards[i][1];
                  }
               }

               if(fourRank != -1) {
                  handType = 8;
                  codeLength = 4;
                  code = matchingCards(fourRank, 1, cards, hole, board);
               } else {
                  int threeRank = findThreeOfKind(cards);
                  int pairRanks;
                  // The trip also shows up as a pair, so the pair rank is whichever of the two
                  // pairs is not the trip. Example: K,K,K,9,9 gives pairs K and 9, so the pair is
                  // 9; 9,9,9,K,K gives pairs K and 9, so the pair is K.
                  int fullHouse = threeRank != -1 && (pairRanks = findTwoPair(cards)) != -1 ? (pairRanks >> 4 == threeRank ? (threeRank << 4) + (pairRanks & 0xf) : (threeRank << 4) + (pairRanks >> 4)) : -1;
                  if(fullHouse != -1) {
                     handType = 7;
                     // Three trip indices and two pair indices make five; masking drops the count
                     // bits, so the kicker step below sees length 0.
                     code = ((matchingCards(fullHouse >> 4, 1, cards, hole, board) & 0xfff) << 8) + (matchingCards(fullHouse & 0xf, 1, cards, hole, board) & 0xff);
                  } else {
                     int flush = findFlushSuit(cards);
                     if(flush != -1) {
                        handType = 6;
                        code = matchingCards(flush, 0, cards, hole, board);
                     } else {
                        int straight = findStraight(cards, -1);
                        if(straight != -1) {
                           handType = 5;
                           code = straightCards(straight, -1, cards, hole, board);
                        } else {
                           int three = findThreeOfKind(cards);
                           if(three != -1) {
                              handType = 4;
                              codeLength = 3;
                              code = matchingCards(three, 1, cards, hole, board);
                           } else {
                              int twoPair = findTwoPair(cards);
                              if(twoPair == -1) {
                                 int pairRank;
                                 int i = 1;

                                 while(true) {
                                    if(i >= cards.length) {
                                       pairRank = -1;
                                       break;
                                    }

                                    if(cards[i] != null && cards[i][1] == cards[i - 1][1]) {
                                       pairRank = cards[i][1];
                                       break;
                                    }

                                    ++i;
                                 }

                                 if(pairRank != -1) {
                                    handType = 2;
                                    codeLength = 2;
                                    code = matchingCards(pairRank, 1, cards, hole, board);
                                 } else {
                                    codeLength = 0;
                                 }
                              } else {
                                 handType = 3;
                                 codeLength = 4;
                                 // Two pairs keep two indices each, four in total.
                                 code = ((matchingCards(twoPair >> 4, 1, cards, hole, board) & 0xff) << 8) + (matchingCards(twoPair & 0xf, 1, cards, hole, board) & 0xff);
                              }
                           }
                        }
                     }
                  }
               }
            }

            // append the remaining cards as kickers
            int length = code >> 28;
            int packed = code & 0xfffffff;
            int result = packed;
            // Combinations longer than codeLength keep their highest cards: six suited cards give
            // length 6, so one nibble is shifted off and the top five remain.
            if(length > codeLength) {
               packed >>= length - codeLength << 2;
               length = codeLength;
               result = packed;
            }

            for(int i = 0; i < cards.length; ++i) {
               if(cards[i] != null) {
                  int index = cardIndex(BetController.packPair(cards[i]), hole, board);
                  boolean used = false;
                  // Codes that carry a count are read from the top nibble; codes without one
                  // (straights, full houses, two pair) are read from the lowest nibble.
                  if(length > 0) {
                     for(int k = 0; k < codeLength; ++k) {
                        if(index == ((packed & 0xfffffff) >> (length - 1 - k << 2) & 0xf)) {
                           used = true;
                           break;
                        }
                     }
                  } else {
                     for(int k = 0; k < codeLength; ++k) {
                        if(index == ((packed & 0xfffffff) >> (k << 2) & 0xf)) {
                           used = true;
                           break;
                        }
                     }
                  }

                  if(!used) {
                     result = (result << 4) + cardIndex(BetController.packPair(cards[i]), hole, board);
                  }
               } else {
                  // 15 fills empty slots, so the code always holds seven indices.
                  result = (result << 4) + 15;
               }
            }

            // Types 8 to 10 set the sign bit, which is why readers mask with >> 28 & 0xf.
            return handType << 28 | result;
         }

         return 0;
      }

      return 0;
   }

   /**
    * Card at position 0–6 of a hand code, counting from the most significant index; index 15 gives
    * 0, and indices with bit 3 set are hole cards.
    */
   private static int cardAt(int code, int position, byte[] hole, byte[] board) {
      int index = (code & 0xfffffff) >> (6 - position << 2) & 0xf;
      byte card;
      if(index == 15) {
         card = 0;
      } else if((index & 8) == 0) {
         card = board[index];
      } else {
         card = hole[index & 3];
      }

      return card;
   }

   /**
    * Replaces the card indices with the ranks of the first five cards. Example: a pair of eights
    * with A, K and 9 becomes type 2 over ranks 8, 8, 1, 13, 9.
    */
   private static int topFiveCode(int code, byte[] hole, byte[] board) {
      int cardsCode = 0;

      for(int i = 0; i < 5; ++i) {
         cardsCode = (cardsCode << 4) + (cardAt(code, i, hole, board) & 0xf);
      }

      return (code >> 28 & 0xf) << 28 | cardsCode;
   }

   private static int handRank(int value) {
      return value >> 28 & 0xf;
   }

   /**
    * Sends a seat's seven trait values (columns 1–7 of the character table), its portrait (column
    * 0) and its name.
    */
   private void sendCharacterInfo(int seat) {
      int[] traits = new int[7];
      AssetCache.fill(traits, -1);

      for(int i = 0; i < 7; ++i) {
         traits[i] = AssetCache.getValue(170, this.seatCharacter[seat], i + 1);
      }

      int portrait = AssetCache.getValue(170, this.seatCharacter[seat], 0);
      ConnectionManager.addMessage(TypedValue.ofIntsByteString(traits, (byte)seat, this.characterName(this.seatCharacter[seat]), portrait));
   }

   /**
    * Offers the acting seat its choices. actions[0] is the count, followed by the codes in the
    * order check, fold, raise, call, all-in as they apply; amounts hold the call amount [0], the
    * all-in total [1], and the minimum [2] and maximum [3] raise totals.
    */
   private void sendAvailableActions() {
      if(this.skipping) {
         return;
      }

      int[] actions = new int[5];
      int count = 0;
      long[] amounts = new long[4];
      if(this.canCheck()) {
         ++count;
         actions[1] = 19;
      }

      // Fold is offered to any seat still betting.
      if(this.seatAction[this.currentSeat] != 31 && this.seatAction[this.currentSeat] != 22) {
         ++count;
         actions[count] = 31;
      }

      if(this.canRaise()) {
         ++count;
         actions[count] = 21;
         long extra = this.canRaise() && this.limitType != 2 ? this.lastRaise : 0L;
         amounts[2] = this.minRaise() + extra;
         amounts[3] = this.maxRaise();
      }

      if(this.canCall()) {
         ++count;
         actions[count] = 20;
         // The call amount is the chips still missing, not the street total.
         amounts[0] = this.currentBet - this.seatRoundBet[this.currentSeat];
      }

      if(this.canAllIn()) {
         ++count;
         actions[count] = 22;
         amounts[1] = this.maxBet();
      }

      actions[0] = count;
      if(!this.skipping) {
         ConnectionManager.addMessage(TypedValue.ofByteIntsLongs((byte)this.currentSeat, actions, amounts));
      }

   }

   /**
    * Action message: seat, street total, remaining stack, pot count and each pot.
    */
   private long[] actionInfo() {
      long[] info = new long[4 + this.potCount];
      int pos = 0;
      info[pos++] = this.currentSeat;
      info[pos++] = this.seatActionAmount[this.currentSeat];
      info[pos++] = this.seatStack[this.currentSeat];
      info[pos++] = this.potCount;

      for(int i = 0; i < this.potCount; ++i) {
         info[pos++] = this.pots[i];
      }

      return info;
   }

   /**
    * Returns null while no pot is open.
    */
   private long[] potsCopy() {
      long[] copy = null;
      if(this.potCount > 0) {
         copy = new long[this.potCount];

         for(int i = 0; i < this.potCount; ++i) {
            copy[i] = this.pots[i];
         }
      }

      return copy;
   }

   /**
    * Puts the acting computer seat into thinking mode: update() sees 1024 and runs simulated deals
    * from the real board with fresh tallies.
    */
   private void startThinking() {
      this.pendingAction = 1024;
      System.arraycopy(this.boardCards, 0, this.simBoard, 0, this.boardCards.length);
      this.simScore = 0;
      this.simCount = 0;

      for(int i = 0; i < 8; ++i) {
         for(int card = 0; card < 2; ++card) {
            this.simHoleCards[i][card] = i == 0 ? this.holeCards[this.currentSeat][card] : -1;
         }
      }

   }

   /**
    * Sets pendingAction. When a raise is wanted and legal: with no bet yet the seat raises unless
    * its last action on this street was a raise; facing a bet it raises only when a roll beats 75
    * plus 5 per player beyond two, e.g. 85 with four players. Otherwise it calls, checks or folds,
    * in that order of preference.
    */
   private void chooseAction(boolean raise) {
      if(raise && this.canRaise()) {
         boolean sameRound = this.roundCounter == this.lastActionRound[this.currentSeat];
         boolean doRaise = this.currentBet <= 0L ? !(sameRound && this.lastAction[this.currentSeat] == 21) : RandomUtil.nextIntInRange(0, 100) > 75 + (this.playerCount - 2) * 5;
         if(doRaise) {
            this.pendingAction = 21;
            long amount;
            if(this.limitType == 2) {
               amount = this.maxRaise();
            } else {
               long max = this.maxRaise();
               long min = this.minRaise() + this.lastRaise;
               // The raise size is a number of big-blind steps, from the minimum up to four more
               // and capped by the maximum. Example: big blind 20, min 160 and max 1000 give 8 to
               // 12 steps, so 160 to 240.
               int maxSteps = (int)(max / this.bigBlind);
               int minSteps = Math.max((int)(min / this.bigBlind), 1);
               int steps = RandomUtil.nextIntInRange(minSteps, Math.min(minSteps + 4, maxSteps));
               amount = Math.max(steps * this.bigBlind, min);
            }

            this.pendingAmount = amount;
            return;
         }
      }

      if(this.canCall()) {
         this.pendingAction = 20;
      } else if(this.canCheck()) {
         this.pendingAction = 19;
      } else {
         this.pendingAction = 31;
      }

   }

   /**
    * Draws random cards until one is on neither the simulated board nor the first two simulated
    * hands.
    */
   private byte randomSimCard(int hands) {
      byte card = -1;

      while(true) {
         if(card != -1) {
            int handCount = 2;
            boolean used = false;

            for(int i = 0; i < 5 && !used; ++i) {
               used = this.simBoard[i] == card;
            }

            for(int i = 0; i < handCount && !used; ++i) {
               used = this.simHoleCards[i][0] == card || this.simHoleCards[i][1] == card;
            }

            if(!used) {
               return card;
            }
         }

         card = randomCard();
      }
   }

   /**
    * Enters skip mode only when the human seat's last action was a fold and the hand is not yet
    * settled.
    */
   public final void markSkip() {
      int seat = this.findHumanSeat();
      if(seat >= 0 && this.lastAction[seat] == 31 && this.phase != 6) {
         this.skipping = true;
      }

   }

   public final boolean isSkipped() {
      return this.skipping;
   }
}
