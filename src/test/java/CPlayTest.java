import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Match play through CGame's own frames and the user's keys: goals, the puck, penalties, the
 * user's actions, the computer's play and the goalkeeper's face-off.
 */
public class CPlayTest {

  private CCanvas c;
  private CGame g;
  private CPlayer[] p;
  private CPuck k;

  /** A friendly begun from its set-up screen, drawn until play starts. */
  private void friendly(long seed) throws Exception {
    host(seed);
    c.menu.Replay = true;
    c.menu.setType((byte) 7);
    press(fire());
    toPlay();
    // period 1: the user's team in slots 0-5 defends the top goal and attacks the bottom one
    assertTrue((Boolean) CHost.get(g, "swapSides"));
  }

  private void host(long seed) throws Exception {
    c = CHost.canvas();
    g = c.game;
    CGame.rand = new Random(seed);
    p = (CPlayer[]) CHost.get(g, "players");
    k = (CPuck) CHost.get(g, "puck");
  }

  private void toPlay() throws Exception {
    for (int i = 0; i < 2000 && g.state != CGame.GS_PLAY; i++)
      CHost.frames(1);
    assertEquals(CGame.GS_PLAY, g.state);
  }

  /** Extra time between teams 0 and 1, drawn until play starts. */
  private void extraTime() throws Exception {
    g.teamPlayer = 0;
    g.teamEnemy = 1;
    g.setType(CGame.GT_EXTRA_TIME);
    g.start();
    g.loadPlayerImages();
    g.loadImages();
    c.menu.shown = false;
    toPlay();
  }

  /** A quarter-final's extra time, level as it ends: a shootout follows. */
  private void shootout() throws Exception {
    extraTime();
    g.matchType = 2;
    CHost.set(g, "period", (byte) 2);
    CHost.set(g, "pauseStart", 0L);
  }

  private int fire() {
    return c.getKeyCode(Canvas.FIRE);
  }

  private void press(int key) {
    c.keyPressed(key);
    c.keyReleased(key);
  }

  /** The twelve players in a row across the rink at y, standing. */
  private void park(int y) {
    for (int i = 0; i < 12; i++)
      put(p[i], 200 + i * 230, y);
  }

  private static void put(CPlayer q, int x, int y) {
    q.x = x;
    q.y = y;
    q.setSpeed(0, 0);
  }

  private void free(int x, int y, int vx, int vy) {
    k.user = null;
    k.x = x;
    k.y = y;
    k.setSpeed(vx, vy, 0, null);
  }

  private int goals(String side) throws Exception {
    return (Byte) CHost.get(g, side);
  }

  private static boolean inNet(int x, int y) {
    return x > 1275 && x < 1725 && (y > 280 && y < 400 || y > 5600 && y < 5720);
  }

  // a goal through CGame's frame loop, credited by side; FIRE skips the replay
  @Test
  public void goalCountsForTheScorerAndFireSkipsTheReplayToACentreFaceOff() throws Exception {
    friendly(1);
    shootAt(560, -100); // into the top goal, the user's: the opponent scores
    assertEquals(CGame.GS_GOAL, g.state);
    assertEquals(1, goals("enemyGoals"));
    assertEquals(0, goals("playerGoals"));
    for (int i = 0; i < 800 && g.state == CGame.GS_GOAL && g.phase < 3; i++)
      CHost.frames(1);
    assertTrue("the replay runs", g.state == CGame.GS_GOAL && g.phase == 3 && CPlayer.replayMode);
    press(fire());
    assertEquals(CGame.GS_TIMKA, g.state);
    assertEquals(1500, k.x);
    assertEquals(3000, k.y);
    assertEquals(3000, p[12].y);
    assertTrue(Math.abs(p[12].x - 1500) <= 300);

    toPlay();
    shootAt(5440, 100); // into the bottom goal: the user scores
    assertEquals(CGame.GS_GOAL, g.state);
    assertEquals(1, goals("playerGoals"));
    assertEquals(1, goals("enemyGoals"));
  }

  private void shootAt(int y, int vy) throws Exception {
    park(3000);
    free(1500, y, 0, vy);
    for (int i = 0; i < 6 && g.state == CGame.GS_PLAY; i++)
      CHost.frames(1);
  }

