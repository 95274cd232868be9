#!/usr/bin/env python3
"""
Writes every resource file that the game's code reads into src/main/resources/.

Run it from anywhere: python3 tools/make_resources.py
It uses only the standard library and always writes the same bytes.

Files written (byte layouts as the readers in AppTHQPiup.java expect them):
  /db, /dbgame          packed tables read by readPackedValue (flow, items, scripts, actions,
                        load groups, per-screen item masks, per-level values)
  /piupen, /piupde      the 253 strings of each installed language
  /fnt                  8 font descriptors: system fonts (type 0), font 6 a glyph font (type 1)
  /outfits, /images     78 outfits, each on one blank single-colour image
  /audio                19 short silent WAV clips
  /levels0../levels3    24 stages (12 levels, main and alternate stage), 6 per file
  /$check               text-fit entries for the keypad check *787#

Every number that comes from the code (command numbers, condition codes, action numbers, special
item numbers, string ids) is named below with the member of AppTHQPiup.java that gives it its
meaning. The flow itself (which screen leads to which) is designed data, written out in section 4.

Table entry layout (/db holds tables 0-9, /dbgame table 10; the Java side unpacks them in
unpackTables): u16 row count, u8 column count, one u8 byte width per column, then the values
column by column. readPackedValue sign-extends the first byte of each value.
"""

import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ------------------------------------------------------------------------------------------------
# Byte helpers. Everything is big-endian, as DataInputStream and the array helpers read it.
# ------------------------------------------------------------------------------------------------

def u8(v):
    return struct.pack('>B', v & 0xff)


def u16(v):
    return struct.pack('>H', v & 0xffff)


def s16(v):
    return struct.pack('>h', v)


def s32(v):
    return struct.pack('>i', v)


def be(value, width):
    """A value stored in `width` big-endian bytes (two's complement for negative values)."""
    return (value & ((1 << (8 * width)) - 1)).to_bytes(width, 'big')


def write_utf(text):
    """Exactly what DataOutputStream.writeUTF writes: u16 length + modified UTF-8."""
    body = bytearray()
    for ch in text:
        c = ord(ch)
        if 0 < c < 0x80:
            body.append(c)
        elif c < 0x800:
            body += bytes([0xc0 | c >> 6, 0x80 | c & 0x3f])
        else:
            body += bytes([0xe0 | c >> 12, 0x80 | c >> 6 & 0x3f, 0x80 | c & 0x3f])
    return u16(len(body)) + bytes(body)


