/*
 * Runs several kinds of level object in one Sprite subclass, chosen by the type code given to the
 * constructor: a one-shot event trigger, a jittering object, a proximity hazard, a damaging cycle
 * that shakes the screen, a platform that carries the player between two heights, an interaction
 * point, a patrolling watcher, a sweeping beam sensor, a short-lived effect and an Actor spawner.
 * The constructor stores each type's parameters in the Sprite's numbered int, short and byte
 * slots, and update(), run once per tick, reads them back as limits, counters and sub-states. For
 * several types the layer field also serves as a state value (31 waiting, 32 triggered, 35
 * firing). Watchers, beams and spawners affect one another through Game.alertLevel, and paint()
 * adds the beam line.
 */
import javax.microedition.lcdui.Graphics;

class Enemy extends Sprite {
  /**
   * Prompt sprite of a type 6 object, present only while the player is in range.
   */
  Sprite child = null;
  /**
   * Set once a type 6 object is used; after that its prompt is not created again.
   */
  boolean finished = false;
  Actor[] slots = null;
  Actor current = null;
  int slotIndex = 0;
  int type;

  /**
   * x and y arrive in pixels, while posX and posY hold pixels times 256, as the >> 8 conversions
   * at the spawn calls show. p1 to p3 mean something different for each type, and type 4 stores
   * nothing here.
   */
  Enemy(int type, int id, GameObject parent, int x, int y, byte layer, int p1, int p2, int p3, boolean flag) {
    super(id, parent, x, y, layer, false);
    this.type = type;
    switch (type) {
    case 0:
      setFrame(p1);
      writeInt(0, p2);
      break;
    case 1:
      flags |= 0x20;
      break;
    case 9:
      writeInt(0, p1);
      writeInt(1, p2);
      break;
    case 6:
      writeInt(0, p1);
      finished = false;
      child = null;
      break;
    case 8:
      writeInt(0, 0);
      if (p1 != 0) {
        flags |= 1;
      }
      flags |= 0x20;
      setFrame(0);
      break;
    case 2:
      // Snaps to the tile grid, then shifts right by 1408, which is 5.5 pixels in this fixed
      // point.
      posX = Game.snapToTile(posX);
      posX += 1408;
      setFrame(1);
      break;
    case 5:
      writeInt(0, p1);
      writeInt(1, p2);
      writeInt(2, p3);
      for (int i = 0; i < 6; i++) {
        // liftStops is read as six (key, y) pairs; the pair whose key equals p3 gives the starting
        // height. If no key matches, posY keeps the constructor's y.
        if (Game.liftStops[(i << 1) + 0] == p3) {
          posY = Game.liftStops[(i << 1) + 1] << 8;
        }
      }
      // Starting at the p2 height means the platform rests at its lower stop, so it begins in
      // state 3 and waits to ride up.
      if ((posY >> 8) == p2) {
        writeInt(3, 3);
      }
      kind = 33554432;
      setFrame(1);
      break;
    case 10:
      writeInt(0, p1);
      writeInt(1, p2);
      writeInt(2, p3);
      setFrame(1);
      // Ring of three references to spawned Actors; slotIndex marks the next one to fill.
      slots = new Actor[3];
      for (int i = 0; i < slots.length; i++) {
        slots[i] = null;
      }
      slotIndex = 0;
      current = null;
      break;
    case 7:
      writeShort(0, (short) p1);
      writeShort(1, (short) p2);
      writeShort(2, (short) p3);
      if (flag) {
        flags |= 1;
      }
      break;
    }

  }

