"""Writes the packs the menus, the port and the HUD read: /logo.pak, /txt.pak, /cover.pak,
/playing.pak, /statusBar.pak, /txtImg.pak and /sound.pak (plain placeholders, flat-colour art).
Run from the repo root: python3 tools/packs.py"""
import os
import shutil

import packlib

# Image tables: (entries, w, h, colour); entries is one index or a range.
LABEL = 0x2850A0      # menu labels (cover 2..13, 18)
BUTTON = 0x20A040     # soft keys and port buttons
ARROW = 0xE0C000      # carousel and list arrows
DIGIT = 0x102040      # digit glyphs
SPARE = 0x808080      # read but never drawn

COVER = [
    (range(0, 2), 8, 8, SPARE),
    (2, 64, 16, 0x2850A0), (3, 64, 16, 0x3060B0), (4, 64, 16, 0x3870C0), (5, 64, 16, 0x4080D0),
    (6, 64, 16, 0x4890E0), (7, 64, 16, 0x2068A8), (8, 64, 16, 0x2878B8), (9, 64, 16, 0x3088C8),
    (range(10, 14), 64, 16, 0x5060A0),        # volume levels 0..3
    (range(14, 16), 64, 16, SPARE),
    (16, 40, 16, BUTTON), (17, 40, 16, 0xA04020),  # soft keys: confirm, back
    (18, 64, 16, 0x6048A0),                   # restart level
    (19, 16, 4, 0xC0C0C0),                    # decoration at centre +-43
    (20, 4, 4, 0xFFFFFF),                     # dots at centre +-8
    (21, 8, 12, ARROW),                       # carousel arrows
    (22, 40, 20, 0x607040), (23, 40, 30, 0x506030), (24, 30, 20, 0x708050), (25, 20, 12, 0x809060),
    (26, 24, 24, 0x907050),                   # scenery piece at three points
    (27, 160, 50, 0xC03030), (28, 120, 44, 0xD06030), (29, 140, 40, 0xE09030),  # title marker
    (30, 120, 20, 0x305070),                  # bottom strip
    (31, 40, 20, 0xA07040), (32, 40, 30, 0x906030), (33, 30, 20, 0xB08050), (34, 20, 12, 0xC09060),
    (35, 24, 24, 0xD0A050), (36, 60, 60, 0xE0C040),  # bonus scenery
    (range(37, 44), 8, 8, 0xA0D0F0),          # ring pieces
]

PLAYING = [
    (0, 38, 12, BUTTON), (1, 38, 12, 0xA04020),          # confirm, back
    (2, 38, 12, 0x20A080), (3, 38, 12, 0x2080A0),        # category select
    (4, 112, 30, 0x3060B0), (5, 112, 30, 0x4070C0), (6, 112, 30, 0x5080D0), (7, 112, 30, 0x6090E0),
    (range(8, 12), 38, 12, SPARE),
    (12, 48, 64, 0xE0B090),                   # dialogue face
    (13, 5, 5, 0x404040), (14, 4, 4, 0x707070),         # bubble corner, edge
    (15, 24, 24, 0x806040), (16, 24, 24, 0x806040),     # list corner decorations
    (17, 16, 16, 0x20C020),                   # owned mark, category 0
    (18, 40, 40, 0xF0E0B0),                   # list cell
    (19, 10, 8, ARROW),                       # arrow pointing right
    (20, 24, 24, 0x505050),                   # locked item
    (21, 64, 40, 0x8060A0), (22, 64, 60, 0x9070B0), (23, 64, 60, 0xA080C0), (24, 64, 60, 0xB090D0),
    (25, 64, 40, 0xC0A0E0),                   # shopkeeper column
    (26, 28, 28, 0xD04040), (27, 28, 28, 0xD08040), (28, 28, 28, 0xD0C040), (29, 28, 28, 0x80D040),
    (30, 28, 28, 0x40D080), (31, 28, 28, 0x40C0D0), (32, 28, 28, 0x4080D0), (33, 28, 28, 0x6040D0),
    (34, 28, 28, 0xA040D0), (35, 28, 28, 0xFFD700),     # item icons (35 = bonus item)
    (36, 16, 16, 0x20C0C0),                   # owned mark, category 1
    (37, 8, 8, SPARE),
    (38, 10, 10, 0xFF4080),                   # in-view marker
]

