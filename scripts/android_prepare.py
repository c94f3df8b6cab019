#!/usr/bin/env python3
"""Android build steps that plain Maven lacks, run by the pom at generate-sources.

1. Unpacks each AAR of the resolved graph (the list that dependency:build-classpath wrote) and
   explodes its classes.jar and libs/*.jar into target/classes, so that kotlinc, javac, surefire
   and exec see them.
2. Copies each AAR's res/ with the rewrites that Debian's aapt 1 needs to read today's resources.
3. Runs aapt over src/main/res and the AARs' res: the resources APK that Robolectric loads
   (named in com/android/tools/test_config.properties), the app's R.java, and one lean R.java per
   library package (names from the AAR's R.txt, values from aapt's).

usage: android_prepare.py <aar list file> <project dir> <target dir> <framework-res.apk>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

AAR_LIST, BASEDIR, TARGET, FRAMEWORK = sys.argv[1:5]
MAX_API = 29  # the Debian framework-res.apk that aapt builds against
LOCALE = re.compile(r"^([a-z]{2,3}|b\+.*)$")
# attributes that the API 29 framework doesn't define
NEW_ATTRS = ["lStar", "fontVariationSettings", "ttcIndex", "dialogCornerRadius", "windowLayoutInDisplayCutoutMode",
             "textLocale", "fontProviderSystemFontFamily", "enforceNavigationBarContrast", "enforceStatusBarContrast",
             "forceDarkAllowed", "accessibilityHeading", "screenReaderFocusable", "accessibilityPaneTitle"]


def keep_folder(name):
    """Drops translations and folders for APIs above MAX_API."""
    parts = name.split("-")[1:]
    for p in parts:
        if LOCALE.match(p) or re.match(r"^r[A-Z]{2}$", p):
            return False
        m = re.match(r"^v(\d+)$", p)
        if m and int(m.group(1)) > MAX_API:
            return False
        if p in ("night", "notnight") or p.startswith("watch"):
            return False
    return True


def strip_new_attrs(text):
    for a in NEW_ATTRS:
        text = re.sub(r'\s+android:%s="[^"]*"' % a, "", text)
        text = re.sub(r'<item name="android:%s">[^<]*</item>' % a, "", text)
        text = re.sub(r'<attr name="android:%s"\s*/>' % a, "", text)
        text = re.sub(r'<public type="attr" name="%s"[^>]*/>' % a, "", text)
    return text


def rewrite_values(text, macros):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item type="fraction" name="\1">\2</item>', text)
    text = strip_styleable_android_formats(text)
    return text


def strip_styleable_android_formats(text):
    """An attribute of the framework, redeclared inside a styleable, takes no format in aapt 1;
    a styleable lists each attribute once."""
    def fix(m):
        body = m.group(2)
        body = re.sub(r'<attr\b[^>]*?name="(android:[^"]+)"[^>]*?(/>|>.*?</attr>)',
                      lambda a: '<attr name="%s"/>' % a.group(1), body, flags=re.S)
        seen, out = set(), []
        for piece in re.split(r'(<attr\b[^>]*?name="[^"]+"[^>]*?(?:/>|>.*?</attr>))', body, flags=re.S):
            n = re.match(r'<attr\b[^>]*?name="([^"]+)"', piece)
            if n:
                if n.group(1) in seen:
                    continue
                seen.add(n.group(1))
            out.append(piece)
        return m.group(1) + "".join(out) + m.group(3)
    return re.sub(r'(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)', fix, text, flags=re.S)


def expand_macros(text, macros):
    return re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)


# Three AARs (material-dialogs 0.9, materialprogressbar, slidinguppanel) are built on the support
# library, which AndroidX replaced; their classes and layouts are pointed at AndroidX's names, as
# Android's build does with Jetifier. Longer names first.
SUPPORT_TO_ANDROIDX = [
    ("android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"),
    ("android/support/v7/widget/LinearLayoutManager", "androidx/recyclerview/widget/LinearLayoutManager"),
    ("android/support/v7/widget/GridLayoutManager", "androidx/recyclerview/widget/GridLayoutManager"),
    ("android/support/v7/widget/AppCompatEditText", "androidx/appcompat/widget/AppCompatEditText"),
    ("android/support/v7/widget/TintTypedArray", "androidx/appcompat/widget/TintTypedArray"),
    ("android/support/v4/content/res/ResourcesCompat", "androidx/core/content/res/ResourcesCompat"),
    ("android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"),
    ("android/support/v4/graphics/drawable/DrawableCompat", "androidx/core/graphics/drawable/DrawableCompat"),
    ("android/support/v4/graphics/ColorUtils", "androidx/core/graphics/ColorUtils"),
    ("android/support/v4/util/SimpleArrayMap", "androidx/collection/SimpleArrayMap"),
    ("android/support/v4/view/", "androidx/core/view/"),
    ("android/support/v4/widget/ScrollerCompat", "androidx/core/widget/ScrollerCompat"),
    ("android/support/annotation/", "androidx/annotation/"),
]


def jetify_class(data):
    """Rewrites the support-library names in a class file's constant pool (its UTF-8 entries)."""
    count = int.from_bytes(data[8:10], "big")
    out, i, index = bytearray(data[:10]), 10, 1
    sizes = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}
    while index < count:
        tag = data[i]
        if tag == 1:
            length = int.from_bytes(data[i + 1:i + 3], "big")
            text = data[i + 3:i + 3 + length].decode("latin-1")
            for old, new in SUPPORT_TO_ANDROIDX:
                text = text.replace(old, new)
            raw = text.encode("latin-1")
            out += bytes([1]) + len(raw).to_bytes(2, "big") + raw
            i += 3 + length
        else:
            out += data[i:i + 1 + sizes[tag]]
            i += 1 + sizes[tag]
        index += 2 if tag in (5, 6) else 1
    return bytes(out + data[i:])


