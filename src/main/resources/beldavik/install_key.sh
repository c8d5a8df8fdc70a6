# Adds the public key line on stdin to ~/.ssh/authorized_keys, once; prints KEY_OK.
set -e
read -r key
[ -n "$key" ] || { echo "no key on stdin" >&2; exit 1; }
mkdir -p "$HOME/.ssh"
chmod 700 "$HOME/.ssh"
f="$HOME/.ssh/authorized_keys"
touch "$f"
chmod 600 "$f"
if ! grep -qxF -- "$key" "$f"; then
    [ ! -s "$f" ] || [ -z "$(tail -c 1 "$f")" ] || echo >> "$f"
    printf '%s\n' "$key" >> "$f"
fi
echo KEY_OK
