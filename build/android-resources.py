#!/usr/bin/env python3
"""The Android part of the Maven build (run by exec-maven-plugin in generate-sources).

What Gradle's Android plugin would do, with Debian's aapt (v1) and no Android SDK:
- puts the classes of every .aar dependency onto the classpath (target/classes; test-only aars: target/test-classes);
- compiles src/main/res with the aars' res into target/resources.ap_ (the apk Robolectric reads) and writes the R
  classes: the app's (manifest package and com.valterel.kahunas) and one per library package, from its R.txt;
- generates the ViewBinding classes (build/viewbinding.py) and BuildConfig;
- stages the sources to compile: src/main/java plus stubs/ (but stubs/server, the stand-in API server, which the
  pom compiles with the tests);
- writes com/android/tools/test_config.properties for Robolectric.
"""
import argparse, hashlib, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MAX_API = 29  # what Debian's aapt and framework-res know


def read_paths(f):
    if not os.path.exists(f):
        return []
    return [p for p in open(f).read().strip().split(os.pathsep) if p]


def aar_name(path):
    return os.path.basename(path)[:-4]


def extract_classes(aar, dest):
    """classes.jar and libs/*.jar of an aar into dest (class files and kotlin_module metadata)."""
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                import io
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    for entry in jar.namelist():
                        if entry.endswith('/') or entry.startswith('META-INF/') and not entry.endswith('.kotlin_module'):
                            continue
                        if entry.startswith('META-INF/versions/'):
                            continue
                        out = os.path.join(dest, entry)
                        os.makedirs(os.path.dirname(out), exist_ok=True)
                        with open(out, 'wb') as f:
                            f.write(jar.read(entry))


def qualifier_api(dirname):
    m = re.search(r'-v(\d+)$', dirname)
    return int(m.group(1)) if m else 0


def patch_values(text):
    macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
    return text, macros


def copy_res(src, dest, dropped, label, macros_out):
    """Copies one res folder, patched for aapt v1 and the API-29 framework."""
    for d in sorted(os.listdir(src)):
        sd = os.path.join(src, d)
        if not os.path.isdir(sd):
            continue
        if qualifier_api(d) > MAX_API:
            dropped.append(f'{label}: {d}/')
            continue
        td = d.replace('navigation', 'xml', 1) if d.startswith('navigation') else d
        os.makedirs(os.path.join(dest, td), exist_ok=True)
        for f in os.listdir(sd):
            sf = os.path.join(sd, f)
            tf = os.path.join(dest, td, f)
            if not f.endswith('.xml'):
                shutil.copyfile(sf, tf)
                continue
            text = open(sf, encoding='utf-8').read()
            if d.startswith('values'):
                text, macros = patch_values(text)
                macros_out.update(macros)
            else:
                text = re.sub(r'"@id/', '"@+id/', text)
                text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
            text = text.replace('@navigation/', '@xml/')
            if os.path.exists(tf):
                # a navigation file and an xml file of the same name would clash: keep the first
                dropped.append(f'{label}: {d}/{f} (clash)')
                continue
            with open(tf, 'w', encoding='utf-8') as out:
                out.write(text)


def inline_macros(root, macros):
    if not macros:
        return
    pat = re.compile(r'@macro/([A-Za-z0-9_.]+)')
    for dp, _, files in os.walk(root):
        for f in files:
            if f.endswith('.xml'):
                p = os.path.join(dp, f)
                text = open(p, encoding='utf-8').read()
                if '@macro/' in text:
                    for _ in range(5):
                        text = pat.sub(lambda m: macros.get(m.group(1), m.group(0)), text)
                    open(p, 'w', encoding='utf-8').write(text)


def parse_rtxt(path):
    """R.txt lines: 'int type name 0x..' or 'int[] styleable Name { .. }'."""
    entries = []
    for line in open(path):
        parts = line.split(None, 3)
        if len(parts) < 4:
            continue
        entries.append((parts[0], parts[1], parts[2], parts[3].strip()))
    return entries


