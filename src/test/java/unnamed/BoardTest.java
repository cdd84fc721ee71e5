package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules, driven as BoardCanvas drives them: setOrigin on the picked checker, then canMove on
 * the cell where it is set down.
 */
public class BoardTest {

  private static Board board(boolean host) {
    Board board = new Board();
    board.setTurn(host);
    return board;
  }

  private static Board emptyBoard(boolean host) {
    Board board = board(host);
    for (byte row = 0; row < 14; row++) {
      for (byte col = 0; col < 2; col++) {
	board.setCell(row,col,(byte)0);
      }
    }
    return board;
  }

  // the cell of player 1's path value 1 to 12, on the bottom row
  private static byte rowOfPathValue(int value) {
    return (byte)(value <= 6 ? value : value + 1);
  }

  @Test
  public void eachDieMovesOnceOnly() {
    // opening dice 5 and 3; player 1 from [13][0], path value 13
    Board board = board(true);
    board.setOrigin((byte)13,(byte)0);
    assertTrue(board.canMove((byte)11,(byte)1)); // 10: by the 3
    assertFalse(board.canMove((byte)11,(byte)1)); // the 3 is spent
    assertFalse(board.canMove((byte)12,(byte)1)); // 11: no die
    assertTrue(board.canMove((byte)9,(byte)1)); // 8: by the 5
    assertFalse(board.canMove((byte)9,(byte)1));
    // setting the checker back where it was picked up is always allowed
    assertTrue(board.canMove((byte)13,(byte)0));

    // player 2 runs the other way round: [13][1] (13) to [9][0] (8) by the 5
    Board guest = board(false);
    guest.setOrigin((byte)13,(byte)1);
    assertTrue(guest.canMove((byte)9,(byte)0));
    assertFalse(guest.canMove((byte)9,(byte)0));
  }

  @Test
  public void doublesGiveFourMoves() {
    Board board = board(true);
    byte[] dice;
    do {
      dice = board.rollDice((byte)2);
    } while (dice[0] != dice[1]);
    byte dest = rowOfPathValue(13 - dice[0]);
    board.setOrigin((byte)13,(byte)0);
    for (int move = 0; move < 4; move++) {
      assertTrue(board.canMove(dest,(byte)1));
    }
    assertFalse(board.canMove(dest,(byte)1));
  }

  @Test
  public void bearingOffTakesALargerDieOnlyWhenNoCheckerLiesFarther() {
    Board board = emptyBoard(true);
    board.setCell((byte)2,(byte)1,(byte)1);
    board.setOrigin((byte)2,(byte)1);
    assertFalse(board.canMove((byte)0,(byte)0)); // not into the other player's cell
    assertTrue(board.canMove((byte)0,(byte)1)); // 2 off by the 5

    board = emptyBoard(true);
    board.setCell((byte)2,(byte)1,(byte)1);
    board.setCell((byte)4,(byte)1,(byte)1);
    board.setCell((byte)5,(byte)1,(byte)-1); // the opponent's count neither hides nor adds one
    board.setOrigin((byte)2,(byte)1);
    assertFalse(board.canMove((byte)0,(byte)1));
    board.setOrigin((byte)4,(byte)1);
    assertTrue(board.canMove((byte)0,(byte)1)); // 4 off by the 5: nothing beyond row 4

    // an exact die bears off whatever lies farther
    board = emptyBoard(false);
    board.setCell((byte)3,(byte)0,(byte)-1);
    board.setCell((byte)6,(byte)0,(byte)-1);
    board.setOrigin((byte)3,(byte)0);
    assertTrue(board.canMove((byte)0,(byte)0));
  }

  @Test
  public void openCellsAndBlots() {
    Board board = board(true);
    assertTrue(board.isOpen((byte)2,(byte)0)); // empty
    assertTrue(board.isOpen((byte)13,(byte)0)); // own
    assertFalse(board.isOpen((byte)6,(byte)0)); // five of the opponent's
    assertFalse(board.isBlot((byte)6,(byte)0));
    board.setCell((byte)6,(byte)0,(byte)-1);
    assertFalse(board.isOpen((byte)6,(byte)0));
    assertTrue(board.isBlot((byte)6,(byte)0));
    board.setCell((byte)2,(byte)0,(byte)1);
    assertFalse(board.isBlot((byte)2,(byte)0)); // a lone checker of one's own
  }

