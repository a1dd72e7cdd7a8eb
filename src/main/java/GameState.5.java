/*
 * Simulates up to unitCount map units and three target groups, all held in parallel static arrays
 * indexed by unit or group number, and draws them each frame. updateUnits runs each unit's
 * behaviour: unitState 0 wanders, unitState 1 pursues a reserved group, and unitMode picks the
 * sub-step within each. Routes come from findPath and storePathIfAllowed, and moveUnit steps
 * positions in 8.8 fixed point. assignTargets reserves the nearest reachable group for each unit
 * and calls issueOrder, which switches the unit (and its unitGroup mates) to state 1.
 * updateAttacks then rolls hits or advances building work, and drawUnit2 and drawHealthBar render
 * everything through the shared canvas.
 */
import javax.microedition.lcdui.Graphics;

public final class GameState
{
  public static  int  phase;
  private static byte mapWidth;
  private static byte mapHeight;
  public static  byte terrainGrid[][] = null;
  private static int  viewBounds[]    = new int[4];
  public static  byte dirY[] = { 1, 1, 0, -1, -1, -1, 0, 1 };
  public static  byte rowBuffer[] = new byte[14];

  private static byte selectedUnit;
  /**
   * Drawing target for drawUnit2 and drawHealthBar; it is null until assigned, so it must be set
   * before any drawing call.
   */
  private static Graphics    canvas;

  private static short nodeScores[];
  public static final short emptyShorts[] = null;

  /**
   * Index of the unit that gets the progress circle in drawUnit2; -1 matches no unit.
   */
  private static int selectedIndex = -1;
  /**
   * Per-group arrays of length 3, indexed by group number 0..2; groupFlags[2] also serves as the
   * flag that triggers planFlank for group 2.
   */
  private static int     posX[] = new int[3];
  private static int     pixelY[] = new int[3];
  private static byte unitTileX[] = new byte[3];
  private static byte unitTileY[] = new byte[3];
  private static boolean    unitActive[] = new boolean[3];
  private static byte facing[] = new byte[3];
  private static byte          attackDelay[] = new byte[3];
  private static byte     groupFlags[] = new byte[3];
  private static boolean        alive[] = new boolean[3];
  private static byte    groupFlee[] = new byte[3];
  private static byte     groupCounts[] = new byte[3];
  private static byte     groupLastX[] = new byte[3];
  private static byte     groupLastY[] = new byte[3];
  private static boolean attackReady[] = new boolean[3];
  private static short       groupLeaderIndex[] = new short[3];
  private static boolean hardModeFlank = false;
  private static int  groupSizes[] = new int[3];
  private static int cameraX;
  private static int cameraY;
  private static final byte stepX[];
  private static final byte stepY[];
  private static          short spriteFrames[][];
  /**
   * Rows are indexed by unitType: column 0 is move speed (0 means the unit never walks), 1 base
   * hit points, 2 maximum damage, 3 reload in tens of ms, 4 accuracy.
   */
  private static final byte scriptTable[][];

