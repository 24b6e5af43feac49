/*
 * Runs a menu system driven entirely by AssetCache tables reached through menuTable.
 * setSelectedIndex builds a widget tree for one screen from the screen, item and soft-key tables,
 * restores or picks a focused widget, and runs the screen's leave and enter actions. Each tick,
 * updateFocus turns key presses into focus moves, activations or soft-key actions, and onRender
 * draws the tree while a screen is selected. Every action is a packed int that onAction
 * dispatches. A five-slot settings array is loaded once by init2 (first reached from preTick),
 * toggled by action 23, mapped to fonts by applySettings, and saved to record 0 by action 21 and
 * onFinish.
 */
package ui;

import core.AssetCache;
import core.GameLoop;
import core.GameScreen;
import core.Rect;
import core.graphics.GraphicsContext;
import core.platform.PlatformUtil;

import app.text.Font2;
import app.text.LocaleSelector;

import ui.widget.Widget;

import javax.microedition.midlet.MIDlet;

public abstract class BaseScreen extends GameScreen {
	/**
	 * For each screen index, the screen that was selected when selectItem entered it; action 18
	 * returns there. It is allocated lazily in setSelectedIndex and starts filled with -1.
	 */
	private byte[] itemStates;
	/**
	 * For each screen, the tag of the widget that was focused when the screen was left, or -1 for
	 * none; it is used to restore focus on screens whose flags have bit 1.
	 */
	private byte[] itemTags;
	/**
	 * The first action 8 only sets this; later action 8 calls run load steps until loading
	 * finishes. While it is true, the overlay is painted and action 4 fails its check.
	 */
	private boolean loading;
	/**
	 * The values at positions 0 to 7 of this table give the screen table (0), item table (1),
	 * soft-key table (2), style (3), width (4) and scroll indicators (6, 7).
	 */
	protected int menuTable;
	private int settingsTable;
	private int previousIndex;
	/**
	 * Stays -1 until the first setSelectedIndex; onRender and onTick do nothing while it is
	 * negative.
	 */
	private int selectedIndex;
	private Widget rootItem;
	private Widget focusedItem;
	private int softKeyLeftIndex;
	private int softKeyRightIndex;
	private Widget leftSoftKey;
	private Widget rightSoftKey;
	private int focusHeight;
	private int localeTable;
	protected Rect viewport;
	private Rect clipRect;
	/**
	 * Five ints: slot 3 holds the language, slot 4 is passed to applyOrientation by action 13, and
	 * slot 1 is written by action 14.
	 */
	private int[] settings;
	private boolean initialized;
	private int language;
	protected static boolean ready;
	/**
	 * True while setSelectedIndex rebuilds the tree, so that action 22 run by a screen's actions
	 * does not arrange a half-built tree.
	 */
	private boolean updatingLayout;
	protected String[] titles;

	protected abstract Widget findHeader(Widget root);

	protected abstract Widget findSlot(Widget root, Widget item);

	protected abstract int getSoftKeyKind(int side);

	/**
	 * -1 marks a table, index or soft key as unset; a language of -1 keeps action 5 available
	 * until a language is chosen.
	 */
	protected BaseScreen() {
		this.menuTable = -1;
		this.settingsTable = -1;
		this.language = -1;
		this.previousIndex = -1;
		this.selectedIndex = -1;
		this.softKeyLeftIndex = -1;
		this.softKeyRightIndex = -1;
		this.viewport = new Rect();
		this.clipRect = new Rect();
	}

	protected void loadResources() {
		AssetCache.loadFirstGroup(0);
		this.titles = new String[2];
		// Concatenating with "" turns a missing property (null) into the string "null", so titles
		// never holds null and toUpperCase cannot fail.
		this.titles[0] = this.getAppProperty2("MIDlet-Name") + "";
		this.titles[1] = this.getAppProperty2("MIDlet-Version") + "";
		this.titles[0] = this.titles[0].toUpperCase();
		Font2.applyFont(153);
	}

	/**
	 * Runs init2 before the first tick only; init2 also sets initialized itself.
	 */
	protected void preTick() {
		if(!this.initialized) {
			this.init2();
			this.initialized = true;
		}

	}

