/*
 * Draws the current menu screen into the canvas's off-screen graphics and turns keys into screen
 * changes or calls into the game. The byte type picks the screen and sel its highlighted row.
 * setType resets sel and raises shown, which the canvas checks every frame and key to choose
 * between the menu and the game. The list screens share items() for both drawing and wrapping
 * UP/DOWN, and the team screens step teams through nextTeam. A chosen championship or friendly is
 * written into the game's fields, and clearing shown hands frames and keys over to the game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

/**
 * The menu screens: main menu (0), championship team choice (1), settings (2), friendly set-up
 * (7), pause (11) and the championship table between matches (12). It also keeps the sound and
 * replay settings the game reads.
 */
public class CMenu {

  /**
   * Values stored in type; items() returns a row list only for MAIN, PAUSE and SETTINGS, and the
   * other screens draw their own layout.
   */
  private static final byte MAIN = 0, TEAM = 1, SETTINGS = 2, FRIENDLY = 7, PAUSE = 11,
      TABLE = 12;
  private static final String[] mainItems =
      { "Чемпионат", "Товарищеский матч", "Настройки", "Выход" };
  private static final String[] pauseItems = { "Продолжить", "Выход" };
  private static final int BG_COLOR = 0x102040, BAR_COLOR = 0x3060a0;
  private static final int CENTER_TOP = Graphics.TOP | Graphics.HCENTER;

  public boolean Sounds = true, Replay = true;
  public VolumeControl sndVolume = null;
  public boolean shown = false;
  public CGame game = null;

  private CCanvas canvas = null;
  private byte type = MAIN, sel = 0;
  private int volume = 60;
  /**
   * team serves the championship screen, own and opp the friendly one; they start different and
   * nextTeam keeps them apart.
   */
  private byte team = 0, own = 0, opp = 1;
  private Image[] flags = null;
  private Image row = null;

  public CMenu(CCanvas canvas) {
    this.canvas = canvas;
  }

  public void loadImages() {
    try {
      // The 4 x 4 sheet gives 16 flags indexed by team id; if loading fails, flags stays null and
      // drawTeam leaves the flag out.
      flags = CCanvas.loadSprites(Image.createImage("/img/flags/all.png"), 4, 4);
      row = Image.createImage("/img/menu_row.png");
    } catch (Exception e) {
      System.err.println("CMenu.loadImages(): " + e);
    }
  }

  public void setVolume() {
    if (sndVolume != null)
      sndVolume.setLevel(volume);
  }

  public void setType(byte type) {
    this.type = type;
    sel = 0;
    shown = true;
  }

  private String[] items() {
    switch (type) {
      case MAIN:
        return mainItems;
      case PAUSE:
        return pauseItems;
      case SETTINGS:
        // Built anew on each call so the labels show the current values.
        return new String[] { "Звук: " + (Sounds ? "Вкл" : "Выкл"), "Громкость: " + volume,
            "Повторы: " + (Replay ? "Вкл" : "Выкл"), "Назад" };
    }
    return null;
  }

  public void draw() {
    Graphics g = canvas.scrGrap;
    int w = canvas.scrWidth, h = canvas.scrHeight, hf = canvas.hFont;
    g.setColor(BG_COLOR);
    g.fillRect(0, 0, w, h);

    switch (type) {
      case TABLE:
        game.drawGroup(row);
        break;

      case TEAM:
        canvas.drawString("Чемпионат", w >> 1, 6, CENTER_TOP);
        drawTeam(team, 20 + hf);
        // Row k sits at 60 + 2 * hFont + k * (hFont + 6); with hFont 12, row 1 is at 102. The stat
        // comes from the flat teamStat array at team * teamStatCount + k.
        for (int k = 0; k < CGame.teamStatCount; k++) {
          int y = 60 + 2 * hf + k * (hf + 6);
          canvas.drawString(CGame.teamStatName[k], 8, y, Graphics.TOP | Graphics.LEFT);
          game.drawStatLine(w - 45, y + ((hf - 8) >> 1), 8,
              CGame.teamStat[team * CGame.teamStatCount + k]);
        }
        break;

      case FRIENDLY:
        canvas.drawString("Товарищеский матч", w >> 1, 6, CENTER_TOP);
        int bh = 3 * hf + 20;
        for (int i = 0; i < 2; i++) {
          int y = 16 + hf + i * (bh + 8);
          if (sel == i) {
            g.setColor(BAR_COLOR);
            g.fillRect(0, y, w, bh);
          }
          canvas.drawString(i == 0 ? "Ваша команда" : "Соперник", w >> 1, y + 2, CENTER_TOP);
          drawTeam(i == 0 ? own : opp, y + hf + 6);
        }
        break;

      default:
        String[] list = items();
        canvas.drawString(type == MAIN ? "Меню" : type == PAUSE ? "Пауза" : "Настройки",
            w >> 1, 6, CENTER_TOP);
        // The list is centred vertically: with h 208, four rows and hFont 12, rh is 20 and the
        // first row starts at (208 - 80) / 2 = 64.
        int rh = hf + 8, y = (h - list.length * rh) >> 1;
        for (int i = 0; i < list.length; i++, y += rh) {
          if (sel == i) {
            g.setColor(BAR_COLOR);
            g.fillRect(0, y, w, rh);
          }
          canvas.drawString(list[i], w >> 1, y + 4, CENTER_TOP);
        }
        break;
    }
  }

