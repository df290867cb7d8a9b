#!/bin/sh
# Builds what Android would supply for the app here: the resource package that Robolectric
# loads (Debian's aapt, type ids renumbered to the committed R.java), the native stand-ins from
# stubs/native, the vendor whitelist file at the path CredentialHelper reads, and the embedded
# token certificate asset (the stand-ins' certificate in DER form).
# Usage: android-build.sh <target dir>
set -e
out="$1"
mkdir -p "$out/native" "$out/qdma" "$out/assets"
python3 -c "import base64,sys; open(sys.argv[2],'wb').write(base64.b64decode(''.join(l for l in open(sys.argv[1]) if '-----' not in l)))" \
    stubs/server/certificate.pem "$out/assets/telem_prod.der"
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A "$out/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
python3 build/fix_res_type_ids.py "$out/resources.ap_"
jdk="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
for lib in token:token token-jni:token qdma_file_agent:qdma qdma-jni:qdma; do
    gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
        -o "$out/native/lib${lib%%:*}.so" "stubs/native/${lib##*:}.c"
done
mkdir -p /vendor/etc/ssg && cp stubs/vendor/tz_whitelist.json /vendor/etc/ssg/ \
    || echo "warning: cannot install /vendor/etc/ssg/tz_whitelist.json" >&2
# Robolectric's androidx.test:monitor comes as an AAR; the tests need its classes.jar.
python3 -c "import zipfile,sys; open(sys.argv[2],'wb').write(zipfile.ZipFile(sys.argv[1]).read('classes.jar'))" \
    "$out/androidx-test-monitor.aar" "$out/androidx-test-monitor.jar"
