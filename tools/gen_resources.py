#!/usr/bin/env python3
"""Writes the plainest binary resources the game needs into the directory given as argument 1.

Every image is a flat single-colour placeholder PNG. The text tables (/t/*) are plain LF files
kept in src/main/resources/t and are not written here. Formats follow the parsers in
src/main/java/unnamed (GameAssets, Level, EventScript, UnitStats, Item and subclasses, Companion,
SpriteSheet, ImageBank); see the comment above each builder.
"""
import os
import struct
import sys
import zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else "target/generated-resources/game"


def put(path, data):
    full = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(bytes(data))


def s8(v):  # signed byte (the Java parsers read most bytes signed)
    assert -128 <= v <= 255, v
    return bytes([v & 0xFF])


def be16(v):
    return struct.pack(">h", v)


def le16(v):
    return struct.pack("<h", v)


def le32(v):
    return struct.pack("<i", v)


def be32(v):
    return struct.pack(">i", v)


def pstr(text):  # s8 length + ASCII bytes
    b = text.encode("ascii")
    return s8(len(b)) + b


def slices(entries):
    """GameAssets.readResourceSlice / ImageBank container: repeated {BE16 length; bytes}."""
    out = b""
    for e in entries:
        assert len(e) <= 0x7FFF
        out += be16(len(e)) + bytes(e)
    return out


# ---------------------------------------------------------------------------------------------
# Images: an ImageBank file is slices() of PNGs, one entry a frame.

def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255]) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b""))


def bank(path, frames, rgb=0x808080):
    """frames: list of (w, h) or (w, h, rgb)."""
    put(path, slices(png(f[0], f[1], f[2] if len(f) > 2 else rgb) for f in frames))


# ---------------------------------------------------------------------------------------------
# Sprite layouts ("SPR"), read by GameAssets.loadHeroFrames/loadEnemyFrames/loadNpcFrames/
# loadBodyData, SpriteSheet.loadData and GameCanvas.drawImageSet:
#   u8 P; P bytes skipped; P x {s8 M; s8 G; M mirror frame bytes; G skipped bytes}; s8 A; anims
#   anim = s8 S; S steps; step = 4 dirs (up, down, left, right); dir = s8 n; n x {e0, frame, dx, dy}
# e0 = part index (bit 7 = mirrored copy). An image is drawn TOP|LEFT at (x+dx, y+dy), (x, y) being
# about the centre of the 16x16 tile, so a 16x24 figure uses (-8, -16).

def dir_entries(entries):
    return s8(len(entries)) + b"".join(s8(e) + s8(f) + s8(dx) + s8(dy) for e, f, dx, dy in entries)


def anim(steps):
    """steps: list of 4-tuples of entry lists (one list a direction)."""
    return s8(len(steps)) + b"".join(b"".join(dir_entries(d) for d in step) for step in steps)


def same_dirs(entries):
    return (entries, entries, entries, entries)


def parts(recs):
    """recs: list of (mirror frame list, skipped byte count)."""
    out = s8(len(recs)) + bytes(len(recs))
    for mirrors, gap in recs:
        out += s8(len(mirrors)) + s8(gap) + bytes(mirrors) + bytes(gap)
    return out


def spr(part_recs, anims):
    return parts(part_recs) + s8(len(anims)) + b"".join(anims)


# ---------------------------------------------------------------------------------------------
# Items: THE ONE PLACE for the bytes of an /itm/TT slice (Item.create picks the class by type;
# Item.load -> readFields of the class, each block read after its parent's). Trailing bytes a
# class does not read are ignored. Change a block here if the readers change.
GRADE, SET_ID, REQ_LEVEL = 0, 0, 0   # Equipment firstByte, secondByte, requiredLevel
IMAGE_ID, PALETTE = 0, -1            # StatsRecord rank / attack as GameAssets.loadHeroPart reads them


def item_block(price, name, desc):       # Item.readFields, every type
    return le32(price) + pstr(name) + pstr(desc)   # LE32 price (result); s8 len + name; s8 len + desc


def packet_block():                      # Equipment.readFields, types 0-6, 8-12 (14 bytes)
    return bytes([GRADE, SET_ID, REQ_LEVEL]) + s8(0) + bytes(10)   # 3 bytes; roll count; 5 x {min, max}


