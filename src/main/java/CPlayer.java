import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A skater, a goalkeeper or the referee: skating, drawing, replay, penalties and the bench, the
 * user's actions with the puck and the computer's play.
 */
public class CPlayer {

  public int x = 0, y = 0;
  public int radius = 120;
  public byte type = 0, team = -1, side = 0;
  public boolean teamTop;
  public boolean col = true, foulDone = false, ownAI = false;

  public static int aimode0 = 0, aimode1 = 0, togate = -1;
  public static boolean replayMode = false;

  private boolean own = false;
  private int vx = 0, vy = 0, maxSpeed = 50;
  private byte dir = 0, move = 0;
  private int frame = 0, animCount = 0;

  // penalty: foulLeft seconds remain; the clock runs from foulStart once play resumes (0: not yet)
  private boolean penalty = false;
  private int foulLimit = 0, foulLeft = 0;
  private long foulStart = 0;

  // the computer's decisions
  private int checkWait = 0, reactWait = 0, holdFrames = 0;

  private static final int ACCEL = 8;
  private static final int REACH = 130;
  private static final int GOALIE_REACH = 110;
  private static final int CHECK_REACH = 300;
  private static final int ANIM_FRAMES = 8;
  private static final int OFF_ICE = 500;

  // sprite sheets: 4 directions a row; rows stand, skate, skate, face-off, celebrate or signal
  private static final int SHEET_COLS = 4, SHEET_ROWS = 5;
  private static Image[][] sprites = new Image[2][];
  private static Image[] refSprites = null;
  // the eight template colours of player.png: two colours of four shades
  private static final int[] TEMPLATE = {
    0xff00ff, 0xe600e6, 0xcd00cd, 0xb400b4, 0x00ffff, 0x00e6e6, 0x00cdcd, 0x00b4b4
  };

  private int[] replayX = new int[CGame.replayTacts];
  private int[] replayY = new int[CGame.replayTacts];
  private int[] replayState = new int[CGame.replayTacts];
  private int replayCount = 0;

  public CPlayer(boolean teamTop) {
    this.teamTop = teamTop;
  }

  /**
   * own: the user's team; role 0 defender, 1 forward, 2 goalkeeper, 3 referee.
   */
  public void config(boolean own, byte team, byte role) {
    this.own = own;
    this.team = team;
    this.type = role;
    maxSpeed = team < 0 ? 45
        : 40 + 2 * CGame.teamStat[team * CGame.teamStatCount + 2];
    if (role == 2)
      maxSpeed -= 10;
  }

  private int stat(int k) {
    return team < 0 ? 5 : CGame.teamStat[team * CGame.teamStatCount + k];
  }

  public void loadImages(boolean own, byte team, CCanvas canvas) {
    try {
      Image sheet = Image.createImage("/img/player.png");
      int w = sheet.getWidth(), h = sheet.getHeight();
      int[] rgb = new int[w * h];
      sheet.getRGB(rgb, 0, w, 0, 0, w, h);
      for (int p = 0; p < rgb.length; p++) {
        for (int k = 0; k < TEMPLATE.length; k++) {
          if ((rgb[p] & 0xffffff) == TEMPLATE[k]) {
            byte[] c = CGame.plcolors[team][k >> 2][k & 3];
            rgb[p] = (rgb[p] & 0xff000000) | (c[0] & 0xff) << 16 | (c[1] & 0xff) << 8
                | (c[2] & 0xff);
            break;
          }
        }
      }
      sprites[own ? 0 : 1] = CCanvas.loadSprites(Image.createRGBImage(rgb, w, h, true),
          SHEET_COLS, SHEET_ROWS);
      if (refSprites == null)
        refSprites = CCanvas.loadSprites(Image.createImage("/img/referee.png"), SHEET_COLS,
            SHEET_ROWS);
    } catch (Exception e) {
      System.err.println("CPlayer.loadImages(): " + e.toString());
    }
  }