  // nets' sides and backs turn the puck back, their mouths count; its releaser cannot
  // take it back at once
  @Test
  public void puckReboundsOffNetSidesAndBacksCountsInTheMouthAndKeepsItsReleaserOff()
      throws Exception {
    int[][] shots = new int[14][];
    int n = 0;
    for (int y : new int[] {290, 340, 395}) {
      shots[n++] = new int[] {1100, y, 150, 0};
      shots[n++] = new int[] {1900, 6000 - y, -150, 0};
    }
    for (int x : new int[] {1290, 1500, 1710}) {
      shots[n++] = new int[] {x, 100, 0, 150};
      shots[n++] = new int[] {x, 5900, 0, -150};
    }
    shots[n++] = new int[] {1125, 340, 150, 0}; // its first step ends on the side
    shots[n++] = new int[] {1500, 130, 0, 150}; // on the back
    for (int[] s : shots) {
      CPuck q = new CPuck();
      q.x = s[0];
      q.y = s[1];
      q.setSpeed(s[2], s[3], 0, null);
      String at = s[0] + "," + s[1];
      for (int f = 0; f < 40; f++) {
        assertFalse("no goal from " + at, q.tact());
        assertFalse("in the net from " + at + ": " + q.x + "," + q.y, inNet(q.x, q.y));
      }
      assertTrue("back from " + at + ": " + q.x + "," + q.y, s[2] > 0 ? q.x < 1275
          : s[2] < 0 ? q.x > 1725 : s[3] > 0 ? q.y < 280 : q.y > 5720);
    }

    for (int y : new int[] {550, 5450}) { // its first step ends on the goal line
      CPuck q = new CPuck();
      q.y = y;
      q.setSpeed(0, y < 3000 ? -150 : 150, 0, null);
      boolean goal = false;
      for (int f = 0; f < 5 && !goal; f++)
        goal = q.tact();
      assertTrue("a goal from 1500," + y, goal);
    }

    CPlayer a = new CPlayer(true), b = new CPlayer(false);
    CPuck q = new CPuck();
    q.setSpeed(60, 0, 0, a);
    int f = 0;
    for (; f < 100 && !q.checkLastUser(a); f++) {
      assertTrue(q.checkLastUser(b));
      q.tact();
    }
    assertTrue("frames the releaser waits: " + f, f >= 2 && f <= 30);
    assertTrue(q.checkLastUser(b));
  }

  // the penalty clock runs in play only, and the player returns when it runs out
  @Test
  public void penaltyRunsOnThePlayClockAndEndsWithThePlayerBack() throws Exception {
    friendly(3);
    CPlayer q = p[8];
    q.foul(2, k);
    q.getTribunePlace(8);
    g.pause(); // play resumes: his clock starts
    CHost.frames(1);
    assertTrue(q.inFoul() && q.needDrawTime());
    Thread.sleep(1100); // a second of play: one left
    CHost.frames(1);
    assertTrue(q.inFoul());
    Thread.sleep(1500); // stopped play, then play resumes
    g.pause();
    CHost.frames(1);
    assertTrue("time outside play charged", q.inFoul());
    Thread.sleep(1100);
    CHost.frames(2);
    assertFalse(q.inFoul());
    assertFalse(q.needDrawTime());
    assertFalse(q.foulDone || q.ownAI);
    assertTrue(q.col);
    assertTrue("on the ice: " + q.x, q.x >= 0 && q.x <= CGame.fw);
  }

  // returnToGame(false) brings back the serving player only, (true) everyone
  @Test
  public void extraTimeKeepsItsBenchedPlayersOffAndANewMatchBringsThemBack() throws Exception {
    host(4);
    extraTime();
    p[7].foul(20, k);
    p[7].getTribunePlace(7);
    CHost.set(g, "pauseStart", System.currentTimeMillis() - 61000L); // the first period ends
    for (int i = 0; i < 600 && g.state != CGame.GS_TIMKA; i++)
      CHost.frames(1);
    assertEquals(CGame.GS_TIMKA, g.state);
    assertFalse("the serving player is back", p[7].inFoul() || p[7].foulDone || !p[7].col);
    for (int i : new int[] {3, 9})
      assertTrue("four on four: " + i, p[i].foulDone && p[i].ownAI && !p[i].col
          && (p[i].x < 0 || p[i].x > CGame.fw));

    g.setType(CGame.GT_FRIENDLY);
    g.start();
    for (int i : new int[] {3, 9})
      assertTrue("back: " + i, !p[i].foulDone && !p[i].ownAI && p[i].col && p[i].x >= 0
          && p[i].x <= CGame.fw);
  }

