import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The ways through the program driven by keys: main menu, settings, friendly, championship and
 * its stages, periods, knockout extra time and shootout, the pause menu.
 */
public class CFlowTest {

  private CCanvas c;
  private CGame g;
  private int fire, down, right;

  @Before
  public void setUp() throws Exception {
    c = CHost.canvas();
    g = c.game;
    fire = c.getKeyCode(Canvas.FIRE);
    down = c.getKeyCode(Canvas.DOWN);
    right = c.getKeyCode(Canvas.RIGHT);
    CGame.rand = new Random(7);
    c.menu.Replay = true;
    c.menu.Sounds = true;
    c.menu.setType((byte) 0);
  }

  @After
  public void tearDown() {
    c.menu.Replay = true;
    c.menu.Sounds = true;
    c.menu.setType((byte) 0);
  }

  private void key(int code) {
    c.keyPressed(code);
    c.keyReleased(code);
  }

  private int menuType() throws Exception {
    return (Byte) CHost.get(c.menu, "type");
  }

  private int num(String field) throws Exception {
    return ((Number) CHost.get(g, field)).intValue();
  }

  private CPlayer[] players() throws Exception {
    return (CPlayer[]) CHost.get(g, "players");
  }

  /** Draws frames until the game shows state s (menu hidden); returns the frames drawn. */
  private int runTo(byte s) throws Exception {
    for (int n = 0; n < 3000; n++) {
      if (!c.menu.shown && g.state == s)
        return n;
      CHost.frames(1);
    }
    fail("state " + s + " not reached, at " + g.state);
    return 0;
  }

  /** The clock runs out: the next frame of play ends the period. */
  private void clockOut() throws Exception {
    CHost.set(g, "pauseStart", System.currentTimeMillis() - 1000000L);
  }

  /** From the start of play: this score, the third period's time out, and CGame's endMatch. */
  private void finishMatch(int pg, int eg) throws Exception {
    runTo(CGame.GS_PLAY);
    CHost.set(g, "playerGoals", (byte) pg);
    CHost.set(g, "enemyGoals", (byte) eg);
    CHost.set(g, "period", (byte) 3);
    clockOut();
    for (int n = 0; n < 3000 && !c.menu.shown && g.state != CGame.GS_WIN
        && g.state != CGame.GS_LOSE; n++)
      CHost.frames(1);
  }

  private void startFriendly() throws Exception {
    c.menu.setType((byte) 7);
    key(fire);
    runTo(CGame.GS_PLAY);
  }

  /** A new championship for team t from the keys, its table shown. */
  private void startChampionship(int t) throws Exception {
    key(fire);
    assertEquals(1, menuType());
    while ((Byte) CHost.get(c.menu, "team") != t)
      key(right);
    key(fire);
    assertEquals(t, g.teamPlayer);
    assertTrue(c.menu.shown);
    assertEquals(12, menuType());
  }

  @Test
  public void mainMenuItemsOpenTheirScreens() throws Exception {
    int[] screens = { 1, 7, 2 };
    for (int i = 0; i < 3; i++) {
      for (int k = 0; k < i; k++)
        key(down);
      key(fire);
      assertEquals(screens[i], menuType());
      key(-7); // Back
      assertEquals(0, menuType());
    }
    // Выход, the fourth, is not pressed: it ends the MIDlet that all tests share
  }

  @Test
  public void settingsKeysChangeWhatTheGameReads() throws Exception {
    key(down);
    key(down);
    key(fire);
    assertEquals(2, menuType());
    key(fire);
    assertFalse(c.menu.Sounds);
    key(fire);
    assertTrue(c.menu.Sounds);
    key(down);
    int vol = (Integer) CHost.get(c.menu, "volume");
    key(right);
    assertEquals(vol + 10, CHost.get(c.menu, "volume"));
    key(down);
    key(fire);
    assertFalse(c.menu.Replay);
    // MicroEmulator's VolumeControl keeps no level, so setVolume's effect is not observed here.

    // with Replay off a goal goes from its message straight to the centre face-off
    startFriendly();
    CPuck puck = (CPuck) CHost.get(g, "puck");
    puck.user = null;
    puck.x = 1500;
    puck.y = 430;
    puck.setSpeed(0, -60, 0, null);
    runTo(CGame.GS_GOAL);
    while (g.state == CGame.GS_GOAL) {
      assertTrue("replay phase", g.phase < 2);
      CHost.frames(1);
    }
    assertEquals(CGame.GS_TIMKA, g.state);
    assertFalse(CPlayer.replayMode);
    // and the centre face-off is set
    assertEquals(1500, puck.x);
    assertEquals(3000, puck.y);
  }

