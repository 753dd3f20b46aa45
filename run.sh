#!/bin/sh
# Builds the game and starts it in MicroEmulator as a 240x320 phone.
# Extra arguments go to the emulator JVM, e.g. -Duser.home=/tmp/phone2 for a second phone with its own record stores.
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:copy-dependencies -DincludeScope=test -DoutputDirectory=target/lib
rm -rf target/stubs && mkdir -p target/stubs && cp -r target/classes/com target/stubs/
L=target/lib
exec java "$@" -cp $L/microemulator-2.0.4.jar:$L/bluecove-2.1.0.jar:$L/bluecove-emu-2.1.0.jar:target/stubs \
    org.microemu.app.Main --resizableDevice 240 320 \
    --appclasspath target/catan2.jar Catan2 --propertiesjad target/catan2.jad