  /**
   * Drops the team sprites; all also drops the referee's.
   */
  public void releaseImages(boolean all) {
    sprites[0] = null;
    sprites[1] = null;
    if (all)
      refSprites = null;
  }

  public void draw(int ox, int oy, Graphics g, int index) {
    Image[] sheet = type == 3 ? refSprites : sprites[own ? 0 : 1];
    if (sheet == null)
      return;
    int row = 0;
    switch (move) {
      case 0:
        if (Math.abs(vx) + Math.abs(vy) > 6)
          row = 1 + (frame >> 2) % 2;
        break;
      case 1:
        row = 3;
        break;
      default:
        row = 4;
        break;
    }
    g.drawImage(sheet[row * SHEET_COLS + dir], ox + CGame.convert(x), oy + CGame.convert(y),
        Graphics.BOTTOM | Graphics.HCENTER);
  }

  public void setDir(byte dir) {
    this.dir = dir;
  }

  /**
   * 0 stand, 1 the face-off action, 2 the referee's penalty signal, 4 celebrating.
   */
  public void setMove(byte m) {
    move = m;
    animCount = 0;
  }

  /**
   * The referee stands on side s of the face-off dot: 0 left, 1 right.
   */
  public void setSide(int s) {
    side = (byte) s;
    x += s == 0 ? -260 : 260;
  }

  /**
   * True once the current move's animation has run.
   */
  public boolean animation() {
    return ++animCount >= ANIM_FRAMES;
  }

  public void setSpeed(int vx, int vy) {
    this.vx = vx;
    this.vy = vy;
  }

  public void addSpeed(int dx, int dy) {
    vx += dx;
    vy += dy;
  }

  private boolean offIce() {
    return x < 0 || x > CGame.fw;
  }

  /**
   * One frame of movement: speed, friction, the boards and the goal frames, the animation and the
   * end of a penalty.
   */
  public void tact(int i, CPlayer[] players, CPuck puck) {
    if (penalty && foulStart != 0 && foulLeft <= 0)
      returnToGame(false);
    if (offIce()) {
      vx = vy = 0;
      return;
    }

    int v = CVector.sqrt((long) vx * vx + (long) vy * vy);
    if (v > maxSpeed) {
      vx = vx * maxSpeed / v;
      vy = vy * maxSpeed / v;
    }
    x += vx;
    y += vy;
    vx -= vx / 16 + (vx > 0 ? 1 : vx < 0 ? -1 : 0);
    vy -= vy / 16 + (vy > 0 ? 1 : vy < 0 ? -1 : 0);

    keepInRink();

    if (v > 6) {
      frame++;
      if (move == 1 && type != 3)
        move = 0;
      if (Math.abs(vx) > Math.abs(vy))
        dir = (byte) (vx > 0 ? 3 : 2);
      else
        dir = (byte) (vy > 0 ? 1 : 0);
    }
  }

  private void keepInRink() {
    int m = 60;
    if (x < m) {
      x = m;
      vx = 0;
    } else if (x > CGame.fw - m) {
      x = CGame.fw - m;
      vx = 0;
    }
    if (y < m) {
      y = m;
      vy = 0;
    } else if (y > CGame.fh - m) {
      y = CGame.fh - m;
      vy = 0;
    }
    // rounded corners
    int r = CGame.fr - m;
    int cx = x < CGame.fr ? CGame.fr : x > CGame.fw - CGame.fr ? CGame.fw - CGame.fr : x;
    int cy = y < CGame.fr ? CGame.fr : y > CGame.fh - CGame.fr ? CGame.fh - CGame.fr : y;
    if (cx != x && cy != y) {
      int d = CVector.dist(cx, cy, x, y);
      if (d > r) {
        x = cx + (x - cx) * r / d;
        y = cy + (y - cy) * r / d;
      }
    }
    // the nets: line 2 and 7 are their backs, 5 and 10 the posts on the goal lines
    for (int g = 0; g < 2; g++) {
      int left = CGame.line[8] - 40, right = CGame.line[10] + 40;
      int top = (g == 0 ? CGame.line[9] : CGame.line[41]) - 40;
      int bottom = (g == 0 ? CGame.line[21] : CGame.line[29]) + 40;
      if (x > left && x < right && y > top && y < bottom) {
        int dl = x - left, dr = right - x, dt = y - top, db = bottom - y;
        int mn = Math.min(Math.min(dl, dr), Math.min(dt, db));
        if (mn == dl) {
          x = left;
          vx = 0;
        } else if (mn == dr) {
          x = right;
          vx = 0;
        } else if (mn == dt) {
          y = top;
          vy = 0;
        } else {
          y = bottom;
          vy = 0;
        }
      }
    }
  }

