#!/usr/bin/env bash
# Rebuilds src/main/assets/OfflineMapAndRoutes-foot-bike.zip (GraphHopper 1.0 graph + map.mbtiles)
# from the hand-made extract isonzo-paths.osm, and checks its routes. Build-time only: GraphHopper's
# OSM reader 1.0 and sqlite-jdbc come through Maven and are not app dependencies.
# Usage: bash build/offline-map/make.sh [out.zip]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
base=$(cd "$here/../.." && pwd)
out=$(realpath -m "${1:-$base/src/main/assets/OfflineMapAndRoutes-foot-bike.zip}")
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
cat > "$work/pom.xml" <<'POM'
<project xmlns="http://maven.apache.org/POM/4.0.0">
  <modelVersion>4.0.0</modelVersion>
  <groupId>local</groupId><artifactId>offline-map-tool</artifactId><version>1</version>
  <dependencies>
    <dependency><groupId>com.graphhopper</groupId><artifactId>graphhopper-reader-osm</artifactId><version>1.0</version></dependency>
    <dependency><groupId>org.xerial</groupId><artifactId>sqlite-jdbc</artifactId><version>3.46.1.3</version></dependency>
  </dependencies>
</project>
POM
mvn -B -ntp -q -f "$work/pom.xml" dependency:build-classpath -Dmdep.outputFile="$work/cp.txt"
cp="$(cat "$work/cp.txt")"
javac -nowarn -d "$work/classes" -cp "$cp" "$here/MakeOfflineMap.java"
java -cp "$work/classes:$cp" MakeOfflineMap "$here/isonzo-paths.osm" "$work/out" "$out"
