/*
 * Runs a six-runner horse race betting screen as a frame-driven state machine, in which update()
 * draws the scene for the current screenState and each state routine moves to the next by
 * assigning screenState. The key and pointer handlers only move focus and run button actions on
 * the list (state 0), bet screen (10) and result card (12). The race command is sent from state 14
 * and the newgame command from state 13; both wait in state 1 until onResponse parses the reply,
 * which either refills the per-horse arrays and list texts or builds the race animation from the
 * placings. Offline, buildLocalResponse writes a reply in the same tilde-separated format from
 * random values and the current bets. Nearly every field is static and shared across these
 * methods, so the constructor must run first to build the menus, timers and ProgressBar objects
 * that all other methods dereference.
 */
package game.actions;

import engine.net.CommandListener;
import engine.core.EventTimer;
import engine.net.HttpConnector;
import engine.core.RandomSource;
import engine.core.ResponseReader;
import engine.ui.Assets;
import engine.ui.ButtonGroup;
import engine.ui.ClipState;
import engine.ui.Constants;
import engine.ui.GameCanvas;
import engine.ui.Hotspot;
import engine.ui.ProgressBar;
import engine.ui.TextLabel;
import engine.ui.TextScroller;
import game.Boot;
import game.org.GameAssets;
import game.org.MenuItem;
import game.org.RaceConfig;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Horse racing game screen. Handles the race animation, the betting screens,
 * the scrolling scenery and weather, and the screen state machine.
 */
public final class RaceScreen extends GameCanvas implements CommandListener {

    /** Softkey bar of the horse list. */
    public static ButtonGroup topMenu;
    /** Buttons of the bet screen. */
    public static ButtonGroup betMenu;
    /** Softkey bar of the result screen. */
    private static ButtonGroup resultMenu;

    /** Current player credit balance. */
    public static int credits;
    /** Formatted total stake text for display. */
    public static String totalStakeText = "";
    /** Formatted win amount text for result display. */
    private static String winAmountText = "";
    /** Stake amount for each bet level. */
    public static int[] payouts = {50, 100, 200, 300, 400, 500, 1000, 1500, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000};
    /** Minimum stake allowed. */
    private static int minStake = 50;
    /** Maximum stake allowed. */
    private static int maxStake = 10000;
    /** Today weather condition. */
    private static String weather = GameAssets.weatherNames[0];
    /** Today ground condition. */
    private static String going = GameAssets.goingNames[0];
    /** Per-horse betting levels: {betLevel, eachWayFlag} for 6 horses. */
    public static int[][] betLevels = new int[6][2];
    /** Per-horse odds: {numerator, denominator} for 6 horses. */
    private static int[][] horseOdds = new int[6][2];
    /** Per-horse names. */
    private static String[] horseNames = new String[6];
    /** Per-horse ratings, three values each, for 6 horses. */
    public static int[][] horseStats = new int[6][3];
    /** Per-horse form: five past runs of {jockey, going, position} for 6 horses. */
    public static String[][][] horseForms = new String[6][5][3];
    /** Per-horse jockey names. */
    public static String[] horseJockeys = new String[6];
    /** Per-horse draw positions. */
    public static int[] horseDraws = new int[6];

    /** Current screen state machine position. */
    public static int screenState;
    /** Last HTTP request command sent. */
    private static String lastRequest = "";
    /** Random number generator for game engine events and simulation. */
    private static RandomSource random = new RandomSource();

    /** General-purpose EventTimer for all animation and timing events. */
    public static EventTimer timers;
    /** Frame of the loading animation. */
    private static int loadingFrame = 0;
    /** Step of the loading animation (1=forward, -1=backward). */
    private static int loadingStep = 1;

    /** Horse position animations, one per runner. */
    public static ProgressBar[] horseSprites = new ProgressBar[6];
    /** Horse pace curves, one per runner. */
    public static int[][] paceCurves = new int[6][];
    /** Track scroll animation (0 to 1500). */
    public static ProgressBar trackScroll;
    /** Horizontal pan offset while the field runs off screen. */
    static int finishX;
    /** Slide animation of the softkey bars (online only). */
    public static ProgressBar softkeySlide;
    /** Slide-in animations of the horse list rows (online only). */
    public static ProgressBar[] rowSlides = new ProgressBar[6];
    /** Y positions for each horse lane on the track. */
    private static int[] laneY = new int[6];
    /** Countdown timer before race start. */
    private static int countdown;
    /** Current animation frame index for sprite rendering. */
    private static int frame;
    /** Blink phase of the replay icon (0=hidden, 1=visible). */
    private static int replayBlink;
    /** Scroll frame captured near the end of the race, used to start the replay. */
    public static int raceOffset;
    /** Tree sprite positions {x, y offset, frame}, nearer layer. */
    private static int[][] treesNear;
    /** Tree sprite positions {x, y offset, frame}, farther layer. */
    private static int[][] treesFar;
    /** Finish distance offsets per horse (0 for the winner). */
    public static int[] horseOffsets = new int[6];
    /** Index of the winning horse. */
    private static int leaderIndex;
    /** Index of the horse finishing last. */
    private static int rearmostIndex;
    /** Height of the horse sprite. */
    private static int horseHeight;
    /** Width of a single horse sprite frame. */
    private static int frameWidth;
    /** Center offset of a horse sprite frame. */
    public static int halfWidth;
    /** Frames per jockey silk row in sprite 28. */
    private static int silkStride;
    /** Per-lane jockey silk row. */
    private static int[] silkRows = new int[6];
    /** Winner arrow vertical bob offset. */
    private static int bobOffset = 0;
    /**
     * Upper limit of bobOffset: when timer 8 pushes the offset to this value, bobDir flips to -1
     * so the arrows sink again.
     */
    private static int bobMax = 5;
    /**
     * Step added to bobOffset on each firing of timer 8 in states 5 and 6; it is reset to +1 once
     * bobOffset drops below 1, so with bobMax 5 the offset cycles 0,1,...,5,4,...,0.
     */
    private static int bobDir = 1;
    /** Sky tile, chosen by weather. */
    private static Image skyTile;
    /** Extra drift of the sky tile. */
    private static int skyDrift = 0;
    /** Ground tile, chosen by going. */
    private static Image groundTile;

    /** Horse selection list (6 runners). */
    public static ButtonGroup horseList;
    /** More-info list on the bet screen. */
    public static ButtonGroup moreInfoList;
    /** Saved menuY position for list/results screen restoration. */
    private static int savedMenuY;

    /** Day scroller for race conditions ticker text. */
    private static TextScroller ticker;
    /** Horse name scroller for names wider than menu width. */
    public static TextScroller nameTicker;
    /** Scroller of the selected horse's description on the bet screen. */
    public static TextScroller descriptionTicker;
    /** Ticker scroll speed (pixels per frame). */
    public static int tickerSpeed;
    /** Winning amount flash counter for "WIN" text blinking. */
    private static int winFlash = 0;

    /** Rain drop positions. */
    private static int[][] rainDrops;
    /** Horizontal rain offset. */
    private static int rainX;
    /** Vertical rain offset. */
    private static int rainY;
    /** Bounds of the more-info button. */
    private static int infoX, infoY, infoWidth, infoHeight;
    /** Gradient of the more-info button. */
    private static int[] moreInfoColors;

    /**
     * Builds every shared object the static helpers use: the three button groups, the timer bank,
     * the horse, track, slide and row ProgressBars, scenery positions, lane geometry and the horse
     * list. Because these fields are static, constructing a second screen replaces the objects
     * seen by all static methods.
     */
    public RaceScreen() {
        // loadStep 0 together with screenState 0 is the condition onEnter tests before sending the
        // first "refresh"; buildLocalResponse sets loadStep to 1 so later entries skip it.
        GameAssets.loadStep = 0;
        screenState = 0;

        // Offline, the expanded row height equals the 25 used for collapsed rows everywhere else,
        // so the selected row does not grow.
        if (RaceConfig.offline) {
            Boot.itemHeight = 25;
        }

        // Softkeys of the horse list
        topMenu = new ButtonGroup(2);
        // Both softkeys start disabled and unplaced; onResponse enables item 1 after each refresh
        // or newgame reply, and state 14 disables both again while the race request is out.
        topMenu.add(new Hotspot(44), RaceConfig.positions[0], 227);
        topMenu.add(new Hotspot(0), RaceConfig.positions[3], 227);
        topMenu.items[0].action = new StateAction(this, 0);
        topMenu.items[0].enabled = false;
        topMenu.items[1].action = new game.menu.CancelAction();
        topMenu.items[1].enabled = false;

        // Buttons of the bet screen
        betMenu = new ButtonGroup(5);
        // Index layout matters to the navigation in onKeyUp: 0 and 4 are the softkeys on row y
        // 227, while 1, 2 and 3 are frames of sprite 28 on row y 88; button 3 shares the spot
        // where drawEachWayMark draws its mark.
        betMenu.add(new Hotspot(2), RaceConfig.positions[0], 227);
        betMenu.add(new Hotspot(28, 30), 75, 88);
        betMenu.add(new Hotspot(28, 31), 175, 88);
        betMenu.add(new Hotspot(28, 32), 215, 88);
        betMenu.add(new Hotspot(23), RaceConfig.positions[3], 227);
        // Each button gets its own StateAction number; onKeyUp runs these actions through
        // items[i].action.run() when a key is released or a button is released by pointer.
        betMenu.items[0].action = new StateAction(this, 2);
        betMenu.items[0].enabled = false;
        betMenu.items[1].action = new StateAction(this, 4);
        betMenu.items[1].enabled = true;
        betMenu.items[2].action = new StateAction(this, 5);
        betMenu.items[2].enabled = true;
        betMenu.items[3].action = new StateAction(this, 6);
        betMenu.items[3].enabled = true;
        betMenu.items[4].action = new StateAction(this, 3);
        betMenu.items[4].enabled = true;
        betMenu.limits[3] = Assets.height;
        // Button 1 is the first focused button; updateBetButtons keeps it enabled while the chosen
        // level's payout is below the top entry of payouts.
        betMenu.select(1, true);

        // Softkeys of the result screen
        resultMenu = new ButtonGroup(2);
        resultMenu.add(new Hotspot(2), RaceConfig.positions[0], 227);
        resultMenu.add(new Hotspot(45), RaceConfig.positions[3], 227);
        resultMenu.items[0].action = new StateAction(this, 7);
        resultMenu.items[0].enabled = true;
        resultMenu.items[1].action = new StateAction(this, 8);
        resultMenu.items[1].enabled = true;
        resultMenu.layout();

        // Initialize game state timers
        timers = new EventTimer(13);
        timers.set(0, 50L);   // header
        timers.set(1, 10L);   // header
        timers.set(2, 100L);  // loading animation
        timers.set(3, 1000L);   // countdown timer
        timers.set(5, 500L);   // replay icon blink
        timers.set(7, 50L); // ticker scroll
        timers.set(8, 50L); // winner arrow bob
        timers.set(9, 200L);   // WIN text flash
        timers.set(10, 25L);  // background drift
        timers.set(11, 50L); // name scroll
        timers.set(12, 25L);  // rain

        // Create horse progress ProgressBars — one per runner
        for (int i = 0; i < horseSprites.length; i++) {
            // Placeholder bars only: onResponse replaces every entry on race-ok before state 2,
            // the first state that reads them, can be reached.
            horseSprites[i] = new ProgressBar(
                    new int[][]{
                        {Assets.width, 0}
                    },
                    new int[]{
                        0, 0, 33, 33, 66, 66, 100, 100
                    }, 1);
            horseSprites[i].setState(0);
        }

        // Track scrolling ProgressBar
        trackScroll = new ProgressBar(
                new int[][]{
                    {0, 1500}
                },
                15000);
        // The 0 to 1500 range is the course length that drawScene spreads its distance posts over
        // and uses to place the finish line, and that the tree x positions are drawn from.
        trackScroll.setState(0);

        // Softkey bar slide (online only)
        if (!RaceConfig.offline) {
            // The softkey bar slides between 227 plus the height of sprite 6 and the button row at
            // 227; each frame its value is copied into cells[..][1] of whichever button group is
            // on screen, and every use is guarded by the offline check because the field is null
            // offline.
            softkeySlide = new ProgressBar(
                    new int[][]{
                        {227 + Assets.spriteHeight(6), 227}
                    },
                    200);
            softkeySlide.setState(0);

            // Per-horse list animation (online only)
            for (int i = 0; i < rowSlides.length; i++) {
                // Each row slides in from the right edge to x 5; the delay of i * 150 staggers the
                // rows, so row 5 starts 750 after row 0, and the last row finishing is what
                // updateBetting and state 14 wait for.
                rowSlides[i] = new ProgressBar(
                        new int[][]{
                            {Assets.width, 5}
                        },
                        300);
                // Row 5 has the longest delay, which is why the code tests only
                // rowSlides[rowSlides.length - 1].isComplete() to know that all rows have arrived.
                rowSlides[i].setDelay(i * 150);
                rowSlides[i].setState(1);
            }
        } else {
            softkeySlide = null;
            // With rowSlides null offline, every loop over it sits behind a !RaceConfig.offline
            // test, and state 14 relies on the short-circuit of RaceConfig.offline || ... to avoid
            // indexing it.
            rowSlides = null;
        }

        // Random background sprites
        treesNear = new int[30][3];
        // Thirty sprites per layer with x drawn within the 1500 course; drawScene scrolls
        // treesNear at a quarter of the forward distance and draws it first, then treesFar at a
        // third, painted over it.
        treesFar = new int[30][3];
        for (int i = 0; i < treesNear.length; i++) {
            treesNear[i][0] = random.nextInt(1500);  // random x position
            treesNear[i][1] = random.nextInt(6);     // random y offset
            treesNear[i][2] = random.nextInt(Assets.keys[24].length());  // sprite frame index
            treesFar[i][0] = random.nextInt(1500);    // random x position
            treesFar[i][1] = random.nextInt(3);     // random y offset
            treesFar[i][2] = random.nextInt(Assets.keys[24].length());  // sprite frame index
        }

        // Default race conditions
        weather = GameAssets.weatherNames[random.nextInt(GameAssets.weatherNames.length)];
        // Random placeholders for the first frames; onResponse replaces weather and going with the
        // values from each refresh or newgame reply and picks the tiles again by the same rule.
        going = GameAssets.goingNames[random.nextInt(GameAssets.goingNames.length)];

        // Set sky tile based on weather
        skyTile = weather.equals(GameAssets.weatherNames[0]) ? GameAssets.sunnySkyImage : GameAssets.rainSkyImage;
        // The first weather name selects the sunny sky and any other name the rain sky; scrollRain
        // and drawWinnerCard only draw rain when the weather equals weatherNames[1].
        skyDrift = 0;

        // Set infield tile based on going
        groundTile = going.equals(GameAssets.goingNames[0]) ? GameAssets.softGroundImage : GameAssets.firmGroundImage;

        // Calculate lane Y positions
        int h = skyTile.getHeight();
        // Lanes begin at the top of the upper fence, which is sky height minus post height, and
        // share the space down to y 190, where drawNearRail draws the near rail, less a quarter of
        // that rail's height. Example: sky 100, post 20, lower fence 40 gives fenceH 10, innerH
        // 80, totalFenceH 100, spacing 16 and lanes at 80, 96, ..., 160.
        int fenceH = GameAssets.fenceLowerImage.getHeight() >> 2;
        int postH = GameAssets.fenceUpperImage.getHeight();
        int innerH = h - postH;
        int totalFenceH = 190 - fenceH - innerH;
        int spacing = totalFenceH / laneY.length;
        for (int i = 0; i < laneY.length; i++) {
            laneY[i] = h - postH + i * spacing;
        }
        // A frame is the sprite width divided by the length of its key string, which the code
        // treats as the frame count; a 240-pixel strip with 6 frames gives frameWidth 40 and
        // halfWidth 20, the inset used for the start x and the finish line.
        horseHeight = Assets.spriteHeight(16);
        frameWidth = Assets.images[16].getWidth();
        frameWidth /= Assets.keys[16].length();   // width of single frame
        halfWidth = frameWidth >> 1; // center offset for frame
        frame = 0;
        countdown = 4;

        // Create horse selection list: 6 runners
        horseList = new ButtonGroup(6);
        // Six rows whose action is StateAction 1; row 0 starts selected and expanded to
        // Boot.itemHeight, and savedMenuY keeps the resulting ButtonGroup.menuY so leaving the
        // list through softkey 4 or a type-0 softkey can put it back.
        horseList.add(new MenuItem(0, "", "", "", ""), 0, horseList.count);
        horseList.add(new MenuItem(1, "", "", "", ""), 0, horseList.count);
        horseList.add(new MenuItem(2, "", "", "", ""), 0, horseList.count);
        horseList.add(new MenuItem(3, "", "", "", ""), 0, horseList.count);
        horseList.add(new MenuItem(4, "", "", "", ""), 0, horseList.count);
        horseList.add(new MenuItem(5, "", "", "", ""), 0, horseList.count);
        for (int i = 0; i < horseList.count; i++) {
            horseList.items[i].enabled = true;
            horseList.items[i].action = new StateAction(this, 1);
        }
        horseList.select(0, true);
        horseList.items[0].height = Boot.itemHeight;
        horseList.limits[3] = 166;
        horseList.reset();
        horseList.setLayout(5, 0);
        horseList.animateTo(45, 1);
        horseList.layout();
        savedMenuY = ButtonGroup.menuY;

        // Horse menu item progress bar (online only)
        if (!RaceConfig.offline) {
            // Runs from the collapsed height 25 to Boot.itemHeight; onEnter and the list movement
            // keys call reset then setState(1) each time the selected row changes.
            MenuItem.progress = new ProgressBar(
                    new int[][]{
                        {25, Boot.itemHeight}
                    },
                    400);
            MenuItem.progress.setState(1);
        }
        MenuItem.gradient(13413192, 16702582, 16);

        // Calculate post frame stride
        silkStride = Assets.keys[28].length() / Assets.columns[28];

        // Rain drop positions (online only)
        if (!RaceConfig.offline) {
            // One drop per five pixels of width, e.g. 64 drops on a 320-pixel screen; drawRain
            // shifts all of them by one shared offset, so the random spread is fixed for the
            // screen's lifetime.
            rainDrops = new int[Assets.width / 5][2];
            for (int i = 0; i < rainDrops.length; i++) {
                rainDrops[i][0] = random.nextInt(Assets.width);
                rainDrops[i][1] = random.nextInt(Assets.height);
            }
            rainX = 0;
            rainY = 0;
        } else {
            rainDrops = null;
        }

        // The button is centred, padded 5 pixels on each side of the text and placed at y 211;
        // isMoreInfoTapped works out its own hit box from the screen height instead of reading
        // these fields, so moving the drawn button does not move the tap area.
        int w = Assets.stringWidth("# more info", 27);
        infoX = (Assets.width >> 1) - (w >> 1) - 5;
        infoY = 211;
        infoWidth = w + 10;
        infoHeight = Assets.spriteHeight(27) + 4;
        moreInfoColors = MenuItem.gradient(6710886, 0, Assets.spriteHeight(27));

        // Integer.parseInt throws NumberFormatException if the property holds anything but an
        // integer; with the property absent the default "2" applies.
        tickerSpeed = Integer.parseInt(ClipState.getProperty("TickerSpeed", "2"));

    }