STATUS_BAR = [
    (0, 8, 8, 0xFFE040),                      # flying star
    (range(1, 3), 8, 8, SPARE),
    (3, 48, 10, 0x404040), (4, 48, 10, 0x40C040),       # meter background, fill
    (5, 8, 8, 0x806020), (6, 8, 8, 0xFFE040),           # star slot empty, full
    (7, 100, 14, 0x606060),                   # locked banner
    (8, 10, 10, 0xFFC000),                    # price icon
    (9, 24, 24, 0x4080C0),                    # wind compass base
    (10, 12, 6, 0xFFFFFF), (11, 10, 10, 0xE0E0E0),      # wind arrows straight, diagonal
    (range(12, 18), 8, 8, SPARE),
    (range(18, 28), 7, 11, DIGIT),            # '0'..'9'
    (28, 7, 11, 0x802020), (29, 7, 11, 0x208020),       # ':' ';'
    (30, 10, 10, 0xE04040), (31, 10, 10, 0x4040E0), (32, 10, 10, 0xFFC000),  # score, time, coin
    (range(33, 43), 8, 12, 0x602080),         # rank '0'..'9'
    (43, 8, 12, 0x802020), (44, 8, 12, 0x208020),       # rank ':' ';'
]

TXT_IMG = [
    (0, 160, 40, 0x20C0FF),                   # level clear
    (1, 16, 16, SPARE), (2, 120, 16, 0xFFFFFF), (3, 16, 16, SPARE),  # 2 = press a key
    (4, 160, 32, 0xFF8000), (5, 160, 32, 0xC00000),     # time up, game over
    (6, 50, 20, 0xC04040), (7, 50, 20, 0xC06040), (8, 50, 20, 0xC08040), (9, 50, 20, 0xC0A040),
    (10, 80, 16, 0x4060C0), (11, 80, 16, 0x4080C0), (12, 80, 16, 0x40A0C0), (13, 80, 16, 0x40C0C0),
    (14, 48, 16, 0x8040C0), (15, 48, 16, 0xC0A020), (16, 12, 12, 0xFF4040),  # total, coins, bonus
]

LOGOS = [(200, 120, 0xFFFFFF), (160, 160, 0xFFD040)]
LOGO_COLOURS = bytes([0x00, 0x20, 0x40, 0x10, 0x90, 0xC0])   # 3 per logo: red, green, blue
ABOUT = '航海游戏|版本 1.0|按键：见帮助'

# '|' breaks a line in a SpeechBubble; the help page is one string.
HELP = ('操作说明|2/4/6/8：上下左右掌舵|1/3/7/9：斜向掌舵|左软键：菜单|右软键：地图'
        '|*键：开关航速芯片|#键：开关滚动消息|上下键翻看本页')

TEXTS = ['按任意键开始', '确定', '扬帆远航', '返回', '读取中', '新游戏', '继续', '声音', '暂停',
    '帮助', '第关', '关于', '退出', '重新开始', '回到标题', '音量', '$']

CAPTIONS = ['海况播报：今天风平浪静，出海吧！', '救援成功，大家都平安了！',
    '时间不多了，还有船等着救援！', '时间不多了，还有人在等你！',
    '按*键切换航速模式。', '按#键开关滚动消息。', '左软键打开菜单。', '右软键查看地图。',
    '靠近招手的人可以得到星星。', '救起遇险的船也能得到星星。', '集齐星星才能进港。',
    '进港时要减速慢行。', '撞上礁石会损坏船身。', '船身损坏可以在港口修理。', '顺风航行速度更快。',
    '木箱里有金币或宝物。', '用金币可以在商店买东西。', '注意右上角的剩余时间。']

INFO = ['航行任务', '— 关卡 ', '类型：', '风向：', '限时航行', '东南西北级',
    '完成教学，驶入港口。', '驶入目标港口。', '救出所有遇险船只。', '收集星星后驶入港口。',
    '找到失踪的商船。', '穿过礁石区。', '避开海盗船。', '需要', '颗星星，', '分钟内完成。']

ITEMS = ['望远镜：看得更远', '新船帆：跑得更快', '铁船锚：停得更稳', '航海罗盘：不会迷路',
    '加固船体：更加结实', '旧海图：画着远方的小岛', '漂流瓶：里面有一封信', '珍珠项链：海底的宝物',
    '船长日志：老船长的故事', '黄金船模：港口的珍宝', '还没有得到这件物品。', '你已经买过了。',
    '这件宝物已在你手中。', '确定要买吗？', '要看看这件宝物吗？']