	/**
	 * The soft keys are re-aligned before arranging, so the header alignment is current when the
	 * tree is laid out in the new clip rectangle.
	 */
	protected final void onSizeChanged(int width, int height) {
		this.viewport.set(0, 0, width, height);
		this.clipRect.copyFrom(this.viewport);
		this.clipRect.left += 0;
		this.clipRect.top += 0;
		this.clipRect.right += 0;
		this.clipRect.bottom += 0;
		if(this.rootItem != null) {
			this.layoutSoftKeys(this.rootItem);
			this.rootItem.arrange(this.clipRect, this);
		}

	}

	/**
	 * Font mappings are reapplied only after init2 has loaded settings; action 22 then re-arranges
	 * the tree.
	 */
	protected void onResume() {
		if(this.initialized) {
			this.applySettings();
		}

		this.onAction(22);
	}

	protected final void setMenuTable(int value) {
		this.menuTable = 169;
	}

	protected final void setLocaleTable(int value) {
		this.localeTable = 160;
	}

	protected final void setSettingsTable(int value) {
		this.settingsTable = 163;
	}

	/**
	 * A tree whose updateState reports a change is re-arranged before drawing. The list (flag 64)
	 * is scrolled to the focused widget, and the focus highlight is painted before the tree.
	 */
	protected void onRender(GraphicsContext graphics) {
		if(this.selectedIndex >= 0) {
			graphics.pushTranslation();
			if(this.rootItem != null) {
				if(this.rootItem.updateState(this)) {
					this.rootItem.arrange(this.clipRect, this);
				}

				if(this.focusedItem != null) {
					Widget list;
					if((list = this.rootItem.findFirstWithFlags(64)) != null) {
						list.scrollToChild(this.focusedItem);
					}

					this.paintItem(graphics, this.focusedItem);
				}

				this.rootItem.draw(graphics);
			}

			graphics.popTranslation();
			if(this.loading) {
				this.paintOverlay(graphics);
			}

		}
	}

	public final Widget getFocusedItem() {
		return this.focusedItem;
	}

	protected void paintItem(GraphicsContext graphics, Widget item) {
		Rect bounds = item.getBounds();
		graphics.setColor(-65536);
		graphics.fillRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
	}

	protected void paintOverlay(GraphicsContext graphics) {
	}

	protected void onTick() {
		if(this.selectedIndex >= 0) {
			this.updateFocus();
		}

	}

	protected void onItemDeselected(Widget item) {
		this.onAction(item.getUnfocusAction());
	}

	/**
	 * A disabled widget or the current one is ignored. The old widget's unfocus action runs before
	 * the new widget's focus action, and both run before the field changes, so they still see the
	 * previous focusedItem.
	 */
	protected void setFocusedItem(Widget item) {
		if(item.isEnabled() && item != this.focusedItem) {
			if(this.focusedItem != null) {
				this.onItemDeselected(this.focusedItem);
			}

			this.onAction(item.getFocusAction());
			this.focusedItem = item;
			Widget.focused = this.focusedItem;
		}

	}

	private void activateItem(Widget item) {
		if(item != null && item.isEnabled()) {
			this.onItemActivated(item);
		}

	}

	protected void onItemActivated(Widget item) {
		this.onAction(item.getActivateAction());
	}

