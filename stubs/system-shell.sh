#!/bin/sh
# Stand-in for the phone's shell: ScreenshotHelper feeds the capture command to /system/bin/sh,
# which Linux lacks. Needs root; links it to this machine's /bin/sh.
mkdir -p /system/bin
[ -e /system/bin/sh ] || ln -s /bin/sh /system/bin/sh
