/*
 * Runs one game level: loadLevel reads a level blob in a fixed order (tileset, name, images, tile
 * and collision grids, animations, four prop lists, enemy types and placements, NPC types and
 * placements, then event tables and a flag-chosen command block), filling instance fields and
 * static tables that other classes read. Creatures, NPCs, props and animated props share one
 * doubly linked list kept ordered by bottom edge; update, advanceMonsters and render walk it head
 * to tail, and each entity that moves is re-placed with sortEntity. Enemies appear either at once
 * through spawnEntity or through a delayed queue that update drains once every seventeen calls.
 * Ground drops live in a separate vector with a countdown and are drawn, tested and picked up by
 * tile. A Level must be constructed and loaded before update or render, since both rely on the
 * grids, static map size and tile images set up by loadLevel.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Level controller. Handles the tile grid, entity management, level loading,
 * music selection, state saving and the command system for level events.
 */
public final class Level implements Tables {

    // ── Level identity ──
    private static byte minimapCell = 2;
    /**
     * Three palettes of two colours each: index palette*2 fills walkable tiles and palette*2+1
     * fills blocked ones, with the palette picked by tileset in drawMinimap.
     */
    private static final int[] MINIMAP_COLORS = new int[]{0xBFBFBF, 0x3F3F3F, 0xBDFF39, 0x183C39, 0xBFBFDF, 0x5F5F3F};
    public static byte BGM_ID = 101;
    public byte levelId;
    /**
     * Starts at -1 so the first loadLevel always sees a tileset change and loads tile images.
     */
    public byte tileset = -1;
    public byte[] name;
    private Image nameBanner;
    /**
     * Frames left for the name banner; loadLevel sets 10 and render counts it down.
     */
    private byte bannerTimer;

    // ── Tile grid and collision ──
    public static byte MAP_W;
    public static byte MAP_H;
    public static short GW_PX;
    public static short GH_PX;
    /**
     * Set by loadLevel when the level has enemy types; update only drains the spawn queue while
     * this is true.
     */
    public static boolean SPAWN_ACTIVE = false;
    public static int overlayColor = 0;
    public static boolean overlayActive = false;
    /**
     * One-frame camera offset: render adds it and then resets it to 0, so a shake must be set
     * again each frame.
     */
    public int shakeX;
    public int shakeY;
    /**
     * Row-major [row][col]; 0 is empty and other values are image index plus one, with bit 7
     * ignored when drawing.
     */
    public byte[][] tileMap;
    /**
     * Negative values block movement; nonzero values are also tested as trigger ids by
     * drawMinimap.
     */
    public byte[][] collisionMap;
    private Entity head;
    private Entity tail;
    /**
     * Adjusted by pushFront, pushBack and unlink; sortEntity also calls pushFront and pushBack
     * when moving an entity to either end.
     */
    private int entityCount;
    /**
     * Per-tile occupant, [row][col], filled and cleared by actors through placeOnBoard and
     * removeFromBoard; isFree and isOccupiedByOther read it.
     */
    public Entity[][] occupancy;

    // ── Entities ──
    public Prop[] props;
    public Prop[] overlays;
    public Prop[] decor;
    public AnimatedProp[] animatedProps;
    public static Animation[] ANIMATIONS;
    public Npc[] npcs;

    // ── Spawning ──
    /** Pending spawns: {delay, enemy slot, tile x, tile y}. */
    private Vector spawnQueue;
    /**
     * Counts down once per processSpawns call; the queue is only scanned when it drops below 0.
     */
    private int spawnTimer;
    /**
     * Filled by loadTables as statics so other classes can read them; clearTables drops them.
     */
    public static Object[] eventCards;
    public static Object[] mainScripts;
    public static Object[] subScripts;
    public static Object[] scriptTexts;

    // ── Drops ──
    /** Items on the ground: {tile x, tile y, type (-1 for money), two value bytes, timer}. */
    private Vector drops;

    /**
     * The constructor only resets list, queue and drop state; grids, props and tables stay empty
     * until loadLevel.
     */
    public Level(byte id) {
        this.levelId = id;
        // Static flag shared by every Level, so it is cleared here until the new level's data
        // turns it on.
        SPAWN_ACTIVE = false;
        this.head = null;
        this.tail = null;
        this.entityCount = 0;
        // With 16 the first queue scan happens on the seventeenth processSpawns call.
        this.spawnTimer = 16;
        this.spawnQueue = new Vector();
        this.drops = new Vector();
        if (BaseCanvas.screenWidth >= 240) {
            minimapCell = (byte) 3;
        } else {
            minimapCell = (byte) 2;
        }
    }

    /**
     * Main entity update loop. Processes the spawn queue, drop timers
     * and creature movement; entities stay z-depth sorted.
     */
    public final void update() {
        // Scatter on with spread 3, so queued enemies land up to three tiles away on each axis per
        // try.
        if (SPAWN_ACTIVE) {
            processSpawns(true, (byte) 3);
        }
        // Backward walk so removing an element does not skip the next one; a drop created with 120
        // lasts 121 updates before removal.
        for (int j = this.drops.size() - 1; j >= 0; j--) {
            byte[] drop = (byte[]) this.drops.elementAt(j);
            drop[5]--;
            if (drop[5] < 0) {
                this.drops.removeElementAt(j);
            }
        }
        // next is read before sortEntity moves the creature, so the walk resumes at the old
        // neighbour; a creature moved towards the tail is flagged skip and passed over, with the
        // flag cleared, when the walk reaches it again, so it is updated at most once.
        for (Entity baseEntityQ = this.head; baseEntityQ != null; ) {
            // Props are stepped over and never have their skip flag cleared here.
            if (baseEntityQ instanceof Prop) {
                baseEntityQ = baseEntityQ.next;
            } else if (!(baseEntityQ instanceof Creature) || baseEntityQ.skip) {
                if (baseEntityQ.skip) {
                    baseEntityQ.skip = false;
                    baseEntityQ = baseEntityQ.next;
                } else {
                    baseEntityQ = baseEntityQ.next;
                }
            } else {
                Creature interactableQ = (Creature) baseEntityQ;
                interactableQ.update();
                baseEntityQ = baseEntityQ.next;
                sortEntity(interactableQ);
                // State 7 removes the creature; the walk has already stepped to its next node, so
                // unlinking it does not break the loop.
                if (interactableQ.state == 7) {
                    destroyEntity(interactableQ);
                }
            }
        }
    }

    /**
     * Each NPC is re-sorted after its update because its position may change; npcs stays null on
     * levels without NPCs.
     */
    public final void updateNpcs() {
        if (this.npcs == null) {
            return;
        }
        for (int j = 0; j < this.npcs.length; j++) {
            this.npcs[j].update();
            sortEntity(this.npcs[j]);
        }
    }

