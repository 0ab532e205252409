/*
 * Runs the game's main menu scene. A single state number in MenuState decides which named elements
 * applyState turns on. updateForState, returnToMenu and showProfileSelect move between the column
 * of main buttons (state 1) and a list of seven profile slots (state 2). Every slide or fade is a
 * callback timed through GameController.taskQueue, and touch stays off until a last scheduled
 * callback turns it back on. Button presses arrive in onInput and open AesCipher dialogs, whose
 * answers come back as later events whose code picks the follow-up. onDraw paints the layout
 * directly or through an offscreen bitmap, then adds ten pulsing sprites that onUpdate animates.
 */
package app.pelrovio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;

import app.rating.RateDialogHelper;
import app.oblaro.AesCipher;
import app.oblaro.GameView;
import app.oblaro.SceneLayout;
import app.oblaro.Sprite;
import app.oblaro.SpriteLayer;
import app.oblaro.TextLabel;
import smpxg.pelrovio_free_hd.R;

/**
 * Elements are found by string name, and each slot element is a prefix followed by a digit from 1
 * to 7, so the loops here and digitToSlot all depend on that naming.
 */
public class MainMenu extends SceneLayout {
    /**
     * Centre points for the blink sprites; onReset shifts each sprite by half its frame so it is
     * centred here, and this array's length sizes blinkSprites.
     */
    private static final Point[] blinkPoints = {new Point(76, 28), new Point(112, 71), new Point(142, 40), new Point(166, 24), new Point(224, 67), new Point(260, 18), new Point(194, 54), new Point(203, 35), new Point(233, 33), new Point(106, 40)};
    /**
     * Filled only in onReset, while onDraw and onUpdate index every entry, so onReset has to run
     * before the first frame.
     */
    private Sprite[] blinkSprites = new Sprite[blinkPoints.length];
    /**
     * Values used here: 0 before the first appearance, 1 for the main buttons, 2 for the profile
     * list, and 4, which returnToMenu leaves with no delay.
     */
    private MenuState menuState = new MenuState();
    /**
     * Set by showMainButtons and read by animateSoundButtons and the button slide-in callbacks.
     */
    private String[] buttonNames = null;
    /**
     * Slot number from 1 to 7 taken from a tapped element's name, or 0 from digitToSlot for any
     * other character; the dialog answers subtract 1 to get the data slot index.
     */
    private int selectedSlot = 0;
    /**
     * When true, onDraw sends the children into screenSprite's bitmap instead of the real canvas;
     * setStateThen turns it off and turns drawChildren on.
     */
    private boolean drawToBitmap = false;
    private boolean drawChildren = true;
    private Sprite screenSprite = null;
    private boolean drawBlink = true;
    private Canvas offscreenCanvas = new Canvas();
    /**
     * Cleared by onUpdate at the start of every frame; while it is true, onInput ignores button
     * presses.
     */
    private boolean inputLocked = false;
    /**
     * Set when key code 23 goes down and cleared when it comes back up, by unpause and by reset.
     */
    private boolean paused = false;
    /**
     * Records that the profile list was opened from the battle button, so picking a slot (answer
     * code 5) starts the bonus game instead of the normal one.
     */
    private boolean battleMode = false;
    /**
     * Wrapped back by 1000 in onUpdate so the float keeps its precision during long sessions.
     */
    private float elapsedTime = 0.0f;

    /**
     * slotIndex is 0-based, so the callers pass selectedSlot - 1.
     */
    private void startLevel(int slotIndex) {
        GameController.gameSession.loadSlot(slotIndex);
    }

    /**
     * Every element is switched off first and then only the ones for the new state are switched
     * on, so this order must stay. "main", "free" and "screen_bmp" are on in every state, and
     * states 0 and 4 get nothing more. In state 1, but_battle and but_tutorial are left off;
     * showMainButtons turns them on.
     */
    private void applyState(int newState) {
        this.menuState.state = newState;
        setElementsEnabled(false);
        getElement("main").setEnabled(true);
        getElement("free").setEnabled(true);
        switch (this.menuState.state) {
            case 1:
                getElement("but_campaign").setEnabled(true);
                getElement("but_profile").setEnabled(true);
                getElement("but_credits").setEnabled(false);
                getElement("but_online").setEnabled(false);
                getElement("but_full_ver").setEnabled(true);
                break;
            case 2:
                // All three elements of each slot are turned on here; refreshSlots then keeps
                // either the name and delete button or the empty label, depending on the saved
                // data.
                for (int i = 1; i <= 7; i++) {
                    getElement("but_del" + i).setEnabled(true);
                    getElement("empty_field" + i).setEnabled(true);
                    getElement("text_field" + i).setEnabled(true);
                }
                getElement("but_main_menu").setEnabled(true);
                getElement("restprof").setEnabled(false);
                getElement("restprof_btn").setEnabled(false);
                // Permission follow-up runs 1.3 s after entering the list, once the slot animation
                // is done. It runs only on Marshmallow or later without storage access.
                if (!GameController.activity.hasStorageAccess() && GameController.activity.isMarshmallowOrLater()) {
                    GameController.taskQueue.schedule(this, new Runnable() {
                        @Override
                        public void run() {
                            GameController.activity.onPermissionsDenied();
                        }
                    }, 1.3f);
                    break;
                }
                break;
        }
        // Turned back on after the switch because setElementsEnabled(false) also cleared it;
        // onDraw still keeps it out of the normal element loop.
        getElement("screen_bmp").setEnabled(true);
    }

