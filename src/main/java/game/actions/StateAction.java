/*
 * Applies one race-screen command, chosen by stateId, to the static RaceScreen state: paying the
 * stake, building the horse details view, placing, clearing and adjusting bets, and starting the
 * race. Most branches end by playing an effect and setting RaceScreen.screenState to the next
 * screen, and slide animations run only when RaceConfig.offline is false. Bet data lives in
 * betLevels for each horse, and updateBetButtons and updateTotalStake refresh the derived texts
 * after each change.
 */
package game.actions;

import engine.ui.Assets;
import engine.ui.ButtonGroup;
import engine.ui.TextLabel;
import engine.ui.ProgressBar;
import engine.ui.Table;
import engine.ui.TextScroller;
import game.Boot;
import game.org.GameAssets;
import game.org.MenuItem;
import game.org.RaceConfig;

final class StateAction implements engine.action.Action {
    /**
     * Selects the branch in run(); values 0 to 8 act, and any other value does nothing.
     */
    private int stateId;
    /**
     * Passed to validateStake when a bet is placed.
     */
    private final RaceScreen owner;

    public StateAction(RaceScreen owner, int stateId) {
        this.owner = owner;
        this.stateId = stateId;
    }

    public final void run() {
        switch (this.stateId) {
            case 0:
                // The stake is parsed from the displayed total text and subtracted from
                // RaceScreen.credits, and the new balance is passed to setCredits.
                RaceConfig.setCredits(RaceScreen.credits -= Assets.parseAmount(RaceScreen.totalStakeText));
                if (!RaceConfig.offline) {
                    // Rows slide out with a 150 ms stagger: row 0 at once, row 2 after 300 ms.
                    for (int i = 0; i < RaceScreen.rowSlides.length; ++i) {
                        RaceScreen.rowSlides[i].setDelay(i * 150);
                        RaceScreen.rowSlides[i].setDirection(-1);
                    }
                }

                RaceScreen.playEffect(6);
                RaceScreen.screenState = 14;
                return;
            case 1: {
                if (!RaceConfig.offline) {
                    // Online, the progress value is filled and the selected row gets the selected
                    // icon before the details are built.
                    MenuItem.progress.setValue(100);
                    RaceScreen.horseList.items[RaceScreen.horseList.selected].icon = Boot.selectedIcon;
                }

                String horseName = ((MenuItem) RaceScreen.horseList.items[RaceScreen.horseList.selected]).title;
                // names wider than the box scroll in a ticker
                if (Assets.stringWidth(horseName, 0) > 280) {
                    RaceScreen.nameTicker = new TextScroller(new TextLabel(horseName, Assets.stringWidth(horseName, 0), 0), 20, 48,
                            280 - (MenuItem.iconWidth - MenuItem.iconOffset));
                    RaceScreen.nameTicker.direction = -1;
                    RaceScreen.nameTicker.gap = 20;
                } else {
                    // A short name clears any ticker left from a previous horse.
                    RaceScreen.nameTicker = null;
                }

                int infoTop = 5 + (MenuItem.iconWidth - MenuItem.iconOffset);
                // Row 0 holds the headers; rows 1 to 5 get jockey, going and position from
                // horseForms for the selected horse.
                String[][] cells = {{"", "JOCKEY", "GOING", "POS"}, {"1", "", "", ""}, {"2", "", "", ""},
                        {"3", "", "", ""}, {"4", "", "", ""}, {"5", "", "", ""}};

                for (int row = 0; row < 5; ++row) {
                    cells[row + 1][1] = RaceScreen.horseForms[RaceScreen.horseList.selected][row][0];
                    cells[row + 1][2] = RaceScreen.horseForms[RaceScreen.horseList.selected][row][1];
                    cells[row + 1][3] = RaceScreen.horseForms[RaceScreen.horseList.selected][row][2];
                }

                // With iconWidth - iconOffset at 40 and padding at 5 this is 300 - 40 - 15 - 5 =
                // 240, capping jockey names at 120.
                int tableWidth = 300 - (MenuItem.iconWidth - MenuItem.iconOffset) - 15 - ButtonGroup.padding;
                int maxJockeyWidth = tableWidth >> 1;

                for (int row = 0; row < 5; ++row) {
                    // Jockey names lose one trailing character at a time until they fit half the
                    // table width, as measured with style 23.
                    while (Assets.stringWidth(cells[row + 1][1], 23) > maxJockeyWidth) {
                        cells[row + 1][1] = cells[row + 1][1].substring(0, cells[row + 1][1].length() - 1);
                    }
                }

                Table table = new Table(cells, 23, 23, 14141073, 16573853, 14732419);
                int[] colPercents = {10, 50, 20, 20};
                int[] rowPercents = {20, 16, 16, 16, 16, 16};
                // split the table size by percentage; the remainder goes to the largest column / row
                table.width = tableWidth;
                int innerWidth = tableWidth - 1;
                int innerHeight = table.height;
                int usedWidth = 0;
                int widestCol = 0;
                table.colWidths = new int[table.cells[0].length];
                for (int col = 0; col < table.cells[0].length; ++col) {
                    // For an innerWidth of 199 this gives 19, 99, 39 and 39, total 196; the 3 left
                    // over go to column 1, the widest, making it 102. Ties go to the later column
                    // because the test is <=.
                    table.colWidths[col] = innerWidth * colPercents[col] / 100;
                    usedWidth += table.colWidths[col];
                    if (table.colWidths[widestCol] <= table.colWidths[col]) {
                        widestCol = col;
                    }
                }

                if (usedWidth < innerWidth) {
                    table.colWidths[widestCol] += innerWidth - usedWidth;
                }

                int usedHeight = 0;
                int tallestRow = 0;
                table.rowHeights = new int[table.cells.length];
                for (int row = 0; row < table.cells.length; ++row) {
                    // Row 0 gets 20% and rows 1 to 5 get 16% each; the rounding remainder goes to
                    // the tallest row, normally row 0.
                    table.rowHeights[row] = innerHeight * rowPercents[row] / 100;
                    usedHeight += table.rowHeights[row];
                    if (table.rowHeights[tallestRow] <= table.rowHeights[row]) {
                        tallestRow = row;
                    }
                }

                if (usedHeight < innerHeight) {
                    table.rowHeights[tallestRow] += innerHeight - usedHeight;
                }

                // The shirt index wraps by the length of key string 17, so horse 7 with a 6
                // character string uses shirt 1.
                int shirtIndex = RaceScreen.horseList.selected % Assets.keys[17].length();
                TextLabel shirtLabel = new TextLabel(shirtIndex, 17);
                TextLabel jockeyLabel = new TextLabel(RaceScreen.horseJockeys[RaceScreen.horseList.selected], Assets.width, 11);
                jockeyLabel.height = 17;
                int rating = RaceScreen.horseDraws[RaceScreen.horseList.selected];
                int starWidth = Assets.charWidth(29);
                // Each star is a label "0" for the first rating stars and "1" for the rest: rating
                // 3 gives 0, 0, 0, 1, 1.
                Object[] stars = new Object[5];
                for (int star = 0; star < 5; ++star) {
                    stars[star] = new TextLabel(star < rating ? "0" : "1", starWidth, 29);
                }

                // The header row nests the shirt beside the jockey name and its stars, above the
                // table.
                Object[] jockeyRow = {jockeyLabel, stars};
                Object[] headerRow = {shirtLabel, jockeyRow};
                Object[] content = {headerRow, table};
                RaceScreen.moreInfoList = new ButtonGroup(9);
                RaceScreen.moreInfoList.layout(content, 0, new int[]{infoTop + 5, 131}, 5);
                // After layout, the x of cell 1 moves by half the shirt width less 5, and cells 2
                // to 6, one per star, move by starShift.
                RaceScreen.moreInfoList.cells[1][0] += (shirtLabel.width >> 1) - 5;
                int starShift = (Assets.width >> 1) - 5 - 5 - shirtLabel.width - (starWidth * 5 >> 1) - 5 - ButtonGroup.padding - 5;
                for (int star = 0; star < stars.length; ++star) {
                    RaceScreen.moreInfoList.cells[star + 2][0] += starShift;
                }

                // The description joins three trait texts picked by the horse's first three stat
                // values, each followed by a full stop.
                String traits = GameAssets.horseDescriptions[RaceScreen.horseStats[RaceScreen.horseList.selected][0]] + ". "
                        + GameAssets.horseDescriptions[RaceScreen.horseStats[RaceScreen.horseList.selected][1]] + ". "
                        + GameAssets.horseDescriptions[RaceScreen.horseStats[RaceScreen.horseList.selected][2]] + ".";
                RaceScreen.descriptionTicker = new TextScroller(new TextLabel(traits, Assets.stringWidth(traits, 23), 23), 0, GameAssets.headerImage.getHeight() + 2, Assets.width);
                RaceScreen.descriptionTicker.direction = -1;
                RaceScreen.descriptionTicker.gap = 20;
                // The ticker starts a full screen width further along its offset and scrolls at
                // RaceScreen.tickerSpeed.
                RaceScreen.descriptionTicker.offset += Assets.width;
                RaceScreen.descriptionTicker.speed = RaceScreen.tickerSpeed;
                if (!RaceConfig.offline) {
                    RaceScreen.softkeySlide.setDirection(-1);
                }

                // Buttons are refreshed first so the enabled flags checked next are current; focus
                // goes to item 1, else item 0, else item 4.
                RaceScreen.updateBetButtons();
                if (RaceScreen.betMenu.items[1].enabled) {
                    RaceScreen.betMenu.select(1, true);
                } else if (RaceScreen.betMenu.items[0].enabled) {
                    RaceScreen.betMenu.select(0, true);
                } else {
                    RaceScreen.betMenu.select(4, true);
                }

                RaceScreen.playEffect(4);
                RaceScreen.screenState = 9;
                return;
            }
            case 2:
                // A rejected stake leaves bets, flags and screen unchanged.
                if (!RaceScreen.validateStake(this.owner)) {
                    return;
                }

                RaceScreen.updateHorseTexts();
                RaceScreen.updateTotalStake();
                ((MenuItem) RaceScreen.horseList.items[RaceScreen.horseList.selected]).flag = 1;
                // Flag 1 marks the horse as backed, and top menu item 0 is enabled with it.
                RaceScreen.topMenu.items[0].enabled = true;
                if (!RaceConfig.offline) {
                    RaceScreen.softkeySlide.setDirection(-1);
                }

                RaceScreen.playEffect(4);
                RaceScreen.screenState = 11;
                return;
            case 3:
                // Both levels of the selected horse go back to 0, removing its bet.
                RaceScreen.betLevels[RaceScreen.horseList.selected][0] = 0;
                RaceScreen.betLevels[RaceScreen.horseList.selected][1] = 0;
                RaceScreen.updateHorseTexts();
                RaceScreen.updateTotalStake();
                ((MenuItem) RaceScreen.horseList.items[RaceScreen.horseList.selected]).flag = 0;
                // Item 0 is re-enabled only if another horse still has flag 1.
                RaceScreen.topMenu.items[0].enabled = false;

                for (int i = 0; i < RaceScreen.horseList.items.length; ++i) {
                    if (((MenuItem) RaceScreen.horseList.items[i]).flag == 1) {
                        RaceScreen.topMenu.items[0].enabled = true;
                        break;
                    }
                }

                if (!RaceConfig.offline) {
                    RaceScreen.softkeySlide.setDirection(-1);
                }

                RaceScreen.playEffect(4);
                RaceScreen.screenState = 11;
                return;
            case 4:
                // Level 0 indexes payouts and rises only while that payout is below the last one,
                // so it stops at the top entry.
                if (RaceScreen.payouts[RaceScreen.betLevels[RaceScreen.horseList.selected][0]] < RaceScreen.payouts[RaceScreen.payouts.length - 1]) {
                    RaceScreen.betLevels[RaceScreen.horseList.selected][0]++;
                }

                RaceScreen.updateBetButtons();
                RaceScreen.updateTotalStake();
                return;
            case 5:
                // It falls only while the payout at the current level is above 0, so a zero payout
                // is the floor; when payouts[0] is 0 the level never goes below 0.
                if (RaceScreen.payouts[RaceScreen.betLevels[RaceScreen.horseList.selected][0]] > 0) {
                    RaceScreen.betLevels[RaceScreen.horseList.selected][0]--;
                }

                RaceScreen.updateBetButtons();
                RaceScreen.updateTotalStake();
                return;
            case 6:
                // Level 1 toggles between 0 and 1.
                if (RaceScreen.betLevels[RaceScreen.horseList.selected][1] == 0) {
                    RaceScreen.betLevels[RaceScreen.horseList.selected][1] = 1;
                } else {
                    RaceScreen.betLevels[RaceScreen.horseList.selected][1] = 0;
                }

                RaceScreen.updateTotalStake();
                return;
            case 7:
                if (!RaceConfig.offline) {
                    // Rows slide back in with the same 150 ms stagger, and the softkey bar slides
                    // out.
                    for (int i = 0; i < RaceScreen.rowSlides.length; ++i) {
                        RaceScreen.rowSlides[i].setDelay(i * 150);
                        RaceScreen.rowSlides[i].setDirection(1);
                    }
                }

                if (!RaceConfig.offline) {
                    RaceScreen.softkeySlide.setDirection(-1);
                }

                RaceScreen.playEffect(4);
                RaceScreen.screenState = 13;
                return;
            case 8:
                for (int i = 0; i < RaceScreen.horseSprites.length; ++i) {
                    // Each horse runs from halfWidth to the screen width less halfWidth and its
                    // own offset, along its pace curve, with 30000 as the last argument; its speed
                    // is twice finishX.
                    RaceScreen.horseSprites[i] = new ProgressBar(new int[][]{{RaceScreen.halfWidth, Assets.width - RaceScreen.halfWidth - RaceScreen.horseOffsets[i]}}, RaceScreen.paceCurves[i], 30000);
                    RaceScreen.horseSprites[i].setDirection(1);
                    RaceScreen.horseSprites[i].setSpeed(RaceScreen.finishX << 1);
                }

                // The track scroll covers 0 to 1500 at the same speed; timer 4 is set to 185 and
                // screenState becomes 7.
                RaceScreen.trackScroll = new ProgressBar(new int[][]{{0, 1500}}, 30000);
                RaceScreen.trackScroll.setDirection(1);
                RaceScreen.trackScroll.setSpeed(RaceScreen.finishX << 1);
                RaceScreen.timers.set(4, 185L);
                RaceScreen.screenState = 7;
                // break instead of return has the same effect, since nothing follows the switch.
                break;
            default:
                break;
        }

    }
}
