#!/usr/bin/env python3
"""Writes the game's resources: Data.dat and sb beside GameCanvas, and the blank sprite sheets
/Z/MMM.png (menus) and /Z/jMMM.png (race). Run it from the project root after editing it."""
import os, struct, zlib

OUT = 'src/main/resources/'

# Five groups of 76 strings, one per language. "@" ends a line, "&N" is labels[N - 1].
KEYS = ['0', '.1', 'ABC2', 'DEF3', 'GHI4', 'JKL5', 'MNO6', 'PQRS7', 'TUV8', 'WXYZ9']
CHARS = '.ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789'
LANGUAGES = [
    ('English', ['Race', 'Cup', 'Best times', 'Settings', 'Help', 'About', 'Exit'],
     ['Controls', 'Items'],
     ['Up: speed @Down: brake @Left, right: steer @Fire: use item @Back: pause',
      'Drive through a box for an item: boost, missile, lightning, shield or bomb. Pads speed you up. Jump the gaps!',
      'Kart race @Version 1.0'],
     ['Continue', 'Quit race', 'Main menu'], ['Language', 'Vibration', 'Sound'],
     ['Off', 'Low', 'Medium', 'High'], ['Off', 'On'], 'Start', ['Select', 'Back'], 'Fire',
     ['Meadow &1', 'Coast &1', 'Canyon &1'], ['New cup', 'Standings'],
     ['Bronze cup', 'Silver cup', 'Gold cup'], 'Race &1', 'New best time!',
     ['Cup lost', 'Cup won!', 'Next cup open', 'New tracks open', 'Bonus track open']),
    ('Deutsch', ['Rennen', 'Pokal', 'Bestzeiten', 'Optionen', 'Hilfe', 'Info', 'Ende'],
     ['Steuerung', 'Extras'],
     ['Oben: Gas @Unten: Bremse @Links, rechts: lenken @Feuer: Extra @Zur\xfcck: Pause',
      'Fahr durch eine Kiste f\xfcr ein Extra: Turbo, Rakete, Blitz, Schild oder Bombe. Felder geben Tempo. Spring \xfcber L\xfccken!',
      'Kartrennen @Version 1.0'],
     ['Weiter', 'Rennen beenden', 'Hauptmen\xfc'], ['Sprache', 'Vibration', 'Ton'],
     ['Aus', 'Leise', 'Mittel', 'Laut'], ['Aus', 'An'], 'Start', ['W\xe4hlen', 'Zur\xfcck'], 'Feuer',
     ['Wiese &1', 'K\xfcste &1', 'Schlucht &1'], ['Neuer Pokal', 'Tabelle'],
     ['Bronzepokal', 'Silberpokal', 'Goldpokal'], 'Rennen &1', 'Neue Bestzeit!',
     ['Pokal verloren', 'Pokal gewonnen!', 'N\xe4chster Pokal frei', 'Neue Strecken frei', 'Bonusstrecke frei']),
    ('Fran\xe7ais', ['Course', 'Coupe', 'Records', 'Options', 'Aide', 'Infos', 'Quitter'],
     ['Commandes', 'Objets'],
     ['Haut: acc\xe9l\xe9rer @Bas: freiner @Gauche, droite: tourner @Feu: objet @Retour: pause',
      'Passe dans une caisse pour un objet: turbo, missile, \xe9clair, bouclier ou bombe. Les dalles acc\xe9l\xe8rent. Saute les trous!',
      'Course de karts @Version 1.0'],
     ['Continuer', 'Abandonner', 'Menu'], ['Langue', 'Vibreur', 'Son'],
     ['Non', 'Bas', 'Moyen', 'Fort'], ['Non', 'Oui'], 'D\xe9part', ['Choisir', 'Retour'], 'Feu',
     ['Pr\xe9 &1', 'C\xf4te &1', 'Canyon &1'], ['Nouvelle coupe', 'Classement'],
     ['Coupe bronze', 'Coupe argent', 'Coupe or'], 'Course &1', 'Nouveau record!',
     ['Coupe perdue', 'Coupe gagn\xe9e!', 'Coupe suivante ouverte', 'Nouvelles pistes', 'Piste bonus ouverte']),
    ('Espa\xf1ol', ['Carrera', 'Copa', 'R\xe9cords', 'Opciones', 'Ayuda', 'Info', 'Salir'],
     ['Controles', 'Objetos'],
     ['Arriba: acelerar @Abajo: frenar @Izq., der.: girar @Fuego: objeto @Atr\xe1s: pausa',
      'Pasa por una caja para un objeto: turbo, misil, rayo, escudo o bomba. Las placas aceleran. \xa1Salta los huecos!',
      'Carrera de karts @Versi\xf3n 1.0'],
     ['Seguir', 'Dejar carrera', 'Men\xfa'], ['Idioma', 'Vibraci\xf3n', 'Sonido'],
     ['No', 'Bajo', 'Medio', 'Alto'], ['No', 'S\xed'], 'Salida', ['Elegir', 'Atr\xe1s'], 'Fuego',
     ['Prado &1', 'Costa &1', 'Ca\xf1\xf3n &1'], ['Nueva copa', 'Clasificaci\xf3n'],
     ['Copa bronce', 'Copa plata', 'Copa oro'], 'Carrera &1', '\xa1Nuevo r\xe9cord!',
     ['Copa perdida', '\xa1Copa ganada!', 'Copa siguiente abierta', 'Pistas nuevas', 'Pista extra abierta']),
    ('Italiano', ['Gara', 'Coppa', 'Record', 'Opzioni', 'Aiuto', 'Info', 'Esci'],
     ['Comandi', 'Oggetti'],
     ['Su: accelera @Gi\xf9: frena @Sinistra, destra: sterza @Fuoco: oggetto @Indietro: pausa',
      'Passa in una cassa per un oggetto: turbo, missile, fulmine, scudo o bomba. Le piastre accelerano. Salta i buchi!',
      'Gara di kart @Versione 1.0'],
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
    data += bytes(6634 - len(data))
    with open(OUT + 'app/engine/Data.dat', 'wb') as f:
        f.write(data)
    with open(OUT + 'app/engine/sb', 'wb') as f:
        f.write(bytes(213 + 19 + 22 + 33 + 34))
    with open(OUT + 'Z/MMM.png', 'wb') as f:
        f.write(png(128, 128, (0, 0, 0, 0)))


if __name__ == '__main__':
    os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '../../..'))
    main()