	/**
	 * Only one direction or fire is consumed per tick because of the else-if chain. With no list,
	 * only fire is handled; the soft keys are checked last in every case.
	 */
	protected final void updateFocus() {
		if(this.rootItem != null) {
			Widget list;
			Widget target;
			boolean grid;
			if((list = this.rootItem.findFirstWithFlags(64)) != null) {
				// Screen flag 2 makes focus follow the list's largest child.
				if(this.hasFlag(this.selectedIndex, 2) && (target = list.findLargestChild()) != null && target != this.focusedItem) {
					this.setFocusedItem(target);
				}

				// A list with no focusable children (flag 8) only pages: up calls scrollPageDown
				// and down calls scrollPageUp, as written.
				if(list.findFirstWithFlags(8) == null) {
					if(this.consumeUp()) {
						list.scrollPageDown();
					} else if(this.consumeDown()) {
						list.scrollPageUp();
					} else if(!this.consumeLeft() && !this.consumeRight() && this.consumeFire()) {
						this.activateItem(this.focusedItem);
					}
				} else if(this.focusedItem != null) {
					grid = false;
					if(this.focusedItem.getParent() != null) {
						// A parent whose layout low byte is 2 is a grid: up and down move within
						// the column, left and right step through the sequence. Other layouts move
						// only with up and down.
						grid = (this.focusedItem.getParent().getLayout() & 255) == 2;
					}

					if(this.consumeUp()) {
						if((target = grid?this.focusedItem.findPrevInColumn(40):this.focusedItem.findPrevFocusable(40)) != null) {
							this.setFocusedItem(target);
						}
					} else if(this.consumeDown()) {
						if((target = grid?this.focusedItem.findNextInColumn(40):this.focusedItem.findNextFocusable(40)) != null) {
							this.setFocusedItem(target);
						}
					} else if(this.consumeLeft()) {
						if(grid && (target = this.focusedItem.findPrevFocusable(40)) != null) {
							this.setFocusedItem(target);
						}
					} else if(this.consumeRight()) {
						if(grid && (target = this.focusedItem.findNextFocusable(40)) != null) {
							this.setFocusedItem(target);
						}
					} else if(this.consumeFire()) {
						this.activateItem(this.focusedItem);
					}
				}
			} else if(this.focusedItem != null && this.consumeFire()) {
				this.activateItem(this.focusedItem);
			}

			this.updateSoftKeys();
		}
	}

	/**
	 * In a soft-key row, column 3 is the action and column 4 is the action checked first. The left
	 * key is tested first, and the right key is not examined in a tick where the left key was
	 * pressed. Pending presses are then cleared.
	 */
	protected void updateSoftKeys() {
		int softKeyTable = AssetCache.getValueAt(this.menuTable, 2);
		if(this.consumePressed(131072)) {
			if(this.softKeyLeftIndex >= 0 && this.checkAction(AssetCache.getValue(softKeyTable, this.softKeyLeftIndex, 4))) {
				this.onAction(AssetCache.getValue(softKeyTable, this.softKeyLeftIndex, 3));
			}
		} else if(this.consumePressed(1310720) && this.softKeyRightIndex >= 0 && this.checkAction(AssetCache.getValue(softKeyTable, this.softKeyRightIndex, 4))) {
			this.onAction(AssetCache.getValue(softKeyTable, this.softKeyRightIndex, 3));
		}

		this.takePressedKeys();
	}

	/**
	 * Action 4 needs loading to be idle and the cache loaded enough; action 5 is allowed only
	 * while no language is chosen.
	 */
	public boolean checkAction(int action) {
		switch(action & 1023) {
			case 4:
				return !this.loading && AssetCache.isLoadedEnough();
			case 5:
				return this.language < 0;
			default:
				return super.checkAction(action);
		}
	}