  private static int           unitType[];
  private static byte unitGroup[];
  /**
   * unitPixelX/Y hold positions in 8.8 fixed point, spawnX/Y the same in whole pixels, and cellX/Y
   * the 14-pixel tile containing them.
   */
  private static int          unitPixelX[];
  private static int          unitPixelY[];
  private static int           spawnX[];
  private static int           spawnY[];
  private static byte    cellX[];
  private static byte    cellY[];
  private static byte unitMinX[];
  private static byte unitMinY[];
  private static byte unitMaxX[];
  private static byte unitMaxY[];
  private static byte unitCost[];
  private static byte plannedMove[];
  private static int         unitAnimTicks[];
  private static int         moveTimer[];
  private static byte       frameIndex[];
  private static byte      unitState[];
  private static byte       unitMode[];
  /**
   * Index into buildingSlots, or -1 when the unit has no building assigned.
   */
  private static short      assignedItems[];
  private static int        unitDamage[];
  /**
   * Hit points; units at 0 or below are skipped by movement and drawing.
   */
  private static int   entryAlive[];
  private static boolean   isMoving[];
  private static boolean   isRetreating[];
  private static int  unitAlertTimer[];
  private static int        idleTimer[];
  /**
   * Group the unit has reserved, or -1; every reservation is counted in groupCounts so at most two
   * units share a group.
   */
  private static byte       unitReserved[];
  /**
   * Path cost to the nearest open group as found by assignTargets; 99 means none is reachable.
   */
  private static byte  unitBestCost[];
  private static byte  pathProgress[];
  private static byte    pathTileX[][];
  private static byte pathTileY[][];
  private static byte     pathLengthOf[];
  private static int      unitCount;
  /**
   * Rows hold the building tile in [0] and [1], read as unsigned, and flag bits in [4].
   */
  private static byte buildingSlots[][];
  private static int   moveSpeed;
  private static int   pendingX;
  private static int   pendingY;
  public static  byte  difficulty;
  //-----------------------------------------------------------
  private static void
  drawUnit2( int index )
  {
    // Screen position is computed before the hit-point check, from whole-pixel coordinates.
    int screenX = toScreenCoord( spawnX[ index ], false ) ;
    int screenY = toScreenCoord( spawnY[ index ], true  ) ;

    if( entryAlive[ index ] < 1 )
      return;

    byte dir = plannedMove[index];
    // Odd directions round up to the next even one, and 7 wraps to 0, so only the four sprite rows
    // 0, 2, 4 and 6 are used; for example, 3 draws as 4.
    byte d = dir; if( d % 2 != 0 ) d = d + 1 > 7 ? 0 : ( byte )( d + 1 ) ;

    // -- progress circle --
    if( unitState[index] == 2 || unitState[index] == 3 )
    {
      if( index == selectedIndex )
      {
        // Sweep maps moveTimer onto 0..90 in 16.16 fixed point before toAngle: a timer of 1500
        // gives (1500<<16)/3000 = 32768, times 90, shifted back 16, which is 45.
        int sweep = GameCanvas.toAngle( ( moveTimer[index] << 16 ) / 3000 * 90 >> 16 ) % 360;
        canvas.setColor( 0x000000 );
        canvas.fillArc( screenX - 8, screenY - 39, 14, 14, 0, 360 );
        canvas.setColor( 0x00aa00 );
        canvas.fillArc( screenX - 6, screenY - 37,  10, 10, 0, sweep );
      }
      // State 3 units show only the circle; the sprite and bars are skipped.
      if( unitState[index] == 3 ) return;
    }

    // -- sprite --
    int animFrame = unitAnimTicks[index] / 150 % 4;
    // isRetreating is true only while a unit follows a path (mode 2), so idle units keep frame 0.
    if( !isRetreating[index] ) animFrame = 0;
    int spriteId  = spriteFrames[d][animFrame];
    drawSprite( screenX, screenY, spriteId, GameCanvas.footerImage );

    // overlay by direction
    int overlay = 126;
    switch( d )
    {
      case 0: overlay = 128; break;
      case 2: overlay = 129; break;
      case 4: overlay = 127; break;
    }
    drawSprite( screenX, screenY, overlay, GameCanvas.footerImage );

    // -- group/leader indicator --
    if( unitState[index] == 2 || unitState[index] == 3 ) return;
    // Ring marks the unit stored as group 2's leader, and only while group 2's flag is raised.
    if( groupFlags[2] == 1 && index == groupLeaderIndex[2] )
    {
      canvas.setColor( 0x000000 );
      canvas.drawArc( screenX - 7, screenY - 7, 14, 14, 0, 360 );
    }

    // -- health bars --
    if( unitState[index] == 1 )
    {
      // Maximum grows by 3 per difficulty level; for example, base 10 at difficulty 2 gives 16.
      int hpMax = scriptTable[unitType[index]][1] + difficulty * 3 << 0;
      drawHealthBar( screenX, screenY - 25, 14, 7, hpMax, entryAlive[index] );

      // Second bar shows building work while flag bit 0x10 is clear: it shrinks as unitDamage
      // climbs toward 3000.
      if( assignedItems[index] > -1 && (buildingSlots[assignedItems[index]][4] & 0x10) == 0 )
      {
        byte bx = (byte)( buildingSlots[assignedItems[index]][0] & 0xff );
        byte by = (byte)( buildingSlots[assignedItems[index]][1] & 0xff );
        // Tile coordinates become the tile's centre pixel (tile*14+7) before conversion to screen
        // space.
        int barX = toScreenCoord( bx * 14 + 7, false );
        int barY = toScreenCoord( by * 14 + 7, true  ) - 22;
        drawHealthBar( barX, barY, 14, 7, 3000, 3000 - unitDamage[index] );
      }
    }

    // -- alert dots --
    if( isMoving[index] && unitAlertTimer[index] > 80 )
    {
      canvas.setColor( 0xffff00 );
      switch( d )
      {
        case 0: canvas.fillRect( screenX -  3, screenY -  4,        2, 2 ); break;
        case 2: canvas.fillRect( screenX - 13, screenY - 16,        2, 2 ); break;
        case 4: canvas.fillRect( screenX +  1, screenY - 14 - 6, 2, 2 ); break;
        case 6: canvas.fillRect( screenX +  9, screenY - 16,        2, 2 ); break;
      }
    }
  }