  /**
   * Flag and full name centred from y down, with arrows at the screen edges for LEFT/RIGHT.
   */
  private void drawTeam(int id, int y) {
    // The arrows sit halfway down the 15 + hFont block of flag and name, e.g. y + 13 when hFont is
    // 12.
    int w = canvas.scrWidth, mid = y + ((11 + 4 + canvas.hFont) >> 1);
    if (flags != null)
      canvas.scrGrap.drawImage(flags[id], w >> 1, y, CENTER_TOP);
    // teamName holds two strings per team; the second one, at index id * 2 + 1, is shown here.
    canvas.drawString(CGame.teamName[id * 2 + 1], w >> 1, y + 15, CENTER_TOP);
    canvas.scrGrap.setColor(0xffffff);
    canvas.drawTriagle(6, mid, 2, 5);
    canvas.drawTriagle(w - 6, mid, 3, 5);
  }

  private static byte nextTeam(byte id, int step, int skip) {
    // Adding teamCount before the modulo keeps a backward step non-negative: with 16 teams, id 0
    // and step -1 give 15. A skip of -1 never matches, so only the friendly screen ever steps past
    // a team.
    do
      id = (byte) ((id + step + CGame.teamCount) % CGame.teamCount);
    while (id == skip);
    return id;
  }

  public void keyPressed(int key) {
    int action = 0;
    // The digit keys map straight to directions; any other key goes to getGameAction, and a code
    // it rejects with IllegalArgumentException is ignored.
    switch (key) {
      case '2':
        action = Canvas.UP;
        break;
      case '8':
        action = Canvas.DOWN;
        break;
      case '4':
        action = Canvas.LEFT;
        break;
      case '6':
        action = Canvas.RIGHT;
        break;
      case '5':
        action = Canvas.FIRE;
        break;
      default:
        try {
          action = canvas.getGameAction(key);
        } catch (IllegalArgumentException e) {
          return;
        }
    }
    boolean fire = action == Canvas.FIRE;
    int step = action == Canvas.LEFT ? -1 : action == Canvas.RIGHT ? 1 : 0;

    String[] list = items();
    if (list != null && (action == Canvas.UP || action == Canvas.DOWN)) {
      // Adding length - 1 steps back with wrap: sel 0 of 4 rows becomes 3. The return keeps
      // UP/DOWN away from the per-screen code below.
      sel = (byte) ((sel + (action == Canvas.UP ? list.length - 1 : 1)) % list.length);
      return;
    }

    switch (type) {
      case MAIN:
        if (fire) {
          if (sel == 3)
            canvas.midlet.notifyDestroyed();
          else
            setType(sel == 0 ? TEAM : sel == 1 ? FRIENDLY : SETTINGS);
        }
        break;

      case TEAM:
        if (step != 0)
          team = nextTeam(team, step, -1);
        else if (fire) {
          // newGame does not clear a game over left by an earlier championship.
          game.gameOver = false;
          game.teamPlayer = team;
          game.setType(CGame.GT_CHAMPIONSHIP);
          game.newGame();
          setType(TABLE);
        }
        break;

      case FRIENDLY:
        // The friendly screen has no item list, so UP/DOWN only toggle between its two halves
        // here.
        if (action == Canvas.UP || action == Canvas.DOWN)
          sel ^= 1;
        else if (step != 0) {
          if (sel == 0)
            own = nextTeam(own, step, opp);
          else
            opp = nextTeam(opp, step, own);
        } else if (fire) {
          game.teamPlayer = own;
          game.teamEnemy = opp;
          // a friendly is no stage of the championship: a draw stays a draw
          game.matchType = 0;
          startMatch(CGame.GT_FRIENDLY);
        }
        break;

      case SETTINGS:
        if (sel == 1 && step != 0) {
          // Steps of 10 clamped to 0..100: at 100, RIGHT stays at 100.
          volume = Math.max(0, Math.min(100, volume + step * 10));
          setVolume();
        } else if (fire) {
          if (sel == 0)
            Sounds = !Sounds;
          else if (sel == 2)
            Replay = !Replay;
          else if (sel == 3)
            setType(MAIN);
        }
        break;

      case PAUSE:
        if (fire) {
          if (sel == 0)
            resume();
          else {
            game.release(true, true);
            setType(MAIN);
          }
        }
        break;

      case TABLE:
        if (fire) {
          // Once the game reports gameOver, fire hides the menu; otherwise it starts the next
          // championship match.
          if (game.gameOver)
            shown = false;
          else
            startMatch(CGame.GT_CHAMPIONSHIP);
        }
        break;
    }
  }

  /**
   * start() finds the championship opponent that loadPlayerImages needs.
   */
  private void startMatch(byte gameType) {
    game.setType(gameType);
    game.start();
    game.loadPlayerImages();
    game.loadImages();
    // Cleared last, so the canvas's next frame draws the game only after its images have loaded.
    shown = false;
  }

  private void resume() {
    game.pause();
    shown = false;
  }

  /**
   * On MAIN and TABLE the soft keys do nothing.
   */
  public void back() {
    switch (type) {
      case TEAM:
      case FRIENDLY:
      case SETTINGS:
        setType(MAIN);
        break;
      case PAUSE:
        resume();
        break;
    }
  }
}
