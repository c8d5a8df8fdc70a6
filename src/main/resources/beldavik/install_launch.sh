# Starts ~/.beldavik/install/run.sh detached, so it outlives this SSH session; prints STARTED, or
# RUNNING when a run is going already.
I="$HOME/.beldavik/install"
if [ -f "$I/pid" ] && kill -0 "$(cat "$I/pid")" 2>/dev/null; then echo RUNNING; exit 0; fi
cd "$I" || exit 1
rm -f exit log
setsid bash -c 'bash ./run.sh > log 2>&1 < /dev/null; echo $? > exit.part; mv exit.part exit' > /dev/null 2>&1 < /dev/null &
echo $! > pid
echo STARTED
