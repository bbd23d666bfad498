/*
 * Runs the game's full-screen top-level canvas, where a byte state picks what paint draws and how
 * input is handled. The states are splash (0), loading (1), main menu (2), options (4), help (5),
 * gallery (6), about (7), exit confirmation (8), pause menu (9) and full-version notice (10),
 * while state 3 hands painting, updates and input to a RaceScreen. The constructor starts a
 * background thread whose run loop advances splash and loading and drives the race, and the UI
 * thread changes state from keyPressed and the pointer handlers. Taps are hit-tested against fixed
 * pixel boxes and turned into the same key codes keyPressed handles, so touch and keys share one
 * path. returnState records where a back press leads, selectedIndex is the single cursor shared by
 * every menu, and the sound preference is kept as record 1 of a record store.
 */
package unnamed;

import com.tt.j2me.helper.framework.FpsCounter;
import com.tt.j2me.helper.framework.GameCanvas;
import com.tt.j2me.helper.framework.RecordStorage;
import com.tt.j2me.helper.framework.SoundManager;
import com.tt.j2me.helper.framework.TextLoader;
import com.tt.j2me.main.TTAppMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as both the canvas that receives paint and input callbacks and the Runnable that the
 * constructor hands to its own background thread.
 */
public final class MainMenuCanvas extends GameCanvas implements Runnable {

    /**
     * Ticked once in the constructor and once per loop pass, so the first frame delta in run is
     * measured from construction time.
     */
    private FpsCounter timer = null;
    private TTAppMIDlet midlet;
    public TextLoader resources;
    private RaceScreen raceScreen;
    public RecordStorage settings;

    private Image splashImage, logoImage, menuBgImage;
    private Image[] mainButtonImages = new Image[6];
    private String[] mainButtonNames = new String[]{"start_button", "options_button", "help_button", "gallery_button",
        "about_us_button", "quit_button"};

    private Image[] resumeButtonImages = new Image[4];
    private String[] resumeButtonNames = new String[]{"resume_button", "option", "help", "main_menu_button"};

    public Image[] raceTypeImages = new Image[2];
    private String[] playModeNames = new String[]{"singleplayer", "multiplayer"};

    public Image[] netRoleImages = new Image[2];
    private String[] netRoleNames = new String[]{"server", "client"};

    public Image[] playModeImages = new Image[2];
    private String[] raceTypeNames = new String[]{"one_on _one", "tournament"};

    private Image[] optionImages = new Image[5];
    private String[] optionNames = new String[]{"options_button", "sound", "on", "off", "ovi"};
    private Image optionButtonBack, aboutBack, background, exitMessage, mainMenuMessage, selectIcon, exitIcon, backIcon, pauseIcon,
            exitBack, pauseBack, menuBack, menuButtonBack, selectModeTitle, buttonBack, pauseButtonBack, selectGameTitle,
            galleryImage;
    public Image rightPointer, leftPointer, selectionCursor, fullVersionImage;
    public static int screenWidth, screenHeight;

    /**
     * The currently selected menu option.
     */
    private int selectedIndex = 0;

    /**
     * Determines whether the game thread is running.
     */
    private boolean running = true;

    /**
     * Determines whether the game has been initialized.
     */
    private boolean initialized = false;

    /**
     * Volatile because the UI thread writes it in keyPressed and the pointer handlers while the
     * background loop reads it on every pass; -1 only until the constructor sets 0.
     */
    private volatile byte state = -1;

    /**
     * State that a back press restores, set by the menu that opened the current screen; -1 means
     * none is pending and is written after each return. The exit screen also reads it to tell a
     * main-menu request from pause (9) apart from an exit request.
     */
    private byte returnState = -1;

    /**
     * Counts loop passes in state 1 up to GameConstants.interval before the main menu appears; a
     * key press or tap in state 1 jumps it straight to the limit.
     */
    private int loadProgress = 0;

    /**
     * Moved by the state-5 branch of run, which reset it to 80 on entry to help from the main
     * menu; the help text itself is positioned by helpScrollOffset.
     */
    private int scrollOffset = 100;

    private String[] helpLines, aboutLines;
    public static String[] softkeyLabels;
    private int dragStartY = -1;
    private int helpScrollOffset = 0;
    /**
     * Chooses the lite logo at startup and makes the gallery entry open the full-version notice
     * (state 10) instead of the gallery.
     */
    public boolean liteVersion = true;
    private int galleryIndex = 0;
    public int elapsedTime = 0;
    /**
     * Set when back is pressed on the pause menu, so the exit screen shows the exit message, FIRE
     * quits, and back returns to the pause menu.
     */
    private boolean exitPending = false;
    /**
     * Y of the last press or release, compared with the current drag point so help only scrolls
     * once the finger has moved more than 10 pixels.
     */
    private int pressY;
    /**
     * Set before race-screen-9 taps are forwarded; while set, hideNotify and showNotify only flip
     * paused and leave sound and state alone.
     */
    public boolean suppressPause = false;
    /**
     * Tracks visibility so hideNotify and showNotify act once per transition; the run loop also
     * holds the splash and loading states still while it is set.
     */
    private boolean paused = false;

    /**
     * Order matters: the timer starts first, initialize loads everything, state 0 is set, and only
     * then does the thread start, so run begins on the splash screen with resources in place.
     */
    public MainMenuCanvas(TTAppMIDlet midlet) {
        timer = new FpsCounter();
        timer.tick();
        setFullScreenMode(true);
        // A false result leaves initialized false, which makes keyPressed ignore every key; the
        // thread is still started.
        initialized = initialize(midlet);
        setState((byte) 0);
        new Thread(this).start();
    }

    /**
     * Builds the resource path /image/<name>.png, so "menuBg" loads /image/menuBg.png; any
     * exception is logged and yields null, which paint checks for many images but not all.
     */
    public static Image loadImage(String filename) {
        Image result = null;
        try {
            filename = "/image/" + filename + ".png";
            result = Image.createImage(filename);
        } catch (Exception ex) {
            result = null;
            System.out.println("Exception in creating Image " + filename);
            System.out.println("Exception is " + ex.toString());
        }
        return result;
    }