def stats_block(defence, durability=30):  # StatsRecord.readFields(.., true), types 0-6, 8-10 (13 bytes)
    # level2 (rank-name index), rank (image id), LE32 attack (palette slice, -1 none),
    # defense (max durability), speed (element 0..5), luck (0: any job), LE32 hp (defence value;
    # for weapons the low damage bound, Weapon.getDefensePower)
    return s8(0) + s8(IMAGE_ID) + le32(PALETTE) + s8(durability) + s8(0) + s8(0) + le32(defence)


def weapon_block(attack, crit=15):       # Weapon.readFields, types 0-4 (6 bytes)
    # LE32 attack base (high damage bound), kind (crit multiplier in tenths), flag (1: random
    # level3; read only for pickups and gifts)
    return le32(attack) + s8(crit) + s8(0)


def charm_block():                       # Charm.readFields, types 11, 12 (20 bytes)
    return bytes([0, 2, 0, 2]) + le32(0) + le32(20) + le32(0) + le32(10)  # attack, defence; HP, SP


def recipe_block(result, materials):     # StatItem.readFields, type 23 (8 bytes)
    mats = list(materials) + [(-1, 0)] * (3 - len(materials))
    return bytes(s8(v)[0] for v in list(result) + [x for m in mats for x in m])


def item_bytes(t, price, name, desc="", stat=0, extra=None):
    out = item_block(price, name, desc)
    if t <= 12 and t != 7:
        out += packet_block()
    if t <= 4:
        out += stats_block(stat * 2 // 3) + weapon_block(stat)
    elif t <= 10 and t != 7:
        out += stats_block(stat)
    elif t in (11, 12):
        out += charm_block()
    elif t == 23:
        out += recipe_block(*extra)
    return out


# (type, tab, price, name, description, stat (defence, or weapon attack), recipe)
ITEMS = [
    (0, 0, 200, "Short sword", "", 12, None),
    (1, 0, 200, "Hand axe", "", 12, None),
    (2, 0, 200, "Short bow", "", 10, None),
    (3, 0, 200, "Iron claw", "", 10, None),
    (4, 0, 200, "Crossbow", "", 11, None),
    (5, 0, 150, "Cap", "", 3, None),
    (6, 0, 150, "Gloves", "", 2, None),
    (8, 0, 150, "Leather armour", "", 5, None),
    (9, 0, 150, "Amulet", "", 2, None),
    (10, 0, 150, "Buckler", "", 4, None),
    (11, 0, 300, "Red charm", "", 0, None),
    (12, 0, 300, "Blue charm", "", 0, None),
    (20, 0, 10, "Iron ore", "A crafting material.", 0, None),
    (22, 0, 500, "Pet stone", "Lets a companion grow.", 0, None),
    (22, 1, 500, "Pet gem", "Lets a companion grow.", 0, None),
    (23, 0, 100, "Potion recipe", "Ore makes a potion.", 0, ((24, 0), [(20, 0)])),
    (24, 0, 20, "Potion", "Restores 180 HP.", 0, None),
    (25, 0, 50, "Big potion", "Restores much HP.", 0, None),
    (26, 0, 40, "Mana potion", "Restores MP.", 0, None),
    (27, 0, 30, "Antidote", "Cures poison.", 0, None),
    (27, 1, 30, "Tonic", "Cures weakness.", 0, None),
    (29, 0, 0, "Guide book", "Every hero has one.", 0, None),
    (34, 0, 5, "Trinket", "A small keepsake.", 0, None),
]
# Shop lists (Item.loadShopLists): one record {s8 len; type; tab} per item; types 11/12 excluded.
SHOP = [(t, 0) for t in (0, 1, 2, 3, 4, 5, 6, 8, 9, 10)] + [(24, 0), (25, 0), (26, 0), (27, 0),
                                                            (20, 0), (22, 0), (23, 0)]

# ---------------------------------------------------------------------------------------------
# Maps /m/m/NN.m (Level.loadLevel, loadTables; cards and scripts EventScript).
FLOOR, WALL = 1, 2            # 1-based tile indices into /m/t00
BLOCK = -128                  # collision of walls and the border

# script opcodes used here
SPEAK, ASK, QUEST, GIVE, QTY, GOLD, END, SHOP_, FORGE, KEEPER, SCREEN6, ENDING, WARP, WARP_XY = (
    15, 16, 17, 49, 22, 24, 45, 28, 29, 30, 31, 46, 57, 58)


def card(category, slot):
    """31-byte card: [0] job, [1] min level (0: any), [2] category, conditions unused, [30] slot."""
    c = bytearray(31)
    c[2], c[30] = category, slot
    return bytes(c)


def level_map(tileset, name, faces, objects, w, h, walls, props, enemy_types, enemies,
              npc_types, npcs, triggers, strings, scripts):
    """walls: set of (x, y) inside the border; npcs: (type, x, y, trigger);
    triggers: {(x, y): trigger id} floor tiles; scripts[k] = (category, [commands])."""
    tiles = bytearray()
    coll = bytearray()
    npc_tiles = {(x, y): trig for _, x, y, trig in npcs}
    for y in range(h):
        for x in range(w):
            wall = x in (0, w - 1) or y in (0, h - 1) or (x, y) in walls
            tiles += s8(WALL if wall else FLOOR)
            v = BLOCK if wall else -npc_tiles[(x, y)] if (x, y) in npc_tiles else triggers.get((x, y), 0)
            coll += s8(v)
    out = s8(tileset) + pstr(name)
    out += s8(len(faces)) + bytes(faces) + s8(len(objects)) + bytes(objects)
    out += s8(w) + s8(h) + tiles + coll
    out += s8(0)                                                   # animations
    out += s8(len(props)) + b"".join(s8(o) + be16(x) + be16(y) for o, x, y in props)
    out += s8(0) + s8(0) + s8(0)                                   # overlays, decor, animated props
    out += s8(len(enemy_types)) + bytes(enemy_types)
    out += s8(len(enemies)) + b"".join(bytes(e) for e in enemies)
    out += s8(len(npc_types)) + bytes(npc_types)
    out += s8(len(npcs)) + b"".join(bytes([t, x, y]) for t, x, y, _ in npcs)
    # card groups: group g answers trigger id g+1; card slot k runs main script k
    out += s8(len(scripts)) + b"".join(s8(1) + card(cat, k) for k, (cat, _) in enumerate(scripts))
    out += s8(len(strings)) + b"".join(pstr(s) for s in strings)
    out += s8(len(scripts))
    for _, cmds in scripts:
        out += s8(len(cmds)) + b"".join(s8(a) + s8(b) + s8(c) for a, b, c in cmds)
    out += s8(0) + s8(0)                                           # sub-scripts, variants
    return out


def gen_maps():
    # map 00: start (7,22) from ConfigFlags.defaults; inner wall row 12 with a gap at x 7
    talk = [(SPEAK, 0, 1), (ASK, 1, 8), (GIVE, 23, 0), (QTY, 1, 0), (GIVE, 20, 0), (QTY, 1, 0),
            (QUEST, 1, 0), (GOLD, 0x75, 0x30), (SPEAK, 2, 1), (END, 0, 0)]
    scripts00 = [
        (2, talk),                                              # trigger 1: elder (talk)
        (2, [(SPEAK, 3, 1), (FORGE, 0, 0)]),                    # trigger 2: smith (forge)
        (2, [(SPEAK, 4, 1), (KEEPER, 0, 0)]),                   # trigger 3: keeper (companions)
        (2, [(SPEAK, 5, 1), (SCREEN6, 0, 0)]),                  # trigger 4: sage (screen 6)
        (2, [(ASK, 6, 2), (ENDING, 0, 0), (END, 0, 0)]),        # trigger 5: ending
        (0, [(WARP, 1, 0), (WARP_XY, 6, 9), (END, 0, 0)]),      # trigger 6: floor warp to map 01
        (2, [(SPEAK, 7, 1), (SHOP_, 0, 0)]),                    # trigger 7: merchant (shop)
    ]
    npcs00 = [(0, 3, 20, 1), (0, 5, 17, 2), (0, 9, 17, 3), (0, 11, 20, 4), (0, 12, 15, 5), (0, 3, 15, 7)]
    strings00 = ["Elder: Hello, traveller.", "Will you take these gifts?",
                 "Here are a recipe, ore and gold. Good luck!", "Smith: I repair and craft items.",
                 "Keeper: I look after companions.", "Sage: I can improve your items.",
                 "Shall the story end here?", "Merchant: Take a look at my goods."]
    walls00 = {(x, 12) for x in range(1, 15) if x != 7}
    put("/m/m/00.m", level_map(0, "Village", [0], [0], 16, 24, walls00, [(0, 13 * 16 + 8, 22 * 16)],
                               [0], [(0, 7, 6)], [0], npcs00, {(7, 1): 6}, strings00, scripts00))
    # map 01 (a shop map id, GameAssets.snowMapIds): merchant and a warp back to (7,3) on map 00
    scripts01 = [(2, [(SPEAK, 0, 1), (SHOP_, 0, 0)]),
                 (0, [(WARP, 0, 1), (WARP_XY, 7, 3), (END, 0, 0)])]
    put("/m/m/01.m", level_map(0, "Market", [0], [], 12, 12, set(), [], [], [], [0], [(0, 6, 3, 1)],
                               {(6, 10): 2}, ["Merchant: Take a look at my goods."], scripts01))
    bank("/m/t00", [(16, 16, 0x4A7A3A), (16, 16, 0x3A3A3A)])
    bank("/m/obj", [(8, 16, 0x9A6A2A)])


# ---------------------------------------------------------------------------------------------
def gen_items():
    by_type = {}
    for t, tab, price, name, desc, stat, extra in ITEMS:
        by_type.setdefault(t, {})[tab] = item_bytes(t, price, name, desc, stat, extra)
    for t, tabs in by_type.items():
        put("/itm/%02d" % t, slices(tabs[k] for k in range(len(tabs))))
    put("/itm/forshop", b"".join(s8(2) + s8(t) + s8(tab) for t, tab in SHOP))


def gen_enemies():
    """/enm/enm slice id (UnitStats.load) and /enm/spr/<rank> (GameAssets.loadEnemyFrames)."""
    drops = [(20, 0, 0, 10000), (24, 0, 0, 20000), (25, 0, 0, 32767), (26, 0, 0, 10000), (24, 0, 0, 20000)]
    rec = bytes(4) + pstr("Slime")
    rec += s8(0) + s8(0) + s8(0) + s8(0) + s8(1)   # type (body file NN), rarity 0 melee, rank, flags, level
    rec += le16(20) + le16(9)                      # max HP, hit damage
    rec += s8(0) + s8(4) + le16(0)                 # dodge, aggro range (tiles), quest item id
    rec += s8(8) + s8(10) + le16(10)               # rest timer, attack cooldown, exp
    rec += s8(0) + le16(0) + bytes(3)              # melee armour, ranged armour, invisible/flags
    rec += bytes([255] * 4)                        # palettes of parts 0-3 (-1 none)
    rec += bytes(s8(f)[0] for f in (-1, 0, -1, -1, -1, -1))   # part frame# 1head..6weapon
    rec += s8(len(drops)) + b"".join(bytes([t, a, b]) + le16(th) for t, a, b, th in drops)
    rec += s8(0) + s8(0)                           # group (move type), tier (event on death)
    put("/enm/enm", slices([rec]))
    body = [(1, 0, -8, -16)]
    put("/enm/spr/00", spr([([], 0), ([], 0)], [anim([same_dirs(body)] * 4)] * 4))
    bank("/enm/2body/00_0", [(16, 16, 0x30A0D0)])
    put("/enm/e.p", slices([s8(0)]))


def gen_npcs():
    """/npc/npc 9 bytes per type, /npc/n.s slices (loadNpcFrames), sheets /npc/<part>/<NN>."""
    put("/npc/npc", bytes(s8(v)[0] for v in (0, -1, 0, -1, -1, -1, -1, -1, -1)))
    body = [(1, 0, -8, -16)]
    put("/npc/n.s", slices([spr([([], 0), ([], 1)], [anim([same_dirs(body)] * 4)] * 4)]))
    bank("/npc/2body/00", [(16, 24, 0xC08040)])
    put("/npc/n.p", slices([s8(0)]))


def gen_hero():
    """/hero/hero<J> (loadHeroFrames): P = 8 parts, 19 groups (0-3: 4 steps, 4-18: 12 steps; the
    skill groups give the combo step lengths and the death groups 16/17/18 need 10 steps)."""
    look = [(4, 0, -8, -16), (2, 0, -6, -10), (0, 0, -5, -18), (6, 0, 5, -14), (7, 0, -10, -10)]
    layout = spr([([], 0)] * 8, [anim([same_dirs(look)] * (4 if g < 4 else 12)) for g in range(19)])
    for j in range(3):
        put("/hero/hero%d" % j, layout)
        bank("/hero/4/%d" % j, [(16, 24, 0xE0C0A0)] * 33)           # frames 31, 32: burning
        bank("/hero/1/%d" % (100 + j), [(4, 4, 0x806040)])
        bank("/hero/3/%d" % (100 + j), [(4, 4, 0xE0E040)])
    bank("/hero/0/100", [(10, 4, 0x604020)])
    bank("/hero/2/100", [(12, 10, 0x406080)])
    for part, size, rgb in ((0, (10, 4), 0xA0A0A0), (1, (4, 4), 0xA0A0A0), (2, (12, 10), 0xA0A0A0),
                            (3, (4, 4), 0xFFD700)):
        bank("/hero/%d/%02d" % (part, IMAGE_ID), [size + (rgb,)])  # gear of IMAGE_ID
    for t in range(5):
        bank("/hero/6/%d%02d" % (t, IMAGE_ID), [(3, 14, 0xD0D0D0)])  # weapons
    for t in (3, 10):
        bank("/hero/7/%d%02d" % (t, IMAGE_ID), [(6, 8, 0x8080C0)])   # shield slot: type 10, type 3
    bank("/hero/5/eh", [(4, 4, 0xFFFFFF)] * 10)                      # weapon/shield effect
    put("/hero/h.p", slices([s8(0)]))
    # SpriteSheets (SpriteSheet.loadData: frame = anim, dir slot 1-4): select, target, endspr
    put("/hero/select", spr([], [anim([tuple([(0, j, -12, -32)] for j in range(3)) + ([],)])]))
    bank("/img/job", [(24, 32, c) for c in (0xC04040, 0x40C040, 0x4040C0)])
    put("/hero/target", spr([], [anim([([(0, k, -4, -8)], [], [], [])]) for k in range(8)]))
    bank("/img/efftar", [(8, 8, 0xFFFF80)] * 8)
    put("/img/endspr", spr([], [anim([([(0, k, -16, 0)], [], [], [])]) for k in range(2)]))
    bank("/img/end", [(32, 32, 0x8080FF), (32, 32, 0xFF8080)])


def gen_companion():
    """/b/b.bdf (Companion.loadSprite), /b/bb.s (loadBodyData), /b/bg.s and /b/bk.s (loadSliceByIndex)."""
    record = pstr("Pet") + bytes(7) + bytes(s8(v)[0] for v in (0, 1, -1, -1))  # bb, bg, 4 frames, spare; skills
    put("/b/b.bdf", bytes([10] * 13) + be16(0) * 35 + be16(13 + 140) * 35 + record)
    body = [(1, 0, -6, -12)]
    put("/b/bb.s", slices([spr([([], 0), ([], 1), ([], 0), ([], 0)], [anim([(body, [], [], [])])])]))
    bank("/b/2body", [(12, 12, 0xF0A0F0)])
    put("/b/bg.s", slices([parts([]) + bytes(2) + s8(2) + anim([]) + anim([])]))
    fx = parts([]) + bytes(2) + s8(2) + anim([([], [], [], [])]) * 2  # 2 anims, 1 empty step each
    put("/b/bk.s", slices([fx] * 13))


def gen_ui():
    bank("/img/logo", [(120, 12), (10, 10), (10, 10), (6, 6), (6, 6), (240, 320, 0x203040)])
    bank("/img/sui", [(176, 20), (240, 20), (176, 60), (240, 80), (8, 8), (240, 4), (240, 4), (100, 6),
                      (60, 26, 0x6A5B44)])
    glb = [(8, 8)] * 18
    glb[7], glb[9], glb[17] = (21, 44), (14, 7), (12, 420)
    bank("/img/glb", glb, 0xC0C0C0)
    bank("/img/gmico", [(180, 12)] * 3 + [(12, 84), (8, 8), (8, 8), (8, 8), (14, 7)], 0xA0A0E0)
    bank("/img/bico", [(12, 12)] * 13, 0xE0A0A0)
    etc = [(8, 8)] * 19
    etc[9], etc[13], etc[14], etc[15], etc[16], etc[17], etc[18] = (
        (12, 12), (60, 7, 0xD03030), (1, 19), (22, 19), (31, 19), (60, 7, 0x3030D0), (60, 26, 0x6A5B44))
    bank("/img/etc", etc, 0x909090)
    bank("/img/emoti", [(8, 8)] * 32, 0xFFFFFF)
    bank("/img/snow", [(14, 5, 0x202020)] * 4)
    bank("/img/face", [(32, 32, c) for c in (0xE0B090, 0xB0E090, 0x90B0E0, 0xE090B0)])


if __name__ == "__main__":
    for gen in (gen_maps, gen_items, gen_enemies, gen_npcs, gen_hero, gen_companion, gen_ui):
        gen()
