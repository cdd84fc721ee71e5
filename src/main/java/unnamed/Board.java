package unnamed;

import java.util.Random;

public final class Board {
  private Random random;

  // board cells: 14 rows by 2 columns
  private Cell[][] cells = new Cell[14][2];

  // cursor, dice rolls, and current turn
  private byte[] cursor;
  private byte[] dice;
  private byte[] usableDice;
  public byte turn;

  // when doubles are rolled, players are allowed to move 4 times
  private boolean doubles;

  // origin of the move being made: the cell its checker was picked up from
  private byte originRow;
  private byte originCol;

  // game status
  public boolean gameOver;
  public boolean turnPending;
  public boolean won;
  public boolean lost;

  public Board() {
    // initialize board; the step counter runs on through both columns to form one path
    byte step = 0;
    for (byte i = 0; i < 14; i++) {
      if (i == 0) {
	cells[i][0] = new Cell((byte)0,(byte)127,(byte)0);
      } else if (i == 7) {
	cells[i][0] = new Cell((byte)0,(byte)25,(byte)25);
      } else {
	step++;
	// Worked numbers: rows 1 to 6 here get step 1 to 6 and rows 8 to 13 get 7 to 12, so the second
	// value runs 24 down to 13.
	cells[i][0] = new Cell((byte)0,(byte)(25-step),step);
      }
    }
    for (byte i = (14-1); i >= 0; i--) {
      if (i == 0) {
	cells[i][1] = new Cell((byte)0,(byte)0,(byte)127);
      } else if (i == 7) {
	cells[i][1] = new Cell((byte)0,(byte)25,(byte)25);
      } else {
	// Continuing from 12, rows 13 to 8 get step 13 to 18 and rows 6 to 1 get 19 to 24, so 25-step
	// ends at 1 on row 1.
	step++;
	cells[i][1] = new Cell((byte)0,(byte)(25-step),step);
      }
    }
    // Positive counts are player 1's checkers and negative ones are player 2's; each side starts
    // with 2+5+3+5 = 15, the total checkWin expects.
    cells[1][0].count = (byte)2;
    cells[6][0].count = -5;
    cells[9][0].count = -3;
    cells[13][0].count = (byte)5;
    cells[1][1].count = -2;
    cells[6][1].count = (byte)5;
    cells[9][1].count = (byte)3;
    cells[13][1].count = -5;

    // set dice to opening roll of (5 and 3)
    dice = new byte[2];
    dice[0] = 5;
    dice[1] = 3;
    usableDice = new byte[2];
    usableDice[0] = 5;
    usableDice[1] = 3;

    // doubles are not initiated until player rolls them
    doubles = false;

    // initialize cursor
    cursor = new byte[2];
    cursor[0] = 0;
    cursor[1] = 0;
    // -1 marks no origin; distanceTo indexes cells with these, so setOrigin must run before
    // canMove.
    originRow = originCol = -1;
    gameOver = won = lost = false;
  }

  // select first and second player
  public final void setTurn(boolean isServer) {
    // server takes the first turn
    if (isServer) {
      turn = 1;
      turnPending = true;
    } else {
      // client is the receiving turn
      turn = 2;
      turnPending = false;
    }
  }

  public final void clearTurnPending() {
    turnPending = false;
  }

  // matrix accessors
  public final void setCell(byte row,byte col,byte cell) {
    cells[row][col].count = cell;
  }

  public final byte getCell(byte row,byte col) {
    return cells[row][col].count;
  }

  // matrix modifiers
  public final byte advanceCell(byte row,byte col) {
    byte cell = cells[row][col].count;
    // Adds one checker of the mover's sign, e.g. on turn 2 a count of -3 becomes -4.
    byte temp = (turn == (byte)1) ? ++cell : --cell;
    cells[row][col].count = temp;
    return temp;
  }

  public final byte retreatCell(byte row,byte col) {
    byte cell = cells[row][col].count;
    // Inverse of advanceCell: removes one checker of the mover's sign.
    byte temp = (turn == (byte)1) ? --cell : ++cell;
    cells[row][col].count = temp;
    return temp;
  }

  // dice accessors
  public final byte getDie(byte choice) {
    return dice[choice];
  }

  // cursor accessors
  public final byte getCursorRow() {
    return cursor[0];
  }

  public final byte getCursorCol() {
    return cursor[1];
  }