	// the low 10 bits select the action, the remaining bits carry its argument
	public void onAction(int action) {
		// Example: 11 | 3 << 10 = 3083 gives code 11 and arg 3. The arithmetic shift keeps a
		// negative argument negative.
		int code = action & 1023;
		int arg = action >> 10;
		switch(code) {
			case 1:
				// Timer 0 gets 2000, timer 1 gets 6000, and any other timer gets 0.
				int delay = 0;
				switch(arg) {
					case 0:
						delay = 2000;
						break;
					case 1:
						delay = 6000;
				}

				this.setTimer(arg, delay);
				break;
			case 8:
				if(!this.loading) {
					this.loading = true;
				} else if(!this.hasFlag(this.selectedIndex, 4)) {
					// The loop calls loadStep at most 20 times and stops early once it returns
					// false. Screen flag 4 skips these steps entirely.
					int attempts = 20;

					do {
						this.loading = AssetCache.loadStep();
					} while(--attempts > 0 && this.loading);
				}
				break;
			case 9:
				this.activateItem(this.focusedItem);
				break;
			case 10:
				this.stop();
				break;
			case 11:
				// An argument of 5 means keep the current language, with -1 clamped to 0.
				if(arg == 5) {
					arg = Math.max(0, this.language);
				}

				this.setLanguage(arg);
				Font2.setLocaleFlags(0, arg, this.localeTable);
				break;
			case 12:
				break;
			case 13:
				this.applyOrientation(this.settings[4]);
				break;
			case 14:
				this.setSettingValue(1, arg);
				break;
			case 15:
				Font2.setLocale(this.language);
				this.onResume();
				break;
			case 16:
				this.setSelectedIndex(arg);
				break;
			case 17:
				this.selectItem(arg);
				break;
			case 18:
				// Going back saves the focus tag on screens with flag 1 and forgets it otherwise,
				// then selects the screen recorded by selectItem.
				if(this.hasFlag(this.selectedIndex, 1)) {
					this.saveSelectedState();
				} else {
					this.itemTags[this.selectedIndex] = -1;
				}

				this.setSelectedIndex(this.itemStates[this.selectedIndex]);
				break;
			case 19:
				AssetCache.preload(arg);
				break;
			case 20:
				AssetCache.clearEntry(arg);
				break;
			case 21:
				saveSettings(0, this.settings);
				break;
			case 22:
				if(!this.updatingLayout && this.rootItem != null) {
					this.rootItem.arrange(this.clipRect, this);
				}
				break;
			case 23:
				// toggle a setting between its two configured values
				int current = this.settings[arg];
				// With no matching settings row, the defaults toggle 0 to 1 and any other value to
				// 0. Otherwise column 5 gives the first value, column 6 the second value and
				// column 7 the follow-up action, with rows found by the setting index in column 0.
				int secondValue = 0;
				int firstValue = 1;
				int followUp = 0;
				if(this.settingsTable >= 0) {
					int row;
					if((row = AssetCache.indexOf(this.settingsTable, 0, arg)) >= 0) {
						firstValue = AssetCache.getValue(this.settingsTable, row, 5);
						secondValue = AssetCache.getValue(this.settingsTable, row, 6);
						followUp = AssetCache.getValue(this.settingsTable, row, 7);
					}
				}

				int toggled = current == secondValue?firstValue:secondValue;
				this.setSettingValue(arg, toggled);
				// The follow-up action runs only when the value changed, and carries the new value
				// as its argument: for example, followUp | 1 << 10.
				if(current != toggled) {
					this.onAction(followUp | toggled << 10);
				}

				this.applySettings();
				break;
			default:
				super.onAction(action);
		}

	}

	protected final void setItemFlag(int index, int value) {
		this.itemTags[4] = (byte)value;
	}

	/**
	 * A tag is stored only when the focused widget has one, and it is narrowed to a byte.
	 */
	private void saveSelectedState() {
		if(this.focusedItem != null && this.focusedItem.hasTag()) {
			this.itemTags[this.selectedIndex] = (byte)this.focusedItem.getTag();
		}
	}

	/**
	 * Records the current screen as the target's parent for action 18; selecting the current
	 * screen again does nothing.
	 */
	protected final void selectItem(int index) {
		if(index != this.selectedIndex) {
			this.itemStates[index] = (byte)this.selectedIndex;
			this.saveSelectedState();
			this.setSelectedIndex(index);
		}

	}

	/**
	 * Tests bits in column 6 of the screen's row: 1 remembers focus, 2 makes focus follow the
	 * largest child, and 4 suppresses load steps.
	 */
	private boolean hasFlag(int screen, int mask) {
		return (AssetCache.getValue(AssetCache.getValueAt(this.menuTable, 0), screen, 6) & mask) != 0;
	}

	public final int getSelectedIndex() {
		return this.selectedIndex;
	}

	public final int getPreviousIndex() {
		return this.previousIndex;
	}

	protected final Widget getRootItem() {
		return this.rootItem;
	}

	public final void setItemState(int index, int value) {
		this.itemStates[index] = 6;
	}

	public final int getItemState(int index) {
		return this.itemStates[index];
	}

