/*
 * Entry point that creates one Game, keeps it in static fields, and forwards start, pause and
 * destroy to it, clearing the display before reporting that the MIDlet is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet{

	static cMIDlet instance;
	static Game game;
	static long seed=0x12345678;

	public cMIDlet(){
		instance=this;
		game=new Game( );
	}

	public void startApp( ){
		game.resumeGame( );
	}

	public void pauseApp( ){
		game.suspendGame( );
	}

	public void destroyApp( boolean unconditional ){
		game.releaseBuffers( );
		Display.getDisplay( this ).setCurrent( null );
		notifyDestroyed( );
	}
}
