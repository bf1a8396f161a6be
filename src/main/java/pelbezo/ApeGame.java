/*
 * A Slick2D game that draws a jointed ape in a cage and moves it in hops driven by the arrow keys;
 * the Escape key blows the cage bars apart. After Enter leaves the title screen, each update frame
 * does the same steps in order: advance or retire the current Action, apply gravity to the shared
 * vertical velocity vy, move the bars, then start a new Action from the held keys. Actions change
 * the game's vy, floor, body and apeScale directly. init must run first, because Actions and Bars
 * read the images and the bars list it fills.
 */
package pelbezo;

import java.util.LinkedList;
import java.util.List;

import org.newdawn.slick.AppGameContainer;
import org.newdawn.slick.BasicGame;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.Input;
import org.newdawn.slick.SlickException;

public class ApeGame extends BasicGame {
    /**
     * Resting y of the root body part; the gravity step in update clamps body.posY to this value,
     * and Escape lowers it to 340.
     */
    float floor=305;

    /**
     * Runs until isDone is true, with update called once per frame; render draws the action's icon
     * centered at (400,550) and draws nothing for a null image.
     */
    private abstract class Action {
       private Image image;
       public Action(Image img) {
	   image=img;
       }
       public void render() {
	   if(image!=null) {
	       image.drawCentered(400, 550);
	   }
       }
       public abstract void update(int delta);
       public abstract boolean isDone();
    }

    private class DoNothing extends Action {
	public DoNothing() {
	    super(null);
	}
	public void update(int delta) {
	}
	public boolean isDone() { return true; }
    }

    final float e=0.001f;
    /**
     * Tolerance test for floats: 0.0005 counts as tiny, 0.002 does not.
     */
    public boolean isTiny(float v) {
	if(v<=e && v>=-e) return true;
	return false;
    }

    /**
     * Holds after landing because the gravity step sets posY exactly to floor.
     */
    private boolean isOnFloor() {
	return isTiny(body.posY-floor);
    }

    /**
     * The constructor starts a hop with vy=-20; update then moves 2 px left per frame while
     * airborne, stopping at x=240.
     */
    private class Left extends Action {
	public Left() {
	    super(left);
	    vy=-20;
	}
	public void update(int delta) {
	    if(body.posX>240 && !isTiny(vy)) {
		body.posX-=2;
	    }
	}
	public boolean isDone() {
	    return isOnFloor() && isTiny(vy);
	}
    }

    private class Right extends Action {
	public Right() {
	    super(right);
	    vy=-20;
	}
	public void update(int delta) {
	    if(body.posX<560 && !isTiny(vy)) {
		body.posX+=2;
	    }
	}
	public boolean isDone() {
	    return isOnFloor() && isTiny(vy);
	}
    }

    /**
     * A higher hop than Left or Right (vy=-24), with no sideways movement.
     */
    private class Up extends Action {
	public Up() {
	    super(up);
	    vy=-24;
	}
	public void update(int delta) {
	}
	public boolean isDone() {
	    return isOnFloor() && isTiny(vy);
	}
    }

    /**
     * isDone never returns true, so once Escape starts, update accepts no further key actions.
     */
    private class Escape extends Action {
	public Escape() {
	    super(escape);
	    vy=-24;
	    floor=340;
	    for(Bar bar : bars) {
		bar.blow();
	    }
	}
	public void update(int delta) {
	    // The ape shrinks only once it starts falling (vy positive), after Escape has lowered the
	    // floor to 340.
	    if(vy>0) {
		apeScale=0.7f;
	    }
	}
	public boolean isDone() {
	    return false;
	}
    }

    /**
     * DoNothing reports done at once, so the first key press is accepted.
     */
    Action currentAction=new DoNothing();

    BodyPart head;
    BodyPart body;

    BodyPart lhand;
    BodyPart luarm;
    BodyPart llarm;

    BodyPart rhand;
    BodyPart ruarm;
    BodyPart rlarm;

    BodyPart lfoot;
    BodyPart luleg;
    BodyPart llleg;

    BodyPart rfoot;
    BodyPart ruleg;
    BodyPart rlleg;