    /**
     * Same list walk and skip handling as update, but only counts up waitCount and calls advance
     * on each creature.
     */
    public final void advanceMonsters() {
        for (Entity baseEntityQ = this.head; baseEntityQ != null; ) {
            if (!(baseEntityQ instanceof Creature) || baseEntityQ.skip) {
                if (baseEntityQ.skip) {
                    baseEntityQ.skip = false;
                    baseEntityQ = baseEntityQ.next;
                } else {
                    baseEntityQ = baseEntityQ.next;
                }
            } else {
                Creature creature = (Creature) baseEntityQ;
                creature.waitCount++;
                creature.advance();
                baseEntityQ = baseEntityQ.next;
                sortEntity(creature);
            }
        }
    }

    /**
     * Streaming binary deserializer. Reads the level data blob sequentially,
     * populating all game structures. Called once per level transition.
     */
    public final void loadLevel(byte[] data) {
        // pos is the single read cursor; each section below depends on every earlier count being
        // exactly right, since nothing in the blob marks section boundaries.
        int pos = 0;
        byte previousTileset = this.tileset;
        this.tileset = data[pos++];
        // Level 110 always uses tileset 3 whatever its data says; the change test below uses this
        // forced value.
        if (this.levelId == 110) {
            this.tileset = 3;
        }
        // The argument tells the asset store whether the tileset changed, matching the flag later
        // passed to loadTileset.
        GameAssets.instance.unloadAll(this.tileset != previousTileset);
        BaseCanvas.loadStep++;
        // Name is a length byte followed by that many text bytes.
        byte nameLength = data[pos++];
        this.name = new byte[nameLength];
        System.arraycopy(data, pos, this.name, 0, nameLength);
        pos += nameLength;
        BaseCanvas.loadStep++;
        // Face list: a count byte, then one face image id per face; with a count of 0 the previous
        // faceImages array is left in place.
        byte faceCount = data[pos++];
        if (faceCount > 0) {
            GameAssets.faceImages = new Image[faceCount];
            ImageBank faceLoaderLocal = new ImageBank("/img/face");
            faceLoaderLocal.setRetainData(true);
            for (int j = 0; j < faceCount; j++) {
                byte faceId = data[pos++];
                GameAssets.faceImages[j] = faceLoaderLocal.getImage(faceId);
                BaseCanvas.loadStep++;
            }
        }
        // Object list: count byte, then ids; objectIds maps a blob object id to its array position
        // through objectIndex.
        byte objectCount = data[pos++];
        GameAssets.menuImages = new Image[objectCount];
        GameAssets.objectIds = new byte[objectCount];
        ImageBank objectLoaderLocal = new ImageBank("/m/obj");
        objectLoaderLocal.setRetainData(true);
        for (int j = 0; j < objectCount; j++) {
            GameAssets.objectIds[j] = data[pos++];
            GameAssets.menuImages[j] = objectLoaderLocal.getImage(GameAssets.objectIds[j]);
            BaseCanvas.loadStep++;
        }
        MAP_W = data[pos++];
        MAP_H = data[pos++];
        this.occupancy = new Entity[MAP_H][MAP_W];
        // Pixel size of the map, 16 pixels per tile; for example 20 tiles give 320.
        GW_PX = (short) (MAP_W << 4);
        GH_PX = (short) (MAP_H << 4);
        this.tileMap = new byte[MAP_H][MAP_W];
        // Each grid is MAP_H rows of MAP_W bytes, tiles first and collision second.
        for (int j = 0; j < MAP_H; j++) {
            System.arraycopy(data, pos, this.tileMap[j], 0, MAP_W);
            pos += MAP_W;
        }
        BaseCanvas.loadStep++;
        this.collisionMap = new byte[MAP_H][MAP_W];
        for (int j = 0; j < MAP_H; j++) {
            System.arraycopy(data, pos, this.collisionMap[j], 0, MAP_W);
            pos += MAP_W;
        }
        BaseCanvas.loadStep++;
        // Each animation is a frame count followed by three bytes per frame.
        byte animationCount = data[pos++];
        if (animationCount > 0) {
            ANIMATIONS = new Animation[animationCount];
            for (int j = 0; j < animationCount; j++) {
                byte frameCount = data[pos++];
                byte[] frames = new byte[frameCount * 3];
                System.arraycopy(data, pos, frames, 0, frameCount * 3);
                ANIMATIONS[j] = new Animation(frameCount, frames);
                pos += frameCount * 3;
            }
            BaseCanvas.loadStep++;
        }
        // Counts are read unsigned, so each prop list can hold up to 255 entries; every entry is 5
        // bytes: object id, then x and y as big-endian shorts.
        int count = data[pos++] & 0xff;
        if (count > 0) {
            this.props = new Prop[count];
            for (int j = 0; j < count; j++) {
                byte objectId = data[pos];
                short x = GameUtils.readShortBE(data, pos + 1);
                short y = GameUtils.readShortBE(data, pos + 3);
                pos += 5;
                // An object id not in the object list gives index -1 from objectIndex.
                Prop prop = new Prop(objectIndex(objectId), x, y);
                // Props join the sorted entity list; overlays and decor below do not.
                pushBack(prop);
                sortEntity(prop);
                this.props[j] = prop;
            }
            BaseCanvas.loadStep += 3;
        }
        count = data[pos++] & 0xff;
        if (count > 0) {
            this.overlays = new Prop[count];
            for (int j = 0; j < count; j++) {
                byte objectId = data[pos];
                short x = GameUtils.readShortBE(data, pos + 1);
                short y = GameUtils.readShortBE(data, pos + 3);
                pos += 5;
                this.overlays[j] = new Prop(objectIndex(objectId), x, y);
                BaseCanvas.loadStep++;
            }
        }
        count = data[pos++] & 0xff;
        if (count > 0) {
            this.decor = new Prop[count];
            for (int j = 0; j < count; j++) {
                byte objectId = data[pos];
                short x = GameUtils.readShortBE(data, pos + 1);
                short y = GameUtils.readShortBE(data, pos + 3);
                pos += 5;
                this.decor[j] = new Prop(objectIndex(objectId), x, y);
            }
        }
        BaseCanvas.loadStep++;
        count = data[pos++] & 0xff;
        if (count > 0) {
            this.animatedProps = new AnimatedProp[count];
            for (int j = 0; j < count; j++) {
                byte objectId = data[pos];
                short x = GameUtils.readShortBE(data, pos + 1);
                short y = GameUtils.readShortBE(data, pos + 3);
                pos += 5;
                AnimatedProp animatedProp = new AnimatedProp(objectIndex(objectId), x, y);
                pushBack(animatedProp);
                sortEntity(animatedProp);
                this.animatedProps[j] = animatedProp;
            }
            BaseCanvas.loadStep++;
        }
        // Enemy types: count byte, then one id per slot; the slot number is what UnitStats and
        // queued spawns use.
        byte enemyCount = data[pos++];
        byte[] enemyIds = new byte[enemyCount];
        if (enemyCount > 0) {
            SPAWN_ACTIVE = true;
            GameAssets.initEnemyFrames(enemyCount);
            for (byte slot = 0; slot < enemyCount; slot++) {
                byte enemyId = data[pos++];
                enemyIds[slot] = enemyId;
                UnitStats.load(GameAssets.readResourceSlice("/enm/enm", (int) enemyId), slot, enemyId);
                BaseCanvas.loadStep++;
            }
        }
        // Enemy placements: {enemy id, x, y}; ids from 89 up are spawned at once
        byte placementCount = data[pos++];
        // For each 3-byte placement, the slot scan finds its type; a matching id of 89 or more is
        // created now and the scan goes on, while a lower id is queued with delay 0 and ends the
        // scan.
        for (int j = 0; j < placementCount; j++) {
            for (byte slot = 0; slot < enemyIds.length; slot++) {
                if (enemyIds[slot] >= 89) {
                    if (enemyIds[slot] == data[pos]) {
                        spawnEntity(enemyIds[slot], (int) data[pos + 1], (int) data[pos + 2]);
                    }
                } else if (enemyIds[slot] == data[pos]) {
                    queueSpawn(slot, 0, data[pos + 1], data[pos + 2]);
                    break;
                }
                BaseCanvas.loadStep++;
            }
            pos += 3;
        }
        // NPC types: count byte, then one id per slot; frames for all come from one shared
        // resource.
        byte npcTypeCount = data[pos++];
        byte[] npcIds = new byte[npcTypeCount];
        if (npcTypeCount > 0) {
            byte[] npcData = GameAssets.readResource("/npc/npc");
            GameAssets.instance.initNpcFrames(npcTypeCount);
            for (byte slot = 0; slot < npcTypeCount; slot++) {
                npcIds[slot] = data[pos++];
                GameAssets.instance.loadNpcFrames(npcData, npcIds[slot], slot);
                BaseCanvas.loadStep++;
            }
        }
        // NPC placements are 3 bytes: type id, tile x, tile y.
        byte npcCount = data[pos++];
        if (npcCount > 0) {
            this.npcs = new Npc[npcCount];
            byte npcSlot = 0;
            for (int j = 0; j < npcCount; j++) {
                byte npcId = data[pos++];
                byte tileX = data[pos++];
                byte tileY = data[pos++];
                // When no type matches, npcSlot keeps the previous NPC's slot, or 0 for the first.
                for (byte slot = 0; slot < npcIds.length; slot++) {
                    if (npcId == npcIds[slot]) {
                        npcSlot = slot;
                        break;
                    }
                }
                // Tile coordinates become pixels here; tile (3, 5) gives (48, 80).
                Npc npc = new Npc((short) (tileX * 16), (short) (tileY * 16), npcId, npcSlot);
                pushBack(npc);
                sortEntity(npc);
                npc.placeOnBoard();
                this.npcs[j] = npc;
                BaseCanvas.loadStep++;
            }
        }
        // The cursor returned by loadTables is not used, so loadTables must be the last reader of
        // the blob.
        loadTables(data, pos);
        loadTileset(this.tileset != previousTileset);
        if (this.name != null && this.name.length > 0) {
            // Banner is one pixel wider than the text so the grey shadow drawn one pixel right and
            // down still fits.
            int width = TextRenderer.textWidth(this.name) + 1;
            this.nameBanner = Image.createImage(width, 16);
            Graphics bannerGraphics = this.nameBanner.getGraphics();
            bannerGraphics.setColor(0);
            bannerGraphics.fillRect(0, 0, width, 16);
            bannerGraphics.setColor(0x777777);
            TextRenderer.drawText(bannerGraphics, 1, 1, this.name, 1);
            bannerGraphics.setColor(0xFFFFFF);
            TextRenderer.drawText(bannerGraphics, 0, 0, this.name, 1);
            this.bannerTimer = 10;
        } else {
            this.bannerTimer = 0;
        }
        BaseCanvas.loadStep++;
        // Music track chosen by stage
        byte stage = this.levelId;
        int track;
        // Track by level id: 74 stops music, 72 and 110 use 8, 76, 67, 64 and 15 have their own
        // tracks, then ranges from the top down, e.g. 70 falls to the 65-and-up range and gets 3,
        // 20 gets 10, and 5 gets 9.
        if (stage == 74) {
            track = -1;
        } else if (stage != 72 && stage != 110) {
            if (stage == 76) {
                track = 7;
            } else if (stage == 67) {
                track = 6;
            } else if (stage == 64) {
                track = 5;
            } else if (stage == 15) {
                track = 4;
            } else if (stage >= 101) {
                track = 15;
            } else if (stage >= 98) {
                track = 11;
            } else if (stage >= 84) {
                track = 14;
            } else if (stage >= 79) {
                track = 12;
            } else if (stage >= 65) {
                track = 3;
            } else if (stage >= 29) {
                track = 13;
            } else if (stage >= 18) {
                track = 10;
            } else if (stage != 0 && stage != 2 && stage != 8 && stage != 14) {
                track = 9;
            } else {
                track = 2;
            }
        } else {
            track = 8;
        }
        BaseCanvas.loadStep++;
        // The track is cached before bgmPrimary is read from bgmCache at the same index.
        if (track >= 0) {
            SoundManager.cacheBgm((byte) track);
            SoundManager.bgmPrimary = (byte[]) SoundManager.bgmCache[track];
            // Clears the lock so updateBgm starts the chosen track at once.
            SoundManager.bgmLockUntil = 0L;
        } else {
            SoundManager.stopBgm();
            SoundManager.bgmPrimary = null;
        }
        BaseCanvas.loadStep++;
    }