	protected void onSelectionChanged(int previous, int next) {
	}

	protected void onInit(int screen) {
	}

	protected final void setSelectedIndex(int index) {
		this.updatingLayout = true;
		// The hook runs before anything changes, so it sees the old index.
		this.onSelectionChanged(this.selectedIndex, index);
		int screenTable = AssetCache.getValueAt(this.menuTable, 0);
		if(this.itemStates == null) {
			Widget.setScrollIndicators(AssetCache.getValueAt(this.menuTable, 6), AssetCache.getValueAt(this.menuTable, 7));
			int count = AssetCache.getHeight(screenTable);
			this.itemStates = new byte[count];
			this.itemTags = new byte[count];
			AssetCache.fill(this.itemStates, (byte)-1);
			AssetCache.fill(this.itemTags, (byte)-1);
		}

		// Runs the outgoing screen's leave action from column 4.
		if(this.selectedIndex >= 0) {
			this.onAction(AssetCache.getValue(AssetCache.getValueAt(this.menuTable, 0), this.selectedIndex, 4));
		}

		if(this.rootItem != null) {
			this.rootItem.destroy();
		}

		this.rootItem = null;
		this.focusedItem = null;
		this.leftSoftKey = null;
		this.rightSoftKey = null;
		this.softKeyLeftIndex = -1;
		this.softKeyRightIndex = -1;
		this.previousIndex = this.selectedIndex;
		this.selectedIndex = index;
		int style = AssetCache.getValueAt(this.menuTable, 3);
		int width = AssetCache.getValueAt(this.menuTable, 4);
		// Runs the enter action from column 3 before the tree exists; updatingLayout stops action
		// 22 from arranging during this.
		this.onAction(AssetCache.getValue(screenTable, index, 3));
		int layout = AssetCache.getValue(screenTable, index, 0);
		this.rootItem = this.createRootItem();
		this.rootItem.load(style, width, layout);
		Widget root = this.rootItem;

		// create the items whose owning screen (column 8) is this one
		int itemTable = AssetCache.getValueAt(this.menuTable, 1);
		int itemCount = AssetCache.getHeight(itemTable);
		// Selectable items are tagged 0, 1, 2 and so on in table order, so the third selectable
		// item gets tag 2; saved tags match again as long as the table order is unchanged.
		int tag = 0;
		for(int row = 0; row < itemCount; ++row) {
			if(AssetCache.getValue(itemTable, row, 8) == index) {
				Widget item;
				(item = this.createRootItem()).load(style, width, AssetCache.getValue(itemTable, row, 0));
				item.setActivateAction(AssetCache.getValue(itemTable, row, 5));
				item.setFocusAction(AssetCache.getValue(itemTable, row, 3));
				item.setUnfocusAction(AssetCache.getValue(itemTable, row, 4));
				item.setEnableMask(AssetCache.getValue(itemTable, row, 6));
				item.setVisibleMask(AssetCache.getValue(itemTable, row, 7));
				int text = AssetCache.getValue(itemTable, row, 2);
				int image = AssetCache.getValue(itemTable, row, 1);
				// A text below 0 or an image of -1 means the item has none.
				if(text >= 0) {
					item.setText(text);
				}

				if(image != -1) {
					item.setImageRecursive(image);
				}

				tag = this.attachChild(root, item, tag);
			}
		}

		// A negative column 5 skips the second hook.
		int extra = AssetCache.getValue(screenTable, index, 5);
		this.onSelectionChangedAt(root, index);
		if(extra >= 0) {
			this.onSelectionChangedWithArg(root, index, extra);
		}

		root.updateState(this);
		// Columns 1 and 2 are soft-key rows; a negative row makes createItem return null.
		this.softKeyLeftIndex = AssetCache.getValue(screenTable, index, 1);
		this.softKeyRightIndex = AssetCache.getValue(screenTable, index, 2);
		this.leftSoftKey = this.createItem(style, this.softKeyLeftIndex, 0);
		this.rightSoftKey = this.createItem(style, this.softKeyRightIndex, 1);
		Widget header;
		if((header = this.findHeader(this.rootItem)) != null) {
			header.addChild(this.leftSoftKey);
			header.addChild(this.rightSoftKey);
		}

		this.layoutSoftKeys(this.rootItem);
		Widget focus = null;
		byte savedTag;
		// A remembered tag is used only on screens with flag 1; the first widget with flags 40 is
		// the fallback when the tagged widget is missing, disabled or not selectable.
		if(this.hasFlag(this.selectedIndex, 1) && (savedTag = this.itemTags[this.selectedIndex]) >= 0) {
			focus = this.rootItem.findByTag(savedTag);
		}

		if(focus == null || !focus.isEnabled() || !focus.isSelectable()) {
			focus = this.rootItem.findFirstWithFlags(40);
		}

		if(focus != null) {
			this.setFocusedItem(focus);
		}

		// The tree is arranged once focus is set, and only then is updatingLayout cleared.
		this.rootItem.arrange(this.clipRect, this);
		this.updatingLayout = false;
		this.focusHeight = 0;
		if((header = this.findHeader(this.rootItem)) != null) {
			this.focusHeight = header.getBounds().getHeight();
		}

		this.onInit(this.selectedIndex);
		// Presses made while the screen was switching are dropped, so the key that caused the
		// switch does not also act on the new screen.
		this.takePressedKeys();
		this.clearKeys();
	}