  // arrows skate; # or FIRE held and released shoots with its charge; * passes
  @Test
  public void userKeysSkateShootWithChargedPowerAndPass() throws Exception {
    friendly(5);
    CPlayer me = CGame.plActive;
    assertTrue(me.team == g.teamPlayer && me.teamTop);
    park(4200);
    withPuck(me, 800, 1500);
    int[][] keys = {{c.getKeyCode(Canvas.RIGHT), 1, 0}, {c.getKeyCode(Canvas.UP), 0, -1},
        {Canvas.KEY_NUM7, -1, 1}};
    for (int[] key : keys) {
      int x = me.x, y = me.y;
      me.setSpeed(0, 0);
      press(key[0]);
      CHost.frames(3);
      int dx = me.x - x, dy = me.y - y;
      assertTrue("key " + key[0] + ": " + dx + "," + dy, (key[1] == 0 ? Math.abs(dx) < 15
          : dx * key[1] > 40) && (key[2] == 0 ? Math.abs(dy) < 15 : dy * key[2] > 40));
    }

    int weak = shot(Canvas.KEY_POUND, 2, me), strong = shot(fire(), 20, me);
    assertTrue("power " + weak + " < " + strong, strong > weak * 3 / 2);

    park(4200);
    withPuck(me, 800, 1500);
    CPlayer mate = p[me == p[1] ? 2 : 1];
    put(mate, 1600, 2000);
    press(Canvas.KEY_STAR);
    assertNull(k.user);
    for (int i = 0; i < 40 && k.user == null; i++)
      CHost.frames(1);
    assertSame("the pass reaches the teammate", mate, k.user);
    assertSame(mate, CGame.plActive);
  }

  private void withPuck(CPlayer q, int x, int y) throws Exception {
    put(q, x, y);
    free(x, y, 0, 0);
    q.capturePuck(null, k);
    CHost.frames(1);
    assertSame(q, k.user);
  }

  /** Holds key for the given frames with the puck, releases it: the distance the puck goes. */
  private int shot(int key, int hold, CPlayer me) throws Exception {
    withPuck(me, 800, 1500);
    c.keyPressed(key);
    CHost.frames(hold);
    c.keyReleased(key);
    assertNull("the shot leaves", k.user);
    int x = k.x, y = k.y;
    CHost.frames(4);
    assertTrue("toward the bottom goal", k.y > y + 100);
    return CVector.dist(x, y, k.x, k.y);
  }

  // without the puck * switches to the teammate nearest it, FIRE checks
  @Test
  public void userKeysWithoutThePuckSwitchAndCheck() throws Exception {
    friendly(6);
    CPlayer me = CGame.plActive;
    park(4200);
    put(me, 800, 1500);
    put(p[2], 2000, 2400);
    put(p[3], 2400, 1500);
    free(2200, 2200, 0, 0);
    CPlayer near = null;
    for (int i = 0; i < 5; i++)
      if (p[i] != me && (near == null
          || CVector.dist(2200, 2200, p[i].x, p[i].y) < CVector.dist(2200, 2200, near.x, near.y)))
        near = p[i];
    press(Canvas.KEY_STAR);
    assertSame(near, CGame.plActive);
    assertNull(k.user);

    me = CGame.plActive;
    CPlayer opp = p[8];
    for (int i = 0; i < 20; i++) {
      holdNextTo(me, opp, 900);
      press(fire());
      assertSame("no check from afar", opp, k.user);
    }
    int n = 0;
    do {
      me.foulDone = false;
      holdNextTo(me, opp, 150);
      press(fire());
    } while (k.user != me && ++n < 50);
    assertSame("a check wins the puck", me, k.user);
  }

  private void holdNextTo(CPlayer me, CPlayer opp, int d) {
    put(opp, 1500, 2000);
    put(me, 1500, 2000 + d);
    free(1500, 2000, 0, 0);
    opp.capturePuck(null, k);
  }

  // a rough check is called when the offender's team has the puck
  @Test
  public void roughCheckIsADelayedPenaltyCalledWhenTheOffendersTeamHasThePuck() throws Exception {
    friendly(7);
    CPlayer me = CGame.plActive, opp = p[8];
    park(4200);
    int n = 0;
    do {
      me.foulDone = false;
      holdNextTo(me, opp, 150);
      press(fire());
    } while (!(me.foulDone && k.user == opp) && ++n < 3000);
    assertTrue("a rough check", me.foulDone && !me.ownAI && k.user == opp);
    CHost.frames(1);
    assertEquals("not called while the other side holds the puck", CGame.GS_PLAY, g.state);
    put(opp, 1500, 2000);
    put(me, 1500, 2350);
    free(1500, 2450, 0, 0); // the offender's side gets the puck
    for (int i = 0; i < 4 && g.state == CGame.GS_PLAY; i++)
      CHost.frames(1);
    assertEquals(CGame.GS_FOUL, g.state);
    CHost.frames(1);
    assertTrue(me.inFoul() && me.needDrawTime());
    press(fire());
    assertEquals(CGame.GS_TIMKA, g.state);
    assertTrue("in the box: " + me.x, me.x < 0 || me.x > CGame.fw);
    toPlay();
    assertTrue(me.inFoul() && me.needDrawTime());
    assertNotSame(me, CGame.plActive);
  }