    /**
     * Reads the resource tables that follow the entity data, then runs the
     * command block of the first variant whose three flags are all set.
     */
    private final int loadTables(byte[] data, int pos) {
        // Event cards: count byte, then per card a record count and that many 31-byte records; a
        // card with no records stays null.
        int count = data[pos++] & 0xff;
        eventCards = new Object[count];
        for (int j = 0; j < count; j++) {
            int recordCount = data[pos++] & 0xff;
            if (recordCount > 0) {
                byte[][] records = new byte[recordCount][31];
                for (int k = 0; k < recordCount; k++) {
                    System.arraycopy(data, pos, records[k], 0, 31);
                    pos += 31;
                }
                eventCards[j] = records;
            }
            BaseCanvas.loadStep++;
        }
        // Script texts: count byte, then per text a length byte and its bytes.
        count = data[pos++] & 0xff;
        scriptTexts = new Object[count];
        for (int j = 0; j < count; j++) {
            int length = data[pos++] & 0xff;
            scriptTexts[j] = new byte[length];
            System.arraycopy(data, pos, scriptTexts[j], 0, length);
            pos += length;
        }
        BaseCanvas.loadStep++;
        // Main and sub scripts share one layout: count, then per script a record count and 3-byte
        // records; empty scripts stay null.
        count = data[pos++] & 0xff;
        mainScripts = new Object[count];
        for (int j = 0; j < count; j++) {
            int recordCount = data[pos++] & 0xff;
            if (recordCount > 0) {
                byte[][] records = new byte[recordCount][3];
                for (int k = 0; k < recordCount; k++) {
                    System.arraycopy(data, pos, records[k], 0, 3);
                    pos += 3;
                }
                mainScripts[j] = records;
            }
        }
        BaseCanvas.loadStep++;
        count = data[pos++] & 0xff;
        subScripts = new Object[count];
        for (int j = 0; j < count; j++) {
            int recordCount = data[pos++] & 0xff;
            if (recordCount > 0) {
                byte[][] records = new byte[recordCount][3];
                for (int k = 0; k < recordCount; k++) {
                    System.arraycopy(data, pos, records[k], 0, 3);
                    pos += 3;
                }
                subScripts[j] = records;
            }
        }
        BaseCanvas.loadStep++;
        // Variants are 4 bytes each: id, then three flag numbers; flag 0 is ignored, so a variant
        // with all three at 0 is taken whenever the scan reaches it.
        int variantCount = data[pos++] & 0xff;
        byte chosen = -1;
        if (variantCount > 0) {
            for (int j = 0; j < variantCount; j++) {
                boolean allSet = true;
                byte variantId = data[pos++];
                for (int k = 0; k < 3; k++) {
                    int flag = data[pos++] & 0xff;
                    if (flag > 0 && !GameManager.instance.isVisited(flag)) {
                        allSet = false;
                    }
                }
                if (allSet) {
                    chosen = variantId;
                    // Jumps over the variants not yet read; a match at j = 0 of 3 skips 8 bytes.
                    // With no match the loop has already read every entry.
                    pos += (variantCount - j - 1) * 4;
                    break;
                }
            }
        }
        BaseCanvas.loadStep++;
        // Blocks are found by the chosen variant id, not by scan position: each block before it is
        // a command count byte and that many 4-byte commands, all skipped. Choosing 2 skips blocks
        // 0 and 1. The block count byte read first is not used.
        if (chosen > -1) {
            int blockCount = data[pos++] & 0xff;
            for (int j = 0; j < chosen; j++) {
                int skipped = data[pos++] * 4;
                pos += skipped;
            }
            byte commandCount = data[pos++];
            for (int j = 0; j < commandCount; j++) {
                runCommand(data[pos], data[pos + 1], data[pos + 2], data[pos + 3]);
                pos += 4;
            }
        }
        BaseCanvas.loadStep++;
        return pos;
    }

