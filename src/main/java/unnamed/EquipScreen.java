/*
 * A seven-slot equipment panel for the hero. slotItem records this session's changes: -1 means
 * unchanged, 100 means cleared, and any other value is a mainBag index. defaultItems holds the
 * slot map read from mainBag when the panel is built. Confirming a slot opens menu 8, which shows
 * details, clears the slot, or lists matching bag items in an InventoryPanel whose pick returns
 * through menu 10 to equipSlot. Leaving after changes asks through menu 2: option 0 runs
 * unequipSlot on every slot, and any other option runs equipDefaults. paint and paintCursor share
 * a layout of two rows of three with the middle column raised 7 pixels, and slot 6 centred below.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EquipScreen extends BasePanel {

	public EquipScreen(BasePanel owner) {
		super(owner, (byte) 7, (byte) 3, (byte) 3);
		colorIndex = 0;
		animated = true;
		changed = false;
		bag = GameManager.hero;
		defaultItems = new byte[7];
		slotItem = new byte[7];
		// Every slot starts at -1, meaning nothing has changed in this screen yet.
		for (byte i = 0; i < 7; i++)
			slotItem[i] = -1;
		defaultItems = GameManager.mainBag.slotIndexMap();
	}

	public boolean onKey(int key, int code) {
		if (dispatchKey(key, code)) {
			return true;
		} else if (code == 8) {
			// With changes, back asks through menu 2; without changes, it closes straight away
			// through parent.closeSubMenu(3).
			if (changed) {
				byte openMode3[][] = ItemMenu.menuIcons.getRecords2(53, 54);
				openSubMenu((byte) 2, 2, openMode3);
			} else {
				parent.closeSubMenu(3);
			}
			return true;
		} else if (key == 8 || code == 53) {
			return confirmSlot();
		} else {
			if (handleHorizontal(key, code))
				return true;
			return handleGrid(key, code);
		}
	}

	public boolean confirmSlot() {
		Item it = bag.getSlot(selected);
		// A cleared slot, or an empty one with no change, gets only option 0 (choose an item); any
		// other slot also gets option 1 (clear) and option 2 (details).
		if (slotItem[selected] == 100 || (it == null && slotItem[selected] <= -1)) {
			byte openMode1[][] = { ItemMenu.menuIcons.getRecord(29) };
			openSubMenu((byte) 8, openMode1);// no change
		} else {
			byte openMode2[][] = ItemMenu.menuIcons.getRecords3(29, 49, 31);
			openSubMenu((byte) 8, openMode2);// with option
		}
		return true;
	}

	public void onSelect(byte menuId, byte option) {
		closeSubMenu(option);
		if (menuId == 2) {
			if (option == 0) {
				child = new MessageBox(this, ItemMenu.menuIcons.getRecord(56));
				for (byte i = 0; i < 7; i++)
					unequipSlot(i);
				GameManager.hero.canMove();
			} else {
				equipDefaults();
			}
			parent.closeSubMenu(3);
		}
		if (menuId == 10) {
			if (option > -1) {
				boolean equipped = false;
				Equipment equipment = (Equipment) GameManager.mainBag.slots
						.elementAt(option);
				// Items whose requiredLevel is above bag.level show record 69 and are not
				// equipped.
				if (equipment.requiredLevel > bag.level) {
					child = new MessageBox(this, ItemMenu.menuIcons.getRecord(69));
				} else {
					if (equipment instanceof StatsRecord) {
						// A stat record with positive luck depends on currentLevel: level 0 needs
						// skill 13, level 1 always allows it, level 2 shows record 59 and refuses,
						// and other levels neither equip nor warn.
						if (((StatsRecord) equipment).luck > 0) {
							switch (GameManager.currentLevel) {
								case 0:
									if (bag.getSkillLevel((byte) 13) > 0) {
										equipped = true;
									} else {
										child = new MessageBox(this, ItemMenu.menuIcons.getRecord(59));
									}
									break;
								case 1:
									equipped = true;
									break;
								case 2:
									if (!equipped) {
										child = new MessageBox(this, ItemMenu.menuIcons.getRecord(59));
									}
									break;
								default:
									break;
							}
						} else {
							equipped = true;
						}
					} else {
						equipped = true;
					}
				}
				if (equipped)
					equipSlot(selected, option);
			}
		} else if (menuId == 8) {
			if (option == 2) {
				Equipment trecord2 = null;
				// Details show the item picked this session if there is one, otherwise the hero's
				// current slot item.
				if (slotItem[selected] > -1) {
					trecord2 = (Equipment) GameManager.mainBag
							.getAt(slotItem[selected]);
				} else {
					trecord2 = (Equipment) bag.getSlot(selected);
				}
				child = new ItemDetailPanel(this, trecord2);
			} else if (option == 1) {
				useSlot(selected);
			} else if (option == 0) {
				int t1 = -1;
				int t2 = -1;
				// Each slot maps to one or two item type codes, some chosen by currentLevel: slot
				// 2 takes types 11 or 12, and slot 3 on level 1 takes 2 or 4. Slot 5 on level 0
				// only shows record 41.
				switch (selected) {
					case 0:
						t1 = 8;
						break;
					case 1:
						t1 = 5;
						break;
					case 2:
						t1 = 11;
						t2 = 12;
						break;
					case 3:
						switch (GameManager.currentLevel) {
							case 0:
								t1 = 0;
								t2 = 1;
								break;
							case 1:
								t1 = 2;
								t2 = 4;
								break;
							case 2:
								t1 = 2;
								t2 = 3;
								break;
							default:
								break;
						}
						break;
					case 4:
						t1 = 6;
						break;
					case 5:
						switch (GameManager.currentLevel) {
							case 0:
								child = new MessageBox(this, ItemMenu.menuIcons.getRecord(41));
								return;
							case 1:
								t1 = 10;
								break;
							case 2:
								t1 = 3;
								break;
							default:
								break;
						}
						break;
					case 6:
						t1 = 9;
						break;
					default:
						break;
				}// switch
				// When a slot allows a single type, t2 stays -1. A null result means the bag holds
				// nothing suitable, and record 42 is shown.
				byte[] in = GameManager.mainBag.indicesOfEither((byte) t1, (byte) t2);
				if (in == null) {
					child = new MessageBox(this, ItemMenu.menuIcons.getRecord(42));
				} else {
					// Menu id 10 makes the pick arrive in onSelect as a mainBag index.
					child = new InventoryPanel(this, (byte) 10,
							ItemMenu.menuIcons.getRecord(58), // title
							in, true);
				}
			}
		}
	}

	public final void useSlot(byte slot) {
		Hero2 hero = GameManager.hero;
		hero.unequip(slot);
		// 100 marks the slot as emptied in this session
		slotItem[slot] = 100;
		changed = true;
		hero.recalcStats();
	}

	public final void equipSlot(byte slot, byte index) {
		Hero2 hero = GameManager.hero;
		// The old item comes off before the new one goes on; the stored index lets itemAt and
		// paintSlot show the pick.
		hero.unequip(slot);
		hero.equip(slot, (Equipment) GameManager.mainBag.getAt(index));
		slotItem[slot] = index;
		changed = true;
		hero.recalcStats();
	}

	public final void equipDefaults() {
		for (byte i = 0; i < 7; i++) {
			// Every slot changed this session, including cleared ones (100), gets its default item
			// re-equipped through equipSlot.
			if (slotItem[i] > -1) {
				equipSlot((byte) i, defaultItems[i]);
			}
		}
	}

	public final void unequipSlot(byte slot) {
		// Unchanged slots are skipped. Cleared slots 3 and 5 unload their hero part and return
		// early, and slot 2 never reloads graphics. Any other slot that was cleared or differs
		// from its default reloads its part; for example, slot 4 loads part 1.
		byte value = (byte) slotItem[slot];
		if (value < 0) {
			return;
		}
		Hero2 hero = GameManager.hero;
		if (value == 100) {
			if (slot == 3) {
				GameAssets.instance.unloadHeroPart(6);
				GameAssets.instance.clearHeroEffect(true);
				if (GameManager.currentLevel == 2) {
					if (hero.getShield() != null)
						GameAssets.instance.setWeaponIcon((byte) 51);
				}
				return;
			}
			if (slot == 5) {
				GameAssets.instance.unloadHeroPart(7);
				if (GameManager.currentLevel == 2) {
					GameAssets.instance.clearHeroEffect(false);
				}
				return;
			}
		}
		if (slot == 2)
			return;
		if (value == 100 || defaultItems[slot] != slotItem[slot]) {
			switch (slot) {
				case 1:
					GameAssets.instance.loadHeroPart(0);
					break;
				case 0:
					GameAssets.instance.loadHeroPart(2);
					break;
				case 4:
					GameAssets.instance.loadHeroPart(1);
					break;
				case 6:
					GameAssets.instance.loadHeroPart(3);
					break;
				case 5:
					GameAssets.instance.loadHeroPart(7);
					break;
				case 3:
					GameAssets.instance.loadHeroPart(6);
					GameAssets.instance.loadHeroPart(5);
					if (GameManager.currentLevel == 2) {
						Weapon shield = (Weapon) hero.getShield();
						// On level 2, reloading slot 3 also clears the hero effect when there is
						// no shield or its level3 is below 1.
						if (shield == null || shield.level3 < 1) {
							GameAssets.instance.clearHeroEffect(false);
						}
					}
					break;
			}
		}
	}

	public void paint(int left, int top) {
		Graphics gr = BaseCanvas.currentGraphics;
		drawFrame(gr, left, top, false, true);
		gr.setColor(0);
		// A black strip fills the bottom 24 pixels of the 120 by 117 area.
		gr.fillRect(left, (top + 117) - 24, 120, 24);
		left += 40;
		top += 35;
		int dist = 0;
		int attacks = 0;
		byte x = 0;
		// Row is x / 3 and column is x % 3, and column 1 is raised 7 pixels: slot 4 lands at left
		// + 14, top + 7.
		for (x = 0; x < 6; x++) {
			int a1 = x / 3;
			int b1 = x % 3;
			int dx = left + b1 * 14;
			int dy = top + a1 * 14 + (b1 == 1 ? -7 : 0);

			paintSlot(gr, x, dx, dy);
		}
		paintSlot(gr, (byte) 6, left + 14, top + 21);
		top += 48;
		gr.drawImage(GameAssets.globalIcon5, left - 35, top, 20);
		gr.drawImage(GameAssets.globalIcon6, left + 4, top, 20);
		gr.drawImage(GameAssets.globalIcon3, left + 42, top, 20);
		GameUtils.drawNumber(gr, bag.attackPower, left - 2, top, 8, 0);
		GameUtils.drawNumber(gr, bag.defensePower, left + 36, top, 8, 0);
		GameUtils.drawNumber(gr, bag.hp, left + 73, top, 8, 0);
		drawItemCard(gr, left - 37, top + 12, itemAt(selected), false, false, false);
	}

	public void paintSlot(Graphics gr, byte slot, int x, int y) {
		// The empty icon is drawn when the slot has neither a default nor a change, or when it was
		// cleared.
		if ((defaultItems[slot] < 0 && slotItem[slot] < 0) || slotItem[slot] == (byte) (100)) {
			paintEmpty(gr, x, y, slot);
		} else {
			GameCanvas.drawArrow(x, y, itemAt(slot).typeCode);
		}
	}

	public Item itemAt(byte slot) {
		// The session pick wins over the default; null when the slot has neither.
		Item ret = null;
		if (slotItem[slot] > -1)
			ret = (Item) GameManager.mainBag.getAt((byte) slotItem[slot]);
		else if (defaultItems[slot] > -1)
			ret = (Item) GameManager.mainBag.getAt((byte) defaultItems[slot]);
		return ret;
	}

	public void paintCursor(int x, int y) {
		int a1 = selected / 3;
		int b1 = selected % 3;
		int dx = x + 40 + b1 * 14;
		int dy = y + 35 + a1 * 14 + (b1 == 1 ? -7 : 0);
		// Row 2 holds only slot 6, which is placed at the centre column 21 pixels down, matching
		// paint.
		if (a1 == 2) {
			dx = x + 40 + 14;
			dy = y + 35 + 21;
		}
		drawLevelBorder(dx, dy, 14 - 3, 14 - 3);
	}

	private void paintEmpty(Graphics gr, int x, int y, int pos) {
		gr.setClip(x, y, 12, 12);
		// guiIcon3 is a vertical strip of 12-pixel icons; shifting it up by pos * 12 inside the
		// 12x12 clip shows the icon for that slot. The clip is then reset to the full screen.
		gr.drawImage(GameAssets.guiIcon3, x, y - pos * 12, 20);
		gr.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
	}

	public void moveCursorGrid(byte key) {
		// Key 4 adds step, wraps values above 8 to 1 and then caps at 6. Other keys send slot 6 to
		// 4 or subtract step, mapping -2 to 6 and other negatives to 1.
		if (key == 4) {
			selected += super.step;
			if (selected > 8)
				selected = 1;
			if (selected > 6)
				selected = 6;
		} else {
			if (selected == 6) {
				selected = 4;
			} else {
				selected -= super.step;
			}
			if (selected == -2)
				selected = 6;
			else if (selected < 0)
				selected = 1;
		}

	}

	public void moveCursor(byte key) {
		// The cursor wraps within its row of three: key 4 goes from column 2 back to column 0,
		// other keys go from column 0 to column 2, and slot 6 steps to 5 or 3.
		if (key == 4) {
			if (selected == 6) {
				--selected;
			} else if (selected % 3 == 2) {
				selected -= 2;
			} else {
				++selected;
			}
		} else if (selected == 6) {
			selected = 3;
		} else if (selected % 3 == 0) {
			selected += 2;
		} else {
			--selected;
		}

	}

	public boolean changed;
	public final byte maxLevel = 10;
	public final byte lockedValue = 100;
	public Hero2 bag = null;
	public byte[] defaultItems, slotItem;
}