  @Test
  public void checkersOnTheBarMustEnterFirst() {
    Board host = board(true);
    Board guest = board(false);
    assertFalse(host.hasCheckerOnBar());
    host.setCell((byte)7,(byte)0,(byte)1);
    guest.setCell((byte)7,(byte)0,(byte)1);
    assertTrue(host.hasCheckerOnBar());
    assertFalse(guest.hasCheckerOnBar());
    guest.setCell((byte)7,(byte)1,(byte)-2);
    assertTrue(guest.hasCheckerOnBar());
  }

  @Test
  public void winNeedsAllFifteenBorneOff() {
    Board host = board(true);
    host.setCell((byte)0,(byte)1,(byte)14);
    assertFalse(host.checkWin());
    assertFalse(host.won);
    host.setCell((byte)0,(byte)1,(byte)15);
    assertTrue(host.checkWin());
    assertTrue(host.won);

    Board guest = board(false);
    guest.setCell((byte)0,(byte)1,(byte)15);
    assertFalse(guest.checkWin());
    guest.setCell((byte)0,(byte)0,(byte)-15);
    assertTrue(guest.checkWin());
  }

  @Test
  public void appliesEachOpcodeAndRefusesCellsOffTheBoard() {
    Board board = board(false);
    assertFalse(board.applyMessage(new byte[5])); // nothing read
    assertTrue(board.applyMessage(new byte[] {-3,6,2,0,0}));
    assertEquals(6,board.getDie((byte)0));
    assertEquals(2,board.getDie((byte)1));
    assertTrue(board.applyMessage(new byte[] {-2,1,0,1,0}));
    assertEquals(1,board.getCell((byte)1,(byte)0));
    // a hit: the mover's count, and the hit side's bar
    assertTrue(board.applyMessage(new byte[] {-1,4,1,1,-1}));
    assertEquals(1,board.getCell((byte)4,(byte)1));
    assertEquals(-1,board.getCell((byte)7,(byte)1));
    assertTrue(board.applyMessage(new byte[] {-1,4,0,-1,2}));
    assertEquals(2,board.getCell((byte)7,(byte)0));
    assertFalse(board.turnPending);
    assertTrue(board.applyMessage(new byte[] {-4,0,0,0,0}));
    assertTrue(board.turnPending);
    assertTrue(board.applyMessage(new byte[] {-6,0,1,15,0}));
    assertEquals(15,board.getCell((byte)0,(byte)1));
    assertTrue(board.lost);
    assertFalse(board.gameOver);
    assertTrue(board.applyMessage(new byte[] {-5,0,0,0,0}));
    assertTrue(board.gameOver);

    byte[][] offBoard = {{-1,14,0,1,0},{-2,0,2,1,0},{-6,-1,0,1,0}};
    for (byte[] message : offBoard) {
      assertFalse(board.applyMessage(message));
    }
  }

  @Test
  public void cursorStaysOnTheBoard() {
    Board board = board(true);
    for (int i = 0; i < 20; i++) {
      board.incrementCursorRow();
      board.incrementCursorCol();
    }
    assertEquals(13,board.getCursorRow());
    assertEquals(1,board.getCursorCol());
    for (int i = 0; i < 20; i++) {
      board.decrementCursorRow();
      board.decrementCursorCol();
    }
    assertEquals(1,board.getCursorRow()); // row 0 is closed until the threshold
    assertEquals(0,board.getCursorCol());

    board = emptyBoard(true);
    board.setCell((byte)6,(byte)1,(byte)14);
    board.incrementCursorRow();
    board.decrementCursorRow();
    board.decrementCursorRow();
    assertEquals(0,board.getCursorRow());
  }
}