  // ── health bar ────────────────────────────────────────────────────
  public static final void drawHealthBar( int cx, int cy, int fullW, int barH, int maxHp, int curHp )
  {
    // Nothing is drawn, not even the outline, for zero or negative current values.
    if( curHp <= 0 ) return;

    // background rect
    canvas.setColor( 0x000000 );
    // Outline is centred on cx and uses half of barH, minus one, as its height.
    canvas.drawRect( cx - ( fullW >> 1 ), cy, fullW, ( barH >> 1 ) - 1 );

    // fill colour: green   orange   red
    int hpPct = 100 - ( ( maxHp << 16 ) / ( curHp << 16 ) * 10 >> 32 );
    // Colour goes green above 80, orange above 60, red otherwise.
    if( hpPct > 80 )      canvas.setColor( 0x1c9b00 );
    else if( hpPct > 60 ) canvas.setColor( 0xffa000 );
    else                  canvas.setColor( 0xaa0000 );

    // Width is curHp/maxHp of the inner width in 16.16 fixed point; for example, 8 of 16 with
    // fullW 14 gives 32768*13>>16 = 6.
    int fillW = ( curHp << 16 ) / maxHp * ( fullW - 1 ) >> 16;
    // Fill sits one pixel inside the outline on each side.
    canvas.fillRect( cx - ( fullW >> 1 ) + 1, cy + 1, fillW, ( barH >> 1 ) - 2 );
  }
  