  // ownership accessors
  // 0 is empty, 1 is playerA, and 2 is playerB
  public final byte cellState(byte row,byte col) {
    // Ownership is carried only by the sign of the count.
    if (cells[row][col].count > (byte)0) {
      return 1;
    } else if (cells[row][col].count < (byte)0) {
      return 2;
    } else {
      return 0;
    }
  }

  public final void setOrigin(byte row,byte col) {
    originRow = row;
    originCol = col;
  }

  public final byte[] rollDice(byte size) {
    random = new Random();
    for (byte i = 0; (i < size); i++) {
      // nextInt() % 6 lies in -5..5, so abs gives 0..5 and the die is 1..6.
      dice[i] = (byte)(Math.abs(random.nextInt() % 6) + 1);
      usableDice[i] = dice[i];
    }
    // On doubles usableDice[0] becomes the budget for four moves, e.g. 3+3 gives 12; canMove
    // subtracts usableDice[1] per move.
    if (dice[0] == dice[1]) {
      doubles = true;
      usableDice[0] = (byte)(dice[0]*4);
    } else {
      doubles = false;
    }
    return dice;
  }

  public final void incrementCursorRow() {
    // The cursor row never exceeds 13.
    if (cursor[0] < 13) {
      cursor[0]++;
    }
  }

  public final void decrementCursorRow() {
    // The cursor row can drop to 0 only once the threshold is reached; otherwise it stops at 1.
    if ((cursor[0] > (byte)0) && isThresholdReached()) {
      cursor[0]--;
    } else if (cursor[0] > 1) {
      cursor[0]--;
    }
  }

  public final void decrementCursorCol() {
    if (cursor[1] > (byte)0) {
      cursor[1]--;
    }
  }

  public final void incrementCursorCol() {
    if (cursor[1] < 1) {
      cursor[1]++;
    }
  }

  // verify a move on the board is valid
  private boolean isEmpty(byte row,byte col) {
    return cellState(row,col) == 0;
  }

  private boolean isOwnedBy(byte row,byte col) {
    return cellState(row,col) == turn;
  }

  private boolean isOnePip(byte row,byte col) {
    return Math.abs(getCell(row,col)) == 1;
  }

  /**
   * True means the cell is empty or already holds the mover's checkers.
   */
  public final boolean isOpen(byte row,byte col) {
    boolean open = false;
    if (isEmpty(row,col)) {
      open = true;
    }
    if (isOwnedBy(row,col)) {
      open = true;    
    }
    return open;
  }

  /**
   * Path distance from the origin to the given cell, using the per-player path value of each
   * cell.
   */
  private byte distanceTo(byte row,byte col,byte player) {
    // my own path distance measured as a vector, first column, second column
    byte distance = 0;
    if (player == 1) {
      distance =
	(byte)(cells[originRow][originCol].distanceForOne - cells[row][col].distanceForOne);
    } else {
      distance =
	(byte)(cells[originRow][originCol].distanceForTwo - cells[row][col].distanceForTwo);
    }
    return distance;
  }

  /**
   * Each matching die is zeroed so it can't be spent twice in one roll.
   */
  public final boolean canMove(byte targetRow,byte targetCol) {
    boolean legal = false;
    boolean dieSpent = false;
    if (!doubles) {
      if ((distanceTo(targetRow,targetCol,turn) == dice[0]) && (usableDice[0] != 0)) {
	legal = true;
	usableDice[0] = 0;
	dieSpent = true;
      }
      if ((distanceTo(targetRow,targetCol,turn) == dice[1]) && (usableDice[1] != 0)) {
	legal = true;
	usableDice[1] = 0;
	dieSpent = true; // in the event neither die can move the player
      }
      // Into row 0 a die larger than the distance may be used, but only when no checkers lie
      // beyond the origin and no exact die matched. The other player's row 0 cell is a negative
      // distance away, and no die takes a checker there.
      if ((targetRow == 0) && (distanceTo(targetRow,targetCol,turn) > 0) && isPathClear() && !dieSpent) {
	if ((distanceTo(targetRow,targetCol,turn) < dice[0]) && (usableDice[0] != 0)) {
	  legal = true;
	  usableDice[0] = 0;
	  dieSpent = true;
	}
	if ((distanceTo(targetRow,targetCol,turn) < dice[1]) && (usableDice[1] != 0) && !dieSpent) {
	  legal = true;
	  usableDice[1] = 0;
	}
      }
    } else {
      // use usableDice as helpers when determining legal moves
      if ((distanceTo(targetRow,targetCol,turn) == dice[0]) && (usableDice[0] != 0)) {
	legal = true;
	usableDice[0] = (byte)(usableDice[0] - usableDice[1]);
	dieSpent = true;
      }
      if ((targetRow == 0) && (distanceTo(targetRow,targetCol,turn) > 0) && isPathClear() && !dieSpent) {
	if ((distanceTo(targetRow,targetCol,turn) < (byte)(dice[0])) && (usableDice[0] != 0)) {
	  legal = true;
	  usableDice[0] = (byte)(usableDice[0]-usableDice[1]);
	}
      }
    }
    // A zero distance is always accepted.
    if (distanceTo(targetRow,targetCol,turn) == (byte)0) {
      legal = true;
    }
    return legal;
  }

