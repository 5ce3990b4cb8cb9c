#!/usr/bin/env python3
"""Writes the game's resources: Data.dat and sb beside GameCanvas, and the blank sprite sheets
/Z/MMM.png (menus, clear) and /Z/jMMM.png (race, a pale veil that shows where sprites are). Run it from the project root after editing it."""
import os, struct, zlib

OUT = 'src/main/resources/'

# Five groups of 76 strings, one per language. "@" ends a line, "&N" is labels[N - 1].
KEYS = ['0', '.1', 'ABC2', 'DEF3', 'GHI4', 'JKL5', 'MNO6', 'PQRS7', 'TUV8', 'WXYZ9']
CHARS = '.ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789'
LANGUAGES = [
    ('English', ['Race', 'Cup', 'Best times', 'Settings', 'Help', 'About', 'Exit'],
     ['Controls', 'Items'],
     ['Up: speed @Down: brake @Left, right: steer @Fire: use item @Back: pause @A cup is three races with 4, 2, 1 and 0 points. Win it to open tracks and the next cup.',
      'Drive through a box for an item, then fire it. @Boost: a burst of speed @Missile: hits a car ahead @Lightning: shrinks the others @Shield: guards you once @Bomb: left behind you @Pads speed you up. Jump the gaps!',
      'Kart race @Version 1.0 @Four drivers, twelve tracks and three cups. @Best times, cups and settings are kept on the phone. @Made for 128x128 screens.'],
     ['Continue', 'Quit race', 'Main menu'], ['Language', 'Vibration', 'Sound'],
     ['Off', 'Low', 'Medium', 'High'], ['Off', 'On'], 'Start', ['Select', 'Back'], 'Fire',
     ['Meadow &1', 'Coast &1', 'Canyon &1'], ['New cup', 'Standings'],
     ['Bronze cup', 'Silver cup', 'Gold cup'], 'Race &1', 'New best time!',
     ['Cup lost', 'Cup won!', 'Next cup open', 'New tracks open', 'Bonus track open']),
    ('Deutsch', ['Rennen', 'Pokal', 'Bestzeiten', 'Optionen', 'Hilfe', 'Info', 'Ende'],
     ['Steuerung', 'Extras'],
     ['Oben: Gas @Unten: Bremse @Links, rechts: lenken @Feuer: Extra @Zur\xfcck: Pause @Ein Pokal hat drei Rennen mit 4, 2, 1 und 0 Punkten. Ein Sieg \xf6ffnet Strecken und den n\xe4chsten Pokal.',
      'Fahr durch eine Kiste f\xfcr ein Extra und feuere es ab. @Turbo: mehr Tempo @Rakete: trifft ein Auto vor dir @Blitz: schrumpft die anderen @Schild: sch\xfctzt einmal @Bombe: bleibt hinter dir @Felder geben Tempo. Spring \xfcber L\xfccken!',
      'Kartrennen @Version 1.0 @Vier Fahrer, zw\xf6lf Strecken und drei Pokale. @Bestzeiten, Pokale und Optionen bleiben im Telefon. @F\xfcr 128x128-Bildschirme.'],
     ['Weiter', 'Rennen beenden', 'Hauptmen\xfc'], ['Sprache', 'Vibration', 'Ton'],
     ['Aus', 'Leise', 'Mittel', 'Laut'], ['Aus', 'An'], 'Start', ['W\xe4hlen', 'Zur\xfcck'], 'Feuer',
     ['Wiese &1', 'K\xfcste &1', 'Schlucht &1'], ['Neuer Pokal', 'Tabelle'],
     ['Bronzepokal', 'Silberpokal', 'Goldpokal'], 'Rennen &1', 'Neue Bestzeit!',
     ['Pokal verloren', 'Pokal gewonnen!', 'N\xe4chster Pokal frei', 'Neue Strecken frei', 'Bonusstrecke frei']),
    ('Fran\xe7ais', ['Course', 'Coupe', 'Records', 'Options', 'Aide', 'Infos', 'Quitter'],
     ['Commandes', 'Objets'],
     ['Haut: acc\xe9l\xe9rer @Bas: freiner @Gauche, droite: tourner @Feu: objet @Retour: pause @Une coupe a trois courses \xe0 4, 2, 1 et 0 points. La gagner ouvre des pistes et la coupe suivante.',
      'Passe dans une caisse pour un objet, puis tire. @Turbo: plus de vitesse @Missile: touche une voiture devant @\xc9clair: r\xe9tr\xe9cit les autres @Bouclier: prot\xe8ge une fois @Bombe: reste derri\xe8re toi @Les dalles acc\xe9l\xe8rent. Saute les trous!',
      'Course de karts @Version 1.0 @Quatre pilotes, douze pistes et trois coupes. @Records, coupes et options restent dans le t\xe9l\xe9phone. @Pour \xe9crans 128x128.'],
     ['Continuer', 'Abandonner', 'Menu'], ['Langue', 'Vibreur', 'Son'],
     ['Non', 'Bas', 'Moyen', 'Fort'], ['Non', 'Oui'], 'D\xe9part', ['Choisir', 'Retour'], 'Feu',
     ['Pr\xe9 &1', 'C\xf4te &1', 'Canyon &1'], ['Nouvelle coupe', 'Classement'],
     ['Coupe bronze', 'Coupe argent', 'Coupe or'], 'Course &1', 'Nouveau record!',
     ['Coupe perdue', 'Coupe gagn\xe9e!', 'Coupe suivante ouverte', 'Nouvelles pistes', 'Piste bonus ouverte']),
    ('Espa\xf1ol', ['Carrera', 'Copa', 'R\xe9cords', 'Opciones', 'Ayuda', 'Info', 'Salir'],
     ['Controles', 'Objetos'],
     ['Arriba: acelerar @Abajo: frenar @Izq., der.: girar @Fuego: objeto @Atr\xe1s: pausa @Una copa son tres carreras con 4, 2, 1 y 0 puntos. Ganarla abre pistas y la copa siguiente.',
      'Pasa por una caja para un objeto y disp\xe1ralo. @Turbo: m\xe1s velocidad @Misil: da a un coche delante @Rayo: encoge a los dem\xe1s @Escudo: protege una vez @Bomba: queda detr\xe1s @Las placas aceleran. \xa1Salta los huecos!',
      'Carrera de karts @Versi\xf3n 1.0 @Cuatro pilotos, doce pistas y tres copas. @R\xe9cords, copas y opciones quedan en el tel\xe9fono. @Para pantallas de 128x128.'],
     ['Seguir', 'Dejar carrera', 'Men\xfa'], ['Idioma', 'Vibraci\xf3n', 'Sonido'],
     ['No', 'Bajo', 'Medio', 'Alto'], ['No', 'S\xed'], 'Salida', ['Elegir', 'Atr\xe1s'], 'Fuego',
     ['Prado &1', 'Costa &1', 'Ca\xf1\xf3n &1'], ['Nueva copa', 'Clasificaci\xf3n'],
     ['Copa bronce', 'Copa plata', 'Copa oro'], 'Carrera &1', '\xa1Nuevo r\xe9cord!',
     ['Copa perdida', '\xa1Copa ganada!', 'Copa siguiente abierta', 'Pistas nuevas', 'Pista extra abierta']),
    ('Italiano', ['Gara', 'Coppa', 'Record', 'Opzioni', 'Aiuto', 'Info', 'Esci'],
     ['Comandi', 'Oggetti'],
     ['Su: accelera @Gi\xf9: frena @Sinistra, destra: sterza @Fuoco: oggetto @Indietro: pausa @Una coppa \xe8 di tre gare con 4, 2, 1 e 0 punti. Vincerla apre piste e la coppa dopo.',
      'Passa in una cassa per un oggetto, poi sparalo. @Turbo: pi\xf9 velocit\xe0 @Missile: colpisce chi \xe8 davanti @Fulmine: rimpicciolisce gli altri @Scudo: protegge una volta @Bomba: resta dietro di te @Le piastre accelerano. Salta i buchi!',
      'Gara di kart @Versione 1.0 @Quattro piloti, dodici piste e tre coppe. @Record, coppe e opzioni restano nel telefono. @Per schermi 128x128.'],
     ['Continua', 'Lascia gara', 'Menu'], ['Lingua', 'Vibrazione', 'Suono'],
     ['No', 'Basso', 'Medio', 'Alto'], ['No', 'S\xec'], 'Via', ['Scegli', 'Indietro'], 'Fuoco',
     ['Prato &1', 'Costa &1', 'Canyon &1'], ['Nuova coppa', 'Classifica'],
     ['Coppa bronzo', 'Coppa argento', 'Coppa oro'], 'Gara &1', 'Nuovo record!',
     ['Coppa persa', 'Coppa vinta!', 'Coppa dopo aperta', 'Nuove piste', 'Pista bonus aperta']),
]
DRIVERS = ['Max', 'Lena', 'Rico', 'Yuki']


