#!/usr/bin/env bash
# Stops the stand-in server of start.sh: sshd and every process left in its mount namespace
# (sessions, bots, installs). Usage: stop.sh [state-folder]
here=$(cd "$(dirname "$0")" && pwd)
D=${1:-$here/../../target/stub-server}
[ -f "$D/namespace" ] || exit 0
ns=$(cat "$D/namespace")
for p in /proc/[0-9]*; do
    [ "$(readlink "$p/ns/mnt" 2>/dev/null)" = "$ns" ] && kill -9 "${p#/proc/}" 2>/dev/null
done
rm -f "$D/namespace" "$D/sshd.pid"
exit 0
