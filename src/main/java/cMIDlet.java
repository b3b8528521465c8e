import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet{

	static cMIDlet instance;
	static Game game;
	static long seed=0x12345678;

	/**
	 * The Game is created once here; startApp may be called again after pauseApp.
	 */
	public cMIDlet(){
		instance=this;
		game=new Game( );
	}

	public void startApp( ){
		game.start( );
	}

	public void pauseApp( ){
		game.pause( );
	}

	/**
	 * Releases the display before reporting destruction to the platform.
	 */
	public void destroyApp( boolean unconditional ){
		game.destroy( );
		Display.getDisplay( this ).setCurrent( null );
		notifyDestroyed( );
	}
}