def save(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ------------------------------------------------------------------------------------------------
# 1. Numbers the code gives a meaning to
# ------------------------------------------------------------------------------------------------

# Commands of runCommand. Only the ones the flow uses are named.
CMD_QUIT_FLAG = 1        # exiting = true (blocks suspendGame while quitting)
CMD_REQUEST_QUIT = 3     # instance.requestQuit()
CMD_BONUS_OFF = 6        # bonusLevel = false: the next level load builds the main stage
CMD_BONUS_ON = 7         # bonusLevel = true: the next load builds the alternate (bonus) stage
CMD_OPEN_FREE_LINK = 4   # instance.requestExternal()
CMD_SAVE = 9             # loadResourceGroups(41016, 1): step 1 (save record "gd")
CMD_CLOCK_START = 11     # start the play clock, startLevel()
CMD_CLOCK_PAUSE = 12     # pause the play clock
CMD_CLOCK_RESUME = 13    # resume the play clock, drop held keys
CMD_CLOCK_STOP = 14      # stop the play clock
CMD_SETTLE_LEVEL = 15    # settle a finished level (unlocks, time bonus, best score)
CMD_DEMO_STAGE = 16      # count a demo stage
CMD_REPAINT = 17         # markDirty(true)
CMD_TIMER_OFF = 19       # display timer off
CMD_TIMER_ON = 20        # display timer on
CMD_TALLY_BONUS = 21     # level bonus into the score, counters cleared
CMD_GAME_TICK = 23       # one game tick (per-frame on the play screen)
CMD_OPEN_DEMO_URL = 24   # openUrl(demoUrl)
CMD_LOAD_LANGUAGE = 25   # loadResourceGroups(4105, 0): reload after a language change
CMD_LIST_SCROLL = 27     # moveToItem(selectedIndex + vertical key) (first-run language list)
CMD_ABOUT_FIRST = 32     # aboutPage = 0: the about screen opens on page 0
CMD_WAIT_LOADED = 29     # when loaded and 200 into the screen: pendingAction = 59
CMD_REFRESH = 31         # refreshScreen() = initLayout: view geometry, status line of 49, 56, 58
CMD_SOUND_ON = 33        # setChannelActive(true, 1)
CMD_SOUND_OFF = 34       # setChannelActive(false, 1)
CMD_VIBRATE = 35         # vibrate(1000): the options' vibration row lets the player try it
CMD_LOAD_MENUS = 36      # loadResourceGroups(32824, 2): menu context + load record "gd"
CMD_LOAD_LEVEL = 41      # loadResourceGroups(0x10A8.., 56): steps 8|16|32 (load, prepare, build)
CMD_OPEN_GAME_LINK = 42  # openUrl(gameLinkUrl)
CMD_NEW_GAME = 43        # resetGame, level 0, hardMode = list choice 1
CMD_CONTINUE = 44        # currentLevel = unlockedLevel (continue the saved run)
CMD_MODE_STATUS = 45     # status line: string 58 or 59 (mode list)
CMD_RUN_STATUS = 50      # status line: string 210 or 209 with the run total (screen 58)
CMD_SAVE_LOAD_LEVEL = 48  # loadResourceGroups(0x10A8.., 57): steps 1|8|16|32 (save, load level)
CMD_MODE_ZERO = 54       # mode = 0 (reset the game on the first entry)
CMD_CONFIRM = 56         # confirmSelection(): apply the list choice of the current screen
CMD_INIT = 59            # start-up init: settings, properties, records, game
CMD_RESET_PROGRESS = 64  # resetState(), progress cleared and saved (record "gd")
CMD_OPTIONS_KEYS = 67    # options screen per frame: LEFT/RIGHT on item 21 cycles the sound level
CMD_OPTIONS_FIRE = 68    # options FIRE: item 22 toggles sound, 21 confirms, 23 marks a change
CMD_ABOUT_KEYS = 69      # about screen per frame: LEFT/RIGHT turn the page 0..2, then action 63

# Condition codes of checkCondition; +128 inverts.
C_ALWAYS = 0
C_CAN_CONTINUE = 2       # hasContinue (used here: lives are left after a lost life)
C_READY = 4              # resourcesReady && assetsLoaded (used here: a language is set, texts usable)
C_MODE0 = 5              # mode == 0
C_LEVEL_UNLOCKED = 16    # isWithinLimit(mode, currentLevel)
C_MODE_OPEN = 17         # hasFlag(mode)
C_BONUS_LEFT = 18        # mode == 0 && bonusCount > 0
C_DEMO = 22              # demoMode
C_ALL_DONE = 24          # currentLevel == 12

# Action numbers: game keys are negative (applyKeyEvent), the rest are fixed by code.
A_FIRE = -8              # handleAction(-Canvas.FIRE)
A_TIMEOUT = 54           # screen timeout (paintScreen, startMenu)
A_ANY_KEY = 55           # any key nothing else took (applyKeyEvent)
A_GOAL = 56              # goal reached (runCommand)
A_DEMO_OVER = 57         # demo time over (runCommand)
A_LIFE_LOST = 58         # free number, chosen here for loseLife(): a life was lost
A_LOADED = 59            # start-up loading done (command 29)
A_READY = 61             # a loadResourceGroups call finished (as pendingAction)
A_PAGE_TURNED = 63       # command 69 turned the about page
A_SOUND_LEVEL = 62       # the sound level changed (command 67)

# Targets of handleTarget: 1..89 open a screen, 90.. run a script.
T_NONE = 0
T_HANDLED = -3
T_CURSOR_ITEM = -2       # run the action of the list item under the cursor

# Soft-key slots of table 1 column 0 (getPrimaryName, getSecondaryName, tryAction, rebuildItems):
# 2 = list row.
SLOT_LEFT = 0            # left soft key (-6 tries slot 0, then 5)
SLOT_RIGHT = 1           # right soft key (-7 tries slot 1, then 3)
SLOT_LIST = 2

# Font indices used by the code: 0 titles, 1 body/list rows, 2 selected row and soft keys,
# 7 small body text (drawTextBox(..., 1, 7, ...)).

# ------------------------------------------------------------------------------------------------
# 2. Menu items (ids 0..55). An item's label is getOptionText(item): item i < 43 shows
#    string i + 5, item i >= 43 the built-in text labels[i - 40] (needed before a language is
#    chosen). So the numbers below follow their label strings. Table 1 column 0 is the item's
#    slot. Items 21, 22, 23 and 31 have a meaning in code (runCommand, drawFooter);
#    54 and 55 are action numbers and are never items.
# ------------------------------------------------------------------------------------------------

ITEMS = {}   # id -> (slot, name)


def item(ident, slot, name):
    ITEMS[ident] = (slot, name)
    return ident


# List rows
I_PLAY = item(0, SLOT_LIST, 'Play')
I_OPTIONS = item(1, SLOT_LIST, 'Options')
I_HELP = item(2, SLOT_LIST, 'Help')
I_ABOUT = item(3, SLOT_LIST, 'About')
I_BUY_ITEM = item(17, SLOT_LIST, 'Buy full game (demo only)')
I_CONTINUE = item(18, SLOT_LIST, 'Continue (string 23)')
I_NEW_GAME = item(19, SLOT_LIST, 'New game (string 24)')
I_VOLUME = item(21, SLOT_LIST, 'Sound volume spinner (code item 21)')
I_SOUND = item(22, SLOT_LIST, 'Sound on/off (code item 22)')
I_VIBRATION = item(23, SLOT_LIST, 'Vibration (code item 23)')
I_MORE_GAMES = item(30, SLOT_LIST, 'More games (label string 35, swapped for gameLinkName)')
I_FREE = item(31, SLOT_LIST, 'Free content (code item 31: the row shows emptyLabel)')
I_RESET = item(33, SLOT_LIST, 'Reset progress')
I_LANGUAGE = item(35, SLOT_LIST, 'Language (label string 40, also the title of screen 81)')
I_EXIT_ITEM = item(36, SLOT_LIST, 'Exit')
# Soft keys
I_EXIT = item(4, SLOT_RIGHT, 'Exit')
I_SELECT = item(5, SLOT_LEFT, 'Select')
I_BACK = item(6, SLOT_RIGHT, 'Back')
I_OK = item(7, SLOT_LEFT, 'OK')
I_YES = item(8, SLOT_LEFT, 'Yes')
I_NO = item(9, SLOT_RIGHT, 'No')
I_RESUME = item(10, SLOT_LEFT, 'Resume')
I_PAUSE = item(11, SLOT_LEFT, 'Pause (drawn as icon 39 on screen 15)')
I_QUIT = item(12, SLOT_RIGHT, 'Quit')
I_NEXT = item(13, SLOT_LEFT, 'Next')
I_MENU = item(14, SLOT_LEFT, 'Menu')
I_BUY = item(15, SLOT_LEFT, 'Buy')
I_YES_BUILTIN = item(43, SLOT_LEFT, 'Yes (built-in labels[3])')
I_NO_BUILTIN = item(44, SLOT_RIGHT, 'No (built-in labels[4])')
I_CONTINUE_BUILTIN = item(45, SLOT_LEFT, 'Continue (built-in labels[5], the resume key text)')

# ------------------------------------------------------------------------------------------------
# 3. Menu text ids: table 0 column 2 bits 16-23; refreshMenuText shows string id + 228.
#    Id 0 keeps the per-screen built-in text.
# ------------------------------------------------------------------------------------------------

TXT_PAUSED = 1       # 229
TXT_QUIT_LEVEL = 2   # 230
TXT_EXIT_GAME = 3    # 231
TXT_HELP_PLAY = 4    # 232
TXT_HELP_KEYS = 5    # 233
TXT_DEMO_OVER = 6    # 234
TXT_RESET_ASK = 7    # 235
TXT_RESET_DONE = 8   # 236
# Menu ids 9-24 (strings 237-252) are also the gate messages 237 + tile - 70 (handleTileEvent); the
# maps place gate tiles 70-73 only, so menu texts use 1-8 and 13 on.
TXT_GET_READY = 13   # 241
TXT_ALL_DONE = 14    # 242
TXT_BONUS = 15       # 243

# MenuItem templates (initMenuTemplates): 0 plain, 1 plain alt, 2 fixed, 3 mode two, 4 fixed alt.
# Template 2 is the status line of the list screens (the code writes menuItems[2] and draws it
# below the list), so the prompt screens (showPrompt) take template 1, the prompt box's text area;
# the title screen takes template 3, which centres its line in the frame.
TPL_PLAIN, TPL_PLAIN_ALT, TPL_FIXED, TPL_PAGED, TPL_RESULT = 0, 1, 2, 3, 4
TPL_PROMPT = TPL_PLAIN_ALT

# Screen types (table 0 column 2 low byte): 1 = MenuItem text screen (prepareScroller),
# 2 = list screen with getOptionCount/getSetting (startMenu).
TYPE_PLAIN, TYPE_TEXT, TYPE_LIST = 0, 1, 2

# ------------------------------------------------------------------------------------------------
# 4. The flow. One entry per screen index that the flow uses (every other row is zero).
#    frame: command run every frame; enter / leave: commands run on entering / leaving
#    (selectItem, startMenu); byte 3 (one-shot / exit) is 0 on every row, so paintScreen and
#    selectItem agree.
#    redraw: 1 = draw every frame; thread: started once on the first drawn frame (255 none);
#    timeout: clock units until action 54; items: candidate items (table 9 mask);
#    actions: action -> (condition, command, target). A target may name a script.
# ------------------------------------------------------------------------------------------------

SCREENS = {}


def screen(index, name, frame=0, enter=0, leave=0, redraw=1, thread=255, timeout=0,
           kind=TYPE_PLAIN, template=0, text=0, items=(), actions=None):
    SCREENS[index] = dict(name=name, frame=frame, enter=enter, leave=leave, redraw=redraw,
                          thread=thread, timeout=timeout, kind=kind, template=template, text=text,
                          items=list(items), actions=actions or {})


def go(target, cmd=0, cond=C_ALWAYS):
    return (cond, cmd, target)


# Scripts (tables 2 and 3): rows are tried in order until one's condition holds; the last row of
# each script has condition 0, because handleTarget does not stop on its own.
SCRIPTS = [
    ('after_splash', [go(44, cond=C_READY),            # language known: sound prompt
                      go(31)]),                        # first run: language list
    ('pick_mode', [go('mode_next', CMD_CONFIRM)]),     # mode = chosen row, then branch
    ('mode_next', [go(58, cond=C_BONUS_LEFT),          # mode 0 with a run total: continue?
                   go(73, cond=C_MODE0),               # mode 0: difficulty
                   go(49, cond=C_MODE_OPEN),           # mode 1 unlocked: level list
                   go(57)]),                           # mode 1 still locked: info screen
    ('pick_level', [go('level_next', CMD_CONFIRM)]),   # currentLevel = chosen row, then branch
    ('level_next', [go(10, cond=C_LEVEL_UNLOCKED),     # load the level
                    go(71, cond=C_DEMO),               # demo: level not in the demo
                    go(T_NONE)]),                      # locked: stay
    ('goal_results', [go(20, cond=C_MODE0),            # mode 0: time tally
                      go(67)]),                        # mode 1: collected items
    ('after_time', [go(9, cond=C_BONUS_LEFT),          # bonus left: rating with count
                    go(22)]),                          # rating panel
    ('after_level', [go(12, cond=C_ALL_DONE),          # all twelve levels done
                     go(46, CMD_BONUS_ON, C_MODE0),    # mode 0: the next level's bonus stage
                     go(82)]),                         # mode 1: save, back to the main menu
    # The bonus stage has screens of its own (no condition tells it from a main stage), and every
    # way out of it clears bonusLevel, so the next load builds a main stage again.
    ('bonus_life_lost', [go(47, CMD_CLOCK_STOP, C_CAN_CONTINUE),   # lives left: reload it
                         go('bonus_game_over', CMD_CLOCK_STOP)]),
    ('bonus_game_over', [go(19, CMD_BONUS_OFF)]),
    ('bonus_demo_over', [go(59, CMD_BONUS_OFF)]),
    ('bonus_done', [go(45, CMD_BONUS_OFF)]),            # on to the next level's main stage
    ('life_lost', [go(24, CMD_CLOCK_STOP, C_CAN_CONTINUE),   # lives left: reload the level
                   go(19, CMD_CLOCK_STOP)]),                 # game over
    ('exit_game', [go('exit_now', CMD_QUIT_FLAG)]),
    ('exit_now', [go(T_NONE, CMD_REQUEST_QUIT)]),
]

# --- start-up
screen(0, 'boot: waits for the loader thread, then runs the init command',
       frame=CMD_WAIT_LOADED, thread=0,
       actions={A_LOADED: go(3, CMD_INIT)})
screen(3, 'splash (4 images x 2000), then language or sound prompt', timeout=8500,
       actions={A_TIMEOUT: go('after_splash'), A_ANY_KEY: go('after_splash')})
screen(31, 'first-run language list (built-in names)', frame=CMD_LIST_SCROLL,
       items=[I_CONTINUE_BUILTIN],
       actions={I_CONTINUE_BUILTIN: go(44, CMD_CONFIRM), A_FIRE: go(44, CMD_CONFIRM)})
screen(44, 'sound prompt (built-in text)',
       items=[I_YES_BUILTIN, I_NO_BUILTIN],
       actions={I_YES_BUILTIN: go(6, CMD_SOUND_ON), A_FIRE: go(6, CMD_SOUND_ON),
                I_NO_BUILTIN: go(6, CMD_SOUND_OFF)})
screen(6, 'loading: menu art, strings and the saved record', frame=CMD_LOAD_MENUS,
       actions={A_READY: go(43)})
screen(43, 'notice (string 196)', timeout=3000,
       actions={A_TIMEOUT: go(8), A_ANY_KEY: go(8), A_FIRE: go(8)})
screen(8, 'title screen (string 201, animated icons)', kind=TYPE_TEXT, template=TPL_PAGED,
       items=[I_MENU, I_EXIT],
       actions={I_MENU: go(23), A_FIRE: go(23), A_ANY_KEY: go(23), I_EXIT: go(34)})

# --- main menu
screen(23, 'main menu list', items=[I_SELECT, I_EXIT, I_PLAY, I_OPTIONS, I_HELP, I_ABOUT,
                                    I_MORE_GAMES, I_FREE, I_BUY_ITEM, I_EXIT_ITEM],
       actions={I_SELECT: go(T_CURSOR_ITEM), A_FIRE: go(T_CURSOR_ITEM), I_EXIT: go(34),
                I_PLAY: go(56, CMD_MODE_ZERO), I_OPTIONS: go(62), I_HELP: go(50),
                I_ABOUT: go(86, CMD_ABOUT_FIRST), I_MORE_GAMES: go(52), I_FREE: go(78),
                I_BUY_ITEM: go(28, cond=C_DEMO), I_EXIT_ITEM: go(34)})
screen(34, 'exit question (title 75)', kind=TYPE_TEXT, template=TPL_PROMPT, text=TXT_EXIT_GAME,
       items=[I_YES, I_NO],
       actions={I_YES: go('exit_game'), A_FIRE: go('exit_game'), I_NO: go(23)})

# --- play path
screen(56, 'game mode list (strings 56, 57)', enter=CMD_MODE_STATUS, kind=TYPE_LIST,
       items=[I_SELECT, I_BACK],
       actions={I_SELECT: go('pick_mode'), A_FIRE: go('pick_mode'), I_BACK: go(23)})
screen(57, 'mode 1 is locked (title 57, text 60)', kind=TYPE_TEXT, items=[I_OK],
       actions={I_OK: go(56), A_FIRE: go(56)})
screen(58, 'mode 0 run in progress: continue or new game (title: mode name; status 210 with the '
       'run total on the first row, 209 on the other; paintScreen)', enter=CMD_RUN_STATUS,
       items=[I_SELECT, I_BACK, I_CONTINUE, I_NEW_GAME],
       actions={I_SELECT: go(T_CURSOR_ITEM), A_FIRE: go(T_CURSOR_ITEM), I_BACK: go(56),
                I_CONTINUE: go(10, CMD_CONTINUE), I_NEW_GAME: go(73)})
screen(73, 'difficulty list (strings 67-70; the prompt box shows the current row)', kind=TYPE_LIST,
       template=TPL_PROMPT, items=[I_SELECT, I_BACK],
       actions={I_SELECT: go(74, CMD_NEW_GAME), A_FIRE: go(74, CMD_NEW_GAME), I_BACK: go(56)})
screen(74, 'difficulty note (title 82, text 71 + choice)', kind=TYPE_TEXT, items=[I_OK, I_BACK],
       actions={I_OK: go(49), A_FIRE: go(49), I_BACK: go(73)})
screen(49, 'level list (strings 151 + row; status: the level\'s collected count)',
       enter=CMD_REFRESH, kind=TYPE_LIST, items=[I_SELECT, I_BACK],
       actions={I_SELECT: go('pick_level'), A_FIRE: go('pick_level'), I_BACK: go(56)})
screen(71, 'demo: level not in the demo (text 51)', kind=TYPE_TEXT, items=[I_OK],
       actions={I_OK: go(49), A_FIRE: go(49)})
screen(10, 'loading the chosen level', frame=CMD_LOAD_LEVEL, actions={A_READY: go(13)})
screen(24, 'reloading the level after a lost life', frame=CMD_LOAD_LEVEL, actions={A_READY: go(13)})
screen(45, 'saving, then loading the next level', frame=CMD_SAVE_LOAD_LEVEL,
       actions={A_READY: go(13)})
screen(13, 'level title card', enter=CMD_DEMO_STAGE, timeout=2000, kind=TYPE_TEXT,
       template=TPL_PLAIN, text=TXT_GET_READY,
       actions={A_TIMEOUT: go(15, CMD_CLOCK_START), A_ANY_KEY: go(15, CMD_CLOCK_START),
                A_FIRE: go(15, CMD_CLOCK_START)})
screen(15, 'play (game tick every frame)', frame=CMD_GAME_TICK, items=[I_PAUSE],
       actions={I_PAUSE: go(84, CMD_CLOCK_PAUSE), A_GOAL: go(72, CMD_CLOCK_STOP),
                A_DEMO_OVER: go(59, CMD_CLOCK_STOP), A_LIFE_LOST: go('life_lost')})
screen(84, 'in-game pause (title 34)', kind=TYPE_TEXT, template=TPL_PROMPT, text=TXT_PAUSED,
       items=[I_RESUME, I_QUIT],
       actions={I_RESUME: go(15, CMD_CLOCK_RESUME), A_FIRE: go(15, CMD_CLOCK_RESUME),
                I_QUIT: go(85)})
screen(85, 'quit the level? (title 75)', kind=TYPE_TEXT, template=TPL_PROMPT, text=TXT_QUIT_LEVEL,
       items=[I_YES, I_NO],
       actions={I_YES: go(82, CMD_CLOCK_STOP), A_FIRE: go(82, CMD_CLOCK_STOP), I_NO: go(84)})
screen(82, 'saving, then the main menu', frame=CMD_SAVE, actions={A_READY: go(23)})
screen(59, 'demo over (title 30)', kind=TYPE_TEXT, text=TXT_DEMO_OVER, items=[I_BUY, I_BACK],
       actions={I_BUY: go(82, CMD_OPEN_DEMO_URL), I_BACK: go(82), A_FIRE: go(82)})
screen(19, 'game over (title 89, text 197)', kind=TYPE_TEXT, items=[I_OK],
       actions={I_OK: go(82), A_FIRE: go(82)})

# --- results
screen(72, 'goal reached: the scene stays still, the level is settled', enter=CMD_SETTLE_LEVEL,
       timeout=1500, actions={A_TIMEOUT: go('goal_results')})
screen(20, 'time tally (strings 215, 205)', enter=CMD_TIMER_ON, leave=CMD_TIMER_OFF,
       items=[I_NEXT], actions={I_NEXT: go(21), A_FIRE: go(21)})
screen(21, 'remaining time (strings 215, 216)', items=[I_NEXT],
       actions={I_NEXT: go('after_time'), A_FIRE: go('after_time')})
screen(9, 'rating with count (strings 202, 217+, 203)', items=[I_NEXT],
       actions={I_NEXT: go(64, CMD_TALLY_BONUS), A_FIRE: go(64, CMD_TALLY_BONUS)})
screen(22, 'rating panel (strings 200, 217+)', items=[I_NEXT],
       actions={I_NEXT: go(64, CMD_TALLY_BONUS), A_FIRE: go(64, CMD_TALLY_BONUS)})
screen(67, 'mode 1 result (strings 206-208)', kind=TYPE_TEXT, template=TPL_RESULT,
       items=[I_NEXT], actions={I_NEXT: go(14), A_FIRE: go(14)})
screen(64, 'summary (string 211 with 43/42)', kind=TYPE_TEXT, template=TPL_RESULT,
       items=[I_NEXT], actions={I_NEXT: go(14), A_FIRE: go(14)})
screen(14, 'level done (title 151+, text 212/213)', kind=TYPE_TEXT, template=TPL_RESULT,
       items=[I_NEXT], actions={I_NEXT: go('after_level'), A_FIRE: go('after_level')})
# --- bonus stage (mode 0, between a level and the next; load step 8 builds the alternate stage of
#     currentLevel, which command 15 has moved on to the next level)
screen(46, 'loading the bonus stage', frame=CMD_LOAD_LEVEL, actions={A_READY: go(7)})
screen(47, 'reloading the bonus stage after a lost life', frame=CMD_LOAD_LEVEL,
       actions={A_READY: go(7)})
screen(7, 'bonus stage card', timeout=2000, kind=TYPE_TEXT, template=TPL_PLAIN, text=TXT_BONUS,
       actions={A_TIMEOUT: go(1, CMD_CLOCK_START), A_ANY_KEY: go(1, CMD_CLOCK_START),
                A_FIRE: go(1, CMD_CLOCK_START)})
screen(1, 'bonus stage play (game tick every frame; the HUD shows the fuel bar)',
       frame=CMD_GAME_TICK,
       actions={A_GOAL: go(2, CMD_CLOCK_STOP), A_LIFE_LOST: go('bonus_life_lost'),
                A_DEMO_OVER: go('bonus_demo_over', CMD_CLOCK_STOP)})
screen(2, 'bonus stage goal: the scene stays still, the stage is settled (2500 + 75 per 16 fuel)',
       enter=CMD_SETTLE_LEVEL, timeout=1500, actions={A_TIMEOUT: go('bonus_done')})
screen(12, 'all levels done (title 87)', kind=TYPE_TEXT, text=TXT_ALL_DONE, items=[I_OK],
       actions={I_OK: go(82), A_FIRE: go(82)})

# --- options, language
# Leaving the options by any way runs confirmSelection, which saves the changed options ("gd").
screen(62, 'options list (title 88, status 61 + row)', frame=CMD_OPTIONS_KEYS, leave=CMD_CONFIRM,
       items=[I_SELECT, I_BACK, I_VOLUME, I_SOUND, I_VIBRATION, I_LANGUAGE, I_RESET],
       actions={I_SELECT: go(T_CURSOR_ITEM, CMD_OPTIONS_FIRE),
                A_FIRE: go(T_CURSOR_ITEM, CMD_OPTIONS_FIRE), I_BACK: go(23),
                I_VOLUME: go(T_HANDLED), I_SOUND: go(T_HANDLED),
                I_VIBRATION: go(T_HANDLED, CMD_VIBRATE),
                I_LANGUAGE: go(81), I_RESET: go(35), A_SOUND_LEVEL: go(T_HANDLED, CMD_REPAINT)})
screen(35, 'reset progress? (title 44)', kind=TYPE_TEXT, text=TXT_RESET_ASK, items=[I_YES, I_NO],
       actions={I_YES: go(36, CMD_RESET_PROGRESS), A_FIRE: go(36, CMD_RESET_PROGRESS),
                I_NO: go(62)})
screen(36, 'progress reset (title 45)', kind=TYPE_TEXT, text=TXT_RESET_DONE, items=[I_OK],
       actions={I_OK: go(62), A_FIRE: go(62)})
screen(81, 'language list in the menu (title 40; the prompt box shows the current name)',
       kind=TYPE_LIST, template=TPL_PROMPT, items=[I_SELECT, I_BACK],
       actions={I_SELECT: go(83, CMD_CONFIRM), A_FIRE: go(83, CMD_CONFIRM), I_BACK: go(62)})
screen(83, 'loading the texts of the new language', frame=CMD_LOAD_LANGUAGE,
       actions={A_READY: go(62)})

# --- help, about, links, demo
screen(50, 'help page 1', kind=TYPE_TEXT, template=TPL_PAGED, text=TXT_HELP_PLAY,
       items=[I_NEXT, I_BACK], actions={I_NEXT: go(65), A_FIRE: go(65), I_BACK: go(23)})
screen(65, 'help page 2', kind=TYPE_TEXT, template=TPL_PAGED, text=TXT_HELP_KEYS,
       items=[I_OK, I_BACK], actions={I_OK: go(23), A_FIRE: go(23), I_BACK: go(50)})
screen(86, 'about (title 83; page text strings 0-2; box text string 3 with the version, 48, 49)',
       kind=TYPE_TEXT, frame=CMD_ABOUT_KEYS,
       template=TPL_PAGED, items=[I_BACK], actions={I_BACK: go(23), A_FIRE: go(23),
                                                    # entering again lays out the new page's text
                                                    A_PAGE_TURNED: go(86)})
screen(52, 'more games link (title 35, text 193)', kind=TYPE_TEXT, items=[I_YES, I_NO],
       actions={I_YES: go(23, CMD_OPEN_GAME_LINK), A_FIRE: go(23, CMD_OPEN_GAME_LINK),
                I_NO: go(23)})
screen(78, 'free content link (title emptyLabel, text 193)', kind=TYPE_TEXT, items=[I_YES, I_NO],
       actions={I_YES: go(23, CMD_OPEN_FREE_LINK), A_FIRE: go(23, CMD_OPEN_FREE_LINK),
                I_NO: go(23)})
screen(28, 'demo: buy the full game (title 50, text 52)', kind=TYPE_TEXT, items=[I_YES, I_NO],
       actions={I_YES: go(23, CMD_OPEN_DEMO_URL), A_FIRE: go(23, CMD_OPEN_DEMO_URL),
                I_NO: go(23)})

# ------------------------------------------------------------------------------------------------
# 5. Per-level values (table 10): target count, event parameter, event string base, spawn types
# ------------------------------------------------------------------------------------------------

LEVELS = 12


def level_target(level):
    """Column 0: mode-1 items to collect (and the mode-1 time shown as two digits)."""
    return 5 + level


def level_spawn_types(level):
    """Column 3 (levelSpawnTypes): a 5-bit object type for each spawn tile 86..89."""
    types = [level % 2,            # tile 86: birds (type 0: a pair, type 1: three in a row)
             6 + level % 2,        # tile 87: walkers (types 6, 7)
             4 + level % 2,        # tile 88: types 4, 5 (objects 21, 22)
             8]                    # tile 89: swaying object (object 25)
    return types[0] | types[1] << 5 | types[2] << 10 | types[3] << 15


# ------------------------------------------------------------------------------------------------
# 6. Packed tables. Each /db or /dbgame entry: u16 rows, u8 columns, one u8 byte width per column,
#    then the values column by column (all rows of column 0 first), as readPackedValue reads them.
# ------------------------------------------------------------------------------------------------

def table(columns, rows):
    """columns: list of (byte width, list of values), each list `rows` long."""
    out = bytearray(u16(rows) + u8(len(columns)))
    for width, _ in columns:
        out += u8(width)
    for width, values in columns:
        assert len(values) == rows
        for v in values:
            out += be(v, width)
    return bytes(out)


def resolve(target, script_index):
    return 90 + script_index[target] if isinstance(target, str) else target


def build_tables():
    script_index = {name: i for i, (name, _) in enumerate(SCRIPTS)}
    # every screen a row or a script opens is defined, and every candidate item has an action
    opened = [t for s in SCREENS.values() for (_, _, t) in s['actions'].values()]
    opened += [t for _, rows in SCRIPTS for (_, _, t) in rows]
    assert all(t in SCREENS or t in script_index or t <= 0 for t in opened)
    assert all(i in s['actions'] for s in SCREENS.values() for i in s['items'])

    # Table 0: one row per screen index 0..89
    col0, col1, col2 = [], [], []
    for index in range(90):
        s = SCREENS.get(index)
        if s is None:
            col0.append(0)
            col1.append(255 << 8)          # no thread to start
            col2.append(0)
            continue
        col0.append(s['frame'] | s['leave'] << 8 | s['enter'] << 16)
        col1.append(s['redraw'] | s['thread'] << 8 | s['timeout'] << 16)
        col2.append(s['kind'] | s['template'] << 8 | s['text'] << 16)
    t0 = table([(4, col0), (4, col1), (4, col2)], 90)

    # Table 1: slot of each item id 0..55 (its label is getOptionText(item))
    slots = [ITEMS[i][0] if i in ITEMS else 0 for i in range(56)]
    t1 = table([(1, slots)], 56)

    # Tables 2 and 3: script start rows and script rows
    starts, rows = [], []
    for name, script in SCRIPTS:
        starts.append(len(rows))
        for cond, cmd, target in script:
            t = resolve(target, script_index)
            assert t >= 0, 'script rows read the target unsigned'
            rows.append(cond | cmd << 8 | t << 16)
        assert script[-1][0] == C_ALWAYS
    t2 = table([(2, starts)], len(starts))
    t3 = table([(4, rows)], len(rows))

    # Table 4: (screen | action << 16) -> action entry (condition | command << 8 | target << 16)
    keys, entries = [], []
    for index in sorted(SCREENS):
        for action, (cond, cmd, target) in SCREENS[index]['actions'].items():
            keys.append((index | action << 16) & 0xffffffff)
            entries.append(cond | cmd << 8 | (resolve(target, script_index) << 16))
    t4 = table([(4, keys), (4, entries)], len(keys))

    # Tables 5, 6, 7: load group of each string, outfit and sound (all in group 0)
    t5 = table([(1, [0] * 253)], 253)
    t6 = table([(1, [0] * 78)], 78)
    t7 = table([(1, [0] * 19)], 19)
    # Table 8: contexts of each group; 0xFF reads as -1, so group 0 is loaded in every
    # non-zero context (hasFlag)
    t8 = table([(1, [0xff])], 1)

    # Table 9: seven candidate-item bytes per screen (conditionMasks, checkSelection)
    masks = [[0] * 7 for _ in range(90)]
    for index, s in SCREENS.items():
        for i in s['items']:
            assert i not in (A_TIMEOUT, A_ANY_KEY) and i in ITEMS
            masks[index][i >> 3] |= 1 << (i & 7)
    t9 = table([(1, [masks[m][b] for m in range(90)]) for b in range(7)], 90)

    # Table 10: per level
    t10 = table([(1, [level_target(l) for l in range(LEVELS)]),
                 (1, [0x12] * LEVELS),                  # 2 events (1 in gameMode), offset 1
                 (1, [4 * l for l in range(LEVELS)]),   # event strings 90 + 4 * level ..
                 (4, [level_spawn_types(l) for l in range(LEVELS)])], LEVELS)

    return [t0, t1, t2, t3, t4, t5, t6, t7, t8, t9], [t10]


def db_file(first, entries):
    # 4 header bytes that loadStep does not read: first table number and table count
    out = bytearray(u16(first) + u16(len(entries)))
    for e in entries:
        out += u16(len(e)) + e
    return bytes(out)


# ------------------------------------------------------------------------------------------------
# 7. Strings: (English, German) for each id 0..252
# ------------------------------------------------------------------------------------------------

LEVEL_NAMES = [('Meadow', 'Wiese'), ('Hills', 'H\u00fcgel'), ('River', 'Fluss'),
               ('Forest', 'Wald'), ('Canyon', 'Schlucht'), ('Lake', 'See'),
               ('Cliffs', 'Klippen'), ('Marsh', 'Sumpf'), ('Valley', 'Tal'),
               ('Storm', 'Sturm'), ('Peaks', 'Zacken'), ('Summit', 'Gipfel')]

STRINGS = {
    # 0-2: about pages (screen 86 draws getString(page) in paintScreen)
    0: ('{h}About|A balloon flight game. Ride the wind to the landing field.',
        '{h}Info|Ein Ballonflug-Spiel. Reite mit dem Wind zum Landeplatz.'),
    1: ('{h}How it works|Winds push the balloon, pickups give it more lift.',
        '{h}So geht es|Der Wind schiebt den Ballon, Extras geben mehr Auftrieb.'),
    2: ('{h}Thanks|Thank you for playing!', '{h}Danke|Danke f\u00fcrs Spielen!'),
    # 3: info page 0 of screen 86, {0} = MIDlet-Version, {1} = MIDlet-Name (refreshMenuText)
    3: ('{h}{1}|Version {0}', '{h}{1}|Version {0}'),
    # 4: text of screens 26 and 30
    4: ('Please wait a moment.', 'Bitte einen Moment warten.'),
    # 5-42: labels of items 0-37 (getOptionText(item) = string item + 5); some are also titles
    5: ('Play', 'Spielen'), 6: ('Options', 'Optionen'), 7: ('Help', 'Hilfe'),
    8: ('About', 'Info'), 9: ('Exit', 'Beenden'), 10: ('Select', 'W\u00e4hlen'),
    11: ('Back', 'Zur\u00fcck'), 12: ('OK', 'OK'), 13: ('Yes', 'Ja'), 14: ('No', 'Nein'),
    15: ('Resume', 'Weiter'), 16: ('Pause', 'Pause'), 17: ('Quit', 'Aufh\u00f6ren'),
    18: ('Next', 'Weiter'), 19: ('Menu', 'Men\u00fc'), 20: ('Buy', 'Kaufen'),
    21: ('Main menu', 'Hauptmen\u00fc'), 22: ('Buy full game', 'Vollversion kaufen'),
    23: ('Continue', 'Fortsetzen'), 24: ('New game', 'Neues Spiel'), 25: ('Retry', 'Nochmal'),
    26: ('Volume', 'Lautst\u00e4rke'),                     # item 21, the volume spinner
    27: ('Sound', 'Ton'),                                  # item 22, sound on/off
    28: ('Vibration', 'Vibration'),                        # item 23
    29: ('Skip', '\u00dcberspringen'),
    30: ('Demo', 'Demo'),                                  # title of screen 59
    31: ('Information', 'Information'),                    # title of screens 25-27, 29, 30
    32: ('Records', 'Rekorde'), 33: ('Levels', 'Level'),
    34: ('Paused', 'Pause'),                               # title of 37, 38, 84, 87
    35: ('More games', 'Mehr Spiele'),                     # item 30; title of 52-54
    36: ('Free content', 'Gratis-Inhalte'),                # item 31 (the row shows emptyLabel)
    37: ('Difficulty', 'Schwierigkeit'),                   # title of screen 73
    38: ('Reset progress', 'Fortschritt l\u00f6schen'),     # item 33
    39: ('Mode', 'Modus'),
    40: ('Language', 'Sprache'),                           # item 35; title of 81
    41: ('Exit', 'Beenden'),                               # item 36
    42: ('failed', 'nicht geschafft'),                     # {0} of string 211 when lost
    43: ('completed', 'geschafft'),                        # {0} of string 211 when won
    44: ('Reset progress?', 'Fortschritt l\u00f6schen?'),      # title of screen 35
    45: ('Progress reset', 'Fortschritt gel\u00f6scht'),       # title of screen 36
    46: ('Spare text 46', 'Ersatztext 46'),
    47: ('Spare text 47', 'Ersatztext 47'),
    # 48, 49: info pages 1 and 2 of screen 86's text box (refreshMenuText)
    48: ('{h}Credits|Made by a small team.', '{h}Mitwirkende|Von einem kleinen Team gemacht.'),
    49: ('{h}Legal|All rights reserved.', '{h}Rechtliches|Alle Rechte vorbehalten.'),
    50: ('Demo version', 'Demoversion'),                   # title of 28, 71; main menu in demo
    51: ('This level is not part of the demo.', 'Dieses Level ist nicht in der Demo.'),
    52: ('Buy the full game to play all twelve levels.',
         'Kaufe das volle Spiel, um alle zw\u00f6lf Level zu spielen.'),
    53: ('Connecting...', 'Verbinde...'),                   # text of screens 25 and 29
    54: ('Spare text 54', 'Ersatztext 54'),
    55: ('|Expert bonuses are doubled.', '|Expertenboni z\u00e4hlen doppelt.'),  # added on 74
    56: ('Journey', 'Reise'),                               # mode 0 name (list row, title)
    57: ('Collector', 'Sammler'),                           # mode 1 name (list row, title)
    58: ('Fly through all twelve levels in a row.', 'Fliege alle zw\u00f6lf Level nacheinander.'),
    59: ('Collect the items before time runs out.', 'Sammle die Dinge, bevor die Zeit abl\u00e4uft.'),
    60: ('Finish the first level to unlock this mode.',
         'Schaffe das erste Level, um diesen Modus freizuschalten.'),
    # 61-65: status line of the options list, 61 + selected row (paintScreen)
    61: ('Left/Right sets the sound volume.', 'Links/Rechts stellt die Lautst\u00e4rke ein.'),
    62: ('Switch the sound on or off.', 'Schalte den Ton ein oder aus.'),
    63: ('Switch the vibration on or off.', 'Schalte die Vibration ein oder aus.'),
    64: ('Lock all levels again.', 'Sperre alle Level wieder.'),
    65: ('Choose the language of the texts.', 'W\u00e4hle die Sprache der Texte.'),
    66: ('Spare text 66', 'Ersatztext 66'),
    # 67-70: difficulty rows (getOptionLabel)
    67: ('Normal', 'Normal'), 68: ('Hard', 'Schwer'), 69: ('Easy', 'Leicht'),
    70: ('Expert', 'Experte'),
    # 71-74: difficulty notes on screen 74 (71 + difficulty)
    71: ('Normal: the usual time bonus.', 'Normal: der \u00fcbliche Zeitbonus.'),
    72: ('Hard: double time bonus, tougher winds.', 'Schwer: doppelter Zeitbonus, st\u00e4rkerer Wind.'),
    73: ('Easy: more time, calmer winds.', 'Leicht: mehr Zeit, ruhiger Wind.'),
    74: ('Expert: no second chances.', 'Experte: keine zweite Chance.'),
    75: ('Are you sure?', 'Bist du sicher?'),              # title of 34, 85
    76: ('Loading...', 'Lade...'),                         # text of the loading screens
    77: ('Please wait', 'Bitte warten'),                   # text of 60, 87
    78: ('Preparing the level', 'Level wird vorbereitet'),  # text of 39
    79: ('Spare text 79', 'Ersatztext 79'),
    80: ('Loading', 'Laden'),                              # title of 39
    81: ('Spare text 81', 'Ersatztext 81'),
    82: ('Difficulty', 'Schwierigkeit'),                   # title of 74
    83: ('About', 'Info'),                                 # title of 86
    84: ('Spare text 84', 'Ersatztext 84'),
    85: ('Spare text 85', 'Ersatztext 85'),
    86: ('Spare text 86', 'Ersatztext 86'),
    87: ('Congratulations!', 'Gl\u00fcckwunsch!'),         # title of 12
    88: ('Options', 'Optionen'),                           # title of 62
    89: ('Game over', 'Spiel vorbei'),                     # title of 19
    138: ('Spare text 138', 'Ersatztext 138'),
    # 163: level list status (getStatsLabel): {0} collected, {1} table 10 target
    163: ('Collected: {0} of {1}', 'Gesammelt: {0} von {1}'),
    # 164: buildStatusText: {0} level name, {1} level description
    164: ('{0}|{1}', '{0}|{1}'),
    # 165: buildStatsText: {0} separator, {1} collected, {2} total of table 10
    165: ('Total collected:{0}{1} of {2}', 'Insgesamt gesammelt:{0}{1} von {2}'),
    190: ('Page {0} of {1}', 'Seite {0} von {1}'),           # page counter of 86
    191: ('Spare text 191', 'Ersatztext 191'),
    192: ('Spare text 192', 'Ersatztext 192'),
    193: ('Open the web page now?', 'Die Webseite jetzt \u00f6ffnen?'),  # text of 52, 78
    194: ('Spare text 194', 'Ersatztext 194'),
    195: ('Spare text 195', 'Ersatztext 195'),
    196: ('{h}Notice|This game uses no network connection unless you open a link.',
          '{h}Hinweis|Dieses Spiel nutzt das Netz nur, wenn du einen Link \u00f6ffnest.'),
    197: ('No lives left. Try again!', 'Keine Leben mehr. Versuch es nochmal!'),  # text of 19
    198: ('Progress', 'Fortschritt'),                      # title of 18
    199: ('Spare text 199', 'Ersatztext 199'),
    200: ('Rating', 'Wertung'),                            # title of the rating panel 22
    201: ('Press 5 to open the menu.', 'Dr\u00fccke 5 f\u00fcr das Men\u00fc.'),  # title screen 8
    # 202: rating text of 9: {0} count, {1} rating label, {2} string 203 or empty
    202: ('Bonus: {0}|Rating: {1}{2}', 'Bonus: {0}|Wertung: {1}{2}'),
    203: ('|New record!', '|Neuer Rekord!'),
    204: ('Time is up!', 'Die Zeit ist um!'),                # HUD message (addDigitsCapped)
    205: ('Time limit passed, no time bonus.', 'Zeitlimit \u00fcberschritten, kein Zeitbonus.'),
    # 206-208: mode 1 result (refreshMenuText): {0} collected, {1} target
    206: ('You collected {0} of {1} items.', 'Du hast {0} von {1} Dingen gesammelt.'),
    207: ('|All items found!', '|Alles gefunden!'),
    208: ('|New record!', '|Neuer Rekord!'),
    # 209, 210: counter texts (buildCounterText), {0} = value
    209: ('Best: {0}', 'Bestwert: {0}'),
    210: ('Total: {0}', 'Gesamt: {0}'),
    211: ('|Level {0}.', '|Level {0}.'),                    # appended to the summary, {0} = 43/42
    212: ('Level completed!', 'Level geschafft!'),
    213: ('Level failed.', 'Level nicht geschafft.'),
    214: ('Record:', 'Rekord:'),                           # mode list 56, caret and number follow
    215: ('Time', 'Zeit'),
    216: ('Bonus', 'Bonus'),
    # 217-221: rating labels, 217 + bucketOf(bonusCount)
    217: ('Poor', 'Schwach'), 218: ('Fair', 'Ordentlich'), 219: ('Good', 'Gut'),
    220: ('Great', 'Sehr gut'), 221: ('Perfect', 'Perfekt'),
    222: ('{0}: {1}', '{0}: {1}'),                          # spinner row, {0} label, {1} value
    223: ('On', 'An'), 224: ('Off', 'Aus'),
    # 225-228: sound levels, 225 + level * 4 / 5
    225: ('Low', 'Leise'), 226: ('Medium', 'Mittel'), 227: ('High', 'Laut'), 228: ('Max', 'Maximal'),
    # 229-252: menu text ids 1..24 (table 0 column 2, string id + 228); 237-240 are gate messages
    228 + TXT_PAUSED: ('The game is paused.', 'Das Spiel ist angehalten.'),
    228 + TXT_QUIT_LEVEL: ('Quit this level and return to the main menu?',
                           'Dieses Level beenden und zum Hauptmen\u00fc?'),
    228 + TXT_EXIT_GAME: ('Do you really want to exit the game?', 'Willst du das Spiel wirklich beenden?'),
    228 + TXT_HELP_PLAY: ('{h}How to play|Fly the balloon from the start to the landing field. '
                          'Winds push it, pickups give more lift, creatures get in the way.',
                          '{h}Spielen|Fliege den Ballon vom Start zum Landeplatz. Der Wind schiebt '
                          'ihn, Extras geben Auftrieb, Wesen st\u00f6ren.'),
    228 + TXT_HELP_KEYS: ('{h}Keys|Arrows or 2, 4, 6, 8 steer. 5 is fire. '
                          'The left soft key pauses the game.',
                          '{h}Tasten|Pfeile oder 2, 4, 6, 8 lenken. 5 ist Feuer. '
                          'Die linke Softtaste h\u00e4lt das Spiel an.'),
    228 + TXT_DEMO_OVER: ('The demo has ended. Buy the full game to play on.',
                          'Die Demo ist zu Ende. Kaufe das volle Spiel, um weiterzuspielen.'),
    228 + TXT_RESET_ASK: ('All unlocked levels and records will be lost.',
                          'Alle freigeschalteten Level und Rekorde gehen verloren.'),
    228 + TXT_RESET_DONE: ('Your progress has been reset.', 'Dein Fortschritt wurde gel\u00f6scht.'),
    228 + TXT_GET_READY: ('Get ready!', 'Mach dich bereit!'),
    228 + TXT_ALL_DONE: ('You have finished all twelve levels!', 'Du hast alle zw\u00f6lf Level geschafft!'),
    # 237-240: HUD message of gate tiles 70-73, 237 + tile - 70 (handleTileEvent)
    237: ('First gate!', 'Erstes Tor!'), 238: ('Second gate!', 'Zweites Tor!'),
    239: ('Third gate!', 'Drittes Tor!'), 240: ('Fourth gate!', 'Viertes Tor!'),
    228 + TXT_BONUS: ('Bonus stage! Take the pickups for fuel, hold fire to rise, fly to the landing field.',
                      'Bonusrunde! Nimm die Extras f\u00fcr Treibstoff, halte Feuer zum Steigen, '
                      'fliege zum Landeplatz.'),
}

EVENT_TEXTS = [('Follow the wind.', 'Folge dem Wind.'),
               ('Mind the creatures.', 'Achte auf die Wesen.'),
               ('Take the pickups.', 'Nimm die Extras.'),
               ('Almost there!', 'Fast geschafft!')]


def all_strings():
    texts = dict(STRINGS)
    # 90-137: level event messages, 90 + table 10 column 2 (= 4 * level) + offset (layoutRowTiles)
    for level in range(LEVELS):
        for k, (en, de) in enumerate(EVENT_TEXTS):
            texts[90 + 4 * level + k] = ('%d: %s' % (level + 1, en), '%d: %s' % (level + 1, de))
    for level, (en, de) in enumerate(LEVEL_NAMES):
        # 139-150 expert (fastMode) names, 151-162 normal names (paintScreen, getOptionLabel)
        texts[139 + level] = ('Level %d: %s (expert)' % (level + 1, en),
                              'Level %d: %s (Experte)' % (level + 1, de))
        texts[151 + level] = ('Level %d: %s' % (level + 1, en), 'Level %d: %s' % (level + 1, de))
        # 166-177 expert and 178-189 normal level descriptions (buildStatusText)
        texts[166 + level] = ('Reach the landing field without help.',
                              'Erreiche den Landeplatz ohne Hilfe.')
        texts[178 + level] = ('Ride the wind to the landing field.',
                              'Reite mit dem Wind zum Landeplatz.')
    # 244-252: menu text ids 16..24 are not used by the flow yet
    for ident in range(244, 253):
        texts[ident] = ('Spare menu text %d' % (ident - 228), 'Ersatz-Men\u00fctext %d' % (ident - 228))
    assert sorted(texts) == list(range(253)), [i for i in range(253) if i not in texts]
    return texts


def strings_file(lang):
    """3 unread bytes, u16 count, records u16 id, u16 len (= whole writeUTF blob), blob."""
    texts = all_strings()
    out = bytearray(b'STR' + u16(253))
    for ident in range(253):                     # ascending ids: the reader only skips forward
        blob = write_utf(texts[ident][lang])
        out += u16(ident) + u16(len(blob)) + blob
    return bytes(out)


# ------------------------------------------------------------------------------------------------
# 8. Fonts: 3 unread bytes, one glyph set, 8 font descriptors padded to 15 bytes. Font 6 is drawn
#    by no text, so it is the one glyph font (type 1) that the *368# viewer (nextFont) shows.
# ------------------------------------------------------------------------------------------------

FACE_PROPORTIONAL, BOLD, SMALL, LARGE = 64, 1, 8, 16

FONTS = [  # (style byte, colour, use)
    (FACE_PROPORTIONAL | BOLD | LARGE, 0x1e2a78, 'titles'),
    (FACE_PROPORTIONAL, 0x000000, 'body text, list rows'),
    (FACE_PROPORTIONAL | BOLD, 0x10306a, 'selected row, soft keys'),
    (FACE_PROPORTIONAL | SMALL, 0x000000, 'small text'),
    (FACE_PROPORTIONAL | BOLD | SMALL, 0x000000, 'small bold text'),
    (FACE_PROPORTIONAL, 0xffffff, 'text on dark ground'),
    None,  # font 6: glyph font, every character of '0'-'9', 'A'-'Z', 'a'-'z' a frame of outfit 73
    (FACE_PROPORTIONAL | SMALL, 0x202020, 'small body text, page counter'),
]


GLYPH_RANGES = ('09', 'AZ', 'az')
GLYPH_OUTFIT = 73
LANGUAGES = ('en', 'de')   # languageList: one override group each


def fnt_file():
    out = bytearray(b'FNT' + u8(1))                      # one glyph set
    # set 0: 2 unread bytes; table A: total, range count, (start, end, frame byte per char);
    # table B empty; one empty override group per installed language
    out += b'\0\0' + s16(sum(ord(b) - ord(a) + 1 for a, b in GLYPH_RANGES)) + u8(len(GLYPH_RANGES))
    for a, b in GLYPH_RANGES:
        out += s16(ord(a)) + s16(ord(b)) + bytes(ord(b) - ord(a) + 1)
    out += s16(0) + bytes(len(LANGUAGES))
    out += u8(len(FONTS))                                # 8 descriptors
    for font in FONTS:
        if font is None:
            # [0] type 1, [1] advance 9 (1 px after each 8-px glyph), [2] 4 px outside the span,
            # [7..8] and [10..11] glyph outfit (LE), [9] no overlay, [12] no table C, [13] set 0
            desc = bytes([1, 9, 4, 0, 0, 0, 0, GLYPH_OUTFIT, 0, 0, GLYPH_OUTFIT, 0, 0, 0, 0])
        else:
            style, colour, _ = font
            # [0] type 0, [1] style, [2..4] RGB, [5] extra spacing, [6] y offset, [7..14] zero
            desc = bytes([0, style, colour >> 16 & 0xff, colour >> 8 & 0xff, colour & 0xff, 0, 0]) + bytes(8)
        out += b'\0\0' + s16(len(desc)) + desc
    return bytes(out)


# ------------------------------------------------------------------------------------------------
# 9. Outfits and images: outfit i has `frames` frames that all show image i, a blank block of
#     the size the code draws it at, filled with one palette colour.
# ------------------------------------------------------------------------------------------------

TL, TR, BL, BR, BC, TC, LC, CC = 20, 24, 36, 40, 33, 17, 6, 3   # MIDP anchors

PALETTE = [(0, 0, 0), (240, 200, 120), (120, 180, 240), (250, 250, 210), (160, 220, 140),
           (230, 140, 140), (200, 160, 230), (250, 220, 90), (140, 220, 220), (220, 220, 220),
           (90, 120, 200), (200, 90, 60), (70, 150, 70), (240, 150, 60), (150, 110, 80),
           (255, 255, 255)]

OUTFITS = {}   # index -> (width, height, frames, anchor, colour index, use)


def outfit(indices, width, height, frames, anchor, colour, use):
    for i in indices:
        OUTFITS[i] = (width, height, frames, anchor, colour, use)


outfit(range(0, 8), 12, 12, 2, CC, 9, 'soft-key arrows (paintSoftKeyIcon), frames 0/1')
outfit([8, 9, 10], 6, 6, 2, CC, 7, 'sparks 8+colour (renderScene), frames 0/1')
outfit([11], 8, 8, 16, CC, 8, 'large particles, frames 4-15 (drawOrbitingSprites)')
outfit([12], 24, 16, 24, CC, 10, 'creature sheet, frames up to 23 (drawEntityFacing)')
outfit([13], 16, 16, 9, BC, 12, 'walker type 23, frames 0-8 (stepWorld)')
outfit([14], 16, 16, 9, BC, 13, 'raised walker type 24, frames 0-8')
outfit([15], 16, 12, 3, CC, 10, 'bird type 17, frames 0-2')
outfit([16], 20, 20, 5, CC, 14, 'type 21 object, frames 0-4 (stepWorld)')
outfit([17], 6, 6, 4, CC, 8, 'small particles, frames 0-3')
outfit([18], 24, 24, 9, CC, 4, 'swaying type 25, frames 0-8 (renderScene)')
outfit([19], 12, 12, 4, CC, 9, 'type 35 puff, frames 0-3 (renderScene)')
outfit(range(20, 28), 8, 8, 1, TL, 9, 'not drawn by the code')
outfit([28], 24, 36, 20, BC, 11, 'character type 0 / icon, frames 0-19 (getDifficultyFrame)')
outfit([29], 24, 36, 36, BC, 13, 'character type 1 / icon, frames 0-35 (blinkFrame)')
outfit([30], 18, 18, 1, BC, 7, 'pickup type 2')
outfit([31], 12, 72, 1, BC, 5, 'gate type 3')
outfit([32], 16, 16, 1, BC, 7, 'collectible type 4 (mode 1)')
outfit([33], 16, 82, 3, BL, 5, 'power bar, frames 0-2 (paintProgress)')
outfit([34], 24, 8, 1, TL, 9, 'track tile, every 24 px (paintProgress)')
outfit([35], 8, 8, 1, TC, 11, 'track marker')
outfit([36], 18, 24, 13, TL, 3, 'score digits, frames 0-9 and 12 (drawScoreBox)')
outfit([37], 32, 32, 6, LC, 6, 'pause panel icon (showPrompt)')
outfit([38], 8, 8, 1, TL, 9, 'not drawn by the code')
outfit([39], 16, 16, 1, CC, 6, 'soft-key icon on the play screen (paintItem)')
outfit([40], 12, 16, 3, CC, 5, 'carried items, frames 0-2 (renderScene)')
outfit([41], 24, 32, 11, CC, 11, 'player, tilt frames 0-10 (renderScene)')
outfit([42, 43], 30, 30, 46, BC, 12, 'riders 40+vehicle, frames 0-45 (updateSpriteAnim)')
outfit([44, 45, 46], 24, 24, 34, BC, 14, 'creatures 44+kind, frames 0-33 (renderScene)')
outfit([47], 36, 36, 4, TL, 4, 'map decorations (drawMap)')
outfit([48], 40, 40, 1, TL, 2, 'background corner top left (drawScreen)')
outfit([49], 40, 40, 1, BL, 2, 'background corner bottom left')
outfit([50], 40, 40, 1, BR, 2, 'background corner bottom right')
outfit([51], 40, 40, 1, TR, 2, 'background corner top right')
outfit([52], 60, 30, 1, BC, 2, 'background piece bottom centre')
outfit([53], 36, 36, 8, TL, 1, 'frame border cells, frames 0-7 (drawFrameBorder)')
outfit([54], 16, 16, 7, CC, 13, 'frame ornaments, frames 0-6 (drawFrameBorder)')
outfit([55, 56], 21, 41, 3, TL, 3, 'selected button bar, frames 0-2 (paintButtonBar)')
outfit([57, 58], 12, 34, 3, TL, 15, 'button bar, frames 0-2')
outfit([59], 540, 77, 2, TL, 8, 'scrolling strips 540 wide, frames 0/1 (drawScreen)')
outfit([60], 16, 16, 2, BC, 7, 'rating markers, frames 0/1 (drawWheelMarkers)')
outfit(range(61, 73), 36, 36, 12, TL, 12, 'tile markers of types 9+ (drawMarker)')
outfit([73], 8, 12, 1, TL, 9, 'glyphs of font 6 (charWidth), frame 0')
outfit(range(74, 77), 8, 8, 1, TL, 9, 'not drawn by the code')
outfit([77], 64, 64, 1, CC, 6, 'sound prompt picture (paintScreen)')
assert sorted(OUTFITS) == list(range(78))


def outfits_file():
    out = bytearray(b'OUT' + u16(78))
    for i in range(78):
        out += u8(0) + u16(i)                    # mode 0 (no rotation), own pixel group
    out += u16(78) + b'\0'                       # outfit count, one unread byte
    for i in range(78):
        w, h, frames, anchor, _, _ = OUTFITS[i]
        # header: palette, anchor, speed, dx, dy, frame width, frame height
        out += s16(0) + s16(anchor) + s16(0) + s16(0) + s16(0) + s16(w) + s16(h)
        out += u16(0)                            # no animation keys: the argument is the frame
        out += u16(frames) + s16(i) * frames     # every frame shows image i
    out += u16(1) + u16(len(PALETTE))            # one palette, no alpha table
    for r, g, b in PALETTE:
        out += bytes([r, g, b])
    out += u16(0)
    return bytes(out)


def images_file():
    out = bytearray(b'IMAGE')                    # 5 unread bytes
    for i in range(78):
        w, h, _, _, colour, _ = OUTFITS[i]
        out += u16(w) + u16(h) + bytes([colour]) * (w * h)
    return bytes(out)


# ------------------------------------------------------------------------------------------------
# 10. Audio: 3 unread bytes, u8 count, per entry flag + 6 bytes + s32 length + WAV payload
# ------------------------------------------------------------------------------------------------

MUSIC = (1, 2, 3)   # tracks started by startMusic
# updateAnimation plays only sounds of channel 1 (the channel the sound prompt and the
# options switch): playDefaultTone's track 0 and the music. The allowMidi byte picks channel 1.
CHANNEL_ONE = (0,) + MUSIC


def silent_wav(samples=800, rate=8000):
    data = b'\x80' * samples                     # 8-bit unsigned PCM silence
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE' + b'fmt ' + struct.pack('<I', 16)
            + fmt + b'data' + struct.pack('<I', len(data)) + data)