  //-----------------------------------------------------------
  private static void
  updateUnits( int deltaTime )
  {
    for( int i = 0; i < unitCount; i++ )
    {
      if( entryAlive[i] <= 0 ) continue;
      if( unitState[i] == 3 || unitState[i] == 2 ) continue;
      // Units on cells that are not open are frozen for this frame.
      if( !isCellOpen( cellX[i], cellY[i] ) ) continue;

      // ── stationary unit (speed 0) ───────────────────────────────
      if( scriptTable[unitType[i]][0] == 0 )
      {
        isRetreating[i] = false;
        moveTimer[i] -= deltaTime;
        // Mode 4 turns one step every 1000 ms; after the fifth step the unit returns to mode 1,
        // and type 6 also drops back to state 0.
        if( unitMode[i] == 4 )
        {
          if( moveTimer[i] < 0 )
          {
            moveTimer[i] = 1000;
            frameIndex[i]++;
            if( frameIndex[i] > 4 )
            {
              unitMode[i] = 1;
              if( unitType[i] == 6 ) unitState[i] = 0;
            }
          }
        }
        else if( moveTimer[i] < 0 )
        {
          // Random wait before the next turn or walk.
          moveTimer[i] = randomRange( 1250, 5000 );
          byte oldDir = plannedMove[i];
          // Redraws until the direction differs from the old one, so every turn is a real change.
          while( oldDir == plannedMove[i] )
            plannedMove[i] = ( byte )randomRange( 0, 7 );
          if( unitType[i] == 6 )
          {
            idleTimer[i] = 0;
            unitState[i] = 0;
          }
        }
      }

      // ── moving unit ─────────────────────────────────────────────
      else switch( unitState[i] )
      {
        case 0:
        {
          switch( unitMode[i] )
          {
            case 0: // waiting
            {
              isRetreating[i] = false;
              continue;
            }
            case 1: // wandering
            {
              isRetreating[i] = false;
              moveTimer[i] -= deltaTime;
              if( moveTimer[i] < 0 )
              {
                moveTimer[i] = randomRange( 1250, 5000 );

                // Units with no roaming box (unitMinX of -1), or on a roll of 3, only turn instead
                // of walking.
                if( unitMinX[i] <= -1 || randomRange( 0, 3 ) == 3 ) 
                {
                  unitMode[i] = 1;
                  byte oldDir = plannedMove[i];
                  while( oldDir == plannedMove[i] )
                    plannedMove[i] = ( byte )randomRange( 0, 7 );
                }
                else 
                {
                  byte tx, ty;
                  int  valid = 0;
                  tx = ( byte )randomRange( unitMinX[i], unitMaxX[i] );
                  ty = ( byte )randomRange( unitMinY[i], unitMaxY[i] );
                  // Up to five targets inside the box are tried; a target must be reachable (cost
                  // not 99), on the map, walkable, not the unit's own cell, and not tile kind 8.
                  for( byte attempt = 0; attempt < 5; attempt++ )
                  {
                    if( computePathCost( cellX[i], cellY[i], tx, ty, ( byte )3, true  ) != 99 &&
                        tx >= 0  &&  ty >= 0 &&
                        tx <  mapWidth &&  ty <  mapHeight && isWalkable( tx, ty, true ) && !( cellX[i] == tx && cellY[i] == ty ) &&
                        getTileKind( tx, ty ) != 8 )
                    {
                      valid = 1;
                      break;
                    }
                    tx = (byte)randomRange( unitMinX[i], unitMaxX[i] );
                    ty = (byte)randomRange( unitMinY[i], unitMaxY[i] );
                  }

                  if( valid != 0 )
                  {
                    findPath( cellX[i], cellY[i], tx, ty );
                    // Mode 2 starts only if the path was accepted; otherwise the unit stays in
                    // mode 1 and tries again after the new wait.
                    if( storePathIfAllowed( i, 1 ) ) unitMode[i] = 2;
                  }
                  else
                    unitMode[i] = 1;
                }
              }
              continue;
            }
            case 2: // following path
            {
              // Animation time advances only while walking, which is what drawUnit2 uses to pick
              // frames.
              unitAnimTicks[i] += deltaTime;
              isRetreating[i]   = true ;

              // Reaching the path's end returns the unit to wandering.
              if( pathLengthOf[i] == pathProgress[i] )
              {
                unitMode[i] = 1;
                continue;
              }

              byte nx = pathTileX[i][pathProgress[i]];
              byte ny = pathTileY[i][pathProgress[i]];
              // The unit walks toward the current waypoint until its cell equals it, and only then
              // advances the index on a later frame.
              if( cellX[i] != nx || cellY[i] != ny )
              {
                plannedMove[i] = getDirection( ( byte )cellX[i], ( byte )cellY[i], ( byte )nx, ( byte )ny );
                moveUnit          ( i, deltaTime );
                continue;
              }
              pathProgress[i]++;
              continue;
            }
          }
        }
        break;

        case 1:
        {
          switch( unitMode[i] )
          {
            case 0: // waiting
            {
              isRetreating[i] = false;
            }
            continue;

            case 1: // idle
            {
              isRetreating[i] = false;
              // With no reachable group or no reservation, the unit waits out a timer and then
              // falls back to wandering in state 0.
              if( unitBestCost[i] == 99 || unitReserved[i] == -1 )
              {
                isMoving[i] = false;
                moveTimer[i] -= deltaTime;
                if( moveTimer[i] < 0 )
                {
                  moveTimer [i] = randomRange( 1250, 5000 );
                  unitMode[i] = 1;
                  unitState[i] = 0;
                }
                continue;
              }

              byte gIdx = unitReserved[i];
              byte tx = unitTileX[gIdx];
              byte ty = unitTileY[gIdx];

              // With a building assigned, the goal is the tile one step back from it along
              // plannedMove, so the unit stands beside it; a building at x 5 with stepX of 1 gives
              // x 4.
              if( assignedItems[i] > -1 )
              {
                byte ibx = ( byte )( buildingSlots[assignedItems[i]][0] & 0xff );
                byte iby = ( byte )( buildingSlots[assignedItems[i]][1] & 0xff );
                tx = ( byte )( ibx - stepX[plannedMove[i]] );
                ty = ( byte )( iby - stepY[plannedMove[i]] );
              }
              else if( computePathCost( cellX[i], cellY[i], tx, ty, ( byte )3, true  ) == 99 || getTileKind( tx, ty ) == 8 )
              {
                unitMode[i] = 1;
                unitState[i] = 0;
                moveTimer[i] = randomRange( 1250, 5000 );
                isMoving[i] = false;
                continue;
              }

              // Already on the goal tile, so no new path is built.
              if( cellX[i] == tx && cellY[i] == ty )
                continue;

              findPath( cellX[i], cellY[i], tx, ty );
              if( storePathIfAllowed( i, 1 ) ) unitMode[i] = 2;
            }
            continue;

            case 2: // moving
            {
              isRetreating[i] = true ;
              unitAnimTicks[i] += deltaTime;

              // Within cost 2 the unit stops walking but stays flagged as moving, which lets
              // updateAttacks count down its reload.
              if( unitBestCost[i] != 99 )
              {
                if( unitBestCost[i] <= 2 )
                {
                  isRetreating[i] = false;
                  isMoving  [i] = true;
                  continue;
                }
                isMoving[i] = true;
              }

              byte nx = pathTileX[i][pathProgress[i]];
              byte ny = pathTileY[i][pathProgress[i]];
              if( cellX[i] != nx || cellY[i] != ny )
              {
                plannedMove[i] = getDirection( ( byte )cellX[i], ( byte )cellY[i], ( byte )nx, ( byte )ny );
                moveUnit          ( i, deltaTime );
                continue;
              }

              // After a waypoint is reached, the index advances and the unit keeps moving in its
              // current direction in the same frame.
              pathProgress[i]++;
              if( pathProgress[i] >= pathLengthOf[i] )
              {
                unitMode[i] = 1;
                continue;
              }
              moveUnit( i, deltaTime );
            }
            continue;

            // Every 1000 ms a new direction is picked; after five turns the counter resets and the
            // unit waits at random before going idle.
            case 4: // turning around
            {
              moveTimer[i] -= deltaTime;
              if( moveTimer[i] < 0 )
              {
                moveTimer [i] = 1000;
                frameIndex[i]++;
                byte oldDir = plannedMove[i];
                while( oldDir == plannedMove[i] )
                  plannedMove[i] = ( byte )randomRange( 0, 7 );

                if( frameIndex[i] > 4 )
                {
                  frameIndex[i] = 0;
                  moveTimer [i] = randomRange( 1250, 5000 );
                  unitMode [i] = 1;
                }
              }
            }
            continue;
          }
        }
        break;
      }
    }
  }
  //-----------------------------------------------------------
  private static void
  moveUnit( int index, int deltaTime )
  {
    // Speed in pixels is the table speed times the 14-pixel tile size.
    int speed  = scriptTable[unitType[index]][0] * 14;
    int startX = unitPixelX[index];
    int startY = unitPixelY[index];
    // cameraX and cameraY serve as scratch: the position goes in, panCamera runs, and whatever
    // values they then hold become the unit's new position.
    cameraX = startX;
    cameraY = startY;

    panCamera( deltaTime, plannedMove[index], speed, true );

    // Tile from 8.8 pixels; for example, cameraX 7168 gives 7168/14 = 512, then 512>>8 = 2.
    byte nx = ( byte )( cameraX / 14 >> 8 );
    byte ny = ( byte )( cameraY / 14 >> 8 );

    // When the unit stored as group 0's leader changes tile while group 2's flag is set, the flag
    // is cleared and the flank for group 2 is replanned.
    if( ( cellX[index] != nx || cellY[index] != ny ) && groupFlags[2] == 1 && index == groupLeaderIndex[0] )
    {
      groupFlags[2] = 0;
      planFlank( ( byte )2 );
    }

    unitPixelX[index] = cameraX;
    unitPixelY[index] = cameraY;
    spawnX[index]  = cameraX >> 8;
    spawnY[index]  = cameraY >> 8;
    // The tile is recomputed from whole pixels, so cellX/Y always match spawnX/Y.
    cellX   [index] = ( byte )( spawnX[index] / 14 );
    cellY   [index] = ( byte )( spawnY[index] / 14 );
  }
  //-----------------------------------------------------------
  private static void
  clampToFreeTile( int moveX, int moveY )
  {
    // Scans the eight tiles around the current camera tile, orthogonal ones first, and pushes the
    // proposed position 896 (3.5 pixels in 8.8) clear of the first blocked neighbour it overlaps.
    byte tx = ( byte )( cameraX / 14 >> 8 );
    byte ty = ( byte )( cameraY / 14 >> 8 );
    int blocked = 0;
    byte dx[] = { 0, 1, 0, -1, 1, -1, -1, 1 };
    byte dy[] = { -1, 0, 1, 0, 1, 1, -1, -1 };

    for( int i = 0; i < 8; i++ )
    {
      byte nx = ( byte )( tx + dx[i] );
      byte ny = ( byte )( ty + dy[i] );

      if( !isBlockedTile( nx, ny ) ) continue;

      if( dx[i] ==  0 && dy[i] == -1 )
      {
        // North neighbour: the limit is its bottom edge plus the margin; for example, ny 2 gives
        // (42<<8)+896 = 11648.
        if( moveY < ( ny * 14 + 14 << 8 ) + 896 )
        {
          moveY = ( ny * 14 + 14 << 8 ) + 896;
          blocked = 1; break;
        }
      }
      else if( dx[i] == 1 && dy[i] == 0 )
      {
        if( moveX > ( nx * 14 << 8 ) - 896 )
        {
          moveX = ( nx * 14 << 8 ) - 896;
          blocked = 1; break;
        }
      }
      else if( dx[i] == 0 && dy[i] == 1 )
      {
        if( moveY > ( ny * 14 << 8 ) - 896 )
        {
          moveY = ( ny * 14 << 8 ) - 896;
          blocked = 1; break;
        }
      }
      else if( dx[i] == -1 && dy[i] == 0 )
      {
        if( moveX < ( nx * 14 + 14 << 8 ) + 896 )
        {
          moveX = ( nx * 14 + 14 << 8 ) + 896;
          blocked = 1; break;
        }
      }
      else if( dx[i] ==  1 && dy[i] ==  1 )
      {
        // Diagonal neighbours clamp both axes, and only when the position overlaps on both.
        if( moveX > ( nx * 14 << 8 ) - 896 && moveY > ( ny * 14 << 8 ) - 896 )
        {
          moveX = ( nx * 14 << 8 ) - 896;
          moveY = ( ny * 14 << 8 ) - 896;
          blocked = 1; break;
        }
      }
      else if( dx[i] == -1 && dy[i] ==  1 )
      {
        if( moveX < ( nx * 14 + 14 << 8 ) + 896 && moveY > ( ny * 14 << 8 ) - 896 )
        {
          moveX = ( nx * 14 + 14 << 8 ) + 896;
          moveY = ( ny * 14 << 8 ) - 896;
          blocked = 1; break;
        }
      }
      else if( dx[i] == -1 && dy[i] == -1 )
      {
        if( moveX < ( nx * 14 + 14 << 8 ) + 896 && moveY < ( ny * 14 + 14 << 8 ) + 896 )
        {
          moveX = ( nx * 14 + 14 << 8 ) + 896;
          moveY = ( ny * 14 + 14 << 8 ) + 896;
          blocked = 1; break;
        }
      }
      else if( dx[i] ==  1 && dy[i] == -1 )
      {
        if( moveX > ( nx * 14 << 8 ) - 896 && moveY < ( ny * 14 + 14 << 8 ) + 896 )
        {
          moveX = ( nx * 14 << 8 ) - 896;
          moveY = ( ny * 14 + 14 << 8 ) + 896;
          blocked = 1; break;
        }
      }
    }

    // cameraX/Y change only if a clamp applied; break means at most one neighbour is resolved per
    // call.
    if( blocked != 0 ) { cameraX = moveX; cameraY = moveY; }
  }
  //-----------------------------------------------------------
  private static void
  releaseUnit( int index )
  {
    // Releasing the reservation keeps groupCounts equal to the number of units holding each group.
    if( unitReserved[index] != -1 )
    {
      groupCounts[unitReserved[index]]--;
      unitReserved[index] = -1;
    }
    // Living units outside states 2 and 3 fall back to wandering.
    if( entryAlive[index] > 0 && unitState[index] != 3 && unitState[index] != 2 )
      unitState[index] = 0;
  }
  //-----------------------------------------------------------
  private static void
  assignTargets()
  {
    for( int i = 0; i < unitCount; i++ )
    {
      if( entryAlive[i] < 1 ) continue;
      if( unitState[i] == 3 || unitState[i] == 2 ) continue;
      if( !isCellOpen( cellX[i], cellY[i] ) ) continue;

      byte  bestGroup = -1;
      byte bestCost  = 99;
      // Reset on every pass, so a unit that loses sight of its group drops back to cost 99 and
      // sight 0.
      unitCost[i] = 0;
      unitBestCost[i] = 99;

      if( moveSpeed == 3 )
        computePathCost( cellX[i], cellY[i], ( byte )( pendingX / 14 >> 8 ), ( byte )( pendingY / 14 >> 8 ), ( byte )3, false );

      for( byte g = 0; g < 3; g++ )
      {
        // Groups with two reservers already, or with no members left, are skipped; this unit's own
        // reservation also counts toward the two.
        if( groupCounts[g] >= 2 || groupSizes[g] < 1 ) continue;
        // Cost runs from the group's tile to the unit; the lowest cost wins, and on ties the
        // earlier group is kept.
        byte dist = computePathCost( unitTileX[g], unitTileY[g], cellX[i], cellY[i], ( byte )3, false );
        if( dist < bestCost ) { bestCost  = dist; bestGroup = g; }
      }

      unitBestCost[i] = bestCost;
      // Sight is checked only for groups within cost 2.
      if( bestCost < 3 )
      {
        byte sight = getVisibility( cellX[i], cellY[i], unitTileX[bestGroup], unitTileY[bestGroup], plannedMove[i] );
        unitCost[i] = sight;

        // Type 6 units and units in mode 4 never reserve a group; only a sight value of 1 does.
        if( sight >= 1 && unitType[i] != 6 && unitMode[i] != 4 )
        {
          if( unitCost[i] == 1 )
          {
            // A reservation that switches groups moves one count from the old group to the new
            // one.
            if( unitReserved[i] == -1 )
              groupCounts[bestGroup]++;
            else if( unitReserved[i] != -1 && unitReserved[i] != bestGroup )
            {
              groupCounts[unitReserved[i]]--;
              groupCounts[bestGroup]++;
            }
            unitReserved[i] = bestGroup;
            // An order is issued only once idleTimer has run out and the unit is still wandering.
            if( idleTimer[i] <= 0 && unitState[i] == 0 )
              issueOrder( i, bestGroup, false, true );
          }
        }
      }
    }
  }
  
