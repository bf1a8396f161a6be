/*
 * Drives the real ApeGame through init and 16 ms updates, with a mocked GameContainer whose
 * getInput returns a Mockito Input mock. One LWJGL display is created for the whole class and
 * destroyed after every test has run. JUnit builds a fresh instance per test, so each test starts
 * from a newly initialised game. enter() leaves the title screen, frames() replays held keys, and
 * private positions are read by reflection.
 */
package pelbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Input;

/**
 * Runs the real init and update of ApeGame in a GL context under a display (Xvfb on the
 * machines); only the keyboard is faked.
 */
public class ApeGameTest {
    ApeGame game=new ApeGame();
    Input input=mock(Input.class);
    GameContainer gc=mock(GameContainer.class);

    @BeforeClass
    public static void openDisplay() throws Exception {
	Display.setDisplayMode(new DisplayMode(800,600));
	Display.create();
    }

    @AfterClass
    public static void closeDisplay() {
	Display.destroy();
    }

    @Before
    public void initGame() throws Exception {
	// Stubbed before init, so every getInput call from init onward returns the same mock.
	when(gc.getInput()).thenReturn(input);
	game.init(gc);
    }

    private void enter() throws Exception {
	// This stub stays active until the next frames() call resets the mock.
	when(input.isKeyPressed(Input.KEY_ENTER)).thenReturn(true);
	game.update(gc,16);
    }

    /** Runs n frames with the given keys held down and no other. */
    private void frames(int n,int... keys) throws Exception {
	// Clears earlier key stubs, including Enter, so keys not listed report false; gc is not reset,
	// so getInput still returns this mock.
	reset(input);
	for(int key : keys) {
	    when(input.isKeyDown(key)).thenReturn(true);
	}
	for(int i=0;i<n;i++) {
	    game.update(gc,16);
	}
    }

    private static float get(Object o,String name) throws Exception {
	// getDeclaredField looks only at the runtime class itself, so a field inherited from a
	// superclass throws NoSuchFieldException.
	Field field=o.getClass().getDeclaredField(name);
	field.setAccessible(true);
	return ((Number)field.get(o)).floatValue();
    }

    private float x() throws Exception {
	return get(game.body,"posX");
    }

    private float y() throws Exception {
	return get(game.body,"posY");
    }

    @Test
    public void titleWaitsForEnterAndCageHasSixBars() throws Exception {
	frames(5,Input.KEY_UP,Input.KEY_LEFT);
	assertTrue(game.atTitle);
	assertEquals(400,x(),0);
	assertEquals(305,y(),0);
	enter();
	assertFalse(game.atTitle);
	float[] expected={180,272,364,456,548,640};
	int i=0;
	for(Object bar : game.bars) {
	    // The expected values are right edges 92 pixels apart, so the first bar's posX is 180
	    // minus the bar image width.
	    assertEquals(expected[i++]-game.bar.getWidth(),get(bar,"posX"),0.001);
	    assertEquals(58,get(bar,"posY"),0);
	}
	assertEquals(6,i);
    }

    @Test
    public void upJumpsAndLandsWhereItStarted() throws Exception {
	enter();
	frames(1,Input.KEY_UP);
	frames(8);
	assertEquals(0,game.vy,0);
	// The expected rise is 24+21+…+3 = 108 pixels, so y is 197 at the top of the jump.
	assertEquals(305-(24+21+18+15+12+9+6+3),y(),0);
	frames(10);
	assertEquals(305,y(),0);
	assertEquals(400,x(),0);
	assertEquals(0,game.vy,0);
    }

    @Test
    public void leftAndRightHopTwoPixelsAFrameWithinBounds() throws Exception {
	enter();
	frames(1,Input.KEY_LEFT);
	frames(30);
	// A single left press with no key held afterwards moves the ape 30 pixels in total.
	assertEquals(370,x(),0);
	assertEquals(305,y(),0);
	// Holding a key long enough stops the ape at 240 on the left and 560 on the right, 160 pixels
	// either side of 400.
	frames(200,Input.KEY_LEFT);
	assertEquals(240,x(),0);
	frames(400,Input.KEY_RIGHT);
	assertEquals(560,x(),0);
    }

    @Test
    public void escapeBlowsBarsApartAndApeLandsLowerForGood() throws Exception {
	enter();
	float[] before=new float[6];
	int i=0;
	for(Object bar : game.bars) {
	    before[i++]=get(bar,"posX");
	}
	frames(1,Input.KEY_ESCAPE);
	assertEquals(340,game.floor,0);
	frames(30);
	assertEquals(0.7f,game.apeScale,0);
	assertEquals(340,y(),0);
	i=0;
	for(Object bar : game.bars) {
	    float moved=get(bar,"posX")-before[i];
	    // The first three bars must move left and the last three right.
	    assertTrue(i++<3 ? moved<0 : moved>0);
	}
	// After escape, the arrow keys no longer move the ape.
	frames(30,Input.KEY_UP,Input.KEY_LEFT,Input.KEY_RIGHT);
	assertEquals(340,y(),0);
	assertEquals(400,x(),0);
    }

    @Test
    public void onlyTheFirstKeyInOrderStartsAnAction() throws Exception {
	enter();
	frames(1,Input.KEY_LEFT,Input.KEY_ESCAPE);
	// Left wins over escape: vy is -20 and the floor stays at 305.
	assertEquals(-20,game.vy,0);
	assertEquals(305,game.floor,0);
	frames(40);
	float x=x();
	frames(1,Input.KEY_UP,Input.KEY_LEFT);
	// Up wins over left: vy is -24 and x stays where it was.
	assertEquals(-24,game.vy,0);
	frames(30,Input.KEY_UP,Input.KEY_LEFT);
	assertEquals(x,x(),0);
    }
}
