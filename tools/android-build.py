#!/usr/bin/env python3
"""Android build steps that Maven lacks, run in generate-sources.

Unpacks the AARs that Maven copied to target/aar into the class path, links the app's and the
libraries' resources with Debian's aapt (R classes and a resource APK), and writes Robolectric's
test_config.properties, which points it at the manifest, the resources and the assets.
"""
import glob, os, re, shutil, subprocess, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(root, 'target')
main = os.path.join(root, 'src', 'main')
work = os.path.join(target, 'aar-unpacked')
shutil.rmtree(work, ignore_errors=True)
shutil.rmtree(os.path.join(target, 'generated-sources', 'r'), ignore_errors=True)
os.makedirs(os.path.join(target, 'generated-sources', 'r'))

# aapt v1 knows the API 29 framework only: newer android: attributes are dropped from styles
# and declared as local ones where a styleable names them, so its R field keeps its name.
dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True, check=True).stdout
known = set(re.findall(r'spec resource 0x[0-9a-f]+ android:attr/(\w+)', dump))
local = set()


def unknown(match):
    return match.group(1) not in known


def rewrite(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>',
                  lambda m: '' if unknown(m) else m.group(0), text)

    def attr(m):
        if not unknown(m):
            return m.group(0)
        local.add(m.group(1))
        return '<attr name="android_%s"/>' % m.group(1)
    return re.sub(r'<attr name="android:(\w+)"\s*/>', attr, text)


resources, packages = [], []
for aar in sorted(glob.glob(os.path.join(target, 'aar', '*.aar'))):
    name = os.path.basename(aar)[:-4]
    unpacked = os.path.join(work, name)
    zipfile.ZipFile(aar).extractall(unpacked)
    # Robolectric's own AAR (androidx.test:monitor) belongs to the tests.
    classes = os.path.join(target, 'test-classes' if name.startswith('monitor-') else 'classes')
    for jar in [os.path.join(unpacked, 'classes.jar')] + glob.glob(os.path.join(unpacked, 'libs', '*.jar')):
        if os.path.exists(jar):
            zipfile.ZipFile(jar).extractall(classes)
    res = os.path.join(unpacked, 'res')
    if not os.path.isdir(res) or not os.listdir(res):
        continue
    for values in glob.glob(os.path.join(res, 'values*', '*.xml')):
        with open(values, encoding='utf-8') as source:
            text = source.read()
        with open(values, 'w', encoding='utf-8') as output:
            output.write(rewrite(text))
    resources += ['-S', res]
    with open(os.path.join(unpacked, 'AndroidManifest.xml'), encoding='utf-8') as manifest:
        packages.append(re.search(r'package="([^"]+)"', manifest.read()).group(1))

# One declaration for each attribute that the rewrite made local.
declared = os.path.join(work, 'local-attributes', 'values')
os.makedirs(declared)
with open(os.path.join(declared, 'attrs.xml'), 'w', encoding='utf-8') as output:
    output.write('<resources>%s</resources>\n' % ''.join(
        '<attr name="android_%s" format="reference|float|integer|string|boolean|color|dimension"/>' % a
        for a in sorted(local)))
resources += ['-S', os.path.dirname(declared)]

apk = os.path.join(target, 'resources.ap_')
manifest = os.path.join(main, 'AndroidManifest.xml')
subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
                '-M', manifest, '-S', os.path.join(main, 'res')] + resources
               + ['-A', os.path.join(main, 'assets'), '-I', FRAMEWORK,
                  '--extra-packages', ':'.join(sorted(set(packages))),
                  '-J', os.path.join(target, 'generated-sources', 'r'), '-F', apk], check=True)

config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w', encoding='utf-8') as output:
    output.write('android_merged_manifest=%s\nandroid_merged_resources=%s\nandroid_merged_assets=%s\n'
                 'android_resource_apk=%s\nandroid_custom_package=com.telronor\n'
                 % (manifest, os.path.join(main, 'res'), os.path.join(main, 'assets'), apk))
