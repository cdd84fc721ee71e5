/*
 * Draws a board game on a full-screen MIDP canvas and turns the local player's key presses into
 * moves on a shared Board, recording each action as a five-byte message in commandBytes. Key
 * presses and the End Turn command go through the three-phase state held in turnPhase: roll the
 * dice, pick a checker, then pick a target, which returns to picking until the turn is ended.
 * Input is ignored unless game.turnPending is set, neither game.won nor game.lost is set, and,
 * during the opening turn, game.turn is 2. After each accepted key the canvas repaints at once,
 * and paint reads the Board's cells, dice and cursor and reacts to game over.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import uk.ac.surrey.ee.portes.PortesMidlet;

public final class BoardCanvas extends Canvas implements CommandListener {

    // 0 = dice not rolled yet, 1 = selecting a checker, 2 = selecting a target
    private byte turnPhase = 0;
    /**
     * While true, input is accepted only when game.turn is 2; endOpeningTurn clears it.
     */
    private boolean openingTurn = true;

    private PortesMidlet midlet;
    private Display display;

    private Command exitCommand = new Command("Exit", Command.EXIT, 2);
    private Command endTurnCommand = new Command("End Turn", Command.SCREEN, 1);

    public Board game;

    /**
     * Public five-byte message buffer: slot 0 holds the opcode and slots 1 to 4 its arguments.
     * Each set*Command method writes all five slots, so no bytes from an earlier message remain.
     */
    public byte[] commandBytes;

    public BoardCanvas(PortesMidlet midlet, Display display) {
        this.midlet = midlet;
        this.display = display;

        game = new Board();
        commandBytes = new byte[5];

        this.addCommand(exitCommand);
        this.addCommand(endTurnCommand);
        this.setCommandListener(this);

        // Full-screen mode lets the board image start at the canvas origin, which every drawing
        // coordinate assumes.
        this.setFullScreenMode(true);

        // If any image fails to load, the exception is swallowed and the fields after that point
        // stay unset, so later drawing depends on every image being present.
        try {
            boardImage = Image.createImage("/images/board.png");
            boardWidth = boardImage.getWidth();
            boardHeight = boardImage.getHeight();
            // The board is 14 cells wide, so one checker is a fourteenth of the image width; for a
            // 280-pixel board that is 20 pixels.
            pieceSize = boardWidth / 14;

            blackCheckerImage = Image.createImage("/images/black_checker.png");
            brownCheckerImage = Image
                    .createImage("/images/brown_checker.png");

            diceImages = new Image[6];
            for (byte i = 0; i < 6; i++) {
                diceImages[i] = Image.createImage("/images/dice_" + (i + 1)
                        + ".png");
            }
        } catch (IOException ex) {
        }

        // The cursor is one cell in size, so it depends on pieceSize having been set above.
        cursor = new Disc(10, 10, pieceSize, 0x6899FA);
    }

    public final void show() {
        display.setCurrent(this);
    }

    /**
     * A cell's sign picks the colour (positive is black, negative is brown) and its absolute value
     * is the number of checkers stacked there. Column x starts at boardWidth * x / 14 pixels, so
     * with a 280-pixel board column 3 starts at 60.
     */
    public final void paint(Graphics g) {
        g.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        for (byte x = 0; x < 14; x++) {
            for (byte y = 0; y < 2; y++) {
                // One checker is drawn per unit of the cell's count; a zero cell draws nothing.
                for (byte r = 0;r < Math.abs(game.getCell(x, y)); r++) {
                    if(game.getCell(x, y) > 0) {
                        // Top-row stacks grow downward: the expression reduces to pieceSize * r,
                        // so the third checker (r = 2) sits at 40 pixels when pieceSize is 20.
                        if (y == 0) {
                            g.drawImage(blackCheckerImage, ((boardWidth * x) / 14),
                                    (0 - pieceSize) + pieceSize * (r + 1),
                                    Graphics.TOP | Graphics.LEFT);
                        } else {
                            // Bottom-row stacks grow upward from the bottom edge: with boardHeight
                            // 200 and pieceSize 20, r = 2 lands at 200 - 20 - 40 = 140.
                            if (x != 0) {
                                g.drawImage(blackCheckerImage,
                                        ((boardWidth * x) / 14), y
                                                * (boardHeight - pieceSize)
                                                - pieceSize * r,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                            else {
                                // In column 0 of the bottom row, black checkers are drawn on one
                                // spot and the count is printed in white one cell above it instead
                                // of stacking.
                                g.drawImage(blackCheckerImage,
                                        ((boardWidth * x) / 14), y
                                                * (boardHeight - pieceSize),
                                        Graphics.TOP | Graphics.LEFT);
                                int pieceCount = Math.abs(game.getCell(x, y));
                                g.setColor(0xffffff);
                                g.drawString(Integer.toString(pieceCount),
                                        (pieceSize / 4), y * (boardHeight - pieceSize) -pieceSize,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    else if (game.getCell(x,y) < 0){
                        if (y == 0) {
                            if (x != 0) {
                                g.drawImage(brownCheckerImage,
                                        ((boardWidth * x) / 14),
                                        (0 - pieceSize) + pieceSize * (r + 1),
                                        Graphics.TOP | Graphics.LEFT);
                            }
                            else {
                                // Brown checkers in column 0 of the top row also sit on one spot,
                                // with the count printed one cell below.
                                g.drawImage(brownCheckerImage,
                                        ((boardWidth * x) / 14),
                                        0,
                                        Graphics.TOP | Graphics.LEFT);
                                int pieceCount = Math.abs(game.getCell(x, y));
                                g.setColor(0xffffff);
                                g.drawString(Integer.toString(pieceCount),
                                        (pieceSize / 4), pieceSize,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        else {
                            g.drawImage(brownCheckerImage, ((boardWidth * x) / 14),
                                        y * (boardHeight - pieceSize)
                                                - pieceSize * r,
                                        Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }

        // getDie yields a face from 1 to 6, hence the minus one to index diceImages. Die 0 is
        // centred on the left quarter of the board and die 1 on the right quarter; a 30-pixel die
        // on a 280-pixel board goes at x = 70 - 15 = 55.
        g.drawImage(diceImages[game.getDie((byte) 0) - 1], (boardWidth / 4)
                - diceImages[game.getDie((byte) 0) - 1].getWidth() / 2,
                (boardHeight / 2)
                        - diceImages[game.getDie((byte) 0) - 1].getHeight() / 2,
                Graphics.TOP | Graphics.LEFT);

        g.drawImage(diceImages[game.getDie((byte) 1) - 1],
                (3 * boardWidth / 4)
                        - diceImages[game.getDie((byte) 1) - 1].getWidth() / 2,
                (boardHeight / 2)
                        - diceImages[game.getDie((byte) 1) - 1].getHeight() / 2,
                Graphics.TOP | Graphics.LEFT);
        // The cursor's row (0 to 13) is drawn across the board, and its column (0 or 1) maps to the
        // top or the bottom edge.
        cursor.draw(g, (game.getCursorRow()) * (boardWidth) / 14,
                game.getCursorCol() * (0 + (boardHeight - pieceSize)));

        //check for game over
        if (game.gameOver){
            // Game over is detected during painting, so the switch to the menu happens on the next
            // repaint after the Board sets the flag.
            midlet.displayMenu(false);
        }
        // The win or loss banner is drawn last so it covers the board, checkers and cursor.
        if(game.won) {
            drawCenteredImage(g, "/images/you_won.png");
        }
        if(game.lost){
            drawCenteredImage(g, "/images/you_lost.png");

        }
    }

    public final void showInfoAlert(String msg) {
        Alert alert = new Alert(null, msg, null, AlertType.INFO);
        // An indefinite, continuously running gauge shows activity while the alert is up with its
        // default timeout.
        alert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE,
                Gauge.CONTINUOUS_RUNNING));
        display.setCurrent(alert);
    }

    public final void showErrorAlert(String msg) {
        Alert alert = new Alert(null, msg, null, AlertType.ERROR);
        display.setCurrent(alert);
    }

    public final void showInfoAlertNoTimeout(String msg) {
        Alert alert = new Alert(null, msg, null, AlertType.INFO);
        // Alert.FOREVER keeps the alert up until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
    }

    /**
     * Synchronized because it may be called from another thread than the one that reads
     * openingTurn in input handling.
     */
    public final synchronized void endOpeningTurn() {
        openingTurn = false;
    }

    /**
     * Resets the message buffer to all zeros, so slot 0 no longer holds any opcode.
     */
    public final void clearCommandBytes() {
        for (byte i = 0; i < 5; i++) {
            commandBytes[i] = 0;
        }
    }

// COMMAND ACTIONS

    public final void commandAction (Command command, Displayable canvas) {

        // Exit goes to the menu with true, unlike the game-over path in paint, which passes false.
        if(command == exitCommand) {
            midlet.displayMenu(true);
            return;
        }

        if(command == endTurnCommand){
            // Same guard as keyPressed, so End Turn is ignored whenever key input would be.
            if(game.turnPending && !game.won  && !game.lost && (!openingTurn || game.turn == 2)){
                // Ending is allowed only in phase 1: not before the dice are rolled, and not while
                // a picked checker still awaits a target.
                if(turnPhase != 0 && turnPhase != 2) {
                    turnPhase = 0;
                    game.clearTurnPending();
                    setEndTurnCommand();
                }
            }
        }

    }

    //User interaction

    public final void keyPressed(int keyCode) {

        // Every key, including the star and pound keys handled below, is ignored when this guard
        // fails.
        if(game.turnPending && !game.won && !game.lost && (!openingTurn || game.turn == 2)){
            int key = this.getGameAction(keyCode);

            // UP and DOWN switch between the top and bottom edge, while LEFT and RIGHT step along
            // the 14 cells.
            switch (key) {
                case Canvas.UP:
                    game.decrementCursorCol();
                    break;
                case Canvas.DOWN:
                    game.incrementCursorCol();
                    break;
                case Canvas.LEFT:
                    game.decrementCursorRow();
                    break;
                case Canvas.RIGHT:
                    game.incrementCursorRow();
                    break;
                case Canvas.FIRE:
                    if(turnPhase == 0){
                        // Two dice are rolled and sent as one message, then the player moves on to
                        // picking a checker.
                        setDiceCommand(game.rollDice((byte) 2));
                        turnPhase = 1;
                    }
                    else if(turnPhase == 1) {
                        // With a checker on the bar, only the bar cell may be picked. Row 0 can
                        // never be picked.
                        if ((game.hasCheckerOnBar() && (game.getCursorRow() != 7 || game.getCursorCol() != game.getBarCol())) || (game
                            .getCursorRow() == 0)) {
                            break;
                        }
                        // The origin is stored before the ownership check, so picking an
                        // opponent's cell still records it but stays in phase 1.
                        byte moveValue = game.cellState(game.getCursorRow(),game.getCursorCol());
                        game.setOrigin(game.getCursorRow(),game.getCursorCol());
                        // Only a cell whose state matches the player number can be picked;
                        // retreatCell takes the checker off it, and its result goes out as the
                        // count for that cell.
                        if(moveValue == game.turn) {
                            byte targetValue = game.retreatCell(game.getCursorRow(),
                                game.getCursorCol());
                            setMoveCommand(game.getCursorRow(), game.getCursorCol(), targetValue);
                            turnPhase = 2;
                        }
                    }

                    else{
                        // An open target that canMove accepts receives the checker, and checkWin
                        // decides whether the move is sent as an ordinary move or as the winning
                        // move.
                        if(game.isOpen(game.getCursorRow(),game.getCursorCol()) && game.canMove(game.getCursorRow(),game.getCursorCol())){
                            byte targetValue = game.advanceCell(game.getCursorRow(), game.getCursorCol());
                            if(!game.checkWin()) {
                                setMoveCommand(game.getCursorRow(), game.getCursorCol(), targetValue);
                            }
                            else{
                                setWinCommand(game.getCursorRow(), game.getCursorCol(), targetValue);
                            }
                            turnPhase = 1;
                        }

                        // The blot test runs separately from the open-cell test above and sees the
                        // board as that branch left it.
                        if(game.isBlot(game.getCursorRow(),game.getCursorCol())&& game.canMove(game.getCursorRow(),game.getCursorCol())) {
                            // The opponent's single checker is removed before the player's checker
                            // is added, so advanceCell counts only the mover's checkers.
                            game.setCell(game.getCursorRow(), game.getCursorCol(), (byte) 0);
                            // The hit checker goes to row 7: column 1 on turn 1, else column 0.
                            int barCol = game.turn == 1 ? 1 : 0;
                            // The count returned for the bar cell is sent in slot 4 so the
                            // receiver can place the hit checker.
                            byte barCount = game.retreatCell((byte)7, (byte)barCol);
                            byte targetValue = game.advanceCell(game.getCursorRow(), game.getCursorCol());
                            setHitCommand(game.getCursorRow(), game.getCursorCol(), targetValue, barCount);
                            turnPhase = 1;
                        }
                    }
                    break;
            }

             // Raw key codes are checked after game actions: star ends the turn under the same
             // phase rule as the End Turn command, and pound opens the menu.
             switch(keyCode) {
                case KEY_STAR:
                    if(turnPhase != 0 && turnPhase != 2) {
                        turnPhase = 0;
                        game.clearTurnPending();
                        setEndTurnCommand();
                    }
                    break;
                case KEY_POUND:
                    midlet.displayMenu(true);
                    break;
            }

            // serviceRepaints blocks until paint has run, so the screen reflects the new state
            // before the key handler returns.
            repaint();
            serviceRepaints();
        }
    }

    /* Drawing methods */

    private void drawCenteredImage(Graphics g, String path)
    {
        // The image is loaded on every call; if loading fails nothing is drawn.
        try {
            Image image = Image.createImage(path);
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            g.drawImage(image, boardWidth / 2 - imageWidth / 2, boardHeight / 2 - imageHeight / 2,
                Graphics.TOP | Graphics.LEFT);
        } catch(IOException ex) {
        }
    }

    /* Command messages sent to the opponent */

    private void setDiceCommand(byte[] dice) {
        // Opcodes are: -3 for the dice pair, -2 for a move, -1 for a hit, -4 for end of turn, and
        // -6 for the winning move.
        commandBytes[0] = -3;
        commandBytes[1] = dice[0];
        commandBytes[2] = dice[1];
        commandBytes[3] = 0;
        commandBytes[4] = 0;
    }

    /**
     * Slot 3 carries the cell's new count as returned by retreatCell or advanceCell.
     */
    private void setMoveCommand(byte row, byte col, byte count) {
        commandBytes[0] = -2;
        commandBytes[1] = row;
        commandBytes[2] = col;
        commandBytes[3] = count;
        commandBytes[4] = 0;
    }

    private void setHitCommand(byte row, byte col,
                                                byte count, byte barCount) {
        commandBytes[0] = -1;
        commandBytes[1] = row;
        commandBytes[2] = col;
        commandBytes[3] = count;
        commandBytes[4] = barCount;
    }

    private void setEndTurnCommand() {
        commandBytes[0] = -4;
        commandBytes[1] = 0;
        commandBytes[2] = 0;
        commandBytes[3] = 0;
        commandBytes[4] = 0;
    }

    private void setWinCommand(byte row, byte col, byte count) {
        commandBytes[0] = -6;
        commandBytes[1] = row;
        commandBytes[2] = col;
        commandBytes[3] = count;
        commandBytes[4] = 0;
    }


    /* Game elements */

    private Image boardImage, blackCheckerImage, brownCheckerImage;
    private Image[] diceImages;

    /**
     * Set from the board width in the constructor and used as both checker width and stacking
     * step.
     */
    private int pieceSize;

    private Disc cursor;

    private int boardWidth, boardHeight;
}
