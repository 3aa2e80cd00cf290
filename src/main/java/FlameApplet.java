/*
 * Runs a background loop that pulls 50 simulated particles toward the mouse and, while the left
 * button is held, subtracts an orange tint from a white canvas at each particle's position, so the
 * trails show as darkening strokes. Mouse handlers write the pointer position and button flags
 * into the applet's fields, and the loop reads them every frame. ParticleField keeps per-pixel
 * colour in fixed point (channel times 256) and paints each changed pixel straight into the
 * offscreen buffer, which paint copies to the screen. init must run before start, because the loop
 * uses both the buffer and the field.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.net.MalformedURLException;
import java.net.URL;

public class FlameApplet extends Applet implements Runnable 
{
  /**
   * Worker running run(); it is null whenever no loop is active, and start checks this so that it
   * never launches a second thread.
   */
  Thread t;
  Image buffer;
  Graphics bufferGraphics;
  int width,height;
  
  boolean running   =true;
  boolean cursorHand=false;
  
  Font font;
  /**
   * Set only after the buffer is filled black, so that paint never draws an unprepared image.
   */
  int ready = 0;

  /**
   * Written by the AWT event handlers and read by the worker loop on every substep.
   */
  boolean mouseDown = false;
  boolean rightDown = false;
  int     mouseX    = 0;
  int     mouseY    = 0;
  
  ParticleField particles;
  
  public void init() 
  {
    width =size().width;
    height=size().height;
    
    font = new Font("Sans-Serif",Font.PLAIN,11);
    
    buffer = createImage(width,height);
    bufferGraphics = buffer.getGraphics();
    bufferGraphics.setFont(font);
    bufferGraphics.setColor(Color.black);
    bufferGraphics.fillRect(0,0,width,height);
    ready=1;
    
    particles = new ParticleField(width,height);
    
    addMouseListener      (new MousePressHandler(this) );
    addMouseMotionListener(new MouseMoveHandler (this) );
  }
  
  public void start() 
  {
    if (t == null) 
    {
      running=true;
      t = new Thread(this);
      t.start();
    }
  }

  public void stop() 
  {
    if (t != null) 
    {
      t.stop();
      t = null;
      running=false;
    }
  }

  /**
   * The buffer covers the whole area, so skipping the default background clear avoids flicker.
   */
  public void update(Graphics g) 
  {
    // skip clear screen
    paint(g);
  }
  
  public void paint(Graphics g) 
  {
    if(ready>=1)
      g.drawImage(buffer,0,0,this);
  }
  
  public void run() 
  {
    int count   = 50    ;
    double[] x  = new double[count];
    double[] y  = new double[count];
    double[] vx = new double[count];
    double[] vy = new double[count];
    double[] m  = new double[count];
    
    double timeDelta=0.00003;  
  
    for(int i=0;i<count;i++) 
    {
      x [i]=0;
      y [i]=0;
      vx[i]=0;
      vy[i]=0;
      // Mass grows with the index: i=0 gives 5 and i=49 gives 29.5. Heavier particles respond more
      // strongly to the same pull, so the particles spread apart instead of moving as one.
      m [i]=(i+10)/2.0;
    }
        
    particles.clear(255,255,255);
    
    while (running)
    {
      // Ten substeps per frame. With the button held, that is 500 splats per frame.
      for(int j=0;j<10;j++)
      {
        for(int i=0;i<count;i++) 
        {
          // The pull is proportional to the distance from the pointer. The 0.99 damping below
          // stops the particles from orbiting forever.
          double ax=(mouseX-x[i])*0.3;
          double ay=(mouseY-y[i])*0.3;
        
          vx[i]+=ax*m[i];
          vy[i]+=ay*m[i];
          vx[i]*=0.99;
          vy[i]*=0.99;
          
          x[i]+=timeDelta*vx[i];
          y[i]+=timeDelta*vy[i];

          if(mouseDown)
            particles.addSplat(x[i],y[i],255,128,64,0.15);
        }
      }

      // White copies offset by one pixel in each diagonal, with the grey copy in the centre, give
      // outlined text. It is redrawn every frame because splats may paint over it.
      bufferGraphics.setColor(Color.white);
      bufferGraphics.drawString("www.splatter.example",width-77,height-6);
      bufferGraphics.drawString("www.splatter.example",width-77,height-8);
      bufferGraphics.drawString("www.splatter.example",width-79,height-6);
      bufferGraphics.drawString("www.splatter.example",width-79,height-8);
      bufferGraphics.setColor(new Color(140,140,140));
      bufferGraphics.drawString("www.splatter.example",width-78,height-7);
      
      // A right press resets every pixel to white and ends any active splatting.
      if(rightDown)
      {
        mouseDown=false;
        particles.clear(255,255,255);
        particles.render();
        repaint();
      }

      repaint();

      try 
      {
        // A 20 ms pause caps the loop at about 50 frames per second.
        Thread.sleep(20);
      } 
      catch (InterruptedException ex) 
      {}
    }
  }

  class ParticleField 
  {
    /**
     * Indexed [x][y] in units of 1/256. For example, clear(255,…) stores 65280.
     */
    protected int[][] red;
    protected int[][] green;
    protected int[][] blue;
    protected int width,height,px,py;

    public ParticleField(int width,int height) 
    {
      this.width  = width;
      this.height = height;
      red   = new int[this.width][this.height];
      green = new int[this.width][this.height];
      blue  = new int[this.width][this.height];
    }
    
    public void clear(int r,int g,int b) 
    {
      bufferGraphics.setColor(new Color(r,g,b));
      bufferGraphics.fillRect(0,0,FlameApplet.this.width,FlameApplet.this.height);
      
      for(py=0 ; py<height ; py++)
      for(px=0 ; px<width  ; px++)
      {
        red  [px][py]=r*256;
        green[px][py]=g*256;
        blue [px][py]=b*256;
      }
    }
    
    public void render() 
    {
      for(py=0 ; py<height ; py++)
      for(px=0 ; px<width  ; px++)
      {
        bufferGraphics.setColor(new Color(
          red  [px][py]/256,
          green[px][py]/256,
          blue [px][py]/256));
        bufferGraphics.fillRect(px,py,1,1);
      }
    }
    
    public void addSplat(double X,double Y,int r,int g,int b,double factor) 
    {
      // The strict bounds keep x1 and y1 inside the arrays, so a position exactly on 0 or past
      // width-1 is dropped.
      if(X> 0       && X<(FlameApplet.this.width -1)
      && Y> 0       && Y<(FlameApplet.this.height-1))
      {
        int x0 = (int)X;
        int x1 = x0+1;
        int y0 = (int)Y;
        int y1 = y0+1;
        // These are bilinear weights summing to 256*factor. For X=10.25, Y=20.5, factor 0.15:
        // w00=14.4, w01=4.8, w10=14.4, w11=4.8, which add up to 38.4.
        double w00 = (x1-X)*(y1-Y)*256*factor;
        double w01 = (1-(x1-X))*(y1-Y)*256*factor;
        double w10 = (x1-X)*(1-(y1-Y))*256*factor;
        double w11 = (1-(x1-X))*(1-(y1-Y))*256*factor;

        // The compound assignment narrows the double result back to int. For example, red at
        // (10,20) drops by 14.4*255=3672.
        red  [x0][y0] += -w00*r;
        // Channels only ever decrease from their cleared value, so clamping at zero keeps every
        // Color argument within 0 to 255.
        if(red[x0][y0]<0  ) red[x0][y0]=0;
        green[x0][y0] += -w00*g;
        if(green[x0][y0]<0) green[x0][y0]=0;
        blue [x0][y0] += -w00*b;
        if(blue[x0][y0]<0 ) blue[x0][y0]=0;

        red  [x1][y0] += -w01*r;
        if(red[x1][y0]<0) red[x1][y0]=0;
        green[x1][y0] += -w01*g;
        if(green[x1][y0]<0) green[x1][y0]=0;
        blue [x1][y0] += -w01*b;
        if(blue[x1][y0]<0) blue[x1][y0]=0;        

        red  [x0][y1] += -w10*r;
        if(red[x0][y1]<0) red[x0][y1]=0;
        green[x0][y1] += -w10*g;
        if(green[x0][y1]<0) green[x0][y1]=0;
        blue [x0][y1] += -w10*b;
        if(blue[x0][y1]<0) blue[x0][y1]=0;        

        red  [x1][y1] += -w11*r;
        if(red[x1][y1]<0) red[x1][y1]=0;
        green[x1][y1] += -w11*g;
        if(green[x1][y1]<0) green[x1][y1]=0;
        blue [x1][y1] += -w11*b;
        if(blue[x1][y1]<0) blue[x1][y1]=0;        

        // Only the four touched pixels are redrawn, each as a one-pixel line.
        bufferGraphics.setColor(
          new Color(red  [x0][y0]/256,
                    green[x0][y0]/256,
                    blue [x0][y0]/256));      
        bufferGraphics.drawLine(x0,y0,x0,y0);

        bufferGraphics.setColor(
          new Color(red  [x1][y0]/256,
                    green[x1][y0]/256,
                    blue [x1][y0]/256));      
        bufferGraphics.drawLine(x1,y0,x1,y0);

        bufferGraphics.setColor(
          new Color(red  [x0][y1]/256,
                    green[x0][y1]/256,
                    blue [x0][y1]/256));      
        bufferGraphics.drawLine(x0,y1,x0,y1);
      
        bufferGraphics.setColor(
          new Color(red  [x1][y1]/256,
                    green[x1][y1]/256,
                    blue [x1][y1]/256));      
        bufferGraphics.drawLine(x1,y1,x1,y1);
      }
    }    
  }

  static class MouseMoveHandler extends MouseMotionAdapter 
  {
    private final FlameApplet applet;
    MouseMoveHandler(FlameApplet applet) {this.applet=applet;}
  
    public void mouseMoved(MouseEvent e) 
    {
      applet.mouseX=e.getX();
      applet.mouseY=e.getY();
      
      // This is the bottom-right 83×21 area where the text is drawn. The cursorHand flag avoids
      // resetting the cursor on every move.
      if( applet.mouseY>applet.height-21 &&
          applet.mouseX>applet.width -83)
      {
        if( !applet.cursorHand )
        {
          applet.setCursor( new Cursor(Cursor.HAND_CURSOR) );
          applet.cursorHand=true;
        }
      }
      else
      {
        if( applet.cursorHand )
        {
          applet.setCursor( new Cursor(Cursor.DEFAULT_CURSOR) );
          applet.cursorHand=false;
        }
      }
    }

    /**
     * Dragging keeps the attractor following the pointer while a button is held.
     */
    public void mouseDragged(MouseEvent e) 
    {
      applet.mouseX=e.getX();
      applet.mouseY=e.getY();
    }
  }

  static class MousePressHandler extends MouseAdapter 
  {
    private final FlameApplet applet;
    MousePressHandler(FlameApplet applet) {this.applet=applet;}
  
    public void mousePressed(MouseEvent e)
    {
      applet.mouseX=e.getX();
      applet.mouseY=e.getY();
      
      // A press with button 3 counts as a right press; any other press sets mouseDown.
      if( ( e.getModifiers() & InputEvent.BUTTON3_MASK ) != 0 )
        applet.rightDown=true;
      else
        applet.mouseDown=true;
      
      // A left press inside the text area opens the page in a new window. A malformed address is
      // silently ignored.
      if (applet.mouseDown && applet.mouseY>applet.height-21 &&
                              applet.mouseX>applet.width -83) 
      {
        try 
        {
          URL url = new URL("http://www.splatter.example");
          AppletContext context = applet.getAppletContext();
          context.showDocument(url,"_blank");
        } 
        catch (MalformedURLException ex) {}
      }
    }
    
    /**
     * Releasing any button clears both flags, which stops both splatting and clearing.
     */
    public void mouseReleased(MouseEvent e)
    {
      applet.mouseDown=false;
      applet.rightDown=false;
    }
  }
}