def strings(lang):
    name, menu, topics, pages, pause, settings, sound, vibra, start, softkeys, fire, groups, \
        running, cups, race, best, cup_end = lang
    s = [''] * 5 + menu + ['&%d' % i for i in range(1, 8)] + [''] * 4 + topics + pages + pause
    s += settings + sound + vibra + [start, ''] + softkeys + [fire] + groups + DRIVERS + running
    s += cups + [race, best] + cup_end + [CHARS] + KEYS + ['']
    assert len(s) == 76, len(s)
    return s


def sprite_table(frames):
    """4 skipped bytes, a 32-bit frame count, then 12 bytes a frame, all cut from the sheet."""
    b = bytearray(8)
    struct.pack_into('<I', b, 4, len(frames))
    for w, h, ox, oy in frames:
        b += struct.pack('<HHHHhh', 0x8000, 0, w, h, ox, oy)
    return b


# Menu frames 0-37 as (width, height, anchor x, anchor y).
MENU = ([(16, 16, 8, 8)] + [(24, 24, 12, 12)] * 4 + [(16, 16, 0, 0)] * 4 + [(6, 8, 0, 0)] * 10
        + [(3, 8, 0, 0), (6, 8, 0, 0), (6, 8, 0, 0)] + [(40, 7, 0, 0)] * 3 + [(8, 8, 4, 4)] * 2
        + [(16, 16, 0, 0), (128, 16, 64, 0), (80, 10, 40, -3), (56, 6, 0, -7)] + [(64, 40, 0, 0)] * 3
        + [(64, 32, 0, 0)] * 2 + [(100, 60, 0, 0)] * 2)
