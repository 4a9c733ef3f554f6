/*
 * Loads and releases the game's images, text tables and sound mappings from bundled resources, and
 * keeps them in fields that the rest of the game reads. Hero, body, NPC and enemy parts share one
 * binary layout. A header lists, for each part, the frame indices that also need a mirrored copy.
 * Animation records follow, made of a direction count and four layers per direction, where each
 * layer is a count byte plus four bytes per entry; these are skipped to find their end and then
 * copied out as raw bytes. Each part's images come from an ImageBank that may first be recoloured
 * from a palette file, and its mirrored images sit at a fixed offset from the normal ones. The
 * matching init method must run before any enemy, NPC or body load, and startGame and resetGame
 * pair up through the initialized flag.
 */
package unnamed;

import com.braberex.io.XFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class GameAssets implements Tables {
  /**
   * Created in the static initializer, so it exists as soon as the class loads.
   */
  public static GameAssets instance;
  /**
   * Guards startGame so that it loads only once until resetGame clears the flag.
   */
  public static boolean initialized;
  /**
   * Map ids whose maps get shop lists loaded; updateShopLists checks against this table.
   */
  private static final byte[] shopMapIds;

  public static Image[] menuImages;
  public static Image[] bgImages;
  /**
   * Hero part images indexed by slot 0 to 7, with that slot's mirrored images at slot + 8.
   */
  public static Object[] imageSlots;
  public static byte[] faceBytes;
  public static byte[] objectIds;
  public static Image[] faceImages;
  public static DataFile heroText;
  public static DataFile petText;
  public static DataFile itemTypeText;

  // hero: frame indices per part, offsets of the animation groups, raw animation data
  public static byte[][] frameData;
  /**
   * Start of each hero animation group inside frameBytes, measured from the first group.
   */
  public static int[] frameOffsets;
  /**
   * Raw hero animation records from the group count onward, without the count byte itself.
   */
  public static byte[] frameBytes;

  public static DataFile skillText;
  public static DataFile questText;
  public static SpriteSheet targetView;
  public Image[] emoteImages;

  /**
   * Normal body part images at indices 0 to 3, and their mirrored images at part + 4.
   */
  public static Image[] bodyImages;
  /**
   * Effect frames stored at their frame index, with mirrored copies at frame index plus the effect
   * sheet's frame count.
   */
  public static Image[] effectImages;
  /**
   * Animation records from the background slice that loadSliceByIndex returns.
   */
  public static byte[] backgroundData;
  /**
   * Animation records copied from the body slice of "/b/bb.s".
   */
  public static byte[] bodyData;

  public static byte[][] npcData;
  // 8 slots per NPC: part images, then mirrored images at +4
  public static Object[] npcImageSlots;
  /**
   * One array of animation byte arrays per NPC; each array starts with its direction count.
   */
  public static Object[][] npcFrames;
  /**
   * Folder names indexed by part number 0 to 5 for body, NPC and enemy sheets.
   */
  private static final String[] partNames;

  // per-enemy state
  public static Object[][] enemyFrames;
  /**
   * Direction count of each animation, per enemy.
   */
  public static byte[][] enemyIndexes;
  // 12 slots per enemy: part images, then mirrored images at +6
  public static Object[] enemyImageSlots;

  public static DataFile heroTextTable;
  public static DataFile itemAttrText;

  public static Image globalIcon10;
  public static Image globalIcon8;
  public static Image[] globalIconPair;
  public static Image globalIcon0;
  public static Image globalIcon1;
  public static Image globalIcon2;
  public static Image globalIcon3;
  public static Image globalIcon4;
  public static Image globalIcon5;
  public static Image globalIcon6;
  public static Image globalIcon7;
  public static Image globalIcon9;
  public static Image globalIcon13;
  public static Image globalIcon16;
  public static Image globalIcon14;
  public static Image globalIcon15;
  public static Image panelImage;
  public static DataFile helpText;
  public static Image globalIcon17;

  public static Image guiIcon3;
  public static Image[] guiIcons;
  public Image guiIcon6;
  public static Image guiIcon7;
  public Image guiIcon0;

  public Image[] bicoImages;
  public static Image[] suiImages;
  public SpriteSheet selectView;
  public Image[] etcPairB;
  public Image[] etcPairA;
  public Image[] etcTwo;
  public static Image snowA;
  public static Image snowB;
  public static Image[] etcFour;
  public static Image etcTen;
  public static Image etcEight;
  public static Image etcNine;
  public Image[] etcFive;

  public GameAssets() {
    this.selectView = null;
  }

  public final void loadHeroFrames() {
    // Level 1, for example, reads "/hero/hero1".
    byte[] layoutData = GameAssets.readResource("/hero/hero"+GameManager.currentLevel);
    int cursor = 0;
    // The first byte counts the parts, and a table of that many bytes follows and is skipped
    // unread.
    byte totalParts = layoutData[cursor++];
    cursor += totalParts;
    this.frameData = new byte[totalParts][];
    for (int i = 0; i < totalParts; i++) {
      byte partCount = layoutData[cursor++];
      // Bytes after the index list that are skipped; only the mirror indices are kept.
      byte gap = layoutData[cursor++];
      byte[] indices = new byte[partCount];
      System.arraycopy(layoutData, cursor, indices, 0, partCount);
      cursor += partCount + gap;
      this.frameData[i] = indices;
      // loadHeroPart reads frameData[slot], so it must run after the assignment above. Parts load
      // in index order, so when both load here, slot 7 runs after slot 5 and its shield effect
      // overwrites frames 5 to 9 of slot 5.
      this.loadHeroPart(i);
    }

    byte animGroups = layoutData[cursor++];
    int animStart = cursor;
    this.frameOffsets = new int[animGroups];
    // Holds one entry per group from index 4 upward. At level 0 the array is one entry longer than
    // those groups need, which leaves room for the shift below.
    Hero2.cooldowns = new byte[animGroups - (GameManager.currentLevel==0? 3 : 4)];
    for (int ig = 0; ig < animGroups; ig++) {
      // Offsets are relative to animStart, so they index frameBytes directly.
      this.frameOffsets[ig] = cursor - animStart;
      int dirCount = layoutData[cursor++];
      // Groups 0 to 3 have no cooldown entry; group 4 fills index 0.
      if (ig > 3) {
        Hero2.cooldowns[ig - 4] = (byte) dirCount;
      }

      // skip the frame records, 4 layers per direction
      for (int mi = 0; mi < dirCount; mi++) {
        for (int fi = 0; fi < 4; fi++) {
          int subCount = (int)layoutData[cursor++];
          // Each layer holds subCount entries of 4 bytes; they are skipped here only to find where
          // the group ends.
          cursor += subCount * 4;
        }
      }
    }

    int length = cursor - animStart;
    this.frameBytes = new byte[length];
    System.arraycopy(layoutData, animStart, this.frameBytes, 0, length);

    // With 17 groups at level 0, indices 0 to 12 hold groups 4 to 16 and index 13 is still empty.
    // The shift moves 12 into 13 first, then 11 into 12, and so on down to 9 into 10, so no entry
    // is overwritten before it has been copied. Index 9 then takes a copy of index 4. The array
    // must have at least 14 entries for this.
    if (GameManager.currentLevel == 0) {
      // move the last entries up by one
      for (int d = 0; d < 4; d++) {
        Hero2.cooldowns[13-d] = Hero2.cooldowns[12-d];
      }
      Hero2.cooldowns[9] = Hero2.cooldowns[4];
    }
  }

  public final void loadHeroPart(int slot) {
    ImageBank sheet = null;
    Hero2 hero = GameManager.hero;
    short paletteOffset = -1;
    switch (slot) {
      case 0: {
        // Without a helmet the default rank 100 gives "/hero/0/100". A rank below 10 gets a
        // leading zero, so rank 7 gives "07".
        byte level = 100;
        if (hero.getHelmet() != null) {
          level = hero.getHelmet().rank;
          // The item's attack value is used as the slice index into the palette file "/hero/h.p".
          paletteOffset = hero.getHelmet().attack;
        }
        sheet = new ImageBank("/hero/" + slot + "/" + (level < 10 ? "0" : "") + level);
        break;
      }
      case 1: {
        // The default name depends on the level, so level 1 gives "/hero/1/101".
        byte gloveId = (byte) (100+GameManager.currentLevel);
        if (hero.getGloves() != null) {
          gloveId = hero.getGloves().rank;
          paletteOffset = hero.getGloves().attack;
        }
        sheet = new ImageBank("/hero/" + slot + "/" + (gloveId < 10 ? "0" : "") + gloveId);
        break;
      }
      case 2: {
        byte armorId = 100;
        if (hero.getBody() != null) {
          armorId = hero.getBody().rank;
          paletteOffset = hero.getBody().attack;
        }
        sheet = new ImageBank("/hero/" + slot + "/" + (armorId < 10 ? "0" : "") + armorId);
        break;
      }
      case 3: {
        byte amuletId = (byte) (100+GameManager.currentLevel);
        if (hero.getAmulet() != null) {
          amuletId = hero.getAmulet().rank;
          paletteOffset = hero.getAmulet().attack;
        }
        sheet = new ImageBank("/hero/" + slot + "/" + (amuletId < 10 ? "0" : "") + amuletId);
        break;
      }
      case 4: {
        // The part file is picked by the level alone, for example "/hero/4/2" at level 2.
        sheet = new ImageBank("/hero/" + slot + "/" + GameManager.currentLevel);
        break;
      }
      case 5: {
        if (hero.getWeapon() != null) {
          // Effect level of the weapon. Below 1, effect frames 0 to 4 are cleared and slot 5 keeps
          // its array.
          byte weaponKind = hero.getWeapon().level3;
          if (weaponKind < 1) {
            this.clearHeroEffect(true);
            return;
          }
          sheet = new ImageBank("/hero/" + slot + "/" + "eh");
          // Levels 1 to 6 recolour the shared "eh" sheet; any other level leaves its colours as
          // they are.
          this.applyEffectPalette(sheet, weaponKind);
        } else {
          return;
        }
        break;
      }
      case 6: {
        if (hero.getWeapon() != null) {
          byte weaponType = hero.getWeapon().typeCode;
          byte weaponId = hero.getWeapon().rank;
          paletteOffset = hero.getWeapon().attack;
          // Maps sound slot 4 to the weapon type before the sheet loads.
          this.setWeaponIcon(weaponType);
          // The name is the type followed by a two-digit rank, so type 1 with rank 7 loads
          // "/hero/6/107".
          sheet = new ImageBank("/hero/" + slot + "/" + weaponType + ((weaponId < 10) ? "0" : "") + weaponId);
        } else {
          return;
        }
        break;
      }
      case 7: {
        if (hero.getShield() != null) {
          byte shieldType = hero.getShield().typeCode;
          byte shieldId = hero.getShield().rank;
          paletteOffset = hero.getShield().attack;
          sheet = new ImageBank("/hero/" + slot + "/" + shieldType + ((shieldId < 10) ? "0" : "") + shieldId);
          // A type-3 shield also carries an effect, read from level3 through the Weapon cast.
          if (shieldType == 3) {
            byte special = ((Weapon) hero.getShield()).level3;
            this.loadHeroEffect(special);
          }
        } else {
          // At level 2, having no shield also removes effect frames 5 to 9.
          if (GameManager.currentLevel == 2) {
            this.clearHeroEffect(false);
          }
          return;
        }
        break;
      }
      default:
        return;
    }
    // Slot 5 never sets paletteOffset, so its effect colours come only from applyEffectPalette.
    if (paletteOffset > -1) {
      applyPaletteFile(sheet, paletteOffset, "/hero/h.p");
    }

    // The mirrored array has the sheet's full length, but only the indices listed in
    // frameData[slot] are filled; the rest stay null.
    GameAssets.imageSlots[slot] = sheet.getImages();
    sheet.setRetainData(true);
    int arrayLen = sheet.getFrameCount();
    Image[] tailset = new Image[arrayLen];
    GameAssets.imageSlots[slot + 8] = tailset;

    byte[] frameIndices = this.frameData[slot];
    for (int i = 0; i < frameIndices.length; i++) {
      int frameIndex = frameIndices[i];
      tailset[frameIndex] = sheet.getFlippedImage(frameIndex);
    }

  }

  public void unloadHeroPart(int part) {
    GameAssets.imageSlots[part] = null;
    GameAssets.imageSlots[part + 8] = null;
  }


  public void clearHeroEffect(boolean special) {
    // Does nothing if slot 5 was never loaded. special true clears indices 0 to 4, false clears 5
    // to 9.
    Image[] effectImages = (Image[]) GameAssets.imageSlots[5];
    if (effectImages == null) {
      return;
    }
    for (byte t = 0; t < 5; t++) {
      effectImages[t + (special?0:5)] = null;
    }
  }

  private void loadHeroEffect(byte effectLevel) {
    if (effectLevel < 1) {
      this.clearHeroEffect(false);
      return;
    }

    // The same sheet that slot 5 uses; only its frames 5 to 9 are copied, so the sheet needs at
    // least 10 frames.
    ImageBank sheet = new ImageBank("/hero/5" + "/" + "eh");
    this.applyEffectPalette(sheet, effectLevel);

    Image[] sheetFrames = sheet.getImages();
    // Creates the slot when no weapon effect loaded it, sized to the sheet so that indices 5 to 9
    // exist.
    if (GameAssets.imageSlots[5] == null)
      GameAssets.imageSlots[5] = new Image[sheetFrames.length];

    Image[] store = (Image[]) GameAssets.imageSlots[5];

    for (int j = 5; j < 10; j++) {
      store[j] = sheetFrames[j];
    }

    System.gc();

  }

  private void applyPalette6(ImageBank img, int s0, int s1, int s2,
                             int r0, int r1, int r2) {
    img.replaceColor(s0, r0);
    img.replaceColor(s1, r1);
    img.replaceColor(s2, r2);
  }

  private final void applyEffectPalette(ImageBank sheet, byte effectLevel) {
    switch (effectLevel) {
      case 1: {
        // Level 1 passes the same three colours that applyPalette3 uses as sources, so each one
        // maps onto itself.
        this.applyPalette3(sheet, 16777215, 12574719, 8372223);
        break;
      }
      case 2: {
        this.applyPalette3(sheet, 16719807, 14622719, 10428415);
        break;
      }
      case 3: {
        this.applyPalette3(sheet, 0, 0, 4144959);
        break;
      }
      case 4: {
        this.applyPalette3(sheet, 2055999, 4169535, 4194111);
        break;
      }
      case 5: {
        this.applyPalette3(sheet, 10428223, 16711680, 16736063);
        break;
      }
      case 6: {
        this.applyPalette3(sheet, 255, 2056191, 2072575);
        break;
      }
    }
  }

  public void applyPalette3(ImageBank ib, int rgb1, int rgb2, int rgb3) {
    // Always replaces the same three source colours, so each effect level differs only in its
    // three targets.
    this.applyPalette6(ib, 16777215, 12574719, 8372223,
        rgb1, rgb2, rgb3);
  }

  public void initEffectArrays() {
    // Must run before loadBodyData. There are 8 body slots, 4 parts plus their mirrored copies.
    GameAssets.bodyImages = new Image[8];
    GameAssets.effectImages = new Image[66];
  }

  public final void loadBodyData(byte[] inputData, int thunderCount) {
    // inputData[thunderCount] selects the body slice and the next byte selects the background
    // slice. The four bytes after those give the frame shown for parts 0 to 3.
    GameAssets.backgroundData = this.loadSliceByIndex("/b/bg.s",
        inputData[thunderCount + 1]);
    byte[] base = GameAssets.readResourceSlice("/b/bb.s",
        (int) inputData[thunderCount]);
    // Moves the offset onto the first of the four part frame indices.
    thunderCount += 2;


    int k = 0;
    int partCount = base[k++];
    k += partCount;
    byte part = 0;
    // Exactly four parts are read, whatever partCount says.
    while (part < 4) {
      byte frameCount = base[k++];
      byte sandFrameCount = base[k++];
      byte mappedIndex = inputData[thunderCount++];
      // A part with no frames in either count loads nothing. A part whose first count is zero
      // loads no mirrored image.
      if (frameCount > 0 || sandFrameCount > 0) {
        loadBodyPart(part, mappedIndex, frameCount > 0);
      }
      // The index bytes are skipped; only the counts decide what loadBodyPart does.
      k += (frameCount + sandFrameCount);
      part++;
    }

    thunderCount++;
    byte animCount = base[k++];
    int thunderAnimCount = k;
    // Same animation layout as the hero file. Only its byte length is measured so it can be copied
    // whole.
    for (int i = 0; i < animCount; i++) {
      byte dirCount = base[k++];
      for (int j = 0; j < dirCount; j++) {
        byte layerCount = 4;
        for (int l = 0; l < layerCount; l++) {
          int childCount = (int)base[k++];
          k += childCount * 4;
        }
      }
    }

    int byteCount = k - thunderAnimCount;
    GameAssets.bodyData = new byte[byteCount];
    System.arraycopy(base, thunderAnimCount, GameAssets.bodyData, 0, byteCount);

  }

  public byte[] loadSliceByIndex(String fileName, byte frameIndex) {
    byte[] data = GameAssets.readResourceSlice(fileName, frameIndex);
    int strIndex = 0;
    byte idx = data[strIndex++];
    strIndex += idx;
    // Effect sprites listed in the slice are loaded into effectImages, and parsing resumes at the
    // position returned.
    strIndex = this.loadEffectSprites(data, strIndex);
    byte numFx = data[strIndex++];

    byte[] fxList = null;
    int animFxCount = strIndex;
    for (int i = 0; i < numFx; i++) {
      byte dirCount = data[strIndex++];
      for (int j = 0; j < dirCount; j++) {
        byte layerCount = 4;
        for (int l = 0; l < layerCount; l++) {
          int childCount = (int)data[strIndex++];
          strIndex += childCount * 4;
        }
      }
    }

    int byteCount = strIndex - animFxCount;
    fxList = new byte[byteCount];
    System.arraycopy(data, animFxCount, fxList, 0, byteCount);
    return fxList;
  }

  public final void loadBodyPart(byte part, byte mappedIndex, boolean hasForeground) {
    if (part < -1)
      return;

    // Part 2, for example, loads "/b/3arm"; mappedIndex picks the one frame used.
    ImageBank ib = new ImageBank("/b/" + GameAssets.partNames[part]);
    ib.setRetainData(true);
    GameAssets.bodyImages[part] = ib.getImage(mappedIndex);
    if (hasForeground) {
      GameAssets.bodyImages[part + 4] = ib.getFlippedImage(mappedIndex);
    }

  }

  public final int loadEffectSprites(byte[] data, int strIndex) {
    byte mirrorCount = data[strIndex++];
    byte imageCount = data[strIndex++];
    // With both counts at zero the effect sheet is not opened at all.
    if (mirrorCount == 0 && imageCount == 0)
      return strIndex;

    int startIndex = 4;
    // Part 4 names the "5effect" folder, so every body and background effect comes from
    // "/b/5effect".
    ImageBank sheet = new ImageBank("/b/" + GameAssets.partNames[startIndex]);
    sheet.setRetainData(true);
    int totalFxCount = sheet.getFrameCount();
    byte fxType = 0;
    for (int i = 0; i < mirrorCount; i++) {
      fxType = data[strIndex++];
      // Entries already filled by an earlier slice are kept, so a repeated index loads only once.
      // fxType plus the frame count must stay below 66.
      if (GameAssets.effectImages[fxType + totalFxCount] == null)
        GameAssets.effectImages[fxType + totalFxCount] = sheet.getFlippedImage(fxType);
    }

    for (int i = 0; i < imageCount; i++) {
      fxType = data[strIndex++];
      if (GameAssets.effectImages[fxType] == null)
        GameAssets.effectImages[fxType] = sheet.getImage(fxType);
    }

    // Position just past both index lists, where the animation count begins.
    return strIndex;
  }

  public final void clearNpcFrames() {
    GameAssets.npcFrames = null;
    GameAssets.npcImageSlots = null;
  }

  public void initNpcFrames(int count) {
    GameAssets.npcFrames = new Object[count][];
    // Eight slots per NPC, so NPC 2 uses slots 16 to 23.
    GameAssets.npcImageSlots = new Object[count * 4 * 2];
  }

  public final void loadNpcFrames(byte[] data, byte type, byte bodyIndex) {
    byte sandFrameCount = 0;
    // Each type has a 9-byte record: a slice index into "/npc/n.s", frame numbers for parts 0 to
    // 3, then palette indices for parts 0 to 3. For type 2 these are data[18], data[19..22] and
    // data[23..26].
    int index = type * 9;
    byte byte0 = data[index++];
    byte[] npcData = GameAssets.readResourceSlice("/npc/n.s", (int) byte0);
    int thunderAnimCount = 0;
    int sandCount = npcData[thunderAnimCount++];
    thunderAnimCount += sandCount;
    for (int seq = 0; seq < sandCount; seq++) {
      byte frameCount = npcData[thunderAnimCount++];
      sandFrameCount = npcData[thunderAnimCount++];
      // The cursor moves only inside this branch; with both counts at zero there is nothing to
      // skip anyway.
      if (sandFrameCount > 0 || frameCount > 0) {
        byte[] indices = new byte[frameCount];
        System.arraycopy(npcData, thunderAnimCount, indices, 0, frameCount);
        thunderAnimCount += frameCount + sandFrameCount;
        // index already points past the slice byte, so index + seq is the part's frame number and
        // index + 4 + seq is its palette.
        this.loadNpcPart(bodyIndex, seq, data[index + seq], indices, data[index + 4 + seq]);
      }
    }

    byte animCount = npcData[thunderAnimCount++];
    GameAssets.npcFrames[bodyIndex] = new Object[animCount];
    for (int i = 0; i < animCount; i++) {
      // The start is taken before the direction count is read, so each copied array begins with
      // that count, the same as the enemy arrays that add it by hand.
      int animationEnd = thunderAnimCount;
      byte dirCount = npcData[thunderAnimCount++];
      for (int j = 0; j < dirCount; j++) {
        byte layerCount = 4;
        for (int k = 0; k < layerCount; k++) {
          int childCount = (int)npcData[thunderAnimCount++];
          thunderAnimCount += childCount * 4;
        }
      }

      int length = thunderAnimCount - animationEnd;
      byte[] animFrames = (byte[]) (Object) (GameAssets.npcFrames[bodyIndex][i] = new byte[length]);
      System.arraycopy(npcData, animationEnd, animFrames, 0, length);
    }

  }

  private final void loadNpcPart(byte bodyIndex, int part, int frameNum, byte[] buffer, byte paletteIndex) {
    if (frameNum < 0)
      return;


    // Start of this NPC's 8-slot block; mirrored images go at part + 4 inside it.
    int index = 8 * bodyIndex;
    boolean specialhandling = false;
    int typeId = 0;
    int silhouette = 0;
    // some frame ranges are single frames cut out of a shared sheet
    switch (part) {
      case 0: {
        if (frameNum > 4 && frameNum < 32) {
          // Part 0 frames 5 to 31 come four to a shared sheet. Frame 14 gives typeId 2 and
          // silhouette 1, so frame 1 of "/npc/1head/1head2" is used.
          typeId = (frameNum - 5) / 4;
          silhouette = (frameNum - 5) % 4;
          specialhandling = true;
        } else if (frameNum >= 36 && frameNum < 40) {
          // Frames 36 to 39 use shared sheet 8.
          typeId = 8;
          silhouette = frameNum - 36;
          specialhandling = true;
        }
        break;
      }
      case 1: {
        if (frameNum >= 8 && frameNum <= 19) {
          typeId = (frameNum - 8) / 4;
          silhouette = (frameNum - 8) % 4;
          specialhandling = true;
        }
        break;
      }
      case 3: {
        if (frameNum >= 8 && frameNum <= 26) {
          // Frame 26 of part 3 gives typeId 4 and silhouette 2, so frame 2 of "/npc/4leg/4leg4" is
          // used. Part 2 never uses a shared sheet.
          typeId = (frameNum - 8) / 4;
          silhouette = (frameNum - 8) % 4;
          specialhandling = true;
        }
        break;
      }
    }

    // Ordinary frames load a sheet named by the two-digit frame number, so frame 3 of part 0 loads
    // "/npc/1head/03".
    String sheetName = (specialhandling) ? new String(GameAssets.partNames[part] + typeId) : new String(((frameNum < 10) ? "0" : "") + frameNum);
    ImageBank ssh = new ImageBank("/npc/" + GameAssets.partNames[part] + "/" + sheetName);
    if (paletteIndex > -1) {
      applyPaletteFile(ssh, (short) paletteIndex, "/npc/n.p");
    }

    if (specialhandling) {
      ssh.setRetainData(true);
      // A shared sheet gives a one-image array holding just the selected frame.
      GameAssets.npcImageSlots[index + part] = new Image[1];
      Image[] frames = (Image[]) (Object) (GameAssets.npcImageSlots[index + part]);
      frames[0] = ssh.getImage(silhouette);
    } else {
      GameAssets.npcImageSlots[index + part] = ssh.getImages();
    }

    // An empty mirror list leaves the mirrored slot unset.
    if (buffer.length > 0) {
      ssh.setRetainData(true);
      if (specialhandling) {
        GameAssets.npcImageSlots[index + part + 4] = new Image[1];
        Image[] specials = (Image[]) (Object) (GameAssets.npcImageSlots[index + part + 4]);
        specials[0] = ssh.getFlippedImage(silhouette);
      } else {
        int frameCount = ssh.getFrameCount();
        GameAssets.npcImageSlots[index + part + 4] = new Image[frameCount];
        Image[] frames = (Image[]) (Object) (GameAssets.npcImageSlots[index + part + 4]);
        for (int i = 0; i < buffer.length; i++) {
          // Only the listed frames are mirrored; the other entries stay null.
          frames[buffer[i]] = ssh.getFlippedImage(buffer[i]);
        }
      }
    }

  }

  public final void clearEnemyFrames() {
    GameAssets.enemyFrames = null;
    GameAssets.enemyIndexes = null;
    GameAssets.enemyImageSlots = null;
    UnitStats.all = null;
  }

  public static void initEnemyFrames(int count) {
    // Up to 24 animations per enemy; loadEnemyFrames fills one per animation in the sprite file.
    GameAssets.enemyFrames = new Object[count][24];
    GameAssets.enemyIndexes = new byte[count][];

    // 6 parts per enemy, each with a normal and a mirrored set
    GameAssets.enemyImageSlots = new Object[2 * count * 6];
    UnitStats.all = new UnitStats[count];
  }

  public final void loadEnemyFrames(byte[] data, int strIndex,
                                     byte bodyIndex,
                                     byte spriteSet,
                                     byte enemyIndex,
                                     byte enemyId) {
    // Sprite set 4, for example, reads "/enm/spr/04".
    byte[] sprData = GameAssets.readResource("/enm/spr/" + ((spriteSet < 10) ? "0" : "") + spriteSet);
    int k = 0;
    byte sprCount = sprData[k++];
    k += sprCount;
    for (int i = 0; i < sprCount; i++) {
      byte mirrorCount = sprData[k++];
      byte gap = sprData[k++];
      byte[] indices = new byte[mirrorCount];
      System.arraycopy(sprData, k, indices, 0, mirrorCount);
      k += mirrorCount + gap;

      byte paletteIndex = -1;
      // Palettes for parts 0 to 3 sit at strIndex to strIndex + 3, just before the frame numbers
      // that start at strIndex + 4.
      if ( i < 4 ) {
        paletteIndex = data[strIndex + i];
      } else {
        if ( i == 4) {
          // Part 4 is recoloured only for enemyId 90..94, which map to palettes 54..58 (92 uses
          // 56). Later parts get no palette.
          if (enemyId >= 90 && enemyId <= 94) {
            paletteIndex = (byte)(enemyId+54-90);
          }
        }
      }

      // Every part in the file is passed on, and loadEnemyPart skips it when its frame number is
      // negative. At most 6 parts fit the 12-slot block.
      this.loadEnemyPart(bodyIndex, enemyIndex, i, (int) data[strIndex + 4 + i], indices, paletteIndex);
    }

    byte animCount = sprData[k++];
    GameAssets.enemyIndexes[enemyIndex] = new byte[animCount];
    for (int i = 0; i < animCount; i++) {
      byte dirCount = sprData[k++];
      GameAssets.enemyIndexes[enemyIndex][i] = dirCount;
      // Taken after the direction count is read, so that count is not part of the copied records.
      int animationEnd = k;
      for (int j = 0; j < dirCount; j++) {
        byte layerCount = 4;
        for (int l = 0; l < layerCount; l++) {
          int childCount = (int)sprData[k++];
          k += childCount * 4;
        }
      }

      int length = k - animationEnd;
      // first byte holds the direction count
      byte[] animFrames = (byte[]) (Object) (GameAssets.enemyFrames[enemyIndex][i] = new byte[length + 1]);
      animFrames[0] = dirCount;
      System.arraycopy(sprData, animationEnd, animFrames, 1, length);
    }

  }

  /**
   * enemyIndex selects the 12-slot block. bodyIndex
   * and frameNum name the file: body 3, frame 1 of part 0 loads "/enm/1head/03_1".
   */
  private final void loadEnemyPart(byte bodyIndex, byte enemyIndex, int part, int frameNum, byte[] buffer, byte paletteIndex) {
    if (frameNum < 0)
      return;


    // Mirrored images sit 6 slots after the normal ones inside the enemy's block.
    int startIndex = 6;
    int index = 12 * enemyIndex;
    ImageBank ssh = new ImageBank("/enm/" + GameAssets.partNames[part] + "/" + ((bodyIndex < 10) ? "0" : "") + bodyIndex + "_" + frameNum);
    if (paletteIndex > -1) {
      applyPaletteFile(ssh, (short) paletteIndex, "/enm/e.p");
    }

    // Every frame of the sheet is kept as a normal image.
    GameAssets.enemyImageSlots[index + part] = ssh.getImages();
    ssh.setRetainData(true);
    int frameCount = ssh.getFrameCount();
    GameAssets.enemyImageSlots[index + part + startIndex] = new Image[frameCount];
    Image[] frames = (Image[]) (Object) (GameAssets.enemyImageSlots[index + part + startIndex]);
    for (int i = 0; i < buffer.length; i++) {
      frames[buffer[i]] = ssh.getFlippedImage(buffer[i]);
    }

  }

  private void applyPaletteFile(ImageBank ssh, short paletteIndex, String filename) {
    // The slice starts with a count byte, then holds pairs of little-endian 4-byte colours: the
    // colour to find, then its replacement.
    byte[] inputData = GameAssets.readResourceSlice(filename, paletteIndex);
    int strIndex = 0;
    byte byte0 = inputData[strIndex++];
    int colour = 0;
    int mapped = 0;
    for (int c = 0; c < byte0; c++) {
      colour = GameUtils.readIntLE(inputData, strIndex);
      strIndex += 4;
      mapped = GameUtils.readIntLE(inputData, strIndex);
      strIndex += 4;
      ssh.replaceColor(colour, mapped);
    }


    System.gc();
  }

  public void loadGlobalImages() {
    heroTextTable = new DataFile("/t/hero");
    itemTypeText = new DataFile("/t/itmtp");
    itemAttrText = new DataFile("/t/itmatt");
    // Adds 45 to the loading progress in total over the method.
    BaseCanvas.progress += 5;

    // The "/img/glb" sheet is read in a fixed order: frames 0 to 10 go to globalIcon0 to
    // globalIcon10, 11 and 12 go to the pair, and 13 to 17 go to the remaining icons.
    ImageBank isi = new ImageBank("/img/glb");
    isi.setRetainData(true);
    int k = 0;
    globalIcon0 = isi.getImage(k++);
    globalIcon1 = isi.getImage(k++);
    globalIcon2 = isi.getImage(k++);
    globalIcon3 = isi.getImage(k++);
    globalIcon4 = isi.getImage(k++);
    BaseCanvas.progress += 10;
    globalIcon5 = isi.getImage(k++);
    globalIcon6 = isi.getImage(k++);
    globalIcon7 = isi.getImage(k++);
    globalIcon8 = isi.getImage(k++);
    globalIcon9 = isi.getImage(k++);
    globalIcon10 = isi.getImage(k++);
    BaseCanvas.progress += 10;
    globalIconPair = new Image[2];
    for (int i = 0; i < 2; i++) {
      globalIconPair[i] = isi.getImage(k + i);
    }

    k += 2;
    globalIcon13 = isi.getImage(k++);
    globalIcon14 = isi.getImage(k++);
    globalIcon15 = isi.getImage(k++);
    BaseCanvas.progress += 10;
    globalIcon16 = isi.getImage(k++);
    globalIcon17 = isi.getImage(k++);
    helpText = new DataFile("/t/help");
    BaseCanvas.progress += 5;
    SoundManager.mapSfx(2, 42);
    BaseCanvas.progress += 5;
  }

  public void startGame() {
    // Runs once until resetGame clears the flag.
    if (initialized) {
      return;
    }
    initialized = true;
    this.loadGuiIcons();
    targetView = new SpriteSheet("/hero/target", "/img/efftar");
    this.loadEtcImages();
    this.emoteImages = new ImageBank("/img/emoti").getImages();
    questText = new DataFile("/t/q");
    skillText = new DataFile("/t/bsk");
    // Background music 5 to 8 and 16 is cached; resetGame releases 5 to 8 again.
    for (byte q = (byte) 5; q <= (byte) 8; ++q) {
      SoundManager.cacheBgm(q);
    }
    SoundManager.cacheBgm((byte) 16);
    for (byte q = (byte) 0; q <= (byte) 3; ++q) {
      SoundManager.mapSfx(q, 40 + q);
    }
    // Adds the sound mappings for the current level, which hideStartHints removes.
    this.showStartHints();
    if (GameManager.hero.getWeapon() != null) {
      this.setWeaponIcon(GameManager.hero.getWeapon().typeCode);
    } else {
      // With no weapon, type 3 falls to the default case and maps sound 51.
      this.setWeaponIcon((byte) 3);
    }
  }

  public final void setWeaponIcon(byte type) {
    // Types 0 and 2 map sound 52, types 1 and 4 map 53, and any other type keeps 51.
    int sfxId = 51;
    switch(type) {
      case 0:
      case 2: {
        sfxId = 52;
        break;
      }
      case 1:
      case 4: {
        sfxId = 53;
        break;
      }
    }
    SoundManager.mapSfx(4, sfxId);
  }

  public final void showStartHints() {
    switch (GameManager.currentLevel) {
      case 0: {
        SoundManager.mapSfx(5, 45);
        break;
      }
      case 1: {
        // Level 1 maps slots 6 and 7 to sounds 46 and 47, and slot 8 to 53.
        for (int i = 0; i < 2; i++) {
          SoundManager.mapSfx(6 + i, 46 + i);
        }
        SoundManager.mapSfx(8, 53);
        break;
      }
      case 2: {
        SoundManager.mapSfx(9, 49);
        break;
      }
    }
  }

  public final void hideStartHints() {
    switch (GameManager.currentLevel) {
      case 0: {
        SoundManager.uncacheSfx(5);
        break;
      }
      case 1: {
        // Releases slots 6 to 8, the same ones showStartHints maps at level 1.
        for (int i = 0; i < 3; i++) {
          SoundManager.uncacheSfx(6 + i);
        }
        break;
      }
      case 2: {
        SoundManager.uncacheSfx(9);
        break;
      }
    }
  }

  public final void resetGame() {
    // Lets the next startGame load everything again.
    initialized = false;
    this.clearGuiIcons();
    targetView = null;
    this.emoteImages = null;
    GameAssets.etcFour = null;
    this.etcPairB = null;
    this.etcPairA = null;
    GameAssets.snowA = null;
    GameAssets.snowB = null;
    GameAssets.etcTen = null;
    GameAssets.etcEight = null;
    GameAssets.etcNine = null;
    this.etcTwo = null;
    this.bicoImages = null;
    questText = null;
    skillText = null;
    for (byte q = (byte) 5; q <= (byte) 8; ++q) {
      SoundManager.uncacheBgm(q);
    }
    for (byte q = (byte) 12; q <= (byte) 15; ++q) {
      SoundManager.uncacheBgm(q);
    }
    for (byte q = (byte) 0; q <= (byte) 4; ++q) {
      SoundManager.uncacheSfx(q);
    }
    SoundManager.uncacheSfx(4);
    this.hideStartHints();
  }

  public void loadFaceImages() {
    // Releases the game assets before loading the face screen.
    this.resetGame();
    SoundManager.clearBgmData();
    SoundManager.cacheBgm((byte) 17);
    // Caches music 17 and uses it as the fallback track.
    SoundManager.bgmFallback = (byte[]) ((byte[]) SoundManager.bgmCache[17]);

    ImageBank isi = new ImageBank("/img/face");
    isi.setRetainData(true);
    GameAssets.faceImages = new Image[2];
    GameAssets.faceImages[0] = isi.getImage(0);
    // Only frames 0 and 3 of the face sheet are used.
    GameAssets.faceImages[1] = isi.getImage(3);



    GameCanvas.instance.initEnd();
  }

  public final void loadGuiIcons() {
    this.guiIcons = new Image[2];
    ImageBank isi = new ImageBank("/img/gmico");
    isi.setRetainData(true);
    // The level picks one frame; frames 3 to 7 are the fixed icons.
    this.guiIcon0 = isi.getImage(GameManager.currentLevel);
    this.guiIcon3 = isi.getImage(3);
    this.guiIcons[0] = isi.getImage(4);
    this.guiIcons[1] = isi.getImage(5);
    this.guiIcon6 = isi.getImage(6);
    this.guiIcon7 = isi.getImage(7);
  }

  public final void clearGuiIcons() {
    this.guiIcon3 = null;
    this.guiIcons = null;
    this.guiIcon6 = null;
    GameAssets.guiIcon7 = null;
    this.guiIcon0 = null;
  }

  private final void loadEtcImages() {
    // Fields set here are released by resetGame.
    this.bicoImages = new ImageBank("/img/bico").getImages();
    int k = 0;
    ImageBank isi = new ImageBank("/img/etc");
    isi.setRetainData(true);
    k = 0;
    GameAssets.etcFour = new Image[4];
    for (int i = 0; i < 4; i++) {
      // "/img/etc" layout: frames 0 to 3 go to etcFour. Frames 4 to 7 alternate between pair A (4,
      // 6) and pair B (5, 7). Frames 8 to 10 go to the single images, 11 and 12 to etcTwo, and 13
      // to 17 to etcFive.
      GameAssets.etcFour[i] = isi.getImage(k + i);
    }

    k += 4;
    this.etcPairA = new Image[2];
    this.etcPairB = new Image[2];
    for (int i = 0; i < 2; i++) {
      this.etcPairA[i] = isi.getImage(k + i * 2);
      this.etcPairB[i] = isi.getImage(k + i * 2 + 1);
    }

    k += 4;
    GameAssets.etcEight = isi.getImage(k++);
    GameAssets.etcNine = isi.getImage(k++);
    GameAssets.etcTen = isi.getImage(k++);
    this.etcTwo = new Image[2];
    for (int i = 0; i < 2; i++) {
      this.etcTwo[i] = isi.getImage(k + i);
    }

    k += 2;
    this.etcFive = new Image[5];
    for (int i = 0; i < 5; i++) {
      this.etcFive[i] = isi.getImage(k + i);
    }

    k += 5;
    // Frame 18 is used as the panel only for screen widths from 121 to 200.
    if (BaseCanvas.screenWidth > 120 && BaseCanvas.screenWidth <= 200) {
      GameAssets.panelImage = isi.getImage(k++);
    }
  }

  /**
   * Dark maps use frames 2 and 3 instead of 0 and 1. changeMap passes the level's tileset and the
   * map id.
   */
  public void loadSnowImages(byte tileset, byte mapId) {
    ImageBank isi = new ImageBank("/img/snow");
    isi.setRetainData(true);
    boolean dark = false;
    // Tileset 4 or any of the four listed map ids selects the dark frames.
    if (tileset == 4 || mapId == 64 || mapId == 72 || mapId == 76 || mapId == 110) {
      dark = true;
    }
    GameAssets.snowA = isi.getImage(0 + (dark ? 2 : 0));
    GameAssets.snowB = isi.getImage(1 + (dark ? 2 : 0));
  }

  public final void clearEtcFives() {
    this.etcFive = null;
  }

  /**
   * The hero and its current item are unlinked from the old level before its tables are released.
   * GameManager.mapId names the file, so 7 loads "/m/m/07.m". Snow images are picked after
   * loadLevel because they need the new level's tileset.
   */
  public void changeMap() {
    SoundManager.clearBgmData();
    Hero2 hero2 = GameManager.hero;
    hero2.active = true;
    hero2.needsRefresh = false;
    Level level = GameManager.worldMap;
    // Unlinks the hero and its companion from the old level's list before its tables are cleared,
    // so neither keeps links into the released level.
    Level.hideOverlay();
    if (level != null) {
      level.destroyEntity(hero2);
      hero2.prev = null;
      hero2.next = null;
      Companion currentItem = hero2.currentItem;
      if (currentItem != null) {
        level.destroyEntity(currentItem);
        currentItem.prev = null;
        currentItem.next = null;
      }

      Level.clearTables();
      GameManager.worldMap = null;
    }
    BaseCanvas.progress++;
    // Runs before the new level loads, so shop lists match the new map id.
    this.updateShopLists();
    byte[] inputData = GameAssets.readResource("/m/m/" + ((GameManager.mapId < 10) ? "0" : "") + GameManager.mapId + ".m");
    BaseCanvas.progress++;
    level = new Level(GameManager.mapId);
    GameManager.worldMap = level;
    level.loadLevel(inputData);
    hero2.addCompanionToMap();
    // Must follow loadLevel, because the tileset is known only after it.
    this.loadSnowImages(level.tileset, GameManager.mapId);
  }

  /**
   * Shop lists are loaded only when the current map id is in shopMapIds; on any other map they are
   * dropped.
   */
  public void updateShopLists() {
    boolean typeMatch = false;
    // A linear search over the six ids.
    for (int i = 0; i < GameAssets.shopMapIds.length; i++) {
      if (GameManager.mapId == GameAssets.shopMapIds[i]) {
        typeMatch = true;
        break;
      }
    }

    if (typeMatch) {
      ShopScreen.shopItems = Item.loadShopLists();
    } else {
      ShopScreen.shopItems = null;
    }
  }

  public final void unloadAll(boolean clearMenus) {
    // Menu images are kept unless the caller asks to clear them too.
    if (clearMenus) {
      GameAssets.menuImages = null;
    }
    GameAssets.bgImages = null;
    this.clearNpcFrames();
    this.clearEnemyFrames();
    GameAssets.faceImages = null;
    SoundManager.uncacheBgm((byte) 0);
  }

  public final void loadSuiImages() {
    ImageBank isi = new ImageBank("/img/sui");
    isi.setRetainData(true);
    // The six UI images are built only once. Frames 0 and 1 depend on whether the screen is at
    // least 240 wide, frames 2 and 3 likewise, and frames 4 to 7 fill slots 2 to 5.
    if (GameAssets.suiImages == null) {
      GameAssets.suiImages = new Image[6];
      GameAssets.suiImages[0] = isi.getImage((BaseCanvas.screenWidth >= 240) ? 1 : 0);
      GameAssets.suiImages[1] = isi.getImage((BaseCanvas.screenWidth >= 240) ? 3 : 2);
      for (int i = 2; i < 6; i++) {
        GameAssets.suiImages[i] = isi.getImage(i + 2);
      }
    }
    BaseCanvas.progress += 10;
    // The panel image is replaced with frame 8 on every call, even when the UI images already
    // exist.
    GameAssets.panelImage = isi.getImage(8);
    this.selectView = new SpriteSheet("/hero/select", "/img/job");
    BaseCanvas.progress += 10;
  }

  public final void clearSuiImages() {
    GameAssets.suiImages = null;
    this.selectView = null;
  }

  public static final byte[] readResource(String resourceName) {
    Object obj = null;
    byte[] data = null;
    try {
      obj = new Object();
      InputStream is = obj.getClass().getResourceAsStream(resourceName);

      if (is == null) {
        // not bundled: look in "<directory path without slashes>.jar" through XFile
        String jarPath = resourceName.substring(0, resourceName.lastIndexOf('/'));
        for (int idx = jarPath.indexOf('/'); idx != -1; idx = jarPath.indexOf('/')) {
          jarPath = jarPath.substring(0, idx).concat(jarPath.substring(idx+1));
        }
        jarPath = jarPath.concat(".jar");
        if ( XFile.exists(jarPath) ) {
          XFile jfh = new XFile(jarPath, resourceName.substring(resourceName.lastIndexOf('/')));
          data = new byte[jfh.available()];
          jfh.read(data, 0, data.length);
          jfh.close();
          return data;
        }
        return null;
      }

      data = readStream(is);
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return data;
  }

  /**
   * available() may count less than the whole resource and a read may stop short, so the stream
   * is read to its end, then closed.
   */
  private static byte[] readStream(InputStream is) throws IOException {
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    byte[] chunk = new byte[1024];
    int n;
    while ((n = is.read(chunk)) > 0) {
      all.write(chunk, 0, n);
    }
    is.close();
    return all.toByteArray();
  }

  public static final byte[] readItemResource(byte type, byte index) {
    String typeS = String.valueOf(type);
    // Types below 10 get a leading zero, so type 5, index 2 reads entry 2 of "/itm/05".
    if (type < 10) {
      typeS = "0".concat(typeS);
    }
    return GameAssets.readResourceSlice("/itm".concat("/").concat(typeS), (int) index);
  }

  public static final byte[] readResourceSlice(String path, int index) {
    Object obj = null;
    byte[] buffer = null;
    try {
      obj = new Object();
      InputStream is = obj.getClass().getResourceAsStream(path);
      byte[] data = readStream(is);
      // entries are stored as a 2-byte length followed by the bytes
      int pos = 0;
      int i = 0;
      while (i < index) {
        short len = GameUtils.readShortBE(data, pos);
        pos += 2;
        pos += len;
        ++i;
      }
      short len = GameUtils.readShortBE(data, pos);
      pos += 2;
      buffer = new byte[len];
      System.arraycopy(data, pos, buffer, 0, len);
    } catch (IOException ex) {
    }
    return buffer;
  }

  static {
    GameAssets.instance = new GameAssets();
    GameAssets.initialized = false;
    shopMapIds = new byte[] {1,34,66,69,73,77};
    // Indexed by part number: 0 is head, 1 body, 2 arm, 3 leg, 4 the effect sheet and 5 weapon.
    partNames = new String[] { "1head", "2body", "3arm", "4leg", "5effect", "6weapon" };
  }
}
