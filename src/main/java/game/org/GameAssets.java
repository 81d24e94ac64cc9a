/*
 * Holds the racing game's shared images, text tables and settings as public static fields, and
 * paints the frame drawn around the race scene. initGame runs first: it gives the Assets image,
 * key and sub-key tables 33 slots each, sets theme values, then calls Boot.init. loadImages then
 * fills image fields and numbered slots, substitutes fallbacks for a missing rain sky or firm
 * ground, builds the panel gradient and finally calls Boot.start, so it relies on the tables
 * initGame allocated. paintScreen reads those images and the gradient each frame, drawing scene,
 * panel, header, badge and then the two side panels.
 */
package game.org;

import engine.core.Settings;
import engine.ui.Assets;
import engine.ui.ButtonGroup;
import engine.ui.ClipState;
import engine.ui.Constants;
import game.Boot;
import game.actions.GameState;
import game.actions.LoadingScreen;
import game.actions.RaceScreen;
import game.widgets.Effect;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the class is used through its fields and methods rather than through
 * instances.
 */
public final class GameAssets {
	public static String savedValue = "0";

	public static int loadStep = 0;

	/**
	 * loadImages fills this only while it is still null, so a header assigned earlier is kept;
	 * paintScreen skips the header when it stays null.
	 */
	public static Image headerImage = null;

	public static Image frameImage = null;

	/**
	 * Loaded in initGame, before any other image, and drawn by paintScreen only on the menu or
	 * button-group screen.
	 */
	public static Image badgeImage = null;

	public static Image bannerImage = null;

	public static Image sunnySkyImage = null;

	public static Image rainSkyImage = null;

	public static Image bushesImage = null;

	public static Image fenceUpperImage = null;

	public static Image fenceLowerImage = null;

	public static Image softGroundImage = null;

	public static Image firmGroundImage = null;

	public static Image signImage = null;

	public static Image replayImage = null;

	public static Image coinImage = null;

	public static Image balanceImage = null;

	public static Image medalImage = null;

	public static Image arrowImage = null;

	public static Image eachWayImage = null;

	public static Image barImage = null;

	public static Image bottomImage = null;

	private static String[] messages = { "A new version of the Royal Derby is available to download. To exit and start downloading press 'OK'.\n\nYou have version ", "\nVersion ", " is available." };

	public static Settings settings = new Settings();

	/**
	 * Seven resource paths that start with a slash like the image paths but carry no extension.
	 */
	public static final String[] soundPaths = { "/camera", "/gallop", "/beep0", "/beep1", "/sweep", "/click", "/whinny" };

	/**
	 * Built at most once, in loadImages, and handed to drawPanelColors on every paintScreen call.
	 */
	private static int[] panelColors = null;

	public static String eachWayLabel = "E/W";

	/**
	 * Two entries, listed in the same order as the sunny and rain sky images.
	 */
	public static final String[] weatherNames = { "Sunny", "Raining" };

	/**
	 * Two entries, listed in the same order as the soft and firm ground images.
	 */
	public static final String[] goingNames = { "Soft", "Firm" };

	/**
	 * Twelve entries.
	 */
	public static final String[] horseNames = { "Kerry's Finale", "Excitement Seekers", "Tomorrow's the Night", "Tender Bingo", "Slip Knot Trot", "Freezing Radio", "Speedy Debutante", "Calling Eighties", "Trial by Bright", "Uncle Will", "Walking Bishop", "Samurai Samson" };