def audio_file():
    out = bytearray(b'AUD' + u8(19))
    for i in range(19):
        loop = 1 if i in MUSIC else 0
        priority = 2 if i in MUSIC else 1
        # present, allowMidi, priority, loop, volume, collision, source (-1: own data)
        channel_one = 1 if i in CHANNEL_ONE else 0
        out += bytes([1, channel_one, priority, loop, 100, 0]) + struct.pack('>b', -1)
        wav = silent_wav()
        out += s32(len(wav)) + wav
    return bytes(out)


# ------------------------------------------------------------------------------------------------
# 11. Levels. Layer 0 tile codes as the level build reads them (loadGameDataStep).
# ------------------------------------------------------------------------------------------------

EMPTY, SOLID = 0, 1
RAMP_UP, RAMP_DOWN = 4, 25            # slope shapes: heights 0..5 and 5..0 sixths
RAMP_UP_ALIAS, RAMP_DOWN_ALIAS = 60, 57   # aliases of shapes 4 and 25
WIND_UP, WIND_RIGHT, WIND_LEFT = 32, 33, 39   # 32 + direction - 1 (getDirectionX/Y)
RIG, GOAL = 30, 31                    # rig anchor (bodies 0-9), start/landing tile
COLLECTIBLE, PICKUP, PICKUP_FULL = 65, 66, 90
CREATURES = (67, 68, 69)              # bonus bodies 10-14, kinds 0-2
GATES = (70, 71, 72, 73)              # gates (mode 0, not reduced)
SPAWNS = (86, 87, 88, 89)             # objects from levelSpawnTypes

