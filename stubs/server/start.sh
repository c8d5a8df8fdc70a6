#!/usr/bin/env bash
# Stand-in for the user's Ubuntu server (not the real thing): this machine's OpenSSH sshd on
# 127.0.0.1, started as root in its own mount namespace where bind mounts make it look like an
# Ubuntu 24.04 box: its own copy of /etc (Ubuntu's os-release, root's password in shadow, its own
# /etc/systemd/system), a home for root under the state folder, /run/systemd/system, and the
# systemctl stand-in beside this script.
# This machine's own /etc, /root and authorized_keys are never touched.
# Idempotent. Usage: start.sh [state-folder]; settings (environment):
#   BELDAVIK_STUB_PORT (default 42022), BELDAVIK_STUB_PASSWORD (default stand-in-password).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
D=$(mkdir -p "${1:-$here/../../target/stub-server}" && cd "${1:-$here/../../target/stub-server}" && pwd)
PORT=${BELDAVIK_STUB_PORT:-42022}
PASSWORD=${BELDAVIK_STUB_PASSWORD:-stand-in-password}

if [ "${2:-}" = "--inside" ]; then
    # Inside the new mount namespace: these mounts are private to it.
    mount -t tmpfs tmpfs /run
    mkdir -p /run/sshd /run/systemd/system
    mount --bind "$D/etc" /etc
    mount --bind "$D/home" /root
    mount --bind "$D/sbin" /usr/local/sbin
    [ ! -e /usr/bin/systemctl ] || mount --bind "$D/sbin/systemctl" /usr/bin/systemctl
    readlink /proc/self/ns/mnt > "$D/namespace"
    exec /usr/sbin/sshd -f "$D/sshd_config" -E "$D/sshd.log"
fi

if [ -f "$D/sshd.pid" ] && kill -0 "$(cat "$D/sshd.pid")" 2>/dev/null; then exit 0; fi

mkdir -p "$D/home/.ssh" "$D/sbin"
chmod 700 "$D/home" "$D/home/.ssh"
cp "$here/systemctl" "$D/sbin/systemctl"
chmod 755 "$D/sbin/systemctl"
if [ ! -d "$D/etc" ]; then
    cp -a /etc "$D/etc.part"
    mkdir -p "$D/etc.part/systemd/system"
    rm -f "$D/etc.part/os-release"
    mv "$D/etc.part" "$D/etc"
fi
cat > "$D/etc/os-release" <<'OS'
PRETTY_NAME="Ubuntu 24.04.1 LTS"
NAME="Ubuntu"
VERSION_ID="24.04"
VERSION="24.04.1 LTS (Noble Numbat)"
VERSION_CODENAME=noble
ID=ubuntu
ID_LIKE=debian
UBUNTU_CODENAME=noble
OS
hash=$(openssl passwd -6 "$PASSWORD")
awk -F: -v OFS=: -v h="$hash" '$1 == "root" { $2 = h } { print }' /etc/shadow > "$D/etc/shadow"
[ -f "$D/ssh_host_ecdsa_key" ] || ssh-keygen -q -t ecdsa -b 256 -N '' -f "$D/ssh_host_ecdsa_key"
cat > "$D/sshd_config" <<CFG
Port $PORT
ListenAddress 127.0.0.1
HostKey $D/ssh_host_ecdsa_key
PidFile $D/sshd.pid
PermitRootLogin yes
PasswordAuthentication yes
KbdInteractiveAuthentication no
PubkeyAuthentication yes
AuthorizedKeysFile .ssh/authorized_keys
UsePAM no
StrictModes no
MaxSessions 50
MaxStartups 50
Subsystem sftp internal-sftp
# probe.sh's country lookup goes to this machine (refused), not out to the internet.
SetEnv PB_GEO_URL=http://127.0.0.1:9/
CFG
rm -f "$D/sshd.pid"
unshare -m --propagation private bash "$0" "$D" --inside
for _ in $(seq 50); do [ -f "$D/sshd.pid" ] && exit 0; sleep 0.1; done
echo "the stand-in sshd did not start: $(cat "$D/sshd.log" 2>/dev/null)" >&2
exit 1
