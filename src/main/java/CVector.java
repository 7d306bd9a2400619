/**
 * Integer vector arithmetic for the rink's world units.
 */
public class CVector {

  /**
   * Distance between two points, rounded down.
   */
  public static int dist(int x1, int y1, int x2, int y2) {
    long dx = x2 - x1;
    long dy = y2 - y1;
    return sqrt(dx * dx + dy * dy);
  }

  /**
   * Integer square root: the largest r with r * r <= a; 0 for a <= 0.
   */
  public static int sqrt(long a) {
    if (a <= 0)
      return 0;
    long r = (long) Math.sqrt(a);
    while (r * r > a)
      r--;
    while ((r + 1) * (r + 1) <= a)
      r++;
    return (int) r;
  }
}