	protected final int getFocusHeight() {
		return this.focusHeight;
	}

	/**
	 * Returns the next tag; only selectable items consume one.
	 */
	protected final int attachChild(Widget parent, Widget item, int tag) {
		if(item.isSelectable()) {
			item.setTag(tag++);
		}

		this.findSlot(parent, item).addChild(item);
		item.updateState(this);
		return tag;
	}

	protected void onSelectionChangedAt(Widget root, int screen) {
	}

	protected void onSelectionChangedWithArg(Widget root, int screen, int arg) {
	}

	protected Widget createRootItem() {
		return new Widget();
	}

	private Widget createItem(int style, int row, int side) {
		int softKeyTable = AssetCache.getValueAt(this.menuTable, 2);
		if(row >= 0) {
			Widget item;
			(item = new Widget()).loadProperties(style, this.getSoftKeyKind(side));
			item.setText(AssetCache.getValue(softKeyTable, row, 2));
			item.setImage(AssetCache.getValue(softKeyTable, row, 1));
			item.setActivateAction(AssetCache.getValue(softKeyTable, row, 3));
			item.setVisibleMask(AssetCache.getValue(softKeyTable, row, 4));
			return item;
		} else {
			return null;
		}
	}

	/**
	 * The left key aligns with 36 and the right key with 40. With both keys present the header
	 * gets 36 & 40 = 32; with one key it takes that key's alignment.
	 */
	private void layoutSoftKeys(Widget root) {
		if(this.leftSoftKey != null) {
			this.leftSoftKey.setAlign(getSoftKeyAlign(0));
			this.leftSoftKey.setTint(getSoftKeyAlign(0));
		}

		if(this.rightSoftKey != null) {
			this.rightSoftKey.setAlign(getSoftKeyAlign(1));
			this.rightSoftKey.setTint(getSoftKeyAlign(1));
		}

		Widget header;
		if((header = this.findHeader(root)) != null) {
			int align = getSoftKeyAlign(0) & getSoftKeyAlign(1);
			if(this.rightSoftKey == null && this.leftSoftKey != null) {
				align = this.leftSoftKey.getAlign();
			}

			if(this.leftSoftKey == null && this.rightSoftKey != null) {
				align = this.rightSoftKey.getAlign();
			}

			header.setAlign(align);
			header.setTint(align);
		}
	}

	private static int getSoftKeyAlign(int side) {
		return side == 1?40:36;
	}

	/**
	 * Allocates five zero slots when none exist; language slot -1 makes init2 run locale
	 * selection.
	 */
	private void resetSettings(boolean force) {
		if(this.settings == null) {
			this.settings = new int[5];
		}

		this.settings[3] = -1;
	}

	public final int getSetting(int index) {
		return this.settings[index];
	}

