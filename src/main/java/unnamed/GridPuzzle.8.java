/*
 * Runs a grid puzzle in which pieces are placed on and removed from a board, as a MIDlet. Key
 * presses are stored in pendingKey, and tick, called once per frame, reads that key on whichever
 * screen is active: the title animation, the logo sequence, the game, the help page or the menus.
 * In the game, handleGameKey steps through input states, while tick runs the countdown and ends
 * the round when time runs out or points reach the goal. Round results raise or lower levelIndex
 * through increaseLevel and decreaseLevel, and menuAction carries out menu commands, option
 * toggles and saves.
 */
package unnamed;

import core.ScreenManager;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GridPuzzle extends MIDlet
{
	public static byte[] imageIndices = {0, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
			26, 27, 28, 29, 30, 31, 32, 44};
	/**
	 * Current level, kept between 0 and levelData.length - 1. The round tally multiplies by
	 * levelIndex + 1, and levelNames is indexed by it.
	 */
	public byte levelIndex;
	/**
	 * Progress within the current level: increaseLevel needs two calls to raise levelIndex, while
	 * decreaseLevel lowers it on every call.
	 */
	public byte levelStep;
	/**
	 * Set to 1 by action 4 when record 4 exists; action 13 then resets levelIndex to 0 and clears
	 * the flag.
	 */
	public byte resumeFlag;
	public String[] levelNames;
	/**
	 * Only the length of this array is read here, to decide whether the next-level message can
	 * name levelIndex + 1.
	 */
	public static byte[] levelThresholds = {39, 40, 41, 42, 43, 44, 45, 46, 47, 48};
	public String[] buildingNames;
	public static byte[] buildingOrder = {12, 21, 27, 10, 17, 26, 22, 13, 19, 20, 14, 11, 9, 15, 18, 23, 24, 29, 16, 25, 28, 8};
	public static byte[] decorTiles = {56, 67, 73, 71, 70, 72, 74, 75, 76, 77, 78, 79, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66,
			69, 68};
	public String[] optionTexts;
	/**
	 * tick handles 0, 1, 3 and 14 itself and treats every other value as a menu screen.
	 */
	public int screenMode;
	/**
	 * Screen saved when the pause menu opens; action 15 returns to it.
	 */
	public int previousScreen;
	public boolean startMusic;
	public boolean freshStart;
	public boolean codeEntryMode;
	/**
	 * Single-key buffer: onKeyPressed overwrites it, and the active screen's update reads it and
	 * resets it to 0, so a newer key replaces one not yet handled.
	 */
	public int pendingKey;
	public Image logoImage;
	public int logoTimer;
	public int logoStage;
	public String[] infoTexts;
	public static SoundPlayer sound;
	public static byte[] settingsDefaults;
	private Vector screenStack;
	private boolean returning;
	/**
	 * Option flags toggled by menuAction: index 0 and index 1 are never both 1 after actions 6, 7
	 * or 8, and index 2 decides whether help is skipped from stage 5 on.
	 */
	public static byte[] options;
	public int menuOffset;
	public int menuSize;
	public int menuIndex;
	public long lastTick;
	public boolean inputLocked;
	public int frameCount;
	public int screenWidth;
	public int screenHeight;
	public Font font;
	public boolean needsRepaint;
	public int menuDelay;
	public int boardLeft;
	public int boardTop;
	public int cellWidth;
	public int cellHeight;
	public int panelLeft;
	public int panelTop;
	public int panelWidth;
	public int cursorTextScroll;
	public int panelHeight;
	public int cursorTextDelay;
	public String[] helpLines;
	public int helpScroll;
	/**
	 * Footprint and shape of the last placed or removed piece, used with effectFrame to run
	 * effectPattern after the move.
	 */
	public byte[][] lastShape;
	public int lastPiece;
	public byte lastLeft;
	public byte lastTop;
	public byte lastRight;
	public byte lastBottom;
	public byte effectFrame;
	/**
	 * Holds points before a move, then the change that evaluateBoard made.
	 */
	public int lastGain;
	/**
	 * Twenty-one frames going from 3 down to 0 and back up; tick advances effectFrame until it is
	 * past the last index.
	 */
	public static byte[] effectPattern = {3, 3, 3, 2, 2, 2, 1, 1, 1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3};
	public boolean lastRemoved;
	public String[] questionLines;
	public int pieceTextScroll;
	public int pieceTextDelay;
	public int questionScroll;
	public int questionDelay;
	public int messageIcon;
	public String[] messageLines;
	public int messageScroll;
	public int messageDelay;
	public int titleFrame;
	public int titleX;
	public int titleSpeed;
	/**
	 * Rows are indexed first, as board[cursorY][cursorX]; codes 8–29, 30–51 and 52–73 are three
	 * runs of 22 buildings that map onto buildingNames.
	 */
	public byte[][] board;
	public byte[][] boardOverlay;
	public byte[] pieceLimits;
	/**
	 * Remaining count for each piece, lowered on each placement outside practice mode.
	 */
	public byte[] pieceStock;
	/**
	 * timeLeft drops by one every 400 ticks counted by timeTicks; -1 marks time that has run out
	 * or has been counted into the score.
	 */
	public int timeLeft;
	public int timeTicks;
	public int goal;
	/**
	 * Rounds played; a win at 39 or more shows the completion message, and reaching 40 ends the
	 * game.
	 */
	public byte stageNumber;
	/**
	 * 0 moves the cursor, 2 chooses a piece, 1 positions and rotates the chosen piece, and 3 waits
	 * to confirm a removal.
	 */
	public int inputState;
	public int selectedPiece;
	public byte[][] currentShape;
	/**
	 * Number of rotations applied; only rotation % 4 is passed on.
	 */
	public int rotation;
	public int cursorX;
	public int cursorY;
	public int score;
	public int bestScore;
	public short bestStage;
	public short bonusPoints;
	public int points;
	public boolean returnToMenu;
	public boolean practiceMode;
	public String removeText;
	public String levelDownText;
	public String retryText;
	public String[] gameOverLines;
	public String[] gameCompleteLines;
	public String[] levelDoneLines;
	public String nextLevelText;
	public boolean roundOver;
	public boolean roundWon;
	public int tallyDelay;
	// digit sequences typed in code entry mode
	public static byte[][] cheatCodes = {{8, 7, 2, 5, 2, 6}, {4, 2, 3, 7, 4, 2, 6}, {8, 4, 8, 8, 7}};
	/**
	 * Digits typed so far in code entry mode, one element longer for each digit; null when empty.
	 */
	public byte[] typedCode;
	public boolean timeFrozen;
	public boolean paused;
	public boolean helpShown;
	public boolean showHelpOnStart;

	/**
	 * Advances one frame for the current screen and consumes or discards pendingKey.
	 */
	public void tick() {
		switch (screenMode) {
			case 0:
				// The title bounces between 0 and two thirds of the width minus a quarter, at a
				// sixteenth of the width per tick; for width 176 that is 11 per tick up to 73.
				titleX += titleSpeed;
				if (titleX + screenWidth / 4 >= screenWidth * 2 / 3) {
					titleX = screenWidth * 2 / 3 - screenWidth / 4;
					titleSpeed = -(screenWidth / 16);
				} else if (titleX <= 0) {
					titleX = 0;
					titleSpeed = screenWidth / 16;
				}
				// titleFrame cycles through 0 to 3.
				titleFrame++;
				if (titleFrame > 3) {
					titleFrame = 0;
				}
				pendingKey = 0;
				break;

			case 1:
				// Without a logo image the logo screen is skipped at once.
				if (logoImage == null) {
					lastTick = -1L;
					setScreen(2);
					lastTick = 0L;
					break;
				}
				// Each logo stage lasts 60 ticks; stage 1 goes to screen 15, and other stages
				// re-enter screen 1.
				logoTimer--;
				if (logoTimer <= 0) {
					logoTimer = 60;
					logoStage++;
					if (logoStage == 1) {
						lastTick = -1L;
						setScreen(15);
						lastTick = 0L;
						break;
					}
					setScreen(1);
				}
				break;

			case 3:
				if (effectFrame <= effectPattern.length) {
					effectFrame++;
				}
				// checkCheatCode must run before handleGameKey, because it reads pendingKey
				// without clearing it and handleGameKey then resets it.
				checkCheatCode();
				handleGameKey();
				if (!practiceMode) {
					if (!codeEntryMode && !roundOver) {
						// While timeFrozen, timeTicks stays above 0, so timeLeft never drops.
						if (timeTicks > 0) {
							if (!timeFrozen) {
								timeTicks--;
							}
						} else {
							timeLeft--;
							needsRepaint = true;
							timeTicks = 400;
						}
						// The round ends on the first tick where time is gone or the goal is met;
						// a win counts even if time also ran out.
						if (timeLeft <= 0 || points >= goal) {
							inputState = 0;
							paused = false;
							roundOver = true;
							if (timeLeft <= 0) {
								timeLeft = -1;
							}
							if (points >= goal) {
								roundWon = true;
							}
							if (!roundWon) {
								// A loss above level 0 names the level below, the one
								// decreaseLevel will move to.
								if (levelIndex > 0) {
									messageScroll = 0;
									messageDelay = 15;
									messageIcon = 46;
									messageLines = wrapText(levelDownText + ": " + levelNames[levelIndex - 1]
											+ ". " + retryText, font, screenWidth - 20, 0);
									sound.play(7);
								} else {
									messageScroll = 0;
									messageDelay = 15;
									messageIcon = 45;
									messageLines = gameOverLines;
									sound.play(8);
								}
							} else if (stageNumber >= 39) {
								messageScroll = 0;
								messageDelay = 15;
								messageIcon = 48;
								messageLines = gameCompleteLines;
								sound.play(5);
							} else {
								messageScroll = 0;
								messageDelay = 15;
								messageIcon = 47;
								// levelStep 1 means this win is the second at this level, so the
								// next level is named.
								if (levelStep == 1 && levelIndex < levelThresholds.length - 1) {
									messageLines = wrapText(nextLevelText + levelNames[levelIndex + 1], font,
											screenWidth - 20, 0);
								} else {
									messageLines = levelDoneLines;
								}
								sound.play(6);
							}
						}
					} else if (roundOver && roundWon && tallyDelay <= 0) {
						// count the remaining points and time into the score
						if (points > 0) {
							int step = 10;
							if (points < 10) {
								step = points;
							}
							score += step * (levelIndex + 1);
							points -= step;
							if (points <= 0) {
								tallyDelay = 10;
							}
							needsRepaint = true;
						} else if (timeLeft > 0) {
							score += 10 * (levelIndex + 1);
							timeLeft--;
							if (timeLeft <= 0) {
								timeLeft = -1;
							}
							needsRepaint = true;
						}
					}
					if (tallyDelay > 0) {
						tallyDelay--;
					}
				}
				break;

			case 14:
				updateHelpScreen();
				break;

			default:
				if (menuDelay > 0) {
					menuDelay--;
				}
				updateMenu();
				break;
		}
	}

	/**
	 * Handles keys on the help screen, which also opens before each round.
	 */
	public void updateHelpScreen() {
		int key = this.pendingKey;
		this.pendingKey = 0;
		switch (key) {
			case -6:
			case -5:
			case 53:
				// Goes on to the game when help is turned off from stage 5 on, when help was
				// already shown, or when the round did not ask for help from stage 5 on. Otherwise
				// it marks help as shown and re-enters screen 14.
				if (options[2] != 1 && stageNumber >= 5 || helpShown || !showHelpOnStart && stageNumber >= 5) {
					helpShown = false;
					setScreen(3);
					lastTick = 0L;
					break;
				}
				helpShown = true;
				showHelpOnStart = false;
				lastTick = -1L;
				setScreen(14);
				lastTick = 0L;
				break;

			case -2:
			case 56:
				// Visible lines are ((screenHeight − 20) / 32 × 32 − 30) / (font height + 2); for
				// height 208 and font 14 that is 130 / 16 = 8, so 20 lines can scroll up to 12.
				if (helpLines.length > ((screenHeight - 18 - 2) / 32 * 32 - 30) / (font.getHeight() + 2)) {
					helpScroll++;
					if (helpScroll > helpLines.length - ((screenHeight - 18 - 2) / 32 * 32 - 30) / (font.getHeight() + 2)) {
						helpScroll = helpLines.length - ((screenHeight - 18 - 2) / 32 * 32 - 30) / (font.getHeight() + 2);
					}
				}
				break;

			case -1:
			case 50:
				helpScroll--;
				if (helpScroll < 0) {
					helpScroll = 0;
				}
				break;

			// Key 35 ('#') returns to the game without the checks above.
			case 35:
				helpShown = false;
				setScreen(3);
				break;

			default:
				break;
		}
		if (key != 0) {
			needsRepaint = true;
		}
	}

	/**
	 * In code entry mode, appends the digit keys '1' to '9' to typedCode and applies the first
	 * code in cheatCodes whose digits match the start of typedCode.
	 */
	public void checkCheatCode() {
		int key = this.pendingKey;
		if (codeEntryMode) {
			int digit = 0;
			switch (key) {
				case 49:
					digit = 1;
					break;
				case 50:
					digit = 2;
					break;
				case 51:
					digit = 3;
					break;
				case 52:
					digit = 4;
					break;
				case 53:
					digit = 5;
					break;
				case 54:
					digit = 6;
					break;
				case 55:
					digit = 7;
					break;
				case 56:
					digit = 8;
					break;
				case 57:
					digit = 9;
					break;
				default:
					break;
			}
			// Key 48 ('0') is not a digit here; handleGameKey uses it to toggle the mode.
			if (digit != 0) {
				if (typedCode == null) {
					typedCode = new byte[1];
					typedCode[0] = (byte) digit;
				} else {
					byte[] grown = new byte[typedCode.length + 1];
					for (int pos = 0; pos < typedCode.length; pos++) {
						grown[pos] = typedCode[pos];
					}
					grown[typedCode.length] = (byte) digit;
					typedCode = grown;
				}
				for (int code = 0; code < cheatCodes.length; code++) {
					int matches = 1;
					for (int pos = 0; pos < cheatCodes[code].length; pos++) {
						if (pos >= typedCode.length || cheatCodes[code][pos] != typedCode[pos]) {
							matches = 0;
							break;
						}
					}
					// A match applies its effect and clears typedCode, so the next code starts
					// from empty.
					if (matches != 0) {
						switch (code) {
							case 0:
								timeFrozen = !timeFrozen;
								break;
							case 1:
								timeTicks = 1;
								timeLeft = 1;
								break;
							case 2:
								points += 1000;
								break;
							default:
								break;
						}
						typedCode = null;
						return;
					}
				}
			}
		}
	}

	/**
	 * Handles one game key: '*' toggles pause, '0' toggles code entry, and other keys drive the
	 * input states or, after the round, the next step.
	 */
	public void handleGameKey() {
		int key = this.pendingKey;
		this.pendingKey = 0;
		if (key == 42 && !codeEntryMode && !roundOver) {
			paused = !paused;
		}
		if (key == 48 && !roundOver) {
			messageScroll = 0;
			messageDelay = 15;
			codeEntryMode = !codeEntryMode;
			typedCode = null;
			if (codeEntryMode) {
				// Entering code entry stops the music, and leaving it restarts a random track.
				sound.stop();
			} else {
				sound.play(randomInt(2, 4));
			}
		} else if (!codeEntryMode && !roundOver && !paused) {
			switch (key) {
				case -7:
					if (inputState != 2 && inputState != 3 && inputState != 1) {
						break;
					}
					inputState = 0;
					break;

				case -6:
					if (inputState == 2) {
						currentShape = pieceShapes[selectedPiece];
						sound.play(10);
						rotation = 0;
						cursorTextScroll = 0;
						cursorTextDelay = 15;
						updatePlacement();
						inputState = 1;
						break;
					}
					if (inputState == 3) {
						// findPieceAt returns the piece index, then left, top, right and bottom,
						// then the number of rotations; lastShape is rebuilt by rotating the base
						// shape that many times.
						int[] pieceInfo = findPieceAt(cursorX, cursorY);
						lastShape = pieceShapes[pieceInfo[0]];
						lastPiece = pieceInfo[0];
						for (int turn = 0; turn < pieceInfo[5]; turn++) {
							lastShape = rotate(lastShape, pieceInfo[0]);
						}
						lastRemoved = true;
						lastLeft = (byte) pieceInfo[1];
						lastTop = (byte) pieceInfo[2];
						lastRight = (byte) pieceInfo[3];
						lastBottom = (byte) pieceInfo[4];
						effectFrame = 0;
						lastGain = points;
						removeAt(cursorX, cursorY);
						selectedPiece = lastPiece;
						sound.play(9);
						evaluateBoard();
						// lastGain becomes the points change caused by removeAt together with
						// evaluateBoard.
						lastGain = points - lastGain;
						inputState = 0;
						break;
					}
					if (inputState == 1) {
						currentShape = rotate(currentShape, selectedPiece);
						sound.play(10);
						rotation++;
						updatePlacement();
						break;
					}
					// Piece selection opens only when at least one piece is in stock, and it moves
					// off an empty piece first.
					if (availablePieceCount() > 0) {
						inputState = 2;
						if (pieceStock[selectedPiece] == 0) {
							selectNextPiece();
						}
					}
					break;

				case -5:
				case 53:
					// rotation % 4 is checked both for fit and for stock before placing.
					if (inputState == 1 && canPlace(rotation % 4) && pieceStock[selectedPiece] > 0) {
						inputState = 0;
						// recordMove is called before placePiece changes the board.
						recordMove(selectedPiece, currentShape, cursorX, cursorY, rotation % 4);
						lastShape = currentShape;
						lastPiece = selectedPiece;
						lastRemoved = false;
						lastLeft = (byte) cursorX;
						lastTop = (byte) cursorY;
						// A shape 3 wide and 2 tall at (4, 1) gives a right edge of 6 and a bottom
						// edge of 2.
						lastRight = (byte) (cursorX + currentShape[0].length - 1);
						lastBottom = (byte) (cursorY + currentShape.length - 1);
						effectFrame = 0;
						lastGain = points;
						placePiece(currentShape, cursorX, cursorY);
						sound.play(selectedPiece + 12);
						evaluateBoard();
						lastGain = points - lastGain;
						if (!practiceMode) {
							pieceStock[selectedPiece]--;
						}
						break;
					}
					if (inputState == 0) {
						// a placed building under the cursor: ask whether to remove it
						if (board[cursorY][cursorX] >= 8 && board[cursorY][cursorX] <= 29 || board[cursorY][cursorX] >= 30 && board[cursorY][cursorX] <= 51
								|| board[cursorY][cursorX] >= 52 && board[cursorY][cursorX] <= 73) {
							// Code 35 gives 27 − 22 = 5, and code 60 gives 52 − 44 = 8.
							int building = board[cursorY][cursorX] - 8;
							if (board[cursorY][cursorX] >= 30 && board[cursorY][cursorX] <= 51) {
								building -= 22;
							} else if (board[cursorY][cursorX] >= 52 && board[cursorY][cursorX] <= 73) {
								building -= 44;
							}
							questionScroll = 0;
							questionDelay = 15;
							questionLines = wrapText(removeText + ": " + buildingNames[building] + "?",
									font, screenWidth - 54, 0);
							inputState = 3;
							break;
						}
						if (availablePieceCount() > 0) {
							pieceTextScroll = 0;
							pieceTextDelay = 15;
							inputState = 2;
							if (pieceStock[selectedPiece] == 0) {
								selectNextPiece();
							}
						}
						break;
					}
					if (inputState == 2) {
						currentShape = pieceShapes[selectedPiece];
						sound.play(10);
						rotation = 0;
						updatePlacement();
						inputState = 1;
						break;
					}
					if (inputState == 1 && !canPlace(rotation % 4)) {
						sound.play(11);
					}
					break;

				case -4:
				case -3:
				case -2:
				case -1:
				case 49:
				case 50:
				case 51:
				case 52:
				case 54:
				case 55:
				case 56:
				case 57:
					// While choosing a piece only the -4/54 and -3/52 keys act, to cycle pieces;
					// during a removal question the cursor is kept still so the question stays
					// tied to its cell.
					if (inputState == 2) {
						switch (key) {
							case -4:
							case 54:
								pieceTextScroll = 0;
								pieceTextDelay = 15;
								selectNextPiece();
								break;
							case -3:
							case 52:
								pieceTextScroll = 0;
								pieceTextDelay = 15;
								selectPrevPiece();
								break;
							default:
								break;
						}
						break;
					}
					if (inputState == 3) {
						break;
					}
					cursorTextScroll = 0;
					cursorTextDelay = 15;
					moveCursor(key);
					break;

				case 35:
					setScreen(14);
					break;

				default:
					break;
			}
		} else if (!codeEntryMode && roundOver && !paused) {
			switch (key) {
				case -7:
					// After a loss above level 0, -7 drops a level and leaves for the menu through
					// action 5.
					if (!roundWon && levelIndex > 0) {
						decreaseLevel();
						sound.stop();
						returnToMenu = true;
						menuAction(-1, 5, false);
						saveState();
					}
					break;

				case -6:
				case -5:
				case 53:
					// The first confirm after a win finishes the tally at once; points 25 and
					// timeLeft 3 at levelIndex 1 add (25 + 30) × 2 = 110.
					if (roundWon && (points > 0 || timeLeft > 0)) {
						score += (points + timeLeft * 10) * (levelIndex + 1);
						points = 0;
						timeLeft = -1;
						break;
					}
					// After a loss above level 0 only -6 continues; 53 and -5 do nothing there.
					if (!roundWon && (key != 53 && key != -5 || levelIndex <= 0) || roundWon) {
						// bonusPoints and bestStage change only when the score beats bestScore.
						if (score > bestScore) {
							bestScore = score;
							if (roundWon) {
								if (stageNumber < 40) {
									bonusPoints += levelIndex;
								}
							} else if (levelIndex > 0) {
								bonusPoints--;
							}
							bestStage = (short) stageNumber;
							saveHighScore();
						}
						stageNumber++;
						if (roundWon) {
							increaseLevel();
							if (stageNumber >= 40) {
								sound.stop();
								returnToMenu = true;
								menuAction(-1, 5, false);
							} else {
								startRound(true, true);
							}
						} else if (levelIndex > 0) {
							decreaseLevel();
							startRound(true, true);
						} else {
							levelIndex = 0;
							levelStep = 0;
							sound.stop();
							returnToMenu = true;
							menuAction(-1, 5, false);
						}
						saveState();
					}
					break;

				default:
					break;
			}
		}
		if (key != 0) {
			needsRepaint = true;
		}
	}

	/**
	 * Resets the round timer and always opens the help screen first; music starts only when the
	 * current screen is neither the game nor the help screen.
	 */
	public void startRound(boolean startMusic, boolean freshStart) {
		helpShown = false;
		showHelpOnStart = true;
		this.startMusic = startMusic;
		this.freshStart = freshStart;
		lastTick = -1L;
		timeTicks = 400;
		if (this.startMusic && screenMode != 3 && screenMode != 14) {
			sound.play(randomInt(2, 4));
		}
		setScreen(14);
		lastTick = 0L;
	}

	/**
	 * Drops the round's arrays; action 5 calls it after switching to screen 2.
	 */
	public void releaseBoard() {
		board = (byte[][]) null;
		boardOverlay = (byte[][]) null;
		pieceLimits = null;
		pieceStock = null;
	}

	/**
	 * Since the threshold is 1, every call lowers levelIndex by one and resets levelStep, stopping
	 * at 0.
	 */
	public void decreaseLevel() {
		levelStep++;
		if (levelStep >= 1) {
			levelIndex--;
			levelStep = 0;
			if (levelIndex < 0) {
				levelIndex = 0;
			}
		}
	}

	/**
	 * Two calls raise levelIndex by one, up to levelData.length − 1.
	 */
	public void increaseLevel() {
		levelStep++;
		if (levelStep >= 2) {
			levelIndex++;
			levelStep = 0;
			if (levelIndex >= levelData.length) {
				levelIndex = (byte) (levelData.length - 1);
			}
		}
	}

	/**
	 * Moves forward to the next piece in stock. At the last index with none found it searches
	 * backward, so stock {0, 2, 0, 0} starting at 1 ends back at 1, and it stays put if no piece
	 * is in stock.
	 */
	public void selectNextPiece() {
		do {
			if (selectedPiece >= pieceShapes.length - 1) {
				if (pieceStock[selectedPiece] == 0) {
					do {
						if (selectedPiece <= 0) {
							return;
						}
						selectedPiece--;
					} while (pieceStock[selectedPiece] == 0);
				}
				return;
			}
			selectedPiece++;
		} while (pieceStock[selectedPiece] == 0);
	}

	/**
	 * Mirror of selectNextPiece: moves backward, and from index 0 searches forward.
	 */
	public void selectPrevPiece() {
		do {
			if (selectedPiece <= 0) {
				if (pieceStock[selectedPiece] == 0) {
					do {
						if (selectedPiece >= pieceShapes.length - 1) {
							return;
						}
						selectedPiece++;
					} while (pieceStock[selectedPiece] == 0);
				}
				return;
			}
			selectedPiece--;
		} while (pieceStock[selectedPiece] == 0);
	}

	/**
	 * goBack pops screenStack when it is not empty; a screen other than -1 just switches and
	 * reselects menuIndex; otherwise action picks the command.
	 */
	public void menuAction(int screen, int action, boolean goBack) {
		if (goBack) {
			if (screenStack.size() > 0) {
				returning = true;
				setScreen(popScreen());
			}
			return;
		}
		if (screen != -1) {
			setScreen(screen);
			selectMenuItem(menuIndex);
			return;
		}
		switch (action) {
			case 1:
				destroyApp(true);
				break;

			case 2:
				practiceMode = false;
				// With record 4 present, asks first on screen 8 rather than resetting progress.
				if (hasRecord(4)) {
					setScreen(8);
					selectMenuItem(menuIndex);
					return;
				}
				score = 0;
				stageNumber = 0;
				bonusPoints = 0;
				levelStep = 0;
				saveState();
				startRound(true, true);
				break;

			case 3:
				score = 0;
				startRound(true, false);
				break;

			case 4:
				bestScore = 0;
				bestStage = 0;
				bonusPoints = 0;
				saveHighScore();
				if (!hasRecord(4)) {
					levelIndex = 0;
					levelStep = 0;
				} else {
					resumeFlag = 1;
				}
				saveState();
				menuAction(-1, -1, true);
				break;

			case 5:
				if (!practiceMode) {
					saveGame();
				}
				lastTick = -1L;
				setScreen(2);
				lastTick = 0L;
				releaseBoard();
				break;

			case 6:
				// Turning index 0 on plays sound 1 and clears index 1; action 7 does the reverse.
				if (options[0] == 1) {
					options[0] = 0;
					sound.stop();
					break;
				}
				options[0] = 1;
				sound.play(1);
				options[1] = 0;
				break;

			case 7:
				if (options[1] == 1) {
					options[1] = 0;
				} else {
					options[1] = 1;
					options[0] = 0;
				}
				sound.stop();
				break;

			case 8:
				options[0] = 0;
				options[1] = 0;
				sound.stop();
				break;

			case 11:
				saveOptions();
				break;

			case 12:
				setScreen(9);
				selectMenuItem(4);
				return;

			case 13:
				// Starts fresh after deleting record 4, resetting the level only when action 4 set
				// resumeFlag.
				deleteRecord(4);
				score = 0;
				stageNumber = 0;
				bonusPoints = 0;
				if (resumeFlag == 1) {
					levelIndex = 0;
					resumeFlag = 0;
				}
				levelStep = 0;
				saveState();
				startRound(true, true);
				break;

			case 14:
				if (options[5] == 1) {
					options[5] = 0;
					break;
				}
				options[5] = 1;
				break;

			case 15:
				lastTick = -1L;
				setScreen(previousScreen);
				lastTick = 0L;
				if (!codeEntryMode) {
					sound.play(randomInt(2, 4));
					break;
				}
				sound.stop();
				break;

			case 16:
				if (options[2] == 1) {
					options[2] = 0;
					break;
				}
				options[2] = 1;
				break;

			case 17:
				if (options[1] != 1) {
					options[0] = 1;
					saveOptions();
				}
				setScreen(1);
				break;

			case 18:
				options[0] = 0;
				options[1] = 0;
				saveOptions();
				setScreen(1);
				break;

			case 19:
				helpShown = false;
				lastTick = -1L;
				setScreen(14);
				lastTick = 0L;
				sound.play(randomInt(2, 4));
				break;

			case 20:
				practiceMode = true;
				score = 0;
				stageNumber = 0;
				bonusPoints = 0;
				startRound(true, true);
				break;

			case 21:
				if (options[3] == 1) {
					options[3] = 0;
					break;
				}
				options[3] = 1;
				break;

			case 22:
				if (options[4] == 1) {
					options[4] = 0;
					break;
				}
				options[4] = 1;
				break;

			default:
				break;
		}
	}

	/**
	 * Drops every key while inputLocked; on the logo screen any key skips ahead, to screen 15
	 * first and to screen 2 after that.
	 */
	public void onKeyPressed(int keyCode) {
		if (inputLocked) {
			return;
		}
		switch (screenMode) {
			case 1:
				if (logoStage == 0) {
					logoStage++;
					lastTick = -1L;
					setScreen(15);
					lastTick = 0L;
					break;
				}
				lastTick = -1L;
				setScreen(2);
				lastTick = 0L;
				break;

			case 3:
			case 14:
				// the right soft key opens the pause menu
				if (keyCode == -7 && (inputState != 3 && inputState != 2 && inputState != 1 && !roundOver || screenMode == 14 || codeEntryMode || paused)) {
					previousScreen = screenMode;
					sound.stop();
					returnToMenu = true;
					setScreen(10);
					selectMenuItem(menuIndex);
					return;
				}
				this.pendingKey = keyCode;
				break;

			default:
				this.pendingKey = keyCode;
				break;
		}
	}

	public void onKeyReleased(int keyCode) {}

	/**
	 * Static forwarders that pass a value to the puzzle's handleCommand or handleResult.
	 */
	public static void dispatchCommand(GridPuzzle puzzle, int value) {
		puzzle.handleCommand(value);
	}

	public static void dispatchResult(GridPuzzle puzzle, int value) {
		puzzle.handleResult(value);
	}

	public void startApp() {
		ScreenManager.canvas.start();
	}

	/**
	 * Registers this MIDlet with ScreenManager, and startApp later starts ScreenManager's canvas.
	 */
	public GridPuzzle() {
		ScreenManager.midlet = this;
	}
}