    /**
     * Opcode b picks the action; b2 is usually the target index and b3, b4 a tile position turned
     * into pixels by a 4-bit shift. Opcodes 7, 14 and any above 15 do nothing.
     */
    private void runCommand(byte b, byte b2, byte b3, byte b4) {
        switch (b) {
            case 0:
                this.props[b2 & 255].setPosition((short) ((b3 & 255) << 4), (short) ((b4 & 255) << 4));
                break;
            case 1:
                setPropFrame((byte) (b2 & 255), (byte) (b3 & 255));
                break;
            case 2:
                removeProp(b2);
                break;
            case 3:
                this.animatedProps[b2 & 255].setPosition((short) ((b3 & 255) << 4), (short) ((b4 & 255) << 4));
                break;
            case 4:
                this.animatedProps[b2 & 255].animation = ANIMATIONS[b3 & 255];
                break;
            case 5:
                destroyEntity(this.animatedProps[b2 & 255]);
                this.animatedProps[b2 & 255] = null;
                break;
            case 6:
                setTileType(b2, b3, b4);
                break;
            case 8:
                setCollision(b2, b3, b4);
                break;
            case 9: {
                // The NPC is taken off the board before moving so its old tiles are freed, then
                // put back and re-sorted at the new spot.
                Npc npc = this.npcs[b2 & 255];
                npc.removeFromBoard();
                npc.setPosition((short) ((b3 & 255) << 4), (short) ((b4 & 255) << 4));
                npc.reset();
                npc.placeOnBoard();
                sortEntity(npc);
                break;
            }
            case 10:
                setNpcMode(b2, b3);
                break;
            case 11: {
                // Hides the NPC and frees its tiles, but leaves it in npcs and in the entity list.
                Npc npc = this.npcs[b2 & 255];
                npc.active = false;
                npc.removeFromBoard();
                break;
            }
            case 12:
                EventScript.instance.runEvent(b2);
                break;
            case 13:
                // Arguments are swapped on purpose to match the signature: b2 is the NPC index, b3
                // the status.
                setNpcStatus(b3, b2);
                break;
            case 15:
                GameManager.hero.alignedY = false;
                break;
            default:
                break;
        }
    }

    /**
     * Index is read unsigned, so prop slots 0 to 255 are reachable.
     */
    public void setPropFrame(byte b, byte b2) {
        this.props[b & 255].setFrame(b2);
    }

    /**
     * The slot is nulled after destroying, so later commands on this index see null.
     */
    public void removeProp(byte b) {
        destroyEntity(this.props[b & 255]);
        this.props[b & 255] = null;
    }

    public void setTileType(byte x, byte y, byte type) {
        // The value is stored plus one, since render treats 0 as empty and
        // draws tiles[value - 1].
        this.tileMap[y][x] = (byte) (type + 1);
    }

    /**
     * Arguments are x, y, value; a negative value makes the tile blocked for isFree, isBlocked and
     * canPlace.
     */
    public void setCollision(byte b, byte b2, byte b3) {
        this.collisionMap[b2][b] = b3;
    }

