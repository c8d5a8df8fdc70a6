# PB_FROM=N is set before this script. Prints STATE <running / done CODE / dead / none>, then the
# install log from line N on (lines counted from 0).
I="$HOME/.beldavik/install"
if [ -f "$I/exit" ]; then state="done $(cat "$I/exit")"
elif [ -f "$I/pid" ] && kill -0 "$(cat "$I/pid")" 2>/dev/null; then state=running
elif [ -f "$I/log" ]; then state=dead
else state=none; fi
echo "STATE $state"
[ ! -f "$I/log" ] || tail -n "+$((PB_FROM + 1))" "$I/log"