def jetify_xml(text):
    for old, new in SUPPORT_TO_ANDROIDX:
        text = text.replace(old.replace("/", "."), new.replace("/", "."))
    return text


def forward_ids(text):
    """aapt 1 wants @+id/ where a layout names an id before it declares it."""
    return re.sub(r'"@id/', '"@+id/', text)


def copy_res(src, dst):
    macros, fractions = {}, set()
    for folder in os.listdir(src):
        if folder.startswith("values"):
            for f in os.listdir(os.path.join(src, folder)):
                with open(os.path.join(src, folder, f), encoding="utf-8") as fh:
                    text = fh.read()
                    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                        macros[m.group(1)] = m.group(2).strip()
                    fractions.update(re.findall(r'<dimen name="([^"]+)">[0-9.]+%</dimen>', text))
    for folder in sorted(os.listdir(src)):
        if not keep_folder(folder):
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, f), os.path.join(dst, folder, f)
            if not f.endswith(".xml"):
                shutil.copyfile(s, d)
                continue
            with open(s, encoding="utf-8") as fh:
                text = fh.read()
            text = strip_new_attrs(expand_macros(text, macros))
            for name in fractions:
                text = text.replace("@dimen/%s<" % name, "@fraction/%s<" % name).replace(
                    '@dimen/%s"' % name, '@fraction/%s"' % name)
            if folder.startswith("values"):
                text = rewrite_values(text, macros)
            else:
                text = jetify_xml(forward_ids(text))
            with open(d, "w", encoding="utf-8") as fh:
                fh.write(text)


