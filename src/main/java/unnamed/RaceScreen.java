/*
 * Runs the race part of the game: the play-mode, race-type and class/car/colour selection screens,
 * asset loading, the drag race with its countdown, boost and finish line, the result panel, and a
 * replay of the last single-device race. The owning canvas calls paint, keyPressed, keyReleased
 * and update, and each of them switches on screenState. Key handlers move between screens, update
 * loads images on screen 5, and update advances the race on screen 7. Single-device races are
 * stepped entirely here against a scripted opponent, and each frame's speeds are recorded for
 * replay. Link races split the movement between two devices and exchange selections and a -2
 * finish marker through sendCommand and background receive threads. Unlock progress is kept as a
 * "classes:cars" record in the canvas settings store, read in the constructor and written by
 * saveProgress.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import com.tt.j2me.helper.framework.SoundManager;
import com.tt.j2me.helper.framework.TextLoader;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RaceScreen
{
    /**
     * Owning canvas. It supplies the drawing helpers, the shared menu selection index, elapsedTime
     * for the countdown, the settings record store, and the top-level state this class hands
     * control back to.
     */
    public MainMenuCanvas canvas;
    /**
     * Only the endpoint that matches serverRole is created, when a role is confirmed on screen 9.
     * sendCommand, startNetworkTask and the link-mode race update use it directly, so those paths
     * can only be reached after that choice.
     */
    private BluetoothServer server;
    private BluetoothClient client;
    private Image background;
    private Image needleImage;
    private Image dashboardImage;
    private Image carBackImage;
    private Image selectTabImage;
    private Image wheelImage;
    private Image shadowImage;
    private Image startImage;
    private Image endLineImage;
    private Image startLineImage;
    private Image nosButtonImage;
    private Image acceleratorImage;
    private Image nosBarImage;
    private Image hudBarImage;
    private Image hudGreenImage;
    private Image hudRedImage;
    /**
     * Small car images indexed [class][car][colour], 4 by 3 by 3 and 36 in all, loaded by update
     * on screen 5. The selection pages and the match preview index into it with the current
     * selection or the opponent's values.
     */
    private Image[][][] carImages;
    private Image userCarImage;
    private Image opponentCarImage;
    /**
     * Large car previews with the same [class][car][colour] layout, drawn in the middle of the
     * selection screens.
     */
    private Image[][][] bigCarImages;
    private Image startGirlImage;
    private Image clothImage;
    private Image wonImage;
    private Image wonTournamentImage;
    private Image lostImage;
    private Image lostTournamentImage;
    private Image winningImage;
    private Image lossingImage;
    private Image mainMenuImage;
    private Image statusBackImage;
    private Image tapMsgImage;
    private Image loadingImage;
    private Image connectingImage;
    private Image tryAgainButtonImage;
    private Image nextRaceButtonImage;
    private Image replayButtonImage;
    private Image statusButtonBackImage;
    private Image selectLevelImage;
    private Image selectCarImage;
    private Image selectColorImage;
    private Image lockImage;
    /**
     * Speedometer needle cut into nine frames (image width divided by 9). Frame 0 is the resting
     * needle, and every advance in this class first checks that the frame is below 8.
     */
    private Sprite needleSprite;
    /**
     * Two-frame NOS button: frame 1 while the boost key is down and a boost is still available,
     * frame 0 after release.
     */
    private Sprite nosButtonSprite;
    /**
     * Highlight tab behind the chosen slot on the selection screens; made in update on screen 5
     * and nulled by resetRace.
     */
    public Sprite tabSprite;
    private Sprite playerLeftWheelSprite;
    private Sprite playerRightWheelSprite;
    private Sprite opponentLeftWheelSprite;
    private Sprite opponentRightWheelSprite;
    private Sprite playerShadowSprite;
    private Sprite opponentShadowSprite;
    /**
     * Two copies of the same background placed side by side. scrollBackground moves both left and
     * leapfrogs whichever one has left the screen.
     */
    public Sprite backgroundSpriteA;
    public Sprite backgroundSpriteB;
    private Sprite finishLineSprite;
    private Sprite startLineSprite;
    private Sprite startSprite;
    private Sprite playerCarSprite;
    private Sprite opponentCarSprite;
    private Sprite startGirlSprite;
    private Sprite clothSprite;
    /**
     * Pixels per frame that the player's car moves, and in single mode also the background. It is
     * set by the acceleration ramp in update, by boost pulses, and by the recording during replay.
     */
    private int playerSpeed;
    /**
     * Pixels per frame that the opponent moves in single mode. Boost pulses and the parked-car
     * drift lower it, it returns to secondMaxSpeed when fire is released, and it is recorded as
     * the second replay value.
     */
    private int frameStep;
    /**
     * Base of the player's acceleration ramp, chosen by class in layoutRace; the ramp adds up to 8
     * to it.
     */
    private int maxSpeed;
    /**
     * Opponent's cruising step in single mode, chosen from the opponent's class in layoutRace and
     * copied into frameStep when fire is released.
     */
    private int secondMaxSpeed;
    /**
     * Set while the player's right edge is past the finish line and the player is not behind. It
     * decides the result when the race times out in updateRaceTimer.
     */
    private boolean nearFinish;
    /**
     * True while the player's reference x is left of the opponent's. moveOpponent updates it until
     * the player reaches the finish line, and updateFinish reads it to pin the opponent and to
     * decide the result.
     */
    private boolean playerBehind;
    /**
     * True while the start lights run. Fire and boost keys have no effect until update clears it
     * at the last light frame.
     */
    public boolean countdownActive;
    public boolean tournamentWon;
    public boolean raceWon;
    /**
     * Which screen is shown: 0 play mode, 1 race type, 2 class, 3 car, 4 colour, 5 loading, 6
     * match preview, 7 race, 8 result, 9 link role, 10 connecting, 11 full-version notice. -1
     * paints nothing and matches no key case.
     */
    public byte screenState;
    /**
     * 0 is the single-device race against the scripted opponent and 1 is the two-device link race;
     * copied from the menu index on screen 0.
     */
    public int gameMode;
    /**
     * 0 is a single race; 1 is a tournament that advances through raceClass and raceCar after each
     * win.
     */
    private int raceType;
    private int connectRole;
    /**
     * Shared by updateRaceTimer and the acceleration ramp. When it is false, either one re-bases
     * its last-second value and sets it back to true.
     */
    public boolean secondTickFlag;
    /**
     * Which half of a selection list is shown: false shows items 0 and 1, true shows item 2, plus
     * item 3 on the class screen.
     */
    public boolean secondPage;
    /**
     * Gives screen 5 two steps: the first update loads the assets and sets this flag, and the next
     * update moves on to screen 2. resetRace clears it, so the next race loads again.
     */
    private boolean assetsLoaded;
    /**
     * Call counter for the link-mode needle; animateNeedle advances the needle when the counter
     * passes 40, which is once every 42 calls.
     */
    private int blinkCounter;
    /**
     * Call counter that spaces boost pulses in updateBoost: 32 calls apart in single mode and 12
     * in link mode.
     */
    private int delayCounter;
    /**
     * Top-left corner of the needle sprite; needleY depends on the dashboard height.
     */
    private int needleX;
    private int needleY;
    private int playerWheelLeftX;
    private int playerWheelRightX;
    private int playerWheelY;
    private int opponentWheelLeftX;
    private int opponentWheelRightX;
    private int opponentWheelY;
    private int startSpriteX;
    private int startSpriteY;
    /**
     * Starting reference positions of the two cars, set by layoutRace. The wheel and shadow
     * positions are offsets from them.
     */
    private int playerCarX;
    private int playerCarY;
    private int opponentCarX;
    private int opponentCarY;
    /**
     * Tournament position: the opponent's class and car for the current race. Only a tournament
     * win advances them, and keyPressed zeroes them when the player goes back to the menus.
     */
    private int raceClass;
    private int raceCar;
    /**
     * Opponent car selection in link mode, used for the preview and the opponent's sprite. These
     * fields are public and not assigned in this class.
     */
    public int linkClass;
    public int linkCar;
    public int linkColor;
    /**
     * Boost pulses left, which is also the number of NOS bars drawn. It starts at 6, and because
     * the count is tested after each decrement, a boost gives seven pulses.
     */
    private int boostCount;
    /**
     * Picks the background for a single race.
     */
    private Random randomSource;
    /**
     * Picks the opponent's colour in single mode.
     */
    private Random colorRandomSource;
    /**
     * 0 to 4; backgroundImageLoad loads "gameBg" followed by this value plus 1.
     */
    public int backgroundIndex;
    /**
     * Opponent colour in single mode, always different from the player's colour.
     */
    private int raceColor;
    /**
     * Allows one boost per race. It is true after construction, after resetRace and at each race
     * end, and false once a boost has used up its pulses.
     */
    private boolean canStartBoost;
    /**
     * True while updateBoost is applying pulses; the acceleration ramp in update pauses while it
     * is set.
     */
    private boolean boosting;
    /**
     * Makes the first updateRaceTimer call of a race set the counting base instead of counting.
     */
    private boolean firstTickPending;
    /**
     * Makes the next ramp step in update restart from step 0 on the current second.
     */
    private boolean resetTimerPending;
    /**
     * Set when the countdown finishes and cleared at race end. It gates replay recording, the race
     * timer and the link-mode race step.
     */
    private boolean endAnimationDone;
    /**
     * True once the finish line has been made visible; from then on it moves left and keeps the
     * background scrolling.
     */
    private boolean finishLineShown;
    /**
     * Clock values used only by updateRaceTimer: milliseconds, the position in a 100-second cycle,
     * and the last and current second.
     */
    private long timeMillis;
    private long timeModulo;
    private long lastSecond;
    private long currentSecond;
    /**
     * Separate clock values for the acceleration ramp in update, so the ramp and the race timer
     * keep their own last-second bases.
     */
    private long nowMillis;
    private long millisMod;
    private long lastTickSecond;
    private long tickSecond;
    /**
     * Seconds counted since the countdown ended; the race ends on the tick after it reaches 45 in
     * single mode or 100 in link mode.
     */
    private int raceSeconds;
    /**
     * Acceleration ramp position. Steps 1 to 6 raise playerSpeed, steps 7 to 10 only move the
     * needle, and step 45 restarts the ramp.
     */
    private int rampStep;
    /**
     * Number of times background copy A has wrapped. It hides the start line once it is above 0
     * and brings in the finish line after 40 in single mode or at exactly 20 in link mode.
     */
    private int backgroundLoops;
    /**
     * Movement flags shared with the rest of the game. In single mode, playerAccelerating moves
     * the player's car and backgroundScrolling moves the track.
     */
    public boolean playerAccelerating;
    public boolean backgroundScrolling;
    /**
     * Single-mode opponent motion; set when the lights end and cleared at race end or when the
     * race is left.
     */
    public boolean opponentMoving;
    /**
     * Link-mode flag. Both roles set it when fire is pressed, and the client's update and fire
     * release use it for the car it moves as the opponent.
     */
    public boolean opponentAccelerating;
    /**
     * Lets animateNeedle run; set by the first fire press of a race.
     */
    private boolean needleAnimating;
    /**
     * Set by any fire press during the race. The ramp only takes steps while it is set.
     */
    public boolean acceleratorUsed;
    /**
     * True while the player's car sits at its parking point with the track scrolling under it. In
     * single mode the opponent's step then drops once per counted second.
     */
    private boolean carParked;
    /**
     * Recorded IntPair frames of a single race: first is the player's speed, or 0 when not
     * accelerating, and second is the opponent's frameStep.
     */
    private Vector replayFrames;
    public boolean replaying;
    /**
     * Frame count taken when a replay starts, and the number of frames played so far.
     */
    private int replayTotal;
    private int replayIndex;
    /**
     * Allows choosing a link role once; it is cleared after the first choice.
     */
    public boolean canConnect;
    /**
     * True on the device that chose role index 0. It selects which endpoint sends and receives,
     * and which car each flag and speed field drives.
     */
    public boolean serverRole;
    /**
     * The selected class (0–3), car (0–2) and colour (0–2).
     */
    private GameStats selection;
    /**
     * Class indices below this count can be chosen; persisted with unlockedCars as "classes:cars".
     */
    private int unlockedClasses;
    /**
     * Number of car indices open in the highest unlocked class and above; a tournament win raises
     * it by one, up to 3.
     */
    private int unlockedCars;
    /**
     * Client-side handshake flag. The client may only confirm a selection step while it is true,
     * and clears it after doing so. It is public, and this class never sets it to true.
     */
    public boolean remoteReady;
    /**
     * Server-side handshake flag. The server sends a step only while it is true and then clears
     * it. This class sets it to true only at construction.
     */
    public boolean selectionSent;
    /**
     * Needle frame when a boost starts; restored if fire is still held when the boost ends.
     */
    private int savedFrame;
    /**
     * True while fire is held during a race. It decides whether an ending boost returns to
     * cruising speed or stops.
     */
    private boolean fireHeld;
    /**
     * Link-mode speed fields. Both become 15 on a fire press; boosts add 10 per pulse to the one
     * for this device's role.
     */
    private int soloSpeed;
    private int linkSpeed;

    /**
     * Starts with one class and one car unlocked, then loads the saved counts and writes them
     * straight back. Selection starts on screen -1, which paints nothing until screenState is set.
     */
    public RaceScreen(final MainMenuCanvas canvas) {
        this.playerSpeed = 1;
        this.frameStep = 1;
        this.playerBehind = false;
        this.countdownActive = false;
        this.tournamentWon = false;
        this.raceWon = false;
        this.screenState = -1;
        this.secondTickFlag = true;
        this.secondPage = false;
        this.assetsLoaded = false;
        this.blinkCounter = 0;
        this.delayCounter = 0;
        this.raceClass = 0;
        this.raceCar = 0;
        this.linkClass = 0;
        this.linkCar = 0;
        this.linkColor = 0;
        this.boostCount = 6;
        this.randomSource = new Random();
        this.colorRandomSource = new Random();
        this.canStartBoost = true;
        this.boosting = false;
        this.firstTickPending = true;
        this.resetTimerPending = true;
        this.endAnimationDone = false;
        this.finishLineShown = false;
        this.raceSeconds = 0;
        this.rampStep = 0;
        this.backgroundLoops = 0;
        this.playerAccelerating = false;
        this.backgroundScrolling = false;
        this.opponentMoving = false;
        this.opponentAccelerating = false;
        this.needleAnimating = false;
        this.acceleratorUsed = false;
        this.carParked = false;
        this.replaying = false;
        this.canConnect = true;
        this.unlockedClasses = 1;
        this.unlockedCars = 1;
        this.remoteReady = false;
        this.selectionSent = true;
        this.savedFrame = 0;
        this.fireHeld = false;
        this.soloSpeed = 0;
        this.linkSpeed = 0;
        this.canvas = canvas;
        this.replayFrames = new Vector();
        this.selection = new GameStats();
        // Record 1 holds the counts as two decimal integers joined by ':'. For "2:3",
        // unlockedClasses becomes 2 and unlockedCars 3. When TextLoader.split returns null, both
        // stay at 1.
        this.canvas.settings.open("level_unlocked");
        if (this.canvas.settings.hasRecord()) {
            final String[] split = TextLoader.split(this.canvas.settings.readRecord(1).trim(), ":");
            if (split != null) {
                this.unlockedClasses = Integer.parseInt(split[0]);
                this.unlockedCars = Integer.parseInt(split[1]);
            }
            else {
                this.unlockedClasses = 1;
                this.unlockedCars = 1;
            }
        }
        this.canvas.settings.close();
        // On a first run there is no record yet, so this adds "1:1". Otherwise it rewrites record
        // 1 with the values just read.
        this.saveProgress();
    }
    
    /**
     * Stores the unlock counts as "classes:cars" in the "level_unlocked" store. It overwrites
     * record 1 when a record exists, adds one otherwise, and then closes the store. The
     * constructor and each counted tournament win call it.
     */
    private void saveProgress() {
        this.canvas.settings.open("level_unlocked");
        if (this.canvas.settings.hasRecord()) {
            this.canvas.settings.setRecord(1, "" + this.unlockedClasses + ":" + this.unlockedCars);
        }
        else {
            this.canvas.settings.addRecord("" + this.unlockedClasses + ":" + this.unlockedCars);
        }
        this.canvas.settings.close();
    }
    
    /**
     * Draws whichever screen screenState names. Screens 2, 3 and 4 share one layout: a title at y
     * 30, a two-slot strip at y 90 with the tab behind the chosen slot, arrows on the sides where
     * a move is possible, and the large preview of the current choice below.
     */
    public final void paint(final Graphics graphics) {
        switch (this.screenState) {
            case 0: {
                this.canvas.drawButtons(graphics, this.canvas.playModeImages);
                this.canvas.drawSoftkeys(graphics, MainMenuCanvas.softkeyLabels[0], MainMenuCanvas.softkeyLabels[4]);
                break;
            }
            case 1: {
                this.canvas.drawButtons(graphics, this.canvas.raceTypeImages);
                this.canvas.drawSoftkeys(graphics, MainMenuCanvas.softkeyLabels[0], MainMenuCanvas.softkeyLabels[4]);
                break;
            }
            case 2: {
                // Class screen. Each null test lets the screen draw before its image has been
                // loaded.
                this.canvas.drawFrame(graphics, null);
                if (this.selectLevelImage != null) {
                    graphics.drawImage(this.selectLevelImage, MainMenuCanvas.screenWidth / 2, 30, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (this.carBackImage != null) {
                    graphics.drawImage(this.carBackImage, MainMenuCanvas.screenWidth / 2, 90, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (this.tabSprite != null) {
                    this.tabSprite.paint(graphics);
                }
                // The left arrow appears only above class index 0 and the right arrow only below
                // index 3, the range that keyPressed allows.
                if (this.selection.getCarClass() > 0 && this.canvas.leftPointer != null) {
                    graphics.drawImage(this.canvas.leftPointer, this.canvas.leftPointer.getWidth() / 2, MainMenuCanvas.screenHeight / 2 + 40, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (this.selection.getCarClass() < 3 && this.canvas.rightPointer != null) {
                    graphics.drawImage(this.canvas.rightPointer, MainMenuCanvas.screenWidth - this.canvas.rightPointer.getWidth() / 2, MainMenuCanvas.screenHeight / 2 + 40, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (!this.secondPage) {
                    for (int i = 0; i < 2; ++i) {
                        if (this.carImages[i][0][0] != null) {
                            // Slot centres are w/2 + 10 and w/2 + 10 + (w + 20) for an image width
                            // w; with 80-pixel images the two slots centre at x 50 and 150.
                            graphics.drawImage(this.carImages[i][0][0], this.carImages[i][0][0].getWidth() / 2 + 10 + i * (this.carImages[i][0][0].getWidth() + 20), 90, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                    for (int j = 0; j < 2; ++j) {
                        // A lock covers each class index at or above unlockedClasses. With
                        // unlockedClasses 1, the second slot of this page is locked, and on the
                        // second page both slots are.
                        if (j >= this.unlockedClasses) {
                            graphics.drawImage(this.lockImage, this.lockImage.getWidth() + 30 + j * this.tabSprite.getWidth(), 90, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                }
                else {
                    for (int k = 2; k < 4; ++k) {
                        if (this.carImages[k][0][0] != null) {
                            graphics.drawImage(this.carImages[k][0][0], this.carImages[k][0][0].getWidth() / 2 + 10 + (k - 2) * (this.carImages[k][0][0].getWidth() + 20), 90, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                    for (int l = 2; l < 4; ++l) {
                        if (l >= this.unlockedClasses) {
                            graphics.drawImage(this.lockImage, this.lockImage.getWidth() + 30 + (l - 2) * this.tabSprite.getWidth(), 90, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                }
                if (this.bigCarImages[this.selection.getCarClass()][0][0] != null) {
                    graphics.drawImage(this.bigCarImages[this.selection.getCarClass()][0][0], MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight / 2 + 30, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (this.gameMode == 1) {
                    // Messages are drawn in white, small plain monospace, centred at the top.
                    graphics.setColor(0xffffff);
                    graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    // The server has sent its choice once selectionSent is false and is waiting
                    // for the other device; the client waits until remoteReady is true. Both cases
                    // show the same message.
                    if (this.serverRole) {
                        if (!this.selectionSent) {
                            graphics.drawString("Wait till the other device selects", MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight - 70, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    else if (!this.remoteReady) {
                        graphics.drawString("Wait till the other device selects", MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight - 70, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                this.canvas.drawSoftkeys(graphics, MainMenuCanvas.softkeyLabels[0], MainMenuCanvas.softkeyLabels[4]);
                break;
            }
            case 3: {
                this.canvas.drawFrame(graphics, null);
                if (this.selectCarImage != null) {
                    graphics.drawImage(this.selectCarImage, MainMenuCanvas.screenWidth / 2, 30, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (this.carBackImage != null) {
                    graphics.drawImage(this.carBackImage, MainMenuCanvas.screenWidth / 2, 90, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (this.tabSprite != null) {
                    this.tabSprite.paint(graphics);
                }
                if (this.selection.getCar() > 0 && this.canvas.leftPointer != null) {
                    graphics.drawImage(this.canvas.leftPointer, this.canvas.leftPointer.getWidth() / 2, MainMenuCanvas.screenHeight / 2 + 40, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (this.selection.getCar() < 2 && this.canvas.rightPointer != null) {
                    graphics.drawImage(this.canvas.rightPointer, MainMenuCanvas.screenWidth - this.canvas.rightPointer.getWidth() / 2, MainMenuCanvas.screenHeight / 2 + 40, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (!this.secondPage) {
                    for (int n = 0; n < 2; ++n) {
                        if (this.carImages[this.selection.getCarClass()][n][0] != null) {
                            graphics.drawImage(this.carImages[this.selection.getCarClass()][n][0], this.carImages[this.selection.getCarClass()][n][0].getWidth() / 2 + 10 + n * (this.carImages[this.selection.getCarClass()][n][0].getWidth() + 20), 90, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                    // Cars are gated only in the highest unlocked class and above, because the
                    // test holds when the class index is at least unlockedClasses - 1. With
                    // unlockedClasses 2, class 0 shows no locks, while class 1 locks each car
                    // index at or above unlockedCars.
                    if (this.unlockedClasses - 1 < this.selection.getCarClass() + 1) {
                        for (int n2 = 0; n2 < 2; ++n2) {
                            if (n2 >= this.unlockedCars) {
                                graphics.drawImage(this.lockImage, this.lockImage.getWidth() + 30 + n2 * this.tabSprite.getWidth(), 90, Graphics.VCENTER | Graphics.HCENTER);
                            }
                        }
                    }
                }
                else {
                    if (this.carImages[this.selection.getCarClass()][2][0] != null) {
                        graphics.drawImage(this.carImages[this.selection.getCarClass()][2][0], this.carImages[this.selection.getCarClass()][2][0].getWidth() / 2 + 10, 90, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    // The third car sits alone on the second page and gets a lock under the same
                    // class test when unlockedCars is 2 or less.
                    if (this.unlockedClasses - 1 < this.selection.getCarClass() + 1 && 2 >= this.unlockedCars) {
                        graphics.drawImage(this.lockImage, this.lockImage.getWidth() + 30, 90, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                if (this.bigCarImages[this.selection.getCarClass()][this.selection.getCar()][0] != null) {
                    graphics.drawImage(this.bigCarImages[this.selection.getCarClass()][this.selection.getCar()][0], MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight / 2 + 30, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (this.gameMode == 1) {
                    graphics.setColor(0xffffff);
                    graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    if (this.serverRole) {
                        if (!this.selectionSent) {
                            graphics.drawString("Wait till the other device selects", MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight - 70, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    else if (!this.remoteReady) {
                        graphics.drawString("Wait till the other device selects", MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight - 70, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                this.canvas.drawSoftkeys(graphics, MainMenuCanvas.softkeyLabels[0], MainMenuCanvas.softkeyLabels[4]);
                break;
            }
            case 4: {
                this.canvas.drawFrame(graphics, null);
                if (this.selectColorImage != null) {
                    graphics.drawImage(this.selectColorImage, MainMenuCanvas.screenWidth / 2, 30, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (this.carBackImage != null) {
                    graphics.drawImage(this.carBackImage, MainMenuCanvas.screenWidth / 2, 90, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (this.tabSprite != null) {
                    this.tabSprite.paint(graphics);
                }
                if (this.selection.getColor() > 0 && this.canvas.leftPointer != null) {
                    graphics.drawImage(this.canvas.leftPointer, this.canvas.leftPointer.getWidth() / 2, MainMenuCanvas.screenHeight / 2 + 40, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (this.selection.getColor() < 2 && this.canvas.rightPointer != null) {
                    graphics.drawImage(this.canvas.rightPointer, MainMenuCanvas.screenWidth - this.canvas.rightPointer.getWidth() / 2, MainMenuCanvas.screenHeight / 2 + 40, Graphics.VCENTER | Graphics.HCENTER);
                }
                // Colours have no locks. The first page shows colours 0 and 1 of the chosen car,
                // and the second page shows colour 2.
                if (!this.secondPage) {
                    for (int n3 = 0; n3 < 2; ++n3) {
                        if (this.carImages[this.selection.getCarClass()][this.selection.getCar()][n3] != null) {
                            graphics.drawImage(this.carImages[this.selection.getCarClass()][this.selection.getCar()][n3], this.carImages[this.selection.getCarClass()][this.selection.getCar()][n3].getWidth() / 2 + 10 + n3 * (this.carImages[this.selection.getCarClass()][this.selection.getCar()][n3].getWidth() + 20), 90, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                }
                else if (this.carImages[this.selection.getCarClass()][this.selection.getCar()][2] != null) {
                    graphics.drawImage(this.carImages[this.selection.getCarClass()][this.selection.getCar()][2], this.carImages[this.selection.getCarClass()][this.selection.getCar()][2].getWidth() / 2 + 10, 90, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (this.bigCarImages[this.selection.getCarClass()][this.selection.getCar()][this.selection.getColor()] != null) {
                    graphics.drawImage(this.bigCarImages[this.selection.getCarClass()][this.selection.getCar()][this.selection.getColor()], MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight / 2 + 30, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (this.gameMode == 1) {
                    graphics.setColor(0xffffff);
                    graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    if (this.serverRole) {
                        if (!this.selectionSent) {
                            graphics.drawString("Wait till the other device selects", MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight - 70, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    else if (!this.remoteReady) {
                        graphics.drawString("Wait till the other device selects", MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight - 70, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                this.canvas.drawSoftkeys(graphics, MainMenuCanvas.softkeyLabels[0], MainMenuCanvas.softkeyLabels[4]);
                break;
            }
            case 5: {
                this.canvas.drawFrame(graphics, null);
                if (this.loadingImage != null) {
                    graphics.drawImage(this.loadingImage, MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            }
            case 6: {
                this.canvas.drawFrame(graphics, null);
                if (this.tapMsgImage != null) {
                    graphics.drawImage(this.tapMsgImage, MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight / 2 + 30, Graphics.VCENTER | Graphics.HCENTER);
                }
                // Match preview: the player's car centres at h/2 - 100, the opponent's at h/2 +
                // 10, and the tap message at h/2 + 30.
                if (this.carImages[this.selection.getCarClass()][this.selection.getCar()][this.selection.getColor()] != null) {
                    graphics.drawImage(this.carImages[this.selection.getCarClass()][this.selection.getCar()][this.selection.getColor()], MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight / 2 - 100, Graphics.VCENTER | Graphics.HCENTER);
                }
                // In a single race the opponent has the player's own class and car with the
                // different raceColor. A tournament uses raceClass and raceCar, and a link race
                // uses linkClass, linkCar and linkColor.
                if (this.gameMode == 0) {
                    if (this.raceType == 0) {
                        if (this.carImages[this.selection.getCarClass()][this.selection.getCar()][this.raceColor] != null) {
                            graphics.drawImage(this.carImages[this.selection.getCarClass()][this.selection.getCar()][this.raceColor], MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight / 2 + 10, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                    else if (this.carImages[this.raceClass][this.raceCar][this.raceColor] != null) {
                        graphics.drawImage(this.carImages[this.raceClass][this.raceCar][this.raceColor], MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight / 2 + 10, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                else if (this.carImages[this.linkClass][this.linkCar][this.linkColor] != null) {
                    graphics.drawImage(this.carImages[this.linkClass][this.linkCar][this.linkColor], MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight / 2 + 10, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (this.gameMode == 1) {
                    graphics.setColor(0xffffff);
                    graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    if (this.serverRole) {
                        if (!this.selectionSent) {
                            graphics.drawString("Wait till the other device selects", MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight - 20, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    else if (!this.remoteReady) {
                        graphics.drawString("Wait till the other device selects", MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight - 20, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                break;
            }
            case 7: {
                // During a replay no softkey label is drawn; keyPressed ignores every key while
                // replaying.
                if (this.replaying) {
                    this.drawBackground(graphics);
                    this.drawForeground(graphics);
                    break;
                }
                this.drawBackground(graphics);
                this.drawForeground(graphics);
                this.canvas.drawSoftkeys(graphics, MainMenuCanvas.softkeyLabels[5], null);
                break;
            }
            case 8: {
                // The panel's buttons must match the range keyPressed uses on screen 8. drawResult
                // adds replay in single mode, so a single win has two buttons, a single loss
                // three, a tournament race win three, a tournament win two and a tournament loss
                // three.
                if (this.gameMode == 0) {
                    if (this.raceType == 0) {
                        if (this.raceWon) {
                            this.drawResult(graphics, this.wonImage, this.mainMenuImage, null);
                            break;
                        }
                        if (!this.raceWon) {
                            this.drawResult(graphics, this.lostImage, this.tryAgainButtonImage, this.mainMenuImage);
                            break;
                        }
                        break;
                    }
                    if (this.raceType == 1) {
                        if (this.raceWon) {
                            this.drawResult(graphics, this.wonImage, this.nextRaceButtonImage, this.mainMenuImage);
                            break;
                        }
                        // A won final race shows the tournament-won image with only the main-menu
                        // button.
                        if (this.tournamentWon) {
                            this.drawResult(graphics, this.wonTournamentImage, this.mainMenuImage, null);
                            break;
                        }
                        if (!this.tournamentWon) {
                            this.drawResult(graphics, this.lostTournamentImage, this.tryAgainButtonImage, this.mainMenuImage);
                            break;
                        }
                    }
                    break;
                }
                // Link races end here. Their panel has no replay button, which is why the link
                // race-end code selects index 1.
                if (this.raceWon) {
                    this.drawResult(graphics, this.wonImage, this.mainMenuImage, null);
                    break;
                }
                this.drawResult(graphics, this.lostImage, this.mainMenuImage, null);
                break;
            }
            case 9: {
                // Role menu built from canvas.netRoleImages; keyPressed treats index 0 as the
                // server role.
                this.canvas.drawButtons(graphics, this.canvas.netRoleImages);
                graphics.setColor(0xffffff);
                graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                graphics.drawString("Please select the server first.", MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight - 70, Graphics.HCENTER | Graphics.TOP);
                this.canvas.drawSoftkeys(graphics, MainMenuCanvas.softkeyLabels[0], MainMenuCanvas.softkeyLabels[4]);
                break;
            }
            case 10: {
                this.canvas.drawFrame(graphics, null);
                // Shown after a role is chosen. keyPressed has no case for screen 10, so a key
                // pressed here only sets the return state and repaints.
                if (this.connectingImage != null) {
                    graphics.drawImage(this.connectingImage, MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                graphics.setColor(0xffffff);
                graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                graphics.drawString("Press key 5 or tap to continue.", MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight - 70, Graphics.HCENTER | Graphics.TOP);
                break;
            }
            case 11: {
                // Reached from a tournament in the lite version; in keyPressed only key code -6
                // leaves it.
                this.canvas.drawFullVersion(graphics);
                this.canvas.drawSoftkeys(graphics, MainMenuCanvas.softkeyLabels[2], null);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Lays out a race from the current selection. It must run after update, which loads the
     * images it wraps in sprites.
     */
    private void layoutRace() {
        // The start lights sit left of centre in the upper quarter; on a 240 by 320 screen their
        // corner is at (60, 70).
        this.startSpriteX = MainMenuCanvas.screenWidth / 2 - 60;
        this.startSpriteY = MainMenuCanvas.screenHeight / 4 - 10;
        // Single races and the server put the player's car in the lower lane near the left edge
        // and the opponent's car in the upper lane. The client swaps the two. On a 240 by 320
        // screen the lower lane starts at (10, 150) and the upper lane at (40, 80).
        if (this.gameMode == 0) {
            this.playerCarX = MainMenuCanvas.screenWidth / 24;
            this.playerCarY = MainMenuCanvas.screenHeight / 2 - 10;
            this.opponentCarX = MainMenuCanvas.screenWidth / 2 - 80;
            this.opponentCarY = MainMenuCanvas.screenHeight / 2 - 80;
        }
        else if (this.serverRole) {
            this.playerCarX = MainMenuCanvas.screenWidth / 24;
            this.playerCarY = MainMenuCanvas.screenHeight / 2 - 10;
            this.opponentCarX = MainMenuCanvas.screenWidth / 2 - 80;
            this.opponentCarY = MainMenuCanvas.screenHeight / 2 - 80;
        }
        else {
            this.opponentCarX = MainMenuCanvas.screenWidth / 24;
            this.opponentCarY = MainMenuCanvas.screenHeight / 2 - 10;
            this.playerCarX = MainMenuCanvas.screenWidth / 2 - 80;
            this.playerCarY = MainMenuCanvas.screenHeight / 2 - 80;
        }
        // Image names use 1-based digits for class, car and colour, so class index 1, car 0 and
        // colour 2 load "userCar213".
        this.userCarImage = MainMenuCanvas.loadImage("userCar" + (this.selection.getCarClass() + 1) + "" + (this.selection.getCar() + 1) + "" + (this.selection.getColor() + 1));
        this.playerCarSprite = new Sprite(this.userCarImage, this.userCarImage.getWidth(), this.userCarImage.getHeight());
        this.playerCarSprite.setRefPixelPosition(this.playerCarX, this.playerCarY);
        if (this.gameMode == 0) {
            if (this.raceType == 0) {
                this.opponentCarImage = MainMenuCanvas.loadImage("userCar" + (this.selection.getCarClass() + 1) + "" + (this.selection.getCar() + 1) + "" + (this.raceColor + 1));
            }
            else {
                this.opponentCarImage = MainMenuCanvas.loadImage("userCar" + (this.raceClass + 1) + "" + (this.raceCar + 1) + "" + (this.raceColor + 1));
            }
        }
        else {
            this.opponentCarImage = MainMenuCanvas.loadImage("userCar" + (this.linkClass + 1) + "" + (this.linkCar + 1) + "" + (this.linkColor + 1));
        }
        this.opponentCarSprite = new Sprite(this.opponentCarImage, this.opponentCarImage.getWidth(), this.opponentCarImage.getHeight());
        this.opponentCarSprite.setRefPixelPosition(this.opponentCarX, this.opponentCarY);
        // The NOS button image holds two frames side by side, so each frame is half the image
        // width.
        this.nosButtonSprite = new Sprite(this.nosButtonImage, this.nosButtonImage.getWidth() / 2, this.nosButtonImage.getHeight());
        this.needleX = MainMenuCanvas.screenWidth / 2 - 30;
        // Without a dashboard image, needleY keeps its previous value and the NOS button stays at
        // the sprite's default position.
        if (this.dashboardImage != null) {
            this.needleY = MainMenuCanvas.screenHeight - (this.dashboardImage.getHeight() / 2 + 12);
            this.nosButtonSprite.setRefPixelPosition(MainMenuCanvas.screenWidth / 2 - 80, MainMenuCanvas.screenHeight - this.nosButtonSprite.getHeight() - 5);
        }
        this.needleSprite = new Sprite(this.needleImage, this.needleImage.getWidth() / 9, this.needleImage.getHeight());
        this.needleSprite.setPosition(this.needleX, this.needleY);
        // The start lights image holds twelve frames side by side; update steps through them as
        // the countdown.
        this.startSprite = new Sprite(this.startImage, this.startImage.getWidth() / 12, this.startImage.getHeight());
        this.startSprite.setPosition(this.startSpriteX, this.startSpriteY);
        // Speeds and wheel offsets by class. In a single race both cars share the player's class,
        // so maxSpeed and secondMaxSpeed are equal (2, 3, 4 or 6 for classes 0 to 3) and both cars
        // get the same wheel offsets. Classes 2 and 3 place the wheels differently for car index
        // 1.
        if (this.raceType == 0) {
            switch (this.selection.getCarClass()) {
                case 0: {
                    this.maxSpeed = 2;
                    this.secondMaxSpeed = 2;
                    this.playerWheelLeftX = this.playerCarX + 10;
                    this.playerWheelRightX = this.playerCarX + 90;
                    this.playerWheelY = this.playerCarY + 25;
                    this.opponentWheelLeftX = this.opponentCarX + 10;
                    this.opponentWheelRightX = this.opponentCarX + 90;
                    this.opponentWheelY = this.opponentCarY + 25;
                    break;
                }
                case 1: {
                    this.maxSpeed = 3;
                    this.secondMaxSpeed = 3;
                    this.playerWheelLeftX = this.playerCarX + 17;
                    this.playerWheelRightX = this.playerCarX + 95;
                    this.playerWheelY = this.playerCarY + 25;
                    this.opponentWheelLeftX = this.opponentCarX + 17;
                    this.opponentWheelRightX = this.opponentCarX + 95;
                    this.opponentWheelY = this.opponentCarY + 25;
                    break;
                }
                case 2: {
                    this.maxSpeed = 4;
                    this.secondMaxSpeed = 4;
                    if (this.selection.getCar() == 1) {
                        this.playerWheelLeftX = this.playerCarX + 20;
                        this.playerWheelRightX = this.playerCarX + 98;
                        this.playerWheelY = this.playerCarY + 28;
                        this.opponentWheelLeftX = this.opponentCarX + 20;
                        this.opponentWheelRightX = this.opponentCarX + 98;
                        this.opponentWheelY = this.opponentCarY + 28;
                        break;
                    }
                    this.playerWheelLeftX = this.playerCarX + 13;
                    this.playerWheelRightX = this.playerCarX + 92;
                    this.playerWheelY = this.playerCarY + 28;
                    this.opponentWheelLeftX = this.opponentCarX + 13;
                    this.opponentWheelRightX = this.opponentCarX + 92;
                    this.opponentWheelY = this.opponentCarY + 28;
                    break;
                }
                case 3: {
                    this.maxSpeed = 6;
                    this.secondMaxSpeed = 6;
                    if (this.selection.getCar() == 1) {
                        this.playerWheelLeftX = this.playerCarX + 16;
                        this.playerWheelRightX = this.playerCarX + 94;
                        this.playerWheelY = this.playerCarY + 25;
                        this.opponentWheelLeftX = this.opponentCarX + 16;
                        this.opponentWheelRightX = this.opponentCarX + 94;
                        this.opponentWheelY = this.opponentCarY + 25;
                        break;
                    }
                    this.playerWheelLeftX = this.playerCarX + 18;
                    this.playerWheelRightX = this.playerCarX + 96;
                    this.playerWheelY = this.playerCarY + 25;
                    this.opponentWheelLeftX = this.opponentCarX + 18;
                    this.opponentWheelRightX = this.opponentCarX + 96;
                    this.opponentWheelY = this.opponentCarY + 25;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (this.raceType == 1) {
            // In a tournament the player's ramp base is larger per class (2, 4, 6, 8), and only
            // the player's wheels follow the player's class. The opponent's speed and wheels come
            // from raceClass below.
            switch (this.selection.getCarClass()) {
                case 0: {
                    this.maxSpeed = 2;
                    this.playerWheelLeftX = this.playerCarX + 10;
                    this.playerWheelRightX = this.playerCarX + 90;
                    this.playerWheelY = this.playerCarY + 25;
                    break;
                }
                case 1: {
                    this.maxSpeed = 4;
                    this.playerWheelLeftX = this.playerCarX + 17;
                    this.playerWheelRightX = this.playerCarX + 95;
                    this.playerWheelY = this.playerCarY + 25;
                    break;
                }
                case 2: {
                    this.maxSpeed = 6;
                    if (this.selection.getCar() == 1) {
                        this.playerWheelLeftX = this.playerCarX + 20;
                        this.playerWheelRightX = this.playerCarX + 98;
                        this.playerWheelY = this.playerCarY + 28;
                        break;
                    }
                    this.playerWheelLeftX = this.playerCarX + 13;
                    this.playerWheelRightX = this.playerCarX + 92;
                    this.playerWheelY = this.playerCarY + 28;
                    break;
                }
                case 3: {
                    this.maxSpeed = 8;
                    if (this.selection.getCar() == 1) {
                        this.playerWheelLeftX = this.playerCarX + 16;
                        this.playerWheelRightX = this.playerCarX + 94;
                        this.playerWheelY = this.playerCarY + 25;
                        break;
                    }
                    this.playerWheelLeftX = this.playerCarX + 18;
                    this.playerWheelRightX = this.playerCarX + 96;
                    this.playerWheelY = this.playerCarY + 25;
                    break;
                }
                default: {
                    break;
                }
            }
            // The tournament opponent cruises at 2 in classes 0 and 1 and at 3 in classes 2 and 3.
            // This becomes its frameStep whenever fire is released.
            switch (this.raceClass) {
                case 0: {
                    this.secondMaxSpeed = 2;
                    this.opponentWheelLeftX = this.opponentCarX + 10;
                    this.opponentWheelRightX = this.opponentCarX + 90;
                    this.opponentWheelY = this.opponentCarY + 25;
                    break;
                }
                case 1: {
                    this.secondMaxSpeed = 2;
                    this.opponentWheelLeftX = this.opponentCarX + 17;
                    this.opponentWheelRightX = this.opponentCarX + 95;
                    this.opponentWheelY = this.opponentCarY + 25;
                    break;
                }
                case 2: {
                    this.secondMaxSpeed = 3;
                    if (this.raceCar == 1) {
                        this.opponentWheelLeftX = this.opponentCarX + 20;
                        this.opponentWheelRightX = this.opponentCarX + 98;
                        this.opponentWheelY = this.opponentCarY + 28;
                        break;
                    }
                    this.opponentWheelLeftX = this.opponentCarX + 13;
                    this.opponentWheelRightX = this.opponentCarX + 92;
                    this.opponentWheelY = this.opponentCarY + 28;
                    break;
                }
                case 3: {
                    this.secondMaxSpeed = 3;
                    if (this.raceCar == 1) {
                        this.opponentWheelLeftX = this.opponentCarX + 16;
                        this.opponentWheelRightX = this.opponentCarX + 94;
                        this.opponentWheelY = this.opponentCarY + 25;
                        break;
                    }
                    this.opponentWheelLeftX = this.opponentCarX + 18;
                    this.opponentWheelRightX = this.opponentCarX + 96;
                    this.opponentWheelY = this.opponentCarY + 25;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Shadows and wheels are placed from the offsets just chosen, each shadow 10 pixels left
        // of its left wheel. The wheel image holds two frames, which the wheel animations
        // alternate.
        this.playerShadowSprite = new Sprite(this.shadowImage, this.shadowImage.getWidth(), this.shadowImage.getHeight());
        this.playerShadowSprite.setPosition(this.playerWheelLeftX - 10, this.playerWheelY);
        this.playerLeftWheelSprite = new Sprite(this.wheelImage, this.wheelImage.getWidth() / 2, this.wheelImage.getHeight());
        this.playerLeftWheelSprite.setPosition(this.playerWheelLeftX, this.playerWheelY);
        this.playerRightWheelSprite = new Sprite(this.wheelImage, this.wheelImage.getWidth() / 2, this.wheelImage.getHeight());
        this.playerRightWheelSprite.setPosition(this.playerWheelRightX, this.playerWheelY);
        this.opponentShadowSprite = new Sprite(this.shadowImage, this.shadowImage.getWidth(), this.shadowImage.getHeight());
        this.opponentShadowSprite.setPosition(this.opponentWheelLeftX - 10, this.opponentWheelY);
        this.opponentLeftWheelSprite = new Sprite(this.wheelImage, this.wheelImage.getWidth() / 2, this.wheelImage.getHeight());
        this.opponentLeftWheelSprite.setPosition(this.opponentWheelLeftX, this.opponentWheelY);
        this.opponentRightWheelSprite = new Sprite(this.wheelImage, this.wheelImage.getWidth() / 2, this.wheelImage.getHeight());
        this.opponentRightWheelSprite.setPosition(this.opponentWheelRightX, this.opponentWheelY);
    }
    
    /**
     * Paints the full background image at the origin, then the two scrolling copies over it. The
     * copies are skipped until backgroundImageLoad has made both.
     */
    private void drawBackground(final Graphics graphics) {
        if (this.background != null) {
            graphics.drawImage(this.background, 0, 0, 0);
        }
        if (this.backgroundSpriteB != null && this.backgroundSpriteA != null) {
            this.backgroundSpriteA.paint(graphics);
            this.backgroundSpriteB.paint(graphics);
        }
    }
    
    /**
     * The paint order sets the layering: the lines, then the opponent's car, shadow and wheels,
     * then the player's, so the player's car covers the opponent's where they overlap. The lights,
     * startGirlSprite and clothSprite follow, and the dashboard group comes last.
     */
    private void drawForeground(final Graphics graphics) {
        if (this.startLineSprite != null) {
            this.startLineSprite.paint(graphics);
        }
        if (this.finishLineSprite != null) {
            this.finishLineSprite.paint(graphics);
        }
        if (this.opponentCarSprite != null) {
            this.opponentCarSprite.paint(graphics);
        }
        if (this.opponentShadowSprite != null) {
            this.opponentShadowSprite.paint(graphics);
        }
        if (this.opponentLeftWheelSprite != null) {
            this.opponentLeftWheelSprite.paint(graphics);
        }
        if (this.opponentRightWheelSprite != null) {
            this.opponentRightWheelSprite.paint(graphics);
        }
        if (this.playerCarSprite != null) {
            this.playerCarSprite.paint(graphics);
        }
        if (this.playerShadowSprite != null) {
            this.playerShadowSprite.paint(graphics);
        }
        if (this.playerLeftWheelSprite != null) {
            this.playerLeftWheelSprite.paint(graphics);
        }
        if (this.playerRightWheelSprite != null) {
            this.playerRightWheelSprite.paint(graphics);
        }
        if (this.startSprite != null) {
            this.startSprite.paint(graphics);
        }
        if (this.startGirlSprite != null) {
            this.startGirlSprite.paint(graphics);
        }
        if (this.clothSprite != null) {
            this.clothSprite.paint(graphics);
        }
        // the dashboard is hidden during a replay
        if (!this.replaying) {
            if (this.dashboardImage != null) {
                graphics.drawImage(this.dashboardImage, MainMenuCanvas.screenWidth / 2 + 15, MainMenuCanvas.screenHeight - this.dashboardImage.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (this.acceleratorImage != null) {
                graphics.drawImage(this.acceleratorImage, MainMenuCanvas.screenWidth - this.acceleratorImage.getWidth(), MainMenuCanvas.screenHeight - this.acceleratorImage.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (this.nosBarImage != null) {
                for (int i = 0; i < this.boostCount; ++i) {
                    // One NOS bar per remaining pulse, spaced 8 pixels apart (i << 3). With
                    // boostCount 6 the bars run from w/2 + 15 to w/2 + 55; after the last pulse
                    // the count is -1 and no bar is drawn.
                    graphics.drawImage(this.nosBarImage, MainMenuCanvas.screenWidth / 2 + 15 + (i << 3), MainMenuCanvas.screenHeight - this.nosBarImage.getHeight() - 2, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            if (this.nosButtonSprite != null) {
                this.nosButtonSprite.paint(graphics);
            }
            if (this.needleSprite != null) {
                this.needleSprite.paint(graphics);
            }
        }
    }
    
    /**
     * Applies a running boost in pulses, once per update call. Single mode puts 32 calls between
     * pulses (the counter runs 0 to 31), and link mode puts 12. Each pulse spends one of
     * boostCount, and the boost ends on the seventh pulse.
     */
    private void updateBoost() {
        if (this.boosting) {
            if (this.gameMode == 0) {
                if (this.delayCounter <= 30) {
                    ++this.delayCounter;
                    return;
                }
                this.delayCounter = 0;
                // A single-mode pulse adds 5 to the player's speed and takes 1 from the opponent's
                // step. The ramp is paused while boosting, so a boost that starts at speed 8
                // reaches 43 on the seventh pulse before the end handling below.
                this.playerSpeed += 5;
                if (this.needleSprite.getFrame() < 8) {
                    this.needleSprite.nextFrame();
                }
                --this.frameStep;
                --this.boostCount;
                if (this.boostCount < 0) {
                    // If fire is still held, the player drops back to maxSpeed and the needle
                    // returns to the frame saved at boost start. Otherwise the car and the track
                    // stop and the needle rests. In both cases frameStep returns to 1.
                    if (this.fireHeld) {
                        this.playerSpeed = this.maxSpeed;
                        this.fireHeld = false;
                        this.needleSprite.setFrame(this.savedFrame);
                    }
                    else {
                        this.backgroundScrolling = false;
                        this.playerAccelerating = false;
                        this.needleSprite.setFrame(0);
                    }
                    this.frameStep = 1;
                    this.canStartBoost = false;
                    this.boosting = false;
                    return;
                }
            }
            else if (this.serverRole) {
                if (this.delayCounter <= 10) {
                    ++this.delayCounter;
                    return;
                }
                this.delayCounter = 0;
                this.linkSpeed += 10;
                --this.boostCount;
                if (this.boostCount < 0) {
                    if (this.fireHeld) {
                        this.linkSpeed = 15;
                        this.fireHeld = false;
                    }
                    else {
                        this.playerAccelerating = false;
                    }
                    this.canStartBoost = false;
                    this.boosting = false;
                    return;
                }
            }
            else if (this.delayCounter > 10) {
                this.delayCounter = 0;
                this.soloSpeed += 10;
                --this.boostCount;
                if (this.boostCount < 0) {
                    if (this.fireHeld) {
                        this.soloSpeed = 15;
                        this.fireHeld = false;
                    }
                    else {
                        this.opponentAccelerating = false;
                    }
                    this.canStartBoost = false;
                    this.boosting = false;
                    return;
                }
            }
            else {
                ++this.delayCounter;
            }
        }
    }
    
    /**
     * Single-mode finish handling, run each race frame and each replay frame. After more than 40
     * background loops the line appears and creeps left one pixel per frame while the track keeps
     * scrolling. While the player is behind, the opponent is pinned just past the line. Once the
     * player's car reaches the line, the result is set.
     */
    private void updateFinish() {
        // backgroundLoops counts only copy A's wraps. Copy A first wraps after one background
        // width of scrolling and then every two widths, so the line appears after about 81 widths.
        if (this.backgroundLoops > 40 && !this.finishLineShown) {
            this.finishLineSprite.setVisible(true);
            this.finishLineShown = true;
        }
        if (this.finishLineShown) {
            this.backgroundScrolling = true;
            this.finishLineSprite.move(-1, 0);
            // a trailing opponent is pulled along with the finish line
            if (this.playerBehind) {
                if (this.raceType == 1) {
                    switch (this.raceClass) {
                        case 0: {
                            // The opponent's x becomes the line's x plus the line's width. The
                            // wheel offsets here follow the class only; for classes 2 and 3 they
                            // are the values layoutRace uses for cars other than index 1.
                            this.opponentCarSprite.setRefPixelPosition(this.finishLineSprite.getRefPixelX() + this.finishLineSprite.getWidth(), this.opponentCarSprite.getRefPixelY());
                            this.opponentLeftWheelSprite.setRefPixelPosition(this.opponentCarSprite.getRefPixelX() + 10, this.opponentLeftWheelSprite.getRefPixelY());
                            this.opponentRightWheelSprite.setRefPixelPosition(this.opponentCarSprite.getRefPixelX() + 90, this.opponentRightWheelSprite.getRefPixelY());
                            break;
                        }
                        case 1: {
                            this.opponentCarSprite.setRefPixelPosition(this.finishLineSprite.getRefPixelX() + this.finishLineSprite.getWidth(), this.opponentCarSprite.getRefPixelY());
                            this.opponentLeftWheelSprite.setRefPixelPosition(this.opponentCarSprite.getRefPixelX() + 17, this.opponentLeftWheelSprite.getRefPixelY());
                            this.opponentRightWheelSprite.setRefPixelPosition(this.opponentCarSprite.getRefPixelX() + 95, this.opponentRightWheelSprite.getRefPixelY());
                            break;
                        }
                        case 2: {
                            this.opponentCarSprite.setRefPixelPosition(this.finishLineSprite.getRefPixelX() + this.finishLineSprite.getWidth(), this.opponentCarSprite.getRefPixelY());
                            this.opponentLeftWheelSprite.setRefPixelPosition(this.opponentCarSprite.getRefPixelX() + 13, this.opponentLeftWheelSprite.getRefPixelY());
                            this.opponentRightWheelSprite.setRefPixelPosition(this.opponentCarSprite.getRefPixelX() + 92, this.opponentRightWheelSprite.getRefPixelY());
                            break;
                        }
                        case 3: {
                            this.opponentCarSprite.setRefPixelPosition(this.finishLineSprite.getRefPixelX() + this.finishLineSprite.getWidth(), this.opponentCarSprite.getRefPixelY());
                            this.opponentLeftWheelSprite.setRefPixelPosition(this.opponentCarSprite.getRefPixelX() + 18, this.opponentLeftWheelSprite.getRefPixelY());
                            this.opponentRightWheelSprite.setRefPixelPosition(this.opponentCarSprite.getRefPixelX() + 96, this.opponentRightWheelSprite.getRefPixelY());
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                else {
                    // In a single race the opponent shares the player's class, so the player's
                    // class picks the offsets.
                    switch (this.selection.getCarClass()) {
                        case 0: {
                            this.opponentCarSprite.setRefPixelPosition(this.finishLineSprite.getRefPixelX() + this.finishLineSprite.getWidth(), this.opponentCarSprite.getRefPixelY());
                            this.opponentLeftWheelSprite.setRefPixelPosition(this.opponentCarSprite.getRefPixelX() + 10, this.opponentLeftWheelSprite.getRefPixelY());
                            this.opponentRightWheelSprite.setRefPixelPosition(this.opponentCarSprite.getRefPixelX() + 90, this.opponentRightWheelSprite.getRefPixelY());
                            break;
                        }
                        case 1: {
                            this.opponentCarSprite.setRefPixelPosition(this.finishLineSprite.getRefPixelX() + this.finishLineSprite.getWidth(), this.opponentCarSprite.getRefPixelY());
                            this.opponentLeftWheelSprite.setRefPixelPosition(this.opponentCarSprite.getRefPixelX() + 17, this.opponentLeftWheelSprite.getRefPixelY());
                            this.opponentRightWheelSprite.setRefPixelPosition(this.opponentCarSprite.getRefPixelX() + 95, this.opponentRightWheelSprite.getRefPixelY());
                            break;
                        }
                        case 2: {
                            this.opponentCarSprite.setRefPixelPosition(this.finishLineSprite.getRefPixelX() + this.finishLineSprite.getWidth(), this.opponentCarSprite.getRefPixelY());
                            this.opponentLeftWheelSprite.setRefPixelPosition(this.opponentCarSprite.getRefPixelX() + 13, this.opponentLeftWheelSprite.getRefPixelY());
                            this.opponentRightWheelSprite.setRefPixelPosition(this.opponentCarSprite.getRefPixelX() + 92, this.opponentRightWheelSprite.getRefPixelY());
                            break;
                        }
                        case 3: {
                            this.opponentCarSprite.setRefPixelPosition(this.finishLineSprite.getRefPixelX() + this.finishLineSprite.getWidth(), this.opponentCarSprite.getRefPixelY());
                            this.opponentLeftWheelSprite.setRefPixelPosition(this.opponentCarSprite.getRefPixelX() + 18, this.opponentLeftWheelSprite.getRefPixelY());
                            this.opponentRightWheelSprite.setRefPixelPosition(this.opponentCarSprite.getRefPixelX() + 96, this.opponentRightWheelSprite.getRefPixelY());
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // The shadow follows the moved left wheel and stays 10 pixels to its left, as in
                // layoutRace.
                this.opponentShadowSprite.setRefPixelPosition(this.opponentLeftWheelSprite.getRefPixelX() - 10, this.opponentLeftWheelSprite.getRefPixelY());
            }
            if (!this.replaying) {
                // The race ends once the player's reference point passes the line. In the last
                // tournament race (class 3, car 2), a win sets tournamentWon instead of raceWon.
                if (this.finishLineShown && this.playerCarSprite.getRefPixelX() > this.finishLineSprite.getRefPixelX()) {
                    if (this.raceClass == 3 && this.raceCar == 2) {
                        if (!this.playerBehind) {
                            this.raceWon = false;
                            this.tournamentWon = true;
                        }
                        else {
                            this.raceWon = false;
                            this.tournamentWon = false;
                        }
                        this.endAnimationDone = false;
                        this.canStartBoost = true;
                        SoundManager.getInstance().stopBackground();
                        this.canvas.setSelectedIndex(0);
                        this.screenState = 8;
                        this.raceSeconds = 0;
                    }
                    else {
                        // A tournament race won by a player who is not behind adds one unlocked
                        // car, stopping at 3, and saves the counts; unlockedClasses is not changed
                        // here. A single-race win only sets raceWon.
                        if (!this.playerBehind) {
                            this.raceWon = true;
                            if (this.raceType == 1) {
                                if (this.unlockedCars == 3) {
                                    if (this.unlockedClasses <= 4) {}
                                }
                                else {
                                    ++this.unlockedCars;
                                }
                                this.saveProgress();
                            }
                        }
                        else {
                            this.tournamentWon = false;
                            this.raceWon = false;
                        }
                        // Both end paths reset the timer and the boost permission, stop the
                        // background sound, select index 0 for the result panel and switch to
                        // screen 8.
                        this.raceSeconds = 0;
                        this.endAnimationDone = false;
                        this.canStartBoost = true;
                        SoundManager.getInstance().stopBackground();
                        this.canvas.setSelectedIndex(0);
                        this.screenState = 8;
                    }
                }
                // This test uses the player's right edge, so it holds a car-width before the
                // left-edge test above. It records nearFinish, which decides a race that ends on
                // time in updateRaceTimer.
                if (this.finishLineShown && this.playerCarSprite.getRefPixelX() + this.playerCarSprite.getWidth() > this.finishLineSprite.getRefPixelX()) {
                    if (this.raceClass == 3 && this.raceCar == 2) {
                        if (!this.playerBehind) {
                            this.raceWon = false;
                            this.tournamentWon = true;
                            return;
                        }
                        this.tournamentWon = false;
                        return;
                    }
                    if (!this.playerBehind) {
                        this.nearFinish = true;
                        return;
                    }
                    this.nearFinish = false;
                }
            }
        }
    }
    
    /**
     * Alternates the player's two wheel frames each frame while the car accelerates at a positive
     * speed, so replayed frames stored with speed 0 leave the wheels still. layoutRace makes both
     * wheel sprites together, so testing the left one covers both.
     */
    private void animateWheels() {
        if (this.playerAccelerating && this.playerSpeed > 0 && this.playerLeftWheelSprite != null) {
            this.playerLeftWheelSprite.nextFrame();
            this.playerRightWheelSprite.nextFrame();
        }
    }
    
    /**
     * The opponent's wheels turn while it moves in single mode or accelerates in link mode.
     */
    private void animateOpponentWheels() {
        if ((this.opponentMoving || this.opponentAccelerating) && this.opponentLeftWheelSprite != null) {
            this.opponentLeftWheelSprite.nextFrame();
            this.opponentRightWheelSprite.nextFrame();
        }
    }
    
    /**
     * Link-mode speedometer. While either accelerating flag is set, the needle advances one frame
     * every 42 calls, up to frame 8. When neither is set, it snaps back to frame 0 and the count
     * restarts.
     */
    private void animateNeedle() {
        if (!this.needleAnimating) {
            return;
        }
        if (this.needleSprite != null) {
            if (!this.playerAccelerating && !this.opponentAccelerating) {
                if (this.needleSprite.getFrame() > 0) {
                    this.needleSprite.setFrame(0);
                }
                this.blinkCounter = 0;
            }
            else {
                if (this.blinkCounter <= 40) {
                    ++this.blinkCounter;
                    return;
                }
                this.blinkCounter = 0;
                if (this.needleSprite.getFrame() < 8) {
                    this.needleSprite.nextFrame();
                }
            }
        }
    }
    
    /**
     * Moves the opponent's car, shadow and wheels right by frameStep. A negative step moves them
     * left, which is how the opponent falls back while the player is parked and the track scrolls.
     */
    private void moveOpponent() {
        if (this.opponentMoving && this.playerCarSprite != null && this.opponentCarSprite != null) {
            this.opponentCarSprite.move(this.frameStep, 0);
            this.opponentShadowSprite.move(this.frameStep, 0);
            this.opponentLeftWheelSprite.move(this.frameStep, 0);
            this.opponentRightWheelSprite.move(this.frameStep, 0);
            // Once the player's right edge has passed the line, playerBehind stops changing and
            // only nearFinish is updated. Before that, the reference x values decide: a player at
            // x 90 and an opponent at x 100 makes playerBehind true.
            if (this.finishLineShown && this.playerCarSprite.getRefPixelX() + this.playerCarSprite.getWidth() > this.finishLineSprite.getRefPixelX()) {
                if (this.raceClass == 3 && this.raceCar == 2) {
                    if (!this.playerBehind) {
                        this.raceWon = false;
                        this.tournamentWon = true;
                    }
                    else {
                        this.raceWon = false;
                    }
                    return;
                }
                if (!this.playerBehind) {
                    this.nearFinish = true;
                }
                else {
                    this.nearFinish = false;
                }
            }
            else if (this.playerCarSprite.getRefPixelX() < this.opponentCarSprite.getRefPixelX()) {
                this.playerBehind = true;
            }
            else {
                this.playerBehind = false;
            }
        }
    }
    
    /**
     * Moves the accelerating cars until they reach their parking point; after that only the track
     * moves. The start line and startGirlSprite scroll left at the same speed until copy A first
     * wraps, and from then on they stay hidden.
     */
    private void moveCars() {
        if (this.gameMode == 1) {
            if (this.playerAccelerating && this.playerCarSprite != null) {
                // In link mode the player's car parks once its right edge is within 10 pixels of
                // the screen's right side; on a 240-pixel screen with a 100-pixel car, that
                // happens past x 130.
                if (this.playerCarSprite.getRefPixelX() + this.playerCarSprite.getWidth() > MainMenuCanvas.screenWidth - 10) {
                    this.carParked = true;
                    this.backgroundScrolling = true;
                }
                else {
                    this.carParked = false;
                    this.playerCarSprite.move(1 * this.linkSpeed, 0);
                    this.playerShadowSprite.move(1 * this.linkSpeed, 0);
                    this.playerLeftWheelSprite.move(1 * this.linkSpeed, 0);
                    this.playerRightWheelSprite.move(1 * this.linkSpeed, 0);
                }
                if (this.startLineSprite != null && this.startLineSprite.isVisible() && this.startGirlSprite != null && this.startGirlSprite.isVisible()) {
                    if (this.backgroundLoops <= 0) {
                        this.startLineSprite.move(-1 * this.linkSpeed, 0);
                        this.startGirlSprite.move(-1 * this.linkSpeed, 0);
                    }
                    else {
                        this.startLineSprite.setVisible(false);
                        this.startGirlSprite.setVisible(false);
                    }
                }
            }
            if (this.opponentAccelerating && this.opponentCarSprite != null) {
                // The opponent parks earlier, when its right edge is within 50 pixels of the side.
                if (this.opponentCarSprite.getRefPixelX() + this.opponentCarSprite.getWidth() > MainMenuCanvas.screenWidth - 50) {
                    this.backgroundScrolling = true;
                }
                else {
                    this.opponentCarSprite.move(1 * this.linkSpeed, 0);
                    this.opponentShadowSprite.move(1 * this.linkSpeed, 0);
                    this.opponentLeftWheelSprite.move(1 * this.linkSpeed, 0);
                    this.opponentRightWheelSprite.move(1 * this.linkSpeed, 0);
                }
                if (this.startLineSprite != null && this.startLineSprite.isVisible() && this.startGirlSprite != null && this.startGirlSprite.isVisible()) {
                    if (this.backgroundLoops <= 0) {
                        this.startLineSprite.move(-1 * this.linkSpeed, 0);
                        this.startGirlSprite.move(-1 * this.linkSpeed, 0);
                    }
                    else {
                        this.startLineSprite.setVisible(false);
                        this.startGirlSprite.setVisible(false);
                    }
                }
            }
        }
        else if (this.playerAccelerating && this.playerCarSprite != null) {
            // In single mode the player's car parks when its centre reaches mid-screen; with a
            // 240-pixel screen and a 100-pixel car, that is at x 70. carParked then drives the
            // opponent's drift in update.
            if (this.playerCarSprite.getRefPixelX() + this.playerCarSprite.getWidth() / 2 >= MainMenuCanvas.screenWidth / 2) {
                this.carParked = true;
            }
            else {
                this.carParked = false;
                this.playerCarSprite.move(1 * this.playerSpeed, 0);
                this.playerShadowSprite.move(1 * this.playerSpeed, 0);
                this.playerLeftWheelSprite.move(1 * this.playerSpeed, 0);
                this.playerRightWheelSprite.move(1 * this.playerSpeed, 0);
            }
            if (this.startLineSprite != null && this.startLineSprite.isVisible() && this.startGirlSprite != null && this.startGirlSprite.isVisible()) {
                if (this.backgroundLoops <= 0) {
                    this.startLineSprite.move(-1 * this.playerSpeed, 0);
                    this.startGirlSprite.move(-1 * this.playerSpeed, 0);
                }
                else {
                    this.startLineSprite.setVisible(false);
                    this.startGirlSprite.setVisible(false);
                }
            }
        }
    }
    
    /**
     * Scrolls both copies left by the active speed and moves any copy whose right edge has reached
     * 0 to just right of the other. With a 240-pixel image, A at -240 goes to B's x plus 240. The
     * wrap tests run before the move, so a copy can sit one step past the edge for a frame.
     */
    private void scrollBackground() {
        if (this.backgroundScrolling && this.backgroundSpriteA != null && this.backgroundSpriteB != null) {
            if (this.backgroundSpriteA.getX() + this.backgroundSpriteA.getWidth() <= 0) {
                this.backgroundSpriteA.setPosition(this.backgroundSpriteB.getX() + this.backgroundSpriteB.getWidth(), 0);
                ++this.backgroundLoops;
            }
            if (this.backgroundSpriteB.getX() + this.backgroundSpriteB.getWidth() <= 0) {
                this.backgroundSpriteB.setPosition(this.backgroundSpriteA.getX() + this.backgroundSpriteA.getWidth(), 0);
            }
            // Link mode uses linkSpeed on the server and soloSpeed on the client; single mode uses
            // playerSpeed.
            if (this.gameMode == 1) {
                if (this.serverRole) {
                    this.backgroundSpriteA.move(-1 * this.linkSpeed, 0);
                    this.backgroundSpriteB.move(-1 * this.linkSpeed, 0);
                }
                else {
                    this.backgroundSpriteA.move(-1 * this.soloSpeed, 0);
                    this.backgroundSpriteB.move(-1 * this.soloSpeed, 0);
                }
            }
            else {
                this.backgroundSpriteA.move(-1 * this.playerSpeed, 0);
                this.backgroundSpriteB.move(-1 * this.playerSpeed, 0);
            }
        }
    }
    
    /**
     * The digit keys 2, 4, 5 and 6 mirror the navigation keys. Every handled key ends with
     * setReturnState and a repaint; the early returns in the network waiting branches skip both.
     */
    public final void keyPressed(final int keyCode) {
        // The game action is looked up once; the raw codes -6 and -7 and the digit keys are
        // compared with keyCode separately.
        final int gameAction = this.canvas.getGameAction(keyCode);
        switch (this.screenState) {
            case 0: {
                // Confirming stores the menu index as gameMode, and 0 opens the race type menu.
                // For link mode, the lite version shows the full-version notice through canvas
                // state 10; otherwise the connecting image is preloaded and the role menu opens.
                if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
                    this.gameMode = this.canvas.getSelectedIndex();
                    if (this.gameMode == 0) {
                        this.screenState = 1;
                        this.canvas.setSelectedIndex(0);
                        break;
                    }
                    if (this.canvas.liteVersion) {
                        this.canvas.fullVersionImage = MainMenuCanvas.loadImage("full_version");
                        this.canvas.setState((byte) 10);
                        this.canvas.setSelectedIndex(0);
                        break;
                    }
                    if (this.connectingImage == null) {
                        this.connectingImage = MainMenuCanvas.loadImage("connecting");
                    }
                    this.screenState = 9;
                    this.canvas.setSelectedIndex(0);
                }
                else if (keyCode == -7) {
                    // Key code -7 hands control to canvas state 2 and sets screenState to -1,
                    // which paints nothing and matches no key case here.
                    this.screenState = -1;
                    this.canvas.setSelectedIndex(0);
                    this.canvas.setState((byte) 2);
                }
                else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
                    this.canvas.moveSelection(gameAction, this.canvas.playModeImages.length);
                }
                break;
            }
            case 1: {
                if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
                    // The race type is the menu index. Screen 5 makes update load all race assets
                    // on its next call and open class selection on the call after that.
                    this.raceType = this.canvas.getSelectedIndex();
                    if (this.loadingImage == null) {
                        this.loadingImage = MainMenuCanvas.loadImage("loading");
                    }
                    this.screenState = 5;
                    break;
                }
                if (keyCode == -7) {
                    this.canvas.setSelectedIndex(0);
                    this.screenState = 0;
                    break;
                }
                if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
                    this.canvas.moveSelection(gameAction, this.canvas.raceTypeImages.length);
                }
                break;
            }
            case 2: {
                // Single mode moves on to car selection only for an unlocked class. The lite
                // version allows class index 0 only and otherwise shows the "full_version2"
                // notice. Each move to the next screen puts the tab back on the first slot of the
                // first page.
                if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
                    if (this.gameMode == 0) {
                        if (this.canvas.liteVersion) {
                            if (this.selection.getCarClass() + 1 <= 1) {
                                this.screenState = 3;
                                this.tabSprite.setPosition(5, 67);
                                if (this.secondPage) {
                                    this.secondPage = false;
                                }
                            }
                            else {
                                this.canvas.fullVersionImage = MainMenuCanvas.loadImage("full_version2");
                                this.canvas.setState((byte) 10);
                            }
                        }
                        else if (this.selection.getCarClass() + 1 <= this.unlockedClasses) {
                            this.screenState = 3;
                            this.tabSprite.setPosition(5, 67);
                            if (this.secondPage) {
                                this.secondPage = false;
                            }
                        }
                    }
                    else if (this.selection.getCarClass() + 1 <= this.unlockedClasses) {
                        // Link handshake: the server sends its class once, clears selectionSent
                        // and stays on this screen. The client may only advance after remoteReady;
                        // it then sends its class, starts a receive thread for the next step and
                        // clears remoteReady.
                        if (this.serverRole) {
                            if (this.selectionSent) {
                                this.sendCommand(this.selection.getCarClass());
                                this.selectionSent = false;
                            }
                        }
                        else if (this.remoteReady) {
                            this.sendCommand(this.selection.getCarClass());
                            this.screenState = 3;
                            this.tabSprite.setPosition(5, 67);
                            if (this.secondPage) {
                                this.secondPage = false;
                            }
                            this.startNetworkTask();
                            this.remoteReady = false;
                        }
                        else {
                            return;
                        }
                    }
                }
                else if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                    // Moving left from index 2 returns to the first page with the tab at w - tab
                    // width - 10, which is 130 on a 240-pixel screen with a 100-pixel tab. Other
                    // left moves shift the tab by its width plus 8.
                    if (this.selection.getCarClass() > 0) {
                        this.selection.setCarClass(this.selection.getCarClass() - 1);
                        if (this.selection.getCarClass() == 1) {
                            this.secondPage = false;
                            this.tabSprite.setPosition(MainMenuCanvas.screenWidth - this.tabSprite.getWidth() - 10, this.tabSprite.getY());
                        }
                        else {
                            this.tabSprite.setPosition(this.tabSprite.getX() - 8 - this.tabSprite.getWidth(), this.tabSprite.getY());
                        }
                    }
                }
                else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                    // Moving right to index 2 opens the second page. The tab returns to the first
                    // slot at (5, 67), and secondPage makes paint show items 2 and 3. Index 3
                    // is that page's second slot and the last class.
                    if (this.selection.getCarClass() < 3) {
                        this.selection.setCarClass(this.selection.getCarClass() + 1);
                        if (this.selection.getCarClass() == 2) {
                            this.tabSprite.setPosition(5, 67);
                            this.secondPage = true;
                        }
                        else {
                            this.tabSprite.setPosition(this.tabSprite.getX() + 8 + this.tabSprite.getWidth(), this.tabSprite.getY());
                        }
                    }
                }
                else if (keyCode == -7) {
                    // Key code -7 goes back: to the race type menu in single mode, or to the play
                    // mode menu in link mode. It also clears the class, the tournament position
                    // and the loaded flag, so screen 5 loads again next time.
                    if (this.secondPage) {
                        this.secondPage = false;
                    }
                    this.assetsLoaded = false;
                    this.tabSprite.setPosition(5, 67);
                    this.selection.setCarClass(0);
                    this.canvas.setSelectedIndex(0);
                    this.raceCar = 0;
                    this.raceClass = 0;
                    if (this.gameMode == 0) {
                        this.screenState = 1;
                    }
                    else {
                        this.screenState = 0;
                    }
                }
                break;
            }
            case 3: {
                // Single mode applies the same gate as paint: a car index at or above unlockedCars
                // is refused only in the highest unlocked class and above.
                if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
                    if (this.gameMode == 0) {
                        if (this.unlockedClasses - 1 < this.selection.getCarClass() + 1) {
                            if (this.selection.getCar() + 1 <= this.unlockedCars) {
                                this.screenState = 4;
                                this.tabSprite.setPosition(5, 67);
                                if (this.secondPage) {
                                    this.secondPage = false;
                                }
                            }
                        }
                        else {
                            this.screenState = 4;
                            this.tabSprite.setPosition(5, 67);
                            if (this.secondPage) {
                                this.secondPage = false;
                            }
                        }
                    }
                    else if (this.unlockedClasses - 1 < this.selection.getCarClass() + 1) {
                        if (this.selection.getCar() + 1 <= this.unlockedCars) {
                            if (this.serverRole) {
                                if (this.selectionSent) {
                                    this.startNetworkTask();
                                    this.sendCommand(this.selection.getCar());
                                    this.selectionSent = false;
                                }
                            }
                            else if (this.remoteReady) {
                                this.sendCommand(this.selection.getCar());
                                this.screenState = 4;
                                this.tabSprite.setPosition(5, 67);
                                if (this.secondPage) {
                                    this.secondPage = false;
                                }
                                this.startNetworkTask();
                                this.remoteReady = false;
                            }
                            else {
                                return;
                            }
                        }
                    }
                    else if (this.serverRole) {
                        if (this.selectionSent) {
                            this.startNetworkTask();
                            this.sendCommand(this.selection.getCar());
                            this.selectionSent = false;
                        }
                    }
                    else if (this.remoteReady) {
                        this.sendCommand(this.selection.getCar());
                        this.screenState = 4;
                        this.tabSprite.setPosition(5, 67);
                        if (this.secondPage) {
                            this.secondPage = false;
                        }
                        this.startNetworkTask();
                        this.remoteReady = false;
                    }
                    else {
                        return;
                    }
                }
                else if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                    if (this.selection.getCar() > 0) {
                        this.selection.setCar(this.selection.getCar() - 1);
                        if (this.selection.getCar() == 1) {
                            this.secondPage = false;
                            this.tabSprite.setPosition(MainMenuCanvas.screenWidth - this.tabSprite.getWidth() - 10, this.tabSprite.getY());
                        }
                        else {
                            this.tabSprite.setPosition(this.tabSprite.getX() - 8 - this.tabSprite.getWidth(), this.tabSprite.getY());
                        }
                    }
                }
                else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                    if (this.selection.getCar() < 2) {
                        this.selection.setCar(this.selection.getCar() + 1);
                        if (this.selection.getCar() == 2) {
                            this.tabSprite.setPosition(5, 67);
                            this.secondPage = true;
                        }
                        else {
                            this.tabSprite.setPosition(this.tabSprite.getX() + 8 + this.tabSprite.getWidth(), this.tabSprite.getY());
                        }
                    }
                }
                else if (keyCode == -7) {
                    // Going back clears both class and car, so class selection starts again at
                    // index 0.
                    if (this.secondPage) {
                        this.secondPage = false;
                    }
                    this.tabSprite.setPosition(5, 67);
                    this.selection.setCarClass(0);
                    this.selection.setCar(0);
                    this.screenState = 2;
                }
                break;
            }
            case 4: {
                if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
                    if (this.gameMode == 0) {
                        // the opponent gets a colour different from the player's
                        this.raceColor = Math.abs(this.colorRandomSource.nextInt()) % 3;
                        // With three colours the bump keeps raceColor in range: a clash on 0 or 1
                        // moves it up, and a clash on 2 moves it to 1.
                        if (this.raceColor == this.selection.getColor()) {
                            if (this.raceColor < 2) {
                                ++this.raceColor;
                            }
                            else {
                                --this.raceColor;
                            }
                        }
                        this.screenState = 6;
                    }
                    else if (this.serverRole) {
                        if (this.selectionSent) {
                            this.startNetworkTask();
                            this.sendCommand(this.selection.getColor());
                            this.selectionSent = false;
                        }
                    }
                    else {
                        if (!this.remoteReady) {
                            return;
                        }
                        this.sendCommand(this.selection.getColor());
                        this.screenState = 6;
                        this.tabSprite.setPosition(5, 67);
                        this.startNetworkTask();
                        this.remoteReady = false;
                    }
                    // After any confirm the colour pages fold back to the first page.
                    if (this.secondPage) {
                        this.secondPage = false;
                    }
                }
                else if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                    if (this.selection.getColor() > 0) {
                        this.selection.setColor(this.selection.getColor() - 1);
                        if (this.selection.getColor() == 1) {
                            this.secondPage = false;
                            this.tabSprite.setPosition(MainMenuCanvas.screenWidth - this.tabSprite.getWidth() - 10, this.tabSprite.getY());
                        }
                        else {
                            this.tabSprite.setPosition(this.tabSprite.getX() - 8 - this.tabSprite.getWidth(), this.tabSprite.getY());
                        }
                    }
                }
                else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                    if (this.selection.getColor() < 2) {
                        this.selection.setColor(this.selection.getColor() + 1);
                        if (this.selection.getColor() == 2) {
                            this.tabSprite.setPosition(5, 67);
                            this.secondPage = true;
                        }
                        else {
                            this.tabSprite.setPosition(this.tabSprite.getX() + 8 + this.tabSprite.getWidth(), this.tabSprite.getY());
                        }
                    }
                }
                else if (keyCode == -7) {
                    // Going back from colour clears car and colour and returns to car selection.
                    if (this.secondPage) {
                        this.secondPage = false;
                    }
                    this.tabSprite.setPosition(5, 67);
                    this.selection.setCar(0);
                    this.selection.setColor(0);
                    this.screenState = 3;
                }
                break;
            }
            case 6: {
                // Only fire or key 5 start the race from the preview.
                if (gameAction != Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
                    break;
                }
                if (this.gameMode == 0) {
                    // The order is required. The background must be picked before
                    // backgroundImageLoad reads backgroundIndex. backgroundImageLoad positions the
                    // finish line sprite made by update. layoutRace needs the images that
                    // update loaded.
                    this.backgroundIndex = this.pickBackground();
                    this.backgroundImageLoad();
                    this.layoutRace();
                    this.countdownActive = true;
                    // elapsedTime is zeroed so that the first light frame gets a full 500 ms
                    // interval.
                    this.canvas.elapsedTime = 0;
                    // The player starts at speed 2, the value the ramp keeps until its second
                    // counted step.
                    this.playerSpeed = 2;
                    this.screenState = 7;
                    SoundManager.getInstance().stopBackground();
                    break;
                }
                // The server loads the track, lays out the race and starts the countdown once,
                // guarded by selectionSent, but this branch does not change screenState. Link mode
                // uses backgroundIndex as it stands rather than picking one here.
                if (this.serverRole) {
                    if (this.selectionSent) {
                        this.startNetworkTask();
                        this.sendCommand(0);
                        this.backgroundImageLoad();
                        this.layoutRace();
                        this.countdownActive = true;
                        this.selectionSent = false;
                    }
                    break;
                }
                if (!this.remoteReady) {
                    return;
                }
                // The client starts only after remoteReady, then enters the race screen directly.
                this.sendCommand(0);
                this.backgroundImageLoad();
                this.layoutRace();
                this.countdownActive = true;
                this.screenState = 7;
                SoundManager.getInstance().stopBackground();
                this.remoteReady = false;
                break;
            }
            case 7: {
                if (this.replaying) {
                    return;
                }
                // Key code -6 abandons the race. It stops this side's movement flags, hands
                // control to canvas state 9, sets screenState to -1 and restarts the background
                // sound.
                if (keyCode == -6) {
                    if (this.gameMode == 0) {
                        if (this.opponentMoving) {
                            this.opponentMoving = false;
                        }
                    }
                    else if (this.serverRole) {
                        this.backgroundScrolling = false;
                        this.opponentAccelerating = false;
                    }
                    else {
                        this.backgroundScrolling = false;
                        this.playerAccelerating = false;
                    }
                    this.canvas.setSelectedIndex(0);
                    this.canvas.setState((byte) 9);
                    this.screenState = -1;
                    SoundManager.getInstance().stopBackground();
                    SoundManager.getInstance().playBackground();
                }
                if ((gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) && !this.countdownActive) {
                    if (this.gameMode == 0) {
                        // While fire is held, a boost that ends resumes at maxSpeed instead of
                        // stopping.
                        this.fireHeld = true;
                        this.playerAccelerating = true;
                        this.backgroundScrolling = true;
                        this.needleAnimating = true;
                        this.acceleratorUsed = true;
                        if (this.needleSprite.getFrame() < 8) {
                            this.needleSprite.nextFrame();
                        }
                    }
                    else if (this.serverRole) {
                        this.soloSpeed = 15;
                        this.linkSpeed = 15;
                        this.needleAnimating = true;
                        this.fireHeld = true;
                        this.acceleratorUsed = true;
                        this.playerAccelerating = true;
                        this.opponentAccelerating = true;
                    }
                    else {
                        this.soloSpeed = 15;
                        this.linkSpeed = 15;
                        this.acceleratorUsed = true;
                        this.playerAccelerating = true;
                        this.opponentAccelerating = true;
                        this.fireHeld = true;
                        this.needleAnimating = true;
                    }
                }
                // The boost key shows the pressed NOS frame only while a boost is still available;
                // once canStartBoost is false the whole branch is skipped.
                if ((gameAction != Canvas.UP && keyCode != Canvas.KEY_NUM2) || !this.canStartBoost) {
                    break;
                }
                this.nosButtonSprite.setFrame(1);
                if (this.gameMode == 0) {
                    // Single mode needs the countdown to be over and a speed of at least 4, which
                    // the ramp first sets on its second counted step. The needle frame is saved so
                    // it can be restored if fire is still held when the boost ends.
                    if (!this.countdownActive && this.playerSpeed >= 4) {
                        this.boosting = true;
                        this.playerAccelerating = true;
                        this.backgroundScrolling = true;
                        this.resetTimerPending = true;
                        this.savedFrame = this.needleSprite.getFrame();
                    }
                }
                else if (this.serverRole) {
                    // Link roles need a speed of at least 2, which a fire press sets to 15
                    // straight away.
                    if (!this.countdownActive && this.linkSpeed >= 2) {
                        this.playerAccelerating = true;
                        this.boosting = true;
                        this.resetTimerPending = true;
                    }
                }
                else if (!this.countdownActive && this.soloSpeed >= 2) {
                    this.opponentAccelerating = true;
                    this.boosting = true;
                }
                break;
            }
            case 8: {
                // On the result panel, up and down move among three buttons or two in single mode,
                // using the same cases paint uses to pick the buttons. In link mode they do
                // nothing.
                if (keyCode != -6 && gameAction != Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
                    if ((gameAction != Canvas.UP && gameAction != Canvas.DOWN) || this.gameMode != 0) {
                        break;
                    }
                    if ((this.raceType == 1 && this.raceWon) || (this.raceType == 0 && !this.raceWon) || (this.raceType == 1 && !this.tournamentWon)) {
                        this.canvas.moveSelection(gameAction, 3);
                        break;
                    }
                    this.canvas.moveSelection(gameAction, 2);
                    break;
                }
                // Confirming acts on the selected index: 0 is replay, 1 is the first button after
                // it, and 2 is the second.
                switch (this.canvas.getSelectedIndex()) {
                    case 0: {
                        // Replay rebuilds the race from the current selection with replaying set,
                        // so resetRace keeps the recording and the selection. The start line and
                        // startGirlSprite are not rebuilt, the background copies stay where they
                        // stopped, and both speeds start at 0 until the recording supplies them.
                        if (this.gameMode == 0) {
                            this.replaying = true;
                            this.resetRace();
                            this.layoutRace();
                            this.frameStep = 0;
                            this.playerSpeed = 0;
                            this.finishLineSprite = new Sprite(this.endLineImage, this.endLineImage.getWidth(), this.endLineImage.getHeight());
                            this.finishLineSprite.setPosition(this.backgroundSpriteB.getWidth(), MainMenuCanvas.screenHeight / 2 - 80);
                            this.replayTotal = this.replayFrames.size();
                            this.canvas.setSelectedIndex(0);
                            this.screenState = 7;
                            break;
                        }
                        // Link panels have no replay button, so index 0 only moves the selection
                        // to 1.
                        this.canvas.setSelectedIndex(1);
                        break;
                    }
                    case 1: {
                        if (this.gameMode == 0) {
                            // Next tournament race: the car index runs 0, 1, 2, then the class
                            // goes up and the car returns to 0, so class 1 car 2 is followed by
                            // class 2 car 0. Screen 5 then loads again and returns to class
                            // selection with the selection cleared. The lite version stops after
                            // car index 2 with the notice.
                            if (this.raceType == 1 && this.raceWon) {
                                if (this.canvas.liteVersion) {
                                    if (this.raceCar < 2) {
                                        ++this.raceCar;
                                        this.resetRace();
                                        this.canvas.setSelectedIndex(0);
                                        this.screenState = 5;
                                        SoundManager.getInstance().playBackground();
                                        break;
                                    }
                                    this.canvas.fullVersionImage = MainMenuCanvas.loadImage("full_version2");
                                    this.screenState = 11;
                                    break;
                                }
                                if (this.raceCar == 2) {
                                    ++this.raceClass;
                                    this.raceCar = 0;
                                }
                                else {
                                    ++this.raceCar;
                                }
                                this.resetRace();
                                this.canvas.setSelectedIndex(0);
                                this.screenState = 5;
                                SoundManager.getInstance().playBackground();
                                break;
                            }
                            // Try again keeps raceClass and raceCar, so a lost tournament race is
                            // run again at the same position.
                            if ((this.raceType == 0 && !this.raceWon) || (this.raceType == 1 && !this.tournamentWon)) {
                                this.resetRace();
                                this.canvas.setSelectedIndex(0);
                                this.screenState = 5;
                                SoundManager.getInstance().playBackground();
                                break;
                            }
                            // On the two-button panels index 1 is main menu, and the tournament
                            // position is cleared.
                            this.resetRace();
                            this.raceCar = 0;
                            this.raceClass = 0;
                            this.canvas.setSelectedIndex(0);
                            this.canvas.setState((byte) 2);
                            this.screenState = -1;
                            SoundManager.getInstance().playBackground();
                            break;
                        }
                        this.resetRace();
                        this.canvas.setSelectedIndex(0);
                        this.canvas.setState((byte) 2);
                        this.screenState = -1;
                        SoundManager.getInstance().playBackground();
                        break;
                    }
                    case 2: {
                        if (this.gameMode == 0) {
                            // On three-button panels index 2 is main menu; on two-button panels it
                            // is out of range, so the selection is put back to 1.
                            if ((this.raceType == 1 && this.raceWon) || (this.raceType == 0 && !this.raceWon) || (this.raceType == 1 && !this.tournamentWon)) {
                                this.resetRace();
                                this.raceCar = 0;
                                this.raceClass = 0;
                                this.canvas.setSelectedIndex(0);
                                this.canvas.setState((byte) 2);
                                this.screenState = -1;
                                SoundManager.getInstance().playBackground();
                                break;
                            }
                            this.canvas.setSelectedIndex(1);
                            break;
                        }
                        this.canvas.setSelectedIndex(1);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 9: {
                // Once a role is chosen canConnect stays false, so later presses on this screen
                // return before the repaint and cannot start a second connection thread.
                if (!this.canConnect) {
                    return;
                }
                if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
                    this.connectRole = this.canvas.getSelectedIndex();
                    // Index 0 is the server role, and serverRole = true marks it for the rest of
                    // the race code. The connection thread starts with receiving false;
                    // startNetworkTask later runs the same object again with receiving true.
                    if (this.connectRole == 0) {
                        this.serverRole = true;
                        this.server = new BluetoothServer(this);
                        this.server.receiving = false;
                        new Thread(this.server).start();
                    }
                    else {
                        this.serverRole = false;
                        this.client = new BluetoothClient(this);
                        this.client.receiving = false;
                        new Thread(this.client).start();
                    }
                    this.screenState = 10;
                    this.canConnect = false;
                    this.canvas.setSelectedIndex(0);
                }
                else if (keyCode == -7) {
                    this.canvas.setSelectedIndex(0);
                    this.screenState = 0;
                }
                else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
                    this.canvas.moveSelection(gameAction, this.canvas.netRoleImages.length);
                }
                break;
            }
            case 11: {
                // Leaving the notice drops its image, fully resets the race state and returns to
                // canvas state 2.
                if (keyCode == -6) {
                    this.resetRace();
                    if (this.canvas.fullVersionImage != null) {
                        this.canvas.fullVersionImage = null;
                    }
                    this.canvas.setSelectedIndex(0);
                    this.canvas.setState((byte) 2);
                    this.screenState = -1;
                    SoundManager.getInstance().playBackground();
                }
                break;
            }
            default: {
                break;
            }
        }
        // Canvas state 3 is handed over as the return state before the repaint.
        this.canvas.setReturnState((byte) 3);
        this.canvas.repaint();
    }
    
    /**
     * Clears per-race state and sprites. tabSprite is nulled here and made again only by
     * update, so the selection screens' key handling must not run before loading.
     * countdownActive is set so the next race, or a replay, starts with the countdown.
     */
    public final void resetRace() {
        this.opponentCarSprite = null;
        this.playerCarSprite = null;
        this.opponentMoving = false;
        this.playerAccelerating = false;
        this.backgroundScrolling = false;
        this.carParked = false;
        this.acceleratorUsed = false;
        this.needleAnimating = false;
        this.resetTimerPending = true;
        this.firstTickPending = true;
        this.boosting = false;
        this.finishLineShown = false;
        this.savedFrame = 0;
        this.backgroundLoops = 0;
        this.firstTickPending = true;
        this.rampStep = 0;
        this.raceSeconds = 0;
        this.canvas.elapsedTime = 0;
        this.backgroundIndex = 0;
        this.endAnimationDone = false;
        this.canStartBoost = true;
        this.playerSpeed = 1;
        this.frameStep = 1;
        // Positions go back to zero until layoutRace computes them again for the next race.
        this.opponentWheelY = 0;
        this.opponentWheelRightX = 0;
        this.opponentWheelLeftX = 0;
        this.playerWheelY = 0;
        this.playerWheelRightX = 0;
        this.playerWheelLeftX = 0;
        this.startSpriteY = 0;
        this.startSpriteX = 0;
        this.playerCarY = 0;
        this.playerCarX = 0;
        this.opponentCarY = 0;
        this.opponentCarX = 0;
        // Refills the six NOS bars, which allows seven pulses on the next boost.
        this.boostCount = 6;
        this.countdownActive = true;
        this.secondPage = false;
        this.nearFinish = false;
        this.playerBehind = false;
        this.tournamentWon = false;
        this.raceWon = false;
        // needleSprite, nosButtonSprite and the two background copies are kept. layoutRace and
        // backgroundImageLoad replace them, and a replay reuses the background copies where they
        // stopped.
        this.tabSprite = null;
        this.startLineSprite = null;
        this.finishLineSprite = null;
        this.startSprite = null;
        this.clothSprite = null;
        this.startGirlSprite = null;
        this.opponentRightWheelSprite = null;
        this.opponentLeftWheelSprite = null;
        this.playerRightWheelSprite = null;
        this.playerLeftWheelSprite = null;
        this.opponentShadowSprite = null;
        this.playerShadowSprite = null;
        this.assetsLoaded = false;
        // the recorded frames are kept while a replay is being set up
        if (!this.replaying) {
            this.selection.setCarClass(0);
            this.selection.setCar(0);
            this.selection.setColor(0);
            this.replayTotal = 0;
            this.replayIndex = 0;
            this.replayFrames.removeAllElements();
        }
    }
    
    /**
     * Acts only on releases on the race screen, and only after the countdown and outside a replay;
     * every other release just repaints.
     */
    public final void keyReleased(final int keyCode) {
        final int gameAction = this.canvas.getGameAction(keyCode);
        if (this.screenState == 7) {
            if (this.replaying) {
                return;
            }
            if (!this.countdownActive) {
                if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                    if (this.gameMode == 0) {
                        this.fireHeld = false;
                        this.playerAccelerating = false;
                        // Releasing fire in single mode stops the player's car and the track,
                        // while the opponent resumes its class step and pulls ahead. The ramp and
                        // the needle restart from zero on the next press.
                        this.frameStep = this.secondMaxSpeed;
                        this.rampStep = 0;
                        this.resetTimerPending = true;
                        this.backgroundScrolling = false;
                        if (this.needleSprite.getFrame() > 0) {
                            this.needleSprite.setFrame(0);
                        }
                    }
                    else if (this.serverRole) {
                        this.fireHeld = false;
                        this.playerAccelerating = false;
                        this.rampStep = 0;
                        this.resetTimerPending = true;
                        this.backgroundScrolling = false;
                    }
                    else {
                        this.fireHeld = false;
                        this.opponentAccelerating = false;
                        this.backgroundScrolling = false;
                    }
                }
                // The NOS button returns to its resting frame only if the press had set the
                // pressed frame.
                if ((gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) && this.nosButtonSprite.getFrame() == 1) {
                    this.nosButtonSprite.setFrame(0);
                }
            }
        }
        this.canvas.repaint();
    }
    
    /**
     * Needs finishLineSprite from update. It places the finish line just past the second
     * background copy and hides it until updateFinish or checkFinishCross shows it.
     */
    private void backgroundImageLoad() {
        this.background = MainMenuCanvas.loadImage("gameBg" + (this.backgroundIndex + 1));
        this.backgroundSpriteA = new Sprite(this.background, this.background.getWidth(), this.background.getHeight());
        this.backgroundSpriteA.setRefPixelPosition(0, 0);
        this.backgroundSpriteB = new Sprite(this.background, this.background.getWidth(), this.background.getHeight());
        // Copy B starts where copy A ends: with a 240-pixel image, A covers 0 to 240 and B 240 to
        // 480, and the finish line is placed at x 240, B's width.
        this.backgroundSpriteB.setRefPixelPosition(this.backgroundSpriteA.getX() + this.backgroundSpriteA.getWidth(), 0);
        this.finishLineSprite.setPosition(this.backgroundSpriteB.getWidth(), MainMenuCanvas.screenHeight / 2 - 80);
        this.finishLineSprite.setVisible(false);
    }
    
    /**
     * Returns 0 to 4; backgroundImageLoad turns this into "gameBg1" to "gameBg5".
     */
    public final int pickBackground() {
        return Math.abs(this.randomSource.nextInt()) % 5;
    }
    
    /**
     * Per-tick driver. On screen 5 it loads the assets and then moves to class selection. On
     * screen 7 it runs the countdown and then the replay, the single-mode race step or the
     * link-mode race step. Every call ends with a yield and a repaint request.
     */
    public final void update() {
        if (this.screenState == 5) {
            if (!this.assetsLoaded) {
                // The arrays are made new, so the null tests inside the loops always pass and all
                // 72 car images load each time this runs with assetsLoaded false. The other images
                // keep their fields and load only once.
                this.carImages = new Image[4][3][3];
                this.bigCarImages = new Image[4][3][3];
                for (int i = 0; i < 4; ++i) {
                    for (int j = 0; j < 3; ++j) {
                        for (int k = 0; k < 3; ++k) {
                            if (this.carImages[i][j][k] == null) {
                                this.carImages[i][j][k] = MainMenuCanvas.loadImage("class" + (i + 1) + "car" + (j + 1) + "color" + (k + 1));
                            }
                        }
                    }
                }
                for (int l = 0; l < 4; ++l) {
                    for (int n = 0; n < 3; ++n) {
                        for (int n2 = 0; n2 < 3; ++n2) {
                            if (this.bigCarImages[l][n][n2] == null) {
                                this.bigCarImages[l][n][n2] = MainMenuCanvas.loadImage("bigCar" + (l + 1) + "" + (n + 1) + "" + (n2 + 1));
                            }
                        }
                    }
                }
                if (this.carBackImage == null) {
                    this.carBackImage = MainMenuCanvas.loadImage("car_back");
                }
                if (this.selectLevelImage == null) {
                    this.selectLevelImage = MainMenuCanvas.loadImage("select_level");
                }
                if (this.selectCarImage == null) {
                    this.selectCarImage = MainMenuCanvas.loadImage("select_car");
                }
                if (this.selectColorImage == null) {
                    this.selectColorImage = MainMenuCanvas.loadImage("select_color");
                }
                if (this.lockImage == null) {
                    this.lockImage = MainMenuCanvas.loadImage("lock");
                }
                if (this.selectTabImage == null) {
                    this.selectTabImage = MainMenuCanvas.loadImage("select_tab");
                }
                // The tab sprite is made again on each load because resetRace nulls it.
                if (this.selectTabImage != null) {
                    this.tabSprite = new Sprite(this.selectTabImage, this.selectTabImage.getWidth(), this.selectTabImage.getHeight());
                }
                this.tabSprite.setPosition(5, 67);
                if (this.tapMsgImage == null) {
                    this.tapMsgImage = MainMenuCanvas.loadImage("tap_msg");
                }
                if (this.endLineImage == null) {
                    this.endLineImage = MainMenuCanvas.loadImage("endLine");
                }
                if (this.startLineImage == null) {
                    this.startLineImage = MainMenuCanvas.loadImage("startLine");
                }
                if (this.hudBarImage == null) {
                    this.hudBarImage = MainMenuCanvas.loadImage("hud_bar");
                }
                if (this.hudGreenImage == null) {
                    this.hudGreenImage = MainMenuCanvas.loadImage("hud_green");
                }
                if (this.hudRedImage == null) {
                    this.hudRedImage = MainMenuCanvas.loadImage("hud_red");
                }
                if (this.dashboardImage == null) {
                    this.dashboardImage = MainMenuCanvas.loadImage("dashboard");
                }
                if (this.nosButtonImage == null) {
                    this.nosButtonImage = MainMenuCanvas.loadImage("nos_button");
                }
                if (this.acceleratorImage == null) {
                    this.acceleratorImage = MainMenuCanvas.loadImage("accelerator");
                }
                if (this.needleImage == null) {
                    this.needleImage = MainMenuCanvas.loadImage("needle");
                }
                if (this.wheelImage == null) {
                    this.wheelImage = MainMenuCanvas.loadImage("wheelAnimation1");
                }
                if (this.shadowImage == null) {
                    this.shadowImage = MainMenuCanvas.loadImage("shadow");
                }
                if (this.startImage == null) {
                    this.startImage = MainMenuCanvas.loadImage("start");
                }
                if (this.startGirlImage == null) {
                    this.startGirlImage = MainMenuCanvas.loadImage("start_girl");
                }
                if (this.clothImage == null) {
                    this.clothImage = MainMenuCanvas.loadImage("cloth");
                }
                if (this.mainMenuImage == null) {
                    this.mainMenuImage = MainMenuCanvas.loadImage("main_menu");
                }
                if (this.wonImage == null) {
                    this.wonImage = MainMenuCanvas.loadImage("won");
                }
                if (this.wonTournamentImage == null) {
                    this.wonTournamentImage = MainMenuCanvas.loadImage("won_tournament");
                }
                if (this.lostImage == null) {
                    this.lostImage = MainMenuCanvas.loadImage("lost");
                }
                if (this.lostTournamentImage == null) {
                    this.lostTournamentImage = MainMenuCanvas.loadImage("lost_tournament");
                }
                if (this.winningImage == null) {
                    this.winningImage = MainMenuCanvas.loadImage("winning");
                }
                if (this.lossingImage == null) {
                    this.lossingImage = MainMenuCanvas.loadImage("lossing");
                }
                if (this.statusBackImage == null) {
                    this.statusBackImage = MainMenuCanvas.loadImage("status_back");
                }
                if (this.nosBarImage == null) {
                    this.nosBarImage = MainMenuCanvas.loadImage("nos_bar");
                }
                if (this.tryAgainButtonImage == null) {
                    this.tryAgainButtonImage = MainMenuCanvas.loadImage("try_again_button");
                }
                if (this.nextRaceButtonImage == null) {
                    this.nextRaceButtonImage = MainMenuCanvas.loadImage("next_race_button");
                }
                if (this.replayButtonImage == null) {
                    this.replayButtonImage = MainMenuCanvas.loadImage("replay_button");
                }
                if (this.statusButtonBackImage == null) {
                    this.statusButtonBackImage = MainMenuCanvas.loadImage("status_button_back");
                }
                // These four sprites are rebuilt on each load; backgroundImageLoad and layoutRace
                // later depend on them and on the images above. The start line starts 100 pixels
                // from the right edge, and the three-frame cloth sits 5 pixels left of and 10
                // pixels below startGirlSprite.
                this.finishLineSprite = new Sprite(this.endLineImage, this.endLineImage.getWidth(), this.endLineImage.getHeight());
                this.startLineSprite = new Sprite(this.startLineImage, this.startLineImage.getWidth(), this.startLineImage.getHeight());
                this.startLineSprite.setPosition(MainMenuCanvas.screenWidth - 100, MainMenuCanvas.screenHeight / 2 - 80);
                this.startGirlSprite = new Sprite(this.startGirlImage, this.startGirlImage.getWidth(), this.startGirlImage.getHeight());
                this.startGirlSprite.setPosition(MainMenuCanvas.screenWidth / 2 + 50, MainMenuCanvas.screenHeight / 2 - 60);
                this.clothSprite = new Sprite(this.clothImage, this.clothImage.getWidth() / 3, this.clothImage.getHeight());
                this.clothSprite.setPosition(this.startGirlSprite.getX() - 5, this.startGirlSprite.getY() + 10);
                this.assetsLoaded = true;
            }
            else {
                // On the next call the load is done. Link mode starts a receive thread before
                // class selection begins.
                if (this.gameMode == 1) {
                    this.startNetworkTask();
                }
                this.screenState = 2;
            }
        }
        else if (this.screenState == 7) {
            // start countdown animation
            if (this.countdownActive && this.startSprite != null && this.startSprite.isVisible()) {
                // Both countdown branches advance once elapsedTime passes 500 ms and then zero it,
                // so the twelve light frames take about six seconds: eleven advances plus one more
                // interval to end. The cloth steps alongside and hides on the third interval.
                if (this.gameMode == 1) {
                    if (this.canvas.elapsedTime > 500) {
                        this.canvas.elapsedTime = 0;
                        if (this.clothSprite != null && this.clothSprite.isVisible()) {
                            if (this.clothSprite.getFrame() < 2) {
                                this.clothSprite.nextFrame();
                            }
                            else {
                                this.clothSprite.setVisible(false);
                            }
                        }
                        if (this.startSprite.getFrame() < 11) {
                            this.startSprite.nextFrame();
                        }
                        else {
                            // In link mode the end of the lights also starts a receive thread.
                            this.countdownActive = false;
                            this.startSprite.setVisible(false);
                            this.endAnimationDone = true;
                            this.startNetworkTask();
                        }
                    }
                }
                else if (this.canvas.elapsedTime > 500) {
                    this.canvas.elapsedTime = 0;
                    if (this.clothSprite != null && this.clothSprite.isVisible()) {
                        if (this.clothSprite.getFrame() < 2) {
                            this.clothSprite.nextFrame();
                        }
                        else {
                            this.clothSprite.setVisible(false);
                        }
                    }
                    if (this.startSprite.getFrame() < 11) {
                        this.startSprite.nextFrame();
                    }
                    else {
                        // The opponent sets off as the lights end. During a replay the player's
                        // car and the track start too, since no key press drives them.
                        this.opponentMoving = true;
                        if (this.replaying) {
                            this.playerAccelerating = true;
                            this.backgroundScrolling = true;
                            SoundManager.getInstance().playSound(1);
                        }
                        this.countdownActive = false;
                        this.startSprite.setVisible(false);
                        this.endAnimationDone = true;
                    }
                }
            }
            if (this.replaying && !this.countdownActive) {
                this.playReplay();
            }
            else if (this.gameMode == 0) {
                // record this frame for the replay
                if (this.endAnimationDone) {
                    final IntPair intPair = new IntPair();
                    // A frame in which the player is not accelerating is stored with speed 0, so
                    // moveCars leaves the car still when it is replayed, even though the replay
                    // keeps playerAccelerating set.
                    if (this.playerAccelerating) {
                        intPair.setFirst(this.playerSpeed);
                    }
                    else {
                        intPair.setFirst(0);
                    }
                    intPair.setSecond(this.frameStep);
                    this.replayFrames.addElement(intPair);
                    this.updateRaceTimer();
                }
                // speed rises once per second while the accelerator is held
                if (this.playerAccelerating && !this.boosting) {
                    // Seconds are taken within a 100-second cycle; for example, 123456 ms gives
                    // 23456 and then second 23.
                    this.nowMillis = System.currentTimeMillis();
                    this.millisMod = this.nowMillis % 100000L;
                    this.tickSecond = this.millisMod / 1000L;
                    // resetTimerPending is set on fire release, on boost start and when rampStep
                    // reaches 45. Each new press therefore starts the ramp from step 0 on the
                    // current second.
                    if (this.resetTimerPending) {
                        this.resetTimerPending = false;
                        this.lastTickSecond = this.tickSecond;
                        this.rampStep = 0;
                    }
                    // The ramp re-bases in the same way as updateRaceTimer, so the ramp also skips
                    // the second in which the cycle wraps.
                    if (this.tickSecond == 0L || !this.secondTickFlag) {
                        this.lastTickSecond = this.tickSecond;
                        this.secondTickFlag = true;
                    }
                    if (this.tickSecond == this.lastTickSecond + 1L) {
                        this.lastTickSecond = this.tickSecond;
                        if (this.rampStep >= 45) {
                            this.resetTimerPending = true;
                            this.rampStep = 0;
                        }
                        // The ramp takes one step per counted second while acceleratorUsed is set.
                        // With maxSpeed 4 (class index 2 in a single race) the speed starts at 2
                        // and then goes: step 0→1 no change, then 4, 6, 8, 8, 10, 12. Steps 7 to 10
                        // only move the needle, and later seconds just count up. At 45 the ramp
                        // restarts, and the speed drops back to 4 one second later.
                        if (this.acceleratorUsed) {
                            if (this.rampStep == 1) {
                                this.playerSpeed = 4;
                                this.rampStep = 2;
                            }
                            else if (this.rampStep == 2) {
                                this.playerSpeed = this.maxSpeed + 2;
                                this.rampStep = 3;
                                if (this.needleSprite.getFrame() < 8) {
                                    this.needleSprite.nextFrame();
                                }
                            }
                            else if (this.rampStep == 3) {
                                this.playerSpeed = this.maxSpeed + 4;
                                this.rampStep = 4;
                                if (this.needleSprite.getFrame() < 8) {
                                    this.needleSprite.nextFrame();
                                }
                            }
                            else if (this.rampStep == 4) {
                                this.playerSpeed = this.maxSpeed + 4;
                                this.rampStep = 5;
                            }
                            else if (this.rampStep == 5) {
                                this.playerSpeed = this.maxSpeed + 6;
                                this.rampStep = 6;
                                if (this.needleSprite.getFrame() < 8) {
                                    this.needleSprite.nextFrame();
                                }
                            }
                            else if (this.rampStep == 6) {
                                this.playerSpeed = this.maxSpeed + 8;
                                this.rampStep = 7;
                                if (this.needleSprite.getFrame() < 8) {
                                    this.needleSprite.nextFrame();
                                }
                            }
                            else if (this.rampStep == 7) {
                                this.rampStep = 8;
                                if (this.needleSprite.getFrame() < 8) {
                                    this.needleSprite.nextFrame();
                                }
                            }
                            else if (this.rampStep == 8) {
                                this.rampStep = 9;
                                if (this.needleSprite.getFrame() < 8) {
                                    this.needleSprite.nextFrame();
                                }
                            }
                            else if (this.rampStep == 9) {
                                this.rampStep = 10;
                                if (this.needleSprite.getFrame() < 8) {
                                    this.needleSprite.nextFrame();
                                }
                            }
                            else if (this.rampStep == 10) {
                                this.rampStep = 11;
                                if (this.needleSprite.getFrame() < 8) {
                                    this.needleSprite.nextFrame();
                                }
                            }
                            else {
                                ++this.rampStep;
                            }
                            // While the player's car is parked at mid-screen (carParked), the
                            // opponent's step drops by one each second, e.g. 2, 1, 0, -1. The >= 0
                            // test stops the drop at -1, a step that moves the opponent leftward.
                            if (this.gameMode == 0 && this.carParked) {
                                if (this.selection.getCar() == 5) {
                                    this.frameStep -= 3;
                                }
                                else if (this.frameStep >= 0) {
                                    --this.frameStep;
                                }
                            }
                        }
                    }
                }
                // Order within a single-mode frame: track, player, wheels, boost, finish, then
                // opponent. updateFinish may already switch to screen 8 before moveOpponent runs
                // in the same frame.
                this.scrollBackground();
                this.moveCars();
                this.animateWheels();
                this.updateBoost();
                this.updateFinish();
                this.moveOpponent();
                this.animateOpponentWheels();
            }
            else if (this.gameMode == 1 && this.endAnimationDone) {
                this.updateRaceTimer();
                if (this.serverRole) {
                    this.moveCars();
                    this.animateNeedle();
                    this.scrollBackground();
                    this.animateWheels();
                    this.checkFinishCross();
                    this.updateBoost();
                    this.animateOpponentWheels();
                    // A received -2 means the other device crossed the line first, so this side
                    // shows a loss with the main-menu button at index 1 selected.
                    if (this.server.receivedValue == -2) {
                        this.raceWon = false;
                        this.raceSeconds = 0;
                        this.endAnimationDone = false;
                        this.canStartBoost = true;
                        this.finishLineShown = false;
                        this.canvas.setSelectedIndex(1);
                        this.screenState = 8;
                        SoundManager.getInstance().stopBackground();
                    }
                }
                else {
                    // The client moves both cars itself by soloSpeed, with the parking edges the
                    // other way round from moveCars: the opponent parks 10 pixels from the right
                    // and the player 50.
                    if (this.opponentAccelerating && this.opponentCarSprite != null) {
                        if (this.opponentCarSprite.getRefPixelX() + this.opponentCarSprite.getWidth() > MainMenuCanvas.screenWidth - 10) {
                            this.backgroundScrolling = true;
                        }
                        else {
                            this.opponentCarSprite.move(1 * this.soloSpeed, 0);
                            this.opponentShadowSprite.move(1 * this.soloSpeed, 0);
                            this.opponentLeftWheelSprite.move(1 * this.soloSpeed, 0);
                            this.opponentRightWheelSprite.move(1 * this.soloSpeed, 0);
                        }
                        if (this.startLineSprite != null && this.startLineSprite.isVisible() && this.startGirlSprite != null && this.startGirlSprite.isVisible()) {
                            if (this.backgroundLoops <= 0) {
                                this.startLineSprite.move(-1 * this.soloSpeed, 0);
                                this.startGirlSprite.move(-1 * this.soloSpeed, 0);
                            }
                            else {
                                this.startLineSprite.setVisible(false);
                                this.startGirlSprite.setVisible(false);
                            }
                        }
                    }
                    if (this.playerAccelerating && this.playerCarSprite != null) {
                        if (this.playerCarSprite.getRefPixelX() + this.playerCarSprite.getWidth() > MainMenuCanvas.screenWidth - 50) {
                            this.carParked = true;
                            this.backgroundScrolling = true;
                        }
                        else {
                            this.carParked = false;
                            this.playerCarSprite.move(1 * this.soloSpeed, 0);
                            this.playerShadowSprite.move(1 * this.soloSpeed, 0);
                            this.playerLeftWheelSprite.move(1 * this.soloSpeed, 0);
                            this.playerRightWheelSprite.move(1 * this.soloSpeed, 0);
                        }
                        if (this.startLineSprite != null && this.startLineSprite.isVisible() && this.startGirlSprite != null && this.startGirlSprite.isVisible()) {
                            if (this.backgroundLoops <= 0) {
                                this.startLineSprite.move(-1 * this.soloSpeed, 0);
                                this.startGirlSprite.move(-1 * this.soloSpeed, 0);
                            }
                            else {
                                this.startLineSprite.setVisible(false);
                                this.startGirlSprite.setVisible(false);
                            }
                        }
                    }
                    this.animateNeedle();
                    this.scrollBackground();
                    this.animateWheels();
                    this.checkFinishCross();
                    this.updateBoost();
                    this.animateOpponentWheels();
                    if (this.client.receivedValue == -2) {
                        this.raceWon = false;
                        this.raceSeconds = 0;
                        this.endAnimationDone = false;
                        this.canStartBoost = true;
                        this.finishLineShown = false;
                        this.canvas.setSelectedIndex(1);
                        this.screenState = 8;
                        SoundManager.getInstance().stopBackground();
                    }
                }
            }
        }
        // Every call yields and then requests a repaint, on whatever screen is shown.
        Thread.yield();
        this.canvas.repaint();
    }
    
    /**
     * Link-mode finish: the line appears when backgroundLoops is exactly 20 and then moves left
     * one pixel per call. The server tests its player car and the client its opponent car. The
     * first side to get that car's centre past the line sends -2 and shows a win with index 1
     * selected.
     */
    private void checkFinishCross() {
        if (this.backgroundLoops == 20 && !this.finishLineShown) {
            if (this.finishLineSprite != null) {
                this.finishLineSprite.setVisible(true);
            }
            this.finishLineShown = true;
        }
        if (this.finishLineShown) {
            this.backgroundScrolling = true;
            if (this.finishLineSprite != null) {
                this.finishLineSprite.move(-1, 0);
            }
            // -2 tells the other device that this side crossed the line first
            if (this.serverRole) {
                // The car's centre is its x plus half its width; a 100-pixel car at x 150 has its
                // centre at 200, which must be greater than the line's x.
                if (this.playerCarSprite.getRefPixelX() + this.playerCarSprite.getWidth() / 2 > this.finishLineSprite.getRefPixelX()) {
                    this.sendCommand(-2);
                    this.raceWon = true;
                    this.raceSeconds = 0;
                    this.endAnimationDone = false;
                    this.canStartBoost = true;
                    this.finishLineShown = false;
                    this.canvas.setSelectedIndex(1);
                    this.screenState = 8;
                    SoundManager.getInstance().stopBackground();
                }
            }
            else if (this.opponentCarSprite.getRefPixelX() + this.opponentCarSprite.getWidth() / 2 > this.finishLineSprite.getRefPixelX()) {
                this.sendCommand(-2);
                this.raceWon = true;
                this.raceSeconds = 0;
                this.endAnimationDone = false;
                this.canStartBoost = true;
                this.finishLineShown = false;
                this.canvas.setSelectedIndex(1);
                this.screenState = 8;
                SoundManager.getInstance().stopBackground();
            }
        }
    }
    
    /**
     * Plays every recorded frame inside one update call. For each IntPair it restores playerSpeed
     * and frameStep, runs the same movement steps a live race uses, sleeps 1 ms and requests a
     * repaint. updateFinish skips its end checks while replaying, so the replay ends only when the
     * recording is used up.
     */
    private void playReplay() {
        for (int i = 0; i < this.replayTotal; ++i) {
            final IntPair intPair = (IntPair)this.replayFrames.elementAt(i);
            this.playerSpeed = intPair.getFirst();
            this.frameStep = intPair.getSecond();
            this.moveCars();
            this.moveOpponent();
            this.scrollBackground();
            this.animateWheels();
            this.animateOpponentWheels();
            this.updateFinish();
            ++this.replayIndex;
            try {
                Thread.sleep(1L);
                this.canvas.repaint();
            }
            catch (InterruptedException ex) {}
        }
        // replaying is cleared before resetRace, so this reset also drops the recording and the
        // selection; control then returns to canvas state 2.
        if (this.replayIndex >= this.replayTotal) {
            this.replaying = false;
            this.resetRace();
            this.replayTotal = 0;
            this.replayIndex = 0;
            this.replayFrames.removeAllElements();
            this.canvas.setSelectedIndex(0);
            this.canvas.setState((byte) 2);
            this.screenState = -1;
            SoundManager.getInstance().stopBackground();
            SoundManager.getInstance().playBackground();
        }
    }
    
    /**
     * On the server role values go out through the server, and otherwise through the client.
     */
    private void sendCommand(final int value) {
        if (this.serverRole) {
            this.server.sendValue(value);
            return;
        }
        this.client.sendValue(value);
    }
    
    /**
     * Starts a new thread on the same endpoint object with receiving set to true. Selection steps
     * and the end of the link countdown call it, and it needs the role chosen on screen 9.
     */
    public final void startNetworkTask() {
        if (this.serverRole) {
            this.server.receiving = true;
            new Thread(this.server).start();
            return;
        }
        this.client.receiving = true;
        new Thread(this.client).start();
    }
    
    /**
     * Counts race seconds from the wall clock, playing sound 1 on each counted second, and ends
     * the race when the limit is reached.
     */
    private void updateRaceTimer() {
        this.timeMillis = System.currentTimeMillis();
        this.timeModulo = this.timeMillis % 100000L;
        this.currentSecond = this.timeModulo / 1000L;
        // The first call after resetRace or after a race end starts counting from the current
        // second, with raceSeconds at zero.
        if (this.firstTickPending) {
            this.firstTickPending = false;
            this.lastSecond = this.currentSecond;
            this.raceSeconds = 0;
        }
        // At second 0 of each cycle, or after secondTickFlag has been cleared elsewhere,
        // lastSecond is re-based without counting. This is what stops the 99 → 0 wrap from
        // breaking the +1 comparison; the second that wraps is not counted. secondTickFlag is
        // shared with the acceleration ramp in update, which also sets it back to true.
        if (this.currentSecond == 0L || !this.secondTickFlag) {
            this.lastSecond = this.currentSecond;
            this.secondTickFlag = true;
        }
        if (this.currentSecond == this.lastSecond + 1L) {
            SoundManager.getInstance().playSound(1);
            this.lastSecond = this.currentSecond;
            // the race ends after a fixed number of seconds
            if ((this.gameMode == 0 && this.raceSeconds == 45) || (this.gameMode == 1 && this.raceSeconds == 100)) {
                this.playerAccelerating = false;
                this.opponentMoving = false;
                if (this.gameMode == 0) {
                    if (this.raceType == 1) {
                        // A tournament race that ends on time is won if nearFinish is set. The
                        // unlock step is the same as in updateFinish: one more car, up to 3, then
                        // a save.
                        if (this.nearFinish) {
                            this.raceWon = true;
                            if (this.unlockedCars == 3) {
                                if (this.unlockedClasses <= 4) {}
                            }
                            else {
                                ++this.unlockedCars;
                            }
                            this.saveProgress();
                        }
                        else {
                            this.raceWon = false;
                            this.tournamentWon = false;
                        }
                    }
                    else if (this.nearFinish) {
                        this.raceWon = true;
                    }
                    else {
                        this.raceWon = false;
                    }
                    // Single mode selects the first button (replay); link mode selects index 1
                    // (main menu).
                    this.canvas.setSelectedIndex(0);
                }
                else {
                    this.canvas.setSelectedIndex(1);
                }
                this.screenState = 8;
                SoundManager.getInstance().stopBackground();
                // The next race starts its count from zero on its first timer call.
                this.firstTickPending = true;
                this.raceSeconds = 0;
                this.endAnimationDone = false;
                this.backgroundScrolling = false;
                return;
            }
            ++this.raceSeconds;
        }
    }
    
    /**
     * Draws the result panel. gap is 10 px when only two buttons are shown. lift raises the layout
     * by 20 px when neither raceWon nor tournamentWon is set. Example with screenHeight 320,
     * button height 30, a lost single race: replay centre at 160 + 45 - 20 = 185; second button at
     * 160 + 45 - 12 + 30 = 223; cursor for index 1 at 160 + 40 - 20 + 38 = 218.
     */
    private void drawResult(final Graphics graphics, final Image title, final Image firstButton, final Image secondButton) {
        // A null secondButton means a two-button panel in single mode, which gets the extra
        // 10-pixel gap.
        int gap;
        if (secondButton != null) {
            gap = 0;
        }
        else {
            gap = 10;
        }
        this.canvas.drawFrame(graphics, null);
        if (this.statusBackImage != null) {
            graphics.drawImage(this.statusBackImage, MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
        int lift;
        if (!this.raceWon && !this.tournamentWon) {
            if (this.lossingImage != null) {
                graphics.drawImage(this.lossingImage, MainMenuCanvas.screenWidth / 2 + 70, MainMenuCanvas.screenHeight / 2 - 60, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (title != null) {
                graphics.drawImage(title, MainMenuCanvas.screenWidth / 2 - 20, MainMenuCanvas.screenHeight / 2 - 60, Graphics.VCENTER | Graphics.HCENTER);
            }
            lift = 20;
        }
        else {
            if (this.winningImage != null) {
                graphics.drawImage(this.winningImage, MainMenuCanvas.screenWidth / 2 - 20, MainMenuCanvas.screenHeight / 2 - 20, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (title != null) {
                graphics.drawImage(title, MainMenuCanvas.screenWidth / 2, 60, Graphics.VCENTER | Graphics.HCENTER);
            }
            lift = 0;
        }
        // Single mode adds the replay button at h/2 + 45 - lift; it is selection index 0.
        if (this.gameMode == 0) {
            graphics.drawImage(this.statusButtonBackImage, MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight / 2 + 45 - lift, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(this.replayButtonImage, MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight / 2 + 45 - lift, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (firstButton != null) {
            final int firstButtonDrop = (lift == 0) ? 0 : 8;
            // With lift 0, gap 10 and 30-pixel buttons on a 320-pixel screen, the first button
            // centres at 160 + 45 + 30 + 10 = 245.
            graphics.drawImage(this.statusButtonBackImage, MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight / 2 + 45 - (lift - firstButtonDrop) + this.statusButtonBackImage.getHeight() + gap, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(firstButton, MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight / 2 + 45 - (lift - firstButtonDrop) + this.statusButtonBackImage.getHeight() + gap, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (secondButton != null) {
            final int secondButtonDrop = (lift == 0) ? 0 : 15;
            // The second button is placed from the bottom edge instead: with lift 0 at h - button
            // height - 20, which is 270 for a 320-pixel screen and 30-pixel buttons; with lift 20
            // it sits 5 pixels higher.
            graphics.drawImage(this.statusButtonBackImage, MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight - this.statusButtonBackImage.getHeight() - 20 - (lift - secondButtonDrop), Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(secondButton, MainMenuCanvas.screenWidth / 2, MainMenuCanvas.screenHeight - this.statusButtonBackImage.getHeight() - 20 - (lift - secondButtonDrop), Graphics.VCENTER | Graphics.HCENTER);
        }
        if (this.canvas.selectionCursor != null) {
            final int cursorDrop = (lift == 0) ? 0 : 12;
            // The cursor step is button height plus the same gaps as the buttons. The anchor aligns
            // the cursor's top edge, not its centre.
            graphics.drawImage(this.canvas.selectionCursor, MainMenuCanvas.screenWidth / 2 - this.statusButtonBackImage.getWidth() / 2 - 10, MainMenuCanvas.screenHeight / 2 + 40 - lift + this.canvas.getSelectedIndex() * (this.statusButtonBackImage.getHeight() + gap + (lift - cursorDrop)), Graphics.HCENTER | Graphics.TOP);
            // A second copy of the cursor is drawn near the right edge, at the same y as the left
            // one.
            graphics.drawImage(this.canvas.selectionCursor, MainMenuCanvas.screenWidth - this.statusButtonBackImage.getWidth() / 2 - 10, MainMenuCanvas.screenHeight / 2 + 40 - lift + this.canvas.getSelectedIndex() * (this.statusButtonBackImage.getHeight() + gap + (lift - cursorDrop)), Graphics.HCENTER | Graphics.TOP);
        }
        this.canvas.drawSoftkeys(graphics, MainMenuCanvas.softkeyLabels[0], null);
    }
}