  @Test
  public void friendlyFromKeysPlaysAndReturnsToItsSetUp() throws Exception {
    key(down);
    key(fire);
    assertEquals(7, menuType());
    key(right); // the user's team
    key(down);
    key(right); // the opponent
    byte own = (Byte) CHost.get(c.menu, "own"), opp = (Byte) CHost.get(c.menu, "opp");
    assertNotEquals(own, opp);
    key(fire);
    assertFalse(c.menu.shown);
    assertEquals(CGame.GS_INTRO, g.state);
    assertEquals(own, g.teamPlayer);
    assertEquals(opp, g.teamEnemy);
    assertEquals(CGame.GT_FRIENDLY, num("gameType"));
    runTo(CGame.GS_PLAY);
    finishMatch(2, 2);
    assertTrue(c.menu.shown);
    assertEquals(7, menuType());
  }

  @Test
  public void championshipStartsAgainstTheScheduledOpponent() throws Exception {
    startChampionship(5);
    assertEquals(0, g.matchType);
    key(fire);
    assertFalse(c.menu.shown);
    assertEquals(CGame.GS_INTRO, g.state);
    // the schedule's first game of team 5
    Field f = CGame.class.getDeclaredField("gamePairs");
    f.setAccessible(true);
    byte[] pairs = (byte[]) f.get(null);
    int i = 0;
    while (pairs[i] != 5)
      i++;
    assertEquals(pairs[i ^ 1], g.teamEnemy);
    runTo(CGame.GS_PLAY);
  }

  @Test
  public void championshipStagesLeadToAMedal() throws Exception {
    startChampionship(2);
    for (int k = 0; k < 3; k++) {
      key(fire);
      finishMatch(3, 0);
      assertEquals(12, menuType());
    }
    assertEquals(1, g.matchType);
    assertTrue(g.group == 'E' || g.group == 'F');
    for (int k = 0; k < 3; k++) {
      key(fire);
      finishMatch(3, 0);
    }
    assertEquals(2, g.matchType); // quarter-final
    // the simulated quarter-finals end level on equal points: each pair keeps its order
    byte[] pairs = g.Final.clone();
    java.util.Arrays.fill(g.teamScores, (byte) 0);
    CGame.rand = new Random() {
      public int nextInt() {
        return 0;
      }
    };
    key(fire);
    CGame.rand = new Random(7);
    for (int i = 0; i < 8; i += 2)
      if (pairs[i] != g.teamPlayer && pairs[i + 1] != g.teamPlayer) {
        assertEquals(pairs[i], g.Final[i]);
        assertEquals(pairs[i + 1], g.Final[i + 1]);
      }
    finishMatch(3, 0);
    assertEquals(3, g.matchType); // semi-final
    key(fire);
    finishMatch(3, 0);
    assertEquals(5, g.matchType); // final
    key(fire);
    finishMatch(3, 0);
    assertFalse(c.menu.shown);
    assertEquals(CGame.GS_WIN, g.state);
    assertEquals(0, num("winImage"));
  }

  @Test
  public void groupEliminationEndsInGameOver() throws Exception {
    startChampionship(9);
    for (int k = 0; k < 3; k++) {
      key(fire);
      finishMatch(0, 3);
    }
    assertTrue(g.gameOver);
    assertEquals(CGame.GS_LOSE, g.state);
    assertEquals(12, menuType());
    key(fire);
    for (int n = 0; n < 500 && !c.menu.shown; n++)
      CHost.frames(1);
    assertTrue(c.menu.shown);
    assertEquals(0, menuType());
  }

