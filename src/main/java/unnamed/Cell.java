package unnamed;

/**
 * One board cell: its signed checker count and its place on each player's path to bearing off.
 */
public final class Cell {
  public byte count;
  public byte distanceForOne;
  public byte distanceForTwo;

  public Cell(byte count,byte distanceForOne,byte distanceForTwo) {
    this.count = count;
    this.distanceForOne = distanceForOne;
    this.distanceForTwo = distanceForTwo;
  }
}