	/**
	 * Fifty entries.
	 */
	public static final String[] jockeyNames = { "Mickey Douglas", "Johnny Markos", "Danny Devreaux", "Sammy Durrant", "Michael Maholligan", "Jimmy Dougan", "Tom Michaels", "Charlie Sandon", "Mick Lucas", "Davey Spaniel", "Tommy Lukas", "Stu Tindale", "Danny Lewis", "Ruben Martell", "Jo Munrow", "Chris Burgan", "Sam Shnieden", "Tony Luigi", "Phil Hendrickson", "Andy Fenwick", "Christian Hellis", "Joseph Tendrin", "Luke Helios", "Danny Penrose", "Pete Lewis", "Kenny Martin", "Pedro Marcos", "Marco Fernandez", "Liam Martell", "Blake Cantor", "Tim Dudaes", "Stefan Astell", "Tony Gerranti", "Sammy Tilfer", "Jo Esteban", "Felix Moritz", "Fabio Deritzio", "Robby Del Rosa", "Tyler Montrose", "Kent Tiralez", "Nelson Darley", "Tod Ardell", "Joe Ramez", "Manuel Elleson", "Eddie Martinez", "Jonny Torquet", "Matt Trades", "Luke Dalletto", "Tony Protea", "Tony Bardello" };

	/**
	 * Entries run in blocks: running-pace profiles first, then steady runners, slipping form,
	 * improving form, unchanged form, and last the going and weather likes and dislikes.
	 */
	public static final String[] horseDescriptions = { "Always hampered by start, but chases leaders and finishes well", "Lazy to begin with, but gets into stride later", "Takes a while to warm up", "Improves as race goes on", "Lazy to start, but runs on well with encouragement", "Not fast out of the stalls, but has a good turn of foot", "Slow starts are typical, but will be finishing to good effect", "Slow starter, likes to track the leaders and then strike for home", "Takes a while to get into stride, but good finisher", "Gets upset in the stalls, but likes to lead", "Slow out of the gate. Improves quickly, but only just stays the distance", "Strongest at the half way point", "Slow start is soon recovered, but idles later", "Likes to track the leaders early. Tries to steal the race three furlongs from home", "Slow start improves, good middle speed, but idles towards finish", "A bit one paced", "Sluggish starts are typical, but has been known to fly past at the finish to steal the race", "Peaks in the middle of the race. One paced thereafter", "Slow off the mark and idles near the finish", "Gets into stride slowly and tires before the finish", "Strong starter and runs-on well. Hard to beat when at his best", "Quick off the mark, but slows before having a good finish", "Often idles in the middle of the race", "Loses enthusiasm halfway, before having a good finish", "Fast starter, steady in the middle, to a good run-in", "Struggles in the middle of a race", "Fast start is soon lost, but gains ground again at the end", "Performance dips in the middle of the race", "Idles around the mid point of the race. Needs stoking up for a good finish", "Quick off the mark, with a burst of speed at the finish", "Doesn't linger at the start, but a fading finish is likely", "Quick off the mark, but inexperience shows at the end", "Often outpaced at the finish", "Weakens towards the end", "Only just stays the distance", "Loses enthusiasm towards finish", "Good starter, but doesn't stay the distance", "Idles towards the finish", "Goes well at the start, but tires easily", "Disappointing finisher", "A steady runner throughout", "Little fluctuation from start to finish", "A very stable runner", "Consistent from start to finish", "Reliably steady out of the stalls", "Starts as he means to go on", "Flat as a pancake", "Good steady runner from start to finish", "Stable on the track with no highs or lows", "No peaks or troughs when on the track", "Slipping in recent runs", "Not doing well lately", "Form is showing slight deterioration recently", "Has been slipping recently", "A shame he is not doing well lately", "Was doing better", "Not showing any improvement in form", "Was doing better before", "Hopefully there will be a turn around in performance", "Will hopefully pick up this race", "Showing definite improvement in performance", "Form improving lately", "Recent upturn in performance", "Nice improvement in form", "Showing promise from recent races", "Looks like a turn around in performance recently", "Was slipping but now looking better", "Hopefully will continue to improve in this race", "Is making a comeback recently", "Doing better since his last race", "Showing no change in performance", "Still no change in form", "No change in recent races", "Is showing consistency lately", "Form is showing stability", "No recent change in form", "Could be a change in performance after today", "Has not changed position in last two races", "Same position in recent races", "No sign of a change in form from recent races", "Likes the rain", "Well suited to the soft going", "Loves the softer going", "Never has a problem with the soft ground", "Deals well with the heavy going", "Firm ground unlikely to be problematic", "Well suited to the firm going", "Loves the firm going", "Never has a problem with the firm ground", "Deals well with the firm going", "Unsuited by the soft going", "Will not run as well in the wet", "Might struggle in the soft ground", "Drier ground would suit ideally", "Prefers it to be dry", "Unsuited by the firm going", "Will not run as well on the firm", "Might struggle on the firm ground", "Would look better on softer ground", "Does better on softer ground" };