    /**
     * Shows the seven slots: slot i on screen is data slot i - 1. A slot counts as filled only if
     * hasSlotSave and loadSlotInto both succeed, and then it shows its name label and delete
     * button. Any other slot shows only the empty label.
     */
    private void refreshSlots() {
        for (int i = 1; i <= 7; i++) {
            getElement("text_field" + i).setEnabled(false);
            getElement("but_del" + i).setEnabled(false);
            getElement("empty_field" + i).setEnabled(false);
            DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();
            if (GameController.dataHolder.hasSlotSave(i - 1) && GameController.dataHolder.loadSlotInto(i - 1, profile)) {
                getElement("text_field" + i).setEnabled(true);
                String statusText = "";
                String profileName = profile.name;
                // The label is the name followed by the completed count: a count of 0 gives
                // "name/-", 12 gives "name/12", and 40 or more gives "name/complete".
                int completed = DataHolder.countScores(profile);
                if (completed == 0) {
                    statusText = profileName + "/-";
                } else if (completed >= 40) {
                    statusText = profileName + "/complete";
                } else {
                    statusText = profileName + "/" + completed;
                }
                ((TextLabel) getElement("text_field" + i)).setText(statusText);
                // The active profile is drawn in yellow (255, 255, 64), and every other filled
                // slot in a pale pink.
                if (i - 1 == GameController.dataHolder.getSaveData().currentSlot) {
                    ((TextLabel) getElement("text_field" + i)).setColor(Color.rgb(255, 255, 64));
                } else {
                    ((TextLabel) getElement("text_field" + i)).setColor(Color.rgb(255, 224, 224));
                }
                getElement("but_del" + i).setEnabled(true);
            } else {
                getElement("empty_field" + i).setEnabled(true);
                ((TextLabel) getElement("empty_field" + i)).setText("empty");
            }
        }
        // The storage button is shown only when hasStorageAccess() is false.
        getElement("sd_btn").setEnabled(false);
        if (!GameController.activity.hasStorageAccess()) {
            getElement("sd_btn").setEnabled(true);
        }
    }

    /**
     * Slot rows sit at y = 95 + 47 * (i - 1), so slot 1 is at 95 and slot 7 at 377. Each row
     * starts off-screen to the left, overshoots to x 109 at 0.1 * i seconds, and settles at x 6
     * another 0.3 s later. The delete button goes to 379 and then to 282. For slot 3 the moves
     * start at 0.3 s and 0.6 s. Slot 7 settles from 1.0 s over 0.3 s, so the list is still just as
     * touch returns at 1.3 s.
     */
    private void animateSlotsIn() {
        for (int i = 1; i <= 7; i++) {
            getElement("text_field" + i).setPosition(-320.0f, (((i - 1) * 47) + 95) * 1.0f);
            getElement("but_del" + i).setPosition(-50.0f, (((i - 1) * 47) + 95) + 8);
            getElement("empty_field" + i).setPosition(-320.0f, ((i - 1) * 47) + 95 + 0.0f);
        }
        // Must run before the scheduling loop below, because that loop decides which elements to
        // move by checking whether the empty label is on.
        refreshSlots();
        // The back button is set fully transparent first, then given a second setColor call with
        // white and full alpha plus the two extra arguments.
        getElement("but_main_menu").setColor(0.0f, 0.0f, 0.0f, 0.0f);
        getElement("but_main_menu").setColor(1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 2);
        for (int i2 = 1; i2 <= 7; i2++) {
            final int slot = i2;
            Runnable r1 = new Runnable() {
                @Override
                public void run() {
                    GameController.soundManager.setVolume(R.raw.menu_short_fly);
                    MainMenu.this.getElement("empty_field" + slot).moveTo(109.0f, (((slot - 1) * 47) + 95) + 0.0f, 0.3f, 2);
                }
            };
            float delay = i2 * 0.1f;
            if (getElement("empty_field" + i2).isEnabled()) {
                GameController.taskQueue.schedule(this, r1, delay);
                GameController.taskQueue.schedule(this, new Runnable() {
                    @Override
                    public void run() {
                        MainMenu.this.getElement("empty_field" + slot).moveTo(6.0f, (((slot - 1) * 47) + 95) + 0.0f, 0.3f, 3);
                    }
                }, 0.3f + delay);
            } else {
                GameController.taskQueue.schedule(this, new Runnable() {
                    @Override
                    public void run() {
                        GameController.soundManager.setVolume(R.raw.menu_short_fly);
                        MainMenu.this.getElement("text_field" + slot).moveTo(109.0f, (((slot - 1) * 47) + 95) + 0.0f, 0.3f, 2);
                        MainMenu.this.getElement("but_del" + slot).moveTo(379.0f, (((slot - 1) * 47) + 95) + 8, 0.3f, 2);
                    }
                }, delay);
                GameController.taskQueue.schedule(this, new Runnable() {
                    @Override
                    public void run() {
                        MainMenu.this.getElement("text_field" + slot).moveTo(6.0f, (((slot - 1) * 47) + 95) + 0.0f, 0.3f, 3);
                        MainMenu.this.getElement("but_del" + slot).moveTo(282.0f, (((slot - 1) * 47) + 95) + 8, 0.3f, 3);
                    }
                }, 0.3f + delay);
            }
        }
        // Touch is off while the slots fly in, because showProfileSelect and returnToMenu turn it
        // off before this runs.
        GameController.taskQueue.schedule(this, new Runnable() {
            @Override
            public void run() {
                MainMenu.this.setTouchEnabled(true);
            }
        }, 1.3f);
    }

