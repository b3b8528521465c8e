/*
 * Animated sprites drawn from static tables that setRange allocates and loadAnimation fills from
 * Game.resourceBytes, one slot per id, so setRange must run before any load. Each instance picks a
 * slot through animIndex and walks its frame, step and tick counters as paint draws it. Slot 0
 * keeps palette indices and is drawn through a selectable palette; other slots hold ready-made
 * 4444 ARGB pixels. The bounds methods use the same header bytes as paint, and a 16-byte storage
 * array holds little-endian per-instance values.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

class Sprite extends GameObject {

	/**
	 * For each slot, frameHeaders has four bytes per image (width, height, x anchor, y anchor),
	 * frameTimes has four bytes per step (image, duration in ticks, event tick, event id), and
	 * frameSteps has a (step count, first step) pair per frame.
	 */
	static byte[ ][ ] frameHeaders;
	static byte[ ][ ] frameTimes;
	static short[ ][ ] frameSteps;
	static short[ ][ ][ ] framePixels;
	static byte[ ][ ] rawPixels;
	static short[ ][ ] palettes;
	/**
	 * Scratch buffer for slot 0 images, so a slot 0 image may hold at most 60*60 = 3600 pixels.
	 */
	static short[ ]pixelBuffer=new short[ 60*60 ];
	/**
	 * Selects palettes[0] or the darkened palettes[1] when slot 0 is painted.
	 */
	static int paletteIndex=0;
	static int frameCount=0;
	static int firstFrame=0;

	int animIndex,velX,velY;
	byte[ ] storage;
	int frame;
	int step;
	int tick;
	/**
	 * The frame and step shown by the last paint, taken before paint advanced them; getSavedBounds
	 * reads these.
	 */
	int savedFrame;
	int savedStep;

	/**
	 * Replaces all tables with empty slots for ids first..last, e.g. setRange(5,9) gives 5 slots
	 * and toIndex(7) returns 2.
	 */
	static void setRange( int _first,int _last ){
		firstFrame=_first;
		frameCount=_last-_first+1;
		frameHeaders=new byte[ frameCount ][ ];
		frameTimes=new byte[ frameCount ][ ];
		frameSteps=new short[ frameCount ][ ];
		framePixels=new short[ frameCount ][][ ];
		System.gc( );
	}

	static int toIndex( int _id ){
		_id-=firstFrame;
		if( _id>=0&&_id<frameCount )
			return _id;
		return-1;
	}

	/**
	 * Loads one animation from Game.resourceBytes into the per-index tables; returns false when the id lies
	 * outside the range set by setRange.
	 */
	static boolean loadAnimation( int id ){
		id=toIndex( id );
		if( id<0 )
			return false;

		int colorCount,headerCount,dataOffset=0,pixelOffset=0,i,j,k,m,n;
		int low,high;

		// header data and pixel data offsets lie 20 entries apart
		dataOffset=Game.resourceOffsets[ id+firstFrame ];
		pixelOffset=Game.resourceOffsets[ id+firstFrame+20 ];

		// Counts and colours are little-endian 16-bit values, low byte first.
		low=Game.resourceBytes[ dataOffset++ ]&0xFF;
		high=Game.resourceBytes[ dataOffset++ ]&0xFF;
		colorCount=(high<<8)+low;
		short[ ] palette=new short[ colorCount ];
		for( i=0;i<colorCount;i++ ){
			low=Game.resourceBytes[ dataOffset++ ]&0xFF;
			high=Game.resourceBytes[ dataOffset++ ]&0xFF;
			palette[ i ]=(short)((high<<8)+low);
		}
		System.gc( );

		low=Game.resourceBytes[ dataOffset++ ]&0xFF;
		high=Game.resourceBytes[ dataOffset++ ]&0xFF;
		headerCount=(short)(low+(high*256));

		frameHeaders[ id ]=new byte[ headerCount*4 ];

		if( id==0 ){
			// second palette is a darkened copy of the first
			palettes=new short[ 2 ][ ];
			palettes[ 0 ]=new short[ colorCount ];
			palettes[ 1 ]=new short[ colorCount ];
			System.arraycopy( palette,0,palettes[ 0 ],0,colorCount );
			System.arraycopy( palette,0,palettes[ 1 ],0,colorCount );
			for( i=0;i<colorCount;i++ ){
				// Each colour channel except alpha drops by 4, clamped at 0, and alpha becomes F,
				// e.g. 0xF8A3 turns into 0xF460; the two listed values stay as they are.
				if( palettes[ 1 ][ i ]!=0xF0F&&palettes[ 1 ][ i ]!=(short)0xF0F0 ){
					j=palettes[ 1 ][ i ]&0xFFF;
					k=0xF000|((((palettes[ 1 ][ i ]&0xF00)>>8)-4)>=0?(((palettes[ 1 ][ i ]&0xF00)>>8)-4):0)<<8|((((palettes[ 1 ][ i ]&0xF0)>>4)-4)>=0?(((palettes[ 1 ][ i ]&0xF0)>>4)-4):0)<<4|(((palettes[ 1 ][ i ]&0xF)-4)>=0?((palettes[ 1 ][ i ]&0xF)-4):0);
					palettes[ 1 ][ i ]=(short)k;
				}
			}
			rawPixels=new byte[ headerCount ][ ];
		} else framePixels[ id ]=new short[ headerCount ][ ];

		j=0;
		k=0;
		// Pixel data lies back to back from pixelOffset, with j advancing by width*height, so a
		// 10x12 image uses 120 bytes and the next one starts 120 bytes later.
		for( i=0;i<headerCount*4;i+=4 ){
			frameHeaders[ id ][ i ]=Game.resourceBytes[ dataOffset++ ];
			frameHeaders[ id ][ i+1 ]=Game.resourceBytes[ dataOffset++ ];
			frameHeaders[ id ][ i+2 ]=Game.resourceBytes[ dataOffset++ ];
			frameHeaders[ id ][ i+3 ]=Game.resourceBytes[ dataOffset++ ];

			m=(frameHeaders[ id ][ i ]&0xFF)*(frameHeaders[ id ][ i+1 ]&0xFF);
			if( id!=0 ){
				framePixels[ id ][ k++ ]=new short[ m ];
				for( n=0;n<m;n++ )
					framePixels[ id ][ k-1 ][ n ]=palette[ Game.resourceBytes[ n+pixelOffset+j ]&0xFF ];
			} else{
				rawPixels[ k++ ]=new byte[ m ];
				System.arraycopy( Game.resourceBytes,pixelOffset+j,rawPixels[ k-1 ],0,m );
			}

			j+=m;
		}

		i=0;
		int stepCount,timeCount,off=0;
		// Each frame has one count byte followed by that many 5-byte entries whose second byte is
		// skipped; off numbers the entries, so frameSteps records where each frame's entries
		// start.
		stepCount=Game.resourceBytes[ dataOffset++ ]&0xFF;
		frameSteps[ id ]=new short[ stepCount*2 ];
		timeCount=Game.resourceBytes[ dataOffset++ ]&0xFF;
		frameTimes[ id ]=new byte[ timeCount*4 ];

		for( j=0;j<stepCount;j++ ){
			frameSteps[ id ][ j*2 ]=(short)(Game.resourceBytes[ dataOffset++ ]&0xFF);
			frameSteps[ id ][ j*2+1 ]=(short)off;
			// With the rounding below, a stored duration of 13 becomes 3 ticks, and 0 stays 0,
			// which paint treats as holding the step.
			for( k=0;k<frameSteps[ id ][ j*2 ] ;k++,off++ ){
				frameTimes[ id ][ off*4 ]=Game.resourceBytes[ dataOffset ];
				frameTimes[ id ][ off*4+1 ]=Game.resourceBytes[ dataOffset+2 ];
				frameTimes[ id ][ off*4+2 ]=Game.resourceBytes[ dataOffset+3 ];
				frameTimes[ id ][ off*4+3 ]=Game.resourceBytes[ dataOffset+4 ];
				dataOffset+=5;
				// duration in ticks, rounded up
				frameTimes[ id ][ off*4+1 ]=(byte)(((frameTimes[ id ][ off*4+1 ]&0xFF)+5)/6);
			}
		}
		System.gc( );

		return true;
	}

	/**
	 * Starts with no slot (animIndex -1), so an animation must be assigned before painting or
	 * reading bounds.
	 */
	Sprite( ){
		storage=new byte[ 16 ];
		animIndex=-1;
		velX=0;
		velY=0;
		frame=0;
		step=0;
		tick=0;
	}

	/**
	 * Coordinates arrive in pixels and are stored in 8.8; since frame is already 0, setFrame(0)
	 * leaves step and tick at 0.
	 */
	Sprite( int _id,GameObject _parent,int _x,int _y,byte _layer,boolean _static ){
		storage=new byte[ 16 ];
		velX=0;
		velY=0;
		animIndex=toIndex( _id );
		layer=_layer;
		setFrame( 0 );
		parent=_parent;
		posX=_x<<8;
		posY=_y<<8;
		Game.addEntity( this,_static );
	}

	/**
	 * Unlike the other constructor, this one allocates no storage, does not call Game.addEntity,
	 * and uses layer 30.
	 */
	Sprite( int _id,GameObject _parent,int _x,int _y ){
		velX=0;
		velY=0;
		animIndex=toIndex( _id );
		layer=30;
		setFrame( 0 );
		parent=_parent;
		posX=_x<<8;
		posY=_y<<8;
	}

	void paint( Graphics _g ){
		savedFrame=frame;
		savedStep=step;
		if( (flags&4)==0 ){
			// Screen position is the sprite's own pixel position plus those of all its ancestors.
			int nX=posX>>8,nY=posY>>8,id;
			GameObject obj=parent;

			while( obj!=null ){
				nX+=obj.posX>>8;
				nY+=obj.posY>>8;
				obj=obj.parent;
			}

			// The step's image number times 4 gives that image's byte offset in frameHeaders;
			// id>>2 turns it back into the image number.
			id=(frameTimes[ animIndex ][ (frameSteps[ animIndex ][ frame*2+1 ]+step)*4 ]&0xFF)*4&0xFFF;
			// Flipping mirrors the x anchor: a 20-pixel-wide image with anchor 5 starts at x-5
			// normally and at x-15 when flag 1 is set.
			nX-=(flags&1)==1?frameHeaders[ animIndex ][ id ]-frameHeaders[ animIndex ][ id+2 ]:frameHeaders[ animIndex ][ id+2 ];
			nY-=frameHeaders[ animIndex ][ id+3 ];
			int wid=frameHeaders[ animIndex ][ id ]&0xFF;
			int hei=frameHeaders[ animIndex ][ id+1 ]&0xFF;

			_g.setClip( 0,0,176,176 );
			if( animIndex==0 ){// drawn through the selectable palette
				for( int i=0,max=wid*hei;i<max;i++ )
					pixelBuffer[ i ]=palettes[ paletteIndex ][ rawPixels[ id>>2 ][ i ]&0xFF ];
				DirectUtils.getDirectGraphics( _g ).drawPixels( pixelBuffer,true,0,wid,nX,nY,wid,hei,(flags&1)==1?DirectGraphics.FLIP_HORIZONTAL:0,DirectGraphics.TYPE_USHORT_4444_ARGB );
			} else DirectUtils.getDirectGraphics( _g ).drawPixels( framePixels[ animIndex ][ id>>2 ],true,0,wid,nX,nY,wid,hei,(flags&1)==1?DirectGraphics.FLIP_HORIZONTAL:0,DirectGraphics.TYPE_USHORT_4444_ARGB );
		}

		// The animation still advances when flag 4 hides the sprite, while paused (unless flag
		// 0x10 is set), or when flag 8 is set, it does not advance.
		if( Game.paused&&(flags&0x10)==0 ) return;
		if( (flags&8)!=0 ) return;

		if( frameTimes[ animIndex ][ (frameSteps[ animIndex ][ frame*2+1 ]+step)*4+1 ]==0 ) return;
		// With a duration of 3, ticks 1 and 2 return early and the third call moves to the next
		// step with tick reset to 0.
		tick++;
		if( (frameTimes[ animIndex ][ (frameSteps[ animIndex ][ frame*2+1 ]+step)*4+1 ]&0xFF)>tick ) return;
		tick=0;

		step++;
		// After the frame's last step the step wraps to 0, so frames loop.
		if( frameSteps[ animIndex ][ (frame*2) ]>step ) return;
		step=0;
	}

	void setFrame( int _frame ){
		// Requests at or beyond the number of frames are ignored; an equal frame keeps its step and
		// tick.
		if( _frame>=frameSteps[ animIndex ].length/2 )
			return;

		if( _frame==frame )
			return;
		frame=_frame;

		step=0;
		tick=0;
	}

	/**
	 * True when the next advance would wrap the frame, i.e. on its last step with tick at
	 * duration-1 (tick 2 for duration 3), or on a last step that holds because its duration is 0.
	 */
	boolean isFrameEnd( ){
		if( step!=(frameSteps[ animIndex ][ frame*2 ]-1) )
			return false;
		if( frameTimes[ animIndex ][ (frameSteps[ animIndex ][ frame*2+1 ]+step)*4+1 ]==0 )
			return true;
		if( tick!=(frameTimes[ animIndex ][ (frameSteps[ animIndex ][ frame*2+1 ]+step)*4+1 ]-1&0xFF) )
			return false;
		return true;
	}

	boolean isFrame( int _id ){
		return frame==_id;
	}

	/**
	 * Returns the step's event id only on the tick stored as its event tick, otherwise 0xFF.
	 */
	short getEvent( ){
		if( frameTimes[ animIndex ][ (frameSteps[ animIndex ][ frame*2+1 ]+step)*4+2 ]==0xFF )
			return 0xFF;
		if( (frameTimes[ animIndex ][ (frameSteps[ animIndex ][ frame*2+1 ]+step)*4+2 ])==tick )
			return (short)(frameTimes[ animIndex ][ (frameSteps[ animIndex ][ frame*2+1 ]+step)*4+3 ]&0xFF);
		return 0xFF;
	}

	/**
	 * Returns {left, top, right, bottom} in 8.8 from posX and posY alone, without parent offsets,
	 * mirroring the anchor the same way paint does when flag 1 is set.
	 */
	int[ ] computeBounds( int off ){
		int[ ] res=new int[ 4 ];
		if( (flags&1)!=0 ){
			res[ 0 ]=posX+(frameHeaders[ animIndex ][ off+2 ]<<8)-(frameHeaders[ animIndex ][ off ]<<8);
			res[ 2 ]=posX+(frameHeaders[ animIndex ][ off+2 ]<<8);
		} else{
			res[ 0 ]=posX-(frameHeaders[ animIndex ][ off+2 ]<<8);
			res[ 2 ]=posX-(frameHeaders[ animIndex ][ off+2 ]<<8)+(frameHeaders[ animIndex ][ off ]<<8);
		}
		res[ 1 ]=posY-(frameHeaders[ animIndex ][ off+3 ]<<8);
		res[ 3 ]=posY-(frameHeaders[ animIndex ][ off+3 ]<<8)+(frameHeaders[ animIndex ][ off+1 ]<<8);

		return res;
	}

	int[ ] getSavedBounds( ){
		int id=(frameTimes[ animIndex ][ (frameSteps[ animIndex ][ savedFrame*2+1 ]+savedStep)*4 ]&0xFF)*4&0xFFF;
		return computeBounds( id );
	}

	int[ ] getBounds( ){
		int id=(frameTimes[ animIndex ][ (frameSteps[ animIndex ][ frame*2+1 ]+step)*4 ]&0xFF)*4&0xFFF;
		return computeBounds( id );
	}

	/**
	 * storage is little-endian and indexed per width, so int slot 1 is bytes 4..7, which are also
	 * short slots 2 and 3; the 16 bytes hold four ints.
	 */
	int readInt( int _off ){
		return (storage[ _off*4 ]&0xFF)|(storage[ _off*4+1 ]<<8&0xFF00)|(storage[ _off*4+2 ]<<16&0xFF0000)|(storage[ _off*4+3 ]<<24&0xFF000000);
	}

	short readShort( int _off ){
		return(short)((storage[ _off*2 ]&0xFF)|(storage[ _off*2+1 ]<<8&0xFF00));
	}

	byte readByte( int _off ){
		return storage[ _off ];
	}

	void writeInt( int _off,int _v ){
		storage[ _off*4 ]=(byte)(_v&0xFF);
		storage[ _off*4+1 ]=(byte)(_v>>8&0xFF);
		storage[ _off*4+2 ]=(byte)(_v>>16&0xFF);
		storage[ _off*4+3 ]=(byte)(_v>>24&0xFF);
	}

	void writeShort( int _off,short _v ){
		storage[ _off*2 ]=(byte)(_v&0xFF);
		storage[ _off*2+1 ]=(byte)(_v>>8&0xFF);
	}

	void writeByte( int _off,byte _v ){
		storage[ _off ]=_v;
	}

	boolean isVisible( ){
		int ox=0,oy=0;
		GameObject t=parent;
		while( t!=null ){
			ox+=t.posX>>8;
			oy+=t.posY>>8;
			t=t.parent;
		}
		// A quick rejection when the parent-adjusted position is more than 50 pixels outside the
		// 176x176 screen.
		if( posX>>8>176+50-ox )
			return false;
		if( posX>>8<-50-ox )
			return false;
		if( posY>>8>176+50-oy )
			return false;
		if( posY>>8<-50-oy )
			return false;
		int[ ] nbounds=getBounds( );
		// Subtracting 176 turns the checks below into left<176, top<176, right>0 and bottom>0,
		// meaning the bounds overlap the screen.
		nbounds[ 0 ]=(nbounds[ 0 ]>>8)+ox-176;
		nbounds[ 1 ]=(nbounds[ 1 ]>>8)+oy-176;
		nbounds[ 2 ]=(nbounds[ 2 ]>>8)+ox;
		nbounds[ 3 ]=(nbounds[ 3 ]>>8)+oy;
		if( nbounds[ 0 ]<0&&nbounds[ 1 ]<0&&nbounds[ 2 ]>0&&nbounds[ 3 ]>0 )
			return true;
		return false;
	}
}