    /**
     * Any existing status icons are removed first; a status of 0 or below only clears.
     */
    public void setNpcStatus(byte status, byte npcIndex) {
        Npc actor = this.npcs[npcIndex];
        actor.clearStatus();
        if (status > 0) {
            actor.addStatus(new StatusIcon((byte) -6, status));
        }
    }

    public void setNpcMode(byte b, byte b2) {
        this.npcs[b & 255].mode = b2;
    }

    /**
     * Path is "/m/t" plus the tileset number padded to two digits, so tileset 3 loads "/m/t03";
     * images are only reloaded on a tileset change or when none are cached.
     */
    private void loadTileset(boolean z) {
        if (z || GameAssets.bgImages == null) {
            ImageBank imageBankLocal = new ImageBank(new StringBuffer().append("/m/t").append(this.tileset < 10 ? "0" : "").append(this.tileset).toString());
            GameAssets.bgImages = imageBankLocal.getImages();
        }
    }

    /**
     * Drops the four script and event tables loaded by loadTables and asks for garbage collection.
     */
    public static void clearTables() {
        eventCards = null;
        mainScripts = null;
        subScripts = null;
        scriptTexts = null;
        System.gc();
    }

    /**
     * Rendering pipeline:
     * 1. Clamp camera to level bounds
     * 2. Compute visible tile range
     * 3. Draw tile map and decor (replaced by a plain fill in overlay mode)
     * 4. Draw drops
     * 5. Draw entities (already z-sorted)
     * 6. Draw overlay props
     * 7. Slide the level name banner
     */
    public final void render() {
        Graphics graphics = BaseCanvas.currentGraphics;
        int camX = GameManager.cameraX;
        int camY = GameManager.cameraY;
        int viewW = GameCanvas.screenWidth2;
        int viewH = GameCanvas.panelTop;
        // Clamps the camera so the map's left and top edges never leave the view's edges; the
        // offsets are zero or negative.
        if (camX > 0) {
            camX = 0;
        }
        if (camY > 0) {
            camY = 0;
        }
        // Then keeps the right and bottom map edges at or past the view edges; with view 240 and a
        // 320-pixel map camX ends in -80..0.
        if (camX < viewW - GW_PX) {
            camX = viewW - GW_PX;
        }
        if (camY < viewH - GH_PX) {
            camY = viewH - GH_PX;
        }
        // A map smaller than the view is centred
        if (camX > 0) {
            // This point is only reached when the map is narrower than the view: a 160-pixel map
            // in a 240-pixel view gives (240 - 160) >> 1 = 40.
            camX = viewW - GW_PX >> 1;
            graphics.setColor(0);
            graphics.fillRect(0, 0, viewW, viewH);
        }
        if (camY > 0) {
            camY = viewH - GH_PX >> 1;
            graphics.setColor(0);
            graphics.fillRect(0, 0, viewW, viewH);
        }
        graphics.setClip(0, 0, viewW, viewH);
        graphics.setColor(0);
        graphics.fillRect(0, 0, viewW, viewH);
        graphics.setClip(0, 0, viewW, viewH);
        if (this.shakeX != 0) {
            camX += this.shakeX;
            this.shakeX = 0;
        }
        if (this.shakeY != 0) {
            camY += this.shakeY;
            this.shakeY = 0;
        }
        // Visible tile range from the camera; camX -40 in a 240 view gives columns 2 to 17. A
        // positive camera gives a negative start, which the clamp below sets to 0.
        int firstCol = -camX / 16;
        int firstRow = -camY / 16;
        int lastCol = (viewW - camX - 1) / 16;
        int lastRow = (viewH - camY - 1) / 16;
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (lastCol >= MAP_W) {
            lastCol = MAP_W - 1;
        }
        if (lastRow >= MAP_H) {
            lastRow = MAP_H - 1;
        }
        if (!overlayActive) {
            int length = GameAssets.bgImages.length;
            for (int row = firstRow; row <= lastRow; row++) {
                int y = camY + row * 16;
                int x = camX + firstCol * 16;
                for (int col = firstCol; col <= lastCol; col++) {
                    // Bit 7 is masked off; values above the loaded image count are skipped rather
                    // than drawn.
                    int tile = (byte) (this.tileMap[row][col] & 0x7f);
                    if (tile > 0 && tile <= length) {
                        tile--;
                        // Anchor 20 is TOP|LEFT in MIDP Graphics.
                        graphics.drawImage(GameAssets.bgImages[tile], x, y, 20);
                    }
                    x += 16;
                }
            }
            graphics.setClip(0, 0, viewW, viewH);
            if (this.decor != null) {
                for (int j = 0; j < this.decor.length; j++) {
                    this.decor[j].draw(camX, camY);
                }
            }
        } else {
            // Overlay mode replaces only tiles and decor; drops, entities and overlay props are
            // still drawn over the fill.
            drawOverlay(graphics);
        }
        graphics.setClip(0, 0, viewW, viewH);
        drawDrops(graphics, camX, camY);
        // The list is kept ordered by bottom edge, so drawing head to tail puts lower entities in
        // front.
        for (Entity baseEntityQ = this.head; baseEntityQ != null; baseEntityQ = baseEntityQ.next) {
            baseEntityQ.draw(camX, camY);
        }
        if (this.overlays != null) {
            for (int j = 0; j < this.overlays.length; j++) {
                this.overlays[j].draw(camX, camY);
            }
        }
        if (this.bannerTimer > 0 && this.nameBanner != null) {
            // Banner band is 24 pixels tall. Over its 10 frames the clip grows from an 8-pixel
            // centre strip (timer 10) to 16 (timer 9), is full from 8 down to 3, then shrinks back
            // the same way at 2 and 1.
            int bannerY = GameCanvas.panelTop > 150 ? viewH / 4 : 17;
            if (this.bannerTimer > 8) {
                graphics.setClip(0, bannerY + 4 * (this.bannerTimer - 8), viewW, 8 * (10 - this.bannerTimer + 1));
            } else if (this.bannerTimer < 3) {
                graphics.setClip(0, bannerY + 4 * (3 - this.bannerTimer), viewW, 8 * this.bannerTimer);
            } else {
                graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            }
            graphics.setColor(0);
            graphics.fillRect(0, bannerY, viewW, 24);
            graphics.setColor(0xDFBF7F);
            graphics.drawLine(0, bannerY, viewW, bannerY);
            graphics.drawLine(0, bannerY + 23, viewW, bannerY + 23);
            // Anchor 3 is HCENTER|VCENTER, centring the name horizontally in the view.
            graphics.drawImage(this.nameBanner, viewW >> 1, bannerY + 15, 3);
            // The countdown pauses while GameManager.screenId is 5, holding the banner on screen.
            if (GameManager.screenId != 5) {
                this.bannerTimer--;
            }
        }
        // Leaves the clip set to the play area for whatever draws next.
        graphics.setClip(0, 0, GameCanvas.screenWidth2, GameCanvas.panelTop);
    }