  private static void
  issueOrder( int index, byte group, boolean hardMode, boolean notifyGroup )
  {
    // Alerting spreads one level: each mate is ordered with notifyGroup false, so the recursion
    // stops there. Units with no group call tryRetreat instead.
    if( notifyGroup && unitState[index] != 1 )
    {
      if( unitGroup[index] == -1 )
        tryRetreat( index, ( byte )0 );
      else
      {
        for( int j = 0; j < unitCount; j++ )
        {
          if( unitGroup[j] != unitGroup[index] ) continue;
          // Mates are skipped if they are the caller, dead, not in state 0, or in mode 4.
          if( j == index || entryAlive[j] <= 0 || unitState[j] != 0 || unitMode[j] == 4 ) continue;
          issueOrder( j, group, hardMode, false );
        }
      }
    }

    if( groupFlags[2] == 1 )
    {
      groupFlags[2] = 0;
      planFlank( ( byte )2 );
    }

    // Records the group's tile as last seen and turns the unit toward it.
    groupLastX[group] = unitTileX[group];
    groupLastY[group] = unitTileY[group];
    plannedMove[index] = getDirection( ( byte )cellX[index], ( byte )cellY[index], ( byte )unitTileX[group], ( byte )unitTileY[group] );

    // Only units not yet in state 1 are switched; idleTimer 1000 holds off new orders from
    // assignTargets until updateAttacks counts it down.
    if( unitState[index] != 1 )
    {
      idleTimer[index] = 1000;
      if( computePathCost( cellX[index], cellY[index], unitTileX[group], unitTileY[group], ( byte )3, false ) != 99 )
        isMoving[index] = true;
      unitState[index] = 1;
      unitMode [index] = 1;
    }
  }
  