    /**
     * Vertical speed of the body in pixels per frame, positive downward.
     */
    float vy=0;
    float apeScale=0.5f;

    Image left;
    Image right;
    Image up;
    Image down;
    Image escape;
    Image bar;
    Image cage;
    List<Bar> bars=new LinkedList<Bar>();

    /**
     * posX/posY give the joint position inside the parent's image, or the screen position for the
     * root; corX/corY give the pivot inside this part's own image.
     */
    private class BodyPart {
	public BodyPart parent;
	public Image image;
	public Float corX,corY;
	public Float posX,posY;
	public List<BodyPart> children=new LinkedList<BodyPart>();

	public BodyPart(Image img,BodyPart par,Float pX,Float pY,Float cX,Float cY) {
	    image=img; parent=par;
	    posX=pX; posY=pY;
	    corX=cX; corY=cY;
	    if(parent!=null) {
		parent.children.add(this);
	    }
	}

	public void render(float scale) {
	    Float x=getGlobalX(0,0,scale);
	    Float y=getGlobalY(0,0,scale);
	    image.draw(x,y,scale);
	    for(BodyPart child : children) {
		child.render(scale);
	    }
	}

	/**
	 * Walks up the tree and adds each scaled offset. For the head at scale 0.5,
	 * body.getGlobalY(9,..) = 0.5*(9-90)+305 = 264.5, so head y = 0.5*(0-79)+264.5 = 225.
	 */
	private Float getGlobalY(float posX,float posY,float scale) {
	    return scale*(posY-corY)+
		(parent!=null ? parent.getGlobalY(this.posX,this.posY,scale) : this.posY);
	}

	private Float getGlobalX(float posX,float posY,float scale) {
	    return scale*(posX-corX)+
		(parent!=null ? parent.getGlobalX(this.posX,this.posY,scale) : this.posX);
	}
    }

    public ApeGame() {
	super("EscApe");
    }

    /**
     * Bars stay still until blow gives them velocities; after that, each update moves a bar by
     * those velocities once per frame.
     */
    private class Bar {
	Image myBar;
	float posX;
	float posY;
	float scale=1.0f;
	float vx=0.0f;
	float vy=0.0f;
	float vr=0.0f;
	float vs=0.0f;
	boolean blown=false;
	public Bar(float pX,float pY) {
	    posX=pX; posY=pY;
	    myBar=bar.copy();
	}

	public void blow() {
	    blown=true;
	    // Pushes each bar away from x=400; at posX=500, vx = 100/40+5 = 7.5 px per frame.
	    vx=(posX-400)/40f+(posX<400?-5:5);
	    vy=(float)(Math.sin(posX*9.2352)*5.0);

	    // rotation speed derived from position, direction follows vertical velocity
	    vr=(posX%8.12344f)/8*Math.signum(vy);

	    // scaling rate derived from position
	    vs=Math.sin(posX*7.987654f)>0.0 ? 1.01f : 1.001f;
	}

	public void render() {
	    myBar.draw(posX,posY,scale);
	}

	public void update(int delta) {
	    if(blown) {
		posX+=vx;
		posY+=vy;
		// The size check comes before the multiply, so the scale can end slightly above 1.5.
		if(scale<1.5f) {
		    scale*=vs;
		}
		myBar.rotate(vr);
	    }
	}
    }

