/*
 * Invisible helper objects that behave according to type: 0 is an area that fires Game.handleEvent
 * when the owner's bounds touch it, 1 is an area that records the respawn point, player stats,
 * task flags and selected entity values each time the owner enters it, and 2 is a beam that moves
 * across the screen probing tiles, the player and Game.combatants. When a beam hits something it
 * raises the alert through alertOthers and, on the next update, replaces itself with an Enemy.
 * Only beams draw anything. Every Walker registers itself with Game.addEntity, and the static flag
 * is set only for beams.
 */
import javax.microedition.lcdui.Graphics;

class Walker extends GameObject{
	/**
	 * maxX and maxY are an area's right and bottom edges in 8.8; respawnX and respawnY stay in
	 * pixels until they are copied into Game.
	 */
	int type,respawnX,respawnY,maxX,maxY,eventId;
	int edgeX;
	boolean forward,hostile,firstProbe,started,missed;
	boolean oneShot;
	Sprite owner;
	/**
	 * Whether the owner overlapped this checkpoint area at the previous update, so the state is
	 * recorded only once per entry.
	 */
	boolean isActive=false;

	Walker( int _type,GameObject _parent,Sprite _owner,int _param1,int _param2,int _param3,int _param4,int _param5,int _param6 ){
		type=_type;
		parent=_parent;
		owner=_owner;

		switch( type ){
			case 0:// trigger area
				// Area coordinates arrive in pixels, while a beam's position (type 2) is taken as
				// given in 8.8.
				posX=_param1<<8;
				posY=_param2<<8;
				maxX=_param3<<8;
				maxY=_param4<<8;
				eventId=_param5;
				oneShot=_param6!=0;
				// Event 500 never removes its trigger, so it fires on every overlap.
				if( eventId==500 )
					oneShot=false;
				break;
			case 1:// area that stores the current state
				posX=_param1<<8;
				posY=_param2<<8;
				maxX=_param3<<8;
				maxY=_param4<<8;
				respawnX=_param5;
				respawnY=_param6;
				break;
			case 2:// beam
				Game.playSound( 0 );
				posX=_param1;
				posY=_param2;
				forward=_param5!=0;
				hostile=_param6!=0;
				// A non-hostile beam skips kind 50331651 actors on its first probe.
				firstProbe=!hostile;
				started=true;
				missed=false;
				edgeX=0;
				break;
		}

		// For beams the layer also serves as a state: 31 while flying and 32 once it has hit
		// something.
		layer=31;
		Game.addEntity( this,type==2 );
	}