  /**
   * True only for a lone opposing checker.
   */
  public final boolean isBlot(byte row,byte col) {
    if (!isOwnedBy(row,col)) {
      if (isOnePip(row,col)) {
	return true;
      } else {
	return false;
      }
    } else {
      return false;
    }
  }

  public final boolean hasCheckerOnBar() {
    // Player 1 checks cells[7][0] for positive counts, player 2 checks cells[7][1] for negative
    // ones.
    if ((turn == (byte)1) && (cells[7][0].count > 0)) {
      return true;
    } else if ((turn == (byte)2) && (cells[7][1].count < 0)) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean checkWin() {
    // A win needs all 15 checkers in the finishing cell; won stays set after this.
    if ((turn == 1) && (cells[0][1].count == 15)) {
      won = true;
      return true;
    } else if ((turn == 2) && (cells[0][0].count == -15)) {
      won = true;
      return true;
    } else {
      return false;
    }
  }

  public final byte getBarCol() {
    // Returns the column of the mover's bar cell, not a turn number: turn 1 gives 0 and turn 2
    // gives 1.
    return (turn == (byte)1) ? (byte)0 : (byte)1;
  }

  public final synchronized boolean applyMessage(byte[] message) {
    // message[0] is the opcode; a zeroed buffer has opcode 0 and falls to default, so no repaint
    // follows.
    switch (message[0]) {
    case -1:
      // Cell indexes come from the peer, so they are bounds-checked before use.
      if (!isCellIndex(message[1],message[2])) {
	return false;
      }
      cells[message[1]][message[2]].count = message[3];
      // The sign of the new count decides which column's row 7 receives message[4].
      if (message[3] > 0) {
	cells[7][1].count = message[4];
      } else {
	cells[7][0].count = message[4];
      }
      return true;
    case -2:
      if (!isCellIndex(message[1],message[2])) {
	return false;
      }
      cells[message[1]][message[2]].count = message[3];
      return true;
    case -3:
      dice[0] = message[1];
      dice[1] = message[2];
      return true;
    case -4:
      turnPending = true;
      return true;
    // Both network loops stop once this opcode is read.
    case -5:
      gameOver = true;
      return true;
    case -6:
      if (!isCellIndex(message[1],message[2])) {
	return false;
      }
      cells[message[1]][message[2]].count = message[3];
      lost = true;
      return true;
    default:
      return false;
    }
  }

  private boolean isCellIndex(byte row,byte col) {
    return (row >= 0) && (row < cells.length) && (col >= 0) && (col < cells[row].length);
  }

  private boolean isThresholdReached() {
    byte homeCheck = (byte)(0);
    if (turn == (byte)1) {
      for (byte i = 0; i < 7; i++) {
	byte x = cells[i][1].count;
	if (x > 0) {
	  homeCheck = (byte)(homeCheck + x);
	}
      }
    } else {
      for (byte i = 0; i < 7; i++) {
	byte x = (byte)(cells[i][0].count);
	if (x < 0) {
	  homeCheck = (byte)(homeCheck - x);
	}
      }
    }
    // Threshold is 14 checkers in rows 0 to 6 of the checked column.
    return Math.abs(homeCheck) >= 14;
  }

  private boolean isPathClear() {
    // sum the current player's cells beyond the origin row; the path is clear when the sum is zero
    byte checkersBeyond = 0;
    if (turn == (byte)1) {
      for (byte i = (byte)(originRow+1); (i < 7); i++) {
	checkersBeyond = (byte)(checkersBeyond + Math.max(cells[i][1].count,0));
      }
    } else if (turn == (byte)2) {
      for (byte i = (byte)(originRow+1); (i < 7); i++) {
	// Subtracting turns player 2's negative counts into a positive sum.
	checkersBeyond = (byte)(checkersBeyond - Math.min(cells[i][0].count,0));
      }
    }
    return checkersBeyond == 0;
  }
}
