/*
 * Tests FlameApplet inside a real AWT Frame, using a dynamic proxy that implements both AppletStub
 * and AppletContext and records every showDocument call. Animation tests call start, inject mouse
 * events through dispatchEvent, then poll the applet's off-screen buffer or particle arrays until
 * the expected pixels appear or five seconds pass. setUp runs before each test and tearDown stops
 * the applet and disposes the frame. The splat tests call addSplat directly without starting the
 * animation, then check the fixed-point channel values and the rendered pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FlameAppletTest
{
  /**
   * WHITE is opaque white in the ARGB form that BufferedImage.getRGB returns.
   */
  static final int WIDTH = 400, HEIGHT = 300, WHITE = 0xffffffff;

  Frame frame;
  FlameApplet applet;
  // The host's part: the arguments of each showDocument call are recorded.
  final List<String> shown = new ArrayList<>();

  @Before
  public void setUp()
  {
    applet = new FlameApplet();
    // getAppletContext returns the proxy itself, so a showDocument call made on the context
    // reaches this same handler; every other method returns null.
    Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] {AppletStub.class, AppletContext.class},
      (proxy, method, args) ->
      {
        if (method.getName().equals("getAppletContext")) return proxy;
        if (method.getName().equals("showDocument")) shown.add(Arrays.toString(args));
        return null;
      });
    applet.setStub((AppletStub) host);
    frame = new Frame();
    frame.setLayout(null);
    frame.add(applet);
    applet.setBounds(0, 0, WIDTH, HEIGHT);
    frame.setSize(WIDTH + 100, HEIGHT + 100);
    frame.setVisible(true);
    applet.init();
  }

  @After
  public void tearDown()
  {
    applet.stop();
    frame.dispose();
  }

  /**
   * The condition is checked before the clock, so a condition that already holds never fails;
   * otherwise it is polled every 10 ms until 5000 ms have passed.
   */
  void waitFor(String what, BooleanSupplier condition) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean())
    {
      assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }

  void mouse(int id, int button, int x, int y)
  {
    // The modifier mask matches the button, so a drag carries the held-button state; NOBUTTON gets
    // mask 0.
    int mask = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK
             : button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : 0;
    applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), mask, x, y, 1,
                                        false, button));
  }

  int pixel(int x, int y)
  {
    return ((BufferedImage) applet.buffer).getRGB(x, y);
  }

  boolean inCorner(int x, int y)
  {
    // The corner is the bottom 20 rows (y from 280 to 299) and the rightmost 82 columns (x from
    // 318 to 399) with the 400x300 size; fieldWhite skips it and linkDrawn looks only inside it.
    return y > HEIGHT - 21 && x > WIDTH - 83;
  }

  boolean fieldWhite()
  {
    for (int y = 0; y < HEIGHT; y++)
      for (int x = 0; x < WIDTH; x++)
        if (!inCorner(x, y) && pixel(x, y) != WHITE) return false;
    return true;
  }

  boolean linkDrawn()
  {
    for (int y = 0; y < HEIGHT; y++)
      for (int x = 0; x < WIDTH; x++)
        if (inCorner(x, y) && pixel(x, y) != WHITE) return true;
    return false;
  }

  // Some pixel within 3 of (cx,cy) has lost more red than blue.
  boolean splattedNear(int cx, int cy)
  {
    for (int y = cy - 3; y <= cy + 3; y++)
      for (int x = cx - 3; x <= cx + 3; x++)
      {
        int rgb = pixel(x, y);
        // Splats in these tests use colour 255,128,64, which takes more off red than off blue, so
        // on a white field red drops below blue.
        if (((rgb >> 16) & 0xff) < (rgb & 0xff)) return true;
      }
    return false;
  }

  int[][] copyRed()
  {
    int[][] red = new int[WIDTH][];
    // Each column is cloned, so the result stays a fixed snapshot while the animation thread keeps
    // writing the live arrays.
    for (int x = 0; x < WIDTH; x++) red[x] = applet.particles.red[x].clone();
    return red;
  }

  void paintAt(int x, int y) throws InterruptedException
  {
    // Pressing two pixels to the left and dragging onto the point gives a held button that moves;
    // the button is released only after splats are seen.
    mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, x - 2, y);
    mouse(MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON1, x, y);
    waitFor("splats near the pointer", () -> splattedNear(x, y));
    mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, x, y);
  }

  @Test
  public void opensWhiteWithLinkInCorner() throws InterruptedException
  {
    applet.start();
    waitFor("white field with link", () -> fieldWhite() && linkDrawn());
  }

  @Test
  public void leftButtonPaintsUntilReleased() throws InterruptedException
  {
    applet.start();
    waitFor("white field", this::fieldWhite);
    paintAt(200, 150);
    Thread.sleep(100); // lets the frame that saw the button finish
    int[][] before = copyRed();
    // For 300 ms after the release, the red channel must not change anywhere.
    Thread.sleep(300);
    assertTrue("no splats after release", Arrays.deepEquals(before, copyRed()));
  }

  @Test
  public void rightButtonClearsField() throws InterruptedException
  {
    applet.start();
    waitFor("white field", this::fieldWhite);
    paintAt(200, 150);
    // The right button is pressed while the field still shows paint, so waiting for white shows
    // that the press cleared it.
    mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, 100, 100);
    waitFor("field cleared", this::fieldWhite);
    mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3, 100, 100);
  }

  @Test
  public void cornerShowsHandCursor()
  {
    applet.start();
    mouse(MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, WIDTH - 10, HEIGHT - 5);
    // (390,295) lies inside the link corner and (10,10) lies outside it.
    assertEquals(Cursor.HAND_CURSOR, applet.getCursor().getType());
    mouse(MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 10, 10);
    assertEquals(Cursor.DEFAULT_CURSOR, applet.getCursor().getType());
  }

  @Test
  public void cornerPressOpensLinkInNewWindow()
  {
    applet.start();
    mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, WIDTH - 10, HEIGHT - 5);
    mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, WIDTH - 10, HEIGHT - 5);
    mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 100, 100);
    mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 100, 100);
    // Only the corner press reaches showDocument, once, with the URL and the _blank target; the
    // press at (100,100) adds nothing.
    assertEquals(List.of("[http://www.splatter.example, _blank]"), shown);
  }

  @Test
  public void stopEndsAnimation() throws InterruptedException
  {
    applet.start();
    // After stop, join waits up to five seconds for the thread to exit.
    Thread animation = applet.t;
    assertTrue(animation.isAlive());
    applet.stop();
    animation.join(5000);
    assertFalse(animation.isAlive());
    // The host starts it again when the page is revisited.
    applet.start();
    // Painting after the restart shows that a fresh animation thread is running.
    paintAt(200, 150);
  }

  // Channel values of pixel (x,y) as stored, in fixed point.
  int[] stored(int x, int y)
  {
    FlameApplet.ParticleField f = applet.particles;
    // The channel arrays are indexed [x][y].
    return new int[] {f.red[x][y], f.green[x][y], f.blue[x][y]};
  }

  @Test
  public void splatSpreadsBilinearWeightsOverFourPixels()
  {
    applet.particles.clear(255, 255, 255);
    // Offsets 0.25 and 0.5 split the splat 0.75/0.25 over columns 10 and 11 and evenly over rows
    // 20 and 21, e.g. 0.15*256*0.75*0.5 = 14.4, so rows 20 and 21 store equal values.
    applet.particles.addSplat(10.25, 20.5, 255, 128, 64, 0.15);
    // weight 14.4 on x=10 and 4.8 on x=11, times each colour, taken off 65280 and truncated
    int[] heavy = {61608, 63436, 64358}, light = {64056, 64665, 64972};
    assertArrayEquals(heavy, stored(10, 20));
    assertArrayEquals(heavy, stored(10, 21));
    assertArrayEquals(light, stored(11, 20));
    assertArrayEquals(light, stored(11, 21));
    // Column 12 gets no weight and keeps 65280, which is 255*256.
    assertArrayEquals(new int[] {65280, 65280, 65280}, stored(12, 20));
    // Pixels are the stored values divided by 256 and truncated: 61608, 63436 and 64358 become
    // 240, 247 and 251 (f0 f7 fb), and 64056, 64665 and 64972 become fa fc fd.
    assertEquals(0xfff0f7fb, pixel(10, 20));
    assertEquals(0xfff0f7fb, pixel(10, 21));
    assertEquals(0xfffafcfd, pixel(11, 20));
    assertEquals(0xfffafcfd, pixel(11, 21));
  }

  @Test
  public void repeatedSplatsClampAtZero()
  {
    applet.particles.clear(255, 255, 255);
    // Even the lightest loss, 4.8*64 on blue, totals 92160 over 300 splats, more than 65280, so
    // every channel must stop at 0 rather than go negative.
    for (int i = 0; i < 300; i++)
      applet.particles.addSplat(10.25, 20.5, 255, 128, 64, 0.15);
    for (int[] p : new int[][] {{10, 20}, {11, 20}, {10, 21}, {11, 21}})
    {
      assertArrayEquals(new int[] {0, 0, 0}, stored(p[0], p[1]));
      assertEquals(0xff000000, pixel(p[0], p[1]));
    }
  }

  @Test
  public void splatsOnOrOutsideBorderChangeNothing()
  {
    applet.particles.clear(255, 255, 255);
    // The points lie on the outermost rows and columns or beyond them; the field must stay white
    // and no call may throw.
    double[][] points = {{0, 10}, {10, 0}, {WIDTH - 1, 10}, {10, HEIGHT - 1},
                         {-5, 10}, {10, -5}, {WIDTH + 3, 10}, {10, HEIGHT + 3}};
    for (double[] p : points)
      applet.particles.addSplat(p[0], p[1], 255, 128, 64, 0.15);
    assertTrue(fieldWhite());
  }
}
