/*
 * Runs one hockey match frame by frame, and the championship around it. draw() is called once per
 * frame and dispatches on state. Each draw* method walks its own phase counter, uses xanim and
 * yanim as animation counters that setState zeroes, and finishes by calling setState for the next
 * screen. During play, updateWorld runs AI, movement, collisions, goal and capture checks, and can
 * switch to GS_GOAL, GS_FOUL or GS_FACE_OFF, while KEYPRESSED and KEYRELEASED steer plActive.
 * Between matches, start() and simulateDays() play the CPU games of the schedule held in gameNum,
 * day, gamePairs and Final, endMatch() books the user's result, and advanceStage() builds the next
 * stage. Drawing relies on the images loaded by loadImages() and loadPlayerImages(), and release()
 * drops them again.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class CGame {

  /**
   * Animation counters reused by every state: slide positions, frame counts or the size of a
   * growing clip window, depending on state and phase. setState zeroes both, so a caller that
   * needs another start value assigns it after setState.
   */
  public int xanim = 0, yanim = 0;
  /**
   * state holds one of the GS_ codes and picks the draw method in draw(); phase is the step inside
   * that method and also restarts at 0 on every setState.
   */
  public byte phase = 0, state = 0;
  /**
   * Tournament stage index from advanceStage, or set directly in endMatch: groupTitle maps 0 and 1
   * to the two group stages, 2 to quarterfinal, 3 to semifinal, 4 to the bronze game and 5 to the
   * final.
   */
  public byte matchType = 0;
  /**
   * Holds one of the GT_ codes. finishPeriod switches it to GT_EXTRA_TIME or GT_BULIT when a
   * knockout game is level, and drawBulit sets it back to GT_CHAMPIONSHIP once a shootout ends.
   */
  private byte gameType = 0;
  /**
   * Friendly games leave the tournament untouched and endMatch sends them back to menu 7;
   * GT_EXTRA_TIME and GT_BULIT are entered from a level knockout game.
   */
  public final static byte GT_CHAMPIONSHIP = 0x00;
  public final static byte GT_FRIENDLY = 0x01;
  public final static byte GT_BULIT = 0x02;
  public final static byte GT_EXTRA_TIME = 0x03;
  /**
   * Each state code has its own draw method, chosen in draw().
   */
  public final static byte GS_INTRO = 0x01;
  public final static byte GS_TIMKA = 0x02;
  public final static byte GS_MATCH_START = 0x03;
  public final static byte GS_PLAY = 0x04;
  public final static byte GS_GOAL = 0x05;
  public final static byte GS_TIMEOUT = 0x06;
  public final static byte GS_FOUL = 0x07;
  public final static byte GS_FACE_OFF = 0x08;
  public final static byte GS_WIN = 0x09;
  public final static byte GS_LOSE = 0x0A;
  public final static byte GS_BULIT = 0x0B;
  /**
   * Number of side border tiles stacked down each side of the rink by drawGoalFrame.
   */
  public static final byte lineCount = 12;

  private final static byte SLOT_0 = 0;
  private final static byte SLOT_1 = 1; 
  private final static byte SLOT_2 = 2;
  private final static byte SLOT_3 = 3;
  private final static byte SLOT_4 = 4;
  private final static byte SLOT_5 = 5;
  private final static byte SLOT_6 = 6;
  
  /**
   * pulseBlink moves blinkLevel between 100 and 255 in steps of 10 and copies it into blinkColor,
   * with blinkPhase as the direction (0 rising, 1 falling). drawArrow uses them as green and blue
   * channels, and drawGoal borrows blinkPhase as a scratch value.
   */
  private short blinkLevel = 0x00, blinkColor = 0x00, blinkPhase = 0x00;

  /**
   * Slots 0 to 5 and 6 to 11 hold the two teams of six, with slots 5 and 11 given role 2 through
   * playerRoles. Slot 12 is configured with team -1 and role 3 and stands on each face-off spot.
   */
  public final static byte plCount = 13;
  /**
   * Shared puck; puck.user is the player holding it, or null while it is loose.
   */
  private CPuck puck = null; 
  /**
   * Converts world units to pixels by integer division by 10, truncating toward zero: 3000 becomes
   * 300 and 2133 becomes 213.
   */
  public static int convert(int a){
    return a/10;
  }
  
  /**
   * Sixteen entries, matching teamCount, each with two sets of four RGB triples. Channels are
   * stored as signed bytes, so a value above 127 appears negative: -1 stands for 255 and -24 for
   * 232.
   */
  public static final byte[][][][] plcolors = {
    {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
     {{-59, 9, 10}, {-85, 9, 9}, {-111, 7, 7}, {120, 6, 6}}},
    {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
     {{-90, 60, 67}, {-116, 50, 56}, {122, 44, 49}, {108, 39, 44}}},
    {{{-1, -42, 52}, {-13, -52, 50}, {-21, -59, 48}, {-30, -66, 47}},
     {{32, 83, -92}, {29, 71, -118}, {25, 62, 121}, {22, 54, 106}}},
    {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
     {{53, 123, -74}, {46, 105, -100}, {40, 92, -118}, {36, 83, 123}}},
    {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
     {{39, 46, 65}, {35, 41, 59}, {32, 37, 53}, {22, 26, 37}}},
    {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
     {{-49, 14, 7}, {-75, 11, 5}, {-100, 10, 5}, {-126, 9, 5}}},
    {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
     {{-46, 54, 68}, {-72, 48, 59}, {-90, 43, 53}, {-106, 39, 48}}},
    {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
     {{-59, 9, 10}, {-85, 9, 9}, {-111, 7, 7}, {120, 6, 6}}},
    {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
     {{64, 64, 64}, {51, 51, 51}, {26, 26, 26}, {0, 0, 0}}},
    {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
     {{-59, 9, 10}, {-85, 9, 9}, {-111, 7, 7}, {120, 6, 6}}},
    {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
     {{63, 74, -128}, {50, 59, 102}, {42, 49, 85}, {33, 39, 67}}},
    {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
     {{-59, 9, 10}, {-85, 9, 9}, {-111, 7, 7}, {120, 6, 6}}},
    {{{-1, -42, 52}, {-13, -52, 50}, {-21, -59, 48}, {-30, -66, 47}},
     {{0, 112, -70}, {0, 96, -95}, {1, 87, -113}, {0, 77, -128}}},
    {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
     {{1, 107, -72}, {0, 92, -98}, {1, 78, -123}, {13, 72, 115}}},
    {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
     {{-59, 9, 10}, {-85, 9, 9}, {-111, 7, 7}, {120, 6, 6}}},
    {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
     {{-59, 9, 10}, {-85, 9, 9}, {-111, 7, 7}, {120, 6, 6}}}
  };

  /**
   * Shared generator for CPU match results in cpuGameResult and for the random face-off delay in
   * drawMatchStart.
   */
  public static Random rand = new Random();

  //coordinates field areas
  public final static int ff = 1;
  public final static int fr = 800;
  /**
   * Rink length along y in world units; placePlayers mirrors zone face-off positions as fh - y for
   * the lower half.
   */
  public final static int fh = 6000;
  /**
   * Equals the rink width along x (drawRink draws 3000 units across) and also half of fh, so the
   * code compares puck.y with fw to tell the upper half from the lower one.
   */
  public final static int fw = 3000;
  public final static int gb = 40; // 40 - goal border width

  public final static int gl = 400;
  public final static int gh = 120;
  public final static int gw = 450;
  public final static int grr = 400;
  public final static int grx = 800;
  public final static int gry = 1000;
  public final static int forwardvis = 1500;

  /**
   * Same y as the goalkeeper start in startCoords; the lower goalkeeper starts at fh - 510 = 5490.
   */
  public final static int attackgoalline = 510;
  public final static int attackline = 1500;
  /**
   * Upper blue line, drawn by drawRink at y 2133; the lower one lies at fh - bl = 3867.
   */
  public final static int bl = 2133;
  public final static int attackbackline = 3500;

  /**
   * Top value of a team stat. drawStatLine scales a stat of 0 to 10 onto 20 segments, and the shot
   * charge is capped at twice this value.
   */
  public final static byte maxStatVal = 10;

  /**
   * Pixel offsets of the rink inside the drawable area. With a rink of 300 by 600 pixels,
   * drawField takes 322 = 300 + 2 * MARGIN_X as the full width and 658 = 600 + MARGIN_Y +
   * HUD_PAD_TOP as the full height.
   */
  private static final int MARGIN_X = 11;
  private static final int MARGIN_Y = 42;
  /**
   * HUD_BAR_H and HUD_H_GAP equal the rink's pixel length and width (600 and 300); drawGoalFrame
   * uses them to place the bottom border and the right-hand side.
   */
  private static final int HUD_BAR_H = 600;
  private static final int HUD_H_GAP = 300;
  private static final int HUD_PAD_TOP = 16;

  /**
   * Screen offset of the rink's top-left corner. drawField eases it toward the puck and clamps it
   * to the rink; centerCamera jumps it.
   */
  private int camX = 0, camY = 0;
  private CCanvas gameCanvas  = null;
  private CMenu menu = null;

  /**
   * Indexed by slot. Which team sits in slots 0 to 5 changes with swapSides each period (see
   * startPeriod).
   */
  private CPlayer players[] = new CPlayer[plCount];
  /**
   * Scratch array for drawPlayersRange, holding slot numbers sorted by y.
   */
  private byte[] drawOrder = new byte[plCount];
  private Image borderImages[] = new Image[8]; // borders  gradient
  private Image flagImages[] = new Image[16]; // flags images
  private Image gateImages[] = new Image[2]; // gate images
  private Image texture = null; // game area texture
  private Image roundImages[] = new Image[4]; // round images
  private Image scoreLine = null; // score table border and background
  private Image textImages[] = new Image[10]; // small text images
  private Image timkaImages[] = new Image[4]; // timka animation images
  private Image timeTable = null; 

  /**
   * Slot of the player being penalized while state is GS_FOUL, set by updateWorld. drawFoul and
   * KEYPRESSED set it to -1 after sending that player to his penalty place.
   */
  private byte tribuneIndex = 0;

  /**
   * chargeLevel rises by one per full world update while a shot is charged, up to 20 (maxStatVal *
   * 2), and KEYRELEASED shoots with twice that. shotCount counts shootout attempts; even values
   * are the user's team's turns in setupPenalty.
   */
  private byte chargeLevel = 0, shotCount = 0;
  /**
   * Key code that started the charge; only the release of this same key fires the shot.
   */
  private int shotKey = 0;

  /**
   * 24 (x, y) pairs in world units, read as startCoords[2 * k] and startCoords[2 * k + 1]. Pairs 0
   * to 11 are the centre face-off places of slots 0 to 11. Pairs 12 to 17 and 18 to 23 are the
   * zone face-off places of the two teams for the upper half, which placePlayers mirrors for the
   * lower half. Example: facePos 1 puts slot 1 at pair 13, (400, 560), and slot 7 at pair 19,
   * (400, 1560).
   */
  public static final int startCoords[] = {
    1500, 2835, 800, 2600, 2200, 2600, 500, 2133, 2500, 2133, 1500, 510,
    1500, 3165, 800, 3400, 2200, 3400, 500, 3867, 2500, 3867, 1500, 5490,
    0, 0, 400, 560, 2600, 560, 800, 2133, 2200, 2133, 1500, 510,
    0, 0, 400, 1560, 2600, 1560, 800, 2263, 2200, 2263, 1500, 5490
  };

  // 0 - defender
  // 1 - forward
  // 2 - goalkeeper
  private static final byte playerRoles[] =
    { 0, 0, 0, 1, 1, 2 };

  /**
   * The player the user controls. Key input moves it, and checkCapture, passOrSelect,
   * selectNearestTeammate, setupPenalty and placePlayers reassign it.
   */
  public static CPlayer plActive = null;
  /**
   * Start of the current clock run; updateTimer counts whole seconds from it.
   */
  private long pauseStart = 0;

  /**
   * Time stamp for the goalkeeper hold limit: updateWorld switches to GS_FACE_OFF once a type-2
   * player has held the puck more than 3000 ms after it. pause, a goalkeeper catch in
   * checkCapture, and checkPuckFree reset it.
   */
  public static long foStart = 0;

  public final static byte teamCount = 16; 

  /**
   * gameNum indexes the whole tournament schedule (see gameDays and stageFirstGame). myGameNum
   * counts the user's own games since newGame; endMatch ends the first group stage at 3 and the
   * second at 6.
   */
  public byte gameNum = 0, myGameNum = 0;
  /**
   * Two strings per team id: the three-letter code at 2 * id and the long name at 2 * id + 1.
   */
  public final static String[] teamName = {  
    "SUI", "Швейцария",
    "LAT", "Латвия", 
    "SWE", "Швеция", 
    "ITA", "Италия",
    "USA", "США", 
    "AUT", "Австрия", 
    "BLR", "Белоруссия",   
    "CZE", "Чешская Респ.",
    "GER", "Германия", 
    "CAN", "Канада",
    "SVK", "Словакия", 
    "NOR", "Норвегия", 
    "UKR", "Украина",    
    "FIN", "Финляндия", 
    "RUS", "Россия",
    "DEN", "Дания"
  };

  // last game number of each day
  private final static byte gameDays[] =
      { 4, 8, 12, 16, 20, 24, 28, 30, 34, 38, 42, 43, 44, 45 };
  /**
   * Letter of the user's group. Stage 0 sets it from teamPlayer / 4 (team 6 gives 'B'), and stage
   * 1 sets it to 'E' or 'F'.
   */
  public char group = 'A';
  /**
   * Team ids in table order, four per group (group A at 0 to 3, B at 4 to 7 and so on).
   * advanceStage sorts each group of four by points before reading places from it.
   */
  public final static byte[] teamPlace =
      { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };

  // first game number of each stage
  private final static byte stageFirstGame[] = { 0, 24, 42, 43, 44, 45 };
  /**
   * Team list of the current stage. It holds the four or six teams of the user's group, or
   * knockout pairs in Final[2k] and Final[2k + 1], where the winner of a decided pair sits in the
   * even slot.
   */
  public byte[] Final = new byte[12];
  /**
   * Index into gameDays; day d covers games up to gameDays[d] - 1.
   */
  public byte day = 0;

  // pairs of the group games
  private final static byte gamePairs[] = {
    4, 5, 12, 13, 6, 7, 14, 15, 0, 1, 8, 9, 2, 3, 10, 11, 7, 5, 13, 15, 14, 12, 4, 6, 0, 3, 10,
    8, 1, 2, 9, 11, 15, 12, 5, 6, 13, 14, 7, 4, 3, 1, 11, 8, 2, 0, 9, 10, 21, 24, 22, 23, 11, 34, 12, 33,
    13, 32, 14, 31, 21, 34, 22, 33, 31, 24, 12, 23, 14, 21, 23, 32, 11, 24, 12, 13, 31, 34, 32, 33, 11, 14,
    13, 22, 0, 1, 2, 3, 4, 5, 6, 7
  };
  
  /**
   * Tie-breaker in sortTable when points are equal; the higher rating goes first.
   */
  public static final int teamRating[] = { 
    // sui lat swe ita usa aut blr cze ger can svk nor ukr fin rus den
     3500,3310,4095,2915,3580,2930,3230,3985,3110,3890,3685,2935,3005,3830,3725,3005
  };
  public static final byte teamStatCount = 3;
  /**
   * Three stats per team at team * 3 + k, in the order of teamStatName. cpuGameResult uses their
   * sum as the range of a team's random draw, so team 0 (6 + 9 + 6) draws from 0 to 20.
   */
  public static final byte teamStat[] = {
    6, 9, 6, 5, 9, 6, 10, 9, 9, 2, 4, 7, 9, 6, 6, 5, 7, 6, 6, 8, 6, 9, 10, 8, 8,
    4, 4, 10, 7, 8, 6, 9, 7, 6, 7, 6, 7, 2, 5, 8, 8, 8, 10, 6, 7, 2, 7, 5
  };
  public static final String[] teamStatName = { "Атака:", "Защита:", "Скорость:" };
  /**
   * Tournament points per team id: 3 for a win and 1 each for a draw, added by cpuGameResult and
   * finishPeriod.
   */
  public byte[] teamScores = new byte[teamCount];

  /**
   * Slots nearest to the far goal for each team, written by updateGmin on each full update.
   */
  public static int gmin0, gmin1;
  /**
   * Slots nearest to the puck for each team, written by checkNearest. nearPlayer declares locals
   * with the same names and leaves these untouched.
   */
  public static int  min0, min1; 
  /**
   * Written by nearPlayer for the puck holder: the nearest team-mate and the nearest opponent, as
   * slots and as distances.
   */
  public static int enemymin, partnermin, enemyDist, partnerDist;
  /**
   * 48 coordinates in world units, all lying around the two goal mouths: x from 1275 to 1725, and
   * y from 280 to 400 or from 5600 to 5720.
   */
  public static final int[] line = {
    1295, 400, 1705, 400, 1295, 5600, 1705, 5600, 1275, 280, 1725, 280, 1275, 280, 1275, 400, 1725,
    280, 1725, 400, 1275, 400, 1295, 400, 1705, 400, 1725, 400, 1275, 5720, 1725, 5720, 1275, 5600, 1275,
    5720, 1725, 5600, 1725, 5720, 1275, 5600, 1295, 5600, 1705, 5600, 1725, 5600
  };
  /**
   * Twelve (x, y) pairs in world units; zonesdy is kept alongside as a third of the puck's
   * distance from the centre line.
   */
  public static int zones[] = {
    1500, 2100, 800, 4000, 2200, 4000, 800, 1500, 2200, 1500, 1500, 510, 1500, 3900, 800, 2000,
    2200, 2000, 800, 4500, 2200, 4500, 1500, 5490
  };
  /**
   * Set by updateAim to (puck.y - fw) / 3: a puck at y 4500 gives 500, and at y 1500 gives -500.
   */
  public static int zonesdy = 0;
    
  /**
   * Creates all 13 players (the first six with the true flag) and the puck, and cuts the flag
   * sheet with a 4 by 4 grid, one image per team id. A load failure is only logged, which leaves
   * flagImages as the empty 16-slot array.
   */
  public CGame(CCanvas gameCanvas, CMenu menu) {

    this.gameCanvas = gameCanvas;
    this.menu = menu;

    // clear scores
    for (int i = 0; i < teamCount; i++)
      teamScores[i] = 0;

    // init players
    for (byte i = 0; i < plCount; i++)
      players[i] = new CPlayer(i<6);
    
    puck = new CPuck();

    try {
      flagImages = CCanvas.loadSprites(
          Image.createImage("/img/flags/all.png"), 4, 4);
      
    } catch (Exception e) {
      System.err.println("CGame(): " + e.toString());
    }
  }
  
  /**
   * Clears the shared aim modes and sets togate to -1; drawMatchStart calls it just before play
   * resumes.
   */
  private void resetAim(){
    CPlayer.aimode0 = CPlayer.aimode1 = 0;
    CPlayer.togate = -1;
  }
  
  /**
   * Sets the shared aim modes from who holds the puck. When a non-goalkeeper holds it, the
   * holder's side (aimode0 if teamTop, else aimode1) gets 3 and the other side gets 2, unless the
   * holder's side is already at 4. A goalkeeper holding it sets both to 2, and a loose puck leaves
   * them as they are.
   */
  private void updateAim(){
    if(puck.user != null){
      if(puck.user.type != 2){
        if(puck.user.teamTop){
          if(CPlayer.aimode0 != 4){ 
            CPlayer.aimode0 = 3;
            CPlayer.aimode1 = 2;
          }
        }
        else if(CPlayer.aimode1 != 4){ 
          CPlayer.aimode1 = 3;
          CPlayer.aimode0 = 2;
        }
      }
      else{
        CPlayer.aimode0 = 2;
        CPlayer.aimode1 = 2;
      }
    }

    // capturecnt counts consecutive full updates with the puck held and drops to 0 as soon as the
    // puck is loose.
    if(puck.user == null){ 
      puck.capturecnt = 0;
    }else{
      puck.capturecnt ++; 
    }
    
    zonesdy = (puck.y - fw)/3;	
  }
  
  /**
   * Example: rising from 250, the next call gives 260, which is clamped to 255 and turns the
   * direction. Falling from 255, the level reaches 105, then 95, which is clamped to 100 and turns
   * again.
   */
  private void pulseBlink() {
    if (blinkPhase == 0) {
      blinkLevel += 10;
      if (blinkLevel >= 0xff) {
        blinkLevel = 0xff;
        blinkPhase = 1;
      }
    } else {
      blinkLevel -= 10;
      if (blinkLevel <= 0x64) {
        blinkLevel = 0x64;
        blinkPhase = 0;
      }
    }
    blinkColor = blinkLevel;
  }

  /**
   * In a shootout the attempt ends as soon as the shooter in slot 6 no longer holds the puck: he
   * is taken off, the goalkeeper hold timer restarts and the shootout state resumes.
   */
  private void checkPuckFree() {
    if (puck.user != players[6]) {
      players[6].gameOff(-1);
      foStart = System.currentTimeMillis();
      setState( GS_BULIT);
    }
  }

  /**
   * Only a back key released during play reacts, by switching the menu to type 11; in any other
   * state the key is ignored.
   */
  public void commandAction(boolean escape) {
    // back key released
    if (escape) {
      if(state == GS_PLAY){
        menu.setType((byte) 11);
      }
    }
  }

  /**
   * Simulates a CPU game between two team ids, adds the points to teamScores and returns a team
   * id.
   */
  private byte cpuGameResult(int t1id, int t2id) {

    int t1val = teamStat[t1id * teamStatCount + 0]
        + teamStat[t1id * teamStatCount + 1]
        + teamStat[t1id * teamStatCount + 2];
    // Math.abs of the remainder keeps the draw within 0 to sum - 1; with stats 6, 9 and 6 the draw
    // falls between 0 and 20.
    t1val = Math.abs(rand.nextInt() % t1val);

    int t2val = teamStat[t2id * teamStatCount + 0]
        + teamStat[t2id * teamStatCount + 1]
        + teamStat[t2id * teamStatCount + 2];
    t2val = Math.abs(rand.nextInt() % t2val);
    // The higher draw wins; equal draws are a draw.
    if (t1val > t2val) {
      teamScores[t1id] += 3;
      return (byte) t1id;
    }

    // On a level draw the return value is the team ahead on total points after the extra point,
    // not a match winner. Equal totals return -1, which simulateGame treats as keeping the pair
    // order.
    if (t1val == t2val) {
      ++teamScores[t1id];
      ++teamScores[t2id];

      if (teamScores[t1id] > teamScores[t2id])
        return (byte) t1id;
      else
        if (teamScores[t2id] > teamScores[t1id])
          return (byte) t2id;
        else
        {
          System.err.println("CGame.cpuGameResult() error: " +
              "wrong team returned!");
          return -1;
        }
    }

    teamScores[t2id] += 3;
    return (byte) t2id;
  }

  /**
   * Returns the stage index (used as matchType) for the current gameNum. The setup for a stage
   * runs only when gameNum is exactly that stage's first game number in stageFirstGame.
   */
  private byte advanceStage() {
    // Only stages 0 to 4 are tested. For each one, the setup runs if gameNum is that stage's first
    // game, and the stage is returned if gameNum lies before the next stage's start. Example:
    // gameNum 24 fails stage 0, because 24 is not below 24, then runs the stage 1 setup and
    // returns 1.
    for (byte i = 0; i < 5; ++i) {
      if (gameNum == stageFirstGame[i]) {
        switch (i) {
          case 0:
            // Stage 0: Final[4] keeps the group index, and the group's four teams are copied from
            // teamPlace. Team 6 gives group 1, the letter 'B' and teamPlace[4] to teamPlace[7].
            Final[4] = (byte) (teamPlayer >> 2);
            group = (char) ('A' + Final[4]);      
            for (byte j = 0; j < 4; ++j) {
              Final[j] = teamPlace[(Final[4] << 2) + j];
            }
            break;

          case 1:
            // Stage 1: once each group of four is sorted, the top three of A and D form group E
            // and the top three of B and C form group F, in Final[0] to Final[5].
            sortTable(4, 4, teamPlace);
            switch (group){
              case 'A' : case 'D':
                Final[0] = teamPlace[0];
                Final[1] = teamPlace[1]; 
                Final[2] = teamPlace[2];
                Final[3] = teamPlace[12]; 
                Final[4] = teamPlace[13]; 
                Final[5] = teamPlace[14];
                group = 'E';
                break;
              case 'B' : case 'C':
                Final[0] = teamPlace[4];
                Final[1] = teamPlace[5]; 
                Final[2] = teamPlace[6];
                Final[3] = teamPlace[8]; 
                Final[4] = teamPlace[9]; 
                Final[5] = teamPlace[10];
                group = 'F';
                break;
            }
            break;

          case 2:
            // Stage 2: the two second-stage groups of six, E then F, are each sorted by points,
            // with no rating tie-break here. The quarterfinal pairs are E1-F4, E4-F1, E2-F3 and
            // E3-F2, stored in Final[0..1] through Final[6..7].
            byte mix[] = {
              teamPlace[0], teamPlace[1], teamPlace[2],
              teamPlace[12], teamPlace[13], teamPlace[14],
              teamPlace[4], teamPlace[5], teamPlace[6],
              teamPlace[8], teamPlace[9], teamPlace[10], };
            for (byte j = 0; j < 2; ++j){ // ad / bc
              for(int k=0; k < 5; k++) {
                for(int l=k + 1; l < 6; l++){
                  if(teamScores[ mix[j * 6 + l] ] > teamScores[ mix[j * 6 + k] ]) { // swap
                    byte tmp = mix[j * 6 + k];
                    mix[j * 6 + k] = mix[j * 6 + l];
                    mix[j * 6 + l] = tmp;
                  }
                }
              }
            }
            Final[0] = mix[0];
            Final[1] = mix[9];
            Final[2] = mix[3];
            Final[3] = mix[6];
            Final[4] = mix[1];
            Final[5] = mix[8];
            Final[6] = mix[2];
            Final[7] = mix[7];
          break;

          case 3:
            // Stage 3: quarterfinal winners sit in even slots, so Final[0], [2], [4] and [6]
            // become the semifinal pairs Final[0]-Final[1] and Final[2]-Final[3]; Final[0] needs
            // no move.
            Final[1] = Final[2]; 
            Final[2] = Final[4]; 
            Final[3] = Final[6];         
            break;

          case 4:
          case 5:
            // The bronze game and the final need no setup here; endMatch writes their pair.
            return i;
        }      
      }
      if ((gameNum < stageFirstGame[i + 1]))
          return (byte) i;     
    }

    return 0;
  }

  /**
   * Called once per frame. In GS_PLAY the shootout check and the clock come first, then a full
   * world update, the field with the active-player arrow, the clock, a replay frame and the
   * penalty timers.
   */
  public void draw() {
    switch (state) {
      case GS_INTRO:
        drawIntro();
        break;
  
      case GS_TIMKA:
        drawTimka();
        break;
  
      case GS_MATCH_START:
        drawMatchStart();
        break;
  
      case GS_PLAY:
        if(gameType == GT_BULIT){
          checkPuckFree();
        }
        if(updateTimer())
          setState(GS_TIMEOUT);
        
        updateWorld(true);
        drawField(true,puck.x ,puck.y);
  
        drawClock(timeLeft, gameCanvas.scrWidth >> 1, 0, true);
        recordReplay();
        drawFoulTimes();
        break;
  
      case GS_GOAL:
        drawGoal();
        break;
  
      case GS_TIMEOUT:
        drawTimeout();
        break;
  
      case GS_FOUL:
        drawFoul();
        break;
  
      case GS_FACE_OFF:
        drawFaceOffState();
        break;
  
      case GS_WIN:
        drawWin();
        break;
  
      case GS_LOSE:
        drawLose();
        break;
      case GS_BULIT:
        drawBulit();
        break;
    }
  
  }

  /**
   * Marks the user's player. xx and yy are his offsets from the screen centre in pixels. Within
   * half a screen plus 10 pixels, a triangle is drawn 20 pixels above him; otherwise a triangle on
   * the screen edge points toward him.
   */
  private void drawArrow(int marginX, int marginY){
    int hw = gameCanvas.scrWidth >> 1;
    int hh = gameCanvas.scrHeight >> 1;
    int xx = marginX + convert(plActive.x) - hw;
    int yy = marginY + convert(plActive.y) - hh;
    
    gameCanvas.scrGrap.setColor(0xff, blinkColor, blinkPhase);
    
    if(Math.abs(xx) <= hw + 10 && Math.abs(yy) <= hh + 10){
      gameCanvas.drawTriagle( xx + hw , yy + hh  - 20, 1, 7);
    }else{
      // active player is off screen: point at him from the screen edge
      int ax = 0, ay = 0, dir;
      if(xx == 0){
        if(yy < 0){
          dir = 0; ay = - hh;
        }else{
          dir = 1; ay = hh;
        }
      }else if(yy == 0){
          if(xx < 0){
            dir = 2; ax = - hw;
          }else{
            dir = 3; ax = hw;
          }
      }
      else{
        // Slope of the line from the centre to the player, times 1000; the edge point is where
        // this line leaves the screen. Example with hw 120, hh 160, xx 300 and yy -100: |yy| fits
        // and xx > 0, so ax = 120, angle = -333 and ay = -39. That gives direction 3, drawn at
        // (238, 121) after the 2-pixel inset.
        int angle = yy * 1000 / xx;
        // The player is beyond the top or bottom edge, so the point is clamped to that edge first,
        // and then to a side edge if the line leaves through that side instead.
        if(Math.abs(yy) > hh){
          if(yy < 0){
            dir = 0; ay = -hh;
          }else{
            dir = 1; ay = hh;
          }
          ax = ay * 1000 / angle;
          if(ax < - hw){
            ax = - hw;
            ay = angle * ax / 1000;
            dir = 2;
          }else if(ax > hw){
            ax = hw;
            ay = angle * ax / 1000;
            dir = 3;
          }
        }else if(xx < 0){
          ax = - hw;
          ay = angle * ax / 1000;
          dir = 2;
        }else{
          ax = hw;
          ay = angle * ax / 1000;
          dir = 3;
        }
      }
      
      // Pulls the triangle 2 pixels back inside the edge it sits on.
      int offs = 2;
      switch(dir){
        case 0:
          ay += offs;
          break;
        case 1:
          ay -= offs;
          break;
        case 2:
          ax += offs;
          break;
        case 3:
          ax -= offs;
          break;
      }
      gameCanvas.drawTriagle( ax + hw, ay + hh, dir, 7);
    }
      
  }
  
  /**
   * Draws the rink's border frame. The upper call puts the top corners and top edge at the
   * camera's y and stacks lineCount side tiles down both sides. The lower call bottom-aligns the
   * bottom corners and edge at camY + 658, the full height drawField uses. drawField draws the
   * upper part before the players and the lower part after them.
   */
  private void drawGoalFrame(int camX, int camY, boolean upperGoalArea){
   int mid = borderImages[4].getWidth();
   
   if(upperGoalArea){
     // sw is the right edge of the frame: camX + 300 + 22.
     int x = camX, sw = camX + HUD_H_GAP + (MARGIN_X << 1);

      gameCanvas.scrGrap.drawImage( borderImages[4], x, camY, Graphics.TOP | Graphics.LEFT);//4
      gameCanvas.scrGrap.drawImage( borderImages[2], x + mid, 
          camY, Graphics.TOP 
            | Graphics.LEFT);//2
      gameCanvas.scrGrap.drawImage( borderImages[2], sw - mid, 
          camY, Graphics.TOP 
            | Graphics.RIGHT);//2

      gameCanvas.scrGrap.drawImage( borderImages[5], sw, 
            camY, Graphics.TOP 
              | Graphics.RIGHT);//5
      // cx is the right-hand tile column, MARGIN_X + HUD_H_GAP to the right of the left edge.
      int cx = x + MARGIN_X + HUD_H_GAP, cy = camY + borderImages[4].getHeight();
      int firstBorderH = borderImages[0].getHeight();
      
      for(byte i = 0; i < lineCount; i++){
          gameCanvas.scrGrap.drawImage( borderImages[0], x, 
              cy + i * firstBorderH, Graphics.TOP | Graphics.LEFT);
          gameCanvas.scrGrap.drawImage( borderImages[1], 
              cx, cy + firstBorderH * i, Graphics.TOP | Graphics.LEFT);
        }  
      
   }else{
     int x = camX;
     int sw = camX + HUD_H_GAP + (MARGIN_X << 1);
     int borderBottom = camY + MARGIN_Y + HUD_BAR_H + HUD_PAD_TOP;
     gameCanvas.scrGrap.drawImage( borderImages[6], x, borderBottom, Graphics.BOTTOM | Graphics.LEFT);//6
   
     gameCanvas.scrGrap.drawImage( borderImages[3], x + mid,borderBottom, 
        Graphics.BOTTOM | Graphics.LEFT);//3
     gameCanvas.scrGrap.drawImage( borderImages[3], sw - mid, borderBottom, 
        Graphics.BOTTOM | Graphics.RIGHT);//3
     gameCanvas.scrGrap.drawImage( borderImages[7], sw, borderBottom, 
        Graphics.BOTTOM | Graphics.RIGHT);//7
    }
  }
  
  
  /**
   * Shootout screen. Phase 0 runs play until the puck stops, 1 raises the score bar, 2 waits 20
   * frames and then sets up the next attempt or ends the shootout, and 3 shows the result for 50
   * frames before endMatch.
   */
  private void drawBulit() {
    boolean nextShot = true;
    switch (phase) {
    case 0:
      // wait before results
      updateWorld(true);
      drawField(false,puck.x,puck.y);
      drawClock(timeLeft, gameCanvas.scrWidth >> 1, -timeTable.getHeight(), true);
      if (puck.stopped()) {
        phase++;
        yanim = gameCanvas.scrHeight;
      }

      break;

    case 1:
      // select winner
      updateWorld(false);
      drawField(false,puck.x,puck.y);
      if (drawScoreBar(gameCanvas.scrHeight - scoreLine.getHeight()))
        phase++;
      break;
    case  2: // bulit start
	    
      if(xanim > 20){
    	  nextShot = true;
    	  // The shootout ends only after at least 10 attempts, after an even count so both sides
    	  // have shot equally often, and with unequal goals. Example: after 10 attempts at 3 to 2
    	  // it ends; at 3 to 3 it goes on in pairs until a pair breaks the tie.
    	  if(shotCount >= 10 && shotCount % 2 == 0 && playerGoals != enemyGoals){
    		  nextShot = false;
    		  finishPeriod(); 
    		  xanim = 0;
    		  phase ++;  
    	  }
    	  if(nextShot){
    	     // setupPenalty reads shotCount before the increment, so attempt 0 belongs to the
    	     // user's team.
    	     setupPenalty();
    	     setState(GS_TIMKA);
    	     shotCount ++;
    	  }
    	  break;
      }

      xanim++;
      updateWorld(false);
      drawField(false, puck.x,puck.y);
      drawScoreBar(gameCanvas.scrHeight - scoreLine.getHeight());
      break;
    case 3:
      updateWorld(false);
      drawField(false,puck.x,puck.y);
      drawScoreBar(gameCanvas.scrHeight - scoreLine.getHeight());
      if(xanim > 50) {
	      setType(CGame.GT_CHAMPIONSHIP);
	      endMatch();
      }
      xanim ++;
      break;
    }
    
 }

  /**
   * Face-off after a goalkeeper has held the puck too long. Phase 0 hides the clock and plays the
   * whistle, 1 raises the score bar, and 2 slides the message and then lines players up at the
   * face-off spot nearest the puck.
   */
  private void drawFaceOffState() {
    switch (phase) {
      case 0:
        updateWorld(false);
        drawField(false,puck.x,puck.y);
        if (drawClock(timeLeft, gameCanvas.scrWidth >> 1, -timeTable.getHeight(), true)) {
          xanim = gameCanvas.scrHeight;
          yanim = gameCanvas.scrHeight;
          playSound(1);
          playSound();
          phase++;
        }
        break;

      case 1:
        updateWorld(false);
        drawField(false,puck.x,puck.y);
        if (drawScoreBar(gameCanvas.scrHeight - scoreLine.getHeight()))
          phase++;
        break;

      case 2:
        updateWorld(false);
        drawField(false,puck.x,puck.y);
        boolean messageGone = updateOverlay();
        drawScoreBar(gameCanvas.scrHeight - scoreLine.getHeight());
        if (messageGone) {
          // facePos is 1 or 2 in the upper half and 3 or 4 in the lower half, plus 1 right of x
          // 1500. Example: a puck at (2000, 4200) gives 4, the spot (2200, 5000).
          placePlayers( (puck.y < fw ? 1 : 3) + (puck.x > 1500 ? 1 : 0) );
          setState(GS_TIMKA);
        }
        break;
    }
  }

  /**
   * Penalty sequence for slot tribuneIndex, with the camera on that player. Phase 0 starts the
   * penalty and the whistle once, 1 lets the player move while the clock hides and the score bar
   * rises, and 2 slides the message, sends the player to his penalty place and lines up a
   * face-off.
   */
  private void drawFoul() {
    switch (phase) {
      case 0:
        // message
        updateWorld(false);
        drawField(false,players[tribuneIndex].x,players[tribuneIndex].y);
        yanim = gameCanvas.scrHeight;
        players[12].setMove((byte) 2);
        
        players[tribuneIndex].foul(20, puck);
        phase++;

        playSound(1);
        playSound();
        break;

      case 1:
        // foul player tact
        players[tribuneIndex].tactAI(tribuneIndex, players, puck);
        updateWorld(false);
        drawField(false, players[tribuneIndex].x, players[tribuneIndex].y);

        // The score bar starts moving only after the clock reports that it has reached its hidden
        // position.
        if (drawClock(timeLeft, gameCanvas.scrWidth >> 1, -timeTable.getHeight(), true))
          if(drawScoreBar(gameCanvas.scrHeight - scoreLine.getHeight())){
            xanim = gameCanvas.scrHeight;
            phase++;
          }
        break;

      case 2:
        players[tribuneIndex].tactAI(tribuneIndex, players, puck);
        updateWorld(false);
        drawField(false, players[tribuneIndex].x, players[tribuneIndex].y);
        
        boolean messageGone = updateOverlay();
        drawScoreBar(gameCanvas.scrHeight - scoreLine.getHeight());
        
        if (messageGone) {
          // remove foul time from players
          players[tribuneIndex].getTribunePlace(tribuneIndex);
          tribuneIndex = -1;
          
          placePlayers( (puck.y < fw ? 1 : 3) + (puck.x > 1500 ? 1 : 0) );
          setState(GS_TIMKA);
        }
        break;
    }
  }
  
  /**
   * Draws penalty timers for slots 0 to 11 that need one, numbering the user's team and the
   * opponents separately so that each side's timers stack from index 0.
   */
  private void drawFoulTimes(){
    int indOwn = 0, indEnemy = 0;

    for (int i = 0; i < 12; i++)
    {
      if (players[i].needDrawTime()){
        if (players[i].team == teamPlayer)
          players[i].drawFoulTime(gameCanvas, indOwn++);
        else
          players[i].drawFoulTime(gameCanvas, indEnemy++);
      }
    }
  }
  
  private void drawGameOver(){
    gameCanvas.scrGrap.setColor(0);
    gameCanvas.scrGrap.fillRect(0, 0, gameCanvas.scrWidth, gameCanvas.scrHeight);
    gameCanvas.drawString("Игра Окончена", gameCanvas.scrWidth >> 1, 
        gameCanvas.scrHeight >> 1, Graphics.VCENTER|Graphics.HCENTER);
  }

  /**
   * Goal sequence. Phase 0 keeps recording while the clock hides, then sets five skaters to move 4
   * and plays the goal sound. Phase 1 slides the goal message down, 2 wipes into the replay, and 3
   * plays the recorded frames and then starts a centre face-off.
   */
  private void drawGoal() {
    switch (phase) {
      case 0:
        updateWorld(false);
        drawField(false,puck.x,puck.y);
        recordReplay();
        if (drawClock(timeLeft, gameCanvas.scrWidth >> 1, -timeTable.getHeight(), true)) {
          // blinkPhase serves as a scratch value here
          blinkPhase = (short) (puck.y > fw ? 0 : 6);
          
          // A puck in the lower half picks slots 0 to 4; otherwise slots 6 to 10 are picked.
          for (int i = 0; i < 5; i++)
            players[i + blinkPhase].setMove((byte) 4);

          blinkPhase = 0;
          // The goal text starts 15 pixels above the screen, and updateOverlay moves it down.
          xanim = -15;
          yanim = gameCanvas.scrHeight;
          phase++;
          playSound(2);
          playSound();
        }
        break;

      case 1:
        // do slide effect
        updateWorld(false);
        drawField(false,puck.x,puck.y);
        
        if (blinkPhase < 20)
          recordReplay();
        else
          blinkPhase++;
        if (updateOverlay()) {
          // In a shootout a goal goes straight back to phase 2 of drawBulit with the score bar in
          // place, with no replay.
          if (gameType == GT_BULIT){
            setState(GS_BULIT);
            yanim = gameCanvas.scrHeight - scoreLine.getHeight();
            phase = 2;
          }else{
            if(menu.Replay){
              // Replay setup: the puck and the camera jump to frame 0, and CPlayer.replayMode
              // stays on until drawTimka clears it.
              xanim = 0;
              replayPos = 0;
              puck.setReplayValues(0);
              centerCamera();
              CPlayer.replayMode = true; 
              phase++;
            }
            else{
              // without a replay the centre face-off follows at once
              returnPlayers(false);
              placePlayers(0);
              setState( GS_TIMKA);
            }
          }
        }
        drawScoreBar(gameCanvas.scrHeight - scoreLine.getHeight());
        break;

      case 2:
        if (drawTransition( true)){
          phase ++;
        }
        // replayPos advances during the wipe too, so the replay keeps running behind it.
        replayPos ++;
      	break;
      case 3:// replay update world
        drawReplayFrame(replayPos);
        drawScoreBar(gameCanvas.scrHeight - scoreLine.getHeight());
        replayPos++;

        // replayLen is capped at replayTacts (200), so a replay lasts at most 200 frames.
        if(replayPos >= replayLen){
        	returnPlayers(false);
        	placePlayers(0);
            setState( GS_TIMKA);
        }

        break;
    }
  }

  /**
   * Draws the current stage table with bufImage as the row background, under one title row.
   */
  public void drawGroup(Image bufImage) {
    boolean withPoints = false;
    int rows = 0;

    // Group stages list teams with their points; knockout stages list pairs, Final[2i] against
    // Final[2i + 1], so there the row count is the number of pairs.
    switch (matchType) {
      case 0:
        rows = 4;
        withPoints = true;
        break;

      case 1:
        rows = 6;
        withPoints = true;
        break;

      case 2:
        rows = 4;
        break;

      case 3:
        rows = 2;
        break;

      case 4:
      case 5:
        rows = 1;
        break;
    }
    // Centres the title plus rows vertically. Example: screen height 320, 4 rows and a 30-pixel
    // row give a top of (320 - 150) / 2 = 85.
    int pos = (gameCanvas.scrHeight - (1 + rows) * bufImage.getHeight())>> 1;
    gameCanvas.scrGrap.drawImage(bufImage, 0, pos, Graphics.LEFT
        | Graphics.TOP);
    gameCanvas.drawString( groupTitle(), gameCanvas.scrWidth >> 1,
        pos + (bufImage.getHeight() >> 1), Graphics.VCENTER | Graphics.HCENTER);

    // draw each team
    if (withPoints) {
      for (byte i = 0; i < rows; ++i) {
        pos += bufImage.getHeight();
        byte val = Final[i];
        gameCanvas.scrGrap.drawImage(bufImage, 0, pos, Graphics.LEFT
                                                            | Graphics.TOP);
        gameCanvas.scrGrap.drawImage(flagImages[val], 10,
            pos + (bufImage.getHeight() >> 1), Graphics.LEFT
            | Graphics.VCENTER);
        gameCanvas.drawString(teamName[(val << 1) + 1], 40, pos
            + (bufImage.getHeight() >> 1), Graphics.LEFT
            | Graphics.VCENTER);
        // score
   
        gameCanvas.drawString(teamScores[val] + "", gameCanvas.scrWidth - 15, pos +
            (bufImage.getHeight() >> 1), Graphics.RIGHT | Graphics.VCENTER);
      }
    } else {
      // The label is written once into the canvas's shared char buffer and drawn on every pair
      // row.
      gameCanvas.chars[0] = 'v';
      gameCanvas.chars[1] = 's';
      gameCanvas.chars[2] = '.';

      for (byte i = 0; i < rows; ++i) {
        pos += bufImage.getHeight();
        // team1
        byte val = Final[i << 1];
        gameCanvas.scrGrap.drawImage(bufImage, 0, pos, Graphics.LEFT
            | Graphics.TOP);
        gameCanvas.scrGrap.drawImage(flagImages[val], 10, pos
            + (bufImage.getHeight() >> 1), Graphics.LEFT
            | Graphics.VCENTER);
        gameCanvas.drawString(teamName[val << 1], 40, pos
            + (bufImage.getHeight() >> 1), Graphics.LEFT
            | Graphics.VCENTER);
        // team2
        val = Final[(i << 1) + 1];
        gameCanvas.scrGrap.drawImage(flagImages[val], gameCanvas.scrWidth - 10, pos +
            (bufImage.getHeight() >> 1), Graphics.RIGHT | Graphics.VCENTER);
        gameCanvas.drawString(teamName[val << 1],
            gameCanvas.scrWidth - 40, pos + (bufImage.getHeight() >> 1), Graphics.RIGHT
            | Graphics.VCENTER);
            gameCanvas.drawChars(gameCanvas.chars, 0, 3, gameCanvas.scrWidth >> 1, pos +
                (bufImage.getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);

      }
    }
  }

  /**
   * Match intro. Phase 0 grows a centred clip window by 10 pixels per frame in both directions,
   * with a white outline, showing the field behind it. Phase 1 raises the score bar and then moves
   * to GS_MATCH_START.
   */
  private void drawIntro() {
    switch (phase) {
      case 0:
        xanim += 10;
        if (xanim > gameCanvas.scrWidth)
          xanim = gameCanvas.scrWidth;

        yanim += 10;
        // Height decides the end: the width stops at the screen width while the height keeps
        // growing, and once the height passes the screen the clip is reset. The side lines are
        // drawn only while the width is still growing.
        if (yanim > gameCanvas.scrHeight) {
          gameCanvas.scrGrap.setClip(0, 0, gameCanvas.scrWidth, gameCanvas.scrHeight);
          xanim = 0;
          yanim = gameCanvas.scrHeight;
          phase++;
        } else{
          gameCanvas.scrGrap.setClip( gameCanvas.scrWidth - xanim >> 1, 
              (gameCanvas.scrHeight - yanim) >> 1, 
              xanim, yanim);
        }
        
        pulseBlink();
        drawField(true,puck.x,puck.y);

        if ((yanim < gameCanvas.scrHeight)) {
          int firstX = (gameCanvas.scrWidth - xanim) >> 1;
          int lastX = (gameCanvas.scrWidth + xanim) >> 1 ;
          int firstY = (gameCanvas.scrHeight - yanim) >> 1 ;
          int endY = (gameCanvas.scrHeight + yanim) >> 1 ; 

          gameCanvas.scrGrap.setColor(0xffffff);
          gameCanvas.scrGrap.drawLine(firstX, firstY, lastX - 1, firstY);
          gameCanvas.scrGrap.drawLine(firstX, endY - 1, lastX - 1, endY - 1);
          if (xanim < gameCanvas.scrWidth) {
            gameCanvas.scrGrap.drawLine(firstX, firstY, firstX, endY - 1);
          gameCanvas.scrGrap.drawLine(lastX - 1, firstY, lastX - 1, endY - 1);
          }
          
        }
        break;

      case 1:

        pulseBlink();
        drawField(true,puck.x,puck.y);

        if (drawScoreBar(gameCanvas.scrHeight - scoreLine.getHeight()))
          setState( GS_MATCH_START);
        break;
    }

  }
  
  /**
   * Uses the same growing reveal as drawIntro, over the game-over screen. Phase 1 frees images and
   * sound and returns to menu 0 after 50 more frames.
   */
  private void drawLose() {
    switch (phase) {
      case 0:
        xanim += 10;
        if (xanim > gameCanvas.scrWidth)
          xanim = gameCanvas.scrWidth;

        yanim += 10;
        if (yanim > gameCanvas.scrHeight) {
          gameCanvas.scrGrap.setClip(0, 0, gameCanvas.scrWidth, gameCanvas.scrHeight);
          xanim = 0;
          yanim = gameCanvas.scrHeight;
          phase++;
        } else{
          gameCanvas.scrGrap.setClip( gameCanvas.scrWidth - xanim >> 1, 
              (gameCanvas.scrHeight - yanim) >> 1, 
              xanim, yanim);
        }
        
        drawGameOver();
        if ((yanim < gameCanvas.scrHeight)) {
          int firstX = (gameCanvas.scrWidth - xanim) >> 1;
          int lastX = (gameCanvas.scrWidth + xanim) >> 1 ;
          int firstY = (gameCanvas.scrHeight - yanim) >> 1 ;
          int endY = (gameCanvas.scrHeight + yanim) >> 1 ; 

          gameCanvas.scrGrap.setColor(0xffffff);
          gameCanvas.scrGrap.drawLine(firstX, firstY, lastX - 1, firstY);
          gameCanvas.scrGrap.drawLine(firstX, endY - 1, lastX - 1, endY - 1);
          if (xanim < gameCanvas.scrWidth) {
            gameCanvas.scrGrap.drawLine(firstX, firstY, firstX, endY - 1);
          gameCanvas.scrGrap.drawLine(lastX - 1, firstY, lastX - 1, endY - 1);
          }
          
        }
        break;

      case 1:
        release(true, true);
        if(xanim > 50){
          menu.setType((byte) 0);
        }else
          xanim ++;
        break;
    }

  }

  /**
   * Pre-play sequence. Phase 0 parks the score bar at the bottom and decides whether to show the
   * period message. Phase 1 slides the message, 2 waits 15 frames and loads the whistle, 3 drops
   * the score bar off screen and starts the whistle, and 4 waits a random 10 to 29 frames, loads
   * the kick sound and starts play when slot 12's animation ends.
   */
  private void drawMatchStart() {
    switch (phase) {
      case 0:
        // view game area
        pulseBlink();
        drawField(true,puck.x,puck.y);

        yanim = gameCanvas.scrHeight - scoreLine.getHeight();
        drawScoreBar(gameCanvas.scrHeight - scoreLine.getHeight());
        // phase is raised once here, and once more below for shootouts, extra time and periods
        // without an intermission, which lands on phase 2 and skips the message.
        phase++;
        switch(gameType){
          case GT_BULIT:
          case GT_EXTRA_TIME:
            phase++;
            break;
          default:
            if(intermission){
              // The period message starts 50 pixels past the right edge and slides left in
              // updateOverlay.
              xanim = gameCanvas.scrWidth + 50;
            }
            else{
              phase ++;
            }
            break;
         } 
        break;

      case 1:
        // message
        pulseBlink();
        drawField(true,puck.x,puck.y);

        if (updateOverlay()) {
          intermission = false;
          xanim = 0;
          phase++;
        }
        drawScoreBar(gameCanvas.scrHeight - scoreLine.getHeight());
        break;

      case 2:
        // time
        pulseBlink();
        drawField(true,puck.x,puck.y);
        
        drawScoreBar(gameCanvas.scrHeight - scoreLine.getHeight());
        if (xanim >= 15) {
          // playSound(int) only loads the clip; the whistle starts in phase 3 through playSound().
          playSound(1);
          phase++;
        } else
          xanim++;
        break;

      case 3:
        // scores
        pulseBlink();
        drawField(true,puck.x,puck.y);
        if (drawScoreBar(gameCanvas.scrHeight)){
          playSound();
          // Random delay of 10 to 29 frames: the remainder of nextInt by 20 lies between -19 and
          // 19, and its absolute value between 0 and 19.
          xanim = 10 + Math.abs(rand.nextInt() % 20);
          players[12].setMove((byte) 1);
          phase ++;
        }
        break;

      case 4:
        // timka
        if(xanim == 0){
          // Play starts only once slot 12's move-1 animation reports that it is done.
          if (players[12].animation()){
            clockX = gameCanvas.scrWidth >> 1;
            clockY = -timeTable.getHeight();

            // pause rebases the clock here, so the time spent in overlays does not count against
            // timeLeft.
            pause();
            puck.visible = true;
            
            replayLen = 0;
            resetAim();
            setState(GS_PLAY);
            players[12].setMove((byte) 0);
          }
        }else{
          xanim--;
          // The kick sound loaded here is the one shoot() later starts through playSound().
          if(xanim == 0)
            playSound(0);
        }
        pulseBlink();
        drawField(true,puck.x,puck.y);
        break;
    }

  }

  /**
   * Draws the rink for a camera offset xx, yy in pixels: ice, tiled texture, centre line, goal
   * creases, goal and blue lines, and face-off circles and dots, all placed at world positions
   * divided by 10.
   */
  private void drawRink(int xx, int yy) {
    int iceColor = 0xA7CBD8;
    int blueColor = 0x3A679D;
    int redColor = 0xA54455;

    gameCanvas.scrGrap.setColor(iceColor);
    gameCanvas.scrGrap.fillRect(0, 0, gameCanvas.scrWidth, gameCanvas.scrHeight);
    xx += MARGIN_X;
    yy += MARGIN_Y;
    int lineW = 4;
    int centerX = xx + convert(1500);
    int centerY = yy + convert(3000);

    // ice texture tiles follow the camera
    int tileX = (xx + 640000) % 64 - 64;
    // Adding 640000, a multiple of 64, keeps the left operand positive so that % gives 0 to 63,
    // which puts the offset between -64 and -1. Example: xx = -100 gives 28 - 64 = -36. Four by
    // five tiles then cover 256 by 320 pixels, enough for a screen up to 192 by 256.
    int tileY = (yy + 640000) % 64 - 64;
    for (int row = 0; row < 5; row++) {
      for (int col = 0; col < 4; col++) {
        gameCanvas.scrGrap.drawImage(texture, col * 64 + tileX, row * 64 + tileY,
            Graphics.TOP | Graphics.LEFT);
      }
    }

    // center line
    int width = convert(3000);
    gameCanvas.scrGrap.setColor(redColor);
    gameCanvas.scrGrap.fillRect(xx, yy + convert(3000), width, lineW);
    gameCanvas.scrGrap.drawImage(roundImages[0], centerX, centerY + 2,
        Graphics.HCENTER | Graphics.VCENTER);
    gameCanvas.scrGrap.drawImage(roundImages[2], xx + width, centerY + 2,
        Graphics.RIGHT | Graphics.VCENTER);

    // goal creases
    int gate0Y = yy + convert(400);
    int gate1Y = yy + convert(5600);
    gameCanvas.scrGrap.setColor(redColor);
    // Crease size: r = 26 pixels and d = 52, with the height scaled by 224/256 to 45 and the
    // half-height to 22. The red ellipse and a blue one 3 pixels smaller form the outline.
    int r = convert(266);
    int d = r << 1;
    int dh = d * 224 >> 8;
    int rh = r * 224 >> 8;
    gameCanvas.scrGrap.fillRoundRect(centerX - r, gate0Y - rh, d, dh, d, dh);
    gameCanvas.scrGrap.fillRoundRect(centerX - r, gate1Y - rh, d, dh, d, dh);
    gameCanvas.scrGrap.setColor(blueColor);
    r -= 3;
    d = r << 1;
    dh = d * 224 >> 8;
    rh = r * 224 >> 8;
    gameCanvas.scrGrap.fillRoundRect(centerX - r, gate0Y - rh, d, dh, d, dh);
    gameCanvas.scrGrap.fillRoundRect(centerX - r, gate1Y - rh, d, dh, d, dh);
    // cut off the half of the crease behind the goal line
    gameCanvas.scrGrap.setColor(iceColor);
    // With r restored, ice is painted over the half of each ellipse beyond its goal line, leaving
    // half-ellipses that face centre ice; rh is 23 here, one more than before, so no edge is left
    // behind.
    r += 3;
    d = r << 1;
    rh = (r * 224 >> 8) + 1;
    gameCanvas.scrGrap.fillRect(centerX - r, gate0Y - rh, d, rh);
    gameCanvas.scrGrap.fillRect(centerX - r, gate1Y, d, rh);

    // goal lines and blue lines
    width = convert(3000);
    gameCanvas.scrGrap.setColor(redColor);
    gameCanvas.scrGrap.fillRect(xx, gate0Y, width, lineW);
    gameCanvas.scrGrap.fillRect(xx, gate1Y, width, lineW);
    gameCanvas.scrGrap.setColor(blueColor);
    gameCanvas.scrGrap.fillRect(xx, yy + convert(2133), width, lineW);
    gameCanvas.scrGrap.fillRect(xx, yy + convert(3867), width, lineW);

    // face off circles and dots
    int leftX = xx + convert(800);
    // Face-off circles sit at x 800 and 2200 and y 1000 and 5000, the same spots placePlayers uses
    // for zone face-offs. The dots sit 170 units inside each blue line.
    int rightX = xx + convert(2200);
    int topY = yy + convert(1000);
    int bottomY = yy + convert(5000);
    gameCanvas.scrGrap.drawImage(roundImages[1], leftX, topY, Graphics.HCENTER | Graphics.VCENTER);
    gameCanvas.scrGrap.drawImage(roundImages[1], rightX, topY, Graphics.HCENTER | Graphics.VCENTER);
    gameCanvas.scrGrap.drawImage(roundImages[1], leftX, bottomY, Graphics.HCENTER | Graphics.VCENTER);
    gameCanvas.scrGrap.drawImage(roundImages[1], rightX, bottomY, Graphics.HCENTER | Graphics.VCENTER);
    int dot = 170;
    gameCanvas.scrGrap.drawImage(roundImages[3], leftX, yy + convert(2133 + dot),
        Graphics.HCENTER | Graphics.VCENTER);
    gameCanvas.scrGrap.drawImage(roundImages[3], leftX, yy + convert(3867 - dot),
        Graphics.HCENTER | Graphics.VCENTER);
    gameCanvas.scrGrap.drawImage(roundImages[3], rightX, yy + convert(2133 + dot),
        Graphics.HCENTER | Graphics.VCENTER);
    gameCanvas.scrGrap.drawImage(roundImages[3], rightX, yy + convert(3867 - dot),
        Graphics.HCENTER | Graphics.VCENTER);
  }

  /**
   * Draws the whole scene with the camera following (puckX, puckY). px and py are the screen's
   * top-left in rink pixels when the puck is centred. They are clamped to 0 .. 322 - screen width
   * and 0 .. 658 - screen height, and drawX, drawY then mark where the puck lands on screen.
   */
  private void drawField(boolean bRedraw, int puckX, int puckY ) {
    int hw = gameCanvas.scrWidth  >> 1;
    int hh = gameCanvas.scrHeight  >> 1;
    int px = convert(puckX) + MARGIN_X - hw;
    int py = convert(puckY) + MARGIN_Y - hh;
    int xx = - px, yy = - py;
    // rink size in pixels minus the screen
    int dw = 322 - gameCanvas.scrWidth ;
    int dh = 658 - gameCanvas.scrHeight ;
    int drawX = hw;
    int drawY = hh;
    
    if(px < 0){
      xx = 0;
      drawX += px;
    }else if(px > dw){
      xx = - dw;
      drawX += px - dw;
    }
    if(py < 0){
      yy = 0;
      drawY += py;
    }else if(py > dh){
      yy = - dh;
      drawY += py - dh;
    }
    
    // smooth camera movement
    if(CVector.dist(camX, camY, xx, yy) > 10){
      camX = (camX + xx) >> 1;
      camY = (camY + yy) >> 1;
      drawX += camX - xx;
      drawY += camY - yy;
      xx = camX;
      yy = camY;
    }else{
      camX = xx;
      camY = yy;
    }
    
    int areaOX = xx + MARGIN_X;
    int areaOY = yy + MARGIN_Y;

    int gateX = xx + MARGIN_X + convert(1500);
    int gate0Y = yy + MARGIN_Y + convert(400);
    int gate1Y = yy + MARGIN_Y + convert(5600);
    
    // The order gives depth: rink and puck, the upper frame, players behind the upper goal, the
    // upper goal, players between the goal lines, the lower goal drawn over them, players beyond
    // it, then the lower frame, the arrow and the power bar.
    drawRink(xx,yy);
    puck.draw( drawX,drawY, gameCanvas.scrGrap );

    drawGoalFrame(xx,yy, true);
    drawPlayersRange(areaOX,areaOY, 0,400);
     
    gameCanvas.scrGrap.drawImage(gateImages[0], gateX, gate0Y + 3, Graphics.BOTTOM | Graphics.HCENTER);
    drawPlayersRange(areaOX,areaOY, 400,5600);
    gameCanvas.scrGrap.drawImage(gateImages[1], gateX, gate1Y - 3, Graphics.TOP 
          | Graphics.HCENTER);
    drawPlayersRange(areaOX,areaOY, 5600,6000);

    drawGoalFrame(xx,yy, false);
    
    if(bRedraw)
      drawArrow(areaOX,areaOY);
    
    drawPowerBar();
  }
  
  /**
   * Draws the players whose world y lies from minY to maxY - 1. An insertion sort into drawOrder
   * orders them by y, so players lower on the rink are drawn later and overlap those above.
   */
  private void drawPlayersRange(int xx, int yy, int minY, int maxY){
    
    byte last = 0;
    for (byte i = 0; i < plCount; ++i) {
      if(players[i].y >= minY && players[i].y < maxY){
        drawOrder[last] = i;
        for(byte j = last; j > 0;j--){ // insert sort by Y
          if(players[drawOrder[j]].y < players[drawOrder[j-1]].y){
            byte tmp = drawOrder[j];
            drawOrder[j] = drawOrder[j-1];
            drawOrder[j-1] = tmp;
          }else{
            break;
          }
        }
        last++;
      }
    }
    
    for (byte i = 0; i < last; ++i) {
      players[drawOrder[i]].draw( xx,yy,gameCanvas.scrGrap, drawOrder[i]);
    }
  }
  
  /**
   * Restores the puck and all 13 players to a recorded frame and draws it.
   */
  private void drawReplayFrame(int frame){
  	puck.setReplayValues(frame);
	 for (int i = 0; i < plCount; i++) {
	  	players[i].setReplayValues(frame);
	 }
     drawField(false,puck.x,puck.y);
     
     // The label shows on frames 5 to 9, 15 to 19 and so on, which makes it blink.
     if(replayPos /5  % 2 == 1)
     {
    	 gameCanvas.scrGrap.drawImage(textImages[6], gameCanvas.scrWidth, 0, Graphics.RIGHT|Graphics.TOP);
     }
     
  }  
 
  /**
   * Moves the score bar half way from yanim toward targY on each call and returns true once it is
   * there. A gap of 1 snaps, because when approaching from below the floor of the average never
   * reaches targY. Example: 320 toward 280 goes 300, 290, 285, 282, 281, then 280.
   */
  private boolean drawScoreBar(int targY) {
    yanim = (yanim  + targY) >> 1;
    if ( Math.abs(targY - yanim)  == 1)
      yanim = targY;

    gameCanvas.scrGrap.drawImage(scoreLine, 0, yanim, Graphics.LEFT
        | Graphics.TOP);
    gameCanvas.scrGrap.drawImage(flagImages[teamPlayer], 21, 6 + yanim,
        Graphics.LEFT | Graphics.TOP);
    gameCanvas.scrGrap.drawImage(flagImages[teamEnemy], gameCanvas.scrWidth - 21, 6 + yanim,
        Graphics.RIGHT | Graphics.TOP);

    gameCanvas.drawString(teamName[teamPlayer << 1], 10, 28 + yanim, Graphics.LEFT
            | Graphics.TOP);
    gameCanvas.drawString(playerGoals + "", 55, 28 + yanim, Graphics.RIGHT
            | Graphics.TOP);
    gameCanvas.drawString(teamName[teamEnemy << 1], gameCanvas.scrWidth - 10, 28 + yanim,
            Graphics.RIGHT | Graphics.TOP);
    gameCanvas.drawString(enemyGoals + "", gameCanvas.scrWidth - 55, 28 + yanim,
            Graphics.LEFT | Graphics.TOP);
    return yanim == targY;
  }
  
  /**
   * Draws a rounded 60-pixel bar centred at x, filled with 2 * good coloured 3-pixel segments.
   * Example: good 7 gives 14 segments, 42 pixels. Segment i fades from red toward green: red is 12
   * * (19 - i) and green is 100 + 7 * (i + 1).
   */
  public void drawStatLine(int x, int y, int h, byte good)
  {
    int wl = 60;
    x -= wl >> 1;
    int l = wl / 20;
    int steps = 20;
    int count = steps / maxStatVal * good;
    
    int skip = 3;
    gameCanvas.scrGrap.setColor(0);
    gameCanvas.scrGrap.fillRoundRect(x - skip, y, wl + (skip << 1), h, h, h);
    gameCanvas.scrGrap.setColor(0xffffff);
    gameCanvas.scrGrap.drawRoundRect(x - skip, y, wl + (skip << 1), h, h, h);

    y += 2;
    h -= 3;
    for(byte i = 0; i < count; ++i)
    {
      gameCanvas.scrGrap.setColor(0xff / steps * (steps - i - 1), 
                 100 + 155 / steps * (i + 1), 100);
      gameCanvas.scrGrap.fillRect(x, y, l, h);  
      x += l;
    }   

  }
  
  /**
   * Horizontal slide of the power bar, eased toward 8 while charging and back to 0 otherwise.
   */
  private int barShift = 0;

  /**
   * The bar sits at the left edge, hidden at barShift 0 and fully shown at 8. Its fill is
   * chargeLevel pixels tall from the bottom, inside a 20-pixel outline that matches the top charge
   * level.
   */
  private void drawPowerBar() {
  	int powerWidth = 8;
  	int h = 20;
  	
    int target = charging ? powerWidth : 0;
    if (barShift != target) {
      // Example: 0, 4, 6, 7, then the 1-pixel gap snaps to 8.
      barShift = ( barShift + target) >> 1;
      if (Math.abs(barShift - target) == 1)
      	barShift = target;
    }
    
    gameCanvas.scrGrap.setColor(0xff8822);

    gameCanvas.scrGrap.fillRect(barShift - powerWidth, gameCanvas.scrHeight - chargeLevel, 
        powerWidth - 1, chargeLevel);
    gameCanvas.scrGrap.setColor(0xffffff);
    gameCanvas.scrGrap.drawRect(barShift - powerWidth, gameCanvas.scrHeight - h, 
        powerWidth- 1, h);
  }
  
  /**
   * Moves and draws the current state's message, using xanim as its position, and returns true
   * once the message has left the screen. Each message moves 1 pixel per frame inside a middle
   * band, so it lingers there, and 8 pixels per frame elsewhere.
   */
  private boolean updateOverlay() {
    int pos, shift;
    switch (state) {
      case GS_MATCH_START:
        {
          // period name
          int idx = 0;
          shift = 8;
          // The period image is textImages[period - 1], or image 0 before period 1. The two images
          // sit on either side of xanim, which slides left from the start value set by the caller.
          if (period > 0)
            idx = period - 1;
  	  
          // move name
          if (xanim >= 70 && xanim <= gameCanvas.scrWidth - 70)
            shift = 1;
  
          xanim -= shift;
          pos = (textImages[idx].getWidth() + 10 + textImages[4].getWidth()) >> 1;
          gameCanvas.scrGrap.drawImage(textImages[idx], xanim - pos, 80,
              Graphics.LEFT | Graphics.VCENTER);
          gameCanvas.scrGrap.drawImage(textImages[4], xanim + pos, 80, Graphics.RIGHT
              | Graphics.VCENTER);
  
          if (xanim < -pos)
            return true;
        }
        break;
  
      case GS_GOAL:
        // The goal text falls from its start of -15, slows between y 65 and 95, and is done once
        // it is fully below the screen.
        if (xanim >= 65 && xanim <= 95)
          xanim += 1;
        else
          xanim += 8;
  
        pos = textImages[5].getHeight() >> 1;
        gameCanvas.scrGrap.drawImage(textImages[5], gameCanvas.scrWidth >> 1, xanim,
            Graphics.HCENTER | Graphics.VCENTER);
  
        if (xanim > gameCanvas.scrHeight + pos)
          return true;
        break;
  
      case GS_TIMEOUT:
        // move name
        shift = 8;
        if (xanim >= 70 && xanim <= gameCanvas.scrWidth - 70)
          shift = 1;
  
        xanim -= shift;
        // pos spans all three timeout images; images 4 and 9 share the right anchor, one ending
        // and the other starting at xanim + pos.
        pos = (  textImages[3].getWidth() + 10 + textImages[4].getWidth() +  textImages[9].getWidth()) >> 1;
        
        gameCanvas.scrGrap.drawImage(textImages[3], xanim - pos, 80, Graphics.LEFT
            | Graphics.VCENTER);
        gameCanvas.scrGrap.drawImage(textImages[4], xanim + pos, 80, Graphics.RIGHT
            | Graphics.VCENTER);
        gameCanvas.scrGrap.drawImage(textImages[9], xanim + pos, 80, Graphics.LEFT
                | Graphics.VCENTER);
  
        if (xanim < -pos)
          return true;
        break;
  
      case GS_FOUL:
        // Foul and face-off messages rise from the screen height set by the caller and are done
        // once they are above the top edge.
        if (xanim >= 65 && xanim <= 95)
          xanim -= 1;
        else
          xanim -= 8;
  
        pos = textImages[7].getHeight() >> 1;
        gameCanvas.scrGrap.drawImage(textImages[7], gameCanvas.scrWidth >> 1, xanim,
            Graphics.HCENTER | Graphics.VCENTER);
        if (xanim < -pos)
          return true;
        break;
  
      case GS_FACE_OFF:
        if (xanim >= 65 && xanim <= 95)
          xanim -= 1;
        else
          xanim -= 8;
  
        pos = textImages[8].getHeight() >> 1;
        gameCanvas.scrGrap.drawImage(textImages[8], gameCanvas.scrWidth >> 1, xanim,
            Graphics.HCENTER | Graphics.VCENTER);
        if (xanim < -pos)
          return true;
        break;
  
    }
  
    return false;
  }

  /**
   * Current clock image position, eased by drawClock; drawMatchStart puts it above the screen
   * before play starts.
   */
  private int clockX = 0, clockY = 0;
  /**
   * Eases the clock image toward (x, y) by halving the gap on each call and returns true once it
   * is there. With bDrawTime it also writes the time as m:ss and the period digit. Example: hiding
   * from y 0 to -30 goes -15, -23, -27, -29, then -30.
   */
  private boolean drawClock( int value, int x, int y, boolean bDrawTime) {
    // draw time
    if (clockX != x) {
      // A gap of 1 snaps first, and the halving below then leaves the value at the target.
      if (Math.abs(clockX - x) == 1)
        clockX = x;

      clockX = (clockX + x) >> 1; 
    }

    if (clockY != y) {
      if (Math.abs(clockY - y) == 1)
        clockY = y;

      clockY = (clockY + y) >> 1;
    }

    gameCanvas.scrGrap.drawImage(timeTable, clockX, clockY, Graphics.HCENTER
        | Graphics.TOP);
    if (bDrawTime) {
      // Minutes take a single character, so the text fits times under 600 seconds: 125 shows as
      // 2:05.
      gameCanvas.chars[0] = (char) ('0' + value / 60);
      gameCanvas.chars[1] = ':';
      value = value % 60;
      gameCanvas.chars[2] = (char) ('0' + value / 10);
      gameCanvas.chars[3] = (char) ('0' + value % 10);

      gameCanvas.drawChars(gameCanvas.chars, 0, 4, clockX, 5 + clockY,
          Graphics.TOP | Graphics.HCENTER);

      // draw period
      gameCanvas.chars[0] = (char) ('0' + period);
      gameCanvas.drawChars(gameCanvas.chars, 0, 1, clockX, 7 + clockY + gameCanvas.hFont,
          Graphics.TOP | Graphics.HCENTER);
    }

    return clockX == x && clockY == y;
  }

  /**
   * End-of-period sequence. Phase 0 plays the whistle. Phase 1 blinks the clock for 40 frames,
   * hides it and picks the next step by game type. Phase 2 shows the period-end message, and phase
   * 3 shows the result for 60 frames before endMatch.
   */
  private void drawTimeout() {
    switch (phase) {
      case 0:
        updateWorld( false);
        drawField(false,puck.x,puck.y);
        yanim = gameCanvas.scrHeight;
        playSound(1);
        playSound();
        phase++;
        break;

      case 1:
        updateWorld( false);
        drawField(false,puck.x,puck.y);
        
        drawScoreBar(gameCanvas.scrHeight - scoreLine.getHeight());
        if ( xanim < 40) {
          // blinking clock
          drawClock( timeLeft, gameCanvas.scrWidth >> 1, 0, xanim /5 % 2 == 0);
          xanim ++;
        }else{
          // wait for the clock to hide
          if ( drawClock( timeLeft, gameCanvas.scrWidth >> 1, -timeTable.getHeight(), true) ) {
            switch (gameType)
            {
              // In a shootout the 5-second attempt clock has run out, and drawBulit resumes at
              // phase 2 with the score bar already in place.
              case GT_BULIT:
                setState( GS_BULIT);
                yanim = gameCanvas.scrHeight- scoreLine.getHeight();
                phase = 2;
                break;
              case GT_EXTRA_TIME:
                // period update/next/finish
                if (period >= 2){ 
                  // Extra time has two 60-second periods, because finishPeriod resets period to 0
                  // and startPeriod raises it, so the game ends after period 2. phase is set to 3
                  // before finishPeriod, so a level score that starts a shootout overrides it
                  // through setState.
                  xanim = 0;
                  phase += 2;
                  finishPeriod();
                }else {
                  startPeriod();
                  setState( GS_TIMKA);
                }
                break;
              default:
                // message
                xanim = gameCanvas.scrWidth + 50;
                phase++;
                break;
            }
          }
        }
        
        break;
      case 2:
        // - message
        
        updateWorld( false);
        drawField(false,puck.x,puck.y);
        drawScoreBar(gameCanvas.scrHeight - scoreLine.getHeight());
        
        if (updateOverlay()) {
            // A regular game has three periods. phase++ comes before finishPeriod so that, when a
            // level knockout game sends finishPeriod into extra time, its setState and phase take
            // effect.
            if (period >= 3) {
              xanim = 0;
              phase++;
              finishPeriod();
            } else {
              startPeriod();
              setState( GS_TIMKA);
            }
        }
        break;

      case 3:
        // - scoresheet
        updateWorld( false);
        drawField(false,puck.x,puck.y);
        drawScoreBar(gameCanvas.scrHeight - scoreLine.getHeight());
        if(xanim >= 60)
  	      endMatch();
        else
          xanim++;
        break;
    }

  }

  /**
   * Wipe effect: the new scene is clipped to the left xanim pixels, with a white edge line and the
   * current timka frame riding on it, advancing 8 pixels per call. Returns true once the image has
   * passed the right edge.
   */
  private boolean drawTransition( boolean replayMode) {
    xanim += 8;
    
    if (xanim < gameCanvas.scrWidth)
      gameCanvas.scrGrap.setClip(0, 0, xanim, gameCanvas.scrHeight);

    int screenCenter = gameCanvas.scrHeight - scoreLine.getHeight();

    if( replayMode){
      drawReplayFrame( replayPos);
    }else{
      pulseBlink();
      drawField(true,puck.x,puck.y);
    }

    gameCanvas.scrGrap.setClip(0, 0, gameCanvas.scrWidth, gameCanvas.scrHeight);
    gameCanvas.scrGrap.setColor(0xffffff);
    gameCanvas.scrGrap.drawLine(xanim, 0, xanim, gameCanvas.scrHeight);
    // animIndex counts 0 to 15, so each of the four frames shows for four calls.
    gameCanvas.scrGrap.drawImage(timkaImages[animIndex >> 2], xanim, 
                screenCenter >> 1, Graphics.RIGHT | Graphics.VCENTER);

    drawScoreBar(screenCenter);

    animIndex++;
    if (animIndex >= 16)
      animIndex = 0;

    return xanim > gameCanvas.scrWidth + timkaImages[0].getWidth();
  }

  /**
   * Phase 0 parks the score bar and ends replay mode in a single frame; phase 1 runs the wipe into
   * GS_MATCH_START.
   */
  private void drawTimka() {
    
    switch (phase) {
      case 0:

        yanim = gameCanvas.scrHeight - scoreLine.getHeight();

        CPlayer.replayMode  = false;
        phase++;
        break;

      case 1:
        if (drawTransition(false))
          setState(GS_MATCH_START);
        break;
    }
  }

  /**
   * Win screen. Phase 0 frees the match images and loads the background and the image chosen by
   * winImage into the texture and scoreLine fields. Phase 1 reveals them with the growing window,
   * and phase 2 waits 150 frames, drops them and returns to menu 0.
   */
  private void drawWin() {
    switch (phase) {
      case 0: // clear 
        players[SLOT_0].releaseImages(true);
        release(true, true);
        CCanvas.cleanMem();

        // load win images
        try {
          texture = Image.createImage("/img/win_background.png");
          scoreLine = Image.createImage("/img/win" + winImage + ".png");
        } catch (Exception e) {
          System.err.println("CGame.drawWin(): " + e.toString());
        }

        phase++;
        break;

      case 1:
        // unveil background
        xanim += 10;
        if (xanim > gameCanvas.scrWidth)
          xanim = gameCanvas.scrWidth;

        yanim += 10;
        if (yanim > gameCanvas.scrHeight) {
          gameCanvas.scrGrap.setClip(0, 0, gameCanvas.scrWidth, gameCanvas.scrHeight);
          xanim = 0;
          yanim = gameCanvas.scrHeight;
          phase++;
        } else{
          gameCanvas.scrGrap.setClip( gameCanvas.scrWidth - xanim >> 1, 
              (gameCanvas.scrHeight - yanim) >> 1, 
              xanim, yanim);
        }
        
        drawWinScreen(winImage);
        if ((yanim < gameCanvas.scrHeight)) {
          int firstX = (gameCanvas.scrWidth - xanim) >> 1;
          int lastX = (gameCanvas.scrWidth + xanim) >> 1 ;
          int firstY = (gameCanvas.scrHeight - yanim) >> 1 ;
          int endY = (gameCanvas.scrHeight + yanim) >> 1 ; 

          gameCanvas.scrGrap.setColor(0xffffff);
          gameCanvas.scrGrap.drawLine(firstX, firstY, lastX - 1, firstY);
          gameCanvas.scrGrap.drawLine(firstX, endY - 1, lastX - 1, endY - 1);
          if (xanim < gameCanvas.scrWidth) {
            gameCanvas.scrGrap.drawLine(firstX, firstY, firstX, endY - 1);
          gameCanvas.scrGrap.drawLine(lastX - 1, firstY, lastX - 1, endY - 1);
          }
          
        }
        break;
      case 2:
        if(xanim > 150){
          texture = null;
          scoreLine = null;
          menu.setType((byte) 0);
        }else
          xanim ++;
        break;
    }
  }

  /**
   * round is winImage, and placeName maps 0, 1 and 2 to the place text.
   */
  private void drawWinScreen( int round) {
    gameCanvas.scrGrap.drawImage(texture, 0, 0, Graphics.LEFT | Graphics.TOP);
    gameCanvas.scrGrap.drawImage(scoreLine, 5, gameCanvas.scrHeight - 5,
        Graphics.BOTTOM | Graphics.LEFT);

    gameCanvas.drawString("Поздравляем!", gameCanvas.scrWidth >> 1, 20, Graphics.HCENTER
        | Graphics.TOP);
    gameCanvas.drawString("Вы заняли " + placeName(round) + " место!",
        gameCanvas.scrWidth >> 1, 35, Graphics.HCENTER | Graphics.TOP);
  }

  /**
   * Title for matchType, with the group letter for the two group stages.
   */
  private String groupTitle() {
    switch (matchType) {
      default:
        return "пусто";
      case 0:
        return "Группа " + group;
      case 1:
        return "Группа " + group;
      case 2:
        return "Четвертьфинал";
      case 3:
        return "Полуфинал";
      case 4:
        return "Игра за Бронзу";
      case 5:
        return "Финал";
    }
  }

  /**
   * Result of the last games: 0 for a won final, 1 for a lost final, 2 for a won bronze game.
   * endMatch sets -1 for no win screen.
   */
  private byte winImage = 1;

  /**
   * Books the user's finished match into the tournament; a friendly goes straight back to menu 7.
   * Otherwise each stage checks for elimination or advances: group stages simulate the remaining
   * games and test the user's place, knockout stages move the user along Final, and the last games
   * pick the win or lose screen.
   */
  private void endMatch() {
    // select next game
	    if(gameType == GT_FRIENDLY){
	    	release(true, true);
	    	menu.loadImages();
	    	menu.setType((byte) 7);
	    	return;
	    }

    myGameNum ++;
    gamePlayed = true;
    gameOver = false;
    winImage = -1;

    switch (matchType) {

      case 0:
        // after the last group game simulate the rest of the group
        if (myGameNum >= 3) {
          // After the third group game, simulateDays(6) plays the rest of group games 0 to 23,
          // since gameDays[5] is 24. Fourth place in the sorted Final ends the run; otherwise
          // gameNum is now 24, and advanceStage builds groups E and F.
          simulateDays(6); 
          sortStandings();
          if (teamPlayer == Final[3])
          {
            gameOver = true;
            break;
          }
          matchType = advanceStage();
        }
        break;

      case 1:
        // myGameNum 6 means three more games in the second stage. simulateDays(11) runs the games
        // before 42, and places 4 to 6 of the group of six are out.
        if (myGameNum >= 6) {
          simulateDays(11);
          sortStandings();
          for (byte i = 3; i < 6; i++)
          {
            if (teamPlayer == Final[i])
            {
              gameOver = true;
              break;
            }
          }
          if(!gameOver){
            matchType = advanceStage();
          }
        }
        break;

      case 2:
        if (playerGoals < enemyGoals) {
          setState(GS_LOSE);  
        }
        else {
          // A won quarterfinal puts the user in the even slot of his pair, the slot advanceStage
          // reads as the winner. gameNum is 43 by now, so stage 3 is set up.
          for (byte i = 0; i < 8; i++)
            if (Final[i] == teamPlayer) {
              if (i % 2 == 1) {
                Final[i - 1] = teamPlayer;
                Final[i] = teamEnemy;
               } 
              break;
            }
          matchType = advanceStage();
        }
        break;

      case 3:
        // bronze game or final
        if (playerGoals > enemyGoals) {
          // Winners sit in even slots and the user's own semifinal is never reordered, so the
          // other semifinal is pair 0 unless the user is in it. After a win, the final opponent is
          // that pair's winner (Final[0] or Final[2]); after a loss, its loser (Final[1] or
          // Final[3]) meets the user in the bronze game.
          teamEnemy = Final[0] != teamPlayer && Final[1] != teamPlayer ? Final[0] : Final[2];
          matchType = 5;
        }
        else {
          teamEnemy = Final[0] != teamPlayer && Final[1] != teamPlayer ? Final[1] : Final[3];
          matchType = 4;
        }
        Final[0] = teamPlayer;
        Final[1] = teamEnemy;
        break;

      case 4:
        // won or lost
        if (playerGoals > enemyGoals)
          winImage = 2;
        else
          setState(GS_LOSE);
        break;

      case 5:
        // won or lost
        if (playerGoals > enemyGoals)
          winImage = 0;
        else
          winImage = 1;
        break;
    }

    // winImage -1 means no win screen. Otherwise, unless GS_LOSE is already set, gameOver selects
    // either the lose screen or a standings sort, and menu 12 is selected in both cases.
    if (winImage != -1)
      setState( GS_WIN);
    else
      if(state != GS_LOSE){
        if( gameOver) {
          setState(GS_LOSE);
        } else sortStandings();
        menu.setType((byte) 12);
      }
  }

  /**
   * Returns the first slot from a to b - 1 not marked foulDone, or b - 1, the goalkeeper slot,
   * when all are marked. Example: slot 0 marked gives 1.
   */
  private byte findFreeIndex(int a, int b) {
    for (int i = a; i < b; i++)
      if (!players[i].foulDone)
        return (byte) i;
    return (byte) (b-1);
    
  }


  /**
   * endMatch sets gamePlayed for championship games; gameOver marks elimination in the group
   * stages.
   */
  public boolean gamePlayed = false, gameOver = false;
  /**
   * Set while a movement key is down; KEYRELEASED clears it.
   */
  private boolean keyHeld = false;

  /**
   * replayLen is the number of recorded frames, up to replayTacts; replayPos is the playback
   * frame.
   */
  private short replayLen = 0, replayPos = 0;
  public final static short replayTacts = 200;

  /**
   * Stores the current state of all 13 players and the puck at index replayLen. Once 200 frames
   * are stored, replayLen stops growing and the calls get true as their second argument.
   */
  private void recordReplay() {
  	boolean recording = (replayLen < replayTacts);
  	for (int i = 0; i < plCount; i++) {
      players[i].getReplayValues(replayLen, !recording);
    }
    puck.getReplayValues(replayLen, !recording);
    if (recording) {
      replayLen++;
    }
  }

  /**
   * 0, 1 and 2 give the first, second and third place texts; any other value gives a blank.
   */
  private String placeName(int place) {
    switch (place) {
      case 0:
        return "1ое";
      case 1:
        return "2ое";
      case 2:
        return "3ье";
    }

    return " ";
  }

  /**
   * Decodes a second-stage code, where the tens digit is the place and the units digit the group,
   * both counted from 1. Example: 34 with size 4 reads teamPlace[2 + 3 * 4] = teamPlace[14].
   */
  private byte placeOf(byte code, int size) {
    return teamPlace[code/10 - 1 + (code%10 - 1) * size];
  }

  /**
   * Team ids of the user and the opponent; teamEnemy is -1 while start and simulateDays search for
   * the next opponent.
   */
  public byte teamPlayer = 0, teamEnemy = 0;
  /**
   * Goals of the current match, shootout goals included.
   */
  private byte playerGoals = 0, enemyGoals = 0;

  /**
   * Credits a goal by where the puck is. Without swapSides the user's team occupies slots 6 to 11
   * and defends the lower goal, so a puck past the centre line (y > fw) is an opponent goal;
   * swapSides flips this.
   */
  private void scoreGoal() {
    boolean enemyScored = swapSides ? puck.y < fw: puck.y > fw ;
    if (enemyScored)
      enemyGoals++;
    else
      playerGoals++;
    
    setState(GS_GOAL);
    puck.goal();
  }

  /**
   * Handles keys by state. In play, '#' and FIRE start a charge and '*' passes or switches player.
   * Keys 1, 3, 7 and 9 push diagonally by (21, 22), about 30.4 in length, close to the 30 of the
   * arrow keys.
   */
  public void KEYPRESSED(int key) {
    int action = gameCanvas.getGameAction(key);

    switch (state) {
      case GS_PLAY:
        // Every branch of this switch returns, so control never falls through into GS_GOAL.
        switch (key) {
          case '#':
            startCharge(key);
            return;

          case '*':
            passOrSelect();
            return;

          case '1':
            keyHeld = true;
            plActive.addSpeed(-21, -22);
            return;

          case '3':
            keyHeld = true;
            plActive.addSpeed(21, -22);
            return;

          case '7':
            keyHeld = true;
            plActive.addSpeed(-21, 22);
            return;

          case '9':
            keyHeld = true;
            plActive.addSpeed(21, 22);
            return;

          default:
            switch (action) {
              case Canvas.UP:
                keyHeld = true;
                plActive.addSpeed(0, -30);
                return;

              case Canvas.LEFT:
                keyHeld = true;
                plActive.addSpeed(-30, 0);
                return;

              case Canvas.RIGHT:
                keyHeld = true;
                plActive.addSpeed(30, 0);
                return;

              case Canvas.DOWN:
                keyHeld = true;
                plActive.addSpeed(0, 30);
                return;

              case Canvas.FIRE:
                startCharge(key);
                return;
            }
            return;
        }

      case GS_GOAL:
        // skip replays
        if (action == Canvas.FIRE && gameType != GT_BULIT)
        {
          // FIRE also skips the replay and goes straight to a centre face-off; in a shootout the
          // key is ignored and the flow returns to drawBulit.
          returnPlayers(false);
          placePlayers( 0);
          setState(GS_TIMKA);
        }
        break;

      case GS_FOUL:
        // the offender starts serving in drawFoul's first phase
        if (action == Canvas.FIRE && phase > 0)
        {
          // remove foul time from player
          placePlayers( (puck.y < fw ? 1 : 3) + (puck.x > 1500 ? 1 : 0) );
          players[tribuneIndex].getTribunePlace(tribuneIndex);
          tribuneIndex = -1;
          setState( GS_TIMKA);
        }
        break;

      // FIRE skips the message and lines up the face-off at once.
      case GS_FACE_OFF:
    	  if (action == Canvas.FIRE)
    	  {
    	     placePlayers( (puck.y < fw ? 1 : 3) + (puck.x > 1500 ? 1 : 0) );
    		 setState(GS_TIMKA);
    	  }
        break;
    }
  }

  /**
   * Releasing the key that started a charge shoots with power chargeLevel * 2, from 0 to 40.
   */
  public void KEYRELEASED(int key) {
    if (state == GS_PLAY) {
      if (key == shotKey) {
        shoot(chargeLevel << 1);
        charging = false;
      }
    }

    if (keyHeld) {
      keyHeld = false;
    }
  } 

  // only for player
  private void shoot(int power) {
    // When the active player holds the puck, the current clip (the kick sound loaded in
    // drawMatchStart) starts before the shot; without the puck the same release calls takeOff.
    if (puck.user == plActive) {
      playSound();
      plActive.shotToGate( players, puck, swapSides? 1:0, power);
    }else{
      plActive.takeOff( players, puck);
    }    
  }
  
  /**
   * Loads all match images and advances the loading bar from 25 to 100, while loadPlayerImages
   * covers 10 and 20. Any failure is logged and stops the loading, which leaves the later images
   * null.
   */
  public void loadImages() {
    try {
      gateImages = CCanvas.loadSprites(
              Image.createImage("/img/gate.png"), 1, 2);
      gameCanvas.drawLoadingBar(25);
      // Border sheets: border0 gives the two side tiles (0 and 1), border1 the top and bottom
      // edges (2 and 3), and border2 to border5 the four corners (4 to 7).
      Image buf[]=CCanvas.loadSprites(
          Image.createImage("/img/border0.png"), 2, 1);
      gameCanvas.drawLoadingBar(30);
      for(byte i = 0; i < 2; i++)
        borderImages[i] = buf[i];
      gameCanvas.drawLoadingBar(35);
      buf = CCanvas.loadSprites(
         Image.createImage("/img/border1.png"), 2, 1);
      gameCanvas.drawLoadingBar(40);
      for(byte i = 0; i < 2; i++)
        borderImages[2 + i] = buf[i];
      gameCanvas.drawLoadingBar(45);
      for(byte i = 0; i < 4; i++)
        borderImages[4 + i] = Image.createImage("/img/border" + (2 + i) + ".png");
      gameCanvas.drawLoadingBar(50);

      // reference images
      texture = Image.createImage("/img/texture.png");
      gameCanvas.drawLoadingBar(55);
      roundImages[0] = Image.createImage("/img/round0.png");
      gameCanvas.drawLoadingBar(60);
      roundImages[1] = Image.createImage("/img/round1.png");
      gameCanvas.drawLoadingBar(65);
      roundImages[2] = Image.createImage("/img/round2.png");
      gameCanvas.drawLoadingBar(70);
      roundImages[3] = Image.createImage("/img/round3.png");
      gameCanvas.drawLoadingBar(75);
      scoreLine = Image.createImage("/img/scoreline.png");
      gameCanvas.drawLoadingBar(80);

      // text images
      for (int i = 0; i < 10; ++i)
        textImages[i] = Image.createImage("/img/text/" + i + ".png");
      
      gameCanvas.drawLoadingBar(85);

      timkaImages[0] = Image.createImage("/img/timka0.png");
      timkaImages[1] = Image.createImage("/img/timka1.png");
      gameCanvas.drawLoadingBar(90);
      timkaImages[2] = Image.createImage("/img/timka2.png");
      timkaImages[3] = Image.createImage("/img/timka3.png");
      gameCanvas.drawLoadingBar(95);
      timeTable = Image.createImage("/img/time_table0.png");
      gameCanvas.drawLoadingBar(100);
    } catch (Exception e) {
      System.err.println("CGame.loadImages(): " + e.toString());
    }
  }

  /**
   * Slot 0 loads the images for both teams, the user's team with true, and CCanvas.cleanMem runs
   * afterwards.
   */
  public void loadPlayerImages() {
    players[SLOT_0].loadImages(true, teamPlayer, gameCanvas);
    gameCanvas.drawLoadingBar(10);
    players[SLOT_0].loadImages(false, teamEnemy, gameCanvas);
    gameCanvas.drawLoadingBar(20);
    CCanvas.cleanMem();
  }

  // players of each team nearest to the opposite goal
  private void updateGmin(){
    // 72,000,000 exceeds any squared distance on the rink (3000² + 6000² = 45,000,000), so the
    // first player not skipped sets the minimum. Slots 0 to 4 measure to the lower goal at y 5600
    // and slots 6 to 10 to the upper goal at y 400; players both foulDone and ownAI are skipped.
    // If all are skipped, gmin keeps its old value.
    int mn = 72000000;
    int gateX = 1500, gate0Y = 5600;
    
    for (int j = 0; j < 5; j++) {
  	  if ((players[j].foulDone && players[j].ownAI))
  	    continue;
      int xx = players[j].x - gateX;
      int yy = players[j].y - gate0Y;

      int s2 = xx * xx + yy * yy; // dist2

      if (s2 < mn) {
          mn = s2;
          gmin0 = j;
      }
    }
    
    mn = 72000000;
    int gate1Y = 400;
    for (int j = 6; j < 11; j++) {
  	  if ((players[j].foulDone && players[j].ownAI))
  	    continue;
      int xx = players[j].x - gateX;
      int yy = players[j].y - gate1Y;

      int s2 = xx * xx + yy * yy; // dist2

      if (s2 < mn) {
        mn = s2;
        gmin1 = j;
      }
    }
  }
  
  /**
   * For the puck holder p1, finds the nearest other player in slots 0 to 4 and in slots 6 to 10,
   * skipping those both foulDone and ownAI, and stores them as partner or enemy according to
   * p1.teamTop. With p1 null nothing is written.
   */
  public void nearPlayer(CPlayer p1){
    int mn0 = 72000000;

    int min0 = -1,  min1 = -1; 

    if( p1 != null  ){
      for (int j = 0; j < 5; j++) {
    	  if ((players[j] == p1) || (players[j].foulDone && players[j].ownAI))
    	    continue;
        int xx = players[j].x - p1.x;
        int yy = players[j].y - p1.y;
        int s2 = xx * xx + yy * yy; // dist2

        if (s2 < mn0) {
            mn0 = s2;
            min0 = j;
        }
      }

      int mn1 = 72000000;
      for (int j = 6; j < 11; j++) {
    	  if ((players[j] == p1) || (players[j].foulDone && players[j].ownAI))
    	    continue;
        int xx = players[j].x - p1.x;
        int yy = players[j].y - p1.y;
        int s2 = xx * xx + yy * yy; // dist2

        if (s2 < mn1) {
          mn1 = s2;
          min1 = j;
        }
      }
      
      // A teamTop holder's partners come from slots 0 to 4. A range with no candidate gives slot
      // -1, and its distance is taken from the 72,000,000 sentinel.
      if(p1.teamTop){
    	  partnermin = min0;  
    	  enemymin = min1;
    	  partnerDist = CVector.sqrt(mn0);
    	  enemyDist = CVector.sqrt(mn1);
      }else{
    	  partnermin = min1;  
    	  enemymin = min0;
    	  partnerDist = CVector.sqrt(mn1);
    	  enemyDist = CVector.sqrt(mn0);
      }
    }
  }

  /**
   * Resets the tournament. teamPlayer must already be set, because advanceStage at gameNum 0
   * builds the user's group from it.
   */
  public void newGame(){
  	this.myGameNum = 0;
    // clear scores
    this.gameNum = 0;
    for (byte i = 0; i < teamCount; i++)
    	  teamScores[i] = 0;
    
    day = 0;
    matchType = advanceStage();

  }
  
  /**
   * Period number shown by drawClock: 1 to 3 in regular time, 1 to 2 in extra time, and 1 or 0
   * during a shootout attempt.
   */
  private byte period = 0;

  /**
   * Starts the next period: every player returns to the game, the clock limit is set (60 s in
   * extra time, 180 s otherwise), team sides follow the period's parity, and a centre face-off is
   * lined up.
   */
  private void startPeriod() {
    // prepare players and common settings
    period++;
    for (byte i = 0; i < plCount; i++)
      players[i].returnToGame( false);

    if(gameType == GT_EXTRA_TIME){
      timeLimit = 60;
      // The first extra period brings everyone back and takes slots 3 and 9, a forward of each
      // team, off the ice.
      if(period == 1){ 
        returnPlayers( true);
        players[3].gameOff( 3); 
        players[9].gameOff( 9); 
      }
    }else{
      intermission = true;
      timeLimit = 180; 
    }

    timeLeft = timeLimit;
    // prepare teammates
    swapSides = period % 2 == 1;
    // Odd periods put the user's team in slots 0 to 5 at the top; even periods put it in slots 6
    // to 11.
    if(swapSides)
    	for (byte i = 0; i < 6; i++) {
    		players[i].config(true, teamPlayer, playerRoles[i]);
    		players[i + 6].config(false, teamEnemy, playerRoles[i]);
    	}
    else
    	for (byte i = 0; i < 6; i++) {
      	  	players[i].config(false, teamEnemy, playerRoles[i]);
      	    players[i + 6].config(true, teamPlayer, playerRoles[i]);
    	}
    
    // Slot 12 belongs to no team (-1) and gets role 3.
    players[12].config( false, (byte)-1, (byte)3);
    placePlayers(0);
  }

  /**
   * Without the puck, the nearest team-mate takes over; with it, the active player passes, and a
   * goalkeeper's pass also hands control to the receiver unless pass returns -1.
   */
  private void passOrSelect() {
    if (puck.user != plActive)
      selectNearestTeammate(puck.x, puck.y);
    else
    {
      byte pN = plActive.pass(players, puck);
      if (plActive.type == 2 && pN != (-1) )
        plActive = players[pN];
    }
  }

  /**
   * Rebases the clock: the remaining time becomes the new limit and elapsed time counts from now,
   * so time before this call is dropped. drawMatchStart calls it as play resumes.
   */
  public void pause() {
    pauseStart = System.currentTimeMillis();
    timeLimit = timeLeft;
    foStart = System.currentTimeMillis();

    for (int i = 0; i < plCount; i++)
      players[i].pause();
  }

  /**
   * Plays the schedule day by day until day reaches upto, each day running games up to
   * gameDays[day] - 1. The user's own game is skipped without a result, and its opponent is noted
   * in teamEnemy.
   */
  private void simulateDays(int upto) {
    while (day < upto) {
      teamEnemy = -1;

      while (gameNum < gameDays[day]) {
        byte newOponent = simulateGame();
        if (newOponent != -1)
          teamEnemy = newOponent;
        gameNum++;
      }

      day++;
    }

    sortStandings();
  }

  /**
   * Simulates game gameNum for the current stage and returns the user's opponent if the user plays
   * in it, or -1 otherwise. Knockout stages play all their pairs in one call.
   */
  private byte simulateGame() {
    byte ret = -1;
    int team1, team2 ;

    switch (matchType) {
      case 0:
        // start game idx == gameID
        team1 = gameNum << 1;
        team2 = team1 + 1;
        team1 = gamePairs[team1];
        team2 = gamePairs[team2];

        if (team1 == teamPlayer) {
          return (byte) team2;
        }
        else
          if (team2 == teamPlayer) {
            return (byte) team1;
          } else
            cpuGameResult(team1, team2);
        break;

      case 1:
        team1 = gameNum << 1;
        team2 = team1 + 1;
        team1 = placeOf(gamePairs[team1], 4);
        team2 = placeOf(gamePairs[team2], 4);

        if (team1 == teamPlayer) {
          return (byte) team2;
        }
        else
          if (team2 == teamPlayer) {
            return (byte) team1;
          } else
            cpuGameResult(team1, team2);
        break;

      case 2:
        // Every pair without the user is decided here at once.
        for (byte i = 0; i < 4; i++) {
          team1 = i << 1;
          team2 = team1 + 1;
          team1 = Final[team1];
          team2 = Final[team2];

          if (team1 == teamPlayer)
            ret = (byte) team2;
          else
            if (team2 == teamPlayer)
              ret = (byte) team1;
            else {
              byte winner = cpuGameResult(team1, team2);
              // Keeps each pair ordered with the winner in the even slot and the loser in the odd
              // slot, which advanceStage and endMatch rely on. A level result (-1) keeps the order.
              if (winner == team2) {
                Final[(i << 1) + 1] = Final[(i << 1)];
                Final[(i << 1)] = winner;
              }
            }
        }
        return ret;

      case 3:
        for (byte i = 0; i < 2; i++) {
          team1 = i << 1;
          team2 = team1 + 1;
          team1 = Final[team1];
          team2 = Final[team2];

          if (team1 == teamPlayer)
            ret = (byte) team2;
          else
            if (team2 == teamPlayer)
              ret = (byte) team1;
            else {
              byte winner = cpuGameResult(team1, team2);
              if (winner == team2) {
                Final[(i << 1) + 1] = Final[(i << 1)];
                Final[(i << 1)] = winner;
              }
            }
        }
        return ret;

      case 4:
      case 5:
        // endMatch sets the bronze game and final pair, with the opponent in Final[1].
        return Final[1];
    }

    return -1;
  }


  /**
   * Puts the puck at the screen centre at once, without clamping; drawField clamps and eases from
   * there.
   */
  private void centerCamera()
  {
    camX = (gameCanvas.scrWidth >> 1)- MARGIN_X - convert(puck.x);
    camY = (gameCanvas.scrHeight >> 1) - MARGIN_Y - convert(puck.y);
  }

  
  /**
   * Only a loose puck can be captured. Slots 0 to 11 are tested in order, and the first that takes
   * the puck wins. A goalkeeper catch restarts the hold timer, and a catch by the user's team
   * moves control to the catcher.
   */
  private boolean checkCapture() {
    boolean res = false;
    if (puck.user == null) {
      for (byte i = 0; i < 12; i++) {
        if (puck.checkLastUser(players[i])) {
          if (players[i].captured(puck)) {
            players[i].capturePuck(null, puck);
            if (players[i].type == 2)
              foStart = System.currentTimeMillis();
            if (players[i].team == teamPlayer)
              plActive = players[i];
            
            res = true;
            break;
          }
        }
      }
    }
    return res;
  }

  /**
   * Pushes overlapping players apart along the line between them. skip is in steps of 1/256,
   * chosen so that the new gap is about 240 world units, since each player moves (30720 / dist -
   * 128) / 256 of the offset. Example: dist 120 gives skip 128, each player moves half the offset,
   * and the gap doubles to 240.
   */
  private void separatePlayers() {
    int xx, yy, dist, mn, skip, passes;

    // separate collided players
    for (int i = 0; i < plCount; i++)
    {
      passes = 0;

      for (int j = i + 1; j < plCount; j++)
      {
        mn = players[i].radius + players[j].radius;

        if (Math.abs(xx = players[i].x - players[j].x) <= mn)
          if (Math.abs(yy = players[i].y - players[j].y) <= mn)
          {
            dist = CVector.sqrt((long) xx * xx + (long) yy * yy);
            if (dist <= mn)
            {
              skip = 30720 / dist - 128;

              players[i].x += (skip * xx) >> 8;
              players[i].y += (skip * yy) >> 8;

              players[j].x -= (skip * xx) >> 8;
              players[j].y -= (skip * yy) >> 8;
              // recheck the rest from i + 1 after a push, limited number of times
              if (passes < 15) {
                // After a push, j restarts at i + 1 to recheck the rest, at most 15 times per i.
                j = i;
                passes++;
              }
            }
          }
      }
    }
  }

  /**
   * Drops all match image references; withLogo also closes the sound and releases the player
   * images, passing gate on.
   */
  public void release(boolean withLogo, boolean gate) {
    int i;

    if (withLogo) {
      releaseSound();
      players[0].releaseImages(gate);
    }
  
    for (i = 0; i < 8; i++)
      borderImages[i] = null;

    for(i = 0; i < 2; i++)
      gateImages[i] = null;
      
    texture = null;
    for (i = 0; i < 4; i++)
      roundImages[i] = null;
    scoreLine = null;
    for (i = 0; i < 10; i++)
      textImages[i] = null;

    for (i = 0; i < 4; i++)
      timkaImages[i] = null;

    timeTable = null;
  }
  
  /**
   * Brings penalized players back: every slot with all, otherwise only slots 0 to 5, or slots 6 to
   * 11 when the puck is in the lower half (y > 3000).
   */
  private void returnPlayers( boolean all) {
    // remove fouled player from time table
    byte startPlayer = 0, lastPlayer = 6;
    if (all)
      lastPlayer = 12;
    else
      if (puck.y > 3000)
      {
        startPlayer = 6;
        lastPlayer = 12;
      }

    for (int i = startPlayer; i < lastPlayer; i++)
      players[i].returnToGame( false);
  }

  /**
   * Books a finished game. The winner's skaters get move 4 and the team gets 3 points. A draw
   * gives group games 1 point each; a level knockout game goes to extra time after a championship
   * game, and to a shootout after extra time or any other type.
   */
  private void finishPeriod() {
    if (playerGoals > enemyGoals) {
      addTeamPoints( teamPlayer);
      teamScores[teamPlayer] += 3;
    }
    else
      if (playerGoals < enemyGoals) {
        addTeamPoints( teamEnemy);
        teamScores[teamEnemy] += 3;
      }else {
        switch (matchType) {
          case 0:
          case 1:
            teamScores[teamPlayer]++;
            teamScores[teamEnemy]++;
            break;
          case 2:
          case 3:
          case 4:
          case 5:
            if(gameType == GT_CHAMPIONSHIP){
              setType(GT_EXTRA_TIME);
              // period is set to 0 so that startPeriod raises it to 1, the first extra period.
              period=0;
              startPeriod();
              setState(GS_TIMKA);
            }
            else{
                // Every player is taken off; setupPenalty brings back only slots 5 and 6 for each
                // attempt.
                for(byte i = 0; i < plCount; i++)
                  players[i].gameOff(i);
                setType(GT_BULIT);
                shotCount = 0;
                setState(GS_BULIT);
                yanim = gameCanvas.scrHeight - scoreLine.getHeight();
                // xanim 100 is already past the 20-frame wait in drawBulit phase 2, so the first
                // shot is set up at once. These must follow setState, which zeroes them.
                xanim = 100;
                phase = 2;
            }
            break;
        }

    }
  }

  
  /**
   * Prepares one 5-second shootout attempt: slot 6 shoots from the centre spot with the puck, and
   * slot 5 keeps the upper goal at y 510. An even shotCount gives the shot to the user's team with
   * control on the shooter; an odd one gives it to the opponent with control on the goalkeeper.
   */
  private void setupPenalty() {
  	timeLimit = 5;
  	timeLeft = timeLimit;
  	players[6].foulDone = false;
  	players[6].ownAI = false;
  	players[6].col = true;
  	players[5].foulDone = false;
  	players[5].ownAI = false;
  	players[5].col = true;
  	
  	// swapSides is chosen so that scoreGoal credits a goal in the upper net to the shooting team:
  	// false counts it for the user, true for the opponent.
  	if( shotCount % 2 == 0){
  	 		swapSides = false;
  	 		period = 1;
  	  		players[6].config(true, teamPlayer, (byte)0);
  	  		players[5].config(false, teamEnemy, (byte)2);
  	  		plActive = players[6];

  		}else {
  	 		swapSides = true;
  	 		period = 0;
  	  		players[6].config(false, teamEnemy, (byte)0);
  	  		players[5].config(true, teamPlayer, (byte)2);
  	  		plActive = players[5];
  	  	}
  	players[6].x = 1500;
  	players[6].y = 3000;
	 	players[6].setMove( (byte) 1);
	 	players[6].setSpeed(0, 0);
  	 	players[6].setDir( (byte) 0);
  	 	puck.user = players[6];
  	 	players[6].tact( puck);

	 	players[5].x = 1500;
	 	players[5].y = 400 + 110;
	 	players[5].setSpeed(0, 0);
	 	centerCamera();	  
  }
  
  /**
   * Lines up a face-off, where 0 is the centre, 1 and 2 are the upper-left and upper-right spots,
   * and 3 and 4 the lower ones. Penalized players go to their places first, and slots marked
   * foulDone keep their position. Goalkeepers stay in goal and slot 12 stands on the spot. The
   * first free slot of each team takes the face-off 165 units above or below it, and the puck is
   * stopped, freed and hidden.
   */
  private void placePlayers(int facePos) { 
    int ftx, fty;

    for (byte j = 0; j < 12; ++j) {
      if (players[j].inFoul())
        players[j].getTribunePlace(j);
      players[j].setMove((byte) 0);
    }

    switch (facePos) {
      case 0:
        // center face off
        ftx = 1500;
        fty = 3000;
        // Slots 0 and 6 are left out here; findFreeIndex below normally places them on the spot.
        for (byte i = 1; i < 6; ++i) {
          if (!players[i].foulDone) {
            players[i].x = startCoords[i << 1];
            players[i].y = startCoords[(i << 1) + 1];
            players[i].setDir( (byte) 1);
            players[i].setMove( (byte) 0);
          }
          int j = i + 6;
          if (!players[j].foulDone) {
            players[j].x = startCoords[j << 1];
            players[j].y = startCoords[(j << 1) + 1];
            players[j].setDir( (byte) 0);
            players[j].setMove( (byte) 0);
          }
        }
        players[12].x = 1500;
        players[12].y = 3000;
        players[12].setSide(1);
        puck.x = 1500;
        puck.y = 3000;
        break;

      default:
        // Example: facePos 3 gives the spot (800, 5000).
        ftx = facePos % 2 == 1 ? 800 : 2200;
        fty = facePos < 3 ? 1000 : 5000;
        // Lower zone: the slot groups swap tables and y is mirrored, so slot 6 + i uses pair 12 +
        // i and slot i uses pair 18 + i, both at fh - y. Example: slot 7 gets (400, 6000 - 560) =
        // (400, 5440).
        if(facePos > 2){
          // bottom zone: mirrored coordinates
          for(int i = 0; i < 5; i++){
            int idx = 12 + i;
            int slot1 = i + 6;
            if(!players[slot1].foulDone){
              players[slot1].x = startCoords[idx << 1];
              players[slot1].y = fh - startCoords[(idx << 1) + 1];
              players[slot1].setDir( (byte) 0);
              players[slot1].setMove( (byte) 0);
            }
            idx += 6;
            int slot2 = i;
            if(!players[slot2].foulDone){
              players[slot2].x = startCoords[idx << 1];
              players[slot2].y = fh - startCoords[(idx << 1) + 1];
              players[slot2].setDir( (byte) 1);
              players[slot2].setMove( (byte) 0);
            }
          }
        }else{
          for(int i = 0; i < 5; i++){
            int idx = 12 + i;
            int slot1 = i;
            if(!players[slot1].foulDone){
              players[slot1].x = startCoords[idx << 1];
              players[slot1].y = startCoords[(idx << 1) + 1];
              players[slot1].setDir( (byte) 1);
              players[slot1].setMove( (byte) 0);
            }
            idx += 6;
            int slot2 = i + 6;
            if(!players[slot2].foulDone){
              players[slot2].x = startCoords[idx << 1];
              players[slot2].y = startCoords[(idx << 1) + 1];
              players[slot2].setDir( (byte) 0);
              players[slot2].setMove( (byte) 0);
            }
          }
        }
        puck.x = ftx;
        puck.y = fty;

        players[5].x = 1500;
        players[5].y = 530;
        players[5].setDir( (byte) 1);
        players[5].setMove( (byte) 0);

        players[11].x = 1500;
        players[11].y = 5470;
        players[11].setDir( (byte) 0);
        players[11].setMove( (byte) 0);

        players[12].x = ftx;
        players[12].y = fty;
        switch(facePos){
          case 1:
            players[12].setSide(0);
            break;
          case 2:
            players[12].setSide(1);
            break;
          case 3:
            players[12].setSide(0);
            break;
          case 4:
            players[12].setSide(1);
            break;
        }
        break;
    }
    
    players[12].setMove( (byte) 0);
    // An even facePos gives slot 12 direction 2 and side 1; an odd one gives direction 3 and side
    // 0.
    players[12].setDir( (byte)(facePos % 2 == 0 ? 2 : 3));      
    players[12].side = (byte)(facePos % 2 == 0 ? 1 : 0); 
    
    players[12].resetAI();

    puck.setSpeed(0, 0, 0, null);
    puck.user = null;
    puck.visible = false;
    
    byte player0 = findFreeIndex(0, 6), 
    		player1 = findFreeIndex(6, 12);
    
    players[player0].x = ftx;
    players[player0].y = fty - 160 - 5;
    players[player0].setDir( (byte) 1);
    players[player0].setMove( (byte) 1);
    players[player1].x = ftx;
    players[player1].y = fty + 160 + 5;
    players[player1].setDir( (byte) 0);
    players[player1].setMove( (byte) 1);

    // startMatch runs on the opponent's face-off player, with the user's player as its argument,
    // and control goes to the user's player; slots 0 to 5 are the user's team when swapSides is
    // set.
    if( swapSides)
    	players[player1].startMatch(player0);
    else players[player0].startMatch(player1);
    plActive = players[swapSides ? player0 : player1];
    centerCamera();
  }
  

  /**
   * Gives move 4 to each non-goalkeeper of the team; the caller adds the points.
   */
  private void addTeamPoints(byte team) {
    for (int i = 0; i < plCount; i++) {
      if (team == players[i].team) {
        if(players[i].type != 2)
          players[i].setMove( (byte) 4);
      }
    }
  }

  /**
   * Every state switch restarts the new state at phase 0 with xanim and yanim at 0; a caller that
   * wants other start values must set them afterwards, as finishPeriod and drawGoal do.
   */
  private void setState(byte id) {
    phase = 0;
    xanim = 0;
    yanim = 0;

    state = id;
  }

  public void setType(byte id) {
    gameType = id;
  }

  /**
   * Holds one clip at a time: playSound(int) replaces it and playSound() starts it.
   */
  private Player sound = null;

  private void releaseSound() {
    try {
      if (sound != null) {
        sound.close();
        sound = null;
      }
    } catch (Exception e) {
      System.err.println("CGame.releaseSound(): " + e.toString());
    }
  }

  // 0 - kick, 1 - whistle, 2 - goal
 private void playSound(int id) {
    // Replaces the current player with clip id, realizes it, hands its volume control to the menu
    // and sets a single play, without starting it. Failures are only logged.
    releaseSound();
    try {
      InputStream is = null;

      switch (id) {
        case 0:
          is = this.getClass().getResourceAsStream("/snd/kick.mid");
          break;

        case 1:
          is = this.getClass().getResourceAsStream("/snd/whistle.mid");
          break;

        case 2:
          is = this.getClass().getResourceAsStream("/snd/goal.mid");
          break;
      }

      sound = Manager.createPlayer(is, "audio/midi");
      sound.realize();
      menu.sndVolume = (VolumeControl) sound.getControl("VolumeControl");
      menu.setVolume();

      sound.setLoopCount(1);
    } catch (Exception e) {
      System.err.println("CGame.playSound(int): " + e.toString());
    }
  }

  /**
   * Starts the last loaded clip when sounds are on; any exception, including one from a missing
   * clip, is caught and logged.
   */
  private void playSound() {
  	if(menu.Sounds){
  		try {
  			sound.start();
  		} catch (Exception e) {
  			System.err.println("CGame.playSound(): " + e.toString());
  		}
  	}
  }
  
  /**
   * Sorts the user's group in Final by points, four teams in stage 0 and six in stage 1; other
   * stages are left as they are.
   */
  private void sortStandings() {
    switch (matchType) {
      case 0:
        sortTable(4, 1, Final);
        break;
      case 1:
        sortTable(6, 1, Final);
        break;
    }
  }

  /**
   * Exchange sort over groupCount consecutive groups of group_size team ids, highest points first,
   * with teamRating breaking ties. Example: two teams on 6 points rated 3500 and 3580 end with the
   * 3580 team first.
   */
  private void sortTable(int group_size, int groupCount, byte[] teams) {
    for (byte s = 0; s < groupCount; s++) {
      for(int i=0; i < group_size-1; i++) {
        for(int j=i + 1; j < group_size; j++){
          int i1 = s * group_size + i;
          int j1 = s * group_size + j;
          boolean swap = false;
          if (teamScores[teams[j1]] > teamScores[teams[i1]])
            swap = true;
          else{
            if(teamScores[teams[j1]] == teamScores[teams[i1]])
              if(teamRating[teams[j1]] > teamRating[teams[i1]])
                swap = true;
          } 
          if(swap){   
            byte tmp = teams[i1];
            teams[i1] = teams[j1];
            teams[j1] = tmp;
          }
        }
      }
    }

  }

  /**
   * Prepares the user's next match. In a championship it simulates whole days until one holds a
   * user game, which sets teamEnemy, and the rest of that day's games are played too. Then goals
   * and period reset, all players return, period 1 starts and the intro runs.
   */
  public void start() {
    if (gameType == GT_CHAMPIONSHIP) {
      // play out the schedule until the player's next opponent is found
      do {
        teamEnemy = -1;

        while (gameNum < gameDays[day]) {
          byte t = simulateGame();
          if (t != -1)
            teamEnemy = t;

          gameNum++;
        }

        day++;
      } while (teamEnemy == -1);
    }

    // select match holder
    playerGoals = enemyGoals = 0;
    period = 0;

    for (int i = 0; i < plCount; i++)
      players[i].returnToGame( true);

    startPeriod();
    setState( GS_INTRO);
  }

  /**
   * charging marks a shot being charged; intermission makes the next GS_MATCH_START show the
   * period message; swapSides puts the user's team in slots 0 to 5 and is set for odd periods.
   */
  private boolean charging = false, intermission = false, swapSides = false;

  /**
   * The key is always recorded, but charging starts only while the active player holds the puck.
   */
  private void startCharge(int shootType) {
    shotKey = shootType;
    if (puck.user == plActive) {
      chargeLevel = 0;
      charging = true;
    }
  }

  /**
   * Picks the user's team-mate nearest to (xx, yy) within 9000 world units, skipping the active
   * player and goalkeepers; if none qualifies, control stays where it is.
   */
  private void selectNearestTeammate(int xx, int yy) {
    byte id = -1;
    int dist, mn = 9000;

    for (byte i = 0; i < plCount; i++) {
      if (teamPlayer == players[i].team) {
        if (players[i] != plActive && players[i].type != 2) {
          dist = CVector.dist(xx, yy, players[i].x,
              players[i].y);
          if (dist < mn) {
            id = i;
            mn = dist;
          }
        }
      }
    }

    if (id != -1)
      plActive = players[id];
  }

  /**
   * True while the puck is in the upper half; set by checkNearest.
   */
  public static boolean puckUp;

  /**
   * Advances the world by one frame. With bUpdatePlayers it also charges the shot, updates the
   * clock, the nearest-player statics and the aim modes, runs AI for every player except the
   * active one and checks for penalties. Then all players move, slots 0 to 11 collide, overlaps
   * are pushed apart and the puck moves.
   */
  private void updateWorld(boolean bUpdatePlayers) {
    pulseBlink();

    if(bUpdatePlayers){
      // charging powerbar
      if (charging) {
        if (chargeLevel < (maxStatVal << 1))
          chargeLevel++;

        if (puck.user != plActive)
          charging = false;
      }

      updateTimer();
      checkNearest();
      updateGmin(); 

      if( puck.user != null)
        nearPlayer(puck.user);
      else 
        nearPlayer(null );
      updateAim();

      // player tact
      for (byte i = 0; i < plCount; i++) {
        if (players[i] != plActive)
          players[i].tactAI(i, players, puck);

    	  // A player that is foulDone and not on its own AI, while its team holds the puck, starts
    	  // GS_FOUL; if several qualify, the last slot checked becomes tribuneIndex.
    	  if (players[i].foulDone && !players[i].ownAI && 
    				puck.user != null && puck.user.team == players[i].team){
          setState(GS_FOUL);
          tribuneIndex = i;
        }
      }
      
    }

    for (byte i = 0; i < plCount; i++)
      players[i].tact(i, players, puck); 

    for (int i = 0; i < 11; i++) {
      for (int j = i + 1; j < 12; j++) {
        players[i].collision(players[j]);
      }
    }

    separatePlayers();

    if (puck.user == null)
    {
      // Goals and captures count only in full updates; during overlays the puck just moves.
      if (bUpdatePlayers)
      {
        // check goal
        if (puck.tact())
          scoreGoal();
        else checkCapture();
      }else{
        puck.tact();
      }
    }
    else
    {
      puck.user.tact(puck);
      // A goalkeeper holding the puck more than 3000 ms after foStart forces a face-off.
      if (puck.user.type == 2 && bUpdatePlayers){
        if ((System.currentTimeMillis() - foStart) > 3000) 
          setState(GS_FACE_OFF);
      }
    }

  }

  /**
   * timeLimit is the number of seconds left when pause last rebased the clock; timeLeft is
   * recomputed from it.
   */
  private int timeLimit = 0;
  private int timeLeft = 0;

  /**
   * Frame counter from 0 to 15 for the timka animation in drawTransition.
   */
  private byte animIndex = 0;
  
  /**
   * Seconds left: timeLimit minus the whole seconds since pauseStart. Example: a limit of 180 with
   * 65,400 ms gone gives 115. Returns true at 0 or below.
   */
  private boolean updateTimer() {
    timeLeft = (int)(timeLimit - (System.currentTimeMillis() - pauseStart) / 1000);
    return timeLeft <= 0;
  }

  // players of each team nearest to the puck
  private void checkNearest() {
    // Uses the same sentinel as updateGmin. Slots 0 to 4 give min0 and slots 6 to 10 give min1,
    // skipping players that are both foulDone and ownAI; when none is left, the previous slot is
    // kept.
    int mn = 72000000;

    for (int i = 0; i < 5; i++) {
      if ((players[i].foulDone && players[i].ownAI))
  	    continue;

      int xx = players[i].x - puck.x;
      int yy = players[i].y - puck.y;

      int s2 = xx * xx + yy * yy; // dist2

      if (s2 < mn) {
          mn = s2;
          min0 = i;
      }
    }

    mn = 72000000;
    for (int i = 6; i < 11; i++) {
      if ((players[i].foulDone && players[i].ownAI))
  	    continue;
      int xx = players[i].x - puck.x;
      int yy = players[i].y - puck.y;

      int s2 = xx * xx + yy * yy; // dist2

      if (s2 < mn) {
        mn = s2;
        min1 = i;
      }
    }
    // puckUp is true while the puck is in the upper half.
    if(puck.y < fw){
      puckUp = true;
    }else
      puckUp = false;
  }
}
