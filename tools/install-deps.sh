#!/usr/bin/env bash
# Installs what the build needs beside Java 17 and Maven: Debian's aapt (v1), the framework resources it links
# against, and unzip. Skips the install when they are there.
set -euo pipefail
if command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ]; then
  exit 0
fi
apt-get update -qq
DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
