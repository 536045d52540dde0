#!/usr/bin/env bash
# Stand-ins for the outside servers of module jbr (S3, SQS, Secrets Manager, exception analyzer,
# issue tracker, symbolication), in one process. Builds this module if needed, then runs Main in
# the foreground with the given --name=value settings (see Main.kt); the `export` lines it prints
# (or writes to --env-file) are what the program needs. Example, from the repository root:
#   stubs/servers/run.sh --env-file=/tmp/standins.env &
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
if [ ! -f "$here/target/classpath.txt" ] || find "$here/pom.xml" "$here/src/main" -newer "$here/target/classpath.txt" | grep -q .; then
  mvn -B -q -f "$here/pom.xml" package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
fi
exec java -cp "$here/target/classes:$(cat "$here/target/classpath.txt")" \
  com.jetbrains.jbr.stubs.servers.MainKt "--data=${STANDINS_DATA:-$here/data}" "$@"