	void update( ){
		int nX,nY,pX,pY;
		switch( type ){
			case 0:// trigger area
				int[ ] lc=new int[ 4 ];
				int[ ] enemyBounds;

				enemyBounds=owner.getBounds( );
				// The overlap test is inclusive, so an area spanning 10..20 and bounds spanning
				// 20..30 still count as touching at 20.
				lc[ 0 ]=enemyBounds[ 0 ]>posX?enemyBounds[ 0 ]:posX;
				lc[ 1 ]=enemyBounds[ 1 ]>posY?enemyBounds[ 1 ]:posY;
				lc[ 2 ]=enemyBounds[ 2 ]<maxX?enemyBounds[ 2 ]:maxX;
				lc[ 3 ]=enemyBounds[ 3 ]<maxY?enemyBounds[ 3 ]:maxY;
				if( lc[ 0 ]<=lc[ 2 ]&&lc[ 1 ]<=lc[ 3 ] ){
					// A one-shot trigger is removed before its event runs.
					if( oneShot ){
						Game.removeEntity( this );
					}
					Game.handleEvent( eventId );
				} else return;

				break;
			case 1:// area that stores the current state
				int[ ] ec=new int[ 4 ];
				int l;
				int[ ] enemyBounds2;

				enemyBounds2=owner.getBounds( );
				ec[ 0 ]=enemyBounds2[ 0 ]>posX?enemyBounds2[ 0 ]:posX;
				ec[ 1 ]=enemyBounds2[ 1 ]>posY?enemyBounds2[ 1 ]:posY;
				ec[ 2 ]=enemyBounds2[ 2 ]<maxX?enemyBounds2[ 2 ]:maxX;
				ec[ 3 ]=enemyBounds2[ 3 ]<maxY?enemyBounds2[ 3 ]:maxY;
				if( ec[ 0 ]<=ec[ 2 ]&&ec[ 1 ]<=ec[ 3 ] ){
					if( isActive ) return;
					isActive=true;
					Game.spawnX=respawnX<<8;
					Game.spawnY=respawnY<<8;
					Game.spawnFlags=(Game.player.flags&1);
					for( l=0;l<6;l++ )
						Game.statBackup[ l ]=Game.playerStats[ l ];
					for( l=0;l<3;l++ )
						Game.taskBackup[ l ]=Game.taskFlags[ l ];

					// ec is reused as two counters, one for liftStops entries and one for
					// eventStates entries.
					ec[ 0 ]=0;
					ec[ 1 ]=0;
					for( l=0;l<64;l++ ){
						if( Game.entities[ l ]==null )
							continue;
						// Only objects of these two kinds are recorded, in order of their slot in
						// Game.entities.
						if( Game.entities[ l ].kind==33554432 ){
							Sprite ss=(Sprite)Game.entities[ l ];
							// readInt(2) reads storage bytes 8..11, truncated to a short.
							Game.liftStops[ ec[ 0 ]*2+0 ]=(short)ss.readInt( 2 );
							Game.liftStops[ ec[ 0 ]*2+1 ]=(short)(ss.posY>>8);
							ec[ 0 ]++;
						} else if( Game.entities[ l ].kind==16777217 ){
							Sprite ss=(Sprite)Game.entities[ l ];
							Game.eventStates[ ec[ 1 ]*2+0 ]=(short)ss.readInt( 0 );
							Game.eventStates[ ec[ 1 ]*2+1 ]=(short)ss.readInt( 3 );
							ec[ 1 ]++;
						}
					}

				} else{
					isActive=false;
					return;
				}

				break;
			case 2:// beam
				missed=false;
				switch( layer ){
					case 31:
						nX=posX>>8;
						nY=posY>>8;
						GameObject obj=parent;
						while( obj!=null ){// Parent-Based
							nX+=obj.posX>>8;
							nY+=obj.posY>>8;
							obj=obj.parent;
						}

						// edgeX is the tail end of the drawn line: the start point on the first
						// update and then 11 pixels behind the current position.
						if( started ){
							edgeX=nX;
							started=false;
						} else edgeX=nX+(forward?+11:-11);

						// 45056 equals 176<<8, one screen width in 8.8, so pX and pY are screen
						// cells; a beam leaving the player's cell, e.g. posX 50000 in cell 1
						// against a player in cell 0, is removed.
						pX=Game.player.posX/45056;
						pY=Game.player.posY/45056;

						if( pX!=posX/45056||pY!=posY/45056 ){
							alertOthers( null );
							Game.removeEntity( this );
							break;
						}

						if( forward ) posX+=2816;
						else posX-=2816;

						int[ ] vb=Game.player.getBounds( );
						// Widens the player's box to at least 11 pixels, extending the left and
						// right edges by one pixel in turn, so an 8-pixel box grows to 9, 10 and
						// then 11.
						while( vb[ 2 ]-vb[ 0 ]<2816 ){
							vb[ 0 ]-=256;
							if( vb[ 2 ]-vb[ 0 ]<2816 )
								vb[ 2 ]+=256;
						}

						// At most five probe positions, 11 pixels apart, are tested; nX counts
						// them, so 5 after the loop means nothing was hit.
						scan:
						for( nX=0;nX<5;nX++ ){

							// A blocking tile stops the beam at the tile edge (one tile further on
							// when moving forward) and ends it.
							if( Game.isBlockingTile( Game.tileAt( posX,posY ) )){
								posX=Game.snapToTile( posX );
								if( forward ) posX+=2816;
								layer=32;
								alertOthers( null );
								break;
							} else if( hostile&&vb[ 0 ]<=posX&&vb[ 2 ]>posX&&vb[ 1 ]<=posY&&vb[ 3 ]>posY ){
								layer=32;
								Game.damagePlayer( 1,true );
								alertOthers( Game.player );
								break;
							}

							for( nY=0;nY<8;nY++ )
								if( Game.combatants[ nY ]!=null ){
									Actor actor=Game.combatants[ nY ];
									if( actor.lane<0 )
										continue;
									if( actor.kind==16777217&&actor.isFrameEnd( ) )
										continue;
									if( actor.kind==50331651&&firstProbe )
										continue;
									// A hostile beam ignores actors facing the beam's direction of
									// travel.
									if( hostile&&(forward&&(actor.flags&1)!=0||!forward&&(actor.flags&1)==0) )
										continue;
									int[ ] ab=actor.getBounds( );
									if( ab[ 0 ]<=posX&&ab[ 2 ]>=posX&&ab[ 1 ]<=posY&&ab[ 3 ]>=posY ){
										// Sets the struck actor's flip bit according to the beam's
										// direction before calling trigger(1).
										if( !forward ) actor.flags|=1;
										else actor.flags&=~1;
										actor.trigger( 1 );
										if( actor.kind==50331651&&actor.lane<0&&hostile ) Game.playerStats[ 1 ]--;
										alertOthers( actor );
										layer=32;
										break scan;
									}
								}

							if( forward ) posX-=2816;
							else posX+=2816;

							firstProbe=false;
						}

						if( nX==5 )
							missed=true;
						break;
					case 32:
						// A finished beam removes itself and leaves an Enemy at its pixel
						// position, facing along the beam.
						Game.removeEntity( this );
						new Enemy( 8,8,Game.camera,posX>>8,posY>>8,(byte)30,forward?1:0,0,0,true );
						break;
				}
				break;
		}
	}