  //-----------------------------------------------------------
  private static void
  updateAttacks( int deltaTime )
  {
    for( short i = 0; i < unitCount; i++ )
    {
      if( entryAlive[i] < 0 || unitType[i] == 6 ||
          unitState[i] == 3 || unitState[i] == 2 ||
          unitMode [i] == 4 || !isCellOpen( cellX[i], cellY[i] ) )
        continue;

      // idleTimer runs down here, and assignTargets reads it.
      if( idleTimer[i] > 0 )
        idleTimer[i] -= deltaTime;
      
      if( unitState[i] == 0 && unitBestCost[i] == 99 )
        isMoving[i] = false;

      else if( unitBestCost[i] != 99 && unitReserved[i] != -1 && assignedItems[i] == -1 )
      {
        // Reload counts down only while the unit is flagged as moving; a roll happens when it
        // reaches 0.
        if( isMoving[i] )
        {
          unitAlertTimer[i] -= deltaTime;
          if( unitAlertTimer[i] < 0 ) unitAlertTimer[i] = 0;
        }

        byte g = unitReserved[i];
        if( unitAlertTimer[i] == 0 )
        {
          // Reload restarts at table column 3 times 10 ms.
          unitAlertTimer[i] = scriptTable[unitType[i]][3] * 10;

          // Chance falls by 18 per cost step and rises with difficulty. For example, accuracy 40
          // at cost 1 gives 80-18 = 62; difficulty 1 adds 31 to make 93; a group with unitActive
          // set halves it to 46.
          int hitChance = ( scriptTable[unitType[i]][4] << 1 ) - unitBestCost[i] * 18;
          hitChance    += ( difficulty * hitChance >> 1 );
          if( unitActive[g] ) hitChance >>= 1;
  
          if( randomRange( 0, 100 ) <= hitChance )
          {
            // Damage rolls 1 up to the table maximum, minus up to 2 when hardModeFlank is on, then
            // halved when groupFlee is set; for example, a raw 5 becomes 5-2 = 3.
            byte rawDmg  = ( byte )randomRange( 1, scriptTable[unitType[i]][2] );
                 rawDmg -= ( hardModeFlank ? randomRange( 0, 2 ) : 0 );
            byte netDmg  = ( byte )( rawDmg - ( groupFlee[g] != 0 ? rawDmg >> 1 : 0 ) );

            // Non-positive damage skips the rest of this unit's step, including the last-seen and
            // facing updates below.
            if( netDmg <= 0 )
              continue;

            damageUnit( g, ( int )netDmg );
            // Once the group has no members left, the attacker releases its reservation.
            if( groupSizes[g] < 1 ) releaseUnit( i );

            // On the first hit against a group with no leader, the group turns toward the attacker
            // and records it as leader, and groups other than 0 start chasing.
            if( groupLeaderIndex[g] == -1 )
            {
              facing[g] = getDirection( (byte)unitTileX[g], (byte)unitTileY[g], (byte)cellX[i], (byte)cellY[i] );
              if( attackDelay[g] != 1 )
              {
                attackDelay [g] = 1;
                attackReady [g] = true;
                groupLeaderIndex  [g] = i;
                if( g != 0 ) chaseTarget( g );
              }
            }
          }
        }

        // Each frame refreshes the group's last-seen tile and keeps the unit facing it.
        groupLastX[g] = unitTileX[g];
        groupLastY[g] = unitTileY[g];
        plannedMove[i] = getDirection( ( byte )cellX[i], ( byte )cellY[i], ( byte )unitTileX[g], ( byte )unitTileY[g] );
      }
      else if( unitBestCost[i] != 99 && unitReserved[i] != -1 && assignedItems[i] > -1 )
      {
        isMoving[i] = true;
        plannedMove[i] = getDirection( ( byte )cellX[i], ( byte )cellY[i],
                                       ( byte )( buildingSlots[assignedItems[i]][0] & 0xff ), ( byte )( buildingSlots[assignedItems[i]][1] & 0xff ) );
        unitAlertTimer[i] -= deltaTime;
        // The timer wraps back to the reload value, so the alert dots in drawUnit2 keep blinking
        // while the unit works.
        if( unitAlertTimer[i] < 0 ) unitAlertTimer[i] = scriptTable[unitType[i]][3] * 10;
        unitDamage[i] += deltaTime;
        // Work time builds up in unitDamage; past 3000 ms, flag bit 2 of the slot is cleared and
        // action 11 is counted.
        if( unitDamage[i] > 3000 )
        {
          buildingSlots[assignedItems[i]][4] &= ~2;
          countAction( ( byte )11 );
          for( byte b = 0; b < unitCount; b++ )
            if( assignedItems[b] == assignedItems[i] ) assignedItems[i] = -1;
        }
      }
    }
  }

}
