/**
 * Type 2 is the guard. flag sets bit 0 of flags, which makes a guard face and look left.
 */
class Actor extends Sprite {
  int lane = 0;
  int life = 0;
  int type;

  Actor(int type, int id, GameObject parent, int x, int y, byte layer, int p1, int p2, int p3, boolean flag) {
    super(id, parent, x, y, layer, false);
    this.type = type;
    switch (type) {
    case 0:
      writeInt(0, p1);
      // Takes its state back from the (id, state) pairs a checkpoint stored.
      for (int i = 0; i < 6; i++) {
        if (Game.eventStates[(i << 1) + 0] == p1) {
          writeInt(3, Game.eventStates[(i << 1) + 1]);
        }
      }
      kind = 16777217;
      break;
    case 1:
    case 3:
      setFrame(p1);
      break;
    case 2:
      // Patrol ends in pixels and the wait at each end, stored as the camera stores its sweep.
      writeShort(0, (short) p1);
      writeShort(1, (short) p2);
      writeShort(2, (short) p3);
      // Byte 15 is the patrol step: 0 walks left, 2 walks right, 1 and 3 wait at an end. flag
      // picks the first walk to match the facing.
      writeByte(15, (byte) (flag ? 0 : 2));
      kind = 50331651;
      break;
    }
    if (flag) {
      flags |= 1;
    }
  }

  void update() {
    switch (type) {
    case 0:
      // State 1 plays the opening sequence to its end, where it holds.
      setFrame(readInt(3));
      break;
    case 2:
      // A negative lane marks a dead guard, which stops updating.
      if (lane < 0) break;
      switch (layer) {
      case 17:
      case 22:
        int dx = Game.player.posX - posX;
        // Positions are in 1/256 px: the player must be within 2816 (11 px) in height and up to 8
        // * 2816 (88 px) on the side the guard faces.
        boolean seen = Game.playerVisibility != 0 &&
          Game.player.posY - posY < 2816 && posY - Game.player.posY < 2816 &&
          ((flags & 1) != 0 ? dx < 0 && dx > -8 * 2816 : dx > 0 && dx < 8 * 2816);
        if (seen) {
          // The alert is raised once per sighting; byte 14 remembers that the player is in sight.
          if (readByte(14) == 0) {
            Game.alertLevel = 155;
            Game.playerStats[3]++;
          }
          writeByte(14, (byte) 1);
          writeByte(13, (byte) 0);
          setFrame(2);
          layer = 18;
          break;
        }
        writeByte(14, (byte) 0);
        switch (readByte(15)) {
        case 0:
          flags |= 1;
          setFrame(1);
          posX -= 352;
          if (posX > readShort(0) << 8) break;
          posX = readShort(0) << 8;
          writeByte(15, (byte) 1);
          break;
        case 2:
          flags &= ~1;
          setFrame(1);
          posX += 352;
          if (posX < readShort(1) << 8) break;
          posX = readShort(1) << 8;
          writeByte(15, (byte) 3);
          break;
        default:
          setFrame(0);
          // Byte 12 counts wait ticks up to slot 2; then (step + 1) & 3 turns 1 into 2 and 3 into
          // 0.
          writeByte(12, (byte) (readByte(12) + 1));
          if (readByte(12) < readShort(2)) break;
          writeByte(12, (byte) 0);
          writeByte(15, (byte) ((readByte(15) + 1) & 3));
          break;
        }
        break;
      case 18:
        // Fires on odd counter values, as the camera does, then goes back to watching.
        if ((readByte(13) & 1) != 0) {
          new Walker(2, Game.camera, this, posX + ((flags & 1) != 0 ? -10 * 352 : 10 * 352), posY - 3840, 0, 0, flags & 1, 1);
        }
        writeByte(13, (byte) (readByte(13) + 1));
        // Byte 13 runs from 0 to 4, so a burst fires on 1 and 3: two shots.
        if (readByte(13) >= 5) layer = 17;
        break;
      case 20:
        // Knocked out until the time Game stored in slot 2, in seconds.
        if (System.currentTimeMillis() / 1000L < readInt(2)) break;
        setFrame(0);
        layer = 17;
        break;
      }
      break;
    }
  }

  void setLane(int lane) {
    this.lane = lane;
    layer = 20;
    setFrame(9);
  }

  // A beam hit it; only the guard can be shot dead.
  void trigger(int damage) {
    if (type != 2) return;
    life -= damage;
    // Life starts at 0, so any damage above 0 kills.
    if (life < 0) {
      setLane(-1);
      setFrame(3);
      Game.playerStats[1]++;
    }
  }
}