	void paint( Graphics _g ){
		int nX,nY,minX;
		switch( type ){
			case 2:// beam
				nX=posX>>8;
				nY=posY>>8;
				minX=edgeX;

				GameObject obj=parent;
				while( obj!=null ){// Parent-Based
					nX+=obj.posX>>8;
					nY+=obj.posY>>8;
					obj=obj.parent;
				}

				// Red for non-hostile beams and olive green for hostile ones; the line's ends are
				// clamped to one pixel outside the 0..175 screen range.
				_g.setClip( 0,0,176,176 );
				if( hostile ) _g.setColor( 119,140,5 );
				else _g.setColor( 217,3,3 );
				if( missed ) nX+=forward?11:-11;
				if( forward ){
					if( minX>175 )
						minX=175;
					if( nX<0 ) nX=-1;
				} else{
					if( nX>175 )
						nX=175;
					if( minX<0 ) minX=-1;
				}
				_g.drawLine( minX,nY,nX,nY );
				break;
		}
	}

	/**
	 * Sets every combatant in layer 17 or 22, other than the owner and _except, to layer 17 and
	 * puts a frame-1 Enemy 28 pixels above it, but only when alertLevel is below 116 or the
	 * combatant was in layer 22; if any combatant was changed, alertLevel is set to 155.
	 */
	void alertOthers( Sprite _except ){
		boolean alerted=false;
		for( int l=0;l<8;l++ ){
			if( Game.combatants[ l ]!=null&&Game.combatants[ l ]!=owner&&Game.combatants[ l ]!=_except&&(Game.combatants[ l ].layer==17||Game.combatants[ l ].layer==22) ){
				if( Game.alertLevel<116||Game.combatants[ l ].layer==22 ){
					new Enemy( 8,10,parent,Game.combatants[ l ].posX>>8,(Game.combatants[ l ].posY>>8)-28,(byte)30,0,0,0,true ).setFrame( 1 );
				}
				Game.combatants[ l ].layer=17;
				alerted=true;
			}
		}
		if( alerted )
			Game.alertLevel=155;
	}
}