# Marker values (layer byte = marker type + 1, drawTile, drawMarker)
M_SURFACE, M_SOIL, M_SLOPE, M_TRIM, M_WIND = 1, 5, 3, 6, 8
M_CLOUD, M_FAR_HILL, M_FLAG = 2, 9, 10  # 10 = type 9: drawn as a frame of outfit 61 + rowIndex


class Map:
    def __init__(self, width, height):
        self.w, self.h = width, height
        self.layers = [[0] * (width * height) for _ in range(5)]
        self.objects = []                        # (frame, x, y) decorations, outfit 47

    def set(self, layer, col, row, value):
        self.layers[layer][row * self.w + col] = value

    def get(self, layer, col, row):
        return self.layers[layer][row * self.w + col]

    def tile(self, col, row, value):
        assert self.get(0, col, row) == EMPTY, (col, row)
        self.set(0, col, row, value)

    def ground(self, col, top):
        """Solid column from row `top` to the bottom, with surface and soil markers."""
        for row in range(top, self.h):
            self.set(0, col, row, SOLID)
            self.set(1, col, row, M_SURFACE if row == top else M_SOIL)

    def encode(self):
        out = bytearray(u8(self.w) + u8(self.h))
        for layer in self.layers:
            i = 0
            while i < len(layer):
                run = 1
                while i + run < len(layer) and layer[i + run] == layer[i]:
                    run += 1
                out += u8(layer[i]) + varint(run)
                i += run
        self.objects.sort(key=lambda o: o[1])    # the decoration walk expects ascending x
        out += u8(len(self.objects))
        for frame, x, y in self.objects:
            out += struct.pack('>b', frame) + s16(x) + s16(y)
        out += u8(0)                             # no path points
        return bytes(out)