def explode(jar, classes):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if n.endswith("/") or n == "META-INF/MANIFEST.MF" or n.endswith((".SF", ".RSA", ".DSA")):
                continue
            out = os.path.join(classes, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            data = z.read(n)
            if n.endswith(".class") and b"android/support/" in data:
                data = jetify_class(data)
            with open(out, "wb") as o:
                o.write(data)


def read_symbols(path):
    """R.txt: 'int type name value' or 'int[] styleable name { ... }'."""
    out = []
    with open(path, encoding="utf-8") as fh:
        for line in fh:
            parts = line.split(None, 3)
            if len(parts) == 4:
                out.append((parts[0], parts[1], parts[2], parts[3].strip()))
    return out


def write_r(package, entries, gen):
    by_type = {}
    for kind, typ, name, value in entries:
        by_type.setdefault(typ, {})[name] = (kind, value)
    d = os.path.join(gen, *package.split("."))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "R.java"), "w", encoding="utf-8") as fh:
        fh.write("/* Made by scripts/android_prepare.py from aapt's symbols. */\npackage %s;\n\npublic final class R {\n"
                 % package)
        for typ in sorted(by_type):
            fh.write("  public static final class %s {\n" % typ)
            for name, (kind, value) in sorted(by_type[typ].items()):
                if kind == "int[]":
                    fh.write("    public static int[] %s = %s;\n" % (name, value))
                else:
                    fh.write("    public static int %s = %s;\n" % (name, value))
            fh.write("  }\n")
        fh.write("}\n")


def main():
    classes = os.path.join(TARGET, "classes")
    work = os.path.join(TARGET, "aar")
    gen = os.path.join(TARGET, "generated-sources", "r")
    os.makedirs(classes, exist_ok=True)
    with open(AAR_LIST) as fh:
        aars = [a for a in fh.read().strip().split(os.pathsep) if a]
    libs = []  # (package, R.txt, res dir)
    for aar in sorted(aars):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(work, name)
        if not os.path.isdir(out):
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            jars = [os.path.join(out, "classes.jar")]
            if os.path.isdir(os.path.join(out, "libs")):
                jars += [os.path.join(out, "libs", j) for j in sorted(os.listdir(os.path.join(out, "libs")))
                         if j.endswith(".jar")]
            for jar in jars:
                if os.path.exists(jar):
                    explode(jar, classes)
            res = os.path.join(out, "res")
            if os.path.isdir(res) and os.listdir(res):
                copy_res(res, os.path.join(out, "res-aapt1"))
        with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as fh:
            package = re.search(r'package="([^"]+)"', fh.read()).group(1)
        rtxt = os.path.join(out, "R.txt")
        resdir = os.path.join(out, "res-aapt1")
        libs.append((package, rtxt if os.path.exists(rtxt) and os.path.getsize(rtxt) else None,
                     resdir if os.path.isdir(resdir) else None))

    symbols = os.path.join(TARGET, "aapt")
    os.makedirs(symbols, exist_ok=True)
    os.makedirs(gen, exist_ok=True)
    apk = os.path.join(TARGET, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(BASEDIR, "src", "main", "AndroidManifest.xml"),
           "-I", FRAMEWORK, "-J", gen, "--output-text-symbols", symbols, "-F", apk]
    app_res = os.path.join(BASEDIR, "src", "main", "res")
    if os.path.isdir(app_res):
        cmd += ["-S", app_res]
    for _, _, res in libs:
        if res:
            cmd += ["-S", res]
    assets = os.path.join(BASEDIR, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    subprocess.run(cmd, check=True)

    values = {(t, n): (k, v) for k, t, n, v in read_symbols(os.path.join(symbols, "R.txt"))}
    per_package = {}
    for package, rtxt, _ in libs:
        if not rtxt:
            continue
        for kind, typ, name, value in read_symbols(rtxt):
            kind, value = values.get((typ, name), (kind, "{ }" if kind == "int[]" else "0"))
            per_package.setdefault(package, {})[(typ, name)] = (kind, value)
    for package, entries in per_package.items():
        write_r(package, [(k, t, n, v) for (t, n), (k, v) in entries.items()], gen)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as fh:
        fh.write("android_resource_apk=%s\n" % os.path.abspath(apk))
        # the manifest's receivers are registered from it (explicit broadcasts reach them)
        fh.write("android_merged_manifest=%s\n"
                 % os.path.abspath(os.path.join(BASEDIR, "src", "main", "AndroidManifest.xml")))


if __name__ == "__main__":
    main()