  /**
   * For the holder: the puck stays on his stick in front of him.
   */
  public void tact(CPuck puck) {
    int px = x, py = y;
    switch (dir) {
      case 0:
        px += 40;
        py -= 50;
        break;
      case 1:
        px -= 30;
        py += 70;
        break;
      case 2:
        px -= 110;
        break;
      case 3:
        px += 110;
        break;
    }
    if (px < 0 || px > CGame.fw || inNet(px, py)) {
      px = x;
      py = y;
    }
    puck.x = px;
    puck.y = py;
  }

  private static boolean inNet(int px, int py) {
    return px >= CGame.line[8] && px <= CGame.line[10]
        && (py >= CGame.line[9] && py <= CGame.line[1]
            || py >= CGame.line[5] && py <= CGame.line[29]);
  }

  public void collision(CPlayer other) {
    if (!col || !other.col)
      return;
    int dx = other.x - x, dy = other.y - y;
    int d = CVector.dist(x, y, other.x, other.y);
    if (d == 0 || d > radius + other.radius)
      return;
    // the speeds along the line between them are exchanged when they close in
    int rv = ((vx - other.vx) * dx + (vy - other.vy) * dy) / d;
    if (rv <= 0)
      return;
    int ix = rv * dx / d, iy = rv * dy / d;
    vx -= ix;
    vy -= iy;
    other.vx += ix;
    other.vy += iy;
  }

  public void getReplayValues(int frame, boolean shift) {
    replayCount = CPuck.store(replayX, frame, shift, x);
    CPuck.store(replayY, frame, shift, y);
    CPuck.store(replayState, frame, shift, dir | move << 4 | (this.frame & 0xffff) << 8);
  }

  public void setReplayValues(int frame) {
    if (frame >= replayCount)
      frame = replayCount - 1;
    if (frame < 0)
      return;
    x = replayX[frame];
    y = replayY[frame];
    dir = (byte) (replayState[frame] & 0xf);
    move = (byte) (replayState[frame] >> 4 & 0xf);
    this.frame = replayState[frame] >> 8;
    vx = vy = 0;
  }

  // penalties and the bench

  /**
   * He starts serving `seconds` of penalty time under his own AI and drops the puck if he held it.
   * The clock runs from the next pause(), when play resumes.
   */
  public void foul(int seconds, CPuck puck) {
    penalty = true;
    foulDone = true;
    ownAI = true;
    col = false;
    foulLimit = foulLeft = seconds;
    foulStart = 0;
    if (puck.user == this) {
      puck.user = null;
      puck.setSpeed(0, 0, 0, this);
    }
  }

  /**
   * The penalty box: a spot off the left of the ice, one for each slot.
   */
  public void getTribunePlace(int slot) {
    x = -OFF_ICE;
    y = 1000 + slot * 300;
    vx = vy = 0;
  }

  public boolean inFoul() {
    return penalty;
  }

  public boolean needDrawTime() {
    return penalty;
  }