  // a period of a match nobody steers (3000 frames); a loose puck is fetched
  @Test
  public void computerPlayersCarryPassAndShootWhileGoalkeepersKeepTheirCrease() throws Exception {
    friendly(10);
    int changes = 0, passes = 0, shots = 0, same = 0, stall = 0;
    String stuck = "";
    CPlayer last = null;
    for (int f = 0; f < 3000; f++) {
      if ((g.state == CGame.GS_GOAL || g.state == CGame.GS_FOUL || g.state == CGame.GS_FACE_OFF)
          && g.phase > 0) {
        press(fire());
        continue;
      }
      boolean play = g.state == CGame.GS_PLAY;
      CPlayer h = k.user;
      int x = k.x, y = k.y;
      CGame.foStart -= 60; // the goalkeeper's hold runs on the program's 60 ms a frame
      CHost.frames(1);
      if (!play || g.state != CGame.GS_PLAY)
        continue;
      CPlayer u = k.user;
      same = u == h ? same + 1 : 0;
      if (same > stall) {
        stall = same;
        stuck = (u == null ? "loose" : "held") + " at " + k.x + "," + k.y;
      }
      if (h != null && h.type != 2 && u == null && k.y != y) {
        // released: toward the goal mouth he attacks?
        int gy = h.teamTop ? 5600 : 400;
        if ((gy - k.y) * (k.y - y) > 0
            && Math.abs(k.x + (gy - k.y) * (k.x - x) / (k.y - y) - 1500) < 600)
          shots++;
      }
      if (u != null && u != last) {
        if (last != null && u.team == last.team)
          passes++;
        if (last != null && u.team != last.team)
          changes++;
        last = u;
      }
      for (int i = 5; i < 12; i += 6)
        assertTrue("goalkeeper " + i + " at " + p[i].x + "," + p[i].y, p[i] == CGame.plActive
            || Math.abs(p[i].x - 1500) < 600 && Math.abs(p[i].y - (i == 5 ? 400 : 5600)) < 700);
    }
    assertTrue("the puck stayed " + stall + " frames " + stuck, stall < 600);
    String s = "changes " + changes + ", passes " + passes + ", shots " + shots;
    assertTrue(s, changes >= 2 && passes >= 1 && shots >= 1);

    for (int y : new int[] {200, 5800}) {
      park(3000);
      free(1500, y, 0, 0);
      for (int i = 0; i < 300 && k.user == null && g.state == CGame.GS_PLAY; i++)
        CHost.frames(1);
      assertNotNull("nobody fetches the puck behind the net at 1500," + y, k.user);
    }
  }

  // a puck caught in the air lies on the ice while it is held
  @Test
  public void puckCaughtInTheAirIsOnTheIceWhileHeld() throws Exception {
    friendly(11);
    park(3000);
    put(p[5], 1500, 510);
    k.user = null;
    k.x = 1500;
    k.y = 710;
    k.setSpeed(0, -60, 15, null);
    for (int i = 0; i < 10 && k.user == null; i++)
      CHost.frames(1);
    assertSame(p[5], k.user);
    assertEquals(0, k.height());
    assertTrue(k.stopped());
  }

