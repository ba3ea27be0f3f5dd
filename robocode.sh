#!/bin/sh
# Starts Robocode's own launcher in target/robocode, the folder that `mvn package` lays out: the
# engine in libs, the robot jar and the sample robots in robots. The arguments go to Robocode.
cd "$(dirname "$0")/target/robocode" || exit 1
exec java -Xmx512M \
    --add-opens=java.base/sun.net.www.protocol.jar=ALL-UNNAMED \
    --add-opens=java.base/java.lang.reflect=ALL-UNNAMED \
    --add-opens=java.desktop/javax.swing.text=ALL-UNNAMED \
    --add-opens=java.desktop/sun.awt=ALL-UNNAMED \
    -cp 'libs/*' robocode.Robocode "$@"