  void update() {
    switch (type) {
    case 0:
      // Fires the stored event on first contact with the player and removes itself, so it fires
      // once.
      if (Game.rectOverlaps(getBounds(), Game.player.getBounds())) {
        Game.handleEvent(readInt(0));
        Game.removeEntity(this);
      }
      break;
    case 1:
      // Bit 1 of frameCounter flips every two ticks, so the object moves 352 down for two ticks
      // and back up for two, jittering in place.
      if ((Game.frameCounter & 0x02) != 0) {
        posY += 352;
      } else {
        posY -= 352;
      }
      break;
    case 10:
      switch (layer) {
      case 31:
        // The spawner rearms only when alertLevel is exactly 154 and its last Actor is null or has
        // life below zero.
        if (isFrame(1)) {
          if ((Game.alertLevel == 154) && (current == null || current.life < 0)) {
            // The slot about to be refilled is emptied first, and its Actor is taken out of the
            // game and out of the eight-entry combatants table.
            if (slots[slotIndex] != null) {
              current = null;
              Game.removeEntity(slots[slotIndex]);
              for (int i = 0; i < 8; i++) {
                if (slots[slotIndex] == Game.combatants[i]) Game.combatants[i] = null;
              }
              slots[slotIndex] = null;
            }
            setFrame(0);
          }
        } else {
          // While frame 0 plays, each frame whose event is not 255 spawns an Actor. It goes into
          // the first free combatants entry, or into none if all eight are taken.
          if (getEvent() != 255) {
            current = new Actor(2, 11, parent, posX >> 8, posY >> 8, (byte)17, readInt(0), readInt(1), readInt(2), false);
            for (int i = 0; i < 8; i++) {
              if (Game.combatants[i] == null) {
                Game.combatants[i] = current;
                break;
              }
            }
            slots[slotIndex++] = current;
            // For example, after filling slot 2 the index wraps back to 0.
            slotIndex %= 3;
          }
          // After the spawn animation the spawner waits on layer 32 until alertLevel falls below
          // 38 (difficulty 0) or 77, then returns to 31.
          if (isFrameEnd()) {
            setFrame(1);
            layer = 32;
          }
        }
        break;
      case 32:
        if (Game.alertLevel < ((Game.difficulty == 0) ? 38 : 77)) {
          layer = 31;
        }
        break;
      }
      break;
    case 2:
      switch (layer) {
      case 31:
        // Arms when the player is within 5632 (22 px) left to 8448 (33 px) right and 11264 (44 px)
        // above or below.
        if (
          Game.player.posX <= posX + 6 * 22 * 64 &&
          Game.player.posX >= posX - 5632 &&
          Game.player.posY <= posY + 11 * 16 * 64 &&
          Game.player.posY >= posY - 11 * 16 * 64) {
          setFrame(0);
          layer = 32;
        }
        break;
      case 32:
        if (isFrameEnd()) step = 2;
        int[] bRec = Game.player.getBounds();
        // On player layer 0 the player's box is widened by 2 px on each side before the test,
        // which needs the box to straddle posX.
        if (Game.player.layer == 0) {bRec[0] -= 512; bRec[2] += 512;}
        if (
          (bRec[0] < posX && bRec[2] > posX) &&
          (bRec[1] <= posY && bRec[3] > posY)) {
          // If this hit leaves no lives, the player is knocked away from posX with upward speed
          // 2816.
          if (Game.difficulty == 0) Game.damagePlayer(2, true);
          else Game.damagePlayer(1000, true);
          if (Game.remainingLives <= 0) {
            Game.player.setFrame(37);
            if (Game.player.posX < posX) {
              Game.player.velX = -1056;
              Game.player.flags &= (~1);
            } else {
              Game.player.velX = 1056;
              Game.player.flags |= 1;
            }
            Game.player.velY = -2816;
          }
          Game.playSound(3);
          // Leaves a type 8 effect at this spot and removes itself, so the hazard strikes once.
          new Enemy(8, 3, Game.camera, posX >> 8, posY >> 8, (byte) 30, 0, 0, 0, true).setFrame(1);
          Game.removeEntity(this);
        }
        break;
      }
      break;
    case 4:
      // Slot 0 is the phase and slot 1 a counter that keeps rising through phases 1 to 3. On
      // difficulty 0 those phases end at counts 18, 24 and 30, giving 18 quiet ticks, then two
      // six-tick shakes.
      switch (readInt(0)) {
      case 0:
              // Shaking alternates offset 1 and 0 on odd and even counts, only while step is below
              // 6.
              if (step < 6) {
                if ((readInt(1) & 1) != 0)
                  Game.scrollOffsetY = 1;
                else
                  Game.scrollOffsetY = 0;
              }
        writeInt(1, readInt(1) + 1);
        flags = 0;
        Game.camera.posY = Game.snapToSection(Game.camera.posY);
        int[] r0 = getBounds();
        // The damage box reaches 7744 (30.25 px) further down, and it hurts only on ticks where
        // getEvent() is 0.
        r0[1] += 7744;
        if (Game.rectOverlaps(r0, Game.player.getBounds()) && getEvent() == 0) {
          if (Game.difficulty == 0) Game.damagePlayer(2, true);
          else Game.damagePlayer(500, true);
        }
        if (isFrameEnd()) {
          writeInt(0, 1);
          writeInt(1, 0);
        }
        break;
      case 1:
        flags = 12;
        writeInt(1, readInt(1) + 1);
        if (readInt(1) >= ((Game.difficulty == 0) ? 18 : 12)) {
          writeInt(0, 2);
        }
        break;
      case 2:
        if ((readInt(1) & 1) != 0)
          Game.scrollOffsetY = 1;
        else
          Game.scrollOffsetY = 0;
        writeInt(1, readInt(1) + 1);
        if (readInt(1) == ((Game.difficulty == 0) ? 24 : 18)) writeInt(0, 3);
        break;
      case 3:
        if ((readInt(1) & 1) != 0)
          Game.scrollOffsetY = 2;
        else
          Game.scrollOffsetY = 0;
        writeInt(1, readInt(1) + 1);
        if (readInt(1) == ((Game.difficulty == 0) ? 30 : 24)) writeInt(0, 0);
        break;
      }
      break;
    case 9:
      switch (layer) {
      case 31:
        // Slot 3 is both the patrol state and the frame shown: walk left to the slot 0 limit, wait
        // for the animation, walk right to the slot 1 limit, wait, and repeat.
        setFrame(readInt(3));
        switch (readInt(3)) {
        case 0:
          posX -= 352;
          if (posX > readInt(0) << 8) break;
          posX = readInt(0) << 8; writeInt(3, 1);
          break;
        case 1:
          if (!isFrameEnd()) break;
          writeInt(3, 2);
          break;
        case 2:
          posX += 352;
          if (posX < readInt(1) << 8) break;
          posX = readInt(1) << 8; writeInt(3, 3);
          break;
        case 3:
          if (!isFrameEnd()) break;
          writeInt(3, 0);
          break;
        }
        int[] rec = getBounds();
        // Sight runs from the sprite to the limit it is heading for.
        if (readInt(3) < 2) rec[0] = readInt(0) << 8;
        else rec[2] = readInt(1) << 8;
        // A sighting sets alertLevel to 155, counts in playerStats[3] and switches to layer 32;
        // the marker 12 px above appears only if no alert was running.
        if (Game.rectOverlaps(rec, Game.player.getSavedBounds())) {
          if (Game.alertLevel == 0) new Enemy(8, 10, parent, posX >> 8, (posY >> 8) - 12, (byte) 30, 0, 0, 0, true).setFrame(5);
          Game.alertLevel = 155;
          Game.playerStats[3]++;
          layer = 32;
        }
        break;
      case 32:
        setFrame(4);
        // While alerted, sight covers the whole patrol span; the watcher goes back to patrolling
        // once the player leaves it.
        rec = getBounds();
        rec[0] = (readInt(0) << 8);
        rec[2] = (readInt(1) << 8);
        if (Game.rectOverlaps(rec, Game.player.getBounds())) {
          if (Game.alertLevel == 0) {
            Game.alertLevel = 155;
            Game.playerStats[3]++;
          }
        } else {
          layer = 31;
        }
        break;
      }
      break;
    case 5:
      boolean inArea = false;
      // The player is on the platform within 33 px to the right of posX and 11 px above or below.
      if (posX <= Game.player.posX && posX + 8448 >= Game.player.posX) if (posY - 2816 <= Game.player.posY && posY + 2816 >= Game.player.posY) {
        Game.playerFlags |= 0x08;
        Game.player.velY = 0;
        inArea = true;
        if ((Game.playerFlags & 0x10) != 0) {
          Game.playerFlags &= ~0x10;
          // height of the fall that just ended, in tiles
          int fallHeight = (Game.player.posY - Game.fallBaseY) / 2816;
          // For example, a fall of 33000 gives 33000 / 2816 = 11, which is not above 11, so it
          // takes the damage case.
          if (fallHeight > 11) {
            Game.player.setFrame(25);
            Game.player.layer = 16;
            // This break leaves the whole type switch, so on a hard landing the platform skips its
            // state step and does not pin posY this tick.
            break;
          }
          if (fallHeight > 7) {
            if (Game.damagePlayer(1, false)) {
              Game.player.setFrame(14);
              Game.player.layer = 10;
            }
            break;
          }
        }
      }
      // States: 0 wait at top, 1 descend, 2 wait at bottom, 3 wait, 4 ascend, 5 wait. A ride
      // starts only for a player on layer 0 standing 16.5 to 27.5 px right of posX.
      switch (readInt(3)) {
      case 0:
        if (inArea)
          if (Game.player.layer == 0)
            if (posX + 3 * 22 * 64 <= Game.player.posX && posX + 7040 >= Game.player.posX) {
              Game.player.layer = 15;
              writeInt(3, 1);
            }
        break;
      case 1:
        flags |= 0x20;
        // Moves 5.5 px per tick; on arrival a rider returns to layer 0 unless its layer is 16.
        posY += 1408;
        if (posY < readInt(1) << 8) break;
        if (inArea)
          if (Game.player.layer != 16)
            Game.player.layer = 0;
        posY = readInt(1) << 8;
        writeInt(3, 2);
        break;
      case 2:
        // The platform leaves a resting state only after the player steps off.
        flags &= ~0x20;
        if (inArea) break;
        writeInt(3, 3);
        break;
      case 3:
        if (inArea)
          if (Game.player.layer == 0)
            if (posX + 3 * 22 * 64 <= Game.player.posX && posX + 7040 >= Game.player.posX) {
              Game.player.layer = 15;
              writeInt(3, 4);
            }
        break;
      case 4:
        flags |= 0x20;
        posY -= 1408;
        if (posY >= readInt(0) << 8) break;
        if (inArea)
          if (Game.player.layer != 16)
            Game.player.layer = 0;
        posY = readInt(0) << 8;
        writeInt(3, 5);
        break;
      case 5:
        flags &= ~0x20;
        if (inArea) break;
        writeInt(3, 0);
        break;
      }
      // Pins the player to the platform's height on every tick it stands there.
      if (inArea) Game.player.posY = posY;
      break;
    case 6:
      {
        // Slot 3 is a 20-tick cooldown after use, counted down before anything else.
        if (readInt(3) != 0) {
          writeInt(3, readInt(3) - 1);
          flags &= 4;
        } else if (readInt(0) != -1 &&
          posX + 11 * 32 <= Game.player.posX &&
          posX + 5632 >= Game.player.posX &&
          posY - 2816 <= Game.player.posY &&
          posY + 2816 >= Game.player.posY) {
          if (child == null && !finished)
            child = new Sprite(6, null, 22, 160, (byte) 30, true);
          // The prompt is dropped on a key press even when the player's layer blocks the action.
          if ((Game.pressedKeys & (0x1000 | 0x0020)) != 0) {
            if (child != null) {
              Game.removeEntity(child);
              child = null;
            }
            if (Game.player.layer == 0 || Game.player.layer == 1 || Game.player.layer == 2) {
              Game.player.setFrame(23);
              Game.player.layer = 10;
              Game.handleEvent(readInt(0));
              finished = true;
              writeInt(3, 20);
            }
          }
          // Returning keeps the prompt; falling through from out of range or during cooldown
          // removes it.
          return;
        }
        if (child != null) {
          Game.removeEntity(child);
          child = null;
        }
      }
      break;
    case 7:
      switch (layer) {
      case 31:
        // The player counts as seen only by overlapping last tick's stored beam extent on the
        // beam's row.
        boolean hostile = Game.playerVisibility != 0;
        int[] r = Game.player.getBounds();
        if (hostile) {
          hostile = false;
          if (posY >= r[1] && posY < r[3]) {
            short sx1 = readShort(3);
            short sx2 = readShort(4);
            if (sx1 < ((r[2] + parent.posX) >> 8) && sx2 > ((r[0] + parent.posX) >> 8))
              hostile = true;
          }
        }
        if (hostile) {
          // Byte 14 counts sighted ticks, two per tick during an alert, and any clear tick resets
          // it.
          writeByte(14, (byte) (readByte(14) + 1));
          if (Game.alertLevel != 0) writeByte(14, (byte) (readByte(14) + 1));
        } else {
          writeByte(14, (byte) 0);
        }
        if (readByte(14) >= ((Game.difficulty == 0) ? 4 : 2) && hostile) {
          layer = 35;
          Game.alertLevel = 155;
          Game.playerStats[3]++;
        }
        // While sighting, the beam stops and keeps its stored extent.
        if (readByte(14) >= 1) break;
        // Byte 15: move down 704 per tick to short 1, pause short 2 ticks counted in byte 12, move
        // up to short 0, pause, repeat.
        switch (readByte(15)) {
        case 0:
          posY += 352 * 2;
          if (posY < readShort(1) << 8) break;
          posY = readShort(1) << 8;
          writeByte(15, (byte)1);
          break;
        case 1:
          writeByte(12, (byte) (readByte(12) + 1));
          if (readByte(12) < readShort(2)) break;
          writeByte(12, (byte) 0);
          writeByte(15, (byte)2);
          break;
        case 2:
          posY -= 352 * 2;
          if (posY >= readShort(0) << 8) break;
          posY = readShort(0) << 8;
          writeByte(15, (byte)3);
          break;
        case 3:
          writeByte(12, (byte) (readByte(12) + 1));
          if (readByte(12) < readShort(2)) break;
          writeByte(12, (byte) 0);
          writeByte(15, (byte)0);
          break;
        }
        // scan along the row for the first solid tile to find where the beam ends
        int beamRight, beamLeft, i;
        if ((flags & 1) != 0) {
          // The beam stays inside one 176-pixel screen: posX modulo 45056 (176 pixels in fixed
          // point, 256 per pixel) gives the pixel column within the screen, e.g. posX 50000 gives
          // 50000 % 45056 = 4944, >> 8 = 19.
          beamRight = posX % 45056 >> 8;
          // For example, beamRight 19 gives (29 / 11) * 11 - 11 = 11; the probe then steps 11 px
          // left until it meets a solid tile or reaches the left edge.
          beamLeft = (((beamRight + 10) / 11) * 11) - 11;
          i = Game.snapToSection(posX) + (beamRight << 8) - 8 * 256;
          while (beamLeft > 0 && !Game.isSolidTile
            (Game.tileAt(i, posY))) {
            i -= 11 * 256; beamLeft -= 11;
          }
        } else {
          beamLeft = posX % 45056 >> 8;
          // For example, beamLeft 19 gives 22; the beam then grows in 11 px steps until a solid
          // tile or 176.
          beamRight = (((beamLeft + 10) / 11) * 11);
          i = Game.snapToSection(posX) + (beamLeft << 8) + 8 * 256;
          while (beamRight < 16 * 11 && !Game.isSolidTile
            (Game.tileAt(i, posY))) {
            i += 11 * 256; beamRight += 11;
          }
        }
        r = Game.player.getBounds();
        // A player fully inside the beam cuts it at the player's centre, replacing the far end.
        if (r[1] <= posY && r[3] > posY) {
          r[0] += parent.posX;
          r[2] += parent.posX;
          if (r[0] >> 8 >= beamLeft && r[2] >> 8 < beamRight)
            if ((flags & 1) != 0) {
              beamLeft = ((r[0] + r[2]) / 2) >> 8;
            } else {
              beamRight = ((r[0] + r[2]) / 2) >> 8;
            }
        }
        writeShort(3, (short) beamLeft);
        writeShort(4, (short) beamRight);
        break;
      case 35:
        // On counts 1 and 3 of the five-tick burst a Walker spawns 3520 ahead on the facing side,
        // so each burst fires two.
        if ((readByte(13) & 1) != 0)
          if ((flags & 1) != 0) {
            new Walker(2, Game.camera, this, posX - 10 * 352, posY, 0, 0, 1,  1);
          } else {
            new Walker(2, Game.camera, this, posX + 10 * 352, posY, 0, 0, 0,  1);
          }
        writeByte(13, (byte) (readByte(13) + 1));
        // The burst's end clears both counts, so the next sighting fires a full burst again.
        if (readByte(13) >= 5) {
          layer = 31;
          writeByte(13, (byte) 0);
          writeByte(14, (byte) 0);
        }
        break;
      }
      break;
    case 8:
      // The tick after the animation ends sets slot 0, and the next tick removes the effect.
      if (readInt(0) != 0) Game.removeEntity(this);
      else if (isFrameEnd()) writeInt(0, 1);
      break;
    }
  }

  void paint(Graphics g) {
    super.paint(g);
    switch (type) {
    case 7:
      if (layer == 35) break;
      short x2 = readShort(4);
      short x1 = readShort(3);
      // The clip confines drawing to this single row of the 176-pixel screen.
      int yy = (posY >> 8) % 176;
      g.setColor(0x00ff00);
      // Green when quiet, orange while sighting or during an alert, red once the count passes the
      // threshold.
      if (readByte(14) > 0 || Game.alertLevel != 0) g.setColor(0xff8000);
      if (readByte(14) > ((Game.difficulty == 0) ? 4 : 2)) g.setColor(0xff0000);
      g.setClip(0, yy, 176, 1);
      if ((flags & 1) != 0) {
        g.drawLine(x1, yy, x2 - 10, yy);
      } else {
        g.drawLine(x1 + 9, yy, x2-1, yy);
      }
      break;
    }
  }
}