  // shootouts where the computer shoots against the computer's goalkeeper (the
  // user hands his over with *) and the user shoots at once: a share of attempts score, a save
  // ends an attempt without a face-off, and shootouts end
  @Test
  public void shootoutAttemptsScoreOnAShareAndEndWithoutAFaceOff() throws Exception {
    int attempts = 0, goals = 0, ended = 0;
    boolean counted = false;
    host(2);
    for (int f = 0; f < 40000 && attempts < 60; f++) {
      if (f == 0 || g.state == CGame.GS_BULIT && g.phase == 3) {
        ended += f == 0 ? 0 : 1;
        shootout();
      }
      assertNotEquals("a face-off in the shootout", CGame.GS_FACE_OFF, g.state);
      boolean shootout = (Byte) CHost.get(g, "gameType") == CGame.GT_BULIT;
      // the computer shoots while the count is even, after the user's attempt
      boolean cpu = shots() % 2 == 0;
      if (shootout && g.state == CGame.GS_PLAY && !counted) {
        press(cpu ? Canvas.KEY_STAR : fire());
        assertNotSame(p[5], CGame.plActive);
        attempts += cpu ? 1 : 0;
      }
      counted = g.state == CGame.GS_PLAY || counted && g.state != CGame.GS_TIMKA;
      byte before = g.state;
      // the game's clocks run at its 60 ms a frame
      CHost.set(g, "pauseStart", (Long) CHost.get(g, "pauseStart") - 60);
      CGame.foStart -= 60;
      CHost.frames(1);
      if (shootout && cpu && before != CGame.GS_GOAL && g.state == CGame.GS_GOAL)
        goals++;
    }
    assertEquals(60, attempts);
    assertTrue("goals " + goals + " in " + attempts, goals * 10 >= attempts);
    assertTrue("shootouts ended " + ended, ended >= 3);
  }

  // in a computer's shootout attempt the user's goalkeeper wins the puck by a check; the
  // attempt ends as a save, with no face-off, and the next attempt starts
  @Test
  public void shootoutCheckByTheUsersGoalkeeperEndsTheAttemptWithoutAFaceOff() throws Exception {
    host(3);
    shootout();
    // the user shoots at once in his first attempt; the computer's follows at count 2
    for (int i = 0; i < 3000 && (g.state != CGame.GS_PLAY || shots() != 2); i++) {
      if (g.state == CGame.GS_PLAY && (Byte) CHost.get(g, "gameType") == CGame.GT_BULIT)
        press(fire());
      CHost.frames(1);
    }
    assertSame(p[5], CGame.plActive);
    CGame.foStart -= 3500; // the attempt began 3.5 s ago
    for (int i = 0; i < 100 && k.user == p[6]; i++) {
      put(p[5], p[6].x, p[6].y - 150);
      press(fire());
      CHost.frames(1);
    }
    assertSame(p[5], k.user);
    for (int i = 0; i < 500 && g.state != CGame.GS_TIMKA; i++) {
      CHost.frames(1);
      assertNotEquals("a face-off in the shootout", CGame.GS_FACE_OFF, g.state);
    }
    assertEquals(CGame.GS_TIMKA, g.state);
    assertEquals(3, shots());
  }

  private int shots() throws Exception {
    return (Byte) CHost.get(g, "shotCount");
  }

  // a goalkeeper holding the puck over 3 s brings a face-off at its quarter's dot
  @Test
  public void goalkeeperHoldingOverThreeSecondsBringsAFaceOffAtTheQuartersDot() throws Exception {
    friendly(9);
    int[][] cases = {{11, 1700, 5490, -60, 2200, 5000}, {5, 1300, 510, 60, 800, 1000}};
    for (int[] s : cases) {
      CPlayer gk = p[s[0]];
      park(3000);
      put(gk, s[1], s[2]);
      free(s[1], s[2] + s[3], 0, 0);
      CHost.frames(2);
      assertSame(gk, k.user);
      assertEquals("held under 3 s", CGame.GS_PLAY, g.state);
      CGame.foStart -= 3500;
      CHost.frames(1);
      assertEquals(CGame.GS_FACE_OFF, g.state);
      press(fire());
      assertEquals(CGame.GS_TIMKA, g.state);
      assertEquals(s[4], k.x);
      assertEquals(s[5], k.y);
      assertEquals(s[5], p[12].y);
      assertTrue("referee at " + p[12].x, Math.abs(p[12].x - s[4]) <= 300);
      toPlay();
    }
    // the user's goalkeeper catches the puck, shoots it away, then wins it by a check
    park(3000);
    put(p[5], 1300, 510);
    free(1300, 570, 0, 0);
    CHost.frames(2);
    assertSame(p[5], CGame.plActive);
    press(fire());
    assertNull(k.user);
    CGame.foStart -= 3500;
    for (int i = 0; i < 50 && k.user != p[5]; i++) {
      p[5].foulDone = false;
      put(p[8], 1500, 800);
      put(p[5], 1500, 950);
      free(1500, 800, 0, 0);
      p[8].capturePuck(null, k);
      press(fire());
    }
    assertSame(p[5], k.user);
    CHost.frames(2);
    assertEquals("held under 3 s", CGame.GS_PLAY, g.state);
    CGame.foStart -= 3500;
    CHost.frames(1);
    assertEquals(CGame.GS_FACE_OFF, g.state);
  }
}