    /**
     * Loads the string source, record store, a first RaceScreen and every menu image, then applies
     * the stored sound setting; any exception is printed and reported as false to the constructor.
     */
    private boolean initialize(TTAppMIDlet midlet) {
        try {
            this.midlet = midlet;
            // load all strings
            resources = new TextLoader();
            settings = new RecordStorage();
            raceScreen = new RaceScreen(this);
            // Read after the constructor has switched to full-screen mode, so these static sizes
            // are the full-screen size that every layout formula below uses.
            screenWidth = getWidth();
            screenHeight = getHeight();

            //load menu images
            splashImage = loadImage("splash");
            // liteVersion is fixed at true by its initializer, so at this point this takes the
            // lite branch.
            if (liteVersion) {
                logoImage = loadImage("logo_lite");
            } else {
                logoImage = loadImage("logo");
            }
            menuBgImage = loadImage("menuBg");

            /*main menu*/
            for (int i = 0; i < mainButtonNames.length; i++) {
                mainButtonImages[i] = loadImage(mainButtonNames[i]);
            }

            /*pause menu*/
            for (int i = 0; i < resumeButtonNames.length; i++) {
                resumeButtonImages[i] = loadImage(resumeButtonNames[i]);
            }

            /*select Mode*/
            for (int i = 0; i < playModeNames.length; i++) {
                playModeImages[i] = loadImage(playModeNames[i]);
            }

            /*select Game*/
            for (int i = 0; i < raceTypeNames.length; i++) {
                raceTypeImages[i] = loadImage(raceTypeNames[i]);
            }

            /* network menu*/
            for (int i = 0; i < netRoleNames.length; i++) {
                netRoleImages[i] = loadImage(netRoleNames[i]);
            }

            /*option menu*/
            for (int i = 0; i < optionNames.length; i++) {
                optionImages[i] = loadImage(optionNames[i]);
            }
            loadImage("option_back");

            optionButtonBack = loadImage("option_button_back");
            background = loadImage("bg");
            aboutBack = loadImage("about_us_back");
            exitBack = loadImage("exit_back");
            menuBack = loadImage("menu_back");
            menuButtonBack = loadImage("menu_button_back");
            pauseButtonBack = loadImage("pause_button_back");
            selectModeTitle = loadImage("select_mode");
            selectGameTitle = loadImage("select_game");
            buttonBack = loadImage("button_back");
            pauseBack = loadImage("pause_back");
            selectIcon = loadImage("select");
            backIcon = loadImage("back");
            exitIcon = loadImage("exit");
            pauseIcon = loadImage("pause");
            exitMessage = loadImage("exit_msg");
            mainMenuMessage = loadImage("mainmenu_msg");
            leftPointer = loadImage("left_pointer");
            rightPointer = loadImage("right_pointer");
            selectionCursor = loadImage("selection");

            // Sound preference lives as record 1 of this store, "1" for on and "0" for off; the
            // options screen rewrites the same record.
            settings.open("sound_status_dragrace");
            if (settings.readAllRecords().length > 0) {
                // Only an explicit "0" toggles the sound manager at startup; any other stored
                // value leaves it as it is.
                if (settings.readRecord(1) != null && settings.readRecord(1).trim().equals("0")) {
                    SoundManager.getInstance().toggleEnabled();
                }
            } else {
                // An empty store gets its first record here, so record 1 exists when the options
                // screen later calls setRecord(1, ...).
                settings.addRecord("1");
            }
            settings.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

    }

    /**
     * Every state change goes through here and asks for a repaint; the run loop sees the new value
     * on its next pass because state is volatile.
     */
    public final void setState(byte state) {
        this.state = state;
        repaint();
    }

    public final void setReturnState(byte state) {
        returnState = state;
        repaint();
    }

    /**
     * Dispatches on state; the layout uses absolute y offsets from the top plus screen-centred x,
     * so positions assume a screen large enough for the fixed offsets.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 0: // splash
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                break;

            // Draws only the logo, without clearing first, over whatever the splash left behind.
            case 1: // logo while loading
                g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                break;

            case 2: // main menu
                if (menuBgImage != null) {
                    g.drawImage(menuBgImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (mainButtonImages != null) {
                    for (int i = 0; i < mainButtonImages.length; i++) {
                        if (mainButtonImages[i] != null) {
                            // Rows sit at 40 + i*(buttonBack height + 15) with the backing plate 6
                            // pixels above the label; with a 30-pixel plate, rows start at 40, 85,
                            // 130 and so on. A row with a null label image gets no plate either.
                            g.drawImage(buttonBack, screenWidth / 2, 40 + i * ((buttonBack.getHeight()) + 15) - 6, Graphics.HCENTER | Graphics.TOP);
                            g.drawImage(mainButtonImages[i], screenWidth / 2, 40 + i * (buttonBack.getHeight() + 15), Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                }
                if (selectionCursor != null) {
                    // One cursor on each side of the plate, at plate half-width plus 10 from the
                    // centre; the y uses a step of one and a half plate heights, so a 30-pixel
                    // plate gives 40, 85, 130, matching the rows.
                    g.drawImage(selectionCursor, screenWidth / 2 - buttonBack.getWidth() / 2 - 10, 40 + selectedIndex * (buttonBack.getHeight() + buttonBack.getHeight() / 2), Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(selectionCursor, screenWidth / 2 + buttonBack.getWidth() / 2 + 10, 40 + selectedIndex * (buttonBack.getHeight() + buttonBack.getHeight() / 2), Graphics.HCENTER | Graphics.TOP);
                }
                drawSoftkeys(g, softkeyLabels[0], null);
                break;

            case 4: // options
                drawFrame(g, menuBack);
                g.drawImage(optionImages[0], screenWidth / 2, 40, Graphics.HCENTER | Graphics.TOP);

                // Fixed positions for the sound label and its on/off plate at y 120, and the store
                // button at 185; the on or off image follows the sound manager's current state
                // each frame.
                g.drawImage(optionImages[1], screenWidth / 2 - 40, 120, Graphics.HCENTER | Graphics.TOP);
                g.drawImage(optionButtonBack, screenWidth / 2 + 50, 108, Graphics.HCENTER | Graphics.TOP);
                if (SoundManager.getInstance().isEnabled()) {
                    g.drawImage(optionImages[2], screenWidth / 2 + 50, 120, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.drawImage(optionImages[3], screenWidth / 2 + 50, 120, Graphics.HCENTER | Graphics.TOP);
                }
                g.drawImage(optionImages[4], screenWidth / 2, 185, Graphics.HCENTER | Graphics.TOP);
                if (selectionCursor != null) {
                    if (selectedIndex == 0) {
                        // Row 0 (sound) puts the left cursor just right of centre at y 125; row 1
                        // (store) puts it a plate width left of centre at y 200.
                        g.drawImage(selectionCursor, screenWidth / 2 + 5, 125 + selectedIndex * 75, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        g.drawImage(selectionCursor, screenWidth / 2 - optionButtonBack.getWidth() - 2, 125 + selectedIndex * 75, Graphics.HCENTER | Graphics.TOP);
                    }
                    // The right cursor moves 8 pixels inward per row: with selectedIndex 0 it sits
                    // at centre + plate width + 10, with 1 at centre + plate width + 2.
                    g.drawImage(selectionCursor, screenWidth / 2 + optionButtonBack.getWidth() + 10 - (selectedIndex << 3), 125 + selectedIndex * 75, Graphics.HCENTER | Graphics.TOP);
                }

                drawSoftkeys(g, softkeyLabels[0], softkeyLabels[4]);
                break;
            case 3: // game
                raceScreen.paint(g);
                break;

            case 5: // help
                drawFrame(g, aboutBack);
                if (mainButtonImages[2] != null) {
                    g.drawImage(mainButtonImages[2], screenWidth / 2, 45, Graphics.VCENTER | Graphics.HCENTER);
                }
                // helpLines must have been loaded by the key handler that entered state 5; the
                // back press from help nulls it again.
                int length = helpLines.length;
                int baseY = 80;
                int skip = 20;
                g.setColor(0xffffff);
                // Clips text to the band from y 70 down to 40 pixels above the bottom edge so
                // scrolled lines don't cover the title or soft keys.
                g.setClip(0, 70, screenWidth, screenHeight - 110);

                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                for (int i = 1; i < length; i++) {
                    g.drawString(helpLines[i], screenWidth / 2, (5 + i * skip + 10 + (baseY - helpScrollOffset)), Graphics.HCENTER | Graphics.TOP);
                }
                // Restores a full-screen clip before the soft keys are drawn; without it the icons
                // at the bottom would be clipped off.
                g.setClip(0, 0, screenWidth, screenHeight);
                drawSoftkeys(g, null, softkeyLabels[4]);
                break;

            case 6: // gallery
                drawFrame(g, null);
                if (galleryImage != null) {
                    g.drawImage(galleryImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                // Arrows appear only where a neighbour exists: the gallery runs from index 0 to 8,
                // that is images gallery1 to gallery9.
                if (galleryIndex > 0) {
                    if (leftPointer != null) {
                        g.drawImage(leftPointer, leftPointer.getWidth() / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }

                if (galleryIndex < 8) {
                    if (rightPointer != null) {
                        g.drawImage(rightPointer, screenWidth - rightPointer.getWidth() / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                drawSoftkeys(g, null, softkeyLabels[4]);
                break;

            case 7: // about
                drawFrame(g, aboutBack);
                if (mainButtonImages[4] != null) {
                    g.drawImage(mainButtonImages[4], screenWidth / 2, 45, Graphics.VCENTER | Graphics.HCENTER);
                }
                length = aboutLines.length;
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                for (int i = 1; i < length - 1; i++) {
                    g.drawString(aboutLines[i], screenWidth / 2, 45 + i * 20, Graphics.HCENTER | Graphics.TOP);
                }
                g.drawString("©", 135, 263, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawString(aboutLines[length - 1], screenWidth / 2, screenHeight - 52, Graphics.HCENTER | Graphics.BOTTOM);
                drawSoftkeys(g, null, softkeyLabels[4]);
                break;
            case 8: // exit confirmation
                drawFrame(g, exitBack);
                if (mainButtonImages[5] != null) {
                    g.drawImage(mainButtonImages[5], screenWidth / 2, 100, Graphics.HCENTER | Graphics.VCENTER);
                }
                // The main-menu message appears when returnState is 3 or 9 without exitPending.
                // Every other route shows the exit message, and both variants use the same soft
                // keys.
                if (!exitPending && (returnState == 3 || returnState == 9)) {
                    if (mainMenuMessage != null) {
                        g.drawImage(mainMenuMessage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    drawSoftkeys(g, softkeyLabels[2], softkeyLabels[3]);
                } else {
                    if (exitMessage != null) {
                        g.drawImage(exitMessage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    drawSoftkeys(g, softkeyLabels[2], softkeyLabels[3]);
                }

                break;
            case 9: // pause menu
                // Four pause rows at 70 + i*(pauseButtonBack height + 18) with plates 7 pixels
                // higher; unlike the main menu, the label images are drawn without a null check.
                drawFrame(g, pauseBack);
                if (pauseButtonBack != null) {
                    if (resumeButtonImages != null) {
                        for (int i = 0; i < resumeButtonImages.length; i++) {
                            g.drawImage(pauseButtonBack, screenWidth / 2, 70 + i * (pauseButtonBack.getHeight() + 18) - 7, Graphics.HCENTER | Graphics.TOP);
                            g.drawImage(resumeButtonImages[i], screenWidth / 2, 70 + i * (pauseButtonBack.getHeight() + 18), Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                }
                if (selectionCursor != null) {
                    // Cursors sit 5 pixels outside each plate edge at the same y as the selected
                    // label.
                    g.drawImage(selectionCursor, screenWidth / 2 - pauseButtonBack.getWidth() / 2 - 5, 70 + selectedIndex * (pauseButtonBack.getHeight() + 18), Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(selectionCursor, screenWidth / 2 + pauseButtonBack.getWidth() / 2 + 5, 70 + selectedIndex * (pauseButtonBack.getHeight() + 18), Graphics.HCENTER | Graphics.TOP);
                }
                // Labels 0 and 1 map to the select and exit icons in drawSoftkeys.
                drawSoftkeys(g, softkeyLabels[0], softkeyLabels[1]);
                break;
            case 10: // full version notice
                drawFullVersion(g);
                drawSoftkeys(g, null, softkeyLabels[4]);
                break;
        }
    }

    /**
     * Shared frame for every non-race screen: full background centred, then an optional overlay
     * centred just above the middle.
     */
    public final void drawFrame(Graphics g, Image image) {
        g.drawImage(background, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        if (image != null) {
            // The exit overlay is raised 10 pixels, every other overlay 5.
            if (image == exitBack) {
                g.drawImage(image, screenWidth / 2, screenHeight / 2 - 10, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                g.drawImage(image, screenWidth / 2, screenHeight / 2 - 5, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws a titled list of option plates from y 140, each plate 10 pixels above its label and
     * spaced by plate height + 15, with cursors 5 pixels below the row top at the plate edges. It
     * is not called from this class's paint.
     */
    public final void drawButtons(Graphics g, Image[] menuImages) {
        int menuSkip = menuButtonBack.getHeight() + 15;
        drawFrame(g, menuBack);
        // Picks the select-game title only while the race is on its first screen (screenState 0);
        // every other caller gets the select-mode title.
        if (state == 3 && raceScreen.screenState == 0) {
            g.drawImage(selectGameTitle, screenWidth / 2, 70, Graphics.HCENTER | Graphics.TOP);
        } else {
            g.drawImage(selectModeTitle, screenWidth / 2, 70, Graphics.HCENTER | Graphics.TOP);
        }
        if (menuImages != null) {
            for (int i = 0; i < menuImages.length; i++) {
                if (menuImages[i] != null) {
                    // With a 40-pixel menu plate, menuSkip is 55 and rows land at 140, 195, 250
                    // with plates at 130, 185, 240.
                    g.drawImage(menuButtonBack, screenWidth / 2, 140 + i * menuSkip - 10, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(menuImages[i], screenWidth / 2, 140 + i * menuSkip, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
        if (selectionCursor != null) {
            g.drawImage(selectionCursor, screenWidth / 2 - menuButtonBack.getWidth() / 2, 145 + selectedIndex * menuSkip, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(selectionCursor, screenWidth / 2 + menuButtonBack.getWidth() / 2, 145 + selectedIndex * menuSkip, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Reuses the about frame; the image is loaded on entry to state 10 and released on the back
     * press.
     */
    public final void drawFullVersion(Graphics g) {
        drawFrame(g, aboutBack);
        if (fullVersionImage != null) {
            g.drawImage(fullVersionImage, screenWidth / 2, screenHeight / 2 - 10, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * The loop holds the canvas lock for its whole life and sleeps in states 0, 1, 3 and 5.
     * Other states just tick the timer, and state 3 calls update on every pass. elapsedTime
     * adds up each frame delta.
     */
    public final synchronized void run() {
        while (running) {
            // Timing and elapsed time are updated before the state dispatch, so they advance even
            // in states that do no other work.
            timer.tick();
            elapsedTime += timer.getFrameDelta();
            switch (state) {
                case 0:
                    // While hidden, the splash and loading states are held, so the menu can't
                    // appear and start music in the background.
                    if (!paused) {
                        try {
                            Thread.sleep(GameConstants.timeout);
                            setState((byte) 1);
                        } catch (Exception e) {
                        }
                    }
                    break;

                case 1:
                    if (!paused) {
                        try {
                            // Reloads the soft-key labels on each loading pass, so they are in
                            // place before state 2, whose paint reads them, is set.
                            softkeyLabels = resources.loadStrings("softkey");
                            // Each pass adds one and sleeps 1 ms, so loading takes about
                            // GameConstants.interval passes unless a key or tap sets loadProgress
                            // to the limit.
                            if (loadProgress < GameConstants.interval) {
                                loadProgress++;
                                Thread.sleep(1);
                                Thread.yield();
                            } else {
                                Thread.sleep(1);
                                Thread.yield();
                                SoundManager.getInstance().playBackground();
                                setState((byte) 2);
                                // The splash and logo are only shown in states 0 and 1, so they
                                // are dropped once the menu takes over.
                                logoImage = null;
                                splashImage = null;
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;

                case 5:
                    try {
                        // Moves scrollOffset up 2 pixels every 50 ms and wraps it back to 80 once
                        // it reaches -(3*screenHeight)+10; for a 320-pixel screen, that bound is
                        // -950.
                        if (scrollOffset > -(screenHeight * 3) + 10) {
                            scrollOffset -= 2;
                        } else {
                            scrollOffset = 80;
                        }
                        Thread.sleep(50);
                        Thread.yield();
                        repaint();
                        // Forces the queued repaint to finish before the next pass, keeping this
                        // loop at the 50 ms pace.
                        serviceRepaints();

                    } catch (Exception ex) {
                    }
                    repaint();
                    break;

                case 3:
                    raceScreen.update();
                    try {
                        // A race pass every 10 ms, as a phone's own speed paced it.
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final void setSelectedIndex(int index) {
        selectedIndex = index;
        repaint();
    }

    /**
     * Wraps the cursor in both directions: with 6 items, UP from 0 gives 5 and DOWN from 5 gives
     * 0. Other directions change nothing but still repaint; callers keep selectedIndex within
     * 0..items-1 by resetting it to 0 on screen changes.
     */
    public final void moveSelection(int dir, int items) {
        switch (dir) {
            case Canvas.UP:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = items - 1;
                }

                break;

            case Canvas.DOWN:
                selectedIndex++;
                if (selectedIndex == items) {
                    selectedIndex = 0;
                }

                break;
        }
        repaint();
    }

    /**
     * Central input handler: pointer handlers feed it synthetic key codes, and in state 3 it only
     * forwards to the race screen. FIRE, KEY_NUM5 and -6 all count as select, and -7 acts as back.
     */
    public final void keyPressed(int keyCode) {
        // Keys are ignored entirely if initialize failed, since the menu images and strings may be
        // missing.
        if (!initialized) {
            return;
        }
        int action = getGameAction(keyCode);
        switch (state) {
            case 1:
                // Any key during loading jumps the progress counter to its limit, so the run loop
                // switches to the menu on its next pass.
                loadProgress = GameConstants.interval;

                break;

            case 2:

                if (action == Canvas.FIRE
                        || keyCode == Canvas.KEY_NUM5
                        || keyCode == -6) {
                    switch (selectedIndex) {
                        case 0: //start
                            // Each start builds a fresh RaceScreen so no state from an earlier
                            // race carries over, and screenState 0 opens it on its first selection
                            // screen.
                            raceScreen = null;
                            raceScreen = new RaceScreen(this);
                            selectedIndex = 0;
                            setState((byte) 3);
                            if (raceScreen != null) {
                                raceScreen.screenState = 0;
                            }
                            break;

                        case 1: // options
                            selectedIndex = 0;
                            setState((byte) 4);
                            break;

                        case 2: // help
                            // Resets the auto-scroll position; helpScrollOffset is not reset here,
                            // and the state-5 back handler zeroes it on leaving.
                            scrollOffset = 80;
                            selectedIndex = 0;
                            helpLines = resources.loadStrings("help");
                            setState((byte) 5);
                            break;

                        case 3: // gallery
                            // In the lite build, the gallery entry opens the full-version notice
                            // instead of loading gallery images.
                            if (liteVersion) {
                                selectedIndex = 0;
                                fullVersionImage = loadImage("full_version");
                                setState((byte) 10);
                            } else {
                                galleryIndex = 0;
                                selectedIndex = 0;
                                galleryImage = loadImage("gallery" + (galleryIndex + 1));
                                setState((byte) 6);
                            }
                            break;

                        case 4: // about
                            selectedIndex = 0;
                            aboutLines = resources.loadStrings("about");
                            setState((byte) 7);
                            break;

                        case 5: // exit
                            setState((byte) 8);
                            break;
                    }
                    // Runs after every selection, exit included, so back from options, help,
                    // gallery, about or the exit screen returns to the main menu.
                    setReturnState((byte) 2);
                } else if (action == Canvas.UP
                        || action == Canvas.DOWN) {
                    moveSelection(action, mainButtonImages.length);
                }
                break;

            case 5:
                // Up and down in help scroll by 10 through handleKeyRepeat before the back key is
                // checked.
                handleKeyRepeat(keyCode);
                // Back leaves help: the text is released, drag and scroll state are reset for the
                // next visit, and the saved return state is restored before being cleared.
                if (keyCode == -7) {
                    if (helpLines != null) {
                        helpLines = null;
                    }
                    dragStartY = -1;
                    helpScrollOffset = 0;
                    // Order matters: returnState must be read before setReturnState clears it to
                    // -1.
                    setState(returnState);
                    setReturnState((byte) -1);
                }
                break;

            case 3:
                raceScreen.keyPressed(keyCode);
                break;

            case 4:

                if (action == Canvas.FIRE
                        || keyCode == Canvas.KEY_NUM5
                        || keyCode == -6) {
                    switch (selectedIndex) {
                        case 0:
                            // Selecting sound flips the sound manager, starts or stops the music
                            // to match, and persists "1" or "0" as record 1 so the next launch
                            // applies the same setting.
                            SoundManager.getInstance().toggleEnabled();
                            if (SoundManager.getInstance().isEnabled()) {
                                SoundManager.getInstance().playBackground();
                                settings.open("sound_status_dragrace");
                                settings.setRecord(1, "1");
                                settings.close();
                            } else {
                                SoundManager.getInstance().stopBackground();
                                settings.open("sound_status_dragrace");
                                settings.setRecord(1, "0");
                                settings.close();
                            }
                            break;
                        case 1:
                            try {
                                // Asks the platform to open a fixed store address; failures are
                                // only logged and the options screen stays.
                                midlet.platformRequest("http://store.ovi.mobi");
                            } catch (Exception e) {
                                System.out.println("Exception : " + e.toString());
                            }
                            break;
                    }
                } else if (action == Canvas.UP
                        || action == Canvas.DOWN) {
                    // Only two options rows (sound and store) are selectable, although five option
                    // images are loaded.
                    moveSelection(action, 2);
                } else if (keyCode == -7) {
                    selectedIndex = 0;
                    setState(returnState);
                    setReturnState((byte) -1);
                }
                break;

            case 7:
            case 10:
                // About and the full-version notice share one back handler that releases whichever
                // resource the screen loaded.
                if (keyCode == -7) {
                    if (aboutLines != null) {
                        aboutLines = null;
                    }
                    if (fullVersionImage != null) {
                        fullVersionImage = null;
                    }
                    setState(returnState);
                    setReturnState((byte) -1);
                }
                break;
            case 6:

                if (action == Canvas.LEFT
                        || keyCode == Canvas.KEY_NUM4) {
                    // Left steps back one image and loads gallery<index+1>, so from index 3 it
                    // loads gallery3; at index 0 the press does nothing.
                    if (galleryIndex > 0) {
                        galleryIndex--;
                        galleryImage = null;
                        if (galleryImage == null) {
                            galleryImage = loadImage("gallery" + (galleryIndex + 1));
                        }
                    }

                } else if (action == Canvas.RIGHT
                        || keyCode == Canvas.KEY_NUM6) {
                    // Right is capped at index 8, so gallery9 is the last image loaded.
                    if ((galleryIndex < 8)) {
                        galleryIndex++;
                        galleryImage = null;
                        if (galleryImage == null) {
                            galleryImage = loadImage("gallery" + (galleryIndex + 1));
                        }
                    }
                } else if (keyCode == -7) {
                    if (galleryImage != null) {
                        galleryImage = null;
                    }
                    selectedIndex = 0;
                    setState(returnState);
                    setReturnState((byte) -1);
                }
                break;

            case 8:
                if (action == Canvas.FIRE
                        || keyCode == -6) {
                    // Confirming from the pause menu's main-menu choice (returnState 9 and no
                    // exitPending) resets the race and returns to the main menu; every other route
                    // quits the application.
                    if (returnState == 9 && exitPending == false) {
                        setSelectedIndex(0);
                        raceScreen.resetRace();
                        setState((byte) 2);
                        setReturnState((byte) -1);
                        System.gc();
                    } else {
                        // Reached when confirming from the main menu's exit entry, or after back
                        // was pressed on the pause menu.
                        midlet.exitApp();
                    }
                } else if (keyCode == -7) {
                    // Back from an exit request raised on the pause menu returns to the pause menu
                    // and clears the flag; otherwise the saved return state is restored.
                    if (exitPending) {
                        setSelectedIndex(0);
                        setState((byte) 9);
                        setReturnState((byte) -1);
                        exitPending = false;
                    } else {
                        setSelectedIndex(0);
                        setState(returnState);
                        setReturnState((byte) -1);
                    }
                }

                break;

            case 9:
                if (action == Canvas.FIRE
                        || keyCode == Canvas.KEY_NUM5
                        || keyCode == -6) {
                    // Resume sets state 3 with screenState 7; options, help and main menu open
                    // their screens with this pause menu recorded as the return target below.
                    switch (selectedIndex) {
                        case 0: // resume
                            // Resuming places the two background sprites side by side, A at 0 and
                            // B at screenWidth. Movement flags are restored only when no countdown
                            // is active. For a gameMode other than 0, they are restored only when
                            // acceleratorUsed is also set.
                            exitPending = false;
                            selectedIndex = 0;
                            if (raceScreen.backgroundSpriteB != null) {
                                raceScreen.backgroundSpriteA.setRefPixelPosition(0, 0);
                                raceScreen.backgroundSpriteB.setRefPixelPosition(screenWidth, 0);
                            }
                            raceScreen.secondTickFlag = false;

                            if (raceScreen.gameMode == 0) {
                                if (!raceScreen.countdownActive) {
                                    raceScreen.opponentMoving = true;
                                }
                            } else if ((!raceScreen.countdownActive) && raceScreen.acceleratorUsed) {
                                if (raceScreen.serverRole) {
                                    raceScreen.backgroundScrolling = true;
                                    raceScreen.opponentAccelerating = true;
                                } else {
                                    raceScreen.backgroundScrolling = true;
                                    raceScreen.playerAccelerating = true;
                                }
                            }
                            setState((byte) 3);
                            raceScreen.screenState = 7;
                            SoundManager.getInstance().stopBackground();
                            break;
                        case 1: // option
                            selectedIndex = 0;
                            setState((byte) 4);
                            break;
                        case 2: // help
                            dragStartY = -1;
                            helpScrollOffset = 0;
                            helpLines = resources.loadStrings("help");
                            setState((byte) 5);
                            break;
                        case 3: // main menu
                            selectedIndex = 0;
                            setState((byte) 8);
                            break;

                    }
                    // Runs for every selection, resume included, so options, help and the exit
                    // screen come back to the pause menu, and returnState stays 9 while racing.
                    setReturnState((byte) 9);
                } else if (action == Canvas.UP
                        || action == Canvas.DOWN) {
                    moveSelection(action, resumeButtonImages.length);
                } else if (keyCode == -7) {
                    exitPending = true;
                    selectedIndex = 0;
                    setState((byte) 8);
                }
                break;
        }
        repaint();
    }

    /**
     * Draws only icons, never the label text: each argument is matched against the loaded labels
     * to choose the select, back, pause, pointer or exit icon in the bottom corners. A non-null
     * left label reads softkeyLabels up to index 6, so at least seven labels must be loaded.
     */
    public final void drawSoftkeys(Graphics g, String left, String right) {
        g.setColor(0xffffff);
        if (left != null) {
            // These checks are independent ifs, so a label equal to more than one entry draws each
            // matching icon in the same corner.
            if (left.equals(softkeyLabels[0])
                    || left.equals(softkeyLabels[2])) {
                g.drawImage(selectIcon, 5, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (left.equals(softkeyLabels[4])) {
                g.drawImage(backIcon, 5, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (left.equals(softkeyLabels[5])) {
                g.drawImage(pauseIcon, 5, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
            }
            // The right-pointer icon on the left corner is only shown once a race screen exists.
            if (left.equals(softkeyLabels[6]) && raceScreen != null) {
                g.drawImage(rightPointer, 5, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        // The right corner maps labels 2, 4, and 1 or 3 to the select, back and exit icons; other
        // labels draw nothing there.
        if (right != null) {
            if (right.equals(softkeyLabels[2])) {
                g.drawImage(selectIcon, screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
            }
            if (right.equals(softkeyLabels[4])) {
                g.drawImage(backIcon, screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
            }
            if (right.equals(softkeyLabels[1])
                    || right.equals(softkeyLabels[3])) {
                g.drawImage(exitIcon, screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    /**
     * Converts taps into key codes by hit-testing absolute pixel boxes that don't scale with the
     * screen size, then records the tap as the start of a drag.
     */
    protected final void pointerPressed(int x1, int y1) {
        int x = Math.abs(x1);
        int y = Math.abs(y1);
        // The bottom 35-pixel strip acts as two soft keys: the left 35 pixels send -6 (select) and
        // the right 35 pixels send -7 (back); a tap in between sends no key.
        if (y > (screenHeight - 35)) {
            if (x < 35) {
                keyPressed(-6);
            } else if (x > screenWidth - 35) {
                keyPressed(-7);
            }
            // soft key area only passes through while racing or on the race-over screen
            if (state == 3
                    && raceScreen.screenState != 7
                    && raceScreen.screenState != 8) {
                return;
            }
        }
        System.out.println("x = " + x + " y= " + y);
        // Saved for pointerDragged, which only scrolls once the finger has moved more than 10
        // pixels from here.
        pressY = y;
        // Only the first matching state branch runs for a tap, and state 3 is further split by the
        // race screen's screenState.
        if (state == 1) {
            if (x < screenWidth && x > 0 && y < screenHeight && y > 0) {
                loadProgress = GameConstants.interval;
            }
        } else if (state == 0) {
            try {
                Thread.sleep(GameConstants.timeout);
                setState((byte) 1);
            } catch (Exception e) {
            }
        } else if (state == 2) {
            // Six main-menu rows, x 40..200, each about 30 to 35 pixels tall from y 30 to 290; a
            // hit sets the cursor and sends KEY_NUM5, so the tap selects immediately.
            if (x < 200
                    && x > 40
                    && y < 65
                    && y > 30) {
                selectedIndex = 0;
                keyPressed(KEY_NUM5);
            } else if (x < 200
                    && x > 40
                    && y < 105
                    && y > 75) {
                selectedIndex = 1;
                keyPressed(KEY_NUM5);
            } else if (x < 200
                    && x > 40
                    && y < 150
                    && y > 120) {
                selectedIndex = 2;
                keyPressed(KEY_NUM5);
            } else if (x < 200
                    && x > 40
                    && y < 195
                    && y > 165) {
                selectedIndex = 3;
                keyPressed(KEY_NUM5);
            } else if (x < 200
                    && x > 40
                    && y < 240
                    && y > 210) {
                selectedIndex = 4;
                keyPressed(KEY_NUM5);
            } else if (x < 200
                    && x > 40
                    && y < 290
                    && y > 255) {
                selectedIndex = 5;
                keyPressed(KEY_NUM5);
            }

        } else if (state == 4) {
            // Options boxes: the sound plate at x 125..210, y 105..155 and the store button at x
            // 50..180, y 180..210, both selected through KEY_NUM5.
            if (x < 210
                    && x > 125
                    && y < 155
                    && y > 105) {
                selectedIndex = 0;
                keyPressed(KEY_NUM5);
            } else if (x < 180
                    && x > 50
                    && y < 210
                    && y > 180) {
                selectedIndex = 1;
                keyPressed(KEY_NUM5);
            }
        } else if (state == 6) {
            // The gallery uses only x: a tap at 30 or less goes back, 210 or more goes forward,
            // and anything between returns early, leaving dragStartY unchanged.
            if (x <= 30) {
                keyPressed(Canvas.KEY_NUM4);
            } else if (x < 210) {
                return;
            } else {
                keyPressed(Canvas.KEY_NUM6);
            }
            repaint();
        } else if (state == 9) {

            // Pause-menu boxes, the first wider (x 50..185) than the other three (x 65..175), in
            // rows from y 60 to 245.
            if (x < 185
                    && x > 50
                    && y < 90
                    && y > 60) {
                selectedIndex = 0;
                keyPressed(KEY_NUM5);
            } else if (x < 175
                    && x > 65
                    && y < 145
                    && y > 110) {
                selectedIndex = 1;
                keyPressed(KEY_NUM5);
            } else if (x < 175
                    && x > 65
                    && y < 195
                    && y > 160) {
                selectedIndex = 2;
                keyPressed(KEY_NUM5);
            } else if (x < 175
                    && x > 65
                    && y < 245
                    && y > 210) {
                selectedIndex = 3;
                keyPressed(KEY_NUM5);
            }

        } else if (state == 3
                && raceScreen.screenState == 0) {

            // In race screenStates 0 and 1, two rows at y 125..165 and 185..220 set this canvas's
            // selectedIndex and forward KEY_NUM5 to the race screen.
            if (x < 215
                    && x > 25
                    && y < 165
                    && y > 125) {
                selectedIndex = 0;
                raceScreen.keyPressed(KEY_NUM5);
            } else if (x < 215
                    && x > 25
                    && y < 220
                    && y > 185) {
                selectedIndex = 1;
                raceScreen.keyPressed(KEY_NUM5);
            }
        } else if (state == 3
                && raceScreen.screenState == 1) {
            if (x < 215
                    && x > 25
                    && y < 165
                    && y > 125) {
                selectedIndex = 0;
                raceScreen.keyPressed(KEY_NUM5);
            } else if (x < 215
                    && x > 25
                    && y < 220
                    && y > 185) {
                selectedIndex = 1;
                raceScreen.keyPressed(KEY_NUM5);
            }
        } else if (state == 3
                && raceScreen.screenState == 9) {
            if (x < 215
                    && x > 25
                    && y < 165
                    && y > 125) {
                selectedIndex = 0;
                // Before forwarding on race screen 9, all sound stops and suppressPause is set, so
                // later visibility changes no longer touch sound or switch to pause.
                SoundManager.getInstance().stopAll();
                suppressPause = true;
                raceScreen.keyPressed(KEY_NUM5);
            } else if (x < 215
                    && x > 25
                    && y < 220
                    && y > 185) {
                selectedIndex = 1;
                SoundManager.getInstance().stopAll();
                suppressPause = true;
                raceScreen.keyPressed(KEY_NUM5);
            }
        } else if (state == 3
                && raceScreen.screenState == 2) {
            // On race screenStates 2 to 4, a left arrow box (x 5..35) sends KEY_NUM4, a right box
            // (x 210..240) sends KEY_NUM6 and the centre box sends KEY_NUM5; the arrow boxes are
            // tested first.
            if (x < 35
                    && x > 5
                    && y < 225
                    && y > 175) {
                raceScreen.keyPressed(Canvas.KEY_NUM4);
            } else if (x < 240
                    && x > 210
                    && y < 225
                    && y > 175) {
                raceScreen.keyPressed(Canvas.KEY_NUM6);
            } else if (x < 200
                    && x > 40
                    && y < 220
                    && y > 155) {
                raceScreen.keyPressed(KEY_NUM5);
            }
        } else if (state == 3
                && raceScreen.screenState == 3) {
            if (x < 35
                    && x > 5
                    && y < 225
                    && y > 175) {
                raceScreen.keyPressed(Canvas.KEY_NUM4);
            } else if (x < 240
                    && x > 210
                    && y < 225
                    && y > 175) {
                raceScreen.keyPressed(Canvas.KEY_NUM6);
            } else if (x < 200
                    && x > 40
                    && y < 220
                    && y > 155) {
                raceScreen.keyPressed(KEY_NUM5);
            }
        } else if (state == 3
                && raceScreen.screenState == 4) {
            if (x < 35
                    && x > 5
                    && y < 225
                    && y > 175) {
                raceScreen.keyPressed(Canvas.KEY_NUM4);
            } else if (x < 240
                    && x > 210
                    && y < 225
                    && y > 175) {
                raceScreen.keyPressed(Canvas.KEY_NUM6);
            } else if (x < 200
                    && x > 40
                    && y < 220
                    && y > 155) {
                raceScreen.keyPressed(KEY_NUM5);
            }
        } else if (state == 3
                && raceScreen.screenState == 6) {
            // On race screen 6, a tap anywhere strictly inside the screen sends KEY_NUM5.
            if (x < screenWidth
                    && x > 0
                    && y < screenHeight
                    && y > 0) {
                raceScreen.keyPressed(KEY_NUM5);
            }
        } else if (state == 3
                && raceScreen.screenState == 7) {
            // During a replay, taps on the racing screen are ignored, both here and in
            // pointerReleased.
            if (raceScreen.replaying) {
                return;
            }
            // The two racing boxes are tested independently: bottom right (x 200..235) sends
            // KEY_NUM5 and bottom left (x 35..75) sends KEY_NUM2. pointerReleased sends the
            // matching releases for the same boxes.
            if (x < 235
                    && x > 200
                    && y < 315
                    && y > 260) {
                raceScreen.keyPressed(KEY_NUM5);
            }
            // Together with the box above, this lets both controls be pressed from a single tap
            // position only if the boxes overlapped, which they do not.
            if (x < 75
                    && x > 35
                    && y < 315
                    && y > 270) {
                raceScreen.keyPressed(Canvas.KEY_NUM2);
            }
        } else if (state == 3
                && raceScreen.screenState == 8) {
            // This race screen has two layouts of three rows. While neither raceWon nor
            // tournamentWon is set, rows span x 45..195 and y 165..195, 205..240 and 245..280; the
            // subtractions spell out those bounds. After a win, the rows move to y 190..215,
            // 225..250 and 255..285.
            if (!raceScreen.tournamentWon && !raceScreen.raceWon) {
                if (x < 240 - 45
                        && x > 220 - 175
                        && y < 215 - 20
                        && y > 180 - 15) {
                    selectedIndex = 0;
                    raceScreen.keyPressed(KEY_NUM5);
                } else if (x < 240 - 45
                        && x > 220 - 175
                        && y < 250 - 10
                        && y > 215 - 10) {
                    selectedIndex = 1;
                    raceScreen.keyPressed(KEY_NUM5);
                } else if (x < 240 - 45
                        && x > 220 - 175
                        && y < 285 - 5
                        && y > 250 - 5) {
                    selectedIndex = 2;
                    raceScreen.keyPressed(KEY_NUM5);
                }
            } else {
                if (x < 195
                        && x > 45
                        && y < 215
                        && y > 190) {
                    selectedIndex = 0;
                    raceScreen.keyPressed(KEY_NUM5);
                } else if (x < 195
                        && x > 45
                        && y < 250
                        && y > 225) {
                    selectedIndex = 1;
                    raceScreen.keyPressed(KEY_NUM5);
                } else if (x < 195
                        && x > 45
                        && y < 285
                        && y > 255) {
                    selectedIndex = 2;
                    raceScreen.keyPressed(KEY_NUM5);
                }
            }
        }
        // Reached by every tap except those that return early, so the next drag in help measures
        // from this point.
        dragStartY = y;

    }

    /**
     * Completes the press and release pairing for the race controls: in race screen 7, releases
     * over the same two boxes are forwarded as key releases, then the drag origin is cleared.
     */
    protected final void pointerReleased(int x1, int y1) {
        int x = Math.abs(x1);
        int y = Math.abs(y1);
        // Same bottom-strip filter as pointerPressed: during a race outside screenStates 7 and 8,
        // releases there are dropped.
        if (y > (screenHeight - 35)) {
            if (state == 3
                    && raceScreen.screenState != 7
                    && raceScreen.screenState != 8) {
                return;
            }
        }
        if (state == 3
                && raceScreen.screenState == 7) {
            if (raceScreen.replaying) {
                return;
            }
            if (x < 235
                    && x > 200
                    && y < 315
                    && y > 260) {
                handleKeyRelease(KEY_NUM5);
            }
            if (x < 75
                    && x > 35
                    && y < 315
                    && y > 270) {
                handleKeyRelease(Canvas.KEY_NUM2);
            }
        }
        // Both drag fields are reset here, so a drag needs a fresh press before help scrolls
        // again.
        pressY = y;
        dragStartY = -1;
    }

    /**
     * Scrolls help by the finger's movement since the last drag point, inside a fixed 1200-pixel
     * content height.
     */
    protected final void pointerDragged(int x, int y) {
        // Ignores drags within 20 pixels of the top and bottom edges and movements of 10 pixels or
        // less from the press point.
        if (state == 5 && y > 20 && y < screenHeight - 20 && Math.abs(pressY - y) > 10) {
            int height = 1200;
            // Moving the finger up gives a positive difference and scrolls further down the text:
            // with dragStartY 200 and y 170, the offset grows by 30.
            int yDiff = dragStartY - y;
            if (height > getHeight()) {
                helpScrollOffset += yDiff;
            }
            // Clamped to 0..1200 - getHeight(); on a 320-pixel screen, that is 0..880, the same
            // upper limit the key handler uses.
            if (helpScrollOffset < 0) {
                helpScrollOffset = 0;
            } else if (helpScrollOffset + getHeight() > height) {
                helpScrollOffset = height - getHeight();
            }
            dragStartY = y;
        }
    }

    /**
     * Called when the Canvas is in the foreground; stops or plays songs, and
     * reverts from PAUSED to RUNNING.
     */
    public final void showNotify() {
        // Acts only on a real transition back to visible; suppressPause returns after clearing
        // paused, so the run loop's splash and loading steps still resume.
        if (paused) {
            paused = false;
            if (suppressPause) {
                return;
            }
            // Outside splash and loading, with a race screen that isn't on screenState 8, music
            // restarts, except on race screen 7, where sound 1 plays again only during a replay.
            if (!(state == 0
                    || state == 1)
                    && raceScreen != null
                    && !(raceScreen.screenState == 8)) {
                if (state == 3
                        && (raceScreen.screenState == 7)) {
                    if (raceScreen.replaying) {
                        SoundManager.getInstance().playSound(1);
                    }
                } else {
                    SoundManager.getInstance().playBackground();
                }
            } else if (state == 9) {
                // Reached only when the first test fails with state 9, that is when the race
                // screen is null or on screenState 8.
                SoundManager.getInstance().playBackground();
            }
        }
    }

    /**
     * Called when the Canvas is on the background; stops or plays songs, and
     * reverts from RUNNING to PAUSED.
     */
    public final void hideNotify() {
        // On a transition to hidden, paused is always set first so the run loop halts splash and
        // loading even when suppressPause skips the rest.
        if (!paused) {
            paused = true;
            if (suppressPause) {
                return;
            }
            // Hiding during a live race (screen 7, not replaying) stops the opponent and opens the
            // pause menu; music stops either way.
            if (state == 3
                    && raceScreen != null
                    && raceScreen.screenState == 7) {
                if (!raceScreen.replaying) {
                    raceScreen.opponentMoving = false;
                    setState((byte) 9);
                }
                SoundManager.getInstance().stopBackground();
            } else if (!(state == 0
                    || state == 1)
                    && raceScreen != null
                    && !(raceScreen.screenState == 8)) {
                // Any other state past loading, with a race screen not on screenState 8, just
                // stops the music.
                SoundManager.getInstance().stopBackground();
            }
        }
    }

    /**
     * Steps the help offset by 10 per press, checking the bound before each step, so from 0 the
     * offset moves in tens up to 880; in race screen 7, the key is forwarded to the race screen
     * instead.
     */
    public final void handleKeyRepeat(int keyCode) {
        int action = getGameAction(keyCode);
        if (state == 5) {
            if (action == Canvas.UP) {
                if (helpScrollOffset > 0) {
                    helpScrollOffset -= 10;
                }
            } else if (action == Canvas.DOWN) {
                if (helpScrollOffset < 880) {
                    helpScrollOffset += 10;
                }
            }
        } else if (state == 3 && raceScreen != null && raceScreen.screenState == 7) {
            // Only state 5 calls this from keyPressed, so this branch runs only when another
            // caller invokes the method.
            raceScreen.keyPressed(keyCode);
        }
    }

    /**
     * Forwards releases to the race screen only in state 3 with a race screen present;
     * pointerReleased uses it for the race-screen-7 controls.
     */
    public final void handleKeyRelease(int keyCode) {
        if (state == 3 && raceScreen != null) {
            raceScreen.keyReleased(keyCode);
        }
    }
}