    // ═══════════════════════════════════════════════════════════════
    //  ENTITY LINKED LIST — Z-depth sorted doubly-linked list for
    //  draw order. Entities are sorted by their bottom edge
    //  (smaller = drawn first = behind).
    // ═══════════════════════════════════════════════════════════════

    /** Insert entity at head of z-sorted list */
    private final void pushFront(Entity entity) {
        // Does not sort; callers run sortEntity after inserting.
        entity.next = this.head;
        entity.prev = null;
        if (this.head != null) {
            this.head.prev = entity;
        }
        this.head = entity;
        if (this.tail == null) {
            this.tail = this.head;
        }
        this.entityCount++;
    }

    /** Append entity at tail of z-sorted list */
    private final void pushBack(Entity entity) {
        // Appends without sorting; loadLevel, trySpawn and insertEntity call sortEntity right
        // after.
        entity.prev = this.tail;
        entity.next = null;
        if (this.tail != null) {
            this.tail.next = entity;
        }
        this.tail = entity;
        if (this.head == null) {
            this.head = this.tail;
        }
        this.entityCount++;
    }

    /** Insert entity maintaining z-order */
    public final void addEntity(Entity entity) {
        pushBack(entity);
        sortEntity(entity);
    }

    /** Remove entity from z-sorted list */
    private final boolean unlink(Entity entity) {
        Entity node;
        // Linear search by equals; an entity not in the list is left alone and false is returned.
        for (node = this.head; node != null && !node.equals(entity); node = node.next) {
        }
        if (node != null) {
            if (node.prev != null) {
                node.prev.next = node.next;
            } else {
                this.head = node.next;
            }
            if (node.next != null) {
                node.next.prev = node.prev;
            } else {
                this.tail = node.prev;
            }
            this.entityCount--;
            // Requests garbage collection on every removal.
            System.gc();
            return true;
        }
        return false;
    }

    /**
     * Z-depth sort (insertion sort). Compares bottom-Y (y + height) with
     * neighbors and moves the entity to the correct position.
     */
    public final void sortEntity(Entity entity) {
        // Sort key is posY + height. Only this entity moves; the rest of the list is taken to be
        // in order already, so one call repairs one moved entity.
        if (entity.prev != null && entity.posY + entity.height < entity.prev.posY + entity.prev.height) {
            entity.prev.next = entity.next;
            if (entity.next == null) {
                this.tail = entity.prev;
            } else {
                entity.next.prev = entity.prev;
            }
            Entity baseEntityQ;
            // Walks back until a node whose key is not larger; equal keys stop the walk, so the
            // entity stays after ties.
            for (baseEntityQ = entity.prev; baseEntityQ != null && entity.posY + entity.height < baseEntityQ.posY + baseEntityQ.height; baseEntityQ = baseEntityQ.prev) {
            }
            if (baseEntityQ == null) {
                // Reached when every earlier key is larger, making the entity the new head.
                pushFront(entity);
            } else {
                baseEntityQ.next.prev = entity;
                entity.next = baseEntityQ.next;
                baseEntityQ.next = entity;
                entity.prev = baseEntityQ;
            }
        } else if (entity.next != null && entity.posY + entity.height > entity.next.posY + entity.next.height) {
            // moved towards the tail; the update loop will pass it again
            entity.skip = true;
            entity.next.prev = entity.prev;
            if (entity.prev == null) {
                this.head = entity.next;
            } else {
                entity.prev.next = entity.next;
            }
            Entity baseEntityQ2;
            // Walks forward past every node with a smaller key and inserts before the first that
            // is not smaller, or at the tail.
            for (baseEntityQ2 = entity.next; baseEntityQ2 != null && entity.posY + entity.height > baseEntityQ2.posY + baseEntityQ2.height; baseEntityQ2 = baseEntityQ2.next) {
            }
            if (baseEntityQ2 == null) {
                pushBack(entity);
            } else {
                baseEntityQ2.prev.next = entity;
                entity.prev = baseEntityQ2.prev;
                baseEntityQ2.prev = entity;
                entity.next = baseEntityQ2;
            }
        }
    }

    /**
     * A tile is free when it lies on the map, is not blocked, and has no occupant; off-map tiles
     * count as not free.
     */
    public final boolean isFree(int x, int y) {
        if (x >= 0 && y >= 0 && x < MAP_W && y < MAP_H) {
            return this.collisionMap[y][x] >= 0 && this.occupancy[y][x] == null;
        }
        return false;
    }

