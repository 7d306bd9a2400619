import javax.microedition.lcdui.Graphics;

/**
 * The puck: slides in world units, slows by friction, rebounds off the boards and the goal frames
 * and counts a goal when it crosses a goal mouth from the rink's side.
 */
public class CPuck {

  public int x = 1500, y = 3000;
  public CPlayer user = null;
  public int capturecnt = 0;
  public boolean visible = false;

  private int z = 0, vx = 0, vy = 0, vz = 0;
  private CPlayer from = null;
  private int fromFrames = 0;

  // frames during which the releasing player may not take the puck back
  private static final int FROM_FRAMES = 8;
  private static final int GRAVITY = 3;

  private int[] replayX = new int[CGame.replayTacts];
  private int[] replayY = new int[CGame.replayTacts];
  private int[] replayZ = new int[CGame.replayTacts];
  private int replayCount = 0;

  /**
   * One frame of a free puck. Returns true in the frame it crosses a goal mouth from the rink's
   * side.
   */
  public boolean tact() {
    if (fromFrames > 0)
      fromFrames--;

    int nx = x + vx, ny = y + vy;
    boolean scored = false;

    // goal mouths: segment 0 faces the rink downward, segment 1 upward
    if (crosses(0, x, y, nx, ny) && y > CGame.line[1])
      scored = true;
    if (crosses(1, x, y, nx, ny) && y < CGame.line[5])
      scored = true;

    if (!scored) {
      for (int i = 2; i < CGame.lineCount; i++) {
        if (crosses(i, x, y, nx, ny)) {
          // the frames are axis-aligned: a horizontal one turns vy, a vertical one vx
          if (CGame.line[i * 4 + 1] == CGame.line[i * 4 + 3]) {
            vy = -vy / 2;
            ny = y;
          } else {
            vx = -vx / 2;
            nx = x;
          }
        }
      }
    }
    x = nx;
    y = ny;

    // boards
    if (x < 0) {
      x = -x;
      vx = -vx * 3 / 4;
    } else if (x > CGame.fw) {
      x = 2 * CGame.fw - x;
      vx = -vx * 3 / 4;
    }
    if (y < 0) {
      y = -y;
      vy = -vy * 3 / 4;
    } else if (y > CGame.fh) {
      y = 2 * CGame.fh - y;
      vy = -vy * 3 / 4;
    }
    cornerRebound();

    // height
    if (z > 0 || vz != 0) {
      z += vz;
      vz -= GRAVITY;
      if (z <= 0) {
        z = 0;
        vz = 0;
      }
    }

    // friction
    vx -= vx / 24 + (vx > 0 ? 1 : vx < 0 ? -1 : 0);
    vy -= vy / 24 + (vy > 0 ? 1 : vy < 0 ? -1 : 0);
    return scored;
  }

  /**
   * Whether the step (x1, y1) to (x2, y2) reaches line segment i.
   */
  private static boolean crosses(int i, int x1, int y1, int x2, int y2) {
    int lx1 = CGame.line[i * 4], ly1 = CGame.line[i * 4 + 1];
    int lx2 = CGame.line[i * 4 + 2], ly2 = CGame.line[i * 4 + 3];
    if (ly1 == ly2) {
      if (!(y1 < ly1 && y2 >= ly1 || y1 > ly1 && y2 <= ly1))
        return false;
      int cx = x1 + (x2 - x1) * (ly1 - y1) / (y2 - y1);
      return cx >= Math.min(lx1, lx2) && cx <= Math.max(lx1, lx2);
    }
    if (!(x1 < lx1 && x2 >= lx1 || x1 > lx1 && x2 <= lx1))
      return false;
    int cy = y1 + (y2 - y1) * (lx1 - x1) / (x2 - x1);
    return cy >= Math.min(ly1, ly2) && cy <= Math.max(ly1, ly2);
  }

  /**
   * The rink's corners are rounded by CGame.fr: outside the arc the puck is put back on it and its
   * speed mirrored about the arc's normal.
   */
  private void cornerRebound() {
    int cx = x < CGame.fr ? CGame.fr : x > CGame.fw - CGame.fr ? CGame.fw - CGame.fr : x;
    int cy = y < CGame.fr ? CGame.fr : y > CGame.fh - CGame.fr ? CGame.fh - CGame.fr : y;
    if (cx == x || cy == y)
      return;
    long dx = x - cx, dy = y - cy;
    int d = CVector.sqrt(dx * dx + dy * dy);
    if (d <= CGame.fr)
      return;
    x = cx + (int) (dx * CGame.fr / d);
    y = cy + (int) (dy * CGame.fr / d);
    long dot = vx * dx + vy * dy;
    if (dot > 0) {
      vx -= (int) (2 * dot * dx / (d * (long) d));
      vy -= (int) (2 * dot * dy / (d * (long) d));
      vx = vx * 3 / 4;
      vy = vy * 3 / 4;
    }
  }

  /**
   * It stops in the net behind the goal line it crossed.
   */
  public void goal() {
    y = y < CGame.fw ? CGame.line[1] - 60 : CGame.line[5] + 60;
    vx = vy = vz = 0;
    z = 0;
  }

  /**
   * A puck stopped still (caught, dropped or placed for a face-off) lies on the ice.
   */
  public void setSpeed(int vx, int vy, int vz, CPlayer from) {
    this.vx = vx;
    this.vy = vy;
    this.vz = vz;
    if (vx == 0 && vy == 0 && vz == 0)
      z = 0;
    this.from = from;
    fromFrames = from != null ? FROM_FRAMES : 0;
  }

  /**
   * False for the player who just released it, for a few frames; true otherwise.
   */
  public boolean checkLastUser(CPlayer p) {
    return p != from || fromFrames == 0;
  }

  public boolean stopped() {
    return vx == 0 && vy == 0 && z == 0;
  }

  public int height() {
    return z;
  }

  public int speed() {
    return Math.abs(vx) + Math.abs(vy);
  }

  public void draw(int x, int y, Graphics g) {
    if (!visible)
      return;
    int h = CGame.convert(z);
    if (h > 0) {
      g.setColor(0x557788);
      g.fillArc(x - 2, y - 1, 5, 3, 0, 360);
    }
    g.setColor(0x101010);
    g.fillArc(x - 3, y - 2 - h, 6, 4, 0, 360);
  }

  public void getReplayValues(int frame, boolean shift) {
    replayCount = store(replayX, frame, shift, x);
    store(replayY, frame, shift, y);
    store(replayZ, frame, shift, z);
  }

  /**
   * Stores value as replay frame `frame` of buf; shift drops the oldest frame and stores it last.
   * Returns the number of frames stored.
   */
  static int store(int[] buf, int frame, boolean shift, int value) {
    if (shift) {
      frame = CGame.replayTacts - 1;
      System.arraycopy(buf, 1, buf, 0, frame);
    }
    buf[frame] = value;
    return frame + 1;
  }

  /**
   * Restores replay frame `frame`; a frame past the last one stored shows the last one.
   */
  public void setReplayValues(int frame) {
    if (frame >= replayCount)
      frame = replayCount - 1;
    if (frame < 0)
      return;
    x = replayX[frame];
    y = replayY[frame];
    z = replayZ[frame];
  }
}