def library_r(package, rtxt, final):
    """One library's R.java: ids from the final table; styleables rebuilt from the library's own attrs."""
    lib = parse_rtxt(rtxt)
    arrays = {n: [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', v)] for k, t, n, v in lib if k == 'int[]'}
    types = {}
    stale = 0
    for kind, typ, name, value in lib:
        if typ == 'styleable':
            continue
        val = final.get((typ, name))
        if val is None:
            stale += 1
            val = '0x0'
        types.setdefault(typ, []).append(f'    public static final int {name} = {val};')
    # styleables: each array's attrs (named by its index entries, which R.txt lists right after it; the app's
    # attrs carry no id there) mapped to final ids, sorted, indexes renumbered; framework attrs keep their id
    groups = []
    for kind, typ, name, value in lib:
        if typ == 'styleable':
            if kind == 'int[]':
                groups.append((name, []))
            elif groups:
                groups[-1][1].append((name, int(value)))
    for sname, entries in groups:
        old_ids = arrays[sname]
        mapped = []
        for ename, pos in entries:
            attr = ename[len(sname) + 1:]
            nid = old_ids[pos] if pos < len(old_ids) else 0
            if nid >> 24 != 0x01:
                nid = int(final[('attr', attr)], 16) if ('attr', attr) in final else 0
            mapped.append((ename, nid))
        order = sorted(mapped, key=lambda e: (e[1] == 0, e[1]))
        arr = ', '.join(f'0x{v:08x}' for _, v in order)
        types.setdefault('styleable', []).append(f'    public static final int[] {sname} = {{ {arr} }};')
        types['styleable'].extend(f'    public static final int {e} = {i};' for i, (e, _) in enumerate(order))
    body = [f'package {package};', '', 'public final class R {']
    for typ, lines in types.items():
        body.append(f'  public static final class {typ} {{')
        body.extend('  ' + l for l in lines)
        body.append('  }')
    body.append('}')
    return '\n'.join(body) + '\n', stale


def manifest_package(manifest_text):
    m = re.search(r'package="([^"]+)"', manifest_text)
    return m.group(1) if m else None


def write_if_changed(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    if os.path.exists(path) and open(path, encoding='utf-8').read() == text:
        return False
    with open(path, 'w', encoding='utf-8') as f:
        f.write(text)
    return True


def stage_sources(base, target):
    """src/main/java plus stubs/ (but stubs/server) into target/staged-src."""
    staged = os.path.join(target, 'staged-src')
    wanted = {}
    for root in ('src/main/java', 'stubs'):
        top = os.path.join(base, root)
        for dp, dirs, files in os.walk(top):
            if dp == os.path.join(base, 'stubs'):
                dirs[:] = [d for d in dirs if d != 'server']  # the stand-in API server runs beside the app (test scope)
            for f in files:
                if not f.endswith(('.kt', '.java')):
                    continue
                full = os.path.join(dp, f)
                wanted[os.path.relpath(full, top)] = full
    for dp, _, files in os.walk(staged):
        for f in files:
            rel = os.path.relpath(os.path.join(dp, f), staged)
            if rel not in wanted:
                os.remove(os.path.join(dp, f))
    for rel, full in wanted.items():
        write_if_changed(os.path.join(staged, rel), open(full, encoding='utf-8').read())


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--basedir', required=True)
    ap.add_argument('--target', required=True)
    ap.add_argument('--package', required=True)
    ap.add_argument('--api-url', required=True)
    a = ap.parse_args()
    base, target = a.basedir, a.target
    manifest = os.path.join(base, 'src/main/AndroidManifest.xml')
    res = os.path.join(base, 'src/main/res')
    assets = os.path.join(base, 'src/main/assets')
    gen = os.path.join(target, 'generated-sources/r')

    stage_sources(base, target)

    url = a.api_url
    write_if_changed(os.path.join(gen, *a.package.split('.'), 'BuildConfig.java'), f'''package {a.package};

/** Build settings. The server URLs come from the build setting kahunas.api.url (this machine's stand-in server by
 *  default) and may be changed at run time with the system property of the same name. */
public final class BuildConfig {{
  public static final boolean DEBUG = true;
  public static final String BASE_URL = System.getProperty("kahunas.api.url", "{url}");
  public static final String WORKOUT_URL = BASE_URL + "workout/";
  public static final String HEALTH_DATA_URL = BASE_URL + "health-data/";
  public static final String BUNNY_URL = BASE_URL + "bunny/library/";
  public static final String AMAZON_CERTIFICATE_PIN = "";
}}
''')

    sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
    import viewbinding
    viewbinding.generate(res, a.package, gen)

    main_aars = read_paths(os.path.join(target, 'aars-main.txt'))
    test_aars = [p for p in read_paths(os.path.join(target, 'aars-test.txt')) if p not in main_aars]

    # inputs stamp: skip the slow part when nothing changed
    h = hashlib.sha1()
    for p in main_aars + test_aars + [manifest, os.path.abspath(__file__)]:
        h.update(p.encode())
        h.update(str(os.path.getmtime(p)).encode())
    for dp, _, files in sorted(os.walk(res)):
        for f in sorted(files):
            p = os.path.join(dp, f)
            h.update(p.encode())
            h.update(open(p, 'rb').read())
    if os.path.isdir(assets):
        for dp, _, files in sorted(os.walk(assets)):
            for f in sorted(files):
                h.update(os.path.join(dp, f).encode())
                h.update(str(os.path.getmtime(os.path.join(dp, f))).encode())
    stamp = os.path.join(target, 'android-resources.stamp')
    classes = os.path.join(target, 'classes')
    if os.path.exists(stamp) and open(stamp).read() == h.hexdigest() and os.path.isdir(os.path.join(classes, 'androidx')):
        print('android-resources: up to date')
        return

    for aar in main_aars:
        extract_classes(aar, classes)
    for aar in test_aars:
        extract_classes(aar, os.path.join(target, 'test-classes'))

    aar_res = os.path.join(target, 'aar-res')
    shutil.rmtree(aar_res, ignore_errors=True)
    dropped, macros = [], {}
    app_dir = os.path.join(aar_res, '_app')
    os.makedirs(app_dir)
    if os.path.isdir(res):
        copy_res(res, app_dir, dropped, 'app', macros)
    if any(l.startswith('app:') for l in dropped):
        for l in dropped:
            if l.startswith('app:'):
                print('WARNING: dropped from the app res (aapt v1):', l)
    res_dirs = [app_dir]
    libs = []  # (package, R.txt path)
    for aar in main_aars:
        name = aar_name(aar)
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            pkg = manifest_package(z.read('AndroidManifest.xml').decode('utf-8', 'replace'))
            unpacked = os.path.join(target, 'aar-unpacked', name)
            shutil.rmtree(unpacked, ignore_errors=True)
            z.extractall(unpacked, [n for n in names if n.startswith('res/') or n == 'R.txt'])
        if os.path.isdir(os.path.join(unpacked, 'res')) and os.listdir(os.path.join(unpacked, 'res')):
            d = os.path.join(aar_res, name)
            os.makedirs(d)
            copy_res(os.path.join(unpacked, 'res'), d, dropped, name, macros)
            res_dirs.append(d)
        rtxt = os.path.join(unpacked, 'R.txt')
        if pkg and os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            libs.append((pkg, rtxt))
    inline_macros(aar_res, macros)
    with open(os.path.join(target, 'aar-res-dropped.txt'), 'w') as f:
        f.write('\n'.join(dropped) + '\n')

    shutil.rmtree(gen + '.aapt', ignore_errors=True)
    os.makedirs(gen + '.aapt')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', FRAMEWORK]
    for d in res_dirs:
        cmd += ['-S', d]
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-J', gen + '.aapt', '--output-text-symbols', target, '-F', os.path.join(target, 'resources.ap_')]
    with open(os.path.join(target, 'aapt-command.txt'), 'w') as f:
        f.write(' '.join(cmd) + '\n')
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit('aapt failed (command in target/aapt-command.txt)')

    final = {}
    for kind, typ, name, value in parse_rtxt(os.path.join(target, 'R.txt')):
        if kind == 'int':
            final[(typ, name)] = value

    # the app's R, under the manifest package and under the code's package, with R.navigation for the graphs
    man_pkg = manifest_package(open(manifest, encoding='utf-8').read())
    app_r = open(os.path.join(gen + '.aapt', *man_pkg.split('.'), 'R.java'), encoding='utf-8').read()
    nav_names = sorted({f[:-4] for d in os.listdir(res) if d.startswith('navigation')
                        for f in os.listdir(os.path.join(res, d)) if f.endswith('.xml')}) if os.path.isdir(res) else []
    nav = '    public static final class navigation {\n' + ''.join(
        f'        public static final int {n}={final[("xml", n)]};\n' for n in nav_names) + '    }\n'
    app_r = app_r.rstrip()[:-1] + nav + '}\n'
    r_changed = False
    for pkg in {man_pkg, a.package}:
        r_changed |= write_if_changed(os.path.join(gen, *pkg.split('.'), 'R.java'),
                                      re.sub(r'^package [\w.]+;', f'package {pkg};', app_r, count=1, flags=re.M))
    if r_changed:  # javac recompiles only stale sources: the bindings inline the R ids
        for dp, _, files in os.walk(os.path.join(gen, *a.package.split('.'), 'databinding')):
            for f in files:
                os.utime(os.path.join(dp, f))
    total_stale = 0
    done = {man_pkg, a.package}
    for pkg, rtxt in libs:
        if pkg in done:
            continue
        done.add(pkg)
        text, stale = library_r(pkg, rtxt, final)
        total_stale += stale
        write_if_changed(os.path.join(gen, *pkg.split('.'), 'R.java'), text)

    cfg = os.path.join(target, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(cfg), exist_ok=True)
    with open(cfg, 'w') as f:
        f.write(f'android_merged_manifest={manifest}\n')
        f.write(f'android_resource_apk={os.path.join(target, "resources.ap_")}\n')
        f.write(f'android_custom_package={man_pkg}\n')
    with open(stamp, 'w') as f:
        f.write(h.hexdigest())
    print(f'android-resources: {len(main_aars)} aars, {len(res_dirs)} res dirs, {len(libs)} library R classes, '
          f'{total_stale} stale library symbols set to 0, {len(dropped)} items dropped for aapt v1')


if __name__ == '__main__':
    main()
