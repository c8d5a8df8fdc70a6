#!/usr/bin/env bash
# The install run, started by install_launch.sh as ~/.beldavik/install/run.sh. Reads the plan
# (id folder file sha256 a line), checks and unpacks each package from ~/.beldavik/pkg into its
# folder, installs the Python wheels the packages carry into ~/.beldavik/venv, runs each bot's
# deploy/setup.sh, and marks every step with @@PB lines for the app. ~/.beldavik/state/<id> records
# what it installed (partial, then installed), so status.sh tells installed, partial and foreign
# folders apart. Exit code: 0 success, 3 success with problems, 1 failure.
B="$HOME/.beldavik"
I="$B/install"
mkdir -p "$B/state"
# The exit file is written before the end marker, so a log that has it never reads as running.
end() { echo "$1" > "$I/exit"; echo "@@PB end $1"; exit "$1"; }

mapfile -t plan < <(grep -v '^[[:space:]]*$' "$I/plan")
ids=()
for line in "${plan[@]}"; do read -r id _ <<< "$line"; ids+=("$id"); done
echo "@@PB begin ${ids[*]}"

echo "@@PB step unpack start"
todo=()
for line in "${plan[@]}"; do
    read -r id folder file sum <<< "$line"
    dir="$HOME/$folder"
    state=$(cat "$B/state/$id" 2>/dev/null)
    if [ -e "$dir" ] && [ "$state" = installed ]; then echo "@@PB skip $id installed"; continue; fi
    if [ -e "$dir" ] && [ "$state" != partial ]; then echo "@@PB skip $id foreign"; continue; fi
    have=$(sha256sum "$B/pkg/$file" 2>/dev/null | cut -d' ' -f1)
    if [ "$have" != "$sum" ]; then
        echo "$file: sha256 is ${have:-missing}, expected $sum"
        echo "@@PB step unpack fail checksum"
        end 1
    fi
    echo partial > "$B/state/$id"
    mkdir -p "$dir"
    if ! tar -xzf "$B/pkg/$file" -C "$dir"; then echo "@@PB step unpack fail tar"; end 1; fi
    echo "unpacked $file into $dir"
    todo+=("$id:$dir")
done
echo "@@PB step unpack ok"

echo "@@PB step wheels start"
wheels=()
for t in "${todo[@]}"; do
    for w in "${t#*:}"/wheels/*.whl; do [ ! -f "$w" ] || wheels+=("$w"); done
done
warn=0
if [ ${#wheels[@]} = 0 ]; then
    echo "@@PB step wheels skip"
else
    [ -x "$B/venv/bin/python" ] || python3 -m venv "$B/venv" || { echo "@@PB step wheels fail venv"; end 1; }
    n=0
    for w in "${wheels[@]}"; do
        n=$((n + 1))
        if "$B/venv/bin/python" -m pip install -q --disable-pip-version-check --no-index \
                --find-links "$(dirname "$w")" "$w" > "$I/pip.out" 2>&1; then
            echo "[$n/${#wheels[@]}] ✓ $(basename "$w")"
        else
            echo "[$n/${#wheels[@]}] ✗ $(basename "$w")"
            cat "$I/pip.out"
            warn=1
        fi
    done
    if [ $warn = 0 ]; then echo "@@PB step wheels ok"; else echo "@@PB step wheels warn"; fi
fi

code=0
for t in "${todo[@]}"; do
    id=${t%%:*}
    echo "@@PB step bot:$id start"
    if (cd "${t#*:}" && PB_PYTHON="$B/venv/bin/python" bash deploy/setup.sh 2>&1); then
        echo installed > "$B/state/$id"
        echo "@@PB step bot:$id ok"
    else
        echo "@@PB step bot:$id fail setup"
        code=1
    fi
done
[ $code != 0 ] || [ $warn = 0 ] || code=3
end $code