	/**
	 * Four pairs of title then body; the third title is read from GameSettings.texts[25] while
	 * this class initialises, and the array itself is not final.
	 */
	public static String[][] helpTexts = { { "FAQ's", "* How is a race chosen ?\nWhenever you choose to bet on a Virtual Horse Race, our server will select and pair six horses and six jockeys from our database of several thousand horses and hundreds of jockeys.\nThe server will use the attributes of the horse, the jockey, the track, and a random real-life element to identify the relative finishing positions of each of the horses.\n\n" + "* How should I choose which horse to back?\nYou should use the horse information to assess the capability of the Horse and Jockey against a given track and conditions.\nThe information for each horse listed gives an indication of the way in which the horse is likely to behave during that race, although it should always be noted that Virtual Horse Racing is a fixed-odds betting game and hence previous results of a horse or jockey do not necessarily reflect their future performance.\n\n" + "* How do I know that the race isn't fixed?\nThe details of every race run are stored in our database in full. This includes the current status of the horses at the time of the race, the horses backed and race result. Because everything is carried out in a controlled, auditable fashion, it is impossible to 'fix' the result against the taker of the bet.\n\n" + "* How do I know that the odds being offered are fair?\nThe odds are generated by our server, and reflect an assessment of the probability of each horse winning the race.\n\n" + "* Why is this a fixed odds game and not a game of chance?\nBecause of two factors:\n" + "- The simulation requires skill to identify the winning selection by using the relevant form guides and tables.\n" + "- The odds that you are given on the race are an accurate assessment of the probability of each selection winning the race.\n\n" + "There are no dodgy tipsters, no greedy price-setters, and no ringers. We've tried to simulate Horse Racing as closely as possible.\n\n" + "* How are the payouts rounded?\nAll returns from bets in the games are rounded down to 2 decimal places. For example, a return of 1.6765 will be rounded down to 1.67 and a return of 1.503 will be rounded down to 1.50. In an accumulator game, each round is a new bet so your winnings will be rounded down after each one." }, { "How To Play", "The aim of the game is to correctly predict the winning horse from the set of six selected horses taking part in each race. To select a horse you need to click on one of the 6 preview windows on the left hand side of the screen. This will enable you to add a stake to this horse, in addition to allowing you to view further information on the horse and jockey selected.\n" + "To place a bet on a horse, choose your stake using the '+' and '-' buttons. When a bet has been placed, a spinning coin will appear on the screen against the chosen horse. You can bet on any number of horses in the race.\n" + "As well as betting on a horse to win, you may also select whether you'd like your bet to be an each-way bet by checking the each-way box. The 'Bet Type' heading alongside your chosen horse will indicate whether a bet is 'to win' or 'each-way'. An each-way bet will double your stake with half placed on the horse to win and half placed on the horse to finish in the top two which pays out a quarter of the odds. If your horse wins the race you will win both bets, and if it finishes second you will just win the 'place' part of the bet. If you do not check the 'each-way' box, your bet will be on the horse 'to win' and your stake will not be doubled.\n" + "In order to view the race, click on the 'Race' button next to the stake on any of your selected horses. At this point the screen will change to display the race result.\n" + "When the race has finished, you will be taken to the 'Photo Finish' section of the screen where the race result will be displayed." }, { GameSettings.texts[25], "Northwind Play Lounge is a mobile casino for demonstration purposes only.\n\n" + "Northwind is the provider of the leading wireless casino system which powers Northwind Play Lounge.\n\n" + "Northwind has partnered with Fabrikam, the leading " + "supplier of online gaming solutions since 1994, to provide a complete mobile gaming platform, utilizing Fabrikam's world-leading interactive Casino Management Systems.\n\n" + "Northwind is widely regarded as the pioneer in top-quality, fully-functional mobile " + "gaming." }, { "BANKING INFO", "The BANKING section allows you to register preferred deposit methods, and deposit credits into your account. After registering, you can also deposit credits inside the game application." } };