    /**
     * Runs when the scene is entered. It replays the entry animation for whatever state the menu
     * was left in, marks no dialog as open, and sets gameMode back to 0.
     */
    @Override
    public void onStart() {
        RateDialogHelper.updateLaunchState();
        // The rate prompt is scheduled only in the opposite case, with storage access or on a
        // device older than Marshmallow.
        if (GameController.activity.hasStorageAccess() || !GameController.activity.isMarshmallowOrLater()) {
            GameController.taskQueue.schedule(this, new Runnable() {
                @Override
                public void run() {
                    RateDialogHelper.tryShowRatePrompt();
                }
            }, 1.0f);
        }
        // Setting touchDelayMs to 50 on each start of the menu.
        GameController.touchDelayMs = 50;
        updateForState();
        GameController.dataHolder.setDialogOpen(false);
        GameController.dataHolder.getSaveData().gameMode = 0;
    }

    public int getState() {
        return this.menuState.state;
    }

    public void rebuildOrder() {
    }

    /**
     * Runs only in state 1, which showMainButtons sets before filling buttonNames. It hides the
     * sound and HD toggles, then slides each main button to x 330 and 100 units below its current
     * y over 0.3 s. The starts are 0.08 s apart, so with five buttons the last one starts at 0.32
     * s.
     */
    public void animateSoundButtons() {
        if (this.menuState.state != 1) {
            return;
        }
        getElement("snd_button_on").setEnabled(false);
        getElement("snd_button_off").setEnabled(false);
        getElement("btn_hd_on").setEnabled(false);
        getElement("btn_hd_off").setEnabled(false);
        for (int i = 0; i < this.buttonNames.length; i++) {
            final int position = i;
            GameController.taskQueue.schedule(this, new Runnable() {
                @Override
                public void run() {
                    // The y value is read when the callback runs, so the drop is measured from
                    // wherever the button is at that moment.
                    MainMenu.this.getElement(MainMenu.this.buttonNames[position]).moveTo(330.0f, MainMenu.this.getElement(MainMenu.this.buttonNames[position]).getY() + 100.0f, 0.3f);
                }
            }, i * 0.08f);
        }
    }

    /**
     * Drops each slot row 480 units over 0.4 s, in reverse order: slot 7 at 0.0 s and slot 1 at
     * 0.6 s. As in animateSlotsIn, whether the empty label is on decides whether the label alone
     * or the name plus delete button moves.
     */
    public void animateSlotsOut() {
        for (int i = 1; i <= 7; i++) {
            if (getElement("empty_field" + i).isEnabled()) {
                final int slot = i;
                GameController.taskQueue.schedule(this, new Runnable() {
                    @Override
                    public void run() {
                        MainMenu.this.getElement("empty_field" + slot).moveTo(MainMenu.this.getElement("empty_field" + slot).getX(), MainMenu.this.getElement("empty_field" + slot).getY() + 480.0f, 0.4f, 2);
                    }
                }, 0.7f - (i * 0.1f));
            } else {
                final int slot2 = i;
                GameController.taskQueue.schedule(this, new Runnable() {
                    @Override
                    public void run() {
                        MainMenu.this.getElement("text_field" + slot2).moveTo(MainMenu.this.getElement("text_field" + slot2).getX(), MainMenu.this.getElement("text_field" + slot2).getY() + 480.0f, 0.4f, 2);
                        MainMenu.this.getElement("but_del" + slot2).moveTo(MainMenu.this.getElement("but_del" + slot2).getX(), MainMenu.this.getElement("but_del" + slot2).getY() + 480.0f, 0.4f, 2);
                    }
                }, 0.7f - (i * 0.1f));
            }
        }
    }

    /**
     * Re-applies the current state's elements. State 2 then replays the slot animation, while
     * states 0, 1 and 4 go through returnToMenu; any other value only gets applyState.
     */
    public void updateForState() {
        applyState(this.menuState.state);
        if (this.menuState.state == 0) {
            returnToMenu();
        }
        if (this.menuState.state == 2) {
            animateSlotsIn();
        }
        if (this.menuState.state == 4) {
            returnToMenu();
        }
        if (this.menuState.state == 1) {
            returnToMenu();
        }
    }

