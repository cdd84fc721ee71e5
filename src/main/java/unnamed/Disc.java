package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Disc {
  private int size;
  private int color;

  /**
   * size is used as both width and height, so the full 0 to 360 degree arc is drawn as a circle.
   */
  public Disc(int otherColor,int lastColor,int size,int color) {
    this.size = size;
    this.color = color;
  }

  public final void draw(Graphics graphics,int x,int y) {
    graphics.setColor(color);
    graphics.fillArc(x,y,size,size,0,360);
  }
}
