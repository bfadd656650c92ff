# Placeholder art and page archives for the backend stand-in (replaces the real server's artwork, .wmk and media files).
import io
import struct
import zipfile
import zlib


def png(w, h, colors):
    """A w x h RGB PNG: one solid colour, or equal vertical stripes when several are given."""
    row = b'\x00' + b''.join(bytes(colors[x * len(colors) // w]) for x in range(w))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


def rgb(colorcode, shade=1.0):
    """'#rrggbb' scaled by shade (clamped), e.g. rgb('#e74c3c', 0.5)."""
    c = colorcode.lstrip('#')
    return tuple(min(255, int(int(c[i:i + 2], 16) * shade)) for i in (0, 2, 4))


def mp3():
    """About half a second of silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono)."""
    return (b'\xff\xfb\x90\xc4' + bytes(413)) * 20


def wmk(colorcode, page, mm, audio):
    """One page archive: entries STORED, panel commands (top and bottom halves), the English page,
    the Myanmar page when mm, and on page 1 of an audio episode a 4-frame sprite sheet over panel 1
    and a sound played twice on panel 1."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w', zipfile.ZIP_STORED) as z:
        z.writestr('command.txt', '1,1000,1000,1,2&2,1000,2,1,2')
        z.writestr('page_eng.png', png(320, 480, [rgb(colorcode, 0.6 + 0.15 * (page % 4))]))
        if mm:
            z.writestr('page_mm.png', png(320, 480, [rgb(colorcode, 0.3 + 0.15 * (page % 4))]))
        if audio and page == 1:
            z.writestr('ani1_4_0.1_2.png', png(256, 64, [(255, 0, 0), (0, 255, 0), (0, 0, 255), (255, 255, 0)]))
            z.writestr('sound1_1.mp3', mp3())
    return buf.getvalue()


VIDEO = b'\x00\x00\x00\x14ftypmp42\x00\x00\x00\x00mp42'