    // ========== GAME UPDATE LOOP ==========

    public final void update() {
        // Reset drawing state
        Assets.graphics.translate(-Assets.graphics.getTranslateX(),
                -Assets.graphics.getTranslateY());
        // With the translate above, this clears any offset or clip left by the previous frame,
        // notably the translate(5, 153) that drawWinnerCard leaves in place after drawing the
        // winner's row.
        Assets.graphics.setClip(0, 0, Assets.width, Assets.height);
        Assets.redraw = true;

        // Each case draws the whole frame for its state; the race and transition routines return
        // at once, and the next state is chosen by the routines themselves assigning screenState.
        switch (screenState) {
            case 0:
                updateBetting();
                // The list is still drawn on the frame in which an open dialog is closed; the
                // return only skips the rest of update().
                if (RaceConfig.dialogOpen != 0) {
                    RaceConfig.closeDialog();
                    return;
                }
                break;
            // Loading state: stays here until onResponse or onError assigns screenState after a
            // request from onEnter, state 13 or state 14.
            case 1:
                drawBackdrop();
                // The caption sits one text height above the centre and the spinner half a text
                // height below it.
                int h = Assets.spriteHeight(0);
                Assets.drawText(0, "LOADING",
                        Assets.width >> 1, (Assets.height >> 1) - h, Graphics.HCENTER | Graphics.TOP);
                int w = Assets.images[26].getWidth();
                w /= Assets.keys[26].length();
                // First half of the cycle: frames 0 to count-1 play forwards without mirroring.
                if (loadingFrame < Assets.keys[26].length()) {
                    Assets.graphics.drawRegion(Assets.images[26],
                            loadingFrame * w, 0, w, Assets.spriteHeight(26), Sprite.TRANS_NONE,
                            Assets.width >> 1, (Assets.height >> 1) + (h >> 1), Graphics.HCENTER | Graphics.TOP);
                } else {
                    // The second half of the cycle plays the frames backwards and mirrored: with
                    // 4 frames, ticks 4..7 show frames 3..0.
                    Assets.graphics.drawRegion(Assets.images[26],
                            ((Assets.keys[26].length() << 1) - 1 - loadingFrame) * w, 0, w,
                            Assets.spriteHeight(26), Sprite.TRANS_MIRROR,
                            Assets.width >> 1, (Assets.height >> 1) + (h >> 1), Graphics.HCENTER | Graphics.TOP);
                }
                // Timer 2 fires every 100 in the constructor's setting, so with 4 frames a full
                // forward-and-back cycle of 8 steps takes 800.
                if (timers.fired(2)) {
                    loadingFrame += loadingStep;
                    // loadingFrame bounces between 0 and twice the frame count minus one.
                    if (loadingFrame == (Assets.keys[26].length() << 1) - 1) {
                        loadingStep = -1;
                    } else if (loadingFrame == 0) {
                        loadingStep = 1;
                    }
                }
                // The softkey bar keeps moving during loading, so a slide started with
                // setState(-1) in state 13 or 14 finishes here.
                if (!RaceConfig.offline) {
                    softkeySlide.update();
                    topMenu.cells[0][1] = softkeySlide.value();
                    topMenu.cells[1][1] = softkeySlide.value();
                    topMenu.paint();
                }
                return;
            case 2:
                // States 2 to 8 form the race sequence: walk to the stalls, countdown, break,
                // running, pan off, replay, replay run-off, ending in the result card of state 12.
                updateRaceStart();
                return;
            case 3:
                updateCountdown();
                return;
            case 4:
                updateBreak();
                return;
            case 5:
                updateRace();
                return;
            case 6:
                updateCameraPan();
                return;
            case 7:
                updateReplay();
                return;
            case 8:
                updateReplayExit();
                return;
            case 9:
                updateListToBet();
                return;
            case 10:
                // Bet screen with its buttons; the softkeys at indices 0 and 4 follow the slide
                // while buttons 1 to 3 keep their fixed row.
                drawBackdrop();
                drawBetScreen();
                if (!RaceConfig.offline) {
                    softkeySlide.update();
                    betMenu.cells[0][1] = softkeySlide.value();
                    betMenu.cells[4][1] = softkeySlide.value();
                }
                betMenu.paint();
                // Drawn after paint so the each-way mark sits on top of button 3.
                drawEachWayMark();
                // The pointer image is placed relative to the selected button's cell by quarter
                // and half steps of its size.
                int x = betMenu.cells[betMenu.selected][0];
                int y = betMenu.cells[betMenu.selected][1];
                switch (betMenu.selected) {
                    case 0:
                        y -= betMenu.items[betMenu.selected].height >> 2;
                        x += betMenu.items[betMenu.selected].width >> 2;
                        break;
                    // Case 1 falls into case 3, so button 1 ends a quarter of its height lower (up
                    // a quarter, down a half; height 20 gives -5 then +10), while button 3 only
                    // moves down half its height.
                    case 1:
                        y -= betMenu.items[betMenu.selected].height >> 2;
                    case 3:
                        y += betMenu.items[betMenu.selected].height >> 1;
                        break;
                    case 2:
                        y -= betMenu.items[betMenu.selected].height >> 2;
                        y += betMenu.items[betMenu.selected].height >> 1;
                        x -= betMenu.items[betMenu.selected].width >> 2;
                        break;
                    case 4:
                        y -= betMenu.items[betMenu.selected].height >> 2;
                        x += betMenu.items[betMenu.selected].width >> 2;
                        break;
                }
                Assets.graphics.drawImage(Constants.pointerImage, x, y, Graphics.LEFT | Graphics.TOP);
                return;
            // Leaving the bet screen: it is drawn as in state 10 but without the pointer, and once
            // the slide completes, setState(1) starts it again and the list state takes over.
            case 11:
                drawBackdrop();
                drawBetScreen();
                if (!RaceConfig.offline) {
                    softkeySlide.update();
                    betMenu.cells[0][1] = softkeySlide.value();
                    betMenu.cells[4][1] = softkeySlide.value();
                }
                betMenu.paint();
                drawEachWayMark();
                if (!RaceConfig.offline) {
                    if (!softkeySlide.isComplete()) {
                        return;
                    }
                    softkeySlide.setState(1);
                }
                screenState = 0;
                return;
            // Result card: stays here until a resultMenu action changes the state.
            case 12:
                drawBackdrop();
                drawWinnerCard();
                if (!RaceConfig.offline) {
                    softkeySlide.update();
                    resultMenu.cells[0][1] = softkeySlide.value();
                    resultMenu.cells[1][1] = softkeySlide.value();
                }
                resultMenu.paint();
                return;
            // Once the softkeys have slid away (or at once offline), the newgame request goes out
            // and the loading state waits for its reply.
            case 13:
                drawBackdrop();
                drawWinnerCard();
                if (!RaceConfig.offline) {
                    softkeySlide.update();
                    resultMenu.cells[0][1] = softkeySlide.value();
                    resultMenu.cells[1][1] = softkeySlide.value();
                }
                resultMenu.paint();
                if (!RaceConfig.offline) {
                    if (!softkeySlide.isComplete()) {
                        return;
                    }
                    softkeySlide.setState(-1);
                }
                sendRequest("newgame");
                screenState = 1;
                break;
            // Race submission: online it waits for the last list row to finish sliding, offline it
            // goes at once, then builds the race command from the backed rows.
            case 14:
                drawBackdrop();
                drawHeader();
                if (!RaceConfig.offline) {
                    for (int i = 0; i < rowSlides.length; i++) {
                        rowSlides[i].update();
                        horseList.cells[i][0] = rowSlides[i].value();
                    }
                }
                horseList.paint();
                if (RaceConfig.offline || rowSlides[rowSlides.length - 1].isComplete()) {
                    if (!RaceConfig.offline) {
                        softkeySlide.setState(-1);
                    }
                    // Format: "race~", the number of bet entries, then lane and stake pairs. Win
                    // bets use lanes 1 to 6 and the place half of each-way bets lanes 7 to 12, the
                    // same numbering buildLocalResponse uses for winLane and placeLane.
                    String cmd = "race~";
                    int cnt = 0;
                    String bets = "";
                    for (int i = 0; i < horseList.items.length; i++) {
                        if (((MenuItem) horseList.items[i]).flag != 1) {
                            continue;
                        }
                        // Example with the default payouts table: row 0 backed at level 1 to win
                        // only and row 2 at level 2 each way gives "race~3~1~100~3~200~9~200~";
                        // sendRequest appends a final "~".
                        bets = bets + (i + 1) + "~" + payouts[betLevels[i][0]] + "~";
                        cnt++;
                        if (betLevels[i][1] == 1) {
                            bets = bets + (i + 7) + "~" + payouts[betLevels[i][0]] + "~";
                            cnt++;
                        }
                    }
                    cmd = cmd + cnt + "~" + bets;
                    sendRequest(cmd);
                    screenState = 1;
                    // Both softkeys stay disabled for the whole race; the next refresh or newgame
                    // reply enables item 1 again.
                    topMenu.items[0].enabled = false;
                    topMenu.items[0].placed = false;
                    topMenu.items[1].enabled = false;
                    topMenu.items[1].placed = false;
                }
                if (!RaceConfig.offline) {
                    softkeySlide.update();
                    topMenu.cells[0][1] = softkeySlide.value();
                    topMenu.cells[1][1] = softkeySlide.value();
                    topMenu.paint();
                }
                return;
        }

    }