  @Test
  public void simulatedGamesAreWonByEitherNamedTeam() throws Exception {
    int first = 0, second = 0;
    for (int seed = 0; seed < 5; seed++) {
      CGame.rand = new Random(seed);
      g.teamPlayer = 0;
      g.setType(CGame.GT_CHAMPIONSHIP);
      g.newGame();
      g.start(); // days 0 and 1 of the schedule: seven games between computer teams
      for (int t = 2; t < 16; t += 2) {
        int a = g.teamScores[t], b = g.teamScores[t + 1];
        if (a > b)
          first++;
        if (b > a)
          second++;
      }
    }
    assertTrue("first-named wins " + first, first > 5);
    assertTrue("second-named wins " + second, second > 5);
  }

  @Test
  public void threePeriodsOfThreeMinutesWithSidesChanged() throws Exception {
    startFriendly();
    for (int p = 1; p <= 3; p++) {
      assertEquals(p, num("period"));
      CHost.frames(1);
      assertEquals(180, num("timeLeft"), 1);
      assertEquals(p % 2 == 1, CHost.get(g, "swapSides"));
      clockOut();
      if (p < 3) {
        runTo(CGame.GS_TIMEOUT);
        runTo(CGame.GS_MATCH_START);
        // time spent before play is not charged: the clock starts anew with play
        CHost.set(g, "pauseStart", System.currentTimeMillis() - 100000L);
        runTo(CGame.GS_PLAY);
      }
    }
    for (int n = 0; n < 500 && !c.menu.shown; n++)
      CHost.frames(1);
    assertEquals(3, num("period"));
    assertEquals(7, menuType());
  }

  @Test
  public void knockoutDrawGoesToExtraTimeThenShootout() throws Exception {
    startChampionship(4);
    key(fire);
    runTo(CGame.GS_PLAY);
    g.matchType = 2; // a quarter-final
    // as a shootout earlier in the session leaves its count
    CHost.set(g, "shotCount", (byte) 12);
    // the third period ends level
    CHost.set(g, "playerGoals", (byte) 1);
    CHost.set(g, "enemyGoals", (byte) 1);
    CHost.set(g, "period", (byte) 3);
    clockOut();
    runTo(CGame.GS_TIMEOUT);
    runTo(CGame.GS_TIMKA);
    assertEquals(CGame.GT_EXTRA_TIME, num("gameType"));
    CPlayer[] pl = players();
    for (int ep = 1; ep <= 2; ep++) {
      runTo(CGame.GS_PLAY);
      CHost.frames(1);
      assertEquals(ep, num("period"));
      assertEquals(60, num("timeLeft"), 1);
      for (int i = 0; i < 12; i++)
        assertEquals("slot " + i, i != 3 && i != 9, pl[i].col);
      clockOut();
      runTo(CGame.GS_TIMEOUT);
    }
    runTo(CGame.GS_BULIT);
    assertEquals(CGame.GT_BULIT, num("gameType"));
    // shots: the user's side scores the 1st and 11th, the other side the 10th
    int shots = 0;
    while (g.state != CGame.GS_WIN && g.state != CGame.GS_LOSE && !c.menu.shown
        && num("gameType") == CGame.GT_BULIT) {
      if (g.state == CGame.GS_PLAY) {
        shots++;
        if (shots == 1 || shots == 11)
          CHost.set(g, "playerGoals", (byte) (num("playerGoals") + 1));
        if (shots == 10)
          CHost.set(g, "enemyGoals", (byte) (num("enemyGoals") + 1));
        clockOut();
        runTo(CGame.GS_BULIT);
      }
      CHost.frames(1);
      assertTrue("too many shots", shots <= 14);
    }
    assertEquals(12, shots);
  }

  @Test
  public void pauseMenuResumesTheClockOrQuits() throws Exception {
    startFriendly();
    CHost.set(g, "pauseStart", System.currentTimeMillis() - 30000L);
    CHost.frames(1);
    int left = num("timeLeft");
    assertEquals(150, left, 1);
    key(-6);
    assertTrue(c.menu.shown);
    assertEquals(11, menuType());
    // a minute in the menu
    CHost.set(g, "pauseStart", (Long) CHost.get(g, "pauseStart") - 60000L);
    CHost.frames(3);
    key(fire); // Продолжить
    assertFalse(c.menu.shown);
    CHost.frames(1);
    assertEquals(CGame.GS_PLAY, g.state);
    assertEquals(left, num("timeLeft"), 1);
    key(-6);
    key(down);
    key(fire); // Выход
    assertTrue(c.menu.shown);
    assertEquals(0, menuType());
  }
}