  /**
   * His remaining time as m:ss at row `row`: the user's team on the left, the opponent on the
   * right.
   */
  public void drawFoulTime(CCanvas canvas, int row) {
    int s = foulLeft < 0 ? 0 : foulLeft;
    String t = s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
    int h = canvas.hFont + 2, w = 30;
    int bx = own ? 2 : canvas.scrWidth - 2 - w, by = 2 + row * h;
    canvas.scrGrap.setColor(own ? 0x203060 : 0x602020);
    canvas.scrGrap.fillRect(bx, by, w, h);
    canvas.drawString(t, bx + (w >> 1), by + 1, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Re-bases the penalty clock, so time outside play is not charged.
   */
  public void pause() {
    if (penalty) {
      if (foulStart != 0)
        foulLimit = foulLeft;
      foulStart = System.currentTimeMillis();
    }
  }

  /**
   * false: a player serving a penalty comes back; true: every player comes back.
   */
  public void returnToGame(boolean all) {
    if (!all && !penalty)
      return;
    if (offIce()) {
      x = x < 0 ? 150 : CGame.fw - 150;
      y = CGame.fw;
    }
    penalty = false;
    foulDone = false;
    ownAI = false;
    col = true;
  }

  /**
   * Takes him off the ice to a bench spot right of the ice, one for each slot; -1 leaves him where
   * he stands.
   */
  public void gameOff(int slot) {
    foulDone = true;
    ownAI = true;
    col = false;
    vx = vy = 0;
    if (slot >= 0) {
      x = CGame.fw + OFF_ICE;
      y = 1000 + slot * 300;
    }
  }

  // the user's actions

  /**
   * Whether he can take the free puck now: within his stick's reach and low enough. A fast puck
   * is not always caught.
   */
  public boolean captured(CPuck puck) {
    if (foulDone && ownAI || type == 3 || !puck.visible || puck.height() > 80)
      return false;
    if (CVector.dist(x, y, puck.x, puck.y) > (type == 2 ? GOALIE_REACH : REACH))
      return false;
    if (puck.speed() > 90) {
      int chance = type == 2 ? 50 + 4 * stat(1) : 30;
      return Math.abs(CGame.rand.nextInt() % 100) < chance;
    }
    return true;
  }

  public void capturePuck(CPlayer from, CPuck puck) {
    puck.user = this;
    puck.setSpeed(0, 0, 0, null);
    holdFrames = 15 + Math.abs(CGame.rand.nextInt() % 50);
    if (from != null) {
      from.checkWait = 15;
      from.vx = vx;
      from.vy = vy;
    }
  }

  private static int attackY(boolean teamTop) {
    return teamTop ? CGame.line[5] : CGame.line[1];
  }

  /**
   * A shot at goal gate (0 the top one, 1 the bottom one) with power 0..40: faster and higher with
   * more power, not always on target.
   */
  public void shotToGate(CPlayer[] players, CPuck puck, int gate, int power) {
    int gy = gate == 0 ? CGame.line[1] : CGame.line[5];
    int miss = 320 - 20 * stat(0);
    int gx = CGame.fw / 2 + CGame.rand.nextInt() % (CGame.gw / 2 + miss);
    int speed = 60 + power * 2;
    release(puck, gx, gy, speed, power / 2);
    togate = -1;
  }

  private void release(CPuck puck, int tx, int ty, int speed, int vz) {
    int dx = tx - puck.x, dy = ty - puck.y;
    int d = CVector.dist(puck.x, puck.y, tx, ty);
    if (d == 0)
      d = 1;
    puck.user = null;
    puck.setSpeed(dx * speed / d, dy * speed / d, vz, this);
  }

  /**
   * A pass to the best placed teammate: near, free and toward the goal he attacks. Returns his
   * slot, or -1 when there is none.
   */
  public byte pass(CPlayer[] players, CPuck puck) {
    int best = -1, bestScore = Integer.MIN_VALUE;
    int ay = attackY(teamTop);
    for (int i = 0; i < 12; i++) {
      CPlayer p = players[i];
      if (p == this || p.team != team || p.teamTop != teamTop || p.foulDone || p.type == 2)
        continue;
      int d = CVector.dist(x, y, p.x, p.y);
      if (d < 200 || d > 2500)
        continue;
      int free = 2000;
      for (int j = 0; j < 12; j++)
        if (players[j].teamTop != teamTop && !players[j].foulDone)
          free = Math.min(free, CVector.dist(p.x, p.y, players[j].x, players[j].y));
      int score = free - d / 2 + (Math.abs(ay - y) - Math.abs(ay - p.y)) / 2;
      if (score > bestScore) {
        bestScore = score;
        best = i;
      }
    }
    if (best < 0)
      return -1;
    CPlayer p = players[best];
    int d = CVector.dist(x, y, p.x, p.y);
    int speed = Math.min(110, 50 + d / 30);
    release(puck, p.x + p.vx * d / speed, p.y + p.vy * d / speed, speed, 0);
    togate = -1;
    return (byte) best;
  }

  /**
   * A check on the nearest opponent who holds the puck within reach. It can win the puck; a rough
   * one is a delayed penalty.
   */
  public void takeOff(CPlayer[] players, CPuck puck) {
    CPlayer holder = puck.user;
    checkWait = 12;
    if (holder == null || holder.teamTop == teamTop || holder.type == 2
        || CVector.dist(x, y, holder.x, holder.y) > CHECK_REACH)
      return;
    if (Math.abs(CGame.rand.nextInt() % 100) < 1) {
      foulDone = true;
      ownAI = false;
    }
    if (Math.abs(CGame.rand.nextInt() % 100) < 35 + 3 * (stat(1) - holder.stat(0))) {
      capturePuck(holder, puck);
      // a goalkeeper's check starts the hold timer, as a catch does
      if (type == 2)
        CGame.foStart = System.currentTimeMillis();
    }
  }

  // the computer's play

  public void startMatch(int opponent) {
    reactWait = 2 + Math.abs(CGame.rand.nextInt() % 6);
  }

  public void resetAI() {
    checkWait = reactWait = holdFrames = 0;
  }

  private void moveTo(int tx, int ty, int speed) {
    // a net in the way is skated round: first beside it, then past it
    for (int g = 0; g < 2; g++) {
      int left = CGame.line[8] - 50, right = CGame.line[10] + 50;
      int top = (g == 0 ? CGame.line[9] : CGame.line[41]) - 50;
      int bottom = (g == 0 ? CGame.line[21] : CGame.line[29]) + 50;
      if (tx > left && tx < right && ty > top && ty < bottom)
        ty = ty - top < bottom - ty ? top : bottom;
      boolean blocked = false;
      for (int k = 1; k <= 8 && !blocked; k++) {
        int px = x + (tx - x) * k / 8, py = y + (ty - y) * k / 8;
        blocked = px > left && px < right && py > top && py < bottom;
      }
      if (blocked) {
        if (x > left && x < right) {
          tx = tx < CGame.fw / 2 ? left - 80 : right + 80;
          ty = y;
        } else {
          tx = x;
          ty = ty < y ? top - 80 : bottom + 80;
        }
      }
    }
    int dx = tx - x, dy = ty - y;
    int d = CVector.dist(x, y, tx, ty);
    int wx = 0, wy = 0;
    if (d > 30) {
      speed = Math.min(speed, d / 4 + 10);
      wx = dx * speed / d;
      wy = dy * speed / d;
    }
    vx += Math.max(-ACCEL, Math.min(ACCEL, wx - vx));
    vy += Math.max(-ACCEL, Math.min(ACCEL, wy - vy));
  }

  /**
   * The computer's decision for slot i this frame.
   */
  public void tactAI(int i, CPlayer[] players, CPuck puck) {
    if (penalty) {
      if (foulStart != 0)
        foulLeft = foulLimit - (int) ((System.currentTimeMillis() - foulStart) / 1000);
      if (!offIce())
        moveTo(0, y, maxSpeed);
      return;
    }
    if (foulDone && ownAI)
      return;
    if (type == 3) {
      moveTo(puck.x < CGame.fw / 2 ? puck.x + 700 : puck.x - 700, puck.y, maxSpeed);
      return;
    }
    if (checkWait > 0)
      checkWait--;
    if (type == 2) {
      goalkeeper(players, puck);
      return;
    }
    if (reactWait > 0) {
      reactWait--;
      return;
    }

    CPlayer holder = puck.user;
    int nearest = teamTop ? CGame.min0 : CGame.min1;
    if (holder == this) {
      carry(i, players, puck);
    } else if (holder == null && nearest == i) {
      moveTo(puck.x, puck.y, maxSpeed);
    } else if (holder != null && holder.teamTop != teamTop && nearest == i) {
      moveTo(holder.x, holder.y, maxSpeed);
      if (checkWait == 0 && CVector.dist(x, y, holder.x, holder.y) < CHECK_REACH)
        takeOff(players, puck);
    } else {
      // home spot, moved toward the goal the side attacks or defends
      int mode = teamTop ? aimode0 : aimode1;
      int shift = mode == 2 ? -300 : mode == 3 ? 300 : mode == 4 ? 700 : 0;
      int hy = CGame.zones[i * 2 + 1] + CGame.zonesdy + (teamTop ? shift : -shift);
      moveTo(CGame.zones[i * 2], Math.max(CGame.gry, Math.min(CGame.fh - CGame.gry, hy)),
          maxSpeed * 3 / 4);
    }
  }

  /**
   * The holder skates toward the goal he attacks, passes when an opponent is close and a
   * teammate free, and shoots when near enough.
   */
  private void carry(int i, CPlayer[] players, CPuck puck) {
    int ay = attackY(teamTop);
    if (togate < 0)
      togate = CGame.fw / 2 - CGame.gw / 2 + Math.abs(CGame.rand.nextInt() % CGame.gw);
    int dGoal = CVector.dist(x, y, togate, ay);
    boolean inFront = teamTop ? y < ay - 40 : y > ay + 40;

    // alone with the goalkeeper (a breakaway, a shootout) he skates in close before he shoots
    boolean alone = CGame.enemyDist > 900;
    if (inFront && (dGoal < (alone ? CGame.attackline / 5 : CGame.attackline * 2 / 3)
        || !alone && dGoal < CGame.attackline && (puck.capturecnt > 55
            || Math.abs(CGame.rand.nextInt() % 100) < 5))) {
      shotToGate(players, puck, teamTop ? 1 : 0, 20 + Math.abs(CGame.rand.nextInt() % 21));
      return;
    }
    int gmin = teamTop ? CGame.gmin0 : CGame.gmin1;
    if (CGame.enemyDist < 350 && CGame.partnerDist > 300 && gmin != i
        && Math.abs(CGame.rand.nextInt() % 100) < 15) {
      pass(players, puck);
      return;
    }
    if (CGame.enemyDist > 900 && (teamTop ? y > CGame.fw : y < CGame.fw)) {
      if (teamTop)
        aimode0 = 4;
      else
        aimode1 = 4;
    }
    // from behind the goal line he first skates out in front of the goal
    int ty = inFront ? ay : ay + (teamTop ? -2 * CGame.gry : 2 * CGame.gry);
    moveTo(togate, ty, maxSpeed);
  }

  /**
   * The goalkeeper keeps his crease in front of his goal mouth, follows the puck across it and,
   * holding the puck, passes it out.
   */
  private void goalkeeper(CPlayer[] players, CPuck puck) {
    int gy = teamTop ? CGame.attackgoalline : CGame.fh - CGame.attackgoalline;
    if (puck.user == this) {
      if (--holdFrames <= 0 && pass(players, puck) < 0)
        holdFrames = 10;
      return;
    }
    int tx = Math.max(CGame.line[0] + 40, Math.min(CGame.line[2] - 40, puck.x));
    moveTo(tx, gy, maxSpeed);
  }
}
