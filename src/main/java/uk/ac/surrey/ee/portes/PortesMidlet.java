/*
 * Builds a two-entry menu when the MIDlet starts and ends the MIDlet on its Exit command. Picking
 * an entry makes a new BoardCanvas, tells its game which side this phone plays, shows the board,
 * and starts a ServerThread for the first entry or a ClientThread for the second, both sharing the
 * canvas and its game. displayMenu later brings back the same menu, writing into the current
 * canvas's outgoing bytes first when the player is leaving.
 */
package uk.ac.surrey.ee.portes;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import unnamed.BoardCanvas;
import unnamed.ClientThread;
import unnamed.ServerThread;

/**
 * Shows the menu, and starts a game as host or as guest.
 */
public final class PortesMidlet extends MIDlet implements CommandListener {

    private Display display;
    private List menu;
    private Command exitCommand = new Command("Exit", Command.EXIT, 2);
    private BoardCanvas canvas;

    public final void startApp() {
        // startApp rebuilds the menu on every call, so the menu shown is always the latest one
        // made here.
        display = Display.getDisplay(this);
        menu = new List("Portes", List.IMPLICIT, new String[] {"Host Game", "Join Game"}, null);
        menu.addCommand(exitCommand);
        menu.setCommandListener(this);
        display.setCurrent(menu);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    /**
     * leaving is true when this player quits the game: the game-over packet is queued for the peer.
     */
    public final void displayMenu(boolean leaving) {
        if (leaving) {
            // Only the first byte is set after the clear, so the packet carries that opcode alone.
            canvas.clearCommandBytes();
            canvas.commandBytes[0] = -5;
        }
        display.setCurrent(menu);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            notifyDestroyed();
            return;
        }
        // Index 0 is "Host Game"; the same flag goes to setTurn and picks which network thread
        // starts.
        boolean host = menu.getSelectedIndex() == 0;
        // A new canvas is made for each game, and displayMenu acts on this latest one.
        canvas = new BoardCanvas(this, display);
        canvas.game.setTurn(host);
        canvas.show();
        if (host) {
            new ServerThread(canvas, canvas.game).start();
        } else {
            new ClientThread(canvas, canvas.game).start();
        }
    }
}
