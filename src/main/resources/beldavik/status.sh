# PB_BOTS='id:folder ...' is set before this script. Prints BOTSTATE <id> <state> for each
# (absent, partial, foreign or installed) and INSTALL <running / done CODE / dead / none>.
B="$HOME/.beldavik"
I="$B/install"
for pair in $PB_BOTS; do
    id=${pair%%:*}
    folder=${pair#*:}
    if [ ! -e "$HOME/$folder" ]; then
        state=absent
    else
        state=$(cat "$B/state/$id" 2>/dev/null)
        case "$state" in installed|partial) ;; *) state=foreign ;; esac
    fi
    echo "BOTSTATE $id $state"
done
if [ -f "$I/exit" ]; then echo "INSTALL done $(cat "$I/exit")"
elif [ -f "$I/pid" ] && kill -0 "$(cat "$I/pid")" 2>/dev/null; then echo "INSTALL running"
elif [ -f "$I/log" ]; then echo "INSTALL dead"
else echo "INSTALL none"; fi