    /**
     * Tests width tiles going right from x; trySpawn passes 2 for group 1 units.
     */
    public final boolean isFreeRow(int x, int y, byte width) {
        for (int k = 0; k < width; k++) {
            if (!isFree(x + k, y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * No bounds check, so callers must check the range first, as canPlace does.
     */
    public final boolean isBlocked(int x, int y) {
        return this.collisionMap[y][x] < 0;
    }

    public final boolean isOccupiedByOther(Entity baseEntityQ, int x, int y) {
        return this.occupancy[y][x] != null && this.occupancy[y][x] != baseEntityQ;
    }

    /**
     * Tests actor.drawLayer tiles going right from x; the actor's own occupancy does not block it.
     */
    public boolean canPlace(MovingActor actor, int x, int y) {
        for (int k = 0; k < actor.drawLayer; k++) {
            if (x + k < 0 || y < 0 || x + k >= MAP_W || y >= MAP_H) {
                return false;
            }
            if (isBlocked(x + k, y) || isOccupiedByOther((Entity) actor, x + k, y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The direction indexes the Tables offset arrays to get the neighbouring tile.
     */
    public final boolean canMove(MovingActor actor, byte direction) {
        return canPlace(actor, actor.tileX + Tables.offsetsX[direction], actor.tileY + Tables.offsetsY[direction]);
    }

    /**
     * Zeroing the timer makes the next decrement go below 0, so the queue is scanned now, with
     * placements left unscattered.
     */
    public final void processSpawnsNow() {
        this.spawnTimer = 0;
        processSpawns(false, (byte) 3);
    }

    private final void processSpawns(boolean scatter, byte spread) {
        this.spawnTimer--;
        if (this.spawnTimer < 0) {
            this.spawnTimer = 16;
            // Each scan takes 16 off every delay; a delay of 40 spawns on the third scan (24, 8,
            // -8), and 0 spawns on the first.
            for (int j = this.spawnQueue.size() - 1; j >= 0; j--) {
                // Entries requeued during the scan are appended past the index already visited, so
                // they wait for the next scan.
                int[] entry = (int[]) this.spawnQueue.elementAt(j);
                entry[0] -= 16;
                if (entry[0] < 0) {
                    byte slot = (byte) entry[1];
                    byte x = (byte) entry[2];
                    byte y = (byte) entry[3];
                    // A group 2 unit on the last column or beyond is moved one tile left and
                    // requeued with delay 0.
                    if (UnitStats.all[slot].group == 2 && x >= MAP_W - 1) {
                        this.spawnQueue.removeElementAt(j);
                        queueSpawn(entry[1], 0, x - 1, y);
                    } else if (trySpawn(x, y, UnitStats.all[slot].type, slot, (byte) 5, scatter, spread)) {
                        this.spawnQueue.removeElementAt(j);
                    } else {
                        // A failed spawn keeps its entry with delay 0, so it is tried again on the
                        // next scan.
                        entry[0] = 0;
                    }
                }
            }
        }
    }

    /**
     * Group 1 needs two free tiles in a row. With scatter, each try adds another random offset
     * of up to spread to the previous position, not to the original tile. Each failed test uses
     * two tries. With 5 tries the loop tests at most three positions, and it creates the creature
     * only if tries is still above 0 after the fitting test. So only a fit on the first or second
     * test spawns.
     */
    private final boolean trySpawn(byte x, byte y, byte kind, byte slot, byte tries, boolean scatter, byte spread) {
        int width = 1;
        if (UnitStats.all[slot].group == 1) {
            width = 2;
        }
        byte remaining;
        do {
            if (scatter) {
                x += GameUtils.randomRange(-spread, spread);
                y += GameUtils.randomRange(-spread, spread);
            }
            tries--;
            if (isFreeRow((int) x, (int) y, (byte) width)) {
                break;
            }
            remaining = tries;
            tries = (byte) (remaining - 1);
        } while (remaining > 0);
        if (tries > 0) {
            // Tiles become pixels by a 4-bit shift; new creatures start in state 1 facing
            // direction 2.
            Creature creature = new Creature((short) (x << 4), (short) (y << 4), kind, slot);
            pushBack(creature);
            sortEntity(creature);
            creature.setState((byte) 1);
            creature.setDirection((byte) 2);
            return true;
        }
        return false;
    }

    /**
     * Entry layout matches the spawnQueue field: delay, enemy slot, tile x, tile y.
     */
    public final void queueSpawn(int slot, int delay, int x, int y) {
        int[] entry = new int[4];
        entry[0] = delay;
        entry[1] = slot;
        entry[2] = x;
        entry[3] = y;
        this.spawnQueue.addElement(entry);
    }

    /**
     * Actors free their board tiles before leaving the list so occupancy does not keep a stale
     * entry.
     */
    public final void destroyEntity(Entity entity) {
        if (entity instanceof MovingActor) {
            ((MovingActor) entity).removeFromBoard();
        }
        unlink(entity);
    }

    public final void insertEntity(Entity entity) {
        pushBack(entity);
        sortEntity(entity);
    }

    public final void addDrop(byte x, byte y, byte type, byte id) {
        // Item drop: index 3 holds the item id, index 4 a count of 1, index 5 the 120-frame timer.
        byte[] drop = {x, y, type, id, 1, 120};
        this.drops.addElement(drop);
    }

    public final void addMoneyDrop(byte x, byte y, short amount) {
        // Money is split into hundreds and remainder, so 1234 is stored as 12 and 34; the hundreds
        // must fit a signed byte, up to 12799.
        byte[] drop = {x, y, -1, (byte) (amount / 100), (byte) (amount % 100), 120};
        this.drops.addElement(drop);
    }

    private final void drawDrops(Graphics graphics, int camX, int camY) {
        for (int j = 0; j < this.drops.size(); j++) {
            byte[] drop = (byte[]) this.drops.elementAt(j);
            // blinks during the last frames
            if (drop[5] > 16 || drop[5] % 3 != 0) {
                // Drops are centred on their tile, 8 pixels in from its corner, with the money or
                // item image.
                Image image = drop[2] == -1 ? GameAssets.etcEight : GameAssets.etcTen;
                graphics.drawImage(image, camX + (drop[0] << 4) + 8, camY + (drop[1] << 4) + 8, 3);
            }
        }
    }

    /**
     * Odd parity gives a positive offset and even a negative one, so alternating the parity shakes
     * the view back and forth; a negative odd parity has remainder -1 and also gives the negative
     * offset.
     */
    public void setShakeX(int amount, int parity) {
        if (parity % 2 == 1) {
            this.shakeX = amount;
        } else {
            this.shakeX = -amount;
        }
    }

    public void setShakeY(int amount, int parity) {
        if (parity % 2 == 1) {
            this.shakeY = amount;
        } else {
            this.shakeY = -amount;
        }
    }

    /**
     * Sets both offsets at once; render uses them for one frame and then clears them.
     */
    public void setShake(int x, int y) {
        this.shakeX = x;
        this.shakeY = y;
    }

    /**
     * Linear search of the loaded object ids; -1 means the id is not in this level's object list
     * or nothing is loaded.
     */
    public byte objectIndex(byte id) {
        if (GameAssets.objectIds == null) {
            return -1;
        }
        for (byte j = 0; j < GameAssets.objectIds.length; j++) {
            if (GameAssets.objectIds[j] == id) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Mode 1 fills white and any other value black, until hideOverlay is called.
     */
    public static void showOverlay(int mode) {
        overlayColor = mode;
        overlayActive = true;
    }

    public static void hideOverlay() {
        overlayActive = false;
    }

    public void drawOverlay(Graphics graphics) {
        if (overlayColor == 1) {
            graphics.setColor(0xFFFFFF);
        } else {
            graphics.setColor(0);
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth2, GameCanvas.panelTop);
        graphics.fillRect(0, 0, GameCanvas.screenWidth2, GameCanvas.panelTop);
    }

    public boolean isInBounds(int i, int j) {
        return i >= 0 && j >= 0 && i < MAP_W && j < MAP_H;
    }

    /** Picks up the drop at the tile if it fits into the matching bag. */
    public final byte[] pickUpDrop(byte x, byte y) {
        int j;
        byte[] found = null;
        // Searches newest drops first; money is always taken, item type 34 must fit the small bag,
        // quick-use types the side bag, and the rest the main bag.
        for (j = this.drops.size() - 1; j >= 0; j--) {
            byte[] drop = (byte[]) this.drops.elementAt(j);
            if (drop[0] == x && drop[1] == y) {
                if (drop[2] == -1) {
                    found = drop;
                    break;
                }
                if (drop[2] == 34) {
                    // A drop that does not fit is skipped and the search goes on to older drops on
                    // the same tile.
                    if (GameManager.smallBag.canAdd(drop[2], drop[3], (int) drop[4])) {
                        found = drop;
                        break;
                    }
                } else if (ItemStorage.isQuickUseType(drop[2])) {
                    if (GameManager.sideBag.canAdd(drop[2], drop[3], (int) drop[4])) {
                        found = drop;
                        break;
                    }
                } else if (GameManager.mainBag.canAdd(drop[2], drop[3], (int) drop[4])) {
                    found = drop;
                    break;
                }
            }
        }
        if (found != null) {
            // j still indexes the found drop because the loop breaks right after setting found.
            this.drops.removeElementAt(j);
            return found;
        }
        return null;
    }

    /**
     * True for any drop on the tile, whether or not pickUpDrop could take it.
     */
    public final boolean hasDrop(byte x, byte y) {
        for (int j = 0; j < this.drops.size(); j++) {
            byte[] drop = (byte[]) this.drops.elementAt(j);
            if (drop[0] == x && drop[1] == y) {
                return true;
            }
        }
        return false;
    }

    public final byte[] saveState() {
        ByteArrayOutputStream stream = null;
        DataOutputStream dataOutputStream = null;
        Hero2 hero2 = GameManager.hero;
        try {
            stream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(stream);
            // Five bytes: level id, hero tile x and y, hero direction, current level. Returns null
            // if writing fails.
            dataOutputStream.writeByte(this.levelId);
            dataOutputStream.writeByte(((Entity) hero2).tileX);
            dataOutputStream.writeByte(((Entity) hero2).tileY);
            dataOutputStream.writeByte(hero2.startDir);
            dataOutputStream.writeByte(GameManager.currentLevel);
            return stream.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            // Both streams are closed whether writing worked or not; errors while closing are
            // ignored.
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e2) {
            }
        }
    }

    /** Creates enemy or boss entities placed directly by the level data. */
    public void spawnEntity(byte entityType, int x, int y) {
        // x and y are passed to the constructors unchanged, narrowed to shorts.
        Actor entity = null;
        int dir = 2;

        switch (entityType) {
            case 89: case 90: case 91: case 92:
                entity = new Enemy((short) x, (short) y, entityType, (byte) 0);
                break;
            case 93: case 94: case 95:
                entity = new Monster((short) x, (short) y, entityType, (byte) 0);
                break;
            case 96: case 97:
                entity = new TowerBoss((short) x, (short) y, entityType, (byte) 0);
                // Keeps the last tower boss created in a static shared with other code.
                TowerBoss.instance = (TowerBoss) entity;
                break;
            case 98:
                // Battle units are only inserted; unlike the enemies above they get no state or
                // direction set here.
                insertEntity(new BattleUnit((short) x, (short) y, entityType, (byte) 1, (byte) 3));
                return;
            case 99:
                insertEntity(new BattleUnit((short) x, (short) y, entityType, (byte) 2, (byte) 4));
                return;
            case 100:
                insertEntity(new BattleUnit((short) x, (short) y, entityType, (byte) 1, (byte) 3));
                return;
            case 101:
                insertEntity(new BattleUnit((short) x, (short) y, entityType, (byte) 2, (byte) 4));
                return;
            default:
                return;
        }

        insertEntity(entity);
        entity.setState((byte) 1);
        entity.setDirection((byte) dir);
    }

    /** Draws the minimap with trigger tiles, a blinking hero dot and the level name. */
    public final void drawMinimap() {
        Graphics graphics = BaseCanvas.currentGraphics;
        int mapW = MAP_W * minimapCell;
        int mapH = MAP_H * minimapCell;
        // The map is centred on the screen and pushed 6 pixels down to clear the 13-pixel name
        // bar; 20 tiles with 3-pixel cells make it 60 pixels wide.
        int left = BaseCanvas.centerX - (mapW >> 1);
        int top = BaseCanvas.centerY - (mapH >> 1) + 6;
        int x = left;
        int y = top;
        graphics.setColor(0);
        graphics.drawRect(x - 1, y - 1, mapW + 1, mapH + 1);
        // Tilesets 0 and 2 use palette 0, 1 and 6 use palette 1, and all others palette 2.
        int palette = 2;
        switch (this.tileset) {
            case 0:
            case 2:
                palette = 0;
                break;
            case 1:
            case 6:
                palette = 1;
                break;
            default:
                break;
        }
        for (byte row = 0; row < MAP_H; row++) {
            for (byte col = 0; col < MAP_W; col++) {
                if (this.collisionMap[row][col] < 0) {
                    graphics.setColor(MINIMAP_COLORS[palette * 2 + 1]);
                } else if (this.collisionMap[row][col] >= 0) {
                    graphics.setColor(MINIMAP_COLORS[palette * 2]);
                }
                // Zero and -128 never count as a trigger. Negating -128 in a byte gives -128
                // again, so the sign-stripped id passed to EventScript.canTrigger is only computed for
                // the other values.
                if (this.collisionMap[row][col] != 0 && this.collisionMap[row][col] != -128
                        && EventScript.canTrigger(this.collisionMap[row][col] < 0 ? (byte) -this.collisionMap[row][col] : this.collisionMap[row][col])) {
                    graphics.setColor(0x397DFF);
                }
                graphics.fillRect(x, y, minimapCell, minimapCell);
                x += minimapCell;
            }
            y += minimapCell;
            x = left;
        }
        // frameCounter is bumped and wrapped at 100 on each call, so the hero dot shows on every
        // other frame.
        if (BaseCanvas.frameCounter % 2 == 1) {
            Entity hero = GameManager.hero;
            graphics.setColor(0xFF0000);
            graphics.fillRect(left + hero.tileX * minimapCell, top + hero.tileY * minimapCell, minimapCell, minimapCell);
        }
        BaseCanvas.frameCounter++;
        if (BaseCanvas.frameCounter > 99) {
            BaseCanvas.frameCounter = 0;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth, 13);
        // Name is centred across the full screen with a grey shadow one pixel right and down, the
        // same style as the level banner.
        int stringWidth = BaseCanvas.screenWidth / 2 - TextRenderer.textWidth(this.name) / 2;
        graphics.setColor(0x777777);
        TextRenderer.drawText(graphics, stringWidth + 1, 2, this.name, 1);
        graphics.setColor(0xFFFFFF);
        TextRenderer.drawText(graphics, stringWidth, 1, this.name, 1);
    }
}
