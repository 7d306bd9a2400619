import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas: an off-screen buffer, the frame loop, the keys and the text drawing
 * that CGame and CMenu share.
 */
public class CCanvas extends Canvas implements Runnable {

  public int scrWidth = 0, scrHeight = 0;
  public Graphics scrGrap = null;
  public char[] chars = new char[8];
  public int hFont = 0;

  public CMidlet midlet = null;
  public CMenu menu = null;
  public CGame game = null;

  private static final int FRAME_DELAY = 60;
  private static final int TEXT_COLOR = 0xffffff;

  private Image buffer = null;
  private Font font = null;
  private Thread thread = null;
  private boolean running = false;
  // the soft keys' codes: in full screen they come as keys, and either is Back
  private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

  public CCanvas(CMidlet midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
    scrWidth = getWidth();
    scrHeight = getHeight();
    buffer = Image.createImage(scrWidth, scrHeight);
    scrGrap = buffer.getGraphics();
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    scrGrap.setFont(font);
    hFont = font.getHeight();

    menu = new CMenu(this);
    game = new CGame(this, menu);
    menu.game = game;
    menu.loadImages();
    menu.setType((byte) 0);
  }

  public void start() {
    if (thread == null) {
      running = true;
      thread = new Thread(this);
      thread.start();
    }
  }

  public void stop() {
    running = false;
    thread = null;
  }

  public void run() {
    while (running) {
      long t = System.currentTimeMillis();
      frame();
      long wait = FRAME_DELAY - (System.currentTimeMillis() - t);
      try {
        Thread.sleep(wait > 0 ? wait : 1);
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * One frame: the menu while it shows a screen, else the game; then the buffer is shown.
   */
  public void frame() {
    synchronized (this) {
      scrGrap.setClip(0, 0, scrWidth, scrHeight);
      if (menu.shown)
        menu.draw();
      else
        game.draw();
    }
    repaint();
    serviceRepaints();
  }

  protected void paint(Graphics g) {
    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  protected void keyPressed(int key) {
    synchronized (this) {
      if (key == SOFT_LEFT || key == SOFT_RIGHT) {
        if (menu.shown)
          menu.back();
        else
          game.commandAction(true);
      } else if (menu.shown)
        menu.keyPressed(key);
      else
        game.KEYPRESSED(key);
    }
  }

  /**
   * A held arrow or diagonal keeps pushing; FIRE, # and * act once a press.
   */
  protected void keyRepeated(int key) {
    if (key != '#' && key != '*' && getGameAction(key) != FIRE)
      keyPressed(key);
  }

  protected void keyReleased(int key) {
    synchronized (this) {
      if (!menu.shown)
        game.KEYRELEASED(key);
    }
  }

  public void drawString(String s, int x, int y, int anchor) {
    scrGrap.setFont(font);
    scrGrap.setColor(TEXT_COLOR);
    scrGrap.drawString(s, x, y, anchor);
  }

  public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
    scrGrap.setFont(font);
    scrGrap.setColor(TEXT_COLOR);
    scrGrap.drawChars(data, offset, length, x, y, anchor);
  }

  /**
   * A filled triangle in the current colour, its tip at (x, y), pointing up (0), down (1), left
   * (2) or right (3), size px long.
   */
  public void drawTriagle(int x, int y, int dir, int size) {
    switch (dir) {
      case 0:
        scrGrap.fillTriangle(x, y, x - size, y + size, x + size, y + size);
        break;
      case 1:
        scrGrap.fillTriangle(x, y, x - size, y - size, x + size, y - size);
        break;
      case 2:
        scrGrap.fillTriangle(x, y, x + size, y - size, x + size, y + size);
        break;
      case 3:
        scrGrap.fillTriangle(x, y, x - size, y - size, x - size, y + size);
        break;
    }
  }

  /**
   * Loading runs inside one frame, so the bar is drawn and shown at once.
   */
  public void drawLoadingBar(int percent) {
    int w = scrWidth - 40, h = 8;
    int x = 20, y = (scrHeight - h) >> 1;
    scrGrap.setClip(0, 0, scrWidth, scrHeight);
    scrGrap.setColor(0);
    scrGrap.fillRect(0, 0, scrWidth, scrHeight);
    scrGrap.setColor(0xffffff);
    scrGrap.drawRect(x, y, w, h);
    scrGrap.fillRect(x + 2, y + 2, (w - 3) * percent / 100, h - 3);
    drawString("Загрузка...", scrWidth >> 1, y - 4, Graphics.BOTTOM | Graphics.HCENTER);
    repaint();
    serviceRepaints();
  }

  /**
   * Cuts a sheet into cols x rows equal frames, row by row.
   */
  public static Image[] loadSprites(Image sheet, int cols, int rows) {
    int w = sheet.getWidth() / cols, h = sheet.getHeight() / rows;
    Image[] frames = new Image[cols * rows];
    for (int r = 0; r < rows; r++)
      for (int c = 0; c < cols; c++)
        frames[r * cols + c] = Image.createImage(sheet, c * w, r * h, w, h, 0);
    return frames;
  }

  public static void cleanMem() {
    System.gc();
  }
}
