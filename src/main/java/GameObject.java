/*
 * Base scene object with a fixed-point position, kind, layer, flags and parent link; its hooks do
 * nothing, and isVisible returns true.
 */
import javax.microedition.lcdui.Graphics;

public class GameObject{

	// position in 8.8 fixed point
	int posX=0,posY=0;
	int kind=0;
	byte layer;
	int flags;
	GameObject parent=null;

	GameObject( ){
	}

	void update( ){
	}

	void paint( Graphics _g ){
	}

	void reset( ){
	}

	void tick( ){
	}

	boolean isVisible( ){
		return true;
	}
}
