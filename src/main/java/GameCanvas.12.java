import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Tile lookups, sprite movement and collision handling of the game canvas, with the helpers that support them.
public final class GameCanvas extends Canvas implements Runnable
{
	private Effect angerTip;
	private Effect background2;
	private Effect effect;
	private Effect attackTip;
	private Effect bonusTimer;
	private String channelName;
	private boolean blockedFlag;
	private Image background;
	private int lives = 2;
	private int offsetY;
	private static int lineHeight;
	private int cameraTargetX;
	private int animTick2;
	private int animFrame3;
	private int cursorX;
	private int cursorY;
	public String message;
	private int cellSize;
	private Sprite player;
	private boolean dying;
	private int scrollX2;
	private int mode;
	public int score2;
	private static int tileWidth;
	private static int tileHeight;
	public static int cameraX;
	private byte[][] mapData;
	private int tileWidth2;
	private int tileHeight2;
	private byte direction;
	private boolean paused3;
	private VolumeControl volumeControl;
	private int volumeLevel;
	private Player musicPlayer2;
	private int score;
	private boolean eating;

	private static void swap(int [] values, int i, int j)
	{
		int temp = values[i];
		values[i] = values[j];
		values[j] = temp;
	}

	private static boolean isOne(int flag)
	{
		// A tile or flag value of 1 marks a solid cell throughout the movement code.
		if (flag == 1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private boolean isFlagSet(int flag)
	{
		return isOne(flag);
	}

	private int [] toPixels(int x, int y)
	{
		int [] result;
		(result = new int[2])[0] = (x << 4) + (tileWidth2 >> 1);
		result[1] = (y << 4) + (tileHeight2 >> 1);
		return result;
	}

	private static int [] toTileCoords(int x, int y)
	{
		int [] result;
		(result = new int[2])[0] = x + (tileWidth >> 1) >> 4;
		result[1] = y + (tileHeight >> 1) >> 4;
		return result;
	}

	private int tileIndexAt(int x, int y)
	{
		if (x >= 0 && y >= 0 && x <= mapData[0].length * tileWidth2 && y <= mapData.length * tileHeight2)
		{
			int row;
			// Row-major index. With 20 columns, (40, 35) gives row 2, column 2, index 42.
			return (row = y >> 4) * mapData[0].length + (x >> 4);
		}
		else
		{
			return 0xffffffff;
		}
	}

	private int tileIndexOf(Sprite sprite)
	{
		return tileIndexAt(sprite.x + sprite.vx, sprite.y + sprite.vy);
	}

	private int tileValueAt(int x, int y)
	{
		return tileByIndex(tileIndexAt(x, y));
	}

	private byte tileByIndex(int index)
	{
		try
		{
			int length = mapData[0].length;
			// A -1 index from tileIndexAt gives a column of -1 and throws, so the catch turns
			// "outside the map" into the tile value -1.
			return mapData[index / length][index % length];
		}
		catch (Exception e)
		{
			return 0xffffffff;
		}
	}

	private int scanTiles(int x1, int x2, int y1, int y2)
	{
		// The rule tests the sums of the two coordinates, not their difference. When it holds,
		// only the end point is sampled.
		if (Math.abs(x1 + x2) < 16 && Math.abs(y1 + y2) < 16)
		{
			return tileValueAt(x2, y2);
		}
		else
		{
			int startValue = tileValueAt(x1, y1);
			int step = 1;
			// Both loops share one step, so the scan runs backwards when either coordinate
			// decreases. It returns the first pixel whose tile differs from the start, including
			// -1 for off-map.
			if (x1 > x2 || y1 > y2)
			{
				step = -1;
			}
			for (int row = y1; (step == 1) ? (row <= y2) : (row >= y2); row += step)
			{
				for (int col = x1; (step == 1) ? (col <= x2) : (col >= x2); col += step)
				{
					int value = tileValueAt(col, row);
					if (startValue != value)
					{
						return value;
					}
				}
			}
			return startValue;
		}
	}

	// Returns the blocking flags in the upper bits and the tile index in the lower 16 bits, or -1 when nothing blocks.
	private int chooseTurn(Sprite first)
	{
		int vx = first.vx;
		int vy = first.vy;
		int x = first.x;
		int y = first.y;
		int nextX = x + vx;
		int nextY = y + vy;
		if (vx != 0 && vy != 0)
		{
			int movingRight = (vx > 0) ? 1 : 0;
			int movingDown = (vy > 0) ? 1 : 0;
			int tileAtNextX = scanTiles(x, nextX, y, y);
			int tileVertical = scanTiles(x, x, y, nextY);
			int idxNextX = tileIndexAt(nextX, y);
			int idxNextY = tileIndexAt(x, nextY);
			int idx = tileIndexOf(first);
			int blockBits = 0;
			if (nextX <= (first.width >> 1) && vx < 0)
			{
				if (tileVertical == 0xffffffff)
				{
					first.vy = 0;
				}
				return 0x10000 | (idx & 0xffff);
			}
			else if (nextX >= mapData[0].length * tileWidth2 - (first.width >> 1) && vx > 0)
			{
				if (tileVertical == 0xffffffff)
				{
					first.vy = 0;
				}
				return 0x20000 | (idx & 0xffff);
			}
			else
			{
				if (tileAtNextX == 0xffffffff)
				{
					if (movingRight != 0)
					{
						blockBits = 32;
					}
					else
					{
						blockBits = 16;
					}
				}
				if (tileVertical == 0xffffffff || idxNextY == 0xffffffff || nextY > mapData.length * tileHeight)
				{
					if (movingDown != 0)
					{
						blockBits |= 0x80;
					}
					else
					{
						blockBits |= 0x40;
					}
				}
				if (isOne(tileAtNextX) && isOne(tileVertical) || idxNextX == 0xffffffff && idxNextY == 0xffffffff)
				{
					if (movingRight != 0)
					{
						blockBits = 32 | ((movingDown != 0) ? 128 : 64);
					}
					else
					{
						blockBits = 16 | ((movingDown != 0) ? 128 : 64);
					}
				}
				else if (isOne(tileAtNextX) && (!isOne(tileVertical) || tileVertical != 0xffffffff))
				{
					if (movingRight != 0)
					{
						blockBits = 32;
					}
					else
					{
						blockBits = 16;
					}
				}
				else if ((!isOne(tileAtNextX) || tileAtNextX != 0xffffffff) && isOne(tileVertical))
				{
					if (movingDown != 0)
					{
						blockBits |= 0x80;
					}
					else
					{
						blockBits |= 0x40;
					}
				}
				else if (nextX - cameraX <= (first.width >> 1))
				{
					if (tileVertical == 0xffffffff)
					{
						first.vy = 0;
					}
					// The screen is taken as 240 pixels wide, so the screen-edge checks measure
					// from cameraX.
					return (1 << 18) | (idx & 0xffff);
				}
				else if (nextX - cameraX >= 240 - (first.width >> 1))
				{
					if (tileVertical == 0xffffffff)
					{
						first.vy = 0;
					}
					return (1 << 19) | (idx & 0xffff);
				}
				// Diagonal movement always returns here or earlier, never -1. A zero blockBits
				// still carries the tile index.
				return (blockBits << 16) | (idx & 0xffff);
			}
		}
		if (vx != 0)
		{
			int tileValue = tileValueAt(x, y);
			int movingRight = (vx > 0) ? 1 : 0;
			int tileAtNextX = scanTiles(x, nextX, y, nextY);
			int idx = tileIndexOf(first);
			if (nextX <= (first.width >> 1) && !isOne(tileAtNextX) && vx < 0)
			{
				return (1 << 16) | (idx & 0xffff);
			}
			else if (nextX >= mapData[0].length * tileWidth2 - (first.width >> 1) && !isOne(tileAtNextX) && vx > 0)
			{
				return (1 << 17) | (idx & 0xffff);
			}
			else if (isOne(tileAtNextX) && tileValue < tileAtNextX && tileAtNextX >= 0)
			{
				if (movingRight != 0)
				{
					return 0x200000 | (idx & 0xffff);
				}
				else
				{
					return 0x100000 | (idx & 0xffff);
				}
			}
			else if (nextX - cameraX <= (first.width >> 1) && !isOne(tileAtNextX))
			{
				return (1 << 18) | (idx & 0xffff);
			}
			else if (nextX - cameraX >= 240 - (first.width >> 1) && !isOne(tileAtNextX))
			{
				return (1 << 19) | (idx & 0xffff);
			}
		}
		else if (vy != 0)
		{
			int movingDown = (vy > 0) ? 1 : 0;
			int tileValue = tileValueAt(nextX, nextY);
			int idx = tileIndexOf(first);
			if (tileValue == 0xffffffff || isOne(tileValue))
			{
				if (movingDown != 0)
				{
					first.vy = 0;
					return (1 << 23) | (idx & 0xffff);
				}
				else
				{
					return (1 << 22) | (idx & 0xffff);
				}
			}
		}
		return 0xffffffff;
	}

	private static byte highByte(short value)
	{
		return (byte) (value >> 8);
	}

	private boolean handleCollision(Sprite first, Sprite second)
	{
		if (first.hp > 0)
		{
			if (second != null && second.state == 0)
			{
				int points;
				if (second.type == 531)
				{
					points = 20;
				}
				else if (second.type == 1542)
				{
					points = 15;
				}
				else
				{
					if (second.kinds[1] == 4)
					{
						points = 20;
					}
					else if (second.kinds[1] == 11)
					{
						points = 20;
					}
					else
					{
						int[] values = second.values;
						Sprite holder = second;
						int kind = second.kinds[1];
						// If the kind is not among the keys, the first value is used.
						int index = 0;
						for (int i = 0; i < holder.keys.length; i++)
						{
							if (kind == holder.keys[i])
							{
								index = i;
								break;
							}
						}
						points = values[index];
					}
				}
				// With 20 points the first sprite loses 100 hp, or 200 while attackTip is active.
				// The score gains 1000 and the second sprite gains 8000 health, capped at
				// maxHealth.
				first.hp -= points * 5;
				if (attackTip != null && attackTip.isActive())
				{
					first.hp -= points * 5;
				}
				score += points * 50;
				second.health += points * 400;
				if (second.health > second.maxHealth)
				{
					second.health = second.maxHealth;
				}
			}
			else if (second != null)
			{
				first.hp -= second.values[second.index] * 0;
				if (bonusTimer != null && bonusTimer.isActive())
				{
					first.hp += second.values[second.index] >> 1;
				}
			}
			else
			{
				first.hp -= 10;
				if (bonusTimer != null && bonusTimer.isActive())
				{
					first.hp += 5;
				}
			}
		}
		// Types 1538 and 770 never enter the death handling here.
		if (first.hp <= 0 && first.type != 1538 && first.type != 770)
		{
			try
			{
				Control [] controls = ((Controllable)musicPlayer2).getControls();
				for (int i = 0; i < controls.length; ++i)
				{
					if (controls[i] instanceof VolumeControl)
					{
						volumeControl = (VolumeControl)controls[i];
					}
				}
				volumeControl.setLevel(volumeLevel);
				musicPlayer2.start();
			}
			catch (Exception e) {}
			updateState(first, second, (short) 770);
			first.hp = 0;
			return true;
		}
		else
		{
			return false;
		}
	}

	private void steerGhost(Sprite first, Sprite second)
	{
		// Steering only applies within 30 pixels horizontally. The first sprite's facing flags
		// push the ghost 4 pixels per step toward that side.
		if (Math.abs(first.x - second.x) < 30)
		{
			if ((first.getFlags() & 2) != 0)
			{
				second.vx = 4;
			}
			else if ((first.getFlags() & 1) != 0)
			{
				second.vx = -4;
			}
			int tile = scanTiles(second.x, second.x + second.vx, second.y, second.y + second.vy);
			// A solid tile anywhere along the path stops the ghost completely for this step.
			if (isOne(tile))
			{
				second.vy = 0;
				second.vx = 0;
				return;
			}
			else
			{
				int turn;
				int dir = (turn = chooseTurn(second)) >> 16;
				short code = (short)turn;
				if (dir >= 0)
				{
					int px = (code % mapData[0].length) << 4;
					int py = (code / mapData[0].length) << 4;
					// A tile index of -1 comes back as 0xffff in the low 16 bits, and the short
					// cast turns it back into -1. The sprite then keeps its own x and baseY
					// instead of snapping beside a tile.
					int rightX = code == 0xffffffff ? second.x : px + tileWidth2 + 1;
					int leftX = code == 0xffffffff ? second.x : px - 2;
					int downY = code == 0xffffffff ? second.baseY : py + tileHeight2 + 1;
					int upY = code == 0xffffffff ? second.baseY : py - 2;
					int mapWidth = mapData[0].length * tileWidth2;
				// The cases are OR-combinations of chooseTurn flags. For example, 80 = 16 | 64
				// snaps past the blocking tile's right edge and below it. Combinations not listed
				// leave the position unchanged.
				switch (dir)
				{
					case 1:
						second.x = second.width >> 1;
						second.vx = 0;
						break;
					case 2:
						second.vx = 0;
						second.x = mapWidth - 2 - (second.width >> 1);
						break;
					case 4:
						second.setY(second.width >> 1);
						second.vx = 0;
						break;
					case 8:
						second.vx = 0;
						second.setY(240 - (second.width >> 1));
						break;
					case 16:
						second.vx = 0;
						second.vy = 0;
						second.x = rightX;
						break;
					case 32:
						second.vx = 0;
						second.vy = 0;
						second.x = leftX;
						break;
					case 64:
						second.vx = 0;
						second.vy = 0;
						second.y = downY;
						break;
					case 65:
						second.x = second.width >> 1;
						second.vx = 0;
						second.vy = 0;
						break;
					case 66:
						second.vx = 0;
						second.vy = 0;
						second.x = mapWidth - 2 - (second.width >> 1);
						break;
					case 80:
						second.vx = 0;
						second.vy = 0;
						second.x = rightX;
						second.y = downY;
						break;
					case 96:
						second.vx = 0;
						second.vy = 0;
						second.x = leftX;
						second.y = downY;
						break;
					case 128:
						second.vx = 0;
						second.vy = 0;
						second.y = upY;
						break;
					case 129:
						second.x = second.width >> 1;
						second.vx = 0;
						second.vy = 0;
						break;
					case 130:
						second.vx = 0;
						second.vy = 0;
						second.x = mapWidth - 2 - (second.width >> 1);
						break;
					case 144:
						second.vx = 0;
						second.vy = 0;
						second.x = rightX;
						second.y = upY;
						break;
					case 160:
						second.vx = 0;
						second.vy = 0;
						second.x = leftX;
						second.y = upY;
						break;
				}
				}
				// This runs whether or not a turn was applied, so an unblocked ghost still moves.
				stepMotion(second);
				return;
			}
		}
	}

	private boolean interact(Sprite first, Sprite second)
	{
		if (first == second)
		{
			return false;
		}
		else
		{
			short type;
			// Sprites whose type has high byte 3 take no part in collisions.
			if (collides(first, second) && (byte)((type = second.type) >> 8) != 3)
			{
				switch (second.state)
				{
					case 0:
						// While scrollX2 is non-zero, only type 533 can affect a sprite in state
						// 0.
						if (scrollX2 != 0 && first.type != 533)
						{
							return false;
						}
						else
						{
							second.index = 0;
							int hiddenFlag;
							if ((hiddenFlag = second.hidden != 0 ? 1 : 0) != 0)
							{
								updateState(second, first, (short) 770);
								break;
							}
							else if (first.state == 25)
							{
								updateState(second, first, (short) 770);
								// Colliding while in state 25 starts an 80-step scroll and marks
								// the game as dying.
								scrollX2 = 80;
								dying = true;
								break;
							}
							else
							{
								switch (first.type)
								{
									case 512:
										if (first.state == 8)
										{
											updateState(second, first, (short) 770);
										}
										else
										{
											updateState(second, first, (short) 769);
										}
										break;
									case 517:
									case 518:
									case 519:
									case 531:
									case 545:
									case 546:
										updateState(second, first, (short) 770);
										break;
									case 533:
										updateState(second, first, (short) 773);
										break;
									default:
										updateState(second, first, (short) 769);
										break;
								}
								break;
							}
						}
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
					case 27:
						// These states react only when the first sprite is in state 0. Each
						// recognised kind counts one more for the player and resets mode.
						if (first.state == 0)
						{
							eating = true;
							switch (first.kinds[1])
							{
								case 4:
								case 11:
								case 21:
									updateState(second, first, (short) 770);
									++player.count;
									mode = 0;
									break;
								case 15:
									if (second.type == 531)
									{
										updateState(first, second, (short) 770);
									}
									updateState(second, first, (short) 769);
									++player.count;
									mode = 0;
									break;
								case 16:
								case 17:
								case 18:
									if (second.type == 531)
									{
										updateState(first, second, (short) 770);
									}
									updateState(second, first, (short) 768);
									++player.count;
									mode = 0;
									break;
								case 19:
									updateState(second, first, (short) 770);
									++player.count;
									mode = 0;
									break;
								case 20:
								case 36:
									updateState(second, first, (short) 771);
									++player.count;
									mode = 0;
									break;
								case 31:
								case 32:
								case 33:
									updateState(second, first, (short) 16);
									++player.count;
									mode = 0;
									break;
								default:
									break;
							}
						}
						break;
					case 24:
						updateState(second, first, (short) 1);
						break;
					case 25:
						updateState(second, first, (short) 3840);
						break;
					default:
						break;
				}
				return true;
			}
			else if (first.link != null && !first.link.blocked && collides(first.link, second) && (byte)((type = second.type) >> 8) != 3)
			{
				if (second.state == 0 && scrollX2 != 0)
				{
					return false;
				}
				else
				{
					setSpriteFrame(first.link, 1, first.link.getFlags(), true);
					switch (second.state)
					{
						case 0:
							// Intentionally falls through so every linked hit reports true.
							updateState(second, first, (short) 770);
						default:
							return true;
					}
				}
			}
			else
			{
				return false;
			}
		}
	}

	private void setState(Sprite first, short state)
	{
		updateState(first, null, state);
	}

}