	public static void initGame() {
		// Loaded before the slot tables exist because it is a plain field, not a numbered slot.
		badgeImage = SP_MIDlet.loadImage("/m_bg_r.r");

		// Indexes 0 to 32; loadImages writes up to slot 32, so a smaller size would throw
		// ArrayIndexOutOfBoundsException there.
		Assets.images = new Image[33];
		Assets.keys = new String[33];
		Assets.subKeys = new String[33][];

		// Slot 11 takes its frames from /sr.r with the /s.d data file; loadImages later fills slot
		// 10 from the same image file.
		Assets.setFrames(11, SP_MIDlet.loadImage("/sr.r"), "/s.d");

		Constants.themeColor = 6798949;
		LoadingScreen.subtitleColor = -1;
		ButtonGroup.colors = new int[] { 12046834, 8039399, 8039399, 5734586, 3298958 };
		// Set before Boot.init so the flag is already true when that call runs.
		GameState.ready = true;
		GameSettings.rowHeight = 27;
		GameSettings.highlightColor = 11916023;
		// Called last, after every value above has been assigned.
		Boot.init();
	}

	public static boolean loadImages() {
		// The logo is loaded only the first time, so a repeated call keeps the existing image.
		if (LoadingScreen.logo == null) {
			LoadingScreen.logo = SP_MIDlet.loadImage("/logo.r");
		}

		Constants.cardImage = SP_MIDlet.loadImage("/c.r");
		Constants.vignetteImage = SP_MIDlet.loadImage("/v.r");

		sunnySkyImage = SP_MIDlet.loadImage("/sky0.r");
		rainSkyImage = SP_MIDlet.loadImage("/sky1.r");
		bushesImage = SP_MIDlet.loadImage("/bushes.r");
		fenceUpperImage = SP_MIDlet.loadImage("/fence_u.r");
		fenceLowerImage = SP_MIDlet.loadImage("/fence_l.r");
		softGroundImage = SP_MIDlet.loadImage("/field0.r");
		firmGroundImage = SP_MIDlet.loadImage("/field1.r");
		signImage = SP_MIDlet.loadImage("/sign.r");
		replayImage = SP_MIDlet.loadImage("/replay.r");

		coinImage = SP_MIDlet.loadImage("/coin.r");

		balanceImage = SP_MIDlet.loadImage("/balance.r");
		medalImage = SP_MIDlet.loadImage("/medal.r");

		arrowImage = SP_MIDlet.loadImage("/arrow.r");

		eachWayImage = SP_MIDlet.loadImage("/ewv.r");

		// A missing rain sky reuses the sunny one, so later drawing only needs sunnySkyImage to have
		// loaded.
		if (rainSkyImage == null) {
			rainSkyImage = sunnySkyImage;
		}

		// Likewise, firmGroundImage falls back to softGroundImage.
		if (firmGroundImage == null) {
			firmGroundImage = softGroundImage;
		}

		// backgroundIndex is 10 unless reassigned; here the third argument is the slot number 11,
		// which initGame filled from this same /sr.r file, instead of a data path.
		Assets.setFrames(backgroundIndex, SP_MIDlet.loadImage("/sr.r"), 11);

		// Slot 12 pairs its image with a data file, like slot 3 just below.
		Assets.setFrames(12, SP_MIDlet.loadImage("/bn.r"), "/bn.d");

		Assets.setFrames(3, SP_MIDlet.loadImage("/ne.r"), "/n.d");

		// Again the third argument is a slot number, 3, the slot set on the previous call.
		Assets.setFrames(4, SP_MIDlet.loadImage("/nd.r"), 3);

		// Each numbered slot pairs an image with the key string stored at the same index; slots 23
		// and 27 are filled separately below.
		Assets.images[6] = SP_MIDlet.loadImage("/b.r");
		Assets.keys[6] = "1234";
		Assets.images[13] = SP_MIDlet.loadImage("/cc.r");
		Assets.keys[13] = "123456789";
		Assets.images[15] = SP_MIDlet.loadImage("/abc.r");
		Assets.keys[15] = "123";
		Assets.images[16] = SP_MIDlet.loadImage("/horse.r");
		Assets.keys[16] = "012345678";
		Assets.images[17] = SP_MIDlet.loadImage("/shirt.r");
		Assets.keys[17] = "012";
		Assets.images[18] = SP_MIDlet.loadImage("/track_n.r");
		Assets.keys[18] = "012345678";
		Assets.images[19] = SP_MIDlet.loadImage("/mih_n.r");
		Assets.keys[19] = "012345";
		Assets.images[20] = SP_MIDlet.loadImage("/mih_n_bg.r");
		Assets.keys[20] = "01";
		Assets.images[21] = SP_MIDlet.loadImage("/rect.r");
		Assets.keys[21] = "01234567";
		Assets.images[22] = SP_MIDlet.loadImage("/mih_hf.r");
		Assets.keys[22] = "012";
		Assets.images[24] = SP_MIDlet.loadImage("/tree.r");
		Assets.keys[24] = "01";
		Assets.images[25] = SP_MIDlet.loadImage("/cdn.r");
		Assets.keys[25] = "012";
		Assets.images[26] = SP_MIDlet.loadImage("/l.r");
		Assets.keys[26] = "012";
		Assets.images[28] = SP_MIDlet.loadImage("/jockey.r");
		Assets.keys[28] = "012345678";
		// Only the jockey slot gets a flag set here.
		Assets.flags[28] = 1;
		Assets.images[29] = SP_MIDlet.loadImage("/star.r");
		Assets.keys[29] = "01";

		// The plus, minus and each-way slots share the same four-character key.
		Assets.images[30] = SP_MIDlet.loadImage("/plus.r");
		Assets.keys[30] = "0123";
		Assets.images[31] = SP_MIDlet.loadImage("/minus.r");
		Assets.keys[31] = "0123";
		Assets.images[32] = SP_MIDlet.loadImage("/ew.r");
		Assets.keys[32] = "0123";

		if (headerImage == null) {
			headerImage = SP_MIDlet.loadImage("/h0.r");
		}
		// If loading or framing the /ssr.r strip throws, slot 23 falls back to the /sr.r image and
		// /s.d data already used for slot 11.
		try {
			Assets.setFrames(23, SP_MIDlet.loadImage("/ssr.r"), "/ss.d");
		} catch (Exception e) {
			Assets.setFrames(23, SP_MIDlet.loadImage("/sr.r"), "/s.d");
		}

		// Third argument 11 again points at the slot built from /sr.r.
		Assets.setFrames(27, SP_MIDlet.loadImage("/ss.r"), 11);

		if (!GameSettings.useFlatColors) {
			// Uses the same two colours, and 190 as the panel height, as the drawPanelColors
			// call in paintScreen. Change them together. With flat colours, panelColors stays null
			// and null is what gets passed.
			panelColors = MenuItem.gradient(16709863, 16503125, 190);
		}

		// Runs only after every asset above is in place; the method returns true on every path
		// that reaches its end.
		Boot.start();

		return true;
	}

