#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources: blank flat images of the sizes and cell
layouts the code measures, silent sounds, and the plainest scripts, maps and sprite sheets the loaders read
(formats: GameCanvas loadSpriteSheet, loadSpriteSheetBasic, script command 17, readStringFile, readLines).
Run: python3 tools/make_resources.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(w, h, rgb=(128, 128, 128)):
    """A flat indexed (palette) PNG: one colour, no drawing."""
    raw = b''.join(b'\0' + b'\0' * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(rgb)) + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def text(s):
    """The game's text format: u16 char count, then UTF-16BE with CRLF line ends."""
    s = s.replace('\r\n', '\n').replace('\n', '\r\n')
    return struct.pack('>H', len(s)) + s.encode('utf-16-be')


def wav():
    """0.1 s of 8 kHz 8-bit mono silence."""
    n = 800
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', n) + b'\x80' * n)


def midi():
    """A type-0 MIDI file with one empty track (a rest of one beat)."""
    track = b'\x83\x60\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(track)) + track


# Sprite sheets. Frame 0 stands (body box only), frame 1 strikes (body box and an attack box in front).
# Boxes are x1, y1, x2, y2 from the feet; Sprite reads the first box set as the body and the second as the attack.
BODY = (-12, -50, 12, 0)
NO_BOX = (0, 0, 0, 0)
STRIKE = (0, -45, 40, -15)
FRAMES = [(BODY, NO_BOX), (BODY, STRIKE)]