	/**
	 * Record 0 is marked dirty only when the value actually changes.
	 */
	private void setSettingValue(int index, int value) {
		if(this.settings[index] != value) {
			AssetCache.markDirty(0);
			this.settings[index] = value;
		}

	}

	/**
	 * Does nothing until the settings table is loaded. For each row with a mapping of 0 or more,
	 * the first or second target is applied according to the stored value; any other value leaves
	 * that mapping alone.
	 */
	protected final void applySettings() {
		if(this.settingsTable >= 0 && AssetCache.isLoaded(this.settingsTable)) {
			int count = AssetCache.getHeight(this.settingsTable);

			for(int row = 0; row < count; ++row) {
				int settingIndex = AssetCache.getValue(this.settingsTable, row, 0);
				int firstValue = AssetCache.getValue(this.settingsTable, row, 5);
				int secondValue = AssetCache.getValue(this.settingsTable, row, 6);
				int mapping = AssetCache.getValue(this.settingsTable, row, 1);
				int firstTarget = AssetCache.getValue(this.settingsTable, row, 3);
				int secondTarget = AssetCache.getValue(this.settingsTable, row, 4);
				int value = this.settings[settingIndex];
				if(mapping >= 0) {
					if(value == firstValue) {
						Font2.applyMapping(mapping, firstTarget);
					} else if(value == secondValue) {
						Font2.applyMapping(mapping, secondTarget);
					}
				}
			}

		}
	}

	protected void onInit2() {
	}

	protected boolean isReady() {
		return true;
	}

	protected final void init2() {
		this.onInit2();
		ready = true;
		// Storage is disabled when isReady returns false.
		AssetCache.setStorageDisabled(!(ready = this.isReady()));
		// A failed load, or takeError reporting 1, resets the settings. A record of the wrong
		// length is cleared, rebuilt and marked dirty so the next save rewrites it.
		if((this.settings = AssetCache.loadIntArray(0)) != null && AssetCache.takeError() != 1) {
			if(this.settings.length != 5) {
				AssetCache.clearRecord(0);
				this.settings = null;
				this.resetSettings(true);
				AssetCache.markDirty(0);
			}
		} else {
			this.resetSettings(true);
		}

		this.language = this.settings[3];

		int selected;
		// Locale selection runs only when the language is -1. A non-negative result is applied
		// only when Force-Locale is set; because initialized is still false here, setLanguage
		// leaves settings slot 3 unchanged.
		if((selected = (new LocaleSelector()).selectLocale(this.getTinlet(), Font2.getLocales(), this.language, true)) >= 0 && this.getTinlet().getAppProperty("Force-Locale") != null) {
			this.setLanguage(selected);
			Font2.setLocale(selected);
			this.onResume();
		}

		this.initialized = true;
	}

	protected final int getLanguage() {
		return this.language;
	}

	/**
	 * The language is persisted to slot 3 only after init2 has finished.
	 */
	protected final void setLanguage(int language) {
		this.language = language;
		if(this.initialized) {
			this.setSettingValue(3, language);
		}

	}

	/**
	 * The game loop stops only when openUrl reports true; any exception is swallowed.
	 */
	public static final void exit(String url) {
		try {
			if(!PlatformUtil.openUrl(GameLoop.getInstance().getTinlet(), url)) {
				return;
			}

			GameLoop.getInstance().stop();
		} catch (Exception e) {
		}

	}

	/**
	 * Returns the trimmed property, or null when there is no tinlet or no such property.
	 */
	public final String getAppProperty2(String key) {
		MIDlet tinlet;
		String value = null;
		if((tinlet = this.getTinlet()) != null) {
			value = tinlet.getAppProperty(key);
			if(value != null) {
				value = value.trim();
			}
		}

		return value;
	}

	protected static void saveSettings(int record, int[] values) {
		AssetCache.storeIntArray(record, values);
		AssetCache.flushRecord(record);
	}

	/**
	 * Settings are saved before the superclass finishes.
	 */
	protected void onFinish() {
		if(this.settings != null) {
			saveSettings(0, this.settings);
		}

		super.onFinish();
	}
}