	/**
	 * Appends two items with ids 98 and 99 to the button group, each given its own Effect.
	 */
	public static final void addTimedEvents() {
		ButtonGroup buttonGroup = GameState.buttonGroup;
		buttonGroup.add(new Constants(98, null), 0, buttonGroup.count);
		// Reads the last slot right after add, taking it as the item just added, so this must
		// follow the add and come before the next one.
		buttonGroup.items[buttonGroup.count - 1].effect = new Effect(1);
		buttonGroup.add(new Constants(99, null), 0, buttonGroup.count);
		buttonGroup.items[buttonGroup.count - 1].effect = new Effect(0);
	}

	// Count of payouts followed by each payout, all '~'-terminated.
	public static String encodePayouts() {
		// Example: two payouts of 5 and 12 give "2~5~12~"; an empty array gives "0~", and a null
		// array throws NullPointerException on length.
		String encoded = RaceScreen.payouts.length + "~";

		for (int i = 0; i < RaceScreen.payouts.length; i++) {
			encoded = encoded + RaceScreen.payouts[i] + "~";
		}

		return encoded;
	}

	/**
	 * Draw order is scene, rain, panel, header, badge, then the side panels, so each later layer
	 * covers the earlier ones.
	 */
	public final static void paintScreen() {
		Assets.clipped = true;
		// Translating by the negative of the current offset puts the origin back at (0, 0); for
		// instance an offset of (7, 3) is undone by translate(-7, -3).
		Assets.graphics.translate(-Assets.graphics.getTranslateX(), -Assets.graphics.getTranslateY());
		Assets.graphics.setClip(0, 0, Assets.width, Assets.height);
		RaceScreen.drawScene(0, 1);
		RaceScreen.scrollRain();
		// Reset again so the panel and header are placed from the screen origin whatever
		// translation the scene drawing left behind.
		Assets.graphics.translate(-Assets.graphics.getTranslateX(), -Assets.graphics.getTranslateY());

		// The panel runs from x 10 to width minus 10 and from y 20 to 210, which the badge
		// position below depends on.
		MenuItem.drawPanelColors(21, panelColors, 10, 20, Assets.width - 20, 190, 16709863, 16503125);

		// top bar
		if (headerImage != null) {
			// The header is centred horizontally with its top edge at y 0.
			Assets.graphics.drawImage(headerImage, Assets.width >> 1, 0, Graphics.HCENTER | Graphics.TOP);
		}

		// The badge is skipped when clip mode is 1, the same mode that ends painting just below.
		if ((GameState.screen == GameState.menuScreen || GameState.screen == GameState.buttonGroup) && badgeImage != null && ClipState.mode != 1) {
			// With the panel spanning y 20 to 210 and x 10 to width-10, the point (width-11, 209)
			// keeps the badge just inside the panel's bottom-right corner.
			Assets.graphics.drawImage(badgeImage, Assets.width - 10 - 1, 209, Graphics.RIGHT | Graphics.BOTTOM);
		}

		// In mode 1 painting stops here, so neither ClipState.apply nor the side panels run.
		if (ClipState.mode == 1) {
			return;
		}

		// Applied after the badge so it affects only the side panels drawn below.
		ClipState.apply();

		if (GameState.screen.rightPanel != null) {
			// Translating by target minus current offset sets an absolute origin; with an offset
			// of 5 and positions[3] of 30, translate(25) leaves the origin at 30, y 227.
			Assets.graphics.translate(RaceConfig.positions[3] - Assets.graphics.getTranslateX(), 227 - Assets.graphics.getTranslateY());
			GameState.screen.rightPanel.paint();
		}

		if (GameState.screen.leftPanel != null) {
			// The left panel is painted after the right one, using positions[0] and the same y of
			// 227.
			Assets.graphics.translate(RaceConfig.positions[0] - Assets.graphics.getTranslateX(), 227 - Assets.graphics.getTranslateY());
			GameState.screen.leftPanel.paint();
		}
	}

	/**
	 * Public and not final, so other code can change any of these slot numbers at runtime.
	 */
	public static int cursorIndex = 5;

	public static int dialogIndex = 8;

	public static int buttonIndex = 9;

	/**
	 * loadImages reads this as the slot number when it loads the background frames, so a change
	 * must happen before that call to take effect.
	 */
	public static int backgroundIndex = 10;

	public static int tabIndex = 14;
}