    public void unpause() {
        this.paused = false;
    }

    /** Back to the first appearance, where the buttons arrive after 1 s. */
    public void reset() {
        // Only state and paused change here; battleMode, selectedSlot and buttonNames keep their
        // values.
        this.menuState.state = 0;
        this.paused = false;
    }

    /**
     * Changes only the number; no element is switched on or off until applyState or updateForState
     * runs.
     */
    public void setStateMain() {
        this.menuState.state = 1;
    }

    /**
     * Touch is turned off first; showMainButtons turns it back on 1 s after it runs. State 0 waits
     * 1 s before showing the buttons. State 2 starts sliding the slots out, then moves to state 1
     * and shows the buttons. State 4 calls rebuildOrder with a delay of 0. State 1 shows the
     * buttons at once.
     */
    public void returnToMenu() {
        setTouchEnabled(false);
        if (this.menuState.state != 0) {
            float delay = 0.2f;
            if (this.menuState.state == 2) {
                animateSlotsOut();
            }
            if (this.menuState.state == 4) {
                rebuildOrder();
                delay = 0.0f;
            }
            if (this.menuState.state != 1) {
                // setStateThen applies state 1 and runs the callback at once, on this call.
                setStateThen(1, new Runnable() {
                    @Override
                    public void run() {
                        MainMenu.this.showMainButtons();
                    }
                }, delay);
                return;
            } else {
                showMainButtons();
                return;
            }
        }
        GameController.taskQueue.schedule(this, new Runnable() {
            @Override
            public void run() {
                MainMenu.this.showMainButtons();
            }
        }, 1.0f);
    }

    /**
     * Enters state 1 and resets the five main buttons. Each button starts at x -200 and y = 100 +
     * 60 * i, tilted by 18 * i - 40 degrees, so the first is at -40 and the fifth at +32. Button i
     * then turns upright over 0.25 s and moves to x 56 starting at 0.05 + 0.04 * i seconds, so the
     * last starts at 0.21 s.
     */
    public void showMainButtons() {
        applyState(1);
        this.buttonNames = new String[]{"but_campaign", "but_profile", "but_battle", "but_tutorial", "but_full_ver"};
        for (int i = 0; i < this.buttonNames.length; i++) {
            getElement(this.buttonNames[i]).setEnabled(false);
        }
        for (int i2 = 0; i2 < this.buttonNames.length; i2++) {
            getElement(this.buttonNames[i2]).setEnabled(true);
            getElement(this.buttonNames[i2]).setScale(1.0f, 1.0f);
            getElement(this.buttonNames[i2]).setPivot(13.0f, 41.0f);
            getElement(this.buttonNames[i2]).setColor(1.0f, 1.0f, 1.0f, 1.0f);
            getElement(this.buttonNames[i2]).setPosition(-200.0f, (i2 * 60) + 100);
            getElement(this.buttonNames[i2]).setRotation((i2 * 18.0f) - 40.0f);
        }
        GameController.soundManager.setVolume(R.raw.menu_arrival);
        for (int i3 = 0; i3 < this.buttonNames.length; i3++) {
            final int max = this.buttonNames.length;
            final int position = i3;
            GameController.taskQueue.schedule(this, new Runnable() {
                @Override
                public void run() {
                    SpriteLayer btn = MainMenu.this.getElement(MainMenu.this.buttonNames[position]);
                    btn.rotateTo(0.0f, 0.25f, 2);
                    btn.moveTo(56.0f, (position * 60) + 100, 0.2f, 3);
                }
            }, 0.05f + (i3 * 0.04f));
        }
        GameController.taskQueue.schedule(this, new Runnable() {
            @Override
            public void run() {
                MainMenu.this.setTouchEnabled(true);
            }
        }, 1.0f);
        // The "on" toggle is visible only while sound is not playing, so the visible toggle is
        // always the action a tap would take.
        getElement("snd_button_on").setEnabled(!GameController.soundManager.isPlaying());
        getElement("snd_button_off").setEnabled(GameController.soundManager.isPlaying());
        // A duration of 0 places the toggles instantly instead of animating them.
        getElement("snd_button_on").moveTo(10.0f, 80.0f, 0.0f, 3);
        getElement("snd_button_off").moveTo(10.0f, 80.0f, 0.0f, 3);
        // HD toggles exist only when pickTextureScale(viewWidth) is 4; the one shown is the
        // opposite of HDOn.
        if (GameController.pickTextureScale(GameController.viewWidth) == 4) {
            getElement("btn_hd_off").setEnabled(!GameController.dataHolder.getSaveData().HDOn);
            getElement("btn_hd_off").moveTo(10.0f, 135.0f, 0.0f, 3);
            getElement("btn_hd_on").setEnabled(GameController.dataHolder.getSaveData().HDOn);
            getElement("btn_hd_on").moveTo(10.0f, 135.0f, 0.0f, 3);
            return;
        }
        getElement("btn_hd_off").setEnabled(false);
        getElement("btn_hd_on").setEnabled(false);
    }