def sheet_ani(w, h, actions, strikes=(), duration=3):
    """.ani (loadSpriteSheet): box mode 3, one clip of the whole image slot 0, two frames, one step per action."""
    d = struct.pack('>BBH', 3, 0, 1) + struct.pack('>HHHBB', 0, 0, 0, w, h)
    d += struct.pack('>H', len(FRAMES))
    for boxes in FRAMES:
        for box in boxes:
            d += struct.pack('>4b', *box)
        d += struct.pack('>B', 1) + struct.pack('>hbbb', 0, 0, -(w // 2), -h if h < 128 else -127)
    d += struct.pack('>H', actions)
    for a in range(actions):
        d += struct.pack('>B', 1) + struct.pack('>hb', 1 if a in strikes else 0, duration)
    return d


def sheet_bin2(w, h, actions, strikes=(), duration=3, parts=1):
    """.bin2 (loadSpriteSheetBasic): one clip, two frames with 16-bit boxes and parts."""
    d = struct.pack('>H', 1) + struct.pack('>HHHBB', 0, 0, 0, w, h)
    d += struct.pack('>H', len(FRAMES))
    for boxes in FRAMES:
        for box in boxes:
            d += struct.pack('>4h', *box)
    for boxes in FRAMES:
        d += struct.pack('>b', parts)
        for _ in range(parts):
            d += struct.pack('>hhhh', 0, 0, -(w // 2), -h)
    d += struct.pack('>H', actions)
    for a in range(actions):
        d += struct.pack('>B', 1) + struct.pack('>hb', 1 if a in strikes else 0, duration)
    return d


GREY, SKIN, RED, BLUE, DARK, GREEN = (128, 128, 128), (200, 160, 120), (190, 60, 60), (60, 90, 190), (40, 40, 40), (70, 140, 70)

# resourceNames images: name -> (width, height, colour); cells as the drawing code cuts them.
# hp.png holds both HUD bars: hp in rows 0-3, energy 6 px in, rows 9-12 (drawUnitStatus clips it twice).
IMAGES = {
    'logo.png': (240, 320, DARK), 'sign.png': (96, 20, DARK), 'rim.png': (16, 16, GREY), 'num.png': (80, 12, DARK),
    'dia_frame.png': (240, 50, DARK), 'c_menu.png': (120, 160, GREY), 'eknife_tagger.png': (16, 8, GREY),
    'hp_head_m.png': (40, 40, SKIN), 'hp_head_w.png': (40, 40, SKIN), 'num1.png': (60, 10, DARK),
    'hp.png': (80, 13, RED), 'hp_headback.png': (120, 40, DARK), 'hp_e.png': (70, 6, BLUE), 'hp_back.png': (80, 16, DARK),
    'phead_m.png': (60, 80, SKIN), 'phead_w.png': (60, 80, SKIN), 'ehead.png': (150, 30, SKIN), 'ehead1.png': (150, 30, SKIN),
    'title.png': (240, 120, DARK), 'c_fontback.png': (240, 20, GREY), 'c_arr.png': (10, 14, RED), 'bg.png': (240, 320, DARK),
    'over.png': (200, 60, RED), 'num_combo.png': (100, 16, RED), 'hit.png': (30, 16, RED), 'top.png': (240, 40, DARK),
    'light.png': (64, 64, (240, 240, 160)), 'music_1.png': (64, 12, GREY), 'music_2.png': (60, 8, GREEN),
    'e.png': (208, 12, DARK), 't.png': (200, 20, GREY), 'm_num.png': (20, 16, DARK), 'm_name.png': (80, 96, DARK),
    'end.png': (200, 100, DARK), 'door.png': (32, 64, GREY), 'fire.png': (32, 32, RED),
}
for i in range(1, 14):
    IMAGES['cg%d.png' % i] = (120, 120, GREY)
for i in range(6):
    IMAGES['bossface_%d.png' % i] = (60, 80, SKIN)
    IMAGES['bosshead_%d.png' % i] = (30, 30, SKIN)
for name in ('logo2.png', 'net.png', 'sp.png', 'cp.png', 'logo/last.png'):
    IMAGES[name] = (240, 320, DARK)
for name in ('teach_push0', 'teach_push1', 'teach_left', 'teach_up', 'teach_ok', 'teach_bbutup', 'teach_bbutdown',
             'teach_sbutup', 'teach_sbutdown'):
    IMAGES[name + '.png'] = (24, 24, GREY)

# Unit sheets: image name, sheet name, size, action count, the actions that strike.
# player attack actions (updateState kind 0): 529->4, 530->11, 531->13, 532->14, 512-516->15-19, 517->31, 518->32,
# 546->33, 520/521->35, 17/551->36
PLAYER_STRIKES = (4, 11, 13, 14, 15, 16, 17, 18, 19, 31, 32, 33, 35, 36)
# boss attack actions (updateState kinds 11-16): 531/533->2, 512->4, 520->18, 517/521->19, 518/545->20, 521->21,
# 518->22, 546->23, 519->24, 528->25
BOSS_STRIKES = (2, 4, 18, 19, 20, 21, 22, 23, 24, 25)
SHEETS = [
    ('women', 'women.bin2', 40, 60, BLUE, 42, PLAYER_STRIKES),
    ('kim', 'kim.bin2', 40, 60, BLUE, 42, PLAYER_STRIKES),
    ('erush', 'erush.ani', 40, 60, RED, 18, (2, 5)),
    ('eknife', 'eknife.ani', 40, 60, RED, 17, (2, 15)),
    ('echinese', 'echinese.ani', 40, 60, RED, 15, (2,)),
    ('emonkey', 'emonkey.bin2', 30, 30, RED, 15, (2,)),
    ('rat', 'rat.bin2', 24, 12, GREY, 5, ()),
    ('oil_stand', 'oil_stand.ani', 30, 36, GREY, 18, ()),
    ('oil_run', 'oil_run.ani', 30, 36, GREY, 4, (0, 1, 2, 3)),
    ('goods', 'goods.ani', 16, 16, GREEN, 6, ()),
    ('sL', 'sL.bin2', 32, 32, (250, 250, 200), 2, ()),
    ('slash', 'slash.bin2', 32, 32, (250, 250, 200), 2, (0, 1)),
    ('combo', 'combo.ani', 32, 16, RED, 1, ()),
    ('ggg', 'ggg.ani', 32, 32, GREEN, 1, ()),
    ('sel_0', 'sel.bin2', 80, 120, BLUE, 4, ()),
    ('boss_a3', 'boss_a3.bin2', 48, 70, RED, 32, BOSS_STRIKES),
    ('boss_iori', 'boss_iori.bin2', 48, 70, RED, 32, BOSS_STRIKES),
    ('boss_terry', 'boss_terry.bin2', 48, 70, RED, 32, BOSS_STRIKES),
    ('boss_gis', 'boss_gis.bin2', 48, 70, RED, 32, BOSS_STRIKES),
    ('boss_athean', 'boss_athean.bin2', 48, 70, RED, 32, BOSS_STRIKES),
    ('boss_kyo', 'boss_kyo.bin2', 48, 70, RED, 32, BOSS_STRIKES),
]
EXTRA_SHEETS = [  # sheets whose image is another slot's
    ('ebeerman.ani', 40, 60, 15, (2,)), ('eknife_tagger.ani', 16, 8, 2, (0,)), ('eJin.ani', 40, 60, 15, (2,)),
    ('fire.ani', 32, 32, 2, ()), ('door.bin2', 32, 64, 2, ()),
]
for boss in ('boss_a3', 'boss_terry', 'boss_gis', 'boss_athean', 'boss_kyo'):
    EXTRA_SHEETS.append((boss + '_tagger.ani', 24, 16, 2, (0,)))
SKILL_IMAGES = ['women_skill.png', 'women_skill2.png', 'kim_skill.png', 'kim_skill2.png', 'oil_run_1.png'] + [
    b + '_skill.png' for b in ('boss_a3', 'boss_iori', 'boss_terry', 'boss_gis', 'boss_athean', 'boss_kyo')]
# the intro's figures (kinds 42-46): cgN.bin2 over the cg images
CG_SHEETS = [('cg%d.bin2' % i, 60, 90, 8, ()) for i in range(1, 6)]
SOUNDS = ['m_cg.mid', 'm_title.mid', 'm_sel.mid', 'm_dock.mid', 'm_depot.mid', 'm_ustreet.mid', 'm_cstreet.mid',
          'm_residential.mid', 'm_factory.mid', 'm_fitfree.mp3', 'bomb.mp3', 'm_dead.wav', 'm_man_7.wav', 'm_man_9.mp3',
          'm_women_7.wav', 'm_women_9.wav', 'm_hit.wav']
# .pnc: colour pairs (from, to) as hex lines, then the indexed PNG to recolour
PNC = {'erush.pnc': 'erush.png', 'emonkey.pnc': 'emonkey.png', 'echinese.pnc': 'echinese.png', 'eknife.pnc': 'eknife.png'}


# ---------------------------------------------------------------------------------------------------------------
# Levels: scripts (.s, text()), scene maps (.dat), tilesets, area decor.
# Script lines: first char = command number + '0'; tokens split on ',' (never empty, never '[' or ']').
# The first section of a file runs synchronously on load (changeScene 3/4/17) and is also called with command 7
# from the previous level, which skips its first line: it starts with a no-op line ('/') and holds no waiting
# command. Everything that waits (dialogs, camera, choices, waits, save, purchase) sits in trigger sections.


def png_indexed(w, h, palette, index_at):
    """An indexed PNG: palette = list of RGB tuples, index_at(x, y) -> palette index."""
    raw = b''.join(b'\0' + bytes(index_at(x, y) for x in range(w)) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(bytes(c) for c in palette)) + chunk(b'IDAT', zlib.compress(raw))
            + chunk(b'IEND', b''))


def shade(rgb, k):
    return tuple(max(0, min(255, int(c * k))) for c in rgb)


ROWS, WALL_ROWS = 20, 9          # rows 0-8 wall (solid), rows 9-18 floor, row 19 solid edge


def tileset(wall, floor):
    """<tileset>_0.png: 4 tiles of 16x16 (0 wall, 1 wall stripe, 2 floor, 3 floor check), darker top/left edge."""
    pal = [wall, shade(wall, 1.25), floor, shade(floor, 1.2), (20, 20, 20)]
    return png_indexed(64, 16, pal, lambda x, y: 4 if x % 16 == 0 or y == 0 else x // 16)


def scene_dat(cols):
    """Scene map (script command 17): L=2 (one tile layer + the attribute grid), 16 px tiles and cells."""
    d = struct.pack('>BHHBB', 2, ROWS, cols, 16, 16)
    for r in range(ROWS):
        for c in range(cols):
            if r < WALL_ROWS or r == ROWS - 1:
                t = (c // 4) % 2
            else:
                t = 2 + (c // 2 + r // 2) % 2
            d += struct.pack('>h', t)
    d += struct.pack('>HHBB', ROWS, cols, 16, 16)
    for r in range(ROWS):
        d += bytes([1 if r < WALL_ROWS or r == ROWS - 1 else 0]) * cols
    return d


def teach_bg():
    """teach_bg.png: the tutorial scene is drawn as this one picture (wall above, floor below)."""
    pal = [(60, 60, 90), (90, 80, 60), (40, 40, 60)]
    return png_indexed(240, 320, pal, lambda x, y: 0 if y < WALL_ROWS * 16 else (2 if y % 32 == 0 else 1))


# area -> (columns, wall, floor, decor images as (w, h, colour) per index the area loads)
AREAS = [
    ('dock', 130, (70, 90, 120), (110, 90, 60),
     [(16, 16, GREY), (40, 44, (90, 70, 40)), (48, 43, (120, 100, 60)), (40, 38, (80, 60, 40)), (100, 60, (50, 70, 100)),
      (12, 20, (250, 180, 60)), (12, 20, (250, 120, 40)), (32, 32, (60, 60, 60)), (24, 24, (230, 230, 120)),
      (24, 24, (90, 90, 60))]),
    ('depot', 130, (100, 80, 60), (90, 90, 90), [(40, 144, (80, 60, 40)), (48, 40, (140, 110, 60))]),
    ('ustreet', 64, (120, 60, 60), (80, 80, 80), [(32, 32, GREY), (32, 32, GREY)]),
    ('cstreet', 64, (150, 40, 40), (120, 110, 90), [(64, 48, (200, 60, 40)), (32, 31, (60, 60, 60)), (40, 40, (200, 170, 60)),
                                                   (32, 32, GREY)]),
    ('residential', 64, (180, 170, 140), (90, 120, 70), []),
    ('factory', 64, (60, 60, 60), (100, 100, 110), []),
]
# unit names: the dialog portrait and the target panel pick the enemy face by name prefix / level (ehead cell)
FACE = {4: ('华工', 0), 6: ('猴子', 1), 1: ('冲撞', 2), 3: ('啤酒兵', 3), 2: ('飞刀兵', 4)}
BOSS = {'dock': (11, '拉奥'), 'depot': (12, '佛拉朗哥'), 'ustreet': (13, '吉姆'), 'cstreet': (14, '藤田武'),
        'residential': (15, '伊萨贝拉'), 'factory': (16, '皮埃尔')}


def level_sections(i):
    """The sections of one level. Wave 1 stands at the start, wave 2 comes when the player reaches column w2,
    the boss at column bc; each level ends into the next level's first section (save point between), the last
    into the ending."""
    area, cols = AREAS[i][0], AREAS[i][1]
    long_map = cols > 100
    w2 = 60 if long_map else 24          # wave-2 trigger column
    bc = 110 if long_map else 44         # boss trigger column
    boss_kind, boss = BOSS[area]
    n = [0]

    def enemy(kind, x, y, level=None):
        n[0] += 1
        prefix, face = FACE[kind]
        return 'E%d,%d,%d,l,%d,%s%d' % (kind, x, y, face if level is None else level, prefix, n[0])

    # 44 `\` reloads the tutorial figure's sheet (kind 47, drawn in play while currentLevel is 0) that the
    # scene change cleared from the resource cache
    # 46 `^` starts the area's music (tracks 3..8)
    first = ['/' + area, 'A%s1,%s' % (area, area), '^%d' % (i + 3), '\\ggg.png', '\\ggg.ani']
    wave2 = []
    if area == 'dock':
        first += [enemy(4, 9, 10), enemy(6, 12, 11), 'E24,6,11,r,0,油桶1', 'E48,4,9,r,0,老鼠1', 'P老鼠1,2']
        wave2 = [enemy(4, w2 + 5, 10), enemy(6, w2 + 6, 11), enemy(4, w2 + 7, 12),
                 'E30,%d,9,r,0,药1' % (w2 + 1), 'E31,%d,10,r,0,药2' % (w2 + 2), 'E32,%d,11,r,0,药3' % (w2 + 3)]
    elif area == 'depot':
        first += [enemy(1, 11, 10), enemy(2, 13, 11), 'E48,124,9,r,0,老鼠1', 'P老鼠1,3']
        wave2 = [enemy(1, w2 + 6, 10), enemy(2, w2 + 7, 11), enemy(2, w2 + 5, 12)]
    elif area == 'ustreet':
        first += [enemy(3, 10, 10), enemy(3, 12, 11), 'E24,7,11,r,0,油桶1']
        wave2 = [enemy(3, w2 + 6, 11), 'E25,%d,8,l,0,滚桶1' % (w2 + 9), 'E25,%d,9,l,0,滚桶2' % (w2 + 12)]
    elif area == 'cstreet':
        first += [enemy(1, 10, 10), enemy(3, 12, 11, -1), enemy(2, 13, 12, -1)]
        wave2 = [enemy(4, w2 + 6, 10, -1), enemy(6, w2 + 7, 11, -1), enemy(1, w2 + 5, 11, -1)]
    elif area == 'residential':
        first += [enemy(4, 9, 10), enemy(6, 12, 11), 'E24,6,11,r,0,油桶1']
        wave2 = [enemy(6, w2 + 6, 10), enemy(4, w2 + 7, 11), enemy(6, w2 + 5, 11)]
    else:  # factory: a while loop (12 `<` .. 13 `=`) rolls drums in
        first += [enemy(2, 10, 10), enemy(3, 12, 11)]
        wave2 = [enemy(1, w2 + 6, 10), enemy(2, w2 + 7, 11),
                 '4n,0', '<n<2', 'E25,%d,8,l,0,滚桶' % (w2 + 12), ':n=n+1', '=']
    first.append('?%s_start,0,0' % area)

    lock_lo = w2 - 7                     # wave-2 arena: camera held on columns lock_lo .. lock_lo + 15
    boss_x = bc + 8
    s = [('[%s]' % area, first)]
    start = ['@%s_start,0' % area, 'O-1,true', 'T玩家,true', 'Q']
    if area == 'dock':                   # the first level: a dialog with a choice
        start += ['V华工1,站住！这里是拉奥的码头。^外人不许进来！',
                  'B动手吧|我只是路过,ch',
                  '8ch=0', 'V玩家,那就让我看看你们的本事。', '9',
                  '8ch=1', 'V玩家,看来是躲不过去了。', '9']
    else:
        start += ['V玩家,%s到了。^先收拾这些家伙。' % {'depot': '仓库', 'ustreet': '上街', 'cstreet': '唐人街',
                                                  'residential': '住宅区', 'factory': '工厂'}[area]]
    start += ['O-1,false', '?%s_w1,5,0' % area]
    s.append(('[%s_start]' % area, start))
    s.append(('[%s_w1]' % area, ['@%s_w1,0' % area, 'U向右前进！,40', '?%s_w2,1,玩家|%d|0' % (area, w2)]))
    s.append(('[%s_w2]' % area, ['@%s_w2,0' % area, '_0,%d,%d' % (lock_lo, lock_lo + 15)] + wave2
              + ['U又来了一批！,40', '?%s_w2b,5,0' % area]))
    s.append(('[%s_w2b]' % area, ['@%s_w2b,0' % area, '_0,0,0', 'U继续前进！,40',
                                  '?%s_boss,1,玩家|%d|0' % (area, bc)]))
    s.append(('[%s_boss]' % area, ['@%s_boss,0' % area, 'E%d,%d,10,l,10,%s' % (boss_kind, boss_x, boss), 'O-1,true',
                                   'S%d,0,6,2,false' % (boss_x * 16 + 8), 'V%s,你就是那个闹事的中国人？^来吧！' % boss,
                                   'T玩家,false', 'O-1,false', '_0,%d,%d' % (bc - 7, cols),
                                   '?%s_win,4,%s|3840' % (area, boss)]))
    win = ['@%s_win,0' % area, 'd', 'V%s,你……你等着……' % boss, 'U本关完成！,40', '>40']
    if i == 0:                           # trial: the activation purchase ends the first level, before any save
        win += ['8isTry=1', '`35,1', '9']
    if i + 1 < len(AREAS):
        nxt = AREAS[i + 1][0]
        win += ['`20,/%s.s' % nxt, '7' + nxt]
    else:
        win += ['`19,true']
    s.append(('[%s_win]' % area, win))
    return s


def script(sections):
    return text(''.join('%s\n%s\n' % (head, '\n'.join(lines)) for head, lines in sections))


TEACH = [
    ('[teach]', ['/teach', 'Ateach,teach', '?t_start,0,0']),
    ('[t_start]', ['@t_start,0', 'V玩家,这里是练功场。^跟着提示练习一遍。', 'U按1键：向左跳,0', '?t_1,4,玩家|256']),
    ('[t_1]', ['@t_1,0', 'U按5键：攻击,0', '?t_2,4,玩家|512']),
    ('[t_2]', ['@t_2,0', 'U按3键向右跳，空中按5键,0', '?t_3,4,玩家|530']),
    ('[t_3]', ['@t_3,0', 'U连按两次左键：冲刺,0', '?t_4,4,玩家|17']),
    ('[t_4]', ['@t_4,0', 'U按7键：横扫千军,0', '?t_5,4,玩家|520']),
    ('[t_5]', ['@t_5,0', 'U按9键：亢龙有悔,0', '?t_6,4,玩家|521']),
    ('[t_6]', ['@t_6,0', 'U练习完成！,0', '>30', 'Unull,0', '`3,true']),
]


def build_levels():
    # <area>.s holds that level and every later one: the save point stores the path of the next level's file,
    # which 'continue' (changeScene 4) loads, while a running game goes on with command 7 into the next section of
    # the file already loaded (no command loads another script file; only changeScene 3 loads /dock.s).
    levels = {'teach.s': script(TEACH), 'teach.dat': scene_dat(15), 'teach_bg.png': teach_bg()}
    for i, (area, cols, wall, floor, decor) in enumerate(AREAS):
        sections = []
        for j in range(i, len(AREAS)):
            sections += level_sections(j)
        levels[area + '.s'] = script(sections)
        levels[area + '1.dat'] = scene_dat(cols)
        levels[area + '_0.png'] = tileset(wall, floor)
        for k, (w, h, rgb) in enumerate(decor):
            levels['%s_add%d.png' % (area, k)] = png(w, h, rgb)
    return levels


LEVELS = build_levels()


def main():
    for name, (w, h, rgb) in IMAGES.items():
        put(name, png(w, h, rgb))
    for image, sheet, w, h, rgb, actions, strikes in SHEETS:
        put(image + '.png', png(w, h, rgb))
        # the select figure takes a turn key only on a tick where its still pose is done: one tick a pose
        duration = 1 if sheet == 'sel.bin2' else 3
        put(sheet, sheet_ani(w, h, actions, strikes, duration) if sheet.endswith('.ani')
            else sheet_bin2(w, h, actions, strikes, duration))
    for sheet, w, h, actions, strikes in EXTRA_SHEETS + CG_SHEETS:
        put(sheet, sheet_ani(w, h, actions, strikes) if sheet.endswith('.ani') else sheet_bin2(w, h, actions, strikes))
    for name in SKILL_IMAGES:
        put(name, png(64, 64, (240, 240, 160)))
    for name in SOUNDS:
        # MicroEmulator's sampled player reads the content whatever the name and decodes no MPEG: the .mp3
        # placeholders hold the same silent WAV data
        put(name, midi() if name.endswith('.mid') else wav())
    for pnc, image in PNC.items():
        put(pnc, text('BE3C3C\n8C3CBE\n%s\n' % image))
    # the activation text (settings tipMode 0); wrapped at the letter n, so written without it
    put('yichaTip.txt', text('激活游戏：解锁全部关卡与剧情，并可使用商店中的道具。'))
    for name, body in LEVELS.items():
        put(name, body() if callable(body) else body)


if __name__ == '__main__':
    main()
