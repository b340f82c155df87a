#!/usr/bin/env bash
# Prepares a new Debian machine (as root) to build and test the app.
set -euo pipefail
apt-get update -qq
apt-get install -y -qq aapt android-framework-res liblzo2-dev libturbojpeg0-dev libmicrohttpd-dev
# the phone's storage and its framebuffer node (a file here: the fb stand-in reads the screen from it)
mkdir -p /sdcard /dev/graphics
[ -e /dev/graphics/fb0 ] || head -c $((480 * 800 * 4)) /dev/zero > /dev/graphics/fb0
chmod 666 /dev/graphics/fb0
