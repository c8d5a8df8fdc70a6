# What this server is, as key=value lines.
. /etc/os-release 2>/dev/null
echo "os_id=${ID:-}"
echo "os_ver=${VERSION_ID:-}"
echo "os_name=${PRETTY_NAME:-}"
echo "arch=$(uname -m)"
echo "mem_mb=$(awk '/^MemTotal:/ { print int($2 / 1024) }' /proc/meminfo)"
echo "disk_mb=$(df -Pm "$HOME" | awk 'NR == 2 { print $4 }')"
echo "user=$(id -un)"
if [ "$(id -u)" = 0 ]; then admin=root; elif sudo -n true 2>/dev/null; then admin=sudo; else admin=none; fi
echo "admin=$admin"
if [ -d /run/systemd/system ]; then echo systemd=1; else echo systemd=0; fi
# The country of the server's public address; empty when the lookup fails or takes too long.
country=$(curl -fsS -m 4 "${PB_GEO_URL:-https://ipinfo.io/country}" 2>/dev/null | tr -dc 'A-Za-z' | head -c 2)
echo "country=$country"