# Dialogue blocks: (id, end code, lines); a line is pose, side, text.
# Pose 'A' shows no face; 'L'/'R' put the face left or right.
DIALOGUE = [
    (':', '1', ['BR欢迎来到港口，新船长！', 'PL第一次出海，请多指教。']),
    (';', '1', ['BR干得好！下一片海域风平浪静。']),
    ('<', '1', ['BR前面的海域起风了，小心掌舵。']),
    ('=', '1', ['BR有商船在附近失踪，去找找看。']),
    ('>', '1', ['BR这片海礁石很多，慢慢开。']),
    ('?', '1', ['BR出发前看看商店吧。']),
    ('@', '1', ['BR远方有奇怪的灯光，去看看。']),
    ('A', '1', ['BR最近海盗很多，多加小心。']),
    ('B', '1', ['BR大风季到了，顺风走更快。']),
    ('C', '1', ['BR你已是港口有名的船长了。']),
    ('D', '1', ['BR北边的航线很久没人走过。']),
    ('E', '1', ['BR有人在海上求救，快去！']),
    ('F', '1', ['BR这趟航程很远，带足补给。']),
    ('G', '1', ['BR暴风雨要来了，抓紧时间。']),
    ('H', '1', ['BR最后一段航程，祝你好运！']),
    ('1', '2', ['BR船身受损了，修理一下吧。', 'PL好，修吧。']),
    ('2', '0', ['BR你的船状态很好，不用修。']),
    ('3', '1', ['BR成交！共收费']),
    ('4', '7', ['BR这些是你找到的宝物。']),
    ('5', '7', ['BR又来看宝物了？']),
    ('6', '7', ['BR你真喜欢这些收藏啊。']),
    ('7', '7', ['BR多看几次，也许会有惊喜。']),
    ('8', '7', ['BR看你这么喜欢宝物……', 'BR送你一件特别的礼物！']),
    ('I', '0', ['PL谢谢老板，出海去了！']),
    ('K', '1', ['AL欢迎出海！按2/4/6/8掌舵。', 'AL按1/3/7/9可以斜着走。']),
    ('L', '2', ['AL有人在招手，靠过去看看。']),
    ('M', '2', ['AL漂着的木箱里可能有宝物。']),
    ('N', '2', ['AL那艘船遇险了，靠近救它！']),
    ('Q', '0', ['PL别怕，我来帮你！']),
    ('O', '0', ['PL成功救下了一艘船！']),
    ('P', '0', ['PL糟糕，那艘船撞坏了！']),
    ('9', '0', ['PL你得到了：']),
    ('J', '0', ['PL星星不够，需要星星：']),
    ('S', '0', ['AL已切换为自动航速。']),
    ('T', '0', ['AL已切换为手动航速。']),
    ('U', '0', ['AL滚动消息已关闭。']),
    ('V', '0', ['AL滚动消息已打开。']),
    ('R', '9', ['AL前方海域起了大雾。', 'PL大家打起精神！']),
]


def lines(items):
    return '\n'.join(items) + '\n'


def images(pack, table):
    for entries, w, h, rgb in table:
        for i in (entries if isinstance(entries, range) else [entries]):
            packlib.write('%s/%d' % (pack, i), packlib.png(w, h, rgb))


def main():
    for pack in ('logo.pak', 'txt.pak', 'cover.pak', 'playing.pak', 'statusBar.pak', 'txtImg.pak', 'sound.pak'):
        shutil.rmtree(os.path.join(packlib.RES, pack), ignore_errors=True)

    for i, (w, h, rgb) in enumerate(LOGOS):
        packlib.write('logo.pak/%d' % i, packlib.png(w, h, rgb))
    packlib.write('logo.pak/%d' % len(LOGOS), ABOUT)
    packlib.write('logo.pak/%d' % (len(LOGOS) + 1), LOGO_COLOURS)

    script = []
    for block, end, text in DIALOGUE:
        script.append('^' + block + end)
        script.extend(text)
    for i, text in enumerate(['占位\n', '占位\n', '占位\n', HELP, '占位\n', lines(TEXTS),
            lines(script), lines(CAPTIONS), lines(INFO), lines(ITEMS)]):
        packlib.write('txt.pak/%d' % i, text)

    images('cover.pak', COVER)
    images('playing.pak', PLAYING)
    images('statusBar.pak', STATUS_BAR)
    images('txtImg.pak', TXT_IMG)

    for i, samples in enumerate([400, 1600, 4000]):   # click, star, level start
        packlib.write('sound.pak/%d' % i, packlib.wav(samples))


if __name__ == '__main__':
    main()
