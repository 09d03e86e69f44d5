#!/usr/bin/env python3
"""Android build step that Maven runs in generate-sources (see pom.xml).

Maven puts no AAR on a class path and has no resource compiler, so this step:
1. unzips the classes of target/aars/main/*.aar into target/classes and of target/aars/test/*.aar
   into target/test-classes;
2. copies each AAR's res/ and rewrites the few constructs that Debian's aapt (API 29) can't read;
3. links src/main/res with them against Debian's framework-res.apk into target/resources.ap_,
   writing the libraries' R classes to target/generated-sources/aapt (the app's own R classes
   are the committed ones);
4. writes Robolectric's test_config.properties, which points it at that resource table.
"""
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.dortefen.kenya"
COMMITTED_R = ["com/dortefen/kenya/R.java", "androidx/recyclerview/R.java"]

base = os.path.abspath(sys.argv[1])
target = os.path.join(base, "target")
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
gen = os.path.join(target, "generated-sources/aapt")
work = os.path.join(target, "aar-res")
apk = os.path.join(target, "resources.ap_")


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    for entry in jar.namelist():
                        if entry.endswith("/") or entry == "META-INF/MANIFEST.MF":
                            continue
                        jar.extract(entry, dest)


def too_new(folder):
    """Folders qualified above API 29 use attributes that framework-res.apk lacks."""
    m = re.search(r"-v(\d+)$", folder)
    return m is not None and int(m.group(1)) > 29


def rewrite(text, layout, macros):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)
    if layout:
        text = text.replace('"@id/', '"@+id/')
    return text


def copy_res(aar, dest):
    """Copies the AAR's res/ (rewritten) to dest; answers its package if it has resources."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        symbols = z.read("R.txt").strip() if "R.txt" in names else b""
        if not res:
            return None
        package = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
        files = {n: z.read(n) for n in res if not too_new(n.split("/")[1])}
    macros = {}
    for data in files.values():
        for m in re.finditer(rb'<macro name="([^"]+)">([^<]*)</macro>', data):
            macros[m.group(1).decode()] = m.group(2).decode()
    for name, data in files.items():
        path = os.path.join(dest, name[len("res/"):])
        os.makedirs(os.path.dirname(path), exist_ok=True)
        if name.endswith(".xml"):
            data = rewrite(data.decode("utf-8"), name.split("/")[1].startswith("layout"), macros).encode("utf-8")
        with open(path, "wb") as out:
            out.write(data)
    return package if symbols else None


def main():
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    shutil.rmtree(work, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    res_dirs, packages = [], []
    for folder, dest in (("main", classes), ("test", test_classes)):
        aar_dir = os.path.join(target, "aars", folder)
        for aar in sorted(os.listdir(aar_dir)) if os.path.isdir(aar_dir) else []:
            path = os.path.join(aar_dir, aar)
            unpack_classes(path, dest)
            if folder == "main":
                res = os.path.join(work, aar[:-len(".aar")])
                package = copy_res(path, res)
                if os.path.isdir(res):
                    res_dirs += ["-S", res]
                if package:
                    packages.append(package)
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
                    "-S", os.path.join(base, "src/main/res"), *res_dirs, "-I", FRAMEWORK_RES,
                    "-F", apk, "-J", gen, "--extra-packages", ":".join(packages)], check=True)
    for committed in COMMITTED_R:
        os.remove(os.path.join(gen, committed))
    # ColorStateListItem lost android:lStar above; androidx.core still reads that index, which
    # is lStar's own.
    for root, _, files in os.walk(gen):
        for f in files:
            path = os.path.join(root, f)
            with open(path) as src:
                text = src.read()
            text = re.sub(r"(public static final int ColorStateListItem_lStar\s*=\s*(\d+);)",
                          r"\1 public static final int ColorStateListItem_android_lStar = \2;", text)
            with open(path, "w") as out:
                out.write(text)
    config = os.path.join(test_classes, "com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as out:
        out.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
                  f"android_custom_package={APP_PACKAGE}\n")


main()
