#!/usr/bin/env bash
# Resource step of the build (run by Maven in generate-sources):
# unpacks the view pager indicator apklib and Robolectric's aar classes, then builds the resource package with
# Debian's aapt, pinning every resource to the id that the committed R.java gives it.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=src/main/AndroidManifest.xml

rm -rf $T/vpi && mkdir -p $T/vpi
(cd $T/vpi && jar xf ../libs/library.apklib src res)
sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' \
    $T/vpi/src/com/viewpagerindicator/IcsLinearLayout.java
for aar in monitor espresso-idling-resource; do
    (cd $T/libs && rm -rf "$aar" && mkdir "$aar" && cd "$aar" && jar xf "../$aar.aar" classes.jar && mv classes.jar "../$aar.jar")
done

# 1. names of the resources, 2. public.xml with R.java's ids, 3. the package and com.viewpagerindicator.R
aapt package -f -M $MANIFEST -S src/main/res -S $T/vpi/res --auto-add-overlay -I $FW -F $T/names.ap_
rm -rf $T/public-res && mkdir -p $T/public-res/values
aapt dump resources $T/names.ap_ | python3 -c '
import re, sys
ids = {}
kind = None
for line in open("src/main/java/com/brinedor/instapage/R.java"):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r"\s*public static final int (\w+) = (0x[0-9a-f]+);", line)
    if m and kind != "styleable":
        ids[(kind, m.group(1))] = m.group(2)
out = ["<?xml version=\"1.0\" encoding=\"utf-8\"?>", "<resources>"]
seen = set()
for line in sys.stdin:
    m = re.search(r"spec resource 0x[0-9a-f]+ [\w.]+:(\w+)/([\w.]+)", line)
    if not m or (m.group(1), m.group(2)) in seen:
        continue
    kind, name = m.group(1), m.group(2)
    seen.add((kind, name))
    rid = ids.get((kind, name.replace(".", "_")))
    if rid:
        if kind == "id":
            out.append("    <item type=\"id\" name=\"%s\"/>" % name)
        out.append("    <public type=\"%s\" name=\"%s\" id=\"%s\"/>" % (kind, name, rid))
out.append("</resources>")
print("\n".join(out))
' > $T/public-res/values/public.xml
mkdir -p $T/generated-sources/aapt
aapt package -f -m -J $T/generated-sources/aapt --custom-package com.viewpagerindicator -M $MANIFEST \
    -S $T/public-res -S src/main/res -S $T/vpi/res --auto-add-overlay -I $FW -F $T/resources.ap_
