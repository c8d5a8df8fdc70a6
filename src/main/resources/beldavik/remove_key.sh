# Takes the key line on stdin out of ~/.ssh/authorized_keys.
read -r key
f="$HOME/.ssh/authorized_keys"
[ -n "$key" ] && [ -f "$f" ] || exit 0
grep -vxF -- "$key" "$f" > "$f.tmp"
cat "$f.tmp" > "$f"
rm -f "$f.tmp"
