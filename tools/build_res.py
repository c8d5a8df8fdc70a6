#!/usr/bin/env python3
"""Build step for the AARs and resources, run by pom.xml at generate-sources (Maven has no AAR support).

- Unpacks every AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
  target/test-classes).
- Copies the libraries' res with the rewrites Debian's aapt 10 needs, and the app's res with a
  values/public.xml made from src/main/java/app/beldavik/R.java, so the ids never drift.
- Runs aapt once for all of them: target/resources.ap_ (with the assets) and the libraries'
  R.java in target/gen; the app's own R.java stays the one in src.
- Writes Robolectric's test_config.properties.
Usage: build_res.py <basedir> <build directory>
"""
import glob
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
base, target = sys.argv[1], sys.argv[2]
res_root = os.path.join(target, "res")
gen = os.path.join(target, "gen")


def unpack_classes(z, name, out):
    """Copies the classes of one open AAR into out; returns whether it had any."""
    found = False
    for entry in z.namelist():
        if entry != "classes.jar" and not (entry.startswith("libs/") and entry.endswith(".jar")):
            continue
        with zipfile.ZipFile(io.BytesIO(z.read(entry))) as jar:
            for info in jar.infolist():
                path = info.filename
                if info.is_dir() or path.endswith("module-info.class"):
                    continue
                if path.startswith("META-INF/") and path.endswith(".kotlin_module"):
                    path = "META-INF/%s-%s" % (name, os.path.basename(path))
                found = found or path.endswith(".class")
                dest = os.path.join(out, path)
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                with open(dest, "wb") as f:
                    f.write(jar.read(info))
    return found


def fix_library_xml(text, macros, layout):
    text = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
    for _ in range(5):
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    text = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)
    text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    if layout:
        text = text.replace('"@id/', '"@+id/')
    return text


def copy_library_res(z, name):
    """Copies the res of one open AAR, rewritten for aapt; returns the folder or None."""
    out = os.path.join(res_root, name)
    files = {entry[4:]: z.read(entry) for entry in z.namelist()
             if entry.startswith("res/") and not entry.endswith("/")}
    if not files:
        return None
    macros = {}
    for path, data in files.items():
        if path.startswith("values") and path.endswith(".xml"):
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', data.decode("utf-8")):
                macros[m.group(1)] = m.group(2).strip()
    for path, data in files.items():
        if path.endswith(".xml"):
            data = fix_library_xml(data.decode("utf-8"), macros, path.startswith("layout")).encode("utf-8")
        dest = os.path.join(out, path)
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        with open(dest, "wb") as f:
            f.write(data)
    return out


def public_xml():
    """values/public.xml pinning every id of the app's R.java."""
    src = open(os.path.join(base, "src/main/java/app/beldavik/R.java"), encoding="utf-8").read()
    lines, ids = [], []
    kind = None
    for line in src.splitlines():
        m = re.search(r"public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r"public static int (\w+) = (0x[0-9a-fA-F]+);", line)
        if m and kind:
            name = m.group(1).replace("_", ".") if kind == "style" else m.group(1)
            lines.append('    <public type="%s" name="%s" id="%s"/>' % (kind, name, m.group(2)))
            if kind == "id":
                ids.append('    <item type="id" name="%s"/>' % name)
    return "<resources>\n" + "\n".join(lines + ids) + "\n</resources>\n"


def main():
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    shutil.rmtree(res_root, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    app_res = os.path.join(res_root, "_app")
    shutil.copytree(os.path.join(base, "src/main/res"), app_res)
    with open(os.path.join(app_res, "values", "public.xml"), "w", encoding="utf-8") as f:
        f.write(public_xml())

    lib_res, packages = [], []
    for aar in sorted(glob.glob(os.path.join(target, "aars/main/*.aar"))):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            has_classes = unpack_classes(z, name, classes)
            res = copy_library_res(z, name)
            r_txt = z.read("R.txt").strip() if "R.txt" in z.namelist() else b""
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
        if res:
            lib_res.append(res)
        if has_classes and r_txt:
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    for aar in sorted(glob.glob(os.path.join(target, "aars/test/*.aar"))):
        with zipfile.ZipFile(aar) as z:
            unpack_classes(z, os.path.basename(aar)[:-4], test_classes)

    os.makedirs(gen, exist_ok=True)
    apk = os.path.join(target, "resources.ap_")
    manifest = os.path.join(base, "src/main/AndroidManifest.xml")
    # aapt's framework (API 29) lacks android:dataExtractionRules (API 31): it gets a copy without it.
    aapt_manifest = os.path.join(target, "AndroidManifest.xml")
    with open(manifest, encoding="utf-8") as src, open(aapt_manifest, "w", encoding="utf-8") as dst:
        dst.write(re.sub(r'\s*android:dataExtractionRules="[^"]*"', "", src.read()))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--max-res-version", "29",
           "-M", aapt_manifest, "-I", FRAMEWORK, "-S", app_res]
    for res in lib_res:
        cmd += ["-S", res]
    cmd += ["-A", os.path.join(base, "src/main/assets"), "-J", gen, "-F", apk,
            "--extra-packages", ":".join(sorted(set(packages)))]
    subprocess.run(cmd, check=True)
    os.remove(os.path.join(gen, "app/beldavik/R.java"))

    config = os.path.join(test_classes, "com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.beldavik\n"
                % (manifest, apk))


main()
