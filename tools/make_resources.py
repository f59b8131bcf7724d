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


def mp3():
    """One silent MPEG-1 layer III frame (128 kbit/s, 44.1 kHz)."""
    return b'\xff\xfb\x90\x00' + b'\0' * 413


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
IMAGES = {
    'logo.png': (240, 320, DARK), 'sign.png': (96, 20, DARK), 'rim.png': (16, 16, GREY), 'num.png': (80, 12, DARK),
    'dia_frame.png': (240, 50, DARK), 'c_menu.png': (120, 160, GREY), 'eknife_tagger.png': (16, 8, GREY),
    'hp_head_m.png': (40, 40, SKIN), 'hp_head_w.png': (40, 40, SKIN), 'num1.png': (60, 10, DARK),
    'hp.png': (80, 8, RED), 'hp_headback.png': (120, 40, DARK), 'hp_e.png': (70, 6, BLUE), 'hp_back.png': (80, 16, DARK),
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
for name in ('logo2.png', 'net.png', 'sp.png', 'cp.png', 'logo/last.png', 'teach_bg.png'):
    IMAGES[name] = (240, 320, DARK)
for name in ('teach_push0', 'teach_push1', 'teach_left', 'teach_up', 'teach_ok', 'teach_bbutup', 'teach_bbutdown',
             'teach_sbutup', 'teach_sbutdown'):
    IMAGES[name + '.png'] = (24, 24, GREY)

# Unit sheets: image name, sheet name, size, action count, the actions that strike.
PLAYER_STRIKES = (6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 31, 32, 33, 35, 36)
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
    ('boss_a3', 'boss_a3.bin2', 48, 70, RED, 32, (4, 8, 9, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31)),
    ('boss_iori', 'boss_iori.bin2', 48, 70, RED, 32, (4, 8, 9, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31)),
    ('boss_terry', 'boss_terry.bin2', 48, 70, RED, 32, (4, 8, 9, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31)),
    ('boss_gis', 'boss_gis.bin2', 48, 70, RED, 32, (4, 8, 9, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31)),
    ('boss_athean', 'boss_athean.bin2', 48, 70, RED, 32, (4, 8, 9, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31)),
    ('boss_kyo', 'boss_kyo.bin2', 48, 70, RED, 32, (4, 8, 9, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31)),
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

LEVELS = {}


def main():
    for name, (w, h, rgb) in IMAGES.items():
        put(name, png(w, h, rgb))
    for image, sheet, w, h, rgb, actions, strikes in SHEETS:
        put(image + '.png', png(w, h, rgb))
        put(sheet, sheet_ani(w, h, actions, strikes) if sheet.endswith('.ani') else sheet_bin2(w, h, actions, strikes))
    for sheet, w, h, actions, strikes in EXTRA_SHEETS + CG_SHEETS:
        put(sheet, sheet_ani(w, h, actions, strikes) if sheet.endswith('.ani') else sheet_bin2(w, h, actions, strikes))
    for name in SKILL_IMAGES:
        put(name, png(64, 64, (240, 240, 160)))
    for name in SOUNDS:
        put(name, {'mid': midi, 'mp3': mp3, 'wav': wav}[name[-3:]]())
    for pnc, image in PNC.items():
        put(pnc, text('BE3C3C\n8C3CBE\n%s\n' % image))
    for name, body in LEVELS.items():
        put(name, body() if callable(body) else body)


if __name__ == '__main__':
    main()
