#!/usr/bin/env python3
"""What Maven can't do here: puts each AAR's classes where Maven looks for its jar, links the app's
and the AARs' resources with aapt into target/app.apk and compiles their R classes into target/r.jar."""
import os, re, shutil, subprocess, tempfile, zipfile

M2 = os.path.expanduser("~/.m2/repository")
os.makedirs("target/gen", exist_ok=True)
if not os.path.exists("target/r.jar"):
    zipfile.ZipFile("target/r.jar", "w").close()

def mvn(*args, cwd="."):
    out = subprocess.run(["mvn", "-B", *args], cwd=cwd, capture_output=True, text=True).stdout
    return re.sub(r"\x1b\[[0-9;]*m", "", out)

def classpath():
    out = mvn("dependency:build-classpath", "-Dmdep.outputFile=target/cp.txt")
    return re.findall(r"([\w.-]+):([\w.-]+):jar:([\w.-]+)", "".join(re.findall(r"could not be resolved: (.*)", out)))

missing = classpath()
if missing:
    tmp = tempfile.mkdtemp()
    deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>aar</type>"
                   "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
                   for g, a, v in missing)
    with open(f"{tmp}/pom.xml", "w") as f:
        f.write("<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId><artifactId>t</artifactId>"
                f"<version>1</version><dependencies>{deps}</dependencies></project>")
    mvn("dependency:resolve", cwd=tmp)
    for g, a, v in missing:
        base = f"{M2}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}"
        with zipfile.ZipFile(base + ".aar") as aar, zipfile.ZipFile(base + ".jar", "w") as jar:
            seen = set()
            for name in aar.namelist():
                if name == "classes.jar" or re.match(r"libs/.*\.jar$", name):
                    with zipfile.ZipFile(aar.open(name)) as inner:
                        for e in inner.infolist():
                            if e.filename not in seen:
                                seen.add(e.filename)
                                jar.writestr(e, inner.read(e))
    assert not classpath(), "AARs left unresolved"

# Resources of every AAR on the class path, made readable for Debian's aapt (API 29)
shutil.rmtree("target/aar", ignore_errors=True)
args, packages = ["-S", "src/main/res"], []
for jar in open("target/cp.txt").read().split(":"):
    if not os.path.exists(jar[:-4] + ".aar"):
        continue
    with zipfile.ZipFile(jar[:-4] + ".aar") as aar:
        names = aar.namelist()
        if "R.txt" in names and aar.read("R.txt").strip():
            packages.append(re.search(r'package="([^"]+)"', aar.read("AndroidManifest.xml").decode()).group(1))
        dest = "target/aar/" + os.path.basename(jar[:-4])
        for name in names:
            m = re.match(r"res/[^/]*?(-v(\d+))?/", name)
            if not m or name.endswith("/") or (m.group(2) and int(m.group(2)) >= 31):
                continue
            data = aar.read(name)
            if name.startswith("res/values"):
                text = data.decode().replace("<id name=", '<item type="id" name=')
                data = "".join(l for l in text.splitlines(True) if '<attr name="android:lStar"/>' not in l).encode()
            os.makedirs(os.path.dirname(f"{dest}/{name}"), exist_ok=True)
            open(f"{dest}/{name}", "wb").write(data)
        if os.path.isdir(dest + "/res"):
            args += ["-S", dest + "/res"]
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml", *args,
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "target/app.apk", "-J", "target/gen",
                "--extra-packages", ":".join(packages)], check=True)
rs = [os.path.join(d, f) for d, _, fs in os.walk("target/gen") for f in fs]
subprocess.run(["javac", "-nowarn", "-d", "target/r", *rs], check=True)
subprocess.run(["jar", "cf", "target/r.jar", "-C", "target/r", "."], check=True)