    // ========== BACKDROP RENDERING ==========

    /** Draw the scene backdrop with the starting stalls. */
    private static void drawBackdrop() {
        // Offline, drawScene fills black in states 0, 9, 10 and 11 and draws the still scene at
        // forward 0 in the others; the near rail appears only in the loading state.
        if (RaceConfig.offline) {
            drawScene(0, 1);
            if (screenState == 1) {
                drawNearRail(trackScroll.value());
            }
            return;
        }

        // Online, the track scroll is advanced even on the list and bet screens, and the stalls
        // are drawn at -trackScroll.value() so they leave to the left as the value grows.
        trackScroll.update();
        drawScene(trackScroll.value(), 1);
        // Stall geometry per lane: a base bar halfWidth wide and 12 tall at two thirds of the
        // horse height below the lane top, a 2-pixel post from one third down, and frame i of
        // sprite 19 as the stall number. A horse 30 tall gives the bar at laneY+20 and a post 12
        // tall from laneY+10.
        int offset = horseHeight / 3;
        for (int i = 0; i < horseSprites.length; i++) {
            Assets.graphics.setColor(15658734);
            Assets.graphics.fillRect(-trackScroll.value(), laneY[i] + (offset << 1),
                    halfWidth, 12);
            Assets.graphics.fillRect(-trackScroll.value()
                    + halfWidth, laneY[i] + offset, 2, offset + 2);
            Assets.drawFrame(19, i, -trackScroll.value()
                    + halfWidth, laneY[i] + offset, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawNearRail(trackScroll.value());
        // Drawn last so rain falls over the stalls and rail.
        scrollRain();
    }

    // ========== STATE 0: FREE_BETTING ==========

    /** Free betting: header, ticker, horse list, softkeys. */
    private static void updateBetting() {
        // The list screen is drawn back to front: scene, header, ticker strip, rows, then softkeys
        // on top.
        drawBackdrop();
        drawHeader();
        drawTickerBar();

        // Each row's x comes from its slide every frame, overwriting the x that the group's own
        // layout put in cells[i][0].
        if (!RaceConfig.offline) {
            for (int i = 0; i < rowSlides.length; i++) {
                rowSlides[i].update();
                horseList.cells[i][0] = rowSlides[i].value();
            }
        }
        horseList.paint();

        if (!RaceConfig.offline) {
            // The softkey slide starts only when the last row has arrived and the slide has not
            // yet been started (phase 0), so the bar rises after the rows.
            if (rowSlides[rowSlides.length - 1].isComplete()) {
                if (softkeySlide.getPhase() == 0) {
                    softkeySlide.setState(1);
                }
            }
            softkeySlide.update();
            topMenu.cells[0][1] = softkeySlide.value();
            topMenu.cells[1][1] = softkeySlide.value();
        }
        topMenu.paint();
    }

    // ========== STATE 2: RACE_INITIATED ==========

    /** Race start: horses walk up to the starting line. */
    private static void updateRaceStart() {
        // onResponse set these bars on race-ok from x 0 to halfWidth with a random duration each,
        // so the horses reach the stalls at different times.
        trackScroll.update();
        drawScene(trackScroll.value(), 1);
        // Timer 4 was set to 150 on race-ok; each firing moves the walking legs on by one frame.
        if (timers.fired(4)) {
            frame++;
        }

        int offset = horseHeight / 3;
        for (int laneIdx = 0; laneIdx < horseSprites.length; laneIdx++) {
            horseSprites[laneIdx].update();
            // A horse that has reached its stall stands on the first entry of Boot.frameIndices,
            // while the others cycle through the whole list.
            int frameIdx = horseSprites[laneIdx].isComplete()
                    ? Boot.frameIndices[0]
                    : Boot.frameIndices[frame % Boot.frameIndices.length];
            drawHorse(horseSprites[laneIdx].value(), laneY[laneIdx],
                    frameIdx, silkRows[laneIdx]);
            // The stall is drawn after its horse, so the bar, post and number overlap the horse
            // standing in it.
            Assets.graphics.setColor(15658734);
            Assets.graphics.fillRect(-trackScroll.value(),
                    laneY[laneIdx] + (offset << 1), halfWidth, 12);
            Assets.graphics.fillRect(-trackScroll.value()
                    + halfWidth, laneY[laneIdx] + offset, 2, offset + 2);
            Assets.drawFrame(19, laneIdx,
                    -trackScroll.value() + halfWidth,
                    laneY[laneIdx] + offset, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawNearRail(trackScroll.value());
        scrollRain();

        // The walk-up ends only when all six bars are complete; a single slow horse holds the
        // whole field.
        boolean allDone = true;
        for (int i = 0; i < horseSprites.length; i++) {
            if (!horseSprites[i].isComplete()) {
                allDone = false;
                break;
            }
        }

        if (allDone) {
            for (int i = 0; i < horseSprites.length; i++) {
                // Every curve shares the fixed start and end points, so only the two random middle
                // points make the horses run differently along the way.
                paceCurves[i] = new int[]{
                    0, 0,
                    50 - random.nextInt(50),
                    50 - random.nextInt(50),
                    100,
                    100
                };
                // Each bar runs from the stall at halfWidth to its finish point, 15 pixels per
                // place short of the winner's point (horseOffsets was scaled in onResponse). With
                // width 320 and halfWidth 20, the winner ends at 300 and the third-placed horse,
                // offset 30, at 270. The 15000 duration equals trackScroll's, so the field and the
                // scenery finish together.
                horseSprites[i] = new ProgressBar(
                        new int[][]{
                            {halfWidth, Assets.width - halfWidth - horseOffsets[i]}
                        },
                        paceCurves[i],
                        15000);
                horseSprites[i].setState(0);
            }
            // Timer 4 at 45 makes the gallop frames much faster than the walk; reset() restarts
            // all timers so the countdown's first second starts now.
            timers.set(4, 45L);
            frame = Boot.frameIndices[0];
            timers.reset();
            bobOffset = 0;
            screenState = 3;
        }

        // The softkeys keep sliding away during the walk-up after state 14 started the slide out.
        if (!RaceConfig.offline) {
            softkeySlide.update();
            topMenu.cells[0][1] = softkeySlide.value();
            topMenu.cells[1][1] = softkeySlide.value();
            topMenu.paint();
        }
    }

    // ========== STATE 3: COUNTDOWN ==========

    /** Countdown: 3/2/1 before race starts, then horses go. */
    private static void updateCountdown() {
        // During the countdown horses are drawn with the fixed standing frame set when the walk-up
        // ended, because frame is not advanced here.
        trackScroll.update();
        drawScene(trackScroll.value(), 1);
        int offset = horseHeight / 3;
        for (int laneIdx = 0; laneIdx < horseSprites.length; laneIdx++) {
            horseSprites[laneIdx].update();
            drawHorse(horseSprites[laneIdx].value(), laneY[laneIdx],
                    frame, silkRows[laneIdx]);
            Assets.graphics.setColor(15658734);
            Assets.graphics.fillRect(-trackScroll.value(),
                    laneY[laneIdx] + (offset << 1), halfWidth, 12);
            Assets.graphics.fillRect(-trackScroll.value()
                    + halfWidth, laneY[laneIdx] + offset, 2, offset + 2);
            Assets.drawFrame(19, laneIdx,
                    -trackScroll.value() + halfWidth,
                    laneY[laneIdx] + offset, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawNearRail(trackScroll.value());
        scrollRain();

        // countdown starts at 4, so the first firing of timer 3 shows 3 with effect 2, then 2 and
        // 1; on reaching 0 no tick sound plays.
        if (timers.fired(3)) {
            countdown--;
            if (countdown > 0) {
                playEffect(2);
            }
        }

        // Sprite 25 frame countdown-1 is shown, so 3 shows frame 2 and 1 shows frame 0; during the
        // first second, while countdown is still 4, frame index 3 is drawn.
        if (countdown > 0) {
            Assets.drawFrame(25, countdown - 1,
                    Assets.width >> 1, Assets.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }

        // The start fires once: effect 3, all horse bars and the track scroll start together, and
        // frame goes back to 0 for the gallop.
        if (countdown == 0) {
            playEffect(3);
            for (int laneIdx = 0; laneIdx < horseSprites.length; laneIdx++) {
                horseSprites[laneIdx].setState(1);
            }
            trackScroll.setState(1);
            frame = 0;
            screenState = 4;
        }
    }

    // ========== STATE 4: RACING ==========

    /** Running animation: horses leave the stalls, scroll forward. */
    private static void updateBreak() {
        // Break from the stalls: the scenery starts scrolling and the horses gallop out of the
        // gates.
        trackScroll.update();
        drawScene(trackScroll.value(), 1);
        if (timers.fired(4)) {
            frame++;
        }

        int offset = horseHeight / 3;
        for (int laneIdx = 0; laneIdx < horseSprites.length; laneIdx++) {
            horseSprites[laneIdx].update();
            // Adding twice the lane index offsets the gallop cycle so neighbouring horses are out
            // of step. With 6 frames, frame 5, phase 0 and lane 2: (5 + 0 + 4) % 6 = 3.
            int animFrame = (frame + horseSprites[laneIdx].getPhase()
                    + (laneIdx << 1)) % Assets.keys[16].length();
            drawHorse(horseSprites[laneIdx].value(), laneY[laneIdx],
                    animFrame, silkRows[laneIdx]);
            Assets.graphics.setColor(15658734);
            Assets.graphics.fillRect(-trackScroll.value(),
                    laneY[laneIdx] + (offset << 1), halfWidth, 12);
            // Unlike the closed stalls drawn by drawBackdrop and states 2 and 3, the post here is
            // a horizontal piece level with the base bar, offset wide and 2 tall, so the gates
            // show open.
            Assets.graphics.fillRect(-trackScroll.value()
                    + halfWidth, laneY[laneIdx] + (offset << 1), offset, 2);
            Assets.drawFrame(19, laneIdx,
                    -trackScroll.value() + halfWidth,
                    laneY[laneIdx] + offset, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawNearRail(trackScroll.value());
        scrollRain();
        // Effect 1 is requested on every frame of states 4 and 5.
        playEffect(1);

        // The break ends once the stalls, drawn at -trackScroll.value(), have scrolled more than
        // halfWidth plus a third of the horse height; raceOffset is cleared so the main race can
        // capture it again.
        if (trackScroll.value() - offset > halfWidth) {
            raceOffset = 0;
            screenState = 5;
        }
    }

    // ========== STATE 5: RACE_RUNNING ==========

    /** Running race with an arrow above each backed horse, until the winner finishes. */
    private static void updateRace() {
        // Main race: scenery and horses run on their 15000 bars until the winner's bar completes.
        trackScroll.update();
        drawScene(trackScroll.value(), 1);
        if (timers.fired(4)) {
            frame++;
        }

        for (int laneIdx = 0; laneIdx < horseSprites.length; laneIdx++) {
            horseSprites[laneIdx].update();
            // Here the lane stagger is three times the lane index instead of the two used during
            // the break.
            int animFrame = (frame + horseSprites[laneIdx].getPhase()
                    + (laneIdx << 1) + laneIdx) % Assets.keys[16].length();
            drawHorse(horseSprites[laneIdx].value(), laneY[laneIdx],
                    animFrame, silkRows[laneIdx]);
            // Arrows mark rows with flag 1, the horses carrying a bet; since drawHorse anchors the
            // horse by its right edge at value, value - halfWidth is the middle of the sprite.
            if (((MenuItem) horseList.items[laneIdx]).flag == 1) {
                Assets.graphics.drawImage(GameAssets.arrowImage,
                        horseSprites[laneIdx].value() - halfWidth,
                        laneY[laneIdx] - GameAssets.arrowImage.getHeight() - bobOffset, Graphics.HCENTER | Graphics.TOP);
            }
        }

        // Timer 8 fires every 50; the offset climbs to bobMax, turns, and turns again on falling
        // below 1, so it moves between 0 and 5.
        if (timers.fired(8)) {
            bobOffset += bobDir;
            if (bobOffset >= bobMax) {
                bobDir = -1;
            }
            if (bobOffset < 1) {
                bobDir = 1;
            }
        }

        drawNearRail(trackScroll.value());
        scrollRain();
        playEffect(1);

        // Stores the track's frame once, the first time the phase passes 90; the replay starts
        // from twice this frame because its bars last twice as long, 30000 against 15000, so the
        // replay picks up at the same point of the run.
        if (trackScroll.getPhase() > 90 && raceOffset == 0) {
            raceOffset = trackScroll.getFrame();
        }

        // The winner's bar ends on its own finish point, which the finish line in drawScene marks
        // at forward 1500. Music is stopped with errors ignored, the finish effect plays, and
        // timer 6 at 25 drives the pan.
        if (horseSprites[leaderIndex].isComplete()) {
            try {
                GameAssets.settings.stop();
            } catch (Exception ex) {
            }
            playEffect(0);
            timers.set(6, 25L);
            finishX = 0;
            screenState = 6;
        }
    }

    // ========== STATE 6: CAMERA_PANNING ==========

    /** Camera pan: the field runs off to the right past the finish, then the replay starts. */
    private static void updateCameraPan() {
        // The track scroll is no longer advanced, so the scenery is frozen and only the horses
        // move.
        drawScene(trackScroll.value(), 1);
        if (timers.fired(4)) {
            frame++;
        }
        // Each firing of timer 6 pushes every horse and arrow 5 pixels further right.
        if (timers.fired(6)) {
            finishX += 5;
        }

        for (int laneIdx = 0; laneIdx < horseSprites.length; laneIdx++) {
            horseSprites[laneIdx].update();
            int animFrame = (frame + horseSprites[laneIdx].getPhase()
                    + (laneIdx << 1) + laneIdx) % Assets.keys[16].length();
            // finishX is added to every horse and arrow x, so the field keeps its order while
            // leaving the screen.
            drawHorse(horseSprites[laneIdx].value() + finishX, laneY[laneIdx],
                    animFrame, silkRows[laneIdx]);
            if (((MenuItem) horseList.items[laneIdx]).flag == 1) {
                Assets.graphics.drawImage(GameAssets.arrowImage,
                        horseSprites[laneIdx].value() - halfWidth + finishX,
                        laneY[laneIdx] - GameAssets.arrowImage.getHeight() - bobOffset, Graphics.HCENTER | Graphics.TOP);
            }
        }

        if (timers.fired(8)) {
            bobOffset += bobDir;
            if (bobOffset >= bobMax) {
                bobDir = -1;
            }
            if (bobOffset < 1) {
                bobDir = 1;
            }
        }

        drawNearRail(trackScroll.value());
        scrollRain();

        // The value is the horse's right edge, so the test waits until the last-placed horse's
        // left edge is more than one frame width past the screen edge.
        if (horseSprites[rearmostIndex].value() + finishX > Assets.width + (frameWidth << 1)) {
            for (int laneIdx = 0; laneIdx < horseSprites.length; laneIdx++) {
                // Replay bars reuse each horse's pace curve and finish point with double the
                // duration, so the replay shows the same race at half speed.
                horseSprites[laneIdx] = new ProgressBar(
                        new int[][]{
                            {halfWidth, Assets.width - halfWidth - horseOffsets[laneIdx]}
                        },
                        paceCurves[laneIdx],
                        30000);
                horseSprites[laneIdx].setState(1);
                // Both the horses and the track jump ahead by the same doubled raceOffset, so they
                // stay in step from the first replay frame.
                horseSprites[laneIdx].setOffset(raceOffset << 1);
            }
            trackScroll = new ProgressBar(
                    new int[][]{
                        {0, 1500}
                    },
                    30000);
            trackScroll.setState(1);
            trackScroll.setOffset(raceOffset << 1);
            // Timer 4 at 185 slows the leg cycle to suit the half-speed replay.
            timers.set(4, 185L);
            try {
                GameAssets.settings.stop();
            } catch (Exception ex) {
            }
            // winFlash is cleared so the WIN text on the coming result card blinks from its first
            // count.
            winFlash = 0;
            screenState = 7;
        }
    }

    // ========== STATE 7: REPLAY ==========

    /** Slow replay of the finish with a blinking replay icon. */
    private static void updateReplay() {
        // Slow-motion replay of the final part of the race; no arrows are drawn here.
        trackScroll.update();
        drawScene(trackScroll.value(), 1);
        if (timers.fired(4)) {
            frame++;
        }

        for (int laneIdx = 0; laneIdx < horseSprites.length; laneIdx++) {
            horseSprites[laneIdx].update();
            int animFrame = (frame + horseSprites[laneIdx].getPhase()
                    + (laneIdx << 1) + laneIdx) % Assets.keys[16].length();
            drawHorse(horseSprites[laneIdx].value(), laneY[laneIdx],
                    animFrame, silkRows[laneIdx]);
        }
        drawNearRail(trackScroll.value());
        scrollRain();

        // Timer 5 fires every 500 and toggles the icon between hidden and shown.
        if (timers.fired(5)) {
            replayBlink = (replayBlink + 1) % 2;
        }
        if (replayBlink == 1) {
            Assets.graphics.drawImage(GameAssets.replayImage,
                    Assets.width - GameAssets.replayImage.getWidth() - 10, 5, Graphics.LEFT | Graphics.TOP);
        }

        // As in state 5 the winner's bar ends the phase; timer 6 at 50 makes this run-off slower
        // than the pan after the live race, which used 25.
        if (horseSprites[leaderIndex].isComplete()) {
            playEffect(0);
            timers.set(6, 50L);
            finishX = 0;
            screenState = 8;
        }
    }

    // ========== STATE 8: REPLAY_ENDING ==========

    /** Transition: the replayed field runs off to the right, then the result card is shown. */
    private static void updateReplayExit() {
        // Same run-off as state 6 but over the replayed field, with the replay icon still
        // blinking.
        drawScene(trackScroll.value(), 1);
        if (timers.fired(4)) {
            frame++;
        }
        if (timers.fired(6)) {
            finishX += 5;
        }

        for (int laneIdx = 0; laneIdx < horseSprites.length; laneIdx++) {
            horseSprites[laneIdx].update();
            int animFrame = (frame + horseSprites[laneIdx].getPhase()
                    + (laneIdx << 1) + laneIdx) % Assets.keys[16].length();
            drawHorse(horseSprites[laneIdx].value() + finishX, laneY[laneIdx],
                    animFrame, silkRows[laneIdx]);
        }

        drawNearRail(trackScroll.value());
        scrollRain();

        if (timers.fired(5)) {
            replayBlink = (replayBlink + 1) % 2;
        }
        if (replayBlink == 1) {
            Assets.graphics.drawImage(GameAssets.replayImage,
                    Assets.width - GameAssets.replayImage.getWidth() - 10, 5, Graphics.LEFT | Graphics.TOP);
        }

        // The test is the right edge of the last horse against the screen width, which is earlier
        // than the pan in state 6 waits; on passing it the softkey slide starts and the result
        // card is shown.
        if (horseSprites[rearmostIndex].value() + finishX > Assets.width) {
            if (!RaceConfig.offline) {
                softkeySlide.setState(1);
            }
            screenState = 12;
        }
    }

    // ========== STATE 10: BET SCREEN ==========

    /** Bet screen: selected horse, stake, potential win and more-info panel. */
    private static void drawBetScreen() {
        // descriptionTicker is dereferenced without a check, so it must already be assigned before
        // states 10 and 11 are drawn.
        drawHeader();
        Assets.graphics.setColor(13413192);
        Assets.graphics.fillRect(0, GameAssets.balanceImage.getHeight(), Assets.width, 16);
        // The strip under the balance image is repainted before the description scrolls in it, as
        // drawTickerBar does for the day conditions.
        descriptionTicker.scroll(timers.fired(7));

        int idx = horseList.selected;

        int y = 45;
        int boxW = 300, boxH = 80;
        // Card of the selected runner: a 300 by 80 header box at y 45 with name, silk frame, stake
        // box and potential win.
        MenuItem.drawHeader(5, y, boxW, boxH, idx);

        // A non-null nameTicker replaces the plain title and scrolls on timer 11.
        String stakeTitle = ((MenuItem) horseList.items[horseList.selected]).title;
        if (nameTicker == null) {
            Assets.drawText(0, stakeTitle, 25, y + 3, Graphics.LEFT | Graphics.TOP);
        } else {
            nameTicker.scroll(timers.fired(11));
        }
        // The modulo lets sprite 22 have fewer frames than there are runners; the frame wraps for
        // the higher rows.
        Assets.drawFrame(22, idx % Assets.keys[22].length(),
                17, y + 20, Graphics.LEFT | Graphics.TOP);

        Assets.graphics.setColor(12824697);
        Assets.graphics.drawRect(90, y + 25, 70, 35);
        Assets.graphics.drawLine(65, y + 65, 280, y + 65);

        Assets.drawText(Constants.font, "Stake", 125, y + 27, Graphics.HCENTER | Graphics.TOP);
        // An each-way bet doubles the stake: level 2 of the default table (200) each way is staked
        // as 400.
        int stakeAmt = payouts[betLevels[horseList.selected][0]]
                * (betLevels[horseList.selected][1] + 1);
        Assets.drawText(Constants.font,
                Assets.formatMoney(stakeAmt), 125, y + 45, Graphics.HCENTER | Graphics.TOP);
        Assets.drawText(23, GameAssets.eachWayLabel, 230, y + 38, Graphics.LEFT | Graphics.TOP);

        // The odds are scaled by 100 before the integer division, keeping two decimals of the
        // fraction, and the product is formed in int before widening to long. Example: 7/2 at 200
        // gives 700 / 2 = 350, times 200 = 70000, shown as 700.
        long win = horseOdds[horseList.selected][0] * 100
                / horseOdds[horseList.selected][1] * payouts[betLevels[horseList.selected][0]];
        // Each way credits 125 percent of the win figure: 70000 becomes 87500, shown as 875.
        if (betLevels[horseList.selected][1] == 1) {
            win = win * 125L / 100L;
        }
        Assets.drawText(23, "To Win: " + Assets.formatMoney(win / 100L), 125, y + 67, Graphics.HCENTER | Graphics.TOP);

        // Draws the framed "# more info" button at the bounds computed in the constructor, then
        // the details panel below the card.
        MenuItem.drawPanel(21, infoX, infoY - 3, infoWidth, infoHeight + 3, 16503125, 16503125);
        MenuItem.drawGradientBar(moreInfoColors, infoX + 3, infoY + 1, infoWidth - 6);
        Assets.drawText(27, "# more info", Assets.width >> 1, infoY + (infoHeight >> 1) - 1, Graphics.HCENTER | Graphics.VCENTER);

        int panelX = 5 + (MenuItem.iconWidth - MenuItem.iconOffset);
        MenuItem.drawPanel(21, panelX, 126, boxW - (MenuItem.iconWidth - MenuItem.iconOffset), 85,
                16709863, 16503125);
        Assets.graphics.setColor(16503125);
        Assets.graphics.drawLine(infoX + 1, infoY - 1, infoX + infoWidth - 2, infoY - 1);

        // ButtonGroup.menuY is static and also read by the horse list and other groups, so it is
        // set only for this paint and put back straight after.
        int previousMenuY = ButtonGroup.menuY;
        ButtonGroup.menuY = panelX + 5
                + (boxW - (MenuItem.iconWidth - MenuItem.iconOffset) - 15 - ButtonGroup.menuHeight) + 5;
        moreInfoList.limits[3] = 75;
        moreInfoList.paint();
        ButtonGroup.menuY = previousMenuY;
    }

    // ========== STATE 9: LIST TO BET SCREEN ==========

    /** Leaves the horse list for the bet screen once the softkey bars are hidden. */
    private static void updateListToBet() {
        // Same drawing as the list screen, so the list stays visible while the softkey bar slides
        // out.
        drawBackdrop();
        drawHeader();
        drawTickerBar();

        if (!RaceConfig.offline) {
            for (int i = 0; i < rowSlides.length; i++) {
                rowSlides[i].update();
                horseList.cells[i][0] = rowSlides[i].value();
            }
        }
        horseList.paint();

        if (!RaceConfig.offline) {
            softkeySlide.update();
            topMenu.cells[0][1] = softkeySlide.value();
            topMenu.cells[1][1] = softkeySlide.value();
        }
        topMenu.paint();

        // Online the bet screen appears only after the slide completes, and setState(1) starts the
        // next slide-in; offline it appears on the next frame.
        if (!RaceConfig.offline) {
            if (!softkeySlide.isComplete()) {
                return;
            }
            softkeySlide.setState(1);
        }
        screenState = 10;
    }

    // ========== BETTING HELPERS ==========

    /** Draw the each-way mark when the selected horse is backed each way. */
    private static void drawEachWayMark() {
        // Shown only when the selected horse is backed each way, at the same point as bet button
        // 3.
        if (betLevels[horseList.selected][1] == 1) {
            Assets.graphics.drawImage(GameAssets.eachWayImage, 215, 88, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // ========== WINNER CARD ==========

    /** Draw the result card: still of the finish, WIN amount and the winner's entry. */
    private static void drawWinnerCard() {
        // rain over the whole screen
        scrollRain();
        // The full-screen rain is drawn first so it falls behind the card; drawHeader also clears
        // any translate and clip before the card sets its own.
        drawHeader();
        // clip to card area and draw horses + scene
        Assets.graphics.setClip(20, 25, Assets.width - 40, 130);
        // A white card 130 tall from y 25, then a clip inset by 2 pixels so the scene leaves a
        // white frame around it.
        Assets.graphics.setColor(16777215);
        Assets.graphics.fillRect(20, 25, Assets.width - 40, 130);
        Assets.graphics.setClip(20 + 2, 25 + 2, Assets.width - 40 - 4, 130 - 4);
        // Shifts the scene 20 right, to the card's left edge, and 40 up, so the lanes fall inside
        // the card.
        Assets.graphics.translate(20, -40);
        // Forward 1540 puts the finish line 40 pixels left of its end-of-race spot, and the horses
        // below are also drawn 40 pixels left, so the still keeps the field where it crossed. A
        // driftStep of 0 freezes the sky drift.
        drawScene(1540, 0);
        // Horses keep the position and leg frame of the last replay frame, moved 40 pixels left to
        // line up with the shifted finish line.
        for (int i = 0; i < horseSprites.length; i++) {
            drawHorse(horseSprites[i].value() - 40, laneY[i],
                    (frame + horseSprites[i].getPhase()
                    + (i << 1) + i) % Assets.keys[16].length(), silkRows[i]);
        }
        drawNearRail(trackScroll.value());
        // Same guard as scrollRain: offline rainDrops is null.
        if (weather.equals(GameAssets.weatherNames[1]) && !RaceConfig.offline) {
            // Rain inside the card has zero offsets, so the drops stand still while slant 3 keeps
            // them slanted.
            drawRain(20 + 2, 27, Assets.width - 40 - 4, 126, 0, 0, 3);
        }
        // reset
        Assets.graphics.translate(-Assets.graphics.getTranslateX(),
                -Assets.graphics.getTranslateY());
        // The translate and clip are cleared again so the WIN box and the winner's row use screen
        // coordinates.
        Assets.graphics.setClip(0, 0, Assets.width, Assets.height);
        Assets.graphics.setColor(16777215);
        // A 95 by 19 white box centred at the top of the card holds the WIN text, with a rectangle
        // drawn one pixel inside it.
        Assets.graphics.fillRect((Assets.width >> 1) - 47, 25, 95, 19);
        Assets.graphics.setColor(16711680);
        Assets.graphics.drawRect((Assets.width >> 1) - 47 + 1, 25 + 1,
                95 - 3, 19 - 3);
        // When no win text is set, "0.00" is shown. Otherwise the formatted amount is cut to 6
        // characters and a trailing '.' is dropped: a formatted "1234.50" becomes "1234.5" and
        // "12345.67" becomes "12345." then "12345".
        String amt = "0.00";
        if (winAmountText.length() > 0) {
            amt = Assets.formatAmount(winAmountText);
            if (amt.length() > 6) {
                amt = amt.substring(0, 6);
            }
            if (amt.indexOf(".") == amt.length() - 1) {
                amt = amt.substring(0, amt.indexOf("."));
            }
        }
        // Timer 9 fires every 200; the text shows on odd counts only, so it blinks five times
        // (counts 1, 3, 5, 7, 9) and from count 11 stays on; with no win amount it is shown
        // steadily.
        if (timers.fired(9)) {
            winFlash++;
        }
        if (winFlash % 2 != 0 || winFlash > 10 || winAmountText.length() == 0) {
            Assets.drawText(Constants.font, "WIN " + amt,
                    Assets.width >> 1, 27, Graphics.HCENTER | Graphics.TOP);
        }

        // The winner's row is relabelled in place; its line texts stay changed until
        // updateHorseTexts rewrites them on the next refresh or newgame reply.
        MenuItem item = (MenuItem) horseList.items[leaderIndex];
        item.line1 = "";
        item.line2 = "WINNER";
        item.line3 = "";
        MenuItem.overrideHeight = -1;
        item.placed = true;
        Assets.graphics.translate(-Assets.graphics.getTranslateX(),
                -Assets.graphics.getTranslateY());
        // This translate is not undone here; the reset at the start of update() clears it on the
        // next frame.
        Assets.graphics.translate(5, 153);
        item.draw();
        MenuItem.overrideHeight = -1;
        // The medal is right-aligned to the row's right edge and drawn under the same translation
        // as the row.
        Assets.graphics.drawImage(GameAssets.medalImage,
                5 + item.width, Assets.spriteHeight(0), Graphics.RIGHT | Graphics.TOP);
    }

    // ========== CLASS HELPERS ==========

    /** Draw the scrolling scene: sky, background sprites, bushes, fence, ground and distance posts. */
    public static final void drawScene(int forward, int driftStep) {
        // Offline the list and bet screens get a plain black background and no scenery.
        if (RaceConfig.offline && (screenState == 0
                || screenState == 9 || screenState == 10 || screenState == 11)) {
            Assets.graphics.setColor(0);
            Assets.graphics.fillRect(0, 0, Assets.width, Assets.height);
            return;
        }

        // Sky drift
        if (timers.fired(10) && screenState != 5) {
            // Sky drift grows by driftStep on each firing of timer 10 except during the live race;
            // drawWinnerCard passes 0 to freeze it.
            skyDrift += driftStep;
        }
        // The sky scrolls at a fifth of the distance plus drift and is drawn twice so the wrap
        // seam is covered. Example: forward 1000, drift 0, tile 240 gives 200 % 240 = 200, tiles
        // at -200 and 40.
        int w = (forward + skyDrift) / 5 % skyTile.getWidth();

        Assets.graphics.drawImage(skyTile, -w, 0, Graphics.LEFT | Graphics.TOP);
        Assets.graphics.drawImage(skyTile,
                skyTile.getWidth() - w, 0, Graphics.LEFT | Graphics.TOP);

        // Parallax layers: treesNear at a quarter of the distance, treesFar at a third, the sign
        // and the bushes at a half, and the upper fence, ground, posts and finish line at full
        // distance.
        int x = forward / 4;
        int y = skyTile.getHeight();
        for (int i = 0; i < treesNear.length; i++) {
            Assets.drawFrame(24, treesNear[i][2],
                    -x + treesNear[i][0],
                    y - treesNear[i][1], Graphics.LEFT | Graphics.BOTTOM);
        }

        x = forward / 3;
        y = skyTile.getHeight();
        for (int i = 0; i < treesFar.length; i++) {
            Assets.drawFrame(24, treesFar[i][2],
                    -x + treesFar[i][0],
                    y - treesFar[i][1], Graphics.LEFT | Graphics.BOTTOM);
        }

        // The sign is drawn once, starting one sign width beyond the right edge, so it slides in
        // as the race begins.
        x = forward / 2;
        y = skyTile.getHeight();
        Assets.graphics.drawImage(GameAssets.signImage,
                -x + Assets.width + GameAssets.signImage.getWidth(),
                y - (GameAssets.bushesImage.getHeight() >> 1), Graphics.LEFT | Graphics.BOTTOM);

        // Bushes tile from -x up to one tile past the screen width, so the strip has no gap
        // whichever remainder x takes.
        x = forward / 2 % GameAssets.bushesImage.getWidth();
        y = skyTile.getHeight();
        for (int i = 0; i < Assets.width + GameAssets.bushesImage.getWidth();
                i += GameAssets.bushesImage.getWidth()) {
            Assets.graphics.drawImage(GameAssets.bushesImage,
                    -x + i, y, Graphics.LEFT | Graphics.BOTTOM);
        }

        x = forward % GameAssets.fenceUpperImage.getWidth();
        y = skyTile.getHeight();

        for (int i = 0; i < Assets.width + GameAssets.fenceUpperImage.getWidth();
                i += GameAssets.fenceUpperImage.getWidth()) {
            Assets.graphics.drawImage(GameAssets.fenceUpperImage,
                    -x + i, y, Graphics.LEFT | Graphics.BOTTOM);
        }

        // Ground tiles come in pairs of a plain and a mirrored copy, and the remainder uses twice
        // the tile width so the pattern repeats every pair.
        x = forward % (groundTile.getWidth() << 1);
        y = skyTile.getHeight();
        for (int i = 0; i < Assets.width + (groundTile.getWidth() << 1);
                i += (groundTile.getWidth() << 1)) {
            Assets.graphics.drawImage(groundTile,
                    -x + i, y, Graphics.LEFT | Graphics.TOP);
            Assets.graphics.drawRegion(groundTile, 0, 0,
                    groundTile.getWidth(), groundTile.getHeight(), Sprite.TRANS_MIRROR,
                    -x + i + groundTile.getWidth(), y, Graphics.LEFT | Graphics.TOP);
        }

        // Distance posts along the rail
        x = forward;
        y = skyTile.getHeight() - GameAssets.fenceUpperImage.getHeight();
        // Eight posts spaced (1500 - halfWidth) / 7 apart from halfWidth, with frames 8 down to 1;
        // halfWidth 20 gives spacing 211 and posts at 20, 231, ..., 1497.
        int postCount = 8;
        for (int i = 0; i < postCount; i++) {
            Assets.drawFrame(18, postCount - i,
                    -x + halfWidth + i * ((1500 - halfWidth) / (postCount - 1)), y, Graphics.HCENTER | Graphics.BOTTOM);
        }
        // At forward 1500 the last post and the finish line sit at x = width - halfWidth, where
        // the winner's bar ends; drawHorse anchors by the right edge, so the winner's nose touches
        // the line.
        Assets.drawFrame(18, 0, -x + 1500 + Assets.width - halfWidth, y, Graphics.HCENTER | Graphics.BOTTOM);
        // finish line
        Assets.graphics.setColor(0);
        // The finish line is one pixel wide and runs from the bottom of the sky down to y 190, the
        // near rail.
        Assets.graphics.fillRect(-x + 1500 + Assets.width - halfWidth,
                skyTile.getHeight(), 1,
                190 - skyTile.getHeight());
    }

    /** Draw the near rail along the bottom of the track. */
    private static final void drawNearRail(int forward) {
        // The near rail scrolls at full distance like the upper fence and is tiled past the right
        // edge at the fixed y 190.
        int w = forward % GameAssets.fenceLowerImage.getWidth();
        for (int x = 0; x < Assets.width + GameAssets.fenceLowerImage.getWidth();
                x += GameAssets.fenceLowerImage.getWidth()) {
            Assets.graphics.drawImage(GameAssets.fenceLowerImage,
                    -w + x, 190, Graphics.LEFT | Graphics.TOP);
        }
    }

    /** Scroll rain particles across screen when weather is rainy. */
    public static final void scrollRain() {
        // rainDrops is null offline, so this guard must stay ahead of drawRain.
        if (!weather.equals(GameAssets.weatherNames[1]) || RaceConfig.offline) {
            return;
        }
        // Drops slant 3 pixels during the live race and the replay and fall straight in the other
        // states.
        if (screenState == 5 || screenState == 7) {
            drawRain(0, 0, Assets.width, Assets.height, rainY, -rainX, 3);
        } else {
            drawRain(0, 0, Assets.width, Assets.height, rainY, -rainX, 0);
        }
        // Timer 12 fires every 25; the fall wraps at the screen height, and the sideways drift
        // grows only in states 5 and 7, wrapping at the screen width.
        if (timers.fired(12)) {
            rainY = (rainY + 7) % Assets.height;
            if (screenState == 5 || screenState == 7) {
                rainX = (rainX + 9) % Assets.width;
            }
        }
    }

    /** Render rain particle lines at calculated positions. */
    private static final void drawRain(int x, int y, int width, int height,
            int offsetY, int offsetX, int slant) {
        // Clip and translation are saved first and restored at the end, so callers such as
        // drawWinnerCard keep their card clip and translation after the rain.
        int[] clipRegion = ClipState.saveClip();
        int[] translation = ClipState.saveTranslation();
        Assets.graphics.translate(-Assets.graphics.getTranslateX(),
                -Assets.graphics.getTranslateY());
        // The rain area is clipped to the given rectangle; drawWinnerCard passes the inner card
        // area.
        Assets.graphics.setClip(x, y, width, height);
        Assets.graphics.setColor(10066397);
        // offsetX arrives negative from scrollRain, so w can be below zero; each drop below
        // is wrapped back into the area once in either direction.
        int w = offsetX % width;
        // Each drop is moved by the shared offsets and wrapped back once. Example: width 320,
        // offsetX -50 and a drop at x 10 give px -40, wrapped to 280.
        int h = offsetY % height;
        for (int j = 0; j < rainDrops.length; j++) {
            int px = x + w + rainDrops[j][0];
            int py = y + h + rainDrops[j][1];
            if (px > width) {
                px -= width;
            } else if (px < 0) {
                px += width;
            }
            if (py > height) {
                py -= height;
            } else if (py < 0) {
                py += height;
            }
            Assets.graphics.drawLine(px, py, px - slant, py + 3);
        }
        ClipState.restoreClip(clipRegion);
        ClipState.restoreTranslation(translation);
    }

    /** Draw horse sprite at position with animation frame and jockey silk row. */
    private static void drawHorse(int x, int y, int frameIndex, int silkRow) {
        // The horse is anchored by its right edge at x, and the silk is drawn 14 pixels to its
        // left and 2 pixels higher.
        Assets.drawFrame(16, frameIndex, x, y, Graphics.RIGHT | Graphics.TOP);
        // The silk frame is frameIndex plus the row times silkStride. Callers take frameIndex
        // modulo the frame count of sprite 16, so that count must not exceed silkStride or the
        // silk comes from the next row.
        Assets.drawFrame(28, frameIndex + silkRow * silkStride, x - 14, y - 2, Graphics.RIGHT | Graphics.TOP);
    }

    /** Draw the header bar and the total stake. */
    private static void drawHeader() {
        // Clears any translate and clip left by earlier drawing, so callers cannot keep a clip
        // across this call.
        Assets.graphics.translate(-Assets.graphics.getTranslateX(),
                -Assets.graphics.getTranslateY());
        Assets.graphics.setClip(0, 0, Assets.width, Assets.height);
        Assets.graphics.drawImage(GameAssets.balanceImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        // Timers 0 and 1 each fire every 50 and 10; their fired flags and the elapsed time are
        // handed to RaceConfig.drawHeader.
        RaceConfig.drawHeader(
                timers.fired(0), timers.elapsed(), timers.fired(1));
        // The total stake text from updateTotalStake is centred at x 281 on the footer line.
        Assets.drawText(27, totalStakeText, 281, Boot.footerY, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Draw ticker bar with scrolling day conditions. */
    private static void drawTickerBar() {
        // ticker is only created in onResponse, so the list screens must not draw before the first
        // refresh or newgame reply arrives.
        Assets.graphics.setColor(13413192);
        Assets.graphics.fillRect(0, GameAssets.balanceImage.getHeight(), Assets.width, 16);
        ticker.scroll(timers.fired(7));
    }

    // ========== CMD INTERFACE ==========

    public final void onEnter() {
        // onEnter runs each time the screen is shown; only the first entry, or any entry after
        // loadStep has gone back to 0, sends "refresh".
        ClipState.setLayout(1);
        ButtonGroup.menuY = 310;
        boolean refreshing = false;
        // Setting busy here makes validateStake pass every stake without checks until the flag is
        // cleared, unless RaceConfig.skipBusyCheck is set.
        HttpConnector.busy = true;

        if (screenState == 0 && GameAssets.loadStep == 0) {
            sendRequest("refresh");
            screenState = 1;
            refreshing = true;
        }
        GameState.panel.items[0].type = 17;

        // After a refresh the rows and softkey bar are reset so they slide in again when the reply
        // arrives.
        if (refreshing && !RaceConfig.offline) {
            softkeySlide.reset();
            softkeySlide.setState(0);
            for (int i = 0; i < rowSlides.length; i++) {
                rowSlides[i].reset();
                rowSlides[i].setDelay(i * 150);
                rowSlides[i].setState(1);
            }
        }

        // On every entry focus returns to the list with the current row expanded and scrolled into
        // view.
        topMenu.items[1].placed = false;
        horseList.select(horseList.selected, true);
        horseList.items[horseList.selected].height = Boot.itemHeight;
        horseList.animateTo(45, 1);
        horseList.scrollTo(horseList.selected);

        if (!RaceConfig.offline) {
            MenuItem.progress.reset();
            MenuItem.progress.setState(1);
        }
    }

    /**
     * Presses are turned into the same key codes the keyboard sends, so touch and keys share one
     * code path in onKey.
     */
    public final void onPointerPressed(int x, int y) {
        // Touches are ignored while an overlay under 200 pixels tall is on screen.
        if (ClipState.overlayShown && ClipState.overlay.getHeight() < 200) {
            return;
        }
        int hit = -1;
        if (screenState == 0) {
            // The third argument is 1 for a press and 2 for a release; softkeys are tested before
            // list rows, so a softkey over a row wins.
            hit = topMenu.hitTest(x, y, 1);
            if (hit > -1) {
                selectMenuItem(topMenu, hit);
                return;
            }

            hit = horseList.hitTest(x, y, 1);
            if (hit > -1) {
                selectMenuItem(horseList, hit);
                return;
            }
        } else if (screenState == 10) {
            hit = betMenu.hitTest(x, y, 1);
            if (hit > -1) {
                selectMenuItem(betMenu, hit);
                return;
            }

            hit = isMoreInfoTapped(x, y);
            if (hit > -1) {
                // '#' is the key named on the "# more info" button.
                onKey(Canvas.KEY_POUND);
                return;
            }
        } else if (screenState == 12) {
            hit = resultMenu.hitTest(x, y, 1);
            if (hit > -1) {
                selectMenuItem(resultMenu, hit);
                return;
            }
        }
    }

    /**
     * Mirrors onPointerPressed, but ends in onKeyUp, where the actions actually run.
     */
    public final void onPointerReleased(int x, int y) {
        if (ClipState.overlayShown && ClipState.overlay.getHeight() < 200) {
            return;
        }
        int hit = -1;
        if (screenState == 0) {
            hit = topMenu.hitTest(x, y, 2);
            if (hit > -1) {
                releaseMenuItem(topMenu, hit);
                return;
            }

            hit = horseList.hitTest(x, y, 2);
            if (hit > -1) {
                releaseMenuItem(horseList, hit);
                return;
            }
        } else if (screenState == 10) {
            hit = betMenu.hitTest(x, y, 2);
            if (hit > -1) {
                releaseMenuItem(betMenu, hit);
                return;
            }

            hit = isMoreInfoTapped(x, y);
            if (hit > -1) {
                onKeyUp(Canvas.KEY_POUND);
                return;
            }
        } else if (screenState == 12) {
            hit = resultMenu.hitTest(x, y, 2);
            if (hit > -1) {
                releaseMenuItem(resultMenu, hit);
                return;
            }
        }
    }

    /**
     * Key codes 3 and 4 stand for the first and second softkey buttons throughout onKey and
     * onKeyUp.
     */
    private void selectMenuItem(ButtonGroup group, int index) {
        if (group == topMenu) {
            group.select(index, true);
            if (index == 0) {
                onKey(3);
                return;
            } else if (index == 1) {
                onKey(4);
                return;
            }
        } else if (group == horseList) {
            // A touched row becomes the digit key for that row.
            onKey(index + Canvas.KEY_NUM1);
            return;
        } else if (group == betMenu || group == resultMenu) {
            group.select(index, true);
            onKey(Canvas.FIRE);
            return;
        }
    }

    /**
     * Released buttons map to the same key codes as in selectMenuItem; no selection change happens
     * on release.
     */
    private void releaseMenuItem(ButtonGroup group, int index) {
        if (group == topMenu) {
            if (index == 0) {
                onKeyUp(3);
                return;
            } else if (index == 1) {
                onKeyUp(4);
                return;
            }
        } else if (group == horseList) {
            onKeyUp(index + Canvas.KEY_NUM1);
            return;
        } else if (group == betMenu || group == resultMenu) {
            onKeyUp(Canvas.FIRE);
            return;
        }
    }

    /** Key pressed handler — focus-style navigation (state 0, 10, 12 only). */
    public final void onKey(int key) {
        // Presses only highlight a button; actions run on release in onKeyUp, and nothing happens
        // while a dialog is open.
        if (RaceConfig.dialogOpen != 0) {
            return;
        }
        // Only states 0, 10 and 12 react to keys; a press during the race or loading is ignored.
        switch (screenState) {
            case 0:
                switch (key) {
                    case 3:
                        if (topMenu.items[0].enabled) {
                            topMenu.select(0, true);
                            topMenu.setFocused(true);
                        }
                        return;
                    case 4:
                        if (topMenu.items[1].enabled) {
                            topMenu.select(1, true);
                            topMenu.setFocused(true);
                        }
                        return;
                }
                break;

            case 10:
                switch (key) {
                    case 3:
                        if (betMenu.items[0].enabled) {
                            betMenu.select(0, true);
                            betMenu.setFocused(true);
                        }
                        return;

                    case 4:
                        if (betMenu.items[4].enabled) {
                            betMenu.select(4, true);
                            betMenu.setFocused(true);
                        }
                        return;

                    // FIRE only highlights the selected button when it is enabled, so a disabled
                    // button gives no press feedback.
                    case Canvas.FIRE:
                        if (betMenu.items[betMenu.selected].enabled) {
                            betMenu.setFocused(true);
                        }
                        return;
                }
                break;

            case 12:
                switch (key) {
                    case 3:
                        resultMenu.select(0, true);
                        resultMenu.setFocused(true);
                        return;

                    case 4:
                        resultMenu.select(1, true);
                        resultMenu.setFocused(true);
                        return;

                    case Canvas.FIRE:
                        resultMenu.setFocused(true);
                        return;
                }
                break;
        }

    }

    /** Key released handler — all navigation and action (state 0, 10, 12). */
    public final void onKeyUp(int key) {
        // The release that dismisses a dialog is used up by clearing the flag and triggers nothing
        // else.
        if (RaceConfig.dialogOpen != 0) {
            RaceConfig.dialogOpen = 0;
            return;
        }
        switch (screenState) {
            case 0:   // horse list
                // Any release clears the softkey highlight set by onKey before the key is handled.
                topMenu.setFocused(false);
                switch (key) {
                    case Canvas.UP: {
                        playEffect(5);
                        // A row that is not placed means focus is on the softkeys; the first UP or
                        // DOWN returns focus to the list without moving the selection.
                        if (!horseList.items[horseList.selected].placed) {
                            topMenu.items[0].placed = false;
                            topMenu.items[1].placed = false;
                            horseList.select(horseList.selected, true);
                            horseList.items[horseList.selected].height = Boot.itemHeight;
                            horseList.animateTo(45, 1);
                            horseList.scrollTo(horseList.selected);
                            if (!RaceConfig.offline) {
                                MenuItem.progress.reset();
                                MenuItem.progress.setState(1);
                            }
                            return;
                        }
                        // The row left behind collapses to 25 and the new row expands; the height
                        // animation is restarted for the new row.
                        int previous = horseList.selected;
                        horseList.move(-1);
                        horseList.relayout(true);
                        horseList.items[previous].height = 25;
                        horseList.items[horseList.selected].height = Boot.itemHeight;
                        if (!RaceConfig.offline) {
                            horseList.animateTo(45, 1);
                        }
                        if (!RaceConfig.offline) {
                            MenuItem.progress.reset();
                            MenuItem.progress.setState(1);
                        }
                        return;
                    }
                    case Canvas.LEFT:
                        // LEFT first takes focus back from softkey 1 to the list; only a second
                        // LEFT moves to softkey 0, and only when it is enabled.
                        if (topMenu.items[1].placed) {
                            topMenu.items[1].placed = false;
                            horseList.select(horseList.selected, true);
                            horseList.items[horseList.selected].height = Boot.itemHeight;
                            horseList.animateTo(45, 1);
                            horseList.scrollTo(horseList.selected);
                            if (!RaceConfig.offline) {
                                MenuItem.progress.reset();
                                MenuItem.progress.setState(1);
                            }
                            return;
                        }
                        // Leaving the list collapses the selected row; if the list then fits
                        // within limits[3], the scroll in limits[1] is pulled back by the amount
                        // it shrank, not below 0. Example: height 180 before and 160 after, with
                        // limit 166, pulls the scroll back 20.
                        if (horseList.items[horseList.selected].placed && topMenu.items[0].enabled) {
                            int listHeight = horseList.offsets[3];
                            horseList.select(horseList.selected, false);
                            horseList.relayout(true);
                            horseList.items[horseList.selected].height = 25;
                            horseList.animateTo(45, 1);
                            if (horseList.offsets[3] <= horseList.limits[3]) {
                                horseList.limits[1] -= listHeight - horseList.offsets[3];
                                if (horseList.limits[1] < 0) {
                                    horseList.limits[1] = 0;
                                }
                            }
                            topMenu.select(0, true);
                            return;
                        }
                        return;
                    // Softkey 0 runs only when enabled; it starts disabled and nothing here
                    // enables it.
                    case 3:
                        if (topMenu.items[0].enabled) {
                            topMenu.items[0].action.run();
                            return;
                        }
                        return;
                    // Softkey 4 collapses the list and puts ButtonGroup.menuY back to the value
                    // saved in the constructor before its action runs.
                    case 4: {
                        int listHeight = horseList.offsets[3];
                        horseList.select(horseList.selected, false);
                        horseList.relayout(true);
                        horseList.items[horseList.selected].height = 25;
                        horseList.animateTo(45, 1);
                        if (horseList.offsets[3] <= horseList.limits[3]) {
                            horseList.limits[1] -= listHeight - horseList.offsets[3];
                            if (horseList.limits[1] < 0) {
                                horseList.limits[1] = 0;
                            }
                        }
                        ButtonGroup.menuY = savedMenuY;
                        topMenu.items[1].action.run();
                        return;
                    }
                    case Canvas.RIGHT:
                        if (topMenu.items[0].placed) {
                            topMenu.items[0].placed = false;
                            horseList.select(horseList.selected, true);
                            horseList.items[horseList.selected].height = Boot.itemHeight;
                            horseList.animateTo(45, 1);
                            horseList.scrollTo(horseList.selected);
                            if (!RaceConfig.offline) {
                                MenuItem.progress.reset();
                                MenuItem.progress.setState(1);
                            }
                            return;
                        }
                        if (horseList.items[horseList.selected].placed) {
                            int listHeight = horseList.offsets[3];
                            horseList.select(horseList.selected, false);
                            horseList.relayout(true);
                            horseList.items[horseList.selected].height = 25;
                            horseList.animateTo(45, 1);
                            if (horseList.offsets[3] <= horseList.limits[3]) {
                                horseList.limits[1] -= listHeight - horseList.offsets[3];
                                if (horseList.limits[1] < 0) {
                                    horseList.limits[1] = 0;
                                }
                            }
                            topMenu.select(1, true);
                            return;
                        }
                        return;
                    case Canvas.DOWN: {
                        playEffect(5);
                        if (!horseList.items[horseList.selected].placed) {
                            topMenu.items[0].placed = false;
                            topMenu.items[1].placed = false;
                            horseList.select(horseList.selected, true);
                            horseList.items[horseList.selected].height = Boot.itemHeight;
                            horseList.animateTo(45, 1);
                            horseList.scrollTo(horseList.selected);
                            if (!RaceConfig.offline) {
                                MenuItem.progress.reset();
                                MenuItem.progress.setState(1);
                            }
                            return;
                        }
                        int previous = horseList.selected;
                        horseList.move(1);
                        horseList.relayout(true);
                        horseList.items[previous].height = 25;
                        horseList.items[horseList.selected].height = Boot.itemHeight;
                        if (!RaceConfig.offline) {
                            horseList.animateTo(45, 1);
                        }
                        if (!RaceConfig.offline) {
                            MenuItem.progress.reset();
                            MenuItem.progress.setState(1);
                        }
                        return;
                    }
                    case Canvas.FIRE:
                        // FIRE opens the selected row when the list has focus; otherwise it runs
                        // the focused softkey, putting menuY back first for a softkey of type 0.
                        if (horseList.items[horseList.selected].placed) {
                            horseList.items[horseList.selected].action.run();
                            return;
                        }
                        if (topMenu.items[topMenu.selected].type == 0) {
                            ButtonGroup.menuY = savedMenuY;
                        }
                        topMenu.items[topMenu.selected].action.run();
                        return;
                    case Canvas.KEY_NUM1:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM3:
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM5:
                    case Canvas.KEY_NUM6: {
                        topMenu.items[0].placed = false;
                        topMenu.items[1].placed = false;
                        int previous = horseList.selected;
                        for (int i = 0; i < horseList.items.length; i++) {
                            // Steps the selection forward until it reaches the wanted row; keys
                            // '1'..'6' pick rows 0..5. The target must be reachable within six
                            // calls to move.
                            if (horseList.selected != key - Canvas.KEY_NUM1) {
                                horseList.move(1);
                            }
                        }
                        // The chosen row is marked placed, so the list takes focus, and its action
                        // runs at once: a number key both selects and opens a runner.
                        horseList.items[horseList.selected].placed = true;
                        horseList.relayout(true);
                        horseList.items[previous].height = 25;
                        horseList.items[horseList.selected].height = Boot.itemHeight;
                        horseList.animateTo(45, 1);
                        horseList.items[horseList.selected].action.run();
                        return;
                    }
                }
                return;

            case 10:  // bet screen
                // Bet screen layout for navigation: buttons 1, 2, 3 form the top row and 0 and 4
                // the softkey row below.
                betMenu.setFocused(false);
                switch (key) {
                    case Canvas.UP:
                        // UP works only from the softkeys and goes to button 1, or to 2 when 1 is
                        // disabled.
                        if (betMenu.selected != 0 && betMenu.selected != 4) {
                            return;
                        }
                        if (betMenu.items[1].enabled) {
                            betMenu.select(1, true);
                            return;
                        }
                        betMenu.select(2, true);
                        return;
                    case Canvas.LEFT:
                        // LEFT from 2 goes to 1 when 1 is enabled; from 3 it goes to 2 if enabled,
                        // otherwise falls to button 1; from 4 it goes to 0 if enabled.
                        switch (betMenu.selected) {
                            case 0:
                                return;
                            case 1:
                                return;
                            case 2:
                                if (betMenu.items[1].enabled) {
                                    break;
                                }
                                return;
                            case 3:
                                if (betMenu.items[2].enabled) {
                                    betMenu.select(2, true);
                                    return;
                                }
                                break;
                            case 4:
                                if (betMenu.items[0].enabled) {
                                    betMenu.select(0, true);
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                        // Reached from the break statements in cases 2 and 3 above.
                        betMenu.select(1, true);
                        return;
                    case 3:
                        if (betMenu.items[0].enabled) {
                            betMenu.items[0].action.run();
                            return;
                        }
                        return;
                    case 4:
                        // Button 4 runs without an enabled check; the constructor enables it and
                        // nothing here disables it.
                        betMenu.items[4].action.run();
                        return;
                    case Canvas.RIGHT:
                        // RIGHT from 0 goes to 4; from 1 to 2 or, if 2 is disabled, to 3; from 2
                        // to 3 when enabled.
                        switch (betMenu.selected) {
                            case 0:
                                if (betMenu.items[4].enabled) {
                                    betMenu.select(4, true);
                                    return;
                                }
                                break;
                            case 1:
                                if (betMenu.items[2].enabled) {
                                    betMenu.select(2, true);
                                    return;
                                }
                                betMenu.select(3, true);
                                return;
                            case 2:
                                if (betMenu.items[3].enabled) {
                                    betMenu.select(3, true);
                                }
                                break;
                            case 4:
                                return;
                            default:
                                break;
                        }
                        return;
                    case Canvas.DOWN:
                        // DOWN works only from the top row and goes to button 0, or to 4 when 0 is
                        // disabled.
                        if (betMenu.selected != 1 && betMenu.selected != 2 && betMenu.selected != 3) {
                            return;
                        }
                        if (betMenu.items[0].enabled) {
                            betMenu.select(0, true);
                            return;
                        }
                        betMenu.select(4, true);
                        return;
                    case Canvas.FIRE:
                        if (betMenu.items[betMenu.selected].enabled) {
                            betMenu.items[betMenu.selected].action.run();
                            return;
                        }
                        return;
                    // '#' scrolls the info list one step and jumps back to the top when the scroll
                    // did not change, which is taken as the end of the list.
                    case Canvas.KEY_POUND: {
                        int scroll = moreInfoList.limits[1];
                        moreInfoList.move(1);
                        if (moreInfoList.limits[1] == scroll) {
                            moreInfoList.limits[1] = 0;
                        }
                        return;
                    }
                    // Number keys 1 to 3 select and run the matching top-row button when it is
                    // enabled.
                    case Canvas.KEY_NUM1:
                        if (betMenu.items[1].enabled) {
                            betMenu.select(1, true);
                            betMenu.items[betMenu.selected].action.run();
                            return;
                        }
                        return;
                    case Canvas.KEY_NUM2:
                        if (betMenu.items[2].enabled) {
                            betMenu.select(2, true);
                            betMenu.items[betMenu.selected].action.run();
                            return;
                        }
                        return;
                    case Canvas.KEY_NUM3:
                        if (betMenu.items[3].enabled) {
                            betMenu.select(3, true);
                            betMenu.items[betMenu.selected].action.run();
                        }
                        return;
                }
                return;

            case 12:  // result card
                // On the result card LEFT and RIGHT move between the two softkeys, and 3, 4 and
                // FIRE run them.
                resultMenu.setFocused(false);
                switch (key) {
                    case Canvas.LEFT:
                        resultMenu.move(-1);
                        return;
                    case 3:
                        if (resultMenu.items[0].enabled) {
                            resultMenu.items[0].action.run();
                        }
                        return;
                    case 4:
                        resultMenu.items[1].action.run();
                        return;
                    case Canvas.RIGHT:
                        resultMenu.move(1);
                        return;
                    case Canvas.FIRE:
                        if (resultMenu.items[resultMenu.selected].enabled) {
                            resultMenu.items[resultMenu.selected].action.run();
                        }
                        return;
                }
                return;
        }
    }

    // ========== UTILITY METHODS ==========

    /** Clear all horse bet levels and each-way flags. */
    private static void resetBets() {
        // Level 0 means no stake because onResponse's refresh branch leaves payouts[0] at 0; flag
        // 0 marks the row as not backed.
        for (int i = 0; i < horseList.items.length; i++) {
            ((MenuItem) horseList.items[i]).flag = 0;
            betLevels[i][1] = 0;
            betLevels[i][0] = 0;
        }
    }

    /** Calculate and format total stake from all horse bets. */
    public static final void updateTotalStake() {
        int total = 0;
        for (int j = 0; j < betLevels.length; j++) {
            // Sums every row, each-way rows counting twice: levels 2 each way and 1 win only give
            // 200 + 200 + 100 = 500 with the default table. Rows at level 0 add payouts[0].
            total += payouts[betLevels[j][0]] + payouts[betLevels[j][0]] * betLevels[j][1];
        }
        totalStakeText = Assets.formatMoney(total);
    }

    /** Update all horse list item texts with current odds and bet info. */
    public static final void updateHorseTexts() {
        for (int i = 0; i < horseList.items.length; i++) {
            int stake = payouts[betLevels[i][0]] * (betLevels[i][1] + 1);
            // Same scaled-by-100 integer arithmetic as drawBetScreen: odds 10/3 at 300 give 1000 /
            // 3 = 333, times 300 = 99900, shown as 999.
            long win = horseOdds[i][0] * 100 / horseOdds[i][1] * payouts[betLevels[i][0]];
            if (betLevels[i][1] == 1) {
                win = win * 125L / 100L;
            }
            MenuItem item = (MenuItem) horseList.items[i];
            item.title = horseNames[i] + " "
                    + horseOdds[i][0] + "/" + horseOdds[i][1];
            item.line1 = "STAKE: " + Assets.formatMoney(stake);
            item.line2 = "TO WIN: " + Assets.formatMoney(win / 100L);
            // The title is rebuilt from name and odds, and the three lines from stake, win and
            // type, so any relabelling done by drawWinnerCard is undone here.
            item.line3 = "TYPE: " + (betLevels[i][1] == 0 ? "To Win" : "Each Way");
        }
    }

    /** Update button states (enabled/disabled) based on current horse selection. */
    public static final void updateBetButtons() {
        // Buttons 0 and 2 need a stake above level 0; button 1 stays enabled while the level's
        // payout is below the top entry of payouts.
        if (betLevels[horseList.selected][0] > 0) {
            betMenu.items[0].enabled = true;
        } else {
            betMenu.items[0].enabled = false;
        }
        if (betLevels[horseList.selected][0] > 0) {
            betMenu.items[2].enabled = true;
        } else {
            betMenu.items[2].enabled = false;
        }
        // Comparing payouts and not indices, a table with repeated top values also disables button
        // 1 as soon as the top payout is reached.
        if (payouts[betLevels[horseList.selected][0]]
                < payouts[payouts.length - 1]) {
            betMenu.items[1].enabled = true;
        } else {
            betMenu.items[1].enabled = false;
        }
        // If the focused button became disabled, focus moves: from 0 to 1, or to 2 or 4 when 1 is
        // off; from 1 to 2; from 2 to 1. Example: raising the stake to the top level while button
        // 1 is focused moves focus to button 2.
        if (!betMenu.items[betMenu.selected].enabled) {
            switch (betMenu.selected) {
                case 0:
                    if (!betMenu.items[1].enabled) {
                        if (betMenu.items[2].enabled) {
                            betMenu.select(2, true);
                            return;
                        }
                        betMenu.select(4, true);
                        return;
                    }
                    break;
                case 1:
                    betMenu.select(2, true);
                    return;
                case 2:
                    break;
                default:
                    return;
            }
            betMenu.select(1, true);
        }
    }

    /** Navigate to top-level lobby screen after race completion. */
    public static void returnToLobby() {
        // Credits are reset to the initial amount instead of the last balance before the list
        // state is set.
        GameState.menu.show();
        ClipState.setMode(3);
        credits = RaceConfig.initialCredits;
        RaceConfig.setCredits(credits);
        screenState = 0;
    }

    /** Check if a pointer event on the more-info icon area. Returns valid index or -1. */
    private static int isMoreInfoTapped(int x, int y) {
        // The hit box is inclusive on all edges and sits 8 pixels plus the height of sprite 6
        // above the bottom of the screen; it returns 0 when hit and -1 otherwise.
        int idx = -1;
        int w = Assets.stringWidth("# more info", 27);
        int x0 = (Assets.width >> 1) - (w >> 1) - 5;
        int y0 = Assets.height - Assets.spriteHeight(6) - 5 - 3;
        int w0 = w + 10;
        int h0 = Assets.spriteHeight(27) + 3 + 3;
        if (x >= x0 && y >= y0 && x <= x0 + w0 && y <= y0 + h0) {
            idx = 0;
        }
        return idx;
    }

    /**
     * Reply fields are tilde-separated and read in order by ResponseReader; a malformed number
     * makes Integer.parseInt throw NumberFormatException out of this method.
     */
    public final void onResponse(String input) {
        ResponseReader reader = new ResponseReader(input);
        String cmd = reader.next();
        // Layout shared by both replies: credits, then (refresh only) a skipped field, max stake,
        // min stake, a count n and n payouts, then weather, going and 23 fields for each horse.
        if ("refresh-ok".equals(cmd) || "newgame-ok".equals(cmd)) {
            credits = Integer.parseInt(reader.next());
            RaceConfig.setCredits(credits);
            if ("refresh-ok".equals(cmd)) {
                Integer.parseInt(reader.next());
                maxStake = Integer.parseInt(reader.next());
                minStake = Integer.parseInt(reader.next());
                // Payouts fill indices 1 to n, and index 0 stays 0 as the no-stake level: a count
                // of 3 followed by 50, 100, 200 gives {0, 50, 100, 200}.
                payouts = new int[Integer.parseInt(reader.next()) + 1];
                for (int i = 1; i < payouts.length; i++) {
                    payouts[i] = Integer.parseInt(reader.next());
                }
            }
            // The weather and going picked by these replies decide the tiles and whether rain is
            // drawn; the rain offsets restart at 0.
            weather = reader.next();
            going = reader.next();
            rainX = 0;
            rainY = 0;
            String conditions = "Todays Race Conditions... "
                    + "Weather: " + weather + ", "
                    + "Going: " + going + ".";
            // The ticker is built again for each reply so the text always shows the current
            // conditions.
            ticker = new TextScroller(
                    new TextLabel(conditions,
                            Assets.stringWidth(conditions, 23), 23),
                    0, GameAssets.balanceImage.getHeight() + 2, Assets.width);
            ticker.direction = -1;
            ticker.gap = 20;
            ticker.speed = tickerSpeed;
            skyTile = weather.equals(GameAssets.weatherNames[0])
                    ? GameAssets.sunnySkyImage : GameAssets.rainSkyImage;
            groundTile = going.equals(GameAssets.goingNames[0])
                    ? GameAssets.softGroundImage : GameAssets.firmGroundImage;
            // Per horse: jockey, draw, name, odds numerator and denominator, three ratings, then
            // five form runs of jockey, one-based going index and position.
            for (int i = 0; i < horseJockeys.length; i++) {
                horseJockeys[i] = reader.next();
                horseDraws[i] = Integer.parseInt(reader.next());
                horseNames[i] = reader.next();
                horseOdds[i][0] = Integer.parseInt(reader.next());
                horseOdds[i][1] = Integer.parseInt(reader.next());
                horseStats[i][0] = Integer.parseInt(reader.next());
                horseStats[i][1] = Integer.parseInt(reader.next());
                horseStats[i][2] = Integer.parseInt(reader.next());
                for (int j = 0; j < 5; j++) {
                    horseForms[i][j][0] = reader.next();
                    // The going index is one-based, so 1 maps to goingNames[0]; 0 or a value above
                    // the number of names throws ArrayIndexOutOfBoundsException.
                    horseForms[i][j][1] = GameAssets.goingNames[Integer.parseInt(reader.next()) - 1];
                    horseForms[i][j][2] = reader.next();
                }

            }
            // Bets are cleared before the texts and total are rebuilt, so every new card starts
            // unbacked.
            resetBets();
            updateHorseTexts();
            updateTotalStake();
            // All rows collapse and lose focus; then row 0 is selected and expanded, matching the
            // constructor's start.
            for (int i = 0; i < horseList.items.length; i++) {
                horseList.items[i].height = 25;
                horseList.items[i].placed = false;
            }
            horseList.select(0, true);
            horseList.relayout(true);
            horseList.items[0].height = Boot.itemHeight;
            horseList.animateTo(45, 1);
            horseList.scrollTo(0);
            // Softkey 1 is enabled for the new card; softkey 0 stays disabled.
            topMenu.items[0].enabled = false;
            topMenu.items[0].placed = false;
            topMenu.items[1].enabled = true;
            topMenu.items[1].placed = false;
            // The rows slide in again with the same stagger as in the constructor.
            if (!RaceConfig.offline) {
                for (int i = 0; i < rowSlides.length; i++) {
                    rowSlides[i].setDelay(i * 150);
                    rowSlides[i].setState(1);
                }
            }
            playEffect(4);
            screenState = 0;
            GameState.refresh();
            return;
        }
        // Layout: credits, winnings, six placings, then two fields that are read and ignored.
        if ("race-ok".equals(cmd)) {
            credits = Integer.parseInt(reader.next());
            RaceConfig.setCredits(credits);
            int winnings = Integer.parseInt(reader.next());
            winAmountText = Assets.amountToString(winnings);
            leaderIndex = 0;
            rearmostIndex = 0;
            for (int i = 0; i < horseOffsets.length; i++) {
                // Placings arrive one-based; after the subtraction 0 marks the winner and the
                // highest placing the last runner. If several share it, the highest lane is kept.
                horseOffsets[i] = Integer.parseInt(reader.next()) - 1;
                if (horseOffsets[i] == 0) {
                    leaderIndex = i;
                } else if (horseOffsets[i] >= horseOffsets[rearmostIndex]) {
                    rearmostIndex = i;
                }
            }
            // Placing 1 ends on the finish point, placing 3 ends 30 pixels short of it.
            for (int i = 0; i < horseOffsets.length; i++) {
                horseOffsets[i] *= 15;
            }
            // These two fields carry winLane and placeLane in buildLocalResponse's reply; this
            // screen does not use them.
            Integer.parseInt(reader.next());
            Integer.parseInt(reader.next());
            // Walk-up bars from x 0 to the stalls at halfWidth with a random duration per horse,
            // so the horses arrive at different times.
            for (int i = 0; i < horseSprites.length; i++) {
                horseSprites[i] = new ProgressBar(
                        new int[][]{
                            {0, halfWidth}
                        },
                        new int[]{
                            0, 0, 100, 100
                        }, 2000 + random.nextInt(3000));
                horseSprites[i].setState(1);
            }
            trackScroll = new ProgressBar(
                    new int[][]{
                        {0, 1500}
                    },
                    15000);
            trackScroll.setState(0);
            timers.set(4, 150L);
            frame = 0;
            countdown = 4;
            for (int i = 0; i < silkRows.length; i++) {
                // The silk row is taken modulo the column count of sprite 28, keeping row *
                // silkStride within that sprite's frames for drawHorse.
                silkRows[i] = random.nextInt(Assets.keys[28].length() << 1) % Assets.columns[28];
            }
            screenState = 2;
            return;
        }
        // The part number and this screen are handed to LoadingScreen.requestChunk, and the state
        // is left as it was.
        if ("partedrequest-ok".equals(cmd)) {
            int part = Integer.parseInt(reader.next());
            LoadingScreen.requestChunk(part, this);
            return;
        }
        // Any command ending in "error" carries two text fields passed to GameState.showError.
        if (cmd.endsWith("error")) {
            GameState.showError(reader.next(), reader.next());
            screenState = 0;
            return;
        }
        // Any other command shows the configured error and returns to the list.
        onError(RaceConfig.errorMessage);
        screenState = 0;
    }

    /**
     * Errors always fall back to the list state before the message is shown.
     */
    public final void onError(String message) {
        screenState = 0;
        GameState.showError(message, "");
    }

    /** Build the server reply locally for offline play. */
    public final String buildLocalResponse() {
        // Setting loadStep stops onEnter from sending another refresh when the screen is entered
        // again.
        GameAssets.loadStep = 1;
        int i;
        String response = "";
        // The reply is built in the same field order onResponse reads, so any change to one side
        // must be made on the other.
        if (lastRequest.startsWith("refresh") || lastRequest.startsWith("newgame")) {
            if (lastRequest.startsWith("refresh")) {
                // The "0" fills the field that onResponse skips; GameAssets.encodePayouts supplies
                // the count and payout fields.
                response = response
                        + "refresh-ok~"
                        + RaceConfig.initialCredits + "~"
                        + "0~"
                        + maxStake + "~"
                        + minStake + "~"
                        + GameAssets.encodePayouts();
            } else {
                response = response
                        + "newgame-ok~"
                        + credits + "~";
            }
            // Weather and going are picked at random here, separately from the constructor's
            // choice.
            response = response
                    + GameAssets.weatherNames[random.nextInt(GameAssets.weatherNames.length)] + "~"
                    + GameAssets.goingNames[random.nextInt(GameAssets.goingNames.length)] + "~";
            for (i = 0; i < horseNames.length; i++) {
                int duplicate;
                // Draws again until this jockey differs from all earlier ones, so jockeyNames must
                // hold at least six names or the loop never ends; GameAssets.horseNames below has
                // the same need.
                do {
                    horseJockeys[i] = GameAssets.jockeyNames[random.nextInt(GameAssets.jockeyNames.length)];
                    duplicate = 0;
                    for (int j = 0; j < i; j++) {
                        if (horseJockeys[i].equals(horseJockeys[j])) {
                            duplicate = 1;
                            break;
                        }
                    }
                } while (duplicate == 1);
                // The draw is random and may repeat between horses; only jockeys and names are
                // kept distinct.
                horseDraws[i] = random.nextInt(6);
                do {
                    horseNames[i] = GameAssets.horseNames[random.nextInt(GameAssets.horseNames.length)];
                    duplicate = 0;
                    for (int j = 0; j < i; j++) {
                        if (horseNames[i].equals(horseNames[j])) {
                            duplicate = 1;
                            break;
                        }
                    }
                } while (duplicate == 1);
                // The numerator is the denominator plus a positive random amount, so the generated
                // odds are always above evens.
                horseOdds[i][1] = 1 + random.nextInt(16);
                horseOdds[i][0] = horseOdds[i][1] + (1 + random.nextInt(50 - horseOdds[i][1]));
                // reduce the odds fraction
                int smallest = horseOdds[i][1];
                // Each pass divides by the largest common divisor found counting down. If the
                // draws give 16/6: 6, 5, 4 and 3 fail, 2 divides both giving 8/3; the next pass
                // counts down from 2 to 1, dividing by 1, and the loop ends.
                while (smallest > 1) {
                    for (; horseOdds[i][0] % smallest != 0 || horseOdds[i][1] % smallest != 0; smallest--) {
                    }
                    horseOdds[i][0] /= smallest;
                    horseOdds[i][1] /= smallest;
                    if (smallest > horseOdds[i][1]) {
                        smallest = horseOdds[i][1];
                    }
                }

                // Ratings fall in three separate bands offset by 0, 50 and 80.
                horseStats[i][0] = 0 + random.nextInt(50);
                horseStats[i][1] = 50 + random.nextInt(30);
                horseStats[i][2] = 80 + random.nextInt(20);
                for (int k = 0; k < 5; k++) {
                    horseForms[i][k][0] = GameAssets.jockeyNames[random.nextInt(GameAssets.jockeyNames.length)];
                    // The going is stored one-based to match the -1 in onResponse.
                    horseForms[i][k][1] = (random.nextInt(GameAssets.goingNames.length) + 1) + "";
                    horseForms[i][k][2] = (random.nextInt(6) + 1) + "";
                }

            }
            // Horses are written in the order onResponse reads them: 8 fields, then 5 form runs of
            // 3 fields.
            for (i = 0; i < horseJockeys.length; i++) {
                response = response
                        + horseJockeys[i] + "~"
                        + horseDraws[i] + "~"
                        + horseNames[i] + "~"
                        + horseOdds[i][0] + "~"
                        + horseOdds[i][1] + "~"
                        + horseStats[i][0] + "~"
                        + horseStats[i][1] + "~"
                        + horseStats[i][2] + "~";
                for (int k = 0; k < 5; k++) {
                    response = response
                            + horseForms[i][k][0] + "~"
                            + horseForms[i][k][1] + "~"
                            + horseForms[i][k][2] + "~";
                }

            }
            return response;
        } else if (lastRequest.startsWith("race")) {
            // Every horse first gets a random base placing and then one winner (0) and a different
            // second (1) are picked; other placings may repeat, which onResponse's rearmost rule
            // handles.
            int[] placings = new int[6];
            for (i = 0; i < placings.length; i++) {
                placings[i] = random.nextInt(4) + 2;
            }
            i = random.nextInt(placings.length);
            int j = random.nextInt(placings.length);
            while (i == j) {
                j = random.nextInt(placings.length);
            }
            // Winner i and second j are distinct because of the loop above.
            placings[i] = 0;
            placings[j] = 1;
            int payout = 0;
            int winLane = 0;
            int placeLane = 0;
            // A backed winner returns its win amount plus the whole stake, both halves when each
            // way. Example: 7/2 at 200 each way gives 87500 / 100 = 875 plus 400, a payout of
            // 1275.
            if (betLevels[i][0] > 0) {
                long win = horseOdds[i][0]
                        * 100 / horseOdds[i][1] * payouts[betLevels[i][0]];
                if (betLevels[i][1] == 1) {
                    win = win * 125L / 100L;
                }
                payout = (int) (win / 100L) + payouts[betLevels[i][0]] * (betLevels[i][1] + 1);
                winLane = i + 1;
            }
            // The second horse pays only on an each-way bet: a quarter of its win figure plus one
            // half-stake. Example: 4/1 at 100 gives 40000 * 25 / 100 = 10000, so 100, plus 100,
            // adding 200.
            if (betLevels[j][0] > 0 && betLevels[j][1] == 1) {
                long win = horseOdds[j][0]
                        * 100 / horseOdds[j][1] * payouts[betLevels[j][0]];
                if (betLevels[j][1] == 1) {
                    win = win * 25L / 100L;
                }
                payout = (int) (payout + win / 100L) + payouts[betLevels[j][0]];
                placeLane = j + 7;
            }

            response = response + "race-ok~";
            // The new balance is the current credits plus the payout; no stake is subtracted in
            // this reply.
            response = response + (credits + payout) + "~";
            response = response + payout + "~";
            for (i = 0; i < placings.length; i++) {
                response = response + (placings[i] + 1) + "~";
            }

            // Lanes use the race command's numbering: winners 1 to 6 and place bets 7 to 12, or 0
            // when that bet did not pay.
            response = response + winLane + "~";
            response = response + placeLane + "~";
            return response;
        } else {
            return response;
        }

    }

    /** Validate stake totals before racing request. */
    static boolean validateStake(RaceScreen screen) {
        // While a request is in flight the stake checks are skipped and the stake passes, unless
        // RaceConfig.skipBusyCheck is set.
        if (HttpConnector.busy && !RaceConfig.skipBusyCheck) {
            return true;
        }
        // The stake is parsed back from the formatted text built by updateTotalStake, so the two
        // formats must agree.
        int stake = Assets.parseAmount(totalStakeText);
        if (stake < minStake) {
            RaceConfig.showDialog("BET EXCEEDED",
                    "You did not place the minimum stake ("
                    + Assets.formatMoney(minStake) + "). "
                    + "Increase your stake and try again.", false);
            // Each failed check shows its message and swaps the top entry of ButtonGroup.Stack for
            // GameState.screen; checks run in the order below minimum, above maximum, minimum
            // above credits, stake above credits.
            GameState.dialog.setTarget(null);
            ButtonGroup.Stack.pop();
            ButtonGroup.Stack.push(GameState.screen);
            return false;
        } else if (stake > maxStake) {
            RaceConfig.showDialog("BET EXCEEDED",
                    "You reached the maximum stake allowed ("
                    + Assets.formatMoney(maxStake) + "). "
                    + "Reduce your stake and try again.", false);
            GameState.dialog.setTarget(null);
            ButtonGroup.Stack.pop();
            ButtonGroup.Stack.push(GameState.screen);
            return false;
        } else if (minStake > credits) {
            GameState.showMinBet();
            ButtonGroup.Stack.pop();
            ButtonGroup.Stack.push(GameState.screen);
            return false;
        } else if (stake > credits) {
            GameState.showMaxBet();
            ButtonGroup.Stack.pop();
            ButtonGroup.Stack.push(GameState.screen);
            return false;
        }
        return true;
    }

    // ========== SOUND HELPERS ==========

    /** Play a sound effect. */
    public static final void playEffect(int action) {
        // Sound plays only when enabled in settings, and any exception from playback is swallowed
        // so a sound failure never stops the frame.
        if (GameAssets.settings.isEnabled()) {
            try {
                GameAssets.settings.play(action, 1);
            } catch (Exception ex) {
                // sound errors are ignored
            }
        }
    }

    // ========== HTTP COMMAND ==========

    /** Send a game command to the server, in parts when the request is too long. */
    private void sendRequest(String requestCommand) {
        // lastRequest decides which reply buildLocalResponse writes in offline play.
        lastRequest = requestCommand;
        // Request layout: base URL and fixed page, a fixed prefix, session key, table id, the
        // command, and a closing "~".
        String url = RaceConfig.baseUrl + "royalderby"
                + ".aspx?"
                + "spin6~"
                + RaceConfig.sessionKey + "~"
                + RaceConfig.tableId + "~"
                + requestCommand + "~";
        // The loading spinner restarts at frame 0 moving forward for the three commands that put
        // the screen into the loading state.
        if (requestCommand.startsWith("refresh") || requestCommand.startsWith("race") || requestCommand.startsWith("newgame")) {
            loadingFrame = 0;
            loadingStep = 1;
        }
        try {
            // Long URLs, over 118 characters, are sent in parts when chunking is configured as
            // "1", but never for "refresh", which is always sent whole.
            if (RaceConfig.useChunking.equals("1") && url.length() > 118
                    && !requestCommand.startsWith("refresh")) {
                LoadingScreen.sendChunkedRequest(url, "royalderby", this, 118);
            } else {
                HttpConnector.client.send(url, this);
            }
        } catch (Exception ex) {
            // A failed send returns to the horse list and, online, slides the softkey bar back in;
            // the error then shows over the lobby.
            if (!RaceConfig.offline) {
                softkeySlide.setState(1);
            }
            screenState = 0;
            onError(RaceConfig.errorMessage);
        }
    }
}