assert len(MENU) == 38


def car(r):
    """A car part's size at size step r, 0 the nearest."""
    return 26 - 3 * r, 16 - 2 * r


def bottom(w, h):
    return w, h, w // 2, h


# Race frames 0-157, as drawObject, drawTrackItem and the race part of paint use them.
RACE = [None] * 158
for i in range(8):                                  # driver and speed overlays
    RACE[i] = bottom(12 - i, 8 - i // 2)
for i in range(8, 21):                              # skid marks
    RACE[i] = bottom(car(min(i - 8, 6))[0], 4)
for r in range(7):
    RACE[11 + r] = bottom(car(r)[0], 6)             # body bottoms
    RACE[16 + r] = bottom(car(r)[0], 4)             # shadows
    RACE[67 + r] = bottom(car(r)[0] + 4, car(r)[1] + 4)   # shields
    for sign in (74, 81, 88):                       # roadside signs
        RACE[sign + r] = bottom(12 - r, 20 - 2 * r)
    RACE[120 + r] = (20 - 2 * r, 14 - r, 0, 14 - r)       # item boxes, left edge anchored
    RACE[127 + r] = bottom(10 - r, 10 - r)          # bombs
    RACE[134 + r] = bottom(8 - r // 2, 12 - r)      # missiles
    RACE[141 + r] = bottom(16 - r, 10)              # hit stars
for kind in range(4):                               # car bodies: five steering frames, then six sizes
    for j in range(11):
        RACE[23 + kind * 11 + j] = bottom(*car(max(0, j - 4)))
RACE[15] = bottom(10, 6)                            # boost flame
for i in range(95, 98):
    RACE[i] = (114, 24, 0, 0)                       # skies
for i in range(98, 120):
    RACE[i] = (10, 10, 0, 0) if i < 102 else (12, 10, 0, 0) if i < 107 else (6, 8, 0, 0)
RACE[117] = RACE[119] = (3, 8, 0, 0)                # separators
for i in range(148, 154):
    RACE[i] = bottom(24, 16)                        # crashes
RACE[154] = RACE[155] = (4, 6, 2, 3)                # progress markers
RACE[156] = RACE[157] = (40, 20, 20, 10)            # start lights
assert None not in RACE

# Per car kind (the drivers): steering step, lateral speed limit, top speed / 64, and the
# acceleration at standstill and at top speed, as the driver screen's stat bars suggest.
KINDS = [(600, 2600, 34, 120, 16), (440, 2000, 39, 80, 10), (450, 2100, 37, 120, 14),
         (580, 2500, 33, 96, 12)]


def cars():
    b = bytearray()
    for steer, limit, count, start, end in KINDS:
        b += struct.pack('<HH', steer, limit)
    for steer, limit, count, start, end in KINDS:
        b += bytes(start - (start - end) * i // (count - 1) for i in range(count)) + bytes(65 - count)
    return b


# The nine stored tracks: sky style, road width, and per segment its tile flags, its curve and
# its objects: (60, position, offset, value, length) a jump, (61, position, left, width, length)
# a boost pad, (62, position, left) an item box. Segment 0 has curve 0.
BOXES = [(62, 160, -40), (62, 160, -10), (62, 160, 20)]
PAD = [(61, 96, -15, 30, 24)]


def jump(value):
    return [(60, 120, 0, value, 40)]


def track(style, width, flags, curves, objects):
    return style, width, list(zip(flags, curves, objects))


TRACKS = [
    track(0, 100, [0x00, 0x00, 0x01, 0x00, 0x03, 0x20], [0, 8, 0, -9, -6, 4], [[], BOXES, PAD, [], jump(0), []]),
    track(0, 96, [0x90, 0x80, 0x82, 0x80, 0x84, 0x80], [0, -8, 6, 0, 9, -5], [[], BOXES, PAD, [], jump(0), []]),
    track(1, 100, [0x50, 0x40, 0x45, 0x40, 0x42, 0x40], [0, 6, -10, 0, 8, -4], [[], BOXES, PAD, BOXES, jump(0), []]),
    track(0, 104, [0x00, 0x20, 0x20, 0x03, 0x21, 0x00], [0, 9, -4, -9, 5, 0], [[], BOXES, PAD, [], jump(1), []]),
    track(1, 92, [0x10, 0x00, 0x05, 0xa0, 0x00, 0x00], [0, -9, 9, 0, -7, 6], [[], BOXES, PAD, BOXES, jump(1), []]),
    track(0, 96, [0x01, 0x21, 0x00, 0x20, 0x01, 0x00], [0, 10, -6, -10, 0, 7], [[], BOXES, PAD, [], jump(1), []]),
    track(1, 92, [0x50, 0x40, 0x42, 0x40, 0x45, 0x40], [0, -10, 0, 10, -7, 7], [[], BOXES, PAD, BOXES, jump(0), []]),
    track(2, 100, [0x18, 0x00, 0x00, 0x00, 0x00, 0x00], [0, 7, -9, 9, -6, 0], [[], BOXES, PAD, [], jump(0), []]),
    track(2, 92, [0x18, 0x21, 0x00, 0x01, 0x20, 0x00], [0, -9, 10, -6, 8, -4], [[], BOXES, PAD, BOXES, jump(0), []]),
]


def tracks():
    b = bytearray()
    for style, width, segments in TRACKS:
        b += bytes([style, width, 0])
        for i, (flags, curve, objects) in enumerate(segments):
            b += bytes([flags])
            for o in objects:
                b += bytes(v & 0xff for v in o)
            b += bytes([segments[i + 1][1] & 0xff if i + 1 < len(segments) else 127])
    return b


def png(width, height, rgba):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes(rgba) * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def main():
    data = bytearray()
    for lang in LANGUAGES:
        for s in strings(lang):
            data += s.encode('latin-1') + b'\0'
    for lang in LANGUAGES:
        data += lang[0].encode('latin-1') + b'\0'
    assert len(data) <= 6053, len(data)
    data += bytes(6053 - len(data)) + sprite_table(MENU)
    assert len(data) <= 6634
    data += bytes(6634 - len(data)) + sprite_table(RACE)
    assert len(data) <= 8655
    data += bytes(8655 - len(data)) + cars() + tracks()
    with open(OUT + 'app/engine/Data.dat', 'wb') as f:
        f.write(data)
    with open(OUT + 'app/engine/sb', 'wb') as f:
        f.write(bytes(213 + 19 + 22 + 33 + 34))
    with open(OUT + 'Z/MMM.png', 'wb') as f:
        f.write(png(128, 128, (0, 0, 0, 0)))
    with open(OUT + 'Z/jMMM.png', 'wb') as f:
        f.write(png(128, 128, (255, 255, 255, 96)))


if __name__ == '__main__':
    os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '../../..'))
    main()
