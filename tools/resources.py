"""Packages the manifest, res and assets with Debian's aapt into target/resources.apk for Robolectric,
renumbered so that drawables start at 0x7f010000 and mipmaps at 0x7f020000, as the hand-written
ae.lormevo.mobile.R and ae.lormevo.pulse.R give them, and points Robolectric at it."""
import os, struct, subprocess, sys, zipfile

base, out = sys.argv[1], sys.argv[2]
apk, tmp = os.path.join(out, 'resources.apk'), os.path.join(out, 'aapt.apk')
main = os.path.join(base, 'src', 'main')
subprocess.check_call(['aapt', 'package', '-f', '-M', os.path.join(main, 'AndroidManifest.xml'),
                       '-S', os.path.join(main, 'res'), '-A', os.path.join(main, 'assets'),
                       '-I', '/usr/share/android-framework-res/framework-res.apk', '-F', tmp])

def renumber(t):
    """aapt always gives type 1 to attr; with no attrs its type-spec chunk is empty: drop it, move every
    later type down by one, and rotate the type names so "attr" comes last."""
    pkg = 12 + struct.unpack_from('<I', t, 12 + 4)[0]          # past the table header and global strings
    hsize, size = struct.unpack_from('<HI', t, pkg + 2)
    types = pkg + struct.unpack_from('<I', t, pkg + 268)[0]
    count, start = struct.unpack_from('<I', t, types + 8)[0], types + struct.unpack_from('<H', t, types + 2)[0]
    offsets = list(struct.unpack_from('<%dI' % count, t, start))
    struct.pack_into('<%dI' % count, t, start, *(offsets[1:] + offsets[:1]))
    at = pkg + hsize
    while at < pkg + size:
        kind, h, n = struct.unpack_from('<HHI', t, at)
        if kind == 0x0202 and t[at + 8] == 1:
            del t[at:at + n]
            struct.pack_into('<I', t, 4, len(t))
            struct.pack_into('<I', t, pkg + 4, size - n)
            size -= n
            continue
        if kind in (0x0201, 0x0202): t[at + 8] -= 1
        at += n
    return t

with zipfile.ZipFile(tmp) as src, zipfile.ZipFile(apk, 'w') as dst:
    for e in src.infolist():
        data = src.read(e)
        if e.filename == 'resources.arsc': data = bytes(renumber(bytearray(data)))
        dst.writestr(e, data)
os.remove(tmp)

props = os.path.join(out, 'test-classes', 'com', 'android', 'tools')
os.makedirs(props, exist_ok=True)
with open(os.path.join(props, 'test_config.properties'), 'w') as f:
    f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n'
            'android_custom_package=ae.lormevo.mobile\n'
            % (apk, os.path.join(main, 'AndroidManifest.xml'), os.path.join(main, 'assets')))