    /**
     * animateSoundButtons only acts in state 1, so it has to run before setStateThen switches to
     * state 2. Swapping the two calls would leave the main buttons where they are.
     */
    public void showProfileSelect() {
        setTouchEnabled(false);
        animateSoundButtons();
        setStateThen(2, new Runnable() {
            @Override
            public void run() {
                MainMenu.this.animateSlotsIn();
            }
        }, 0.05f);
    }

    /**
     * index is the 0-based data slot; after deleting it, the list is rebuilt from the saved data
     * so the slot shows as empty.
     */
    private void deleteProfile(int index) {
        GameController.dataHolder.deleteSlot(index);
        animateSlotsIn();
    }

    /**
     * Returns true only when createNamedProfile succeeded for the given slot; the name "main" is
     * turned down before any profile is created. Each failure turns touch off and opens a message
     * with code 9, and the answer to that message turns touch back on.
     */
    private boolean checkProfileName(int index, String enteredName) {
        if (enteredName.equals("main")) {
            setTouchEnabled(false);
            AesCipher.showMessage("Sorry, you can not use this name!", 9);
            return false;
        } else if (!GameController.dataHolder.createNamedProfile(index, enteredName)) {
            setTouchEnabled(false);
            AesCipher.showMessage("Profile with this name already exists!", 9);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onReset() {
        // A full-screen ARGB bitmap that onDraw paints into when drawToBitmap is on; it is added
        // to the layout so applyState can switch "screen_bmp".
        this.screenSprite = new Sprite("screen_bmp", GameView.screenWidth, GameView.screenHeight, Bitmap.Config.ARGB_8888);
        addElement(this.screenSprite);
        for (int i = 0; i < blinkPoints.length; i++) {
            // The blink sprites are not added to the layout, so they are drawn only by onDraw's
            // own loop, on top of everything else.
            this.blinkSprites[i] = new Sprite("blink" + i, "img/menu/blink01.png");
            this.blinkSprites[i].setBlendMode(15);
            // Centres the sprite on its point: with a 20×20 frame, point (76, 28) puts the corner
            // at (66, 18).
            this.blinkSprites[i].setPosition(blinkPoints[i].x - (this.blinkSprites[i].getFrameWidth() / 2), blinkPoints[i].y - (this.blinkSprites[i].getFrameHeight() / 2));
            // The pivot is the frame centre, so onUpdate's rotation spins each sprite in place.
            this.blinkSprites[i].setPivot(this.blinkSprites[i].getFrameWidth() / 2, this.blinkSprites[i].getFrameHeight() / 2);
            this.blinkSprites[i].setEnabled(true);
        }
        // Both slot label types get the same size, offset and pivot, so the name and empty labels
        // line up at the same row positions.
        for (int i2 = 1; i2 <= 7; i2++) {
            ((TextLabel) getElement("text_field" + i2)).setTextSize(24.0f);
            ((TextLabel) getElement("text_field" + i2)).setOffset(34, 24);
            ((TextLabel) getElement("empty_field" + i2)).setTextSize(24.0f);
            ((TextLabel) getElement("empty_field" + i2)).setOffset(34, 24);
            ((TextLabel) getElement("text_field" + i2)).setPivot(13.0f, 41.0f);
            ((TextLabel) getElement("empty_field" + i2)).setPivot(13.0f, 41.0f);
        }
        getElement("but_main_menu").setPivot(13.0f, 15.0f);
    }

    @Override
    public void destroy() {
        super.destroy();
        // screenSprite is dropped after the layout is destroyed; onReset creates a new one.
        this.screenSprite = null;
    }

    /**
     * In bitmap mode the real canvas is cleared to black, the children are drawn into
     * screenSprite's bitmap, and that bitmap is then drawn onto the real canvas. Otherwise the
     * children are drawn directly. The blink sprites always go last on the real canvas.
     */
    @Override
    public void onDraw(Canvas c) {
        Canvas c2 = c;
        if (this.drawToBitmap) {
            c2 = this.offscreenCanvas;
            c.drawRGB(0, 0, 0);
            this.offscreenCanvas.setBitmap(this.screenSprite.getBitmap());
        }
        // When drawing to the bitmap, drawChildren set to false leaves its previous contents in
        // place; in direct mode the children are always drawn.
        if (this.drawChildren || !this.drawToBitmap) {
            // The loop bound comes from getSortedElements() while the items come from the
            // sortedElements field, so both have to refer to the same array.
            for (int i = 0; i < getSortedElements().length; i++) {
                // screenSprite is skipped so its bitmap is never drawn into itself.
                if (this.sortedElements[i] != this.screenSprite) {
                    this.sortedElements[i].draw(c2);
                }
            }
        }
        if (this.drawToBitmap) {
            this.screenSprite.draw(c);
        }
        if (this.drawBlink) {
            for (int i2 = 0; i2 < this.blinkSprites.length; i2++) {
                this.blinkSprites[i2].draw(c);
            }
        }
    }

    /**
     * Returns true only while a profile name entry is pending, and then nothing else in the event
     * is handled. Type 9 on an element gives it a wobble, type 8 acts on the button under it, type
     * 7 carries a dialog answer in event.code, and types 2 and 1 carry key codes.
     */
    @Override
    public boolean onInput(GameView.QueuedEvent event) {
        SpriteLayer itemTouch;
        if (event.type == 7) {
            // Every dialog answer goes to confirmProfileName before the pending check below.
            GameController.dataHolder.confirmProfileName(event.code);
        }
        if (GameController.dataHolder.isNameEntryPending()) {
            return true;
        }
        if (event.type == 9 && (itemTouch = getElementAt(event.flags)) != null && !hasPrefixAt(event.flags, "but_del") && !elementNameEquals(event.flags, "restprof_btn")) {
            // The wobble tilts the element to -10 and turns it back to 0 over 0.2 s; delete
            // buttons and restprof_btn do not wobble.
            itemTouch.setRotation(-10.0f);
            itemTouch.rotateTo(0.0f, 0.2f, 2);
        }
        if (event.type == 8) {
            if (this.inputLocked) {
                return false;
            }
            // The click sound plays for every press that gets past the lock, whether or not it
            // hits a named button.
            GameController.soundManager.setVolume(R.raw.menu_btnclick);
            if (elementNameEquals(event.flags, "but_credits")) {
                Intent myIntent = new Intent("android.intent.action.VIEW");
                myIntent.setData(Uri.parse("http://studio.example/index_ad.php"));
                GameController.activity.startActivity(myIntent);
            }
            if (elementNameEquals(event.flags, "sd_btn")) {
                // Only answer 0 opens the app settings; any other answer does nothing.
                switch (AesCipher.ask("You can always check 'STORAGE' in permissions of the app to allow the app to save your profile on SD-card. Open permissions menu?")) {
                    case 0:
                        GameController.activity.openAppSettings();
                        break;
                }
            }
            // Both HD toggles ask a question whose answers come back as codes 17 and 18.
            if (elementNameEquals(event.flags, "btn_hd_off") && GameController.pickTextureScale(GameController.viewWidth) == 4 && GameController.dataHolder != null) {
                setTouchEnabled(false);
                AesCipher.showQuestion("Switch to hi-res textures? Please note that on some devices game can become unstable or slow. Restart is needed.", 17, 18);
            }
            if (elementNameEquals(event.flags, "btn_hd_on") && GameController.pickTextureScale(GameController.viewWidth) == 4 && GameController.dataHolder != null) {
                setTouchEnabled(false);
                AesCipher.showQuestion("Switch to mid-res textures? Use this option if game becomes unstable or slow with hi-res textures. Restart is needed.", 17, 18);
            }
            if (elementNameEquals(event.flags, "snd_button_on")) {
                if (GameController.soundManager != null) {
                    GameController.soundManager.setLooping(true);
                }
                // Visibility is read back from isPlaying after the change, so the toggles match
                // the actual playback state, and the setting is then saved.
                getElement("snd_button_off").setEnabled(GameController.soundManager.isPlaying());
                getElement("snd_button_on").setEnabled(!GameController.soundManager.isPlaying());
                if (GameController.dataHolder != null) {
                    GameController.dataHolder.saveMainData();
                }
            }
            if (elementNameEquals(event.flags, "snd_button_off")) {
                if (GameController.soundManager != null) {
                    GameController.soundManager.setLooping(false);
                }
                getElement("snd_button_off").setEnabled(GameController.soundManager.isPlaying());
                getElement("snd_button_on").setEnabled(!GameController.soundManager.isPlaying());
                if (GameController.dataHolder != null) {
                    GameController.dataHolder.saveMainData();
                }
            }
            if (elementNameEquals(event.flags, "but_online")) {
            }
            if (elementNameEquals(event.flags, "but_full_ver")) {
                GameController.trialPrompt.openMarketPage(ObfuscatedStrings.decryptString(1));
            }
            // If currentSlot is between 0 and 6 and loads, the game starts at once. A slot that
            // fails to load sets currentSlot to -1. In either failing case the profile list opens
            // with battleMode off; for example, a currentSlot of -1 goes straight to the list.
            if (elementNameEquals(event.flags, "but_campaign")) {
                boolean started = false;
                if (GameController.dataHolder.getSaveData().currentSlot >= 0 && GameController.dataHolder.getSaveData().currentSlot < 7) {
                    DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();
                    if (GameController.dataHolder.loadSlotInto(GameController.dataHolder.getSaveData().currentSlot, profile)) {
                        GameController.gameSession.playSlotPlain();
                        started = true;
                    } else {
                        GameController.dataHolder.getSaveData().currentSlot = -1;
                    }
                }
                if (!started) {
                    this.battleMode = false;
                    showProfileSelect();
                }
            }
            if (elementNameEquals(event.flags, "but_tutorial")) {
                GameController.gameSession.playSlotDefGame();
            }
            // Same flow as the campaign button, but it starts the bonus game and opens the list
            // with battleMode on, so the slot picked there also starts the bonus game.
            if (elementNameEquals(event.flags, "but_battle")) {
                boolean started2 = false;
                if (GameController.dataHolder.getSaveData().currentSlot >= 0 && GameController.dataHolder.getSaveData().currentSlot < 7) {
                    DataHolder.SaveDataProfile profile2 = new DataHolder.SaveDataProfile();
                    if (GameController.dataHolder.loadSlotInto(GameController.dataHolder.getSaveData().currentSlot, profile2)) {
                        GameController.gameSession.playSlotBonus();
                        started2 = true;
                    } else {
                        GameController.dataHolder.getSaveData().currentSlot = -1;
                    }
                }
                if (!started2) {
                    this.battleMode = true;
                    showProfileSelect();
                }
            }
            if (elementNameEquals(event.flags, "but_profile")) {
                this.battleMode = false;
                showProfileSelect();
            }
            if (elementNameEquals(event.flags, "restprof_btn")) {
            }
            if (elementNameEquals(event.flags, "but_main_menu")) {
                returnToMenu();
            }
            // the slot number is the digit right after the element's name prefix
            if (hasPrefixAt(event.flags, "but_del")) {
                // For "but_del3", charAt(7) is '3', which gives slot 3; only a single digit after
                // the prefix is read.
                this.selectedSlot = digitToSlot(getElementAt(event.flags).getName().charAt("but_del".length()));
                setTouchEnabled(false);
                AesCipher.showQuestion("Delete profile?", 3, 4);
            }
            if (hasPrefixAt(event.flags, "text_field")) {
                // "text_field".length() is 10, so "text_field5" gives slot 5; the answer returns
                // as code 5 or 6.
                this.selectedSlot = digitToSlot(getElementAt(event.flags).getName().charAt("text_field".length()));
                setTouchEnabled(false);
                AesCipher.showQuestion("Play with this profile?", 5, 6);
            }
            if (hasPrefixAt(event.flags, "empty_field")) {
                // "empty_field".length() is 11. The input dialog starts with no text, and its
                // answer returns as code 7 or 8.
                this.selectedSlot = digitToSlot(getElementAt(event.flags).getName().charAt("empty_field".length()));
                setTouchEnabled(false);
                AesCipher.showInput("Enter profile name", "", 7, 8);
            }
        }
        // Dialog result codes pair with the showQuestion/showInput/showMessage calls above: 3/4
        // delete yes/no, 5/6 play yes/no, 7/8 name entered/cancelled, 9 and 8 message closed,
        // 17/18 texture switch yes/no. setTouchEnabled(false) precedes each dialog, and each answer
        // sets it back to true.
        if (event.type == 7) {
            // The timer is reset for every dialog answer, whatever its code.
            GameController.resetTimer();
            if (event.code == 1) {
                AesCipher.closeApp();
            }
            if (event.code == 2) {
                setTouchEnabled(true);
            }
            if (event.code == 3) {
                setTouchEnabled(true);
                // A delete button for slot 3 removes data slot 2, and the list is then rebuilt.
                deleteProfile(this.selectedSlot - 1);
            }
            if (event.code == 4) {
                setTouchEnabled(true);
            }
            // In battle mode, the bonus game starts with the picked slot and the flag is cleared so
            // the next pick plays normally. Otherwise, the picked slot is loaded.
            if (event.code == 5) {
                setTouchEnabled(true);
                if (this.battleMode) {
                    GameController.dataHolder.getSaveData().currentSlot = this.selectedSlot - 1;
                    GameController.gameSession.playSlotBonus();
                    this.battleMode = false;
                } else {
                    startLevel(this.selectedSlot - 1);
                }
            }
            if (event.code == 6) {
                setTouchEnabled(true);
            }
            if (event.code == 9) {
                setTouchEnabled(true);
            }
            // The entered text is read from the render thread's pending text. An empty name opens
            // a message with code 8. Otherwise all seven slots are checked for the same name, and
            // checkProfileName also turns down "main". On success the new slot becomes
            // currentSlot, so the rebuilt list shows it in yellow.
            if (event.code == 7) {
                setTouchEnabled(true);
                if (GameController.engine.getRenderThread().getPendingText().length() == 0) {
                    setTouchEnabled(false);
                    AesCipher.showMessage("You can't use profile with empty name!", 8);
                } else {
                    boolean usedName = false;
                    DataHolder.SaveDataProfile profile3 = new DataHolder.SaveDataProfile();
                    // Every slot is checked without stopping early, and a slot that fails to load
                    // never counts as a match.
                    for (int i = 0; i < 7; i++) {
                        if (GameController.dataHolder.loadSlotInto(i, profile3) && profile3.name.equals(GameController.engine.getRenderThread().getPendingText())) {
                            usedName = true;
                        }
                    }
                    if (usedName) {
                        setTouchEnabled(false);
                        AesCipher.showMessage("Profile with name " + GameController.engine.getRenderThread().getPendingText() + " already exists!", 8);
                    } else if (checkProfileName(this.selectedSlot - 1, GameController.engine.getRenderThread().getPendingText())) {
                        GameController.dataHolder.getSaveData().currentSlot = this.selectedSlot - 1;
                        // prepareActiveSlot runs only when loadSlot with false succeeds; the list
                        // is rebuilt in both cases.
                        if (GameController.dataHolder.loadSlot(GameController.dataHolder.getSaveData().currentSlot, false)) {
                            GameController.dataHolder.prepareActiveSlot();
                        }
                        animateSlotsIn();
                    }
                }
            }
            if (event.code == 8) {
                setTouchEnabled(true);
            }
            if (event.code == 13) {
                setTouchEnabled(true);
                // Code 13 also asks the loader thread to authenticate; codes 13 and 14 both clear
                // paused.
                GameController.loaderThread.requestAuthentication();
                unpause();
            }
            if (event.code == 14) {
                setTouchEnabled(true);
                unpause();
            }
            if (event.code == 18) {
                setTouchEnabled(true);
            }
            if (event.code == 17) {
                // The flipped HDOn value is saved before the app closes, as the dialog's text says
                // a restart is needed.
                GameController.dataHolder.getSaveData().HDOn = !GameController.dataHolder.getSaveData().HDOn;
                GameController.dataHolder.saveMainData();
                AesCipher.closeApp();
            }
            if (event.code == 20) {
                setTouchEnabled(true);
            }
            if (event.code == 19) {
                setTouchEnabled(true);
                GameController.trialPrompt.openMarketPage("smpxg.pelrovio_free_hd_w");
            }
        }
        // debug keys: change the profile level or upload the profile
        boolean updated = false;
        // These keys work only while GameController.isActive. Key 8 raises the level up to 23 and
        // key 9 lowers it down to 0, so at level 23 key 8 changes nothing and saves nothing. Only
        // a level change saves the current slot; key 47 uploads without saving.
        if (GameController.isActive && event.type == 2) {
            if (event.code == 8 && GameController.dataHolder.getProfile().level < 23) {
                GameController.dataHolder.getProfile().level++;
                updated = true;
            }
            if (event.code == 9 && GameController.dataHolder.getProfile().level > 0) {
                GameController.dataHolder.getProfile().level--;
                updated = true;
            }
            if (event.code == 47) {
                GameController.loaderThread.requestUpload(GameController.dataHolder.getProfile());
            }
            if (updated) {
                GameController.dataHolder.saveSlot(GameController.dataHolder.getSaveData().currentSlot);
            }
        }
        // Key code 23 with type 2 sets paused, and type 1 with the same code clears it.
        if (event.type == 2 && event.code == 23 && !this.paused) {
            this.paused = true;
        }
        if (event.type == 1 && event.code == 23) {
            this.paused = false;
        }
        return false;
    }

    /**
     * Characters '1' to '7' map to 1 to 7, and any other character gives 0, which the callers turn
     * into data index -1.
     */
    private int digitToSlot(char digit) {
        switch (digit) {
            case '1':
                return 1;
            case '2':
                return 2;
            case '3':
                return 3;
            case '4':
                return 4;
            case '5':
                return 5;
            case '6':
                return 6;
            case '7':
                return 7;
            default:
                return 0;
        }
    }

    /**
     * Advances the blink animation and the data holder's timer each frame, and clears inputLocked
     * so presses are accepted again in this frame.
     */
    @Override
    public void onUpdate(float dt) {
        this.elapsedTime += dt;
        if (this.elapsedTime > 1000.0f) {
            this.elapsedTime -= 1000.0f;
        }
        this.inputLocked = false;
        GameController.dataHolder.updateTimer(dt);
        for (int i = 0; i < this.blinkSprites.length; i++) {
            // Brightness is (sin(10t + i) + 0.12) * 0.9, which runs from about -0.79 to 1.01. The
            // + i offsets each sprite's phase so neighbours pulse out of step; at t = 0, sprite 0
            // gets 0.108.
            this.blinkSprites[i].setColor((float) (Math.sin((this.elapsedTime * 10.0d) + i) + 0.12d) * 0.9f, 1.0f, 1.0f, 1.0f);
            // Spins 100 rotation units per unit of elapsedTime; after the wrap at 1000 the angle
            // starts again from the smaller value.
            this.blinkSprites[i].setRotation(this.elapsedTime * 100.0f);
        }
        if (this.paused) {
            switch (this.menuState.state) {
            }
        }
    }

    /**
     * Applies the state, then runs onComplete at once on the calling thread, and afterwards turns
     * offscreen drawing off so onDraw paints directly.
     */
    public void setStateThen(int newState, Runnable onComplete, float delayAfter) {
        applyState(newState);
        if (onComplete != null) {
            onComplete.run();
        }
        this.drawChildren = true;
        this.drawToBitmap = false;
    }

    /**
     * Holds the menu state number, which starts at 0, the first-appearance state.
     */
    private static class MenuState {
        public int state;

        private MenuState() {
            this.state = 0;
        }
    }
}
