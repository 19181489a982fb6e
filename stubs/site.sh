#!/usr/bin/env bash
# Builds the update site stand-in into target/site: stubs/site plus the release zip named by its latest.txt,
# holding version.txt and shipyard.jar (the game stand-in, stubs/Game.java). Then serves it on PORT.
# Run: bash stubs/site.sh PORT
set -eu
cd "$(dirname "$0")/.."
out=target/site
rm -rf $out
mkdir -p $out/game
cp -r stubs/site/. $out/
{ read -r version; read -r base; } < $out/shipyard/latest.txt
javac -d $out/game stubs/Game.java
echo "$version" > $out/game/version.txt
(cd $out/game && jar -cfe shipyard.jar Game Game.class && jar -cfM ../shipyard/$base.zip shipyard.jar version.txt)
exec java stubs/UpdateSite.java "${1:-8000}" $out