    @Override
    public void init(GameContainer gc) throws SlickException {
	body=new BodyPart(new Image("data/body.png"),null,400f,floor,70f,90f);
	head=new BodyPart(new Image("data/head.png"),body,78f,9f,46f,79f);
	luarm=new BodyPart(new Image("data/luarm.png"),body,10f,40f,88f,14f);
	llarm=new BodyPart(new Image("data/llarm.png"),luarm,10f,38f,39f,68f);
	lhand=new BodyPart(new Image("data/lhand.png"),llarm,12f,7f,31f,50f);
	ruarm=new BodyPart(new Image("data/ruarm.png"),body,130f,42f,11f,20f);
	rlarm=new BodyPart(new Image("data/rlarm.png"),ruarm,80f,37f,11f,68f);
	rhand=new BodyPart(new Image("data/rhand.png"),rlarm,31f,9f,30f,61f);
	luleg=new BodyPart(new Image("data/luleg.png"),body,41f,157f,104f,22f);
	llleg=new BodyPart(new Image("data/llleg.png"),luleg,12f,55f,23f,8f);
	lfoot=new BodyPart(new Image("data/lfoot.png"),llleg,35f,87f,44f,7f);
	ruleg=new BodyPart(new Image("data/ruleg.png"),body,110f,157f,14f,15f);
	rlleg=new BodyPart(new Image("data/rlleg.png"),ruleg,87f,49f,26f,12f);
	rfoot=new BodyPart(new Image("data/rfoot.png"),rlleg,30f,86f,54f,11f);
	left=new Image("data/left.png");
	right=new Image("data/right.png");
	up=new Image("data/up.png");
	down=new Image("data/down.png");
	escape=new Image("data/escape.png");
	cage=new Image("data/cage.jpg");
	bar=new Image("data/bar.png");
	splash=new Image("data/title.jpg");

	// Spacing is (640-180)/5 = 92, so the bars sit at x = 180, 272, ... 640, minus the bar width.
	float bmin=180;
	float bmax=640;
	int numBars=6;
	for(int i=0;i<numBars;i++) {
	    bars.add(new Bar(bmin+(i*(bmax-bmin)/(numBars-1))-bar.getWidth(),58));
	}
    }

    boolean atTitle=true;
    Image splash;

    @Override
    public void update(GameContainer gc, int delta) throws SlickException {
	Input input=gc.getInput();

	// Stays on the title until Enter is pressed; the return keeps all game state frozen, and the
	// sleep keeps the loop from spinning.
	if(atTitle) {
	    if(input.isKeyPressed(Input.KEY_ENTER)) {
		atTitle=false;
	    }
	    try {
		Thread.sleep(10);
	    } catch (InterruptedException ie) {
	    }
	    return;
	}
	if(currentAction.isDone()) {
	    currentAction=new DoNothing();
	} else {
	    currentAction.update(delta);
	}
	// Gravity: the body moves by vy, then either lands with vy reset to 0 or speeds up by 3. A hop
	// from 305 with vy=-20 reaches 285 on the first frame.
	if(body.posY<=floor) {
	    body.posY+=vy;
	    if(body.posY>=floor) {
		body.posY=floor;
		vy=0;
	    } else {
		vy+=3;
	    }
	}

	for(Bar bar : bars) {
	    bar.update(delta);
	}

	// Starts a new action only once the current one is done; Up takes priority, then Left, Right
	// and Escape.
	if(input.isKeyDown(Input.KEY_UP) && currentAction.isDone()) {
	    currentAction=new Up();
	} else if(input.isKeyDown(Input.KEY_LEFT) && currentAction.isDone()) {
	    currentAction=new Left();
	} else if(input.isKeyDown(Input.KEY_RIGHT) && currentAction.isDone()) {
	    currentAction=new Right();
	} else if(input.isKeyDown(Input.KEY_ESCAPE) && currentAction.isDone()) {
	    currentAction=new Escape();
	}

	// Pads each frame toward 16 ms; a delta of 10 sleeps for 6 ms, and the sleep is never shorter
	// than 1 ms.
	int target=16-delta;
	try {
	    Thread.sleep(target>0 ? target : 1);
	} catch(InterruptedException ie) {
	    System.out.println("inter");
	}
    }

    @Override
    public void render(GameContainer gc, Graphics g) throws SlickException {
	if(atTitle) {
	    splash.draw(0,0);
	    return;
	}

	// Draw order puts the bars over the ape and the action icon on top.
	cage.draw(0,0);
	body.render(apeScale);

	for(Bar bar : bars) {
	    bar.render();
	}

	currentAction.render();
    }

    public static void main(String[] args) throws SlickException {
	AppGameContainer app = new AppGameContainer(new ApeGame());
        app.setDisplayMode(800,600,false);
	app.start();
    }
}
