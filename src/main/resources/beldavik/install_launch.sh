# Starts ~/.beldavik/install/run.sh detached, so it outlives this SSH session; prints STARTED, or
# RUNNING when a run is going already.
I="$HOME/.beldavik/install"
# run.sh writes the exit file as it ends; a run that stops without it reads as dead.
if [ ! -f "$I/exit" ] && [ -f "$I/pid" ] && kill -0 "$(cat "$I/pid")" 2>/dev/null; then echo RUNNING; exit 0; fi
cd "$I" || exit 1
rm -f exit log
setsid bash ./run.sh > log 2>&1 < /dev/null &
echo $! > pid
echo STARTED