def varint(n):
    """Run length, 7 bits per byte, most significant group first, high bit = more follows."""
    groups = [n & 0x7f]
    n >>= 7
    while n:
        groups.append(n & 0x7f)
        n >>= 7
    groups.reverse()
    return bytes([g | 0x80 for g in groups[:-1]] + [groups[-1]])


def main_stage(level):
    """Start on the left, landing field on the right, every rule of the game on the way."""
    w, h, base = 40 + 2 * level, 14, 11           # base: surface row of flat ground
    m = Map(w, h)
    surface = [base] * w
    hill = (11, 14)                               # a hill one row high, ramps at both ends
    for c in range(hill[0], hill[1] + 1):
        surface[c] = base - 1
    pit = (9, 10) if level >= 2 else None         # a pit without ground before the hill: fall = a lost life
    for c in range(w):
        if pit and pit[0] <= c <= pit[1]:
            continue
        m.ground(c, surface[c])
    # ramps up and down the hill (the alias codes on odd levels)
    up, down = (RAMP_UP_ALIAS, RAMP_DOWN_ALIAS) if level % 2 else (RAMP_UP, RAMP_DOWN)
    for c, code in ((hill[0], up), (hill[1], down)):
        m.set(0, c, surface[c], code)
        m.set(1, c, surface[c], M_SLOPE)
    # start: rig anchor with five free rows above, the start character one tile to the left
    m.tile(3, base - 1, RIG)
    # landing field near the right edge, marked with trim and a flag marker; the first level is
    # short: its landing field is on top of the hill, its gates lie before it
    g = 12 if level == 0 else w - 4
    m.tile(g, surface[g] - 1, GOAL)
    m.set(2, g, surface[g] - 1, M_TRIM)
    m.set(2, g, surface[g] - 2, M_FLAG)
    # an updraft over the pit (or over flat ground on the first levels) and a wind band aloft
    shaft = pit[0] if pit else 20
    for row in range(4, base):
        for c in (shaft, shaft + 1):
            m.tile(c, row, WIND_UP)
            m.set(2, c, row, M_WIND)
    for c in range(24, min(34, w - 6)):
        m.tile(c, 2, WIND_RIGHT)
        m.set(2, c, 2, M_WIND)
    if level >= 6:                                # a head wind on the later levels
        for c in range(6, 10):
            m.tile(c, 3, WIND_LEFT)
            m.set(2, c, 3, M_WIND)
    # pickups in the air, one full pickup: four rows above the ground, which the wheels (bodies 2
    # and 3, stepWorld pickup test, reach of 73728 above their radius) touch only with a jump
    for c in (8, 17, 27):
        m.tile(c, base - 4, PICKUP)
    m.tile(30, base - 4, PICKUP_FULL)
    # mode-1 collectibles: target + 2 along the way, two rows above the ground
    spots = [c for c in range(5, w - 6) if c not in (shaft, shaft + 1, hill[0], hill[1])]
    count = level_target(level) + 2
    for k in range(count):
        c = spots[(k * len(spots)) // count]
        m.tile(c, surface[c] - 2 - (k % 2), COLLECTIBLE)
    # creatures on the ground (at most five become bodies 10-14)
    for k in range(1 + level // 4):
        c = 16 + 6 * k
        if m.get(0, c, surface[c] - 1) == EMPTY and surface[c] == base:
            m.tile(c, surface[c] - 1, CREATURES[k % 3])
    # gates: at most four, numbered left to right, all before the landing field
    for k, c in enumerate((6, 10) if level == 0 else (12, 23, 29, 35)):
        if c < w - 6 and m.get(0, c, surface[c] - 1) == EMPTY:
            m.tile(c, surface[c] - 1, GATES[k])
    # objects from the level's spawn types
    for k, c in enumerate((7, 19, 26, 33)):
        if m.get(0, c, surface[c] - 1) == EMPTY:
            m.tile(c, surface[c] - 1, SPAWNS[k])
    # background: clouds (layer 3) and far hills (layer 4), drawn behind at half scroll
    for c in range(0, w, 7):
        m.set(3, c, 1 + c % 3, M_CLOUD)
        m.set(4, c, 8, M_FAR_HILL)
    # decorations (outfit 47) standing on the ground
    for k, c in enumerate(range(1, w - 1, 9)):
        m.objects.append((k % 4, c * 36, surface[c] * 36 - 36))
    return m


def alternate_stage(level):
    """The bonus stage: the balloon drifts right (stepWorld tops body 1's speed up), the fire key
    drops ballast (body 0 gets lighter) while the tank has fuel, and fastMode pushes every body
    down in the upper half of the map, so the flight stays in the lower half. A pickup beside the
    start fills the tank; more lie along the way; the landing field is on the right."""
    w, h = 40 + 2 * level, 20
    m = Map(w, h)
    ground = h - 2                                # flat ground
    for c in range(w):
        m.ground(c, ground)
    m.tile(3, h - 4, RIG)                         # body 0 at the top of this row, body 1 4 rows up
    m.tile(3, h - 5, PICKUP)                      # at body 0: the tank fills at the start
    for k, c in enumerate(range(9, w - 6, 7)):    # more fuel along the way, on the ground and high
        m.tile(c, h - 8 if k % 2 else h - 3, PICKUP)
    g = w - 4
    m.tile(g, ground - 1, GOAL)
    m.set(2, g, ground - 1, M_TRIM)
    m.set(2, g, ground - 2, M_FLAG)
    for row in range(h - 9, h - 5):               # an updraft
        m.tile(20, row, WIND_UP)
        m.set(2, 20, row, M_WIND)
    m.tile(24, ground - 1, SPAWNS[0])        # spawn tile: always object 25 on this stage
    for c in range(0, w, 7):
        m.set(3, c, 1 + c % 3, M_CLOUD)
    return m


def levels_files():
    stages = []
    for level in range(LEVELS):                   # stage = level * 2 + (alternate ? 1 : 0)
        stages.append(main_stage(level).encode())
        stages.append(alternate_stage(level).encode())
    files = []
    for k in range(4):
        out = bytearray()
        for chunk in stages[6 * k: 6 * k + 6]:
            assert len(chunk) <= 83160
            out += u16(len(chunk)) + chunk
        out += u16(0)                             # end of the chunk list
        files.append(bytes(out))
    return files


# ------------------------------------------------------------------------------------------------
# 12. /$check: s16 string id (-1 ends), s8 count, count x (s8 mode, u8 layout, s8 font [, s8 font])
#     Layout bytes name the LayoutConfig text limits runCheck reads: the slot
#     at that 0-based position of the portrait branch. 2 titleRect (title text in the top bar),
#     50 popupLabelRect (label in a list row), 108 noticeRect (the 196-wide text box of the
#     notice and the menu texts), 49 popupItemRect (one 196x25 row, the status line).
# ------------------------------------------------------------------------------------------------

LAY_TITLE, LAY_LABEL, LAY_TEXT, LAY_NOTICE, LAY_STATUS = 2, 50, 108, 108, 49


def check_file():
    titles = [30, 31, 34, 35, 37, 40, 44, 45, 50, 56, 57, 75, 80, 82, 83, 87, 88, 89, 198, 200]
    titles += list(range(139, 163)) + [204] + list(range(237, 241))   # with the HUD messages
    labels = list(range(5, 42)) + [67, 68, 69, 70] + list(range(215, 229))
    texts = [0, 1, 2, 3, 4, 48, 49, 51, 52, 53, 55, 60] + list(range(71, 75)) + \
        [193, 197, 201, 202, 205, 206, 211, 212, 213] + list(range(229, 237)) + [241, 242, 243]
    status = [58, 59, 61, 62, 63, 64, 65, 163, 164, 165, 209, 210]
    entries = {}
    for i in titles:
        entries.setdefault(i, []).append((0, LAY_TITLE, 0))
    for i in labels:
        entries.setdefault(i, []).extend([(0, LAY_LABEL, 1), (0, LAY_LABEL, 2)])
    for i in texts:
        entries.setdefault(i, []).append((1, LAY_TEXT, 7, 1))     # body font 7, header font 1
    entries.setdefault(196, []).append((1, LAY_NOTICE, 7, 1))
    for i in status:
        entries.setdefault(i, []).append((2, LAY_STATUS, 1, 1))   # bounded, one line, truncated
    out = bytearray()
    for ident in sorted(entries):
        out += s16(ident) + struct.pack('>b', len(entries[ident]))
        for e in entries[ident]:
            out += struct.pack('>bB', e[0], e[1]) + b''.join(struct.pack('>b', f) for f in e[2:])
    out += s16(-1)
    return bytes(out)


# ------------------------------------------------------------------------------------------------

def main():
    os.makedirs(OUT, exist_ok=True)
    menu_tables, game_tables = build_tables()
    save('db', db_file(0, menu_tables))
    save('dbgame', db_file(len(menu_tables), game_tables))
    save('piupen', strings_file(0))
    save('piupde', strings_file(1))
    save('fnt', fnt_file())
    save('outfits', outfits_file())
    save('images', images_file())
    save('audio', audio_file())
    for k, data in enumerate(levels_files()):
        save('levels%d' % k, data)
    save('$check', check_file())
    for name in ('db', 'dbgame', 'fnt'):          # read with one read() into dataBlob
        assert os.path.getsize(os.path.join(OUT, name)) <= 83160


if __name__ == '__main__':
    main()
